/*
 * Runs a hospital's registration, outpatient, billing, lab, pharmacy, ward and theatre work on
 * in-memory record lists that mirror a pluggable Store, writing each changed row back and
 * appending a hash-chained audit entry for most actions. ensure() must run first: it loads the
 * collections, settings and counters once, and almost every public operation calls it before
 * checking the current role and validating its input. Each operation returns a Result that carries
 * either an error code or the record. Money moves as balanced double-entry entries through
 * postJournal, which draws numbers from the shared counters map, and refreshInvoice recomputes an
 * invoice after every change to its lines, discounts, payments or refunds. Lab orders, dispenses,
 * discharges and theatre cases become department invoices through createDeptInvoice and
 * finalizeInvoice. reconcile, sequenceGaps and verifyChain check the stored data afterwards.
 */
package com.ralnoza.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Hospital core engine: settings, counters, record collections, role checks,
 * hospital journal and the audit log. Persistence goes through {@link Store},
 * so the engine itself touches no database.
 *
 * Money is never stored as float: integer paisa (long). Timestamps are ISO strings.
 * Audit is append-only and SHA-256 hash-chained.
 */
public final class HsCore {

    /**
     * Seed value of the audit chain: audit() starts from it when no hashed entry exists, and
     * verifyChainOf requires the first stored entry's prevHash to equal it.
     */
    public static final String GENESIS = "HOSP-GENESIS";

    /** Persistence backend: record tables plus a string key/value area
     *  (settings and counters are kept there as JSON). */
    public interface Store {
        /**
         * ensure() keeps the returned list as the live collection and addRec appends to it, so an
         * implementation has to return a mutable list.
         */
        List<Map<String, Object>> all(String table);
        /**
         * Returns null for a key that was never written; ensure() reads a null settings value as a
         * first run and writes defaults.
         */
        String getKv(String key);
        /**
         * Called again with the same row after every later change to it, so rows must be matched
         * by id and replaced rather than appended.
         */
        void put(String table, Map<String, Object> row);
        /**
         * Holds the JSON text of the settings map and the counters map under the keys "settings"
         * and "counters".
         */
        void putKv(String key, String value);
        void remove(String table, String id);
    }

    /**
     * The only persistence handle; ensure, save and persistMeta all go through it.
     */
    public final Store store;
    /**
     * Nothing is loaded here; the first call that reaches ensure() reads the store.
     */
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
        // Each uppercase letter becomes an underscore plus its lowercase form, so "labOrders" maps
        // to "hs_lab_orders" and "admissionDeposits" to "hs_admission_deposits", while an
        // all-lowercase name like "beds" gives "hs_beds".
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

    /**
     * addLabTest stores "Radiology" or "Other" in place of any category not listed here, depending
     * on the test kind.
     */
    public static final String[] LAB_CATEGORIES = {"Hematology", "Biochemistry", "Microbiology", "Serology",
        "Histopathology", "Radiology", "Other"};
    /**
     * setBedStatus accepts only these values; admissions themselves move beds to occupied and, on
     * transfer or discharge, to cleaning.
     */
    public static final String[] BED_STATUSES = {"available", "reserved", "occupied", "cleaning", "maintenance",
        "isolation", "blocked"};
    /** Pre-operative checklist items. */
    public static final String[] OT_CHECKLIST = {"identity", "consent", "allergy", "fasting", "siteMarked",
        "investigations"};

    // ══════════════════════════════════════════════════════════════════════════
    // STATE (loaded once via ensure())
    // ══════════════════════════════════════════════════════════════════════════

    private final Map<String, List<Map<String, Object>>> M = new HashMap<>();
    /**
     * Loaded from the "settings" key; role checks, discount limits, the doctor link and setup all
     * read this one map, and persistMeta writes it back in full.
     */
    private Map<String, Object> settingsF;
    /**
     * Holds the last number issued for each series; issuers add one and persist before using the
     * number, so the stored value is the highest number handed out.
     */
    private Map<String, Object> countersF;
    /**
     * Set after the first store read, so later ensure() calls skip reloading and only re-apply
     * defaults.
     */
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
        // Elements that are not maps are dropped, so a lines list holding a stray string or number
        // behaves as if that element were absent.
        for (Object o : MmCore.listOf(v)) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mapOf(Object v) {
        // Any non-map input, null included, yields a fresh empty map, so writes to it never reach
        // the source unless the caller stores the returned map back.
        if (v instanceof Map) return (Map<String, Object>) v;
        return new LinkedHashMap<>();
    }
    public static String nowIso() { return MmCore.nowIso(); }
    public static String todayISO() { return MmCore.todayISO(); }
    public static String fmt(long p) { return MmCore.fmt(p); }
    public static String fmtFull(long p) { return MmCore.fmtFull(p); }
    public static String sha256hex(String s) { return MmCore.sha256hex(s); }
    /**
     * Zero-pads to five digits with a US locale so the digits stay ASCII: 7 becomes "00007", and
     * numbers above 99999 simply grow wider.
     */
    static String pad5(long n) { return String.format(Locale.US, "%05d", n); }
    /**
     * Six-digit form used for MRN and encounter numbers: 42 becomes "000042".
     */
    static String pad6(long n) { return String.format(Locale.US, "%06d", n); }
    static String uid(String p) { return MmCore.uid(p); }

    // ══════════════════════════════════════════════════════════════════════════
    // LOAD / PERSIST
    // ══════════════════════════════════════════════════════════════════════════

    static Map<String, Object> settingsDefaults() {
        // Builds a fresh map on every call so callers may change the result; ensure() uses it both
        // to seed a first run and to back-fill single missing keys.
        Map<String, Object> limits = new LinkedHashMap<>();
        limits.put("admin", 0L);
        limits.put("cashier", 0L); // 0 = no discount allowed
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("hospitalName", ""); d.put("phone", ""); d.put("address", "");
        d.put("email", ""); d.put("registrationNo", "");
        // The default role is owner, and role() also falls back to owner for any value it does not
        // recognise.
        d.put("currentRole", "owner");
        d.put("doctorPractitionerId", "");
        d.put("discountLimitPaisa", limits);
        d.put("auditHead", GENESIS);
        return d;
    }

    /**
     * Every counter starts at zero, so the first number issued in each series is 1, for example
     * MRN-000001 or HINV-00001.
     */
    static Map<String, Object> countersDefaults() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("mrn", 0L); c.put("encounterNo", 0L); c.put("invoiceNo", 0L);
        c.put("receiptNo", 0L); c.put("journalNo", 0L); c.put("labOrderNo", 0L);
        c.put("specimenNo", 0L);
        c.put("admissionNo", 0L); c.put("otCaseNo", 0L); c.put("rxNo", 0L);
        c.put("dispenseNo", 0L); c.put("purchaseNo", 0L);
        return c;
    }

    /**
     * Loads once, then repairs every time: the first call copies each collection and both JSON
     * blobs out of the store, and every call afterwards fills gaps in settings and counters from
     * the defaults.
     */
    public synchronized void ensure() {
        if (!loaded) {
            // Each collection becomes the list store.all returned; addRec appends to that same
            // list, so memory and store stay in step only through explicit saves.
            for (String c : COLLECTIONS) M.put(c, store.all(tableFor(c)));
            String s = store.getKv("settings");
            String k = store.getKv("counters");
            if (s != null) settingsF = MmJson.parseObj(s);
            if (k != null) countersF = MmJson.parseObj(k);
            loaded = true;
        }
        // With no stored settings blob both maps are replaced by defaults and written back at
        // once; this also replaces a counters map that was loaded.
        if (settingsF == null) {
            settingsF = settingsDefaults();
            countersF = countersDefaults();
            persistMeta();
        }
        // fill a missing key without clobbering stored data
        Map<String, Object> dS = settingsDefaults();
        // Only null values are filled, so a stored empty string or zero is kept; a settings blob
        // without doctorPractitionerId, for example, gains it as "" and hospitalName stays as
        // stored.
        for (String k : dS.keySet()) if (settingsF.get(k) == null) settingsF.put(k, dS.get(k));
        // A discountLimitPaisa that is not a map is replaced with zero limits, which
        // discountLimitFor reads as no discount rights for admin or cashier.
        if (!(settingsF.get("discountLimitPaisa") instanceof Map)) {
            Map<String, Object> lim = new LinkedHashMap<>();
            lim.put("admin", 0L); lim.put("cashier", 0L);
            settingsF.put("discountLimitPaisa", lim);
        }
        // Covers settings that loaded while counters did not; the repaired values stay in memory
        // until the next persistMeta.
        if (countersF == null) countersF = countersDefaults();
        Map<String, Object> dK = countersDefaults();
        // A missing counter restarts at zero; like the settings repairs, this reaches the store
        // only when some later call persists.
        for (String k : dK.keySet()) if (countersF.get(k) == null) countersF.put(k, 0L);
    }

    /**
     * Both maps are written on every call, so a counter bump also rewrites the settings JSON and a
     * settings change rewrites the counters.
     */
    private void persistMeta() {
        store.putKv("settings", MmJson.stringify(settingsF));
        store.putKv("counters", MmJson.stringify(countersF));
    }

    /**
     * Writes one row through to its table and leaves the in-memory list alone, so the row must
     * already sit in M, either added by addRec or taken from a lookup.
     */
    private void save(String coll, Map<String, Object> row) { store.put(tableFor(coll), row); }

    /**
     * Returns the live map, not a copy; a change made through it reaches the store only when some
     * later operation calls persistMeta.
     */
    public Map<String, Object> settings() { ensure(); return settingsF; }
    public Map<String, Object> counters() { ensure(); return countersF; }

    // ══════════════════════════════════════════════════════════════════════════
    // RECORDS
    // ══════════════════════════════════════════════════════════════════════════

    private Map<String, Object> mkRec(String pref, Map<String, Object> fields) {
        // Shared envelope for new records: a prefixed id, equal createdAt and updatedAt, and a
        // null deletedAt that marks the record as live.
        Map<String, Object> r = new LinkedHashMap<>();
        String now = nowIso();
        r.put("id", uid(pref));
        r.put("createdAt", now);
        r.put("updatedAt", now);
        r.put("deletedAt", null);
        // Caller fields are copied last, so a field map that carries its own id, timestamps or
        // deletedAt overrides the generated values.
        if (fields != null) r.putAll(fields);
        return r;
    }

    /** LIVE records only (not soft-deleted). */
    public List<Map<String, Object>> live(String coll) {
        ensure();
        // A new list is built on each call, so callers may filter or sort it freely, but its
        // elements are the shared record maps and editing one edits the stored record.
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
        // A collection name with no list gives an empty throwaway list instead of null.
        if (t == null) return new ArrayList<>();
        // The stored list itself is returned; appending to it would bypass save, so collections
        // grow only through addRec.
        return t;
    }

    public Map<String, Object> get(String coll, String id) {
        // A null id short-circuits to null before any scan.
        if (id == null) return null;
        Map<String, Object> found = null;
        // Scans every row, soft-deleted ones included, and keeps the first whose id matches; the
        // found == null test stops a later row with the same id from replacing it.
        for (Map<String, Object> x : all(coll)) // null-safe for null rows
            if (x != null && found == null && id.equals(str(x.get("id")))) found = x;
        return found;
    }

    /** Live lookup helper (not soft-deleted), or null. */
    public Map<String, Object> findLive(String coll, String id) {
        // A null id, an unknown id and a soft-deleted record all give null here, and callers turn
        // that into their own not_found errors.
        Map<String, Object> r = get(coll, id);
        return (r != null && r.get("deletedAt") == null) ? r : null;
    }

    private void addRec(String coll, Map<String, Object> row) {
        // Only names in COLLECTIONS have a list after ensure(), so any other name fails here with
        // a NullPointerException before anything is saved.
        M.get(coll).add(row);
        save(coll, row);
    }

    /**
     * Refreshes updatedAt only; the caller still has to save the row.
     */
    private void touch(Map<String, Object> row) { row.put("updatedAt", nowIso()); }
    private void touchSave(String coll, Map<String, Object> row) { touch(row); save(coll, row); }

    // ══════════════════════════════════════════════════════════════════════════
    // AUDIT — append-only, SHA-256 hash-chained.
    // verifyChain() recomputes every link.
    // ══════════════════════════════════════════════════════════════════════════

    public Map<String, Object> audit(String user, String action, String table,
                                     String recordId, String summary, Map<String, Object> snapshot) {
        // Each new entry's hash covers the previous head and this entry's fields, so a later edit
        // to any stored entry changes its recomputed hash and breaks the chain from there on.
        ensure();
        List<Map<String, Object>> auditTable = M.get("auditLog");
        String head = GENESIS;
        // Walks back from the newest entry to the last one that carries a hash; an empty log, or
        // one with no hashed entries, starts from GENESIS.
        for (int i = auditTable.size() - 1; i >= 0; i--) { // last hashed entry => head (null-safe)
            Map<String, Object> last = auditTable.get(i);
            if (last != null && last.get("hash") != null) { head = str(last.get("hash")); break; }
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", uid("haud"));
        e.put("at", nowIso());
        e.put("user", user == null ? "" : user);
        // Records the role in force at the time of the action, as read from settings.
        e.put("role", role());
        e.put("action", action);
        e.put("table", table);
        e.put("recordId", recordId);
        e.put("summary", summary == null ? "" : summary);
        String snapDigest = null;
        // The snapshot is reduced to the first 16 hex characters of the SHA-256 of its JSON text;
        // only this digest is chained, not the snapshot body.
        if (snapshot != null) {
            snapDigest = sha256hex(MmJson.stringify(snapshot)).substring(0, 16);
            e.put("snapshotDigest", snapDigest);
        }
        e.put("prevHash", head);
        // Fields are joined with '|' in a fixed order that verifyChainOf rebuilds exactly, so a
        // change to the order or the field set here must be mirrored there; a null recordId adds
        // an empty segment, and the digest segment appears only when a snapshot was given.
        String basis = head + "|" + e.get("at") + "|" + e.get("user") + "|" + action + "|"
                + table + "|" + (recordId == null ? "" : recordId) + "|" + e.get("summary")
                + (snapDigest != null ? "|" + snapDigest : "");
        e.put("hash", sha256hex(basis));
        // The entry joins the in-memory log before it is saved, so the next audit() call in the
        // same operation links to it.
        auditTable.add(e);
        save("auditLog", e);
        return e;
    }

    /** Recompute every hash; a tampered entry breaks every hash after it. */
    public Map<String, Object> verifyChain() {
        // Checks the in-memory log in stored order, soft-deleted entries included.
        return verifyChainOf(all("auditLog"));
    }

    public static Map<String, Object> verifyChainOf(List<Map<String, Object>> log) {
        // The first entry must link to GENESIS and each later entry to the hash of the one before
        // it; the walk stops at the first failure and reports that entry's id.
        String prev = GENESIS;
        for (Map<String, Object> e : log) {
            // chain_broken means the stored link differs from the running head, for example after
            // an entry was removed or two entries were swapped.
            if (!prev.equals(str(e.get("prevHash")))) return draft("ok", false, "at", e.get("id"), "error", "chain_broken");
            // Rebuilds the same pipe-joined basis as audit(), with the same empty segment for a
            // null recordId and the digest segment only when snapshotDigest was stored.
            String basis = str(e.get("prevHash")) + "|" + str(e.get("at")) + "|" + str(e.get("user"))
                    + "|" + str(e.get("action")) + "|" + str(e.get("table")) + "|"
                    + (e.get("recordId") == null ? "" : str(e.get("recordId"))) + "|" + str(e.get("summary"))
                    + (e.get("snapshotDigest") != null ? "|" + str(e.get("snapshotDigest")) : "");
            // hash_mismatch means the link is intact but a hashed field or the stored hash itself
            // was changed.
            if (!sha256hex(basis).equals(str(e.get("hash")))) return draft("ok", false, "at", e.get("id"), "error", "hash_mismatch");
            prev = str(e.get("hash"));
        }
        // An empty log passes and reports zero entries.
        return draft("ok", true, "entries", (long) log.size());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // RBAC
    // ══════════════════════════════════════════════════════════════════════════

    public String role() {
        // A value missing from ROLES, or no value at all, resolves to owner.
        ensure();
        String r = str(settingsF.get("currentRole"));
        boolean ok = false;
        for (String x : ROLES) if (x.equals(r)) { ok = true; break; }
        return ok ? r : "owner";
    }
    /** Alias of role(). */
    public String currentRole() { return role(); }

    /**
     * Each capability check reads the role from settings again, so a setRole call takes effect on
     * the very next operation.
     */
    public boolean canSetup() { String r = role(); return "owner".equals(r) || "admin".equals(r); }
    public boolean canConfigMoney() { String r = role(); return "owner".equals(r) || "admin".equals(r); }
    /**
     * Registration and queue rights go to the same three roles: owner, admin and reception.
     */
    public boolean canRegister() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "reception".equals(r); }
    public boolean canQueue() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "reception".equals(r); }
    /**
     * Billing and collecting go to owner, admin and cashier; no clinical role can take money.
     */
    public boolean canBill() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "cashier".equals(r); }
    public boolean canCollect() { String r = role(); return "owner".equals(r) || "admin".equals(r) || "cashier".equals(r); }
    /**
     * Deciding approvals and paying doctors are limited to owner and admin.
     */
    public boolean canApprove() { String r = role(); return "owner".equals(r) || "admin".equals(r); }
    public boolean canPayout() { String r = role(); return "owner".equals(r) || "admin".equals(r); }

    /** Owner always; a doctor only for records of the practitioner linked in settings. */
    public boolean canClinical(Map<String, Object> p) {
        // Admin, reception, cashier and auditor never pass; a doctor passes only when a non-empty
        // linked practitioner id equals the record's practitionerId, so a doctor with no link
        // passes nothing.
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
        // Owner gets Long.MAX_VALUE so every amount fits the limit; a role missing from the limits
        // map gives 0, and a negative limit clamps to 0. With limits {admin: 50000}, an admin gets
        // 50000 paisa and a cashier gets 0.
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
        // Exact string match on the code column of HOSP_COA; codes from other charts are refused.
        for (String[] a : HOSP_COA) if (a[0].equals(code)) return true;
        return false;
    }

    /**
     * Every money-moving operation in this class posts through here and checks the returned Result
     * before it changes its own records.
     */
    public Result postJournal(Map<String, Object> input, String user) {
        ensure();
        // Normalise the lines first, then validate exactly what gets posted.
        List<Map<String, Object>> lines = new ArrayList<>();
        // Totals are summed from the normalised copies, so the checks below apply to exactly what
        // will be stored; missing amounts count as 0 through lng.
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
        // Rejects an empty line list, a zero debit total and any imbalance; lines of 500 debit and
        // 400 credit fail, with both totals attached to the error.
        if (lines.isEmpty() || dr <= 0 || dr != cr)
            return Result.err("unbalanced_journal").with("debitPaisa", dr).with("creditPaisa", cr);
        // Accounts are checked only after the balance test, so an unbalanced entry with an unknown
        // code reports unbalanced_journal.
        for (Map<String, Object> ln : lines)
            if (!accountKnown(str(ln.get("accountCode"))))
                return Result.err("account_not_found").with("accountCode", str(ln.get("accountCode")));

        // Validation is complete by this point, so the number taken here is always used; with the
        // counter at 14 the entry becomes JE-00015.
        long n = lng(countersF.get("journalNo")) + 1;
        countersF.put("journalNo", n);
        persistMeta();
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("journalNo", "JE-" + pad5(n));
        f.put("dateISO", input.get("dateISO") != null ? str(input.get("dateISO")) : todayISO());
        // The entry keeps its own list of the normalised lines, so later changes to the caller's
        // input do not reach it.
        f.put("lines", new ArrayList<Map<String, Object>>(lines));
        f.put("memo", str(input.get("memo")));
        // sourceType and sourceId link the entry to the record that caused it; reconcile finds
        // deposit entries by sourceType.
        f.put("sourceType", input.get("sourceType") != null ? str(input.get("sourceType")) : "manual");
        f.put("sourceId", input.get("sourceId"));
        f.put("postedBy", user == null ? "" : user);
        Map<String, Object> rec = mkRec("hje", f);
        addRec("journalEntries", rec);
        // The audit summary carries the entry number and its debit total, and the whole entry is
        // digested as the snapshot.
        audit(user, "journal_post", "journalEntries", str(rec.get("id")),
                "جرنل " + str(rec.get("journalNo")) + " " + fmtFull(dr), rec);
        return Result.of(rec);
    }

    /** Trial balance over the live journal entries, per account code. */
    public Map<String, Object> trialBalance() {
        // Groups lines by account code in first-seen order; a code that was never posted has no
        // row.
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        for (Map<String, Object> je : live("journalEntries"))
            for (Map<String, Object> ln : listMaps(je.get("lines"))) {
                String code = str(ln.get("accountCode"));
                Map<String, Object> r = byCode.get(code);
                if (r == null) {
                    r = draft("accountCode", code, "debitPaisa", 0L, "creditPaisa", 0L);
                    byCode.put(code, r);
                }
                // Debits and credits are summed per code without netting: entries debiting 1300 by
                // 1000 and crediting it by 400 give a 1300 row of 1000 debit and 400 credit.
                r.put("debitPaisa", lng(r.get("debitPaisa")) + lng(ln.get("debitPaisa")));
                r.put("creditPaisa", lng(r.get("creditPaisa")) + lng(ln.get("creditPaisa")));
            }
        List<Map<String, Object>> rows = new ArrayList<>(byCode.values());
        long dr = 0, cr = 0;
        // The two grand totals are equal whenever every posted entry balanced, which postJournal
        // enforces; reconcile checks that equality.
        for (Map<String, Object> r : rows) { dr += lng(r.get("debitPaisa")); cr += lng(r.get("creditPaisa")); }
        return draft("rows", rows, "debitPaisa", dr, "creditPaisa", cr);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // setupHospital / setRole / practitioners
    // ══════════════════════════════════════════════════════════════════════════

    static String cashCode(String method) { return "cash".equals(method) ? "1100" : "1200"; }

    /**
     * Builds one line in the shape postJournal reads, with the unused side passed as 0.
     */
    static Map<String, Object> jline(String code, long dr, long cr) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accountCode", code); m.put("debitPaisa", dr); m.put("creditPaisa", cr);
        return m;
    }
    /**
     * Wraps the lines as a List<Object> so they can sit under "lines" in a journal input map.
     */
    static List<Object> jlines(Map<String, Object>... ls) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> l : ls) r.add(l);
        return r;
    }

    public Result setupHospital(Map<String, Object> input, String user) {
        ensure();
        // Setup is limited to owner and admin.
        if (!canSetup()) return Result.err("forbidden");
        // Only these text fields are copied, and only when present; a key sent as null leaves the
        // stored value as it was.
        for (String k : new String[]{"hospitalName", "phone", "address", "email", "registrationNo"})
            if (input.get(k) != null) settingsF.put(k, str(input.get(k)));
        // Limits merge per role: sending {cashier: 20000} keeps the admin limit, negative values
        // clamp to 0, and keys other than admin and cashier are ignored.
        if (input.get("discountLimitPaisa") instanceof Map) {
            Map<String, Object> lim = mapOf(settingsF.get("discountLimitPaisa"));
            Map<String, Object> nl = mapOf(input.get("discountLimitPaisa"));
            for (String k : new String[]{"admin", "cashier"})
                if (nl.get(k) != null) lim.put(k, Math.max(0, lng(nl.get(k))));
            settingsF.put("discountLimitPaisa", lim);
        }
        // Settings are written before auditing, so the stored blob already holds the change when
        // the entry is made.
        persistMeta();
        // The settings state after this change is digested as the audit snapshot.
        audit(user, "hospital_setup", "settings", null, "ہسپتال سیٹ اپ " + str(settingsF.get("hospitalName")),
                MmJson.copy(settingsF));
        return Result.of(settingsF);
    }

    /**
     * Switches the one shared current role for the whole engine; every later capability check uses
     * the role set here.
     */
    public Result setRole(String role, String user, String practitionerId) {
        ensure();
        boolean ok = false;
        // An unknown value is refused here, unlike role(), which maps unknown stored values to
        // owner.
        for (String r : ROLES) if (r.equals(role)) { ok = true; break; }
        if (!ok) return Result.err("invalid_role");
        settingsF.put("currentRole", role);
        // Switching to doctor with a null practitionerId keeps the previously linked practitioner;
        // other roles leave the link untouched, so it is still there after a later switch back to
        // doctor.
        if ("doctor".equals(role)) settingsF.put("doctorPractitionerId",
                practitionerId != null ? practitionerId : str(settingsF.get("doctorPractitionerId")));
        persistMeta();
        // Role switches are audited with no snapshot, so the chain records the action and summary
        // only.
        audit(user, "role_switch", "settings", null, "کردار: " + role, null);
        return Result.of(null).with("role", role);
    }

    public Result addPractitioner(Map<String, Object> input, String user) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        // The name is trimmed before the empty check, so a name of only spaces is refused.
        if (str(input.get("name")).trim().isEmpty()) return Result.err("name_required");
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", str(input.get("name")).trim());
        f.put("specialty", str(input.get("specialty")));
        f.put("qualification", str(input.get("qualification")));
        f.put("phone", str(input.get("phone")));
        f.put("pmdcNo", str(input.get("pmdcNo")));
        // New practitioners start active and have no contract; setContract adds one separately.
        f.put("status", "active");
        Map<String, Object> rec = mkRec("hdoc", f);
        addRec("practitioners", rec);
        audit(user, "practitioner_add", "practitioners", str(rec.get("id")),
                "ڈاکٹر " + str(rec.get("name")), rec);
        return Result.of(rec);
    }


    @SuppressWarnings("unchecked")
    public Result setContract(Map<String, Object> inp, String by) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        // Only a live practitioner can receive a contract.
        Map<String, Object> p = findLive("practitioners", str(inp.get("practitionerId")));
        if (p == null) return Result.err("practitioner_not_found");
        String type = str(inp.get("type"));
        boolean okt = false;
        // The type must be one of CONTRACT_TYPES.
        for (String t : CONTRACT_TYPES) if (t.equals(type)) okt = true;
        if (!okt) return Result.err("invalid_contract_type");
        // Every contract carries every pay field; fields its type does not use stay at zero, null
        // or their default, so readers can fetch any field without checking the type first.
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("practitionerId", p.get("id"));
        c.put("type", type);
        // The start date defaults to today and the end stays open until a newer contract
        // supersedes this one.
        c.put("effectiveFromISO", inp.get("effectiveFromISO") != null ? str(inp.get("effectiveFromISO")) : todayISO());
        c.put("effectiveToISO", null);
        c.put("status", "active");
        // The consultation fee clamps at zero and is copied onto each encounter created while this
        // contract is in force.
        c.put("consultFeePaisa", Math.max(0, lng(inp.get("consultFeePaisa"))));
        c.put("salaryPaisa", 0L); c.put("perConsultPaisa", 0L); c.put("sharePct", null);
        c.put("shareBase", "netCollected"); c.put("rentPaisa", 0L); c.put("rentPeriod", "month");
        c.put("guaranteePaisa", 0L);
        // followUpFreeDays clamps at zero.
        c.put("followUpFreeDays", Math.max(0, lng(inp.get("followUpFreeDays"))));
        if ("salary".equals(type)) c.put("salaryPaisa", Math.max(0, lng(inp.get("salaryPaisa"))));
        if ("per_consultation".equals(type)) {
            // A per-consultation contract needs a positive fee per settled visit, which
            // shareForCohort multiplies by the settled count.
            long pc = lng(inp.get("perConsultPaisa"));
            c.put("perConsultPaisa", pc);
            if (pc <= 0) return Result.err("per_consult_fee_required");
        }
        if ("percentage".equals(type) || "hybrid".equals(type)) {
            Object sp = inp.get("sharePct");
            // sharePct must lie above 0 and at most 100, and the negated comparisons also refuse
            // NaN; a missing value becomes 0 and fails. For example 40 passes while 0 and 120
            // fail.
            double s = sp == null ? 0 : dbl(sp);
            if (!(s > 0) || !(s <= 100)) return Result.err("share_pct_required");
            // A numeric input is stored as given, while a string such as "35" is stored as its
            // parsed double.
            c.put("sharePct", sp instanceof Number ? sp : s);
            // shareBase may only be grossCollected or netCollected and defaults to netCollected;
            // it selects which base shareForCohort uses.
            if (inp.get("shareBase") != null && !"grossCollected".equals(str(inp.get("shareBase")))
                && !"netCollected".equals(str(inp.get("shareBase"))))
                return Result.err("invalid_share_base");
            c.put("shareBase", inp.get("shareBase") != null ? str(inp.get("shareBase")) : "netCollected");
        }
        if ("clinic_rent".equals(type)) {
            // Rent must be positive, and rentPeriod must be session or month, defaulting to month;
            // the period decides how shareForCohort multiplies the rent.
            long rent = lng(inp.get("rentPaisa"));
            c.put("rentPaisa", rent);
            if (rent <= 0) return Result.err("rent_required");
            if (inp.get("rentPeriod") != null && !"session".equals(str(inp.get("rentPeriod")))
                && !"month".equals(str(inp.get("rentPeriod"))))
                return Result.err("invalid_rent_period");
            c.put("rentPeriod", inp.get("rentPeriod") != null ? str(inp.get("rentPeriod")) : "month");
        }
        // Hybrid adds a floor: shareForCohort pays the larger of this guarantee and the percentage
        // share.
        if ("hybrid".equals(type)) c.put("guaranteePaisa", Math.max(0, lng(inp.get("guaranteePaisa"))));
        // Any currently active contract of the same practitioner is closed, with this contract's
        // start date as its end, so only the new contract stays active.
        for (Map<String, Object> old : live("contracts")) // supersede the prior active one
            if (str(p.get("id")).equals(str(old.get("practitionerId")))
                && "active".equals(str(old.get("status")))) {
                old.put("status", "superseded"); old.put("effectiveToISO", c.get("effectiveFromISO"));
                touchSave("contracts", old);
            }
        // The new contract is stored only after every check has passed and earlier contracts have
        // been superseded.
        Map<String, Object> rec = mkRec("hcon", c); addRec("contracts", rec);
        audit(by, "contract_set", "contracts", str(rec.get("id")),
            "\u0645\u0639\u0627\u06c1\u062f\u06c1 " + str(p.get("name")) + " \u2014 " + type, rec);
        return Result.of(rec);
    }

    public Map<String, Object> activeContract(String practitionerId, String iso) {
        // The lookup date defaults to today.
        if (iso == null) iso = todayISO();
        Map<String, Object> best = null;
        // Among live contracts of the practitioner that start on or before the date and have no
        // end or an end strictly after it, the latest start wins; status is not read, so a
        // superseded contract still covers dates before its end. A contract starting on day 1 and
        // ended on day 10 covers day 9 but not day 10.
        for (Map<String, Object> x : live("contracts"))
            if (practitionerId.equals(str(x.get("practitionerId")))
                && str(x.get("effectiveFromISO")).compareTo(iso) <= 0
                && (x.get("effectiveToISO") == null
                    || str(x.get("effectiveToISO")).compareTo(iso) > 0))
                if (best == null || str(x.get("effectiveFromISO"))
                    .compareTo(str(best.get("effectiveFromISO"))) > 0) best = x;
        // Null means no contract covers the date; encounters then carry a zero fee and
        // shareForCohort reports rule "none".
        return best;
    }

    @SuppressWarnings("unchecked")
    public Result addService(Map<String, Object> inp, String by) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        if (str(inp.get("name")).trim().isEmpty()) return Result.err("name_required");
        // A price of zero is allowed; only negative prices are refused.
        long price = lng(inp.get("pricePaisa"));
        if (price < 0) return Result.err("invalid_price");
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("code", str(inp.get("code"))); s.put("name", str(inp.get("name")).trim());
        // Category defaults to "other" when absent.
        s.put("nameEn", str(inp.get("nameEn"))); s.put("category", inp.get("category") != null ? str(inp.get("category")) : "other");
        s.put("pricePaisa", price); s.put("active", Boolean.TRUE);
        Map<String, Object> r = mkRec("hsvc", s); addRec("serviceCatalog", r);
        audit(by, "service_add", "serviceCatalog", str(r.get("id")),
            "\u0633\u0631\u0648\u0633 " + str(r.get("name")) + " " + fmtFull(price), r);
        return Result.of(r);
    }

    public Result setServicePrice(String serviceId, long pricePaisa, String by) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        Map<String, Object> s = findLive("serviceCatalog", serviceId);
        if (s == null) return Result.err("not_found");
        long old = lng(s.get("pricePaisa"));
        // A negative price clamps to zero here instead of failing; existing invoice lines keep the
        // rate stored on them when they were added.
        s.put("pricePaisa", Math.max(0, pricePaisa)); touchSave("serviceCatalog", s);
        // The audit summary holds the old and the new price.
        audit(by, "service_price", "serviceCatalog", str(s.get("id")),
            "\u0642\u06cc\u0645\u062a " + fmtFull(old) + " \u2190 " + fmtFull(lng(s.get("pricePaisa"))), s);
        return Result.of(s);
    }

    /** Keeps digits only and turns a leading 92 country code into a 0 prefix. */
    public static String normPhone(String raw) {
        // Strips every non-digit, then swaps a leading 92 for 0 when at least 12 digits remain, so
        // twelve digits starting 92 become 0 followed by the last ten; an 11-digit number starting
        // 0 is left as it is.
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        return d.startsWith("92") && d.length() >= 12 ? "0" + d.substring(2) : d;
    }
    static String normName(String s) {
        // Lower-cases with a US locale, trims and collapses runs of whitespace, so "  ABC   Def"
        // and "abc def" compare equal.
        return s == null ? "" : s.trim().toLowerCase(Locale.US).replaceAll("\\s+", " ");
    }
    /** Matches on same phone, on same name+DOB, or on same name+age+phone. */
    public List<Map<String, Object>> findDuplicates(Map<String, Object> inp) {
        // An empty phone or an empty name turns off every test that needs it.
        String np = normPhone(str(inp.get("phone"))), nn = normName(str(inp.get("name")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> pp : live("patients")) {
            // A hit is any one of: the same normalised phone; the same normalised name with equal
            // dobISO present on both sides; or the same name, equal age and the same phone.
            boolean hit = (!np.isEmpty() && normPhone(str(pp.get("phone"))).equals(np))
                || (!nn.isEmpty() && normName(str(pp.get("name"))).equals(nn)
                && inp.get("dobISO") != null && pp.get("dobISO") != null
                && str(inp.get("dobISO")).equals(str(pp.get("dobISO"))))
                || (!nn.isEmpty() && normName(str(pp.get("name"))).equals(nn)
                && inp.get("ageYears") != null && pp.get("ageYears") != null
                && lng(inp.get("ageYears")) == lng(pp.get("ageYears"))
                && !np.isEmpty() && normPhone(str(pp.get("phone"))).equals(np));
            if (hit) out.add(pp);
        }
        return out;
    }
    @SuppressWarnings("unchecked")
    public Result registerPatient(Map<String, Object> inp, String by, boolean confirmedNew) {
        ensure();
        // Registration is limited to owner, admin and reception.
        if (!canRegister()) return Result.err("forbidden");
        if (str(inp.get("name")).trim().isEmpty()) return Result.err("name_required");
        // Duplicate detection runs before any number is taken, so a warning costs no MRN.
        List<Map<String, Object>> dups = findDuplicates(inp);
        // Without confirmedNew any match stops registration and returns short summaries plus the
        // ids; calling again with confirmedNew true registers the patient and keeps the first
        // match in possibleDuplicateOf.
        if (!dups.isEmpty() && !confirmedNew) {
            Result w = Result.err("duplicate_warning");
            List<Map<String, Object>> sum = new ArrayList<>();
            for (Map<String, Object> d : dups) sum.add(draft("id", d.get("id"), "mrn", d.get("mrn"), "name", d.get("name"), "phone", d.get("phone")));
            w.with("matches", sum);
            List<Object> didsW = new ArrayList<>();
            for (Map<String, Object> d : dups) didsW.add(d.get("id"));
            w.with("duplicates", didsW);
            return w;
        }
        // The MRN is taken and persisted before the record is built: with the counter at 41 the
        // patient becomes MRN-000042.
        long nmrn = lng(countersF.get("mrn")) + 1;
        countersF.put("mrn", nmrn); persistMeta();
        Map<String, Object> g = mapOf(inp.get("guardian"));
        Map<String, Object> guardian = new LinkedHashMap<>();
        // Guardian fields come from a nested guardian map first and fall back to the flat
        // guardianName, guardianRelation and guardianPhone keys.
        guardian.put("name", str(g.get("name") != null ? g.get("name") : inp.get("guardianName")));
        guardian.put("relation", str(g.get("relation") != null ? g.get("relation") : inp.get("guardianRelation")));
        guardian.put("phone", str(g.get("phone") != null ? g.get("phone") : inp.get("guardianPhone")));
        Map<String, Object> consent = new LinkedHashMap<>();
        // Registration consent is recorded as given by the registering user at this moment.
        consent.put("registration", Boolean.TRUE); consent.put("recordedAt", nowIso()); consent.put("by", by != null ? by : "");
        Map<String, Object> patient = new LinkedHashMap<>();
        patient.put("mrn", "MRN-" + pad6(nmrn));
        patient.put("name", str(inp.get("name")).trim());
        patient.put("fatherOrHusband", str(inp.get("fatherOrHusband")));
        patient.put("dobISO", str(inp.get("dobISO")));
        // An absent or empty age is stored as null rather than 0, so the age part of the duplicate
        // test cannot match on a missing age.
        patient.put("ageYears", inp.get("ageYears") != null && !str(inp.get("ageYears")).isEmpty()
            ? lng(inp.get("ageYears")) : null);
        patient.put("gender", str(inp.get("gender")));
        patient.put("phone", str(inp.get("phone")));
        patient.put("altPhone", str(inp.get("altPhone")));
        patient.put("cnic", str(inp.get("cnic")));
        patient.put("address", str(inp.get("address")));
        patient.put("bloodGroup", str(inp.get("bloodGroup")));
        patient.put("guardian", guardian);
        patient.put("consent", consent);
        // Only the first match's id is kept on the record; the full list of ids goes back in the
        // result.
        patient.put("possibleDuplicateOf", !dups.isEmpty() ? dups.get(0).get("id") : null);
        patient.put("status", "active"); patient.put("createdBy", by != null ? by : "");
        Map<String, Object> rec = mkRec("hpat", patient); addRec("patients", rec);
        // The audit summary gains an extra note when duplicates were confirmed.
        audit(by, "patient_register", "patients", str(rec.get("id")),
            "\u0645\u0631\u06cc\u0636 " + str(rec.get("mrn")) + " " + str(rec.get("name"))
                + (dups.isEmpty() ? "" : " (\u0645\u0645\u06a9\u0646\u06c1 \u0688\u067e\u0644\u06cc\u06a9\u06cc\u0679 \u062a\u0635\u062f\u06cc\u0642 \u0634\u062f\u06c1)"), rec);
        Result res = Result.of(rec);
        List<Object> dids = new ArrayList<>();
        for (Map<String, Object> d : dups) dids.add(d.get("id"));
        res.with("duplicates", dids);
        return res;
    }

    @SuppressWarnings("unchecked")
    public Result updatePatient(String patientId, Map<String, Object> changes, String by) {
        ensure();
        // Editing uses the same roles as registration.
        if (!canRegister()) return Result.err("forbidden");
        Map<String, Object> p = findLive("patients", patientId);
        if (p == null) return Result.err("not_found");
        // Only these keys can change here; mrn, status and consent are not editable through this
        // path.
        String[] editable = {"name", "fatherOrHusband", "dobISO", "gender", "phone",
            "altPhone", "cnic", "address", "bloodGroup"};
        // Present values are written as given, without the trimming registerPatient applies.
        for (String k : editable) if (changes.get(k) != null) p.put(k, changes.get(k));
        // An empty age clears it to null; any other value is parsed with lng.
        if (changes.get("ageYears") != null) p.put("ageYears",
            str(changes.get("ageYears")).isEmpty() ? null : lng(changes.get("ageYears")));
        if (changes.get("guardian") instanceof Map) {
            // Guardian changes merge into a copy of the existing map, so sending only {phone}
            // keeps the name and relation.
            Map<String, Object> gd = new LinkedHashMap<>(mapOf(p.get("guardian")));
            gd.putAll(mapOf(changes.get("guardian"))); p.put("guardian", gd);
        }
        touchSave("patients", p);
        audit(by, "patient_update", "patients", str(p.get("id")),
            "\u0645\u0631\u06cc\u0636 \u062a\u0631\u0645\u06cc\u0645 " + str(p.get("mrn")), p);
        return Result.of(p);
    }

    /** A patient's encounters, invoices, receipts and refunds, with the summed invoice balance. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> patientHistory(String patientId) {
        // Gathers live encounters and invoices by patientId, then receipts and refunds by the ids
        // of those invoices, so payments on another patient's invoice never appear.
        List<Object> encounters = new ArrayList<>(), invoices = new ArrayList<>();
        for (Map<String, Object> e : live("encounters"))
            if (patientId.equals(str(e.get("patientId")))) encounters.add(e);
        for (Map<String, Object> i : live("invoices"))
            if (patientId.equals(str(i.get("patientId")))) invoices.add(i);
        List<String> iids = new ArrayList<>();
        for (Object io : invoices) iids.add(str(((Map<?, ?>) io).get("id")));
        List<Object> receipts = new ArrayList<>(), refunds = new ArrayList<>();
        for (Map<String, Object> r : live("receipts"))
            if (iids.contains(str(r.get("invoiceId")))) receipts.add(r);
        for (Map<String, Object> rf : live("refunds"))
            if (iids.contains(str(rf.get("invoiceId")))) refunds.add(rf);
        // The balance sums invoiceBalance over every listed invoice, drafts included: net 2000,
        // paid 1500 and refunded 0 add 500.
        long balance = 0;
        for (Object io : invoices) balance += invoiceBalance((Map<String, Object>) io);
        return draft("encounters", encounters, "invoices", invoices,
            "receipts", receipts, "refunds", refunds, "balancePaisa", balance);
    }

    // ── Appointments, tokens, encounters ───────────────────────────────────
    @SuppressWarnings("unchecked")
    public Result bookAppointment(Map<String, Object> inp, String by) {
        ensure();
        if (!canQueue()) return Result.err("forbidden");
        // Patient and practitioner must both be live before anything is stored.
        if (findLive("patients", str(inp.get("patientId"))) == null) return Result.err("patient_not_found");
        if (findLive("practitioners", str(inp.get("practitionerId"))) == null)
            return Result.err("practitioner_not_found");
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("patientId", inp.get("patientId")); a.put("practitionerId", inp.get("practitionerId"));
        // The date defaults to today, and timeLabel is free text.
        a.put("dateISO", inp.get("dateISO") != null ? str(inp.get("dateISO")) : todayISO());
        a.put("timeLabel", str(inp.get("timeLabel")));
        // encounterId stays null until createEncounter links the appointment and marks it arrived.
        a.put("status", "booked"); a.put("encounterId", null);
        Map<String, Object> rec = mkRec("happ", a); addRec("appointments", rec);
        audit(by, "appointment_book", "appointments", str(rec.get("id")),
            "\u0627\u067e\u0627\u0626\u0646\u0679\u0645\u0646\u0679 " + str(rec.get("dateISO")), rec);
        return Result.of(rec);
    }

    public Result setAppointmentStatus(String appointmentId, String status, String by) {
        ensure();
        if (!canQueue()) return Result.err("forbidden");
        Map<String, Object> a = findLive("appointments", appointmentId);
        if (a == null) return Result.err("not_found");
        boolean ok = false;
        // Accepts only booked, arrived, cancelled and no_show, and any of them may follow any
        // other, so a cancelled appointment can be set back to booked.
        for (String s : new String[]{"booked", "arrived", "cancelled", "no_show"})
            if (s.equals(status)) ok = true;
        if (!ok) return Result.err("invalid_status");
        a.put("status", status); touchSave("appointments", a);
        // The action name embeds the status, for example appointment_no_show.
        audit(by, "appointment_" + status, "appointments", str(a.get("id")),
            "\u0627\u067e\u0627\u0626\u0646\u0679\u0645\u0646\u0679 " + status, null);
        return Result.of(a);
    }

    @SuppressWarnings("unchecked")
    public Result issueToken(Map<String, Object> inp, String by) {
        ensure();
        if (!canQueue()) return Result.err("forbidden");
        if (findLive("patients", str(inp.get("patientId"))) == null) return Result.err("patient_not_found");
        if (findLive("practitioners", str(inp.get("practitionerId"))) == null)
            return Result.err("practitioner_not_found");
        // The date defaults to today; tokens are numbered per practitioner per day.
        String iso = inp.get("dateISO") != null ? str(inp.get("dateISO")) : todayISO();
        long next = 0;
        // Counts live tokens of the same practitioner and date in every status, so done and
        // in_consult tokens keep their numbers; with two already issued the new token is 3.
        for (Map<String, Object> t : live("queueTokens"))
            if (str(inp.get("practitionerId")).equals(str(t.get("practitionerId")))
                && iso.equals(str(t.get("dateISO")))) next++;
        long token = next + 1;
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("patientId", inp.get("patientId")); t.put("practitionerId", inp.get("practitionerId"));
        t.put("dateISO", iso); t.put("tokenNo", token);
        // Tokens start waiting; createEncounter moves them to in_consult and finalizeEncounter to
        // done.
        t.put("status", "waiting"); t.put("encounterId", null);
        Map<String, Object> rec = mkRec("htok", t); addRec("queueTokens", rec);
        audit(by, "token_issue", "queueTokens", str(rec.get("id")),
            "\u0679\u0648\u06a9\u0646 \u0646\u0645\u0628\u0631 " + token + " \u2014 " + iso, rec);
        return Result.of(rec);
    }

    @SuppressWarnings("unchecked")
    public Result createEncounter(Map<String, Object> inp, String by) {
        ensure();
        // A probe record lets canClinical test the requested practitioner before any lookup:
        // owner, admin and reception pass on queue rights, and a doctor only for the linked
        // practitioner.
        Map<String, Object> probe = draft("practitionerId", inp.get("practitionerId"));
        if (!canQueue() && !canClinical(probe)) return Result.err("forbidden");
        Map<String, Object> p = findLive("patients", str(inp.get("patientId")));
        if (p == null) return Result.err("patient_not_found");
        Map<String, Object> doc = findLive("practitioners", str(inp.get("practitionerId")));
        if (doc == null) return Result.err("practitioner_not_found");
        String iso = inp.get("dateISO") != null ? str(inp.get("dateISO")) : todayISO();
        // The contract in force on the encounter date fixes the consultation fee now, so later
        // contract changes leave this encounter alone.
        Map<String, Object> contract = activeContract(str(doc.get("id")), iso);
        // The encounter number is taken only after the patient and practitioner lookups have
        // passed.
        long nenc = lng(countersF.get("encounterNo")) + 1;
        countersF.put("encounterNo", nenc); persistMeta();
        // Vitals and note start with every key present and blank, so clinical updates can merge
        // partial maps into them.
        Map<String, Object> vitals = new LinkedHashMap<>();
        vitals.put("bp", ""); vitals.put("pulse", ""); vitals.put("tempF", ""); vitals.put("weightKg", ""); vitals.put("spo2", "");
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("presenting", ""); note.put("examination", ""); note.put("diagnosis", "");
        note.put("plan", ""); note.put("followUpDays", null);
        Map<String, Object> enc = new LinkedHashMap<>();
        enc.put("encounterNo", "ENC-" + pad6(nenc));
        enc.put("patientId", p.get("id")); enc.put("practitionerId", doc.get("id"));
        enc.put("dateISO", iso);
        enc.put("source", inp.get("source") != null ? str(inp.get("source")) : "walkin");
        enc.put("appointmentId", inp.get("appointmentId")); enc.put("tokenId", inp.get("tokenId"));
        enc.put("status", "open"); enc.put("chiefComplaint", str(inp.get("chiefComplaint")));
        enc.put("vitals", vitals);
        enc.put("note", note);
        enc.put("diagnosisText", "");
        // With no active contract the fee is 0, and createInvoice then adds no consultation line.
        enc.put("consultFeePaisa", contract != null ? lng(contract.get("consultFeePaisa")) : 0L);
        enc.put("contractId", contract != null ? contract.get("id") : null);
        enc.put("finalizedBy", ""); enc.put("finalizedAt", null);
        enc.put("addenda", new ArrayList<>());
        enc.put("createdBy", by != null ? by : "");
        Map<String, Object> rec = mkRec("henc", enc); addRec("encounters", rec);
        if (inp.get("tokenId") != null) { // token in_consult
            // An unknown or deleted token id is passed over quietly, while the encounter still
            // stores the id it was given.
            Map<String, Object> t = findLive("queueTokens", str(inp.get("tokenId")));
            if (t != null) { t.put("status", "in_consult"); t.put("encounterId", rec.get("id"));
                touchSave("queueTokens", t); }
        }
        if (inp.get("appointmentId") != null) {
            // A linked appointment is marked arrived and pointed at this encounter.
            Map<String, Object> a = findLive("appointments", str(inp.get("appointmentId")));
            if (a != null) { a.put("status", "arrived"); a.put("encounterId", rec.get("id"));
                touchSave("appointments", a); }
        }
        audit(by, "encounter_create", "encounters", str(rec.get("id")),
            "\u0648\u0632\u0679 " + str(rec.get("encounterNo")) + " \u2014 " + str(p.get("mrn")), rec);
        return Result.of(rec);
    }


    // ---------- clinical ----------

    public Result updateEncounterClinical(String encId, Map<String, Object> changes, String userId) {
        ensure();
        // The encounter is fetched before the role check because canClinical needs its
        // practitionerId.
        Map<String, Object> e = findLive("encounters", encId);
        if (e == null) return Result.err("not_found");
        if (!canClinical(e)) return Result.err("forbidden");
        // Only open encounters accept edits; after finalizeEncounter the record changes only
        // through addAddendum.
        if (!"open".equals(str(e.get("status")))) return Result.err("encounter_finalized_use_addendum");
        // Values are written as given, with no type or length checks.
        if (changes.get("chiefComplaint") != null) e.put("chiefComplaint", changes.get("chiefComplaint"));
        // vitals and note merge key by key into copies of the existing maps, so sending {bp} keeps
        // pulse and the other readings.
        if (changes.get("vitals") instanceof Map) {
            Map<String, Object> v = new LinkedHashMap<>(mapOf(e.get("vitals")));
            v.putAll(mapOf(changes.get("vitals")));
            e.put("vitals", v);
        }
        if (changes.get("note") instanceof Map) {
            Map<String, Object> n = new LinkedHashMap<>(mapOf(e.get("note")));
            n.putAll(mapOf(changes.get("note")));
            e.put("note", n);
        }
        if (changes.get("diagnosisText") != null) e.put("diagnosisText", changes.get("diagnosisText"));
        touchSave("encounters", e);
        audit(userId, "encounter_clinical_update", "encounters", str(e.get("id")),
                "طبی نوٹ " + str(e.get("encounterNo")), e);
        return Result.of(e);
    }

    public Result finalizeEncounter(String encId, String userId) {
        ensure();
        Map<String, Object> e = findLive("encounters", encId);
        if (e == null) return Result.err("not_found");
        if (!canClinical(e)) return Result.err("forbidden");
        // Finalizing is one-way; a second call returns already_finalized.
        if (!"open".equals(str(e.get("status")))) return Result.err("already_finalized");
        e.put("status", "finalized");
        // finalizedBy and finalizedAt record who closed the visit and when.
        e.put("finalizedBy", userId == null ? "" : userId);
        e.put("finalizedAt", nowIso());
        touchSave("encounters", e);
        // The linked queue token, if still live, is marked done.
        if (e.get("tokenId") != null) {
            Map<String, Object> tk = findLive("queueTokens", str(e.get("tokenId")));
            if (tk != null) { tk.put("status", "done"); touchSave("queueTokens", tk); }
        }
        audit(userId, "encounter_finalize", "encounters", str(e.get("id")),
                "وزٹ مکمل " + str(e.get("encounterNo")), e);
        return Result.of(e);
    }

    public Result addAddendum(String encId, String text, String userId) {
        ensure();
        Map<String, Object> e = findLive("encounters", encId);
        if (e == null) return Result.err("not_found");
        if (!canClinical(e)) return Result.err("forbidden");
        // Addenda are accepted only after finalization, and the text must be non-empty once
        // trimmed.
        if (!"finalized".equals(str(e.get("status")))) return Result.err("not_finalized");
        if (text == null || text.trim().isEmpty()) return Result.err("text_required");
        // Appends to a copy of the addenda list, keeping earlier entries and recording author,
        // role and time.
        List<Object> add = new ArrayList<>(listOf(e.get("addenda")));
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("by", userId == null ? "" : userId);
        a.put("role", role());
        a.put("at", nowIso());
        a.put("text", text.trim());
        add.add(a);
        e.put("addenda", add);
        touchSave("encounters", e);
        audit(userId, "encounter_addendum", "encounters", str(e.get("id")),
                "اضافہ (addendum) " + str(e.get("encounterNo")), e);
        return Result.of(e);
    }

    // ---------- billing ----------

    public static long invoiceBalance(Map<String, Object> inv) {
        // Outstanding amount is net minus paid plus refunded, since a refund reopens that much of
        // the bill: net 3000, paid 3000 and refunded 500 give 500.
        return lng(inv.get("netPaisa")) - lng(inv.get("paidPaisa")) + lng(inv.get("refundedPaisa"));
    }

    private Map<String, Object> refreshInvoice(Map<String, Object> inv) {
        // Gross is recomputed from the line amounts and net as gross minus discount before any
        // status is derived.
        long gross = 0;
        for (Map<String, Object> l : listMaps(inv.get("lines"))) gross += lng(l.get("amountPaisa"));
        inv.put("grossPaisa", gross);
        inv.put("netPaisa", gross - lng(inv.get("discountPaisa")));
        long bal = invoiceBalance(inv);
        String st = str(inv.get("status"));
        // Draft and void invoices keep their status; only finalized invoices have it derived here.
        if (!"draft".equals(st) && !"void".equals(st)) {
            // Rules apply in order: a balance at or below zero with some payment is paid; a zero
            // balance reached by a discount covering all of gross is paid; any payment otherwise
            // is partial; else open. Gross 1000 with discount 1000 and paid 0 is paid, and gross
            // 1000 with paid 400 is partial.
            if (bal <= 0 && lng(inv.get("paidPaisa")) > 0) st = "paid";
            else if (bal <= 0 && gross > 0 && lng(inv.get("discountPaisa")) >= gross) st = "paid";
            else if (lng(inv.get("paidPaisa")) > 0) st = "partial";
            else st = "open";
            inv.put("status", st);
        }
        // Only updatedAt changes; saving is left to refreshSave or the caller.
        touch(inv);
        return inv;
    }

    private void refreshSave(Map<String, Object> inv) {
        // Recompute-then-save pair used after every change to lines, discounts, payments or
        // refunds.
        refreshInvoice(inv);
        save("invoices", inv);
    }

    public Result createInvoice(Map<String, Object> p, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        // One invoice per encounter: a live invoice that is not void blocks a second one, and its
        // id is returned with the error.
        Map<String, Object> e = findLive("encounters", str(p.get("encounterId")));
        if (e == null) return Result.err("encounter_not_found");
        for (Map<String, Object> iv : live("invoices")) {
            if (str(e.get("id")).equals(str(iv.get("encounterId")))
                    && !"void".equals(str(iv.get("status")))) {
                Result r = Result.err("invoice_exists");
                r.with("invoiceId", iv.get("id"));
                return r;
            }
        }
        // The practitioner is fetched only for the line label; a missing one leaves the name
        // blank.
        Map<String, Object> d = findLive("practitioners", str(e.get("practitionerId")));
        List<Object> lines = new ArrayList<>();
        // The consultation line uses the fee frozen on the encounter: a 1500 fee gives qty 1, rate
        // 1500 and amount 1500.
        long consult = lng(e.get("consultFeePaisa"));
        if (consult > 0) { // a zero consultation fee adds no line
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("kind", "consultation");
            l.put("refId", e.get("id"));
            l.put("label", "Consultation — " + (d != null ? str(d.get("name")) : ""));
            l.put("qty", 1L);
            l.put("ratePaisa", lng(e.get("consultFeePaisa")));
            l.put("amountPaisa", lng(e.get("consultFeePaisa")));
            lines.add(l);
        }
        Map<String, Object> inv = new LinkedHashMap<>();
        // No number yet; numbers are issued only at finalization, so drafts that are never
        // finalized leave no gap in the series.
        inv.put("invoiceNo", null);
        inv.put("patientId", e.get("patientId"));
        inv.put("encounterId", e.get("id"));
        inv.put("practitionerId", e.get("practitionerId"));
        // The invoice date is today, not the encounter date.
        inv.put("dateISO", todayISO());
        inv.put("lines", lines);
        inv.put("grossPaisa", 0L);
        inv.put("discountPaisa", 0L);
        inv.put("discountApprovalId", null);
        inv.put("netPaisa", 0L);
        inv.put("paidPaisa", 0L);
        inv.put("refundedPaisa", 0L);
        inv.put("status", "draft");
        inv.put("journalId", null);
        inv.put("createdBy", userId != null ? userId : "");
        // The record envelope wraps the fields, then refreshInvoice fills gross and net from the
        // lines while the status stays draft.
        inv = mkRec("hinv", inv);
        refreshInvoice(inv);
        addRec("invoices", inv);
        audit(userId, "invoice_create", "invoices", str(inv.get("id")),
                "انوائس مسودہ " + str(e.get("encounterNo")), inv);
        return Result.of(inv);
    }

    public Result addInvoiceLine(String invoiceId, Map<String, Object> p, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", invoiceId);
        if (inv == null) return Result.err("not_found");
        // Lines can change only while the invoice is a draft.
        if (!"draft".equals(str(inv.get("status")))) return Result.err("invoice_finalized");
        Map<String, Object> line = new LinkedHashMap<>();
        // A catalog service fixes label and rate from the catalog; otherwise a free-form line
        // needs a non-blank label and a non-negative rate.
        if (p.get("serviceId") != null && !str(p.get("serviceId")).isEmpty()) {
            Map<String, Object> s = findLive("serviceCatalog", str(p.get("serviceId")));
            if (s == null) return Result.err("service_not_found");
            // Quantity defaults to 1 and anything below 1 becomes 1: qty 3 of a 250 service gives
            // amount 750.
            long qty = Math.max(1, lng(p.get("qty") == null ? 1 : p.get("qty")));
            line.put("kind", "service");
            line.put("refId", s.get("id"));
            line.put("label", s.get("name"));
            line.put("qty", qty);
            line.put("ratePaisa", lng(s.get("pricePaisa")));
            line.put("amountPaisa", lng(s.get("pricePaisa")) * qty);
        } else {
            long rate = lng(p.get("ratePaisa"));
            long qty = Math.max(1, lng(p.get("qty") == null ? 1 : p.get("qty")));
            if (str(p.get("label")).trim().isEmpty() || rate < 0) return Result.err("invalid_line");
            line.put("kind", "service");
            line.put("refId", null);
            line.put("label", str(p.get("label")).trim());
            line.put("qty", qty);
            line.put("ratePaisa", rate);
            line.put("amountPaisa", rate * qty);
        }
        // The line list is copied before appending, and the new list replaces the old one on the
        // record.
        List<Object> lines = new ArrayList<>(listOf(inv.get("lines")));
        lines.add(line);
        inv.put("lines", lines);
        refreshSave(inv);
        audit(userId, "invoice_line_add", "invoices", str(inv.get("id")),
                "لائن " + str(line.get("label")) + " " + fmtFull(lng(line.get("amountPaisa"))), inv);
        // The invoice is returned with the new line under the extra "line".
        return Result.of(inv).with("line", line);
    }

    public Result removeInvoiceLine(String invoiceId, int index, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", invoiceId);
        if (inv == null) return Result.err("not_found");
        if (!"draft".equals(str(inv.get("status")))) return Result.err("invoice_finalized");
        List<Object> lines = new ArrayList<>(listOf(inv.get("lines")));
        // The index is zero-based into the current line list; an index out of range gives
        // invalid_line.
        if (index < 0 || index >= lines.size()) return Result.err("invalid_line");
        lines.remove(index);
        inv.put("lines", lines);
        refreshSave(inv);
        audit(userId, "invoice_line_remove", "invoices", str(inv.get("id")), "لائن حذف (مسودہ)", inv);
        return Result.of(inv);
    }

    public Result finalizeInvoice(String invoiceId, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", invoiceId);
        if (inv == null) return Result.err("not_found");
        // Only drafts finalize; the totals are recomputed first so the journal uses the current
        // gross.
        if (!"draft".equals(str(inv.get("status")))) return Result.err("already_finalized");
        refreshInvoice(inv);
        // A draft with no positive gross cannot finalize, such as a visit with no fee and no
        // lines.
        if (lng(inv.get("grossPaisa")) <= 0) return Result.err("empty_invoice");
        // The number is taken and persisted before posting; if the journal fails, the counter is
        // stepped back so the next invoice reuses it.
        long seq = lng(countersF.get("invoiceNo")) + 1;
        countersF.put("invoiceNo", seq);
        persistMeta();
        inv.put("invoiceNo", "HINV-" + pad5(seq));
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", inv.get("dateISO"));
        jr.put("memo", "Invoice " + str(inv.get("invoiceNo")));
        jr.put("sourceType", "invoice");
        jr.put("sourceId", inv.get("id"));
        // Recognises the gross as receivable against income, debit 1300 and credit 4000; discounts
        // post separately, so a 1000 gross invoice books 1000 on each side here.
        jr.put("lines", jlines(
                jline("1300", lng(inv.get("grossPaisa")), 0),
                jline("4000", 0, lng(inv.get("grossPaisa")))));
        Result post = postJournal(jr, userId);
        if (!post.ok) {
            // On failure the number is returned and the invoice stays a draft without a number.
            countersF.put("invoiceNo", seq - 1);
            persistMeta();
            inv.put("invoiceNo", null);
            return post;
        }
        inv.put("journalId", post.record.get("id"));
        // Set to open directly; later refreshInvoice calls move it to partial or paid as payments
        // arrive.
        inv.put("status", "open");
        touchSave("invoices", inv);
        audit(userId, "invoice_finalize", "invoices", str(inv.get("id")),
                "انوائس " + str(inv.get("invoiceNo")) + " " + fmtFull(lng(inv.get("grossPaisa"))), inv);
        return Result.of(inv).with("journal", post.record);
    }

    // ---------- receipts ----------

    public Result collectReceipt(Map<String, Object> p, String userId) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        // A non-empty idempotencyKey already used by a live receipt refuses the call, so a retried
        // submission with the same key cannot post twice.
        if (p.get("idempotencyKey") != null && !str(p.get("idempotencyKey")).isEmpty()) {
            for (Map<String, Object> x : live("receipts")) {
                if (str(p.get("idempotencyKey")).equals(str(x.get("idempotencyKey"))))
                    return Result.err("duplicate_receipt");
            }
        }
        Map<String, Object> inv = findLive("invoices", str(p.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        String st = str(inv.get("status"));
        // Draft and void invoices cannot take payment.
        if ("draft".equals(st) || "void".equals(st)) return Result.err("invoice_not_finalized");
        long amt = lng(p.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        // Payment may not exceed the outstanding balance: a balance of 700 accepts 700 but refuses
        // 701, returning the balance with the error.
        long bal = invoiceBalance(inv);
        if (amt > bal) {
            Result r = Result.err("overpayment");
            r.with("balancePaisa", bal);
            return r;
        }
        // Method defaults to cash; cashCode sends "cash" to 1100 and any other method to 1200.
        String method = p.get("method") != null ? str(p.get("method")) : "cash";
        // The receipt number is taken and persisted before posting and stepped back below if the
        // journal fails.
        long seq = lng(countersF.get("receiptNo")) + 1;
        countersF.put("receiptNo", seq);
        persistMeta();
        String rcNo = "HRC-" + pad5(seq);
        Map<String, Object> rc = new LinkedHashMap<>();
        rc.put("receiptNo", rcNo);
        rc.put("invoiceId", inv.get("id"));
        rc.put("patientId", inv.get("patientId"));
        rc.put("encounterId", inv.get("encounterId"));
        rc.put("amountPaisa", amt);
        rc.put("method", method);
        rc.put("receivedBy", userId == null ? "" : userId);
        rc.put("status", "posted");
        rc.put("idempotencyKey", p.get("idempotencyKey"));
        rc.put("journalId", null);
        rc.put("refundedPaisa", 0L);
        // The receipt id exists before posting so the journal's sourceId can point at it; the
        // receipt itself is stored only after posting succeeds.
        rc = mkRec("hrcp", rc);
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", todayISO());
        jr.put("memo", "Receipt " + rcNo);
        jr.put("sourceType", "receipt");
        jr.put("sourceId", rc.get("id"));
        // Debits cash or bank and credits receivable 1300 by the amount.
        jr.put("lines", jlines(jline(cashCode(method), amt, 0), jline("1300", 0, amt)));
        Result post = postJournal(jr, userId);
        if (!post.ok) {
            countersF.put("receiptNo", seq - 1);
            persistMeta();
            return post;
        }
        rc.put("journalId", post.record.get("id"));
        addRec("receipts", rc);
        // paidPaisa grows by the amount and refreshSave recomputes the status: net 1000 with 400
        // paid and then 600 ends paid.
        inv.put("paidPaisa", lng(inv.get("paidPaisa")) + amt);
        refreshSave(inv);
        audit(userId, "receipt_collect", "receipts", str(rc.get("id")), "رسید " + rcNo + " " + fmtFull(amt), rc);
        return Result.of(rc).with("invoice", inv).with("journal", post.record);
    }

    public Result reverseReceipt(String receiptId, String userId, String reason) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        // A non-empty reason is required before anything is looked up.
        if (reason == null || reason.isEmpty()) return Result.err("reason_required");
        Map<String, Object> rc = findLive("receipts", receiptId);
        if (rc == null) return Result.err("not_found");
        // Only posted receipts reverse; an already reversed receipt reports not_posted.
        if (!"posted".equals(str(rc.get("status")))) return Result.err("not_posted");
        // The user who received a receipt may not reverse it.
        if (!str(rc.get("receivedBy")).isEmpty() && userId != null
                && userId.equals(str(rc.get("receivedBy"))))
            return Result.err("cashier_cannot_reverse_own_receipt");
        // A receipt with any refund against it cannot be reversed.
        if (lng(rc.get("refundedPaisa")) > 0) return Result.err("receipt_has_refunds");
        // The status change and the reversal block are saved before the journal is posted.
        rc.put("status", "reversed");
        Map<String, Object> rev = new LinkedHashMap<>();
        rev.put("by", userId == null ? "" : userId);
        rev.put("at", nowIso());
        rev.put("reason", reason);
        rc.put("reversal", rev);
        touchSave("receipts", rc);
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", todayISO());
        jr.put("memo", "Receipt reversal " + str(rc.get("receiptNo")));
        jr.put("sourceType", "receiptReversal");
        jr.put("sourceId", rc.get("id"));
        // Mirrors the receipt entry, debiting receivable 1300 and crediting the same cash or bank
        // account, so the two entries net to zero.
        jr.put("lines", jlines(
                jline("1300", lng(rc.get("amountPaisa")), 0),
                jline(cashCode(str(rc.get("method"))), 0, lng(rc.get("amountPaisa")))));
        Result post = postJournal(jr, userId);
        // The invoice's paidPaisa drops by the receipt amount and its status is recomputed: paid
        // 1000 less a 400 receipt leaves 600 and partial.
        Map<String, Object> inv = findLive("invoices", str(rc.get("invoiceId")));
        if (inv != null) {
            inv.put("paidPaisa", lng(inv.get("paidPaisa")) - lng(rc.get("amountPaisa")));
            refreshSave(inv);
        }
        audit(userId, "receipt_reverse", "receipts", str(rc.get("id")),
                "رسید منسوخی " + str(rc.get("receiptNo")) + ": " + reason, rc);
        return Result.of(rc).with("invoice", inv).with("journal", post.ok ? post.record : null);
    }

    // ---------- discounts & free service ----------

    static boolean reasonKnown(String x) {
        for (String code : REASON_CODES) if (code.equals(x)) return true;
        return false;
    }

    public Result requestDiscount(Map<String, Object> p, String userId) {
        ensure();
        // Discount requests need billing rights.
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", str(p.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        String st = str(inv.get("status"));
        // Discounts apply only to finalized invoices, since the gross was journaled at
        // finalization.
        if ("draft".equals(st) || "void".equals(st)) return Result.err("invoice_not_finalized");
        if (!reasonKnown(str(p.get("reasonCode")))) return Result.err("reason_code_required");
        long amount = lng(p.get("amountPaisa"));
        if (amount <= 0) return Result.err("invalid_amount");
        // The discountable remainder is gross less discounts already applied: gross 5000 with 1000
        // discounted allows up to 4000 more. Pending requests are not counted, and decideApproval
        // repeats this check at decision time.
        long remaining = lng(inv.get("grossPaisa")) - lng(inv.get("discountPaisa"));
        if (amount > remaining) {
            Result r = Result.err("discount_exceeds_gross");
            r.with("remainingPaisa", remaining);
            return r;
        }
        // A discount wiping the whole unpaid bill is really a free service.
        String type = amount == remaining && lng(inv.get("paidPaisa")) == 0
                        ? "free_service" : "discount";
        // With remaining 4000 and nothing paid, a request for 4000 is a free_service; the same
        // request after any payment is a discount.
        Map<String, Object> ap = new LinkedHashMap<>();
        ap.put("type", type);
        ap.put("refType", "invoice");
        ap.put("refId", inv.get("id"));
        ap.put("amountPaisa", amount);
        ap.put("reasonCode", p.get("reasonCode"));
        ap.put("requestedBy", userId == null ? "" : userId);
        ap.put("requesterRole", role());
        ap.put("status", "pending");
        ap.put("decidedBy", "");
        ap.put("decidedAt", null);
        ap = mkRec("happr", ap);
        // The request is always stored as pending and audited first, even when the role limit
        // approves it straight away below.
        addRec("approvals", ap);
        audit(userId, "approval_request_" + type, "approvals", str(ap.get("id")),
                ("free_service".equals(type) ? "مفت سروس درخواست " : "رعایت درخواست ")
                        + fmtFull(amount) + " — " + str(inv.get("invoiceNo")), ap);
        // Only plain discounts within the caller's limit auto-approve, and free-service requests
        // always wait for decideApproval; the owner's unlimited limit means an owner's discount
        // applies at once.
        if ("discount".equals(type) && amount <= discountLimitFor()) {
            // Within the caller's discount limit the request is approved and applied at once.
            ap.put("status", "approved");
            // decidedBy "role-limit" marks an approval made by the limit rule rather than by a
            // person.
            ap.put("decidedBy", "role-limit");
            ap.put("decidedAt", nowIso());
            touchSave("approvals", ap);
            Result add = applyDiscount(inv, amount, str(ap.get("id")), userId);
            // If posting fails, the approval returns to pending so an approver can decide it
            // later.
            if (!add.ok) {
                ap.put("status", "pending");
                touchSave("approvals", ap);
                return add;
            }
            audit(userId, "approval_auto_role_limit", "approvals", str(ap.get("id")),
                    "رعایت حد کے اندر منظور " + fmtFull(amount), null);
            return Result.of(ap).with("invoice", inv).with("autoApproved", true);
        }
        return Result.of(ap).with("pending", true);
    }

    private Result applyDiscount(Map<String, Object> inv, long amount, String approvalId, String userId) {
        // The discount is posted before the invoice is touched, so a failed post leaves the
        // invoice unchanged.
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", todayISO());
        jr.put("memo", "Discount " + str(inv.get("invoiceNo")));
        jr.put("sourceType", "discount");
        jr.put("sourceId", inv.get("id"));
        // Debits 4900 discounts allowed and credits 1300 receivable, lowering what the patient
        // owes in the ledger.
        jr.put("lines", jlines(jline("4900", amount, 0), jline("1300", 0, amount)));
        Result post = postJournal(jr, userId);
        if (!post.ok) return post;
        // discountPaisa accumulates, net falls by the amount in refreshSave, and the latest
        // approval id replaces any earlier one.
        inv.put("discountPaisa", lng(inv.get("discountPaisa")) + amount);
        if (approvalId != null) inv.put("discountApprovalId", approvalId);
        refreshSave(inv);
        audit(userId, "discount_apply", "invoices", str(inv.get("id")),
                "رعایت لاگو " + str(inv.get("invoiceNo")) + " " + fmtFull(amount), inv);
        return Result.of(inv).with("journal", post.record);
    }


    // ── Refund–Approval chain ─────────────────────────────────────────
    /** A collector raises a refund request; it stays pending until an approver decides it. */
    public Result requestRefund(Map<String, Object> req, String actor) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        Map<String, Object> rcp = findLive("receipts", str(req.get("receiptId")));
        if (rcp == null) return Result.err("receipt_not_found");
        // Only posted receipts can be refunded, so reversed receipts are excluded.
        if (!"posted".equals(str(rcp.get("status")))) return Result.err("receipt_not_posted");
        if (!reasonKnown(str(req.get("reasonCode")))) return Result.err("reason_code_required");
        long amt = lng(req.get("amountPaisa"));
        // Refundable is the receipt amount minus earlier refunds: 2000 received with 500 refunded
        // allows from 1 up to 1500.
        long refundable = lng(rcp.get("amountPaisa")) - lng(rcp.get("refundedPaisa"));
        if (amt <= 0 || amt > refundable) return Result.err("invalid_amount").with("refundablePaisa", refundable);
        Map<String, Object> ap = new LinkedHashMap<>();
        ap.put("type", "refund"); ap.put("refType", "receipt"); ap.put("refId", rcp.get("id"));
        ap.put("amountPaisa", amt); ap.put("reasonCode", req.get("reasonCode"));
        ap.put("requestedBy", actor == null ? "" : actor); ap.put("requesterRole", role());
        ap.put("status", "pending"); ap.put("decidedBy", ""); ap.put("decidedAt", null);
        // Refunds always wait for decideApproval; no role limit applies them at once as with
        // discounts.
        ap = mkRec("happr", ap);
        addRec("approvals", ap);
        audit(actor, "approval_request_refund", "approvals", str(ap.get("id")),
            "ریفنڈ درخواست " + fmtFull(amt) + " — " + str(rcp.get("receiptNo")), ap);
        return Result.of(ap).with("pending", Boolean.TRUE);
    }

    private Result applyRefund(Map<String, Object> rcp, long amt, String approvalId, String actor) {
        // The receipt's invoice must still be live.
        Map<String, Object> inv = findLive("invoices", str(rcp.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("receiptId", rcp.get("id")); ref.put("invoiceId", inv.get("id"));
        ref.put("patientId", inv.get("patientId")); ref.put("amountPaisa", amt);
        // reasonCode is left empty here; decideApproval stamps it from the approval after this
        // returns.
        ref.put("reasonCode", ""); ref.put("approvalId", approvalId);
        ref.put("status", "posted"); ref.put("journalId", null); ref.put("by", actor == null ? "" : actor);
        ref = mkRec("href", ref);
        Map<String, Object> je = new LinkedHashMap<>();
        je.put("dateISO", todayISO()); je.put("memo", "Refund " + str(rcp.get("receiptNo")));
        je.put("sourceType", "refund"); je.put("sourceId", ref.get("id"));
        // Debits 4950 refunds and credits the cash or bank account the receipt used.
        je.put("lines", jlines(jline("4950", amt, 0), jline(cashCode(str(rcp.get("method"))), 0, amt)));
        Result jr = postJournal(je, actor);
        // Nothing is stored if posting fails.
        if (!jr.ok) return jr;
        ref.put("journalId", jr.record.get("id"));
        addRec("refunds", ref);
        // Receipt and invoice both track refunded totals; on the invoice the rise lifts
        // invoiceBalance by the same amount.
        rcp.put("refundedPaisa", lng(rcp.get("refundedPaisa")) + amt);
        touchSave("receipts", rcp);
        inv.put("refundedPaisa", lng(inv.get("refundedPaisa")) + amt);
        refreshSave(inv);
        audit(actor, "refund_apply", "refunds", str(ref.get("id")),
            "ریفنڈ " + fmtFull(amt) + " — " + str(rcp.get("receiptNo")), ref);
        return Result.of(ref).with("invoice", inv).with("journal", jr.record);
    }

    /** Approve or reject a pending approval request. */
    public Result decideApproval(String id, String decision, String actor) {
        ensure();
        if (!canApprove()) return Result.err("forbidden");
        Map<String, Object> ap = findLive("approvals", id);
        if (ap == null) return Result.err("not_found");
        // Only pending approvals can be decided, so each approval is applied at most once.
        if (!"pending".equals(str(ap.get("status")))) return Result.err("not_pending");
        // The decision must be exactly "approve" or "reject".
        if (!"approve".equals(decision) && !"reject".equals(decision)) return Result.err("invalid_decision");
        // Separation of duties: requester cannot be the decider (owner exempt).
        if (!str(ap.get("requestedBy")).isEmpty() && actor != null && actor.equals(str(ap.get("requestedBy")))
            && !"owner".equals(role())) return Result.err("separation_of_duties");

        Result applied = null;
        // A rejection applies nothing and needs no balance checks.
        if ("reject".equals(decision)) {
            ap.put("status", "rejected"); ap.put("decidedBy", actor == null ? "" : actor);
            ap.put("decidedAt", nowIso());
            touchSave("approvals", ap);
            audit(actor, "approval_reject", "approvals", str(ap.get("id")),
                "درخواست مسترد " + str(ap.get("type")), null);
            return Result.of(ap);
        }
        String type = str(ap.get("type"));
        if ("discount".equals(type) || "free_service".equals(type)) {
            Map<String, Object> inv = findLive("invoices", str(ap.get("refId")));
            if (inv == null) return Result.err("invoice_not_found");
            // Re-checks against the invoice's current discount total, since other discounts may
            // have been applied since the request was made.
            if (lng(ap.get("amountPaisa")) > lng(inv.get("grossPaisa")) - lng(inv.get("discountPaisa")))
                return Result.err("discount_exceeds_gross");
            applied = applyDiscount(inv, lng(ap.get("amountPaisa")), str(ap.get("id")), actor);
            // A failed apply leaves the approval pending.
            if (!applied.ok) return applied;
        } else if ("refund".equals(type)) {
            Map<String, Object> rcp = findLive("receipts", str(ap.get("refId")));
            if (rcp == null) return Result.err("receipt_not_found");
            if (!"posted".equals(str(rcp.get("status")))) return Result.err("receipt_not_posted");
            // Re-checks the refundable amount at decision time: with two pending 1000 requests on
            // a 1500 receipt, the second fails once the first is approved.
            if (lng(ap.get("amountPaisa")) > lng(rcp.get("amountPaisa")) - lng(rcp.get("refundedPaisa")))
                return Result.err("invalid_amount");
            applied = applyRefund(rcp, lng(ap.get("amountPaisa")), str(ap.get("id")), actor);
            if (!applied.ok) return applied;
            // Stamp reason code on the refund record.
            if (applied.record != null) { applied.record.put("reasonCode", ap.get("reasonCode")); save("refunds", applied.record); }
        }
        // The approval is marked approved only after its apply step succeeded.
        ap.put("status", "approved"); ap.put("decidedBy", actor == null ? "" : actor);
        ap.put("decidedAt", nowIso());
        touchSave("approvals", ap);
        audit(actor, "approval_approve", "approvals", str(ap.get("id")),
            "درخواست منظور " + type + " " + fmtFull(lng(ap.get("amountPaisa"))), ap);
        // The apply step's own Result is nested under the extra "applied".
        return Result.of(ap).with("applied", applied);
    }

    // ── Doctor payments ───────────────────────────────────────────────
    public Result recordDoctorPayment(Map<String, Object> b, String actor) {
        ensure();
        if (!canPayout()) return Result.err("forbidden");
        Map<String, Object> doc = findLive("practitioners", str(b.get("practitionerId")));
        if (doc == null) return Result.err("practitioner_not_found");
        long amt = lng(b.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        // Method defaults to bank, so cashCode books the payment to 1200 unless "cash" is given.
        String method = b.get("method") != null ? str(b.get("method")) : "bank";
        Map<String, Object> pay = new LinkedHashMap<>();
        pay.put("practitionerId", doc.get("id")); pay.put("amountPaisa", amt);
        pay.put("method", method); pay.put("dateISO", b.get("dateISO") != null ? str(b.get("dateISO")) : todayISO());
        pay.put("note", str(b.get("note"))); pay.put("paidBy", actor == null ? "" : actor);
        pay.put("journalId", null);
        pay = mkRec("hpay", pay);
        Map<String, Object> je = new LinkedHashMap<>();
        je.put("dateISO", pay.get("dateISO")); je.put("memo", "Doctor payment " + str(doc.get("name")));
        je.put("sourceType", "doctorPayment"); je.put("sourceId", pay.get("id"));
        // Debits 5000 doctor share expense and credits cash or bank; doctorStatement subtracts
        // these payments from the share earned.
        je.put("lines", jlines(jline("5000", amt, 0), jline(cashCode(method), 0, amt)));
        Result jr = postJournal(je, actor);
        // Nothing is stored if posting fails.
        if (!jr.ok) return jr;
        pay.put("journalId", jr.record.get("id"));
        addRec("doctorPayments", pay);
        audit(actor, "doctor_payment", "doctorPayments", str(pay.get("id")),
            "ڈاکٹر ادائیگی " + str(doc.get("name")) + " " + fmtFull(amt), pay);
        return Result.of(pay).with("journal", jr.record);
    }

    // ── Cohort engine ─────────────────────────────────────────────────
    /** Non-draft, non-void invoices of a doctor's finalized encounters in a date range. */
    public List<Map<String, Object>> cohortInvoices(String practitionerId, String fromISO, String toISO) {
        // The range is inclusive at both ends and compared as ISO strings on the encounter date,
        // not the invoice date.
        List<String> encIds = new ArrayList<>();
        for (Map<String, Object> e : live("encounters")) {
            if (practitionerId.equals(str(e.get("practitionerId")))
                && "finalized".equals(str(e.get("status")))
                && str(e.get("dateISO")).compareTo(fromISO) >= 0
                && str(e.get("dateISO")).compareTo(toISO) <= 0) encIds.add(str(e.get("id")));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        // Only invoices tied to those encounters count, so department invoices, whose encounterId
        // is null, are never included.
        for (Map<String, Object> inv : live("invoices")) {
            if (encIds.contains(str(inv.get("encounterId"))) && !"draft".equals(str(inv.get("status"))) && !"void".equals(str(inv.get("status")))) out.add(inv);
        }
        return out;
    }

    private Map<String, Object> shareForCohort(String practitionerId, List<Map<String, Object>> invoices, String fromISO, String toISO) {
        // Sums money across the cohort and counts settled visits, meaning invoices whose net is
        // positive and fully covered by payments after refunds.
        long gross = 0, disc = 0, refunded = 0, collected = 0, grossBase = 0, netBase = 0, pending = 0;
        long settled = 0, free = 0;
        for (Map<String, Object> inv : invoices) {
            // Collected per invoice is payments less refunds.
            long paidNet = lng(inv.get("paidPaisa")) - lng(inv.get("refundedPaisa"));
            gross += lng(inv.get("grossPaisa")); disc += lng(inv.get("discountPaisa"));
            refunded += lng(inv.get("refundedPaisa")); collected += paidNet;
            long net = lng(inv.get("netPaisa"));
            if (net == 0 && lng(inv.get("grossPaisa")) > 0) { free++; continue; } // comped → no consultation share
            // An invoice with net 1500 and paid 1500 is settled and adds its gross and net to the
            // share bases; paid 1000 leaves it unsettled, with 500 added to pending.
            if (net > 0 && paidNet == net) { settled++; grossBase += lng(inv.get("grossPaisa")); netBase += net; }
            else pending += Math.max(0, net - paidNet);
        }
        long share = 0, rent = 0, salary = 0;
        // The contract in force on the last day of the range sets the rule for the whole range.
        Map<String, Object> con = activeContract(practitionerId, toISO);
        String rule = "none";
        if (con != null) {
            rule = str(con.get("type"));
            // per_consultation pays a fixed fee per settled visit: 300 times 4 settled visits is
            // 1200.
            if ("per_consultation".equals(rule)) share = lng(con.get("perConsultPaisa")) * settled;
            else if ("percentage".equals(rule)) {
                long base = "grossCollected".equals(str(con.get("shareBase"))) ? grossBase : netBase;
                // percentage pays the chosen base times sharePct over 100, rounded: a net base of
                // 10000 at 35 gives 3500.
                share = Math.round(base * dbl(con.get("sharePct")) / 100.0);
            } else if ("hybrid".equals(rule)) {
                long base = "grossCollected".equals(str(con.get("shareBase"))) ? grossBase : netBase;
                // hybrid pays the larger of the guarantee and the percentage share: a 5000
                // guarantee against 3500 pays 5000.
                share = Math.max(lng(con.get("guaranteePaisa")), Math.round(base * dbl(con.get("sharePct")) / 100.0));
            } else if ("clinic_rent".equals(rule)) {
                // clinic_rent leaves the doctor share at 0; per session it charges rent once per
                // invoice in the cohort, per month it charges rent times the months spanned.
                rent = "session".equals(str(con.get("rentPeriod"))) ? lng(con.get("rentPaisa")) * invoices.size() : lng(con.get("rentPaisa")) * monthSpan(fromISO, toISO);
            } else if ("salary".equals(rule)) salary = lng(con.get("salaryPaisa")) * monthSpan(fromISO, toISO);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("visits", (long) invoices.size()); r.put("settledCount", settled); r.put("freeCount", free);
        r.put("grossPaisa", gross); r.put("discountsPaisa", disc); r.put("refundsPaisa", refunded);
        r.put("collectedPaisa", collected); r.put("grossBasePaisa", grossBase); r.put("netBasePaisa", netBase);
        r.put("pendingPaisa", pending);
        r.put("doctorSharePaisa", share);
        // The hospital share is net collected minus the doctor share.
        r.put("hospitalSharePaisa", collected - share);
        r.put("rentDuePaisa", rent); r.put("salaryDuePaisa", salary);
        r.put("rule", rule);
        // contractId identifies the contract whose rule produced these figures.
        r.put("contractId", con != null ? con.get("id") : null);
        return r;
    }

    static long monthSpan(String fromISO, String toISO) {
        // Counts the calendar months touched, both ends included: month 11 of one year to month 2
        // of the next gives 1*12 + (2-11) + 1 = 4. Only the first two dash fields are read, so
        // both inputs must start with year and month.
        String[] a = str(fromISO).split("-"), b = str(toISO).split("-");
        long months = (Long.parseLong(b[0]) - Long.parseLong(a[0])) * 12 + (Long.parseLong(b[1]) - Long.parseLong(a[1])) + 1;
        // Never below 1, so a range inside one month, or a reversed range, charges one month.
        return Math.max(1, months);
    }

    static String dayBefore(String dateISO) {
        // Steps back one calendar day in the default time zone; input that does not parse comes
        // back unchanged.
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = f.parse(dateISO); Calendar c = Calendar.getInstance(); c.setTime(d);
            c.add(Calendar.DAY_OF_MONTH, -1); return f.format(c.getTime());
        } catch (Exception e) { return dateISO; }
    }

    /** Doctor statement for a period: opening balance + share − payments = closing. */
    public Map<String, Object> doctorStatement(String practitionerId, String fromISO, String toISO) {
        // Opening = earned up to the day before fromISO minus paid before fromISO
        String prevEnd = dayBefore(fromISO);
        // Opening share covers every finalized encounter from the earliest possible date up to the
        // day before fromISO, computed with the same rules as the period.
        List<Map<String, Object>> priorInv = cohortInvoices(practitionerId, "0000-01-01", prevEnd);
        Map<String, Object> priorShare = shareForCohort(practitionerId, priorInv, "0000-01-01", prevEnd);
        long priorPaid = 0;
        List<Object> periodPayments = new ArrayList<>();
        long paidInPeriod = 0;
        // Payments split by date: those before fromISO reduce the opening balance, those within
        // the range are listed and subtracted, and later ones are left out.
        for (Map<String, Object> p : live("doctorPayments")) {
            if (!practitionerId.equals(str(p.get("practitionerId")))) continue;
            if (str(p.get("dateISO")).compareTo(fromISO) < 0) priorPaid += lng(p.get("amountPaisa"));
            else if (str(p.get("dateISO")).compareTo(toISO) <= 0) { periodPayments.add(p); paidInPeriod += lng(p.get("amountPaisa")); }
        }
        // Prior share 8000 with prior payments 5000 opens at 3000; a period share of 4000 and
        // period payments of 2000 then close at 5000.
        long opening = lng(priorShare.get("doctorSharePaisa")) - priorPaid;
        Map<String, Object> share = shareForCohort(practitionerId, cohortInvoices(practitionerId, fromISO, toISO), fromISO, toISO);
        long closing = opening + lng(share.get("doctorSharePaisa")) - paidInPeriod;
        // The statement starts as a copy of the period figures and adds the balances and payment
        // list on top.
        Map<String, Object> st = new LinkedHashMap<>(share);
        st.put("practitionerId", practitionerId); st.put("fromISO", fromISO); st.put("toISO", toISO);
        st.put("previousBalancePaisa", opening); st.put("paidPaisa", paidInPeriod);
        st.put("payments", periodPayments); st.put("closingPayablePaisa", closing);
        return st;
    }

    // ── Dashboard ─────────────────────────────────────────────────────
    public Map<String, Object> dashboard(String dateISO) {
        // The day defaults to today, and the month is its first seven characters, year and month.
        String d = dateISO != null ? dateISO : todayISO();
        String month = d.length() >= 7 ? d.substring(0, 7) : d;
        long today = 0, mtd = 0, refToday = 0, refMtd = 0;
        List<Map<String, Object>> posted = new ArrayList<>();
        // Only posted receipts count, so reversed receipts drop out of every collection figure.
        for (Map<String, Object> r : live("receipts")) if ("posted".equals(str(r.get("status")))) posted.add(r);
        for (Map<String, Object> r : posted) {
            // Receipts and refunds are bucketed by the date part of createdAt, not by any business
            // date.
            String when = str(r.get("createdAt")).length() >= 10 ? str(r.get("createdAt")).substring(0, 10) : "";
            if (when.equals(d)) today += lng(r.get("amountPaisa"));
            if (when.length() >= 7 && when.substring(0, 7).equals(month)) mtd += lng(r.get("amountPaisa"));
        }
        for (Map<String, Object> r : live("refunds")) {
            String when = str(r.get("createdAt")).length() >= 10 ? str(r.get("createdAt")).substring(0, 10) : "";
            if (when.equals(d)) refToday += lng(r.get("amountPaisa"));
            if (when.length() >= 7 && when.substring(0, 7).equals(month)) refMtd += lng(r.get("amountPaisa"));
        }
        List<Map<String, Object>> encToday = new ArrayList<>();
        for (Map<String, Object> e : live("encounters")) if (d.equals(str(e.get("dateISO")))) encToday.add(e);
        List<Object> doctorWise = new ArrayList<>();
        // Per practitioner: today's encounters and the finalized ones among them, plus posted
        // receipts created today on any of that practitioner's invoices.
        for (Map<String, Object> doc : live("practitioners")) {
            long visits = 0, finalized = 0, coll = 0;
            for (Map<String, Object> e : encToday) if (str(doc.get("id")).equals(str(e.get("practitionerId")))) { visits++; if ("finalized".equals(str(e.get("status")))) finalized++; }
            List<String> invIds = new ArrayList<>();
            for (Map<String, Object> inv : live("invoices")) if (str(doc.get("id")).equals(str(inv.get("practitionerId")))) invIds.add(str(inv.get("id")));
            for (Map<String, Object> r : posted) if (invIds.contains(str(r.get("invoiceId"))) && (str(r.get("createdAt")).length() >= 10 && str(r.get("createdAt")).substring(0, 10).equals(d))) coll += lng(r.get("amountPaisa"));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("practitionerId", doc.get("id")); row.put("name", doc.get("name"));
            row.put("visits", visits); row.put("finalized", finalized); row.put("collectedPaisa", coll);
            doctorWise.add(row);
        }
        long newPatients = 0, waiting = 0, fin = 0;
        // New patients are counted by the date part of createdAt.
        for (Map<String, Object> p : live("patients")) if (str(p.get("createdAt")).length() >= 10 && str(p.get("createdAt")).substring(0, 10).equals(d)) newPatients++;
        for (Map<String, Object> t : live("queueTokens")) if (d.equals(str(t.get("dateISO"))) && "waiting".equals(str(t.get("status")))) waiting++;
        for (Map<String, Object> e : encToday) if ("finalized".equals(str(e.get("status")))) fin++;
        Map<String, Object> out = new LinkedHashMap<>();
        // Collections are shown net of refunds: 10000 received and 1500 refunded today shows 8500.
        out.put("dateISO", d); out.put("collectionsTodayPaisa", today - refToday);
        out.put("collectionsMTDPaisa", mtd - refMtd); out.put("patientsTotal", (long) live("patients").size());
        out.put("patientsToday", newPatients); out.put("encountersToday", (long) encToday.size());
        out.put("encountersFinalizedToday", fin); out.put("queueWaiting", waiting);
        out.put("doctorWise", doctorWise);
        // Lab, ward, OT and pharmacy figures
        long labPending = 0, labPendingVerify = 0;
        // Lab orders that are neither completed nor cancelled count as pending, and results still
        // in entered status await verification.
        for (Map<String, Object> lo : live("labOrders")) { String s = str(lo.get("status")); if (!"completed".equals(s) && !"cancelled".equals(s)) labPending++; }
        for (Map<String, Object> lr : live("labResults")) if ("entered".equals(str(lr.get("status")))) labPendingVerify++;
        long admToday = 0, disToday = 0, adCurrent = 0, otToday = 0, bedsOcc = 0, bedsTotal = (long) live("beds").size();
        for (Map<String, Object> a : live("admissions")) {
            if ("admitted".equals(str(a.get("status")))) adCurrent++;
            if (d.equals(str(a.get("admitDateISO")))) admToday++;
            // A discharge counts for the day by the date part of dischargeAt.
            if ("discharged".equals(str(a.get("status"))) && str(a.get("dischargeAt")).length() >= 10 && str(a.get("dischargeAt")).substring(0, 10).equals(d)) disToday++;
        }
        // Theatre cases scheduled for the day count unless cancelled.
        for (Map<String, Object> ot : live("otCases")) if (d.equals(str(ot.get("scheduledDateISO"))) && !"cancelled".equals(str(ot.get("status")))) otToday++;
        for (Map<String, Object> bd : live("beds")) if ("occupied".equals(str(bd.get("status")))) bedsOcc++;
        long stockValue = 0;
        // Stock value prices each batch's positive quantity at its unit cost; negative batches add
        // nothing.
        for (Map<String, Object> sb : stockBatches(null)) stockValue += Math.max(0, lng(sb.get("qty"))) * lng(sb.get("unitCostPaisa"));
        long dispToday = 0;
        // Only hospital dispenses count, so external purchase records are left out.
        for (Map<String, Object> dp : live("dispenses")) if ("hospital".equals(str(dp.get("kind"))) && d.equals(str(dp.get("dateISO")))) dispToday++;
        out.put("labPending", labPending); out.put("labResultsPendingVerify", labPendingVerify);
        out.put("admissionsCurrent", adCurrent); out.put("admissionsToday", admToday);
        out.put("dischargesToday", disToday); out.put("otToday", otToday);
        out.put("bedsOccupied", bedsOcc); out.put("bedsTotal", bedsTotal);
        out.put("pharmacyStockValuePaisa", stockValue); out.put("dispensesToday", dispToday);
        return out;
    }


    // ═════════════════════════════ results ══════════════════════════════════


    // ═════════════════════════ reconciliation report ═══════════════════════

    /** Cross-checks invoices, deposits, stock, lab billing and the audit chain against the ledger. */
    public Map<String, Object> reconcile() {
        // Each check compares a figure rebuilt from the records with the matching account in the
        // trial balance.
        Map<String, Object> trial = trialBalance();

        // The income basis is the gross of finalized invoices, since finalizeInvoice credits 4000
        // with exactly that amount.
        long invoicedGross = 0L;
        for (Map<String, Object> inv : live("invoices")) {
            String status = str(inv.get("status"));
            if (!"draft".equals(status) && !"void".equals(status)) {
                invoicedGross += lng(inv.get("grossPaisa"));
            }
        }

        Map<String, Map<String, Object>> rowsByCode = new HashMap<>();
        for (Map<String, Object> row : listMaps(trial.get("rows"))) {
            rowsByCode.put(str(row.get("accountCode")), row);
        }
        // A missing row means the account was never posted and counts as 0 in the checks below.
        Map<String, Object> incomeRow = rowsByCode.get("4000");
        Map<String, Object> discountRow = rowsByCode.get("4900");
        Map<String, Object> refundRow = rowsByCode.get("4950");
        Map<String, Object> payoutRow = rowsByCode.get("5000");

        // Discounts are summed over every live invoice; drafts carry 0, since discounts need a
        // finalized invoice.
        long discounts = 0L;
        for (Map<String, Object> inv : live("invoices")) {
            discounts += lng(inv.get("discountPaisa"));
        }
        long refunds = 0L;
        for (Map<String, Object> refund : live("refunds")) {
            refunds += lng(refund.get("amountPaisa"));
        }
        long payouts = 0L;
        for (Map<String, Object> payment : live("doctorPayments")) {
            payouts += lng(payment.get("amountPaisa"));
        }
        long depositJournalDebits = 0L;
        // Adds every debit line of each admissionDeposit journal entry; each such entry has one
        // debit line equal to the deposit amount.
        for (Map<String, Object> entry : live("journalEntries")) {
            if ("admissionDeposit".equals(str(entry.get("sourceType")))) {
                for (Map<String, Object> line : listMaps(entry.get("lines"))) {
                    depositJournalDebits += lng(line.get("debitPaisa"));
                }
            }
        }

        // overApplied marks any single deposit drawn beyond its own amount.
        boolean overApplied = false;
        long depositsTotal = 0L;
        long depositsApplied = 0L;
        for (Map<String, Object> deposit : live("admissionDeposits")) {
            depositsTotal += lng(deposit.get("amountPaisa"));
            depositsApplied += lng(deposit.get("appliedPaisa"));
            if (lng(deposit.get("appliedPaisa")) > lng(deposit.get("amountPaisa"))) {
                overApplied = true;
            }
        }
        long invoiceDepositsApplied = 0L;
        for (Map<String, Object> inv : live("invoices")) {
            invoiceDepositsApplied += lng(inv.get("depositAppliedPaisa"));
        }

        // A batch whose movements net below zero fails the stock check.
        boolean stockNonNegative = true;
        for (Map<String, Object> batch : stockBatches(null)) {
            if (lng(batch.get("qty")) < 0L) {
                stockNonNegative = false;
            }
        }

        // Every billed lab order must exist on its invoice for exactly its order total.
        boolean labBillingConsistent = true;
        // Orders without billedInvoiceId are skipped, and the first inconsistent order ends the
        // scan.
        for (Map<String, Object> order : live("labOrders")) {
            if (order.get("billedInvoiceId") == null) {
                continue;
            }
            Map<String, Object> inv = findLive("invoices", str(order.get("billedInvoiceId")));
            if (inv == null) {
                labBillingConsistent = false;
                break;
            }
            long billed = 0L;
            for (Map<String, Object> line : listMaps(inv.get("lines"))) {
                if (str(order.get("id")).equals(str(line.get("orderId")))) {
                    billed += lng(line.get("amountPaisa"));
                }
            }
            // The invoice lines tagged with this order's id must add up to labOrderTotal: lines of
            // 800 and 1200 match an order total of 2000.
            if (billed != labOrderTotal(order)) {
                labBillingConsistent = false;
                break;
            }
        }

        Map<String, Object> checks = new LinkedHashMap<>();
        checks.put("trialBalanceBalanced", lng(trial.get("debitPaisa")) == lng(trial.get("creditPaisa")));
        // Income is credits minus debits on 4000, while the contra accounts 4900 and 4950 and the
        // expense account 5000 use debits minus credits.
        checks.put("incomeMatchesInvoices",
                (incomeRow == null ? 0L : lng(incomeRow.get("creditPaisa")) - lng(incomeRow.get("debitPaisa")))
                        == invoicedGross);
        checks.put("discountsMatchJournal",
                (discountRow == null ? 0L : lng(discountRow.get("debitPaisa")) - lng(discountRow.get("creditPaisa")))
                        == discounts);
        checks.put("refundsMatchJournal",
                (refundRow == null ? 0L : lng(refundRow.get("debitPaisa")) - lng(refundRow.get("creditPaisa")))
                        == refunds);
        long payoutBalance = payoutRow == null ? 0L
                : lng(payoutRow.get("debitPaisa")) - lng(payoutRow.get("creditPaisa"));
        checks.put("payoutsMatchJournal", payoutBalance == payouts);
        checks.put("depositsMatchJournal", depositJournalDebits == depositsTotal);
        // Deposit amounts applied on invoices must equal the applied totals stored on the deposits
        // themselves.
        checks.put("depositsAppliedConsistent", !overApplied && depositsApplied == invoiceDepositsApplied);
        checks.put("pharmacyStockNonNegative", stockNonNegative);
        checks.put("labBillingConsistent", labBillingConsistent);
        checks.put("auditChainValid", truthy(verifyChain().get("ok")));

        // ok is true only when every check is true.
        boolean allOk = true;
        for (Object value : checks.values()) {
            if (!truthy(value)) {
                allOk = false;
            }
        }
        return draft("ok", allOk, "checks", checks, "trialBalance", trial);
    }

    // ═════════════════════════ number-sequence gaps ════════════════════════

    /** Sorts the numbers and reports each place where the next one is not the previous plus one. */
    private static List<String> gapCheck(List<Long> numbers, String label) {
        // Sorts the caller's list in place. [1, 2, 4, 7] yields "X after 2" and "X after 4", and a
        // repeated number is also reported, since 3 following 3 is not 3 plus 1.
        Collections.sort(numbers);
        List<String> gaps = new ArrayList<>();
        for (int i = 1; i < numbers.size(); i++) {
            // Compares primitive values, because == on boxed Long values would compare object
            // identity outside the small cached range.
            if (numbers.get(i).longValue() != numbers.get(i - 1).longValue() + 1L) {
                gaps.add(label + " after " + String.valueOf(numbers.get(i - 1)));
            }
        }
        return gaps;
    }

    /** Numeric part after the first '-', or 0 when absent or not a number. */
    private static long numPart(Object value) {
        // Takes everything after the first dash, so "HINV-00012" gives 12 and "MRN-000042" gives
        // 42; a value with a second dash does not parse and gives 0.
        String s = str(value);
        int dash = s.indexOf('-');
        if (dash < 0) {
            return 0L;
        }
        try {
            return Long.parseLong(s.substring(dash + 1));
        } catch (Exception e) {
            return 0L;
        }
    }

    public Map<String, Object> sequenceGaps() {
        // Each series is rebuilt from live records only, so a soft-deleted record leaves a gap in
        // its series.
        List<Long> mrns = new ArrayList<>();
        List<Long> encounterNos = new ArrayList<>();
        List<Long> invoiceNos = new ArrayList<>();
        List<Long> receiptNos = new ArrayList<>();
        for (Map<String, Object> rec : live("patients")) {
            mrns.add(numPart(rec.get("mrn")));
        }
        for (Map<String, Object> rec : live("encounters")) {
            encounterNos.add(numPart(rec.get("encounterNo")));
        }
        for (Map<String, Object> rec : live("invoices")) {
            // Draft invoices have no number yet and are skipped.
            if (rec.get("invoiceNo") != null) {
                invoiceNos.add(numPart(rec.get("invoiceNo")));
            }
        }
        for (Map<String, Object> rec : live("receipts")) {
            receiptNos.add(numPart(rec.get("receiptNo")));
        }
        List<String> mrnGaps = gapCheck(mrns, "MRN");
        List<String> encounterGaps = gapCheck(encounterNos, "ENC");
        List<String> invoiceGaps = gapCheck(invoiceNos, "HINV");
        List<String> receiptGaps = gapCheck(receiptNos, "HRC");

        List<Long> orderNos = new ArrayList<>();
        List<Long> specimenNos = new ArrayList<>();
        List<Long> admissionNos = new ArrayList<>();
        List<Long> caseNos = new ArrayList<>();
        for (Map<String, Object> rec : live("labOrders")) {
            orderNos.add(numPart(rec.get("orderNo")));
        }
        for (Map<String, Object> rec : live("specimens")) {
            specimenNos.add(numPart(rec.get("specimenNo")));
        }
        for (Map<String, Object> rec : live("admissions")) {
            admissionNos.add(numPart(rec.get("admissionNo")));
        }
        for (Map<String, Object> rec : live("otCases")) {
            caseNos.add(numPart(rec.get("caseNo")));
        }
        List<String> labGaps = gapCheck(orderNos, "LAB");
        List<String> specimenGaps = gapCheck(specimenNos, "SPC");
        List<String> admissionGaps = gapCheck(admissionNos, "ADM");
        List<String> otGaps = gapCheck(caseNos, "OT");

        // The total is the count of gap reports across all eight series.
        long totalGaps = mrnGaps.size() + encounterGaps.size() + invoiceGaps.size() + receiptGaps.size()
                + labGaps.size() + specimenGaps.size() + admissionGaps.size() + otGaps.size();
        return draft("mrn", mrnGaps,
                "encounters", encounterGaps,
                "invoices", invoiceGaps,
                "receipts", receiptGaps,
                "labOrders", labGaps,
                "specimens", specimenGaps,
                "admissions", admissionGaps,
                "otCases", otGaps,
                "totalGaps", totalGaps);
    }

    // ═════════════════════════ role capabilities ═══════════════════════════

    public boolean canLabOrder() {
        // Reception may order tests but cannot process or verify them.
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "reception".equals(role) || "doctor".equals(role);
    }

    /**
     * Processing and verifying share owner, admin and doctor; verifyLabResult adds the rule that
     * the verifier differs from the person who entered the result.
     */
    public boolean canLabProcess() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "doctor".equals(role);
    }

    public boolean canLabVerify() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "doctor".equals(role);
    }

    /**
     * Pharmacy catalogue, purchases and stock adjustments are limited to owner and admin.
     */
    public boolean canPharmacyConfig() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role);
    }

    /**
     * Cashier may dispense alongside owner, admin and doctor.
     */
    public boolean canDispense() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "cashier".equals(role) || "doctor".equals(role);
    }

    /**
     * Only owner and doctor, and the prescription methods also tie a doctor to the linked
     * practitioner.
     */
    public boolean canPrescribe() {
        String role = role();
        return "owner".equals(role) || "doctor".equals(role);
    }

    /**
     * Admission and discharge go to owner, admin and reception.
     */
    public boolean canAdmit() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "reception".equals(role);
    }

    /**
     * Ward care adds doctor to the admission roles, for notes, rounds, transfers and bed status.
     */
    public boolean canWardCare() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "reception".equals(role) || "doctor".equals(role);
    }

    public boolean canOT() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "doctor".equals(role);
    }

    // ═════════════════════════ helpers ═════════════════════════════════════

    /** Increments the named serial counter and persists it. */
    private long nextCounter(String key) {
        // Same take-then-persist pattern as the inline counter code: with the counter at 9 this
        // returns 10, and 10 is stored before the caller uses it.
        long next = lng(countersF.get(key)) + 1L;
        countersF.put(key, next);
        persistMeta();
        return next;
    }

    /** Double for a non-empty value, null otherwise. */
    private static Object dblOrNull(Object value) {
        // Null and the empty string both become null, so a blank limit from a form clears it
        // instead of becoming 0.
        if (value != null && !"".equals(str(value))) {
            return dbl(value);
        }
        return null;
    }

    private static Double dblVal(Object value) {
        // Only null maps to null; every other value goes through dbl.
        return value == null ? null : Double.valueOf(dbl(value));
    }

    // ═════════════════════════ department invoices ═════════════════════════

    /** Opens an empty draft invoice for a lab / pharmacy / admission / OT source. */
    public Result createDeptInvoice(Map<String, Object> input, String userId) {
        ensure();
        // Department invoices need billing rights like any other invoice.
        if (!canBill()) {
            return Result.err("forbidden");
        }
        Map<String, Object> patient = findLive("patients", str(input.get("patientId")));
        if (patient == null) {
            return Result.err("patient_not_found");
        }
        String sourceKind = str(input.get("sourceKind"));
        // sourceKind must be lab, pharmacy, admission or ot; anything else returns invalid_line.
        if (!"lab".equals(sourceKind) && !"pharmacy".equals(sourceKind) && !"admission".equals(sourceKind)
                && !"ot".equals(sourceKind)) {
            return Result.err("invalid_line");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("invoiceNo", null);
        fields.put("patientId", patient.get("id"));
        // Department invoices have no encounter, so createInvoice's one-per-encounter rule and
        // cohortInvoices never see them.
        fields.put("encounterId", null);
        fields.put("practitionerId", input.get("practitionerId"));
        fields.put("sourceKind", sourceKind);
        fields.put("sourceId", input.get("sourceId"));
        fields.put("dateISO", input.get("dateISO") != null ? str(input.get("dateISO")) : todayISO());
        fields.put("lines", new ArrayList<>());
        fields.put("grossPaisa", 0L);
        fields.put("discountPaisa", 0L);
        fields.put("discountApprovalId", null);
        fields.put("netPaisa", 0L);
        fields.put("paidPaisa", 0L);
        fields.put("refundedPaisa", 0L);
        // depositAppliedPaisa is set only on department invoices; discharge fills it and reconcile
        // sums it.
        fields.put("depositAppliedPaisa", 0L);
        fields.put("status", "draft");
        fields.put("journalId", null);
        fields.put("createdBy", userId == null ? "" : userId);
        // Starts with no lines and draft status; callers add priced lines, save and then finalize.
        Map<String, Object> invoice = mkRec("hinv", fields);
        refreshInvoice(invoice);
        addRec("invoices", invoice);
        audit(userId, "invoice_create_" + sourceKind, "invoices", str(invoice.get("id")),
                "\u0627\u0646\u0648\u0627\u0626\u0633 \u0645\u0633\u0648\u062f\u06c1 (" + sourceKind + ") \u2014 "
                + str(patient.get("mrn")), invoice);
        return Result.of(invoice);
    }

    /** Appends a line to the invoice (on a fresh list copy) and recomputes its totals. */
    private void addPricedLine(Map<String, Object> invoice, Map<String, Object> line) {
        // Nothing is saved here; callers save the invoice after their last line.
        List<Object> lines = new ArrayList<>(listOf(invoice.get("lines")));
        lines.add(line);
        invoice.put("lines", lines);
        refreshInvoice(invoice);
    }

    private static Map<String, Object> pricedLine(String kind, Object refId, String extraKey, Object extraValue,
            String label, long qty, long ratePaisa, long amountPaisa) {
        // Line shape shared by department billing; extraKey adds one back-reference, such as
        // orderId or dispenseId, that later lookups match on.
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("kind", kind);
        line.put("refId", refId);
        if (extraKey != null) {
            line.put(extraKey, extraValue);
        }
        line.put("label", label);
        line.put("qty", qty);
        line.put("ratePaisa", ratePaisa);
        line.put("amountPaisa", amountPaisa);
        return line;
    }

    // ═════════════════════════ lab test catalogue ══════════════════════════

    public Result addLabTest(Map<String, Object> input, String userId) {
        ensure();
        // Test catalogue edits use the money-configuration roles, owner and admin.
        if (!canConfigMoney()) {
            return Result.err("forbidden");
        }
        if (str(input.get("name")).trim().isEmpty()) {
            return Result.err("name_required");
        }
        // Kind is radiology only on an exact match; every other value means lab.
        String kind = "radiology".equals(str(input.get("kind"))) ? "radiology" : "lab";
        long price = lng(input.get("pricePaisa"));
        if (price < 0L) {
            return Result.err("invalid_price");
        }
        // Panels are allowed only for lab tests, so radiology input with isPanel set is stored as
        // a plain test.
        boolean isPanel = truthy(input.get("isPanel")) && "lab".equals(kind);
        List<Object> constituentIds = new ArrayList<>();
        if (isPanel) {
            // Constituents must be existing, non-panel tests.
            for (Object id : listOf(input.get("constituentIds"))) {
                // Each constituent must be a live test that is not itself a panel, so panels
                // cannot nest; one bad id refuses the whole test.
                Map<String, Object> constituent = findLive("labTests", str(id));
                if (constituent == null || truthy(constituent.get("isPanel"))) {
                    return Result.err("panel_constituent_missing");
                }
                constituentIds.add(constituent.get("id"));
            }
            // A panel with no constituents is refused.
            if (constituentIds.isEmpty()) {
                return Result.err("panel_constituent_missing");
            }
        }
        String category = str(input.get("category"));
        boolean knownCategory = false;
        for (String c : LAB_CATEGORIES) {
            if (c.equals(category)) {
                knownCategory = true;
            }
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("code", str(input.get("code")));
        fields.put("loinc", str(input.get("loinc")));
        fields.put("name", str(input.get("name")).trim());
        fields.put("nameUr", str(input.get("nameUr")));
        // Unknown categories fall back to Radiology for radiology tests and Other for lab tests.
        if (!knownCategory) {
            category = "radiology".equals(kind) ? "Radiology" : "Other";
        }
        fields.put("category", category);
        fields.put("kind", kind);
        // Radiology tests have no specimen.
        fields.put("specimen", "radiology".equals(kind) ? "" : str(input.get("specimen")));
        fields.put("container", str(input.get("container")));
        fields.put("method", str(input.get("method")));
        fields.put("instrument", str(input.get("instrument")));
        fields.put("unit", str(input.get("unit")));
        // Reference and critical limits become doubles or null; enterLabResult snapshots them when
        // a result is entered.
        fields.put("refLow", dblOrNull(input.get("refLow")));
        fields.put("refHigh", dblOrNull(input.get("refHigh")));
        fields.put("refText", str(input.get("refText")));
        fields.put("criticalLow", dblOrNull(input.get("criticalLow")));
        fields.put("criticalHigh", dblOrNull(input.get("criticalHigh")));
        fields.put("pricePaisa", price);
        fields.put("costPaisa", Math.max(0L, lng(input.get("costPaisa"))));
        fields.put("tatHours", Math.max(0L, lng(input.get("tatHours"))));
        fields.put("isPanel", isPanel);
        fields.put("constituentIds", constituentIds);
        fields.put("outsourceLab", str(input.get("outsourceLab")));
        fields.put("active", Boolean.TRUE);
        // rangeVersion starts at 1 and rises with each range-relevant edit; results record the
        // version they were flagged against.
        fields.put("rangeVersion", 1L);
        Map<String, Object> test = mkRec("hlab", fields);
        addRec("labTests", test);
        audit(userId, "labtest_add", "labTests", str(test.get("id")),
                "\u0679\u06cc\u0633\u0679 " + str(test.get("name")) + " " + fmtFull(price), test);
        return Result.of(test);
    }

    /** Edits a lab test in place; any change to range-relevant fields bumps rangeVersion. */
    public Result updateLabTest(String testId, Map<String, Object> input, String userId) {
        ensure();
        if (!canConfigMoney()) {
            return Result.err("forbidden");
        }
        Map<String, Object> test = findLive("labTests", testId);
        if (test == null) {
            return Result.err("test_not_found");
        }
        // The price is validated up front, while cost and turnaround clamp to zero further down.
        if (input.get("pricePaisa") != null && lng(input.get("pricePaisa")) < 0L) {
            return Result.err("invalid_price");
        }
        String[] rangeKeys = {"unit", "refLow", "refHigh", "refText", "criticalLow", "criticalHigh", "method",
                "instrument"};
        boolean rangeChanged = false;
        // Change is judged on the string forms of the old and new values: input 10 against a
        // stored 10.0 compares "10" with "10.0" and bumps the version.
        for (String key : rangeKeys) {
            if (input.get(key) != null && !String.valueOf(input.get(key)).equals(String.valueOf(test.get(key)))) {
                rangeChanged = true;
            }
        }
        String[] textKeys = {"code", "loinc", "name", "nameUr", "specimen", "container", "method", "instrument",
                "unit", "refText", "outsourceLab"};
        // Text keys are overwritten with their string form whenever present; kind, category and
        // isPanel cannot be edited here.
        for (String key : textKeys) {
            if (input.get(key) != null) {
                test.put(key, str(input.get(key)));
            }
        }
        String[] numberKeys = {"refLow", "refHigh", "criticalLow", "criticalHigh"};
        for (String key : numberKeys) {
            if (input.get(key) != null) {
                // A present but empty limit clears to null through dblOrNull.
                test.put(key, dblOrNull(input.get(key)));
            }
        }
        if (input.get("pricePaisa") != null) {
            test.put("pricePaisa", lng(input.get("pricePaisa")));
        }
        if (input.get("costPaisa") != null) {
            test.put("costPaisa", Math.max(0L, lng(input.get("costPaisa"))));
        }
        if (input.get("tatHours") != null) {
            test.put("tatHours", Math.max(0L, lng(input.get("tatHours"))));
        }
        if (input.get("active") != null) {
            test.put("active", truthy(input.get("active")));
        }
        if (rangeChanged) {
            // A test with no rangeVersion counts as version 1, so its first range change makes it
            // 2.
            Object currentVersion = test.get("rangeVersion");
            test.put("rangeVersion", lng(currentVersion == null ? Integer.valueOf(1) : currentVersion) + 1L);
        }
        touchSave("labTests", test);
        audit(userId, "labtest_update", "labTests", str(test.get("id")),
                "\u0679\u06cc\u0633\u0679 \u062a\u0631\u0645\u06cc\u0645 " + str(test.get("name"))
                + " (\u0631\u06cc\u0646\u062c v" + lng(test.get("rangeVersion")) + ")", test);
        return Result.of(test);
    }

    // ═════════════════════════ lab orders ══════════════════════════════════

    /** Sum of the prices of all non-cancelled lines. */
    public static long labOrderTotal(Map<String, Object> order) {
        // Cancelled lines are left out: lines of 800, 1200 and a cancelled 500 total 2000.
        long total = 0L;
        for (Map<String, Object> line : listMaps(order.get("lines"))) {
            if (!"cancelled".equals(str(line.get("status")))) {
                total += lng(line.get("pricePaisa"));
            }
        }
        return total;
    }

    /** Derives the order status from its active lines (cancelled orders keep their status). */
    private void refreshLabOrder(Map<String, Object> order) {
        // Only active lines, meaning those not cancelled, decide the status.
        List<Map<String, Object>> activeLines = new ArrayList<>();
        for (Map<String, Object> line : listMaps(order.get("lines"))) {
            if (!"cancelled".equals(str(line.get("status")))) {
                activeLines.add(line);
            }
        }
        // A cancelled order keeps its status. Otherwise, all active lines released gives
        // completed, any line collected or further along gives in_progress, and anything else
        // gives ordered: [released, released] is completed, [released, ordered] is in_progress,
        // and a rejected line counts as not started.
        if (!"cancelled".equals(str(order.get("status")))) {
            boolean allReleased = !activeLines.isEmpty();
            for (Map<String, Object> line : activeLines) {
                if (!"released".equals(str(line.get("status")))) {
                    allReleased = false;
                }
            }
            boolean anyStarted = false;
            for (Map<String, Object> line : activeLines) {
                String status = str(line.get("status"));
                if ("collected".equals(status) || "received".equals(status) || "in_process".equals(status)
                        || "result_entered".equals(status) || "verified".equals(status)
                        || "released".equals(status)) {
                    anyStarted = true;
                }
            }
            if (!activeLines.isEmpty() && allReleased) {
                order.put("status", "completed");
            } else if (anyStarted) {
                order.put("status", "in_progress");
            } else {
                order.put("status", "ordered");
            }
        }
        // Only updatedAt changes; the caller saves.
        touch(order);
    }

    private void refreshLabOrderSave(Map<String, Object> order) {
        refreshLabOrder(order);
        save("labOrders", order);
    }

    /** The order line for the given test id, or null. */
    private static Map<String, Object> labLineOf(Map<String, Object> order, String testId) {
        // Lines are matched by testId, so callers pass a test id as the line id, and an order
        // holding the same test twice resolves to its first line.
        for (Map<String, Object> line : listMaps(order.get("lines"))) {
            if (testId.equals(str(line.get("testId")))) {
                return line;
            }
        }
        return null;
    }


    // ════════════════ ORDERING ══════════════════════════════════════════════

    /** Order N tests for a patient in one visit. Empty test list → reject. */
    @SuppressWarnings("unchecked")
    public Result createLabOrder(Map<String, Object> input, String actor) {
        ensure();
        // Ordering rights cover owner, admin, reception and doctor.
        if (!canLabOrder()) return Result.err("forbidden");
        Map<String, Object> patient = findLive("patients", str(input.get("patientId")));
        if (patient == null) return Result.err("patient_not_found");
        Map<String, Object> pract = findLive("practitioners", str(input.get("practitionerId")));
        if (pract == null) return Result.err("practitioner_not_found");
        Map<String, Object> encounter = null;
        // An encounter id is optional, but a non-empty one must resolve to a live encounter.
        if (input.get("encounterId") != null && !str(input.get("encounterId")).isEmpty()) {
            encounter = findLive("encounters", str(input.get("encounterId")));
            if (encounter == null) return Result.err("encounter_not_found");
        }
        // HARD BLOCK: empty test list never creates an order.
        List<Object> testIds = listOf(input.get("testIds"));
        if (testIds.isEmpty()) return Result.err("invalid_line");
        List<Map<String, Object>> lines = new ArrayList<>();
        // Every test id must be live and active; one bad id refuses the whole order before the
        // counter moves.
        for (Object tid : testIds) {
            Map<String, Object> t = findLive("labTests", str(tid));
            if (t == null) return Result.err("test_not_found");
            if (!truthy(t.get("active"))) return Result.err("test_inactive");
            Map<String, Object> line = new LinkedHashMap<>();
            // Each line copies name, kind, panel makeup and price from the catalogue now, so later
            // catalogue edits do not reprice the order.
            line.put("testId", t.get("id"));
            line.put("code", str(t.get("code")));
            line.put("name", t.get("name"));
            line.put("kind", t.get("kind"));
            line.put("isPanel", truthy(t.get("isPanel")));
            line.put("constituentIds", new ArrayList<>(listOf(t.get("constituentIds"))));
            line.put("pricePaisa", lng(t.get("pricePaisa")));
            line.put("status", "ordered");
            line.put("specimenId", null);
            line.put("resultId", null);
            // OUTSOURCE seam: snapshot the external vendor at ordering.
            line.put("outsourced", !str(t.get("outsourceLab")).isEmpty());
            line.put("outsourceLab", str(t.get("outsourceLab")));
            line.put("externalRef", "");
            lines.add(line);
        }
        // Priority defaults to routine, and only routine, urgent and stat are accepted; this check
        // also runs before the counter moves.
        String priority = input.get("priority") != null ? str(input.get("priority")) : "routine";
        if (!"routine".equals(priority) && !"urgent".equals(priority) && !"stat".equals(priority))
            return Result.err("invalid_priority");

        // The order number is taken only after all validation has passed.
        long n = nextCounter("labOrderNo");
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderNo", "LAB-" + pad5(n));
        order.put("patientId", patient.get("id"));
        order.put("encounterId", encounter != null ? encounter.get("id") : null);
        order.put("admissionId", input.get("admissionId"));
        order.put("practitionerId", pract.get("id"));
        order.put("dateISO", input.get("dateISO") != null ? str(input.get("dateISO")) : todayISO());
        order.put("priority", priority);
        // Falls back to the encounter's diagnosis text when none is given.
        order.put("diagnosis", input.get("diagnosis") != null ? str(input.get("diagnosis"))
                : (encounter != null ? str(encounter.get("diagnosisText")) : ""));
        order.put("status", "ordered");
        order.put("lines", lines);
        // billedInvoiceId stays null until billLabOrder; while it is null, lines may still be
        // cancelled.
        order.put("billedInvoiceId", null);
        order.put("createdBy", actor != null ? actor : "");
        Map<String, Object> saved = mkRec("hlord", order);
        addRec("labOrders", saved);
        audit(actor, "lab_order_create", "labOrders", str(saved.get("id")),
                "لیب آرڈر " + str(saved.get("orderNo")) + " — " + str(patient.get("mrn")), saved);
        return Result.of(saved);
    }

    /** Cancel one line pre-billing, with reason. */
    @SuppressWarnings("unchecked")
    public Result cancelLabLine(String orderId, String lineId, String actor, String reason) {
        ensure();
        if (!canLabOrder()) return Result.err("forbidden");
        Map<String, Object> order = findLive("labOrders", orderId);
        if (order == null) return Result.err("order_not_found");
        // lineId is matched against the line's testId.
        Map<String, Object> line = labLineOf(order, lineId);
        if (line == null) return Result.err("line_not_found");
        // Once billed, lines cannot be cancelled, which keeps the invoice lines and labOrderTotal
        // equal for reconcile.
        if (order.get("billedInvoiceId") != null) return Result.err("already_billed");
        String st = str(line.get("status"));
        // Only ordered or collected lines can be cancelled; received or later lines cannot.
        if (!"ordered".equals(st) && !"collected".equals(st))
            return Result.err("invalid_status_transition");
        line.put("status", "cancelled");
        line.put("cancelReason", reason != null ? reason : "");
        // refreshLabOrder may move the order to completed if every remaining line is released.
        refreshLabOrderSave(order);
        audit(actor, "lab_line_cancel", "labOrders", str(order.get("id")),
                "ٹیسٹ منسوخ " + str(order.get("orderNo")) + " — " + str(line.get("name")), order);
        return Result.of(order);
    }

    // ════════════════ SPECIMEN ══════════════════════════════════════════════

    /** Collect a sample for one pathology line. SPC- barcode minted here
     *  from a sequential counter. */
    @SuppressWarnings("unchecked")
    public Result collectSpecimen(String orderId, String lineId, String actor, String type) {
        ensure();
        if (!canLabOrder()) return Result.err("forbidden");
        Map<String, Object> order = findLive("labOrders", orderId);
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, lineId);
        if (line == null) return Result.err("line_not_found");
        // Radiology lines take no specimen.
        if ("radiology".equals(str(line.get("kind")))) return Result.err("specimen_not_required");
        String st = str(line.get("status"));
        if (!"ordered".equals(st) && !"rejected".equals(st))   // recollect-after-reject allowed
            return Result.err("invalid_status_transition");
        // A new specimen number, also used as the barcode, is issued on every collection,
        // including collection again after a rejection.
        String spcNo = "SPC-" + pad5(nextCounter("specimenNo"));
        // History starts with the collected event, and specimenStep appends later events.
        List<Map<String, Object>> hist = new ArrayList<>();
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("at", nowIso()); ev.put("by", actor != null ? actor : "");
        ev.put("event", "collected");
        hist.add(ev);
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("specimenNo", spcNo);
        spec.put("barcode", spcNo);
        spec.put("orderId", order.get("id"));
        spec.put("testId", line.get("testId"));
        spec.put("patientId", order.get("patientId"));
        spec.put("type", type != null ? type : "");
        spec.put("status", "collected");
        spec.put("collectedBy", actor != null ? actor : "");
        spec.put("collectedAt", nowIso());
        spec.put("receivedBy", "");
        spec.put("receivedAt", null);
        spec.put("rejectionReason", "");
        spec.put("history", hist);
        Map<String, Object> saved = mkRec("hspc", spec);
        addRec("specimens", saved);
        // The line switches to the new specimen and to collected, so an older rejected specimen no
        // longer drives the line.
        line.put("specimenId", saved.get("id"));
        line.put("status", "collected");
        refreshLabOrderSave(order);
        audit(actor, "specimen_collect", "specimens", str(saved.get("id")),
                "نمونہ " + spcNo + " — " + str(order.get("orderNo")) + " " + str(line.get("name")), saved);
        return Result.of(saved).with("order", order);
    }

    /** receive | reject | start → in_process. Reject needs a REASON. */
    @SuppressWarnings("unchecked")
    public Result specimenStep(String specimenId, String step, String actor, String reason) {
        ensure();
        // Either ordering or processing rights are enough.
        if (!canLabOrder() && !canLabProcess()) return Result.err("forbidden");
        Map<String, Object> spec = findLive("specimens", specimenId);
        if (spec == null) return Result.err("specimen_not_found");
        Map<String, Object> order = findLive("labOrders", str(spec.get("orderId")));
        if (order == null) return Result.err("order_not_found");
        // The specimen's testId finds its order line.
        Map<String, Object> line = labLineOf(order, str(spec.get("testId")));
        if (line == null) return Result.err("line_not_found");
        // History is copied so each event is appended to a new list.
        List<Object> hist = new ArrayList<>(listOf(spec.get("history")));
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("at", nowIso()); ev.put("by", actor != null ? actor : "");
        // receive is allowed only from collected; the usual order is collect, receive, then start.
        if ("receive".equals(step)) {
            if (!"collected".equals(str(spec.get("status")))) return Result.err("invalid_status_transition");
            spec.put("status", "received");
            spec.put("receivedBy", actor != null ? actor : "");
            spec.put("receivedAt", nowIso());
            ev.put("event", "received"); hist.add(ev);
            // A re-collected sample only advances the line that owns it.
            if (str(spec.get("id")).equals(str(line.get("specimenId")))
                    && "collected".equals(str(line.get("status")))) line.put("status", "received");
        } else if ("reject".equals(step)) {
            // Rejection needs a reason and is allowed from collected or received; the line follows
            // only when this is the specimen it points to, after which collectSpecimen may collect
            // again.
            if (reason == null || reason.trim().isEmpty()) return Result.err("rejection_reason_required");
            String st = str(spec.get("status"));
            if (!"collected".equals(st) && !"received".equals(st))
                return Result.err("invalid_status_transition");
            spec.put("status", "rejected");
            spec.put("rejectionReason", reason.trim());
            ev.put("event", "rejected"); ev.put("reason", reason.trim()); hist.add(ev);
            if (str(spec.get("id")).equals(str(line.get("specimenId")))) line.put("status", "rejected");
        } else if ("start".equals(step)) {
            // start is allowed only from received.
            if (!"received".equals(str(spec.get("status")))) return Result.err("invalid_status_transition");
            spec.put("status", "in_process");
            ev.put("event", "in_process"); hist.add(ev);
            if (str(spec.get("id")).equals(str(line.get("specimenId")))
                    && "received".equals(str(line.get("status")))) line.put("status", "in_process");
        } else return Result.err("invalid_status");
        // The specimen is saved, then the order is refreshed so its status reflects the line.
        spec.put("history", hist);
        touchSave("specimens", spec);
        refreshLabOrderSave(order);
        audit(actor, "specimen_" + step, "specimens", str(spec.get("id")),
                "نمونہ " + str(spec.get("specimenNo")) + " — " + step, spec);
        return Result.of(spec).with("order", order);
    }

    // ════════════════ RESULT (single-value + panel) ═════════════════════════

    private static String flagFor(Double refLow, Double refHigh, Double critLow, Double critHigh,
                                  Double valNum) {
        // Critical limits are checked first and include the limit itself; reference limits are
        // strict. With refLow 4, refHigh 10 and critLow 2, a value of 2 is critical_low, 3 is low,
        // 4 is normal and 11 is high; with no reference limits a non-critical value gets no flag.
        if (valNum == null) return "";
        if (critLow != null && valNum <= critLow) return "critical_low";
        if (critHigh != null && valNum >= critHigh) return "critical_high";
        if (refLow != null && valNum < refLow) return "low";
        if (refHigh != null && valNum > refHigh) return "high";
        return (refLow != null || refHigh != null) ? "normal" : "";
    }

    /** Enter a result. Single (numeric or text) or panel (constituents[]).
     *  A line that already has a result is rejected. Units + ranges are
     *  STAMPED from the catalog snapshot, not re-read live — the report
     *  shows what was true at entry, even if the catalog is edited later. */
    @SuppressWarnings("unchecked")
    public Result enterLabResult(String orderId, String lineId, Map<String, Object> input, String actor) {
        ensure();
        if (!canLabProcess()) return Result.err("forbidden");
        Map<String, Object> order = findLive("labOrders", orderId);
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, lineId);
        if (line == null) return Result.err("line_not_found");
        String lst = str(line.get("status"));
        // Each line takes one result; entering again after entry, verification or release is
        // refused.
        if ("result_entered".equals(lst) || "verified".equals(lst) || "released".equals(lst))
            return Result.err("result_already_entered");
        // Radiology lines may not need a collected specimen state.
        boolean isRad = "radiology".equals(str(line.get("kind")));
        // Lab lines need a received or in_process specimen, while radiology lines accept results
        // straight from ordered or collected.
        if (!isRad && !"received".equals(lst) && !"in_process".equals(lst)) {
            return Result.err("invalid_status_transition");
        }
        if (isRad && !"ordered".equals(lst) && !"collected".equals(lst)) {
            return Result.err("invalid_status_transition");
        }
        // A deleted test leaves every snapshot field blank or null, with version 1.
        Map<String, Object> test = findLive("labTests", str(line.get("testId")));
        // unit + range SNAPSHOT
        Map<String, Object> refSnap = new LinkedHashMap<>();
        refSnap.put("unit", test != null ? str(test.get("unit")) : "");
        refSnap.put("refLow", test != null ? test.get("refLow") : null);
        refSnap.put("refHigh", test != null ? test.get("refHigh") : null);
        refSnap.put("refText", test != null ? str(test.get("refText")) : "");
        refSnap.put("criticalLow", test != null ? test.get("criticalLow") : null);
        refSnap.put("criticalHigh", test != null ? test.get("criticalHigh") : null);
        // rangeVersion ties the result to the catalogue limits in force at entry.
        refSnap.put("rangeVersion", test != null ? lng(test.get("rangeVersion") != null
                ? test.get("rangeVersion") : 1) : 1L);
        // INSTRUMENT seam: snapshot interface/method identity.
        refSnap.put("instrument", test != null ? str(test.get("instrument")) : "");
        refSnap.put("method", test != null ? str(test.get("method")) : "");

        boolean isPanel = truthy(line.get("isPanel"));
        List<Map<String, Object>> constituents = new ArrayList<>();
        String flag = "";
        if (isPanel) {
            // Panel input lists constituent results by testId; a constituent with no input keeps
            // blank text, a null value and an empty flag.
            List<Map<String, Object>> cIn = listMaps(input.get("constituents"));
            for (Object cid : listOf(line.get("constituentIds"))) {
                String ctid = str(cid);
                // Constituent ids come from the line's snapshot, but names, units and limits are
                // read from the catalogue now, and a deleted constituent refuses the entry.
                Map<String, Object> ct = findLive("labTests", ctid);
                if (ct == null) return Result.err("panel_constituent_missing");
                Map<String, Object> given = null;
                for (Map<String, Object> g : cIn) {
                    // If the input repeats a testId, its last occurrence wins.
                    if (ctid.equals(str(g.get("testId")))) given = g;
                }
                Double vnum = given != null ? dblVal(given.get("valueNum")) : null;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("testId", ctid);
                row.put("name", ct.get("name"));
                row.put("valueText", given != null ? str(given.get("valueText")) : "");
                row.put("valueNum", vnum);
                row.put("unit", ct.get("unit"));
                row.put("refLow", ct.get("refLow"));
                row.put("refHigh", ct.get("refHigh"));
                row.put("refText", ct.get("refText"));
                row.put("flag", flagFor(dblVal(ct.get("refLow")), dblVal(ct.get("refHigh")),
                        dblVal(ct.get("criticalLow")), dblVal(ct.get("criticalHigh")), vnum));
                constituents.add(row);
            }
            // Aggregate flag: the WORST constituent wins.
            boolean anyCrit = false, anyAbn = false;
            for (Object c : constituents) {
                String f = str(mapOf(c).get("flag"));
                if ("critical_low".equals(f) || "critical_high".equals(f)) anyCrit = true;
                if ("high".equals(f) || "low".equals(f)) anyAbn = true;
            }
            // Any critical constituent makes the panel critical; failing that, any high or low
            // makes it abnormal; failing that it is normal, and an empty constituent list gives no
            // flag.
            flag = anyCrit ? "critical" : (anyAbn ? "abnormal" : (!constituents.isEmpty() ? "normal" : ""));
        }
        // For panels the top-level value is still stored but plays no part in the flag.
        Double valNum = dblVal(input.get("valueNum"));
        if (!isPanel) {
            flag = flagFor(dblVal(refSnap.get("refLow")), dblVal(refSnap.get("refHigh")),
                    dblVal(refSnap.get("criticalLow")), dblVal(refSnap.get("criticalHigh")), valNum);
        }

        Map<String, Object> res = new LinkedHashMap<>();
        res.put("orderId", order.get("id"));
        res.put("testId", line.get("testId"));
        res.put("patientId", order.get("patientId"));
        res.put("kind", line.get("kind"));
        res.put("valueText", str(input.get("valueText")));
        res.put("valueNum", valNum);
        res.put("comment", str(input.get("comment")));
        res.put("unitSnapshot", refSnap.get("unit"));
        res.put("refSnapshot", refSnap);
        res.put("flag", flag);
        res.put("constituents", constituents);
        // An externalRef in the input overrides the reference captured on the line at ordering.
        res.put("externalRef", str(input.get("externalRef") != null
                ? input.get("externalRef") : line.get("externalRef")));
        res.put("status", "entered");
        res.put("enteredBy", actor != null ? actor : "");
        res.put("enteredAt", nowIso());
        res.put("verifiedBy", "");
        res.put("verifiedAt", null);
        res.put("releasedAt", null);
        // criticalAck starts null; releaseLabResult holds back critical results until
        // acknowledgeCritical sets it.
        res.put("criticalAck", null);
        Map<String, Object> saved = mkRec("hlres", res);
        addRec("labResults", saved);
        line.put("resultId", saved.get("id"));
        // The line moves to result_entered and records the result id, and refreshLabOrder then
        // reports the order in_progress.
        line.put("status", "result_entered");
        if (input.get("externalRef") != null) line.put("externalRef", str(input.get("externalRef")));
        refreshLabOrderSave(order);
        audit(actor, "lab_result_enter", "labResults", str(saved.get("id")),
                "رزلٹ درج " + str(order.get("orderNo")) + " — " + str(line.get("name"))
                        + (flag.isEmpty() ? "" : " [" + flag + "]"), saved);
        return Result.of(saved).with("order", order);
    }

    // ════════════════ VERIFY (clinical check) + CRITICAL ACK ════════════════

    /** Verify: entered → verified. The verifier must DIFFER from the
     *  entrant (skipped for the owner role). */
    @SuppressWarnings("unchecked")
    public Result verifyLabResult(String resultId, String actor) {
        ensure();
        if (!canLabVerify()) return Result.err("forbidden");
        Map<String, Object> res = findLive("labResults", resultId);
        if (res == null) return Result.err("result_not_found");
        // Only results in entered status can be verified.
        if (!"entered".equals(str(res.get("status")))) return Result.err("result_not_entered");
        // An empty enteredBy or a null actor skips the comparison.
        if (!str(res.get("enteredBy")).isEmpty() && actor != null
                && str(res.get("enteredBy")).equals(actor)
                && !"owner".equals(role())) return Result.err("verifier_must_differ");
        Map<String, Object> order = findLive("labOrders", str(res.get("orderId")));
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, str(res.get("testId")));
        if (line == null) return Result.err("line_not_found");
        // The result and its order line both move to verified.
        res.put("status", "verified");
        res.put("verifiedBy", actor != null ? actor : "");
        res.put("verifiedAt", nowIso());
        touchSave("labResults", res);
        line.put("status", "verified");
        refreshLabOrderSave(order);
        audit(actor, "lab_result_verify", "labResults", str(res.get("id")),
                "رزلٹ تصدیق " + str(order.get("orderNo")) + " — " + str(line.get("name")), res);
        return Result.of(res).with("order", order);
    }

    /** Acknowledge a CRITICAL result. A critical report cannot be released
     *  without this acknowledgement. */
    @SuppressWarnings("unchecked")
    public Result acknowledgeCritical(String resultId, String actor) {
        ensure();
        if (!canLabVerify()) return Result.err("forbidden");
        Map<String, Object> res = findLive("labResults", resultId);
        if (res == null) return Result.err("result_not_found");
        // Records who acknowledged and when, whatever the result's status or flag; a later call
        // replaces the earlier acknowledgement.
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("by", actor != null ? actor : "");
        ack.put("at", nowIso());
        res.put("criticalAck", ack);
        touchSave("labResults", res);
        audit(actor, "lab_critical_ack", "labResults", str(res.get("id")),
                "کریٹیکل رزلٹ اقرار (acknowledged)", res);
        return Result.of(res);
    }

    // ════════════════ RELEASE (report) ══════════════════════════════════════

    /** verified → released. Critical results need an acknowledgement FIRST. */
    @SuppressWarnings("unchecked")
    public Result releaseLabResult(String resultId, String actor) {
        ensure();
        if (!canLabVerify()) return Result.err("forbidden");
        Map<String, Object> res = findLive("labResults", resultId);
        if (res == null) return Result.err("result_not_found");
        if (!"verified".equals(str(res.get("status")))) return Result.err("result_not_verified");
        // Critical covers the panel aggregate "critical" and the single-value critical flags;
        // individual panel constituents are checked next.
        boolean crit = "critical".equals(str(res.get("flag")))
                || "critical_low".equals(str(res.get("flag")))
                || "critical_high".equals(str(res.get("flag")));
        if (!crit) {
            for (Object c : listOf(res.get("constituents"))) {
                String f = str(mapOf(c).get("flag"));
                if ("critical_low".equals(f) || "critical_high".equals(f)) crit = true;
            }
        }
        // A critical result with no acknowledgement stays verified.
        if (crit && res.get("criticalAck") == null) return Result.err("critical_not_acknowledged");
        Map<String, Object> order = findLive("labOrders", str(res.get("orderId")));
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, str(res.get("testId")));
        if (line == null) return Result.err("line_not_found");
        res.put("status", "released");
        res.put("releasedAt", nowIso());
        touchSave("labResults", res);
        // Releasing the last active line lets refreshLabOrder mark the order completed.
        line.put("status", "released");
        refreshLabOrderSave(order);
        audit(actor, "lab_result_release", "labResults", str(res.get("id")),
                "رپورٹ جاری " + str(order.get("orderNo")) + " — " + str(line.get("name")), res);
        return Result.of(res).with("order", order);
    }


  /* ─────────────── لیب آرڈر کی بلنگ ─────────────── */

  /**
   * لیب آرڈر کی غیر-منسوخ لائنز کا بل — اسی encounter کا draft چالان موجود ہو تو لائنز اسی میں
   * جڑتی ہیں، ورنہ نیا چالان بنا کر فائنلائز ہوتا ہے۔ billedInvoiceId دوبارہ بلنگ روکتا ہے۔
   */
  public Result billLabOrder(String orderId, String userId) {
    ensure();
    if (!canBill()) {
      return Result.err("forbidden");
    }
    Map<String, Object> ord = findLive("labOrders", orderId);
    if (ord == null) {
      return Result.err("order_not_found");
    }
    // A set billedInvoiceId means the order already sits on an invoice.
    if (ord.get("billedInvoiceId") != null) {
      return Result.err("already_billed");
    }
    // Cancelled lines are not billed, so an order with only cancelled lines has nothing to bill.
    List<Map<String, Object>> activeLines = new ArrayList<>();
    for (Map<String, Object> l : listMaps(ord.get("lines"))) {
      if (!"cancelled".equals(str(l.get("status")))) {
        activeLines.add(l);
      }
    }
    if (activeLines.isEmpty()) {
      return Result.err("invalid_line");
    }
    Map<String, Object> appendTo = null;
    // An order tied to an encounter goes onto that encounter's draft invoice if one exists, and
    // that invoice stays a draft for the biller to finalize.
    if (ord.get("encounterId") != null) {
      for (Map<String, Object> iv : live("invoices")) {
        if (str(ord.get("encounterId")).equals(str(iv.get("encounterId")))
            && "draft".equals(str(iv.get("status")))) {
          appendTo = iv;
          break;
        }
      }
    }
    boolean appended = appendTo != null;
    if (appendTo == null) {
      // Otherwise a lab department invoice is created here, filled below and then finalized.
      Result made =
          createDeptInvoice(
              draft(
                  "patientId", ord.get("patientId"),
                  "practitionerId", ord.get("practitionerId"),
                  "sourceKind", "lab",
                  "sourceId", ord.get("id")),
              userId);
      if (!made.ok) {
        return made;
      }
      appendTo = made.record;
    }
    for (Map<String, Object> l : activeLines) {
      // Each active line becomes qty 1 at its ordered price, labelled with the order number and
      // tagged with orderId so reconcile can match it to labOrderTotal.
      addPricedLine(
          appendTo,
          pricedLine(
              "lab", l.get("testId"), "orderId", ord.get("id"),
              str(l.get("name")) + " (" + str(ord.get("orderNo")) + ")",
              1, lng(l.get("pricePaisa")), lng(l.get("pricePaisa"))));
    }
    // The order and the invoice are saved before finalization runs.
    ord.put("billedInvoiceId", appendTo.get("id"));
    touchSave("labOrders", ord);
    save("invoices", appendTo);
    audit(
        userId,
        "lab_order_bill",
        "labOrders",
        str(ord.get("id")),
        "لیب بل " + str(ord.get("orderNo")) + " " + fmtFull(labOrderTotal(ord)),
        ord);
    if (!appended) {
      // finalizeInvoice assigns the HINV number and posts the receivable and income entry.
      Result fin = finalizeInvoice(str(appendTo.get("id")), userId);
      if (!fin.ok) {
        return fin;
      }
    }
    Result out = Result.of(ord);
    out.with("invoice", appendTo);
    out.with("appended", appended);
    return out;
  }

  /* ─── فارمیسی: ادویات + قیمت + بیچز/اسٹاک/FEFO ─── */

  /** دوا درج — نتیجہ میں نیا medications ریکارڈ۔ */
  public Result addMedication(Map<String, Object> it, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    if (str(it.get("name")).trim().isEmpty()) {
      return Result.err("name_required");
    }
    // A sale price of zero is allowed; only negative prices fail.
    long price = lng(it.get("salePricePaisa"));
    if (price < 0) {
      return Result.err("invalid_price");
    }
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("name", str(it.get("name")).trim());
    m.put("genericName", str(it.get("genericName")));
    m.put("strength", str(it.get("strength")));
    m.put("form", str(it.get("form")));
    m.put("unit", str(it.get("unit")));
    m.put("salePricePaisa", price);
    // minStock clamps at zero.
    m.put("minStock", Math.max(0, lng(it.get("minStock"))));
    m.put("controlled", truthy(it.get("controlled")));
    // New medications start active, and dispense refuses inactive ones.
    m.put("active", true);
    Map<String, Object> rec = mkRec("hmed", m);
    addRec("medications", rec);
    audit(userId, "medication_add", "medications", str(rec.get("id")),
        "دوا " + str(rec.get("name")) + " " + fmtFull(price), rec);
    return Result.of(rec);
  }

  /** دوا کی قیمت بدلنا — پرانی اور نئی قیمت آڈٹ میں درج۔ */
  public Result setMedicationPrice(String medicationId, long newPricePaisa, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    Map<String, Object> med = findLive("medications", medicationId);
    if (med == null) {
      return Result.err("medication_not_found");
    }
    // A negative price is refused here rather than clamped; past dispenses keep the unit price
    // stored on their lines.
    if (newPricePaisa < 0) {
      return Result.err("invalid_price");
    }
    long old = lng(med.get("salePricePaisa"));
    med.put("salePricePaisa", newPricePaisa);
    touchSave("medications", med);
    audit(userId, "medication_price", "medications", str(med.get("id")),
        "دوا قیمت " + fmtFull(old) + " ← " + fmtFull(newPricePaisa), med);
    return Result.of(med);
  }

  /** اسٹاک-حرکت کا ریکارڈ بنا کر stockMovements میں درج کرنا۔ */
  private Map<String, Object> postStockMovement(Map<String, Object> it, String userId) {
    // Every change to pharmacy stock is a new movement record; levels are never stored, only
    // derived by stockBatches.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("at", nowIso());
    m.put("by", userId == null ? "" : userId);
    // Caller fields are added after at and by, so a field map carrying either key overrides it.
    m.putAll(it);
    Map<String, Object> rec = mkRec("hstk", m);
    addRec("stockMovements", rec);
    return rec;
  }

  /** ایک اسٹاک-حرکت کے کوائف کا نقشہ۔ */
  private static Map<String, Object> stockMv(String medicationId, String batchNo, String expiryISO,
                                            String type, long qtyDelta, long unitCostPaisa,
                                            String refType, Object refId, String reason) {
    // qtyDelta is signed: purchases and returns add, dispenses subtract, and adjustments go either
    // way.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("medicationId", medicationId);
    m.put("batchNo", batchNo);
    // A null expiry becomes "", and stockBatches keys batches on this value.
    m.put("expiryISO", expiryISO == null ? "" : expiryISO);
    m.put("type", type);
    m.put("qtyDelta", qtyDelta);
    m.put("unitCostPaisa", unitCostPaisa);
    m.put("refType", refType);
    m.put("refId", refId);
    m.put("reason", reason == null ? "" : reason);
    return m;
  }

  /** ہر بیچ کا اندراج — stockMovements سے مشتق؛ medicationId null ہو تو تمام ادویات۔ */
  public List<Map<String, Object>> stockBatches(String medicationId) {
    // Replays movements in stored order, grouped by medication, batch number and expiry, so the
    // same batch number with a different expiry is a separate batch.
    Map<String, Map<String, Object>> b = new LinkedHashMap<>();
    for (Map<String, Object> mv : live("stockMovements")) {
      // A null medicationId includes every medication.
      if (medicationId != null && !medicationId.equals(str(mv.get("medicationId")))) {
        continue;
      }
      String key =
          str(mv.get("medicationId")) + "|" + str(mv.get("batchNo")) + "|" + str(mv.get("expiryISO"));
      Map<String, Object> row = b.get(key);
      if (row == null) {
        row = new LinkedHashMap<>();
        row.put("medicationId", mv.get("medicationId"));
        row.put("batchNo", mv.get("batchNo"));
        row.put("expiryISO", str(mv.get("expiryISO")));
        row.put("qty", 0L);
        // The unit cost starts from the first movement seen for the batch.
        row.put("unitCostPaisa", lng(mv.get("unitCostPaisa")));
        b.put(key, row);
      }
      // A purchase of +100, a dispense of -30 and a return of +5 leave 75.
      row.put("qty", lng(row.get("qty")) + lng(mv.get("qtyDelta")));
      // لاگت فروخت/ایڈجسٹ پر نہیں بدلتی — صرف کسی نئی خریدار کے ساتھ (تازہ)۔
      if ("purchase".equals(str(mv.get("type"))) && lng(mv.get("unitCostPaisa")) != 0) {
        row.put("unitCostPaisa", lng(mv.get("unitCostPaisa")));
      }
    }
    return new ArrayList<>(b.values());
  }

  /** کسی ایک دوا کا کل رواں اسٹاک (تمام بیچز ملا کر، منفی مقدار صفر شمار)۔ */
  public long stockOnHand(String medicationId) {
    // Negative batches count as zero: batches of 50 and -3 give 50, not 47.
    long sum = 0;
    for (Map<String, Object> b : stockBatches(medicationId)) {
      sum += Math.max(0, lng(b.get("qty")));
    }
    return sum;
  }

  /**
   * خریداری کا اندراج — ہر لائن ایک بیچ (batchNo+expiry)؛ مقدار اور بونس دونوں اسٹاک میں
   * جاتے ہیں، کل رقم صرف خریدی مقدار پر۔
   */
  public Result recordPharmPurchase(Map<String, Object> it, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    List<Map<String, Object>> lines = listMaps(it.get("lines"));
    // Every line is validated before any record, counter or stock change, so one bad line leaves
    // nothing behind.
    if (lines.isEmpty()) {
      return Result.err("invalid_line");
    }
    List<Map<String, Object>> saved = new ArrayList<>();
    long total = 0;
    for (Map<String, Object> lin : lines) {
      Map<String, Object> med = findLive("medications", str(lin.get("medicationId")));
      if (med == null) {
        return Result.err("medication_not_found");
      }
      long qty = lng(lin.get("qty"));
      // The bonus cannot be negative and is free: it goes into stock but not into the total.
      long bonus = Math.max(0, lng(lin.get("bonusQty")));
      if (qty <= 0) {
        return Result.err("invalid_qty");
      }
      if (str(lin.get("batchNo")).trim().isEmpty()) {
        return Result.err("batch_required");
      }
      if (lin.get("expiryISO") == null || str(lin.get("expiryISO")).isEmpty()) {
        return Result.err("invalid_expiry");
      }
      // Expiry must fall strictly after today as ISO strings, so stock expiring today is refused.
      if (str(lin.get("expiryISO")).compareTo(todayISO()) <= 0) {
        return Result.err("expiry_in_past");
      }
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("medicationId", med.get("id"));
      row.put("name", med.get("name"));
      row.put("batchNo", str(lin.get("batchNo")).trim());
      row.put("expiryISO", str(lin.get("expiryISO")));
      row.put("qty", qty);
      row.put("bonusQty", bonus);
      row.put("unitCostPaisa", Math.max(0, lng(lin.get("unitCostPaisa"))));
      saved.add(row);
      // 100 units at 20 plus a bonus of 10 costs 2000 and adds 110 units.
      total += qty * lng(row.get("unitCostPaisa"));
    }
    // The purchase number is taken only after every line has passed.
    long no = nextCounter("purchaseNo");
    Map<String, Object> it0 = new LinkedHashMap<>();
    it0.put("purchaseNo", "PUR-" + pad5(no));
    it0.put("supplierName", str(it.get("supplierName")));
    it0.put("supplierInvoiceNo", str(it.get("supplierInvoiceNo")));
    it0.put("dateISO", it.get("dateISO") != null ? str(it.get("dateISO")) : todayISO());
    it0.put("lines", saved);
    it0.put("totalPaisa", total);
    it0.put("createdBy", userId == null ? "" : userId);
    Map<String, Object> rec = mkRec("hpur", it0);
    addRec("pharmPurchases", rec);
    // One purchase movement per line, carrying qty plus bonus at the line's unit cost.
    for (Object o : saved) {
      Map<String, Object> lin = mapOf(o);
      postStockMovement(
          stockMv(str(lin.get("medicationId")), str(lin.get("batchNo")), str(lin.get("expiryISO")),
              "purchase", lng(lin.get("qty")) + lng(lin.get("bonusQty")),
              lng(lin.get("unitCostPaisa")), "purchase", rec.get("id"), ""), userId);
    }
    audit(userId, "pharm_purchase", "pharmPurchases", str(rec.get("id")),
        "فارمیسی خرید " + str(rec.get("purchaseNo")) + " " + fmtFull(total), rec);
    return Result.of(rec);
  }

  /** کسی موجود بیچ میں دستی ایڈجسٹمنٹ — reason لازمی، اسٹاک منفی نہیں ہو سکتا۔ */
  public Result adjustStock(Map<String, Object> it, String userId) {
    ensure();
    if (!canPharmacyConfig()) {
      return Result.err("forbidden");
    }
    Map<String, Object> med = findLive("medications", str(it.get("medicationId")));
    if (med == null) {
      return Result.err("medication_not_found");
    }
    // A reason is required once trimmed.
    if (str(it.get("reason")).trim().isEmpty()) {
      return Result.err("reason_required");
    }
    // A zero delta is refused, since it would record a movement that changes nothing.
    long delta = lng(it.get("qtyDelta"));
    if (delta == 0) {
      return Result.err("invalid_qty");
    }
    Map<String, Object> bat = null;
    // The batch must already exist with exactly this batch number and expiry; an adjustment cannot
    // open a new batch.
    for (Map<String, Object> b : stockBatches(str(med.get("id")))) {
      if (str(it.get("batchNo")).equals(str(b.get("batchNo")))
          && str(it.get("expiryISO")).equals(str(b.get("expiryISO")))) {
        bat = b;
      }
    }
    if (bat == null) {
      return Result.err("batch_not_found");
    }
    // Quantity may not go below zero: with 40 on hand a delta of -40 passes but -41 fails.
    if (lng(bat.get("qty")) + delta < 0) {
      return Result.err("insufficient_stock");
    }
    // The movement carries the batch's current unit cost.
    Map<String, Object> rec =
        postStockMovement(
            stockMv(str(med.get("id")), str(bat.get("batchNo")), str(bat.get("expiryISO")),
                "adjust", delta, lng(bat.get("unitCostPaisa")), "adjustment", null,
                str(it.get("reason")).trim()),
            userId);
    audit(userId, "stock_adjust", "stockMovements", str(rec.get("id")),
        "اسٹاک ایڈجسٹمنٹ " + str(med.get("name")) + " " + delta, rec);
    return Result.of(rec);
  }

  /* ─── نسخہ: بنانا، دستخط، منسوخی ─── */

  /**
   * نسخہ بنانا (draft) — doctor کردار صرف اپنے doctorPractitionerId کے نام پر۔ لائن میں دوا
   * نہ ملے تو nameText بطور آزاد نام رہتا ہے؛ خالی لائنز چھوڑ دی جاتی ہیں۔
   */
  public Result createPrescription(Map<String, Object> it, String userId) {
    ensure();
    if (!canPrescribe()) {
      return Result.err("forbidden");
    }
    Map<String, Object> patient = findLive("patients", str(it.get("patientId")));
    if (patient == null) {
      return Result.err("patient_not_found");
    }
    Map<String, Object> pract = findLive("practitioners", str(it.get("practitionerId")));
    if (pract == null) {
      return Result.err("practitioner_not_found");
    }
    // A doctor with a linked practitioner may prescribe only under that practitioner; a doctor
    // with no link is not held to one here.
    if ("doctor".equals(role())
        && !str(settingsF.get("doctorPractitionerId")).isEmpty()
        && !str(it.get("practitionerId")).equals(str(settingsF.get("doctorPractitionerId")))) {
      return Result.err("forbidden");
    }
    Map<String, Object> enc = null;
    if (it.get("encounterId") != null && !str(it.get("encounterId")).isEmpty()) {
      // A non-empty encounter id must resolve to a live encounter.
      enc = findLive("encounters", str(it.get("encounterId")));
      if (enc == null) {
        return Result.err("encounter_not_found");
      }
    }
    List<Map<String, Object>> saved = new ArrayList<>();
    for (Map<String, Object> lin : listMaps(it.get("lines"))) {
      Map<String, Object> med = null;
      // A medicationId that does not resolve is dropped, and the line falls back to its free-text
      // name.
      if (lin.get("medicationId") != null) {
        med = findLive("medications", str(lin.get("medicationId")));
      }
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("medicationId", med != null ? med.get("id") : null);
      row.put("nameText", str(med != null ? med.get("name") : lin.get("nameText")));
      row.put("dose", str(lin.get("dose")));
      row.put("route", str(lin.get("route")));
      row.put("frequency", str(lin.get("frequency")));
      row.put("durationDays", Math.max(0, lng(lin.get("durationDays"))));
      row.put("qty", Math.max(0, lng(lin.get("qty"))));
      row.put("instructions", str(lin.get("instructions")));
      // Lines with neither a medication nor a name are skipped, and if none remain the
      // prescription is refused.
      if (row.get("medicationId") != null || !str(row.get("nameText")).isEmpty()) {
        saved.add(row);
      }
    }
    if (saved.isEmpty()) {
      return Result.err("invalid_line");
    }
    // The prescription number is taken only after the lines have been checked.
    long no = nextCounter("rxNo");
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("rxNo", "RX-" + pad5(no));
    m.put("patientId", patient.get("id"));
    m.put("encounterId", enc != null ? enc.get("id") : null);
    m.put("admissionId", it.get("admissionId"));
    m.put("practitionerId", pract.get("id"));
    m.put("dateISO", it.get("dateISO") != null ? str(it.get("dateISO")) : todayISO());
    m.put("lines", saved);
    // Prescriptions start as draft, and dispense accepts only signed ones.
    m.put("status", "draft");
    m.put("signedBy", "");
    m.put("signedAt", null);
    m.put("cancelReason", "");
    m.put("createdBy", userId != null ? userId : "");
    Map<String, Object> rec = mkRec("hrx", m);
    addRec("prescriptions", rec);
    audit(userId, "prescription_create", "prescriptions", str(rec.get("id")),
        "نسخہ " + str(rec.get("rxNo")) + " — " + str(patient.get("mrn")), rec);
    return Result.of(rec);
  }

  /** نسخہ پر دستخط — صرف draft؛ doctor کردار صرف اپنے پریکٹیشنر کے نسخے پر۔ */
  public Result signPrescription(String rxId, String userId) {
    ensure();
    if (!canPrescribe()) {
      return Result.err("forbidden");
    }
    Map<String, Object> rx = findLive("prescriptions", rxId);
    if (rx == null) {
      return Result.err("prescription_not_found");
    }
    // Only drafts can be signed; any other status returns prescription_not_signed.
    if (!"draft".equals(str(rx.get("status")))) {
      return Result.err("prescription_not_signed");
    }
    // The same doctor-to-practitioner restriction as at creation applies to signing.
    if ("doctor".equals(role())
        && !str(settingsF.get("doctorPractitionerId")).isEmpty()
        && !str(rx.get("practitionerId")).equals(str(settingsF.get("doctorPractitionerId")))) {
      return Result.err("forbidden");
    }
    rx.put("status", "signed");
    rx.put("signedBy", userId == null ? "" : userId);
    rx.put("signedAt", nowIso());
    touchSave("prescriptions", rx);
    audit(userId, "prescription_sign", "prescriptions", str(rx.get("id")),
        "نسخہ دستخط " + str(rx.get("rxNo")), rx);
    return Result.of(rx);
  }

  /** نسخہ منسوخ — reason لازمی، آڈٹ میں درج۔ */
  public Result cancelPrescription(String rxId, String userId, String reason) {
    ensure();
    if (!canPrescribe()) {
      return Result.err("forbidden");
    }
    // The reason is checked before the lookup.
    if (reason == null || reason.trim().isEmpty()) {
      return Result.err("reason_required");
    }
    Map<String, Object> rx = findLive("prescriptions", rxId);
    if (rx == null) {
      return Result.err("prescription_not_found");
    }
    if ("doctor".equals(role())
        && !str(settingsF.get("doctorPractitionerId")).isEmpty()
        && !str(rx.get("practitionerId")).equals(str(settingsF.get("doctorPractitionerId")))) {
      return Result.err("forbidden");
    }
    // Any status, signed included, can be cancelled here, and dispense then refuses the
    // prescription.
    rx.put("status", "cancelled");
    rx.put("cancelReason", reason.trim());
    touchSave("prescriptions", rx);
    audit(userId, "prescription_cancel", "prescriptions", str(rx.get("id")),
        "نسخہ منسوخ " + str(rx.get("rxNo")) + ": " + reason, rx);
    return Result.of(rx);
  }

  /**
   * FEFO: قریب ترین میعاد والے بیچ پہلے — needed تک اٹھا لیتا ہے؛ پوری مقدار موجود نہ ہو تو
   * null۔ میعاد گزرے بیچ شامل نہیں؛ todayISO null ہو تو آج کی تاریخ۔
   */
  public List<Map<String, Object>> fefoPlan(String medicationId, long needed, String todayISO) {
    // The parameter shadows the todayISO() method, which the call syntax still reaches when no
    // date is given.
    String today = todayISO != null ? todayISO : todayISO();
    List<Map<String, Object>> usable = new ArrayList<>();
    for (Map<String, Object> b : stockBatches(medicationId)) {
      // A batch with no expiry passes the date filter as if it never expires; a batch on or past
      // its expiry day is left out, as is any with no positive quantity.
      String exp = str(b.get("expiryISO")).isEmpty() ? "9999-12-31" : str(b.get("expiryISO"));
      if (lng(b.get("qty")) > 0 && exp.compareTo(today) > 0) {
        usable.add(b);
      }
    }
    // Earliest expiry first, compared as ISO strings.
    Collections.sort(
        usable,
        new Comparator<Map<String, Object>>() {
          @Override
          public int compare(Map<String, Object> a, Map<String, Object> b) {
            return str(a.get("expiryISO")).compareTo(str(b.get("expiryISO")));
          }
        });
    List<Map<String, Object>> out = new ArrayList<>();
    // Needing 70 from batches of 50 and 40 takes 50 and then 20; needing 100 from those returns
    // null, so callers never receive a partial plan.
    long remaining = needed;
    for (Map<String, Object> b : usable) {
      // A need of 0 or less returns an empty plan.
      if (remaining <= 0) {
        break;
      }
      long take = Math.min(remaining, lng(b.get("qty")));
      Map<String, Object> row = new LinkedHashMap<>();
      row.put("batchNo", b.get("batchNo"));
      row.put("expiryISO", b.get("expiryISO"));
      row.put("qty", take);
      row.put("unitCostPaisa", lng(b.get("unitCostPaisa")));
      out.add(row);
      remaining -= take;
    }
    return remaining > 0 ? null : out;
  }

    // ── DISPENSARY ───────────────────────────────────────────────────────
    public Result dispense(Map<String, Object> req, String actor) {
        ensure(); if (!canDispense()) return Result.err("forbidden");
        Map<String, Object> rx = findLive("prescriptions", str(req.get("prescriptionId")));
        if (rx == null) return Result.err("prescription_not_found");
        String rxSt = str(rx.get("status"));
        // Cancelled prescriptions get their own error, and drafts get prescription_not_signed.
        if ("cancelled".equals(rxSt)) return Result.err("prescription_cancelled");
        if (!"signed".equals(rxSt)) return Result.err("prescription_not_signed");
        List<Map<String, Object>> lines = new ArrayList<>();
        // Lines without a medication or with a quantity of 0 or less are dropped, and an empty
        // result is refused.
        for (Map<String, Object> l : listMaps(req.get("lines"))) if (l.get("medicationId") != null && lng(l.get("qty")) > 0) lines.add(l);
        if (lines.isEmpty()) return Result.err("invalid_line");
        // pre-flight: medication exists/active + FEFO batch plan, all before any stock is moved
        List<Map<String, Object>> meds = new ArrayList<>(); List<List<Map<String, Object>>> plans = new ArrayList<>(); List<Long> qtys = new ArrayList<>();
        for (Map<String, Object> l : lines) {
            Map<String, Object> m = findLive("medications", str(l.get("medicationId")));
            if (m == null) return Result.err("medication_not_found");
            if (!truthy(m.get("active"))) return Result.err("medication_inactive");
            long q = lng(l.get("qty"));
            // The dispense date, if given, is the expiry cut-off for the plan.
            List<Map<String, Object>> plan = fefoPlan(str(m.get("id")), q, req.get("dateISO") != null ? str(req.get("dateISO")) : null);
            if (plan == null) { Result r = Result.err("insufficient_stock"); r.with("medicationId", m.get("id")); return r; }
            meds.add(m); plans.add(plan); qtys.add(q);
        }
        // dept-invoice hook: priced lines → invoice (open draft invoice for the encounter, else a new dept invoice)
        Map<String, Object> inv = null; boolean appended = false;
        // An existing draft invoice on the prescription's encounter receives the lines and stays a
        // draft; otherwise a new pharmacy invoice is made and finalized.
        if (rx.get("encounterId") != null)
            for (Map<String, Object> i : live("invoices"))
                if (str(rx.get("encounterId")).equals(str(i.get("encounterId"))) && "draft".equals(str(i.get("status")))) { inv = i; appended = true; break; }
        // A new invoice needs billing rights, so that is checked before any stock moves.
        if (inv == null && !canBill()) return Result.err("forbidden");
        // all checks passed: create the dispense and post the stock movements
        long ctr = nextCounter("dispenseNo");
        // The dispense id exists before the stock movements so each one can point back through
        // refId.
        Map<String, Object> disp = new LinkedHashMap<>();
        disp.put("dispenseNo", "DSP-" + pad5(ctr)); disp.put("kind", "hospital"); disp.put("prescriptionId", rx.get("id"));
        disp.put("patientId", rx.get("patientId")); disp.put("dateISO", req.get("dateISO") != null ? str(req.get("dateISO")) : todayISO());
        disp.put("lines", new ArrayList<>()); disp.put("totalPaisa", 0L); disp.put("status", "posted"); disp.put("invoiceId", null);
        disp.put("dispensedBy", actor == null ? "" : actor); disp.put("note", "");
        Map<String, Object> rec = mkRec("hdsp", disp);
        List<Map<String, Object>> dlines = new ArrayList<>(); long total = 0;
        for (int i = 0; i < meds.size(); i++) {
            Map<String, Object> m = meds.get(i); long qty = qtys.get(i);
            List<Map<String, Object>> batches = new ArrayList<>();
            for (Map<String, Object> p : plans.get(i)) {
                // One negative movement per planned batch, at that batch's unit cost.
                postStockMovement(stockMv(str(m.get("id")), str(p.get("batchNo")), str(p.get("expiryISO")), "dispense", -lng(p.get("qty")), lng(p.get("unitCostPaisa")), "dispense", rec.get("id"), ""), actor);
                Map<String, Object> bl = new LinkedHashMap<>(); bl.put("batchNo", p.get("batchNo")); bl.put("expiryISO", p.get("expiryISO")); bl.put("qty", lng(p.get("qty")));
                batches.add(bl);
            }
            // Charged at the medication's current sale price: 15 units at 120 is 1800.
            long amt = lng(m.get("salePricePaisa")) * qty; total += amt;
            Map<String, Object> dl = new LinkedHashMap<>();
            dl.put("medicationId", m.get("id")); dl.put("name", m.get("name")); dl.put("qty", qty);
            dl.put("unitPricePaisa", lng(m.get("salePricePaisa"))); dl.put("amountPaisa", amt); dl.put("batches", batches);
            dlines.add(dl);
        }
        // The dispense record is stored only after all of its stock movements.
        rec.put("lines", dlines); rec.put("totalPaisa", total); addRec("dispenses", rec);
        audit(actor, "dispense", "dispenses", str(rec.get("id")), "دوا دی گئی " + str(rec.get("dispenseNo")) + " " + fmtFull(total) + " — " + str(rx.get("rxNo")), rec);
        // Nothing to bill: no new invoice is opened, as a zero invoice cannot be finalized.
        if (inv == null && total <= 0) return Result.of(rec).with("invoice", null).with("appended", false);
        if (inv == null) {
            Result cr = createDeptInvoice(draft("patientId", rx.get("patientId"), "practitionerId", rx.get("practitionerId"), "sourceKind", "pharmacy", "sourceId", rec.get("id")), actor);
            if (!cr.ok) return cr; inv = cr.record;
        }
        for (Object dlo : dlines) { Map<String, Object> dl = mapOf(dlo);
            // Each dispense line becomes one invoice line tagged with dispenseId.
            addPricedLine(inv, pricedLine("pharmacy", dl.get("medicationId"), "dispenseId", rec.get("id"), str(dl.get("name")) + " × " + lng(dl.get("qty")), lng(dl.get("qty")), lng(dl.get("unitPricePaisa")), lng(dl.get("amountPaisa")))); }
        rec.put("invoiceId", inv.get("id")); touchSave("dispenses", rec); save("invoices", inv);
        // Only a new pharmacy invoice is finalized here.
        if (!appended) { Result fr = finalizeInvoice(str(inv.get("id")), actor); if (!fr.ok) return fr; }
        Result res = Result.of(rec); res.with("invoice", inv); res.with("appended", appended); return res;
    }

    /**
     * Records a medicine the patient bought outside the dispensary as a dispense record of
     * kind "external". No stock moves, it carries no lines or total and no invoice is created.
     * A note is required.
     */
    public Result recordExternalPurchase(Map<String, Object> req, String actor) {
        ensure(); if (!canDispense()) return Result.err("forbidden");
        Map<String, Object> pat = findLive("patients", str(req.get("patientId")));
        if (pat == null) return Result.err("patient_not_found");
        // The note is the record's only content.
        if (str(req.get("note")).trim().isEmpty()) return Result.err("external_note_required");
        // Shares the DSP- series with hospital dispenses.
        long ctr = nextCounter("dispenseNo");
        Map<String, Object> disp = new LinkedHashMap<>();
        disp.put("dispenseNo", "DSP-" + pad5(ctr)); disp.put("kind", "external");
        disp.put("prescriptionId", req.get("prescriptionId"));
        disp.put("patientId", pat.get("id"));
        disp.put("dateISO", req.get("dateISO") != null ? str(req.get("dateISO")) : todayISO());
        disp.put("lines", new ArrayList<>()); disp.put("totalPaisa", 0L);
        disp.put("status", "recorded"); disp.put("invoiceId", null);
        disp.put("dispensedBy", actor == null ? "" : actor); disp.put("note", str(req.get("note")).trim());
        Map<String, Object> rec = mkRec("hdsp", disp); addRec("dispenses", rec);
        audit(actor, "external_purchase_record", "dispenses", str(rec.get("id")), "باہر سے دوا (ریکارڈ) " + str(rec.get("dispenseNo")) + " — " + str(pat.get("mrn")), rec);
        return Result.of(rec);
    }

    public Result returnDispense(String id, String actor, String reason) {
        ensure(); if (!canDispense()) return Result.err("forbidden");
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        Map<String, Object> rec = findLive("dispenses", id); if (rec == null) return Result.err("not_found");
        // Only posted hospital dispenses can be returned, and each returns once, since the status
        // becomes returned.
        if (!"hospital".equals(str(rec.get("kind"))) || !"posted".equals(str(rec.get("status")))) return Result.err("invalid_status");
        // credit stock back per original batches (same expiry)
        for (Map<String, Object> line : listMaps(rec.get("lines")))
            for (Map<String, Object> b : listMaps(line.get("batches"))) {
                // The return's cost comes from a current batch with the same batch number, matched
                // on number alone; with no match the cost is 0.
                long cost = 0; for (Map<String, Object> sb : stockBatches(str(line.get("medicationId"))))
                    if (str(b.get("batchNo")).equals(str(sb.get("batchNo")))) cost = lng(sb.get("unitCostPaisa"));
                // Each batch taken is credited back in full, with the same expiry, as a return
                // movement.
                postStockMovement(stockMv(str(line.get("medicationId")), str(b.get("batchNo")), str(b.get("expiryISO")), "return", lng(b.get("qty")), cost, "dispenseReturn", rec.get("id"), reason.trim()), actor);
            }
        rec.put("status", "returned"); rec.put("returnReason", reason.trim()); touchSave("dispenses", rec);
        audit(actor, "dispense_return", "dispenses", str(rec.get("id")), "دوا واپسی " + str(rec.get("dispenseNo")) + ": " + reason, rec);
        return Result.of(rec);
    }

    // ── WARDS & BEDS ─────────────────────────────────────────────────────
    public Result addWard(Map<String, Object> req, String actor) {
        // Ward and bed setup uses the money-configuration roles.
        ensure(); if (!canConfigMoney()) return Result.err("forbidden");
        if (str(req.get("name")).trim().isEmpty()) return Result.err("name_required");
        long tariff = lng(req.get("tariffPaisa")); if (tariff < 0) return Result.err("invalid_price");
        String type = str(req.get("type"));
        // Unknown ward types fall back to general.
        if (!"private".equals(type) && !"semi_private".equals(type) && !"general".equals(type) && !"icu".equals(type) && !"hdu".equals(type)) type = "general";
        Map<String, Object> rec = new LinkedHashMap<>();
        // tariffPaisa is a daily rate; admissions snapshot it when the patient is admitted.
        rec.put("name", str(req.get("name")).trim()); rec.put("type", type); rec.put("tariffPaisa", tariff); rec.put("active", true);
        rec = mkRec("hwrd", rec); addRec("wards", rec);
        audit(actor, "ward_add", "wards", str(rec.get("id")), "وارڈ " + str(rec.get("name")) + " " + fmtFull(tariff) + "/دن", rec);
        return Result.of(rec);
    }

    public Result setWardTariff(String id, long tariff, String actor) {
        ensure(); if (!canConfigMoney()) return Result.err("forbidden");
        Map<String, Object> rec = findLive("wards", id); if (rec == null) return Result.err("ward_not_found");
        if (tariff < 0) return Result.err("invalid_price");
        // Only new admissions see the new tariff; current ones keep their tariffPaisaSnapshot.
        long oldT = lng(rec.get("tariffPaisa")); rec.put("tariffPaisa", tariff); touchSave("wards", rec);
        audit(actor, "ward_tariff", "wards", str(rec.get("id")), "وارڈ کرایہ " + fmtFull(oldT) + " ← " + fmtFull(tariff), rec);
        return Result.of(rec);
    }

    public Result addBed(Map<String, Object> req, String actor) {
        ensure(); if (!canConfigMoney()) return Result.err("forbidden");
        Map<String, Object> ward = findLive("wards", str(req.get("wardId"))); if (ward == null) return Result.err("ward_not_found");
        if (str(req.get("label")).trim().isEmpty()) return Result.err("name_required");
        Map<String, Object> rec = new LinkedHashMap<>();
        // Beds start available with no admission.
        rec.put("wardId", ward.get("id")); rec.put("label", str(req.get("label")).trim()); rec.put("status", "available"); rec.put("currentAdmissionId", null);
        rec = mkRec("hbed", rec); addRec("beds", rec);
        audit(actor, "bed_add", "beds", str(rec.get("id")), "بستر " + str(ward.get("name")) + " / " + str(rec.get("label")), rec);
        return Result.of(rec);
    }

    public Result setBedStatus(String id, String status, String actor) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> bed = findLive("beds", id); if (bed == null) return Result.err("bed_not_found");
        boolean ok = false; for (String s : BED_STATUSES) if (s.equals(status)) ok = true; if (!ok) return Result.err("invalid_status");
        // A bed holding an admission can only be set to occupied, so its status is locked until a
        // transfer or discharge unlinks it.
        if (bed.get("currentAdmissionId") != null && !"occupied".equals(status)) return Result.err("bed_occupied");
        bed.put("status", status); touchSave("beds", bed);
        audit(actor, "bed_status", "beds", str(bed.get("id")), "بستر حالت " + str(bed.get("label")) + " → " + status, bed);
        return Result.of(bed);
    }

    // ── ADMISSIONS ───────────────────────────────────────────────────────
    public Result admitPatient(Map<String, Object> req, String actor) {
        ensure(); if (!canAdmit()) return Result.err("forbidden");
        Map<String, Object> pat = findLive("patients", str(req.get("patientId"))); if (pat == null) return Result.err("patient_not_found");
        Map<String, Object> bed = findLive("beds", str(req.get("bedId"))); if (bed == null) return Result.err("bed_not_found");
        Map<String, Object> ward = findLive("wards", str(bed.get("wardId"))); if (ward == null) return Result.err("ward_not_found");
        Map<String, Object> consult = findLive("practitioners", str(req.get("consultantId"))); if (consult == null) return Result.err("practitioner_not_found");
        String bSt = str(bed.get("status"));
        // Only available or reserved beds can take a patient.
        if (!"available".equals(bSt) && !"reserved".equals(bSt)) return Result.err("bed_not_available");
        // A patient may have only one admitted stay at a time.
        for (Map<String, Object> a : live("admissions"))
            if (str(pat.get("id")).equals(str(a.get("patientId"))) && "admitted".equals(str(a.get("status")))) return Result.err("patient_already_admitted");
        // admitAtISO defaults to now, and admitDateISO is its first ten characters.
        String admitAt = req.get("admitAtISO") != null ? str(req.get("admitAtISO")) : nowIso();
        long ctr = nextCounter("admissionNo");
        List<Map<String, Object>> moves = new ArrayList<>();
        // Movement history starts with an entry from no bed to the admitting bed.
        Map<String, Object> mv0 = new LinkedHashMap<>(); mv0.put("fromBedId", null); mv0.put("toBedId", bed.get("id")); mv0.put("at", admitAt); mv0.put("by", actor == null ? "" : actor);
        moves.add(mv0);
        Map<String, Object> adm = new LinkedHashMap<>();
        adm.put("admissionNo", "ADM-" + pad5(ctr)); adm.put("patientId", pat.get("id")); adm.put("wardId", ward.get("id")); adm.put("bedId", bed.get("id"));
        adm.put("consultantId", consult.get("id")); adm.put("admitAt", admitAt); adm.put("admitDateISO", admitAt.length() >= 10 ? admitAt.substring(0, 10) : todayISO());
        adm.put("status", "admitted"); adm.put("tariffPaisaSnapshot", lng(ward.get("tariffPaisa"))); // ward tariff locked at admission
        adm.put("movements", moves); adm.put("nursingNotes", new ArrayList<>()); adm.put("rounds", new ArrayList<>());
        adm.put("invoiceId", null); adm.put("dischargeAt", null); adm.put("dischargeSummary", ""); adm.put("followUpNote", "");
        adm.put("createdBy", actor != null ? actor : "");
        Map<String, Object> rec = mkRec("hadm", adm); addRec("admissions", rec);
        // The bed becomes occupied and is linked to the admission.
        bed.put("status", "occupied"); bed.put("currentAdmissionId", rec.get("id")); touchSave("beds", bed);
        audit(actor, "admission_create", "admissions", str(rec.get("id")), "داخلہ " + str(rec.get("admissionNo")) + " — " + str(pat.get("mrn")) + " → " + str(ward.get("name")) + "/" + str(bed.get("label")), rec);
        return Result.of(rec);
    }

    public Result transferBed(String admissionId, String toBedId, String actor) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId); if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        Map<String, Object> nb = findLive("beds", toBedId); if (nb == null) return Result.err("bed_not_found");
        // The target must be available or reserved; the old bed goes to cleaning and is unlinked.
        String ns = str(nb.get("status")); if (!"available".equals(ns) && !"reserved".equals(ns)) return Result.err("bed_not_available");
        Map<String, Object> ob = findLive("beds", str(adm.get("bedId")));
        if (ob != null) { ob.put("status", "cleaning"); ob.put("currentAdmissionId", null); touchSave("beds", ob); }
        List<Object> moves = new ArrayList<>(listOf(adm.get("movements")));
        Map<String, Object> mv = new LinkedHashMap<>(); mv.put("fromBedId", adm.get("bedId")); mv.put("toBedId", nb.get("id")); mv.put("at", nowIso()); mv.put("by", actor == null ? "" : actor);
        // The ward follows the new bed, but the admission keeps its tariff snapshot for the whole
        // stay.
        moves.add(mv); adm.put("movements", moves); adm.put("bedId", nb.get("id")); adm.put("wardId", nb.get("wardId")); touchSave("admissions", adm);
        nb.put("status", "occupied"); nb.put("currentAdmissionId", adm.get("id")); touchSave("beds", nb);
        audit(actor, "admission_transfer", "admissions", str(adm.get("id")), "بستر منتقلی " + str(adm.get("admissionNo")), adm);
        return Result.of(adm);
    }

    public Result addNursingNote(String admissionId, Map<String, Object> req, String actor) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId); if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        if (str(req.get("text")).trim().isEmpty()) return Result.err("text_required");
        // Unknown types become note, and vitals are stored as given.
        String type = str(req.get("type")); if (!"vitals".equals(type) && !"note".equals(type) && !"medication".equals(type) && !"io".equals(type)) type = "note";
        Map<String, Object> n = new LinkedHashMap<>(); n.put("at", nowIso()); n.put("by", actor == null ? "" : actor); n.put("role", role());
        n.put("type", type); n.put("text", str(req.get("text")).trim()); n.put("vitals", req.get("vitals"));
        List<Object> notes = new ArrayList<>(listOf(adm.get("nursingNotes"))); notes.add(n); adm.put("nursingNotes", notes);
        touchSave("admissions", adm);
        audit(actor, "nursing_note", "admissions", str(adm.get("id")), "نرسنگ نوٹ " + str(adm.get("admissionNo")) + " (" + type + ")", adm);
        return Result.of(adm).with("entry", n);
    }

    // ── DOCTOR ROUNDS ────────────────────────────────────────────────────
    public Result addRound(String admissionId, Map<String, Object> req, String actor, boolean allowDuplicate) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId); if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        Map<String, Object> doc = findLive("practitioners", str(req.get("practitionerId"))); if (doc == null) return Result.err("practitioner_not_found");
        // Negative charges clamp to zero.
        long charge = Math.max(0, lng(req.get("chargePaisa")));
        String atIso = req.get("atISO") != null ? str(req.get("atISO")) : nowIso();
        String day = atIso.length() >= 10 ? atIso.substring(0, 10) : todayISO();
        // sign is 1 for a positive charge and 0 otherwise.
        int sign = charge < 0 ? -1 : (charge == 0 ? 0 : 1);
        // With a positive charge and no override, a second charged round by the same practitioner
        // on the same calendar day, judged on the first ten characters of at, is refused; rounds
        // without a charge are never limited.
        if (sign > 0 && !allowDuplicate) {
            // per practitioner per calendar day at most one positive round charge
            for (Map<String, Object> r : listMaps(adm.get("rounds")))
                if (str(doc.get("id")).equals(str(r.get("practitionerId"))) && str(r.get("at")).length() >= 10 && str(r.get("at")).substring(0, 10).equals(day) && lng(r.get("chargePaisa")) > 0)
                    return Result.err("duplicate_round_charge");
        }
        Map<String, Object> round = new LinkedHashMap<>();
        round.put("at", atIso); round.put("practitionerId", doc.get("id")); round.put("note", str(req.get("note")));
        round.put("chargePaisa", charge); round.put("by", actor == null ? "" : actor);
        List<Object> rounds = new ArrayList<>(listOf(adm.get("rounds"))); rounds.add(round); adm.put("rounds", rounds);
        touchSave("admissions", adm);
        audit(actor, "doctor_round", "admissions", str(adm.get("id")), "راؤنڈ " + str(adm.get("admissionNo")) + " — " + str(doc.get("name")) + (sign > 0 ? " " + fmtFull(charge) : ""), adm);
        return Result.of(adm).with("entry", round);
    }


    /** Deposit against an admitted patient, posted to the journal and kept until discharge applies it. */
    public Result recordAdmissionDeposit(Map<String, Object> b, String actor) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", str(b.get("admissionId")));
        if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        // Only positive amounts are accepted, and the method defaults to cash.
        long pv = lng(b.get("amountPaisa"));
        if (pv <= 0) return Result.err("invalid_amount");
        String methodV = b.get("method") != null ? str(b.get("method")) : "cash";

        Map<String, Object> dep = new LinkedHashMap<>();
        dep.put("admissionId", adm.get("id")); dep.put("patientId", adm.get("patientId"));
        dep.put("amountPaisa", pv); dep.put("method", methodV);
        // appliedPaisa tracks how much discharge has drawn from this deposit.
        dep.put("appliedPaisa", 0L); dep.put("receivedBy", actor != null ? actor : "");
        dep.put("journalId", null);
        // The deposit id exists before posting so the journal can reference it; the deposit is
        // stored only after posting succeeds.
        Map<String, Object> dRec = mkRec("hdep", dep);

        /* ڈیپازٹ = ذمہ داری: cash/bank ⊣ 1300 admissionDeposits */
        Map<String, Object> je = new LinkedHashMap<>();
        je.put("dateISO", todayISO()); je.put("memo", "Admission deposit " + str(adm.get("admissionNo")));
        je.put("sourceType", "admissionDeposit"); je.put("sourceId", dRec.get("id"));
        // Debits cash or bank and credits 1300 by the deposit; reconcile totals the debits of
        // these entries against the deposits.
        je.put("lines", jlines(jline(cashCode(methodV), pv, 0), jline("1300", 0, pv)));
        Result jr = postJournal(je, actor);
        if (!jr.ok) return jr;
        dRec.put("journalId", jr.record.get("id"));
        addRec("admissionDeposits", dRec);
        audit(actor, "admission_deposit", "admissionDeposits", str(dRec.get("id")),
                "داخلہ ڈپازٹ " + str(adm.get("admissionNo")) + " " + fmtFull(pv), dRec);
        return Result.of(dRec).with("journal", jr.record);
    }

    /* ===================== ADMISSION — DISCHARGE + BILL ===================== */

    private static long parseIsoMs(String iso) {
        /* توسیعی پارسر — ms ٹرم اور offset-less forms بھی؛ ناکامی پر موجودہ وقت */
        if (iso == null) return System.currentTimeMillis();
        // Each pattern is tried in UTC and the first that parses wins; DateFormat.parse ignores
        // trailing text, so a time with a suffix other than Z is read by the pattern without the
        // suffix.
        String[] pats = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : pats) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(iso).getTime();
            } catch (Exception ignored) {}
        }
        return System.currentTimeMillis();
    }

    /** started 24-hour periods (کم از کم 1) × tariff snapshot + rounds — discharge غائب پر ابھی۔ */
    public Map<String, Object> admissionCharges(Map<String, Object> adm, String dischargeAtISO) {
        // Elapsed time runs from admitAt to the discharge time, or to now, and is never negative.
        long ms = Math.max(0,
                (dischargeAtISO != null ? parseIsoMs(dischargeAtISO) : System.currentTimeMillis()) - parseIsoMs(str(adm.get("admitAt"))));
        // Days are started 24-hour periods, at least 1: 30 hours gives 2, exactly 48 hours gives
        // 2, 48 hours and a minute gives 3, and a discharge within the first hour gives 1.
        long days = Math.max(1, (long) Math.ceil((ms / 3600000.0) / 24.0));
        // The room charge uses the tariff snapshot from admission: 3 days at 5000 is 15000.
        long roomPaisa = lng(adm.get("tariffPaisaSnapshot")) * days;
        long roundsPaisa = 0;
        // Every round charge is added; rounds without a charge add nothing.
        for (Map<String, Object> r : listMaps(adm.get("rounds"))) roundsPaisa += lng(r.get("chargePaisa"));
        return draft("days", days, "roomPaisa", roomPaisa, "roundsPaisa", roundsPaisa, "totalPaisa", roomPaisa + roundsPaisa);
    }

    /** ڈسچارج + ایک finalized Bill — room charges + فی-round chargePaisa لائنیں،
     *  بعد میں ڈپازٹ کے appliedPaisa سے بیلنس صاف۔ bed → cleaning۔ */
    public Result dischargePatient(String admissionId, Map<String, Object> b, String actor) {
        ensure();
        if (!canAdmit()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId);
        if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");

        // The discharge time defaults to now.
        String dischargeAt = b.get("dischargeAtISO") != null ? str(b.get("dischargeAtISO")) : nowIso();
        if (dischargeAt.compareTo(str(adm.get("admitAt"))) < 0) return Result.err("discharge_before_admission"); // ISO مکمل — lexicographic درست

        Map<String, Object> ward = findLive("wards", str(adm.get("wardId")));
        // Charges use the discharge time given, so an earlier discharge time bills fewer days.
        Map<String, Object> charges = admissionCharges(adm, dischargeAt);

        // The invoice date is the discharge date.
        Map<String, Object> invIn = draft("patientId", adm.get("patientId"),
                "practitionerId", adm.get("consultantId"), "sourceKind", "admission", "sourceId", adm.get("id"),
                "dateISO", dischargeAt.length() >= 10 ? dischargeAt.substring(0, 10) : todayISO());
        Result inv = createDeptInvoice(invIn, actor);
        if (!inv.ok) return inv;
        Map<String, Object> invRec = inv.record;
        // Room charges become one line of qty days at the snapshot tariff.
        if (lng(charges.get("roomPaisa")) > 0) {
            addPricedLine(invRec, pricedLine("room", adm.get("wardId"), null, null,
                    "Room — " + (ward != null ? str(ward.get("name")) : "") + " × " + lng(charges.get("days")) + " day(s)",
                    lng(charges.get("days")), lng(adm.get("tariffPaisaSnapshot")), lng(charges.get("roomPaisa"))));
        }
        // Each charged round becomes its own line.
        for (Map<String, Object> r : listMaps(adm.get("rounds"))) {
            if (lng(r.get("chargePaisa")) > 0) {
                Map<String, Object> pr = findLive("practitioners", str(r.get("practitionerId")));
                addPricedLine(invRec, pricedLine("round", r.get("practitionerId"), null, null,
                        "Doctor round — " + (pr != null ? str(pr.get("name")) : "") + " " + (str(r.get("at")).length() >= 10 ? str(r.get("at")).substring(0, 10) : ""),
                        1, lng(r.get("chargePaisa")), lng(r.get("chargePaisa"))));
            }
        }
        // With no lines the invoice is soft-deleted and discharge is refused, so the patient stays
        // admitted.
        if (listOf(invRec.get("lines")).isEmpty()) {
            invRec.put("deletedAt", nowIso());
            save("invoices", invRec);
            return Result.err("empty_invoice"); // خالی بل حذف — جرنل نہیں
        }
        save("invoices", invRec);
        // The invoice is finalized and journaled before any deposit is applied.
        Result fin = finalizeInvoice(str(invRec.get("id")), actor);
        if (!fin.ok) return fin; // پہلے finalize
        /* ڈپازٹ بیلنس — ترتیب: finalize → apply → refresh → save */
        long applied = 0;
        // Deposits for this admission are drawn in stored order: a 12000 bill with deposits of
        // 5000 and 10000 uses 5000 and then 7000, leaving 3000 unused on the second.
        for (Map<String, Object> d : live("admissionDeposits")) {
            if (!str(adm.get("id")).equals(str(d.get("admissionId")))) continue;
            long avail = lng(d.get("amountPaisa")) - lng(d.get("appliedPaisa"));
            long bal = invoiceBalance(invRec);
            if (avail <= 0 || bal <= 0) break;
            long use = Math.min(avail, bal);
            d.put("appliedPaisa", lng(d.get("appliedPaisa")) + use);
            touchSave("admissionDeposits", d);
            // Applied deposit counts as paid and is also added to depositAppliedPaisa, which
            // reconcile matches against the deposits' applied totals.
            invRec.put("paidPaisa", lng(invRec.get("paidPaisa")) + use);
            invRec.put("depositAppliedPaisa", lng(invRec.get("depositAppliedPaisa")) + use);
            applied += use;
            audit(actor, "deposit_apply", "admissionDeposits", str(d.get("id")),
                    "ڈپازٹ لاگو " + fmtFull(use) + " → " + str(invRec.get("invoiceNo")), d);
        }
        // Recomputes the status, which becomes paid when the deposits covered the whole net.
        refreshInvoice(invRec);
        save("invoices", invRec);

        // The admission closes only after its bill is final and deposits are applied.
        adm.put("status", "discharged"); adm.put("dischargeAt", dischargeAt);
        adm.put("dischargeSummary", str(b.get("summary")));
        adm.put("followUpNote", str(b.get("followUp")));
        adm.put("invoiceId", invRec.get("id"));
        touchSave("admissions", adm);
        Map<String, Object> bed = findLive("beds", str(adm.get("bedId")));
        // The bed goes to cleaning and is unlinked.
        if (bed != null) { bed.put("status", "cleaning"); bed.put("currentAdmissionId", null); touchSave("beds", bed); }

        audit(actor, "admission_discharge", "admissions", str(adm.get("id")),
                "ڈسچارج " + str(adm.get("admissionNo")) + " — بل " + str(invRec.get("invoiceNo"))
                        + " " + fmtFull(lng(invRec.get("netPaisa"))), adm);
        Result out = Result.of(adm); out.with("invoice", invRec); out.with("charges", charges);
        out.with("depositAppliedPaisa", applied);
        return out;
    }

    // ===================== OT — booking → complete → package → bill =========

    @SuppressWarnings("unchecked")
    private static List<Object> otLinesOf(Object v) {
        List<Object> out = new ArrayList<>();
        // Rows without a label are dropped, and amounts clamp at zero.
        for (Map<String, Object> r : listMaps(v)) {
            if (str(r.get("label")).isEmpty()) continue;                 // بغیر label row حذف
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("label", str(r.get("label")));
            l.put("amountPaisa", Math.max(0, lng(r.get("amountPaisa"))));
            l.put("includedInPackage", truthy(r.get("includedInPackage")));
            out.add(l);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> otImplantsOf(Object v) {
        List<Object> out = new ArrayList<>();
        // Rows without a name are dropped.
        for (Map<String, Object> r : listMaps(v)) {
            if (str(r.get("name")).isEmpty()) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", str(r.get("name")));
            m.put("serialNo", str(r.get("serialNo")));
            m.put("supplier", str(r.get("supplier")));
            m.put("expiryISO", str(r.get("expiryISO")));
            out.add(m);
        }
        return out;
    }

    public Result scheduleOTCase(Map<String, Object> b, String actor) {
        ensure();
        // Theatre work is limited to owner, admin and doctor.
        if (!canOT()) return Result.err("forbidden");
        Map<String, Object> patient = findLive("patients", str(b.get("patientId")));
        if (patient == null) return Result.err("patient_not_found");
        Map<String, Object> surgeon = findLive("practitioners", str(b.get("surgeonId")));
        if (surgeon == null) return Result.err("practitioner_not_found");
        if (str(b.get("procedureName")).trim().isEmpty()) return Result.err("name_required");

        // The case number is taken after the patient, surgeon and procedure checks.
        long n = nextCounter("otCaseNo");
        Map<String, Object> check = new LinkedHashMap<>();
        for (String k : OT_CHECKLIST) check.put(k, Boolean.FALSE);   // defaults false — کوئی key حذف نہیں

        Map<String, Object> c = new LinkedHashMap<>();
        c.put("caseNo", "OT-" + pad5(n));
        c.put("patientId", patient.get("id")); c.put("admissionId", b.get("admissionId"));
        c.put("encounterId", b.get("encounterId"));
        c.put("procedureName", str(b.get("procedureName")).trim());
        c.put("surgeonId", surgeon.get("id"));
        c.put("assistantName", str(b.get("assistantName")));
        c.put("anesthetistName", str(b.get("anesthetistName")));
        c.put("theatre", str(b.get("theatre")));
        c.put("scheduledDateISO", b.get("scheduledDateISO") != null ? str(b.get("scheduledDateISO")) : todayISO());
        c.put("scheduledTime", str(b.get("scheduledTime")));
        c.put("status", "scheduled");
        c.put("checklist", check);
        c.put("startAt", null); c.put("endAt", null);
        c.put("operationNote", ""); c.put("anesthesiaNote", "");
        c.put("implants", new ArrayList<>());
        // packagePaisa is the fixed price, and lines flagged includedInPackage are covered by it.
        c.put("packagePaisa", Math.max(0, lng(b.get("packagePaisa"))));
        c.put("lines", new ArrayList<>());
        c.put("invoiceId", null); c.put("cancelReason", "");
        c.put("createdBy", actor != null ? actor : "");
        Map<String, Object> rec = mkRec("hotc", c);
        addRec("otCases", rec);
        audit(actor, "ot_schedule", "otCases", str(rec.get("id")),
                "آپریشن شیڈول " + str(rec.get("caseNo")) + " — " + str(rec.get("procedureName"))
                        + " — " + str(patient.get("mrn")), rec);
        return Result.of(rec);
    }

    /** تخمینہ — package + وہ لائنیں جو package میں شامل نہیں */
    public static long otEstimate(Map<String, Object> c) {
        // A package of 50000 with an 8000 line included and a 3000 line not included gives 53000.
        long sum = 0;
        for (Map<String, Object> l : listMaps(c.get("lines"))) {
            if (!truthy(l.get("includedInPackage"))) sum += lng(l.get("amountPaisa"));
        }
        return lng(c.get("packagePaisa")) + sum;
    }

    /** completed/cancelled کیس میں ترمیم نہیں؛ صرف دیے گئے fields بدلتے ہیں۔ */
    public Result updateOTCase(String caseId, Map<String, Object> b, String actor) {
        ensure();
        if (!canOT()) return Result.err("forbidden");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        String st = str(c.get("status"));
        // Completed and cancelled cases are read-only; scheduled cases can be edited.
        if ("completed".equals(st) || "cancelled".equals(st)) return Result.err("invalid_status");

        // Only keys from OT_CHECKLIST are read, and each one given is set through truthy.
        if (b.get("checklist") instanceof Map) {
            Map<String, Object> ck = new LinkedHashMap<>(mapOf(c.get("checklist")));
            for (String k : OT_CHECKLIST) if (mapOf(b.get("checklist")).get(k) != null) ck.put(k, truthy(mapOf(b.get("checklist")).get(k)));
            c.put("checklist", ck);
        }
        for (String k : new String[]{"assistantName", "anesthetistName", "theatre", "scheduledDateISO", "scheduledTime", "operationNote", "anesthesiaNote"}) {
            if (b.get(k) != null) c.put(k, str(b.get(k)));
        }
        if (b.get("packagePaisa") != null) c.put("packagePaisa", Math.max(0, lng(b.get("packagePaisa"))));
        // Lines and implants are replaced in full when given as lists, not merged.
        if (b.get("lines") instanceof List) c.put("lines", otLinesOf(b.get("lines")));
        if (b.get("implants") instanceof List) c.put("implants", otImplantsOf(b.get("implants")));
        touchSave("otCases", c);
        audit(actor, "ot_update", "otCases", str(c.get("id")), "OT ترمیم " + str(c.get("caseNo")), c);
        return Result.of(c).with("estimatePaisa", otEstimate(c));
    }

    /** scheduled only — checklist پورا ہو تو completed؛
     *  implants/لائنیں/package/notes دیے گئے ہوں تو اپڈیٹ۔ */
    public Result completeOTCase(String caseId, Map<String, Object> b, String actor) {
        ensure();
        if (!canOT()) return Result.err("forbidden");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        if (!"scheduled".equals(str(c.get("status")))) return Result.err("invalid_status");

        // Checklist updates sent in this call are merged first, then every item must be true, so
        // the checklist can be completed in the same call.
        Map<String, Object> ck = new LinkedHashMap<>(mapOf(c.get("checklist")));
        if (b.get("checklist") instanceof Map) {
            for (String k : OT_CHECKLIST) if (mapOf(b.get("checklist")).get(k) != null) ck.put(k, truthy(mapOf(b.get("checklist")).get(k)));
        }
        for (String k : OT_CHECKLIST) {
            if (!truthy(ck.get(k))) return Result.err("checklist_incomplete");
        }
        c.put("checklist", ck);
        // Start and end default to now when not given.
        c.put("startAt", b.get("startAtISO") != null ? str(b.get("startAtISO")) : nowIso());
        c.put("endAt", b.get("endAtISO") != null ? str(b.get("endAtISO")) : nowIso());
        if (b.get("operationNote") != null) c.put("operationNote", str(b.get("operationNote")));
        if (b.get("anesthesiaNote") != null) c.put("anesthesiaNote", str(b.get("anesthesiaNote")));
        if (b.get("implants") instanceof List) c.put("implants", otImplantsOf(b.get("implants")));
        if (b.get("lines") instanceof List) c.put("lines", otLinesOf(b.get("lines")));
        if (b.get("packagePaisa") != null) c.put("packagePaisa", Math.max(0, lng(b.get("packagePaisa"))));
        c.put("status", "completed");
        touchSave("otCases", c);
        audit(actor, "ot_complete", "otCases", str(c.get("id")),
                "آپریشن مکمل " + str(c.get("caseNo")) + " — تخمینہ " + fmtFull(otEstimate(c)), c);
        return Result.of(c);
    }

    /** scheduled only — وجہ لازم۔ */
    public Result cancelOTCase(String caseId, String actor, String reason) {
        ensure();
        if (!canOT()) return Result.err("forbidden");
        // The reason is checked before the lookup.
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        if (!"scheduled".equals(str(c.get("status")))) return Result.err("invalid_status");
        c.put("status", "cancelled");
        c.put("cancelReason", reason.trim());
        touchSave("otCases", c);
        audit(actor, "ot_cancel", "otCases", str(c.get("id")),
                "آپریشن منسوخ " + str(c.get("caseNo")) + ": " + reason, c);
        return Result.of(c);
    }

    /** completed + بل نہیں ⇒ ایک finalized Bill
     *  (included لائنیں type ot_included amount 0؛ package لائن فیس؛ لائنیں اپنی فیس)۔
     *  empty (package 0 + لائن نہیں) ⇒ deletedAt، بل/جرنل نہیں۔ */
    public Result billOTCase(String caseId, String actor) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        // Only completed cases that are not yet billed can be billed.
        if (!"completed".equals(str(c.get("status")))) return Result.err("not_finalized");
        if (c.get("invoiceId") != null) return Result.err("already_billed");

        Result cr = createDeptInvoice(draft("patientId", c.get("patientId"), "practitionerId", c.get("surgeonId"),
                "sourceKind", "ot", "sourceId", c.get("id")), actor);
        if (!cr.ok) return cr;
        Map<String, Object> inv = cr.record;
        // The package becomes one line at its price.
        if (lng(c.get("packagePaisa")) > 0) {
            addPricedLine(inv, pricedLine("ot_package", c.get("id"), null, null,
                    "OT Package — " + str(c.get("procedureName")) + " (" + str(c.get("caseNo")) + ")",
                    1, lng(c.get("packagePaisa")), lng(c.get("packagePaisa"))));
        }
        for (Map<String, Object> ln : listMaps(c.get("lines"))) {
            // Included items are listed at zero so they appear on the bill, while other lines are
            // billed only if positive.
            if (truthy(ln.get("includedInPackage"))) {
                addPricedLine(inv, pricedLine("ot_included", c.get("id"), null, null,
                        str(ln.get("label")) + " (package شامل)", 1, 0, 0));
            } else if (lng(ln.get("amountPaisa")) > 0) {
                addPricedLine(inv, pricedLine("ot", c.get("id"), null, null,
                        str(ln.get("label")), 1, lng(ln.get("amountPaisa")), lng(ln.get("amountPaisa"))));
            }
        }
        // With no package and no lines the invoice is soft-deleted and nothing is journaled.
        if (listOf(inv.get("lines")).isEmpty()) {
            inv.put("deletedAt", nowIso());
            save("invoices", inv);
            return Result.err("empty_invoice");
        }
        save("invoices", inv);
        Result fin = finalizeInvoice(str(inv.get("id")), actor);
        if (!fin.ok) return fin;
        // invoiceId is set only after finalize succeeds.
        c.put("invoiceId", inv.get("id"));
        touchSave("otCases", c);
        audit(actor, "ot_bill", "otCases", str(c.get("id")),
                "OT بل " + str(c.get("caseNo")) + " → " + str(inv.get("invoiceNo")) + " " + fmtFull(lng(inv.get("netPaisa"))), c);
        return Result.of(c).with("invoice", inv);
    }


    /* ===================== STORAGE ===================== */


    public static final class MemoryStore implements Store {
        /**
         * Rows per table are keyed by id in insertion order.
         */
        public final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
        /**
         * Backs getKv and putKv for the settings and counters JSON.
         */
        public final Map<String, String> kv = new HashMap<>();

        public List<Map<String, Object>> all(String t) {
            List<Map<String, Object>> out = new ArrayList<>();
            LinkedHashMap<String, Map<String, Object>> m = tables.get(t);
            // A fresh list is built on each call, as ensure() requires, since it keeps the list
            // and appends to it.
            if (m != null) for (Map<String, Object> r : m.values()) out.add(MmJson.copy(r));
            return out;
        }
        public void put(String t, Map<String, Object> row) {
            LinkedHashMap<String, Map<String, Object>> m = tables.get(t);
            if (m == null) { m = new LinkedHashMap<>(); tables.put(t, m); }
            // Rows are keyed by their id, so a second put with the same id replaces the earlier
            // row in place and keeps its position.
            m.put(MmCore.str(row.get("id")), MmJson.copy(row));
        }
        public void remove(String t, String id) {
            LinkedHashMap<String, Map<String, Object>> m = tables.get(t);
            if (m != null) m.remove(id);
        }
        public String getKv(String k) { return kv.get(k); }
        public void putKv(String k, String v) { kv.put(k, v); }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // RESULT ENVELOPE
    // ══════════════════════════════════════════════════════════════════════════

    public static final class Result {
        /**
         * ok decides which of record and error is meaningful.
         */
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        /** Extra fields returned alongside the record or error. */
        public Map<String, Object> extra;

        /**
         * Success envelope; record may be null, as in setRole.
         */
        static Result of(Map<String, Object> rec) {
            Result r = new Result(); r.ok = true; r.record = rec; return r;
        }
        /**
         * Failure envelope with an error code and no record.
         */
        static Result err(String code) {
            Result r = new Result(); r.ok = false; r.error = code; return r;
        }
        /**
         * Adds a named extra and returns the same Result for chaining; works on errors too, as
         * when overpayment carries balancePaisa.
         */
        Result with(String k, Object v) {
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(k, v);
            return this;
        }
    }
}
