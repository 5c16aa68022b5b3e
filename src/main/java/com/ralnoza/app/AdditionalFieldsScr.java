/*
 * Builds the additional fields page. It starts with definitions for firm-document fields, then an
 * input box for the firm's own values with a Save button. A link to the custom field settings
 * screen follows, then definition sections for party and item fields. Firm values are stored under
 * entity "firm" with id 0, the same key used to load the capture box.
 */
package com.ralnoza.app;

import static com.ralnoza.app.Ui.*;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Additional Fields settings: firm-document fields, a link to custom field settings, and party/item field sections. */
class AdditionalFieldsScr {
  public static View create(final MainActivity a) {
    final SkyDb db = a.db;
    LinearLayout root = page(a);
    root.addView(text(a, Str.t("v3121.fields.title"), 20, BLUE, true));

    // Firm-document fields — rendered inline right below the heading
    ExtraFields.defSection(a, root, "v3121.fields.firm", "firm", 2);
    final ExtraFields.Holder firmH = ExtraFields.captureBox(a, "firm", "firm", 0);
    // The Save button is added only when the capture box produced a view. With no view, the page
    // has no firm value inputs.
    if (firmH.view != null) { root.addView(firmH.view);
      Button fsave = bigButton(a, Str.t("ui.save.4"), BLUE);
      fsave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { safe(a, new Runnable() { public void run() {
        for (int i = 0; i < firmH.defIds.size(); i++) {
          // For each index, the value comes from dates or texts depending on isDate at that index.
          // The holder's lists must therefore stay aligned with defIds.
          String val = firmH.isDate.get(i) ? firmH.dates.get(i).getIso() : firmH.texts.get(i).getText().toString();
          // Each field is saved on its own call, keyed by its definition id under firm record 0.
          ExtraFields.saveValue(db, "firm", "firm", 0, firmH.defIds.get(i), val);
        }
        toast(a, Str.t("toast.saved.3"));
      }}); }});
      root.addView(fsave);
    }

    root.addView(sectionBand(a, Str.t("ui.extra.fields")));
    root.addView(SettingsScr.bandChevron(a, Str.t("ui.custom.extra.fields"), new MainActivity.SF() { public View create(MainActivity act) { return CustomFieldsSettingsScr.create(act); } }));

    // Party fields — add/edit right here
    ExtraFields.defSection(a, root, "v3121.fields.party", "party", 0);
    // Item custom fields — also here
    ExtraFields.defSection(a, root, "v3121.fields.item.custom", "item", 0);

    return scroll(a, root);
  }
}
