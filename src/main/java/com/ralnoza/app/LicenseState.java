/*
 * Lists the license states, each carrying the string key for its display label.
 */
package com.ralnoza.app;

/** License states, each with the key of its display label. */
public enum LicenseState {
    UNREGISTERED("ui.state.unregistered"),
    TRIAL_ACTIVE("ui.state.trial_active"),
    TRIAL_EXPIRED("ui.state.trial_expired"),
    PAID_ACTIVE("ui.state.paid_active"),
    PAID_GRACE("ui.state.paid_grace"),
    PAID_EXPIRED("ui.state.paid_expired"),
    DEVICE_BLOCKED("ui.state.device_blocked"),
    SUSPENDED("ui.state.suspended");

    public final String labelKey;

    LicenseState(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * Looks up the label when called, so it follows the current Str language.
     */
    public String label() {
        return Str.t(labelKey);
    }
}
