package com.ralnoza.app;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Goods Receipt Notes: billed roll-up, GRN status, rejection pools, the
 * three-way match against purchase orders and the damaged/rejected register.
 */
public final class Grns {

    private Grns() {}

    public static final String DRAFT = "draft", POSTED = "posted",
            PART = "part-billed", FULL = "fully-billed", CANCELLED = "cancelled";

    /** Rejection pools. */
    public static final String POOL_REJECTED   = "rejected";
    public static final String POOL_RECEIVED   = "received";

    /** Match statuses — see matchStatus(). */
    public static final String M_MATCHED               = "matched";
    public static final String M_QTY                    = "qty-variance";
    public static final String M_PRICE                  = "price-variance";
    public static final String M_UNMATCHED              = "unmatched";

    /** Settings key for the price-variance banding, percent. */
    public static final String KEY_TOLERANCE = "match.priceTolerancePct";

    /** Price-variance tolerance, percent; never negative, 0 without a database. */
    public static double tolerancePct(SkyDb db) {
        // A negative stored setting is treated as 0.
        return db == null ? 0 : Math.max(0, db.getSettingD(KEY_TOLERANCE, 0));
    }

    // ---- unit math ----

    /**
     * Kg in one unit of the given material, via SkyDb.qtyToKg with qty = 1.
     * 0 when the material id is not positive or the material is missing.
     */
    public static double kgPerUnit(SkyDb db, long materialId, String unit) {
        // A zero or negative id gives 0 without querying.
        if (materialId <= 0) return 0;
        SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?",
                String.valueOf(materialId));
        // A null unit is passed on as an empty string.
        return m == null ? 0 : db.qtyToKg(m, 1, unit == null ? "" : unit);
    }

    // ---- billed tracking ----

    /** Kg actually billed against one received GRN line, all dates. */
    public static double billedKg(SkyDb db, long grnItemId) {
        double kg = 0;
        for (SkyDb.Row soi : db.query(
                "SELECT * FROM supplierOrderItems WHERE grnItemId=?",
                String.valueOf(grnItemId))) {
            // Bill lines with no positive GRN quantity are skipped. Each remaining line is
            // converted by its own material and unit, so bill lines in different units add up in
            // kg.
            if (soi.d("grnQty") <= 0) continue;
            kg += kgPerUnit(db, soi.l("materialId"),
                    soi.s("qtyUnit")) * soi.d("grnQty");
        }
        return kg;
    }

    /** Same, in the GRN line's own receipt unit — what grnItems.billedQty caches. */
    public static double billedQty(SkyDb db, SkyDb.Row gi) {
        double perKg = kgPerUnit(db, gi.l("materialId"), gi.s("qtyUnit"));
        // Example: 250 kg billed at 25 kg per bag gives 10 bags. A unit with no kg conversion
        // gives 0.
        return perKg > 0 ? billedKg(db, gi.l("id")) / perKg : 0;
    }

    /** Persist the roll-up and recompute the GRN's status. Idempotent. */
    public static void syncBilled(SkyDb db, long grnItemId) {
        SkyDb.Row gi = db.one("SELECT * FROM grnItems WHERE id=?",
                String.valueOf(grnItemId));
        if (gi == null) return;
        double qty = billedQty(db, gi);
        // Writes only on a real change, but the status below is refreshed every time.
        if (Math.abs(gi.d("billedQty") - qty) > 1e-9) {
            ContentValues cv = new ContentValues();
            cv.put("billedQty", qty);
            db.update("grnItems", cv, grnItemId);
        }
        refreshStatus(db, gi.l("grnId"));
    }

    /** Qty returned out against one GRN line from one pool. */
    public static double rejectedOutQty(SkyDb db, long grnItemId, String pool) {
        return db.sum("SELECT COALESCE(SUM(qty),0) FROM grnRejectionItems "
                + "WHERE grnItemId=? AND pool=?", String.valueOf(grnItemId), pool);
    }

    /**
     * Kg already returned out of the Received pool against one GRN line,
     * converted from the GRN line's own receipt unit to kg.
     */
    public static double rejectedOutReceivedKg(SkyDb db, SkyDb.Row gi) {
        double perKg = kgPerUnit(db, gi.l("materialId"), gi.s("qtyUnit"));
        // Returns are stored in the GRN line's own unit and are multiplied here by its kg per
        // unit. They count as 0 kg when the material is missing.
        return rejectedOutQty(db, gi.l("id"), POOL_RECEIVED) * perKg;
    }

    /**
     * Received-still-to-bill kg for one GRN line, net of billed kg and of
     * what has been returned out of the Received pool.
     */
    public static double remainingKg(SkyDb db, SkyDb.Row gi) {
        // Example: 500 kg received, 200 kg billed and 2 bags of 25 kg returned out leaves 250 kg.
        // The result is never below 0.
        return Math.max(0, gi.d("weightKg") - billedKg(db, gi.l("id"))
                - rejectedOutReceivedKg(db, gi));
    }

    /** {@link #remainingKg}, in the GRN line's own receipt unit — for display. */
    public static double remainingQty(SkyDb db, SkyDb.Row gi) {
        double perKg = kgPerUnit(db, gi.l("materialId"), gi.s("qtyUnit"));
        return perKg > 0 ? remainingKg(db, gi) / perKg : 0;
    }

    /**
     * Remaining Rejected pool on one GRN line after returns already logged, in
     * the GRN line's own unit.
     */
    public static double rejectedPoolRemaining(SkyDb db, SkyDb.Row gi) {
        // The result is never below 0, even when more has been logged out than the Rejected pool
        // holds.
        return Math.max(0, gi.d("rejectedQty")
                - rejectedOutQty(db, gi.l("id"), POOL_REJECTED));
    }

    public static void refreshStatus(SkyDb db, long grnId) {
        SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(grnId));
        if (g == null) return;
        String cur = g.s("status");
        // Draft and cancelled GRNs are never moved by a recompute.
        if (DRAFT.equals(cur) || CANCELLED.equals(cur)) return;
        boolean anyBilled = false, anyPending = false;
        for (SkyDb.Row gi : db.query("SELECT * FROM grnItems WHERE grnId=?",
                String.valueOf(grnId))) {
            // The 1e-6 margins keep float residue from leaving a GRN part-billed.
            if (billedKg(db, gi.l("id")) > 1e-6) anyBilled = true;
            if (remainingKg(db, gi) > 1e-6) anyPending = true;
        }
        // Fully billed needs at least one billed line and nothing pending. With nothing billed,
        // the GRN stays posted, even if everything was returned out.
        String next = !anyPending && anyBilled ? FULL : anyBilled ? PART : POSTED;
        if (!next.equals(cur)) {
            ContentValues cv = new ContentValues();
            cv.put("status", next);
            db.update("grns", cv, grnId);
        }
    }

    /** Total received-not-yet-billed kg across all posted and part-billed GRNs. */
    public static double receivedNotBilledKg(SkyDb db) {
        double sum = 0;
        for (SkyDb.Row gi : db.query("SELECT * FROM grnItems "
                + "WHERE grnId IN (SELECT id FROM grns WHERE status IN ('"
                + POSTED + "','" + PART + "'))"))
            sum += remainingKg(db, gi);
        return sum;
    }

    // ---- three-way match: pure, unit-testable ----

    /**
     * Absolute percent difference of a PO-side rate versus a bill rate:
     * 7 percent means 7. NaN when the PO rate is not positive or the bill
     * rate is negative or unknown.
     */
    public static double priceVariancePct(double poRate, double billRate) {
        // The negated test also turns a NaN PO rate into NaN. A NaN bill rate passes this check,
        // and the arithmetic below then yields NaN anyway. Example: PO 100, bill 107 gives 7; bill
        // 93 also gives 7.
        if (!(poRate > 0) || billRate < 0) return Double.NaN;
        return Math.abs(billRate - poRate) / poRate * 100;
    }

    /**
     * The largest price variance of bill lines against their GRN lines: each
     * line is {grnItemId, typed rate} in units.get(i). The reference is the GRN
     * line's rate, else its PO line's rate; rates in different units compare
     * per kg. NaN when no line can be judged.
     */
    public static double worstVariancePct(SkyDb db, List<double[]> lines, List<String> units) {
        double worst = Double.NaN;
        for (int i = 0; i < lines.size(); i++) {
            SkyDb.Row gi = db.one("SELECT * FROM grnItems WHERE id=?",
                    String.valueOf((long) lines.get(i)[0]));
            if (gi == null) continue;
            double ref = gi.d("pricePkr");
            String refUnit = gi.s("qtyUnit");
            if (!(ref > 0) && gi.l("poItemId") > 0) {
                SkyDb.Row pi = db.one("SELECT * FROM purchaseOrderItems WHERE id=?",
                        String.valueOf(gi.l("poItemId")));
                if (pi != null) { ref = pi.d("pricePerUnit"); refUnit = pi.s("qtyUnit"); }
            }
            double rate = lines.get(i)[1];
            String unit = i < units.size() && units.get(i) != null ? units.get(i) : "";
            double v;
            if (unit.isEmpty() || unit.equalsIgnoreCase(refUnit)) {
                v = priceVariancePct(ref, rate);
            } else {
                double refKg = kgPerUnit(db, gi.l("materialId"), refUnit);
                double billKg = kgPerUnit(db, gi.l("materialId"), unit);
                v = refKg > 0 && billKg > 0 ? priceVariancePct(ref / refKg, rate / billKg) : Double.NaN;
            }
            if (!Double.isNaN(v) && (Double.isNaN(worst) || v > worst)) worst = v;
        }
        return worst;
    }

    /**
     * The derived match status. An unbilled line is unmatched; a price
     * variance beyond the tolerance wins over a quantity variance; matched
     * needs everything ordered to have arrived and everything received to be
     * billed.
     */
    public static String matchStatus(double orderedQty, double arrivedQty, double receivedQty,
                                     double billedQty, double priceVariancePct, double tolerancePct) {
        // An unbilled line is unmatched before any other test, so a price variance is only ever
        // reported once something has been billed.
        if (billedQty <= 1e-6) return M_UNMATCHED;
        // A NaN variance never counts as a price variance. The 1e-9 margin keeps a variance equal
        // to the tolerance, up to rounding, from tripping it. Example: with tolerance 5, a
        // variance of 5 is not a price variance.
        if (!Double.isNaN(priceVariancePct) && priceVariancePct > tolerancePct + 1e-9) return M_PRICE;
        if (arrivedQty >= orderedQty - 1e-6 && billedQty >= receivedQty - 1e-6) return M_MATCHED;
        return M_QTY;
    }

    // ---- three-way match: live accounting view for one PO ----

    public static class MatchLine {
        public long poItemId;
        public long materialId;
        public String itemName;
        public String unit;           // PO line's own ordering unit
        public double orderedQty;     // in PO ordering unit
        public double receivedQty;    // kept weight, in PO ordering unit
        public double billedQty;      // in PO ordering unit
        public double shortQty;       // ordered less everything that arrived, in PO ordering unit
        public double poRate;         // per PO ordering unit
        public double billRate;       // latest bill, per PO ordering unit, 0 when unbilled
        public double priceVariancePct; // NaN when either side is unknown
        public String status;
    }

    /** One match row per PO line, in the PO's own line order. */
    public static List<MatchLine> matchForPo(SkyDb db, long poId) {
        List<MatchLine> out = new ArrayList<>();
        double tol = tolerancePct(db);
        for (SkyDb.Row pi : db.query(
                "SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(poId))) {
            MatchLine ml = new MatchLine();
            ml.poItemId = pi.id;
            ml.materialId = pi.l("materialId");
            ml.itemName = pi.s("itemName");
            ml.unit = pi.s("qtyUnit");
            ml.orderedQty = pi.d("qtyValue");
            ml.poRate = pi.d("pricePerUnit");
            double poPerKg = kgPerUnit(db, ml.materialId, ml.unit);
            double orderedKg = 0;
            double receivedKg = 0;
            double billedKg = 0;
            double billRatePerKg = Double.NaN;
            long newestSoiId = -1;
            // Draft and cancelled GRNs contribute nothing to the match.
            for (SkyDb.Row gi : db.query("SELECT * FROM grnItems "
                    + "WHERE poItemId=? AND grnId IN (SELECT id FROM grns "
                    + "WHERE status IN ('" + POSTED + "','" + PART + "','" + FULL + "'))",
                    String.valueOf(pi.id))) {
                receivedKg += gi.d("weightKg");
                billedKg += billedKg(db, gi.l("id"));
                // Everything that arrived: kept weight plus rejected and
                // damaged pieces.
                orderedKg += gi.d("weightKg") + (gi.d("rejectedQty")
                        + gi.d("damagedQty")) * kgPerUnit(db,
                        gi.l("materialId"), gi.s("qtyUnit"));
                // Rate of the newest bill line across this PO line's GRN lines.
                for (SkyDb.Row soi : db.query(
                        "SELECT * FROM supplierOrderItems WHERE grnItemId=?",
                        String.valueOf(gi.l("id")))) {
                    // Only the bill line with the highest id is kept, across every GRN line of
                    // this PO line. That holds whatever order the queries return rows in.
                    if (soi.d("grnQty") <= 0 || soi.id <= newestSoiId) continue;
                    newestSoiId = soi.id;
                    double soiPerKg = kgPerUnit(db, soi.l("materialId"),
                            soi.s("qtyUnit"));
                    if (soiPerKg > 0)
                        billRatePerKg = soi.d("pricePerUnit") / soiPerKg;
                }
            }
            // When the PO unit has no kg conversion, received, billed and bill rate stay 0. The
            // variance is NaN, and shortQty equals the whole ordered qty.
            if (poPerKg > 0) {
                ml.receivedQty = receivedKg / poPerKg;
                ml.billedQty = billedKg / poPerKg;
                ml.billRate = Double.isNaN(billRatePerKg) ? 0 : billRatePerKg * poPerKg;
            }
            ml.shortQty = Math.max(0, ml.orderedQty - (poPerKg > 0 ? orderedKg / poPerKg : 0));
            // Both rates are compared per kg, so a PO and a bill in different units still compare.
            // Example: 200000 per ton with 1000 kg per ton is 200 per kg. A bill at 210 per kg
            // then gives a 5 percent variance.
            double poRatePerKg = poPerKg > 0 ? ml.poRate / poPerKg : Double.NaN;
            ml.priceVariancePct = priceVariancePct(poRatePerKg, billRatePerKg);
            ml.status = matchStatus(ml.orderedQty, poPerKg > 0 ? orderedKg / poPerKg : 0,
                    ml.receivedQty, ml.billedQty, ml.priceVariancePct, tol);
            out.add(ml);
        }
        return out;
    }

    // ---- rejected/damaged register ----

    /** One line of the damaged register — union of both source columns/tables. */
    public static final class DamageRow {
        /** qty is stored in the GRN line's OWN receipt unit, not kg. */
        public String itemName = "", unit = "";
        public double qty;
        public String kind = ""; // DAMAGED, REJECTED, or RECEIVED
        public long grnId;
        public String grnNo = "", date = "", reason = "";

        public static final String DAMAGED = "damaged";
        public static final String REJECTED = "rejected";
        public static final String RECEIVED = "received";
    }

    /** qty here is stated in the GRN line's OWN receipt unit, never kg. Newest date first. */
    public static List<DamageRow> damagedRows(MainActivity m, SkyDb db) {
        List<DamageRow> out = new ArrayList<>();
        for (SkyDb.Row gi : db.query(
                "SELECT * FROM grnItems WHERE damagedQty>0 ORDER BY id DESC")) {
            SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?",
                    String.valueOf(gi.l("grnId")));
            if (g == null) continue;
            String s = g.s("status");
            // Damaged lines appear only for posted, part-billed or fully billed GRNs. Rejection
            // lines below are listed whatever the GRN status.
            if (!POSTED.equals(s) && !PART.equals(s) && !FULL.equals(s)) continue;
            DamageRow d = new DamageRow();
            d.itemName = gi.s("itemName");
            d.unit = gi.s("qtyUnit");
            d.qty = gi.d("damagedQty");
            d.kind = DamageRow.DAMAGED;
            d.grnId = g.id;
            d.date = g.s("grnDate");
            d.reason = g.s("note");
            d.grnNo = Profile.docNo(m, "grn", "GRN-", d.grnId);
            out.add(d);
        }
        for (SkyDb.Row r : db.query("SELECT * FROM grnRejectionItems ORDER BY id DESC")) {
            SkyDb.Row rej = db.one("SELECT * FROM grnRejections WHERE id=?",
                    String.valueOf(r.l("rejectionId")));
            SkyDb.Row gi = db.one("SELECT * FROM grnItems WHERE id=?",
                    String.valueOf(r.l("grnItemId")));
            if (rej == null || gi == null) continue;
            DamageRow d = new DamageRow();
            d.itemName = gi.s("itemName");
            d.unit = gi.s("qtyUnit");
            d.qty = r.d("qty");
            String pool = r.s("pool");
            // Any pool other than Received is shown as Rejected.
            d.kind = POOL_RECEIVED.equals(pool) ? DamageRow.RECEIVED : DamageRow.REJECTED;
            d.grnId = rej.l("grnId");
            d.date = rej.s("rejDate");
            d.reason = rej.s("reason");
            d.grnNo = Profile.docNo(m, "grn", "GRN-", d.grnId);
            out.add(d);
        }
        // Dates compare as text, so newest first holds only for dates stored in a text-sortable
        // form such as yyyy-MM-dd. Collections.sort is stable, so rows with equal dates keep the
        // id-descending order. Damaged lines also stay ahead of rejection lines.
        Collections.sort(out, new Comparator<DamageRow>() {
            @Override
            public int compare(DamageRow a, DamageRow b) {
                return b.date.compareTo(a.date);
            }
        });
        return out;
    }

    public static String damageKindLabel(String kind) {
        if (DamageRow.RECEIVED.equals(kind)) return Str.t("p7.kind.received");
        if (DamageRow.REJECTED.equals(kind)) return Str.t("p7.kind.rejected");
        return Str.t("p7.kind.damaged");
    }

    public static String damageKindLabelDoc(String kind) {
        if (DamageRow.RECEIVED.equals(kind)) return Str.td("p7.kind.received");
        if (DamageRow.REJECTED.equals(kind)) return Str.td("p7.kind.rejected");
        return Str.td("p7.kind.damaged");
    }
}
