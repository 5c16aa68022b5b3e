/*
 * Builds the payment-terms page and its add/edit dialog on top of the paymentTerms table. create
 * lists the active rows in sortOrder, each with buttons to make it the default, edit it, or delete
 * it when it is not the default. The default, edit and delete actions pass through a.guardEdit,
 * but the add button opens the dialog directly. termDialog inserts a row when termId is 0 and
 * updates that row otherwise. Every write ends with a.refresh() so the page is rebuilt from the
 * database.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Payment terms page: lists the active terms and opens the add/edit term dialog. */
class TermsScr {
    public static android.view.View create(final MainActivity a) {
        final SkyDb db = a.db;
        LinearLayout col = Ui.page(a);
        col.addView(Ui.text(a, Str.t("ui.payment.terms.3"), 20, Ui.BLUE, true));

        LinearLayout termsCard = Ui.compactCard(a);
        termsCard.addView(Ui.small(a, Str.t("ui.each.bill.purchase.picks.a")));
        termsCard.addView(SettingsScr.toggleRow(a, "paymentTerms", true, Str.t("ui.payment.terms.3")));
        col.addView(termsCard);
        // Only rows with isActive=1 are listed, so deleted terms stay in the table but no longer
        // appear here.
        for (final SkyDb.Row t : db.query("SELECT * FROM paymentTerms WHERE isActive=1 ORDER BY sortOrder")) {
            LinearLayout card = Ui.compactCard(a);
            LinearLayout row = Ui.row(a);
            // A star marks the default term; a row named Net 30 with days 30 and isDefault=1 shows
            // as "⭐ Net 30 — 30" followed by the translated days suffix.
            row.addView(Ui.text(a, (t.l("isDefault") == 1 ? "⭐ " : "") + t.s("name") + " — " + t.l("days") + Str.t("ui.days"), 16, Ui.INK, true), Ui.lpW(1));
            Button def = Ui.smallButton(a, Str.t("ui.default.3"), Ui.BLUE);
            def.setLayoutParams(Ui.wrapBtnLp(a));
            def.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { a.guardEdit(new Runnable() { public void run() {
                Ui.safe(a, new Runnable() { public void run() {
                    // Clearing isDefault on every row before setting it on this one leaves exactly
                    // one default; in the reverse order the new default would be cleared as well.
                    db.exec("UPDATE paymentTerms SET isDefault=0");
                    android.content.ContentValues v2 = new android.content.ContentValues(); v2.put("isDefault", 1); db.update("paymentTerms", v2, t.id);
                    a.refresh();
                }});
            }}); }});
            android.view.View termEdit = Ui.iconButton(a, 25, Ui.GREY, Str.t("ui.edit.2"), new android.view.View.OnClickListener() { public void onClick(android.view.View v) { a.guardEdit(new Runnable() { public void run() { termDialog(a, t.id, t.s("name"), (int) t.l("days")); } }); }});
            row.addView(def);
            row.addView(termEdit);
            // The current default gets no delete button, so this page cannot remove the default
            // term.
            if (t.l("isDefault") != 1) {
                android.view.View termDelete = Ui.iconButton(a, 26, Ui.RED, Str.t("ui.delete"), new android.view.View.OnClickListener() { public void onClick(android.view.View v) { a.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(a, Str.t("dialog.delete.this.term"), Str.t("dialog.this.term.will.be.removed"), new Ui.ConfirmCb() { public void onYes() {
                        // Deletion only sets isActive and isDefault to 0; the row and its id
                        // remain in the table.
                        android.content.ContentValues v2 = new android.content.ContentValues(); v2.put("isActive", 0); v2.put("isDefault", 0); db.update("paymentTerms", v2, t.id);
                        a.refresh();
                    }});
                }}); }});
                row.addView(termDelete);
            }
            card.addView(row);
            col.addView(card);
        }
        Button back2 = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back2.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { a.back(); } });
        col.addView(back2);
        Button fab = Ui.fab(a, Str.t("ui.add.new.term"), Ui.BLUE);
        // termId 0 with an empty name and 0 days tells termDialog to create a new term.
        fab.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v) { termDialog(a, 0, "", 0); } });
        return Ui.withFab(a, Ui.scroll(a, col), fab);
    }

    static void termDialog(final MainActivity a, final long termId, String curName, final int curDays) {
        LinearLayout col = Ui.col(a);
        col.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText name = Ui.input(a, Str.t("ui.term.name.e.g.net"), false);
        name.setText(curName);
        final EditText days = Ui.input(a, Str.t("ui.number.of.days"), true);
        // For a new term the days field stays blank, but an existing term shows its stored value
        // even when that value is 0.
        if (curDays > 0 || termId > 0) days.setText(String.valueOf(curDays));
        col.addView(Ui.label(a, Str.t("ui.name"))); col.addView(name);
        col.addView(Ui.label(a, Str.t("ui.days.3"))); col.addView(days);
        new AlertDialog.Builder(a).setTitle(Str.t(termId == 0 ? "ui.new.payment.term" : "ui.edit.term")).setView(col)
            .setPositiveButton(Str.t("ui.save.3"), new android.content.DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                Ui.safe(a, new Runnable() { public void run() {
                    String nm = name.getText().toString().trim();
                    // An empty name only shows a toast and returns; the dialog has already closed,
                    // so nothing is saved and the user must reopen it.
                    if (nm.isEmpty()) { Ui.toast(a, Str.t("ui.enter.a.name")); return; }
                    android.content.ContentValues v = new android.content.ContentValues();
                    // The result of Ui.parse, called with 0.0 alongside the text, is a double;
                    // casting it to int drops any fraction.
                    v.put("name", nm); v.put("days", (int) Ui.parse(days.getText().toString(), 0.0));
                    // New terms start active and non-default with sortOrder 99, which places them
                    // after any term with a lower sortOrder.
                    if (termId == 0) { v.put("isActive", 1); v.put("isDefault", 0); v.put("sortOrder", 99); a.db.insert("paymentTerms", v); }
                    else a.db.update("paymentTerms", v, termId);
                    a.refresh();
                }});
            }}).setNegativeButton(Str.t("ui.cancel"), null).show();
    }

}
