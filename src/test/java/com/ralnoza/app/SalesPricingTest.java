/*
 * Checks two things a customer carries into a sale: a sale price list, built on its own screen and
 * attached in the party form, sets the line rate; and loyalty points, once switched on, are earned
 * from a bill.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Price lists given to a customer, and loyalty points earned on a sale. */
public class SalesPricingTest extends SalesTestBase {


    @Test public void customerPriceListSetsTheSaleRate() {
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        menu(null, "pl.title");
        tapButton(t("pl.new") + " — " + t("pl.kind.sale"));
        // A nameless list is refused before the name is typed and the list saved again.
        tapButton(t("ui.save.4"));
        assertEquals(t("pl.name.required"), toast());
        later();
        type(t("pl.name"), "Wholesale");
        tapButton(t("ui.save.4"));
        tapButton(t("pl.add.item"));
        pickItem("Paint 1L");
        type(t("pl.item.price"), "700");
        tapButton(t("ui.ok"));
        // the list given to the customer in the party form
        later();
        homeTab();
        tapButton(t("ui.parties"));
        tapButton(t("ui.new.party.2"));
        pickItem(t("ui.new.customer"));
        type(t("ui.name"), "Bilal Store");
        tapExact(t("pl.party.label"));
        // Until a list is chosen, the button reads the price-list label, a colon and the none
        // placeholder.
        tapButton(t("pl.party.label") + ": " + t("pl.party.none"));
        pickItem("Wholesale");
        tapButton(t("ui.save.4"));
        later();
        // Reset, as the party helper does after its save, before the Home tab is used again.
        HomeScr.viewMode = 0;
        homeTab();
        tapButton(t("ui.new.sale"));
        tap(find(t("ui.type.the.customer.s.name")));
        tapExact("Bilal Store");
        tapButton(t("ui.add.item"));
        tapExact("Paint 1L");
        // The sheet shows the listed 700 instead of the item's 750, and 2 × 700 gives the 1400
        // bill.
        assertTrue(screen(), screen().contains("700"));
        type(t("document.quantity"), "2");
        tapButton(t("ui.txn.save"));
        tapButton(t("ui.save.bill"));
        later();
        assertEquals(1400.0, a.db.one("SELECT totalPkr FROM bills").d("totalPkr"), 1e-6);
    }

    @Test public void loyaltyPointsEarnedOnSale() {
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        menu(null, "v3121.loyalty.points");
        tap(find(t("v3121.loyalty.enable")));
        tapButton(t("ui.save.4"));
        homeTab();
        tapButton(t("ui.new.sale"));
        newCustomerInForm("Ali Traders");
        addSaleLine("Paint 1L", "4", null);
        tapButton(t("ui.save.bill"));
        later();
        menu(null, "v3121.loyalty.points");
        assertTrue(screen().contains("Ali Traders"));
        assertTrue(screen().contains("3 \u2605"));                 // Rs 3,000 at 1 point per Rs 1000
    }
}
