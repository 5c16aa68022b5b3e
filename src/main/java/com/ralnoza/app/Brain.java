/*
 * Keeps a fixed registry of agent tools and runs them in two ways: READ tools answer queries, and
 * POST tools write records through a draft, approve and execute sequence. A POST payload is
 * canonicalised and hashed with SHA-256 when the draft is stored, and the hash is checked again at
 * approval and at execution. A brainIdem row stores each successful result so that repeating a
 * draft returns that result instead of writing again. Around every execution a sentinel snapshot
 * is taken: reads must leave it unchanged, and writes must change it while journal debits still
 * equal credits. Each outcome is logged to brainExec, and ask() and impactPreview() give
 * plain-text answers and draft summaries.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and nested types; every piece of shared state lives in the database
 * tables reached through SkyDb, apart from the TOOLS list.
 */
public class Brain {

    /**
     * Tool type tags: executeRead accepts only READ tools, while createDraft and executePost
     * accept only POST tools.
     */
    public static final String READ = "READ";
    public static final String POST = "POST";

    /**
     * One expected payload key (name) and the kind of value it takes (type), as returned by
     * paramsFor.
     */
    public static class Param { public final String name, type; Param(String n, String t){name=n;type=t;} }
    /**
     * A registry entry: id is the key used by every dispatcher, agent is a grouping label, type is
     * READ or POST, and feature is the number passed to RoleMatrix.can together with the caller's
     * roles.
     */
    public static class Tool {
        public final String id, agent, type; public final int feature;
        Tool(String i, String a, String t, int f){ id=i; agent=a; type=t; feature=f; }
    }

    /**
     * Filled once by the static block below and searched linearly by tool(); entries keep the
     * order they are listed in.
     */
    public static final java.util.List<Tool> TOOLS = new java.util.ArrayList<>();
    static {
        // Twenty-five entries; the ids here must match the string tests in paramsFor, validate,
        // execPostDispatch, execReadDispatch and impactPreview, or a tool is registered but falls
        // through those chains.
        Tool[] t = new Tool[] {
            new Tool("acct.partyBalance","Accounting",READ,1),
            new Tool("acct.receivables","Accounting",READ,1),
            new Tool("acct.payables","Accounting",READ,1),
            new Tool("acct.profit","Accounting",READ,21),
            new Tool("inv.stockOf","Inventory",READ,6),
            new Tool("inv.lowStock","Inventory",READ,14),
            new Tool("inv.stockAdjust","Inventory",POST,14),
            new Tool("items.create","Inventory",POST,7),
            new Tool("production.create","Inventory",POST,15),
            new Tool("production.recipeCreate","Inventory",POST,15),
            new Tool("sales.totals","Sales",READ,3),
            new Tool("sales.createBill","Sales",POST,3),
            new Tool("sales.customerPayment","Sales",POST,5),
            new Tool("parties.create","Sales",POST,2),
            new Tool("purchase.totals","Purchase",READ,12),
            new Tool("purchase.create","Purchase",POST,13),
            new Tool("purchase.supplierPayment","Purchase",POST,13),
            new Tool("unit.convert","Unit & Packaging",READ,6),
            new Tool("pay.khataBalance","Payroll & Workforce",READ,17),
            new Tool("pay.labourPayment","Payroll & Workforce",POST,17),
            new Tool("pay.payrollPay","Payroll & Workforce",POST,17),
            new Tool("cp.thekaSummary","Contractor & Project",READ,17),
            new Tool("cp.thekaEntry","Contractor & Project",POST,17),
            new Tool("cp.projectCosting","Contractor & Project",READ,17),
            new Tool("rep.execAudit","Reporting & Audit",READ,21),
        };
        // Copies the array into the shared list so later lookups see every entry.
        for (Tool x: t) TOOLS.add(x);
    }
    /**
     * Returns the first entry whose id equals the argument, or null when none does (a null id
     * matches nothing, because equals(null) is false).
     */
    public static Tool tool(String id){ for(Tool t: TOOLS) if(t.id.equals(id)) return t; return null; }

    /**
     * Builds the ordered list of payload keys for a tool; ids without a branch, such as
     * acct.receivables or rep.execAudit, get an empty list. Executors also read keys that are not
     * listed here, for example partyType, billId, orderId, planned, wastage, costs and versionId.
     */
    public static java.util.List<Param> paramsFor(String id) {
        java.util.List<Param> p = new java.util.ArrayList<>();
        // Each branch appends keys in the order a caller should collect them; the type strings
        // name a value kind rather than a Java type.
        if ("acct.partyBalance".equals(id)) { p.add(new Param("partyId","party")); }
        else if ("acct.profit".equals(id) || "sales.totals".equals(id)
                || "purchase.totals".equals(id)) { p.add(new Param("from","from")); p.add(new Param("to","to")); }
        else if ("inv.stockOf".equals(id)) { p.add(new Param("productId","product")); }
        else if ("inv.stockAdjust".equals(id)) { p.add(new Param("productId","product")); p.add(new Param("qtyChange","number")); p.add(new Param("date","date")); p.add(new Param("note","text")); }
        else if ("sales.createBill".equals(id)) { p.add(new Param("customerId","customer")); p.add(new Param("productId","product")); p.add(new Param("qty","number")); p.add(new Param("rate","number")); p.add(new Param("paid","number")); p.add(new Param("date","date")); }
        else if ("sales.customerPayment".equals(id)) { p.add(new Param("customerId","customer")); p.add(new Param("amount","number")); p.add(new Param("date","date")); p.add(new Param("note","text")); }
        else if ("parties.create".equals(id)) { p.add(new Param("name","text")); p.add(new Param("partyType","text")); p.add(new Param("phone","text")); p.add(new Param("address","text")); p.add(new Param("city","text")); p.add(new Param("note","text")); }
        else if ("items.create".equals(id)) { p.add(new Param("name","text")); p.add(new Param("kind","text"));
            // materials for production.create and lines for production.recipeCreate are listed as
            // text, yet validateProduction and validateRecipe read them with optJSONArray, so the
            // payload must carry a JSON array under those keys.
            p.add(new Param("unit","text")); p.add(new Param("price","number"));
            p.add(new Param("code","text")); p.add(new Param("note","text")); }
        else if ("production.create".equals(id)) { p.add(new Param("productId","product")); p.add(new Param("qty","number")); p.add(new Param("date","date")); p.add(new Param("materials","text")); }
        else if ("production.recipeCreate".equals(id)) { p.add(new Param("productId","product")); p.add(new Param("effectiveFrom","date")); p.add(new Param("note","text")); p.add(new Param("lines","text")); }
        else if ("purchase.create".equals(id)) { p.add(new Param("supplierId","supplier")); p.add(new Param("materialId","material")); p.add(new Param("qty","number")); p.add(new Param("rate","number")); p.add(new Param("date","date")); }
        else if ("purchase.supplierPayment".equals(id)) { p.add(new Param("supplierId","supplier")); p.add(new Param("amount","number")); p.add(new Param("date","date")); p.add(new Param("note","text")); }
        else if ("unit.convert".equals(id)) { p.add(new Param("qty","number")); }
        else if ("pay.khataBalance".equals(id)) { p.add(new Param("workerId","worker")); }
        else if ("pay.labourPayment".equals(id)) { p.add(new Param("workerId","worker")); p.add(new Param("amount","number")); p.add(new Param("date","date")); p.add(new Param("note","text")); }
        else if ("pay.payrollPay".equals(id)) { p.add(new Param("runId","payroll")); p.add(new Param("amount","number")); p.add(new Param("date","date")); }
        else if ("cp.thekaSummary".equals(id)) { p.add(new Param("contractId","contract")); }
        else if ("cp.thekaEntry".equals(id)) { p.add(new Param("contractId","contract")); p.add(new Param("qty","number")); p.add(new Param("date","date")); }
        else if ("cp.projectCosting".equals(id)) { p.add(new Param("projectId","project")); p.add(new Param("from","from")); p.add(new Param("to","to")); }
        // A fresh list is returned on every call, so callers may change it without affecting later
        // calls.
        return p;
    }


    /**
     * Parses the text as a JSON object and renders it in canonical form. On any exception (null,
     * malformed text, or a top-level array) it returns the input unchanged, or "" for null, so the
     * hash is then taken over the raw text.
     */
    public static String canonical(String json) {
        try { Object o = new JSONObject(json); return canonicalObj(o); }
        catch (Exception e) { return json == null ? "" : json; }
    }
    /**
     * Produces a whitespace-free rendering in which object keys are sorted and integral numbers
     * lose their fraction, so payloads that differ only in key order, spacing or 2 versus 2.0 hash
     * alike. For example {"b":2.0, "a":[1,"x"]} becomes {"a":[1,"x"],"b":2}.
     */
    static String canonicalObj(Object o) throws Exception {
        if (o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            java.util.List<String> ks = new java.util.ArrayList<>();
            // keys() yields keys in no guaranteed order, so they are collected into a list and
            // sorted before output.
            for (java.util.Iterator<String> it = jo.keys(); it.hasNext(); ) ks.add(it.next());
            // Natural String order compares UTF-16 code units, so "Zeta" sorts before "alpha".
            java.util.Collections.sort(ks);
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < ks.size(); i++) {
                if (i > 0) sb.append(",");
                // JSONObject.quote adds the surrounding quotes and escapes the key, and each value
                // is canonicalised recursively.
                sb.append(JSONObject.quote(ks.get(i))).append(":")
                        .append(canonicalObj(jo.get(ks.get(i))));
            }
            return sb.append("}").toString();
        } else if (o instanceof JSONArray) {
            JSONArray ja = (JSONArray) o;
            StringBuilder sb = new StringBuilder("[");
            // Array elements keep their positions; only nested objects get their keys reordered.
            for (int i = 0; i < ja.length(); i++) { if (i > 0) sb.append(","); sb.append(canonicalObj(ja.get(i))); }
            return sb.append("]").toString();
        } else if (o instanceof Number) {
            // Every number passes through double: 3 and 3.0 both print "3", 2.5 prints "2.5", and
            // NaN fails the floor test and prints "NaN".
            double d = ((Number) o).doubleValue();
            // The infinity test stops the long cast, which would saturate, from turning an
            // infinite value into a digit string.
            if (d == Math.floor(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
            return String.valueOf(d);
        } else if (o instanceof Boolean) {
            return String.valueOf(o);
        } else if (o == null || o == JSONObject.NULL) {
            return "null";
        }
        // Strings, and any other value type, are rendered as quoted JSON strings.
        return JSONObject.quote(String.valueOf(o));
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters, or "" if
     * anything throws, which includes a null argument.
     */
    public static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // %02x keeps the leading zero, so a byte of 10 becomes "0a" and every digest is the
            // same length.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
    /**
     * Canonicalising first makes the hash stable: hashing the stored canonical text gives the same
     * value as hashing the original payload, which is what approve and executePost rely on when
     * they recompute it.
     */
    public static String payloadHash(String json) { return sha256(canonical(json)); }
    /**
     * executePost passes the payload hash joined to the draft id as the second argument, so the
     * key depends on tool, payload and draft together; the "bk_" prefix keeps these keys separate
     * from caller-supplied ones.
     */
    public static String idemKey(String toolId, String hash) { return "bk_" + sha256(toolId + "|" + hash); }

    /**
     * A database snapshot: counts is the total row count over the tables in sentinel(), stock is
     * the summed stock of every product, and glDr and glCr are the journal debit and credit
     * totals.
     */
    public static class Sentinel {
        public long counts; public double stock, glDr, glCr;
    }
    /**
     * Formats now plus the given minutes. The 'Z' is a literal character and the formatter uses
     * the default time zone, matching isoMillis, so a value written here parses back to the same
     * instant; for example, 10 minutes adds 600000 ms.
     */
    static String nowPlusMin(int minutes) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + minutes * 60000L));
    }
    /**
     * Parses the same pattern back to epoch millis and returns 0 on any failure, so an unparsable
     * expiry counts as already past.
     */
    static long isoMillis(String s) {
        try { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                .parse(s).getTime(); } catch (Exception e) { return 0; }
    }
    /**
     * Takes a snapshot used to detect writes. Journal.reconcile runs first, with any exception
     * ignored, so the journal totals are read after it has run.
     */
    public static Sentinel sentinel(SkyDb db) {
        try { Journal.reconcile(db); } catch (Exception ignore) {}
        Sentinel s = new Sentinel();
        // brainExec, brainDrafts and brainIdem are not in this list, so the audit and bookkeeping
        // rows written around an execution do not change the counts.
        String[] tabs = {"bills","supplierOrders","payments","supplierPayments","stockAdjustments",
                "labourPayments","labourDays","cpThekaEntries","cpPayrolls","customers","suppliers",
                "products","rawMaterials","productionBatches","formulationVersions"};
        // The table names come only from the fixed array above, so building the SQL by
        // concatenation takes in no caller text.
        for (String t : tabs) s.counts += (long) db.sum("SELECT COUNT(*) FROM " + t);
        // Sums productStock over every product row, active or not.
        for (SkyDb.Row p : db.query("SELECT id FROM products"))
            s.stock += db.productStock(p.id);
        s.glDr = db.sum("SELECT COALESCE(SUM(debitPkr),0) FROM journalLines");
        s.glCr = db.sum("SELECT COALESCE(SUM(creditPkr),0) FROM journalLines");
        return s;
    }
    /**
     * Treats two snapshots as equal when the row counts match exactly, stock is within 0.001 and
     * each journal total is within 0.01, which absorbs floating-point drift in the sums.
     */
    static boolean sameSentinel(Sentinel a, Sentinel b) {
        return a.counts == b.counts && Math.abs(a.stock - b.stock) < 0.001
                && Math.abs(a.glDr - b.glDr) < 0.01 && Math.abs(a.glCr - b.glCr) < 0.01;
    }

    /**
     * Best-effort log row in brainExec; any exception is swallowed, so an audit failure never
     * aborts the caller. A null detail is stored as "".
     */
    static void auditExec(SkyDb db, String toolId, String type, String status, String detail) {
        try {
            ContentValues v = new ContentValues();
            v.put("toolId", toolId); v.put("type", type); v.put("status", status);
            v.put("detail", detail == null ? "" : detail); v.put("createdAt", SkyDb.nowIso());
            db.insert("brainExec", v);
        } catch (Exception ignore) {}
    }

    /**
     * Approval is allowed only when the feature mask is exactly 0, and approve() refuses every
     * other value; executePost checks the caller's roles separately through RoleMatrix.
     */
    public static boolean canApprove(int myFeatures) {
        return myFeatures == 0;
    }

    /**
     * When error is set, draftId and hash stay null.
     */
    public static class DraftResult { public String draftId, error; public String hash; }
    /**
     * Stores a POST payload as a draft once it is known, of POST type and valid. The canonical
     * text and its hash are kept, status is "draft", and expiresAt and approvedBy are empty until
     * approve() runs.
     */
    public static DraftResult createDraft(SkyDb db, String toolId, String payloadJson, int myRoleFeatures) {
        DraftResult r = new DraftResult();
        Tool t = tool(toolId);
        if (t == null) { r.error = "unknown-tool"; return r; }
        if (!POST.equals(t.type)) { r.error = "not-a-post-tool"; return r; }
        // Validation here is against current data, such as stock and period locks; executePost
        // validates again because that data can change before execution.
        String bad = validate(t, payloadJson, db);
        if (bad != null) {
            r.error = bad; return r;
        }
        String canon = canonical(payloadJson);
        r.hash = sha256(canon);
        // The id is "d_" plus the first 20 hex characters of a hash over tool, payload hash and
        // the current time, so two drafts of the same payload get different ids unless they are
        // created at the same nowIso value.
        r.draftId = "d_" + sha256(toolId + r.hash + SkyDb.nowIso()).substring(0, 20);
        ContentValues v = new ContentValues();
        v.put("id", r.draftId); v.put("toolId", toolId); v.put("payloadJson", canon);
        v.put("payloadHash", r.hash); v.put("status", "draft"); v.put("createdAt", SkyDb.nowIso());
        // An empty expiresAt marks a draft that has never been approved; executePost rejects it as
        // expired.
        v.put("expiresAt", ""); v.put("approvedBy", "");
        db.insert("brainDrafts", v);
        // The draft id is logged as the detail, so the audit trail can be joined back to
        // brainDrafts.
        auditExec(db, toolId, "POST", "draft", r.draftId);
        return r;
    }

    /**
     * Replaces a draft's payload after validating it against the draft's tool. It returns null on
     * success or an error code, and resets status, approvedBy and expiresAt, so any edit needs a
     * fresh approval before execution.
     */
    public static String updateDraft(SkyDb db, String draftId, String newJson) {
        SkyDb.Row d = draftRow(db, draftId);
        if (d == null) return "no-draft";
        // tool() returns null if the stored tool id is no longer registered, and validate then
        // reports "unknown-tool".
        String bad = validate(tool(d.s("toolId")), newJson, db);
        if (bad != null) return bad;
        ContentValues v = new ContentValues();
        v.put("payloadJson", canonical(newJson));
        // Equal to the hash of the canonical text stored on the line above, since canonicalising
        // twice gives the same string.
        v.put("payloadHash", payloadHash(newJson));
        v.put("status", "draft"); v.put("approvedBy", ""); v.put("expiresAt", "");
        db.getWritableDatabase().update("brainDrafts", v, "id=?", new String[]{draftId});
        auditExec(db, d.s("toolId"), "POST", "draft-edited", draftId);
        return null;
    }

    /**
     * Returns null both when no row matches and when the query throws; every caller treats either
     * case as "no-draft".
     */
    public static SkyDb.Row draftRow(SkyDb db, String draftId) {
        try { return db.one("SELECT * FROM brainDrafts WHERE id=?", draftId); }
        catch (Exception e) { return null; }
    }

    /**
     * Approves a draft for ten minutes. Checks run in order: the draft exists, the caller may
     * approve, and the stored payload still matches its stored hash. Each refusal is audited and
     * returned as an error code, and null means success.
     */
    public static String approve(SkyDb db, String draftId, int myFeatures) {
        SkyDb.Row d = draftRow(db, draftId);
        if (d == null) return "no-draft";
        if (!canApprove(myFeatures)) {
            auditExec(db, d.s("toolId"), "POST", "approve-refused", "non-owner");
            return "approver-requires-owner";
        }
        // The recomputed hash differs from the stored one only if payloadJson or payloadHash was
        // changed in brainDrafts other than through createDraft or updateDraft.
        if (!payloadHash(d.s("payloadJson")).equals(d.s("payloadHash"))) {
            auditExec(db, d.s("toolId"), "POST", "approve-refused", "hash-mismatch");
            return "payload-changed-after-approval";
        }
        ContentValues v = new ContentValues();
        v.put("status", "approved"); v.put("approvedBy", "owner");
        // For example, approval at 10:00:00.000 sets expiry to 10:10:00.000, and executePost
        // refuses once the clock passes it.
        v.put("expiresAt", nowPlusMin(10));
        db.getWritableDatabase().update("brainDrafts", v, "id=?", new String[]{draftId});
        auditExec(db, d.s("toolId"), "POST", "approved", draftId);
        return null;
    }

    /**
     * Returns null when a payload is acceptable, otherwise an error code. optLong gives 0 for a
     * missing or non-numeric key, so a missing id fails each > 0 test. Tools without a branch,
     * which includes every READ tool, pass unchecked.
     */
    static String validate(Tool t, String payloadJson, SkyDb db) {
        if (t == null) return "unknown-tool";
        JSONObject p;
        try { p = new JSONObject(payloadJson == null ? "{}" : payloadJson); }
        catch (Exception e) { return "bad-json"; }
        try {
            // The nested conditional picks one rule set per tool id. For sales.createBill,
            // {"customerId":5,"productId":9,"qty":10,"rate":0} passes, because only a negative
            // rate is rejected.
            return "sales.createBill".equals(t.id)
                    ? (p.optLong("customerId") <= 0 || p.optLong("productId") <= 0
                       || p.optDouble("qty") <= 0 || p.optDouble("rate") < 0 ? "invalid-payload" : null)
                    : "purchase.create".equals(t.id)
                    ? (p.optLong("supplierId") <= 0 || p.optLong("materialId") <= 0
                       || p.optDouble("qty") <= 0 ? "invalid-payload" : null)
                    : ("sales.customerPayment".equals(t.id)
                       || "purchase.supplierPayment".equals(t.id)
                       || "pay.labourPayment".equals(t.id))
                    ? (p.optDouble("amount") <= 0 ? "invalid-payload" : null)
                    : "inv.stockAdjust".equals(t.id)
                    ? (p.optLong("productId") > 0 && p.optDouble("qtyChange") != 0 ? null : "invalid-payload")
                    : "cp.thekaEntry".equals(t.id)
                    ? (p.optLong("contractId") <= 0 || p.optDouble("qty") <= 0 ? "invalid-payload" : null)
                    : "pay.payrollPay".equals(t.id)
                    ? (p.optLong("runId") <= 0 || p.optDouble("amount") <= 0 ? "invalid-payload" : null)
                    : "parties.create".equals(t.id)
                    ? (p.optString("name","").trim().isEmpty()
                       || !("customer".equals(p.optString("partyType","customer"))
                            || "supplier".equals(p.optString("partyType","customer"))) ? "invalid-payload" : null)
                    : "items.create".equals(t.id)
                    ? (p.optString("name","").trim().isEmpty()
                       || !("product".equals(p.optString("kind","product"))
                            || "material".equals(p.optString("kind","product")))
                       || (p.has("price") && p.optDouble("price") < 0) ? "invalid-payload" : null)
                    : "production.create".equals(t.id)
                    ? validateProduction(db, p)
                    : "production.recipeCreate".equals(t.id)
                    ? validateRecipe(db, p)
                    : null;
        } catch (Exception e) { return "bad-json"; }
    }

    /**
     * Checks a production payload against the database: the product exists, qty is positive, the
     * optional counters and costs are not negative, the date is not locked, any versionId belongs
     * to the product, each material and cost head exists, and, unless stock checking is off, each
     * material's total need in kg is allowed by the stock policy.
     */
    static String validateProduction(SkyDb db, JSONObject p) {
        long pid = p.optLong("productId", 0);
        if (pid <= 0) return "invalid-payload";
        if (db.one("SELECT id FROM products WHERE id=?", String.valueOf(pid)) == null)
            return "invalid-payload";
        if (p.optDouble("qty", 0) <= 0) return "invalid-payload";
        if (p.optDouble("planned", 0) < 0 || p.optDouble("wastage", 0) < 0
                || p.optDouble("rework", 0) < 0 || p.optDouble("rejected", 0) < 0
                || p.optDouble("machineHours", 0) < 0 || p.optDouble("extraCost", 0) < 0)
            return "invalid-payload";
        String date = p.optString("date", "");
        // An empty date skips the lock check here.
        if (!date.isEmpty() && PeriodLock.isLocked(db, date)) return "period-locked";
        long sv = p.optLong("versionId", 0);
        if (sv > 0) {
            SkyDb.Row v = db.one("SELECT productId FROM formulationVersions WHERE id=?",
                    String.valueOf(sv));
            // A given versionId must exist and belong to this product; 0 or a missing value leaves
            // the choice to execPostProduction.
            if (v == null || v.l("productId") != pid) return "invalid-payload";
        }
        JSONArray mats = p.optJSONArray("materials");
        if (mats == null || mats.length() == 0) return "invalid-payload";
        java.util.Map<Long, Double> needKg = new java.util.HashMap<>();
        for (int i = 0; i < mats.length(); i++) {
            JSONObject m = mats.optJSONObject(i);
            if (m == null) return "invalid-payload";
            long mid = m.optLong("materialId", 0);
            double q = m.optDouble("qty", 0);
            if (mid <= 0 || q <= 0) return "invalid-payload";
            SkyDb.Row rm = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(mid));
            if (rm == null) return "invalid-payload";
            // An empty unit falls back to the material's usageUnit.
            String unit = m.optString("unit", "").trim();
            if (unit.isEmpty()) unit = rm.s("usageUnit");
            double f = Units.kgFactor(unit);
            // When Units.kgFactor returns a negative value the quantity is kept in its own unit;
            // otherwise it is converted, so a factor f turns q into q × f kg.
            if (f >= 0) q *= f;
            // Lines naming the same material are summed before the stock check: two lines of
            // material 4 with 20 and 5 (factor 1) need 25 kg in one check rather than two checks
            // of 20 and 5.
            needKg.put(mid, (needKg.containsKey(mid) ? needKg.get(mid) : 0.0) + q);
        }
        JSONArray costs = p.optJSONArray("costs");
        if (costs != null) {
            for (int i = 0; i < costs.length(); i++) {
                JSONObject c = costs.optJSONObject(i);
                if (c == null) return "invalid-payload";
                long hid = c.optLong("headId", 0);
                // A cost head needs a positive id that exists in productionCostHeads, and its
                // amount may be 0 but not negative; execPostProduction later skips zero amounts.
                if (hid <= 0 || c.optDouble("amount", 0) < 0) return "invalid-payload";
                if (db.one("SELECT id FROM productionCostHeads WHERE id=?", String.valueOf(hid)) == null)
                    return "invalid-payload";
            }
        }
        // With SkyDb.STOCK_OFF set, stock is not checked at all; otherwise each material's
        // remaining kg is compared with its need through UnitModel.stockPolicy.
        if (!SkyDb.STOCK_OFF) {
            for (java.util.Map.Entry<Long, Double> e : needKg.entrySet()) {
                double have = db.materialRemainingKg(e.getKey());
                if (!UnitModel.stockPolicy(db, have, e.getValue()).ok)
                    return "insufficient-stock";
            }
        }
        return null;
    }

    /**
     * Checks a new recipe version. Any key naming an existing version is refused as
     * "recipe-immutable", so this tool can only add a version and never edit one. The product and
     * every material must exist, each line needs a positive qtyPerUnit, and a unit, when given,
     * must be one of two accepted strings.
     */
    static String validateRecipe(SkyDb db, JSONObject p) {
        if (p.has("versionId") || p.has("versionNo") || p.has("editVersion")
                || p.has("targetVersionId")) return "recipe-immutable";
        long pid = p.optLong("productId", 0);
        if (pid <= 0) return "invalid-payload";
        if (db.one("SELECT id FROM products WHERE id=?", String.valueOf(pid)) == null)
            return "invalid-payload";
        JSONArray lines = p.optJSONArray("lines");
        if (lines == null || lines.length() == 0) return "invalid-payload";
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i);
            if (l == null) return "invalid-payload";
            long mid = l.optLong("materialId", 0);
            if (mid <= 0 || l.optDouble("qtyPerUnit", 0) <= 0) return "invalid-payload";
            if (db.one("SELECT id FROM rawMaterials WHERE id=?", String.valueOf(mid)) == null)
                return "invalid-payload";
            String u = l.optString("unit", "").trim();
            // These are the same two unit strings that execPostRecipeCreate chooses between when a
            // line gives no unit.
            if (!u.isEmpty() && !"\u06a9\u0644\u0648".equals(u) && !"\u06af\u0631\u0627\u0645".equals(u))
                return "invalid-payload";
        }
        return null;
    }

    /**
     * duplicate is true when a stored result from an earlier execution is returned, in which case
     * recordId stays 0; error is set whenever the call is refused or fails.
     */
    public static class Result { public boolean duplicate; public long recordId; public String resultJson, error; }

    /**
     * With no caller key, the idempotency key is derived from tool, payload and draft.
     */
    public static Result executePost(SkyDb db, String draftId, int myRoles) {
        return executePost(db, draftId, myRoles, null);
    }

    /**
     * Runs an approved draft. The idempotency lookup comes before the role, status and expiry
     * checks, so repeating a draft that is already "used" still returns its stored result as a
     * duplicate. Otherwise the checks run in order: role, approval, hash, expiry and validation.
     * The write follows, then the post checks, then the brainIdem row and the switch to "used".
     */
    public static Result executePost(SkyDb db, String draftId, int myRoles, String callerKey) {
        Result r = new Result();
        SkyDb.Row d = draftRow(db, draftId);
        if (d == null) { r.error = "no-draft"; return r; }
        String toolId = d.s("toolId");
        Tool t = tool(toolId);
        if (t == null || !POST.equals(t.type)) {
            r.error = "not-a-post-tool"; auditExec(db, toolId, POST, "refused", r.error); return r;
        }
        String payload = d.s("payloadJson");
        String h = payloadHash(payload);
        // A non-empty caller key wins. Otherwise the key comes from the tool, the payload hash and
        // the draft id. Two separate drafts of the same tool with an identical canonical payload
        // then get separate keys, while a repeat of one draft finds its own key.
        String key = (callerKey != null && !callerKey.isEmpty()) ? callerKey : idemKey(toolId, h + "|" + draftId);
        SkyDb.Row idem = null;
        // A failed lookup is treated like a missing key, so execution goes on to the normal
        // checks.
        try { idem = db.one("SELECT * FROM brainIdem WHERE key=?", key); } catch (Exception ignore) {}
        if (idem != null) {
            // A caller key reused with a different payload hits this branch; a derived key cannot,
            // because it already includes the payload hash.
            if (!idem.s("payloadHash").equals(h)) {
                r.error = "idempotency-key-conflict"; auditExec(db, toolId, POST, "refused", r.error); return r;
            }
            // A row with an empty result does not count as a duplicate, and execution continues;
            // the insert further down then replaces that row.
            if (idem.s("resultJson") != null && !idem.s("resultJson").isEmpty()) {
                r.resultJson = idem.s("resultJson"); r.duplicate = true;
                auditExec(db, toolId, POST, "duplicate", key); return r;
            }
        }
        // Role rights are checked against the tool's feature number at execution time, independent
        // of who approved.
        if (!RoleMatrix.can(myRoles, t.feature)) {
            r.error = "forbidden"; auditExec(db, toolId, POST, "refused", r.error); return r;
        }
        if (!"approved".equals(d.s("status"))) {
            r.error = "approval-required"; auditExec(db, toolId, POST, "refused", r.error); return r;
        }
        if (!h.equals(d.s("payloadHash"))) {
            r.error = "payload-changed-after-approval"; auditExec(db, toolId, POST, "refused", r.error); return r;
        }
        // A draft without an expiry was never approved through approve(), so it counts as expired
        if (d.s("expiresAt").isEmpty()
                || isoMillis(d.s("expiresAt")) < System.currentTimeMillis()) {
            r.error = "approval-expired"; auditExec(db, toolId, POST, "refused", r.error); return r;
        }
        // Validation runs again because stock, period locks and referenced rows may have changed
        // since the draft was created or approved.
        String schemaErr = validate(t, payload, db);
        if (schemaErr != null) {
            r.error = schemaErr; auditExec(db, toolId, POST, "refused", r.error); return r;
        }
        Sentinel pre = sentinel(db);
        long recordId;
        // Any exception from an executor, such as a JSONException from getLong on a missing key,
        // becomes "execute-failed:" plus its message.
        try { recordId = execPostDispatch(db, t, new JSONObject(payload), myRoles); }
        catch (Exception e) { recordId = -1; r.error = "execute-failed:" + e.getMessage(); }
        // Executors return a positive record id on success; 0 or -1 means nothing was recorded.
        if (recordId <= 0) {
            if (r.error == null) r.error = "execute-failed";
            auditExec(db, toolId, POST, "error", r.error);
            return r;
        }
        Sentinel post = sentinel(db);
        // A write must leave journal debits and credits within 0.01 of each other and must change
        // the snapshot; an identical snapshot means the executor reported success without a
        // visible change.
        if (Math.abs(post.glDr - post.glCr) > 0.01 || sameSentinel(pre, post)) {
            r.error = "post-validation-failed";
            auditExec(db, toolId, POST, "error", r.error);
            return r;
        }
        r.recordId = recordId;
        // The tool id comes from the registry, whose ids contain no quote characters, so plain
        // concatenation yields valid JSON such as {"recordId":42,"toolId":"sales.createBill"}.
        r.resultJson = "{\"recordId\":" + recordId + ",\"toolId\":\"" + toolId + "\"}";
        ContentValues iv = new ContentValues();
        iv.put("key", key); iv.put("toolId", toolId); iv.put("payloadHash", h);
        iv.put("resultJson", r.resultJson); iv.put("createdAt", SkyDb.nowIso());
        // CONFLICT_REPLACE overwrites any row already held under this key, such as one with an
        // empty result.
        db.getWritableDatabase().insertWithOnConflict("brainIdem", null, iv, SQLiteDatabase.CONFLICT_REPLACE);
        ContentValues dv = new ContentValues(); dv.put("status", "used");
        // Marking the draft "used" makes later calls fail the approval check, except that the
        // idempotency lookup above returns the stored result first.
        db.getWritableDatabase().update("brainDrafts", dv, "id=?", new String[]{draftId});
        auditExec(db, toolId, POST, "executed", r.resultJson);
        return r;
    }

    /**
     * Maps each POST tool id to its executor; every POST id in TOOLS has a branch, so -1 comes
     * back only for an id outside that set.
     */
    static long execPostDispatch(SkyDb db, Tool t, JSONObject p, int myRoles) throws Exception {
        if ("sales.createBill".equals(t.id)) return execPostSaleBill(db, p);
        if ("purchase.create".equals(t.id)) return execPostPurchase(db, p);
        if ("sales.customerPayment".equals(t.id)) return execPostCustomerPayment(db, p);
        if ("purchase.supplierPayment".equals(t.id)) return execPostSupplierPayment(db, p);
        if ("inv.stockAdjust".equals(t.id)) return execPostStockAdjust(db, p);
        if ("pay.labourPayment".equals(t.id)) return execPostLabourPayment(db, p);
        if ("cp.thekaEntry".equals(t.id)) return execPostThekaEntry(db, p, myRoles);
        if ("pay.payrollPay".equals(t.id)) return execPostPayrollPay(db, p, myRoles);
        if ("parties.create".equals(t.id)) return execPostPartyCreate(db, p);
        if ("items.create".equals(t.id)) return execPostItemCreate(db, p);
        if ("production.create".equals(t.id)) return execPostProduction(db, p);
        if ("production.recipeCreate".equals(t.id)) return execPostRecipeCreate(db, p);
        return -1;
    }
    /**
     * A missing or empty date means today, as given by SkyDb.today().
     */
    static String dateOf(JSONObject p) {
        String s = p.optString("date", "");
        return s.isEmpty() ? SkyDb.today() : s;
    }

    /**
     * Writes a bill, one bill line and, when paid is positive, a payment linked to the bill, then
     * returns the bill id. For example, qty 10 at rate 250 gives a total of 2500 with discount 0;
     * paid 1000 adds a 1000 payment dated like the bill.
     */
    private static long execPostSaleBill(SkyDb db, JSONObject p) throws Exception {
        long cid = p.getLong("customerId"), pid = p.getLong("productId");
        double qty = p.getDouble("qty"), rate = p.getDouble("rate");
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid));
        if (prod == null) return -1;
        double total = qty * rate;
        String date = dateOf(p);
        ContentValues bv = new ContentValues();
        bv.put("customerId", cid); bv.put("billDate", date); bv.put("totalPkr", total);
        bv.put("discountPkr", 0); bv.put("note", "AI Brain"); bv.put("createdAt", SkyDb.nowIso());
        long bid = db.insert("bills", bv);
        if (bid <= 0) return -1;
        ContentValues iv = new ContentValues();
        iv.put("billId", bid); iv.put("productId", pid); iv.put("productName", prod.s("name"));
        iv.put("pricePkr", rate); iv.put("bags", qty); iv.put("lineTotal", total);
        // The line is stored in the product's primary unit with factor 1, so baseQty equals qty.
        iv.put("unitId", UnitModel.pairOf(prod).primary);
        iv.put("unitFactor", 1.0); iv.put("baseQty", qty);
        db.insert("billItems", iv);
        double paidNow = p.optDouble("paid", 0);
        if (paidNow > 0) {
            ContentValues pv = new ContentValues();
            pv.put("customerId", cid); pv.put("billId", bid); pv.put("amountPkr", paidNow);
            pv.put("paymentDate", date); pv.put("note", "AI Brain");
            pv.put("createdAt", SkyDb.nowIso());
            db.insert("payments", pv);
        }
        return bid;
    }

    /**
     * Writes a supplier order, one order line and a stock receipt for the same quantity in the
     * material's usage unit, and returns the order id. A missing rate gives a zero total, but the
     * receipt still adds stock.
     */
    private static long execPostPurchase(SkyDb db, JSONObject p) throws Exception {
        long sid = p.getLong("supplierId"), mid = p.getLong("materialId");
        double qty = p.getDouble("qty"), rate = p.optDouble("rate", 0);
        SkyDb.Row mat = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(mid));
        if (mat == null) return -1;
        double total = qty * rate;
        String date = dateOf(p);
        ContentValues ov = new ContentValues();
        ov.put("supplierId", sid); ov.put("orderDate", date); ov.put("totalPkr", total);
        ov.put("note", "AI Brain"); ov.put("createdAt", SkyDb.nowIso());
        long oid = db.insert("supplierOrders", ov);
        if (oid <= 0) return -1;
        ContentValues iv = new ContentValues();
        iv.put("orderId", oid); iv.put("materialId", mid); iv.put("itemName", mat.s("name"));
        iv.put("qtyValue", qty); iv.put("qtyUnit", mat.s("usageUnit"));
        iv.put("pricePerUnit", rate); iv.put("lineTotal", total);
        db.insert("supplierOrderItems", iv);
        ContentValues rv = new ContentValues();
        rv.put("materialId", mid); rv.put("supplierOrderId", oid); rv.put("receiptDate", date);
        rv.put("qtyValue", qty); rv.put("qtyUnit", mat.s("usageUnit"));
        // The receipt also stores the quantity converted to kg through db.qtyToKg, using the
        // material's usage unit.
        rv.put("weightKg", db.qtyToKg(mat, qty, mat.s("usageUnit")));
        rv.put("note", "AI Brain"); rv.put("createdAt", SkyDb.nowIso());
        db.insert("rawMaterialReceipts", rv);
        return oid;
    }

    /**
     * Records a customer payment; it is linked to a bill only when a positive billId is given.
     * Returns the inserted row id, and a failed insert's -1 is treated as failure by executePost.
     */
    private static long execPostCustomerPayment(SkyDb db, JSONObject p) throws Exception {
        ContentValues pv = new ContentValues();
        pv.put("customerId", p.getLong("customerId"));
        if (p.optLong("billId") > 0) pv.put("billId", p.getLong("billId"));
        pv.put("amountPkr", p.getDouble("amount")); pv.put("paymentDate", dateOf(p));
        pv.put("note", p.optString("note", "AI Brain")); pv.put("createdAt", SkyDb.nowIso());
        return db.insert("payments", pv);
    }
    /**
     * The same pattern for suppliers: it is linked to an order only when a positive orderId is
     * given.
     */
    private static long execPostSupplierPayment(SkyDb db, JSONObject p) throws Exception {
        ContentValues pv = new ContentValues();
        pv.put("supplierId", p.getLong("supplierId"));
        if (p.optLong("orderId") > 0) pv.put("orderId", p.getLong("orderId"));
        pv.put("amountPkr", p.getDouble("amount")); pv.put("paymentDate", dateOf(p));
        pv.put("note", p.optString("note", "AI Brain")); pv.put("createdAt", SkyDb.nowIso());
        return db.insert("supplierPayments", pv);
    }
    /**
     * Stores a signed product adjustment, with materialId 0 marking it as a product row; validate
     * has already required a nonzero qtyChange.
     */
    private static long execPostStockAdjust(SkyDb db, JSONObject p) throws Exception {
        ContentValues sv = new ContentValues();
        sv.put("productId", p.getLong("productId")); sv.put("materialId", 0);
        sv.put("qtyChange", p.getDouble("qtyChange")); sv.put("adjDate", dateOf(p));
        sv.put("note", p.optString("note", "AI Brain")); sv.put("createdAt", SkyDb.nowIso());
        return db.insert("stockAdjustments", sv);
    }
    /**
     * The payload's workerId is stored in the labourId column.
     */
    private static long execPostLabourPayment(SkyDb db, JSONObject p) throws Exception {
        ContentValues lv = new ContentValues();
        lv.put("labourId", p.getLong("workerId")); lv.put("amountPkr", p.getDouble("amount"));
        lv.put("paymentDate", dateOf(p)); lv.put("note", p.optString("note", "AI Brain"));
        lv.put("createdAt", SkyDb.nowIso());
        return db.insert("labourPayments", lv);
    }
    /**
     * Contractor.addThekaEntry returns an array whose first slot holds an error and whose second
     * holds the new row; success requires no error and a row, and the row id becomes the record
     * id. The optional "second" flag defaults to false.
     */
    private static long execPostThekaEntry(SkyDb db, JSONObject p, int myRoles) throws Exception {
        Object[] out = Contractor.addThekaEntry(db, myRoles, p.getLong("contractId"),
                dateOf(p), p.getDouble("qty"), p.optBoolean("second", false));
        if (out != null && out[0] == null && (SkyDb.Row) out[1] != null)
            return ((SkyDb.Row) out[1]).id;
        return -1;
    }
    /**
     * Contractor.payPayroll returns null on success, and the run id then serves as the record id,
     * since no new row id comes back.
     */
    private static long execPostPayrollPay(SkyDb db, JSONObject p, int myRoles) throws Exception {
        String err = Contractor.payPayroll(db, myRoles, p.getLong("runId"),
                p.getDouble("amount"), dateOf(p));
        return err == null ? p.getLong("runId") : -1;
    }

    /**
     * Creates a customer, or a supplier when partyType is "supplier". If a row in that table
     * already has the same trimmed name, ignoring case, its id is returned instead of inserting a
     * new one.
     */
    private static long execPostPartyCreate(SkyDb db, JSONObject p) throws Exception {
        String name = p.optString("name", "").trim();
        if (name.isEmpty()) return -1;
        boolean supp = "supplier".equals(p.optString("partyType", "customer"));
        String table = supp ? "suppliers" : "customers";
        for (SkyDb.Row r : db.query("SELECT id, name FROM " + table))
            if (r.s("name").trim().equalsIgnoreCase(name)) return r.id;
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("phone", p.optString("phone", "").trim());
        v.put("note", p.optString("note", "").trim());
        // Only customers get the fixed customerType value and a city; the address is stored as
        // shipAddress only when it is non-empty.
        if (!supp) { v.put("customerType", "دکاندار"); v.put("city", p.optString("city", "").trim()); }
        String addr = p.optString("address", "").trim();
        if (!addr.isEmpty()) v.put("shipAddress", addr);
        v.put("createdAt", SkyDb.nowIso());
        return db.insert(table, v);
    }

    /**
     * Creates a raw material when kind is "material", otherwise a product. Each first looks for an
     * active row with the same trimmed name, ignoring case, and returns its id if found. A missing
     * price counts as 0, and a negative one is refused.
     */
    private static long execPostItemCreate(SkyDb db, JSONObject p) throws Exception {
        String name = p.optString("name", "").trim();
        if (name.isEmpty()) return -1;
        boolean mat = "material".equals(p.optString("kind", "product"));
        double price = p.has("price") ? p.optDouble("price") : 0;
        if (price < 0) return -1;
        String unit = p.optString("unit", "").trim();
        if (mat) {
            for (SkyDb.Row r : db.query("SELECT id, name FROM rawMaterials WHERE isActive=1"))
                if (r.s("name").trim().equalsIgnoreCase(name)) return r.id;
            ContentValues v = new ContentValues();
            v.put("name", name); v.put("packPricePkr", price);
            // A material with no unit gets "kg" as both pack and usage unit, with pack weight 0
            // until it is set elsewhere.
            v.put("packWeightValue", 0); v.put("packWeightUnit", unit.isEmpty() ? "kg" : unit);
            v.put("usageUnit", unit.isEmpty() ? "kg" : unit);
            v.put("isActive", 1); v.put("sortOrder", 0);
            v.put("createdAt", SkyDb.nowIso());
            return db.insert("rawMaterials", v);
        }
        for (SkyDb.Row r : db.query("SELECT id, name FROM products WHERE isActive=1"))
            if (r.s("name").trim().equalsIgnoreCase(name)) return r.id;
        ContentValues v = new ContentValues();
        // Products store the name in both name and nameUr; code and description are written only
        // when given, and opening stock starts at 0.
        v.put("name", name); v.put("nameUr", name); v.put("pricePkr", price);
        v.put("purchasePricePkr", 0); v.put("unit", unit);
        v.put("isPrivate", 0);
        v.put("isActive", 1); v.put("sortOrder", 0);
        String code = p.optString("code", "").trim();
        if (!code.isEmpty()) v.put("code", code);
        String desc = p.optString("note", "").trim();
        if (!desc.isEmpty()) v.put("description", desc);
        v.put("openingStock", 0);
        v.put("createdAt", SkyDb.nowIso());
        return db.insert("products", v);
    }

    /**
     * Records a production batch with a full cost breakdown and refuses while
     * Mfg2Cutover.legacyReadOnly is true. Material cost, cost heads, extra cost and a share of the
     * month's rent and machinery pools are summed into the batch. The inserts run in one runInTxn
     * call, after which the month is respread and the product's purchase price is taken from the
     * batch.
     */
    private static long execPostProduction(SkyDb db, JSONObject p) throws Exception {
        if (Mfg2Cutover.legacyReadOnly(db)) return -1;
        long pid = p.getLong("productId");
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid));
        if (prod == null) return -1;
        double qty = p.getDouble("qty");
        double pl = p.optDouble("planned", 0), wa = p.optDouble("wastage", 0);
        double rw = p.optDouble("rework", 0), rj = p.optDouble("rejected", 0);
        double mh = p.optDouble("machineHours", 0);
        // A positive planned value is used as given; otherwise the plan is rebuilt from the
        // outcomes, for example qty 100, wastage 3, rework 2 and rejected 1 give 106.
        double plan = pl > 0 ? pl : qty + wa + rw + rj;
        String date = dateOf(p);

        JSONArray mats = p.optJSONArray("materials");
        if (mats == null || mats.length() == 0) return -1;
        java.util.List<SkyDb.Row> lineMats = new java.util.ArrayList<>();
        java.util.List<Double> lineKg = new java.util.ArrayList<>();
        java.util.List<Double> lineCost = new java.util.ArrayList<>();
        java.util.List<String> unpriced = new java.util.ArrayList<>();
        double rmCost = 0, totalKg = 0;
        for (int i = 0; i < mats.length(); i++) {
            JSONObject m = mats.getJSONObject(i);
            SkyDb.Row rm = db.one("SELECT * FROM rawMaterials WHERE id=?",
                    String.valueOf(m.getLong("materialId")));
            if (rm == null) return -1;
            String u = m.optString("unit", "").trim();
            if (u.isEmpty()) u = rm.s("usageUnit");
            // Quantities are converted to kg as in validateProduction, so the cost uses the same
            // amount the stock check used.
            double kg = m.getDouble("qty");
            double f = Units.kgFactor(u);
            if (f >= 0) kg *= f;
            double pw = db.packWeightKg(rm);
            // Cost is kg / pack kg × pack price: 250 kg of a 50 kg pack priced 4000 costs 20000. A
            // material with no pack weight or no price costs 0 and is listed as unpriced.
            double cost = pw > 0 ? kg / pw * rm.d("packPricePkr") : 0;
            if (pw <= 0 || rm.d("packPricePkr") <= 0) unpriced.add(rm.s("name"));
            lineMats.add(rm); lineKg.add(kg); lineCost.add(cost);
            rmCost += cost; totalKg += kg;
        }

        JSONArray costsIn = p.optJSONArray("costs");
        java.util.List<Long> hidIds = new java.util.ArrayList<>();
        java.util.List<String> hidNames = new java.util.ArrayList<>();
        java.util.List<Double> hidAmts = new java.util.ArrayList<>();
        double costTotal = 0; boolean pack = false; boolean lab = false; boolean ship = false;
        if (costsIn != null) {
            for (int i = 0; i < costsIn.length(); i++) {
                JSONObject c = costsIn.getJSONObject(i);
                SkyDb.Row h = db.one("SELECT * FROM productionCostHeads WHERE id=?",
                        String.valueOf(c.getLong("headId")));
                if (h == null) return -1;
                double amt = c.optDouble("amount", 0);
                // Heads with zero or negative amounts are skipped, so they neither add cost nor
                // set the flags below.
                if (amt <= 0) continue;
                costTotal += amt;
                hidIds.add(h.id); hidNames.add(h.s("name")); hidAmts.add(amt);
                // The pack, labour and ship flags come from the head's legacyKey or from fixed
                // text in its name; each unset flag is later reported as missing.
                if ("pack".equals(h.s("legacyKey")) || h.s("name").contains("پیکنگ")
                        || h.s("name").contains("\u0628\u0627\u0631\u062f\u0627\u0646\u06c1")) pack = true;
                if ("labour".equals(h.s("legacyKey"))) lab = true;
                if (h.s("name").contains("شاپر")) ship = true;
            }
        }
        // extraCost goes into the total here and is written as its own cost row inside the
        // transaction.
        double extra = p.optDouble("extraCost", 0);
        costTotal += extra;

        String basis = db.getSetting("allocation_basis", "quantity");
        double rentPool = db.getSettingD("manufacturing_rent_pool", 0);
        double machPool = db.getSettingD("manufacturing_machinery_pool", 0);
        // Takes the year-month prefix of the date, as in 2024-05 from 2024-05-17; a date shorter
        // than 7 characters throws, and executePost reports that as execute-failed.
        String ym = date.substring(0, 7);
        double myBasis = ProductionScr.basisValue(basis, plan, totalKg, mh);
        // The month sum is read before this batch exists, so the batch's own basis is added to it;
        // without that its share would be computed against a total that leaves it out.
        double monthBasis = ProductionScr.monthBasisSum(db, ym, basis) + myBasis;
        double rShare = 0, mShare = 0;
        if (monthBasis > 0) {
            // Shares are rounded to two decimals: a rent pool of 30000 with a basis of 106 out of
            // a month total of 530 gives 6000.00.
            rShare = Math.round(rentPool * myBasis / monthBasis * 100.0) / 100.0;
            mShare = Math.round(machPool * myBasis / monthBasis * 100.0) / 100.0;
        }
        String allocDetail = "";
        // The allocation text is built only when one of the pools is positive, and the percentage
        // uses US formatting with one decimal.
        if (rentPool > 0 || machPool > 0)
            allocDetail = Str.t("ui.basis") + (("weight".equals(basis) ? Str.t("ui.weight") : "machine_hours".equals(basis) ? Str.t("ui.machine.hours") : Str.t("document.quantity"))) + Str.t("ui.this.month.s.total") + Ui.num(monthBasis) + Str.t("ui.this.batch.s.share") + Ui.num(myBasis)
                    + (monthBasis > 0 ? " (" + String.format(java.util.Locale.US, "%.1f%%", myBasis / monthBasis * 100) + ")" : "");

        double total = rmCost + costTotal + rShare + mShare;

        java.util.List<String> missing = new java.util.ArrayList<>();
        if (lineMats.isEmpty()) missing.add(Str.t("document.raw.material"));
        if (!pack) missing.add("پیکنگ");
        if (!lab) missing.add("مزدوری");
        if (!ship) missing.add(Str.t("ui.inner.shopper"));
        for (String n : unpriced) missing.add(n + Str.t("ui.production.unpriced.suffix"));
        // The status is the first fixed string when nothing is missing and the second otherwise,
        // and costingNote then lists what is missing.
        String costingStatus = missing.isEmpty() ? "اصل" : "\u062a\u062e\u0645\u06cc\u0646\u06c1";
        String costingNote = missing.isEmpty() ? ""
                : Str.t("ui.incomplete") + ProductionScr.joinUr(missing) + Str.t("ui.is.missing.electricity.is.included");

        SkyDb.Row cur = null; long sv = p.optLong("versionId", 0);
        if (sv > 0) cur = db.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(sv));
        // An explicit versionId row wins; otherwise the product's current formulation version is
        // used, and none may exist.
        if (cur == null) cur = FormulationScr.currentVersion(db, pid);

        ContentValues bv = new ContentValues();
        bv.put("productId", pid); bv.put("productName", prod.s("name"));
        bv.put("quality", ""); bv.put("bags", qty); bv.put("batchDate", date);
        bv.put("totalCostPkr", total);
        // validate has already required qty to be positive, so this division has a nonzero
        // divisor.
        bv.put("costPerBagPkr", total / qty);
        bv.put("note", "");
        bv.put("createdAt", SkyDb.nowIso());
        bv.put("origin", "AI Brain");
        if (cur != null) {
            bv.put("formulationVersionId", cur.id);
            bv.put("formulationLabel", "ترکیب صورت " + (long) cur.d("versionNo"));
        }
        bv.put("plannedBags", plan); bv.put("wastageBags", wa);
        bv.put("reworkBags", rw); bv.put("rejectedBags", rj); bv.put("machineHours", mh);
        bv.put("allocatedRentPkr", rShare); bv.put("allocatedMachineryPkr", mShare);
        bv.put("allocationBasis", basis); bv.put("allocationDetail", allocDetail);
        bv.put("costingStatus", costingStatus); bv.put("costingNote", costingNote);
        bv.put("prevPurchasePricePkr", prod.d("purchasePricePkr"));

        // A one-element array lets the anonymous Runnable hand back the new id; it stays 0 unless
        // the body reaches its end, and executePost treats 0 as failure.
        long[] bid = {0};
        db.runInTxn(new Runnable() { @Override public void run() {
            long batchId = db.insert("productionBatches", bv);
            for (int i = 0; i < lineMats.size(); i++) {
                ContentValues line = new ContentValues();
                line.put("batchId", batchId); line.put("materialId", lineMats.get(i).id);
                line.put("materialName", lineMats.get(i).s("name"));
                // Per-bag usage is the line's kg divided by bags: 250 kg over 100 bags stores 2.5.
                line.put("qtyPerBag", qty > 0 ? lineKg.get(i) / qty : 0);
                line.put("qtyUsedKg", lineKg.get(i));
                line.put("costPkr", lineCost.get(i));
                db.getWritableDatabase().insert("productionBatchMaterials", null, line);
            }
            for (int i = 0; i < hidIds.size(); i++) {
                ContentValues round = new ContentValues();
                round.put("batchId", batchId); round.put("costHeadId", hidIds.get(i));
                round.put("headName", hidNames.get(i));
                round.put("ratePkr", qty > 0 ? hidAmts.get(i) / qty : 0);
                round.put("amountPkr", hidAmts.get(i));
                db.getWritableDatabase().insert("productionBatchCosts", null, round);
            }
            if (extra > 0) {
                // Extra cost is filed under the head whose legacyKey is 'other' when one exists;
                // otherwise head id 0 with a fixed name is used.
                SkyDb.Row oh = db.one("SELECT * FROM productionCostHeads WHERE legacyKey='other'");
                ContentValues ro = new ContentValues();
                ro.put("batchId", batchId); ro.put("costHeadId", oh != null ? oh.id : 0L);
                ro.put("headName", oh != null ? oh.s("name") : "دیگر خرچ");
                ro.put("ratePkr", 0); ro.put("amountPkr", extra);
                db.getWritableDatabase().insert("productionBatchCosts", null, ro);
            }
            // Bumping DATA_GEN and setting Journal.dirty comes before the respread, so anything
            // that checks them sees this batch as a change.
            SkyDb.DATA_GEN++; Journal.dirty = true;
            // Respreading the month can change stored batch costs, so the product price below is
            // computed from the batch row as reread, not from the local total.
            ProductionScr.respreadMonth(db, ym);
            SkyDb.Row bt = db.one("SELECT totalCostPkr, bags FROM productionBatches WHERE id=?",
                    String.valueOf(batchId));
            if (bt != null && bt.d("bags") > 0) {
                ContentValues pv = new ContentValues();
                pv.put("purchasePricePkr", bt.d("totalCostPkr") / bt.d("bags"));
                db.update("products", pv, pid);
            }
            bid[0] = batchId;
        } });
        return bid[0];
    }

    /**
     * Adds a new formulation version numbered one past the current version, or 1 when there is
     * none, and refuses while legacy manufacturing is read-only. The version, its lines and an
     * audit row are written in one runInTxn call, and the version id is returned.
     */
    private static long execPostRecipeCreate(SkyDb db, JSONObject p) throws Exception {
        if (Mfg2Cutover.legacyReadOnly(db)) return -1;
        long pid = p.getLong("productId");
        if (db.one("SELECT id FROM products WHERE id=?", String.valueOf(pid)) == null) return -1;
        JSONArray lines = p.optJSONArray("lines");
        if (lines == null || lines.length() == 0) return -1;
        SkyDb.Row cur = FormulationScr.currentVersion(db, pid);
        int nextNo = cur == null ? 1 : (int) cur.d("versionNo") + 1;
        String effFrom = p.optString("effectiveFrom", "");
        if (effFrom.isEmpty()) effFrom = SkyDb.today();
        ContentValues vv = new ContentValues();
        vv.put("productId", pid); vv.put("versionNo", nextNo);
        vv.put("effectiveFrom", effFrom);
        vv.put("note", p.optString("note", "").trim());
        vv.put("createdAt", SkyDb.nowIso());

        long[] vid = {0};
        db.runInTxn(new Runnable() { @Override public void run() {
            long vid2 = db.getWritableDatabase().insert("formulationVersions", null, vv);
            // Throwing here aborts the Runnable before any line is written for a version that was
            // not created.
            if (vid2 <= 0) throw new IllegalStateException("formulation-version-insert-failed");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject jl = lines.optJSONObject(i);
                if (jl == null) continue;
                double q = jl.optDouble("qtyPerUnit", 0);
                // Lines that are no longer valid are skipped rather than failing the version;
                // validateRecipe has already rejected them, so this matters only when rows changed
                // in between.
                if (q <= 0) continue;
                SkyDb.Row rm = db.one("SELECT * FROM rawMaterials WHERE id=?",
                        String.valueOf(jl.optLong("materialId", 0)));
                if (rm == null) continue;
                String unit = jl.optString("unit", "").trim();
                if (unit.isEmpty())
                    unit = "\u06af\u0631\u0627\u0645".equals(rm.s("usageUnit")) ? "\u06af\u0631\u0627\u0645" : "\u06a9\u0644\u0648";
                ContentValues ln = new ContentValues();
                ln.put("versionId", vid2); ln.put("materialId", rm.id);
                ln.put("materialName", rm.s("name"));
                ln.put("qtyPerUnit", q); ln.put("unit", unit);
                ln.put("grade", jl.optString("grade", "").trim());
                db.getWritableDatabase().insert("formulationVersionLines", null, ln);
            }
            SkyDb.audit(db.getWritableDatabase(), "ترکیب", "نئی صورت", vid2,
                    "پروڈکٹ نمبر " + pid + " کی ترکیب صورت " + nextNo + " بنائی گئی", "ایجنٹ");
            vid[0] = vid2;
        } });
        return vid[0];
    }

    /**
     * Runs a READ tool and returns its result as a string or an error code. Unknown or non-READ
     * ids return "unknown-tool" without an audit row. Any exception gives "error", and if the
     * snapshot after the read differs from the one before, the result is discarded and
     * "read-mutation" is returned.
     */
    public static String executeRead(SkyDb db, String toolId, JSONObject p, int myRoles) {
        Tool t = tool(toolId);
        if (t == null || !READ.equals(t.type)) {
            return "unknown-tool";
        }
        if (!RoleMatrix.can(myRoles, t.feature)) {
            auditExec(db, toolId, READ, "refused", "forbidden");
            return "forbidden";
        }
        Sentinel pre = sentinel(db);
        String result;
        // A null payload is replaced by an empty object, so tools that use optString defaults
        // still run, while getLong-based tools throw and return "error".
        try { result = execReadDispatch(db, t, p == null ? new JSONObject() : p); }
        catch (Exception e) { result = "error"; }
        Sentinel post = sentinel(db);
        if (!sameSentinel(pre, post)) {
            auditExec(db, toolId, READ, "error", "read-mutation");
            return "read-mutation";
        }
        // The audit row is written after the second snapshot, and brainExec is not among the
        // counted tables, so logging never causes a read-mutation.
        auditExec(db, toolId, READ, "executed", result);
        return result;
    }


    /**
     * Maps each READ tool id to a query and formats the number or numbers it returns as text.
     */
    static String execReadDispatch(SkyDb db, Tool t, JSONObject p) throws Exception {
        if ("acct.partyBalance".equals(t.id)) {
            long pid = p.getLong("partyId");
            // Balances are supplier balances only when partyType is "supplier"; any other value,
            // or none, reads a customer balance.
            double bal = "supplier".equals(p.optString("partyType"))
                    ? db.supplierBalance(pid) : db.customerBalance(pid);
            return String.valueOf(bal);
        }
        if ("acct.receivables".equals(t.id)) return String.valueOf(db.totalReceivables());
        if ("acct.payables".equals(t.id)) return String.valueOf(db.totalPayables());
        if ("acct.profit".equals(t.id)) {
            // Missing dates default to a range wide enough to cover any stored date, and element 5
            // of the array from calcPeriod is returned.
            return String.valueOf(ProfitScr.calcPeriod(db, p.optString("from", "0000-01-01"),
                    p.optString("to", "9999-12-31"))[5]);
        }
        if ("inv.stockOf".equals(t.id)) {
            return String.valueOf(db.productStock(p.getLong("productId")));
        }
        if ("inv.lowStock".equals(t.id)) {
            // Counts active products that have a positive low-stock level and current stock at or
            // below it; products with level 0 are never counted.
            int low = 0;
            for (SkyDb.Row pr : db.query("SELECT * FROM products WHERE isActive=1"))
                if (pr.d("lowStockLevel") > 0
                        && db.productStock(pr.id) <= pr.d("lowStockLevel")) low++;
            return String.valueOf(low);
        }
        if ("sales.totals".equals(t.id)) {
            // Date bounds are inclusive on both ends and compared as strings, so they must share
            // the stored date format.
            return String.valueOf(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate>=? AND billDate<=?",
                    p.optString("from", "0000-01-01"), p.optString("to", "9999-12-31")));
        }
        if ("purchase.totals".equals(t.id)) {
            return String.valueOf(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE orderDate>=? AND orderDate<=?",
                    p.optString("from", "0000-01-01"), p.optString("to", "9999-12-31")));
        }
        if ("unit.convert".equals(t.id)) {
            // Returns the given qty unchanged as a double, so 5 becomes "5.0".
            return String.valueOf(p.optDouble("qty"));
        }
        if ("pay.khataBalance".equals(t.id)) {
            return String.valueOf(Contractor.khata(db, p.getLong("workerId")).balance);
        }
        if ("cp.thekaSummary".equals(t.id)) {
            double[] s = Contractor.thekaSummary(db, p.getLong("contractId"));
            // Returns both summary figures joined by a pipe, as in "1200.0|300.0".
            return s[0] + "|" + s[1];
        }
        if ("cp.projectCosting".equals(t.id)) {
            return String.valueOf(Contractor.projectCosting(db, p.getLong("projectId"),
                    p.optString("from", ""), p.optString("to", "")).total);
        }
        if ("rep.execAudit".equals(t.id)) {
            // Counts every brainExec row, taken before this call's own audit row is added.
            return String.valueOf((long) db.sum("SELECT COUNT(*) FROM brainExec"));
        }
        return "unknown-tool";
    }


    /**
     * intent names the branch that answered, and text holds the formatted reply, which is empty
     * for "unknown".
     */
    public static class Answer { public String intent, text; }

    /**
     * Plain substring matching, case-sensitive; ask() therefore passes text lowered with the US
     * locale.
     */
    static boolean has(String q, String... ws) {
        for (String w : ws) if (q.contains(w)) return true;
        return false;
    }

    /**
     * Answers a free-text question without writing. Party, worker and product names are matched
     * first against the unlowered text, in the order customers, suppliers, labour accounts,
     * products, and the first name found in the question wins. After that the keyword groups are
     * tried in a fixed order, and unmatched text gives intent "unknown".
     */
    public static Answer ask(SkyDb db, String qRaw) {
        Answer a = new Answer();
        String q = qRaw == null ? "" : qRaw;
        String qLow = q.toLowerCase(java.util.Locale.US);
        String today = SkyDb.today();
        String ym = today.substring(0, 7);

        // Names are compared as exact substrings of the raw question, so case and spelling must
        // match the stored name; empty names are skipped because every string contains "".
        for (SkyDb.Row c : db.query("SELECT * FROM customers"))
            if (!c.s("name").isEmpty() && q.contains(c.s("name"))) {
                a.intent = "party_detail";
                a.text = c.s("name") + ": " + Ui.money(db.customerBalance(c.id));
                return a;
            }
        for (SkyDb.Row s : db.query("SELECT * FROM suppliers"))
            if (!s.s("name").isEmpty() && q.contains(s.s("name"))) {
                a.intent = "party_detail";
                a.text = s.s("name") + ": " + Ui.money(db.supplierBalance(s.id));
                return a;
            }
        for (SkyDb.Row w : db.query("SELECT * FROM labourAccounts"))
            if (!w.s("name").isEmpty() && q.contains(w.s("name"))) {
                a.intent = "worker_balance";
                a.text = w.s("name") + ": " + Ui.money(Contractor.khata(db, w.id).balance);
                return a;
            }
        for (SkyDb.Row pr : db.query("SELECT * FROM products"))
            if (!pr.s("name").isEmpty() && q.contains(pr.s("name"))) {
                a.intent = "product_detail";
                a.text = pr.s("name") + ": " + Ui.num(db.productStock(pr.id));
                return a;
            }

        // The today and month phrases are tested before the generic sales and purchase words
        // further down; otherwise the generic branches would capture these questions.
        if (has(qLow, "آج کی سیل", "آج کی فروخت", "today sales", "today's sales", "aaj ki sale", "aaj ki faroqt")) {
            a.intent = "today_sales";
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate=?", today));
        } else if (has(qLow, "آج کی خرید", "today purchase", "aaj ki khareed")) {
            a.intent = "today_purchase";
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE orderDate=?", today));
        } else if (has(qLow, "\u0645\u06c1\u06cc\u0646\u06d2 \u06a9\u06cc \u0633\u06cc\u0644", "month sales", "monthly sales", "is maheene")) {
            a.intent = "month_sales";
            // LIKE with the year-month prefix matches every date in the current month, such as
            // 2024-05-01 through 2024-05-31.
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate LIKE ?", ym + "%"));
        } else if (has(qLow, "\u0645\u06c1\u06cc\u0646\u06d2 \u06a9\u06cc \u062e\u0631\u06cc\u062f", "month purchase")) {
            a.intent = "month_purchase";
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE orderDate LIKE ?", ym + "%"));
        } else if (has(qLow, "کم اسٹاک", "low stock", "اسٹاک ختم", "stock out", "khatam honay")) {
            a.intent = "stockout";
            StringBuilder sb = new StringBuilder();
            // Uses the same low-stock rule as inv.lowStock but lists each name with its stock, and
            // shows "—" when nothing is low.
            for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1"))
                if (p.d("lowStockLevel") > 0
                        && db.productStock(p.id) <= p.d("lowStockLevel"))
                    sb.append(p.s("name")).append(": ")
                            .append(Ui.num(db.productStock(p.id))).append("\n");
            a.text = sb.length() == 0 ? "—" : sb.toString().trim();
        } else if (has(qLow, "\u0679\u06be\u06cc\u06a9\u0627", "theka")) {
            a.intent = "theka";
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cpThekaEntries"));
        } else if (has(qLow, "پراجیکٹ", "project cost", "project costing")) {
            a.intent = "project";
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cpMeasures"));
        } else if (has(qLow, "منافع", "profit", "munafa", "nafa")) {
            a.intent = "profit";
            // Profit is element 4 of the array returned by ProfitScr.calc for the current month.
            a.text = Ui.money(ProfitScr.calc(db, ym)[4]);
        } else if (has(qLow, "کل لینا", "receivable", "kitne paise lene",
                "بقایا کتنا", "\u067e\u06be\u0646\u0633\u06d2")) {
            a.intent = "receivable";
            a.text = Ui.money(db.totalReceivables());
        } else if (has(qLow, "کل دینا", "payable", "dena hai kitna")) {
            a.intent = "payable";
            a.text = Ui.money(db.totalPayables());
        } else if (has(qLow, "اخراجات", "expense", "kharcha", "\u062e\u0631\u0686\u06c1")) {
            a.intent = "expenses";
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE expenseDate LIKE ?", ym + "%"));
        } else if (has(qLow, "\u0633\u06cc\u0644", "\u0641\u0631\u0648\u062e\u062a", "sales", "sale", "faroqt")) {
            a.intent = "sales";
            // The generic sales and purchase answers cover bills or orders dated on or after 30
            // days before today.
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate>=?",
                    SkyDb.addDays(today, -30)));
        } else if (has(qLow, "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc", "purchase", "khareedari")) {
            a.intent = "purchase";
            a.text = Ui.money(db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE orderDate>=?",
                    SkyDb.addDays(today, -30)));
        } else {
            a.intent = "unknown";
            a.text = "";
        }
        return a;
    }

    /**
     * Builds a one-line summary of what a draft would write; an unrecognised tool id returns the
     * id itself, and a payload that fails to parse returns the stored tool id.
     */
    public static String impactPreview(SkyDb db, SkyDb.Row d) {
        try {
            JSONObject p = new JSONObject(d.s("payloadJson"));
            String id = d.s("toolId");
            if ("sales.createBill".equals(id))
                return "Sale bill: " + Ui.money(p.optDouble("qty") * p.optDouble("rate"));
            if ("purchase.create".equals(id))
                return "Purchase: " + Ui.money(p.optDouble("qty") * p.optDouble("rate"));
            // This matches the customer, supplier and labour payment tools by substring;
            // pay.payrollPay contains neither spelling, so it falls through to the plain tool id.
            if (id.contains("Payment") || id.contains("payment"))
                return "Payment: " + Ui.money(p.optDouble("amount"));
            if ("inv.stockAdjust".equals(id))
                return "Stock change: " + Ui.num(p.optDouble("qtyChange"));
            if ("cp.thekaEntry".equals(id))
                return "Theka qty: " + Ui.num(p.optDouble("qty"));
            if ("parties.create".equals(id))
                return "New party: " + p.optString("name");
            if ("items.create".equals(id))
                return "New item: " + p.optString("name");
            if ("production.create".equals(id)) {
                // Production and recipe previews look up the product name, and show an empty name
                // when the product row is missing.
                SkyDb.Row pr = db.one("SELECT name FROM products WHERE id=?", String.valueOf(p.optLong("productId")));
                return "Production: " + (pr != null ? pr.s("name") : "") + " × " + Ui.num(p.optDouble("qty"));
            }
            if ("production.recipeCreate".equals(id)) {
                SkyDb.Row pr = db.one("SELECT name FROM products WHERE id=?", String.valueOf(p.optLong("productId")));
                return "New recipe version: " + (pr != null ? pr.s("name") : "");
            }
            return id;
        } catch (Exception e) {
            return d.s("toolId");
        }
    }
}
