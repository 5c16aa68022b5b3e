package com.ralnoza.app;

import com.ralnoza.app.aiagent.core.AgentClient;

/**
 * FBR Digital Invoicing — submission.
 *
 * Builds an FBR invoice document from a saved bill, hands it to
 * {@link FbrClient} on a background thread, and writes the outcome (status,
 * invoice number, error) back onto the bill row.  A failed submit never affects
 * the saved bill; an unreachable agent leaves it with {@code fbrStatus =
 * "queued"} for {@link #retryPendingAsync}.
 */
public final class FbrSubmitter {
    private FbrSubmitter() {}

    /** Stable document reference for a bill. */
    public static String docRef(long billId) { return "doc:bill-" + billId; }

    /** Build the FBR document for a saved bill.  Returns null if the bill is gone. */
    public static org.json.JSONObject buildDoc(MainActivity a, SkyDb db, long billId) {
        SkyDb.Row bill = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
        // When the bill is gone, nothing is built or written.
        if (bill == null) return null;
        // cust is null when no customer row matches. The buyer fields then stay empty, apart from
        // billingName.
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(bill.l("customerId")));
        java.util.List<SkyDb.Row> items = db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(billId));

        // Spread the bill discount plus the per-item discounts across lines by gross.
        int n = items.size();
        double[] gross = new double[n], rates = new double[n];
        // The bill discount and every item's own discount go into one pool. That pool is then
        // re-spread by gross, so each item's own discount is not kept on its own line.
        double disc = bill.d("discountPkr");
        for (int i = 0; i < n; i++) {
            SkyDb.Row it = items.get(i);
            gross[i] = it.d("lineTotal");
            disc += it.d("discountPkr");
            // A failed read of fbrRatePct counts as 0. A zero or negative rate falls back to the
            // bill's taxPct.
            double r = 0; try { r = it.d("fbrRatePct"); } catch (Exception ig) {}
            if (r <= 0) r = bill.d("taxPct");
            rates[i] = r;
        }
        FbrCore.Figures figs = FbrCore.lineFigures(gross, rates, disc);

        org.json.JSONArray lines = new org.json.JSONArray();
        for (int i = 0; i < n; i++) {
            SkyDb.Row it = items.get(i);
            SkyDb.Row prod = it.l("productId") > 0
                    ? db.one("SELECT * FROM products WHERE id=?", String.valueOf(it.l("productId"))) : null;
            // Quantity is bags; the unit price is lineTotal / bags.
            double qty = it.d("bags");
            // The unit price is the line total divided by bags, rounded to cents. 1000 over 3 bags
            // gives 333.33, and zero bags gives a unit price of 0.
            double unitPrice = qty > 0 ? FbrCore.round2(it.d("lineTotal") / qty) : 0;
            String hs = "", uom = "", saleType = "";
            try { saleType = it.s("fbrSaleType"); } catch (Exception ig) { saleType = ""; }
            if (prod != null) {
                try { hs = prod.s("hsCode"); } catch (Exception ig) {}
                try { uom = prod.s("fbrUom"); } catch (Exception ig) {}
                if (saleType.isEmpty()) { try { saleType = prod.s("fbrSaleType"); } catch (Exception ig) {} }
            }
            if (saleType.isEmpty()) saleType = FbrCore.DEFAULT_SALE_TYPE;
            lines.put(FbrCore.lineJson(hs, it.s("productName"),
                    rates[i], uom, qty, unitPrice, figs.lines.get(i).alloc));
        }

        String buyerNtn = "", buyerName = "", buyerProv = "", buyerAddr = "";
        if (cust != null) {
            buyerName = cust.s("name");
            try { buyerNtn = cust.s("ntn"); } catch (Exception ig) {}
            try { buyerProv = cust.s("province"); } catch (Exception ig) {}
            // shipAddress is used when it is non-empty, otherwise city.
            buyerAddr = cust.s(cust.s("shipAddress").isEmpty() ? "city" : "shipAddress");
        }
        // A non-empty billingName on the bill overrides the customer's name.
        if (!bill.s("billingName").isEmpty()) buyerName = bill.s("billingName");

        return FbrCore.buildDocJson(
                docRef(billId), Profile.docNo(a, "bill", "", billId), bill.s("billDate"),
                "Sale Invoice", FbrCore.scenarioFor(a, buyerNtn), "",
                Profile.ntn(a), Profile.company(a), Profile.fbrProvince(a), Profile.address(a),
                buyerNtn, buyerName, buyerProv, buyerAddr, lines);
    }

    /** Submit a bill in the background.  Safe to call from the Save path: it never
     *  blocks the UI and records the outcome on the bill row.  No-op when the
     *  module isn't enabled for this tenant. */
    public static void submitAsync(final MainActivity a, final long billId) {
        if (!FbrCore.modeOn(a)) return;
        // Idempotency: never re-submit a bill that already has an FBR invoice number.
        final SkyDb db = a.db;
        try {
            SkyDb.Row r = db.one("SELECT fbrInvoiceNumber FROM bills WHERE id=?", String.valueOf(billId));
            // If this lookup fails, it falls through and the bill is submitted anyway.
            if (r != null && !r.s("fbrInvoiceNumber").isEmpty()) return;
        } catch (Exception ignored) {}
        // The bill is marked pending before the thread starts, so retryPendingAsync picks it up if
        // the thread never records an outcome.
        markStatus(db, billId, "pending", null, null);
        new Thread(new Runnable() {
            @Override public void run() { submitNow(a, db, billId); }
        }).start();
    }

    /** Synchronous submit (background thread only).  Returns the status string. */
    public static String submitNow(MainActivity a, SkyDb db, long billId) {
        org.json.JSONObject doc = buildDoc(a, db, billId);
        // A vanished bill returns "" and leaves its status untouched.
        if (doc == null) return "";
        try {
            org.json.JSONObject res = FbrClient.production(a).submit(doc);
            org.json.JSONObject sub = res == null ? null : res.optJSONObject("submission");
            // A response without a submission object is treated like an unreachable agent and
            // queued for retry.
            if (sub == null) { markStatus(db, billId, "queued", null, null); return "queued"; }
            String status = sub.optString("status", "pending");
            markStatus(db, billId, status, sub.optString("irn", ""), sub.optString("error", ""));
            return status;
        } catch (AgentClient.AgentException ae) {
            // Only offline bills are queued. token_error and failed are outside
            // retryPendingAsync's pending/queued filter, so they are not retried automatically.
            if (ae.kind == AgentClient.Kind.OFFLINE)            { markStatus(db, billId, "queued", null, null);        return "queued"; }
            if (ae.kind == AgentClient.Kind.UNAUTHENTICATED)    { markStatus(db, billId, "token_error", null, ae.getMessage()); return "token_error"; }
            markStatus(db, billId, "failed", null, ae.getMessage()); return "failed";
        } catch (Exception e) {                  // never crash a save
            // Any other exception also queues the bill rather than propagating.
            markStatus(db, billId, "queued", null, null);   return "queued";
        }
    }

    /** Re-submit a bill.  First asks for the last-known submission under its docRef:
     *  if it was already sent, that result is recorded instead of posting again. */
    public static void resubmitAsync(final MainActivity a, final long billId) {
        if (!FbrCore.modeOn(a)) return;
        final SkyDb db = a.db;
        new Thread(new Runnable() { @Override public void run() {
            try {
                org.json.JSONObject last = FbrClient.production(a).getSubmission(docRef(billId));
                org.json.JSONObject sub = last == null ? null : last.optJSONObject("submission");
                // Only a prior "sent" result stops the re-POST. Any other recorded status is
                // submitted again.
                if (sub != null && "sent".equals(sub.optString("status", ""))) {
                    markStatus(db, billId, "sent", sub.optString("irn", ""), "");
                    postRefresh(a); return;
                }
            } catch (Exception ignored) {}            // no prior record / agent unreachable → re-POST below
            // Unlike submitAsync, there is no check for an existing fbrInvoiceNumber on this path.
            submitNow(a, db, billId);
            postRefresh(a);
        }}).start();
    }

    /** Re-submit every bill whose FBR status is still pending or queued. */
    public static void retryPendingAsync(final MainActivity a) {
        if (!FbrCore.modeOn(a)) return;
        final SkyDb db = a.db;
        new Thread(new Runnable() { @Override public void run() {
            try {
                java.util.List<SkyDb.Row> rows = db.query(
                        "SELECT id FROM bills WHERE fbrStatus IN ('pending','queued')");
                // Bills are submitted one after another on this single thread, and each writes its
                // own outcome.
                for (SkyDb.Row r : rows) submitNow(a, db, r.l("id"));
                // The UI is refreshed only when at least one bill was retried.
                if (!rows.isEmpty()) postRefresh(a);
            } catch (Exception ignored) {}
        }}).start();
    }

    private static void postRefresh(final MainActivity a) {
        // The callers run on background threads, so the refresh is posted to the UI thread.
        try { a.runOnUiThread(new Runnable() { @Override public void run() { a.refresh(); } }); }
        catch (Exception ignored) {}
    }

    private static void markStatus(SkyDb db, long billId, String status, String irn, String err) {
        try {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("fbrStatus", status);
            // An empty or null irn leaves any stored invoice number in place, so a later status
            // never clears it.
            if (irn != null && !irn.isEmpty()) v.put("fbrInvoiceNumber", irn);
            // The error is always overwritten, and null becomes "", so a successful status clears
            // the previous error.
            v.put("fbrError", err == null ? "" : err);
            db.update("bills", v, billId);
        } catch (Exception ignored) {}
    }
}
