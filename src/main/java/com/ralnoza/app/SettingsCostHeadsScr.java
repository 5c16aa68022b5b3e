/*
 * Shows every production cost head with its per-bag rate, lets the user flip a head's active flag,
 * and opens a dialog to edit an existing head or add a new one. create calls ensureLegacy before
 * querying, so missing legacy-keyed rows are inserted first. It then renders one card per row.
 * Each toggle or dialog save writes through the activity's SkyDb and then calls refresh, which
 * rebuilds this page from the table. New heads, legacy or user-made, take a sortOrder one past the
 * current maximum.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Production cost heads (table productionCostHeads) and their per-bag rates. Heads are
 *  deactivated, never deleted, and a head's legacyKey is never changed. */
class SettingsCostHeadsScr {

    /** The legacy heads the code reads by key (Backup names; delivery is hidden in production). */
    static final String[][] LEGACY = {
            {"pack", "پیکنگ"}, {"labour", "مزدوری"}, {"elec", "بجلی"}, {"other", "دیگر خرچ"}, {"delivery", "ڈیلیوری"}};

    public static View create(final MainActivity a) {
        a.setHelpKey("settings-costheads");
        final SkyDb db = a.db;
        // Runs on every open, before the list query, so a fresh database already shows the legacy
        // heads on the first visit.
        ensureLegacy(db);
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.cost.heads.per.bag.rates")));
        page.addView(Ui.small(a, Str.t("v311.costheads.sub")));
        // Rows with equal sortOrder fall back to insertion id, so ordering stays stable.
        for (final SkyDb.Row h : db.query("SELECT * FROM productionCostHeads ORDER BY sortOrder, id")) {
            LinearLayout card = Ui.compactCard(a);
            // Inactive heads stay in the list; only a suffix on the name marks them.
            card.addView(Ui.text(a, h.s("name") + (h.l("isActive") == 0 ? Str.t("ui.inactive") : ""), 17, Ui.INK, true));
            card.addView(Ui.small(a, Str.t("ui.rate.per.bag") + " " + Ui.CUR + " " + Ui.money(h.d("perBagRate"))));
            LinearLayout acts = Ui.row(a);
            Button edit = Ui.smallButton(a, Str.t("ui.edit"), Ui.GREY);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { headDialog(a, h); } });
            acts.addView(edit, Ui.chipLp(a, true));
            // The label and colour both follow the current flag: active shows a red deactivate
            // button, inactive a green activate button.
            Button toggle = Ui.smallButton(a, Str.t(h.l("isActive") == 1 ? "ui.deactivate" : "ui.activate"),
                    h.l("isActive") == 1 ? Ui.RED : Ui.GREEN);
            toggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.safe(a, new Runnable() { public void run() {
                    // The new value comes from the row captured when the page was built; the
                    // refresh below rebuilds the cards so the next tap reads the updated flag
                    // instead of writing the same value again.
                    ContentValues cv = new ContentValues(); cv.put("isActive", h.l("isActive") == 1 ? 0 : 1);
                    db.update("productionCostHeads", cv, h.id);
                    a.refresh();
                } });
            } });
            acts.addView(toggle, Ui.chipLp(a, false));
            card.addView(acts);
            page.addView(card);
        }
        Button add = Ui.bigButton(a, Str.t("ui.add.your.own.new.cost"), Ui.GREEN);
        // A null row puts headDialog in add mode.
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { headDialog(a, null); } });
        page.addView(add);
        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
        page.addView(back);
        return Ui.scroll(a, page);
    }

    /** Nothing else seeds the table: adds each legacy head that is missing. */
    static void ensureLegacy(SkyDb db) {
        for (String[] l : LEGACY) {
            // Only legacyKey is matched, so a legacy head the user has renamed is not inserted
            // twice.
            if (db.one("SELECT id FROM productionCostHeads WHERE legacyKey=?", l[0]) != null) continue;
            ContentValues cv = new ContentValues();
            // A new legacy head starts at rate 0 until the user edits it.
            cv.put("name", l[1]); cv.put("legacyKey", l[0]); cv.put("isPerBag", 1); cv.put("perBagRate", 0d);
            // COALESCE turns an empty table into 0, and MAX is re-read on each pass, so a first
            // run on an empty table gives pack 1, labour 2, elec 3, other 4, delivery 5.
            cv.put("sortOrder", (int) db.sum("SELECT COALESCE(MAX(sortOrder),0) FROM productionCostHeads") + 1);
            cv.put("isActive", 1); cv.put("createdAt", SkyDb.nowIso());
            db.insert("productionCostHeads", cv);
        }
    }

    /** With a null row this adds a head (legacyKey ""); otherwise it edits name and rate only. */
    static void headDialog(final MainActivity a, final SkyDb.Row row) {
        final SkyDb db = a.db;
        LinearLayout box = Ui.col(a);
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText nm = Ui.input(a, Str.t("ui.name"), false);
        final EditText rate = Ui.input(a, Str.t("ui.rate.per.bag"), true);
        // Edit mode pre-fills both inputs; add mode leaves them blank.
        if (row != null) { nm.setText(row.s("name")); rate.setText(Ui.num(row.d("perBagRate"))); }
        box.addView(Ui.label(a, Str.t("ui.name"))); box.addView(nm);
        box.addView(Ui.label(a, Str.t("ui.rate.per.bag"))); box.addView(rate);
        new AlertDialog.Builder(a).setTitle(row == null ? Str.t("ui.add.your.own.new.cost") : row.s("name")).setView(box)
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    Ui.safe(a, new Runnable() { public void run() {
                        String name = nm.getText().toString().trim();
                        // A blank name shows a toast and writes nothing; the dialog has already
                        // closed, so the user reopens it to try again.
                        if (name.isEmpty()) { Ui.toast(a, Str.t("toast.a.name.is.required.2")); return; }
                        ContentValues cv = new ContentValues();
                        // The rate is parsed with 0 as Ui.parse's fallback.
                        cv.put("name", name); cv.put("perBagRate", Ui.parse(rate.getText().toString(), 0));
                        // Only an insert sets legacyKey, isPerBag, isActive, sortOrder and
                        // createdAt; the update writes name and rate alone and leaves those
                        // columns as they are.
                        if (row == null) {
                            cv.put("legacyKey", ""); cv.put("isPerBag", 1); cv.put("isActive", 1);
                            // Same numbering as ensureLegacy: with a current maximum of 5, the new
                            // head gets 6.
                            cv.put("sortOrder", (int) db.sum("SELECT COALESCE(MAX(sortOrder),0) FROM productionCostHeads") + 1);
                            cv.put("createdAt", SkyDb.nowIso());
                            db.insert("productionCostHeads", cv);
                        } else db.update("productionCostHeads", cv, row.id);
                        a.refresh();
                    } });
                } })
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }
}
