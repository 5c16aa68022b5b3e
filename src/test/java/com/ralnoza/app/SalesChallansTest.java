/*
 * Drives delivery challans through the UI. One test saves a challan for a party, dispatches it so
 * its goods leave stock, then converts it into a bill. The other test has a dispatch that must be
 * refused. Stock is read from the database after each step, which shows that dispatch moves the
 * goods and the bill made from the challan does not.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Delivery challans: form, dispatch (stock leaves), conversion to the bill. */
public class SalesChallansTest extends SalesTestBase {


    @Test public void challanDispatchedThenBilled() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        newProduct("Brush", null, "120", "10", null, null, null);
        newParty(true, "Bilal Store", null);
        menu("ui.sale.2", "challan.menu");
        tapButton(t("challan.new"));
        // Three paint at 750 and two brushes at 120 give the 2490 checked below.
        paintAndBrushFor("Bilal Store", "3", "2");
        tapButton(t("challan.save"));
        later();
        tapExact("Bilal Store");
        tapButton(t("challan.dispatch"));
        // Dispatch alone takes the 3 out: 10 - 3 = 7.
        assertEquals(7.0, a.db.productStock(p.id), 1e-9);
        tapButton(t("challan.convert"));
        tapButton(t("ui.save.bill"));
        later();
        assertEquals(7.0, a.db.productStock(p.id), 1e-9);            // the bill takes no stock twice
        assertEquals(2490.0, a.db.one("SELECT totalPkr FROM bills").d("totalPkr"), 1e-6);
        // Once billed, the challan's status is FULL, and its detail later lists the linked
        // invoices.
        assertEquals(Challans.FULL, a.db.one("SELECT status FROM deliveryChallans").s("status"));
        menu("ui.sale.2", "challan.menu");
        tapExact("Bilal Store");
        assertTrue(screen(), screen().contains(t("challan.linked.invoices")));
    }

    @Test public void dispatchBlockedWhenTwoLinesOfOneProductExceedStock() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        newParty(true, "Bilal Store", null);
        menu("ui.sale.2", "challan.menu");
        tapButton(t("challan.new"));
        tapButton(t("ui.select.customer"));
        pickItem("Bilal Store");
        tapButton(t("ui.add.item"));
        pickItem("Paint 1L");
        tapButton(t("ui.add.item"));
        pickItem("Paint 1L");
        // Each line alone fits in the 10 in stock, but together they need 12. So the dispatch
        // check must add up lines of the same product.
        type(t("ui.quantity.2"), 0, "6");
        type(t("ui.quantity.2"), 1, "6");
        tapButton(t("challan.save"));
        later();
        tapExact("Bilal Store");
        tapButton(t("challan.dispatch"));
        // The refused dispatch leaves stock at 10 and the challan in DRAFT.
        assertEquals(10.0, a.db.productStock(p.id), 1e-9);
        assertEquals(Challans.DRAFT, a.db.one("SELECT status FROM deliveryChallans").s("status"));
    }
}
