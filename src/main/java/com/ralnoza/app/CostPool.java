package com.ralnoza.app;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Weighted-average cost pool per product, derived from the stock ledgers on
 * every read. Quantities are in the product's stock unit, values in paisa.
 *
 *   [q, v] — q = qty remaining, v = value in PAISA.
 *   avg = v/q; q ≤ 1e-9 ⇒ unknown (callers fall back to the cost basis).
 *
 * Rows without a frozen costPaisa contribute their quantity at once and are
 * valued at the pool average after all events have been summed.
 */
public final class CostPool {

    private CostPool() {}

    /** [q,v]: qty remaining + value in paisa. */
    public static final class Pool {
        public double qty;
        public long valuePaisa;   // paisa
        /**
         * Float sums over many ledger rows can leave residue near zero, so any qty at or below
         * 1e-9 counts as empty and gives the -1 marker rather than a huge or negative average.
         */
        public double avgPaisa() { return qty > 1e-9 ? valuePaisa / qty : -1; }  // -1 = unknown
    }

    /** Writes the product's opening pool row once: opening stock valued at the cost basis. */
    public static void seedIfAbsent(SkyDb db, long productId) {
        try {
            // Any existing seed row ends the call, so a later edit to openingStock or the cost
            // basis never changes the seed.
            if (db.one("SELECT productId FROM costPoolSeed WHERE productId=?",
                    String.valueOf(productId)) != null) return;
            SkyDb.Row p = db.one("SELECT openingStock FROM products WHERE id=?",
                    String.valueOf(productId));
            double qty = p != null ? p.d("openingStock") : 0;
            double basis = db.costBasis(productId);
            ContentValues cv = new ContentValues();
            cv.put("productId", productId);
            cv.put("qty", qty);
            // The cost basis is taken per unit in rupees. For example, 12.5 units at 340.20 gives
            // 12.5 × 340.20 × 100 = 425250 paisa. With no positive basis the seed holds quantity
            // at zero value.
            cv.put("valuePaisa", basis > 0 ? Math.round(qty * basis * 100.0) : 0L);
            cv.put("createdAt", SkyDb.nowIso());
            db.getWritableDatabase().insert("costPoolSeed", null, cv);
        } catch (Exception ignore) { }
    }

    /** The product's pool as of now. */
    public static Pool pool(SkyDb db, long productId) { return pool(db, productId, 0); }

    /**
     * The product's pool leaving out production batch asOfBatchId and the
     * materials that batch consumed from this product (0 = nothing left out).
     */
    public static Pool pool(SkyDb db, long productId, long asOfBatchId) {
        // The cutover runs first so older ledger rows carry a frozen costPaisa before they are
        // summed. The seed call then covers products created after the cutover.
        ensureCutover(db);
        seedIfAbsent(db, productId);
        Pool pool = new Pool();
        SkyDb.Row sd = db.one("SELECT qty, valuePaisa FROM costPoolSeed WHERE productId=?",
                String.valueOf(productId));
        // With no seed row the pool starts at zero quantity and zero value.
        if (sd != null) { pool.qty = sd.d("qty"); pool.valuePaisa = (long) sd.d("valuePaisa"); }
        // Quantities without a frozen value; priced at the pool average once all events are summed.
        List<Double> deferred = new ArrayList<Double>();
        // Production batches add their bags and total cost.
        for (SkyDb.Row b : db.query(
                "SELECT * FROM productionBatches WHERE productId=?", String.valueOf(productId))) {
            // This leaves the batch's own output out, so the pool shows stock as it stood without
            // that batch.
            if (asOfBatchId > 0 && b.id == asOfBatchId) continue;
            pool.qty += b.d("bags");
            pool.valuePaisa += Math.round(b.d("totalCostPkr") * 100.0);
        }
        // Materials consumed from this product by production batches.
        try {
            for (SkyDb.Row bm : db.query(
                    "SELECT * FROM productionBatchMaterials WHERE refKind='prod' AND materialId=?",
                    String.valueOf(productId))) {
                // The skipped batch's materials are left out as well, matching the skip of its
                // output above.
                if (asOfBatchId > 0 && bm.l("batchId") == asOfBatchId) continue;
                pool.qty -= bm.d("qtyUsedKg");
                pool.valuePaisa -= Math.round(bm.d("costPkr") * 100.0);
            }
        } catch (Exception ignore) { }
        // Bill items relieve bags + free bags, less what their delivery challan
        // already relieved; a costed item's value leaves out the slice its
        // challan line already booked.
        for (SkyDb.Row b : db.query("SELECT * FROM billItems WHERE productId=?",
                String.valueOf(productId))) {
            // For example, 10 bags plus 2 free with 5 already on the challan relieves 7 here.
            double effBill = b.d("bags") + b.d("freeBags");
            double coveredQty = b.d("challanQty");
            pool.qty -= (effBill - coveredQty);
            if (!b.isNull("costPaisa")) {
                long lineP = (long) b.d("costPaisa");
                // A live challan line with costPaisa already subtracted its whole value in the
                // challan loop. Taking the covered slice off here keeps that value from being
                // subtracted twice.
                if (coveredQty > 0 && b.l("challanItemId") > 0) lineP -= coveredValuePaisa(db, b);
                pool.valuePaisa -= lineP;
            } else if (coveredQty > 0 && b.l("challanItemId") > 0 && uncostedLiveChallanLine(db, b.l("challanItemId"))) {
                // The uncosted challan line left its value to this bill item, so the covered slice is priced here too.
                deferred.add(-effBill);
            } else deferred.add(-(effBill - coveredQty));
        }
        // Delivery challan lines relieve stock while their challan is live; an
        // uncosted line is priced at the average unless a bill item covers it.
        try {
            for (SkyDb.Row c : db.query(
                    "SELECT * FROM deliveryChallanItems WHERE productId=?", String.valueOf(productId))) {
                if (!challanLive(db, c.l("challanId"))) continue;
                double effQ = c.d("baseQty");
                pool.qty -= effQ;
                if (!c.isNull("costPaisa")) pool.valuePaisa -= (long) c.d("costPaisa");
                else if (!challanLineCoveredByBill(db, c.id)) deferred.add(-effQ);
            }
            // Challan returns add stock back while their challan is live.
            for (SkyDb.Row rb : db.query(
                    "SELECT * FROM challanReturnItems WHERE productId=?", String.valueOf(productId))) {
                SkyDb.Row ret = db.one("SELECT challanId FROM challanReturns WHERE id=?",
                        String.valueOf(rb.l("returnId")));
                // A return whose parent row is missing, or whose challan is not live, adds
                // nothing.
                if (ret == null || !challanLive(db, ret.l("challanId"))) continue;
                pool.qty += rb.d("qty");
                if (!rb.isNull("costPaisa")) pool.valuePaisa += (long) rb.d("costPaisa");
                else deferred.add(rb.d("qty"));
            }
        } catch (Exception ignore) { }
        // Items of sale returns add stock back.
        try {
            for (SkyDb.Row sr : db.query("SELECT id FROM returns WHERE kind='sale'")) {
                for (SkyDb.Row it : db.query(
                        "SELECT * FROM returnItems WHERE returnId=? AND productId=?", String.valueOf(sr.id), String.valueOf(productId))) {
                    double reQty = it.d("qty");
                    pool.qty += reQty;
                    if (!it.isNull("costPaisa")) pool.valuePaisa += (long) it.d("costPaisa");
                    else deferred.add(reQty);
                }
            }
        } catch (Exception ignore) { }
        // Stock adjustments add or remove stock by qtyChange.
        for (SkyDb.Row a : db.query("SELECT * FROM stockAdjustments WHERE productId=?", String.valueOf(productId))) {
            double q = a.d("qtyChange");
            pool.qty += q;
            if (!a.isNull("costPaisa")) pool.valuePaisa += (long) a.d("costPaisa");
            else deferred.add(q);
        }
        // Job work: issued quantities leave, received quantities come back;
        // both are priced at the pool average.
        try {
            double issued = db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkItems WHERE productId=?",
                    String.valueOf(productId));
            double received = db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems WHERE productId=?",
                    String.valueOf(productId));
            pool.qty += received - issued;
            // Both sides are priced at the same average, so together they move value by (received
            // − issued) × average.
            if (received != 0) deferred.add(received);
            if (issued != 0) deferred.add(-issued);
        } catch (Exception ignore) { }
        // mfg2: posted, non-history productions add their accepted qty and cost;
        // materials they consume from this product are relieved; closed,
        // non-history job works add their received qty and cost.
        try {
            // This holds the ids of posted, non-history productions across all products. Materials
            // used by unposted or history productions are then never relieved.
            HashSet<Long> rollPool = new HashSet<Long>();
            for (SkyDb.Row p : db.query(
                    "SELECT * FROM mfg2Productions WHERE kind='production' AND status='posted' AND productId=? ORDER BY id", String.valueOf(productId))) {
                if (p.l("history") == 1) continue;
                pool.qty += p.d("acceptedQty");
                pool.valuePaisa += Math.round(p.d("totalCostPkr") * 100.0);
            }
            for (SkyDb.Row r : db.query(
                    "SELECT id, history FROM mfg2Productions WHERE kind='production' AND status='posted'")) {
                if (r.l("history") == 0) rollPool.add(r.id);
            }
            for (SkyDb.Row bm : db.query(
                    "SELECT * FROM mfg2ProductionMaterials WHERE refKind='prod' AND refId=? ORDER BY id", String.valueOf(productId))) {
                if (!rollPool.contains(bm.l("productionId"))) continue;
                pool.qty -= bm.d("actualQtyBase");
                pool.valuePaisa -= Math.round(bm.d("costPkr") * 100.0);
            }
            for (SkyDb.Row job : db.query(
                    "SELECT * FROM mfg2JobWorks WHERE status='closed' AND finishedProductId=? ORDER BY id", String.valueOf(productId))) {
                if (job.l("history") == 1) continue;
                pool.qty += job.d("receivedQty");
                pool.valuePaisa += Math.round(job.d("totalCostPkr") * 100.0);
            }
        } catch (Exception ignore) { }
        // Price deferred quantities at the pool average, else at the cost basis.
        if (!deferred.isEmpty()) {
            // Deferred quantities were already added to qty, so the average spreads the costed
            // value over all units. For example, 50000 paisa over 100 units gives 500, and a
            // deferred −4 moves the value by −2000.
            double basis = pool.avgPaisa();
            // The cost basis is in rupees, so ×100 turns it into paisa. With no basis either,
            // deferred quantities carry zero value.
            if (basis < 0) { double cb = db.costBasis(productId); basis = cb > 0 ? cb * 100.0 : 0; }
            for (double dq : deferred) pool.valuePaisa += Math.round(dq * basis);
        }
        return pool;
    }

    /** True while the challan is dispatched, part-invoiced or fully-invoiced. */
    private static boolean challanLive(SkyDb db, long challanId) {
        SkyDb.Row sc = db.one("SELECT status FROM deliveryChallans WHERE id=?", String.valueOf(challanId));
        if (sc == null) return false;
        String ch = sc.s("status");
        // Any other status, or a missing challan, means its lines and returns are ignored.
        return "dispatched".equals(ch) || "part-invoiced".equals(ch) || "fully-invoiced".equals(ch);
    }

    /** True when the challan line has no frozen costPaisa and its challan is live. */
    private static boolean uncostedLiveChallanLine(SkyDb db, long challanItemId) {
        SkyDb.Row c = db.one("SELECT costPaisa, challanId FROM deliveryChallanItems WHERE id=?",
                String.valueOf(challanItemId));
        return c != null && c.isNull("costPaisa") && challanLive(db, c.l("challanId"));
    }

    /** True when some bill item refers to this challan line. */
    private static boolean challanLineCoveredByBill(SkyDb db, long challanItemId) {
        return db.sum("SELECT COUNT(*) FROM billItems WHERE challanItemId=?", String.valueOf(challanItemId)) > 0;
    }

    /** The paisa value a bill item's challan-covered quantity already booked:
     *  the challan line's frozen costPaisa prorated over its baseQty. */
    private static long coveredValuePaisa(SkyDb db, SkyDb.Row b) {
        SkyDb.Row c = db.one("SELECT costPaisa, baseQty FROM deliveryChallanItems WHERE id=?",
                String.valueOf(b.l("challanItemId")));
        if (c == null || c.isNull("costPaisa") || c.d("baseQty") <= 0) return 0;
        // For example, a line booked at 60000 paisa over baseQty 12, with 5 covered by the bill,
        // gives 60000 × 5 / 12 = 25000.
        return Math.round(b.d("challanQty") * c.d("costPaisa") / c.d("baseQty"));
    }

    /** Unit value in paisa: pool average, else cost basis, else 0. */
    public static long unitPaisa(SkyDb db, long productId) { return unitPaisa(db, productId, 0); }

    /** Unit value in paisa of the pool without batch asOfProdId (see pool()). */
    public static long unitPaisa(SkyDb db, long productId, long asOfProdId) {
        double avg = pool(db, productId, asOfProdId).avgPaisa();
        if (avg >= 0) return Math.round(avg);
        double c = db.costBasis(productId);
        return c > 0 ? Math.round(c * 100.0) : 0;
    }

    /** Paisa value of taking qtyOut out of the pool: its share of the pool
     *  value when the pool holds stock and value, else qtyOut × unit value.
     *  Never changes the pool. */
    public static long relievePaisa(SkyDb db, long productId, double qtyOut) {
        if (qtyOut <= 0) return 0;
        Pool pool = pool(db, productId);
        // An empty pool, or one with zero or negative value, falls back to the unit value, which
        // may be the cost basis or 0.
        if (pool.qty > 1e-9 && pool.valuePaisa > 0)
            return Math.round(qtyOut * pool.valuePaisa / pool.qty);
        return Math.round(qtyOut * unitPaisa(db, productId));
    }

    /** Per-unit value of a frozen delivery-challan line: costPaisa spread
     *  across baseQty; 0 when uncosted. */
    public static long challanLineUnitPaisa(SkyDb.Row li) {
        if (li == null || li.isNull("costPaisa") || li.d("baseQty") <= 0) return 0;
        // For example, 60000 paisa over baseQty 12 gives 5000 per unit.
        return Math.round(li.d("costPaisa") / li.d("baseQty"));
    }

    /** One-time pass, guarded by the cp_cutover_33 setting: freezes costPaisa
     *  on ledger rows that have none, at the cost basis (0 when there is
     *  none), then seeds every product's pool and sets the guard. */
    public static void ensureCutover(SkyDb db) {
        try {
            // Once the guard is "1", every later pool() read skips the whole pass.
            if ("1".equals(db.getSetting("cp_cutover_33", ""))) return;
            // (1) billItems — bags + free bags at the cost basis.
            for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE costPaisa IS NULL")) {
                // Rows with no positive productId are left unfrozen and are tried again on any
                // rerun.
                long pid = it.l("productId"); if (pid <= 0) continue;
                double basis = db.costBasis(pid);
                long val = basis > 0 ? Math.round((it.d("bags") + it.d("freeBags")) * basis * 100.0) : 0;
                freeze(db, "billItems", it.id, val);
            }
            // (2) delivery challan lines — baseQty at the cost basis.
            for (SkyDb.Row li : db.query("SELECT * FROM deliveryChallanItems WHERE costPaisa IS NULL")) {
                long pid = li.l("productId"); if (pid <= 0) continue;
                double basis = db.costBasis(pid);
                freeze(db, "deliveryChallanItems", li.id, basis > 0 ? Math.round(li.d("baseQty") * basis * 100.0) : 0);
            }
            // (3) challanReturnItems — qty at the cost basis.
            for (SkyDb.Row ri : db.query("SELECT * FROM challanReturnItems WHERE costPaisa IS NULL")) {
                long pid = ri.l("productId"); if (pid <= 0) continue;
                double basis = db.costBasis(pid);
                freeze(db, "challanReturnItems", ri.id, basis > 0 ? Math.round(ri.d("qty") * basis * 100.0) : 0);
            }
            // (4) saleReturns — resaleable bags at the cost basis.
            for (SkyDb.Row sr : db.query("SELECT * FROM saleReturns WHERE costPaisa IS NULL")) {
                long pid = sr.l("productId"); if (pid <= 0) continue;
                double basis = db.costBasis(pid);
                freeze(db, "saleReturns", sr.id, basis > 0 ? Math.round(sr.d("resaleableBags") * basis * 100.0) : 0);
            }
            // (5) returnItems of sale returns — resaleable qty when the line is
            //     split into resaleable/damaged, else its whole qty.
            List<Long> saleIds = new ArrayList<Long>();
            for (SkyDb.Row s : db.query("SELECT id FROM returns WHERE kind='sale'")) saleIds.add(s.id);
            for (long sid : saleIds) {
                for (SkyDb.Row ri : db.query(
                        "SELECT * FROM returnItems WHERE returnId=? AND costPaisa IS NULL", String.valueOf(sid))) {
                    long pid = ri.l("productId"); if (pid <= 0) continue;
                    // A line with either split field set uses resaleableQty, even when it is 0.
                    double qb = ri.d("resaleableQty") > 0 || ri.d("damagedQty") > 0
                            ? ri.d("resaleableQty") : ri.d("qty");
                    double basis = db.costBasis(pid);
                    freeze(db, "returnItems", ri.id, basis > 0 ? Math.round(qb * basis * 100.0) : 0);
                }
            }
            // (6) stockAdjustments — qtyChange at the row's own unit price,
            //     else the cost basis.
            for (SkyDb.Row ad : db.query("SELECT * FROM stockAdjustments WHERE costPaisa IS NULL")) {
                if (ad.isNull("productId")) continue;
                long pid = ad.l("productId"); if (pid <= 0) continue;
                // The row's own unitPricePkr comes before the product's cost basis. A negative
                // qtyChange gives a negative value.
                double unit = ad.d("unitPricePkr") > 0 ? ad.d("unitPricePkr") : db.costBasis(pid);
                freeze(db, "stockAdjustments", ad.id, unit > 0 ? Math.round(ad.d("qtyChange") * unit * 100.0) : 0);
            }
            // (7) Seed every product's pool.
            for (SkyDb.Row p : db.query("SELECT id FROM products")) seedIfAbsent(db, p.id);
            // (8) Guard set after the pass, so an interrupted pass runs again.
            db.setSetting("cp_cutover_33", "1");
        } catch (Exception ignore) { }
    }

    private static void freeze(SkyDb db, String table, long rowId, long costPaisa) {
        ContentValues cv = new ContentValues();
        cv.put("costPaisa", costPaisa);
        // This overwrites costPaisa on the one row with the given id in the named table.
        db.update(table, cv, rowId);
    }
}
