/*
 * Shows three menu rows that push other screens. The first two both open ItemsScr, and the third
 * opens the cost heads settings screen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

class SettingsPartyItemsScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("settings-party");
        LinearLayout page = Ui.page(a);
        page.addView(Ui.menuRow(a, Str.t("ui.my.products"), Str.t("v311.open.items"), new MainActivity.SF() { public View create(MainActivity aa) { return ItemsScr.create(aa); } }));
        // The raw materials row opens the same items screen as the products row above it, with the
        // same subtitle.
        page.addView(Ui.menuRow(a, Str.t("ui.my.raw.materials"), Str.t("v311.open.items"), new MainActivity.SF() { public View create(MainActivity aa) { return ItemsScr.create(aa); } }));
        page.addView(Ui.menuRow(a, Str.t("ui.cost.heads.per.bag.rates"), Str.t("v311.costheads.sub"), new MainActivity.SF() { public View create(MainActivity aa) { return SettingsCostHeadsScr.create(aa); } }));

        return Ui.scroll(a, page);
    }
}
