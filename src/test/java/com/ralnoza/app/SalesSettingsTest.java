/*
 * Changes settings through the Menu → Settings screens and reads each value back through Profile,
 * BtPrint or PrintCfg.
 */
package com.ralnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Transport field settings and the invoice print settings, from Menu → Settings. */
public class SalesSettingsTest extends SalesTestBase {


    @Test public void transportFieldsNamedAndSwitched() {
        start();
        menuTab();
        tapExact(t("ui.settings.3"));
        tapExact(t("v311.set.transactions"));
        tapExact(t("v3121.set.transportation"));
        // Index 0 is the label box of the first transport field.
        type(t("ui.label"), 0, "Vehicle no.");
        tapButton(t("ui.save.4"));
        assertEquals(t("toast.transport.fields.saved"), toast());
        assertEquals("Vehicle no.", Profile.transportLabel(a, 0));
    }

    @Test public void invoicePrintSettings() {
        start();
        menuTab();
        tapExact(t("ui.settings.3"));
        tapExact(t("v311.set.print"));
        tapButton("80mm");
        assertEquals(80, BtPrint.paperMm(a.db));
        tapExact(t("ip.title"));
        assertTrue(PrintCfg.companyName(a));
        // The switch sits beside the Company name label in the same row, so the row's children are
        // searched and each compound button there is tapped, turning the option from on to off.
        android.view.ViewGroup row = (android.view.ViewGroup) exact(t("ip.company.name"), false).getParent();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof android.widget.CompoundButton) tap(row.getChildAt(i));
        assertFalse(PrintCfg.companyName(a));
    }
}
