package com.ralnoza.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-firm manager – any number of separate firms/books, each with its own
 * database, business profile, item images and profile images.
 *
 * The first firm is the fixed {@link #FIRM1}. It uses the unsuffixed storage
 * names (ralnoza.db / ralnoza_profile / "item-images" / "profile-images").
 *
 * Firm 2, 3, 4 … are named {@code firmN} and each gets its own suffixed storage.
 *
 * The registry + active firm + per-firm labels live in the non-suffixed
 * "ralnoza_firms" SharedPreferences (identical path for every firm).
 */
public class Firms {

    public static final String FIRM1 = "firm1";   // original book, always present
    public static final String FIRM2 = "firm2";   // kept as an id for legacy compat
    private static final String PREFS = "ralnoza_firms";

    private static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "firm2"→2, "firm7"→7; an unknown/unparsable id is treated as firm 1. */
    private static int numOf(String fid) {
        if (fid != null && fid.startsWith("firm")) {
            try { return Integer.parseInt(fid.substring(4)); } catch (Exception ignored) {}
        }
        return 1;
    }

    /**
     * All firm ids, in registry order (firm1 first). Reads the stored registry;
     * without one, falls back to firm1 (+firm2 only if its legacy marker or db exists).
     */
    public static List<String> firmIds(Context c) {
        List<String> ids = new ArrayList<>();
        String csv = p(c).getString("firmIds", null);
        if (csv != null && !csv.trim().isEmpty()) {
            for (String s : csv.split(",")) {
                String t = s.trim();
                if (!t.isEmpty() && !ids.contains(t)) ids.add(t);
            }
        }
        if (ids.isEmpty()) {              // legacy install (or a wiped registry)
            ids.add(FIRM1);
            if (legacyFirm2Exists(c)) ids.add(FIRM2);
        }
        if (!ids.contains(FIRM1)) ids.add(0, FIRM1);   // firm1 always exists
        return ids;
    }

    /** A firm-2 book exists if its legacy marker is set or its db is present. */
    private static boolean legacyFirm2Exists(Context c) {
        if (p(c).getBoolean("firm2Created", false)) return true;
        try { return c.getDatabasePath(dbNameFor(FIRM2)).exists(); }
        catch (Exception e) { return false; }
    }

    private static void saveRegistry(Context c, List<String> ids, SharedPreferences.Editor e) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) { if (sb.length() > 0) sb.append(','); sb.append(id); }
        e.putString("firmIds", sb.toString());
    }

    /** The id of the firm the app is currently working on ("firm1" by default). */
    public static String id(Context c) {
        String v = p(c).getString("active", FIRM1);
        return (v == null || !firmIds(c).contains(v)) ? FIRM1 : v;
    }

    /** True while the active firm is firm 2 (legacy id). */
    public static boolean isFirm2(Context c) { return FIRM2.equals(id(c)); }

    /** Physical SQLite database file for the active firm. */
    public static String dbName(Context c) { return dbNameFor(id(c)); }

    public static String dbNameFor(String fid) {
        return FIRM1.equals(fid) ? "ralnoza.db" : "ralnoza_" + fid + ".db";
    }

    /** SharedPreferences file holding the firm's business profile. */
    public static String prefsName(Context c) { return prefsNameFor(id(c)); }

    public static String prefsNameFor(String fid) {
        return FIRM1.equals(fid) ? "ralnoza_profile" : "ralnoza_profile_" + fid;
    }

    /** Private storage folder for the firm's item images. */
    public static String imagesDirName(Context c) { return imagesDirNameFor(id(c)); }

    public static String imagesDirNameFor(String fid) {
        return FIRM1.equals(fid) ? "item-images" : "item-images-" + fid;
    }

    /** Private storage folder for the firm's profile images. */
    public static String profileImagesDirName(Context c) { return profileImagesDirNameFor(id(c)); }

    public static String profileImagesDirNameFor(String fid) {
        return FIRM1.equals(fid) ? "profile-images" : "profile-images-" + fid;
    }

    /** A firm is "existing" if it is firm1 (always), registered, or has a db on disk. */
    public static boolean exists(Context c, String fid) {
        if (FIRM1.equals(fid)) return true;
        if (firmIds(c).contains(fid)) return true;
        if (FIRM2.equals(fid)) return legacyFirm2Exists(c);
        try { return c.getDatabasePath(dbNameFor(fid)).exists(); }
        catch (Exception e) { return false; }
    }

    /** The registry key holding a custom label for a firm. */
    private static String labelKeyFor(String fid) {
        return FIRM2.equals(fid) ? "firm2Label" : "label_" + fid;   // keep legacy key for firm2
    }

    /**
     * Display name for any firm. Priority:
     *  1) the company name saved in that firm's own business profile; then
     *  2) the label given when the firm was created; then
     *  3) a generic translated fallback ("First Firm" / second firm / "Firm N").
     */
    public static String label(Context c, String fid) {
        // 1) the firm's own profile name.
        try {
            SharedPreferences fp = c.getApplicationContext()
                    .getSharedPreferences(prefsNameFor(fid), Context.MODE_PRIVATE);
            String nm = fp.getString("company", "");
            if (nm != null && !nm.trim().isEmpty()) return nm.trim();
        } catch (Exception ignored) {}
        // 2) a custom label.
        if (FIRM1.equals(fid)) return Str.t("ui.first.firm");
        String v = p(c).getString(labelKeyFor(fid), "");
        if (v != null && !v.trim().isEmpty()) return v.trim();
        // 3) generic, language-aware fallback.
        if (FIRM2.equals(fid)) return Str.t("ui.second.firm");
        String base = Str.t("ui.firm").replace(":", "").replace("：", "").trim();
        return base + " " + numOf(fid);
    }

    /** Label of the currently-active firm. */
    public static String label(Context c) { return label(c, id(c)); }

    /** Registers a firm id (+ optional custom label) in the registry. */
    private static void registerFirm(Context c, String fid, String label) {
        List<String> ids = firmIds(c);
        if (!ids.contains(fid)) ids.add(fid);
        SharedPreferences.Editor e = p(c).edit()
                .putString(labelKeyFor(fid), label == null ? "" : label.trim());
        if (FIRM2.equals(fid)) e.putBoolean("firm2Created", true);   // legacy marker
        saveRegistry(c, ids, e);
        e.commit();
    }

    /** Registers firm 2 (legacy id) with the given label. */
    public static void createFirm2(Context c, String label) { registerFirm(c, FIRM2, label); }

    /** Registers a new firm with the next free number and returns its id. */
    public static String createFirm(Context c, String label) {
        int max = 1;                                  // firm1 is always present
        for (String id : firmIds(c)) max = Math.max(max, numOf(id));
        String fid = "firm" + (max + 1);
        registerFirm(c, fid, label);
        return fid;
    }

    /** Sets the active firm (firm1 if the id is unknown). */
    public static boolean switchTo(Context c, String fid) {
        if (fid == null || !exists(c, fid)) fid = FIRM1;
        // Also clears the logged-out and gate flags.
        return p(c).edit().putString("active", fid).putBoolean("loggedOut", false)
                .putBoolean("firmGate", false).commit();
    }

    /** Marks the device as logged out. */
    public static void setLoggedOut(Context c) {
        p(c).edit().putBoolean("loggedOut", true).putBoolean("firmGate", false).commit();
    }

    public static boolean isLoggedOut(Context c) {
        return p(c).getBoolean("loggedOut", false) || p(c).getBoolean("firmGate", false);
    }

    public static void clearLoggedOut(Context c) {
        p(c).edit().putBoolean("loggedOut", false).putBoolean("firmGate", false).commit();
    }

    /** Sets the one-shot firm gate flag; while set, {@link #isLoggedOut} reports true. */
    public static void setGate(Context c) {
        p(c).edit().putBoolean("firmGate", true).commit();
    }

    /** One-shot: true (and clears the flag) if the firm gate was set. */
    public static boolean consumeGate(Context c) {
        if (!p(c).getBoolean("firmGate", false)) return false;
        p(c).edit().putBoolean("firmGate", false).commit();
        return true;
    }

    /**
     * Restarts the app so the active firm loads cleanly. Schedules a relaunch
     * (AlarmManager) as a safety net, starts MainActivity in a new task, then
     * finishes the task and exits the process.
     */
    public static void restart(Activity a) {
        Intent intent = null;
        try {
            Context app = a.getApplicationContext();
            intent = new Intent(app, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(app, 9932, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + 150, pi);
        } catch (Exception ignored) {}
        if (intent != null) {
            try { a.startActivity(intent); } catch (Exception e) {
                try { a.getApplicationContext().startActivity(intent); } catch (Exception ignored) {}
            }
        }
        try { a.finishAffinity(); } catch (Exception ignored) {}
        System.exit(0);
    }
}
