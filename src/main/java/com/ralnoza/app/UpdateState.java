/*
 * Keeps auto-update data in one private preferences file named "app_update": the raw config JSON,
 * the time of the last check, and the fields of UpdatePolicy.State. loadCfg parses the cached JSON
 * into an UpdatePolicy.Cfg. loadState and saveState move all four state keys together, and
 * recordSkip and isReadOnly reuse those same keys. Every write goes through apply, so it is not
 * written to disk before the call returns.
 */
package com.ralnoza.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Persistence for auto-update. Caches the last-fetched config JSON so it is still available
 * offline, and holds the update state (pending floor / skip) and the read-only flag.
 */
public final class UpdateState {
    private UpdateState() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    // ---- cached config JSON ----
    public static UpdatePolicy.Cfg loadCfg(Context c) {
        // Nothing saved reads as an empty string, and so does a null stored by saveCfg; both
        // return null from the next line.
        String json = sp(c).getString("cfgJson", "");
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            UpdatePolicy.Cfg cfg = new UpdatePolicy.Cfg();
            cfg.latestCode = o.optInt("latestVersionCode", 0);
            cfg.latestName = o.optString("latestVersionName", "");
            cfg.apkUrl = o.optString("apkUrl", "");
            cfg.notes = o.optString("notesUrdu", "");
            cfg.minCode = o.optInt("minVersionCode", 0);
            // Each optInt and optString falls back to its default when the key is absent.
            // graceDays therefore becomes 7 when the JSON omits it.
            cfg.graceDays = o.optInt("graceDays", 7);
            return cfg;
        } catch (Exception e) {
            // A cache that does not parse is treated the same as no cache.
            return null;
        }
    }

    public static void saveCfg(Context c, String json) {
        sp(c).edit().putString("cfgJson", json == null ? "" : json).apply();
    }

    // ---- last check timestamp ----
    public static long lastCheckMs(Context c) {
        // Reads 0 until setLastCheckMs has been called once.
        return sp(c).getLong("lastCheckMs", 0L);
    }

    public static void setLastCheckMs(Context c, long ms) {
        sp(c).edit().putLong("lastCheckMs", ms).apply();
    }

    // ---- update state (pending floor + skip) ----
    public static UpdatePolicy.State loadState(Context c) {
        SharedPreferences p = sp(c);
        UpdatePolicy.State st = new UpdatePolicy.State();
        st.floorFirstSeenDay = p.getLong("floorFirstSeenDay", 0L);
        st.skippedCode = p.getInt("skippedCode", 0);
        st.skippedDay = p.getLong("skippedDay", 0L);
        st.readOnly = p.getBoolean("readOnly", false);
        return st;
    }

    public static void saveState(Context c, UpdatePolicy.State st) {
        sp(c).edit()
                .putLong("floorFirstSeenDay", st.floorFirstSeenDay)
                .putInt("skippedCode", st.skippedCode)
                .putLong("skippedDay", st.skippedDay)
                .putBoolean("readOnly", st.readOnly)
                .apply();
    }

    // ---- read-only flag ----
    public static boolean isReadOnly(Context c) {
        // A null context, or an error while reading, counts as not read-only.
        if (c == null) return false;
        try { return sp(c).getBoolean("readOnly", false); } catch (Exception e) { return false; }
    }

    public static void recordSkip(Context c, int code, long day) {
        // Loads the whole state first. saveState writes all four keys, so the floor day and
        // read-only flag are written back unchanged.
        UpdatePolicy.State st = loadState(c);
        st.skippedCode = code;
        st.skippedDay = day;
        saveState(c, st);
    }

}
