package com.ralnoza.app;

import android.content.ContentValues;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An item's unit pair and the unit library. A product keeps a primary unit
 * (products.unit), an optional secondary unit (unit2) and convRate, read as
 * '1 primary = convRate secondary'. Stock and the item's price are per
 * primary unit; a unit's factor is how many primary units one of it makes.
 */
public class UnitModel {

    /** The product's units: 1 primary = conv secondary. */
    public static class Pair {
        public String primary = "";
        public String secondary = "";
        public double conv;

        public boolean hasSecondary() {
            return !secondary.isEmpty() && conv > 0 && !secondary.equalsIgnoreCase(primary);
        }

        /** Primary first, then the secondary; empty codes are left out. */
        public List<String> units() {
            List<String> l = new ArrayList<>();
            if (!primary.isEmpty()) l.add(primary);
            if (hasSecondary()) l.add(secondary);
            return l;
        }

        public boolean isPairUnit(String unit) {
            return factorToPrimary(this, unit) != null;
        }
    }

    public static Pair pairOf(SkyDb.Row p) {
        if (p == null) return new Pair();
        return pairOf(p.s("unit"), p.s("unit2"), p.d("convRate"));
    }

    public static Pair pairOf(String unit, String unit2, double convRate) {
        Pair pr = new Pair();
        pr.primary = unit == null ? "" : unit.trim();
        pr.secondary = unit2 == null ? "" : unit2.trim();
        pr.conv = convRate;
        return pr;
    }

    /** Primary units in one `unit`: 1 for the primary, 1/conv for the secondary, null otherwise. */
    public static Double factorToPrimary(Pair p, String unit) {
        if (p == null) return null;
        String u = unit == null ? "" : unit.trim();
        if (u.equalsIgnoreCase(p.primary)) return 1.0;
        if (p.hasSecondary() && u.equalsIgnoreCase(p.secondary)) return 1.0 / p.conv;
        return null;
    }

    public static Double toPrimary(Pair p, double qty, String unit) {
        Double f = factorToPrimary(p, unit);
        return f == null ? null : qty * f;
    }

    public static Double fromPrimary(Pair p, double qtyPrimary, String unit) {
        Double f = factorToPrimary(p, unit);
        return f == null ? null : qtyPrimary / f;
    }

    /** The price of one `unit` from the price of one primary unit; null outside the pair. */
    public static Double priceFor(Pair p, double pricePerPrimary, String unit) {
        Double f = factorToPrimary(p, unit);
        return f == null ? null : pricePerPrimary * f;
    }

    /** A stock quantity (primary units) as text, e.g. "2.5 BOX (25 PCS)". */
    public static String fmtQty(SkyDb db, Pair p, double qty) {
        int dec = (int) Ui.parse(db.getSetting("unit.qtyDecimals", "2"), 2);
        if (dec < 0) dec = 0;
        String s = trim(qty, dec);
        if (p == null || p.primary.isEmpty()) return s;
        s += " " + p.primary;
        if (p.hasSecondary()) s += " (" + trim(qty * p.conv, dec) + " " + p.secondary + ")";
        return s;
    }

    /** "1 BOX = 10 PCS", or "" without a secondary unit. */
    public static String formulaCaption(Pair p) {
        if (p == null || p.primary.isEmpty() || !p.hasSecondary()) return "";
        return "1 " + p.primary + " = " + trim(p.conv, 4) + " " + p.secondary;
    }

    public static String oneDecimal(double v) {
        return String.format(Locale.US, "%.1f", v);
    }

    /** At most maxDec decimals, trailing zeros dropped: 2.50 → "2.5", 3.0 → "3". */
    public static String trim(double v, int maxDec) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return String.valueOf(v);
        BigDecimal b = new BigDecimal(v).setScale(maxDec, RoundingMode.HALF_UP).stripTrailingZeros();
        if (b.signum() == 0) return "0";
        return b.toPlainString();
    }

    // ── negative stock ────────────────────────────────────────────────────
    /** "allow" | "warn" | "block"; unset means "block", the value SkyDb seeds on a new database. */
    public static String negativeStock(SkyDb db) {
        String v = db.getSetting("unit.negativeStock", "block");
        if (v == null || v.trim().isEmpty()) return "block";
        v = v.trim();
        if ("warn".equals(v) || "block".equals(v)) return v;
        return "allow";
    }

    public static class Policy {
        public boolean ok;
        public double after;
    }

    /** after = avail - qty; refused only when it goes below zero under "block". */
    public static Policy stockPolicy(SkyDb db, double avail, double qty) {
        Policy p = new Policy();
        p.after = avail - qty;
        // 1e-9 keeps unit-conversion rounding (e.g. 7 × 1/7) from counting as a shortage.
        p.ok = !(p.after < -1e-9 && "block".equals(negativeStock(db)));
        return p;
    }

    // ── unit library ──────────────────────────────────────────────────────
    public static class U {
        public String code, name;
        U(String code, String name) { this.code = code; this.name = name; }
    }

    /** Seed codes, the ones the code itself names. */
    private static final String[] SEEDS = { "PCS", "BOX", "KGS", "GRM", "TON", "MG", "QTL", "LBS",
            "OZ", "SQM", "SQFT", "SQYD", "SQIN", "MTR" };

    public static boolean isSeed(String code) {
        return seedCode(code) != null;
    }

    private static String seedCode(String code) {
        if (code == null) return null;
        for (String s : SEEDS) if (s.equalsIgnoreCase(code.trim())) return s;
        return null;
    }

    private static String seedName(String seed) {
        return Str.t("ui.unit.seed." + seed.toLowerCase(Locale.US));
    }

    /** The seed units followed by the units saved in unitLib. */
    public static List<U> library(SkyDb db) {
        List<U> l = new ArrayList<>();
        for (String s : SEEDS) l.add(new U(s, seedName(s)));
        for (SkyDb.Row r : db.query("SELECT * FROM unitLib ORDER BY id")) {
            String c = r.s("code");
            if (c.isEmpty() || isSeed(c)) continue;
            l.add(new U(c, r.s("name").isEmpty() ? c : r.s("name")));
        }
        return l;
    }

    /** The unit's name; the code itself when the library does not know it. */
    public static String nameOf(SkyDb db, String code) {
        if (code == null) return "";
        String seed = seedCode(code);
        if (seed != null) return seedName(seed);
        SkyDb.Row r = db.one("SELECT name FROM unitLib WHERE code=? COLLATE NOCASE", code.trim());
        return r != null && !r.s("name").isEmpty() ? r.s("name") : code;
    }

    /** Saves a unit to the library; returns its code (the existing one when already there), or
     *  null when nothing could be saved. */
    public static String addUnit(SkyDb db, String name, String code) {
        String n = name == null ? "" : name.trim();
        String c = code == null ? "" : code.trim();
        if (c.isEmpty()) c = n;
        if (c.isEmpty()) return null;
        c = c.toUpperCase(Locale.US);
        if (n.isEmpty()) n = c;
        String seed = seedCode(c);
        if (seed != null) return seed;
        SkyDb.Row have = db.one("SELECT code FROM unitLib WHERE code=? COLLATE NOCASE", c);
        if (have != null) return have.s("code");
        ContentValues cv = new ContentValues();
        cv.put("name", n);
        cv.put("code", c);
        cv.put("createdAt", SkyDb.nowIso());
        return db.insert("unitLib", cv) > 0 ? c : null;
    }
}
