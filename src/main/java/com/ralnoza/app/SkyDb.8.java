package com.ralnoza.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** Schema + migration helpers. */
public class SkyDb extends SQLiteOpenHelper {

    public static long DATA_GEN = 1L;
    public static boolean HOOKS_OFF = false;
    private Context ctx;

    public static void migrateProductUnitsV12(SQLiteDatabase d) {}

    /** Inserts the default location when the locations table is empty. */
    public static void seedDefaultLocation(SQLiteDatabase d) {
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM locations", null);
        long n = 0;
        if (c != null) { if (c.moveToFirst()) n = c.getLong(0); c.close(); }
        // The count check makes reseeding a no-op once any location exists.
        if (n > 0) return;
        ContentValues cv = new ContentValues();
        cv.put("id", 1); cv.put("name", "مرکزی"); cv.put("isDefault", 1);
        cv.put("isActive", 1); cv.put("sortOrder", 1); cv.put("createdAt", nowIso());
        d.insert("locations", null, cv);
    }

    /** Legacy raw-material usage → BOM rows. */
    static void migrateLegacyRecipes(SQLiteDatabase d) {
        try {
            Cursor u = d.rawQuery("SELECT * FROM rawMaterialUsages", null);
            if (u == null) return;
            // snapshot
            List<long[]> mats = new ArrayList<>();
            List<String> qualities = new ArrayList<>();
            List<Double> qtys = new ArrayList<>();
            try {
                int iMat = u.getColumnIndex("materialId");
                int iQ = u.getColumnIndex("quality");
                int iQty = u.getColumnIndex("qtyPerBag");
                // Without a material or quantity column nothing is migrated. A missing quality
                // column is treated as "" for every row.
                if (iMat < 0 || iQty < 0) return;
                while (u.moveToNext()) {
                    mats.add(new long[]{u.getLong(iMat)});
                    qualities.add(iQ >= 0 ? u.getString(iQ) : "");
                    qtys.add(u.getDouble(iQty));
                }
            } finally { u.close(); }
            for (int i = 0; i < mats.size(); i++) {
                long matId = mats.get(i)[0];
                String qual = qualities.get(i) == null ? "" : qualities.get(i);
                // find exact active product with that quality
                long prodId = 0;
                Cursor pc = d.rawQuery("SELECT id FROM products WHERE quality=? AND isActive=1 ORDER BY id LIMIT 1",
                        new String[]{qual});
                try { if (pc.moveToFirst()) prodId = pc.getLong(0); } finally { pc.close(); }
                if (prodId == 0) continue;
                // material name + cost/unit
                String matName = ""; double costPerUnit = 0; String qt = "";
                Cursor mc = d.rawQuery("SELECT name, packPricePkr, packWeightValue, packWeightUnit, usageUnit FROM rawMaterials WHERE id=?",
                        new String[]{String.valueOf(matId)});
                try {
                    if (mc.moveToFirst()) {
                        matName = mc.getString(0);
                        double pPkr = mc.getDouble(1), wV = mc.getDouble(2);
                        String wU = mc.getString(3); qt = mc.isNull(4) ? "" : mc.getString(4);
                        if ("ٹن".equals(wU)) wV *= 1000;
                        // Example: pack price 50000 with weight 1 in "ٹن" becomes 1000, and usage
                        // unit "گرام" makes it 1,000,000, so the rate is 0.05 per usage unit. When
                        // the weight is 0 the rate stays 0 instead of dividing by zero.
                        if (wV > 0) { if ("گرام".equals(qt)) wV *= 1000; costPerUnit = pPkr / wV; }
                    }
                } finally { mc.close(); }
                ContentValues b = new ContentValues();
                b.put("productId", prodId);
                b.put("refKind", "mat");
                b.put("refId", matId);
                b.put("materialName", matName == null ? "" : matName);
                b.put("qty", qtys.get(i));
                b.put("qtyUnit", qt);
                b.put("ratePkr", costPerUnit);
                d.insert("bomMaterials", null, b);
            }
        } catch (Exception ignored) {}
    }

    /* ── Payment terms ───────────── */

    public static void seedTermsIfEmpty(SQLiteDatabase d) {
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM paymentTerms", null);
        long n = 0;
        if (c != null) { if (c.moveToFirst()) n = c.getLong(0); c.close(); }
        if (n > 0) return;
        // Each entry is {name, days, isDefault}. Ids and sortOrder run 1 to 5 in this order, and
        // only the first entry is the default.
        Object[][] specs = {{"فوری — رسید پر",0,1},{"15 دن",15,0},{"30 دن",30,0},{"45 دن",45,0},{"60 دن",60,0}};
        for (int i = 0; i < specs.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("id", i+1); cv.put("name", (String)specs[i][0]); cv.put("days", (Integer)specs[i][1]);
            cv.put("isDefault", (Integer)specs[i][2]); cv.put("isActive", 1); cv.put("sortOrder", i+1);
            d.insert("paymentTerms", null, cv);
        }
    }

    public Row defaultTerm() {
        Row r = one("SELECT * FROM paymentTerms WHERE isDefault=1 AND isActive=1 ORDER BY sortOrder LIMIT 1");
        // Falls back to the first active term by sortOrder. Returns null when no term is active.
        return r != null ? r : one("SELECT * FROM paymentTerms WHERE isActive=1 ORDER BY sortOrder LIMIT 1");
    }

    /* ── Seeding: payment terms, chart, default location and the negative-stock
       setting (kept if already present) ──── */

    private void seed(SQLiteDatabase d) {
        seedTermsIfEmpty(d);
        Journal.seedChart(d);
        seedDefaultLocation(d);
        try {
            ContentValues cv = new ContentValues();
            cv.put("key", "unit.negativeStock");
            cv.put("value", "block");
            // IGNORE keeps any value already stored, so reseeding never resets this choice.
            // setSetting uses REPLACE instead.
            d.insertWithOnConflict("appSettings", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception ignored) {}
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
    public static String nowIso() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date());
    }

    /* ── date helpers (Calendar: week starts Saturday) ── */
    public static Calendar parseDate(String iso) {
        Calendar c = Calendar.getInstance();
        // On null or malformed input the calendar keeps the current date and time, and the
        // milliseconds are not zeroed, so callers get "now" rather than an error.
        try {
            String[] p = iso.split("-");
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1])-1, Integer.parseInt(p[2]), 0,0,0);
            c.set(Calendar.MILLISECOND, 0);
        } catch (Exception ignored) {}
        return c;
    }
    public static String fmtDate(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
    }
    public static String weekStart(String iso) { // Saturday-start
        Calendar c = parseDate(iso);
        int dow = c.get(Calendar.DAY_OF_WEEK); // 1=Sun..7=Sat
        // Equal to dow % 7, the days back to the latest Saturday. For example, Saturday (7) goes
        // back 0 days, Sunday (1) goes back 1 and Wednesday (4) goes back 4.
        int back = (dow - 7 + 7) % 7;
        c.add(Calendar.DATE, -back);
        return fmtDate(c);
    }
    public static String weekEnd(String iso) {
        Calendar c = parseDate(weekStart(iso));
        c.add(Calendar.DATE, 6);
        return fmtDate(c);
    }
    public static String addDays(String iso, int n) {
        Calendar c = parseDate(iso);
        c.add(Calendar.DATE, n);
        return fmtDate(c);
    }

    /* ── query helpers ─────────────────────────────────────────────── */

    public static class Row {
        public long id;
        public HashMap<String,Object> v = new HashMap<>();
        public String s(String k) { Object o = v.get(k); return o == null ? "" : String.valueOf(o); }
        /**
         * Null and non-numeric strings read as 0.
         */
        public double d(String k) { Object o = v.get(k); if (o == null) return 0; if (o instanceof Number) return ((Number)o).doubleValue(); try { return Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; } }
        /**
         * Truncates toward zero.
         */
        public long l(String k) { return (long) d(k); }
        public boolean isNull(String k) { return v.get(k) == null; }
    }
    // ── Record-lock audit trail ──────────────────────────────────────────────────
    private static final HashMap<String, String> DATE_COLS = new HashMap<>();
    // Tables that carry an audit trail.
    private static final HashSet<String> AUDIT_TABLES = new HashSet<>();
    static final HashMap<String, String> AUDIT_LABELS;
    // Tables that carry an `origin`, so audit() inherits where a record came from.
    private static final HashSet<String> ORIGIN_TABLES;

    public List<Row> query(String sql, String... args) {
        List<Row> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            String[] cols = c.getColumnNames();
            while (c.moveToNext()) {
                Row r = new Row();
                for (int i = 0; i < cols.length; i++) {
                    // A NULL column is still stored as a key, so Row.isNull is true and s() gives
                    // "".
                    if (c.isNull(i)) { r.v.put(cols[i], null); continue; }
                    int t = c.getType(i);
                    if (t == Cursor.FIELD_TYPE_INTEGER) r.v.put(cols[i], c.getLong(i));
                    else if (t == Cursor.FIELD_TYPE_FLOAT) r.v.put(cols[i], c.getDouble(i));
                    else r.v.put(cols[i], c.getString(i));
                }
                // Tables without an id column give id 0.
                r.id = r.l("id");
                out.add(r);
            }
        } finally { c.close(); }
        return out;
    }

    public Row one(String sql, String... args) {
        List<Row> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public double sum(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        // An empty result gives 0.
        try { return c.moveToFirst() ? c.getDouble(0) : 0; } finally { c.close(); }
    }

    /** Refuses changes to records dated in a closed fiscal year. */
    private void guardDate(SQLiteDatabase d, String table, ContentValues cv, long id) {
        if (HOOKS_OFF) return;
        String col = DATE_COLS.get(table);
        if (col == null) return;
        String v = cv != null ? cv.getAsString(col) : null;
        // When the write carries no date, the row's stored date is checked instead. For inserts
        // (id 0) no row lookup is done.
        if ((v == null || v.isEmpty()) && id > 0) {
            Cursor c = d.rawQuery("SELECT " + col + " FROM " + table + " WHERE id=?", new String[]{String.valueOf(id)});
            try { if (c.moveToFirst() && !c.isNull(0)) v = c.getString(0); } finally { c.close(); }
        }
        // Shorter than yyyy-MM-dd, or missing, means no check. Dates are compared as strings,
        // which orders correctly only for the zero-padded ISO form.
        if (v == null || v.length() < 10) return;
        Cursor f = d.rawQuery("SELECT label FROM fiscalYears WHERE closed=1 AND startDate<=? AND endDate>=?", new String[]{v, v});
        try {
            if (f.moveToFirst()) throw new IllegalStateException(Str.t("error.date.in.closed.year.1") + f.getString(0) + Str.t("error.date.in.closed.year.2"));
        } finally { f.close(); }
    }

    // Writes one audit log entry; a blank origin is logged as "دستی".
    public static void audit(SQLiteDatabase d, String table, String action, long recId, String label, String origin) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("logDate", today());
            cv.put("recordType", table);
            cv.put("action", action);
            cv.put("recordId", recId);
            cv.put("summary", label == null ? "" : label);
            // origin is never blank — an un-attributed record reads plain "دستی".
            cv.put("origin", (origin == null || origin.isEmpty()) ? "دستی" : origin);
            cv.put("createdAt", nowIso());
            // Failures are swallowed so an audit error never aborts the write being logged.
            d.insert("auditLog", null, cv);
        } catch (Exception ignored) {}
    }

    private void auditHook(SQLiteDatabase d, String table, String action, long id, ContentValues cv) {
        if (HOOKS_OFF || !AUDIT_TABLES.contains(table)) return;
        // Origin: from the values being written, or the row's existing origin on update/delete.
        String origin = cv != null ? cv.getAsString("origin") : null;
        // The stored origin is read only for tables in ORIGIN_TABLES, and only when the write
        // itself carries none.
        if ((origin == null || origin.isEmpty()) && id > 0 && ORIGIN_TABLES.contains(table)) {
            Cursor c = null;
            try {
                c = d.rawQuery("SELECT origin FROM " + table + " WHERE id=?", new String[]{String.valueOf(id)});
                if (c.moveToFirst() && !c.isNull(0)) origin = c.getString(0);
            } catch (Exception ignored) {
            } finally { if (c != null) c.close(); }
        }
        String un = AUDIT_LABELS.get(table);
        // The summary reads "<label> نمبر <id> — <action>". Tables with no label fall back to the
        // table name.
        audit(d, un == null ? table : un, action, id,
                (un == null ? table : un) + " نمبر " + id + " — " + action, origin);
    }

    private void bumpGen(String table) {
        // Counts only writes to tables that have a date column, and not while HOOKS_OFF is set.
        if (!HOOKS_OFF && DATE_COLS.containsKey(table)) DATA_GEN++;
    }

    public long insert(String table, ContentValues cv) {
        LicenseGuard.enforceDbWrite(ctx, this, table, true);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        guardDate(d, table, cv, 0);
        AgentBoundary.guardInsert(this, d, table, cv);
        long id = d.insert(table, null, cv);
        // insert returns -1 on failure, so only a stored row is audited and counted.
        if (id > 0) { auditHook(d, table, "بنایا", id, cv); bumpGen(table); }
        return id;
    }

    public void update(String table, ContentValues cv, long id) {
        LicenseGuard.enforceDbWrite(ctx, this, table, false);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        guardDate(d, table, cv, id);
        d.update(table, cv, "id=?", new String[]{String.valueOf(id)});
        auditHook(d, table, "تبدیل کیا", id, cv);
        bumpGen(table);
    }

    public void delete(String table, long id) {
        LicenseGuard.enforceDbWrite(ctx, this, table, false);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        Row before = null; try { before = one("SELECT * FROM " + table + " WHERE id=?", String.valueOf(id)); } catch (Exception ignored) {}
        // The stored date is checked, so a record in a closed year cannot be deleted. It is passed
        // with id 0 so guardDate does not read the row again.
        if (before != null) { String c = DATE_COLS.get(table); if (c != null && !before.s(c).isEmpty()) { ContentValues dv = new ContentValues(); dv.put(c, before.s(c)); guardDate(d, table, dv, 0); } }
        // Audited before the delete so auditHook can still read the row's origin.
        auditHook(d, table, "حذف کیا", id, null);
        d.delete(table, "id=?", new String[]{String.valueOf(id)});
        bumpGen(table);
    }

    public void deleteWhere(String table, String where, String... args) {
        LicenseGuard.enforceDbWrite(ctx, this, table, false);
        UpdateGuard.enforceDbWrite(ctx, table);
        SQLiteDatabase d = getWritableDatabase();
        String col = DATE_COLS.get(table);
        if (col != null && !HOOKS_OFF) {
            Cursor c = d.rawQuery("SELECT DISTINCT " + col + " FROM " + table + ((where != null && !where.isEmpty()) ? " WHERE " + where : ""), args);
            // Every distinct date matched is checked before anything is deleted, so one date in a
            // closed year aborts the whole delete. An empty or null where clause covers every row.
            try { while (c.moveToNext()) { if (c.isNull(0)) continue; ContentValues cv = new ContentValues(); cv.put(col, c.getString(0)); guardDate(d, table, cv, 0); } }
            finally { c.close(); }
        }
        d.delete(table, where, args);
    }

    public static String dateColumnOf(String table) { return DATE_COLS.get(table); }

    /** True when `childProduct` is reachable from `parentProduct` through "prod" ingredient links. */
    public boolean recipeWouldCycle(long childProduct, long parentProduct) {
        // A parent of 0 or less is treated as "no parent", which never cycles.
        if (parentProduct <= 0) return false;
        HashSet<Long> seen = new HashSet<>();
        ArrayDeque<Long> stack = new ArrayDeque<>(); stack.push(parentProduct);
        while (!stack.isEmpty()) {
            long p = stack.pop();
            if (p == childProduct) return true;
            // The seen set stops the walk from looping on a cycle that already exists. Each
            // visited product costs one query.
            if (!seen.add(p)) continue;
            for (Row l : query("SELECT refId FROM bomMaterials WHERE productId=? AND refKind='prod'", String.valueOf(p))) {
                long r = l.l("refId"); if (r > 0) stack.push(r);
            }
        }
        return false;
    }

    public void exec(String sql) { getWritableDatabase().execSQL(sql); }

    /** Execute a body of writes atomically. Reentrant-safe: if already inside a
        transaction, it just runs. */
    public void runInTxn(Runnable body) {
        SQLiteDatabase d = getWritableDatabase();
        // A nested call joins the outer transaction, and only the outermost call commits. If body
        // throws, the transaction ends without success and rolls back.
        if (d.inTransaction()) { body.run(); return; }
        d.beginTransaction();
        try { body.run(); d.setTransactionSuccessful(); } finally { d.endTransaction(); }
    }
    public Long idemLookup(String key) {
        if (key == null) return null;
        // Returns null for an unknown key or a NULL result.
        Row r = one("SELECT resultId FROM docIdem WHERE key=?", key);
        return (r == null || r.isNull("resultId")) ? null : r.l("resultId");
    }
    public void idemRecord(String key, long resultId) {
        if (key == null) return;
        ContentValues cv = new ContentValues();
        cv.put("key", key); cv.put("resultId", resultId); cv.put("createdAt", nowIso());
        // REPLACE means a later result for the same key overwrites the earlier one.
        getWritableDatabase().insertWithOnConflict("docIdem", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getSetting(String key, String def) {
        try {
            Row r = one("SELECT value FROM appSettings WHERE key=?", key);
            // A missing row, a NULL value or any error gives def.
            return r == null || r.isNull("value") ? def : r.s("value");
        } catch (Exception e) { return def; }
    }
    public double getSettingD(String key, double def) { return Ui.parse(getSetting(key, ""), def); }
    public void setSetting(String key, String value) {
        SQLiteDatabase d = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("key", key); cv.put("value", value);
        d.insertWithOnConflict("appSettings", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A party's opening entry, or null when none exists. */
    public Row partyOpening(String partyType, long partyId) {
        // Returns the earliest entry by id. Query errors give null.
        try { return one("SELECT * FROM partyOpenings WHERE partyType=? AND partyId=? ORDER BY id LIMIT 1",
                partyType, String.valueOf(partyId)); } catch (Exception e) { return null; }
    }
}
