package com.ralnoza.app;

/**
 * Standard cost vs actual cost per batch.
 *
 *   standard = BOM cost/unit × units produced — what the recipe says the goods
 *              should have cost.
 *   actual   = the batch's totalCostPkr — what the batch really cost.
 *
 * A positive variance means the batch cost more than its recipe.
 */
public final class ProdVariance {
    private ProdVariance() {}

    public static final class BatchVar {
        public long batchId;
        public String productName = "";
        public String date = "";
        public double units;     // goods produced (bags)
        public double standard;  // what it should have cost
        public double actual;    // what it really cost
        public double variance;  // actual − standard
        public boolean hasBom;
    }

    public static boolean hasBom(SkyDb db, long productId) { return db.hasBom(productId); }
    /**
     * 250 per unit × 40 bags gives a standard of 10000.
     */
    public static double standardCost(SkyDb db, long productId, double units) {
        return db.bomCostPerUnit(productId) * units;
    }

    /** One production batch measured against its recipe. */
    public static BatchVar forBatch(SkyDb db, SkyDb.Row r) {
        BatchVar v = new BatchVar();
        v.batchId = r.id;
        v.productName = r.s("productName");
        v.date = r.s("batchDate");
        v.units = r.d("bags");
        // The standard is computed even when there is no BOM. hasBom lets a caller recognise a
        // standard with no recipe behind it.
        v.hasBom = db.hasBom(r.l("productId"));
        v.standard = standardCost(db, r.l("productId"), v.units);
        v.actual = r.d("totalCostPkr");
        // Actual 11200 against standard 10000 gives +1200, meaning the batch cost more than its
        // recipe.
        v.variance = v.actual - v.standard;
        return v;
    }
}
