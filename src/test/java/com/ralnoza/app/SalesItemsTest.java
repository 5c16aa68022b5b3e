/*
 * Exercises the sale line's item sheet and the items list through the UI, checking results in the
 * database or in the intent the app starts.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** Items list: search, CSV export, bulk delete; the product form refuses an empty name. */
public class SalesItemsTest extends SalesTestBase {

    /**
     * A missing description fails at once with the screen text attached, so the following tap
     * never receives a missing view.
     */
    private View described(String cd) {
        for (View v : views(top())) if (v.getContentDescription() != null && cd.contentEquals(v.getContentDescription())) return v;
        throw new AssertionError("no " + cd + "\n" + screen());
    }

    /**
     * Two at 1000 is 2000; a 5% discount typed on the reopened line's sheet leaves 1900, which
     * shows the sheet keeps the typed percent through its Save.
     */
    @Test public void itemSheetKeepsATypedDiscountPercent() {
        start();
        newProduct("Paint 1L", null, "1000", "10", null, null, null);
        homeTab();
        tapButton(t("ui.new.sale"));
        newCustomerInForm("Ali Traders");
        addSaleLine("Paint 1L", "2", null);
        tap(find("Paint 1L"));
        type(t("ui.discount.4"), "5");
        tapButton(t("ui.txn.save"));
        tapButton(t("ui.save.bill"));
        assertEquals(1900, a.db.one("SELECT totalPkr FROM bills").d("totalPkr"), 0.001);
    }

    @Test public void itemsSearchExportAndBulkDelete() {
        start();
        stockTab();
        tapButton(t("ui.add.first.product"));
        tapButton(t("ui.save.5"));
        assertEquals(t("toast.a.name.is.required.2"), toast());
        later();
        newProduct("Paint 1L", "PN-100", "1800", "10", null, null, null);
        newProduct("Brush", null, "120", "4", null, null, null);
        menu(null, "ui.items.materials");
        // The search matches item codes too: PN-1 matches only Paint's code PN-100, and Brush has
        // no code, so only Paint is listed.
        type(t("ui.search.for.an.item.or"), "PN-1");
        assertTrue(screen().contains("Paint 1L"));
        assertFalse(screen().contains("Brush"));
        // Clears the search so the list shows every item again before select mode and select-all.
        type(t("ui.search.for.an.item.or"), "");
        tap(described(t("vf.more.options")));
        tapExact(t("vf.export.items"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The export comes wrapped in a chooser, so the CSV is the text of the inner intent;
        // Brush's empty code leaves two adjacent commas in its row.
        String csv = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(csv, csv.contains("Paint 1L,PN-100,1800,0,10") && csv.contains("Brush,,120,0,4"));
        closeDialogs();
        tapExact(t("unit.select.mode"));
        tapExact(t("ui.all"));
        tapExact(t("ui.delete"));
        tapButton(t("ui.yes"));
        assertEquals(0, a.db.query("SELECT * FROM products").size());
    }
}
