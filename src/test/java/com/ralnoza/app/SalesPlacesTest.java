/*
 * Adds a location through the stock-by-location screen, refusing an empty name, then moves part of
 * an item's stock there and checks the per-location quantity and the unchanged total.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Locations, stock transfers between them, and the stock at a location. */
public class SalesPlacesTest extends SalesTestBase {


    @Test public void locationAddedAndStockTransferred() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        menu(null, "ui.stock.by.location");
        tapButton(t("ui.add.new.location"));
        tapButton(t("ui.save.3"));
        assertEquals(t("toast.a.name.is.required.2"), toast());
        tapButton(t("ui.add.new.location"));
        type(t("ui.location.name.e.g.factory"), "Shop");
        tapButton(t("ui.save.3"));
        assertTrue(screen().contains("Shop"));
        tapButton(t("ui.stock.transfer.2"));
        tapButton(t("ui.new.transfer"));
        tapButton(t("ui.select.item"));
        pickItem("Paint 1L");
        // The target button's label is the To word joined directly to the Select word.
        tapButton(t("ui.to.3") + t("ui.select"));
        pickItem("Shop");
        type(t("document.quantity"), "4");
        tapButton(t("ui.save.transfer"));
        later();
        long shop = a.db.one("SELECT id FROM locations WHERE name='Shop'").id;
        // The transfer list shows the item and the quantity joined by an em dash.
        assertTrue(screen().contains("Paint 1L \u2014 4"));
        assertEquals(10.0, a.db.productStock(p.id), 1e-9);          // a transfer moves stock, the total stays
        // 4 of the 10 now sit at Shop.
        assertEquals(4.0, a.db.locationQtyEx("prod", p.id, shop, 0), 1e-9);
        // the stock at the new location
        menu(null, "ui.stock.by.location");
        // Index 1 picks the second View stock button on the list.
        tapButton(t("ui.view.stock"), 1);
        assertTrue(screen(), screen().contains("Paint 1L"));
    }
}
