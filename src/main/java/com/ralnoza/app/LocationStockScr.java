/*
 * Builds the stock page for one location: a transfer button, then one card per active product and
 * per active raw material whose quantity at that location is not zero, then a back button, all
 * inside a scroll view. Quantities come from db.locationQty with kind "prod" or "mat". Each card
 * also shows the total across all locations for comparison.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Current finished-goods & raw-material stock held at a single location. */
class LocationStockScr {

    public static View create(final MainActivity activity, long locationId) {
        activity.setHelpKey("locationstock");
        SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.pageTitle(activity, Str.t("ui.stock.3") + db.locationName(locationId)));
        page.addView(Ui.small(activity, Str.t("ui.this.is.this.location.s")));

        Button make = Ui.bigButton(activity, Str.t("ui.make.a.transfer"), Ui.ORANGE);
        make.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The transfer form is opened with 0L, not with locationId, so this location is not
            // passed to it.
            activity.push(new MainActivity.SF() { public View create(MainActivity a) { return TransferFormScr.create(a, 0L); } });
        }});
        page.addView(make);

        // Either loop sets this when it draws a card, so the empty-state label at the end appears
        // only if both sections drew none.
        boolean anything = false;
        page.addView(Ui.sectionHeader(activity, Str.t("ui.finished.goods.products")));
        for (final SkyDb.Row prodRow : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) {
            double qty = db.locationQty("prod", prodRow.id, locationId);
            // Values within 1e-9 of zero count as empty, so float residue such as 1e-12 hides the
            // row. A negative balance such as -3 is still shown, in red.
            if (Math.abs(qty) <= 0.000000001) continue;
            anything = true;
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout head = Ui.row(activity);
            head.addView(Ui.text(activity, prodRow.s("nameUr"), 16, Ui.INK, true), Ui.lpW(1));
            head.addView(Ui.text(activity, Ui.num(qty), 17, qty < 0 ? Ui.RED : Ui.GREEN, true));
            card.addView(head);
            card.addView(Ui.small(activity, Str.t("ui.total.stock.all.locations") + Ui.num(db.productStock(prodRow.id))));
            page.addView(card);
        }

        page.addView(Ui.sectionHeader(activity, Str.t("document.raw.material")));
        for (final SkyDb.Row matRow : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
            // Raw materials are measured in kilograms, so the kg suffix is added here and to the
            // all-location total.
            double kg = db.locationQty("mat", matRow.id, locationId);
            if (Math.abs(kg) <= 0.000000001) continue;
            anything = true;
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout head = Ui.row(activity);
            head.addView(Ui.text(activity, matRow.s("name"), 16, Ui.INK, true), Ui.lpW(1));
            head.addView(Ui.text(activity, Ui.num(kg) + Str.t("ui.kg"), 17, kg < 0 ? Ui.RED : Ui.GREEN, true));
            card.addView(head);
            card.addView(Ui.small(activity, Str.t("ui.total.remaining.all.locations") + Ui.num(db.materialRemainingKg(matRow.id)) + Str.t("ui.kg")));
            page.addView(card);
        }
        if (!anything) page.addView(Ui.label(activity, Str.t("ui.no.stock.at.this.location")));

        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); } });
        page.addView(back);
        return Ui.scroll(activity, page);
    }
}
