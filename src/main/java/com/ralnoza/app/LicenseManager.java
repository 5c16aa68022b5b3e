package com.ralnoza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * LicenseManager — licensing core.
 *
 * Layers, in order:
 *   A. enforcement switch (enforcementOn)
 *   B. signed-entitlement verify + device binding + clock-rollback shield
 *   C. enforcement decision (LicenseState + LicensePolicy)
 */
public final class LicenseManager {
    private LicenseManager() {}
    private static final String PREFS = "ai_munshi_license";

    /** Production enforcement switch.  Off in this build: every snapshot
     *  reports an owner build with full access. */
    public static boolean enforcementOn() { return false; }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ────────────────────────────────────────────────────────────
    // Server URL
    // ────────────────────────────────────────────────────────────

    /** Default server URL, used when no per-device override is saved. */
    public static final String DEFAULT_SERVER_URL = "https://license.shopledger.example";

    /** Effective server URL.  Reads the per-device override from prefs and
     *  falls back to DEFAULT_SERVER_URL. */
    public static String serverUrl(Context c) {
        String u = sp(c).getString("serverUrl", "");
        if (u == null || u.trim().isEmpty()) return DEFAULT_SERVER_URL;
        return u.trim();
    }
    /** Save the per-device override.  Strips trailing slashes so URL joins are predictable. */
    public static void setServerUrl(Context c, String url) {
        if (url == null) url = "";
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        sp(c).edit().putString("serverUrl", url).apply();
    }
    /** True when the URL has an http/https prefix and is not a placeholder (the default included). */
    public static boolean serverConfigured(Context c) {
        String u = serverUrl(c);
        return u.startsWith("http") && !u.contains("example.invalid") && !u.equals(DEFAULT_SERVER_URL);
    }

    // ────────────────────────────────────────────────────────────
    // Device binding
    // ────────────────────────────────────────────────────────────

    /** Returns a per-install identifier hash, built from ANDROID_ID
     *  and the package name. */
    public static String deviceKeyHash(Context c) {
        String aid = "";
        try {
            aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (aid == null) aid = "";
        } catch (Exception ignored) {}
        return LicenseCrypto.deviceKeyHash(aid, c.getPackageName());
    }

    // ────────────────────────────────────────────────────────────
    // Cached entitlement
    // ────────────────────────────────────────────────────────────

    /** Returns the cached signed-entitlement token, or "". */
    public static String cachedToken(Context c) {
        String s = sp(c).getString("entitlement", "");
        return s == null ? "" : s;
    }
    /** Verifies + stores a signed-entitlement token.  Returns false on signature
     *  failure.  Device-key hash is checked too. */
    public static boolean storeVerifiedToken(Context c, String token) {
        Entitlement e = Entitlement.parseVerified(token);
        if (e == null) return false;
        if (!e.deviceKeyHash.isEmpty() && !e.deviceKeyHash.equals(deviceKeyHash(c))) return false;
        SharedPreferences.Editor ed = sp(c).edit().putString("entitlement", e.rawToken);
        // Update local-now baseline using the server's signed clock.
        if (e.serverTimeMs > lastServerTimeMs(c)) ed.putLong("lastServerTimeMs", e.serverTimeMs);
        return ed.commit();
    }
    public static long lastServerTimeMs(Context c) {
        try { return sp(c).getLong("lastServerTimeMs", 0L); } catch (Exception e) { return 0L; }
    }

    // ────────────────────────────────────────────────────────────
    // Snapshot — what the UI consumes
    // ────────────────────────────────────────────────────────────

    public static final class Snapshot {
        public LicenseState state = LicenseState.UNREGISTERED;
        public Entitlement entitlement;          // null if no verified signed-entitlement on file
        public String error = "";                // human-readable issue
        public long effectiveNowMs;              // max(localNow, lastServerTimeMs)
        public boolean ownerBuild;               // enforcementOn() == false
    }

    public static Snapshot snapshot(Context c) {
        Snapshot s = new Snapshot();
        s.effectiveNowMs = System.currentTimeMillis();
        if (!enforcementOn()) {
            s.ownerBuild = true;
            s.state = LicenseState.PAID_ACTIVE;
            return s;
        }
        String tok = cachedToken(c);
        if (tok.isEmpty()) {
            // no token stored yet
            s.error = Str.t("ui.no.license.trial.is.active");
            return s;
        }
        Entitlement e = Entitlement.parseVerified(tok);
        if (e == null) {
            // Stored token failed verification; the cache is left as-is.
            s.error = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjqPC81HGkyZ9eooy1vxZiGAVVHfdvuO4ouxNbspXr958GQVclCOFp3SQn3ivs6QoUJ3nikC28yb/Q2wg8JRHtg==".trim().isEmpty()
                ? Str.t("ui.the.server.s.public.key") : Str.t("ui.signature.verification.of.the.saved");
            return s;
        }
        s.entitlement = e;

        // Bump lastServerTimeMs if the server clock is newer (one-way ratchet).
        if (e.serverTimeMs > lastServerTimeMs(c)) {
            sp(c).edit().putLong("lastServerTimeMs", e.serverTimeMs).apply();
        }
        long eff = Math.max(lastServerTimeMs(c), e.serverTimeMs);
        if (eff > s.effectiveNowMs) s.effectiveNowMs = eff;

        // Device-key mismatch is a hard deny as well.
        if (!e.deviceKeyHash.isEmpty() && !e.deviceKeyHash.equals(deviceKeyHash(c))) {
            s.state = LicenseState.DEVICE_BLOCKED;
            s.error = Str.t("ui.this.license.is.not.for");
            return s;
        }

        // Terminal states first — they win over expiry maths.
        if (e.isBlocked())    { s.state = LicenseState.DEVICE_BLOCKED; return s; }
        if (e.isSuspended())  { s.state = LicenseState.SUSPENDED;      return s; }

        long now = s.effectiveNowMs;
        long exp = e.expiresAtMs;
        if (e.isTrial()) {
            s.state = (exp != 0 && now > exp) ? LicenseState.TRIAL_EXPIRED : LicenseState.TRIAL_ACTIVE;
            return s;
        }
        // Paid + grace
        if (exp == 0L) {
            // No expiry = lifetime paid.
            s.state = LicenseState.PAID_ACTIVE;
            return s;
        }
        if (now > exp) {
            long graceEnd = exp + Math.max(0, e.graceDays) * 86_400_000L;
            s.state = (now <= graceEnd) ? LicenseState.PAID_GRACE : LicenseState.PAID_EXPIRED;
            return s;
        }
        s.state = LicenseState.PAID_ACTIVE;
        return s;
    }

    // ────────────────────────────────────────────────────────────
    // Status helpers
    // ────────────────────────────────────────────────────────────

    /** Days remaining from the active Entitlement.  Returns -1 if there is
     *  no snapshot, no entitlement or no usable expiry. */
    public static int daysRemaining(Snapshot s) {
        if (s == null || s.entitlement == null) return -1;
        return LicensePolicy.daysLeft(s.effectiveNowMs, s.entitlement.expiresAtMs);
    }

    /** Trial countdown line, or "" if there is no expiry.
     *  Empty string when state isn't TRIAL_ACTIVE so callers can render an
     *  optional sub-label without re-checking state themselves. */
    public static String trialDaysLine(Snapshot s) {
        if (s == null || s.state != LicenseState.TRIAL_ACTIVE) return "";
        int d = daysRemaining(s);
        if (d < 0) return "";
        if (d == 0) return Str.t("ui.license.last.day");
        String unit = d == 1 ? Str.t("ui.license.day.left") : Str.t("ui.license.days.left.plural");
        return Str.t("ui.license.trial.days.pre") + d + unit;
    }

    /** One-line status string for the license screen. */
    public static String statusLineUr(Context c) {
        Snapshot s = snapshot(c);
        if (s.ownerBuild) return Str.t("ui.owner.build.license.enforcement.off");
        StringBuilder sb = new StringBuilder();
        sb.append(Str.t("ui.status")).append(s.state.label());
        if (s.entitlement != null) {
            if (!s.entitlement.plan.isEmpty()) sb.append(Str.t("ui.plan")).append(s.entitlement.plan);
            if (s.entitlement.expiresAtMs > 0L) {
                String isoExp = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(s.entitlement.expiresAtMs));
                sb.append(Str.t("ui.ends")).append(Ui.fmtDate(isoExp));
            }
        } else if (!s.error.isEmpty()) {
            sb.append(" • ").append(s.error);
        }
        return sb.toString();
    }
}
