package com.ralnoza.app;

import android.content.Context;

/** Resolves the live {@link BrandingConfig.Resolved} from the license snapshot and profile. */
public final class BrandingRuntime {
    private BrandingRuntime() { }

    /** Resolved branding from the current license snapshot + profile preferences. */
    public static BrandingConfig.Resolved current(Context ctx) {
        LicenseManager.Snapshot snap = LicenseManager.snapshot(ctx);
        // With no entitlement the mode is TRIAL and removal is not allowed, so under enforcement
        // trial branding is forced.
        int mode = snap.entitlement != null ? snap.entitlement.brandingMode : BrandingConfig.TRIAL;
        boolean wl = snap.entitlement != null && snap.entitlement.whiteLabel;
        return BrandingConfig.resolve(LicenseManager.enforcementOn(), snap.state, mode, wl,
                Profile.brandingEnabled(ctx), Profile.brandingRemove(ctx));
    }

    /** Whether the licensee may remove AI Munshi branding. */
    public static boolean canRemove(Context ctx) {
        // Resolves afresh from the current license snapshot on every call.
        return current(ctx).canRemove;
    }

    /** Appends the powered-by footer when the current branding shows it and it is not there yet. */
    public static String appendPowered(Context ctx, String appInfo) {
        // Null becomes "", and the info comes back unchanged when the footer is hidden.
        String info = appInfo == null ? "" : appInfo;
        if (!current(ctx).showPoweredBy) return info;
        // Prevents a second footer when text passes through here more than once. For example,
        // "Shop" becomes "Shop\nPowered by AI Munshi • AI Munshi\n".
        if (info.contains(BrandingConfig.POWERED_BY)) return info;
        String nl = info.endsWith("\n") ? "" : "\n";
        return info + nl + BrandingConfig.POWERED_BY + " \u2022 " + BrandingConfig.BRAND_NAME + "\n";
    }
}
