/*
 * Builds the "Special Systems" hub as a title followed by one menu row per module whose part is
 * on, checked once when the page is built. The contractor row also requires Roles.can(a, 17). Each
 * row holds a MainActivity.SF factory that builds its hub screen from the activity it is handed.
 * With no part on, the page shows only the title.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

/**
 * "Special Systems" hub: one menu row per enabled special module.
 */
class SpecialScr {

    public static View create(MainActivity a) {
        a.setHelpKey("special");
        LinearLayout c = Ui.page(a);

        c.addView(Ui.pageTitle(a, Str.t("vf.special.systems")));

        // Each row shows only when its module part is enabled.
        if (Parts.on(a, "contractor") && Roles.can(a, 17)) {
            c.addView(Ui.menuRow(a, Str.t("cp.title"), Str.t("cp.hub.sub"),
                new MainActivity.SF() { @Override public View create(MainActivity act) { return ContractorScr.create(act); }}));
        }
        if (Parts.on(a, "mosque")) {
            c.addView(Ui.menuRow(a, Str.t("mm.title"), Str.t("mm.menu.sub"),
                new MainActivity.SF() { @Override public View create(MainActivity act) { return MmHubScr.create(act); }}));
        }
        if (Parts.on(a, "school")) {
            c.addView(Ui.menuRow(a, Str.t("sc.title"), Str.t("sc.menu.sub"),
                new MainActivity.SF() { @Override public View create(MainActivity act) { return ScHubScr.create(act); }}));
        }
        if (Parts.on(a, "tile")) {
            c.addView(Ui.menuRow(a, Str.t("tl.title"), Str.t("tl.menu.sub"),
                new MainActivity.SF() { @Override public View create(MainActivity act) { return TlScr.create(act); }}));
        }
        if (Parts.on(a, "hospital")) {
            c.addView(Ui.menuRow(a, Str.t("hs.title"), Str.t("hs.menu.sub"),
                new MainActivity.SF() { @Override public View create(MainActivity act) { return HsHubScr.create(act); }}));
        }
        if (Parts.on(a, "clinic")) {
            c.addView(Ui.menuRow(a, Str.t("cl.clinic"), Str.t("cl.menu.sub"),
                new MainActivity.SF() { @Override public View create(MainActivity act) { return ClHubScr.create(act); }}));
        }

        // Returns the column wrapped by Ui.scroll, whatever number of rows was added.
        return Ui.scroll(a, c);
    }
}
