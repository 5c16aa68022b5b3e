/*
 * Parses a compact JWS into an Entitlement, but only when the header names ES256 and
 * LicenseCrypto.verifyEs256 accepts the signature over the header.payload text. The payload claims
 * are decoded only after that check passes. Missing claims fall back to defaults: strings become
 * empty, times become 0, limits and grace days take the LicensePolicy defaults, and branding goes
 * through BrandingConfig.modeFromString with null. The status helpers compare case-insensitively.
 */
package com.ralnoza.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The licence server's signed entitlement: a compact JWS (header.payload.signature, ES256) whose
 * signature must verify against the embedded public key (LicenseCrypto) before any claim is read.
 */
public final class Entitlement {
    public String rawToken = "";
    public String deviceKeyHash = "";
    public String plan = "";
    public String companyId = "";
    public String status = "";
    public long serverTimeMs;
    public long expiresAtMs;
    public int graceDays;
    public int limitInvoices;
    public int limitCustomers;
    public int limitProducts;
    public int brandingMode;
    public boolean whiteLabel;
    public Set<String> modules = new HashSet<>();

    private Entitlement() {}

    /** Null when the token is blank, malformed, not ES256 or its signature does not verify. */
    public static Entitlement parseVerified(String token) {
        if (token == null) return null;
        String t = token.trim();
        // Limit -1 keeps trailing empty pieces, so "a.b." yields three parts with an empty
        // signature and is rejected by the next check, instead of quietly becoming two parts.
        String[] parts = t.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) return null;
        try {
            JSONObject header = new JSONObject(new String(LicenseCrypto.base64UrlDecode(parts[0]), "UTF-8"));
            if (!"ES256".equals(header.optString("alg"))) return null;
            // The signing input is the two encoded segments exactly as received, not re-serialised
            // JSON, so any change to their bytes fails verification.
            if (!LicenseCrypto.verifyEs256(parts[0] + "." + parts[1], LicenseCrypto.base64UrlDecode(parts[2]))) return null;
            JSONObject c = new JSONObject(new String(LicenseCrypto.base64UrlDecode(parts[1]), "UTF-8"));
            Entitlement e = new Entitlement();
            // The stored token is the trimmed one, not the caller's original string.
            e.rawToken = t;
            e.deviceKeyHash = c.optString("deviceKeyHash", "");
            e.plan = c.optString("plan", "");
            e.companyId = c.optString("companyId", "");
            e.status = c.optString("status", "");
            e.serverTimeMs = c.optLong("serverTimeMs", 0L);
            e.expiresAtMs = c.optLong("expiresAtMs", 0L);
            e.graceDays = c.optInt("graceDays", LicensePolicy.DEFAULT_GRACE_DAYS);
            e.limitInvoices = c.optInt("limitInvoices", LicensePolicy.DEFAULT_TRIAL_INVOICES);
            e.limitCustomers = c.optInt("limitCustomers", LicensePolicy.DEFAULT_TRIAL_CUSTOMERS);
            e.limitProducts = c.optInt("limitProducts", LicensePolicy.DEFAULT_TRIAL_PRODUCTS);
            e.brandingMode = BrandingConfig.modeFromString(c.optString("brandingMode", null));
            e.whiteLabel = c.optBoolean("whiteLabel", false);
            JSONArray m = c.optJSONArray("modules");
            // Entries go into a set, so duplicate module names collapse to one.
            if (m != null) for (int i = 0; i < m.length(); i++) e.modules.add(m.optString(i));
            return e;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Either field can make a trial; for example, status "active" with plan "TRIAL" still counts
     * as trial.
     */
    public boolean isTrial() { return "trial".equalsIgnoreCase(status) || "trial".equalsIgnoreCase(plan); }
    public boolean isBlocked() { return "blocked".equalsIgnoreCase(status); }
    public boolean isSuspended() { return "suspended".equalsIgnoreCase(status); }
}
