package com.ralnoza.app;

import java.util.Locale;

/** Branding-mode resolution, free of Android dependencies. */
public final class BrandingConfig {
    private BrandingConfig() { }

    /** Branding modes. */
    public static final int TRIAL       = 0;   // forced "Powered by" footer
    public static final int AI_MUNSHI   = 1;   // default product footer
    public static final int WHITE_LABEL = 2;   // licensee's own brand
    public static final int LEGACY_OFF  = 3;   // legacy "Branding OFF" build

    public static final String BRAND_NAME = "AI Munshi";
    public static final String POWERED_BY = "Powered by AI Munshi";

    /** Parse a mode string. Unknown/blank → AI_MUNSHI. */
    public static int modeFromString(String s) {
        if (s == null) return AI_MUNSHI;
        String u = s.trim().toUpperCase(Locale.US);
        if (u.equals("TRIAL")) return TRIAL;
        if (u.equals("WHITE_LABEL") || u.equals("WHITE-LABEL") || u.equals("WHITELABEL"))
            return WHITE_LABEL;
        return AI_MUNSHI;
    }

    /** The resolved branding for a device. */
    public static final class Resolved {
        public int mode = AI_MUNSHI;
        public boolean showPoweredBy;
        public boolean showCustomerLogo;
        public boolean brandingOn;   // false only for LEGACY_OFF
        public boolean canRemove;
    }

    /** Pure resolver. */
    public static Resolved resolve(boolean enforcementOn, LicenseState state, int entitlementBrandingMode,
                                   boolean canRemove, boolean profileBrandingOnPref,
                                   boolean profileBrandingRemovedPref) {
        Resolved r = new Resolved();
        if (!enforcementOn) {
            // Without enforcement the profile preferences decide.
            r.canRemove = true;
            if (!profileBrandingOnPref) {
                r.mode = LEGACY_OFF; r.showPoweredBy = false; r.brandingOn = false; r.showCustomerLogo = false;
            } else if (profileBrandingRemovedPref) {
                r.brandingOn = true; r.mode = WHITE_LABEL; r.showPoweredBy = false; r.showCustomerLogo = true;
            } else {
                r.brandingOn = true; r.mode = AI_MUNSHI; r.showPoweredBy = true; r.showCustomerLogo = true;
            }
            return r;
        }
        // With enforcement, trial states and a trial entitlement force trial branding;
        // the removal preference only counts when removal is allowed.
        r.brandingOn = true;
        // These license states force trial branding even when canRemove is true and white-label is
        // preferred.
        boolean forceTrial = (state == LicenseState.TRIAL_ACTIVE
                || state == LicenseState.TRIAL_EXPIRED
                || state == LicenseState.UNREGISTERED);
        if (forceTrial || entitlementBrandingMode == TRIAL) {
            r.mode = TRIAL; r.showPoweredBy = true; r.showCustomerLogo = true; r.canRemove = false;
            return r;
        }
        r.canRemove = canRemove;
        // White-label needs both permission and the preference; either one alone keeps the default
        // footer.
        if (canRemove && profileBrandingRemovedPref) {
            r.mode = WHITE_LABEL; r.showPoweredBy = false; r.showCustomerLogo = true;
        } else {
            r.mode = AI_MUNSHI; r.showPoweredBy = true; r.showCustomerLogo = true;
        }
        return r;
    }
}
