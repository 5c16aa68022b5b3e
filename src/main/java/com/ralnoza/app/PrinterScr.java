/*
 * Builds the screen for choosing a paired Bluetooth thermal printer. Without connect permission it
 * offers only a button that requests it. With permission it lists paired devices, and tapping one
 * saves its address and name as settings and returns to the previous screen. Refresh, test-print
 * and back buttons follow in either case, and the page is wrapped in a scroll view.
 */
package com.ralnoza.app;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Thermal Bluetooth printer selection and test print.
 */
public class PrinterScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("printer");
        final SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.pageTitle(activity, Str.t("ui.select.thermal.printer")));

        // The saved address decides both the header line and which device button gets the selected
        // marker below.
        String sel = BtPrint.printerAddress(db);
        String selLabel = sel.isEmpty() ? Str.t("ui.no.printer.selected.yet.tap")
                : (Str.t("ui.current.printer") + BtPrint.printerName(db) + " (" + sel + ")");
        page.addView(Ui.small(activity, selLabel));

        if (!BtPrint.hasConnectPermission(activity)) {
            page.addView(Ui.label(activity,
                    Str.t("ui.bluetooth.permission.is.required.so")));
            Button grant = Ui.bigButton(activity, Str.t("ui.grant.bluetooth.permission"), Ui.BLUE);
            grant.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    BtPrint.requestConnectPermission(activity);
                    // Nothing here rebuilds the page once permission is granted, so the toast
                    // points the user to Refresh, which calls activity.refresh().
                    Ui.toast(activity, Str.t("toast.after.granting.permission.press.refresh"));
                }
            });
            page.addView(grant);
        } else {
            List<BluetoothDevice> list = BtPrint.paired(activity);
            if (list.isEmpty()) {
                page.addView(Ui.label(activity,
                        Str.t("ui.no.paired.bluetooth.device.found")));
            }
            for (final BluetoothDevice d : list) {
                String n2;
                // Reading the device name can throw or return null. Both cases give an empty name,
                // and the button then shows the hardware address instead.
                try { n2 = d.getName() == null ? "" : d.getName(); } catch (Exception e) { n2 = ""; }
                final String name = n2;
                String label = (name.isEmpty() ? d.getAddress() : name)
                        + (d.getAddress().equals(sel) ? Str.t("ui.selected") : "");
                Button b = Ui.bigButton(activity, label, Ui.GREY);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Saved under the plain keys "printerAddress" and "printerName", without
                        // the "ip." prefix that PrintCfg uses. The name is the possibly empty
                        // string captured above.
                        db.setSetting("printerAddress", d.getAddress());
                        db.setSetting("printerName", name);
                        Ui.toast(activity, Str.t("toast.printer.saved") + (name.isEmpty() ? d.getAddress() : name));
                        activity.back();
                    }
                });
                page.addView(b);
            }
        }

        Button refresh = Ui.bigButton(activity, Str.t("ui.refresh.list"), Ui.BLUE);
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.refresh(); }
        });
        page.addView(refresh);

        // Shown in both branches, so it can be tapped before permission is granted or any printer
        // is saved.
        Button test = Ui.bigButton(activity, Str.t("ui.test.print"), Ui.GREEN);
        test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { EscPosDocs.printTest(activity); }
        });
        page.addView(test);

        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.back(); }
        });
        page.addView(back);

        return Ui.scroll(activity, page);
    }
}
