/*
 * Drives the sales screens end to end through the shared test base, then checks the database: bill
 * detail payments and sale returns, bulk deletion, the date format setting, localized stock and
 * total sentences, returns split into saleable and damaged, bill edits and quick POS bills. Most
 * tests start from one product priced 750 with 10 in stock, so the expected stock and balance
 * figures are small multiples of 750. The private sell helper opens a new sale from the home tab,
 * picks or creates the customer, adds one line and saves. Callers pass newCustomer true only the
 * first time a name is used in a test, because the false branch picks the name from customers that
 * already exist.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Bills register, bill detail: payment, sale return, bulk delete. */
public class SalesBillsTest extends SalesTestBase {

    private void sell(String customer, String item, String qty, boolean newCustomer) {
        homeTab();
        tapButton(t("ui.new.sale"));
        // A true flag creates the customer inside the form. Otherwise the customer field is tapped
        // and the existing name is picked, so the second sale in billsBulkDelete reuses the
        // customer made by the first.
        if (newCustomer) newCustomerInForm(customer);
        else { tap(find(t("ui.type.the.customer.s.name"))); tapExact(customer); }
        addSaleLine(item, qty, null);
        tapButton(t("ui.save.bill"));
        later();
    }

    @Test public void billDetailPaymentAndSaleReturn() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        sell("Ali Traders", "Paint 1L", "2", true);
        menu("ui.sale.2", "ui.sale.invoice.2");
        tapExact("Ali Traders");
        tapButton(t("ui.record.payment"));
        type(t("ui.amount.4"), "500");
        tapButton(t("ui.save.3"));
        assertEquals(t("toast.receipt.recorded"), toast());
        long cust = a.db.one("SELECT id FROM customers WHERE name='Ali Traders'").id;
        // A sale of 2 at 750 makes 1500 owed, and the 500 receipt leaves 1000.
        assertEquals(1000.0, a.db.customerBalance(cust), 1e-6);
        tapButton(t("ui.sale.return.credit.note"));
        type(t("document.quantity"), "3");
        tapButton(t("ui.save.return"));
        // Only 2 were sold, so a return of 3 is refused; the toast puts the item name after « and
        // then the message.
        assertEquals("«Paint 1L" + t("toast.return.exceeds.the.original.quantity"), toast());
        type(t("document.quantity"), "1");
        tapButton(t("ui.save.return"));
        later();
        // The accepted return of 1 takes stock from 8 back to 9 and credits 750, so the balance
        // goes from 1000 to 250.
        assertEquals(9.0, a.db.productStock(p.id), 1e-9);
        assertEquals(250.0, a.db.customerBalance(cust), 1e-6);
    }

    @Test public void billsBulkDelete() {
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        sell("Ali Traders", "Paint 1L", "2", true);
        sell("Ali Traders", "Paint 1L", "1", false);
        // Two bills of 2 and 1 leave 10 - 3 = 7 in stock.
        assertEquals(7.0, a.db.productStock(a.db.one("SELECT id FROM products").id), 1e-9);
        menu("ui.sale.2", "ui.sale.invoice.2");
        tapExact(t("unit.select.mode"));
        tapExact(t("ui.all"));
        tapExact(t("ui.delete"));
        tapButton(t("ui.yes"));
        // Deleting every bill also reverses their stock back to 10, and the home summary shows
        // today's sale as zero money.
        assertEquals(0, a.db.query("SELECT * FROM bills").size());
        assertTrue(screen(), screen().contains(Ui.CUR + " " + Ui.money(0) + "\n" + t("ui.today.s.sale")));
        assertEquals(10.0, a.db.productStock(a.db.one("SELECT id FROM products").id), 1e-9);
    }

    @Test public void dateFormatFromGeneralSettingsShowsOnBills() {
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        sell("Ali Traders", "Paint 1L", "1", true);
        menu(null, "ui.settings.3");
        tapExact(t("v311.set.general"));
        tap(t("ui.date.format.2"));
        pickItem("dd/MM/yyyy");
        menu("ui.sale.2", "ui.sale.invoice.2");
        // The picked pattern is dd/MM/yyyy, so the three dash-separated parts of SkyDb.today() are
        // joined in reverse order with slashes. The bills list must show that date for the bill
        // sold today.
        String[] d = SkyDb.today().split("-");
        assertTrue(screen(), screen().contains(d[2] + "/" + d[1] + "/" + d[0]));
    }

    /** The item dialog's stock line and the sale form's total line read as sentences, in English and Urdu. */
    @Test public void stockAndTotalLinesReadAsSentences() {
        start();
        newProduct("Tile A", null, "1000", "6", "BOX", "PCS", "12");
        // A stock of 6 with 12 PCS per BOX gives the first expected line. Two at 1000 make a
        // 2,000.00 subtotal, and the 100 bill discount typed below leaves 1,900.00.
        String[][] want = {
            {"en", "In stock: 6 • 1 BOX = 12 PCS", "Total amount receivable from customer: Rs 1,900.00 (Subtotal: 2,000.00 • Bill discount: 100.00)"},
            {"ur", "اسٹاک میں: 6 • 1 BOX = 12 PCS", "گاہک سے قابلِ وصول کل رقم: Rs 1,900.00 (ذیلی کل: 2,000.00 • بل پر رعایت: 100.00)"}};
        for (String[] w : want) {
            // The locale is set before a.refresh() and the navigation, so each pass builds the
            // sale form in that language.
            Str.setLocale(w[0]);
            a.refresh();
            homeTab();
            tapButton(t("ui.new.sale"));
            tapButton(t("ui.add.item"));
            tapExact("Tile A");
            assertTrue(screen(), exact(w[1], false) != null);
            type(t("document.quantity"), "2");
            tapButton(t("ui.txn.save"));
            tapExact(t("fold.pay.extra"));
            type(t("ui.bill.wise.discount.amount"), "100");
            assertTrue(screen(), exact(w[2], false) != null);
            // Backing out of the form ends each pass, and the next pass starts again from the home
            // tab.
            a.back(); idle();
        }
        // The locale is static state, so it is set back to English for the tests that follow.
        Str.setLocale("en");
    }

    @Test public void customerSaleReturnSplitsSaleableAndDamaged() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        sell("Ali Traders", "Paint 1L", "4", true);
        menuTab(); tap(exact(t("ui.parties.2"), true));
        tapExact("Ali Traders");
        tapButton(t("ui.record.sale.return"));
        type(t("ui.total.returned.bags"), "2");
        type(t("ui.of.these.saleable.good.bags"), "1");
        tapButton(t("ui.save.return"));
        // Saleable 1 plus an empty damaged field does not add up to the total of 2, so the save is
        // refused.
        assertEquals(t("toast.saleable.damaged.must.equal.the"), toast());
        later();
        type(t("ui.damaged.wasted.bags"), "1");
        tapButton(t("ui.save.return"));
        later();
        // One return row holds both pieces. The figures below start from stock 6 and a balance of
        // 4 × 750 = 3000.
        assertEquals(1, a.db.query("SELECT * FROM saleReturns").size());
        assertEquals(7.0, a.db.productStock(p.id), 1e-9);               // only the saleable piece is back
        long cust = a.db.one("SELECT id FROM customers").id;
        assertEquals(1500.0, a.db.customerBalance(cust), 1e-6);          // both pieces credited
    }

    @Test public void billEditedFromItsDetail() {
        start();
        SkyDb.Row p = newProduct("Paint 1L", null, "750", "10", null, null, null);
        sell("Ali Traders", "Paint 1L", "2", true);
        menu("ui.sale.2", "ui.sale.invoice.2");
        tapExact("Ali Traders");
        tapButton(t("ui.edit"));
        tap(find("#1 Paint 1L"));
        type(t("ui.quantity.2"), "3");
        tapButton(t("ui.txn.save"));
        tapButton(t("ui.save.bill"));
        later();
        // Editing replaces the bill instead of adding one. There is still one bill, the total is 3
        // × 750 = 2250, and stock is 10 - 3 = 7, so the earlier 2 are not taken twice.
        assertEquals(1, a.db.query("SELECT * FROM bills").size());
        assertEquals(2250.0, a.db.one("SELECT totalPkr FROM bills").d("totalPkr"), 1e-6);
        assertEquals(7.0, a.db.productStock(p.id), 1e-9);
    }

    @Test public void cashPosSalePaidOverTotalLeavesNoCredit() {
        partsOn("pos");
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        SkyDb.Row c = newParty(true, "Ali Traders", null);
        menuTab();
        tapExact(t("ui.quick.bill.pos.2"));
        tap(find(t("ui.select.customer.required")));
        tapExact("Ali Traders");
        tapExact(t("ui.cash.2"));
        tapExact("Paint 1L");
        type(t("ui.amount.received.optional"), "1000");
        tapButton(t("ui.save.bill"));
        later();
        // The bill is 750 and 1000 is received, yet the balance stays 0, so the extra 250 is not
        // kept as credit.
        assertEquals(750.0, a.db.one("SELECT totalPkr FROM bills").d("totalPkr"), 1e-6);
        assertEquals(0.0, a.db.customerBalance(c.id), 1e-6);
    }

    @Test public void posSaleAfterDismissingSavedDialogIsANewBill() {
        partsOn("pos");
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        newParty(true, "عام گاہک", null);
        menuTab();
        tapExact(t("ui.quick.bill.pos.2"));
        tapExact("Paint 1L");
        tapButton(t("ui.save.bill"));
        later();
        closeDialogs();
        tapExact("Paint 1L");
        tapButton(t("ui.save.bill"));
        later();
        // Closing the saved-bill dialog and tapping the product again must start a second bill,
        // not change the first: two bills, and stock 10 - 2 = 8.
        assertEquals(2, a.db.query("SELECT * FROM bills").size());
        assertEquals(8.0, a.db.productStock(a.db.one("SELECT id FROM products").id), 1e-9);
    }
}
