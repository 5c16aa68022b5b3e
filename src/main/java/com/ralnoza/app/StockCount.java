package com.ralnoza.app;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock reconciliation. Post a count of the actual shelf and every line that
 * differs from the book becomes a stockAdjustment which moves the book to the
 * counted figure. No UI.
 */
public final class StockCount {

    private StockCount() {}

    /**
     * One counted figure for one product or raw material. counted is the absolute shelf figure,
     * not a change; post works out the change.
     */
    public static final class Line {
        public final boolean product;   // true product, false raw material (kg)
        public final long id;
        public final double counted;    // counted qty for that line

        public Line(boolean product, long id, double counted) {
            this.product = product;
            this.id = id;
            this.counted = counted;
        }
    }

    /**
     * posted gets one summary line per inserted adjustment, so its size always equals adjustments.
     */
    public static final class Result {
        public final List<String> posted = new ArrayList<>();
        public int adjustments;
    }

    /** The current book figure for a tracked line. */
    public static double bookQty(SkyDb db, boolean product, long id) {
        return product ? db.productStock(id) : db.materialRemainingKg(id);
    }

    /** Posts the count: every differing line becomes one adjustment. Lines
     *  within rounding distance are left alone. Materials are counted in kg
     *  remaining. */
    public static Result post(SkyDb db, String date, String reason, List<Line> lines) {
        Result res = new Result();
        for (Line ln : lines) {
            double book = bookQty(db, ln.product, ln.id);
            // The difference is signed: counted 95 against book 100 gives -5, which moves the book
            // down by 5.
            double diff = ln.counted - book;
            // The tolerance absorbs floating-point noise, so a line typed equal to its book figure
            // posts nothing.
            if (Math.abs(diff) < 1e-9) continue;   // agrees — nothing to post
            ContentValues cv = new ContentValues();
            if (ln.product) {
                cv.put("productId", ln.id);
                cv.put("qtyChange", diff);
                // Example: diff -5 at a unit cost of 1200 paisa gives costPaisa -6000.
                cv.put("unitPricePkr", 0.0);
                // Value the move at this product's current unit cost.
                cv.put("costPaisa", Math.round(diff * CostPool.unitPaisa(db, ln.id)));
            } else {
                cv.put("materialId", ln.id);
                cv.put("qtyChange", diff);
                cv.put("unitPricePkr", 0.0);   // no value move — stock count only
            }
            // These fields are common to product and material rows.
            cv.put("adjDate", date);
            cv.put("note", reason == null ? "" : reason);
            cv.put("locationId", db.defaultLocationId());
            cv.put("createdAt", SkyDb.nowIso());
            db.insert("stockAdjustments", cv);
            res.adjustments++;
            // One line of the posted summary.
            SkyDb.Row def = db.one(ln.product
                            ? "SELECT nameUr AS nm FROM products WHERE id=?"
                            : "SELECT name AS nm FROM rawMaterials WHERE id=?",
                    String.valueOf(ln.id));
            // A missing name row shows "?" so the adjustment still appears in the summary.
            String nm = def == null ? "?" : def.s("nm");
            // Shape is "name: 100 -> 95 (-5)". The sign comes from diff and the magnitude from its
            // absolute value.
            res.posted.add(nm + ": " + Ui.num(book) + " -> " + Ui.num(ln.counted)
                    + " (" + (diff > 0 ? "+" : "-") + Ui.num(Math.abs(diff)) + ")");
        }
        return res;
    }
}
