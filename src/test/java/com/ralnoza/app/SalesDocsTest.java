/*
 * Drives one bill flow through the UI: the online store is switched on in its settings, a bill is
 * saved, its preview picture is saved, and the Shop control on the preview opens the store
 * address. The store settings are saved before the bill so the preview has an address to open.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;


/** Bill preview: the picture saved, the online store's Shop link. */
public class SalesDocsTest extends SalesTestBase {

    /**
     * Scans every view under top() and returns the first whose content description equals cd, or
     * null when none does; contentEquals is used because the description is a CharSequence.
     */
    private View described(String cd) {
        for (View v : views(top())) if (v.getContentDescription() != null && cd.contentEquals(v.getContentDescription())) return v;
        return null;
    }

    @Test public void onlineStoreLinkAndPreviewPictureSaved() {
        start();
        newProduct("Paint 1L", null, "750", "10", null, null, null);
        menu("v314.store.title", "vf.manage.items");
        tap(find(t("store.enabled")));
        tapButton(t("ui.save.4"));
        assertEquals(t("store.url.required"), toast());
        type("https://", "https://shop.example/test-traders");
        tapButton(t("ui.save.4"));
        assertTrue(OnlineStoreScr.load(a.db).optBoolean("enabled"));
        homeTab();
        tapButton(t("ui.new.sale"));
        newCustomerInForm("Ali Traders");
        addSaleLine("Paint 1L", "2", null);
        tapButton(t("ui.save.bill"));
        later();
        tapButton(t("docsave.btn"));
        String msg = toast();
        assertTrue(msg, msg.startsWith(t("docsave.saved")));
        assertTrue(msg, msg.contains("Pictures/AI Munshi/bill-1"));
        tap(described(t("vf.shop")));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://shop.example/test-traders", open.getDataString());
    }
}
