/*
 * Builds the item settings page as one scrolling column of switches and rows that open other
 * screens. Each switch saves its setting to Profile at the moment it changes.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

class SettingsItemScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("settings-item");
        LinearLayout page = Ui.page(a);
        // Item settings band
        page.addView(Ui.sectionBand(a, Str.t("v3121.set.item.settings")));
        // The checkbox text is empty because the label is supplied by the settingRow it sits in.
        android.widget.CheckBox stockMaintC = new android.widget.CheckBox(a); stockMaintC.setText(""); stockMaintC.setChecked(Profile.stockMaintenance(a));
        // The key "stockMaintenance" is written with setBool, and SkyDb.STOCK_OFF is set to the
        // opposite value. Checking the box therefore turns STOCK_OFF off, and unchecking it turns
        // STOCK_OFF on.
        stockMaintC.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(android.widget.CompoundButton b, boolean c) { Profile.setBool(a, "stockMaintenance", c); SkyDb.STOCK_OFF = !c; } });
        page.addView(Ui.settingRow(a, Str.t("ui.stock.maintenance.off.service.mode"), stockMaintC));
        android.widget.CheckBox mfC = new android.widget.CheckBox(a); mfC.setText(""); mfC.setChecked(Profile.manufacturingEnabled(a));
        // This is the same manufacturing flag as on the general settings page. Here it is saved
        // with no toast and no refresh.
        mfC.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(android.widget.CompoundButton b, boolean c) { Profile.setManufacturingEnabled(a, c); } });
        page.addView(Ui.settingRow(a, Str.t("ui.show.the.manufacturing.production.section"), mfC));
        page.addView(SettingsScr.bandToggle(a, Str.t("ui.item.wise.discount"), "itemWiseDiscount", true));
        page.addView(SettingsScr.bandToggle(a, Str.t("ui.update.sale.price.from.bill"), "updateSalePrice", false));
        // The scan-barcode row and the my-products row both open ItemsScr.
        page.addView(SettingsScr.bandChevron(a, Str.t("ui.scan.barcode"), new MainActivity.SF() { public View create(MainActivity aa) { return ItemsScr.create(aa); } }));
        page.addView(SettingsScr.bandChevron(a, Str.t("unit.settings"), new MainActivity.SF() { public View create(MainActivity aa) { return com.ralnoza.app.UnitUi.UnitSettingsScr.create(aa); } }));
        page.addView(SettingsScr.bandChevron(a, Str.t("ui.my.products"), new MainActivity.SF() { public View create(MainActivity aa) { return ItemsScr.create(aa); } }));
        page.addView(SettingsScr.bandChevron(a, Str.t("ui.custom.extra.fields"), new MainActivity.SF() { public View create(MainActivity aa) { return CustomFieldsSettingsScr.create(aa); } }));
        page.addView(SettingsScr.bandChevron(a, Str.t("v3121.fields.title"), new MainActivity.SF() { public View create(MainActivity aa) { return AdditionalFieldsScr.create(aa); } }));
        return Ui.scroll(a, page);
    }
}
