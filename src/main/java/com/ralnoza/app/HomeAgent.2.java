package com.ralnoza.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home finance ledger helpers backed by SkyDb. */
public final class HomeAgent {

    private HomeAgent() { }

    // ── Identity + shape helpers ─────────────────────────────────
    static String uid(String p) { return p + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16); }
    static String nowIso() { return SkyDb.nowIso(); }

    public static String todayISO() {
        // Uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
    static String isoOf(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
    static Calendar calOf(String iso) {
        Calendar c = Calendar.getInstance();
        // Expects zero-padded "yyyy-MM-dd". A shorter string throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        c.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
            Integer.parseInt(iso.substring(8, 10)), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
    static String addDaysISO(String iso, int days) {
        Calendar c = calOf(iso);
        c.add(Calendar.DAY_OF_MONTH, days);
        return isoOf(c);
    }
    static int daysInMonthOf(int year, int monthIndex) {
        Calendar c = Calendar.getInstance();
        // Day 0 of the following month rolls back to the last day of monthIndex. For example,
        // monthIndex 1 in a leap year gives 29.
        c.set(year, monthIndex + 1, 0);
        return c.get(Calendar.DAY_OF_MONTH);
    }
    static int diffDays(String a, String b) {
        // Rounding absorbs a 23- or 25-hour day across a daylight-saving change, so two local
        // midnights one calendar day apart always give 1, never 0.
        return (int) Math.round((calOf(b).getTimeInMillis() - calOf(a).getTimeInMillis()) / 86400000.0);
    }

    /** Paisa → "Rs 1,234" / "Rs 1,234.50" when the paisa part is non-zero. */
    public static String fmtPaisa(long paisa) {
        long rupees = paisa / 100;
        // Integer division truncates toward zero. For example, 123450 gives "Rs 1,234.50" and
        // 123400 gives "Rs 1,234".
        long p = Math.abs(paisa % 100);
        String s = "Rs " + String.format(Locale.US, "%,d", rupees);
        return p == 0 ? s : s + "." + String.format(Locale.US, "%02d", p);
    }
    /**
     * Rounding rather than truncating keeps 12.34 * 100.0 (1233.999…) at 1234.
     */
    public static long toPaisa(double rupees) { return Math.round(rupees * 100.0); }

    // ── Schema + seeding ─────────────────────────────────────────
    /** Create the HomeAgent tables, seed defaults once. Idempotent. */
    public static void ensure(SkyDb db) {
        SQLiteDatabase d = db.getWritableDatabase();
        for (String sql : SkyDb.V313_CREATES) {
            // A failing statement is skipped so the remaining creates and the seeding still run.
            try { d.execSQL(sql); } catch (Exception ignored) { }
        }
        ensureSeed(db);
    }

    /** Seed default ledger categories, the Cash account and the main profile once each. */
    public static void ensureSeed(SkyDb db) {
        SkyDb.Row n = db.one("SELECT COUNT(*) AS n FROM ha_categories");
        // Seeds only when the table has no rows at all. The count includes soft-deleted rows, so
        // deleting categories never reseeds them. Ids are "hcat_" plus slug, which catIdBySlug
        // relies on.
        if (n == null || n.l("n") == 0) {
            for (int i = 0; i < DEFAULT_CATEGORIES.length; i++) {
                String[] c = DEFAULT_CATEGORIES[i];
                ContentValues v = base("hcat_" + c[0]);
                v.put("slug", c[0]); v.put("nameUr", c[1]); v.put("nameEn", c[2]);
                v.put("icon", c[3]); v.put("color", c[4]); v.put("type", c[5]);
                v.put("isDefault", 1); v.put("sortOrder", i);
                rawInsert(db, "ha_categories", v);
            }
        }
        SkyDb.Row an = db.one("SELECT COUNT(*) AS n FROM ha_accounts");
        if (an == null || an.l("n") == 0) {
            ContentValues v = base("hacc_cash");
            v.put("name", "نقد"); v.put("nameEn", "Cash"); v.put("type", "cash");
            v.put("openingBalancePaisa", 0); v.put("currentBalancePaisa", 0); v.put("isArchived", 0);
            rawInsert(db, "ha_accounts", v);
        }
        if (db.one("SELECT id FROM ha_profile WHERE id='main'") == null) {
            ContentValues v = base("main");
            v.put("onboardingStage", "not_started");
            rawInsert(db, "ha_profile", v);
        }
    }

    private static ContentValues base(String id) {
        ContentValues v = new ContentValues();
        v.put("id", id); v.put("createdAt", nowIso()); v.put("updatedAt", nowIso());
        return v;
    }
    static void rawInsert(SkyDb db, String table, ContentValues v) {
        db.getWritableDatabase().insert(table, null, v);
    }
    static void rawUpdate(SkyDb db, String table, ContentValues v, String id) {
        // Mutates the caller's ContentValues by adding updatedAt.
        v.put("updatedAt", nowIso());
        db.getWritableDatabase().update(table, v, "id=?", new String[] { id });
    }
    static SkyDb.Row row(SkyDb db, String table, String id) {
        if (id == null) return null;
        // table and order are concatenated into SQL, so callers pass only fixed table names and
        // column lists.
        return db.one("SELECT * FROM " + table + " WHERE id=?", id);
    }
    static List<SkyDb.Row> live(SkyDb db, String table, String order) {
        return db.query("SELECT * FROM " + table + " WHERE deletedAt IS NULL"
            + (order == null ? "" : " ORDER BY " + order));
    }
    static String catName(SkyDb db, String catId, boolean en) {
        SkyDb.Row r = row(db, "ha_categories", catId);
        if (r == null) return catId == null ? "" : catId;
        String v = en ? r.s("nameEn") : r.s("nameUr");
        // A missing category yields its id, or "" for a null id. An empty English name falls back
        // to the Urdu one.
        return v.isEmpty() ? r.s("nameUr") : v;
    }
    static String catIdBySlug(String s) { return "hcat_" + s; }

    public static String setting(SkyDb db, String key, String def) {
        SkyDb.Row r = row(db, "ha_settings", key);
        return r == null || r.isNull("value") ? def : r.s("value");
    }
    public static void setSetting(SkyDb db, String key, String val) {
        ContentValues v = base(key); v.put("value", val);
        if (row(db, "ha_settings", key) == null) rawInsert(db, "ha_settings", v);
        else rawUpdate(db, "ha_settings", v, key);
    }
    public static String confirmationMode(SkyDb db) { return setting(db, "confirmationMode", "always"); }
    public static long confirmThresholdPaisa(SkyDb db) {
        // Default threshold is 500000 paisa, which is Rs 5,000. An unparsable stored value falls
        // back to it.
        try { return Long.parseLong(setting(db, "confirmThresholdPaisa", "500000")); }
        catch (Exception e) { return 500000; }
    }
    public static int monthStartDay(SkyDb db) {
        // Clamped to 1..28 so the start day exists in every month, February included. For example,
        // "31" becomes 28, "0" becomes 1, and non-numeric text becomes 1.
        try { return Math.min(28, Math.max(1, Integer.parseInt(setting(db, "monthStartDay", "1")))); }
        catch (Exception e) { return 1; }
    }

    // ── Pay-month periods ────────────────────────────────────────
    public static class Period {
        public String startISO, endISO, nextISO, label; public int daysInMonth;
    }

    /** Current pay-month containing {@code isoDate} (defaults to today). */
    public static Period monthPeriod(SkyDb db, String isoDate) {
        int start = monthStartDay(db);
        Calendar today = calOf(isoDate == null ? todayISO() : isoDate);
        Calendar ms = Calendar.getInstance();
        ms.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), start, 0, 0, 0);
        ms.set(Calendar.MILLISECOND, 0);
        // if the month start day is in the future this month, the current month started last month
        if (today.get(Calendar.DAY_OF_MONTH) < start) ms.add(Calendar.MONTH, -1);
        // The period runs from the start day up to the day before the next start. With start day
        // 25 and a date on the 10th, it spans the 25th of the previous month to the 24th of this
        // one, and label names the earlier month.
        Calendar me = (Calendar) ms.clone(); me.add(Calendar.MONTH, 1);
        Calendar end = (Calendar) me.clone(); end.add(Calendar.DAY_OF_MONTH, -1);
        Period p = new Period();
        p.startISO = isoOf(ms); p.endISO = isoOf(end); p.nextISO = isoOf(me);
        p.label = String.format(Locale.US, "%04d-%02d", ms.get(Calendar.YEAR), ms.get(Calendar.MONTH) + 1);
        // Length of this pay-month in days, always 28 to 31.
        p.daysInMonth = diffDays(p.startISO, p.nextISO);
        return p;
    }

    static boolean txInPeriod(SkyDb.Row t, Period p) {
        String d = t.s("dateISO");
        // Plain string comparison matches date order only because every dateISO is zero-padded
        // yyyy-MM-dd. Both ends are inclusive.
        return d.compareTo(p.startISO) >= 0 && d.compareTo(p.endISO) <= 0;
    }

    static List<SkyDb.Row> monthTxs(SkyDb db, String isoDate, String upToISO) {
        Period p = monthPeriod(db, isoDate);
        List<SkyDb.Row> out = new ArrayList<SkyDb.Row>();
        for (SkyDb.Row t : live(db, "ha_transactions", "dateISO, createdAt")) {
            if (txInPeriod(t, p) && (upToISO == null || t.s("dateISO").compareTo(upToISO) <= 0)) out.add(t);
        }
        return out;
    }
    static long sumType(List<SkyDb.Row> txs, String type) {
        long s = 0;
        for (SkyDb.Row t : txs) if (type.equals(t.s("type"))) s += t.l("amountPaisa");
        return s;
    }

    // ── Parser bridges (learned merchant → category map) ─────────
    public static Map<String, String> merchantMap(SkyDb db, Set<String> anchored) {
        Map<String, String> m = new HashMap<String, String>();
        // Rows are ordered by createdAt so the newest transaction for a merchant wins. Corrections
        // are applied afterwards and override every transaction-derived mapping. Empty normalized
        // keys are skipped.
        for (SkyDb.Row t : live(db, "ha_transactions", "createdAt")) {
            String k = HaParser.normKey(t.s("merchant"));
            if (!k.isEmpty()) m.put(k, t.s("categoryId"));
        }
        for (SkyDb.Row c : live(db, "ha_corrections", "createdAt")) {
            String k = HaParser.normKey(c.s("merchant"));
            if (!k.isEmpty()) {
                m.put(k, c.s("correctedCategoryId"));
                // Only merchants fixed by a correction are recorded as anchored.
                if (anchored != null) anchored.add(k);
            }
        }
        return m;
    }

    public static List<HaParser.Acct> parserAccounts(SkyDb db) {
        List<HaParser.Acct> out = new ArrayList<HaParser.Acct>();
        for (SkyDb.Row a : live(db, "ha_accounts", "createdAt")) {
            out.add(new HaParser.Acct(a.s("id"), a.s("name"),
                a.s("nameEn"), a.s("type")));
        }
        return out;
    }

    /** Account of the most recent transaction whose account still exists, else the Cash account. */
    public static String lastUsedAccountId(SkyDb db) {
        for (SkyDb.Row t : live(db, "ha_transactions", "createdAt DESC")) {
            // Only a missing account row is skipped. row() does not filter deletedAt, so a
            // soft-deleted account still qualifies.
            if (row(db, "ha_accounts", t.s("accountId")) != null) return t.s("accountId");
        }
        return "hacc_cash";
    }

    public static HaParser.Result parseLocal(SkyDb db, String utterance) {
        HashSet<String> anchored = new HashSet<String>();
        // Java evaluates arguments left to right, so merchantMap fills anchored before the parser
        // receives it.
        return HaParser.parseLocal(utterance, todayISO(), merchantMap(db, anchored), anchored,
            parserAccounts(db), lastUsedAccountId(db), "hacc_cash");
    }
    public static Object[] suggestCategory(SkyDb db, String merchant, String text) {
        HashSet<String> anchored = new HashSet<String>();
        return HaParser.suggestCategory(merchantMap(db, anchored), anchored, merchant, text);
    }

    // ── Correction learning (capped at 500) ──────────────────────
    public static void learnCorrection(SkyDb db, String originalText, String merchant,
                                        String aiCategoryId, String correctedCategoryId) {
        ContentValues v = base(uid("hcorr"));
        v.put("originalText", originalText); v.put("merchant", merchant);
        v.put("aiCategoryId", aiCategoryId); v.put("correctedCategoryId", correctedCategoryId);
        rawInsert(db, "ha_corrections", v);
        SkyDb.Row c = db.one("SELECT COUNT(*) AS n FROM ha_corrections WHERE deletedAt IS NULL");
        // Keeps at most 500 live corrections. For example, 503 live rows soft-delete the 3 oldest.
        if (c != null && c.l("n") > 500) {
            List<SkyDb.Row> old = db.query(
                "SELECT id FROM ha_corrections WHERE deletedAt IS NULL ORDER BY createdAt LIMIT ?",
                String.valueOf(c.l("n") - 500));
            for (SkyDb.Row o : old) softDelete(db, "ha_corrections", o.s("id"));
        }
    }

    static void softDelete(SkyDb db, String table, String id) {
        ContentValues v = new ContentValues(); v.put("deletedAt", nowIso());
        rawUpdate(db, table, v, id);
    }

    /** Apply a transaction's balance effect on account(s); snapshot pre-states into undo. */
    static void applyTxEffect(SkyDb db, SkyDb.Row tx, int sign, Snap undo) {
        // Pass sign +1 to apply a transaction and -1 to reverse it. Expense and transfer debit the
        // source account, income credits it, and any other type leaves the balance unchanged.
        if (tx == null || tx.s("accountId").isEmpty()) return;
        SkyDb.Row acc = row(db, "ha_accounts", tx.s("accountId"));
        if (acc == null) return;
        // Snapshot is taken before the update so undo holds the pre-change balance.
        if (undo != null) undo.touch(db, "ha_accounts", acc.s("id"));
        String type = tx.s("type");
        long amt = tx.l("amountPaisa");
        long delta = "expense".equals(type) || "transfer".equals(type) ? -amt
            : ("income".equals(type) ? amt : 0);
        ContentValues u = new ContentValues();
        u.put("currentBalancePaisa", acc.l("currentBalancePaisa") + sign * delta);
        rawUpdate(db, "ha_accounts", u, acc.s("id"));
        if ("transfer".equals(type) && !tx.s("toAccountId").isEmpty()) {
            SkyDb.Row to = row(db, "ha_accounts", tx.s("toAccountId"));
            if (to == null) return;
            if (undo != null) undo.touch(db, "ha_accounts", to.s("id"));
            ContentValues u2 = new ContentValues();
            // The transfer target is credited the full amount, mirroring the debit on the source.
            u2.put("currentBalancePaisa", to.l("currentBalancePaisa") + sign * amt);
            rawUpdate(db, "ha_accounts", u2, to.s("id"));
        }
    }

    /** Serialize a row to JSON for undo snapshots. */
    static JSONObject rowJson(SkyDb.Row r) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : r.v.entrySet()) {
                Object v = e.getValue();
                if (v == null) o.put(e.getKey(), JSONObject.NULL);
                else if (v instanceof Number) o.put(e.getKey(), ((Number) v).doubleValue());
                else o.put(e.getKey(), String.valueOf(v));
            }
        } catch (Exception ignored) { }
        return o;
    }

    /** Reverse one undo snapshot: soft-delete created rows, restore touched rows' pre-state. */
    static boolean applyUndo(SkyDb db, String json) {
        if (json == null || json.isEmpty()) return false;
        try {
            JSONObject snap = new JSONObject(json);
            JSONArray created = snap.optJSONArray("created");
            // Rows created by the action are soft-deleted, never removed.
            if (created != null) for (int i = 0; i < created.length(); i++) {
                JSONObject o = created.getJSONObject(i);
                softDelete(db, o.getString("table"), o.getString("id"));
            }
            JSONArray touched = snap.optJSONArray("touched");
            // Walked newest first so that when a row was touched more than once, its earliest
            // pre-state is written last and wins.
            if (touched != null) for (int i = touched.length() - 1; i >= 0; i--) {
                JSONObject o = touched.getJSONObject(i);
                String table = o.getString("table"), id = o.getString("id");
                // A null pre-state means the row did not exist before the action, so it is removed
                // outright rather than soft-deleted.
                if (o.isNull("before")) {
                    db.getWritableDatabase().delete(table, "id=?", new String[] { id });
                } else {
                    JSONObject b = o.getJSONObject("before");
                    ContentValues v = new ContentValues();
                    Iterator<String> keys = b.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        if (b.isNull(k)) { v.putNull(k); continue; }
                        Object val = b.get(k);
                        if (val instanceof Number) {
                            double dv = ((Number) val).doubleValue();
                            // rowJson stored every number as a double. Whole values go back as
                            // long except these three real-valued columns, so a volume of 3.0
                            // stays real.
                            if (dv == Math.floor(dv) && !k.equals("aiConfidence")
                                    && !k.equals("liters") && !k.equals("odometer")) {
                                v.put(k, (long) dv);
                            } else {
                                v.put(k, dv);
                            }
                        } else {
                            v.put(k, String.valueOf(val));
                        }
                    }
                    // replace the row wholesale with its pre-state
                    db.getWritableDatabase().delete(table, "id=?", new String[] { id });
                    db.getWritableDatabase().insert(table, null, v);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Create a transaction row directly from a JSON action. */
    static String newTx(SkyDb db, JSONObject a) throws Exception {
        String id = uid("htx");
        ContentValues v = base(id);
        v.put("type", a.optString("type", "expense"));
        v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
        v.put("accountId", a.optString("accountId", lastUsedAccountId(db)));
        // optString returns the default only when the key is absent, so an explicit empty
        // accountId is caught here.
        if (v.getAsString("accountId") == null || v.getAsString("accountId").isEmpty()) v.put("accountId", "hacc_cash");
        v.put("toAccountId", a.optString("toAccountId", ""));
        v.put("categoryId", a.optString("categoryId", catIdBySlug("other")));
        v.put("dateISO", a.optString("dateISO", todayISO()));
        v.put("merchant", a.optString("merchant", ""));
        v.put("note", a.optString("note", ""));
        v.put("source", a.optString("source", "agent"));
        // aiConfidence is left unset when absent or JSON null.
        if (a.has("aiConfidence") && !a.isNull("aiConfidence")) v.put("aiConfidence", a.optDouble("aiConfidence"));
        v.put("recurringId", a.optString("recurringId", ""));
        v.put("vehicleId", a.optString("vehicleId", ""));
        v.put("receiptId", a.optString("receiptId", ""));
        rawInsert(db, "ha_transactions", v);
        return id;
    }

}
