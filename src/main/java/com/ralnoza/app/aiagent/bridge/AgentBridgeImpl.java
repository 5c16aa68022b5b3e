/*
 * Exposes named tools an AI agent can call against the local database, turning JSON arguments into
 * JSON results. executeTool sends each tool name either to a read helper, which queries SkyDb
 * directly or through Brain.executeRead, or to a draft builder. A draft builder resolves parties,
 * products and materials, validates quantities, assembles a payload and hands it to
 * Brain.createDraft through draft(). No tool posts anything. approveAndPost, under a class-wide
 * lock, re-reads the draft, checks its status and the posting policy, then calls Brain.approve and
 * Brain.executePost in that order. Failures come back as JSON objects with an "error" code, plus
 * an Urdu line on the approval and discard paths.
 */
package com.ralnoza.app.aiagent.bridge;

import com.ralnoza.app.AgentBoundary;
import com.ralnoza.app.Approvals;
import com.ralnoza.app.Brain;
import com.ralnoza.app.Parts;
import com.ralnoza.app.SkyDb;
import com.ralnoza.app.Str;
import com.ralnoza.app.UnitModel;
import com.ralnoza.app.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link AgentBridge} over the database.
 *
 * <p>The agent owns <i>drafts</i> only. Every record-writing tool creates a draft through
 * Brain.createDraft and stops; the ONLY thing that can post is {@link #approveAndPost}, which runs
 * Brain.approve followed by Brain.executePost.
 *
 * <p>{@code role} is the session role passed to every Brain call.
 */
public class AgentBridgeImpl implements AgentBridge {

    /** Serialises approve→post so two concurrent approvals of one draft cannot both run. */
    private static final Object POST_LOCK = new Object();

    /**
     * Shared by every tool; each read helper, resolver and draft call goes through this one
     * handle.
     */
    private final SkyDb db;
    /**
     * Session role fixed for the bridge's lifetime. It is passed to Brain.executeRead,
     * createDraft, approve and executePost, and to the reject call in discardDraft.
     */
    private final int role;

    public AgentBridgeImpl(SkyDb db, int role) {
        this.db = db;
        this.role = role;
    }

    @Override
    public JSONObject executeTool(String toolName, JSONObject args) {
        // Replacing a null args with an empty object lets every helper call opt* accessors without
        // its own null check.
        if (args == null) args = new JSONObject();
        // Any exception thrown by a helper becomes the bare code "tool-failed", so callers never
        // see a throw and the cause is not reported.
        try {
            // Without this check a null name would throw inside the string switch and surface as
            // "tool-failed" rather than "unknown-tool".
            if (toolName == null) return error("unknown-tool");
            switch (toolName) {
                case "checkCustomer": return checkParty(args, true);
                case "checkSupplier": return checkParty(args, false);
                case "searchItem":    return searchItem(args);
                case "getStock":      return getStock(args);
                case "partyBalance":  return partyBalance(args);
                case "createSaleDraft":     return createSaleDraft(args);
                case "createPurchaseDraft": return createPurchaseDraft(args);
                case "createPartyDraft":    return createPartyDraft(args);
                case "createItemDraft":     return createItemDraft(args);
                case "partyLookup":   return partyLookup(args);
                case "unitPrice":     return unitPrice(args);
                case "createPaymentDraft":    return createPaymentDraft(args);
                case "createProductionDraft":
                    // Only the two production tools are gated by Parts.toolAllowedCurrent; the
                    // other tools are dispatched without that check.
                    if (!Parts.toolAllowedCurrent(toolName)) return error("part-hidden");
                    return createProductionDraft(args);
                case "createRecipeDraft":
                    if (!Parts.toolAllowedCurrent(toolName)) return error("part-hidden");
                    return createRecipeDraft(args);
                default: return error("unknown-tool");
            }
        } catch (Exception e) {
            return error("tool-failed");
        }
    }

    // ── reads ──────────────────────────────────────────────────────────────────

    private JSONObject checkParty(JSONObject args, boolean customer) throws Exception {
        // A blank or missing name skips the query entirely and returns exists=false with an empty
        // matches array.
        String raw = args.optString("name", "").trim();
        JSONObject out = new JSONObject();
        JSONArray matches = new JSONArray();
        if (!raw.isEmpty()) {
            // Loads the whole customer or supplier table and filters in Java with a
            // case-insensitive substring test, keeping table order.
            List<SkyDb.Row> rows = db.query(customer
                    ? "SELECT * FROM customers" : "SELECT * FROM suppliers");
            for (SkyDb.Row r : rows) {
                if (!nameMatches(r.s("name"), raw)) continue;
                JSONObject m = new JSONObject();
                m.put("id", r.id);
                m.put("name", r.s("name"));
                m.put("phone", r.s("phone"));
                // The balance is computed separately for each match, so up to five balance lookups
                // happen per call.
                m.put("balance", customer ? db.customerBalance(r.id) : db.supplierBalance(r.id));
                matches.put(m);
                // Stops after the fifth match, so "exists" reflects any substring hit, not an
                // exact name.
                if (matches.length() >= 5) break;
            }
        }
        out.put("exists", matches.length() > 0);
        out.put("matches", matches);
        return out;
    }

    private JSONObject searchItem(JSONObject args) throws Exception {
        String raw = args.optString("query", "").trim();
        JSONObject out = new JSONObject();
        JSONArray matches = new JSONArray();
        if (!raw.isEmpty()) {
            // Only active products are searched, and a product matches on either its name or its
            // nameUr column.
            for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1")) {
                if (!nameMatches(p.s("name"), raw) && !nameMatches(p.s("nameUr"), raw)) continue;
                JSONObject m = new JSONObject();
                m.put("kind", "product");
                m.put("id", p.id);
                m.put("name", p.s("name"));
                m.put("salePricePkr", p.d("pricePkr"));
                m.put("stock", db.productStock(p.id));
                matches.put(m);
                // The limit of 8 counts entries across the combined array and is checked only
                // after each append.
                if (matches.length() >= 8) break;
            }
            // Materials are matched on name only, and only active ones are included.
            for (SkyDb.Row mat : db.query("SELECT * FROM rawMaterials WHERE isActive=1")) {
                if (!nameMatches(mat.s("name"), raw)) continue;
                JSONObject m = new JSONObject();
                m.put("kind", "material");
                m.put("id", mat.id);
                m.put("name", mat.s("name"));
                m.put("packPricePkr", mat.d("packPricePkr"));
                m.put("stockKg", db.materialRemainingKg(mat.id));
                matches.put(m);
                if (matches.length() >= 8) break;
            }
        }
        out.put("matches", matches);
        return out;
    }

    private JSONObject getStock(JSONObject args) throws Exception {
        // itemId takes precedence, with id as a fallback; when neither is present the value is 0,
        // which fails the check below.
        long id = args.optLong("itemId", args.optLong("id", 0));
        String kind = args.optString("kind", "product");
        JSONObject out = new JSONObject();
        out.put("itemId", id);
        out.put("kind", kind);
        // id and kind are written before validation, so even error replies echo what was asked.
        if (id <= 0) { out.put("error", "invalid-payload"); return out; }
        // Any kind other than exactly "material" falls through to the product branch.
        if ("material".equals(kind)) {
            SkyDb.Row r = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(id));
            if (r == null) { out.put("error", "not-found"); return out; }
            out.put("name", r.s("name"));
            out.put("stockKg", db.materialRemainingKg(id));
            return out;
        }
        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(id));
        if (p == null) { out.put("error", "not-found"); return out; }
        out.put("name", p.s("name"));
        JSONObject a = new JSONObject();
        a.put("productId", id);
        // Product stock comes from Brain.executeRead "inv.stockOf" under the session role, whereas
        // searchItem uses db.productStock.
        String s = Brain.executeRead(db, "inv.stockOf", a, role);
        // A numeric reply such as "12.5" becomes stock 12.5; any non-numeric reply is passed back
        // verbatim as the error text.
        try { out.put("stock", Double.parseDouble(s)); } catch (Exception e) { out.put("error", s); }
        return out;
    }

    private JSONObject partyBalance(JSONObject args) throws Exception {
        // partyId takes precedence over id; a missing or non-positive value yields invalid-payload
        // before any read.
        long id = args.optLong("partyId", args.optLong("id", 0));
        String type = args.optString("partyType", "customer");
        JSONObject out = new JSONObject();
        out.put("partyId", id);
        out.put("partyType", type);
        if (id <= 0) { out.put("error", "invalid-payload"); return out; }
        JSONObject a = new JSONObject();
        a.put("partyId", id);
        // Any partyType other than "supplier" is sent as customer, while the reply still echoes
        // the raw value given.
        a.put("partyType", "supplier".equals(type) ? "supplier" : "customer");
        String s = Brain.executeRead(db, "acct.partyBalance", a, role);
        try { out.put("balance", Double.parseDouble(s)); } catch (Exception e) { out.put("error", s); }
        return out;
    }

    /** Read-only id → name + type + balance; customers are checked before suppliers. */
    private JSONObject partyLookup(JSONObject args) throws Exception {
        // Accepts partyId or id, in that order.
        long id = args.optLong("partyId", args.optLong("id", 0));
        JSONObject out = new JSONObject();
        out.put("partyId", id);
        if (id <= 0) { out.put("error", "invalid-payload"); return out; }
        // Customers are queried first, so an id present in both tables is reported as a customer.
        SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(id));
        if (c != null) {
            out.put("exists", true);
            out.put("partyType", "customer");
            out.put("name", c.s("name"));
            out.put("balance", db.customerBalance(id));
            return out;
        }
        SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(id));
        if (s != null) {
            out.put("exists", true);
            out.put("partyType", "supplier");
            out.put("name", s.s("name"));
            out.put("balance", db.supplierBalance(id));
            return out;
        }
        // An id found in neither table is not an error; the reply just carries exists=false.
        out.put("exists", false);
        return out;
    }

    /**
     * Read-only price resolution for a product line. {@code kind} is "sale", "wholesale" or
     * "purchase"; the price resolves through UnitModel.pairOf + priceFor.
     */
    private JSONObject unitPrice(JSONObject args) throws Exception {
        // productId takes precedence over itemId.
        long productId = args.optLong("productId", args.optLong("itemId", 0));
        String unitId = args.optString("unitId", "");
        String kind = args.optString("kind", "sale");
        JSONObject out = new JSONObject();
        out.put("productId", productId);
        out.put("kind", kind);
        if (productId <= 0) { out.put("error", "invalid-payload"); return out; }
        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        if (p == null) { out.put("error", "not-found"); return out; }
        out.put("name", p.s("name"));
        double base;
        // The base price depends on kind. "purchase" uses purchasePricePkr. "wholesale" uses
        // wholesalePricePkr only when it is positive, otherwise pricePkr; for example wholesale 0
        // with price 100 gives base 100. Any other kind uses pricePkr.
        if ("purchase".equals(kind)) base = p.d("purchasePricePkr");
        else if ("wholesale".equals(kind)) base = p.d("wholesalePricePkr") > 0
                ? p.d("wholesalePricePkr") : p.d("pricePkr");
        else base = p.d("pricePkr");
        // The unit pair comes from the product row, and an empty unitId defaults to its primary
        // unit.
        UnitModel.Pair pair = UnitModel.pairOf(p);
        if (unitId.isEmpty()) unitId = pair.primary;
        Double price = UnitModel.priceFor(pair, base, unitId);
        // A null from priceFor means the requested unit is not available for this product's pair.
        if (price == null) { out.put("error", "unit-not-available"); return out; }
        out.put("unitId", unitId);
        out.put("price", price.doubleValue());
        return out;
    }

    // ── drafts ─────────────────────────────────────────────────────────────────

    private JSONObject createSaleDraft(JSONObject a) throws Exception {
        // Resolves the customer by positive id first, otherwise by exact or unique-substring name.
        SkyDb.Row cust = resolveParty(a, "customerId", "customerName", true);
        // "customer-required" is returned only when neither a positive id nor a name was given. A
        // given but unresolved id or name, including an ambiguous name, gives
        // "customer-not-found".
        if (cust == null) return error(a.optLong("customerId", 0) <= 0 && a.optString("customerName", "").isEmpty()
                ? "customer-required" : "customer-not-found");
        // The id is read from productId, then itemId; the name from productName, then itemName. A
        // positive id wins over any name.
        SkyDb.Row prod = resolveNamed("products", a.optLong("productId", a.optLong("itemId", 0)),
                a.optString("productName", a.optString("itemName", "")));
        if (prod == null) return error("product-not-found");
        // rate defaults to -1 as a sentinel, so an explicit rate of 0 is kept rather than
        // replaced.
        double qty = a.optDouble("qty", 0), rate = a.optDouble("rate", -1);
        if (qty <= 0) return error("invalid-payload");
        // Omitted rate falls back to the product's pricePkr.
        if (rate < 0) rate = prod.d("pricePkr");

        JSONObject p = new JSONObject();
        p.put("customerId", cust.id);
        p.put("productId", prod.id);
        p.put("qty", qty);
        p.put("rate", rate);
        // paid is included only when positive; zero or negative amounts are dropped silently.
        if (a.optDouble("paid", 0) > 0) p.put("paid", a.optDouble("paid"));
        String date = a.optString("date", "");
        if (!date.isEmpty()) p.put("date", date);
        // The total is the bridge's own estimate, qty × rate; for example qty 3 at rate 250 gives
        // 750.
        return draft("sales.createBill", p, qty * rate);
    }

    private JSONObject createPurchaseDraft(JSONObject a) throws Exception {
        // Same resolution and error split as the sale draft, applied to suppliers.
        SkyDb.Row sup = resolveParty(a, "supplierId", "supplierName", false);
        if (sup == null) return error(a.optLong("supplierId", 0) <= 0 && a.optString("supplierName", "").isEmpty()
                ? "supplier-required" : "supplier-not-found");
        // Resolves the material by materialId or itemId, then by materialName or itemName.
        SkyDb.Row mat = resolveNamed("rawMaterials", a.optLong("materialId", a.optLong("itemId", 0)),
                a.optString("materialName", a.optString("itemName", "")));
        if (mat == null) return error("material-not-found");
        // rate uses the -1 sentinel here too, so an explicit 0 is distinguishable from a missing
        // rate.
        double qty = a.optDouble("qty", 0), rate = a.optDouble("rate", -1);
        if (qty <= 0) return error("invalid-payload");
        if (rate < 0) rate = 0; // a rate-less purchase drafts at 0

        JSONObject p = new JSONObject();
        p.put("supplierId", sup.id);
        p.put("materialId", mat.id);
        p.put("qty", qty);
        p.put("rate", rate);
        String date = a.optString("date", "");
        if (!date.isEmpty()) p.put("date", date);
        // With a rate-less line the total is 0, since qty × 0.
        return draft("purchase.create", p, qty * rate);
    }

    /** "in" = customer (money received), "out" = supplier (money paid). */
    private JSONObject createPaymentDraft(JSONObject a) throws Exception {
        String kind = a.optString("direction", "");
        long partyId = a.optLong("partyId", 0);
        double amount = a.optDouble("amount", 0);
        // partyId and amount are validated before direction, so a bad amount reports
        // invalid-payload even with an unknown direction.
        if (partyId <= 0 || amount <= 0) return error("invalid-payload");
        JSONObject p = new JSONObject();
        p.put("amount", amount);
        String date = a.optString("date", "");
        if (!date.isEmpty()) p.put("date", date);
        // The note is trimmed and omitted when blank.
        putIf(p, "note", a.optString("note", ""));
        if ("in".equals(kind)) {
            // The party must exist in the table matching the direction; a supplier id sent with
            // "in" gives customer-not-found.
            if (db.one("SELECT * FROM customers WHERE id=?", String.valueOf(partyId)) == null)
                return error("customer-not-found");
            p.put("customerId", partyId);
            // billId and, below, orderId are attached only when positive.
            if (a.optLong("billId", 0) > 0) p.put("billId", a.optLong("billId"));
            return draft("sales.customerPayment", p, amount);
        }
        if ("out".equals(kind)) {
            if (db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(partyId)) == null)
                return error("supplier-not-found");
            p.put("supplierId", partyId);
            if (a.optLong("orderId", 0) > 0) p.put("orderId", a.optLong("orderId"));
            return draft("purchase.supplierPayment", p, amount);
        }
        // Any direction other than exactly "in" or "out" is refused.
        return error("invalid-payload");
    }

    /** Existing party (exact, case-insensitive name) → returned instead of a draft. */
    private JSONObject createPartyDraft(JSONObject a) throws Exception {
        String name = a.optString("name", "").trim();
        if (name.isEmpty()) return error("name-required");
        // Reads partyType, falls back to type, then defaults to customer; only the exact trimmed
        // value "supplier" selects suppliers.
        boolean supplier = "supplier".equals(a.optString("partyType", a.optString("type", "customer")).trim());
        // Inactive parties also count here (activeOnly is false), so a matching inactive party
        // still blocks a new draft.
        SkyDb.Row existing = exactMatch(supplier ? "suppliers" : "customers", name, false);
        // On a match no draft is created, and the reply has no draftId; the id is given under both
        // "id" and "partyId".
        if (existing != null) {
            JSONObject out = new JSONObject();
            out.put("exists", true);
            out.put("id", existing.id);
            out.put("partyId", existing.id);
            out.put("name", existing.s("name"));
            out.put("partyType", supplier ? "supplier" : "customer");
            return out;
        }
        JSONObject p = new JSONObject();
        p.put("name", name);
        p.put("partyType", supplier ? "supplier" : "customer");
        putIf(p, "phone", a.optString("phone", ""));
        putIf(p, "address", a.optString("address", ""));
        putIf(p, "city", a.optString("city", ""));
        putIf(p, "note", a.optString("note", ""));
        // Party drafts carry no money value, so the total is 0.
        return draft("parties.create", p, 0);
    }

    /** Existing item (exact active-name match, case-insensitive) → drafts nothing. */
    private JSONObject createItemDraft(JSONObject a) throws Exception {
        String name = a.optString("name", "").trim();
        if (name.isEmpty()) return error("name-required");
        // Reads kind, then type, defaulting to product; only the exact trimmed value "material"
        // selects raw materials.
        boolean material = "material".equals(a.optString("kind", a.optString("type", "product")).trim());
        // Only active items count, so an inactive item with the same name does not stop a new
        // draft.
        SkyDb.Row existing = exactMatch(material ? "rawMaterials" : "products", name, true);
        if (existing != null) {
            JSONObject out = new JSONObject();
            out.put("exists", true);
            out.put("id", existing.id);
            out.put("itemId", existing.id);
            out.put("name", existing.s("name"));
            out.put("kind", material ? "material" : "product");
            return out;
        }
        JSONObject p = new JSONObject();
        p.put("name", name);
        p.put("kind", material ? "material" : "product");
        putIf(p, "unit", a.optString("unit", ""));
        // "price" takes precedence over "salePricePkr". A negative value is refused, while
        // omitting both keys leaves the price out of the payload.
        if (a.has("price") || a.has("salePricePkr")) {
            double price = a.has("price") ? a.optDouble("price", -1) : a.optDouble("salePricePkr", -1);
            if (price < 0) return error("invalid-payload");
            p.put("price", price);
        }
        putIf(p, "code", a.optString("code", ""));
        putIf(p, "note", a.optString("note", ""));
        // Item drafts carry total 0, like party drafts.
        return draft("items.create", p, 0);
    }

    /**
     * A production-run draft: a product, its good quantity and at least one material line. The
     * draft total is the value of the materials consumed (kg / packWeightKg × packPricePkr) plus
     * any cost lines and extra cost. An omitted material unit falls back to the material's
     * usageUnit for the valuation.
     */
    private JSONObject createProductionDraft(JSONObject a) throws Exception {
        SkyDb.Row prod = resolveNamed("products", a.optLong("productId", a.optLong("itemId", 0)),
                a.optString("productName", a.optString("itemName", "")));
        // "product-required" is chosen only when neither productId nor productName was given;
        // otherwise an unresolved product reports "product-not-found".
        if (prod == null) return error(a.optLong("productId", 0) <= 0 && a.optString("productName", "").isEmpty()
                ? "product-required" : "product-not-found");
        // The good quantity is read from qty, then goodQty, then outputQty, with 0 failing the
        // check below.
        double goodQty = a.optDouble("qty", a.optDouble("goodQty", a.optDouble("outputQty", 0)));
        if (goodQty <= 0) return error("invalid-payload");

        JSONArray mats = a.optJSONArray("materials");
        // At least one material line is required.
        if (mats == null || mats.length() == 0) return error("materials-required");
        JSONArray outMats = new JSONArray();
        double total = 0;
        // Any bad line aborts the whole draft with an error; no partial payload is ever drafted.
        for (int i = 0; i < mats.length(); i++) {
            JSONObject ml = mats.optJSONObject(i);
            if (ml == null) return error("invalid-payload");
            SkyDb.Row mat = resolveNamed("rawMaterials", ml.optLong("materialId", ml.optLong("itemId", 0)),
                    ml.optString("materialName", ml.optString("itemName", "")));
            if (mat == null) return error("material-not-found");
            double qty = ml.optDouble("qty", 0);
            if (qty <= 0) return error("invalid-payload");
            JSONObject om = new JSONObject();
            om.put("materialId", mat.id);
            om.put("qty", qty);
            // The unit goes into the payload only when given, but it is still needed below for
            // valuation.
            String unit = ml.optString("unit", "").trim();
            if (!unit.isEmpty()) om.put("unit", unit);
            outMats.put(om);
            // material value: kg × packPricePkr / packWeightKg
            String u = unit.isEmpty() ? mat.s("usageUnit") : unit;
            double kgFactor = Units.kgFactor(u);
            // A negative kgFactor makes the quantity be taken as kilograms unchanged. With a
            // factor of 0.001, qty 2000 gives 2 kg; against a 25 kg pack priced 5000 that adds 2 /
            // 25 × 5000 = 400 to the total.
            double kg = kgFactor >= 0 ? qty * kgFactor : qty;
            double packKg = db.packWeightKg(mat);
            // A material with no positive pack weight stays in the payload but adds nothing to the
            // total.
            if (packKg > 0) total += (kg / packKg) * mat.d("packPricePkr");
        }
        JSONObject p = new JSONObject();
        p.put("productId", prod.id);
        p.put("qty", goodQty);
        p.put("materials", outMats);
        // Each optional figure prefers its first key, such as plannedQty over planned, and is
        // written under the short name.
        putNumIf(p, "planned", a, "plannedQty", "planned");
        putNumIf(p, "wastage", a, "wastageQty", "wastage");
        putNumIf(p, "rework", a, "reworkQty", "rework");
        putNumIf(p, "rejected", a, "rejectedQty", "rejected");
        putNumIf(p, "machineHours", a, "machineHours", "machineHours");
        // versionId is passed through only when positive.
        if (a.optLong("versionId", 0) > 0) p.put("versionId", a.optLong("versionId"));
        JSONArray costs = a.optJSONArray("costs");
        if (costs != null && costs.length() > 0) {
            JSONArray oc = new JSONArray();
            for (int i = 0; i < costs.length(); i++) {
                JSONObject cl = costs.optJSONObject(i);
                // Each cost line needs a positive headId and a non-negative amount; one bad line
                // refuses the whole draft.
                if (cl == null || cl.optLong("headId", 0) <= 0 || cl.optDouble("amount", 0) < 0)
                    return error("invalid-payload");
                JSONObject oc2 = new JSONObject();
                oc2.put("headId", cl.optLong("headId"));
                oc2.put("amount", cl.optDouble("amount", 0));
                oc.put(oc2);
                total += cl.optDouble("amount", 0);
            }
            p.put("costs", oc);
        }
        // extraCost is added whenever the key is present, whatever its value.
        if (a.has("extraCost")) {
            p.put("extraCost", a.optDouble("extraCost", 0));
            total += a.optDouble("extraCost", 0);
        }
        String date = a.optString("date", "");
        if (!date.isEmpty()) p.put("date", date);
        // The total sums material value, cost-line amounts and extraCost.
        return draft("production.create", p, total);
    }

    /**
     * A recipe-version draft. Versions are immutable: an edit intent in the payload
     * ({@code versionId}/{@code versionNo}/{@code editVersion}/{@code targetVersionId})
     * is refused here.
     */
    private JSONObject createRecipeDraft(JSONObject a) throws Exception {
        // Refused before any lookup, so an edit intent never reaches product or material
        // resolution.
        if (a.has("versionId") || a.has("versionNo") || a.has("editVersion")
                || a.has("targetVersionId")) return error("recipe-immutable");
        SkyDb.Row prod = resolveNamed("products", a.optLong("productId", a.optLong("itemId", 0)),
                a.optString("productName", a.optString("itemName", "")));
        if (prod == null) return error(a.optLong("productId", 0) <= 0 && a.optString("productName", "").isEmpty()
                ? "product-required" : "product-not-found");
        JSONArray ls = a.optJSONArray("lines");
        // "lines" takes precedence; "materials" is accepted as an alias only when "lines" is
        // absent.
        if (ls == null) ls = a.optJSONArray("materials");
        if (ls == null || ls.length() == 0) return error("lines-required");
        JSONArray out = new JSONArray();
        for (int i = 0; i < ls.length(); i++) {
            JSONObject li = ls.optJSONObject(i);
            if (li == null) return error("invalid-payload");
            SkyDb.Row mat = resolveNamed("rawMaterials", li.optLong("materialId", li.optLong("itemId", 0)),
                    li.optString("materialName", li.optString("itemName", "")));
            if (mat == null) return error("material-not-found");
            // Per-unit quantity comes from qtyPerUnit, falling back to qty; a non-positive value
            // refuses the draft.
            double q = li.optDouble("qtyPerUnit", li.optDouble("qty", 0));
            if (q <= 0) return error("invalid-payload");
            JSONObject line = new JSONObject();
            line.put("materialId", mat.id);
            line.put("qtyPerUnit", q);
            // Optional unit and grade are trimmed and omitted when blank.
            putIf(line, "unit", li.optString("unit", ""));
            putIf(line, "grade", li.optString("grade", ""));
            out.put(line);
        }
        JSONObject p = new JSONObject();
        p.put("productId", prod.id);
        p.put("lines", out);
        putIf(p, "note", a.optString("note", ""));
        // effectiveFrom falls back to date and is omitted when both are blank.
        String eff = a.optString("effectiveFrom", a.optString("date", ""));
        if (!eff.isEmpty()) p.put("effectiveFrom", eff);
        // A recipe carries no money value, so the draft total is 0.
        return draft("production.recipeCreate", p, 0);
    }

    /** putIf for numbers: write the source's value only when present. */
    private static void putNumIf(JSONObject p, String key, JSONObject a, String a1, String a2) throws Exception {
        // The first key wins when both are present; a present key holding a non-numeric value is
        // written as 0.
        if (a.has(a1)) p.put(key, a.optDouble(a1, 0));
        else if (a.has(a2)) p.put(key, a.optDouble(a2, 0));
    }

    private static void putIf(JSONObject o, String k, String v) throws Exception {
        // Null, empty and whitespace-only values are skipped, and kept values are stored trimmed.
        String s = v == null ? "" : v.trim();
        if (!s.isEmpty()) o.put(k, s);
    }

    // ── approve + post ─────────────────────────────────────────────────────────

    /** Creates the draft through Brain.createDraft and returns its id, total and summary. */
    private JSONObject draft(String toolId, JSONObject payload, double total) throws Exception {
        // The payload is serialised to a string before it is handed to Brain.createDraft with the
        // session role.
        Brain.DraftResult r = Brain.createDraft(db, toolId, payload.toString(), role);
        JSONObject out = new JSONObject();
        // On a Brain error the reply holds only that error, with no draftId, total or summary.
        if (r.error != null) {
            out.put("error", r.error);
            return out;
        }
        out.put("draftId", r.draftId);
        out.put("toolId", toolId);
        // The total echoes the caller's own estimate rather than a figure computed by Brain.
        out.put("total", total);
        // The summary re-reads the stored draft through describeDraft, so it reflects what was
        // actually saved.
        out.put("summary", summaryOf(r.draftId));
        return out;
    }

    @Override
    public JSONObject approveAndPost(String draftId) {
        // The lock is static, so it serialises approvals across every bridge instance in the
        // process, not just approvals of one draft.
        synchronized (POST_LOCK) {
            JSONObject out = new JSONObject();
            try {
                SkyDb.Row row = Brain.draftRow(db, draftId);
                if (row == null) { out.put("error", "no-draft"); return out; }
                // An already used draft is reported as posted with duplicate=true. The earlier
                // result is looked up in brainIdem under the idemKey of toolId and
                // "payloadHash|draftId"; a failed lookup is ignored, leaving resultJson absent.
                if ("used".equals(row.s("status"))) {
                    out.put("posted", true);
                    out.put("duplicate", true);
                    SkyDb.Row slot = null;
                    try {
                        slot = db.one("SELECT * FROM brainIdem WHERE key=?",
                                Brain.idemKey(row.s("toolId"), row.s("payloadHash") + "|" + draftId));
                    } catch (Exception ignored) { }
                    if (slot != null) out.put("resultJson", slot.s("resultJson"));
                    return out;
                }
                // A rejected draft cannot be approved; this check comes before the policy and
                // approval steps.
                if ("rejected".equals(row.s("status"))) {
                    out.put("error", "draft-rejected");
                    return out;
                }
                // Posting must be enabled by policy.
                if (!AgentBoundary.postEnabled(db)) {
                    // The policy check comes before Brain.approve, so with posting off the draft's
                    // status is not changed by this call.
                    out.put("error", "policy-off");
                    out.put("errorUr", Str.t("aiagent.err.policyoff"));
                    return out;
                }
                // A non-null return from approve is an error code; executePost is reached only
                // after a null (successful) approval.
                String ap = Brain.approve(db, draftId, role);
                if (ap != null) {
                    out.put("error", ap);
                    out.put("errorUr", urduFor(ap));
                    return out;
                }
                // Posting runs under the same lock, so no second approval can slip in between
                // approve and executePost.
                Brain.Result pr = Brain.executePost(db, draftId, role);
                if (pr.error != null) {
                    out.put("error", pr.error);
                    out.put("errorUr", urduFor(pr.error));
                    return out;
                }
                out.put("posted", true);
                out.put("recordId", pr.recordId);
                // duplicate is taken from Brain's post result, not from the draft status checked
                // above.
                out.put("duplicate", pr.duplicate);
                return out;
            } catch (Exception e) {
                // A fresh object is built so that any fields already written to out are not
                // returned with the failure.
                JSONObject err = new JSONObject();
                try {
                    err.put("error", "post-failed");
                    err.put("errorUr", Str.t("aiagent.err.approve.generic"));
                } catch (Exception ignored) { }
                return err;
            }
        }
    }

    @Override
    public JSONObject discardDraft(String draftId) {
        JSONObject out = new JSONObject();
        try {
            // The role's display form is passed alongside the numeric role when rejecting.
            String err = AgentBoundary.rejectDraft(db, draftId, role, Approvals.roleDisplay(role));
            if (err != null) {
                out.put("error", err);
                out.put("errorUr", urduFor(err));
                return out;
            }
            out.put("discarded", true);
        } catch (Exception e) {
            // Any exception becomes "reject-failed", with no Urdu line.
            try { out.put("error", "reject-failed"); } catch (Exception ignored) { }
        }
        return out;
    }

    @Override
    public List<String> describeDraft(String draftId) {
        // An unknown draft id yields an empty list rather than null.
        SkyDb.Row row = Brain.draftRow(db, draftId);
        if (row == null) return new ArrayList<>();
        return AgentBoundary.describePayload(db, row.s("toolId"), row.s("payloadJson"));
    }

    private String summaryOf(String draftId) {
        // Joins the description lines with newlines; an empty description gives an empty summary.
        StringBuilder sb = new StringBuilder();
        for (String line : describeDraft(draftId)) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(line);
        }
        return sb.toString();
    }

    // ── resolution helpers (exact id wins) ─────────────────────────────────────

    /** id → exact name → unique substring; ambiguity or no hit → null. */
    private SkyDb.Row resolveParty(JSONObject a, String idKey, String nameKey, boolean customers) {
        // A positive id takes precedence, and an id with no row returns null without falling back
        // to the name.
        long id = a.optLong(idKey, 0);
        if (id > 0) {
            return db.one(customers ? "SELECT * FROM customers WHERE id=?"
                    : "SELECT * FROM suppliers WHERE id=?", String.valueOf(id));
        }
        String name = a.optString(nameKey, "").trim();
        if (name.isEmpty()) return null;
        // Without an id, the name goes through uniqueMatch, so an ambiguous name resolves to null.
        return uniqueMatch(customers ? "customers" : "suppliers", name);
    }

    private SkyDb.Row resolveNamed(String table, long id, String name) {
        // The table name is concatenated into the SQL; callers pass only fixed table literals.
        if (id > 0) return db.one("SELECT * FROM " + table + " WHERE id=?", String.valueOf(id));
        if (name == null || name.trim().isEmpty()) return null;
        return uniqueMatch(table, name.trim());
    }

    /** Exact case-insensitive name (trimmed) — the only match a create-* pre-check trusts. */
    private SkyDb.Row exactMatch(String table, String name, boolean activeOnly) {
        // Scans the whole table, optionally active rows only, and returns the first row whose
        // trimmed name equals the input ignoring case.
        for (SkyDb.Row r : db.query("SELECT * FROM " + table + (activeOnly ? " WHERE isActive=1" : ""))) {
            if (r.s("name").trim().equalsIgnoreCase(name)) return r;
        }
        return null;
    }

    private SkyDb.Row uniqueMatch(String table, String name) {
        SkyDb.Row only = null;
        int hits = 0;
        // No isActive filter is applied here. The exact test is case-sensitive while the substring
        // test is not. Searching "cotton" over rows "Cotton" and "Cotton Blend" gives two hits and
        // null; searching "Cotton" returns the exact row even if "Cotton Blend" came first.
        for (SkyDb.Row r : db.query("SELECT * FROM " + table)) {
            if (r.s("name").trim().equals(name)) return r; // exact wins
            if (nameMatches(r.s("name"), name)) { only = r; hits++; }
        }
        // Exactly one substring hit resolves; zero or several return null.
        return hits == 1 ? only : null;
    }

    /** Case-insensitive check that {@code hay} contains {@code needle}. */
    static boolean nameMatches(String hay, String needle) {
        // A null on either side is never a match.
        if (hay == null || needle == null) return false;
        String h = hay.trim().toLowerCase(Locale.US);
        String n = needle.trim().toLowerCase(Locale.US);
        // An empty or blank needle never matches, so a blank query cannot match every row.
        return !n.isEmpty() && h.contains(n);
    }

    private static JSONObject error(String code) {
        JSONObject o = new JSONObject();
        // A failure to write the code is ignored, which would leave an empty object.
        try { o.put("error", code); } catch (Exception ignored) { }
        return o;
    }

    /** Structured error → Urdu message line. */
    static String urduFor(String error) {
        // A null error maps to the generic approval message.
        if (error == null) return Str.t("aiagent.err.approve.generic");
        // An "execute-failed:" prefix carries the back-end message text after it, which is shown
        // as-is unless it is the posting-disabled line.
        if (error.startsWith("execute-failed:")) {
            String back = error.substring("execute-failed:".length());
            // the posting-disabled message maps to the policy-off line
            if (back.equals(Str.t("agent.post.disabled"))) return Str.t("aiagent.err.policyoff");
            // An empty back-end message falls back to the generic line.
            return back.isEmpty() ? Str.t("aiagent.err.approve.generic") : back;
        }
        switch (error) {
            case "approver-requires-owner":
            case "owner-only":
                return Str.t("aiagent.err.approve.owner");
            // "forbidden" maps to the same owner message as the two owner codes; any other code
            // gets the generic line.
            case "forbidden":
                return Str.t("aiagent.err.approve.owner");
            default:
                return Str.t("aiagent.err.approve.generic");
        }
    }
}
