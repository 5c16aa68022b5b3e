/*
 * Covers money between parties through the UI: a customer pays part of a bill and is sent a
 * statement, a balance moves from a customer to a supplier, and a journal entry is made by hand.
 * Balances are read from the database after each save.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Parties: customer account with payment and statement, party transfer, manual journal entry. */
public class SalesPartiesTest extends SalesTestBase {


    private void parties() { menuTab(); tap(exact(t("ui.parties.2"), true)); }

    /**
     * Creates Paint 1L and bills two of them, 1500, to a customer picked from the sale form's
     * customer list, so the customer must already exist; returns that customer's id. Call it once
     * per test, as it adds the product each time.
     */
    private long billFor(String customer) {
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        homeTab();
        tapButton(t("ui.new.sale"));
        tap(find(t("ui.type.the.customer.s.name")));
        tapExact(customer);
        addSaleLine("Paint 1L", "2", null);
        tapButton(t("ui.save.bill"));
        later();
        return a.db.one("SELECT id FROM customers WHERE name=?", customer).id;
    }

    @Test public void customerAccountPaymentAndStatement() {
        start();
        newParty(true, "Ali Traders", "03001112223");
        long cust = billFor("Ali Traders");
        parties();
        tapExact("Ali Traders");
        tapExact(t("vf.take.payment"));
        type(t("ui.amount.4"), "500");
        tapButton(t("ui.save.3"));
        // 1500 billed less 500 received.
        assertEquals(1000.0, a.db.customerBalance(cust), 1e-6);
        tapExact(t("vf.send.statement"));
        tapExact(t("ui.format.txt.plain"));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertNotNull(share);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share may arrive directly or wrapped in a chooser, so when the outer intent has no
        // text the inner intent's text is read.
        if (text == null) text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Ali Traders") && text.contains("1,000"));
    }

    @Test public void partyTransferMovesBalance() {
        start();
        newParty(true, "Ali Traders", null);
        newParty(false, "Karim Mills", null);
        long cust = billFor("Ali Traders");
        assertEquals(1500.0, a.db.customerBalance(cust), 1e-6);
        menu(null, "v314.pt.title");
        tapExact("+ " + t("v314.pt.new"));
        tapButton(t("ui.save"));
        assertEquals(t("v314.pt.err.parties"), toast());
        // The button's label is the From word, a colon and the unselected placeholder, so it is
        // built the same way to find it.
        tapButton(t("v314.pt.from") + ": " + t("v314.pt.select"));
        pickItem("Ali Traders");
        tapButton(t("v314.pt.to") + ": " + t("v314.pt.select"));
        pickItem("Karim Mills");
        type(t("document.amount"), "400");
        tapButton(t("ui.save"));
        assertEquals(t("v314.pt.saved"), toast());
        // Moving 400 away from the customer lowers 1500 to 1100.
        assertEquals(1100.0, a.db.customerBalance(cust), 1e-6);
    }

    @Test public void manualJournalEntry() {
        start();
        homeTab();
        tapExact("Add Txn");
        tapExact(t("txn.journal.entry"));
        tapButton(t("ui.save.entry"));
        assertEquals(t("toast.choose.both.accounts"), toast());
        tapButton(t("ui.choose.debit.account"));
        pickItem("1001");
        tapButton(t("ui.choose.credit.account"));
        pickItem("2100");
        type(t("ui.amount.4"), "25000");
        tapButton(t("ui.save.entry"));
        assertTrue(toast().startsWith(t("toast.entry.no")));
        // Sums the debit lines of entries whose refType is 'manual', which on a fresh start are
        // this entry's lines.
        assertEquals(25000.0, a.db.one("SELECT SUM(l.debitPkr) AS s FROM journalLines l JOIN journalEntries e ON e.id=l.entryId WHERE e.refType='manual'").d("s"), 1e-6);
    }
}
