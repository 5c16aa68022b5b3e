/*
 * Builds the form that creates or edits one row of the accounts table. A zero id gives an empty
 * form, while a positive id preloads code, name and type from the stored row. The chosen type
 * lives in a one-element array: the dialog listener writes it and the save listener reads it.
 * Saving requires a name, writes the row, invalidates Journal's account cache and goes back.
 */
package com.ralnoza.app;

import static com.ralnoza.app.Ui.*;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Account Form screen. */
class AccountFormScr {
  public static View create(final MainActivity a, long accountId) {
    a.setHelpKey("accountform");
    final SkyDb db = a.db;
    // The write check runs before any view is built or query made, so a user who fails it gets
    // only the restricted view.
    if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("document.account"));
    LinearLayout root = page(a);
    root.addView(pageTitle(a, Str.t(accountId == 0 ? "ui.new.account" : "ui.edit.account")));
    // Zero means new. Any other id counts as an edit for the title and for saving, but only a
    // positive id loads the stored row.
    final long editId = accountId;
    final EditText code = input(a, Str.t("ui.code.e.g.6100"), false), name = input(a, Str.t("ui.account.name"), false);
    // types holds the stored values and typesUr the labels at the same indexes, so one index in
    // typeSel selects both.
    final String[] types = {"asset","liability","equity","income","expense"}, typesUr = {Str.t("ui.asset"),Str.t("ui.liability"),Str.t("ui.equity"),Str.t("ui.income"),Str.t("document.expense")};
    // Index 4 is "expense", which matches the button's initial text.
    final int[] typeSel = {4};
    final Button typeBtn = bigButton(a, Str.t("ui.type.expense"), ORANGE);
    typeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      new AlertDialog.Builder(a).setTitle(Str.t("ui.account.type")).setItems(typesUr, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, int w) { typeSel[0] = w; typeBtn.setText(Str.t("ui.type.2") + typesUr[w]); }}).show(); }});
    if (editId > 0) {
      SkyDb.Row ea = db.one("SELECT * FROM accounts WHERE id=?", String.valueOf(editId));
      // If the row is missing, or its type matches none of the five values, the type stays
      // expense, and saving will write "expense".
      if (ea != null) { code.setText(ea.s("code")); name.setText(ea.s("name")); for (int z=0;z<5;z++) if (types[z].equals(ea.s("type"))) { typeSel[0]=z; typeBtn.setText(Str.t("ui.type.2") + typesUr[z]); } }
    }
    root.addView(label(a, Str.t("ui.code.2"))); root.addView(code);
    root.addView(label(a, Str.t("ui.name"))); root.addView(name);
    root.addView(typeBtn);
    Button btn = bigButton(a, Str.t("ui.save.4"), BLUE);
    btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
      safe(a, new Runnable() { public void run() {
        String nm = name.getText().toString().trim();
        if (nm.isEmpty()) { toast(a, Str.t("toast.write.the.account.name")); return; }
        ContentValues cv = new ContentValues();
        cv.put("code", code.getText().toString().trim()); cv.put("name", nm); cv.put("type", types[typeSel[0]]);
        // These flags are written on update as well as insert, so editing an account sets isSystem
        // to 0 and isActive to 1.
        cv.put("isSystem", 0); cv.put("isActive", 1);
        // sortOrder and createdAt are set only on insert, so an edit keeps the stored values.
        if (editId == 0) { cv.put("sortOrder", 90); cv.put("createdAt", SkyDb.nowIso()); db.insert("accounts", cv); }
        else db.update("accounts", cv, editId);
        Journal.invalidateAcctCache();
        toast(a, Str.t("ui.account.saved")); a.back();
      }});
    }});
    root.addView(btn);
    AccountingScr.back(a, root);
    return scroll(a, root);
  }
}
