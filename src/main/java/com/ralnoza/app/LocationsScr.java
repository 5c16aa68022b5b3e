/*
 * Lists every location, default first, with a count of its non-zero stock lines and its summed
 * finished-goods and raw-material quantities. Each location has buttons to view its stock, rename
 * it or flip its active flag. Adding and renaming share locationDialog, which writes to the
 * locations table and then calls activity.refresh. Per-location figures come from db.locationQty
 * for each active product and material.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

public class LocationsScr {
    /** Stock-by-location overview + location management. */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("locations");
        SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.pageTitle(activity, Str.t("ui.stock.by.location")));

        Button transfer = Ui.bigButton(activity, Str.t("ui.stock.transfer.2"), Ui.ORANGE);
        transfer.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            activity.push(new MainActivity.SF() { public View create(MainActivity a) { return TransfersScr.create(a); } });
        }});
        page.addView(transfer);
        Button addLoc = Ui.bigButton(activity, Str.t("ui.add.new.location"), Ui.GREEN);
        addLoc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { locationDialog(activity, null); } });
        page.addView(addLoc);

        // This value is used only after the loop, to decide whether to show the no-location hint.
        long defaultId = db.defaultLocationId();
        // Products and materials are fetched once and reused for every location, so each location
        // makes one locationQty call per active item.
        List<SkyDb.Row> products = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
        List<SkyDb.Row> materials = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");

        // isDefault DESC puts the default location first, and sortOrder then id order the rest.
        for (final SkyDb.Row loc : db.query("SELECT * FROM locations ORDER BY isDefault DESC, sortOrder, id")) {
            double prodSum = 0, matSum = 0; int items = 0;
            for (final SkyDb.Row p : products) {
                double qty = db.locationQty("prod", p.id, loc.id);
                // This uses the same 1e-9 zero test as the per-location stock page. Signed values
                // are summed, so quantities 5 and -2 give items 2 and prodSum 3.
                if (Math.abs(qty) > 0.000000001) { items++; prodSum += qty; }
            }
            for (final SkyDb.Row m : materials) {
                double kg = db.locationQty("mat", m.id, loc.id);
                if (Math.abs(kg) > 0.000000001) { items++; matSum += kg; }
            }
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout row = Ui.row(activity);
            LinearLayout col = Ui.col(activity);
            // The name gets the default and inactive markers from this row's flags.
            col.addView(Ui.text(activity, loc.s("name") + (loc.l("isDefault") == 1 ? Str.t("ui.default") : "") + (loc.l("isActive") == 0 ? Str.t("ui.inactive") : ""), 17, Ui.INK, true));
            col.addView(Ui.small(activity, items + Str.t("ui.items.finished.goods") + Ui.num(prodSum) + Str.t("ui.raw.material") + Ui.num(matSum) + Str.t("ui.kg")));
            row.addView(col, Ui.lpW(1));
            card.addView(row);

            LinearLayout acts = Ui.row(activity);
            Button view = Ui.smallButton(activity, Str.t("ui.view.stock"), Ui.BLUE);
            view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                activity.push(new MainActivity.SF() { public View create(MainActivity a) { return LocationStockScr.create(a, loc.id); } });
            }});
            acts.addView(view, Ui.chipLp(activity, true));
            Button rename = Ui.smallButton(activity, Str.t("ui.rename"), Ui.GREY);
            rename.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { locationDialog(activity, loc); } });
            acts.addView(rename, Ui.chipLp(activity, false));
            // The default location gets no toggle button, so it cannot be deactivated from this
            // screen.
            if (loc.l("isDefault") != 1) {
                Button toggle = Ui.smallButton(activity, Str.t(loc.l("isActive") == 1 ? "ui.deactivate" : "ui.activate"),
                        loc.l("isActive") == 1 ? Ui.RED : Ui.GREEN);
                toggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    Ui.safe(activity, new Runnable() { public void run() {
                        // loc holds the flags as read when the page was built, so both the new
                        // value and the toast come from the old state: isActive 1 writes 0 and
                        // shows the deactivated message.
                        ContentValues cv = new ContentValues(); cv.put("isActive", loc.l("isActive") == 1 ? 0 : 1);
                        db.update("locations", cv, loc.id);
                        Ui.toast(activity, Str.t(loc.l("isActive") == 1 ? "toast.location.deactivated.its.stock.will" : "toast.location.activated"));
                        // Without a rebuild, loc would keep the old flag and a second tap would
                        // write the same value again.
                        activity.refresh();
                    }});
                }});
                acts.addView(toggle, Ui.chipLp(activity, false));
            }
            card.addView(acts);
            page.addView(card);
        }

        // A defaultId of 0 adds the no-location-yet hint below the list.
        if (defaultId == 0) page.addView(Ui.small(activity, Str.t("ui.no.location.yet.add.one")));

        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); } });
        page.addView(back);
        return Ui.scroll(activity, page);
    }

    /**
     * Shows one name dialog for both adding (row null) and renaming (row given). row also picks
     * the title and decides whether the field is prefilled.
     */
    static void locationDialog(final MainActivity activity, final SkyDb.Row row) {
        final SkyDb db = activity.db;
        LinearLayout box = Ui.col(activity);
        box.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 8), Ui.dp(activity, 16), 0);
        final EditText nm = Ui.input(activity, Str.t("ui.location.name.e.g.factory"), false);
        if (row != null) nm.setText(row.s("name"));
        box.addView(Ui.label(activity, Str.t("ui.location.name"))); box.addView(nm);

        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(Str.t(row == null ? "ui.new.location" : "ui.rename.location"))
                .setView(box)
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    Ui.safe(activity, new Runnable() { public void run() {
                        String name = nm.getText().toString().trim();
                        // A blank name only shows a toast. The standard dialog button has already
                        // closed the dialog, so the user must open it again.
                        if (name.isEmpty()) { Ui.toast(activity, Str.t("toast.a.name.is.required.2")); return; }
                        ContentValues cv = new ContentValues(); cv.put("name", name);
                        // A rename writes only the name column, leaving the flags and sortOrder
                        // unchanged.
                        if (row == null) {
                            cv.put("isDefault", 0); cv.put("isActive", 1);
                            // A new location goes after the last one: with max sortOrder 3 this
                            // stores 4, and with no rows COALESCE gives 0, so the first gets 1.
                            cv.put("sortOrder", (int) db.sum("SELECT COALESCE(MAX(sortOrder),0) FROM locations") + 1);
                            cv.put("createdAt", SkyDb.nowIso());
                            db.insert("locations", cv);
                            Ui.toast(activity, Str.t("toast.location.added"));
                        } else { db.update("locations", cv, row.id); Ui.toast(activity, Str.t("toast.name.changed")); }
                        activity.refresh();
                    }});
                }})
                .setNegativeButton(Str.t("ui.cancel"), null)
                .create();
        dlg.show();
    }
}
