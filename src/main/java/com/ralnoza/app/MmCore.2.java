package com.ralnoza.app;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class MmCore {

    public interface Store {
        List<Map<String, Object>> all(String table);

        String getKv(String key);

        void put(String table, Map<String, Object> rec);

        void putKv(String key, String value);

        void remove(String table, String id);
    }

    public static final class Leg { public String entity; public String fundId; public long amountPaisa; }

    public static final String[] HIJRI_MONTHS_UR;
    public static final Map<String, String> COLL_TABLE;
    static final String[] FINANCIAL_AUDIT_ACTIONS;
    public final Store store;

    /**
     * Rounds to the nearest paisa, e.g. 10.5 → 1050.
     */
    public static long toPaisa(double rupees) { return Math.round(rupees * 100d); }

    /**
     * Whole values below 1e15 print without ".0", e.g. 5.0 → "5". Other values use
     * Double.toString.
     */
    public static String numStr(Object o) { double n = dbl(o); return n == Math.floor(n) && Math.abs(n) < 1e15 ? Long.toString((long) n) : Double.toString(n); }

    /**
     * Keys and values alternate. A trailing key without a value is dropped, and a repeated key
     * keeps its last value.
     */
    public static Map<String, Object> draft(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]); return m;
    }
    /**
     * Anything that is not a List yields a new empty list, so writes to it do not reach the input.
     */
    @SuppressWarnings("unchecked") public static List<Object> listOf(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    @SuppressWarnings("unchecked") public static Map<String, Object> mapOf(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    private static long _seq = 0;
    /**
     * The id is the prefix, then time, sequence and a random 0–1295 value, each in base 36 and
     * joined without separators.
     */
    static String uid(String prefix) { _seq++; return prefix + "_" + Long.toString(System.currentTimeMillis(), 36) + Long.toString(_seq, 36) + Long.toString((long) (Math.random() * 1296), 36); }
    /**
     * nowIso is in UTC, but todayISO uses the default time zone, so near midnight they can
     * disagree on the date.
     */
    public static String nowIso() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date()); }
    public static String todayISO() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); return f.format(new Date()); }
    static String pad2(int n) { return String.format(Locale.US, "%02d", n); }
    static String pad4(long n) { return String.format(Locale.US, "%04d", n); }
    public static String ymOf(String isoDate) { return isoDate == null || isoDate.length() < 7 ? "" : isoDate.substring(0, 7); }
    /**
     * Calendar months are 0-based, so month m with day 0 rolls back to the last day of month ym.
     * For example, "2024-02" gives set(2024, 2, 0) = 29 Feb, so the result is ["2024-02-01",
     * "2024-02-29"].
     */
    public static String[] monthRange(String ym) { int y = Integer.parseInt(ym.substring(0, 4)), m = Integer.parseInt(ym.substring(5, 7));
        Calendar c = Calendar.getInstance(); c.set(y, m, 0); return new String[] { ym + "-01", ym + "-" + pad2(c.get(Calendar.DAY_OF_MONTH)) }; }
    static String nextYM(String ym) { int y = Integer.parseInt(ym.substring(0, 4)), m = Integer.parseInt(ym.substring(5, 7)); m++; if (m > 12) { m = 1; y++; } return y + "-" + pad2(m); }
    static String prevYM(String ym) { int y = Integer.parseInt(ym.substring(0, 4)), m = Integer.parseInt(ym.substring(5, 7)); m--; if (m < 1) { m = 12; y--; } return y + "-" + pad2(m); }
    public static String addDaysISO(String iso, int days) { Calendar c = MmParser.calOfIso(iso); c.add(Calendar.DAY_OF_MONTH, days); return MmParser.isoOf(c); }
    /**
     * The span is rounded to the nearest whole day, so a span that is not an exact multiple of
     * 86,400,000 ms is not cut short. The result is positive when b is later than a.
     */
    static long diffDays(String a, String b) { return Math.round((MmParser.calOfIso(b).getTimeInMillis() - MmParser.calOfIso(a).getTimeInMillis()) / 86400000.0); }
    /**
     * Thousands separators are added, and the paisa part appears only when non-zero. Examples:
     * -123456 → "-1,234.56", 10000 → "100".
     */
    public static String fmt(long paisa) { String neg = paisa < 0 ? "-" : "";
        long a = Math.abs(paisa); long r = a / 100, p = a % 100;
        String whole = String.format(Locale.US, "%,d", r); return neg + whole + (p != 0 ? "." + pad2((int) p) : ""); }
    public static String fmtFull(long paisa) { return "Rs " + fmt(paisa); }

    public static final String[] ENTITIES = {"MOSQUE", "MADRASA"};

    // rows: id, entity, nameUr, nameEn, zakatEligible
    public static final Object[][] SEED_CATEGORIES;

    // rows: code, nameUr, nameEn, type
    public static final String[][] SEED_COA;

    public MmCore(Store store) { this.store = store; }

    public List<Map<String, Object>> live(String coll) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Null rows and rows with a deletedAt value are left out, so get never returns them.
        for (Map<String, Object> r : store.all(COLL_TABLE.get(coll))) if (r != null && r.get("deletedAt") == null) out.add(r);
        return out;
    }
    public Map<String, Object> get(String coll, String id) {
        if (id == null) return null;
        for (Map<String, Object> r : live(coll)) if (id.equals(str(r.get("id")))) return r;
        return null;
    }
    void save(String coll, Map<String, Object> rec) { store.put(COLL_TABLE.get(coll), rec); }

    // new record with common fields
    Map<String, Object> mkRec(String prefix, Map<String, Object> fields) {
        Map<String, Object> r = new LinkedHashMap<>();
        String n = nowIso();
        r.put("id", uid(prefix)); r.put("createdAt", n); r.put("updatedAt", n); r.put("deletedAt", null);
        // Caller fields are applied after the defaults, so they can override id and the
        // timestamps.
        if (fields != null) r.putAll(fields);
        return r;
    }
    static void touch(Map<String, Object> r) { r.put("updatedAt", nowIso()); }

    // ---------------- kv: settings / profile / counters ----------------
    Map<String, Object> kvJson(String key) {
        // A missing or empty value yields a new empty map, which is not stored until kvPut.
        String raw = store.getKv(key); return raw == null || raw.isEmpty() ? new LinkedHashMap<>() : MmJson.parseObj(raw); }
    void kvPut(String key, Map<String, Object> obj) { store.putKv(key, MmJson.stringify(obj)); }

    public Map<String, Object> settings() { ensure(); return kvJson("settings"); }
    public Map<String, Object> profile() { ensure(); return kvJson("profile"); }
    Map<String, Object> counters() { return kvJson("counters"); }

    public void saveProfile(Map<String, Object> patch, String by) {
        ensure(); Map<String, Object> p = kvJson("profile");
        // A patch never overwrites id or createdAt. Other keys, including ones with null values,
        // replace what is stored.
        if (patch != null) for (String k : patch.keySet()) if (!"id".equals(k) && !"createdAt".equals(k)) p.put(k, patch.get(k));
        kvPut("profile", p);
    }
    public void saveSettings(Map<String, Object> patch, String by) {
        ensure(); Map<String, Object> s = kvJson("settings");
        if (patch != null) for (String k : patch.keySet()) if (!"id".equals(k) && !"createdAt".equals(k)) s.put(k, patch.get(k));
        kvPut("settings", s);
    }

    /**
     * An empty or missing role counts as "muhtamim". canWrite rejects any role outside the three
     * named.
     */
    public String currentRole() { String r = str(settings().get("currentRole")); return r.isEmpty() ? "muhtamim" : r; }
    public boolean canWrite() { String rl = currentRole(); return "muhtamim".equals(rl) || "khazin".equals(rl) || "clerk".equals(rl); }
    public boolean canApprove() { return "muhtamim".equals(currentRole()); }

    // seeds defaults on first run; on later runs fills in missing settings, profile and counter fields
    public void ensure() {
        String rawSettings = store.getKv("settings");
        // A first run is detected only by a missing settings key. Once settings exist, funds and
        // categories are never seeded here again.
        if (rawSettings == null) {
            kvPut("profile", draft("mosqueName", "", "madrasaName", "", "city", "", "phone", "", "address", "",
                    "instType", "both", "logoData", ""));
            kvPut("settings", draft(
                    "approvalThresholdPaisa", 5000000L, "approvalHighPaisa", 20000000L,
                    "separationOfDuties", true, "currentRole", "muhtamim",
                    "splitDefaultMosquePct", 50L,
                    // zakat statement and declared eligibility stay blank until set
                    "zakatStatement", "", "zakatEligibleDeclared", false));
            kvPut("counters", draft("incomeMOSQUE", 0L, "incomeMADRASA", 0L, "expense", 0L));
            // general, zakat and construction fund per entity, then default categories
            for (String ent : ENTITIES) {
                String pre = "MOSQUE".equals(ent) ? "mx_m_" : "mx_d_";
                save("funds", seedFund(ent, "general", draft("name", "\u0639\u0627\u0645 \u0641\u0646\u0688", "fundType", "general", "restricted", false)));
                save("funds", seedFund(ent, "zakat", draft("name", "\u0632\u06a9\u0648\u0670\u06c3 \u0641\u0646\u0688", "fundType", "zakat", "restricted", true, "purposeText", "\u0645\u0633\u062a\u062d\u0642\u06cc\u0646 \u06a9\u06d2 \u0644\u06cc\u06d2")));
                Map<String, Object> con = draft("name", "\u062a\u0639\u0645\u06cc\u0631 \u0641\u0646\u0688", "fundType", "construction", "restricted", true,
                        "purposeText", "\u062a\u0639\u0645\u06cc\u0631 \u0648 \u0645\u0631\u0645\u062a \u06a9\u06d2 \u0644\u06cc\u06d2");
                List<Object> allowed = new ArrayList<>(); allowed.add(pre + "construction"); allowed.add(pre + "repair");
                con.put("allowedCategoryIds", allowed);
                save("funds", seedFund(ent, "construction", con));
            }
            for (Object[] c : SEED_CATEGORIES) {
                Map<String, Object> cat = mkRec("mxcat", draft("entity", c[1], "nameUr", c[2], "nameEn", c[3],
                        "zakatEligible", c[4], "isDefault", true));
                // Seed categories take their fixed ids, so allowedCategoryIds built from the
                // prefixes above can match them.
                cat.put("id", (String) c[0]);
                save("categories", cat);
            }
            seedCoa();
            return;
        }
        // forward-migration: older store → patch missing settings/profile/counter fields
        Map<String, Object> s = kvJson("settings"); boolean dirty = false;
        // Each default is written only when absent, so existing values are kept. Each object is
        // rewritten only if something changed.
        if (s.get("approvalThresholdPaisa") == null) { s.put("approvalThresholdPaisa", 5000000L); dirty = true; }
        if (s.get("approvalHighPaisa") == null) { s.put("approvalHighPaisa", 20000000L); dirty = true; }
        if (s.get("separationOfDuties") == null) { s.put("separationOfDuties", true); dirty = true; }
        if (s.get("zakatStatement") == null) { s.put("zakatStatement", ""); dirty = true; }
        if (s.get("zakatEligibleDeclared") == null) { s.put("zakatEligibleDeclared", false); dirty = true; }
        // currentRole is also reset when it is empty, not only when it is missing.
        if (str(s.get("currentRole")).isEmpty()) { s.put("currentRole", "muhtamim"); dirty = true; }
        if (s.get("splitDefaultMosquePct") == null) { s.put("splitDefaultMosquePct", 50L); dirty = true; }
        if (dirty) kvPut("settings", s);
        Map<String, Object> p = kvJson("profile"); boolean pd = false;
        for (String k : new String[] { "mosqueName", "madrasaName", "city", "phone", "address", "logoData" })
            if (p.get(k) == null) { p.put(k, ""); pd = true; }
        if (p.get("instType") == null) { p.put("instType", "both"); pd = true; }
        if (pd) kvPut("profile", p);
        Map<String, Object> c = kvJson("counters"); boolean cd = false;
        for (String k : new String[] { "incomeMOSQUE", "incomeMADRASA", "expense" })
            if (c.get(k) == null) { c.put(k, 0L); cd = true; }
        if (cd) kvPut("counters", c);
        // The chart of accounts is reseeded whenever no live account remains.
        if (live("coa").isEmpty()) seedCoa();
    }

    private Map<String, Object> seedFund(String entity, String fundType, Map<String, Object> opts) {
        Map<String, Object> base = draft("entity", entity, "name", "", "fundType", "general", "restricted", false,
                "purposeText", "", "allowedCategoryIds", null, "active", true);
        if (opts != null) base.putAll(opts);
        Map<String, Object> f = mkRec("mmf", base);
        // Fund ids are fixed as "mmf_<entity>_<fundType>", e.g. "mmf_MOSQUE_zakat", replacing the
        // random id from mkRec.
        f.put("id", "mmf_" + entity + "_" + fundType);
        return f;
    }
    private void seedCoa() {
        for (String[] a : SEED_COA) {
            Map<String, Object> acc = mkRec("mxcoa", draft("code", a[0], "nameUr", a[1], "nameEn", a[2],
                    "type", a[3], "active", true));
            acc.put("id", "coa_" + a[0]); save("coa", acc);
        }
    }

    /**
     * This reads and rewrites the whole counters object. A missing key starts at 1.
     */
    long bumpCounter(String key) {
        Map<String, Object> c = counters(); long n = lng(c.get(key)) + 1; c.put(key, n); kvPut("counters", c); return n;
    }

    // ---------------- lookups ----------------
    public List<Map<String, Object>> funds() { ensure(); return live("funds"); }
    public List<Map<String, Object>> categories() { ensure(); return live("categories"); }
    public List<Map<String, Object>> coa() { ensure(); return live("coa"); }
    public Map<String, Object> fundById(String id) { return get("funds", id); }
    public Map<String, Object> fundByType(String entity, String type) {
        for (Map<String, Object> f : live("funds")) if (entity.equals(str(f.get("entity"))) && type.equals(str(f.get("fundType")))) return f; return null;
    }
    public Map<String, Object> generalFund(String entity) {
        // Falls back to the first live fund of the entity, or null if the entity has none.
        Map<String, Object> g = fundByType(entity, "general"); if (g != null) return g;
        for (Map<String, Object> f : live("funds")) if (entity.equals(str(f.get("entity")))) return f; return null; // fallback: first fund of the entity
    }
    public Map<String, Object> categoryById(String id) { return get("categories", id); }
    public static String salaryCategoryId(String entity) { return "MOSQUE".equals(entity) ? "mx_m_salary" : "mx_d_salary"; }
    public Map<String, Object> coaByCode(String code) {
        for (Map<String, Object> a : live("coa")) if (String.valueOf(code).equals(str(a.get("code")))) return a; return null;
    }
    /**
     * Prefers the Urdu name, then the English one. A code absent from the store uses the seed
     * table's Urdu name, then the code itself.
     */
    public String coaName(String code) {
        Map<String, Object> a = coaByCode(code);
        if (a != null) return !str(a.get("nameUr")).isEmpty() ? str(a.get("nameUr")) : str(a.get("nameEn"));
        // not in the store: fall back to the seed table
        for (String[] row : SEED_COA) if (row[0].equals(String.valueOf(code))) return row[1];
        return String.valueOf(code);
    }

    // ---------------- audit chain ----------------
    public static String sha256hex(String input) {
        try { MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] h = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(); for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff)); return sb.toString(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
    /**
     * The field order and "|" separators here define what the hash covers. Both audit and
     * verifyChain build from this method, so any change makes every stored hash fail verification.
     * The id and role fields are not covered.
     */
    static String auditCanonical(String prevHash, Map<String, Object> e, String digest) {
        String s = prevHash + "|" + str(e.get("at")) + "|" + str(e.get("user")) + "|" + str(e.get("action")) + "|"
                + str(e.get("table")) + "|" + (e.get("recordId") == null ? "" : str(e.get("recordId"))) + "|"
                + str(e.get("summary"));
        // The digest is appended only when present, so an entry without a snapshot hashes over the
        // seven base fields alone.
        if (digest != null) s += "|" + digest;
        return s;
    }
    Map<String, Object> audit(String user, String action, String table, String recordId, String summary, Map<String, Object> snapshot) {
        List<Map<String, Object>> existing = store.all(COLL_TABLE.get("audit"));
        String prevHash = "MM-GENESIS";
        // Links to the last entry in store order that has a non-empty hash, skipping unhashed
        // ones. With none, the chain starts from "MM-GENESIS".
        for (int i = existing.size() - 1; i >= 0; i--) {
            Object h = existing.get(i).get("hash"); if (h != null && !str(h).isEmpty()) { prevHash = str(h); break; }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", uid("mxaud")); entry.put("at", nowIso());
        entry.put("user", user == null ? "" : user); entry.put("role", currentRole());
        entry.put("action", action); entry.put("table", table);
        entry.put("recordId", recordId); entry.put("summary", summary == null ? "" : summary);
        boolean financial = false;
        for (String a : FINANCIAL_AUDIT_ACTIONS) if (a.equals(action)) { financial = true; break; }
        String digest = null;
        // A digest is made only for actions listed in FINANCIAL_AUDIT_ACTIONS that come with a
        // snapshot. It keeps the first 16 hex characters, 64 bits, of the snapshot's SHA-256.
        if (snapshot != null && financial) {
            digest = sha256hex(MmJson.stringify(snapshot)).substring(0, 16);
            entry.put("snapshotDigest", digest);
        }
        // verifyChain recomputes the hash from this stored prevHash, so it must be the same value
        // passed to auditCanonical.
        entry.put("prevHash", prevHash);
        entry.put("hash", sha256hex(auditCanonical(prevHash, entry, digest)));
        store.put(COLL_TABLE.get("audit"), entry);
        return entry;
    }
    Map<String, Object> auditRec(String user, String action, String table, Map<String, Object> rec, String summary) {
        return audit(user, action, table, rec == null ? null : str(rec.get("id")), summary, rec);
    }

    /** Chain verifier: {ok, checked} when intact, otherwise {ok, brokenAtIndex, reason}. */
    public Map<String, Object> verifyChain() {
        // brokenAtIndex is an index into this list, so the store order must match the order the
        // entries were appended.
        List<Map<String, Object>> list = store.all(COLL_TABLE.get("audit"));
        String prev = "MM-GENESIS"; boolean chainHasEntry = false; int checked = 0;
        for (int idx = 0; idx < list.size(); idx++) {
            Map<String, Object> e = list.get(idx);
            // Entries without a hash are tolerated only before the first hashed one. After that, a
            // missing hash breaks the chain.
            if (e == null || e.get("hash") == null || str(e.get("hash")).isEmpty()) {
                if (chainHasEntry) return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "missing_hash");
                continue; // entries without a hash before the chain starts are skipped
            }
            // The first hashed entry must link to "MM-GENESIS", the value audit uses when no
            // hashed entry exists.
            if (!chainHasEntry) {
                if (!"MM-GENESIS".equals(str(e.get("prevHash")))) return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "bad_genesis_link");
                chainHasEntry = true;
            } else if (!prev.equals(str(e.get("prevHash")))) {
                return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "prev_hash_mismatch");
            }
            Object dig = e.get("snapshotDigest");
            // Recomputing from the stored fields also catches edits to at, user, action, table,
            // recordId, summary or snapshotDigest.
            String expect = sha256hex(auditCanonical(str(e.get("prevHash")), e, dig == null ? null : str(dig)));
            if (!expect.equals(str(e.get("hash")))) return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "hash_mismatch");
            prev = str(e.get("hash")); checked++;
        }
        return draft("ok", true, "checked", (long) checked);
    }

    /**
     * Notes go under table "settings" with no record id and no snapshot, so they never carry a
     * digest.
     */
    public void noteAudit(String action, String summary, String user) {
        ensure(); audit(user == null ? "" : user, action == null || action.isEmpty() ? "note" : action, "settings", null, summary == null ? "" : summary, null);
    }

    // ---------------- hijri (tabular algorithm) ----------------
    static long gregToJdn(int y, int m, int d) {
        // A UTC calendar keeps time-zone and daylight-saving offsets out of the day count.
        // floorDiv keeps dates before 1970 on the right day.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); c.set(y, m - 1, d, 0, 0, 0); c.set(Calendar.MILLISECOND, 0);
        // 2440588 is the Julian day number of 1970-01-01.
        long days = Math.floorDiv(c.getTimeInMillis(), 86400000L);
        return days + 2440588L;
    }
    static long islamicToJdn(long y, long m, long d) {
        // ceil(29.5 × (m − 1)) gives alternating 30- and 29-day months: month 2 starts 30 days in
        // and month 3 starts 59 days in. floorDiv(3 + 11y, 30) adds 11 leap days per 30 years.
        return d + (long) Math.ceil(29.5 * (m - 1)) + (y - 1) * 354L + Math.floorDiv(3L + y * 11L, 30L) + 1948438L;
    }
    /** returns [year, month(1-12), day] */
    public static int[] hijriParts(String iso) {
        // Null input, or input shorter than yyyy-MM-dd, falls back to today's local date.
        if (iso == null || iso.length() < 10) iso = todayISO();
        long jdn = gregToJdn(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)), Integer.parseInt(iso.substring(8, 10)));
        // A 30-year cycle has 30 × 354 + 11 = 10631 days, matching the leap-day term in
        // islamicToJdn.
        long y = Math.floorDiv(30L * (jdn - 1948439L), 10631L) + 1;
        // The ceiling can reach 13 in the last days of a year, so it is capped at 12.
        long m = Math.min(12, (long) Math.ceil((jdn - 29L - islamicToJdn(y, 1, 1)) / 29.5) + 1);
        long d = jdn - islamicToJdn(y, m, 1) + 1;
        return new int[] { (int) y, (int) m, (int) d };
    }
    /**
     * HIJRI_MONTHS_UR must hold 12 entries, since the month runs from 1 to 12.
     */
    public static String hijriLabel(String iso) { int[] p = hijriParts(iso); return p[2] + " " + HIJRI_MONTHS_UR[p[1] - 1] + " " + p[0] + "\u06be"; }

    // ---------------- expense legs (shared split support) ----------------
    /** two legs (MOSQUE, MADRASA) for a SHARED expense with a split map, otherwise one leg for the expense itself */
    public List<Leg> expenseLegs(Map<String, Object> e) {
        List<Leg> legs = new ArrayList<>();
        if (e == null) return legs;
        // A SHARED expense without a split map falls through to one leg whose entity is "SHARED".
        // Split amounts are used as stored, with no check against the expense total.
        if ("SHARED".equals(str(e.get("entity"))) && e.get("split") instanceof Map) {
            Map<String, Object> sp = mapOf(e.get("split"));
            Leg a = new Leg(); a.entity = "MOSQUE"; a.fundId = strOrNull(sp.get("mosqueFundId")); a.amountPaisa = lng(sp.get("mosquePaisa")); legs.add(a);
            Leg b = new Leg(); b.entity = "MADRASA"; b.fundId = strOrNull(sp.get("madrasaFundId")); b.amountPaisa = lng(sp.get("madrasaPaisa")); legs.add(b);
        } else {
            Leg a = new Leg(); a.entity = str(e.get("entity")); a.fundId = strOrNull(e.get("fundId")); a.amountPaisa = lng(e.get("amountPaisa")); legs.add(a);
        }
        return legs;
    }

}
