/*
 * Shows the branding mode resolved by BrandingRuntime.current and offers keep and remove buttons.
 * Each button writes the two Profile branding preferences and calls refresh so the screen is built
 * again with the mode re-resolved. Remove is greyed and disabled when canRemove is false, and its
 * handler checks the permission again when tapped.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** مدیریت برندینگ — نمایش حالت فعلی + نگه‌داشتن/حذف (فقط با مجوز) */
class BrandingScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("license");
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.pageTitle(activity, Str.t("ui.branding.ai.munshi")));

        // Resolved once while the page is built; the labels and button states below all come from
        // this snapshot.
        BrandingConfig.Resolved b = BrandingRuntime.current(activity);
        LinearLayout card = Ui.compactCard(activity);
        // Maps the four modes to labels; any other value falls through to the AI Munshi label.
        String mode = b.mode == BrandingConfig.TRIAL ? Str.t("ui.trial.mode.ai.munshi.branding")
                : b.mode == BrandingConfig.WHITE_LABEL ? Str.t("ui.white.label.mode.your.own")
                : b.mode == BrandingConfig.LEGACY_OFF ? Str.t("ui.branding.off.legacy.build")
                : Str.t("ui.ai.munshi.branding.mode");
        card.addView(Ui.text(activity, Str.t("ui.current.mode") + mode, 16, Ui.INK, true));
        card.addView(Ui.small(activity,
                Str.t("ui.this.one.central.setting.applies")));
        if (b.mode == BrandingConfig.TRIAL)
            card.addView(Ui.small(activity,
                    Str.t("ui.in.trial.powered.by.ai")));
        page.addView(card);

        Button keep = Ui.bigButton(activity, Str.t("ui.license.keep.branding"), Ui.BLUE);
        keep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enabling branding also leaves LEGACY_OFF. With enabled true and remove false,
                // BrandingConfig.resolve gives AI_MUNSHI, or TRIAL under enforcement in a trial
                // state.
                Profile.setBrandingEnabled(activity, true);
                Profile.setBrandingRemove(activity, false);
                Ui.toast(activity, Str.t("toast.ai.munshi.branding.kept.documents"));
                activity.refresh();
            }
        });
        page.addView(keep);

        Button remove = Ui.bigButton(activity, Str.t("ui.license.remove.branding"),
                b.canRemove ? Ui.RED : Ui.GREY);
        remove.setEnabled(b.canRemove);
        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Re-resolves at tap time instead of trusting b, so a license change since the
                // page was built is respected.
                if (!BrandingRuntime.canRemove(activity)) {
                    Ui.toast(activity, Str.t("toast.removing.branding.is.only.possible"));
                    return;
                }
                // Enabled must be true as well, because resolve ignores the remove preference
                // while branding is off and returns LEGACY_OFF.
                Profile.setBrandingEnabled(activity, true);
                Profile.setBrandingRemove(activity, true);
                Ui.toast(activity, Str.t("toast.white.label.active.now.documents"));
                activity.refresh();
            }
        });
        page.addView(remove);

        // The note appears only under enforcement. Without it, resolve always sets canRemove to
        // true, so this case cannot occur.
        if (!b.canRemove && LicenseManager.enforcementOn())
            page.addView(Ui.small(activity,
                    Str.t("ui.remove.is.disabled.because.the")));

        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.back(); }
        });
        page.addView(back);
        return Ui.scroll(activity, page);
    }
}
