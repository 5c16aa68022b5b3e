package com.ralnoza.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Clinic core engine (solo doctor's clinic): settings, counters, record collections,
 * role checks, the clinic journal (the profit view is read from it) and the audit log.
 * Persistence goes through {@link Store}, so the engine itself touches no database.
 *
 * Money is integer paisa (long). Timestamps are ISO strings. Stock on hand is derived
 * from stock movements. Audit is append-only and SHA-256 hash-chained.
 */
public final class ClCore {

    public static final String GENESIS = "CLINIC-GENESIS";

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
    public ClCore(Store store) { this.store = store; }

    // ══════════════════════════════════════════════════════════════════════════
    // CONSTANTS
    // ══════════════════════════════════════════════════════════════════════════

    /** Record collections; each one is stored in the table given by tableFor(). */
    public static final String[] COLLECTIONS = {
        "patients", "allergies", "medicalHistory", "encounters", "prescriptions",
        "services", "invoices", "receipts", "refunds", "approvals", "expenses",
        "cashSessions", "followUps", "drugItems", "drugIngredients", "suppliers",
        "purchases", "inventoryBatches", "stockMovements", "dispenses", "medReturns",
        "alertOverrides", "journalEntries", "auditLog", "rxTemplates", "favoriteDiagnoses"
    };

    /** camelCase collection name -> "cl_" + snake_case table name. */
    public static String tableFor(String coll) {
        StringBuilder sb = new StringBuilder("cl_");
        for (int i = 0; i < coll.length(); i++) {
            char ch = coll.charAt(i);
            if (Character.isUpperCase(ch)) sb.append('_').append(Character.toLowerCase(ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    /** Selectable roles; the doctor may do everything, the others only their own desk. */
    public static final String[] ROLES = {"doctor", "receptionist", "cashier", "dispenser"};
    /** Discount / refund reason codes. */
    public static final String[] REASON_CODES = {"patient_request", "charity", "staff", "correction", "other"};

    /** Clinic chart of accounts: code, name, type. */
    public static final String[][] CLINIC_COA = {
        {"1100", "Cash", "asset"},
        {"1200", "Bank / Card", "asset"},
        {"1300", "Patient Receivable", "asset"},
        {"1400", "Medicine Stock", "asset"},
        {"2100", "Supplier Payable", "liability"},
        {"4100", "Consultation Income", "income"},
        {"4200", "Medicine Income", "income"},
        {"4300", "Service Income", "income"},
        {"4900", "Discounts Allowed", "contra_income"},
        {"4950", "Refunds", "contra_income"},
        {"5100", "Cost of Medicines Sold", "expense"},
        {"5200", "Stock Write-off / Adjustment", "expense"},
        {"5900", "Clinic Expenses", "expense"}
    };

    static final String[] SEVERITIES = {"mild", "moderate", "severe"};
    static final String[] HISTORY_KINDS = {"chronic_condition", "past_illness", "surgery", "family_history", "other"};
    static final String[] PREGNANCY = {"unknown", "pregnant", "not_pregnant", "not_applicable"};
    static final String[] METHODS = {"cash", "card", "bank"};

    // ══════════════════════════════════════════════════════════════════════════
    // STATE (loaded once via ensure())
    // ══════════════════════════════════════════════════════════════════════════

    private final Map<String, List<Map<String, Object>>> M = new HashMap<>();
    private Map<String, Object> settingsF;
    private Map<String, Object> countersF;
    private boolean loaded = false;

    // shared helpers (delegated to MmCore / HsCore)
    public static String str(Object v) { return MmCore.str(v); }
    public static long lng(Object v) { return MmCore.lng(v); }
    public static boolean truthy(Object v) { return MmCore.truthy(v); }
    public static Map<String, Object> draft(Object... kv) { return MmCore.draft(kv); }
    public static List<Object> listOf(Object v) { return MmCore.listOf(v); }
    public static List<Map<String, Object>> listMaps(Object v) { return HsCore.listMaps(v); }
    static Map<String, Object> mapOf(Object v) { return MmCore.mapOf(v); }
    static String nowIso() { return MmCore.nowIso(); }
    static String todayISO() { return MmCore.todayISO(); }
    static String fmtFull(long p) { return MmCore.fmtFull(p); }
    static String uid(String p) { return MmCore.uid(p); }
    static String pad5(long n) { return String.format(Locale.US, "%05d", n); }
    static String pad6(long n) { return String.format(Locale.US, "%06d", n); }

    /** Rupees typed by the user -> paisa; 0 on blank or bad input. */
    public static long toPaisa(String rupees) { return HsUi.toPaisa(rupees); }

    /** Net − paid + refunded. */
    public static long invoiceBalance(Map<String, Object> inv) { return HsCore.invoiceBalance(inv); }

    /** "generic strength (dosageForm)". */
    public static String itemLabel(Map<String, Object> it) {
        String s = str(it.get("genericName"));
        if (!str(it.get("strength")).isEmpty()) s += " " + str(it.get("strength"));
        if (!str(it.get("dosageForm")).isEmpty()) s += " (" + str(it.get("dosageForm")) + ")";
        return s;
    }

    static boolean oneOf(String v, String[] set) {
        for (String x : set) if (x.equals(v)) return true;
        return false;
    }

    private static SimpleDateFormat dayFmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /** True for a real calendar date written YYYY-MM-DD. */
    static boolean isIsoDate(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try { dayFmt().parse(s); return true; } catch (Exception e) { return false; }
    }

    /** Whole days from one ISO date to another (negative when {@code to} is earlier). */
    static long daysBetween(String from, String to) {
        try {
            SimpleDateFormat f = dayFmt();
            Date a = f.parse(from), b = f.parse(to);
            return Math.round((b.getTime() - a.getTime()) / 86400000.0);
        } catch (Exception e) { return 0; }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // LOAD / PERSIST
    // ══════════════════════════════════════════════════════════════════════════

    static Map<String, Object> limitDefaults() {
        Map<String, Object> lim = new LinkedHashMap<>();
        lim.put("receptionist", 0L); lim.put("cashier", 0L); lim.put("dispenser", 0L);
        return lim;
    }

    static Map<String, Object> settingsDefaults() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("clinicName", ""); d.put("doctorName", ""); d.put("qualification", "");
        d.put("registrationNo", "");
        d.put("consultFeePaisa", 0L);
        d.put("discountLimitPaisa", limitDefaults());
        List<Object> days = new ArrayList<>();
        days.add(90L); days.add(60L); days.add(30L);
        d.put("expiryAlertDays", days);
        d.put("expenseCategories", new ArrayList<Object>());
        d.put("currentRole", "doctor");
        return d;
    }

    static final String[] COUNTERS = {"cmrn", "visitNo", "rxNo", "invoiceNo", "receiptNo", "journalNo",
        "purchaseNo", "dispenseNo", "expenseNo", "sessionNo", "returnNo"};

    static Map<String, Object> countersDefaults() {
        Map<String, Object> c = new LinkedHashMap<>();
        for (String k : COUNTERS) c.put(k, 0L);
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
        if (!(settingsF.get("discountLimitPaisa") instanceof Map)) settingsF.put("discountLimitPaisa", limitDefaults());
        if (countersF == null) countersF = countersDefaults();
        for (String k : COUNTERS) if (countersF.get(k) == null) countersF.put(k, 0L);
    }

    private void persistMeta() {
        store.putKv("settings", MmJson.stringify(settingsF));
        store.putKv("counters", MmJson.stringify(countersF));
    }

    private void save(String coll, Map<String, Object> row) { store.put(tableFor(coll), row); }

    public Map<String, Object> settings() { ensure(); return settingsF; }

    private long nextCounter(String key) {
        long n = lng(countersF.get(key)) + 1;
        countersF.put(key, n);
        persistMeta();
        return n;
    }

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
        if (t != null) for (Map<String, Object> x : t)
            if (x != null && x.get("deletedAt") == null) r.add(x);
        return r;
    }

    /** Live record by id, or null. */
    public Map<String, Object> findLive(String coll, String id) {
        if (id == null || id.isEmpty()) return null;
        for (Map<String, Object> x : live(coll)) if (id.equals(str(x.get("id")))) return x;
        return null;
    }

    private Map<String, Object> addRec(String coll, String pref, Map<String, Object> fields) {
        Map<String, Object> row = mkRec(pref, fields);
        M.get(coll).add(row);
        save(coll, row);
        return row;
    }

    private void touchSave(String coll, Map<String, Object> row) {
        row.put("updatedAt", nowIso());
        save(coll, row);
    }

    private void softDelete(String coll, Map<String, Object> row) {
        row.put("deletedAt", nowIso());
        touchSave(coll, row);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // AUDIT — append-only, SHA-256 hash-chained
    // ══════════════════════════════════════════════════════════════════════════

    public Map<String, Object> audit(String user, String action, String table,
                                     String recordId, String summary, Map<String, Object> snapshot) {
        ensure();
        List<Map<String, Object>> log = M.get("auditLog");
        String head = GENESIS;
        for (int i = log.size() - 1; i >= 0; i--) {
            Map<String, Object> last = log.get(i);
            if (last != null && last.get("hash") != null) { head = str(last.get("hash")); break; }
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", uid("caud"));
        e.put("at", nowIso());
        e.put("user", user == null ? "" : user);
        e.put("role", role());
        e.put("action", action);
        e.put("table", table);
        e.put("recordId", recordId);
        e.put("summary", summary == null ? "" : summary);
        e.put("deletedAt", null);
        String digest = null;
        if (snapshot != null) {
            digest = MmCore.sha256hex(MmJson.stringify(snapshot)).substring(0, 16);
            e.put("snapshotDigest", digest);
        }
        e.put("prevHash", head);
        e.put("hash", MmCore.sha256hex(chainBasis(e)));
        log.add(e);
        save("auditLog", e);
        return e;
    }

    static String chainBasis(Map<String, Object> e) {
        return str(e.get("prevHash")) + "|" + str(e.get("at")) + "|" + str(e.get("user")) + "|"
                + str(e.get("action")) + "|" + str(e.get("table")) + "|" + str(e.get("recordId")) + "|"
                + str(e.get("summary")) + (e.get("snapshotDigest") != null ? "|" + str(e.get("snapshotDigest")) : "");
    }

    /** Recompute every link; a changed entry breaks its own hash and every link after it. */
    public Map<String, Object> verifyChain() {
        String prev = GENESIS;
        List<Map<String, Object>> log = live("auditLog");
        for (Map<String, Object> e : log) {
            if (!prev.equals(str(e.get("prevHash")))) return draft("ok", false, "at", e.get("id"), "error", "chain_broken");
            if (!MmCore.sha256hex(chainBasis(e)).equals(str(e.get("hash"))))
                return draft("ok", false, "at", e.get("id"), "error", "hash_mismatch");
            prev = str(e.get("hash"));
        }
        return draft("ok", true, "entries", (long) log.size());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // ROLES
    // ══════════════════════════════════════════════════════════════════════════

    public String role() {
        ensure();
        String r = str(settingsF.get("currentRole"));
        return oneOf(r, ROLES) ? r : "doctor";
    }

    private boolean is(String... roles) {
        String r = role();
        if ("doctor".equals(r)) return true;
        for (String x : roles) if (x.equals(r)) return true;
        return false;
    }

    public boolean canSetup() { return is(); }
    public boolean canConfig() { return is(); }
    public boolean canApprove() { return is(); }
    public boolean canClinicalRecord() { return is(); }
    public boolean canWriteClinical() { return is(); }
    public boolean canRx() { return is(); }
    public boolean canRegister() { return is("receptionist"); }
    public boolean canCreateEncounter() { return is("receptionist"); }
    public boolean canBill() { return is("receptionist", "cashier"); }
    public boolean canCollect() { return is("cashier"); }
    public boolean canSession() { return is("cashier"); }
    public boolean canExpense() { return is("cashier"); }
    public boolean canDispense() { return is("dispenser"); }
    public boolean canPurchase() { return is("dispenser"); }
    public boolean canFormulary() { return is("dispenser"); }

    /** The role's discount ceiling in paisa; the doctor is unlimited. */
    long discountLimitFor() {
        String r = role();
        if ("doctor".equals(r)) return Long.MAX_VALUE;
        return Math.max(0, lng(mapOf(settingsF.get("discountLimitPaisa")).get(r)));
    }

    private static Result forbidden() { return Result.err("forbidden"); }

    // ══════════════════════════════════════════════════════════════════════════
    // JOURNAL
    // ══════════════════════════════════════════════════════════════════════════

    static String cashCode(String method) { return "cash".equals(method) ? "1100" : "1200"; }

    static Map<String, Object> jline(String code, long dr, long cr) {
        return draft("accountCode", code, "debitPaisa", dr, "creditPaisa", cr);
    }

    static boolean accountKnown(String code) {
        for (String[] a : CLINIC_COA) if (a[0].equals(code)) return true;
        return false;
    }

    /** Posts a balanced entry; lines with no amount are dropped. */
    @SafeVarargs
    private final Result postJournal(String dateISO, String memo, String sourceType, Object sourceId,
                               String user, Map<String, Object>... ls) {
        List<Object> lines = new ArrayList<>();
        long dr = 0, cr = 0;
        for (Map<String, Object> l : ls) {
            if (lng(l.get("debitPaisa")) == 0 && lng(l.get("creditPaisa")) == 0) continue;
            if (!accountKnown(str(l.get("accountCode")))) return Result.err("account_not_found");
            dr += lng(l.get("debitPaisa"));
            cr += lng(l.get("creditPaisa"));
            lines.add(l);
        }
        if (lines.isEmpty() || dr <= 0 || dr != cr) return Result.err("unbalanced_journal");
        long n = nextCounter("journalNo");
        Map<String, Object> rec = addRec("journalEntries", "cje", draft(
                "journalNo", "JE-" + pad5(n),
                "dateISO", dateISO == null || dateISO.isEmpty() ? todayISO() : dateISO,
                "lines", lines, "memo", memo, "sourceType", sourceType, "sourceId", sourceId,
                "postedBy", user == null ? "" : user));
        audit(user, "journal_post", "journalEntries", str(rec.get("id")),
                "Journal " + str(rec.get("journalNo")) + " " + memo + " " + fmtFull(dr), rec);
        return Result.of(rec);
    }

    /** Per-account {debitPaisa, creditPaisa} over journal entries dated within [from, to]
     *  (either bound may be null). */
    private Map<String, long[]> balances(String from, String to) {
        Map<String, long[]> b = new HashMap<>();
        for (Map<String, Object> je : live("journalEntries")) {
            String d = str(je.get("dateISO"));
            if (from != null && d.compareTo(from) < 0) continue;
            if (to != null && d.compareTo(to) > 0) continue;
            for (Map<String, Object> ln : listMaps(je.get("lines"))) {
                long[] v = b.get(str(ln.get("accountCode")));
                if (v == null) { v = new long[2]; b.put(str(ln.get("accountCode")), v); }
                v[0] += lng(ln.get("debitPaisa"));
                v[1] += lng(ln.get("creditPaisa"));
            }
        }
        return b;
    }

    private static long drBal(Map<String, long[]> b, String code) { long[] v = b.get(code); return v == null ? 0 : v[0] - v[1]; }
    private static long crBal(Map<String, long[]> b, String code) { long[] v = b.get(code); return v == null ? 0 : v[1] - v[0]; }

    /** Profit for a date range, read from the journal: income by kind, COGS and expenses. */
    public Map<String, Object> profitView(String fromISO, String toISO) {
        Map<String, long[]> b = balances(fromISO, toISO);
        long consult = crBal(b, "4100"), med = crBal(b, "4200"), svc = crBal(b, "4300");
        long disc = drBal(b, "4900"), refunds = drBal(b, "4950");
        long net = consult + med + svc - disc - refunds;
        long cogs = drBal(b, "5100") + drBal(b, "5200");
        long exp = drBal(b, "5900");
        return draft("fromISO", fromISO, "toISO", toISO,
                "consultationIncomePaisa", consult, "medicineIncomePaisa", med, "serviceIncomePaisa", svc,
                "discountsPaisa", disc, "refundsPaisa", refunds, "netSalesPaisa", net,
                "cogsPaisa", cogs, "expensesPaisa", exp, "profitPaisa", net - cogs - exp);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // SETUP / ROLE
    // ══════════════════════════════════════════════════════════════════════════

    /** Saves the clinic profile; only the known keys of {@code in} are taken. */
    public Result setupClinic(Map<String, Object> in, String user) {
        ensure();
        if (!canSetup()) return forbidden();
        if (in.get("consultFeePaisa") != null && lng(in.get("consultFeePaisa")) < 0) return Result.err("invalid_price");
        for (String k : new String[]{"clinicName", "doctorName", "qualification", "registrationNo"})
            if (in.get(k) != null) settingsF.put(k, str(in.get(k)).trim());
        if (in.get("consultFeePaisa") != null) settingsF.put("consultFeePaisa", lng(in.get("consultFeePaisa")));
        if (in.get("discountLimitPaisa") instanceof Map) {
            Map<String, Object> lim = mapOf(settingsF.get("discountLimitPaisa"));
            Map<String, Object> nl = mapOf(in.get("discountLimitPaisa"));
            for (String k : new String[]{"receptionist", "cashier", "dispenser"})
                if (nl.get(k) != null) lim.put(k, Math.max(0, lng(nl.get(k))));
            settingsF.put("discountLimitPaisa", lim);
        }
        if (in.get("expiryAlertDays") instanceof List) {
            List<Object> days = new ArrayList<>();
            for (Object o : listOf(in.get("expiryAlertDays"))) if (lng(o) > 0) days.add(lng(o));
            settingsF.put("expiryAlertDays", days);
        }
        if (in.get("expenseCategories") instanceof List) {
            List<Object> cats = new ArrayList<>();
            for (Object o : listOf(in.get("expenseCategories"))) if (!str(o).trim().isEmpty()) cats.add(str(o).trim());
            settingsF.put("expenseCategories", cats);
        }
        persistMeta();
        audit(user, "clinic_setup", "settings", null, "Clinic setup " + str(settingsF.get("clinicName")),
                MmJson.copy(settingsF));
        return Result.of(settingsF);
    }

    public Result setRole(String role, String user) {
        ensure();
        if (!oneOf(role, ROLES)) return Result.err("invalid_role");
        settingsF.put("currentRole", role);
        persistMeta();
        audit(user, "role_switch", "settings", null, "Role: " + role, null);
        return Result.of(null).with("role", role);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PATIENTS
    // ══════════════════════════════════════════════════════════════════════════

    /** Same phone, or same name with the same date of birth or age. */
    private List<Map<String, Object>> findDuplicates(Map<String, Object> in, String exceptId) {
        String np = HsCore.normPhone(str(in.get("phone"))), nn = HsCore.normName(str(in.get("name")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> p : live("patients")) {
            if (str(p.get("id")).equals(exceptId)) continue;
            boolean sameName = !nn.isEmpty() && HsCore.normName(str(p.get("name"))).equals(nn);
            boolean hit = (!np.isEmpty() && HsCore.normPhone(str(p.get("phone"))).equals(np))
                    || (sameName && !str(in.get("dobISO")).isEmpty() && str(in.get("dobISO")).equals(str(p.get("dobISO"))))
                    || (sameName && in.get("ageYears") != null && p.get("ageYears") != null
                        && lng(in.get("ageYears")) == lng(p.get("ageYears")));
            if (hit) out.add(p);
        }
        return out;
    }

    private static final String[] PATIENT_FIELDS = {"name", "fatherOrHusband", "dobISO", "gender", "phone",
        "altPhone", "address"};

    private static void putPatientFields(Map<String, Object> p, Map<String, Object> in) {
        for (String k : PATIENT_FIELDS) if (in.containsKey(k)) p.put(k, str(in.get(k)).trim());
        if (in.containsKey("ageYears")) p.put("ageYears", in.get("ageYears") == null || str(in.get("ageYears")).isEmpty()
                ? null : lng(in.get("ageYears")));
        if (in.get("guardian") instanceof Map) {
            Map<String, Object> g = mapOf(in.get("guardian"));
            p.put("guardian", draft("name", str(g.get("name")), "relation", str(g.get("relation")), "phone", str(g.get("phone"))));
        }
    }

    public Result registerPatient(Map<String, Object> in, String user, boolean confirmedNew) {
        ensure();
        if (!canRegister()) return forbidden();
        if (str(in.get("name")).trim().isEmpty()) return Result.err("name_required");
        List<Map<String, Object>> dups = findDuplicates(in, null);
        if (!dups.isEmpty() && !confirmedNew) {
            List<Object> sum = new ArrayList<>();
            for (Map<String, Object> d : dups)
                sum.add(draft("id", d.get("id"), "cmrn", d.get("cmrn"), "name", d.get("name"), "phone", d.get("phone")));
            return Result.err("duplicate_warning").with("matches", sum);
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("cmrn", "CMRN-" + pad6(nextCounter("cmrn")));
        f.put("ageYears", null);
        f.put("guardian", draft("name", "", "relation", "", "phone", ""));
        putPatientFields(f, in);
        f.put("nkda", "unknown");
        f.put("pregnancyStatus", "unknown");
        f.put("possibleDuplicateOf", dups.isEmpty() ? null : dups.get(0).get("id"));
        f.put("status", "active");
        f.put("createdBy", user == null ? "" : user);
        Map<String, Object> rec = addRec("patients", "cpat", f);
        audit(user, "patient_register", "patients", str(rec.get("id")),
                "Patient " + str(rec.get("cmrn")) + " " + str(rec.get("name")) + (dups.isEmpty() ? "" : " (duplicate confirmed)"), rec);
        return Result.of(rec);
    }

    public Result updatePatient(String id, Map<String, Object> in, String user) {
        ensure();
        if (!canRegister()) return forbidden();
        Map<String, Object> p = findLive("patients", id);
        if (p == null) return Result.err("patient_not_found");
        if (in.containsKey("name") && str(in.get("name")).trim().isEmpty()) return Result.err("name_required");
        putPatientFields(p, in);
        touchSave("patients", p);
        audit(user, "patient_update", "patients", id, "Patient " + str(p.get("cmrn")) + " updated", p);
        return Result.of(p);
    }

    public Result addAllergy(Map<String, Object> in, String user) {
        ensure();
        if (!canClinicalRecord()) return forbidden();
        Map<String, Object> p = findLive("patients", str(in.get("patientId")));
        if (p == null) return Result.err("patient_not_found");
        if (str(in.get("substance")).trim().isEmpty()) return Result.err("substance_required");
        String sev = in.get("severity") == null ? "moderate" : str(in.get("severity"));
        if (!oneOf(sev, SEVERITIES)) return Result.err("invalid_kind");
        Map<String, Object> rec = addRec("allergies", "call", draft("patientId", p.get("id"),
                "substance", str(in.get("substance")).trim(), "reaction", str(in.get("reaction")).trim(),
                "severity", sev, "status", "active", "recordedBy", user == null ? "" : user));
        audit(user, "allergy_add", "allergies", str(rec.get("id")),
                "Allergy " + str(rec.get("substance")) + " — " + str(p.get("cmrn")), rec);
        return Result.of(rec);
    }

    public Result addHistory(Map<String, Object> in, String user) {
        ensure();
        if (!canClinicalRecord()) return forbidden();
        Map<String, Object> p = findLive("patients", str(in.get("patientId")));
        if (p == null) return Result.err("patient_not_found");
        if (!oneOf(str(in.get("kind")), HISTORY_KINDS)) return Result.err("invalid_kind");
        if (str(in.get("text")).trim().isEmpty()) return Result.err("text_required");
        Map<String, Object> rec = addRec("medicalHistory", "chis", draft("patientId", p.get("id"),
                "kind", str(in.get("kind")), "text", str(in.get("text")).trim(), "status", "active",
                "recordedBy", user == null ? "" : user));
        audit(user, "history_add", "medicalHistory", str(rec.get("id")), "History — " + str(p.get("cmrn")), rec);
        return Result.of(rec);
    }

    /** nkda is TRUE, FALSE or "unknown"; the pregnancy status one of PREGNANCY. */
    public Result setPatientSafety(String pid, Map<String, Object> in, String user) {
        ensure();
        if (!canClinicalRecord()) return forbidden();
        Map<String, Object> p = findLive("patients", pid);
        if (p == null) return Result.err("patient_not_found");
        Object nkda = in.get("nkda");
        if (!(nkda instanceof Boolean) && !"unknown".equals(nkda)) return Result.err("invalid_allergy_status");
        String pg = in.get("pregnancyStatus") == null ? "unknown" : str(in.get("pregnancyStatus"));
        if (!oneOf(pg, PREGNANCY)) return Result.err("invalid_pregnancy_status");
        p.put("nkda", nkda);
        p.put("pregnancyStatus", pg);
        touchSave("patients", p);
        audit(user, "patient_safety", "patients", pid, "Safety " + str(p.get("cmrn")) + ": nkda " + nkda + ", " + pg, p);
        return Result.of(p);
    }

    /** Active allergies and the recorded NKDA / pregnancy state; missing data stays "unknown". */
    public Map<String, Object> safetyContext(String pid) {
        Map<String, Object> p = findLive("patients", pid);
        List<Map<String, Object>> act = new ArrayList<>();
        for (Map<String, Object> al : live("allergies"))
            if (str(al.get("patientId")).equals(pid) && "active".equals(str(al.get("status")))) act.add(al);
        Object nkda = p == null ? "unknown" : p.get("nkda");
        if (!(nkda instanceof Boolean)) nkda = "unknown";
        String pg = p == null || str(p.get("pregnancyStatus")).isEmpty() ? "unknown" : str(p.get("pregnancyStatus"));
        return draft("activeAllergies", act, "nkdaKnown", nkda instanceof Boolean, "nkdaStatus", nkda,
                "pregnancyStatus", pg);
    }

    /** The patient's visits, prescriptions and bills in the order they were made. */
    public Map<String, Object> patientTimeline(String pid) {
        List<Map<String, Object>> enc = new ArrayList<>(), rx = new ArrayList<>(), inv = new ArrayList<>();
        for (Map<String, Object> e : live("encounters")) if (pid.equals(str(e.get("patientId")))) enc.add(e);
        for (Map<String, Object> r : live("prescriptions")) if (pid.equals(str(r.get("patientId")))) rx.add(r);
        for (Map<String, Object> i : live("invoices")) if (pid.equals(str(i.get("patientId")))) inv.add(i);
        return draft("encounters", enc, "prescriptions", rx, "invoices", inv);
    }

    public Result markFollowUp(String id, String status, String user) {
        ensure();
        if (!canRegister()) return forbidden();
        if (!"done".equals(status) && !"missed".equals(status)) return Result.err("invalid_status");
        Map<String, Object> f = findLive("followUps", id);
        if (f == null) return Result.err("not_found");
        if (!"pending".equals(str(f.get("status")))) return Result.err("not_pending");
        f.put("status", status);
        f.put("markedBy", user == null ? "" : user);
        touchSave("followUps", f);
        audit(user, "followup_" + status, "followUps", id, "Follow-up " + status, f);
        return Result.of(f);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // VISITS (encounters)
    // ══════════════════════════════════════════════════════════════════════════

    public Result createEncounter(Map<String, Object> in, String user) {
        ensure();
        if (!canCreateEncounter()) return forbidden();
        Map<String, Object> p = findLive("patients", str(in.get("patientId")));
        if (p == null) return Result.err("patient_not_found");
        Map<String, Object> rec = addRec("encounters", "cenc", draft(
                "visitNo", "VIS-" + pad5(nextCounter("visitNo")), "patientId", p.get("id"), "dateISO", todayISO(),
                "status", "draft", "chiefComplaint", "", "vitals", new LinkedHashMap<String, Object>(),
                "diagnoses", new ArrayList<Object>(), "noteText", "", "followUpDateISO", "",
                "amendments", new ArrayList<Object>(), "signedBy", "", "createdBy", user == null ? "" : user));
        audit(user, "encounter_create", "encounters", str(rec.get("id")),
                "Visit " + str(rec.get("visitNo")) + " — " + str(p.get("cmrn")), rec);
        return Result.of(rec);
    }

    /** Draft changes: complaint and vitals from any visit role; diagnoses, note and follow-up
     *  date from the doctor only. A signed visit changes by addendum only. */
    public Result updateEncounterDraft(String id, Map<String, Object> in, String user) {
        ensure();
        if (!canCreateEncounter()) return forbidden();
        Map<String, Object> e = findLive("encounters", id);
        if (e == null) return Result.err("encounter_not_found");
        if (!"draft".equals(str(e.get("status")))) return Result.err("encounter_signed_use_addendum");
        boolean clinical = in.containsKey("diagnoses") || in.containsKey("noteText") || in.containsKey("followUpDateISO");
        if (clinical && !canWriteClinical()) return forbidden();
        List<Object> dx = new ArrayList<>();
        if (in.containsKey("diagnoses")) {
            if (!(in.get("diagnoses") instanceof List)) return Result.err("invalid_diagnoses");
            for (Object o : listOf(in.get("diagnoses"))) {
                Map<String, Object> d = mapOf(o);
                if (!(o instanceof Map) || str(d.get("text")).trim().isEmpty()) return Result.err("invalid_diagnoses");
                dx.add(draft("text", str(d.get("text")).trim(), "icd10", str(d.get("icd10")).trim()));
            }
        }
        if (in.containsKey("chiefComplaint")) e.put("chiefComplaint", str(in.get("chiefComplaint")));
        if (in.get("vitals") instanceof Map) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (String k : new String[]{"bp", "pulse", "tempF", "spo2", "weightKg", "respRate"})
                v.put(k, str(mapOf(in.get("vitals")).get(k)));
            e.put("vitals", v);
        }
        if (in.containsKey("diagnoses")) e.put("diagnoses", dx);
        if (in.containsKey("noteText")) e.put("noteText", str(in.get("noteText")));
        if (in.containsKey("followUpDateISO")) e.put("followUpDateISO", str(in.get("followUpDateISO")));
        touchSave("encounters", e);
        audit(user, "encounter_draft_save", "encounters", id, "Visit " + str(e.get("visitNo")) + " draft saved", e);
        return Result.of(e);
    }

    /** Locks the visit; a follow-up date on it becomes a pending follow-up. */
    public Result signEncounter(String id, String user) {
        ensure();
        if (!canWriteClinical()) return forbidden();
        Map<String, Object> e = findLive("encounters", id);
        if (e == null) return Result.err("encounter_not_found");
        if (!"draft".equals(str(e.get("status")))) return Result.err("already_signed");
        String doc = str(settingsF.get("doctorName"));
        e.put("status", "signed");
        e.put("signedBy", doc.isEmpty() ? str(user) : doc);
        e.put("signedAt", nowIso());
        touchSave("encounters", e);
        if (!str(e.get("followUpDateISO")).isEmpty())
            addRec("followUps", "cfu", draft("patientId", e.get("patientId"), "encounterId", e.get("id"),
                    "dueDateISO", str(e.get("followUpDateISO")), "status", "pending"));
        audit(user, "encounter_sign", "encounters", id, "Visit " + str(e.get("visitNo")) + " signed", e);
        return Result.of(e);
    }

    public Result addEncounterAddendum(String id, String text, String user) {
        ensure();
        if (!canWriteClinical()) return forbidden();
        Map<String, Object> e = findLive("encounters", id);
        if (e == null) return Result.err("encounter_not_found");
        if (text == null || text.trim().isEmpty()) return Result.err("text_required");
        if ("draft".equals(str(e.get("status")))) return Result.err("not_signed");
        List<Object> am = new ArrayList<>(listOf(e.get("amendments")));
        am.add(draft("at", nowIso(), "text", text.trim(), "by", user == null ? "" : user));
        e.put("amendments", am);
        touchSave("encounters", e);
        audit(user, "encounter_addendum", "encounters", id, "Addendum " + str(e.get("visitNo")), e);
        return Result.of(e);
    }

    public Result closeEncounter(String id, String user) {
        ensure();
        if (!canWriteClinical()) return forbidden();
        Map<String, Object> e = findLive("encounters", id);
        if (e == null) return Result.err("encounter_not_found");
        if ("draft".equals(str(e.get("status")))) return Result.err("not_signed");
        if ("closed".equals(str(e.get("status")))) return Result.err("invalid_status");
        e.put("status", "closed");
        e.put("closedAt", nowIso());
        touchSave("encounters", e);
        audit(user, "encounter_close", "encounters", id, "Visit " + str(e.get("visitNo")) + " closed", e);
        return Result.of(e);
    }

    public Result addFavoriteDiagnosis(Map<String, Object> in, String user) {
        ensure();
        if (!canRx()) return forbidden();
        if (str(in.get("text")).trim().isEmpty()) return Result.err("text_required");
        Map<String, Object> rec = addRec("favoriteDiagnoses", "cfdx",
                draft("text", str(in.get("text")).trim(), "icd10", str(in.get("icd10")).trim()));
        audit(user, "fav_diagnosis_add", "favoriteDiagnoses", str(rec.get("id")), "Favourite " + str(rec.get("text")), rec);
        return Result.of(rec);
    }

    public Result removeFavoriteDiagnosis(String id, String user) {
        ensure();
        if (!canRx()) return forbidden();
        Map<String, Object> f = findLive("favoriteDiagnoses", id);
        if (f == null) return Result.err("not_found");
        softDelete("favoriteDiagnoses", f);
        audit(user, "fav_diagnosis_remove", "favoriteDiagnoses", id, "Favourite removed " + str(f.get("text")), null);
        return Result.of(f);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PRESCRIPTIONS
    // ══════════════════════════════════════════════════════════════════════════

    public Result createPrescription(Map<String, Object> in, String user) {
        ensure();
        if (!canRx()) return forbidden();
        Map<String, Object> e = findLive("encounters", str(in.get("encounterId")));
        if (e == null) return Result.err("encounter_not_found");
        Map<String, Object> rec = addRec("prescriptions", "crx", draft(
                "rxNo", "RX-" + pad5(nextCounter("rxNo")), "encounterId", e.get("id"), "patientId", e.get("patientId"),
                "dateISO", todayISO(), "status", "draft", "lines", new ArrayList<Object>(),
                "amendments", new ArrayList<Object>()));
        audit(user, "rx_create", "prescriptions", str(rec.get("id")), "Prescription " + str(rec.get("rxNo")), rec);
        return Result.of(rec);
    }

    private Result draftRx(String rxId) {
        Map<String, Object> rx = findLive("prescriptions", rxId);
        if (rx == null) return Result.err("not_found");
        if ("cancelled".equals(str(rx.get("status")))) return Result.err("rx_cancelled");
        if (!"draft".equals(str(rx.get("status")))) return Result.err("rx_signed_immutable");
        return Result.of(rx);
    }

    /** A line from the formulary (itemId) takes the item's name, strength and dosage form;
     *  a free-text line needs a medicine name. */
    public Result addRxLine(String rxId, Map<String, Object> in, String user) {
        ensure();
        if (!canRx()) return forbidden();
        Result d = draftRx(rxId);
        if (!d.ok) return d;
        Map<String, Object> rx = d.record;
        Map<String, Object> ln = new LinkedHashMap<>();
        String itemId = str(in.get("itemId"));
        if (!itemId.isEmpty()) {
            Map<String, Object> it = findLive("drugItems", itemId);
            if (it == null) return Result.err("item_not_found");
            if (!truthy(it.get("isActive"))) return Result.err("item_inactive");
            ln.put("itemId", itemId);
            ln.put("medicineName", str(it.get("genericName")));
            ln.put("strength", in.get("strength") != null ? str(in.get("strength")) : str(it.get("strength")));
            ln.put("form", str(it.get("dosageForm")));
        } else {
            if (str(in.get("medicineName")).trim().isEmpty()) return Result.err("medicine_name_required");
            ln.put("itemId", null);
            ln.put("medicineName", str(in.get("medicineName")).trim());
            ln.put("strength", str(in.get("strength")));
            ln.put("form", str(in.get("form")));
        }
        if (lng(in.get("qty")) < 0 || lng(in.get("durationDays")) < 0) return Result.err("invalid_line");
        for (String k : new String[]{"dose", "route", "frequency", "instructions"}) ln.put(k, str(in.get(k)));
        ln.put("durationDays", lng(in.get("durationDays")));
        ln.put("qty", lng(in.get("qty")));
        ln.put("dispenseFromClinic", truthy(in.get("dispenseFromClinic")));
        ln.put("dispensedQty", 0L);
        ln.put("returnedQty", 0L);
        List<Object> lines = new ArrayList<>(listOf(rx.get("lines")));
        lines.add(ln);
        rx.put("lines", lines);
        touchSave("prescriptions", rx);
        audit(user, "rx_line_add", "prescriptions", rxId, "Rx " + str(rx.get("rxNo")) + " + " + str(ln.get("medicineName")), rx);
        return Result.of(rx).with("line", ln);
    }

    static boolean mentions(String hay, String needle) {
        String h = hay == null ? "" : hay.trim().toLowerCase(Locale.ROOT);
        String n = needle == null ? "" : needle.trim().toLowerCase(Locale.ROOT);
        return !h.isEmpty() && !n.isEmpty() && (h.contains(n) || n.contains(h));
    }

    /** Record checks against the clinic's own data: a recorded allergy named by a line (its
     *  medicine, brand or ingredients) and the same medicine written twice. */
    public List<Map<String, Object>> rxAlerts(String rxId) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> rx = findLive("prescriptions", rxId);
        if (rx == null) return out;
        List<Map<String, Object>> lines = listMaps(rx.get("lines"));
        List<Map<String, Object>> allergies = listMaps(safetyContext(str(rx.get("patientId"))).get("activeAllergies"));
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            Map<String, Object> ln = lines.get(i);
            List<String> names = new ArrayList<>();
            names.add(str(ln.get("medicineName")));
            Map<String, Object> it = findLive("drugItems", str(ln.get("itemId")));
            if (it != null) {
                names.add(str(it.get("brandName")));
                for (Object ingId : listOf(it.get("ingredientIds"))) {
                    Map<String, Object> ing = findLive("drugIngredients", str(ingId));
                    if (ing != null) names.add(str(ing.get("name")));
                }
            }
            for (Map<String, Object> al : allergies)
                for (String n : names)
                    if (mentions(n, str(al.get("substance")))) {
                        out.add(alert(rxId, "allergy:" + i + ":" + str(al.get("id")),
                                Str.t("cl.allergyBanner") + ": " + str(al.get("substance")) + " — " + ClUi.rxLineLabel(ln)));
                        break;
                    }
            String key = it != null ? "item:" + it.get("id") : "name:" + str(ln.get("medicineName")).trim().toLowerCase(Locale.ROOT);
            if (seen.containsKey(key))
                out.add(alert(rxId, "duplicate:" + seen.get(key) + ":" + i,
                        Str.t("cl.alertDuplicate") + ": " + ClUi.rxLineLabel(ln)));
            else seen.put(key, i);
        }
        return out;
    }

    private Map<String, Object> alert(String rxId, String key, String detail) {
        boolean over = false;
        for (Map<String, Object> o : live("alertOverrides"))
            if (rxId.equals(str(o.get("prescriptionId"))) && key.equals(str(o.get("key")))) over = true;
        return draft("key", key, "detail", detail, "overridden", over);
    }

    public Result recordAlertOverride(String rxId, Map<String, Object> in, String user) {
        ensure();
        if (!canRx()) return forbidden();
        Result d = draftRx(rxId);
        if (!d.ok) return d;
        if (str(in.get("overrideReason")).trim().isEmpty()) return Result.err("reason_required");
        Map<String, Object> hit = null;
        for (Map<String, Object> al : rxAlerts(rxId)) if (str(al.get("key")).equals(str(in.get("key")))) hit = al;
        if (hit == null) return Result.err("alert_not_found");
        Map<String, Object> rec = addRec("alertOverrides", "covr", draft("prescriptionId", rxId,
                "key", str(in.get("key")), "detail", hit.get("detail"),
                "overrideReason", str(in.get("overrideReason")).trim(), "by", user == null ? "" : user));
        audit(user, "rx_alert_override", "alertOverrides", str(rec.get("id")),
                "Rx " + str(d.record.get("rxNo")) + " check: " + str(rec.get("overrideReason")), rec);
        return Result.of(rec);
    }

    public Result signPrescription(String rxId, String user) {
        ensure();
        if (!canRx()) return forbidden();
        Map<String, Object> rx = findLive("prescriptions", rxId);
        if (rx == null) return Result.err("not_found");
        if ("cancelled".equals(str(rx.get("status")))) return Result.err("rx_cancelled");
        if (!"draft".equals(str(rx.get("status")))) return Result.err("already_signed");
        if (listOf(rx.get("lines")).isEmpty()) return Result.err("empty_prescription");
        List<Object> open = new ArrayList<>();
        for (Map<String, Object> al : rxAlerts(rxId)) if (!truthy(al.get("overridden"))) open.add(al);
        if (!open.isEmpty()) return Result.err("rx_alerts_unresolved").with("alerts", open);
        rx.put("status", "signed");
        rx.put("signedAt", nowIso());
        rx.put("signedBy", user == null ? "" : user);
        touchSave("prescriptions", rx);
        audit(user, "rx_sign", "prescriptions", rxId, "Prescription " + str(rx.get("rxNo")) + " signed", rx);
        return Result.of(rx);
    }

    public Result cancelPrescription(String rxId, String user, String reason) {
        ensure();
        if (!canRx()) return forbidden();
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        Map<String, Object> rx = findLive("prescriptions", rxId);
        if (rx == null) return Result.err("not_found");
        if ("cancelled".equals(str(rx.get("status")))) return Result.err("already_cancelled");
        for (Map<String, Object> ln : listMaps(rx.get("lines")))
            if (lng(ln.get("dispensedQty")) > 0) return Result.err("rx_signed_immutable");
        rx.put("status", "cancelled");
        rx.put("cancelReason", reason.trim());
        rx.put("cancelledAt", nowIso());
        touchSave("prescriptions", rx);
        audit(user, "rx_cancel", "prescriptions", rxId, "Prescription " + str(rx.get("rxNo")) + " cancelled: " + reason, rx);
        return Result.of(rx);
    }

    public Result addRxAmendment(String rxId, String text, String user) {
        ensure();
        if (!canRx()) return forbidden();
        Map<String, Object> rx = findLive("prescriptions", rxId);
        if (rx == null) return Result.err("not_found");
        if (text == null || text.trim().isEmpty()) return Result.err("text_required");
        if ("cancelled".equals(str(rx.get("status")))) return Result.err("rx_cancelled");
        if (!"signed".equals(str(rx.get("status")))) return Result.err("not_signed");
        List<Object> am = new ArrayList<>(listOf(rx.get("amendments")));
        am.add(draft("at", nowIso(), "text", text.trim(), "by", user == null ? "" : user));
        rx.put("amendments", am);
        touchSave("prescriptions", rx);
        audit(user, "rx_amend", "prescriptions", rxId, "Prescription " + str(rx.get("rxNo")) + " amendment", rx);
        return Result.of(rx);
    }

    private Map<String, Object> liveTemplateNamed(String name, String exceptId) {
        for (Map<String, Object> t : live("rxTemplates"))
            if (!str(t.get("id")).equals(exceptId) && str(t.get("name")).trim().equalsIgnoreCase(name.trim())) return t;
        return null;
    }

    public Result saveRxTemplate(Map<String, Object> in, String user) {
        ensure();
        if (!canRx()) return forbidden();
        String name = str(in.get("name")).trim();
        if (name.isEmpty()) return Result.err("name_required");
        if (liveTemplateNamed(name, null) != null) return Result.err("template_name_exists");
        Map<String, Object> rx = findLive("prescriptions", str(in.get("fromRxId")));
        if (rx == null) return Result.err("not_found");
        List<Object> lines = new ArrayList<>();
        for (Map<String, Object> ln : listMaps(rx.get("lines"))) {
            Map<String, Object> c = new LinkedHashMap<>(ln);
            c.remove("dispensedQty");
            c.remove("returnedQty");
            lines.add(c);
        }
        if (lines.isEmpty()) return Result.err("empty_template");
        Map<String, Object> rec = addRec("rxTemplates", "ctpl", draft("name", name, "lines", lines,
                "favorite", false, "useCount", 0L));
        audit(user, "rx_template_save", "rxTemplates", str(rec.get("id")), "Template " + name, rec);
        return Result.of(rec);
    }

    /** Copies the template's lines into a draft prescription; a line whose item is gone or
     *  inactive becomes a buy-outside free-text line (counted in extra "converted"). */
    public Result applyRxTemplate(String rxId, String tplId, String user) {
        ensure();
        if (!canRx()) return forbidden();
        Result d = draftRx(rxId);
        if (!d.ok) return d;
        Map<String, Object> t = findLive("rxTemplates", tplId);
        if (t == null) return Result.err("not_found");
        if (listOf(t.get("lines")).isEmpty()) return Result.err("empty_template");
        Map<String, Object> rx = d.record;
        List<Object> lines = new ArrayList<>(listOf(rx.get("lines")));
        long converted = 0;
        for (Map<String, Object> tl : listMaps(t.get("lines"))) {
            Map<String, Object> ln = new LinkedHashMap<>(tl);
            if (!str(ln.get("itemId")).isEmpty()) {
                Map<String, Object> it = findLive("drugItems", str(ln.get("itemId")));
                if (it == null || !truthy(it.get("isActive"))) {
                    ln.put("itemId", null);
                    ln.put("dispenseFromClinic", false);
                    converted++;
                }
            }
            ln.put("dispensedQty", 0L);
            ln.put("returnedQty", 0L);
            lines.add(ln);
        }
        rx.put("lines", lines);
        touchSave("prescriptions", rx);
        t.put("useCount", lng(t.get("useCount")) + 1);
        t.put("lastUsedAt", nowIso());
        touchSave("rxTemplates", t);
        audit(user, "rx_template_apply", "prescriptions", rxId, "Template " + str(t.get("name")) + " → " + str(rx.get("rxNo")), rx);
        return Result.of(rx).with("converted", converted);
    }

    private Result templateOp(String id) {
        if (!canRx()) return forbidden();
        Map<String, Object> t = findLive("rxTemplates", id);
        return t == null ? Result.err("not_found") : Result.of(t);
    }

    public Result setRxTemplateFavorite(String id, boolean fav, String user) {
        ensure();
        Result r = templateOp(id);
        if (!r.ok) return r;
        r.record.put("favorite", fav);
        touchSave("rxTemplates", r.record);
        audit(user, "rx_template_favorite", "rxTemplates", id, "Template " + str(r.record.get("name")) + " ★ " + fav, null);
        return r;
    }

    public Result renameRxTemplate(String id, String name, String user) {
        ensure();
        Result r = templateOp(id);
        if (!r.ok) return r;
        if (name == null || name.trim().isEmpty()) return Result.err("name_required");
        if (liveTemplateNamed(name, id) != null) return Result.err("template_name_exists");
        String old = str(r.record.get("name"));
        r.record.put("name", name.trim());
        touchSave("rxTemplates", r.record);
        audit(user, "rx_template_rename", "rxTemplates", id, "Template " + old + " → " + name.trim(), null);
        return r;
    }

    public Result deleteRxTemplate(String id, String user) {
        ensure();
        Result r = templateOp(id);
        if (!r.ok) return r;
        softDelete("rxTemplates", r.record);
        audit(user, "rx_template_delete", "rxTemplates", id, "Template deleted " + str(r.record.get("name")), null);
        return r;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // FORMULARY, SUPPLIERS, SERVICES
    // ══════════════════════════════════════════════════════════════════════════

    private static final String[] ITEM_TEXT = {"genericName", "brandName", "strength", "dosageForm", "packSize",
        "barcode", "drapRegNo", "drapSourceCheckedAt"};

    private static Result putItemFields(Map<String, Object> it, Map<String, Object> in) {
        if (in.containsKey("genericName") && str(in.get("genericName")).trim().isEmpty()) return Result.err("name_required");
        if (in.containsKey("salePricePaisa") && lng(in.get("salePricePaisa")) < 0) return Result.err("invalid_price");
        for (String k : ITEM_TEXT) if (in.containsKey(k)) it.put(k, str(in.get(k)).trim());
        if (in.containsKey("salePricePaisa")) it.put("salePricePaisa", lng(in.get("salePricePaisa")));
        if (in.containsKey("minStock")) it.put("minStock", Math.max(0, lng(in.get("minStock"))));
        if (in.get("ingredientIds") instanceof List) it.put("ingredientIds", new ArrayList<Object>(listOf(in.get("ingredientIds"))));
        return Result.of(it);
    }

    /** A new item comes out active, so the prescription and purchase pickers list it. */
    public Result addDrugItem(Map<String, Object> in, String user) {
        ensure();
        if (!canFormulary()) return forbidden();
        if (str(in.get("genericName")).trim().isEmpty()) return Result.err("name_required");
        Map<String, Object> f = new LinkedHashMap<>();
        for (String k : ITEM_TEXT) f.put(k, "");
        f.put("salePricePaisa", 0L);
        f.put("minStock", 0L);
        f.put("ingredientIds", new ArrayList<Object>());
        Result r = putItemFields(f, in);
        if (!r.ok) return r;
        f.put("isActive", true);
        f.put("favorite", false);
        Map<String, Object> rec = addRec("drugItems", "citm", f);
        audit(user, "drug_item_add", "drugItems", str(rec.get("id")), "Item " + itemLabel(rec), rec);
        return Result.of(rec);
    }

    public Result updateDrugItem(String id, Map<String, Object> in, String user) {
        ensure();
        if (!canFormulary()) return forbidden();
        Map<String, Object> it = findLive("drugItems", id);
        if (it == null) return Result.err("item_not_found");
        Map<String, Object> copy = new LinkedHashMap<>(it);
        Result r = putItemFields(copy, in);
        if (!r.ok) return r;
        it.putAll(copy);
        touchSave("drugItems", it);
        audit(user, "drug_item_update", "drugItems", id, "Item " + itemLabel(it) + " updated", it);
        return Result.of(it);
    }

    private Result setItemFlag(String id, String flag, boolean v, String user) {
        ensure();
        if (!canFormulary()) return forbidden();
        Map<String, Object> it = findLive("drugItems", id);
        if (it == null) return Result.err("item_not_found");
        it.put(flag, v);
        touchSave("drugItems", it);
        audit(user, "drug_item_" + flag, "drugItems", id, "Item " + itemLabel(it) + " " + flag + " " + v, null);
        return Result.of(it);
    }

    public Result setDrugItemActive(String id, boolean active, String user) { return setItemFlag(id, "isActive", active, user); }
    public Result setDrugItemFavorite(String id, boolean fav, String user) { return setItemFlag(id, "favorite", fav, user); }

    /** An ingredient already on file under that name is returned instead of a second copy. */
    public Result addDrugIngredient(String name, String user) {
        ensure();
        if (!canFormulary()) return forbidden();
        if (name == null || name.trim().isEmpty()) return Result.err("name_required");
        for (Map<String, Object> i : live("drugIngredients"))
            if (str(i.get("name")).equalsIgnoreCase(name.trim())) return Result.of(i);
        Map<String, Object> rec = addRec("drugIngredients", "cing", draft("name", name.trim()));
        audit(user, "ingredient_add", "drugIngredients", str(rec.get("id")), "Ingredient " + name.trim(), rec);
        return Result.of(rec);
    }

    /** The item with its verified facts (layerA) when a DRAP number or check date was entered. */
    public Result drugCard(String itemId) {
        Map<String, Object> it = findLive("drugItems", itemId);
        if (it == null) return Result.err("item_not_found");
        Result r = Result.of(it).with("onHand", itemOnHand(itemId));
        if (!str(it.get("drapRegNo")).isEmpty() || !str(it.get("drapSourceCheckedAt")).isEmpty())
            r.with("layerA", draft("regNo", str(it.get("drapRegNo")), "sourceCheckedAt", str(it.get("drapSourceCheckedAt"))));
        return r;
    }

    /** Active items whose generic name, brand or strength contains the query; favourites first. */
    public List<Map<String, Object>> searchDrugItems(String q, int limit) {
        String n = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> it : live("drugItems")) {
            if (!truthy(it.get("isActive"))) continue;
            String hay = (str(it.get("genericName")) + " " + str(it.get("brandName")) + " " + str(it.get("strength")))
                    .toLowerCase(Locale.ROOT);
            if (n.isEmpty() || hay.contains(n)) hits.add(it);
        }
        Collections.sort(hits, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Boolean.compare(truthy(b.get("favorite")), truthy(a.get("favorite")));
            }
        });
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> it : hits) {
            if (out.size() >= limit) break;
            out.add(draft("item", it, "onHand", itemOnHand(str(it.get("id")))));
        }
        return out;
    }

    /** One search over drug items, saved templates and past prescriptions. */
    public Map<String, Object> searchLibrary(String q) {
        String n = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> items = new ArrayList<>(), tpls = new ArrayList<>(), rxs = new ArrayList<>();
        for (Map<String, Object> it : live("drugItems"))
            if ((str(it.get("genericName")) + " " + str(it.get("brandName")) + " " + str(it.get("strength")))
                    .toLowerCase(Locale.ROOT).contains(n)) items.add(draft("item", it));
        for (Map<String, Object> t : live("rxTemplates"))
            if (str(t.get("name")).toLowerCase(Locale.ROOT).contains(n) || linesMention(t, n)) tpls.add(t);
        for (Map<String, Object> r : live("prescriptions")) {
            Map<String, Object> p = findLive("patients", str(r.get("patientId")));
            String who = p == null ? "" : str(p.get("name")) + " " + str(p.get("cmrn"));
            if ((str(r.get("rxNo")) + " " + who).toLowerCase(Locale.ROOT).contains(n) || linesMention(r, n)) rxs.add(r);
        }
        return draft("items", items, "templates", tpls, "prescriptions", rxs);
    }

    private static boolean linesMention(Map<String, Object> holder, String n) {
        for (Map<String, Object> ln : listMaps(holder.get("lines")))
            if (str(ln.get("medicineName")).toLowerCase(Locale.ROOT).contains(n)) return true;
        return false;
    }

    public Result addSupplier(Map<String, Object> in, String user) {
        ensure();
        if (!canPurchase()) return forbidden();
        if (str(in.get("name")).trim().isEmpty()) return Result.err("name_required");
        Map<String, Object> rec = addRec("suppliers", "csup", draft("name", str(in.get("name")).trim(),
                "phone", str(in.get("phone")).trim(), "address", str(in.get("address")).trim()));
        audit(user, "supplier_add", "suppliers", str(rec.get("id")), "Supplier " + str(rec.get("name")), rec);
        return Result.of(rec);
    }

    /** A new service comes out active, so the bill's line picker lists it. */
    public Result addService(Map<String, Object> in, String user) {
        ensure();
        if (!canConfig()) return forbidden();
        if (str(in.get("name")).trim().isEmpty()) return Result.err("name_required");
        if (lng(in.get("pricePaisa")) < 0) return Result.err("invalid_price");
        Map<String, Object> rec = addRec("services", "csvc", draft("name", str(in.get("name")).trim(),
                "pricePaisa", lng(in.get("pricePaisa")), "isActive", true));
        audit(user, "service_add", "services", str(rec.get("id")), "Service " + str(rec.get("name")) + " " + fmtFull(lng(rec.get("pricePaisa"))), rec);
        return Result.of(rec);
    }

    public Result setServicePrice(String id, long pricePaisa, String user) {
        ensure();
        if (!canConfig()) return forbidden();
        Map<String, Object> s = findLive("services", id);
        if (s == null) return Result.err("service_not_found");
        if (pricePaisa < 0) return Result.err("invalid_price");
        long old = lng(s.get("pricePaisa"));
        s.put("pricePaisa", pricePaisa);
        touchSave("services", s);
        audit(user, "service_price", "services", id, "Service " + str(s.get("name")) + " " + fmtFull(old) + " → " + fmtFull(pricePaisa), s);
        return Result.of(s);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // STOCK — batches; on hand = sum of stock movements
    // ══════════════════════════════════════════════════════════════════════════

    public long batchOnHand(String batchId) {
        long n = 0;
        for (Map<String, Object> mv : live("stockMovements")) if (str(mv.get("batchId")).equals(batchId)) n += lng(mv.get("qtyDelta"));
        return n;
    }

    public long itemOnHand(String itemId) {
        long n = 0;
        for (Map<String, Object> mv : live("stockMovements")) if (str(mv.get("itemId")).equals(itemId)) n += lng(mv.get("qtyDelta"));
        return n;
    }

    private void movement(Map<String, Object> batch, long delta, String kind, String refType, Object refId,
                          String reason, String user) {
        addRec("stockMovements", "cmov", draft("itemId", batch.get("itemId"), "batchId", batch.get("id"),
                "qtyDelta", delta, "kind", kind, "unitCostPaisa", lng(batch.get("unitCostPaisa")),
                "refType", refType, "refId", refId, "reason", reason == null ? "" : reason,
                "by", user == null ? "" : user));
    }

    /** Usable batches of an item, earliest expiry first (FEFO); expired ones are left out. */
    private List<Map<String, Object>> fefoBatches(String itemId, String today) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : live("inventoryBatches"))
            if (itemId.equals(str(b.get("itemId"))) && str(b.get("expiryISO")).compareTo(today) >= 0
                    && batchOnHand(str(b.get("id"))) > 0) out.add(b);
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return str(a.get("expiryISO")).compareTo(str(b.get("expiryISO")));
            }
        });
        return out;
    }

    /** Batches with stock that expire within the longest alert window (or already expired). */
    public List<Map<String, Object>> expiryAlerts(String today) {
        long window = 0;
        for (Object o : listOf(settings().get("expiryAlertDays"))) window = Math.max(window, lng(o));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : live("inventoryBatches")) {
            long oh = batchOnHand(str(b.get("id")));
            if (oh <= 0) continue;
            long left = daysBetween(today, str(b.get("expiryISO")));
            if (left > window) continue;
            Map<String, Object> it = findLive("drugItems", str(b.get("itemId")));
            out.add(draft("itemId", b.get("itemId"), "itemLabel", it == null ? "—" : itemLabel(it),
                    "batchId", b.get("id"), "batchNo", b.get("batchNo"), "expiryISO", b.get("expiryISO"),
                    "daysLeft", left, "onHand", oh));
        }
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(lng(a.get("daysLeft")), lng(b.get("daysLeft")));
            }
        });
        return out;
    }

    /** Stock value at cost, active items below their minimum stock, and expired batches with stock. */
    public Map<String, Object> stockOverview(String today) {
        long value = 0;
        List<Map<String, Object>> expired = new ArrayList<>(), low = new ArrayList<>();
        for (Map<String, Object> b : live("inventoryBatches")) {
            long oh = batchOnHand(str(b.get("id")));
            value += oh * lng(b.get("unitCostPaisa"));
            if (oh > 0 && str(b.get("expiryISO")).compareTo(today) < 0) expired.add(b);
        }
        for (Map<String, Object> it : live("drugItems"))
            if (truthy(it.get("isActive")) && lng(it.get("minStock")) > 0 && itemOnHand(str(it.get("id"))) < lng(it.get("minStock")))
                low.add(it);
        return draft("totalValuePaisa", value, "lowStock", low, "expired", expired);
    }

    /** A purchase makes a batch and a stock movement; paid now from cash, the rest on supplier credit. */
    public Result recordPurchase(Map<String, Object> in, String user) {
        ensure();
        if (!canPurchase()) return forbidden();
        Map<String, Object> it = findLive("drugItems", str(in.get("itemId")));
        if (it == null) return Result.err("item_not_found");
        String supId = str(in.get("supplierId"));
        if (!supId.isEmpty() && findLive("suppliers", supId) == null) return Result.err("supplier_not_found");
        if (str(in.get("batchNo")).trim().isEmpty()) return Result.err("batch_required");
        String exp = str(in.get("expiryISO")).trim();
        if (!isIsoDate(exp)) return Result.err("expiry_required");
        String date = isIsoDate(str(in.get("dateISO")).trim()) ? str(in.get("dateISO")).trim() : todayISO();
        if (exp.compareTo(date) < 0) return Result.err("expired_stock_purchase");
        long qty = lng(in.get("qty")), bonus = Math.max(0, lng(in.get("bonusQty"))), unit = lng(in.get("unitCostPaisa"));
        if (qty <= 0) return Result.err("invalid_amount");
        if (unit < 0) return Result.err("invalid_price");
        long total = qty * unit, paid = lng(in.get("paidPaisa"));
        if (paid < 0 || paid > total) return Result.err("invalid_amount");
        String method = oneOf(str(in.get("method")), METHODS) ? str(in.get("method")) : "cash";
        long n = nextCounter("purchaseNo");
        Map<String, Object> batch = addRec("inventoryBatches", "cbat", draft("itemId", it.get("id"),
                "batchNo", str(in.get("batchNo")).trim(), "expiryISO", exp,
                "unitCostPaisa", total / (qty + bonus), "receivedQty", qty + bonus));
        Map<String, Object> pur = addRec("purchases", "cpur", draft("purchaseNo", "PUR-" + pad5(n),
                "itemId", it.get("id"), "supplierId", supId.isEmpty() ? null : supId,
                "batchId", batch.get("id"), "batchNo", batch.get("batchNo"), "expiryISO", exp,
                "qty", qty, "bonusQty", bonus, "unitCostPaisa", unit, "totalCostPaisa", total,
                "paidPaisa", paid, "creditPaisa", total - paid, "dateISO", date, "method", method,
                "status", "posted"));
        movement(batch, qty + bonus, "purchase", "purchase", pur.get("id"), null, user);
        if (total > 0) {
            Result j = postJournal(date, "Purchase " + pur.get("purchaseNo"), "purchase", pur.get("id"), user,
                    jline("1400", total, 0), jline(cashCode(method), 0, paid), jline("2100", 0, total - paid));
            if (j.ok) { pur.put("journalId", j.record.get("id")); touchSave("purchases", pur); }
        }
        audit(user, "purchase_record", "purchases", str(pur.get("id")), "Purchase " + pur.get("purchaseNo") + " "
                + itemLabel(it) + " × " + (qty + bonus) + " " + fmtFull(total), pur);
        return Result.of(pur).with("batch", batch);
    }

    private Map<String, Object> batchOf(Map<String, Object> in) {
        Map<String, Object> b = findLive("inventoryBatches", str(in.get("batchId")));
        if (b == null || (in.get("itemId") != null && !str(in.get("itemId")).equals(str(b.get("itemId"))))) return null;
        return b;
    }

    public Result writeOffStock(Map<String, Object> in, String user) {
        ensure();
        if (!canDispense()) return forbidden();
        Map<String, Object> b = batchOf(in);
        if (b == null) return Result.err("batch_not_found");
        String kind = str(in.get("kind"));
        if (!"expired".equals(kind) && !"damaged".equals(kind)) return Result.err("invalid_kind");
        if (str(in.get("reason")).trim().isEmpty()) return Result.err("reason_required");
        long qty = lng(in.get("qty"));
        if (qty <= 0) return Result.err("invalid_amount");
        if (qty > batchOnHand(str(b.get("id")))) return Result.err("insufficient_stock");
        movement(b, -qty, "writeoff_" + kind, "writeOff", null, str(in.get("reason")).trim(), user);
        long cost = qty * lng(b.get("unitCostPaisa"));
        if (cost > 0) postJournal(todayISO(), "Write-off " + b.get("batchNo"), "writeOff", b.get("id"), user,
                jline("5200", cost, 0), jline("1400", 0, cost));
        audit(user, "stock_writeoff", "inventoryBatches", str(b.get("id")), "Write-off " + kind + " "
                + b.get("batchNo") + " × " + qty + ": " + str(in.get("reason")).trim(), b);
        return Result.of(b);
    }

    /** The doctor adjusts at once; another role's adjustment waits for the doctor's approval. */
    public Result adjustStock(Map<String, Object> in, String user) {
        ensure();
        if (!canDispense()) return forbidden();
        Map<String, Object> b = batchOf(in);
        if (b == null) return Result.err("batch_not_found");
        long delta = lng(in.get("qtyDelta"));
        if (delta == 0) return Result.err("invalid_amount");
        if (str(in.get("reason")).trim().isEmpty()) return Result.err("reason_required");
        if (batchOnHand(str(b.get("id"))) + delta < 0) return Result.err("adjustment_below_zero");
        if (!"doctor".equals(role())) {
            Map<String, Object> ap = addRec("approvals", "capr", draft("type", "stock_adjust",
                    "refType", "batch", "refId", b.get("id"), "qtyDelta", delta,
                    "amountPaisa", Math.abs(delta) * lng(b.get("unitCostPaisa")), "reasonCode", "",
                    "reason", str(in.get("reason")).trim(), "requestedBy", user == null ? "" : user,
                    "requesterRole", role(), "status", "pending", "decidedBy", "", "decidedAt", null));
            audit(user, "approval_request_stock_adjust", "approvals", str(ap.get("id")),
                    "Adjust request " + b.get("batchNo") + " " + delta, ap);
            return Result.of(ap).with("pendingApproval", true);
        }
        return applyAdjust(b, delta, str(in.get("reason")).trim(), user);
    }

    private Result applyAdjust(Map<String, Object> b, long delta, String reason, String user) {
        if (batchOnHand(str(b.get("id"))) + delta < 0) return Result.err("adjustment_below_zero");
        movement(b, delta, "adjust", "adjust", null, reason, user);
        long cost = Math.abs(delta) * lng(b.get("unitCostPaisa"));
        if (cost > 0) {
            if (delta > 0) postJournal(todayISO(), "Adjust " + b.get("batchNo"), "adjust", b.get("id"), user,
                    jline("1400", cost, 0), jline("5200", 0, cost));
            else postJournal(todayISO(), "Adjust " + b.get("batchNo"), "adjust", b.get("id"), user,
                    jline("5200", cost, 0), jline("1400", 0, cost));
        }
        audit(user, "stock_adjust", "inventoryBatches", str(b.get("id")), "Adjust " + b.get("batchNo") + " " + delta + ": " + reason, b);
        return Result.of(b);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // DISPENSE (FEFO) AND RETURNS
    // ══════════════════════════════════════════════════════════════════════════

    /** Dispenses signed clinic-stock lines, each from the earliest-expiring usable batches.
     *  Nothing is written unless every line can be filled. */
    public Result dispense(Map<String, Object> in, String user) {
        ensure();
        if (!canDispense()) return forbidden();
        Map<String, Object> rx = findLive("prescriptions", str(in.get("rxId")));
        if (rx == null) return Result.err("not_found");
        if ("cancelled".equals(str(rx.get("status")))) return Result.err("rx_cancelled");
        if (!"signed".equals(str(rx.get("status")))) return Result.err("rx_not_signed");
        List<Map<String, Object>> lines = listMaps(rx.get("lines"));
        long owed = 0;
        for (Map<String, Object> ln : lines)
            if (truthy(ln.get("dispenseFromClinic"))) owed += Math.max(0, lng(ln.get("qty")) - lng(ln.get("dispensedQty")));
        if (owed == 0) return Result.err("rx_fully_dispensed");
        String today = todayISO();
        List<Map<String, Object>> allocs = new ArrayList<>();
        Map<String, Long> taken = new HashMap<>();
        for (Map<String, Object> req : listMaps(in.get("lines"))) {
            long idx = lng(req.get("lineIdx")), qty = lng(req.get("qty"));
            if (idx < 0 || idx >= lines.size()) return Result.err("invalid_line");
            Map<String, Object> ln = lines.get((int) idx);
            if (!truthy(ln.get("dispenseFromClinic"))) return Result.err("outside_purchase_line");
            if (str(ln.get("itemId")).isEmpty()) return Result.err("line_has_no_item");
            if (qty <= 0 || qty > lng(ln.get("qty")) - lng(ln.get("dispensedQty"))) return Result.err("qty_exceeds_prescribed");
            Map<String, Object> it = findLive("drugItems", str(ln.get("itemId")));
            if (it == null) return Result.err("item_not_found");
            long need = qty;
            for (Map<String, Object> b : fefoBatches(str(it.get("id")), today)) {
                if (need <= 0) break;
                String bid = str(b.get("id"));
                long avail = batchOnHand(bid) - (taken.containsKey(bid) ? taken.get(bid) : 0);
                if (avail <= 0) continue;
                long take = Math.min(need, avail);
                taken.put(bid, (taken.containsKey(bid) ? taken.get(bid) : 0) + take);
                allocs.add(draft("lineIdx", idx, "itemId", it.get("id"), "batchId", bid, "batchNo", b.get("batchNo"),
                        "expiryISO", b.get("expiryISO"), "qty", take, "returnedQty", 0L,
                        "unitCostPaisa", lng(b.get("unitCostPaisa")), "salePricePaisa", lng(it.get("salePricePaisa"))));
                need -= take;
            }
            if (need > 0) return Result.err("insufficient_stock").with("itemId", it.get("id")).with("shortQty", need);
        }
        if (allocs.isEmpty()) return Result.err("invalid_line");
        long n = nextCounter("dispenseNo");
        Map<String, Object> dsp = addRec("dispenses", "cdsp", draft("dispenseNo", "DSP-" + pad5(n),
                "prescriptionId", rx.get("id"), "encounterId", rx.get("encounterId"), "patientId", rx.get("patientId"),
                "allocations", allocs, "status", "posted", "billedInvoiceId", null, "by", user == null ? "" : user));
        long cost = 0;
        for (Map<String, Object> a : allocs) {
            Map<String, Object> b = findLive("inventoryBatches", str(a.get("batchId")));
            movement(b, -lng(a.get("qty")), "dispense", "dispense", dsp.get("id"), null, user);
            Map<String, Object> ln = lines.get((int) lng(a.get("lineIdx")));
            ln.put("dispensedQty", lng(ln.get("dispensedQty")) + lng(a.get("qty")));
            cost += lng(a.get("qty")) * lng(a.get("unitCostPaisa"));
        }
        rx.put("lines", new ArrayList<Object>(lines));
        touchSave("prescriptions", rx);
        if (cost > 0) postJournal(today, "Dispense " + dsp.get("dispenseNo"), "dispense", dsp.get("id"), user,
                jline("5100", cost, 0), jline("1400", 0, cost));
        // The medicines go on the visit's bill while it is still a draft.
        for (Map<String, Object> inv : live("invoices"))
            if (str(inv.get("encounterId")).equals(str(rx.get("encounterId"))) && "draft".equals(str(inv.get("status")))) {
                billDispense(inv, dsp);
                refreshSave(inv);
            }
        audit(user, "dispense", "dispenses", str(dsp.get("id")), "Dispense " + dsp.get("dispenseNo") + " — " + rx.get("rxNo"), dsp);
        return Result.of(dsp);
    }

    /** Adds one medicine line per allocation of the dispense to a draft invoice. */
    private void billDispense(Map<String, Object> inv, Map<String, Object> dsp) {
        List<Object> lines = new ArrayList<>(listOf(inv.get("lines")));
        for (Map<String, Object> a : listMaps(dsp.get("allocations"))) {
            Map<String, Object> it = findLive("drugItems", str(a.get("itemId")));
            long q = lng(a.get("qty")), rate = lng(a.get("salePricePaisa"));
            lines.add(draft("kind", "medicine", "refId", dsp.get("id"), "label", it == null ? "—" : itemLabel(it),
                    "qty", q, "ratePaisa", rate, "amountPaisa", q * rate));
        }
        inv.put("lines", lines);
        dsp.put("billedInvoiceId", inv.get("id"));
        touchSave("dispenses", dsp);
    }

    /** Stock comes back only on a confirmed physical return; money is refunded separately. */
    public Result returnMedicines(Map<String, Object> in, String user) {
        ensure();
        if (!canDispense()) return forbidden();
        Map<String, Object> dsp = findLive("dispenses", str(in.get("dispenseId")));
        if (dsp == null) return Result.err("not_found");
        if (!truthy(in.get("physicalReturnConfirmed"))) return Result.err("physical_return_not_confirmed");
        if (str(in.get("reason")).trim().isEmpty()) return Result.err("reason_required");
        List<Map<String, Object>> allocs = listMaps(dsp.get("allocations"));
        List<Map<String, Object>> req = listMaps(in.get("allocations"));
        long total = 0;
        Map<String, Long> want = new LinkedHashMap<>();
        for (Map<String, Object> r : req) {
            if (lng(r.get("qty")) < 0) return Result.err("invalid_amount");
            String bid = str(r.get("batchId"));
            want.put(bid, (want.containsKey(bid) ? want.get(bid) : 0) + lng(r.get("qty")));
            total += lng(r.get("qty"));
        }
        if (total <= 0) return Result.err("nothing_to_return");
        for (Map.Entry<String, Long> w : want.entrySet()) {
            long left = 0;
            for (Map<String, Object> a : allocs)
                if (w.getKey().equals(str(a.get("batchId")))) left += lng(a.get("qty")) - lng(a.get("returnedQty"));
            if (w.getValue() > left) return Result.err("return_exceeds_dispensed");
        }
        Map<String, Object> rx = findLive("prescriptions", str(dsp.get("prescriptionId")));
        List<Map<String, Object>> rxLines = rx == null ? new ArrayList<Map<String, Object>>() : listMaps(rx.get("lines"));
        long n = nextCounter("returnNo");
        Map<String, Object> ret = addRec("medReturns", "cret", draft("returnNo", "RET-" + pad5(n),
                "dispenseId", dsp.get("id"), "prescriptionId", dsp.get("prescriptionId"), "patientId", dsp.get("patientId"),
                "allocations", new ArrayList<Object>(req), "reason", str(in.get("reason")).trim(),
                "physicalReturnConfirmed", true, "status", "posted", "by", user == null ? "" : user));
        long cost = 0;
        for (Map.Entry<String, Long> w : want.entrySet()) {
            long q = w.getValue();
            for (Map<String, Object> a : allocs) {
                if (q <= 0) break;
                if (!w.getKey().equals(str(a.get("batchId")))) continue;
                long take = Math.min(q, lng(a.get("qty")) - lng(a.get("returnedQty")));
                if (take <= 0) continue;
                a.put("returnedQty", lng(a.get("returnedQty")) + take);
                int li = (int) lng(a.get("lineIdx"));
                if (li >= 0 && li < rxLines.size()) rxLines.get(li).put("returnedQty", lng(rxLines.get(li).get("returnedQty")) + take);
                cost += take * lng(a.get("unitCostPaisa"));
                q -= take;
            }
            Map<String, Object> b = findLive("inventoryBatches", w.getKey());
            if (b != null && w.getValue() > 0) movement(b, w.getValue(), "return", "medReturn", ret.get("id"), str(in.get("reason")).trim(), user);
        }
        long left = 0;
        for (Map<String, Object> a : allocs) left += lng(a.get("qty")) - lng(a.get("returnedQty"));
        dsp.put("allocations", new ArrayList<Object>(allocs));
        if (left == 0) dsp.put("status", "returned");
        touchSave("dispenses", dsp);
        if (rx != null) { rx.put("lines", new ArrayList<Object>(rxLines)); touchSave("prescriptions", rx); }
        if (cost > 0) postJournal(todayISO(), "Return " + ret.get("returnNo"), "medReturn", ret.get("id"), user,
                jline("1400", cost, 0), jline("5100", 0, cost));
        audit(user, "medicine_return", "medReturns", str(ret.get("id")), "Return " + ret.get("returnNo") + " × " + total
                + ": " + str(in.get("reason")).trim(), ret);
        return Result.of(ret).with("dispense", dsp);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // BILLING
    // ══════════════════════════════════════════════════════════════════════════

    private void refreshInvoice(Map<String, Object> inv) {
        long gross = 0;
        for (Map<String, Object> l : listMaps(inv.get("lines"))) gross += lng(l.get("amountPaisa"));
        inv.put("grossPaisa", gross);
        inv.put("netPaisa", gross - lng(inv.get("discountPaisa")));
        String st = str(inv.get("status"));
        if (!"draft".equals(st)) {
            long bal = invoiceBalance(inv);
            if (bal <= 0 && (lng(inv.get("paidPaisa")) > 0 || lng(inv.get("discountPaisa")) >= gross)) st = "paid";
            else if (lng(inv.get("paidPaisa")) > 0) st = "partial";
            else st = "open";
            inv.put("status", st);
        }
    }

    private void refreshSave(Map<String, Object> inv) {
        refreshInvoice(inv);
        touchSave("invoices", inv);
    }

    /** The visit's bill: the consultation fee (when set) and any medicines already dispensed. */
    public Result createInvoice(Map<String, Object> in, String user) {
        ensure();
        if (!canBill()) return forbidden();
        Map<String, Object> e = findLive("encounters", str(in.get("encounterId")));
        if (e == null) return Result.err("encounter_not_found");
        for (Map<String, Object> iv : live("invoices"))
            if (str(e.get("id")).equals(str(iv.get("encounterId")))) return Result.err("invoice_exists").with("invoiceId", iv.get("id"));
        List<Object> lines = new ArrayList<>();
        long fee = lng(settingsF.get("consultFeePaisa"));
        if (fee > 0) lines.add(draft("kind", "consultation", "refId", e.get("id"), "label", Str.t("cl.consultation"),
                "qty", 1L, "ratePaisa", fee, "amountPaisa", fee));
        Map<String, Object> inv = addRec("invoices", "cinv", draft("invoiceNo", null, "patientId", e.get("patientId"),
                "encounterId", e.get("id"), "dateISO", todayISO(), "lines", lines, "grossPaisa", 0L,
                "discountPaisa", 0L, "netPaisa", 0L, "paidPaisa", 0L, "refundedPaisa", 0L, "status", "draft",
                "createdBy", user == null ? "" : user));
        for (Map<String, Object> d : live("dispenses"))
            if (str(d.get("encounterId")).equals(str(e.get("id"))) && d.get("billedInvoiceId") == null) billDispense(inv, d);
        refreshSave(inv);
        audit(user, "invoice_create", "invoices", str(inv.get("id")), "Bill draft — " + str(e.get("visitNo")), inv);
        return Result.of(inv);
    }

    /** A service line takes the catalogue price; a manual line's amountPaisa is the unit price,
     *  so the line total is price × qty. */
    public Result addInvoiceLine(String invId, Map<String, Object> in, String user) {
        ensure();
        if (!canBill()) return forbidden();
        Map<String, Object> inv = findLive("invoices", invId);
        if (inv == null) return Result.err("invoice_not_found");
        if (!"draft".equals(str(inv.get("status")))) return Result.err("invoice_finalized");
        long qty = Math.max(1, in.get("qty") == null ? 1 : lng(in.get("qty")));
        Map<String, Object> line;
        String kind = str(in.get("kind"));
        if ("service".equals(kind)) {
            Map<String, Object> s = findLive("services", str(in.get("serviceId")));
            if (s == null || !truthy(s.get("isActive"))) return Result.err("service_not_found");
            line = draft("kind", "service", "refId", s.get("id"), "label", str(s.get("name")), "qty", qty,
                    "ratePaisa", lng(s.get("pricePaisa")), "amountPaisa", lng(s.get("pricePaisa")) * qty);
        } else if ("manual".equals(kind)) {
            long rate = lng(in.get("amountPaisa"));
            if (str(in.get("label")).trim().isEmpty()) return Result.err("invalid_line");
            if (rate < 0) return Result.err("invalid_amount");
            line = draft("kind", "manual", "refId", null, "label", str(in.get("label")).trim(), "qty", qty,
                    "ratePaisa", rate, "amountPaisa", rate * qty);
        } else return Result.err("invalid_kind");
        List<Object> lines = new ArrayList<>(listOf(inv.get("lines")));
        lines.add(line);
        inv.put("lines", lines);
        refreshSave(inv);
        audit(user, "invoice_line_add", "invoices", invId, "Line " + line.get("label") + " " + fmtFull(lng(line.get("amountPaisa"))), inv);
        return Result.of(inv).with("line", line);
    }

    private static String incomeCode(String kind) {
        return "consultation".equals(kind) ? "4100" : "medicine".equals(kind) ? "4200" : "4300";
    }

    public Result finalizeInvoice(String invId, String user) {
        ensure();
        if (!canBill()) return forbidden();
        Map<String, Object> inv = findLive("invoices", invId);
        if (inv == null) return Result.err("invoice_not_found");
        if (!"draft".equals(str(inv.get("status")))) return Result.err("already_finalized");
        refreshInvoice(inv);
        long gross = lng(inv.get("grossPaisa"));
        if (gross <= 0) return Result.err("empty_invoice");
        Map<String, Long> byCode = new LinkedHashMap<>();
        for (Map<String, Object> l : listMaps(inv.get("lines"))) {
            String c = incomeCode(str(l.get("kind")));
            byCode.put(c, (byCode.containsKey(c) ? byCode.get(c) : 0) + lng(l.get("amountPaisa")));
        }
        inv.put("invoiceNo", "INV-" + pad5(nextCounter("invoiceNo")));
        List<Map<String, Object>> jl = new ArrayList<>();
        jl.add(jline("1300", gross, 0));
        for (Map.Entry<String, Long> c : byCode.entrySet()) jl.add(jline(c.getKey(), 0, c.getValue()));
        @SuppressWarnings("unchecked")
        Result post = postJournal(str(inv.get("dateISO")), "Invoice " + inv.get("invoiceNo"), "invoice", inv.get("id"), user,
                jl.toArray(new Map[0]));
        if (!post.ok) return post;
        inv.put("journalId", post.record.get("id"));
        inv.put("status", "open");
        refreshSave(inv);
        audit(user, "invoice_finalize", "invoices", invId, "Invoice " + inv.get("invoiceNo") + " " + fmtFull(gross), inv);
        return Result.of(inv);
    }

    private Map<String, Object> openSessionRec() {
        for (Map<String, Object> s : live("cashSessions")) if ("open".equals(str(s.get("status")))) return s;
        return null;
    }

    private Object sessionId() {
        Map<String, Object> s = openSessionRec();
        return s == null ? null : s.get("id");
    }

    public Result collectReceipt(Map<String, Object> in, String user) {
        ensure();
        if (!canCollect()) return forbidden();
        Map<String, Object> inv = findLive("invoices", str(in.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        if ("draft".equals(str(inv.get("status")))) return Result.err("invoice_not_finalized");
        long amt = lng(in.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        long bal = invoiceBalance(inv);
        if (amt > bal) return Result.err("overpayment").with("balancePaisa", bal);
        String method = in.get("method") == null ? "cash" : str(in.get("method"));
        if (!oneOf(method, METHODS)) return Result.err("invalid_kind");
        String no = "RCP-" + pad5(nextCounter("receiptNo"));
        Map<String, Object> rc = addRec("receipts", "crcp", draft("receiptNo", no, "invoiceId", inv.get("id"),
                "patientId", inv.get("patientId"), "encounterId", inv.get("encounterId"), "dateISO", todayISO(),
                "amountPaisa", amt, "method", method, "reference", str(in.get("reference")),
                "receivedBy", user == null ? "" : user, "sessionId", sessionId(),
                "status", "posted", "refundedPaisa", 0L));
        Result post = postJournal(todayISO(), "Receipt " + no, "receipt", rc.get("id"), user,
                jline(cashCode(method), amt, 0), jline("1300", 0, amt));
        if (post.ok) { rc.put("journalId", post.record.get("id")); touchSave("receipts", rc); }
        inv.put("paidPaisa", lng(inv.get("paidPaisa")) + amt);
        refreshSave(inv);
        audit(user, "receipt_collect", "receipts", str(rc.get("id")), "Receipt " + no + " " + fmtFull(amt), rc);
        return Result.of(rc).with("invoice", inv);
    }

    /** A role may not reverse a receipt it took itself; the doctor (solo) may. */
    public Result reverseReceipt(String id, String user, String reason) {
        ensure();
        if (!canCollect()) return forbidden();
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        Map<String, Object> rc = findLive("receipts", id);
        if (rc == null) return Result.err("receipt_not_found");
        if (!"posted".equals(str(rc.get("status")))) return Result.err("receipt_not_posted");
        if (lng(rc.get("refundedPaisa")) > 0) return Result.err("receipt_has_refunds");
        if (!"doctor".equals(role()) && str(rc.get("receivedBy")).equals(user)) return Result.err("cannot_reverse_own_receipt");
        long amt = lng(rc.get("amountPaisa"));
        rc.put("status", "reversed");
        rc.put("reversal", draft("by", user == null ? "" : user, "at", nowIso(), "reason", reason.trim()));
        touchSave("receipts", rc);
        postJournal(todayISO(), "Receipt reversal " + rc.get("receiptNo"), "receiptReversal", rc.get("id"), user,
                jline("1300", amt, 0), jline(cashCode(str(rc.get("method"))), 0, amt));
        Map<String, Object> inv = findLive("invoices", str(rc.get("invoiceId")));
        if (inv != null) {
            inv.put("paidPaisa", lng(inv.get("paidPaisa")) - amt);
            refreshSave(inv);
        }
        audit(user, "receipt_reverse", "receipts", id, "Receipt reversed " + rc.get("receiptNo") + ": " + reason.trim(), rc);
        return Result.of(rc);
    }

    /** Within the role's limit (the doctor: any) a discount applies at once; above it, and any
     *  free visit, waits for the doctor's approval. */
    public Result requestDiscount(Map<String, Object> in, String user) {
        ensure();
        if (!canBill()) return forbidden();
        Map<String, Object> inv = findLive("invoices", str(in.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        if ("draft".equals(str(inv.get("status")))) return Result.err("invoice_not_finalized");
        if (!oneOf(str(in.get("reasonCode")), REASON_CODES)) return Result.err("reason_code_required");
        long amt = lng(in.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        long remaining = lng(inv.get("grossPaisa")) - lng(inv.get("discountPaisa"));
        if (amt > remaining) return Result.err("discount_exceeds_gross").with("remainingPaisa", remaining);
        String type = amt == remaining && lng(inv.get("paidPaisa")) == 0 ? "free_service" : "discount";
        Map<String, Object> ap = addRec("approvals", "capr", draft("type", type, "refType", "invoice",
                "refId", inv.get("id"), "amountPaisa", amt, "reasonCode", str(in.get("reasonCode")),
                "requestedBy", user == null ? "" : user, "requesterRole", role(), "status", "pending",
                "decidedBy", "", "decidedAt", null));
        audit(user, "approval_request_" + type, "approvals", str(ap.get("id")),
                type + " request " + fmtFull(amt) + " — " + inv.get("invoiceNo"), ap);
        if ("discount".equals(type) && amt <= discountLimitFor()) {
            Result add = applyDiscount(inv, amt, user);
            if (!add.ok) return add;
            ap.put("status", "approved");
            ap.put("decidedBy", "role-limit");
            ap.put("decidedAt", nowIso());
            touchSave("approvals", ap);
            return Result.of(ap).with("invoice", inv);
        }
        return Result.of(ap).with("pendingApproval", true);
    }

    private Result applyDiscount(Map<String, Object> inv, long amt, String user) {
        Result post = postJournal(todayISO(), "Discount " + inv.get("invoiceNo"), "discount", inv.get("id"), user,
                jline("4900", amt, 0), jline("1300", 0, amt));
        if (!post.ok) return post;
        inv.put("discountPaisa", lng(inv.get("discountPaisa")) + amt);
        refreshSave(inv);
        audit(user, "discount_apply", "invoices", str(inv.get("id")), "Discount " + inv.get("invoiceNo") + " " + fmtFull(amt), inv);
        return Result.of(inv);
    }

    /** A refund always waits for the doctor's approval. */
    public Result requestRefund(Map<String, Object> in, String user) {
        ensure();
        if (!canCollect()) return forbidden();
        Map<String, Object> rc = findLive("receipts", str(in.get("receiptId")));
        if (rc == null) return Result.err("receipt_not_found");
        if (!"posted".equals(str(rc.get("status")))) return Result.err("receipt_not_posted");
        if (!oneOf(str(in.get("reasonCode")), REASON_CODES)) return Result.err("reason_code_required");
        long amt = lng(in.get("amountPaisa"));
        long refundable = lng(rc.get("amountPaisa")) - lng(rc.get("refundedPaisa"));
        if (amt <= 0 || amt > refundable) return Result.err("invalid_amount").with("refundablePaisa", refundable);
        Map<String, Object> ap = addRec("approvals", "capr", draft("type", "refund", "refType", "receipt",
                "refId", rc.get("id"), "invoiceId", rc.get("invoiceId"), "amountPaisa", amt,
                "reasonCode", str(in.get("reasonCode")), "requestedBy", user == null ? "" : user,
                "requesterRole", role(), "status", "pending", "decidedBy", "", "decidedAt", null));
        audit(user, "approval_request_refund", "approvals", str(ap.get("id")),
                "Refund request " + fmtFull(amt) + " — " + rc.get("receiptNo"), ap);
        return Result.of(ap).with("pendingApproval", true);
    }

    private Result applyRefund(Map<String, Object> rc, long amt, Map<String, Object> ap, String user) {
        Map<String, Object> inv = findLive("invoices", str(rc.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        Map<String, Object> ref = addRec("refunds", "cref", draft("receiptId", rc.get("id"), "invoiceId", inv.get("id"),
                "patientId", inv.get("patientId"), "amountPaisa", amt, "method", str(rc.get("method")),
                "reasonCode", ap.get("reasonCode"), "approvalId", ap.get("id"), "dateISO", todayISO(),
                "sessionId", sessionId(), "status", "posted", "by", user == null ? "" : user));
        postJournal(todayISO(), "Refund " + rc.get("receiptNo"), "refund", ref.get("id"), user,
                jline("4950", amt, 0), jline(cashCode(str(rc.get("method"))), 0, amt));
        rc.put("refundedPaisa", lng(rc.get("refundedPaisa")) + amt);
        touchSave("receipts", rc);
        inv.put("refundedPaisa", lng(inv.get("refundedPaisa")) + amt);
        refreshSave(inv);
        audit(user, "refund_apply", "refunds", str(ref.get("id")), "Refund " + fmtFull(amt) + " — " + rc.get("receiptNo"), ref);
        return Result.of(ref);
    }

    /** The doctor decides; deciding one's own request (solo clinic) is allowed and flagged. */
    public Result decideApproval(String id, String decision, String user) {
        ensure();
        if (!canApprove()) return forbidden();
        Map<String, Object> ap = findLive("approvals", id);
        if (ap == null) return Result.err("not_found");
        if (!"pending".equals(str(ap.get("status")))) return Result.err("not_pending");
        if (!"approve".equals(decision) && !"reject".equals(decision)) return Result.err("invalid_decision");
        if ("approve".equals(decision)) {
            String type = str(ap.get("type"));
            Result applied;
            if ("discount".equals(type) || "free_service".equals(type)) {
                Map<String, Object> inv = findLive("invoices", str(ap.get("refId")));
                if (inv == null) return Result.err("invoice_not_found");
                if (lng(ap.get("amountPaisa")) > lng(inv.get("grossPaisa")) - lng(inv.get("discountPaisa")))
                    return Result.err("discount_exceeds_gross");
                applied = applyDiscount(inv, lng(ap.get("amountPaisa")), user);
            } else if ("refund".equals(type)) {
                Map<String, Object> rc = findLive("receipts", str(ap.get("refId")));
                if (rc == null) return Result.err("receipt_not_found");
                if (!"posted".equals(str(rc.get("status")))) return Result.err("receipt_not_posted");
                if (lng(ap.get("amountPaisa")) > lng(rc.get("amountPaisa")) - lng(rc.get("refundedPaisa")))
                    return Result.err("invalid_amount");
                applied = applyRefund(rc, lng(ap.get("amountPaisa")), ap, user);
            } else {
                Map<String, Object> b = findLive("inventoryBatches", str(ap.get("refId")));
                if (b == null) return Result.err("batch_not_found");
                applied = applyAdjust(b, lng(ap.get("qtyDelta")), str(ap.get("reason")), user);
            }
            if (!applied.ok) return applied;
        }
        ap.put("status", "approve".equals(decision) ? "approved" : "rejected");
        ap.put("decidedBy", user == null ? "" : user);
        ap.put("decidedAt", nowIso());
        if (!str(ap.get("requestedBy")).isEmpty() && str(ap.get("requestedBy")).equals(user)) ap.put("soloSelfAction", true);
        touchSave("approvals", ap);
        audit(user, "approval_" + decision, "approvals", id, "Request " + ap.get("type") + " " + ap.get("status")
                + " " + fmtFull(lng(ap.get("amountPaisa"))), ap);
        return Result.of(ap);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // CASH SESSIONS, EXPENSES, DAY CLOSE
    // ══════════════════════════════════════════════════════════════════════════

    public Map<String, Object> openSession() { return openSessionRec(); }

    public Result openCashSession(Map<String, Object> in, String user) {
        ensure();
        if (!canSession()) return forbidden();
        if (openSessionRec() != null) return Result.err("session_already_open");
        long opening = lng(in.get("openingCashPaisa"));
        if (opening < 0) return Result.err("invalid_amount");
        Map<String, Object> s = addRec("cashSessions", "cses", draft("sessionNo", "CS-" + pad5(nextCounter("sessionNo")),
                "dateISO", todayISO(), "openingCashPaisa", opening, "openedBy", user == null ? "" : user,
                "openedAt", nowIso(), "status", "open", "countedCashPaisa", null, "expectedCashPaisa", null,
                "variancePaisa", null));
        audit(user, "session_open", "cashSessions", str(s.get("id")), "Session " + s.get("sessionNo") + " " + fmtFull(opening), s);
        return Result.of(s);
    }

    /** Cash and digital receipts, cash expenses and cash refunds of the session, and the cash
     *  that should be in the drawer. */
    public Map<String, Object> sessionFigures(Map<String, Object> s) {
        String sid = str(s.get("id"));
        long cashIn = 0, digital = 0, exp = 0, ref = 0;
        for (Map<String, Object> r : live("receipts"))
            if (sid.equals(str(r.get("sessionId"))) && "posted".equals(str(r.get("status")))) {
                if ("cash".equals(str(r.get("method")))) cashIn += lng(r.get("amountPaisa"));
                else digital += lng(r.get("amountPaisa"));
            }
        for (Map<String, Object> e : live("expenses"))
            if (sid.equals(str(e.get("sessionId"))) && "cash".equals(str(e.get("method")))) exp += lng(e.get("amountPaisa"));
        for (Map<String, Object> r : live("refunds"))
            if (sid.equals(str(r.get("sessionId"))) && "cash".equals(str(r.get("method")))) ref += lng(r.get("amountPaisa"));
        return draft("cashInPaisa", cashIn, "digitalInPaisa", digital, "cashExpensesPaisa", exp, "cashRefundsPaisa", ref,
                "expectedCashPaisa", lng(s.get("openingCashPaisa")) + cashIn - exp - ref);
    }

    /** The opener or the doctor closes a session; the variance is counted − expected. */
    public Result closeCashSession(String id, long counted, String user) {
        ensure();
        if (!canSession()) return forbidden();
        Map<String, Object> s = findLive("cashSessions", id);
        if (s == null) return Result.err("not_found");
        if (!"open".equals(str(s.get("status")))) return Result.err("session_closed");
        if (!"doctor".equals(role()) && !str(s.get("openedBy")).equals(user)) return Result.err("not_own_session");
        if (counted < 0) return Result.err("invalid_amount");
        long expected = lng(sessionFigures(s).get("expectedCashPaisa"));
        s.put("countedCashPaisa", counted);
        s.put("expectedCashPaisa", expected);
        s.put("variancePaisa", counted - expected);
        s.put("status", "closed");
        s.put("closedBy", user == null ? "" : user);
        s.put("closedAt", nowIso());
        touchSave("cashSessions", s);
        audit(user, "session_close", "cashSessions", id, "Session " + s.get("sessionNo") + " counted " + fmtFull(counted)
                + ", variance " + fmtFull(counted - expected), s);
        return Result.of(s);
    }

    public Result addExpense(Map<String, Object> in, String user) {
        ensure();
        if (!canExpense()) return forbidden();
        if (str(in.get("description")).trim().isEmpty()) return Result.err("text_required");
        long amt = lng(in.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        String date = isIsoDate(str(in.get("dateISO")).trim()) ? str(in.get("dateISO")).trim() : todayISO();
        String method = in.get("method") == null ? "cash" : str(in.get("method"));
        if (!oneOf(method, METHODS)) return Result.err("invalid_kind");
        Map<String, Object> e = addRec("expenses", "cexp", draft("expenseNo", "EXP-" + pad5(nextCounter("expenseNo")),
                "category", str(in.get("category")).isEmpty() ? "general" : str(in.get("category")),
                "description", str(in.get("description")).trim(), "amountPaisa", amt, "dateISO", date,
                "method", method, "sessionId", sessionId(), "by", user == null ? "" : user));
        Result post = postJournal(date, "Expense " + e.get("expenseNo"), "expense", e.get("id"), user,
                jline("5900", amt, 0), jline(cashCode(method), 0, amt));
        if (post.ok) { e.put("journalId", post.record.get("id")); touchSave("expenses", e); }
        audit(user, "expense_add", "expenses", str(e.get("id")), "Expense " + e.get("expenseNo") + " " + fmtFull(amt), e);
        return Result.of(e);
    }

    public Map<String, Object> dayCloseReport(String dateISO) {
        long gross = 0;
        for (Map<String, Object> r : live("receipts"))
            if (dateISO.equals(str(r.get("dateISO"))) && "posted".equals(str(r.get("status")))) gross += lng(r.get("amountPaisa"));
        List<Object> sessions = new ArrayList<>();
        for (Map<String, Object> s : live("cashSessions"))
            if (dateISO.equals(str(s.get("dateISO"))))
                sessions.add(draft("sessionNo", s.get("sessionNo"), "status", s.get("status"),
                        "expectedCashPaisa", s.get("expectedCashPaisa"), "countedCashPaisa", s.get("countedCashPaisa"),
                        "variancePaisa", s.get("variancePaisa")));
        return draft("dateISO", dateISO, "grossCollectionsPaisa", gross, "profit", profitView(dateISO, dateISO),
                "sessions", sessions);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // DASHBOARD, RECONCILE
    // ══════════════════════════════════════════════════════════════════════════

    private long pendingDispenseCount() {
        long n = 0;
        for (Map<String, Object> rx : live("prescriptions")) {
            if (!"signed".equals(str(rx.get("status")))) continue;
            for (Map<String, Object> ln : listMaps(rx.get("lines")))
                if (truthy(ln.get("dispenseFromClinic")) && !str(ln.get("itemId")).isEmpty()
                        && lng(ln.get("qty")) > lng(ln.get("dispensedQty"))) { n++; break; }
        }
        return n;
    }

    public Map<String, Object> dashboard(String dateISO) {
        String d = dateISO == null ? todayISO() : dateISO;
        long coll = 0;
        for (Map<String, Object> r : live("receipts"))
            if (d.equals(str(r.get("dateISO"))) && "posted".equals(str(r.get("status")))) coll += lng(r.get("amountPaisa"));
        List<String> seen = new ArrayList<>();
        for (Map<String, Object> e : live("encounters"))
            if (d.equals(str(e.get("dateISO"))) && !seen.contains(str(e.get("patientId")))) seen.add(str(e.get("patientId")));
        long fu = 0;
        for (Map<String, Object> f : live("followUps"))
            if ("pending".equals(str(f.get("status"))) && str(f.get("dueDateISO")).compareTo(d) <= 0) fu++;
        long appr = 0;
        for (Map<String, Object> a : live("approvals")) if ("pending".equals(str(a.get("status")))) appr++;
        Map<String, Object> so = stockOverview(d);
        return draft("dateISO", d, "collectionsTodayPaisa", coll, "profitToday", profitView(d, d),
                "patientsSeen", (long) seen.size(), "followUpsDue", fu, "pendingApprovals", appr,
                "pendingDispenseCount", pendingDispenseCount(), "stockValuePaisa", so.get("totalValuePaisa"),
                "expiryAlertCount", (long) expiryAlerts(d).size(), "lowStockCount", (long) listOf(so.get("lowStock")).size());
    }

    private static long numPart(Object v) {
        String s = str(v);
        int dash = s.indexOf('-');
        try { return dash < 0 ? 0 : Long.parseLong(s.substring(dash + 1)); } catch (Exception e) { return 0; }
    }

    /** Numbers missing from 1..highest in each numbered series. */
    private List<Object> gaps() {
        String[][] series = {{"patients", "cmrn"}, {"encounters", "visitNo"}, {"prescriptions", "rxNo"},
            {"invoices", "invoiceNo"}, {"receipts", "receiptNo"}, {"purchases", "purchaseNo"},
            {"dispenses", "dispenseNo"}, {"expenses", "expenseNo"}, {"cashSessions", "sessionNo"}};
        List<Object> out = new ArrayList<>();
        for (String[] s : series) {
            List<Long> nums = new ArrayList<>();
            String prefix = "";
            for (Map<String, Object> r : live(s[0])) {
                if (r.get(s[1]) == null) continue;
                nums.add(numPart(r.get(s[1])));
                prefix = str(r.get(s[1])).replaceAll("-.*", "");
            }
            long max = 0;
            for (long n : nums) max = Math.max(max, n);
            for (long n = 1; n < max; n++)
                if (!nums.contains(n)) out.add(draft("series", prefix, "missing", n));
        }
        return out;
    }

    /** The eleven reconcile checks, the audit chain and the numbering gaps. */
    public Map<String, Object> reconcile() {
        Map<String, long[]> b = balances(null, null);
        long dr = 0, cr = 0;
        for (long[] v : b.values()) { dr += v[0]; cr += v[1]; }
        long invoiced = 0, discounts = 0, paid = 0, refunded = 0;
        boolean balancesOk = true;
        for (Map<String, Object> inv : live("invoices")) {
            if ("draft".equals(str(inv.get("status")))) continue;
            invoiced += lng(inv.get("grossPaisa"));
            discounts += lng(inv.get("discountPaisa"));
            paid += lng(inv.get("paidPaisa"));
            refunded += lng(inv.get("refundedPaisa"));
            if (invoiceBalance(inv) < 0) balancesOk = false;
        }
        long receipts = 0, refunds = 0, expenses = 0;
        for (Map<String, Object> r : live("receipts")) if ("posted".equals(str(r.get("status")))) receipts += lng(r.get("amountPaisa"));
        for (Map<String, Object> r : live("refunds")) refunds += lng(r.get("amountPaisa"));
        for (Map<String, Object> e : live("expenses")) expenses += lng(e.get("amountPaisa"));
        boolean stockOk = true;
        for (Map<String, Object> bt : live("inventoryBatches")) if (batchOnHand(str(bt.get("id"))) < 0) stockOk = false;
        boolean dispOk = true;
        for (Map<String, Object> rx : live("prescriptions"))
            for (Map<String, Object> ln : listMaps(rx.get("lines")))
                if (lng(ln.get("dispensedQty")) > lng(ln.get("qty"))) dispOk = false;
        boolean chainOk = truthy(verifyChain().get("ok"));
        Map<String, Object> checks = new LinkedHashMap<>();
        checks.put("trialBalanceBalanced", dr == cr);
        checks.put("incomeMatchesInvoices", crBal(b, "4100") + crBal(b, "4200") + crBal(b, "4300") == invoiced);
        checks.put("discountsMatchJournal", drBal(b, "4900") == discounts);
        checks.put("refundsMatchJournal", drBal(b, "4950") == refunds && refunds == refunded);
        checks.put("receiptsMatchInvoices", receipts == paid);
        checks.put("expensesMatchJournal", drBal(b, "5900") == expenses);
        checks.put("receivableMatchesBalances", drBal(b, "1300") == invoiced - discounts - paid);
        checks.put("invoiceBalancesValid", balancesOk);
        checks.put("stockNonNegative", stockOk);
        checks.put("dispensedWithinPrescribed", dispOk);
        checks.put("auditChainValid", chainOk);
        boolean all = true;
        for (Object v : checks.values()) if (!truthy(v)) all = false;
        return draft("ok", all, "checks", checks, "chainOk", chainOk, "gaps", gaps());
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

        /** One extra field, or null when absent. */
        public Object extra(String key) { return extra == null ? null : extra.get(key); }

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
