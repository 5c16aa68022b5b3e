package com.ralnoza.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hospital core engine: settings, counters, record collections, role checks,
 * hospital journal and the audit log. Persistence goes through {@link Store},
 * so the engine itself touches no database.
 *
 * Money is never stored as float: integer paisa (long). Timestamps are ISO strings.
 * Audit is append-only and SHA-256 hash-chained.
 */
public final class HsCore {

    public static final String GENESIS = "HOSP-GENESIS";

    /** Persistence backend: record tables plus a string key/value area
     *  (settings and counters are kept there as JSON). */
    public interface Store {
        List<Map<String, Object>> all(String table);
        String getKv(String key);
        void put(String table, Map<String, Object> row);
        void putKv(String key, String value);
        void remove(String table, String id);
    }

    public final Store store;
    public HsCore(Store store) { this.store = store; }

    // ══════════════════════════════════════════════════════════════════════════
    // CONSTANTS
    // ══════════════════════════════════════════════════════════════════════════

    /** Record collections; each one is stored in the table given by tableFor(). */
    public static final String[] COLLECTIONS = {
        "patients", "practitioners", "contracts", "serviceCatalog", "appointments",
        "queueTokens", "encounters", "invoices", "receipts", "refunds",
        "approvals", "doctorPayments", "journalEntries", "auditLog",
        "labTests", "labOrders", "specimens", "labResults",
        "medications", "pharmPurchases", "stockMovements", "prescriptions",
        "dispenses", "wards", "beds", "admissions", "admissionDeposits",
        "otCases"
    };

    /** camelCase collection name -> "hs_" + snake_case table name. */
    public static String tableFor(String coll) {
        StringBuilder sb = new StringBuilder("hs_");
        for (int i = 0; i < coll.length(); i++) {
            char ch = coll.charAt(i);
            if (Character.isUpperCase(ch)) sb.append('_').append(Character.toLowerCase(ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    /** Selectable roles; any other stored value is treated as owner by role(). */
    public static final String[] ROLES = {"owner", "admin", "reception", "cashier", "doctor", "auditor"};
    /** Practitioner contract types. */
    public static final String[] CONTRACT_TYPES = {"salary", "per_consultation", "percentage", "clinic_rent", "hybrid"};
    /** Discount reason codes. */
    public static final String[] REASON_CODES = {"patient_request", "charity", "staff", "correction", "emergency", "other"};

    /** Hospital chart of accounts: code, name, type. */
    public static final String[][] HOSP_COA = {
        {"1100", "Cash", "asset"},
        {"1200", "Bank", "asset"},
        {"1300", "Patient Receivable", "asset"},
        {"2100", "Doctor Payable", "liability"},
        {"4000", "Service & Consultation Income", "income"},
        {"4900", "Discounts Allowed", "contra_income"},
        {"4950", "Refunds", "contra_income"},
        {"5000", "Doctor Share Expense", "expense"},
        {"5900", "Other Hospital Expense", "expense"}
    };

    public static final String[] LAB_CATEGORIES = {"Hematology", "Biochemistry", "Microbiology", "Serology",
        "Histopathology", "Radiology", "Other"};
    public static final String[] BED_STATUSES = {"available", "reserved", "occupied", "cleaning", "maintenance",
        "isolation", "blocked"};
    /** Pre-operative checklist items. */
    public static final String[] OT_CHECKLIST = {"identity", "consent", "allergy", "fasting", "siteMarked",
        "investigations"};

    // ══════════════════════════════════════════════════════════════════════════
    // STATE (loaded once via ensure())
    // ══════════════════════════════════════════════════════════════════════════

    private final Map<String, List<Map<String, Object>>> M = new HashMap<>();
    private Map<String, Object> settingsF;
    private Map<String, Object> countersF;
    private boolean loaded = false;

    // shared helpers (delegated to MmCore)
    public static String str(Object v) { return MmCore.str(v); }
    public static long lng(Object v) { return MmCore.lng(v); }
    public static double dbl(Object v) { return MmCore.dbl(v); }
    public static boolean truthy(Object v) { return MmCore.truthy(v); }
    public static Map<String, Object> draft(Object... kv) { return MmCore.draft(kv); }
    public static List<Object> listOf(Object v) { return MmCore.listOf(v); }
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> listMaps(Object v) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : MmCore.listOf(v)) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapOf(Object v) {
        if (v instanceof Map) return (Map<String, Object>) v;
        return new LinkedHashMap<>();
    }
    public static String nowIso() { return MmCore.nowIso(); }
    public static String todayISO() { return MmCore.todayISO(); }
    public static String fmt(long p) { return MmCore.fmt(p); }
    public static String fmtFull(long p) { return MmCore.fmtFull(p); }
    public static String sha256hex(String s) { return MmCore.sha256hex(s); }
    static String pad5(long n) { return String.format(Locale.US, "%05d", n); }
    static String pad6(long n) { return String.format(Locale.US, "%06d", n); }
    static String uid(String p) { return MmCore.uid(p); }

    // ══════════════════════════════════════════════════════════════════════════
    // LOAD / PERSIST
    // ══════════════════════════════════════════════════════════════════════════

    static Map<String, Object> settingsDefaults() {
        Map<String, Object> limits = new LinkedHashMap<>();
        limits.put("admin", 0L);
        limits.put("cashier", 0L); // 0 = no discount allowed
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("hospitalName", ""); d.put("phone", ""); d.put("address", "");
        d.put("email", ""); d.put("registrationNo", "");
        d.put("currentRole", "owner");
        d.put("doctorPractitionerId", "");
        d.put("discountLimitPaisa", limits);
        d.put("auditHead", GENESIS);
        return d;
    }

    static Map<String, Object> countersDefaults() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("mrn", 0L); c.put("encounterNo", 0L); c.put("invoiceNo", 0L);
        c.put("receiptNo", 0L); c.put("journalNo", 0L); c.put("labOrderNo", 0L);
        c.put("specimenNo", 0L);
        c.put("admissionNo", 0L); c.put("otCaseNo", 0L); c.put("rxNo", 0L);
        c.put("dispenseNo", 0L); c.put("purchaseNo", 0L);
        return c;
    }

    public synchronized void ensure() {
        if (!loaded) {
            for (String c : COLLECTIONS) M.put(c, store.all(tableFor(c)));
            String s = store.getKv("settings");
            String k = store.getKv("counters");
            if (s != null) settingsF = MmJson.parseObj(s);
            if (k != null) countersF = MmJson.parseObj(k);
            loaded = true;
        }
        if (settingsF == null) {
            settingsF = settingsDefaults();
            countersF = countersDefaults();
            persistMeta();
        }
        // fill a missing key without clobbering stored data
        Map<String, Object> dS = settingsDefaults();
        for (String k : dS.keySet()) if (settingsF.get(k) == null) settingsF.put(k, dS.get(k));
        if (!(settingsF.get("discountLimitPaisa") instanceof Map)) {
            Map<String, Object> lim = new LinkedHashMap<>();
            lim.put("admin", 0L); lim.put("cashier", 0L);
            settingsF.put("discountLimitPaisa", lim);
        }
        if (countersF == null) countersF = countersDefaults();
        Map<String, Object> dK = countersDefaults();
        for (String k : dK.keySet()) if (countersF.get(k) == null) countersF.put(k, 0L);
    }

    private void persistMeta() {
        store.putKv("settings", MmJson.stringify(settingsF));
        store.putKv("counters", MmJson.stringify(countersF));
    }

    private void save(String coll, Map<String, Object> row) { store.put(tableFor(coll), row); }

    public Map<String, Object> settings() { ensure(); return settingsF; }
    public Map<String, Object> counters() { ensure(); return countersF; }

    // ══════════════════════════════════════════════════════════════════════════
    // RECORDS
    // ══════════════════════════════════════════════════════════════════════════

    private Map<String, Object> mkRec(String pref, Map<String, Object> fields) {
        Map<String, Object> r = new LinkedHashMap<>();
        String now = nowIso();
        r.put("id", uid(pref));
        r.put("createdAt", now);
        r.put("updatedAt", now);
        r.put("deletedAt", null);
        if (fields != null) r.putAll(fields);
        return r;
    }

    /** LIVE records only (not soft-deleted). */
    public List<Map<String, Object>> live(String coll) {
        ensure();
        List<Map<String, Object>> r = new ArrayList<>();
        List<Map<String, Object>> t = M.get(coll);
        if (t != null) for (Map<String, Object> x : t) // skip null rows
            if (x != null && x.get("deletedAt") == null) r.add(x);
        return r;
    }

    /** Every record, soft-deleted ones included (the stored list itself). */
    public List<Map<String, Object>> all(String coll) {
        ensure();
        List<Map<String, Object>> t = M.get(coll);
        if (t == null) return new ArrayList<>();
        return t;
    }

    public Map<String, Object> get(String coll, String id) {
        if (id == null) return null;
        Map<String, Object> found = null;
        for (Map<String, Object> x : all(coll)) // null-safe for null rows
            if (x != null && found == null && id.equals(str(x.get("id")))) found = x;
        return found;
    }

    /** Live lookup helper (not soft-deleted), or null. */
    public Map<String, Object> findLive(String coll, String id) {
        Map<String, Object> r = get(coll, id);
        return (r != null && r.get("deletedAt") == null) ? r : null;
    }

    private void addRec(String coll, Map<String, Object> row) {
        M.get(coll).add(row);
        save(coll, row);
    }

    private void touch(Map<String, Object> row) { row.put("updatedAt", nowIso()); }
    private void touchSave(String coll, Map<String, Object> row) { touch(row); save(coll, row); }

    // ══════════════════════════════════════════════════════════════════════════
    // AUDIT — append-only, SHA-256 hash-chained.
    // verifyChain() recomputes every link.
    // ══════════════════════════════════════════════════════════════════════════

    public Map<String, Object> audit(String user, String action, String table,
                                     String recordId, String summary, Map<String, Object> snapshot) {
        ensure();
        List<Map<String, Object>> auditTable = M.get("auditLog");
        String head = GENESIS;
        for (int i = auditTable.size() - 1; i >= 0; i--) { // last hashed entry => head (null-safe)
            Map<String, Object> last = auditTable.get(i);
            if (last != null && last.get("hash") != null) { head = str(last.get("hash")); break; }
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", uid("haud"));
        e.put("at", nowIso());
        e.put("user", user == null ? "" : user);
        e.put("role", role());
        e.put("action", action);
        e.put("table", table);
        e.put("recordId", recordId);
        e.put("summary", summary == null ? "" : summary);
        String snapDigest = null;
        if (snapshot != null) {
            snapDigest = sha256hex(MmJson.stringify(snapshot)).substring(0, 16);
            e.put("snapshotDigest", snapDigest);
        }
        e.put("prevHash", head);
        String basis = head + "|" + e.get("at") + "|" + e.get("user") + "|" + action + "|"
                + table + "|" + (recordId == null ? "" : recordId) + "|" + e.get("summary")
                + (snapDigest != null ? "|" + snapDigest : "");
        e.put("hash", sha256hex(basis));
        auditTable.add(e);
        save("auditLog", e);
        return e;
    }

    /** Recompute every hash; a tampered entry breaks every hash after it. */
    public Map<String, Object> verifyChain() {
        return verifyChainOf(all("auditLog"));
    }

    public static Map<String, Object> verifyChainOf(List<Map<String, Object>> log) {
        String prev = GENESIS;
        for (Map<String, Object> e : log) {
            if (!prev.equals(str(e.get("prevHash")))) return draft("ok", false, "at", e.get("id"), "error", "chain_broken");
            String basis = str(e.get("prevHash")) + "|" + str(e.get("at")) + "|" + str(e.get("user"))
                    + "|" + str(e.get("action")) + "|" + str(e.get("table")) + "|"
                    + (e.get("recordId") == null ? "" : str(e.get("recordId"))) + "|" + str(e.get("summary"))
                    + (e.get("snapshotDigest") != null ? "|" + str(e.get("snapshotDigest")) : "");
            if (!sha256hex(basis).equals(str(e.get("hash")))) return draft("ok", false, "at", e.get("id"), "error", "hash_mismatch");
            prev = str(e.get("hash"));
        }
        return draft("ok", true, "entries", (long) log.size());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // RBAC
    // ══════════════════════════════════════════════════════════════════════════

    public String role() {
        ensure();
        String r = str(settingsF.get("currentRole"));
        boolean ok = false;
        for (String x : ROLES) if (x.equals(r)) { ok = true; break; }
        return ok ? r : "owner";
    }
    /** Alias of role(). */
    public String currentRole() { return role(); }

    public boolean canSetup() { String r = role(); return "owner".equals(r) || "admin".equals(r); }
    public boolean canConfigMoney() { String r = role(); return "owner".equals(r) || "admin".equals(r); }
    public boolean canRegister() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "reception".equals(r); }
    public boolean canQueue() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "reception".equals(r); }
    public boolean canBill() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "cashier".equals(r); }
    public boolean canCollect() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "cashier".equals(r); }
    public boolean canApprove() { String r = role(); return "owner".equals(r) || "admin".equals(r); }
    public boolean canPayout() { String r = role(); return "owner".equals(r) || "admin".equals(r); }

    /** Owner always; a doctor only for records of the practitioner linked in settings. */
    public boolean canClinical(Map<String, Object> p) {
        String r = role();
        if ("owner".equals(r)) return true;
        if ("doctor".equals(r)) {
            if (p == null) return false;
            String dp = str(settingsF.get("doctorPractitionerId"));
            return !dp.isEmpty() && dp.equals(str(p.get("practitionerId")));
        }
        return false;
    }

    /** The role's discount ceiling in paisa (0 = no discounts). Owner is unlimited. */
    public long discountLimitFor() {
        String r = role();
        if ("owner".equals(r)) return Long.MAX_VALUE;
        Map<String, Object> lim = mapOf(settingsF.get("discountLimitPaisa"));
        Object v = lim.get(r);
        return v != null ? Math.max(0, lng(v)) : 0;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // JOURNAL POSTING
    // ══════════════════════════════════════════════════════════════════════════

    public static boolean accountKnown(String code) {
        for (String[] a : HOSP_COA) if (a[0].equals(code)) return true;
        return false;
    }

    public Result postJournal(Map<String, Object> input, String user) {
        ensure();
        // Normalise the lines first, then validate exactly what gets posted.
        List<Map<String, Object>> lines = new ArrayList<>();
        long dr = 0, cr = 0;
        for (Map<String, Object> m : listMaps(input.get("lines"))) {
            Map<String, Object> ln = new LinkedHashMap<>();
            ln.put("accountCode", str(m.get("accountCode")));
            ln.put("debitPaisa", lng(m.get("debitPaisa")));
            ln.put("creditPaisa", lng(m.get("creditPaisa")));
            dr += lng(ln.get("debitPaisa"));
            cr += lng(ln.get("creditPaisa"));
            lines.add(ln);
        }
        if (lines.isEmpty() || dr <= 0 || dr != cr)
            return Result.err("unbalanced_journal").with("debitPaisa", dr).with("creditPaisa", cr);
        for (Map<String, Object> ln : lines)
            if (!accountKnown(str(ln.get("accountCode"))))
                return Result.err("account_not_found").with("accountCode", str(ln.get("accountCode")));

        long n = lng(countersF.get("journalNo")) + 1;
        countersF.put("journalNo", n);
        persistMeta();
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("journalNo", "JE-" + pad5(n));
        f.put("dateISO", input.get("dateISO") != null ? str(input.get("dateISO")) : todayISO());
        f.put("lines", new ArrayList<Map<String, Object>>(lines));
        f.put("memo", str(input.get("memo")));
        f.put("sourceType", input.get("sourceType") != null ? str(input.get("sourceType")) : "manual");
        f.put("sourceId", input.get("sourceId"));
        f.put("postedBy", user == null ? "" : user);
        Map<String, Object> rec = mkRec("hje", f);
        addRec("journalEntries", rec);
        audit(user, "journal_post", "journalEntries", str(rec.get("id")),
                "جرنل " + str(rec.get("journalNo")) + " " + fmtFull(dr), rec);
        return Result.of(rec);
    }

    /** Trial balance over the live journal entries, per account code. */
    public Map<String, Object> trialBalance() {
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        for (Map<String, Object> je : live("journalEntries"))
            for (Map<String, Object> ln : listMaps(je.get("lines"))) {
                String code = str(ln.get("accountCode"));
                Map<String, Object> r = byCode.get(code);
                if (r == null) {
                    r = draft("accountCode", code, "debitPaisa", 0L, "creditPaisa", 0L);
                    byCode.put(code, r);
                }
                r.put("debitPaisa", lng(r.get("debitPaisa")) + lng(ln.get("debitPaisa")));
                r.put("creditPaisa", lng(r.get("creditPaisa")) + lng(ln.get("creditPaisa")));
            }
        List<Map<String, Object>> rows = new ArrayList<>(byCode.values());
        long dr = 0, cr = 0;
        for (Map<String, Object> r : rows) { dr += lng(r.get("debitPaisa")); cr += lng(r.get("creditPaisa")); }
        return draft("rows", rows, "debitPaisa", dr, "creditPaisa", cr);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // setupHospital / setRole / practitioners
    // ══════════════════════════════════════════════════════════════════════════

    static String cashCode(String method) { return "cash".equals(method) ? "1100" : "1200"; }

    static Map<String, Object> jline(String code, long dr, long cr) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accountCode", code); m.put("debitPaisa", dr); m.put("creditPaisa", cr);
        return m;
    }
    static List<Object> jlines(Map<String, Object>... ls) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> l : ls) r.add(l);
        return r;
    }

    public Result setupHospital(Map<String, Object> input, String user) {
        ensure();
        if (!canSetup()) return Result.err("forbidden");
        for (String k : new String[]{"hospitalName", "phone", "address", "email", "registrationNo"})
            if (input.get(k) != null) settingsF.put(k, str(input.get(k)));
        if (input.get("discountLimitPaisa") instanceof Map) {
            Map<String, Object> lim = mapOf(settingsF.get("discountLimitPaisa"));
            Map<String, Object> nl = mapOf(input.get("discountLimitPaisa"));
            for (String k : new String[]{"admin", "cashier"})
                if (nl.get(k) != null) lim.put(k, Math.max(0, lng(nl.get(k))));
            settingsF.put("discountLimitPaisa", lim);
        }
        persistMeta();
        audit(user, "hospital_setup", "settings", null, "ہسپتال سیٹ اپ " + str(settingsF.get("hospitalName")),
                MmJson.copy(settingsF));
        return Result.of(settingsF);
    }

    public Result setRole(String role, String user, String practitionerId) {
        ensure();
        boolean ok = false;
        for (String r : ROLES) if (r.equals(role)) { ok = true; break; }
        if (!ok) return Result.err("invalid_role");
        settingsF.put("currentRole", role);
        if ("doctor".equals(role)) settingsF.put("doctorPractitionerId",
                practitionerId != null ? practitionerId : str(settingsF.get("doctorPractitionerId")));
        persistMeta();
        audit(user, "role_switch", "settings", null, "کردار: " + role, null);
        return Result.of(null).with("role", role);
    }

    public Result addPractitioner(Map<String, Object> input, String user) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        if (str(input.get("name")).trim().isEmpty()) return Result.err("name_required");
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", str(input.get("name")).trim());
        f.put("specialty", str(input.get("specialty")));
        f.put("qualification", str(input.get("qualification")));
        f.put("phone", str(input.get("phone")));
        f.put("pmdcNo", str(input.get("pmdcNo")));
        f.put("status", "active");
        Map<String, Object> rec = mkRec("hdoc", f);
        addRec("practitioners", rec);
        audit(user, "practitioner_add", "practitioners", str(rec.get("id")),
                "ڈاکٹر " + str(rec.get("name")), rec);
        return Result.of(rec);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // RESULT ENVELOPE
    // ══════════════════════════════════════════════════════════════════════════

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        /** Extra fields returned alongside the record or error. */
        public Map<String, Object> extra;

        static Result of(Map<String, Object> rec) {
            Result r = new Result(); r.ok = true; r.record = rec; return r;
        }
        static Result err(String code) {
            Result r = new Result(); r.ok = false; r.error = code; return r;
        }
        Result with(String k, Object v) {
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(k, v);
            return this;
        }
    }
}
