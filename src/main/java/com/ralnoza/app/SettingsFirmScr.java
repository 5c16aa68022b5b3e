/*
 * Builds the Firm & Licence settings page as four rows: firm profile, firm switch, licence and
 * branding. Each row is given a MainActivity.SF factory for its target screen. The firm label and
 * licence status line are computed once while the page is built, so they change only when the page
 * is rebuilt.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

/** Settings › Firm & Licence: the firm profile (switch / new firm / log out), licence and branding. */
class SettingsFirmScr {

    public static View create(final MainActivity main) {
        main.setHelpKey("settings-firm");
        LinearLayout c = Ui.page(main);
        c.addView(Ui.pageTitle(main, Str.t("v311.set.firm")));
        // Firms.label supplies the current firm's name for the summary text.
        c.addView(Ui.setRow(main, Str.t("ui.firm.profile"), Str.t("ui.current.firm") + Firms.label(main),
                new MainActivity.SF() { public View create(MainActivity a) { return FirmProfileScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("ui.switch.firm"), Str.t("ui.each.firm.s.ledger.is"),
                new MainActivity.SF() { public View create(MainActivity a) { return FirmPickScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("ui.license.ai.munshi"), LicenseManager.statusLineUr(main),
                new MainActivity.SF() { public View create(MainActivity a) { return LicenseScr.create(a); } }));
        c.addView(Ui.setRow(main, Str.t("ui.branding"), Str.t("ui.keep.or.on.white.label"),
                new MainActivity.SF() { public View create(MainActivity a) { return BrandingScr.create(a); } }));
        return Ui.scroll(main, c);
    }
}
