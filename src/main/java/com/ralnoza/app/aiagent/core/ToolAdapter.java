package com.ralnoza.app.aiagent.core;

import com.ralnoza.app.aiagent.bridge.AgentBridge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps remote agent tool calls onto this device's own {@link AgentBridge} tools.
 *
 * <p>Device tool names pass through unchanged. Remote read tools (searchItems,
 * getItemStock, acctPartyBalance, unitPriceFor) are translated to their device
 * counterparts. Remote document tools (salesInvoicePost, purchasePost,
 * purchasePaymentPost, productionPost, recipeCreatePost) are validated and reduced
 * to the device draft tools. Anything else returns a structured recoverable error.
 *
 * <p>Business ids must be numeric ids resolved by a prior search; otherwise a
 * recoverable "*-id-unresolved" error with a search hint is returned.
 */
public final class ToolAdapter {

    private ToolAdapter() {}

    /**
     * Routes a remote tool name to a device tool. Every outcome is a JSON object: either the
     * device result or a structured recoverable error.
     */
    public static JSONObject execute(AgentBridge bridge, String remoteTool, JSONObject args) {
        // A null args object becomes empty, so each required field then fails with its own
        // structured error instead of a NullPointerException.
        JSONObject a = args == null ? new JSONObject() : args;
        try {
            // This is checked before the pass-through lists, so libraryExtract is never forwarded
            // to the bridge.
            if ("libraryExtract".equals(remoteTool)) {
                // Handled by the chat screen's library handler, not by the bridge.
                return error("library-handler-required", "libraryExtract runs through the chat screen's library handler (POST /api/v1/agent/library-extract) and is not available in this context. Tell the user plainly that the brochure tool is unavailable here.");
            }
            // Same-name pass-through: args are forwarded verbatim.
            if ("checkCustomer".equals(remoteTool) || "createPartyDraft".equals(remoteTool)
                    || "createItemDraft".equals(remoteTool)) {
                return bridge.executeTool(remoteTool, a);
            }
            // Device tool names, including the draft tools, are forwarded verbatim.
            if ("checkSupplier".equals(remoteTool) || "searchItem".equals(remoteTool)
                    || "getStock".equals(remoteTool) || "partyBalance".equals(remoteTool)
                    || "partyLookup".equals(remoteTool) || "unitPrice".equals(remoteTool)
                    || "createSaleDraft".equals(remoteTool) || "createPurchaseDraft".equals(remoteTool)
                    || "createPaymentDraft".equals(remoteTool) || "createProductionDraft".equals(remoteTool)
                    || "createRecipeDraft".equals(remoteTool)) {
                // Device names are forwarded unchanged, so these args must already follow the
                // device tool's own contract.
                return bridge.executeTool(remoteTool, a);
            }
            // Reverse map (remote -> local): searchItems runs as the device's searchItem(query).
            if ("searchItems".equals(remoteTool)) {
                JSONObject pass = new JSONObject();
                // A missing query is forwarded as an empty string rather than refused.
                pass.put("query", a.optString("query", ""));
                return bridge.executeTool("searchItem", pass);
            }
            // Reverse map (remote -> local): id-keyed lookups require a resolved numeric id.
            if ("getItemStock".equals(remoteTool)) {
                long itemId = parseId(a.opt("productId"));
                if (itemId <= 0) return idError("item-id-unresolved",
                        "Call searchItems first and pass the numeric id from its result as productId.");
                JSONObject pass = new JSONObject();
                pass.put("itemId", itemId);
                // The kind is fixed to product because getItemStock only carries a productId.
                pass.put("kind", "product");
                return bridge.executeTool("getStock", pass);
            }
            if ("acctPartyBalance".equals(remoteTool)) {
                long partyId = parseId(a.opt("partyId"));
                if (partyId <= 0) return idError("party-id-unresolved",
                        "Call checkCustomer first and pass the numeric id from its result as partyId.");
                JSONObject pass = new JSONObject();
                pass.put("partyId", partyId);
                return bridge.executeTool("partyLookup", pass);
            }
            if ("unitPriceFor".equals(remoteTool)) {
                long itemId = parseId(a.opt("productId"));
                if (itemId <= 0) return idError("item-id-unresolved",
                        "Call searchItems first and pass the numeric id from its result as productId.");
                JSONObject pass = new JSONObject();
                pass.put("productId", itemId);
                // unitId and kind are optional and are forwarded only when non-blank.
                putIf(pass, "unitId", a.optString("unitId", ""));
                putIf(pass, "kind", a.optString("kind", ""));
                return bridge.executeTool("unitPrice", pass);
            }
            // Reverse map (remote -> local): document adapters that validate the remote
            // payload and reduce it to the device draft tool's contract, refusing with a
            // structured error rather than dropping or inventing data.
            if ("salesInvoicePost".equals(remoteTool)) {
                return doc(bridge, a, true);
            }
            if ("purchasePost".equals(remoteTool)) {
                return doc(bridge, a, false);
            }
            if ("purchasePaymentPost".equals(remoteTool)) {
                return payment(bridge, a);
            }
            if ("productionPost".equals(remoteTool)) return production(bridge, a);
            if ("recipeCreatePost".equals(remoteTool)) return recipe(bridge, a);
            // Any other tool has no device mapping.
            return error("tool-unavailable-on-device", "This tool is not available on the user's device. Tell the user plainly and offer the closest action the app supports instead.");

        } catch (Exception e) {
            // Every exception, whether from JSON handling or the bridge, becomes a recoverable
            // error, so callers of execute never see a thrown exception.
            return error("tool-failed", "The tool call failed on the device; tell the user and ask them to retry.");
        }
    }

    // ---- document adapters ------------------------------------------------

    /**
     * Sale/purchase-draft adapter, shared by salesInvoicePost (isSale=true) and
     * purchasePost (false): reduces the remote document to the device tool's
     * single-line {@code createSaleDraft}/{@code createPurchaseDraft} contract.
     * Refusals, in order:
     * <ol>
     *  <li>{@code kind} other than {@code sale}/{@code purchase} -> {@code kind-not-supported}.</li>
     *  <li>fields the device cannot store (discount/taxRate/taxAmount/charges/accountId/
     *      mode/dueDate, and paid for purchases) -> {@code unsupported-fields}.</li>
     *  <li>no items -> {@code invalid-payload}; more than one -> {@code multi-line-not-supported}.</li>
     *  <li>any {@code unitId} on the line -> {@code unit-not-supported}.</li>
     *  <li>unresolved party or item id -> {@code *-id-unresolved}; missing qty -> {@code invalid-payload}.</li>
     *  <li>{@code total} differing from qty*rate by more than 0.01 -> {@code total-mismatch}.</li>
     * </ol>
     * On success the device result is returned with an {@code adaptedFrom} marker.
     */
    private static JSONObject doc(AgentBridge bridge, JSONObject a, boolean wantSale) throws Exception {
        String want = wantSale ? "sale" : "purchase";
        String kind = a.optString("kind", "");
        // Step 1: only a plain draft of the matching nature may be reduced.
        if (!want.equals(kind)) {
            // The received kind is echoed in the hint and is empty when the field is absent.
            return error("kind-not-supported",
                    "On this device the agent can prepare a plain " + want
                            + " draft only (kind \"" + want + "\"). A \"" + kind
                            + "\" document must be made in the app. Tell the user.");
        }
        // Step 2: fields the device cannot store -> explicit, itemized refusal.
        JSONArray unsupported = new JSONArray();
        // optDouble with default 0 means an explicit zero is treated as absent, so a discount of 0
        // is accepted and only non-zero values are refused.
        if (a.optDouble("discount", 0) != 0) unsupported.put("discount");
        if (a.optDouble("taxRate", 0) != 0) unsupported.put("taxRate");
        if (a.optDouble("taxAmount", 0) != 0) unsupported.put("taxAmount");
        if (a.optDouble("charges", 0) != 0) unsupported.put("charges");
        // Blank strings count as absent, in the same way zero counts as absent for the numeric
        // fields above.
        if (!a.optString("accountId", "").isEmpty()) unsupported.put("accountId");
        if (!a.optString("mode", "").isEmpty()) unsupported.put("mode");
        if (!a.optString("dueDate", "").isEmpty()) unsupported.put("dueDate");
        // paid is refused only for purchases; for sales a positive paid amount is forwarded
        // further down.
        if (!wantSale && a.optDouble("paid", 0) != 0) unsupported.put("paid");
        if (unsupported.length() > 0) return fieldsError(unsupported);
        // Step 3: exactly one line — never a silent first-item truncation.
        JSONArray items = a.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return error("invalid-payload", "The document has no items. Ask the user what was sold or bought.");
        }
        // The counts are added so the agent can plan one call per item; no line is ever taken out
        // of a multi-line document.
        if (items.length() > 1) {
            JSONObject e = error("multi-line-not-supported",
                    "This device creates one-line bills only: a document with " + items.length()
                            + " items cannot become ONE bill here. Explain this to the user; if they agree to separate one-line bills, call this tool once per item (one item per call). Never drop an item silently.");
            e.put("receivedLines", (long) items.length());
            e.put("supportedLines", 1L);
            return e;
        }
        // A non-object first entry, such as a number or string, is refused rather than read as an
        // empty line.
        JSONObject it = items.optJSONObject(0);
        if (it == null) return error("invalid-payload", "The item line is malformed. Ask the user to repeat the item, quantity and rate.");
        // Step 4: quantities must be in the item's base unit.
        if (!it.optString("unitId", "").isEmpty()) {
            return error("unit-not-supported",
                    "Quantities on this device are counted in the item's own base unit. Retry the same call WITHOUT unitId, with qty expressed in the item's base unit (the unit searchItems reported).");
        }
        long partyId = parseId(a.opt("partyId"));
        if (partyId <= 0) return idError("party-id-unresolved",
                "Call checkCustomer first and pass the numeric id from its result as partyId.");
        long itemId = parseId(it.opt("productId"));
        if (itemId <= 0) return idError("item-id-unresolved",
                "Call searchItems first and pass the numeric id from its result as the item's productId.");
        double qty = it.optDouble("qty", 0);
        if (qty <= 0) return error("invalid-payload", "The quantity is missing or zero. Ask the user for the quantity.");
        // An explicit JSON null rate counts as no rate. The -1 below is only a marker and is never
        // forwarded, because the rate is put only when hasRate is true.
        boolean hasRate = it.has("rate") && !it.isNull("rate");
        double rate = hasRate ? it.optDouble("rate", 0) : -1; // -1 when no rate is given
        // Step 5: total must reconcile with qty*rate.
        if (hasRate && a.has("total") && !a.isNull("total")) {
            double total = a.optDouble("total", 0);
            double expected = qty * rate;
            if (Math.abs(total - expected) > 0.01) {
                JSONObject e = error("total-mismatch",
                        "The stated total does not equal qty x rate for the single line. Recompute from the line and retry, or ask the user.");
                // The computed qty*rate is returned so the agent can correct the total without
                // recomputing it.
                e.put("expectedTotal", expected);
                return e;
            }
        }
        // Step 6: delegate to the device draft tool.
        JSONObject pass = new JSONObject();
        // Party and item keys depend on direction: a sale sends customerId/productId and a
        // purchase sends supplierId/materialId.
        if (wantSale) {
            pass.put("customerId", partyId);
            pass.put("productId", itemId);
        } else {
            pass.put("supplierId", partyId);
            pass.put("materialId", itemId);
        }
        pass.put("qty", qty);
        if (hasRate) pass.put("rate", rate);
        // Only a positive paid amount is forwarded; zero or negative values are left off the sale
        // draft.
        if (wantSale && a.optDouble("paid", 0) > 0) pass.put("paid", a.optDouble("paid"));
        putIf(pass, "date", a.optString("date", ""));
        JSONObject res = bridge.executeTool(wantSale ? "createSaleDraft" : "createPurchaseDraft", pass);
        // The marker is written into the device result object. A null result would throw here and
        // be reported by execute as tool-failed.
        res.put("adaptedFrom", wantSale ? "salesInvoicePost" : "purchasePost");
        return res;
    }

    /**
     * purchasePaymentPost adapter. Device payments are party-level money drafts with
     * at most one allocation. Multiple allocations, a payment mode and a ledger
     * account are refused with explicit structured reasons.
     */
    private static JSONObject payment(AgentBridge bridge, JSONObject a) throws Exception {
        String dir = a.optString("direction", "");
        // Direction is validated first because it later selects the allocation key.
        if (!"in".equals(dir) && !"out".equals(dir)) {
            return error("invalid-payload", "direction must be \"in\" (receipt from a customer) or \"out\" (payment to a supplier).");
        }
        JSONArray unsupported = new JSONArray();
        if (!a.optString("mode", "").isEmpty()) unsupported.put("mode");
        if (!a.optString("accountId", "").isEmpty()) unsupported.put("accountId");
        if (unsupported.length() > 0) return fieldsError(unsupported);
        long partyId = parseId(a.opt("partyId"));
        if (partyId <= 0) return idError("party-id-unresolved",
                "Call checkCustomer first and pass the numeric id from its result as partyId.");
        double amount = a.optDouble("amount", 0);
        if (amount <= 0) return error("invalid-payload", "The payment amount is missing or zero. Ask the user for the amount.");
        JSONObject pass = new JSONObject();
        pass.put("direction", dir);
        pass.put("partyId", partyId);
        pass.put("amount", amount);
        putIf(pass, "date", a.optString("date", ""));
        putIf(pass, "note", a.optString("note", ""));
        // Allocation checks run after the base payload is built, but any refusal still returns
        // before the bridge is called.
        JSONArray allocs = a.optJSONArray("allocations");
        if (allocs != null && allocs.length() > 1) {
            return error("multi-allocation-not-supported",
                    "This device records a payment against ONE bill/order at a time. Retry with a single allocation, or record the payment in the app.");
        }
        if (allocs != null && allocs.length() == 1) {
            JSONObject al = allocs.optJSONObject(0);
            // A lone allocation must match the payment amount within 0.01. For example, 500
            // against 499.995 passes, while 500 against 450 is refused.
            if (al == null || Math.abs(al.optDouble("amount", 0) - amount) > 0.01) {
                return error("allocation-mismatch",
                        "The single allocation's amount must equal the payment amount on this device. Fix the figures and retry.");
            }
            long docId = parseId(al.opt("docId"));
            if (docId <= 0) {
                return error("allocation-doc-unresolved",
                        "The allocation's docId is not a device record id. Retry without allocations, or record the payment in the app.");
            }
            // Direction decides the link key: an "in" receipt links a billId and an "out" payment
            // links an orderId.
            pass.put("in".equals(dir) ? "billId" : "orderId", docId);
        }
        JSONObject res = bridge.executeTool("createPaymentDraft", pass);
        res.put("adaptedFrom", "purchasePaymentPost");
        return res;
    }

    /**
     * productionPost adapter. Validates the product, output quantity, material lines
     * and optional cost lines, and passes the scalar per-day fields
     * (plannedQty/wastageQty/reworkQty/rejectedQty/machineHours/versionId/extraCost)
     * through to {@code createProductionDraft}.
     */
    private static JSONObject production(AgentBridge bridge, JSONObject a) throws Exception {
        long productId = parseId(a.opt("productId"));
        if (productId <= 0) return idError("item-id-unresolved",
                "Call searchItems first and pass the numeric id of the finished product as productId.");
        // outputQty takes precedence over qty when present; never invented.
        double qty = a.has("outputQty") ? a.optDouble("outputQty", 0) : a.optDouble("qty", 0);
        if (qty <= 0) return error("invalid-payload",
                "The good output quantity is missing. Ask the user how many good bags/pieces were produced — never guess it.");
        JSONArray materials = a.optJSONArray("materials");
        if (materials == null || materials.length() == 0) {
            return error("invalid-payload",
                    "No material lines yet. Ask the user for the materials ONE line at a time (material, then quantity, then unit), then call again with the full list.");
        }
        JSONArray lines = new JSONArray();
        // The first bad line aborts the whole call, so a partial material list is never forwarded.
        for (int i = 0; i < materials.length(); i++) {
            JSONObject m = materials.optJSONObject(i);
            if (m == null) return error("invalid-payload", "A material line is malformed. Ask the user to repeat that line.");
            long mid = parseId(m.opt("materialId"));
            if (mid <= 0) return idError("item-id-unresolved",
                    "Call searchItems first and pass the numeric id from its result as each material's materialId.");
            double mqty = m.optDouble("qty", 0);
            if (mqty <= 0) return error("invalid-payload",
                    "A material line has no quantity. Ask the user for that material's quantity — never invent one.");
            JSONObject ml = new JSONObject();
            ml.put("materialId", mid);
            ml.put("qty", mqty);
            putIf(ml, "unit", m.optString("unit", ""));
            lines.put(ml);
        }
        JSONObject pass = new JSONObject();
        pass.put("productId", productId);
        pass.put("qty", qty);
        pass.put("materials", lines);
        // Scalar passthrough of the per-day execution numbers and optional version.
        if (a.has("plannedQty")) pass.put("plannedQty", a.optDouble("plannedQty", 0));
        if (a.has("wastageQty")) pass.put("wastageQty", a.optDouble("wastageQty", 0));
        if (a.has("reworkQty")) pass.put("reworkQty", a.optDouble("reworkQty", 0));
        if (a.has("rejectedQty")) pass.put("rejectedQty", a.optDouble("rejectedQty", 0));
        if (a.has("machineHours")) pass.put("machineHours", a.optDouble("machineHours", 0));
        // A versionId that is present but unresolvable is refused rather than dropped, because
        // dropping it would silently switch to the current recipe version.
        if (a.has("versionId")) {
            long versionId = parseId(a.opt("versionId"));
            if (versionId <= 0) return error("invalid-payload",
                    "versionId is not a device record id. Omit it to use the product's current recipe version.");
            pass.put("versionId", versionId);
        }
        // Cost lines need a cost-head id and a non-negative amount each.
        JSONArray costs = a.optJSONArray("costs");
        // An empty costs array is treated like no costs and is not forwarded. An amount of 0 is
        // allowed, but a negative amount is not.
        if (costs != null && costs.length() > 0) {
            JSONArray costLines = new JSONArray();
            for (int i = 0; i < costs.length(); i++) {
                JSONObject c = costs.optJSONObject(i);
                if (c == null) return error("invalid-payload", "A cost line is malformed. Ask the user to repeat it.");
                long headId = parseId(c.opt("headId"));
                if (headId <= 0 || c.optDouble("amount", 0) < 0) return error("invalid-payload",
                        "A cost line needs a cost-head id and a non-negative amount. Ask the user.");
                JSONObject cl = new JSONObject();
                cl.put("headId", headId);
                cl.put("amount", c.optDouble("amount", 0));
                costLines.put(cl);
            }
            pass.put("costs", costLines);
        }
        if (a.has("extraCost")) pass.put("extraCost", a.optDouble("extraCost", 0));
        putIf(pass, "date", a.optString("date", ""));
        JSONObject res = bridge.executeTool("createProductionDraft", pass);
        res.put("adaptedFrom", "productionPost");
        return res;
    }

    /**
     * recipeCreatePost adapter. Existing recipe versions are never changed: a payload
     * naming a version target is refused with {@code recipe-immutable}. Otherwise the
     * lines are validated (resolved material ids, positive quantity per unit, units
     * limited to the formulation form's own) and a new recipe draft is created.
     */
    private static JSONObject recipe(AgentBridge bridge, JSONObject a) throws Exception {
        // Any version key means an edit of an existing version, which is not allowed;
        // a change must be made as a new version.
        if (a.has("versionId") || a.has("versionNo") || a.has("editVersion")
                || a.has("targetVersionId")) {
            return error("recipe-immutable",
                    "Recipe versions can never be changed — not in the app and not by the agent; a locked recipe stays exactly as it is. A change is made by creating a NEW version: call recipeCreatePost again WITHOUT any version key, with the full new line-up.");
        }
        long productId = parseId(a.opt("productId"));
        if (productId <= 0) return idError("item-id-unresolved",
                "Call searchItems first and pass the numeric id of the product as productId.");
        JSONArray lines = a.optJSONArray("lines");
        if (lines == null || lines.length() == 0) {
            return error("invalid-payload",
                    "No recipe lines yet. Ask the user for the lines ONE at a time (material, then quantity per unit, then unit), then call again with the full list.");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i);
            if (l == null) return error("invalid-payload", "A recipe line is malformed. Ask the user to repeat that line.");
            long mid = parseId(l.opt("materialId"));
            if (mid <= 0) return idError("item-id-unresolved",
                    "Call searchItems first and pass the numeric id from its result as each material's materialId.");
            // qtyPerUnit takes precedence over qty whenever the key exists, mirroring outputQty in
            // the production adapter.
            double qty = l.has("qtyPerUnit") ? l.optDouble("qtyPerUnit", 0) : l.optDouble("qty", 0);
            if (qty <= 0) return error("invalid-payload",
                    "A recipe line has no quantity per unit. Ask the user for it — never invent one.");
            // Only the formulation form's own units are accepted; no unit means the default.
            String unit = l.optString("unit", "").trim();
            // The unit is compared after trimming and must exactly equal one of the two accepted
            // strings; any other spelling is refused.
            if (!unit.isEmpty() && !"کلو".equals(unit) && !"گرام".equals(unit)) {
                return error("unit-not-supported",
                        "Recipe lines on this device use کلو or گرام only (the formulation form's own units). Convert the quantity to one of those and retry.");
            }
            JSONObject rl = new JSONObject();
            rl.put("materialId", mid);
            rl.put("qtyPerUnit", qty);
            // With no unit given, the key is omitted so the device applies its default unit.
            if (!unit.isEmpty()) rl.put("unit", unit);
            putIf(rl, "grade", l.optString("grade", ""));
            out.put(rl);
        }
        JSONObject pass = new JSONObject();
        pass.put("productId", productId);
        pass.put("lines", out);
        putIf(pass, "note", a.optString("note", ""));
        putIf(pass, "effectiveFrom", a.optString("effectiveFrom", ""));
        JSONObject res = bridge.executeTool("createRecipeDraft", pass);
        res.put("adaptedFrom", "recipeCreatePost");
        return res;
    }

    // ---- helpers -----------------------------------------------------------

    static long parseId(Object v) {
        // Callers treat any result of 0 or less as unresolved, so null, blank and non-numeric
        // input all map to 0. A Number keeps only its integer part; a string is trimmed first, so
        // " 42 " gives 42.
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        try { return Long.parseLong(String.valueOf(v).trim()); } catch (Exception e) { return 0; }
    }

    /**
     * Values are stored trimmed, and blank or whitespace-only values are skipped, so optional keys
     * never reach the device as empty strings.
     */
    private static void putIf(JSONObject o, String k, String v) throws Exception {
        String t = v == null ? "" : v.trim();
        if (!t.isEmpty()) o.put(k, t);
    }

    /** Structured recoverable error with a code and a hint for the agent. */
    private static JSONObject error(String code, String hint) {
        // A failing put is swallowed, so this always returns an object marked recoverable.
        JSONObject o = new JSONObject();
        try {
            o.put("error", code);
            o.put("recoverable", true);
            o.put("hint", hint);
        } catch (Exception ignored) {}
        return o;
    }

    /** Error for a business id that must first be resolved by a search. */
    private static JSONObject idError(String code, String hint) {
        // This behaves the same as error; the separate name only marks id-resolution failures at
        // call sites.
        return error(code, hint);
    }

    /** Per-field refusal naming the remote fields the device cannot store. */
    private static JSONObject fieldsError(JSONArray fields) throws Exception {
        // The hint lists the fields comma-separated; for example, ["discount","mode"] becomes
        // "discount, mode".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length(); i++) {
            if (i > 0) sb.append(", ");
            Object f = fields.opt(i);
            sb.append(f == null ? "" : String.valueOf(f));
        }
        JSONObject o = error("unsupported-fields",
                "This device cannot store these document fields: " + sb
                        + ". Tell the user they cannot be applied by the agent, and retry the same call WITHOUT them only if the user accepts that.");
        o.put("fields", fields);
        return o;
    }
}
