/*
 * Builds a scrollable form that either creates a new worker (editId 0) or edits an existing
 * labourAccounts row. Write access is checked before any UI is built. In edit mode the fields are
 * prefilled from the stored row. A phone-book pick can fill the name and phone fields. Saving
 * requires a name, writes the one rate to both rate columns, then inserts or updates the row and
 * navigates back.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Add/edit worker form.
 */
class LabourFormScr {

  /**
   * An editId of 0 selects the "new worker" title and the insert path on save; a positive editId
   * loads that row to prefill the fields.
   */
  public static View create(final MainActivity activity, final long editId) {
    activity.setHelpKey("labour");
    final SkyDb db = activity.db;
    // When the write check fails, a restricted view is returned in place of the form, so nothing
    // below runs.
    if (!LicenseGuard.checkWrite(activity)) return LicenseGuard.restrictedView(activity, Str.t("document.labour.account"));
    final LinearLayout p = Ui.page(activity);

    p.addView(Ui.pageTitle(activity, Str.t(editId == 0L ? "ui.new.worker" : "ui.edit.worker")));
    final EditText name = Ui.input(activity, Str.t("ui.name"), false);
    final EditText phone = Ui.input(activity, Str.t("ui.phone.number"), false);
    final EditText rate = Ui.input(activity, Str.t("ui.rate.per.item.rupees"), true);

    if (editId > 0L) {
      final SkyDb.Row w = db.one("SELECT * FROM labourAccounts WHERE id=?", String.valueOf(editId));
      if (w != null) {
        name.setText(w.s("name"));
        phone.setText(w.s("phone"));
        // Uses the effective rate, so a legacy row that only has ratePerBag set still shows its
        // rate here.
        rate.setText(Ui.num(LabourScr.effWorkerRate(w)));
      }
    }

    final Button contactBtn = Ui.bigButton(activity, Str.t("ui.pick.from.phone.book"), Ui.ORANGE);
    contactBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        activity.pickContact(new MainActivity.ContactCb() {
          @Override public void onContact(String n, String ph) {
            // An empty name or number from the picker leaves whatever the user already typed in
            // that field.
            if (!n.isEmpty())  name.setText(n);
            if (!ph.isEmpty()) phone.setText(ph);
          }
        });
      }
    });
    p.addView(contactBtn);

    p.addView(Ui.label(activity, Str.t("ui.name"))); p.addView(name);
    p.addView(Ui.label(activity, Str.t("ui.phone.number"))); p.addView(phone);
    p.addView(Ui.label(activity, Str.t("ui.rate.per.item"))); p.addView(rate);

    final Button saveBtn = Ui.bigButton(activity, Str.t("ui.save.4"), Ui.BLUE);
    saveBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // If SaveGuard.begin refuses the click, the handler returns before any validation or
        // database write.
        if (!SaveGuard.begin(v)) return;
        Ui.safe(activity, new Runnable() { public void run() {
          if (name.getText().toString().trim().isEmpty()) { Ui.toast(activity, Str.t("toast.a.name.is.required")); return; }
          ContentValues cv = new ContentValues();
          cv.put("name",         name.getText().toString().trim());
          cv.put("phone",        phone.getText().toString().trim());
          // A blank or unparsable rate is saved as 0.0 rather than rejected.
          double r = Ui.parse(rate.getText().toString(), 0.0);
          cv.put("ratePerItem", r);
          // The same value goes into the legacy column too, so entering 12 stores 12 in both
          // ratePerItem and ratePerBag.
          cv.put("ratePerBag",  r);
          cv.put("note", "");
          // createdAt is set only on insert, so editing a worker keeps its original creation time.
          if (editId == 0L) { cv.put("createdAt", SkyDb.nowIso()); db.insert("labourAccounts", cv); }
          else               { db.update("labourAccounts", cv, editId); }
          Ui.toast(activity, Str.t("toast.saved.3"));
          activity.back();
        }});
      }
    });
    p.addView(saveBtn);

    final Button backBtn = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { activity.back(); }
    });
    p.addView(backBtn);

    return Ui.scroll(activity, p);
  }
}
