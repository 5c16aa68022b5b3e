package com.ralnoza.app;

/**
 * LicensePolicy — Pure (state, action) → (allowed, denyReason) decision table,
 * consumed by LicenseGuard, plus the default trial limits used when an
 * entitlement carries no limit of its own.
 */
public final class LicensePolicy {
    private LicensePolicy() {}

    /** Default trial-gate maxima, used when the given limit is not positive. */
    public static final int DEFAULT_TRIAL_INVOICES  = 3;
    public static final int DEFAULT_TRIAL_CUSTOMERS = 10;
    public static final int DEFAULT_TRIAL_PRODUCTS  = 20;
    public static final int DEFAULT_GRACE_DAYS      = 7;

    /** Action kinds checked by the guard. */
    public enum Action {
        GENERIC_WRITE, CREATE_INVOICE, CREATE_CUSTOMER, CREATE_PRODUCT, BULK_IMPORT
    }

    /** Outcome. */
    public static final class Decision {
        public final boolean allowed;
        public final String reason;  // short code ("trial-invoice-limit", etc.)
        Decision(boolean a, String r) { allowed = a; reason = r; }
    }

    /**
     * Compute remaining days (clamped to 0).  Returns -1 when expiry is missing
     * (lifetime paid or never-set) — callers treat -1 as "no countdown shown".
     */
    public static int daysLeft(long nowMs, long expiresAtMs) {
        if (expiresAtMs <= 0L) return -1;
        long remaining = expiresAtMs - nowMs;
        if (remaining <= 0L) return 0;
        // Ceiling-divide so a 23h59m window still reads as "1 day".
        return (int) ((remaining + 86_399_999L) / 86_400_000L);
    }

    /**
     * True iff the user has 5 or fewer days remaining.
     */
    public static boolean isFinalDays(long nowMs, long expiresAtMs) {
        int d = daysLeft(nowMs, expiresAtMs);
        return d >= 0 && d <= 5;
    }

    /** True iff state allows READ but never WRITE. */
    public static boolean isRestricted(LicenseState s) {
        return s == LicenseState.UNREGISTERED
            || s == LicenseState.TRIAL_EXPIRED
            || s == LicenseState.PAID_EXPIRED
            || s == LicenseState.DEVICE_BLOCKED
            || s == LicenseState.SUSPENDED;
    }

    /**
     * The decision table.  When ENFORCE=false (owner build) every Action is allowed.
     * Otherwise the (state, action) matrix applies.
     */
    public static Decision decide(boolean ENFORCE, LicenseState state,
                                  Action action, long currentInvoiceCount,
                                  int trialInvoiceLimit) {
        if (!ENFORCE) return new Decision(true, "owner-build");
        if (state == null) state = LicenseState.UNREGISTERED;
        switch (state) {
            case PAID_ACTIVE:
            case PAID_GRACE:
                return new Decision(true, "paid");
            case TRIAL_ACTIVE:
                // Bulk import disabled on trial regardless of count.
                if (action == Action.BULK_IMPORT) {
                    return new Decision(false, "trial-import-disabled");
                }
                // Other creates honour counter caps.
                if (action == Action.CREATE_INVOICE) {
                    int lim = trialInvoiceLimit > 0 ? trialInvoiceLimit : DEFAULT_TRIAL_INVOICES;
                    return currentInvoiceCount < lim
                        ? new Decision(true, "trial") : new Decision(false, "trial-invoice-limit");
                }
                if (action == Action.CREATE_CUSTOMER) {
                    int lim = trialInvoiceLimit > 0 ? trialInvoiceLimit : DEFAULT_TRIAL_CUSTOMERS;
                    return currentInvoiceCount < lim
                        ? new Decision(true, "trial") : new Decision(false, "trial-customer-limit");
                }
                if (action == Action.CREATE_PRODUCT) {
                    int lim = trialInvoiceLimit > 0 ? trialInvoiceLimit : DEFAULT_TRIAL_PRODUCTS;
                    return currentInvoiceCount < lim
                        ? new Decision(true, "trial") : new Decision(false, "trial-product-limit");
                }
                // GENERIC_WRITE during trial is allowed.
                return new Decision(true, "trial");
            default:
                // TRIAL_EXPIRED, PAID_EXPIRED, UNREGISTERED, DEVICE_BLOCKED, SUSPENDED
                return new Decision(false, "restricted-" + state.name());
        }
    }

    /** Deny-reason text.  Surfaced by LicenseGuard.check. */
    public static String messageUr(Decision d, LicenseState s) {
        if (d != null && d.reason != null) {
            if (d.reason.equals("trial-invoice-limit"))
                return Str.t("dialog.in.the.trial.at.most");
            if (d.reason.equals("trial-customer-limit"))
                return Str.t("dialog.the.trial.customer.limit.has");
            if (d.reason.equals("trial-product-limit"))
                return Str.t("dialog.the.trial.product.limit.has");
            if (d.reason.equals("trial-import-disabled"))
                return Str.t("dialog.bulk.csv.import.is.closed");
        }
        LicenseState st = s == null ? LicenseState.UNREGISTERED : s;
        return Str.t("dialog.in.the.current.license.state") + st.label()
             + Str.t("dialog.new.entries.are.closed.existing");
    }
}
