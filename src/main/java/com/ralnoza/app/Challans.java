package com.ralnoza.app;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

/** Delivery-challan engine: live invoiced coverage per challan line (so a
 *  sale-bill / sales-return / sale-bill-delete always keeps it right),
 *  challan status refresh and the pending-to-delivered order flip. */
public final class Challans {

    public static final String DRAFT = "draft", DISPATCHED = "dispatched",
            PART = "part-invoiced", FULL = "fully-invoiced", CANCELLED = "cancelled";

    private Challans() {}

    /** Returned quantity of a challan line = sum of its return quantities. */
    public static double returnedQty(SkyDb db, long challanItemId) {
        return db.sum("SELECT COALESCE(SUM(qty),0) FROM challanReturnItems " +
                "WHERE challanItemId=?", String.valueOf(challanItemId));
    }

    /** Live covered quantity of a line = sum of bill lines pointing at it. Reads
     *  the table live so a later sale-return (bill-line delete) self-heals. */
    public static double liveCoverage(SkyDb db, long challanItemId) {
        return db.sum("SELECT COALESCE(SUM(challanQty),0) FROM billItems " +
                "WHERE challanItemId=?", String.valueOf(challanItemId));
    }

    /** Remaining = dispatched - covered - returned (never below 0). */
    public static double remaining(SkyDb db, SkyDb.Row ci) {
        // Coverage is the live bill-line sum, so a stale stored invoicedQty does not count.
        // Example: baseQty 10, stored 4, live 6, returned 1 gives 10 - 6 - 1 = 3.
        double covered = liveCoverage(db, ci.l("id"));
        return Math.max(0, ci.d("baseQty") - covered
            - returnedQty(db, ci.l("id")));
    }

    /** Recompute a challan line's invoicedQty from live bill lines, then refresh the
     *  parent challan status (never touches a draft or cancelled challan). */
    public static void syncInvoiced(SkyDb db, long challanItemId) {
        SkyDb.Row ci = db.one("SELECT * FROM deliveryChallanItems WHERE id=?",
            String.valueOf(challanItemId));
        if (ci == null) return;
        double live = liveCoverage(db, challanItemId);
        // The row is written only when the value moved by more than 1e-9, but the status refresh
        // below runs either way.
        if (Math.abs(ci.d("invoicedQty") - live) > 1e-9) {
            ContentValues v = new ContentValues();
            v.put("invoicedQty", live);
            db.update("deliveryChallanItems", v, challanItemId);
        }
        refreshStatus(db, ci.l("challanId"));
    }

    /** Recompute a challan's status from its lines (draft/cancelled untouched). */
    public static void refreshStatus(SkyDb db, long challanId) {
        SkyDb.Row c = db.one("SELECT * FROM deliveryChallans WHERE id=?",
            String.valueOf(challanId));
        if (c == null) return;
        String cur = c.s("status");
        // Draft and cancelled are never recomputed here; only the three invoicing states are
        // derived.
        if (DRAFT.equals(cur) || CANCELLED.equals(cur)) return;
        boolean anyRemain = false, anyCovered = false;
        for (SkyDb.Row ci : db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?",
                String.valueOf(challanId))) {
            if (liveCoverage(db, ci.l("id")) > 1e-6) anyCovered = true;
            if (remaining(db, ci) > 1e-6) anyRemain = true;
        }
        // Fully invoiced needs some coverage and nothing left. A challan with no lines, or whose
        // lines were all returned before any billing, stays dispatched.
        String next = (!anyRemain && anyCovered) ? FULL
                : anyCovered ? PART : DISPATCHED;
        if (!next.equals(cur)) {
            ContentValues v = new ContentValues();
            v.put("status", next);
            db.update("deliveryChallans", v, challanId);
        }
    }

    /** Once every ordered line has been delivered enough (dispatched minus
     *  returned at least the ordered quantity, per product), flip a still-pending
     *  order to 'delivered'. Only a pending order is ever changed. */
    public static void refreshOrderDelivery(SkyDb db, long orderId) {
        // An id of zero or below means no order, so there is nothing to check.
        if (orderId <= 0) return;
        SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(orderId));
        if (o == null || !"pending".equals(o.s("status"))) return;
        Map<Long, double[]> delivered = new HashMap<>(); // product -> {dispatched, returned}
        for (SkyDb.Row c : db.query("SELECT * FROM deliveryChallans WHERE orderId=?",
                String.valueOf(orderId))) {
            String s = c.s("status");
            // Only dispatched or invoiced challans count toward delivery; draft and cancelled ones
            // add nothing.
            if (!(DISPATCHED.equals(s) || PART.equals(s) || FULL.equals(s))) continue;
            for (SkyDb.Row ci : db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?",
                    String.valueOf(c.id)))
                delivered.computeIfAbsent(ci.l("productId"),
                    k -> new double[2])[0] += ci.d("baseQty");
            // Returns are netted per product across all of the order's counting challans, not per
            // challan.
            for (SkyDb.Row r : db.query("SELECT * FROM challanReturns WHERE challanId=?",
                    String.valueOf(c.id)))
                for (SkyDb.Row ri : db.query("SELECT * FROM challanReturnItems WHERE returnId=?",
                        String.valueOf(r.id)))
                    delivered.computeIfAbsent(ri.l("productId"),
                        k -> new double[2])[1] += ri.d("qty");
        }
        for (SkyDb.Row oi : db.query("SELECT * FROM orderItems WHERE orderId=?",
                String.valueOf(orderId))) {
            double[] d = delivered.get(oi.l("productId"));
            double net = (d == null) ? 0 : d[0] - d[1];
            // Each order line is compared against what is left of the product's net total, and
            // then uses up its own quantity, so two lines for one product share the sum. Example:
            // ordered 10, dispatched 12, returned 3 gives net 9, so the order stays pending. An
            // order with no lines passes straight through to delivered.
            if (net < oi.d("baseQty") - 1e-6) return; // some line still owed
            if (d != null) d[0] -= oi.d("baseQty");
        }
        ContentValues v = new ContentValues();
        v.put("status", "delivered");
        db.update("orders", v, orderId);
    }
}
