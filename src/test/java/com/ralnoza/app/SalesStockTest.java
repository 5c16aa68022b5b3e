/*
 * Works the Stock tab through its screens: an adjustment entered in an item's second unit, a unit
 * choice that must not carry over to another item, a stock count posting its difference, and a
 * reorder level that puts an item on the reorder report.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stock tab jobs: adjust (in the item's second unit), count, damaged, reorder; item stock book. */
public class SalesStockTest extends SalesTestBase {


    @Test public void stockAdjustedInSecondUnit() {
        start();
        SkyDb.Row tile = newProduct("Tile A", null, "1000", "5", "BOX", "PCS", "10");
        stockTab();
        tapButton(t("ui.stock.adjustment.2"));
        tapButton(t("ui.select.item"));
        pickItem("Tile A");
        tapExact(t("v3121.reduce.stock"));
        // Until a unit is chosen, the unit button reads the choose label with a dash.
        tapButton(t("unit.choose") + ": —");
        pickItem(UnitUi.rowLabel(a.db, "PCS"));
        // Index 1 is the action button, the second view with this text after the mode choice; with
        // no quantity it is refused.
        tapButton(t("v3121.reduce.stock"), 1);
        assertEquals(t("toast.write.the.quantity"), toast());
        type(t("document.quantity"), "20");
        later();
        tapButton(t("v3121.reduce.stock"), 1);
        assertEquals(t("toast.adjustment.recorded.stock.refreshed"), toast());
        assertEquals(3.0, a.db.productStock(tile.id), 1e-9);             // 20 PCS = 2 BOX
        // the item's stock book lists the opening stock and the adjustment
        stockTab();
        tapExact("Tile A");
        // The stock book shows the 2 BOX taken out with a minus sign and the 3 BOX left.
        assertTrue(screen().contains("\u22122 BOX"));
        assertTrue(screen().contains("3 BOX"));
    }

    @Test public void unitPickedForOneItemIsNotUsedForTheNextItem() {
        start();
        newProduct("Tile A", null, "1000", "5", "BOX", "PCS", "10");
        SkyDb.Row paint = newProduct("Paint 1L", null, "750", "10", null, null, null);
        stockTab();
        tapButton(t("ui.stock.adjustment.2"));
        tapButton(t("ui.select.item"));
        pickItem("Tile A");
        tapButton(t("unit.choose") + ": —");
        pickItem(UnitUi.rowLabel(a.db, "PCS"));
        // The item button reads the product label followed by the chosen item's name.
        tapButton(t("ui.product.3") + "Tile A");
        pickItem("Paint 1L");
        type(t("document.quantity"), "5");
        tapButton(t("v3121.add.stock"), 1);
        // 5 added to Paint's 10 gives 15, so the quantity was taken in Paint's own unit, not
        // through the PCS chosen for Tile A.
        assertEquals(15.0, a.db.productStock(paint.id), 1e-9);
    }

    @Test public void stockCountPostsTheDifferenceAndReorderListsLowItems() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        stockTab();
        tapButton(t("p7.count"));
        tapButton(t("p7.count.review"));
        assertEquals(t("p7.count.none"), toast());                    // nothing differs from the book
        type(t("p7.count.counted"), "8");
        tapButton(t("p7.count.review"));
        // 8 counted against 10 in the book, so posting brings stock down to 8.
        tapButton(t("p7.count.post"));
        assertEquals(8.0, a.db.productStock(p.id), 1e-9);
        // a reorder level above the stock puts the item on the reorder report
        stockTab();
        tapButton(t("ui.edit.2"));
        // Index 1 passes over the first view reading Stock, as the product helper does to reach
        // the stock fields.
        tapNth(t("document.stock"), 1);
        tapExact(t("v3121.more.options"));
        // A limit of 9, above the stock of 8, puts the item on the report, so the button's count
        // reads (1).
        type(t("ui.low.stock.limit.alert.below"), "9");
        tapButton(t("ui.save.5"));
        later();
        stockTab();
        tapButton(t("p7.reorder.btn") + " (1)");
        assertTrue(screen(), screen().contains("Paint 1L"));
    }
}
