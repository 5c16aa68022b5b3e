/*
 * Stores print layout options as string settings in the activity's database, under keys prefixed
 * "ip.". The raw get and set reach the database only through a MainActivity, typed helpers encode
 * booleans as "1"/"0" and integers as decimal text, and each named accessor supplies its own
 * default. Reads fall back to that default when the database is missing, returns null, or throws,
 * so callers never see an exception from here.
 */
package com.ralnoza.app;

import android.app.Activity;

/**
 * Saved print preferences — read/write via settings so every print uses
 * the same layout options.
 */
public class PrintCfg {

    /**
     * Returns def when the activity is not a MainActivity, its db field is null, the stored value
     * is null, or the lookup throws.
     */
    static String get(Activity a, String key, String def) {
        try {
            SkyDb db = (a instanceof MainActivity) ? ((MainActivity) a).db : null;
            if (db == null) return def;
            String v = db.getSetting(key, def);
            return v != null ? v : def;
        } catch (Throwable t) { return def; }
    }

    /**
     * Writes only through a MainActivity; for any other activity, or when the write throws, the
     * value is dropped without notice.
     */
    static void set(Activity a, String key, String val) {
        try {
            if (a instanceof MainActivity) ((MainActivity) a).db.setSetting(key, val);
        } catch (Throwable ignored) {}
    }

    /**
     * Only the exact string "1" reads as true, so a stored "true" or "yes" reads as false. The
     * default is first turned into "1" or "0", so an absent key yields def.
     */
    static boolean on(Activity a, String key, boolean def) {
        return "1".equals(get(a, "ip." + key, def ? "1" : "0"));
    }
    static void setOn(Activity a, String key, boolean v) { set(a, "ip." + key, v ? "1" : "0"); }

    static int num(Activity a, String key, int def) {
        // A stored value that fails to parse, such as "" or "abc", returns def instead of
        // throwing.
        try { return Integer.parseInt(get(a, "ip." + key, "" + def)); }
        catch (Throwable t) { return def; }
    }
    static void setNum(Activity a, String key, int v) { set(a, "ip." + key, "" + v); }

    static String str(Activity a, String key, String def) { return get(a, "ip." + key, def); }
    static void setStr(Activity a, String key, String v) { set(a, "ip." + key, v); }

    // General
    static boolean regularDefault(Activity a) { return on(a, "regularDefault", true); }
    static int textSize(Activity a) { return num(a, "textSize", 1); }
    static int pageSize(Activity a) { return num(a, "pageSize", 0); }
    static int orient(Activity a) { return num(a, "orient", 0); }

    // Header
    static boolean repeatHeader(Activity a) { return on(a, "repeatHeader", true); }
    static boolean companyName(Activity a) { return on(a, "companyName", true); }
    static int nameSize(Activity a) { return num(a, "nameSize", 1); }
    static boolean logo(Activity a) { return on(a, "logo", true); }
    static boolean address(Activity a) { return on(a, "address", true); }
    static boolean email(Activity a) { return on(a, "email", true); }
    static boolean phone(Activity a) { return on(a, "phone", true); }
    static boolean tin(Activity a) { return on(a, "tin", true); }
    static int topSpaces(Activity a) { return num(a, "topSpaces", 0); }

    // Body
    static boolean origDup(Activity a) { return on(a, "origDup", false); }
    static int minRows(Activity a) { return num(a, "minRows", 1); }
    static boolean colHash(Activity a) { return on(a, "colHash", true); }
    static boolean colUnit(Activity a) { return on(a, "colUnit", true); }
    static boolean colRate(Activity a) { return on(a, "colRate", true); }
    static boolean colDisc(Activity a) { return on(a, "colDisc", true); }
    static boolean totalQty(Activity a) { return on(a, "totalQty", true); }
    static boolean decimal(Activity a) { return on(a, "decimal", true); }
    static boolean grouping(Activity a) { return on(a, "grouping", true); }

    // Summary
    static boolean received(Activity a) { return on(a, "received", true); }
    static boolean balance(Activity a) { return on(a, "balance", true); }
    static boolean partyBal(Activity a) { return on(a, "partyBal", true); }
    static boolean taxDetails(Activity a) { return on(a, "taxDetails", true); }
    static int wordsFmt(Activity a) { return num(a, "wordsFmt", 0); }
    static boolean youSaved(Activity a) { return on(a, "youSaved", true); }

    // Extras
    static boolean printDesc(Activity a) { return on(a, "printDesc", true); }
    static String terms(Activity a) { return str(a, "terms", ""); }
    static boolean recvBy(Activity a) { return on(a, "recvBy", true); }
    static boolean delivBy(Activity a) { return on(a, "delivBy", true); }
    static boolean signText(Activity a) { return on(a, "signText", true); }
    static String signCustom(Activity a) { return str(a, "signCustom", ""); }
    static boolean payMode(Activity a) { return on(a, "payMode", false); }

    /** Custom name for a transaction category. Empty = the default name. */
    static String txnName(Activity a, String cat, String def) {
        // Stored under "ip.txn." plus the category, so category "sale" uses key "ip.txn.sale". A
        // null or empty value falls back to def.
        String v = str(a, "txn." + cat, "");
        return (v == null || v.length() == 0) ? def : v;
    }

    /** Print generation counter (not a toggle): increments and returns how many times
     *  this document has been printed. Stored per document. */
    static int nextPrintCopy(Activity a, String docKey) {
        // The key is "ip.printed." plus docKey. With nothing stored, num returns 0, so the first
        // call stores and returns 1 and the second returns 2. If set drops the write, the stored
        // count stays the same, and the next call returns the same number again.
        int n = num(a, "printed." + docKey, 0) + 1;
        setNum(a, "printed." + docKey, n);
        return n;
    }
}
