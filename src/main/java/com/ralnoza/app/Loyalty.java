package com.ralnoza.app;

import android.content.ContentValues;

/** Loyalty / rewards points helpers. A party's balance is the sum of its entries in
 *  {@code loyaltyLedger}; each bill's redeem and earn entries are rewritten by syncBill. */
public class Loyalty {
    /**
     * Math.round rounds halves upward. Example: 2.456 becomes 245.6, rounds to 246, giving 2.46.
     */
    public static double round2(double v) { return Math.round(v * 100) / 100.0; }

    /** Points a bill TOTAL earns, rounded to 2dp; 0 when there's no total or rate <= 0. */
    public static double awardFor(double total, double earnPer1000) {
        if (total <= 0 || earnPer1000 <= 0) return 0;
        // Example: a total of 2500 at 4 points per 1000 gives 2.5 × 4 = 10 points.
        return round2(total / 1000.0 * earnPer1000);
    }

    /** Points balance for a customer/party. */
    public static double balance(SkyDb db, long partyId) {
        return round2(db.sum("SELECT COALESCE(SUM(points),0) FROM loyaltyLedger WHERE partyId=?",
                String.valueOf(partyId)));
    }

    /** Balance excluding one bill's own entries. */
    public static double balanceExcl(SkyDb db, long partyId, long billId) {
        return round2(db.sum("SELECT COALESCE(SUM(points),0) FROM loyaltyLedger WHERE partyId=? AND billId<>?",
                String.valueOf(partyId), String.valueOf(billId)));
    }

    /** Clamp a requested redemption to the party's available balance (own bill excluded)
     *  and to >= 0. Returns {points, rupees} rounded to 2dp. */
    public static double[] clampRedeem(SkyDb db, long partyId, long billId,
                                double requestedPoints, double redeemRs) {
        // A negative balance floors to 0, so nothing is redeemable until it is back above zero.
        double available = Math.max(balanceExcl(db, partyId, billId), 0);
        double pts = Math.min(Math.max(requestedPoints, 0), available);
        // Example: available 50, requested 80, redeemRs 2 gives {50, 100}. A negative rate yields
        // 0 rupees.
        return new double[]{ round2(pts), round2(pts * Math.max(redeemRs, 0)) };
    }

    /** Sync a bill's points: clear its entries and re-insert — redeem first, clamped
     *  against the balance without this bill, then earn. No-op when partyId <= 0. */
    public static void syncBill(SkyDb db, long billId, long partyId, String date,
                                double total, double requestedPoints,
                                double earnPer1000, double redeemRs) {
        // Deleting first makes repeated calls leave the same entries. It also clears old entries
        // when partyId is 0 or negative.
        db.deleteWhere("loyaltyLedger", "billId=?", String.valueOf(billId));
        if (partyId <= 0) return;
        // Points this bill earns are never counted toward its own redemption, because the balance
        // excludes this bill.
        double[] r = clampRedeem(db, partyId, billId, requestedPoints, redeemRs);
        // A redemption never exceeds the bill total.
        if (r[1] > total) { r[1] = round2(Math.max(total, 0)); r[0] = redeemRs > 0 ? round2(r[1] / redeemRs) : 0; }
        if (r[0] > 0) {
            ContentValues rv = new ContentValues();
            rv.put("partyId", partyId); rv.put("billId", billId); rv.put("kind", "redeem");
            // Redemptions are stored as negative points and positive rupees; redeemedForBill
            // negates the points back.
            rv.put("points", -r[0]); rv.put("amountPkr", r[1]);
            rv.put("entryDate", date); rv.put("note", ""); rv.put("createdAt", SkyDb.nowIso());
            db.insert("loyaltyLedger", rv);
        }
        // Earn is based on the full total, not the total minus the redeemed rupees.
        double e = awardFor(total, earnPer1000);
        if (e > 0) {
            ContentValues ev = new ContentValues();
            ev.put("partyId", partyId); ev.put("billId", billId); ev.put("kind", "earn");
            ev.put("points", e); ev.put("amountPkr", 0.0);
            ev.put("entryDate", date); ev.put("note", ""); ev.put("createdAt", SkyDb.nowIso());
            db.insert("loyaltyLedger", ev);
        }
    }

    /** Points this bill earned (positive). */
    public static double earnedForBill(SkyDb db, long billId) {
        return round2(db.sum("SELECT COALESCE(SUM(points),0) FROM loyaltyLedger WHERE billId=? AND kind='earn'",
                String.valueOf(billId)));
    }

    /** {points, rupees} this bill redeemed (points as positive). */
    public static double[] redeemedForBill(SkyDb db, long billId) {
        SkyDb.Row row = db.one("SELECT COALESCE(SUM(-points),0) AS pts, COALESCE(SUM(amountPkr),0) AS rs FROM loyaltyLedger WHERE billId=? AND kind='redeem'",
                String.valueOf(billId));
        if (row == null) return new double[]{0, 0};
        return new double[]{round2(row.d("pts")), round2(row.d("rs"))};
    }
}
