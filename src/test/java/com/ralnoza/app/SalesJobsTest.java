/*
 * Builds one sale bill from the Home tab: a save with no customer is refused, then the bill saves
 * with one plain line and one line in the tile's second unit, and the stored lines, stock and
 * total are checked.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** Sale jobs from the Home tab: bill with two lines and a unit switch, the refusals, the preview. */
public class SalesJobsTest extends SalesTestBase {

    @Test public void saleBillWithTwoLinesAndUnitSwitch() {
        start();
        SkyDb.Row tile = newProduct("Tile A", "T-1", "1000", "5", "BOX", "PCS", "10");
        newProduct("Grout", null, "50", "20", null, null, null);
        assertEquals("BOX", tile.s("unit"));
        homeTab();
        tapButton(t("ui.new.sale"));
        // no customer yet: refused
        addSaleLine("Grout", "2", null);
        tapButton(t("ui.save.bill"));
        assertEquals(t("toast.select.a.customer.first"), toast());
        later();
        newCustomerInForm("Ali Traders");
        // The Grout line added before the refusal stays on the form, so the saved bill has two
        // lines, Grout first by id.
        addSaleLine("Tile A", "15", "PCS");
        tapButton(t("ui.save.bill"));
        later();
        List<SkyDb.Row> items = a.db.query("SELECT * FROM billItems ORDER BY id");
        assertEquals(2, items.size());
        assertEquals(1.5, items.get(1).d("bags"), 1e-9);          // 15 PCS = 1.5 BOX
        assertEquals("PCS", items.get(1).s("unitId"));
        assertEquals(1500.0, items.get(1).d("lineTotal"), 1e-6);  // 15 × Rs 100
        // Stock is kept in the primary unit: 5 BOX less 1.5 leaves 3.5.
        assertEquals(3.5, a.db.productStock(tile.id), 1e-9);
        // 1500 for the tiles plus 2 × 50 for Grout.
        assertEquals(1600.0, a.db.one("SELECT * FROM bills").d("totalPkr"), 1e-6);
    }
}
