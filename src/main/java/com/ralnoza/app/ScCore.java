/*
 * Keeps school or college records in memory, one list per name in COLLECTIONS, loaded once from a
 * pluggable Store into the map M and written back row by row. Settings and numbering counters are
 * held as two JSON values in the Store's key-value area. Most public operations call ensure(),
 * validate input, create a row with mkRec and addRaw or edit a live row and save it, then append a
 * hash-chained audit entry. Fee receipts, reversals, expenses, payroll and vendor payments also
 * post balanced journals through postJournal, which trialBalance, the cash and bank books and
 * reconcileFees read back.
 */
package com.ralnoza.app;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Core store for the school/college collections. Reuses the pure helpers of
 * {@link MmCore} (money, ids, hashing, clock) by delegation and is generic
 * over {@link Store}.
 */
public final class ScCore {

    /** Storage hook. Rows are raw table records. */
    public interface Store {
        /**
         * Returns every stored row of one table, soft-deleted rows included. ensure() calls it
         * once per collection and keeps the returned list itself as the in-memory list, so later
         * inserts through addRaw are appended to that same list.
         */
        java.util.List<Map<String, Object>> all(String table);

        /**
         * Works as an upsert keyed by the row's id: ScCore calls it for brand-new rows from addRaw
         * and again after editing a row in place from save, so an implementation has to replace an
         * existing row with the same id instead of adding a second one.
         */
        void put(String table, Map<String, Object> row);

        /**
         * Deletes a row outright. In this class it is called only from payChallan, to drop a
         * receipt whose journal could not be posted; ordinary deletion is a soft delete that goes
         * through put with deletedAt set.
         */
        void remove(String table, String id);

        /**
         * Read with the keys settings and counters; a null result makes ensure() treat the value
         * as absent and fall back to defaults.
         */
        String getKv(String key);

        /**
         * Receives the JSON text produced by persistMeta for the same two keys, rewritten in full
         * on every call.
         */
        void putKv(String key, String value);
    }

    /**
     * Single return type for every mutating operation: ok with error on failure, or ok with the
     * touched row in record. The remaining fields are payloads that only some operations fill,
     * such as created and skipped from generateChallans, questions from startAttempt or staff from
     * onboardRecruit.
     */
    public static final class Result {
        /**
         * True on success; when false, only error and sometimes data are meaningful.
         */
        public boolean ok;
        /**
         * A short snake_case code such as not_found or invalid_transition, meant for callers to
         * branch on rather than to show as text.
         */
        public String error;
        public Map<String, Object> record;
        /**
         * Set by billServiceRecord to the challan it created.
         */
        public Map<String, Object> challan;
        /**
         * Set by submitAttempt to the mark registered from the attempt, or null when none was.
         */
        public Map<String, Object> mark;
        public Map<String, Object> staff;
        /**
         * Secondary row: the enrollment from enrollApplication, or the refreshed challan from
         * payChallan and reversePayment.
         */
        public Map<String, Object> extra;
        /**
         * Set by payVendorBill to the journal entry it posted.
         */
        public Map<String, Object> journal;
        /**
         * Free-form context: the settings map from setupInstitution, refused transition states,
         * journal totals on an unbalanced entry, or small flags such as needsApproval.
         */
        public Map<String, Object> data;
        /**
         * Challans created by generateChallans in this call.
         */
        public List<Map<String, Object>> created;
        public List<Map<String, Object>> notices;
        public List<Map<String, Object>> stops;
        public List<Map<String, Object>> questions;
        /**
         * Multi-row payloads: attendance records, conflicting slots, transitioned marks, payroll
         * records or import errors, depending on the operation.
         */
        public List<Map<String, Object>> records;
        /**
         * Numeric side results: count from markAbsenceNotified, addedPaisa and updated from
         * accrueLateFees, finePaisa from returnBook; fields an operation does not set stay 0.
         */
        public long count, addedPaisa, updated, finePaisa;
        /**
         * Student ids whose challan already existed for the same idempotency key in
         * generateChallans.
         */
        public List<Object> skipped;

        /**
         * Success with the main row; record stays null for operations that touch many rows, such
         * as generateChallans or transitionMarks.
         */
        static Result ok(Map<String, Object> record) {
            Result result = new Result();
            result.ok = true;
            result.record = record;
            return result;
        }

        /**
         * Failure carrying only a code; callers often attach context to data afterwards, for
         * example the from and to statuses of a refused transition.
         */
        static Result err(String error) {
            Result result = new Result();
            result.ok = false;
            result.error = error;
            return result;
        }
    }

    // ---- static rules / seeds ---------------------------------------------

    /** Collection names; each maps to its own storage table. */
    public static final String[] COLLECTIONS = {
            "campuses", "academicYears", "terms", "gradeLevels", "programs", "departments", "classes", "sections",
            "subjects", "classrooms", "periods", "admissionApplications", "students", "guardians", "studentGuardians",
            "admissionDocuments", "studentDocuments", "enrollments", "studentStatusHistory", "staff", "staffDocuments",
            "staffContracts", "salaryStructures", "payrollRuns", "payrollRecords", "payslips", "leaveBalances",
            "teacherAllocations", "timetables", "timetableSlots", "curriculumUnits", "lessonPlans", "assignments",
            "learningResources", "submissions", "attendanceSessions", "attendanceRecords", "leaveRequests",
            "disciplineRecords", "authorizedPickups", "examSessions", "examSchedules", "questionBank", "questions",
            "marks", "gradeScales", "resultApprovals", "reportCards", "transcripts", "accounts", "feeHeads",
            "feeStructures", "challans", "challanLines", "feePayments", "concessions", "expenses", "budgets",
            "budgetLines", "journalEntries", "bankAccounts", "libraryItems", "bookLoans", "inventoryItems",
            "stockMovements", "vendors", "purchaseRequests", "purchaseOrders", "assets", "vehicles", "drivers",
            "transportRoutes", "routeStops", "transportAssignments", "maintenanceTickets", "serviceRecords",
            "announcements", "messageTemplates", "messageLogs", "auditLog", "importJobs", "recruitmentApplications",
            "overtimeRecords", "complaints", "examAttempts", "appraisals", "transportAttendance"};

    /** Institution type to operating mode. */
    public static String modeForType(String t) {
        // Maps the institution type onto the operating mode: intermediate_college gives college,
        // school_college gives mixed, and any other value, null included, gives school.
        // saveSettings and setupInstitution rerun it after every change so mode never drifts from
        // type.
        if ("intermediate_college".equals(t)) return "college";
        if ("school_college".equals(t)) return "mixed";
        return "school";
    }

    /** Default fee heads — [code, nameUr, nameEn]. */
    public static final String[][] SEED_FEE_HEADS = {
            {"admission", "داخلہ فیس", "Admission Fee"},
            {"tuition", "ٹیوشن فیس", "Tuition Fee"},
            {"annual", "سالانہ فنڈ", "Annual Fund"},
            {"exam", "امتحانی فیس", "Exam Fee"},
            {"lab", "لیب فیس", "Lab Fee"},
            {"transport", "ٹرانسپورٹ فیس", "Transport Fee"},
            {"other", "دیگر فیس", "Other Fee"},
    };

    /** Default chart of accounts — [code, nameUr, nameEn, type]. */
    public static final String[][] SEED_COA = {
            {"1000", "اثاثے", "Assets", "asset"},
            {"1100", "کیش", "Cash", "asset"},
            {"1200", "بینک", "Bank", "asset"},
            {"1300", "فیس وصول طلب", "Fee Receivables", "asset"},
            {"2000", "واجبات", "Liabilities", "liability"},
            {"2100", "ادائیگی طلب", "Payables", "liability"},
            {"3000", "فنڈ بیلنس", "Fund Balance", "fund"},
            {"4000", "فیس آمدن", "Fee Income", "income"},
            {"4100", "داخلہ آمدن", "Admission Income", "income"},
            {"4200", "دیگر آمدن", "Other Income", "income"},
            {"5000", "انتظامی اخراجات", "Administrative Expenses", "expense"},
            {"5100", "تنخواہیں", "Salaries", "expense"},
            {"5200", "بجلی و سہولات", "Utilities", "expense"},
            {"5300", "تعلیمی اخراجات", "Educational Expenses", "expense"},
            {"5400", "مرمت", "Repairs", "expense"},
            {"5500", "دیگر اخراجات", "Other Expenses", "expense"},
    };

    /** User roles. */
    public static final String[] ROLES = {"principal", "accountant", "teacher", "admission_officer", "auditor"};

    // ---- delegated MmCore utils -------------------------------------------

    public static String str(Object v) {
        // Thin pass-throughs to MmCore so this class and its callers share one set of conversion,
        // formatting and hashing rules; the behaviour, including on null input, is whatever MmCore
        // defines.
        return MmCore.str(v);
    }

    public static long lng(Object v) {
        // Used for every paisa amount and counter read from a row, since stored values may come
        // back from JSON as other number types or text.
        return MmCore.lng(v);
    }

    public static double dbl(Object v) {
        // Used for marks, hours, quantities and rates that may carry fractions; money is rounded
        // back to long paisa wherever it is stored.
        return MmCore.dbl(v);
    }

    public static boolean truthy(Object v) {
        // Used for flags such as late, isPrimary, active and enabled that may be stored as
        // booleans or other values.
        return MmCore.truthy(v);
    }

    public static Map<String, Object> draft(Object... kv) {
        // Builds a map from alternating key and value arguments; nearly every row and result map
        // in this class is made through it.
        return MmCore.draft(kv);
    }

    public static List<Object> listOf(Object o) {
        return MmCore.listOf(o);
    }

    /**
     * Keeps only the elements that are maps, so a list holding strings or nulls yields just its
     * map elements. Used wherever nested arrays such as journal lines, fee lines, bands or CSV
     * rows are read.
     */
    public static List<Map<String, Object>> listMaps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object x : MmCore.listOf(o)) if (x instanceof Map) out.add((Map<String, Object>) x);
        return out;
    }

    /**
     * Full timestamp used for createdAt, updatedAt, audit times and history entries; todayISO
     * below gives the date string that every date comparison in this class uses.
     */
    public static String nowIso() {
        return MmCore.nowIso();
    }

    public static String todayISO() {
        return MmCore.todayISO();
    }

    /**
     * Money is held everywhere as whole paisa in longs; fmt and fmtFull only render it, and audit
     * summaries use fmtFull.
     */
    public static String fmt(long paisa) {
        return MmCore.fmt(paisa);
    }

    public static String fmtFull(long paisa) {
        return MmCore.fmtFull(paisa);
    }

    public static String sha256hex(String s) {
        // The hash behind the audit chain, snapshot digests and attendance tokens; callers slice
        // its hex output to 16 or 12 characters.
        return MmCore.sha256hex(s);
    }

    /**
     * Zero-pads a counter to at least four digits with a fixed US locale so the digits stay ASCII:
     * 7 gives 0007 and 12345 stays 12345. Used for the APP, ADM, STU, CH, RC, JE, LN, MT and PAY
     * numbers.
     */
    static String pad4(long n) {
        return String.format(Locale.US, "%04d", n);
    }

    /**
     * Builds an id from the prefix, an underscore and the first 16 hex digits of a random UUID
     * with its dashes removed. Seeded accounts and fee heads replace this with fixed ids
     * afterwards.
     */
    static String uid(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** "auditLog" → "sc_audit_log" (uppercase → "_"+lowercase). */
    public static String tableFor(String col) {
        // Prefixes sc_ and turns each uppercase letter into an underscore plus its lowercase:
        // studentStatusHistory becomes sc_student_status_history and students stays sc_students.
        // Every Store call goes through this, so renaming a collection changes its table.
        StringBuilder sb = new StringBuilder("sc_");
        for (int i = 0; i < col.length(); i++) {
            char ch = col.charAt(i);
            if (Character.isUpperCase(ch)) sb.append('_').append(Character.toLowerCase(ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    // ---- core store -------------------------------------------------------

    public final Store store;
    /**
     * In-memory rows per collection name, filled by ensure(). Each list holds live and
     * soft-deleted rows; rows are edited in place and reach the Store only through save, touchSave
     * or addRaw.
     */
    private final Map<String, List<Map<String, Object>>> M = new HashMap<>();
    /**
     * Set after the first load, so later ensure() calls skip reloading and only repair missing
     * settings, counters or seed rows.
     */
    private boolean loaded;
    /**
     * Institution profile, role, approval thresholds, library fine rate and the nested late-fee
     * policy; persisted as JSON under the settings key.
     */
    private Map<String, Object> settings;
    /**
     * Running numbers for human-readable document numbers; each is incremented and persisted
     * before the new number is formatted into a row.
     */
    private Map<String, Object> counters;

    /**
     * The Store is fixed for the life of the instance; nothing is read from it until the first
     * ensure() call.
     */
    public ScCore(Store store) {
        this.store = store;
    }

    /**
     * Lazy loader that public reads and writes call first; synchronized so two threads cannot both
     * run the first load. After loading, the remaining checks run on every call and may write
     * defaults or seed rows.
     */
    public synchronized void ensure() {
        if (!loaded) {
            // Each collection takes the list the Store returns for its table.
            for (String col : COLLECTIONS) M.put(col, store.all(tableFor(col)));
            String sraw = store.getKv("settings");
            String craw = store.getKv("counters");
            // Parsed with MmJson; an absent key leaves the field null so the branches below can
            // supply defaults.
            settings = sraw == null ? null : MmJson.parseObj(sraw);
            counters = craw == null ? null : MmJson.parseObj(craw);
            loaded = true;
        }
        // Fresh-install path, taken only when no settings were stored. Counters are replaced here
        // as well, even if a counters entry was loaded. Defaults include approval thresholds of
        // 1,000,000 paisa for concessions and 5,000,000 paisa for expenses, and a disabled
        // late-fee policy.
        if (settings == null) {
            settings = draft(
                    "institutionName", "", "type", "middle_high", "mode", "school", "logo", "",
                    "phone", "", "address", "", "email", "", "registrationNo", "",
                    "currentRole", "principal", "accountingBasis", "cash", "fyStart", "",
                    "concessionApprovalThresholdPaisa", 1_000_000L,
                    "expenseApprovalThresholdPaisa", 5_000_000L,
                    "auditHead", "SC-GENESIS",
                    "libraryFinePerDayPaisa", 0L);
            // Late-fee policy: default off/zero.
            settings.put("lateFeePolicy", draft(
                    "enabled", false, "type", "flat", "value", 0L, "graceDays", 0L, "capPaisa", 0L));
            // Every counter starts at 0, so the first number of each kind is 0001.
            counters = draft(
                    "studentNo", 0L, "admissionNo", 0L, "challanNo", 0L, "receiptNo", 0L,
                    "journalNo", 0L, "applicationNo", 0L, "loanNo", 0L, "ticketNo", 0L, "payrollNo", 0L);
            // Seeding before persistMeta writes the seed rows first, and M now holds them, so the
            // additive checks below find non-empty tables and do not seed twice.
            seed();
            persistMeta();
        }
        // Covers a Store that has settings but no counters entry. This branch does not persist, so
        // the defaults reach the Store only when some operation next calls persistMeta.
        if (counters == null) {
            counters = draft("studentNo", 0L, "admissionNo", 0L, "challanNo", 0L, "receiptNo", 0L,
                    "journalNo", 0L, "applicationNo", 0L, "loanNo", 0L, "ticketNo", 0L, "payrollNo", 0L);
        }
        // additive seed: a pre-existing store gains the default accounts/heads
        // once (only if those tables are still empty)
        if (liveDirect("accounts").isEmpty() && M.get("accounts").isEmpty()) seedAccounts();
        // The check uses liveDirect and M rather than live(), because live() calls ensure() and
        // these lines run on every ensure() call, which would recurse without end. The second
        // condition means a table holding only soft-deleted rows is not reseeded.
        if (liveDirect("feeHeads").isEmpty() && M.get("feeHeads").isEmpty()) seedHeads();
    }

    /**
     * Writes the default chart of accounts and fee heads; called only from the fresh-install path.
     */
    private void seed() {
        seedAccounts();
        seedHeads();
    }

    /**
     * Each account gets the fixed id scacct_ plus its code, for example scacct_1100, replacing the
     * random id from mkRec. postJournal looks accounts up by code, so payments depend on 1100,
     * 1200, 2100, 4000 and 5100 staying live.
     */
    private void seedAccounts() {
        for (String[] a : SEED_COA) {
            Map<String, Object> rec = mkRec("scacct", draft("code", a[0], "nameUr", a[1], "nameEn", a[2], "type", a[3], "active", true));
            rec.put("id", "scacct_" + a[0]);
            addRaw("accounts", rec);
        }
    }

    /**
     * Same pattern with ids such as scfh_tuition; isDefault separates these heads from ones added
     * by addFeeHead.
     */
    private void seedHeads() {
        for (String[] h : SEED_FEE_HEADS) {
            Map<String, Object> rec = mkRec("scfh", draft("code", h[0], "nameUr", h[1], "nameEn", h[2], "active", true, "isDefault", true));
            rec.put("id", "scfh_" + h[0]);
            addRaw("feeHeads", rec);
        }
    }

    /**
     * Writes both values every time, so each counter increment also rewrites the whole settings
     * JSON.
     */
    private void persistMeta() {
        store.putKv("settings", MmJson.stringify(settings));
        store.putKv("counters", MmJson.stringify(counters));
    }

    /**
     * Insert path: appends to the in-memory list and writes the Store. No id check is made, so
     * callers must pass a row that is not already in M.
     */
    private void addRaw(String col, Map<String, Object> rec) {
        M.get(col).add(rec);
        store.put(tableFor(col), rec);
    }

    /**
     * Update path for a row already in M; the caller has edited it in place, so only the Store
     * write is left.
     */
    private void save(String col, Map<String, Object> rec) {
        store.put(tableFor(col), rec);
    }

    /**
     * Creates the common row envelope: random id, equal createdAt and updatedAt, and a null
     * deletedAt that marks the row live. Data keys are copied after the envelope, so a supplied
     * id, createdAt or deletedAt replaces the generated value.
     */
    private Map<String, Object> mkRec(String prefix, Map<String, Object> data) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", uid(prefix));
        String now = nowIso();
        rec.put("createdAt", now);
        rec.put("updatedAt", now);
        rec.put("deletedAt", null);
        if (data != null) rec.putAll(data);
        return rec;
    }

    /** Non-deleted rows of a collection, without loading first. */
    private List<Map<String, Object>> liveDirect(String col) {
        // Same filter as live() without calling ensure(), for use inside ensure() itself.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : M.get(col)) if (r.get("deletedAt") == null) out.add(r);
        return out;
    }

    /** Non-deleted rows of a collection. */
    public List<Map<String, Object>> live(String col) {
        // Returns a new list, but the rows in it are the in-memory objects, so editing one changes
        // M and still needs save to persist.
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : M.get(col)) if (r.get("deletedAt") == null) out.add(r);
        return out;
    }

    /** All rows including deleted. */
    public List<Map<String, Object>> all(String col) {
        // Returns the in-memory list itself, soft-deleted rows included; adding to it directly
        // bypasses the Store and the audit log.
        ensure();
        return M.get(col);
    }

    /**
     * Linear scan over live rows with the first id match winning, so a soft-deleted row counts as
     * absent and every not_found error in this class also covers deleted rows.
     */
    public Map<String, Object> get(String col, String id) {
        for (Map<String, Object> r : live(col)) if (str(r.get("id")).equals(id)) return r;
        return null;
    }

    /**
     * Returns the live settings map; in-memory edits through it are lost on reload unless saved
     * with saveSettings.
     */
    public Map<String, Object> settings() {
        ensure();
        return settings;
    }

    public Map<String, Object> counters() {
        ensure();
        return counters;
    }

    /**
     * The role is a single settings value rather than a per-user one, so switching it changes
     * permissions for every caller of the helpers below.
     */
    public String currentRole() {
        ensure();
        return str(settings.get("currentRole"));
    }

    /**
     * Every role in ROLES except auditor may write.
     */
    public boolean canWrite() {
        String r = currentRole();
        return "principal".equals(r) || "accountant".equals(r) || "teacher".equals(r)
                || "admission_officer".equals(r);
    }

    /**
     * decideConcession checks this before changing a concession.
     */
    public boolean canApprove() {
        return "principal".equals(currentRole());
    }

    /**
     * Finance access for principal and accountant only.
     */
    public boolean canFinance() {
        String r = currentRole();
        return "principal".equals(r) || "accountant".equals(r);
    }

    // ---- audit ------------------------------------------------------------

    public void saveSettings(Map<String, Object> patch, String user) {
        // Merges the patch over the current settings, then recomputes mode from type, so a patch
        // that sets mode directly is overridden. Settings are persisted before the audit entry is
        // written.
        ensure();
        settings.putAll(patch);
        settings.put("mode", modeForType(str(settings.get("type"))));
        persistMeta();
        audit(user, "settings_update", "settings", null, "ترتیبات محفوظ");
    }

    /**
     * Audit entry without a snapshot; its hash then has no trailing digest segment.
     */
    public Map<String, Object> audit(String user, String action, String table, String recordId, String summary) {
        return audit(user, action, table, recordId, summary, null);
    }

    /**
     * Appends one link to the audit hash chain. The hash covers prevHash, time, user, action,
     * table, record id, summary and an optional snapshot digest joined with pipes, so changing any
     * of them later makes verifyChain fail. The layout must stay identical to the recomputation in
     * verifyChain.
     */
    public Map<String, Object> audit(String user, String action, String table, String recordId,
                                     String summary, Map<String, Object> snapshot) {
        ensure();
        List<Map<String, Object>> j = M.get("auditLog");
        // The chain starts from the fixed SC-GENESIS text when no earlier entry carries a hash.
        String head = "SC-GENESIS";
        // Scans backwards for the newest hashed entry, so rows without a hash are passed over
        // instead of breaking the link.
        for (int i = j.size() - 1; i >= 0; i--) {
            if (j.get(i).get("hash") != null) {
                head = str(j.get(i).get("hash"));
                break;
            }
        }
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", uid("scaud"));
        rec.put("at", nowIso());
        rec.put("user", user == null ? "" : user);
        // The role stored on the entry comes from settings at the moment of the call.
        rec.put("role", currentRole());
        rec.put("action", action);
        rec.put("table", table);
        rec.put("recordId", recordId);
        rec.put("summary", summary == null ? "" : summary);
        String sdig = null;
        if (snapshot != null) {
            // The digest is the first 16 hex characters of SHA-256 over the snapshot's JSON text;
            // only the digest is kept on the entry.
            sdig = sha256hex(MmJson.stringify(snapshot)).substring(0, 16);
            rec.put("snapshotDigest", sdig);
        }
        rec.put("prevHash", head);
        // A null recordId enters the hash as an empty string while the entry keeps null;
        // verifyChain applies the same substitution.
        rec.put("hash", sha256hex(head + "|" + rec.get("at") + "|" + rec.get("user") + "|" + action
                + "|" + table + "|" + (recordId == null ? "" : recordId) + "|" + rec.get("summary")
                + (sdig != null ? "|" + sdig : "")));
        // Added to M before the Store write, so the next audit call chains from this entry at
        // once.
        j.add(rec);
        store.put(tableFor("auditLog"), rec);
        return rec;
    }

    /** Walks the audit hash chain: {ok:true, checked} or {ok:false, brokenAtIndex, reason}. */
    public Map<String, Object> verifyChain() {
        // Replays the chain from the start. Entries before the first hashed one are skipped; after
        // that every entry needs a hash, the first hashed entry must point at SC-GENESIS, each
        // later prevHash must equal the previous hash, and each stored hash must equal a fresh
        // recomputation. The first failure is returned with its list index.
        ensure();
        List<Map<String, Object>> j = M.get("auditLog");
        String prev = "SC-GENESIS";
        long checked = 0;
        boolean started = false;
        for (int i = 0; i < j.size(); i++) {
            Map<String, Object> e = j.get(i);
            if (e.get("hash") == null) {
                // A hashless entry is tolerated only before the first hashed one.
                if (started)
                    return draft("ok", false, "brokenAtIndex", (long) i, "reason", "missing_hash");
                continue;
            }
            if (!started) {
                started = true;
                if (!"SC-GENESIS".equals(str(e.get("prevHash"))))
                    return draft("ok", false, "brokenAtIndex", (long) i, "reason", "bad_genesis_link");
            } else if (!prev.equals(str(e.get("prevHash")))) {
                return draft("ok", false, "brokenAtIndex", (long) i, "reason", "prev_hash_mismatch");
            }
            // Mirrors audit(): the digest segment is appended only when the entry has one.
            String sdig = e.get("snapshotDigest") != null ? "|" + str(e.get("snapshotDigest")) : "";
            String expect = sha256hex(str(e.get("prevHash")) + "|" + str(e.get("at")) + "|" + str(e.get("user"))
                    + "|" + str(e.get("action")) + "|" + str(e.get("table")) + "|"
                    + (e.get("recordId") == null ? "" : str(e.get("recordId"))) + "|" + str(e.get("summary")) + sdig);
            if (!expect.equals(str(e.get("hash"))))
                return draft("ok", false, "brokenAtIndex", (long) i, "reason", "hash_mismatch");
            prev = str(e.get("hash"));
            // checked counts hashed entries that passed, so an empty log or one without hashes
            // passes with checked 0.
            checked++;
        }
        return draft("ok", true, "checked", checked);
    }

    /** Generic audit entry recorded against the settings table. */
    public void noteAudit(String action, String summary, String user) {
        // Records against the settings table with no record id, for actions that have no row of
        // their own.
        audit(user, action, "settings", null, summary);
    }

    // ---- 1. INSTITUTION SETUP ---------------------------------------------

    public Result setupInstitution(Map<String, Object> draft, String user) {
        // Copies only the listed profile keys, and only those present and non-null in the draft,
        // so absent keys keep their old values. Thresholds, role and late-fee policy cannot be
        // changed through here; saveSettings handles those.
        ensure();
        Map<String, Object> d = draft == null ? draft() : draft;
        String[] keys = {"institutionName", "type", "phone", "address", "email", "registrationNo", "logo"};
        for (String k : keys) if (d.get(k) != null) settings.put(k, d.get(k));
        settings.put("mode", modeForType(str(settings.get("type"))));
        persistMeta();
        audit(user, "institution_setup", "settings", null, "ادارہ سیٹ اپ: " + str(settings.get("institutionName")));
        // No row is returned; the whole settings map goes back in data.
        Result ok = Result.ok(null);
        ok.data = settings;
        return ok;
    }

    // ---- generic add / update / softDelete --------------------------------

    /** Generic add — validates against COLLECTIONS, returns {ok, record}. */
    public Result addTo(String col, String prefix, Map<String, Object> data, String user) {
        // Generic insert for any collection named in COLLECTIONS except auditLog, which only
        // audit() appends to, keeping every log row inside the hash chain.
        ensure();
        boolean known = false;
        for (String c : COLLECTIONS) if (c.equals(col)) {
            known = true;
            break;
        }
        // Unknown names are refused before M.get, which holds no list for them.
        if (!known || "auditLog".equals(col)) return Result.err("collection_not_allowed");
        // The default id prefix is sc; the input passes through MmJson.copy before the envelope is
        // added.
        Map<String, Object> rec = mkRec(prefix == null ? "sc" : prefix, data == null ? draft() : MmJson.copy(data));
        addRaw(col, rec);
        audit(user, "add", col, "" + rec.get("id"), "نیا ریکارڈ: " + col);
        return Result.ok(rec);
    }

    /** Generic patch by table + id; patch keys are spread onto the record. */
    public Result updateSimple(String col, String id, Map<String, Object> patch, String user) {
        // No collection check and no ensure() call of its own; get() loads through live(). Patch
        // keys overwrite any field, id and deletedAt included, and updatedAt is set after the
        // patch so it always reflects this call.
        Map<String, Object> rec = get(col, id);
        if (rec == null) return Result.err("not_found");
        rec.putAll(patch);
        rec.put("updatedAt", nowIso());
        save(col, rec);
        audit(user, "update", col, id, "ریکارڈ اپڈیٹ");
        return Result.ok(rec);
    }

    /** Generic soft delete — students are never deleted. */
    public Result softDelete(String col, String id, String user) {
        // Sets deletedAt instead of removing the row, so it drops out of live() and get() but
        // stays in all() and the Store. Student rows are refused; their lifecycle goes through
        // changeStudentStatus and anonymizeStudent.
        ensure();
        if ("students".equals(col)) return Result.err("student_hard_delete_forbidden");
        Map<String, Object> rec = get(col, id);
        if (rec == null) return Result.err("not_found");
        rec.put("deletedAt", nowIso());
        rec.put("updatedAt", nowIso());
        save(col, rec);
        audit(user, "soft_delete", col, id, "soft delete");
        return Result.ok(rec);
    }

    // --- RECRUIT ---------------------------------------------------------
    public Result addStaff(Map<String, Object> data, String by) {
        // Creates a staff row with name required; role defaults to teacher, status to active, and
        // the two list fields to new empty lists. The full row is hashed into the audit entry as a
        // snapshot.
        ensure();
        if (data == null || str(data.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> s = mkRec("scstaff", draft("name", data.get("name"), "role", data.get("role") == null ? "teacher" : data.get("role"),
                "phone", str(data.get("phone")), "email", str(data.get("email")), "qualification", str(data.get("qualification")),
                "experience", str(data.get("experience")), "campusId", data.get("campusId"), "status", data.get("status") == null ? "active" : data.get("status"),
                "documentsChecklist", data.get("documentsChecklist") == null ? new ArrayList<>() : data.get("documentsChecklist"),
                "emergencyContacts", data.get("emergencyContacts") == null ? new ArrayList<>() : data.get("emergencyContacts")));
        addRaw("staff", s);
        audit(by, "staff_add", "staff", str(s.get("id")), "نیا اسٹاف: " + str(s.get("name")), s);
        return Result.ok(s);
    }

    // --- ADMISSION -------------------------------------------------------
    public Result addApplication(Map<String, Object> data, String by) {
        // Registers an admission application in status received with a one-entry history. Both
        // counters advance and are persisted before the row is built; admissionNo moves only here,
        // so the numbers stay in step, for example APP-0003 with ADM-0003.
        ensure();
        if (data == null || str(data.get("firstName")).isEmpty()) return Result.err("first_name_required");
        counters.put("applicationNo", lng(counters.get("applicationNo")) + 1);
        counters.put("admissionNo", lng(counters.get("admissionNo")) + 1);
        persistMeta();
        List<Map<String, Object>> history = new ArrayList<>();
        history.add(draft("status", "received", "at", nowIso(), "by", by == null ? "" : by));
        Map<String, Object> a = mkRec("scapp", draft("applicationNo", "APP-" + pad4(lng(counters.get("applicationNo"))),
                "admissionNo", "ADM-" + pad4(lng(counters.get("admissionNo"))), "firstName", data.get("firstName"), "lastName", str(data.get("lastName")),
                "dob", str(data.get("dob")), "gender", str(data.get("gender")), "phone", str(data.get("phone")),
                "guardianName", str(data.get("guardianName")), "guardianPhone", str(data.get("guardianPhone")),
                "classId", data.get("classId"), "sectionId", data.get("sectionId"), "programId", data.get("programId"),
                "campusId", data.get("campusId"), "previousSchool", str(data.get("previousSchool")),
                "previousResult", str(data.get("previousResult")), "transferCertificate", str(data.get("transferCertificate")),
                "bFormNo", str(data.get("bFormNo")),
                "documentsChecklist", data.get("documentsChecklist") == null ? new ArrayList<>() : data.get("documentsChecklist"),
                "status", "received", "history", history));
        // The snapshot makes the audit hash cover every field of the new application.
        addRaw("admissionApplications", a);
        audit(by, "admission_add", "admissionApplications", str(a.get("id")), "داخلہ درخواست: " + str(a.get("applicationNo")), a);
        return Result.ok(a);
    }

    /**
     * Moving to enrolled through this method only changes the status; creating the student,
     * guardian and enrollment rows is the job of enrollApplication.
     */
    public Result transitionApplication(String id, String toStatus, String by, String note) {
        ensure();
        Map<String, Object> a = get("admissionApplications", id);
        if (a == null) return Result.err("not_found");
        Map<String, String[]> allowed = new HashMap<>();
        allowed.put("received", new String[] { "screening", "rejected" });
        allowed.put("screening", new String[] { "interview", "rejected" });
        allowed.put("interview", new String[] { "approved", "rejected" });
        allowed.put("approved", new String[] { "enrolled" });
        allowed.put("rejected", new String[] {});
        allowed.put("enrolled", new String[] {});
        // A status missing from the map gives null and is refused, as are the final states
        // rejected and enrolled, whose arrays are empty.
        String[] next = allowed.get(str(a.get("status")));
        boolean ok = false;
        if (next != null) for (String s : next) if (s.equals(toStatus)) ok = true;
        // The refused move is echoed in data so callers can show from and to.
        if (!ok) { Result x = Result.err("invalid_transition"); x.data = draft("from", str(a.get("status")), "to", toStatus); return x; }
        a.put("status", toStatus);
        // History is copied into a new list and replaced, not appended in place.
        List<Object> h = new ArrayList<>(listOf(a.get("history")));
        h.add(draft("status", toStatus, "at", nowIso(), "by", by == null ? "" : by, "note", note == null ? "" : note));
        a.put("history", h); a.put("updatedAt", nowIso());
        save("admissionApplications", a);
        // The audit action is admission_ plus the target, for example admission_screening.
        audit(by, "admission_" + toStatus, "admissionApplications", id, "درخواست " + str(a.get("applicationNo")) + " → " + toStatus);
        return Result.ok(a);
    }

    /** enrollApplication (writes students/guardians/studentGuardians/enrollments). */
    public Result enrollApplication(String id, String by, Map<String, Object> data) {
        // Turns an approved application into a student, an optional guardian with its link row, an
        // enrollment and a status-history row, then marks the application enrolled. Only status
        // approved is accepted, so a second call on the same application fails with not_approved.
        // Class, section and shift from data override the application.
        ensure();
        if (data == null) data = draft();
        Map<String, Object> a = get("admissionApplications", id);
        if (a == null) return Result.err("not_found");
        if (!"approved".equals(str(a.get("status")))) return Result.err("not_approved");
        // An explicit student number must not match any live student; soft-deleted students are
        // not checked.
        String studentNo = data.get("studentNo") == null ? null : str(data.get("studentNo"));
        if (studentNo != null) {
            for (Map<String, Object> st : live("students")) if (studentNo.equals(str(st.get("studentNo")))) return Result.err("duplicate_student_no");
        }
        // Auto numbering advances the counter until the formatted number is unused by any live
        // student. Example: counter at 3 with STU-0004 already taken by a manual entry gives
        // STU-0005 and leaves the counter at 5. The counter is persisted once after the loop.
        if (studentNo == null) {
            do {
                counters.put("studentNo", lng(counters.get("studentNo")) + 1);
                studentNo = "STU-" + pad4(lng(counters.get("studentNo")));
                boolean taken = false;
                for (Map<String, Object> st : live("students")) if (studentNo.equals(str(st.get("studentNo")))) { taken = true; break; }
                if (!taken) break;
            } while (true);
            persistMeta();
        }
        Map<String, Object> s = mkRec("scstu", draft("studentNo", studentNo, "admissionNo", a.get("admissionNo"),
                "firstName", a.get("firstName"), "lastName", a.get("lastName"), "dob", a.get("dob"), "gender", a.get("gender"),
                "photo", str(data.get("photo")), "campusId", a.get("campusId"), "classId", data.get("classId") != null ? data.get("classId") : a.get("classId"),
                "sectionId", data.get("sectionId") != null ? data.get("sectionId") : a.get("sectionId"),
                "programId", a.get("programId"), "shift", data.get("shift") == null ? "morning" : data.get("shift"),
                "status", "enrolled", "previousSchool", a.get("previousSchool"), "previousResult", a.get("previousResult"),
                "transferCertificate", a.get("transferCertificate"), "bFormNo", a.get("bFormNo"),
                "documentsChecklist", a.get("documentsChecklist") == null ? new ArrayList<>() : MmJson.copyList(listOf(a.get("documentsChecklist"))),
                "emergencyContacts", data.get("emergencyContacts") == null ? new ArrayList<>() : data.get("emergencyContacts")));
        // Rows are written in dependency order: the student first, so the guardian link and
        // enrollment can carry its id.
        addRaw("students", s);
        Map<String, Object> g = null;
        // A guardian row is created only when the application names one; it is linked as primary
        // and without portal access, and relation defaults to father.
        if (!str(a.get("guardianName")).isEmpty()) {
            g = mkRec("scgrd", draft("name", a.get("guardianName"), "phone", str(a.get("guardianPhone")), "relation", data.get("guardianRelation") == null ? "father" : data.get("guardianRelation")));
            addRaw("guardians", g);
            addRaw("studentGuardians", mkRec("scsg", draft("studentId", s.get("id"), "guardianId", g.get("id"),
                    "relation", g.get("relation"), "isPrimary", true, "portalAccess", false)));
        }
        // The enrollment copies class, section and program from the new student, so overrides from
        // data reach it too; academicYearId comes only from data.
        Map<String, Object> en = mkRec("scenr", draft("studentId", s.get("id"), "applicationId", a.get("id"),
                "academicYearId", data.get("academicYearId"), "classId", s.get("classId"), "sectionId", s.get("sectionId"),
                "programId", s.get("programId"), "dateISO", todayISO(), "status", "active"));
        addRaw("enrollments", en);
        // The history row starts from applicant, a status the student row itself never holds.
        addRaw("studentStatusHistory", mkRec("scssh", draft("studentId", s.get("id"), "fromStatus", "applicant",
                "toStatus", "enrolled", "at", nowIso(), "by", by == null ? "" : by, "reason", "admission approved")));
        // The application is saved only after all new rows exist, and from now on carries
        // studentId.
        a.put("status", "enrolled"); a.put("studentId", s.get("id"));
        List<Object> h = new ArrayList<>(listOf(a.get("history")));
        h.add(draft("status", "enrolled", "at", nowIso(), "by", by == null ? "" : by));
        a.put("history", h);
        save("admissionApplications", a);
        audit(by, "enrollment", "students", str(s.get("id")), "داخلہ مکمل: " + studentNo, s);
        // Returns the student as record, the enrollment as extra, and the guardian in data, an
        // empty map when none was created.
        Result r = Result.ok(s); r.extra = en; r.data = draft("guardian", g == null ? new LinkedHashMap<>() : g);
        return r;
    }

    /**
     * Creates a student without an application, with the same duplicate check and numbering as
     * enrollApplication.
     */
    public Result addStudentDirect(Map<String, Object> data, String by) {
        ensure();
        if (data == null) data = draft();
        if (data.get("studentNo") != null) {
            for (Map<String, Object> st : live("students")) if (str(data.get("studentNo")).equals(str(st.get("studentNo")))) return Result.err("duplicate_student_no");
        }
        String studentNo = data.get("studentNo") == null ? null : str(data.get("studentNo"));
        if (studentNo == null) {
            do {
                counters.put("studentNo", lng(counters.get("studentNo")) + 1);
                studentNo = "STU-" + pad4(lng(counters.get("studentNo")));
                boolean taken = false;
                for (Map<String, Object> st : live("students")) if (studentNo.equals(str(st.get("studentNo")))) { taken = true; break; }
                if (!taken) break;
            } while (true);
            persistMeta();
        }
        // Defaults cover numbers, names, status enrolled and empty lists; the caller's data is
        // copied over them, so it can set any field.
        Map<String, Object> s = draft("studentNo", studentNo, "admissionNo", "", "firstName", "", "lastName", "",
                "status", "enrolled", "documentsChecklist", new ArrayList<Object>(), "emergencyContacts", new ArrayList<Object>());
        // studentNo is forced back to the checked or generated value after the copy.
        s.putAll(MmJson.copy(data)); s.put("studentNo", studentNo);
        Map<String, Object> rec = mkRec("scstu", s);
        addRaw("students", rec);
        audit(by, "student_add", "students", str(rec.get("id")), "طالب علم: " + studentNo, rec);
        return Result.ok(rec);
    }

    /**
     * Sets any target status without checking the current one and logs the old and new status to
     * studentStatusHistory; unlike applications and marks, no transition table applies.
     */
    public Result changeStudentStatus(String id, String toStatus, String by, String reason) {
        ensure();
        Map<String, Object> s = get("students", id);
        if (s == null) return Result.err("not_found");
        String from = str(s.get("status"));
        s.put("status", toStatus); s.put("updatedAt", nowIso());
        save("students", s);
        addRaw("studentStatusHistory", mkRec("scssh", draft("studentId", id, "fromStatus", from, "toStatus", toStatus,
            "at", nowIso(), "by", by == null ? "" : by, "reason", reason == null ? "" : reason)));
        audit(by, "student_status", "students", id, from + " → " + toStatus);
        return Result.ok(s);
    }

    /** anonymizeStudent: approval required; scrubs personal fields. */
    public Result anonymizeStudent(String id, String by, String approvedBy) {
        // approvedBy must be non-empty and is stored as anonymizedBy. The row and its id are kept,
        // so links from enrollments, marks and challans still resolve. The audit entry carries no
        // snapshot.
        ensure();
        if (approvedBy == null || approvedBy.isEmpty()) return Result.err("approval_required");
        Map<String, Object> s = get("students", id);
        if (s == null) return Result.err("not_found");
        s.put("firstName", "ANONYMIZED"); s.put("lastName", ""); s.put("bFormNo", "");
        s.put("photo", ""); s.put("emergencyContacts", new ArrayList<>()); s.put("status", "anonymized");
        s.put("anonymizedBy", approvedBy); s.put("updatedAt", nowIso());
        save("students", s);
        audit(by, "student_anonymize", "students", id, "منظور شدہ anonymization");
        return Result.ok(s);
    }

    // --- ACADEMICS --------------------------------------------------------
    public Result allocateTeacher(Map<String, Object> data, String by) {
        // Stores one teacher assignment and returns the teacher's weekly total across all live
        // allocations, this one included.
        ensure();
        if (data == null) data = draft();
        // periodsPerWeek is rounded and clamped at 0: 4.6 becomes 5 and -2 becomes 0.
        Map<String, Object> a = mkRec("scalloc", draft("staffId", data.get("staffId"), "classId", data.get("classId"),
                "sectionId", data.get("sectionId"), "subjectId", data.get("subjectId"),
                "periodsPerWeek", Math.max(0L, Math.round(dbl(data.get("periodsPerWeek")))), "academicYearId", data.get("academicYearId")));
        addRaw("teacherAllocations", a);
        audit(by, "allocation_add", "teacherAllocations", str(a.get("id")), "استاد allocation");
        Result r = Result.ok(a); r.data = draft("workload", teacherWorkload(str(data.get("staffId"))));
        return r;
    }

    /**
     * Sums periodsPerWeek over live allocations of one staff id; an unknown id gives 0.
     */
    public long teacherWorkload(String staffId) {
        long sum = 0;
        for (Map<String, Object> a : live("teacherAllocations")) if (str(a.get("staffId")).equals(staffId)) sum += lng(a.get("periodsPerWeek"));
        return sum;
    }

    /**
     * Checks a new slot against every live slot with the same day and period; all clashes are
     * collected before refusing, so one request can report several, each naming the slot it hit.
     * Day defaults to Mon and period to 1.
     */
    public Result addTimetableSlot(Map<String, Object> data, String by) {
        ensure();
        if (data == null) data = draft();
        String day = data.get("day") == null ? "Mon" : str(data.get("day"));
        String period = data.get("period") == null ? "1" : str(data.get("period"));
        List<Map<String, Object>> conflicts = new ArrayList<>();
        for (Map<String, Object> sl : live("timetableSlots")) {
            // Day and period compare as strings, so period 01 and period 1 do not clash.
            if (!day.equals(str(sl.get("day"))) || !period.equals(str(sl.get("period")))) continue;
            // Teacher and room clashes only apply when the new slot names a teacher or room.
            if (data.get("staffId") != null && str(data.get("staffId")).equals(str(sl.get("staffId")))) conflicts.add(draft("type", "teacher", "slotId", sl.get("id")));
            if (data.get("roomId") != null && str(data.get("roomId")).equals(str(sl.get("roomId")))) conflicts.add(draft("type", "room", "slotId", sl.get("id")));
            // A class clash needs both class and section to match; a missing section counts as
            // empty, so two section-less slots of the same class clash while sections A and B do
            // not.
            if (data.get("classId") != null && str(data.get("classId")).equals(str(sl.get("classId"))) && strOrEq(data.get("sectionId"), sl.get("sectionId"))) conflicts.add(draft("type", "class", "slotId", sl.get("id")));
        }
        // The conflict list goes to records; explainConflict can turn it into text.
        if (!conflicts.isEmpty()) { Result x = Result.err("timetable_conflict"); x.records = conflicts; return x; }
        Map<String, Object> slot = mkRec("sctts", draft("day", day, "period", period, "classId", data.get("classId"),
                "sectionId", data.get("sectionId"), "subjectId", data.get("subjectId"), "staffId", data.get("staffId"),
                "roomId", data.get("roomId"), "timetableId", data.get("timetableId")));
        addRaw("timetableSlots", slot);
        audit(by, "timetable_slot", "timetableSlots", str(slot.get("id")), "ٹائم ٹیبل سلاٹ " + day + " " + period);
        return Result.ok(slot);
    }
    /**
     * String equality where null and empty count as equal.
     */
    private boolean strOrEq(Object a, Object b) { return (a == null ? "" : str(a)).equals(b == null ? "" : str(b)); }

    // --- ATTENDANCE -------------------------------------------------------
    public static String attendanceKey(String kind, String dateISO, Object classId, Object sectionId) {
        // Builds kind|date|class|section with empty parts for nulls, for example student|D|c1| for
        // a class with no section. submitAttendance uses it to detect repeat submissions and
        // attendanceToken reuses the layout.
        return kind + "|" + dateISO + "|" + (classId == null ? "" : classId) + "|" + (sectionId == null ? "" : sectionId);
    }

    /**
     * Records one session plus one row per entry in records; kind defaults to student, date to
     * today and each record's status to present.
     */
    public Result submitAttendance(Map<String, Object> data, String by) {
        ensure();
        if (data == null) data = draft();
        String kind = data.get("kind") == null ? "student" : str(data.get("kind"));
        String dateISO = data.get("dateISO") == null ? todayISO() : str(data.get("dateISO"));
        String key = attendanceKey(kind, dateISO, data.get("classId"), data.get("sectionId"));
        for (Map<String, Object> s : live("attendanceSessions")) {
            // Only session rows are compared; a live session with the same key blocks the
            // submission unless its status is corrected.
            if (key.equals(str(s.get("key"))) && !"corrected".equals(str(s.get("status")))) return Result.err("duplicate_attendance");
        }
        Map<String, Object> sess = mkRec("scatts", draft("key", key, "kind", kind, "dateISO", dateISO,
                "classId", data.get("classId"), "sectionId", data.get("sectionId"),
                "submittedBy", by == null ? "" : by, "status", "submitted"));
        // The session is stored first so every record can carry sessionId.
        addRaw("attendanceSessions", sess);
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> r : listMaps(data.get("records"))) {
            Map<String, Object> rec = mkRec("scattr", draft("sessionId", sess.get("id"), "personId", r.get("personId"),
                    "kind", kind, "dateISO", dateISO, "status", r.get("status") == null ? "present" : r.get("status"),
                    "late", truthy(r.get("late")), "earlyLeave", truthy(r.get("earlyLeave")),
                    "note", str(r.get("note"))));
            // Records are written one by one; a single audit entry gives their count.
            addRaw("attendanceRecords", rec); records.add(rec);
        }
        audit(by, "attendance_submit", "attendanceSessions", str(sess.get("id")), "حاضری " + kind + " " + dateISO + ": " + records.size());
        Result res = Result.ok(sess); res.records = records;
        return res;
    }

    /** Corrects a recorded entry in place (never deletes it); a reason is required. */
    public Result correctAttendance(String recordId, String newStatus, String by, String reason) {
        // Changes only the status of one record and stores the previous status in a correction
        // map; a later correction replaces that map, so only the latest from value is kept.
        ensure();
        if (reason == null || reason.isEmpty()) return Result.err("reason_required");
        Map<String, Object> r = get("attendanceRecords", recordId);
        if (r == null) return Result.err("not_found");
        String oldS = str(r.get("status"));
        r.put("status", newStatus);
        r.put("correction", draft("from", oldS, "by", by == null ? "" : by, "reason", reason, "at", nowIso()));
        r.put("updatedAt", nowIso());
        save("attendanceRecords", r);
        audit(by, "attendance_correction", "attendanceRecords", recordId, "حاضری درستگی: " + oldS + " → " + newStatus + " — " + reason);
        return Result.ok(r);
    }

    // ── leave requests ───────────────────────────────────────────────────
    public Result addLeave(Map<String, Object> data, String by) {
        // Creates a pending request; toISO falls back to fromISO and both fall back to today, so a
        // request without dates covers one day.
        ensure();
        Map<String, Object> d = data == null ? draft() : data;
        Map<String, Object> lv = mkRec("sclv", draft(
            "personId", d.get("personId"),
            "personType", d.get("personType") == null ? "student" : d.get("personType"),
            "fromISO", d.get("fromISO") == null ? todayISO() : d.get("fromISO"),
            "toISO", d.get("toISO") == null ? (d.get("fromISO") == null ? todayISO() : d.get("fromISO")) : d.get("toISO"),
            "reason", str(d.get("reason")), "status", "pending"));
        addRaw("leaveRequests", lv);
        audit(by, "leave_add", "leaveRequests", str(lv.get("id")), "چھٹی درخواست");
        return Result.ok(lv);
    }
    /**
     * Only a pending request can be decided; any decision other than approve, null included,
     * rejects.
     */
    public Result decideLeave(String id, String decision, String by) {
        ensure();
        Map<String, Object> lv = get("leaveRequests", id);
        if (lv == null) return Result.err("not_found");
        if (!"pending".equals(str(lv.get("status")))) return Result.err("not_pending");
        lv.put("status", "approve".equals(decision) ? "approved" : "rejected");
        lv.put("decidedBy", by == null ? "" : by);
        lv.put("updatedAt", nowIso());
        save("leaveRequests", lv);
        audit(by, "leave_" + lv.get("status"), "leaveRequests", id, "چھٹی " + lv.get("status"));
        return Result.ok(lv);
    }

    // ── attendance report ────────────────────────────────────────────────
    public Map<String, Object> attendanceReport(Map<String, Object> f) {
        // Counts live attendance records matching an optional kind and inclusive date range.
        // Statuses other than present, absent or leave count only in total, and late is counted
        // independently of status.
        ensure();
        Map<String, Object> filter = f == null ? draft() : f;
        long total = 0, present = 0, absent = 0, leave = 0, late = 0;
        for (Map<String, Object> r : live("attendanceRecords")) {
            if (filter.get("kind") != null && !str(filter.get("kind")).equals(str(r.get("kind")))) continue;
            // Dates compare as strings, which orders correctly for yyyy-MM-dd values.
            if (filter.get("fromISO") != null && str(r.get("dateISO")).compareTo(str(filter.get("fromISO"))) < 0) continue;
            if (filter.get("toISO") != null && str(r.get("dateISO")).compareTo(str(filter.get("toISO"))) > 0) continue;
            total++;
            String st = str(r.get("status"));
            if ("present".equals(st)) present++;
            else if ("absent".equals(st)) absent++;
            else if ("leave".equals(st)) leave++;
            if (truthy(r.get("late"))) late++;
        }
        Map<String, Object> by = draft("present", present, "absent", absent, "leave", leave, "late", late);
        // Rate is present over total as a percent with one decimal: 7 of 9 gives 77.8. No records
        // give 0.0.
        return draft("total", total, "by", by,
            "rate", total > 0 ? (Math.round((double) present / total * 1000.0) / 10.0) : 0.0);
    }

    // ── accounts, journal, trial balance / cash book / bank book ─────────
    public Map<String, Object> accountByCode(String code) {
        // Finds a live account by code; String.valueOf turns a null code into the text null rather
        // than throwing.
        for (Map<String, Object> a : live("accounts"))
            if (str(a.get("code")).equals(String.valueOf(code))) return a;
        return null;
    }

    /**
     * Posts a double-entry journal; fee, expense, payroll and vendor operations all go through
     * here. Lines are normalised to accountCode, debitPaisa and creditPaisa before any check.
     */
    public Result postJournal(Map<String, Object> payload, String by) {
        ensure();
        Map<String, Object> p = payload == null ? draft() : payload;
        List<Map<String, Object>> lines = new ArrayList<>();
        long dr = 0, cr = 0;
        for (Map<String, Object> ln : listMaps(p.get("lines"))) {
            Map<String, Object> l = draft("accountCode", str(ln.get("accountCode")),
                "debitPaisa", lng(ln.get("debitPaisa")), "creditPaisa", lng(ln.get("creditPaisa")));
            lines.add(l);
            dr += lng(l.get("debitPaisa"));
            cr += lng(l.get("creditPaisa"));
        }
        // Refuses an empty line list, a debit total that is not positive, or debits unequal to
        // credits, returning both totals in data. Example: debit 500 on 1100 with credit 500 on
        // 4000 passes; debit 500 with credit 400 fails, as do lines of 0 and 0.
        if (lines.isEmpty() || dr <= 0 || dr != cr) {
            Result r = Result.err("unbalanced_journal");
            r.data = draft("debitPaisa", dr, "creditPaisa", cr);
            return r;
        }
        // The account check runs after the balance check, so an unbalanced entry with an unknown
        // account reports unbalanced_journal; every code must be a live account.
        for (Map<String, Object> l : lines)
            if (accountByCode(str(l.get("accountCode"))) == null) {
                Result r = Result.err("account_not_found");
                r.data = draft("accountCode", str(l.get("accountCode")));
                return r;
            }
        // The counter advances only after both checks pass, so refused entries use no journal
        // number.
        counters.put("journalNo", lng(counters.get("journalNo")) + 1);
        persistMeta();
        // dateISO defaults to today and sourceType to manual; sourceType and sourceId tie the
        // entry back to the row that caused it.
        Map<String, Object> je = mkRec("scje", draft(
            "journalNo", "JE-" + pad4(lng(counters.get("journalNo"))),
            "dateISO", p.get("dateISO") == null ? todayISO() : p.get("dateISO"),
            "lines", lines, "memo", str(p.get("memo")),
            "sourceType", p.get("sourceType") == null ? "manual" : p.get("sourceType"),
            "sourceId", p.get("sourceId"), "postedBy", by == null ? "" : by,
            "periodLocked", Boolean.FALSE));
        addRaw("journalEntries", je);
        audit(by, "journal_post", "journalEntries", str(je.get("id")),
            "جرنل " + je.get("journalNo") + " " + fmtFull(dr), je);
        return Result.ok(je);
    }

    /**
     * Totals debits and credits per account code over every line of every live journal, with rows
     * in first-seen order, plus grand totals and a balanced flag. Entries from postJournal are
     * each balanced, so their sums agree.
     */
    public Map<String, Object> trialBalance() {
        ensure();
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        for (Map<String, Object> je : live("journalEntries"))
            for (Map<String, Object> ln : listMaps(je.get("lines"))) {
                String code = str(ln.get("accountCode"));
                Map<String, Object> row = byCode.get(code);
                if (row == null) {
                    row = draft("accountCode", code, "debitPaisa", 0L, "creditPaisa", 0L);
                    byCode.put(code, row);
                }
                row.put("debitPaisa", lng(row.get("debitPaisa")) + lng(ln.get("debitPaisa")));
                row.put("creditPaisa", lng(row.get("creditPaisa")) + lng(ln.get("creditPaisa")));
            }
        List<Map<String, Object>> rows = new ArrayList<>(byCode.values());
        long td = 0, tc = 0;
        for (Map<String, Object> r : rows) {
            td += lng(r.get("debitPaisa"));
            tc += lng(r.get("creditPaisa"));
        }
        Map<String, Object> out = draft("debitPaisa", td, "creditPaisa", tc, "balanced", td == tc);
        out.put("rows", rows);
        return out;
    }

    /**
     * Cash book lists lines on account 1100 and bank book those on 1200, in journal order, with no
     * running balance.
     */
    public List<Map<String, Object>> cashBook() { return book("1100"); }
    public List<Map<String, Object>> bankBook() { return book("1200"); }

    /**
     * One output row per matching line, copying journal number, date and memo; a journal that
     * touches the same code twice gives two rows.
     */
    private List<Map<String, Object>> book(String code) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> je : live("journalEntries"))
            for (Map<String, Object> ln : listMaps(je.get("lines")))
                if (code.equals(str(ln.get("accountCode"))))
                    out.add(draft("journalNo", je.get("journalNo"), "dateISO", je.get("dateISO"),
                        "memo", je.get("memo"), "debitPaisa", lng(ln.get("debitPaisa")),
                        "creditPaisa", lng(ln.get("creditPaisa"))));
        return out;
    }

    // ── fee heads + structures ───────────────────────────────────────────
    public Result addFeeHead(Map<String, Object> data, String by) {
        // Adds a fee head whose trimmed code is unique among live heads; each name falls back to
        // the other, so supplying only nameEn fills both.
        ensure();
        Map<String, Object> d = data == null ? draft() : data;
        String code = str(d.get("code")).trim();
        if (code.isEmpty()) return Result.err("code_required");
        for (Map<String, Object> h : live("feeHeads"))
            if (code.equals(str(h.get("code")))) return Result.err("duplicate_fee_head");
        Map<String, Object> h = mkRec("scfh", draft(
            "code", code,
            "nameUr", d.get("nameUr") == null ? str(d.get("nameEn")) : d.get("nameUr"),
            "nameEn", d.get("nameEn") == null ? str(d.get("nameUr")) : d.get("nameEn"),
            "active", Boolean.TRUE, "isDefault", Boolean.FALSE));
        addRaw("feeHeads", h);
        audit(by, "fee_head_add", "feeHeads", str(h.get("id")), "فیس ہیڈ " + code);
        return Result.ok(h);
    }
    /**
     * Builds a fee structure from lines of headId and amountPaisa; zero amounts are allowed, but a
     * negative amount or no lines at all gives invalid_lines. The stored totalPaisa is a sum at
     * creation; generateChallans recomputes totals from the lines.
     */
    public Result addFeeStructure(Map<String, Object> data, String by) {
        ensure();
        Map<String, Object> d = data == null ? draft() : data;
        List<Map<String, Object>> lines = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> ln : listMaps(d.get("lines"))) {
            long amt = lng(ln.get("amountPaisa"));
            if (amt < 0) return Result.err("invalid_lines");
            lines.add(draft("headId", ln.get("headId"), "amountPaisa", amt));
            total += amt;
        }
        if (lines.isEmpty()) return Result.err("invalid_lines");
        Map<String, Object> s = mkRec("scfs", draft(
            "name", str(d.get("name")), "classId", d.get("classId"), "programId", d.get("programId"),
            "periodLabel", str(d.get("periodLabel")), "lines", lines, "totalPaisa", total, "active", Boolean.TRUE));
        addRaw("feeStructures", s);
        audit(by, "fee_structure_add", "feeStructures", str(s.get("id")), "فیس اسٹرکچر " + s.get("name"));
        return Result.ok(s);
    }

    // ── late-fee policy ──────────────────────────────────────────────────
    public long lateFeeFor(long amountPaisa, String dueDateISO, String issueDateISO) {
        // Computes a late fee from settings lateFeePolicy. Returns 0 when the policy is missing or
        // disabled, there is no due date, the delay is within grace, or a date fails to parse.
        // percent takes a share of the amount, per_day multiplies by days late, and any other type
        // is a flat value.
        ensure();
        Map<String, Object> pol = (Map<String, Object>) settings.get("lateFeePolicy");
        if (pol == null || !truthy(pol.get("enabled")) || dueDateISO == null || dueDateISO.isEmpty()) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            Date due = f.parse(dueDateISO);
            Date issue = f.parse(issueDateISO == null ? todayISO() : issueDateISO);
            // Whole days between the two UTC dates; an issue date before the due date gives a
            // negative count and so no fee.
            long daysLate = (issue.getTime() - due.getTime()) / (24L * 60 * 60 * 1000);
            // Grace is inclusive: with graceDays 5, five days late gives 0 and six days late is
            // charged.
            if (daysLate <= lng(pol.get("graceDays"))) return 0;
            String type = str(pol.get("type"));
            long fee;
            // Examples: percent 2 on 100000 paisa gives 2000; per_day 50 with 10 days late gives
            // 500; flat 20000 gives 20000.
            if ("percent".equals(type)) fee = Math.round(amountPaisa * dbl(pol.get("value")) / 100.0);
            else if ("per_day".equals(type)) fee = Math.round(dbl(pol.get("value")) * daysLate);
            else fee = Math.round(dbl(pol.get("value")));
            // A positive cap limits the fee, so the flat 20000 above with capPaisa 15000 becomes
            // 15000; a cap of 0 means no cap.
            if (lng(pol.get("capPaisa")) > 0 && fee > lng(pol.get("capPaisa"))) fee = lng(pol.get("capPaisa"));
            return fee;
        } catch (Exception e) { return 0; }
    }

    // ── challans (auto, never duplicated) ────────────────────────────────
    public Result generateChallans(Map<String, Object> opts, String by) {
        // Creates one unpaid challan per target student for a fee structure. Targets are the given
        // studentIds or, when none are given, live enrolled students whose class and program match
        // wherever the structure sets them. The period comes from opts or falls back to the
        // structure.
        ensure();
        Map<String, Object> o = opts == null ? draft() : opts;
        Map<String, Object> structure = get("feeStructures", str(o.get("structureId")));
        if (structure == null) return Result.err("structure_not_found");
        List<String> studentIds = new ArrayList<>();
        // Explicit ids are used as given, without the status, class and program filters.
        if (o.get("studentIds") != null && !listOf(o.get("studentIds")).isEmpty())
            for (Object s : listOf(o.get("studentIds"))) studentIds.add(str(s));
        else for (Map<String, Object> s : live("students")) {
            if (!"enrolled".equals(str(s.get("status")))) continue;
            if (structure.get("classId") != null && !str(structure.get("classId")).equals(str(s.get("classId")))) continue;
            if (structure.get("programId") != null && !str(structure.get("programId")).equals(str(s.get("programId")))) continue;
            studentIds.add(str(s.get("id")));
        }
        List<Map<String, Object>> created = new ArrayList<>();
        List<Object> skipped = new ArrayList<>();
        String period = str(o.get("periodLabel") == null ? structure.get("periodLabel") : o.get("periodLabel"));
        for (String sid : studentIds) {
            // The key is student|structure|period. Only live challans are checked, so a
            // soft-deleted challan no longer blocks a new one for the same key and a rerun of the
            // same batch only fills gaps.
            String idem = sid + "|" + str(structure.get("id")) + "|" + period;
            boolean dup = false;
            for (Map<String, Object> c : live("challans")) if (idem.equals(str(c.get("idempotencyKey")))) { dup = true; break; }
            if (dup) { skipped.add(sid); continue; }

            List<Map<String, Object>> lines = new ArrayList<>();
            long total = 0;
            // Each structure line gets its own challanLines row, and the challan keeps a copy of
            // the line with its lineId.
            for (Map<String, Object> sl : listMaps(structure.get("lines"))) {
                Map<String, Object> line = mkRec("scchl", draft(
                    "headId", sl.get("headId"), "amountPaisa", lng(sl.get("amountPaisa"))));
                addRaw("challanLines", line);
                lines.add(draft("headId", sl.get("headId"), "amountPaisa", lng(sl.get("amountPaisa")), "lineId", line.get("id")));
                total += lng(sl.get("amountPaisa"));
            }
            // The late fee is priced at generation time from the due and issue dates and is 0
            // without a due date. It becomes a late_fee line with no challanLines row and is
            // tracked in accruedLateFeePaisa, which accrueLateFees later tops up.
            long fine = lateFeeFor(total, o.get("dueDateISO") == null ? null : str(o.get("dueDateISO")),
                o.get("issueDateISO") == null ? null : str(o.get("issueDateISO")));
            if (fine > 0) lines.add(draft("headId", "late_fee", "amountPaisa", fine));
            // The counter advances and is persisted per created challan, so skipped duplicates use
            // no number.
            counters.put("challanNo", lng(counters.get("challanNo")) + 1);
            persistMeta();
            Map<String, Object> ch = mkRec("scch", draft(
                "challanNo", "CH-" + pad4(lng(counters.get("challanNo"))), "studentId", sid,
                "structureId", structure.get("id"), "periodLabel", period,
                "issueDateISO", o.get("issueDateISO") == null ? todayISO() : o.get("issueDateISO"),
                "dueDateISO", str(o.get("dueDateISO")), "lines", lines,
                "totalPaisa", total + fine, "accruedLateFeePaisa", fine, "paidPaisa", 0L, "status", "unpaid", "idempotencyKey", idem));
            addRaw("challans", ch);
            created.add(ch);
        }
        // One audit entry covers the whole batch with counts of created and skipped, and has no
        // record id.
        audit(by, "challan_generate", "challans", null,
            "چالان تیار: " + created.size() + ", duplicate روکے: " + skipped.size());
        Result r = Result.ok(null);
        r.created = created;
        r.skipped = skipped;
        return r;
    }

    // ── challan payments ─────────────────────────────────────────────────
    public Map<String, Object> challanBalance(Map<String, Object> challan) {
        // Derives paid and balance from posted payments only, so reversed receipts drop out; the
        // challan's own paidPaisa field is not read. It makes no ensure() call itself, but live()
        // inside it does.
        long paid = 0;
        for (Map<String, Object> p : live("feePayments"))
            if (str(challan.get("id")).equals(str(p.get("challanId"))) && "posted".equals(str(p.get("status"))))
                paid += lng(p.get("amountPaisa"));
        return draft("paidPaisa", paid, "balancePaisa", lng(challan.get("totalPaisa")) - paid);
    }

    /**
     * Rewrites paidPaisa and status from payments, checked in order: paid when nothing is owed,
     * partial when something was paid, overdue when the due date is before today, otherwise
     * unpaid. Example: total 5000, paid 2000 and past due gives partial, not overdue.
     */
    private void refreshChallan(Map<String, Object> challan) {
        Map<String, Object> bal = challanBalance(challan);
        challan.put("paidPaisa", bal.get("paidPaisa"));
        challan.put("status", lng(bal.get("balancePaisa")) <= 0 ? "paid"
            : (lng(bal.get("paidPaisa")) > 0 ? "partial"
            : (!str(challan.get("dueDateISO")).isEmpty() && str(challan.get("dueDateISO")).compareTo(todayISO()) < 0 ? "overdue" : "unpaid")));
        challan.put("updatedAt", nowIso());
        save("challans", challan);
    }

    /**
     * Records a fee receipt and its journal. A reused idempotency key is refused before the
     * challan is even looked up, so a retried request returns duplicate_payment instead of paying
     * twice.
     */
    public Result payChallan(Map<String, Object> p, String by) {
        ensure();
        Map<String, Object> pp = p == null ? draft() : p;
        if (pp.get("idempotencyKey") != null)
            for (Map<String, Object> pay : live("feePayments"))
                if (str(pp.get("idempotencyKey")).equals(str(pay.get("idempotencyKey"))))
                    return Result.err("duplicate_payment");
        Map<String, Object> challan = get("challans", str(pp.get("challanId")));
        if (challan == null) return Result.err("challan_not_found");
        long amt = lng(pp.get("amountPaisa"));
        // The amount must be positive and no more than the current balance, so a challan can never
        // be paid beyond its total here.
        if (amt <= 0) return Result.err("invalid_amount");
        long balance = lng(challanBalance(challan).get("balancePaisa"));
        if (amt > balance) { Result r = Result.err("overpayment"); r.data = draft("balancePaisa", balance); return r; }

        // The receipt number is taken before the journal is posted; the failure branch below gives
        // it back.
        counters.put("receiptNo", lng(counters.get("receiptNo")) + 1);
        persistMeta();
        String rcptNo = "RC-" + pad4(lng(counters.get("receiptNo")));
        String method = pp.get("method") == null ? "cash" : str(pp.get("method"));
        // qrPayload joins a fixed prefix, receipt number, challan number and amount with pipes.
        Map<String, Object> rpt = mkRec("scpay", draft(
            "receiptNo", rcptNo, "challanId", challan.get("id"), "studentId", challan.get("studentId"),
            "amountPaisa", amt, "method", method, "receivedBy", by == null ? "" : by,
            "status", "posted", "idempotencyKey", pp.get("idempotencyKey"),
            "qrPayload", "BIZMUNSHI-SCHOOL|" + rcptNo + "|" + str(challan.get("challanNo")) + "|" + amt));
        addRaw("feePayments", rpt);

        // Cash debits 1100 and any other method, null mapped to cash first, debits 1200; fee
        // income 4000 is credited with the same amount.
        String cashCode = "cash".equals(method) ? "1100" : "1200";
        Result jr = postJournal(draft("dateISO", todayISO(), "memo", "Fee receipt " + rcptNo,
            "sourceType", "feePayment", "sourceId", rpt.get("id"),
            "lines", Arrays.asList(
                draft("accountCode", cashCode, "debitPaisa", amt, "creditPaisa", 0L),
                draft("accountCode", "4000", "debitPaisa", 0L, "creditPaisa", amt))), by);
        if (!jr.ok) {
            // undo the receipt when its journal cannot be posted
            M.get("feePayments").remove(rpt);
            // Removing the receipt from both M and the Store and stepping the counter back leaves
            // no trace of the failed attempt except its audit-free absence. The journal fails when
            // 1100, 1200 or 4000 is no longer a live account.
            store.remove(tableFor("feePayments"), str(rpt.get("id")));
            counters.put("receiptNo", lng(counters.get("receiptNo")) - 1);
            persistMeta();
            return jr;
        }
        // The receipt is saved a second time to store its journal link; the challan is refreshed
        // only once the payment is final.
        rpt.put("journalId", jr.record.get("id"));
        save("feePayments", rpt);
        refreshChallan(challan);
        audit(by, "fee_payment", "feePayments", str(rpt.get("id")),
            "رسید " + rcptNo + " " + fmtFull(amt), rpt);
        Result out = Result.ok(rpt);
        out.extra = challan;
        // The posted journal is returned in data alongside the receipt and the refreshed challan.
        out.data = draft("journal", jr.record);
        return out;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // CASH RECEIPT REVERSAL
    // ═══════════════════════════════════════════════════════════════════════

    public Result reversePayment(String paymentId, String by, String reason) {
        // Reverses a posted receipt. A reason is required, only posted receipts qualify, and when
        // both names are present the user who received the money cannot reverse it.
        ensure();
        if (reason == null || reason.isEmpty()) return Result.err("reason_required");
        Map<String, Object> pay = get("feePayments", paymentId);
        if (pay == null) return Result.err("not_found");
        if (!"posted".equals(str(pay.get("status")))) return Result.err("not_posted");
        if (pay.get("receivedBy") != null && by != null
                && str(pay.get("receivedBy")).equals(by)) {
            return Result.err("cashier_cannot_reverse_own_receipt");
        }
        // The payment is marked reversed before the journal is posted, so the rollback below has
        // to restore the earlier fields.
        pay.put("status", "reversed");
        pay.put("reversalReason", reason);
        pay.put("reversedBy", by == null ? "" : by);
        pay.put("reversedAt", nowIso());
        pay.put("updatedAt", nowIso());
        save("feePayments", pay);

        // reversing journal: credit the cash/bank, debit fee income
        String cashCode = "cash".equals(str(pay.get("method"))) ? "1100" : "1200";
        long amt = lng(pay.get("amountPaisa"));
        List<Map<String, Object>> lines = new ArrayList<>();
        lines.add(draft("accountCode", "4000", "debitPaisa", amt, "creditPaisa", 0L));
        lines.add(draft("accountCode", cashCode, "debitPaisa", 0L, "creditPaisa", amt));
        Result jr = postJournal(draft("dateISO", todayISO(),
                "memo", "Receipt reversal " + str(pay.get("receiptNo")),
                "sourceType", "feePaymentReversal", "sourceId", pay.get("id"),
                "lines", lines), by);
        if (!jr.ok) {
            // On journal failure the status returns to posted and the reversal fields are removed,
            // leaving the receipt as it was.
            pay.put("status", "posted"); pay.remove("reversalReason"); pay.remove("reversedBy"); pay.remove("reversedAt");
            save("feePayments", pay);
            return jr;
        }
        // recompute the challan
        Map<String, Object> ch = get("challans", str(pay.get("challanId")));
        // The refreshed challan no longer counts the reversed amount, so its balance rises and its
        // status may fall back to partial, overdue or unpaid.
        if (ch != null) refreshChallan(ch);
        audit(by, "fee_payment_reverse", "feePayments", "" + pay.get("id"),
                "رسید منسوخی " + str(pay.get("receiptNo")) + ": " + reason, pay);
        Result res = Result.ok(pay);
        res.extra = ch;
        return res;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // CONCESSION (maker-checker above a threshold)
    // ═══════════════════════════════════════════════════════════════════════

    public Result addConcession(Map<String, Object> input, String by) {
        // Creates a concession; the record only is stored, with no challan or journal change here.
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        long amt = lng(d.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        // Strictly above the threshold needs approval: with the default 1,000,000 paisa, exactly
        // 1,000,000 is approved at once with the requester as approver, while 1,000,001 starts
        // pending with an empty approver. data.needsApproval reports which case applied.
        boolean needDual = amt > lng(settings.get("concessionApprovalThresholdPaisa"));
        Map<String, Object> rec = mkRec("sccon", draft(
                "studentId", d.get("studentId"),
                "challanId", d.get("challanId"),
                "amountPaisa", amt,
                "reason", str(d.get("reason")),
                "status", needDual ? "pending" : "approved",
                "requestedBy", by == null ? "" : by,
                "approvedBy", needDual ? "" : (by == null ? "" : by)));
        addRaw("concessions", rec);
        audit(by, "concession_add", "concessions", str(rec.get("id")),
                "رعایت " + fmtFull(amt) + " — " + str(rec.get("status")));
        Result r = Result.ok(rec);
        r.data = draft("needsApproval", needDual);
        return r;
    }

    /**
     * Only the principal role may decide, and only a pending concession; any decision other than
     * approve rejects.
     */
    public Result decideConcession(String id, String decision, String by) {
        ensure();
        if (!canApprove()) return Result.err("forbidden");
        Map<String, Object> c = get("concessions", id);
        if (c == null || !"pending".equals(str(c.get("status")))) return Result.err("not_pending");
        c.put("status", "approve".equals(decision) ? "approved" : "rejected");
        c.put("approvedBy", by == null ? "" : by);
        c.put("updatedAt", nowIso());
        save("concessions", c);
        audit(by, "concession_" + str(c.get("status")), "concessions", id,
                "رعایت " + str(c.get("status")));
        return Result.ok(c);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // EXPENSE REQUESTS (maker-checker)
    // ═══════════════════════════════════════════════════════════════════════

    public Result addExpense(Map<String, Object> input, String by) {
        // Creates an expense request booked to account 5000 unless another code is given. The code
        // is not checked here; postJournal checks it when the expense is paid.
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        long amt = lng(d.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        // Same rule as addConcession with expenseApprovalThresholdPaisa, 5,000,000 by default:
        // above it starts pending, at or below it is approved by the requester.
        boolean needDual = amt > lng(settings.get("expenseApprovalThresholdPaisa"));
        Map<String, Object> rec = mkRec("scexp", draft(
                "title", str(d.get("title")),
                "accountCode", d.get("accountCode") == null ? "5000" : str(d.get("accountCode")),
                "amountPaisa", amt,
                "method", d.get("method") == null ? "cash" : d.get("method"),
                "dateISO", d.get("dateISO") == null ? todayISO() : d.get("dateISO"),
                "status", needDual ? "pending" : "approved",
                "requestedBy", by == null ? "" : by,
                "approvedBy", needDual ? "" : (by == null ? "" : by)));
        addRaw("expenses", rec);
        audit(by, "expense_add", "expenses", str(rec.get("id")),
                "خرچ: " + str(rec.get("title")) + " " + fmtFull(amt));
        Result r = Result.ok(rec);
        r.data = draft("needsApproval", needDual);
        return r;
    }

    /**
     * Handles approve, reject and pay. Pending or approved expenses can be decided; paid and
     * rejected ones give not_pending, and unknown decisions give invalid_decision after that
     * check.
     */
    public Result decideExpense(String id, String decision, String by) {
        ensure();
        Map<String, Object> e = get("expenses", id);
        if (e == null) return Result.err("not_found");
        // The requester may not decide their own expense; the rule applies only when requestedBy
        // is non-empty.
        if (e.get("requestedBy") != null && str(e.get("requestedBy")).equals(by == null ? "" : by)
                && str(e.get("requestedBy")).length() > 0) {
            return Result.err("separation_of_duties");
        }
        if (!"pending".equals(str(e.get("status"))) && !"approved".equals(str(e.get("status")))) {
            return Result.err("not_pending");
        }
        if ("approve".equals(decision)) {
            e.put("status", "approved"); e.put("approvedBy", by == null ? "" : by);
        } else if ("reject".equals(decision)) {
            e.put("status", "rejected"); e.put("approvedBy", by == null ? "" : by);
        } else if ("pay".equals(decision)) {
            // Pay requires approved status and debits the expense account against 1100 for cash or
            // 1200 otherwise, dated with the expense date rather than today.
            if (!"approved".equals(str(e.get("status")))) return Result.err("not_approved");
            String cashCode = "cash".equals(str(e.get("method"))) ? "1100" : "1200";
            long amt = lng(e.get("amountPaisa"));
            List<Map<String, Object>> lines = new ArrayList<>();
            lines.add(draft("accountCode", str(e.get("accountCode")), "debitPaisa", amt, "creditPaisa", 0L));
            lines.add(draft("accountCode", cashCode, "debitPaisa", 0L, "creditPaisa", amt));
            Result jr = postJournal(draft("dateISO", str(e.get("dateISO")),
                    "memo", "Expense " + str(e.get("title")),
                    "sourceType", "expense", "sourceId", e.get("id"),
                    "lines", lines), by);
            // A failed journal returns before any field changes, so the expense stays approved.
            if (!jr.ok) return jr;
            e.put("status", "paid"); e.put("journalId", jr.record.get("id"));
        } else {
            return Result.err("invalid_decision");
        }
        e.put("updatedAt", nowIso());
        save("expenses", e);
        audit(by, "expense_" + str(e.get("status")), "expenses", id,
                "خرچ " + str(e.get("status")));
        return Result.ok(e);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // BUDGETS
    // ═══════════════════════════════════════════════════════════════════════

    public Result addBudget(Map<String, Object> input, String by) {
        // Creates a budget header and one budgetLines row per input line; the header amount is
        // stored as given and is not compared with the sum of lines.
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        Map<String, Object> b = mkRec("scbud", draft(
                "name", str(d.get("name")),
                "periodLabel", str(d.get("periodLabel")),
                "accountCode", str(d.get("accountCode")),
                "amountPaisa", lng(d.get("amountPaisa"))));
        addRaw("budgets", b);
        for (Map<String, Object> l : listMaps(d.get("lines"))) {
            addRaw("budgetLines", mkRec("scbl", draft(
                    "budgetId", b.get("id"),
                    "accountCode", str(l.get("accountCode")),
                    "amountPaisa", lng(l.get("amountPaisa")))));
        }
        audit(by, "budget_add", "budgets", str(b.get("id")), "بجٹ " + str(b.get("name")));
        return Result.ok(b);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // DEFAULTER LIST
    // ═══════════════════════════════════════════════════════════════════════

    public List<Map<String, Object>> defaulters() {
        // Lists every live challan with a positive balance from challanBalance, whatever its
        // stored status, so a student appears once per unpaid challan. dashboard, anomalyAlerts,
        // earlyWarnings, executiveSummary and feeRecoveryInsights all build on this list.
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> ch : live("challans")) {
            Map<String, Object> bal = challanBalance(ch);
            if (lng(bal.get("balancePaisa")) > 0) {
                // overdue is true only when a due date exists and is before today; a challan due
                // today is not overdue.
                out.add(draft("studentId", ch.get("studentId"),
                        "challanId", ch.get("id"),
                        "challanNo", ch.get("challanNo"),
                        "dueDateISO", ch.get("dueDateISO"),
                        "totalPaisa", lng(ch.get("totalPaisa")),
                        "paidPaisa", lng(bal.get("paidPaisa")),
                        "balancePaisa", lng(bal.get("balancePaisa")),
                        "overdue", !str(ch.get("dueDateISO")).isEmpty()
                                && str(ch.get("dueDateISO")).compareTo(todayISO()) < 0));
            }
        }
        return out;
    }

    /**
     * Cross-checks fee figures: billed totals, posted receipts, and the net credit on fee income
     * 4000 from the trial balance. reconciled needs receipts equal to that net credit and a
     * balanced trial balance.
     */
    public Map<String, Object> reconcileFees() {
        ensure();
        long challanTotal = 0, paidTotal = 0;
        for (Map<String, Object> c : live("challans")) challanTotal += lng(c.get("totalPaisa"));
        for (Map<String, Object> p : live("feePayments")) {
            if ("posted".equals(str(p.get("status")))) paidTotal += lng(p.get("amountPaisa"));
        }
        // fee income credits from the GL
        long glIncome = 0;
        Map<String, Object> tb = trialBalance();
        for (Map<String, Object> r : listMaps(tb.get("rows"))) {
            // Net income is credits minus debits, so reversals reduce it. Example: receipts of
            // 3000 and 2000 with the 2000 later reversed give paid 3000, and 5000 credit less 2000
            // debit also gives 3000.
            if ("4000".equals(str(r.get("accountCode")))) {
                glIncome = lng(r.get("creditPaisa")) - lng(r.get("debitPaisa"));
            }
        }
        long outstanding = challanTotal - paidTotal;
        return draft(
                "challanTotalPaisa", challanTotal,
                "paidPaisa", paidTotal,
                "outstandingPaisa", outstanding,
                "journalFeeIncomePaisa", glIncome,
                "reconciled", paidTotal == glIncome && lng(tb.get("debitPaisa")) == lng(tb.get("creditPaisa")));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // GRADE SCALES
    // ═══════════════════════════════════════════════════════════════════════

    public Result addGradeScale(Map<String, Object> input, String by) {
        // Stores a grade scale; each band is normalised to numeric min and max, a grade text and
        // optional gpa and creditHours. Bands are not checked for order or overlap; gradeFor
        // decides overlaps. mode defaults to the current settings mode.
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        List<Map<String, Object>> bands = new ArrayList<>();
        for (Map<String, Object> bndIn : listMaps(d.get("bands"))) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("min", dbl(bndIn.get("min")));
            b.put("max", dbl(bndIn.get("max")));
            b.put("grade", str(bndIn.get("grade")));
            b.put("gpa", bndIn.get("gpa") == null ? null : dbl(bndIn.get("gpa")));
            b.put("creditHours", bndIn.get("creditHours") == null ? null : dbl(bndIn.get("creditHours")));
            bands.add(b);
        }
        // An input with no map-shaped bands is refused.
        if (bands.isEmpty()) return Result.err("bands_required");
        Map<String, Object> rec = mkRec("scgs", draft(
                "name", d.get("name") == null ? "Scale" : d.get("name"),
                "boardName", str(d.get("boardName")),
                "mode", d.get("mode") == null ? str(settings.get("mode")) : d.get("mode"),
                "bands", bands,
                "passingPercent", dbl(d.get("passingPercent")),
                "active", true));
        addRaw("gradeScales", rec);
        audit(by, "grade_scale_add", "gradeScales", str(rec.get("id")),
                "گریڈ اسکیل " + str(rec.get("name")));
        return Result.ok(rec);
    }

    /** Map marks to a grade using the bands of the given scale. */
    public Map<String, Object> gradeFor(String gradeScaleId, double obtained, double total) {
        // Converts obtained over total to a percent and picks a band containing it, both ends
        // inclusive; a total of 0 or less gives 0 percent. A null or unknown scale, or a percent
        // in no band, gives an empty grade and null gpa.
        ensure();
        double pct = total > 0 ? (obtained / total) * 100.0 : 0.0;
        Map<String, Object> scale = gradeScaleId == null ? null
                : get("gradeScales", gradeScaleId);
        Map<String, Object> band = null;
        if (scale != null) {
            // the last band whose range contains the percentage wins
            for (Map<String, Object> b : listMaps(scale.get("bands"))) {
                if (pct >= dbl(b.get("min")) && pct <= dbl(b.get("max"))) { band = b; }
            }
        }
        // Example: 73 of 90 is 81.111 percent, reported as 81.11, which falls in an 80 to 100
        // band.
        Map<String, Object> out = draft("percent", Math.round(pct * 100.0) / 100.0,
                "grade", band == null ? "" : str(band.get("grade")));
        out.put("gpa", band == null ? null : band.get("gpa"));
        return out;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // EXAMS + MARKS (per-component, result workflow)
    // ═══════════════════════════════════════════════════════════════════════

    public Result addExamSession(Map<String, Object> input, String by) {
        // Creates an exam session in status planned; the start and end dates are stored as plain
        // strings.
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        Map<String, Object> rec = mkRec("scexam", draft(
                "title", str(d.get("title")),
                "academicYearId", d.get("academicYearId"),
                "termId", d.get("termId"),
                "startISO", str(d.get("startISO")),
                "endISO", str(d.get("endISO")),
                "status", "planned"));
        addRaw("examSessions", rec);
        audit(by, "exam_add", "examSessions", str(rec.get("id")),
                "امتحان " + str(rec.get("title")));
        return Result.ok(rec);
    }

    /** Enter a single mark component for a student/subject. obtained <= total. */
    public Result addMarks(Map<String, Object> input, String by) {
        // Saves one mark component; obtained must lie between 0 and a positive total. A missing
        // component is treated as descriptive both for the new value and for stored rows, so the
        // two match each other.
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        double obtained = dbl(d.get("obtained"));
        double total = dbl(d.get("total"));
        if (total <= 0 || obtained < 0 || obtained > total) return Result.err("invalid_marks");
        String component = d.get("component") == null ? "descriptive" : str(d.get("component"));
        // one mark per (session,student,subject,component) — upsert
        Map<String, Object> existing = null;
        for (Map<String, Object> m : live("marks")) {
            if (str(m.get("examSessionId")).equals(str(d.get("examSessionId")))
                    && str(m.get("studentId")).equals(str(d.get("studentId")))
                    && str(m.get("subjectId")).equals(str(d.get("subjectId")))
                    && component.equals(m.get("component") == null ? "descriptive" : str(m.get("component")))) {
                existing = m;
            }
        }
        // A published mark cannot be changed through here.
        if (existing != null && "published".equals(str(existing.get("status")))) {
            return Result.err("already_published");
        }
        Map<String, Object> g = gradeFor(d.get("gradeScaleId") == null ? null
                : str(d.get("gradeScaleId")), obtained, total);
        // status is written as draft on every save, so editing a submitted, moderated or approved
        // mark sends it back to the start of the workflow.
        Map<String, Object> rec = draft(
                "examSessionId", d.get("examSessionId"),
                "studentId", d.get("studentId"),
                "subjectId", d.get("subjectId"),
                "component", component,
                "obtained", obtained, "total", total,
                "percent", g.get("percent"), "grade", g.get("grade"),
                "enteredBy", by == null ? "" : by,
                "status", "draft");
        rec.put("gpa", g.get("gpa"));
        if (existing != null) {
            // An update keeps the existing id and createdAt; only new rows get a fresh envelope.
            existing.putAll(rec); existing.put("updatedAt", nowIso());
            save("marks", existing);
        } else {
            rec = mkRec("scmark", rec); addRaw("marks", rec); existing = rec;
        }
        audit(by, "marks_save", "marks", str(existing.get("id")),
                "نمبر " + obtained + "/" + total);
        return Result.ok(existing);
    }

    /** Move marks through the result workflow. Each move is recorded. */
    public Result transitionMarks(List<String> markIds, String next, String by) {
        // Moves a batch of marks one step along draft, submitted, moderated, approved, published.
        // Every id is validated before any change, and the first missing or invalid one aborts the
        // batch, so either all marks move or none do.
        ensure();
        Map<String, String[]> allowed = new HashMap<>();
        allowed.put("draft", new String[]{"submitted"});
        allowed.put("submitted", new String[]{"moderated"});
        allowed.put("moderated", new String[]{"approved"});
        allowed.put("approved", new String[]{"published"});
        allowed.put("published", new String[]{});
        List<Map<String, Object>> done = new ArrayList<>();
        for (String mid : markIds) {
            Map<String, Object> m = get("marks", mid);
            if (m == null) { Result bad = Result.err("not_found"); bad.data = draft("id", mid); return bad; }
            String[] allow = allowed.get(str(m.get("status")));
            boolean ok = allow != null;
            if (ok) {
                boolean hit = false;
                for (String a : allow) if (a.equals(next)) hit = true;
                ok = hit;
            }
            if (!ok) { Result bad = Result.err("invalid_transition"); bad.data = draft("id", mid, "from", str(m.get("status")), "to", next); return bad; }
        }
        // Each move writes a resultApprovals row with from and next status; one audit entry covers
        // the batch.
        for (String mid : markIds) {
            Map<String, Object> m = get("marks", mid);
            String from = str(m.get("status"));
            m.put("status", next); m.put("updatedAt", nowIso());
            save("marks", m); done.add(m);
            addRaw("resultApprovals", mkRec("scra", draft(
                    "markId", mid, "fromStatus", from, "nextStatus", next,
                    "by", by == null ? "" : by, "at", nowIso())));
        }
        audit(by, "marks_" + next, "marks", null, "نتائج " + next + ": " + done.size());
        Result r = Result.ok(null);
        r.records = done;
        return r;
    }

    /** Report card — builds only from PUBLISHED marks; subject + component level. */
    public Map<String, Object> reportCard(String studentId, String examSessionId) {
        // Builds a report card from a student's live marks, optionally for one session; a null
        // session id takes every session.
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : live("marks")) {
            if (str(m.get("studentId")).equals(studentId)
                    && (examSessionId == null || str(m.get("examSessionId")).equals(examSessionId))) {
                rows.add(m);
            }
        }
        if (rows.isEmpty()) return draft("ok", false, "error", "no_marks");
        // only published results appear on the report card
        for (Map<String, Object> m : rows) {
            // One unpublished mark refuses the whole card, so a single draft hides every other
            // result.
            if (!"published".equals(str(m.get("status")))) {
                return draft("ok", false, "error", "not_published");
            }
        }
        double total = 0, obtained = 0, gpaSum = 0;
        int gpaCount = 0;
        for (Map<String, Object> m : rows) {
            total += dbl(m.get("total")); obtained += dbl(m.get("obtained"));
            // gpa is the plain mean over marks that carry one; percent is summed obtained over
            // summed totals to two decimals, so 45/50 and 30/50 give 75.0.
            if (m.get("gpa") != null) { gpaSum += dbl(m.get("gpa")); gpaCount++; }
        }
        Map<String, Object> card = draft("ok", true, "studentId", studentId,
                "examSessionId", examSessionId, "obtained", obtained, "total", total,
                "percent", total > 0 ? Math.round((obtained / total) * 10000.0) / 100.0 : 0.0,
                "published", true);
        card.put("rows", rows);
        card.put("gpa", gpaCount > 0 ? Math.round((gpaSum / gpaCount) * 100.0) / 100.0 : null);
        return card;
    }

    /**
     * Stores an announcement dated today by the caller; audience defaults to all.
     */
    public Result addAnnouncement(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        Map<String, Object> rec = mkRec("scann", draft(
                "title", str(d.get("title")), "body", str(d.get("body")),
                "audience", d.get("audience") == null ? "all" : d.get("audience"),
                "dateISO", todayISO(), "by", by == null ? "" : by));
        addRaw("announcements", rec);
        audit(by, "announcement_add", "announcements", str(rec.get("id")),
                "اعلان: " + str(rec.get("title")));
        return Result.ok(rec);
    }


    //  dashboard
    @SuppressWarnings("unchecked")
    public Map<String, Object> dashboard() {
        // Computes home-screen counters in one pass per collection. Today's attendance counts
        // every kind, students and staff alike.
        ensure();
        String today = todayISO();
        long attToday = 0, presentToday = 0;
        for (Map<String, Object> a : live("attendanceRecords")) {
            if (today.equals(str(a.get("dateISO")))) { attToday++;
                if ("present".equals(str(a.get("status")))) presentToday++; }
        }
        // collectionPaisa covers all posted receipts ever, not only today's.
        long collectionMoney = 0;
        for (Map<String, Object> p : live("feePayments"))
            if ("posted".equals(str(p.get("status")))) collectionMoney += lng(p.get("amountPaisa"));
        // outstanding and alerts come from defaulters, so only positive balances count and alerts
        // equals the number of overdue challans.
        List<Map<String, Object>> defaulters = defaulters();
        long outstanding = 0, overdueAlerts = 0;
        for (Map<String, Object> d : defaulters) {
            outstanding += lng(d.get("balancePaisa"));
            if (truthy(d.get("overdue"))) overdueAlerts++;
        }
        long enrolled = 0, activeStaff = 0, pendingApprovals = 0, pendingAdmissions = 0;
        for (Map<String, Object> s : live("students")) if ("enrolled".equals(str(s.get("status")))) enrolled++;
        for (Map<String, Object> s : live("staff")) if ("active".equals(str(s.get("status")))) activeStaff++;
        // pendingApprovals adds pending leave requests, concessions and expenses; applications in
        // received, screening or interview count separately.
        for (Map<String, Object> l : live("leaveRequests")) if ("pending".equals(str(l.get("status")))) pendingApprovals++;
        for (Map<String, Object> c : live("concessions")) if ("pending".equals(str(c.get("status")))) pendingApprovals++;
        for (Map<String, Object> x : live("expenses")) if ("pending".equals(str(x.get("status")))) pendingApprovals++;
        for (Map<String, Object> a : live("admissionApplications"))
            { String st = str(a.get("status")); if ("received".equals(st) || "screening".equals(st) || "interview".equals(st)) pendingAdmissions++; }
        return draft("students", enrolled, "staff", activeStaff, "todayAttendance", attToday,
            "todayPresent", presentToday, "collectionPaisa", collectionMoney,
            "outstandingPaisa", outstanding, "pendingApprovals", pendingApprovals,
            "alerts", overdueAlerts, "pendingAdmissions", pendingAdmissions);
    }


    //  CSV export / import
    static String csvEscape(Object o) {
        // Quotes a value that holds a comma, quote or newline and doubles inner quotes: a"b
        // becomes "a""b". null becomes an empty field.
        String s = o == null ? "" : String.valueOf(o);
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    /**
     * Exports live students with five fixed columns under a header row; every line ends with a
     * newline.
     */
    public String exportStudentsCSV() {
        ensure();
        StringBuilder sb = new StringBuilder("studentNo,firstName,lastName,status,classId\n");
        for (Map<String, Object> s : live("students")) {
            sb.append(csvEscape(s.get("studentNo"))).append(',')
              .append(csvEscape(s.get("firstName"))).append(',')
              .append(csvEscape(s.get("lastName"))).append(',')
              .append(csvEscape(s.get("status"))).append(',')
              .append(csvEscape(s.get("classId"))).append('\n');
        }
        return sb.toString();
    }

    /**
     * Parses CSV text into trimmed headers and a list of row maps keyed by header; cell values are
     * not trimmed. Null text gives empty headers and rows.
     */
    public static Map<String, Object> parseCSV(String csv) {
        List<String> headers = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        if (csv == null) return draft("headers", headers, "rows", rows);
        List<String> lines = new ArrayList<>();
        // Lines split on LF or CRLF outside quoted fields, and blank or whitespace-only lines are
        // dropped before the header is chosen.
        for (String l : splitCsvRecords(csv)) if (!l.trim().isEmpty()) lines.add(l);
        if (lines.isEmpty()) return draft("headers", headers, "rows", rows);
        for (String h : splitCsvLine(lines.get(0))) headers.add(h.trim());
        for (int i = 1; i < lines.size(); i++) {
            List<String> cells = splitCsvLine(lines.get(i));
            Map<String, Object> row = new LinkedHashMap<>();
            // Missing cells become empty strings and extra cells are dropped; with duplicate
            // header names the later column's value wins.
            for (int j = 0; j < headers.size(); j++) row.put(headers.get(j), j < cells.size() ? cells.get(j) : "");
            rows.add(row);
        }
        Map<String, Object> out = draft();
        out.put("headers", headers); out.put("rows", rows);
        return out;
    }

    /**
     * Every quote flips the quoted flag, so an escaped pair flips twice and leaves it unchanged,
     * and newlines inside quotes stay inside the record. A trailing carriage return is stripped
     * only right before a newline.
     */
    private static List<String> splitCsvRecords(String csv) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (c == '"') quoted = !quoted;
            if (c == '\n' && !quoted) {
                int n = cur.length();
                if (n > 0 && cur.charAt(n - 1) == '\r') cur.setLength(n - 1);
                out.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        // The last record is added even when empty; parseCSV then drops it as blank.
        out.add(cur.toString());
        return out;
    }

    /**
     * Splits one record on commas outside quotes. Inside quotes a doubled quote yields one quote
     * and a single quote ends quoting; a quote in an unquoted cell starts quoting. Example:
     * a,"b,c",d gives a, b,c and d.
     */
    static List<String> splitCsvLine(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                else if (c == '"') quoted = false;
                else cur.append(c);
            } else {
                if (c == '"') quoted = true;
                else if (c == ',') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    // ── Bulk student import from CSV ──
    /** Import students from a CSV ({@code studentNo} column). A row without a first name,
     * or whose {@code studentNo} already exists, is reported as an error; every other row
     * is created via {@code addStudentDirect}. The run is recorded as an import job. */
    public Result importStudentsCSV(String csvText, String actor) {
        // Rows go through addStudentDirect, so numbering, defaults and auditing match direct adds,
        // and each created student gets its own audit entry besides the one for the job. Status
        // defaults to enrolled.
        ensure();
        Map<String, Object> parsed = parseCSV(csvText);
        long added = 0;
        List<Map<String, Object>> errors = new ArrayList<>();
        int rowNo = 0;
        for (Map<String, Object> row : listMaps(parsed.get("rows"))) {
            rowNo++;
            String first = str(row.get("firstName"));
            // Row numbers add 1 for the header line, so the first data row is reported as row 2;
            // blank lines were dropped earlier, so numbers count non-blank lines.
            if (first.isEmpty()) { errors.add(draft("row", (long) rowNo + 1, "error", "firstName_required")); continue; }
            // Reject a studentNo that already exists.
            boolean dup = false;
            // Rows are added as they are read, so a studentNo repeated later in the same file is
            // caught on its second row.
            if (row.get("studentNo") != null && !str(row.get("studentNo")).isEmpty()) {
                for (Map<String, Object> s : live("students"))
                    if (str(row.get("studentNo")).equals(str(s.get("studentNo")))) { dup = true; break; }
            }
            if (dup) { errors.add(draft("row", (long) rowNo + 1, "error", "duplicate_student_no")); continue; }
            // An empty studentNo becomes null so addStudentDirect generates one.
            Result r = addStudentDirect(draft("studentNo", str(row.get("studentNo")).isEmpty() ? null : str(row.get("studentNo")),
                "firstName", row.get("firstName"), "lastName", str(row.get("lastName")),
                "status", str(row.get("status")).isEmpty() ? "enrolled" : str(row.get("status"))), actor);
            if (r.ok) added++; else errors.add(draft("row", (long) rowNo + 1, "error", r.error));
        }
        // The job row keeps the imported count and the list of row errors, which are also returned
        // in records.
        Map<String, Object> job = mkRec("scimp", draft("kind", "students_csv", "imported", added,
            "at", nowIso(), "by", actor == null ? "" : actor));
        job.put("errors", errors); addRaw("importJobs", job);
        audit(actor, "import_students", "importJobs", str(job.get("id")), "CSV درآمد: " + added + ", غلطیاں " + errors.size());
        Result out = Result.ok(job);
        out.data = draft("imported", added); out.records = errors;
        return out;
    }


    //  helpers

    /** Whole days from {@code fromISO} to {@code toISO}; 0 if either date can't be parsed. */
    private long daysBetween(String fromISO, String toISO) {
        // Used by returnBook for library fines and by earlyWarnings for days overdue.
        try { java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            long a = f.parse(fromISO).getTime(), b = f.parse(toISO).getTime();
            // Integer division truncates partial days. A later start gives a negative count. A
            // parse failure also returns 0, which looks the same as equal dates. Dates are parsed
            // in UTC, so every day is 24 hours long.
            return (b - a) / 86_400_000L; } catch (Exception e) { return 0; }
    }


    /**
     * Spaces become %20 instead of the + that URLEncoder produces, because the text goes into a
     * wa.me query; if encoding throws, the raw text is returned.
     */
    private static String urlEnc(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; }
    }
    /** Set an {@code updatedAt} stamp and persist one record. */
    private void touchSave(String palette, Map<String, Object> rec) {
        // Sets updatedAt and writes the row; palette is the collection name.
        rec.put("updatedAt", nowIso());
        save(palette, rec);
    }

    //  per-campus reporting
    /** Per-campus totals: enrolled students, active staff, classes, rooms and the billed /
     * collected amounts of the campus students' challans. Records with a null {@code campusId}
     * are counted under {@code unassigned}. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> campusReport() {
        // Only enrolled students' ids are gathered, so challans of students who left are in no
        // campus's billed or collected figures. collected comes from posted receipts through
        // challanBalance.
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : live("campuses")) {
            String cid = str(c.get("id"));
            long students = 0, staff = 0;
            List<String> studIds = new ArrayList<>();
            for (Map<String, Object> s : live("students"))
                if (cid.equals(str(s.get("campusId"))) && "enrolled".equals(str(s.get("status")))) { students++; studIds.add(str(s.get("id"))); }
            for (Map<String, Object> s : live("staff"))
                if (cid.equals(str(s.get("campusId"))) && "active".equals(str(s.get("status")))) staff++;
            long classes = 0;
            for (Map<String, Object> k : live("classes")) if (cid.equals(str(k.get("campusId")))) classes++;
            long rooms = 0;
            for (Map<String, Object> r : live("classrooms")) if (cid.equals(str(r.get("campusId")))) rooms++;
            long billed = 0, collected = 0;
            for (Map<String, Object> ch : live("challans"))
                if (studIds.contains(str(ch.get("studentId")))) { billed += lng(ch.get("totalPaisa")); collected += lng(challanBalance(ch).get("paidPaisa")); }
            // Display name falls back from name to title to the campus id.
            String cname = str(c.get("name")); if (cname.isEmpty()) cname = str(c.get("title"));
            if (cname.isEmpty()) cname = cid;
            rows.add(draft("campusId", c.get("id"), "name", cname, "students", students, "staff", staff,
                "classes", classes, "rooms", rooms, "billedPaisa", billed, "collectedPaisa", collected,
                "outstandingPaisa", billed - collected));
        }
        // Unassigned bucket.
        long uStudents = 0, uStaff = 0;
        // The unassigned bucket only counts rows whose campusId is null; its money fields are
        // fixed at 0.
        for (Map<String, Object> s : live("students")) if (s.get("campusId") == null && "enrolled".equals(str(s.get("status")))) uStudents++;
        for (Map<String, Object> s : live("staff")) if (s.get("campusId") == null && "active".equals(str(s.get("status")))) uStaff++;
        long uClasses = 0; for (Map<String, Object> k : live("classes")) if (k.get("campusId") == null) uClasses++;
        long uRooms = 0; for (Map<String, Object> r : live("classrooms")) if (r.get("campusId") == null) uRooms++;
        Map<String, Object> unassigned = draft("campusId", null, "name", "(no campus)", "students", uStudents, "staff", uStaff,
            "classes", uClasses, "rooms", uRooms, "billedPaisa", 0L, "collectedPaisa", 0L, "outstandingPaisa", 0L);
        Map<String, Object> out = draft();
        out.put("rows", rows); out.put("unassigned", unassigned);
        return out;
    }

    /** Per-classroom utilization across timetable slots. */
    public List<Map<String, Object>> classroomUtilization() {
        // Counts each live classroom's timetable slots and the distinct days they use, in
        // first-seen order; kind defaults to classroom and capacity is read as a whole number.
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : live("classrooms")) {
            String rid = str(r.get("id"));
            long slots = 0; List<String> days = new ArrayList<>();
            for (Map<String, Object> t : live("timetableSlots")) if (rid.equals(str(t.get("roomId")))) {
                slots++; if (!days.contains(str(t.get("day")))) days.add(str(t.get("day")));
            }
            String rname = str(r.get("name")); if (rname.isEmpty()) rname = str(r.get("title"));
            if (rname.isEmpty()) rname = rid;
            Map<String, Object> row = draft("roomId", r.get("id"), "name", rname, "kind", r.get("kind") == null ? "classroom" : r.get("kind"),
                "campusId", r.get("campusId"), "capacity", lng(r.get("capacity")), "slotsPerWeek", slots);
            row.put("days", days); out.add(row);
        }
        return out;
    }

    /** All timetable slots for one lab/room across the week (read-only). */
    public Map<String, Object> labSchedule(String roomId) {
        // An unknown or deleted room returns room_not_found; slots are listed in stored order.
        ensure();
        Map<String, Object> room = get("classrooms", roomId);
        if (room == null) return draft("ok", false, "error", "room_not_found");
        List<Map<String, Object>> slots = new ArrayList<>();
        for (Map<String, Object> t : live("timetableSlots")) if (roomId.equals(str(t.get("roomId"))))
            slots.add(draft("slotId", t.get("id"), "day", t.get("day"), "period", t.get("period"),
                "classId", t.get("classId"), "sectionId", t.get("sectionId"), "subjectId", t.get("subjectId"),
                "staffId", t.get("staffId")));
        Map<String, Object> out = draft("ok", true);
        out.put("room", room); out.put("slots", slots); return out;
    }


    //  curriculum tracking + lesson plans
    public Result addCurriculumUnit(Map<String, Object> b, String by) {
        // Title is required, sequence is rounded to a whole number, and status defaults to
        // planned, though any given status is stored here unchecked.
        ensure();
        if (b == null) b = draft();
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> u = mkRec("sccu", draft("classId", b.get("classId"), "subjectId", b.get("subjectId"),
            "title", b.get("title"), "sequence", Math.round(dbl(b.get("sequence"))),
            "targetDateISO", str(b.get("targetDateISO")), "status", b.get("status") == null ? "planned" : b.get("status"),
            "campusId", b.get("campusId")));
        addRaw("curriculumUnits", u);
        audit(by, "curriculum_add", "curriculumUnits", str(u.get("id")), "نصاب یونٹ: " + str(u.get("title")));
        return Result.ok(u);
    }

    /**
     * Only planned, in_progress and completed are allowed. completedAt is set on completion and
     * left as is otherwise, so a reopened unit keeps its earlier completion time.
     */
    public Result setCurriculumStatus(String unitId, String status, String by) {
        ensure();
        Map<String, Object> u = get("curriculumUnits", unitId);
        if (u == null) return Result.err("not_found");
        if (!"planned".equals(status) && !"in_progress".equals(status) && !"completed".equals(status))
            return Result.err("invalid_status");
        u.put("status", status);
        if ("completed".equals(status)) u.put("completedAt", nowIso());
        touchSave("curriculumUnits", u);
        audit(by, "curriculum_" + status, "curriculumUnits", unitId, "نصاب یونٹ " + status);
        return Result.ok(u);
    }

    /** Syllabus coverage % for a class+subject from its curriculum units. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> syllabusCoverage(Map<String, Object> b) {
        // Counts live units matching optional class and subject filters and reports completed over
        // total with one decimal: 3 of 8 gives 37.5, and no matching units give 0.0.
        ensure();
        if (b == null) b = draft();
        List<Map<String, Object>> units = new ArrayList<>();
        long done = 0, inProg = 0;
        for (Map<String, Object> u : live("curriculumUnits")) {
            if (b.get("classId") != null && !str(b.get("classId")).equals(str(u.get("classId")))) continue;
            if (b.get("subjectId") != null && !str(b.get("subjectId")).equals(str(u.get("subjectId")))) continue;
            units.add(u);
            if ("completed".equals(str(u.get("status")))) done++;
            if ("in_progress".equals(str(u.get("status")))) inProg++;
        }
        Map<String, Object> out = draft("total", (long) units.size(), "completed", done, "inProgress", inProg,
            "percent", units.isEmpty() ? 0.0 : Math.round((double) done / units.size() * 1000.0) / 10.0);
        out.put("units", units);
        return out;
    }

    /**
     * Topic is required; the date defaults to today and status starts planned.
     */
    public Result addLessonPlan(Map<String, Object> b, String by) {
        ensure();
        if (b == null) b = draft();
        if (str(b.get("topic")).isEmpty()) return Result.err("topic_required");
        Map<String, Object> p = mkRec("sclp", draft("staffId", b.get("staffId"), "classId", b.get("classId"),
            "sectionId", b.get("sectionId"), "subjectId", b.get("subjectId"),
            "curriculumUnitId", b.get("curriculumUnitId"), "dateISO", b.get("dateISO") == null ? todayISO() : b.get("dateISO"),
            "topic", b.get("topic"), "objectives", str(b.get("objectives")), "status", "planned"));
        addRaw("lessonPlans", p);
        audit(by, "lesson_plan_add", "lessonPlans", str(p.get("id")), "سبق منصوبہ: " + str(p.get("topic")));
        return Result.ok(p);
    }

    /** Mark a lesson delivered + tick its linked curriculum unit completed. */
    @SuppressWarnings("unchecked")
    public Result deliverLessonPlan(String planId, String by) {
        // A plan can be delivered once. Its linked curriculum unit is completed if live and not
        // already completed, so syllabusCoverage rises as lessons are delivered.
        ensure();
        Map<String, Object> p = get("lessonPlans", planId);
        if (p == null) return Result.err("not_found");
        if ("delivered".equals(str(p.get("status")))) return Result.err("already_delivered");
        p.put("status", "delivered"); p.put("deliveredAt", nowIso());
        touchSave("lessonPlans", p);
        if (p.get("curriculumUnitId") != null) {
            Map<String, Object> u = get("curriculumUnits", str(p.get("curriculumUnitId")));
            if (u != null && !"completed".equals(str(u.get("status")))) {
                u.put("status", "completed"); u.put("completedAt", nowIso());
                touchSave("curriculumUnits", u);
            }
        }
        audit(by, "lesson_delivered", "lessonPlans", planId, "سبق پڑھایا گیا: " + str(p.get("topic")));
        return Result.ok(p);
    }


    //  online homework/assignment submission
    public Result addAssignment(Map<String, Object> b, String by) {
        // Title is required; maxMarks is stored as a double and limits gradeSubmission only when
        // positive.
        ensure();
        if (b == null) b = draft();
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> a = mkRec("scasg", draft("classId", b.get("classId"), "sectionId", b.get("sectionId"),
            "subjectId", b.get("subjectId"), "staffId", b.get("staffId"), "title", b.get("title"),
            "description", str(b.get("description")), "dueISO", str(b.get("dueISO")),
            "maxMarks", dbl(b.get("maxMarks")), "status", "open"));
        addRaw("assignments", a);
        audit(by, "assignment_add", "assignments", str(a.get("id")), "اسائنمنٹ: " + str(a.get("title")));
        return Result.ok(a);
    }

    /** A student submits an assignment. Late = today > dueISO. */
    public Result submitAssignment(Map<String, Object> b, String by) {
        // late compares today with dueISO as strings and is false when no due date is set, so a
        // submission on the due date is on time. A homework message is logged after the audit
        // entry.
        ensure();
        if (b == null) b = draft();
        Map<String, Object> a = b.get("assignmentId") == null ? null : get("assignments", str(b.get("assignmentId")));
        if (a == null) return Result.err("assignment_not_found");
        if (b.get("studentId") == null || str(b.get("studentId")).isEmpty()) return Result.err("student_required");
        // one submission per student per assignment
        for (Map<String, Object> s : live("submissions"))
            if (str(a.get("id")).equals(str(s.get("assignmentId")))
                && str(b.get("studentId")).equals(str(s.get("studentId")))) return Result.err("duplicate_submission");
        boolean late = !str(a.get("dueISO")).isEmpty() && todayISO().compareTo(str(a.get("dueISO"))) > 0;
        Map<String, Object> s = mkRec("scsub2", draft("assignmentId", a.get("id"), "studentId", b.get("studentId"),
            "note", str(b.get("note")), "submittedAt", nowIso(), "late", late,
            "status", "submitted", "obtained", null, "feedback", ""));
        addRaw("submissions", s);
        audit(by, "assignment_submit", "submissions", str(s.get("id")), "اسائنمنٹ جمع: " + str(a.get("title")));
        // Log a homework message for the submission.
        logMessage(draft("kind", "homework", "personId", b.get("studentId"),
            "text", "Assignment submitted: " + str(a.get("title")), "status", "logged"), by);
        return Result.ok(s);
    }

    /* ───── Grading ───── */

    public Result gradeSubmission(String submissionId, double obtained, String feedback,
                                  String gradedBy) {
        // Obtained must be non-negative and, when the assignment has a positive maxMarks, not
        // above it; a missing assignment or a zero max leaves only the lower bound. Regrading
        // overwrites the earlier grade and feedback.
        ensure();
        Map<String, Object> sub = get("submissions", submissionId);
        if (sub == null) return Result.err("not_found");
        Map<String, Object> as = sub.get("assignmentId") != null
                ? get("assignments", str(sub.get("assignmentId"))) : null;
        double max = as != null ? dbl(as.get("maxMarks")) : 0;
        if (obtained < 0 || (max > 0 && obtained > max)) return Result.err("invalid_marks");
        sub.put("obtained", obtained);
        sub.put("feedback", feedback == null ? "" : feedback);
        sub.put("status", "graded");
        sub.put("gradedBy", gradedBy == null ? "" : gradedBy);
        touchSave("submissions", sub);
        audit(gradedBy, "submission_grade", "submissions", submissionId, "اسائنمنٹ نمبر: " + obtained);
        return Result.ok(sub);
    }

    /* ───── Learning Resources (LMS-lite) ───── */

    public Result addResource(Map<String, Object> in, String actorId) {
        // Title is required and kind defaults to note.
        ensure();
        if (in == null) in = draft();
        if (str(in.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> r = mkRec("sclr", draft(
                "title", in.get("title"), "kind", in.get("kind") == null ? "note" : in.get("kind"),
                "subjectId", in.get("subjectId"), "classId", in.get("classId"),
                "ref", str(in.get("ref")), "note", str(in.get("note"))));
        addRaw("learningResources", r);
        audit(actorId, "resource_add", "learningResources", str(r.get("id")), "تدریسی وسیلہ: " + str(r.get("title")));
        return Result.ok(r);
    }

    /* ───── Student Portfolio ───── */

    /** One read model for a student's whole school life. */
    public Map<String, Object> studentPortfolio(String studentId) {
        // Gathers one student's figures: student-kind attendance with a present percent to one
        // decimal, submission counts, live assignments for the student's class or without a class,
        // the all-session report card, challan count and outstanding balance, and status history.
        ensure();
        Map<String, Object> st = get("students", studentId);
        if (st == null) return draft("ok", false, "error", "not_found");
        // attendance
        long recs = 0, present = 0;
        for (Map<String, Object> r : live("attendanceRecords")) {
            if (studentId.equals(str(r.get("personId"))) && "student".equals(str(r.get("kind")))) {
                recs++;
                if ("present".equals(str(r.get("status")))) present++;
            }
        }
        // assignments
        long subs = 0, graded = 0;
        for (Map<String, Object> s : live("submissions")) {
            if (studentId.equals(str(s.get("studentId")))) {
                subs++;
                if ("graded".equals(str(s.get("status")))) graded++;
            }
        }
        long total = 0;
        for (Map<String, Object> a : live("assignments")) {
            if (a.get("classId") == null || str(a.get("classId")).equals(str(st.get("classId")))) total++;
        }
        // result
        Map<String, Object> rc = reportCard(studentId, null);
        // fees
        long challans = 0, outstanding = 0;
        for (Map<String, Object> c : live("challans")) {
            if (studentId.equals(str(c.get("studentId")))) {
                challans++;
                outstanding += lng(challanBalance(c).get("balancePaisa"));
            }
        }
        // status history
        List<Map<String, Object>> sh = new ArrayList<>();
        for (Map<String, Object> h : live("studentStatusHistory"))
            if (studentId.equals(str(h.get("studentId")))) sh.add(h);

        Map<String, Object> P = draft("ok", true, "studentId", studentId);
        P.put("attendance", draft("records", recs, "percent",
                recs > 0 ? Math.round((double) present / recs * 1000.0) / 10.0 : 0.0));
        P.put("assignments", draft("submitted", subs, "graded", graded, "classTotal", total));
        // result is null whenever reportCard refuses, including when any of the student's marks is
        // unpublished.
        P.put("result", truthy(rc.get("ok")) ? draft(
                "obtained", dbl(rc.get("obtained")), "total", dbl(rc.get("total")),
                "percent", dbl(rc.get("percent")), "gpa", rc.get("gpa")) : null);
        P.put("fees", draft("challans", challans, "outstandingPaisa", outstanding));
        P.put("statusHistory", sh);
        return P;
    }

    /* ───── Attendance QR (hash-derived, offline-checkable) ───── */

    /** Deterministic per-student QR payload for a session. */
    public String attendanceToken(String studentId, Object classId, Object dateISO) {
        // The token is SCQR- plus the first 12 hex digits, upper-cased, of SHA-256 over
        // student|studentId|classId|dateISO joined with auditHead from settings. Nothing is
        // stored, so the same inputs always give the same token, and changing auditHead changes
        // every token.
        ensure();
        String mac = sha256hex(attendanceKey("student", studentId, classId, dateISO) + "|"
                + str(settings.get("auditHead")));
        return "SCQR-" + mac.substring(0, 12).toUpperCase(java.util.Locale.US);
    }

    public boolean verifyAttendanceToken(String token, String studentId, Object classId,
                                         Object dateISO) {
        // The given token is trimmed and upper-cased first, so a lower-case token also passes; a
        // null token becomes empty and never matches.
        String given = token == null ? "" : token.trim().toUpperCase(java.util.Locale.US);
        return given.equals(attendanceToken(studentId, classId, dateISO));
    }

    /* ───── Message log and WhatsApp numbers (wa.me) ───── */

    public Result logMessage(Map<String, Object> in, String actorId) {
        // Appends a message log row with no audit entry; kind defaults to notice, channel to
        // in_app and status to logged.
        ensure();
        if (in == null) in = draft();
        Map<String, Object> m = mkRec("scmsg", draft(
                "kind", in.get("kind") == null ? "notice" : in.get("kind"),
                "personId", in.get("personId"),
                "channel", in.get("channel") == null ? "in_app" : in.get("channel"),
                "text", str(in.get("text")),
                "status", in.get("status") == null ? "logged" : in.get("status"),
                "at", nowIso(), "by", actorId == null ? "" : actorId));
        addRaw("messageLogs", m);
        return Result.ok(m);
    }

    public static String waNum(String raw) {
        // Keeps digits only, so spaces, dashes and plus signs vanish; null gives an empty string.
        String p = (raw == null ? "" : raw).replaceAll("[^0-9]", "");
        if (p.startsWith("0")) p = "92" + p.substring(1);            // Pakistan local form
        else if (p.length() == 10 && p.startsWith("3")) p = "92" + p;
        return p;
    }

    /* ───── Non-attendance notice (guardian wa.me) ───── */

    public Map<String, Object> guardianFor(String studentId) {
        // The first primary link wins at once; without one, the first link found is used. Returns
        // null when there is no link or the guardian row is gone.
        ensure();
        Map<String, Object> first = null;
        for (Map<String, Object> x : live("studentGuardians"))
            if (studentId.equals(str(x.get("studentId")))) {
                if (first == null) first = x;
                if (truthy(x.get("isPrimary"))) { first = x; break; }
            }
        return first == null ? null : get("guardians", str(first.get("guardianId")));
    }

    /**
     * Builds one notice per absent record in the session, naming the student, or the raw person id
     * if the student is missing, and the institution, defaulting to School. waLink is empty
     * without a guardian phone. Nothing is logged or sent here.
     */
    public Map<String, Object> absenceNotices(String sessionId) {
        ensure();
        Map<String, Object> session = get("attendanceSessions", sessionId);
        if (session == null) return draft("ok", false, "error", "session_not_found");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> ar : live("attendanceRecords")) {
            if (!sessionId.equals(str(ar.get("sessionId"))) || !"absent".equals(str(ar.get("status")))) continue;
            Map<String, Object> g = guardianFor(str(ar.get("personId")));
            Map<String, Object> stu = get("students", str(ar.get("personId")));
            String name = stu == null ? str(ar.get("personId")) :
                    (str(stu.get("firstName")) + " " + str(stu.get("lastName"))).trim();
            String text = "Non-attendance notice: " + name + " was absent on "
                    + str(session.get("dateISO")) + ". — "
                    + (str(settings.get("institutionName")).isEmpty() ? "School" : str(settings.get("institutionName")));
            out.add(draft("recordId", ar.get("id"), "studentId", ar.get("personId"),
                    "guardianPhone", g == null ? "" : str(g.get("phone")), "text", text,
                    "waLink", g == null || str(g.get("phone")).isEmpty() ? ""
                            : "https://wa.me/" + waNum(str(g.get("phone"))) + "?text=" + urlEnc(text)));
        }
        Map<String, Object> r = draft("ok", true);
        r.put("notices", out);
        return r;
    }

    /** Logs an in-app notice per absent student, then audits the count. */
    public Result markAbsenceNotified(String sessionId, String actorId) {
        // Logs one in_app absence message per notice with status notified and returns the number
        // in count; calling it twice logs the messages twice.
        ensure();
        Map<String, Object> info = absenceNotices(sessionId);
        if (!truthy(info.get("ok"))) return Result.err(str(info.get("error")));
        List<Map<String, Object>> nn = listMaps(info.get("notices"));
        for (Map<String, Object> n : nn) {
            logMessage(draft("kind", "absence", "personId", n.get("studentId"),
                    "channel", "in_app", "text", n.get("text"), "status", "notified"), actorId);
        }
        audit(actorId, "absence_notified", "attendanceSessions", sessionId,
                "غیر حاضری اطلاعات: " + nn.size());
        Result r = Result.ok(null);
        r.count = nn.size();
        return r;
    }


	/* ───── Discipline record ───── */
    public Result addDiscipline(Map<String, Object> in, String actorId) {
        // A student id is required; category defaults to general, the caller is stored as
        // reporter, and decisionBy starts empty.
        ensure();
        if (in == null) in = draft();
        if (in.get("studentId") == null || str(in.get("studentId")).isEmpty())
            return Result.err("student_required");
        Map<String, Object> r = mkRec("scdis", draft(
                "studentId", in.get("studentId"),
                "dateISO", in.get("dateISO") == null ? todayISO() : in.get("dateISO"),
                "category", in.get("category") == null ? "general" : in.get("category"),
                "description", str(in.get("description")),
                "actionTaken", str(in.get("actionTaken")),
                "reportedBy", actorId == null ? "" : actorId,
                "decisionBy", ""));
        addRaw("disciplineRecords", r);
        audit(actorId, "discipline_add", "disciplineRecords", str(r.get("id")), "نظم و ضبط ریکارڈ (انسانی فیصلہ)");
        return Result.ok(r);
    }

    /* ───── Authorized pickup ───── */

    /** Pickup list registration. The {@code verified} flag stays false until
     * {@link #verifyPickup(String, String)} confirms it. */
    public Result addPickup(Map<String, Object> in, String actorId) {
        // Student id and name are both required; the row starts active.
        ensure();
        if (in == null) in = draft();
        if (in.get("studentId") == null || str(in.get("studentId")).isEmpty()
                || str(in.get("name")).isEmpty())
            return Result.err("student_and_name_required");
        Map<String, Object> r = mkRec("scpick", draft(
                "studentId", in.get("studentId"), "name", in.get("name"),
                "relation", str(in.get("relation")), "phone", str(in.get("phone")),
                "idRef", str(in.get("idRef")), "authorizedBy", actorId == null ? "" : actorId,
                "verified", false, "verifiedBy", "", "verifiedAt", null, "active", true));
        addRaw("authorizedPickups", r);
        audit(actorId, "pickup_add", "authorizedPickups", str(r.get("id")), "مجاز pickup: " + str(r.get("name")));
        return Result.ok(r);
    }

    /**
     * Marking again overwrites verifiedBy and verifiedAt.
     */
    public Result verifyPickup(String pickupId, String verifiedBy) {
        ensure();
        Map<String, Object> p = get("authorizedPickups", pickupId);
        if (p == null) return Result.err("not_found");
        p.put("verified", true);
        p.put("verifiedBy", verifiedBy == null ? "" : verifiedBy);
        p.put("verifiedAt", nowIso());
        touchSave("authorizedPickups", p);
        audit(verifiedBy, "pickup_verified", "authorizedPickups", pickupId, "pickup تصدیق: " + str(p.get("name")));
        return Result.ok(p);
    }

    /* ───── Timetable (explicit clash reasons) ───── */

    public static String explainConflict(List<Map<String, Object>> cs) {
        // Turns conflict entries from addTimetableSlot into bilingual text joined with the Arabic
        // semicolon; unknown types are skipped, so a null or empty list gives an empty string.
        List<String> out = new ArrayList<>();
        if (cs != null) {
            for (Map<String, Object> c : cs) {
                String type = str(c.get("type"));
                if ("teacher".equals(type)) out.add("استاد اس وقت پہلے سے مصروف ہے (Teacher already busy in this period)");
                else if ("room".equals(type)) out.add("کمرہ/لیب اس وقت پہلے سے بک ہے (Room already booked in this period)");
                else if ("class".equals(type)) out.add("اس کلاس کا اس وقت پہلے سے پیریڈ ہے (Class already has a period at this time)");
            }
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < out.size(); i++) { if (i > 0) b.append("؛ "); b.append(out.get(i)); }
        return b.toString();
    }

    /* ───── Question Bank & LMS ───── */

    /** Add a {@code questions} row — mcq (correctIndex into options) or
     * another type. Subject/bank scoping is optional. */
    public Result addQuestion(Map<String, Object> in, String actorId) {
        // Type defaults to mcq only when absent. An mcq needs two or more options and a
        // correctIndex that rounds into range: 1.6 becomes 2 and is accepted with three options.
        // Other types store correctIndex as null. Options are stored as strings and marks default
        // to 1.0.
        ensure();
        if (in == null) in = draft();
        if (str(in.get("text")).isEmpty()) return Result.err("text_required");
        String type = str(in.get("type"));
        if (in.get("type") == null) type = "mcq";
        List<String> options = new ArrayList<>();
        for (Object o : listOf(in.get("options"))) options.add(String.valueOf(o));
        Long key = null;
        if ("mcq".equals(type)) {
            if (options.size() < 2) return Result.err("options_required");
            if (in.get("correctIndex") == null) return Result.err("correct_index_required");
            long ki = Math.round(dbl(in.get("correctIndex")));
            if (ki < 0 || ki >= options.size()) return Result.err("correct_index_required");
            key = ki;
        }
        Map<String, Object> r = mkRec("scq", draft(
                "bankId", in.get("bankId"), "subjectId", in.get("subjectId"),
                "type", type, "text", in.get("text"), "options", options,
                "correctIndex", key,
                "marks", in.get("marks") == null ? 1.0 : dbl(in.get("marks"))));
        addRaw("questions", r);
        audit(actorId, "question_add", "questions", str(r.get("id")), "سوال بینک: نیا سوال");
        return Result.ok(r);
    }

    /**
     * Starts one {@code examAttempts} row bound to a session/student and
     * delivers every matching question, optionally scoped by subject and bank.
     */
    public Result startAttempt(Map<String, Object> in, String actorId) {
        // Needs a live exam session and a student id. The pool is every live question matching the
        // optional subject and bank, in stored order; an empty pool gives no_questions. The
        // attempt stores only the question ids and an empty answer map.
        ensure();
        if (in == null) in = draft();
        Map<String, Object> es = in.get("examSessionId") == null ? null
                : get("examSessions", str(in.get("examSessionId")));
        if (es == null) return Result.err("session_not_found");
        if (in.get("studentId") == null || str(in.get("studentId")).isEmpty())
            return Result.err("student_required");
        // one unsubmitted attempt per student per session
        for (Map<String, Object> a : live("examAttempts"))
            if (str(es.get("id")).equals(str(a.get("examSessionId")))
                    && str(in.get("studentId")).equals(str(a.get("studentId")))
                    && !"submitted".equals(str(a.get("status"))))
                return Result.err("attempt_in_progress");
        // question pool, optionally scoped by subject and bank
        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> q : live("questions"))
            if ((in.get("subjectId") == null || str(in.get("subjectId")).equals(str(q.get("subjectId"))))
                    && (in.get("bankId") == null || str(in.get("bankId")).equals(str(q.get("bankId")))))
                pool.add(q);
        if (pool.isEmpty()) return Result.err("no_questions");

        List<Object> order = new ArrayList<>();
        List<Map<String, Object>> delivered = new ArrayList<>();
        for (Map<String, Object> q : pool) {
            order.add(q.get("id"));
            // safe projection — answer keys never leave the engine
            delivered.add(draft("id", q.get("id"), "type", q.get("type"), "text", q.get("text"),
                    "options", q.get("options"), "marks", q.get("marks")));
        }
        Map<String, Object> att = mkRec("scatt2", draft(
                "examSessionId", es.get("id"), "studentId", in.get("studentId"),
                "subjectId", in.get("subjectId"), "questionIds", order,
                "answers", new LinkedHashMap<String, Object>(), "status", "in_progress",
                "startedAt", nowIso(), "submittedAt", null, "scorePaisa", 0L));
        addRaw("examAttempts", att);
        audit(actorId, "exam_attempt_start", "examAttempts", str(att.get("id")),
                "آن لائن امتحان شروع");
        Result r = Result.ok(att);
        r.questions = delivered;
        return r;
    }

    /**
     * Record one answer. Only questions delivered in this attempt are accepted.
     */
    public Result answerAttempt(String attemptId, String questionId, Object answer, String actorId) {
        // Accepts answers only while the attempt is in_progress; a second answer to the same
        // question replaces the first. The answers map is rebuilt as a new map before saving.
        ensure();
        Map<String, Object> att = get("examAttempts", attemptId);
        if (att == null) return Result.err("not_found");
        if (!"in_progress".equals(str(att.get("status")))) return Result.err("not_in_progress");
        boolean delivered = false;
        for (Object o : listOf(att.get("questionIds")))
            if (questionId.equals(str(o))) { delivered = true; break; }
        if (!delivered) return Result.err("question_not_in_attempt");
        Map<String, Object> answers = att.get("answers") instanceof Map
                ? new LinkedHashMap<String, Object>((Map<String, Object>) att.get("answers"))
                : new LinkedHashMap<String, Object>();
        answers.put(questionId, answer);
        att.put("answers", answers);
        touchSave("examAttempts", att);
        return Result.ok(att);
    }

    // === 28. Exam Attempts & Transcript ===================================
    /** Grades an in-progress attempt. MCQs: a matching correctIndex earns full marks; other types → 0.
     *  When the attempt has a subject and a positive total, the score is also registered in `marks`.
     *  @param id examAttempts record id (its answers map = the responses)
     *  @param actorId audit
     *  @return Result with the attempt as record and the created mark, if any */
    public Result submitAttempt(String id, String actorId) {
        // Questions deleted since the attempt started are skipped and count toward neither total.
        // Numeric answers 2 and 2.0 both round to index 2; unanswered questions score 0.
        ensure();
        Map<String, Object> a = get("examAttempts", id);
        if (a == null) return Result.err("not_found");
        if (!"in_progress".equals(str(a.get("status")))) return Result.err("not_in_progress");

        List<Map<String, Object>> detail = new ArrayList<>();
        double total = 0, obtained = 0;
        Map<String, Object> answers = (a.get("answers") instanceof Map) ? (Map<String, Object>) a.get("answers") : new LinkedHashMap<String, Object>();
        for (Object qid : listOf(a.get("questionIds"))) {
            Map<String, Object> q = get("questions", str(qid));
            if (q == null) continue;
            double m = dbl(q.get("marks"));
            total += m;
            double got = 0;
            if ("mcq".equals(str(q.get("type")))) {
                Object ans = answers.get(str(qid));
                if (ans != null && Math.round(dbl(ans)) == lng(q.get("correctIndex"))) got = m;
            }
            obtained += got;
            detail.add(draft("questionId", qid, "type", q.get("type"), "marks", m, "obtained", got));
        }
        a.put("status", "submitted");
        a.put("submittedAt", nowIso());
        a.put("obtained", obtained);
        a.put("total", total);
        a.put("detail", detail);
        touchSave("examAttempts", a);
        // register the score as an mcq mark
        Result subRes = null;
        // Registering as the mcq component also resets an existing mcq mark for that session,
        // student and subject to draft. If addMarks refuses, for example because that mark is
        // published, the attempt stays submitted without markId.
        if (a.get("subjectId") != null && total > 0) {
            subRes = addMarks(draft("examSessionId", a.get("examSessionId"), "studentId", a.get("studentId"),
                    "subjectId", a.get("subjectId"), "component", "mcq", "obtained", obtained, "total", total), actorId);
            if (subRes.ok) { a.put("markId", subRes.record.get("id")); save("examAttempts", a); }
        }
        audit(actorId, "exam_attempt_submit", "examAttempts", str(a.get("id")), "آن لائن امتحان جمع: " + obtained + "/" + total);
        Result rr = Result.ok(a); rr.mark = (subRes != null && subRes.ok) ? subRes.record : null;
        return rr;
    }

    /**
     * Builds a student's transcript from published marks, grouped by exam session.
     * With a grade scale id the session grade comes from that scale; otherwise only the percent is given.
     *
     * View = { ok, studentId, studentNo, name, obtained, total, percent,
     *   sessions: [{examSessionId,title,obtained,total,percent,grade,rows,gpa}],
     *   boardProfile: {name,boardName} | null }
     */
    public Map<String, Object> transcript(String studentId, String gradeScaleId) {
        // Sessions appear in the order their first published mark is found. Grade comes from
        // gradeFor over the session's summed marks when a scale id is given, and is empty
        // otherwise.
        ensure();
        Map<String, Object> s = get("students", studentId);
        if (s == null) return draft("ok", false, "error", "not_found");
        List<Map<String, Object>> marks = live("marks");
        Map<String, List<Map<String, Object>>> bySess = new LinkedHashMap<>();
        for (Map<String, Object> m : marks) {
            if (!studentId.equals(str(m.get("studentId")))) continue;
            if (!"published".equals(str(m.get("status")))) continue;   // published results only
            bySess.computeIfAbsent(str(m.get("examSessionId")), k -> new ArrayList<Map<String, Object>>()).add(m);
        }
        if (bySess.isEmpty()) return draft("ok", false, "error", "no_published_results");
        List<Map<String, Object>> sessions = new ArrayList<>();
        double o = 0, t = 0;
        for (Map.Entry<String, List<Map<String, Object>>> en : bySess.entrySet()) {
            double so = 0, st = 0; boolean hasGpa = false; double gpaW = 0, gpaWt = 0;
            for (Map<String, Object> m : en.getValue()) {
                st += dbl(m.get("total")); so += dbl(m.get("obtained"));
                // Each mark's gpa is weighted by its total: gpa 4 on 100 and gpa 2 on 50 give (400
                // + 100) / 150 = 3.33.
                if (m.get("gpa") != null) { gpaW += dbl(m.get("gpa")) * dbl(m.get("total")); gpaWt += dbl(m.get("total")); hasGpa = true; }
            }
            // With a grade scale the grade comes from it; otherwise percent only.
            Map<String, Object> gr = gradeScaleId == null ? draft("percent", st > 0 ? Math.round(so / st * 10000d) / 100d : 0, "grade", "", "gpa", null)
                                                          : gradeFor(gradeScaleId, so, st);
            Map<String, Object> sess = get("examSessions", en.getKey());
            Map<String, Object> sessRow = draft("examSessionId", en.getKey(), "title", sess == null ? en.getKey() : sess.get("title"),
                    "obtained", so, "total", st, "percent", dbl(gr.get("percent")), "grade", gr.get("grade"));
            sessRow.put("rows", en.getValue());
            sessRow.put("gpa", hasGpa ? Math.round(gpaW / Math.max(1, gpaWt) * 100d) / 100d : null);    // total-weighted gpa per session
            sessions.add(sessRow); o += so; t += st;
        }
        Map<String, Object> gradeScale = gradeScaleId == null ? null : get("gradeScales", gradeScaleId);
        Map<String, Object> out = draft("ok", true, "studentId", studentId, "studentNo", s.get("studentNo"),
                "name", (str(s.get("firstName")) + " " + str(s.get("lastName"))).trim(),
                "obtained", o, "total", t, "percent", t > 0 ? Math.round(o / t * 10000d) / 100d : 0);
        out.put("sessions", sessions);
        out.put("boardProfile", gradeScale != null ? draft("name", gradeScale.get("name"), "boardName", str(gradeScale.get("boardName"))) : null);
        return out;
    }

    /**
     * Aggregates published marks, optionally limited to one exam session, per subject and per student.
     * View = { overallPercent, passRate, subjects: [{subjectId,obtained,total,count,percent}],
     *          students: [{studentId,obtained,total,percent}], top, bottom }
     */
    public Map<String, Object> performanceAnalytics(Map<String, Object> filter) {
        // Subject figures sum marks, while the overall percent is the plain mean of student
        // percents and passRate counts students at 40 percent or more. Example: students at 80 and
        // 30 give overallPercent 55 and passRate 50.0.
        ensure();
        Map<String, Object> f = filter == null ? draft() : filter;
        List<Map<String, Object>> marks = live("marks");
        Map<String, Map<String, Object>> bySubj = new LinkedHashMap<>();
        Map<String, Map<String, Object>> byStudent = new LinkedHashMap<>();
        for (Map<String, Object> m : marks) {
            if (!"published".equals(str(m.get("status")))) continue;     // never results before publishing
            if (f.get("examSessionId") != null && !str(f.get("examSessionId")).equals(str(m.get("examSessionId")))) continue;
            Map<String, Object> s = bySubj.computeIfAbsent(str(m.get("subjectId")), k -> draft("subjectId", m.get("subjectId"), "obtained", 0.0, "total", 0.0, "count", 0L));
            s.put("obtained", dbl(s.get("obtained")) + dbl(m.get("obtained")));
            s.put("total", dbl(s.get("total")) + dbl(m.get("total")));
            s.put("count", lng(s.get("count")) + 1);
            Map<String, Object> st = byStudent.computeIfAbsent(str(m.get("studentId")), k -> draft("studentId", m.get("studentId"), "obtained", 0.0, "total", 0.0));
            st.put("obtained", dbl(st.get("obtained")) + dbl(m.get("obtained")));
            st.put("total", dbl(st.get("total")) + dbl(m.get("total")));
        }
        List<Map<String, Object>> subjects = new ArrayList<>(bySubj.values());
        List<Map<String, Object>> students = new ArrayList<>(byStudent.values());
        for (Map<String, Object> s : subjects) s.put("percent", dbl(s.get("total")) > 0 ? Math.round(dbl(s.get("obtained")) / dbl(s.get("total")) * 10000d) / 100d : 0);
        for (Map<String, Object> st : students) st.put("percent", dbl(st.get("total")) > 0 ? Math.round(dbl(st.get("obtained")) / dbl(st.get("total")) * 10000d) / 100d : 0);
        subjects.sort(new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Double.compare(dbl(b.get("percent")), dbl(a.get("percent"))); } });
        students.sort(new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Double.compare(dbl(b.get("percent")), dbl(a.get("percent"))); } });
        double avg = 0; for (Map<String, Object> st : students) avg += dbl(st.get("percent"));
        long pass = 0; for (Map<String, Object> st : students) if (dbl(st.get("percent")) >= 40) pass++;
        Map<String, Object> out = draft("overallPercent", students.isEmpty() ? 0 : Math.round(avg / students.size() * 100d) / 100d,
                "passRate", students.isEmpty() ? 0 : Math.round((double) pass / students.size() * 1000d) / 10d);
        out.put("subjects", subjects);
        out.put("students", students);
        // top holds up to five best students and bottom up to five worst, lowest first; with fewer
        // than ten students the two lists share members.
        out.put("top", new ArrayList<>(students.subList(0, Math.min(5, students.size()))));
        List<Map<String, Object>> bottom = new ArrayList<>(students.subList(Math.max(0, students.size() - 5), students.size()));
        Collections.reverse(bottom);    // lowest first
        out.put("bottom", bottom);
        return out;
    }

    // === 29. Late Fee Accrual =============================================
    /** Adds a late_fee line to each unpaid challan with a balance, for the part of the late fee
     *  not yet accrued as of the given date (today when empty).
     *  @param asOfDate 'YYYY-MM-DD' or null
     *  @param actorId audit
     *  @return Result updated = challans changed, addedPaisa = fee added */
    public Result accrueLateFees(String asOfDate, String actorId) {
        // An empty or null date means today.
        ensure();
        String asOf = (asOfDate == null || asOfDate.isEmpty()) ? todayISO() : asOfDate;
        List<Map<String, Object>> chs = live("challans");
        long updated = 0, added = 0;
        for (Map<String, Object> c : chs) {
            if ("paid".equals(str(c.get("status")))) continue;
            if (lng(challanBalance(c).get("balancePaisa")) <= 0) continue;     // only while a balance remains
            // The base leaves out late fee already accrued, so a percent policy is not charged on
            // earlier late fees.
            long base = lng(c.get("totalPaisa")) - lng(c.get("accruedLateFeePaisa"));
            long target = lateFeeFor(base, str(c.get("dueDateISO")), asOf);
            // Example: per_day 50, no grace, four days late gives a target of 200; with 100
            // already accrued a line of 100 is added and the total rises by 100. Flat and percent
            // policies reach their full target at the first accrual, so later runs add nothing.
            long delta = target - lng(c.get("accruedLateFeePaisa"));
            if (delta <= 0) continue;
            List<Object> lines = new ArrayList<>(listOf(c.get("lines")));
            lines.add(draft("headId", "late_fee", "amountPaisa", delta, "accruedOn", asOf));
            c.put("lines", lines);
            c.put("accruedLateFeePaisa", lng(c.get("accruedLateFeePaisa")) + delta);
            c.put("totalPaisa", lng(c.get("totalPaisa")) + delta);
            c.put("updatedAt", nowIso());
            // refreshChallan saves the challan, new line included, and may move its status, for
            // instance to overdue.
            refreshChallan(c);
            updated++; added += delta;
        }
        // No audit entry is written when nothing changed.
        if (updated > 0)
            audit(actorId, "late_fee_accrual", "challans", null, "لیٹ فیس accrual: " + updated + " چالان, " + fmtFull(added));
        Result r = Result.ok(null); r.updated = updated; r.addedPaisa = added; r.data = draft("asOf", asOf); return r;
    }

    // === 30. Recruitment ==================================================
    /** Adds a document record ({kind,title,ref,verified}) for an existing staff member. */
    public Result addStaffDocument(Map<String, Object> input, String actorId) {
        // Needs a live staff member; verifiedBy holds the caller only when the document is marked
        // verified and a caller is known.
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        Map<String, Object> st = in.get("staffId") == null ? null : get("staff", str(in.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        Map<String, Object> rec = mkRec("scsdoc", draft("staffId", st.get("id"),
                "kind", in.get("kind") == null ? "other" : in.get("kind"), "title", str(in.get("title")),
                "ref", str(in.get("ref")), "verified", truthy(in.get("verified")),
                "verifiedBy", truthy(in.get("verified")) && actorId != null ? actorId : ""));
        addRaw("staffDocuments", rec);
        audit(actorId, "staff_document_add", "staffDocuments", str(rec.get("id")),
                "\u0627\u0633\u0679\u0627\u0641 \u062f\u0633\u062a\u0627\u0648\u06cc\u0632: " + str(st.get("name")));
        return Result.ok(rec);
    }

    /** Records a new job application in status 'received'. */
    public Result addRecruit(Map<String, Object> input, String actorId) {
        // Only name is required; history starts with the received entry.
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        if (str(in.get("name")).isEmpty()) return Result.err("name_required");
        List<Map<String, Object>> history = new ArrayList<>();
        history.add(draft("status", "received", "at", nowIso(), "by", actorId == null ? "" : actorId));
        Map<String, Object> rec = mkRec("screc", draft("name", in.get("name"), "phone", str(in.get("phone")),
                "email", str(in.get("email")), "positionApplied", str(in.get("positionApplied")),
                "qualification", str(in.get("qualification")), "experience", str(in.get("experience")),
                "status", "received", "history", history));
        addRaw("recruitmentApplications", rec);
        audit(actorId, "recruit_add", "recruitmentApplications", str(rec.get("id")),
                "\u0628\u06be\u0631\u062a\u06cc \u062f\u0631\u062e\u0648\u0627\u0633\u062a: " + str(rec.get("name")));
        return Result.ok(rec);
    }

    /** Moves an application to the next pipeline status, if that step is allowed. */
    public Result transitionRecruit(String id, String toStatus, String actorId) {
        // Moving to onboarded here only sets the status; onboardRecruit also creates the staff
        // row.
        ensure();
        Map<String, Object> app = get("recruitmentApplications", id);
        if (app == null) return Result.err("not_found");
        // allowed next statuses per current status
        Map<String, String[]> next = new HashMap<>();
        next.put("received", new String[]{"screening", "rejected"});
        next.put("screening", new String[]{"interview", "rejected"});
        next.put("interview", new String[]{"selected", "rejected"});
        next.put("selected", new String[]{"onboarded"});
        next.put("rejected", new String[0]);
        next.put("onboarded", new String[0]);
        String[] allowed = next.get(str(app.get("status")));
        boolean valid = false;
        if (allowed != null) for (String n : allowed) if (n.equals(toStatus)) valid = true;
        if (!valid) {
            Result r = Result.err("invalid_transition");
            r.data = draft("from", str(app.get("status")), "to", toStatus);
            return r;
        }
        app.put("status", toStatus);
        List<Object> history = new ArrayList<>(listOf(app.get("history")));
        history.add(draft("status", toStatus, "at", nowIso(), "by", actorId == null ? "" : actorId));
        app.put("history", history);
        touchSave("recruitmentApplications", app);
        audit(actorId, "recruit_" + toStatus, "recruitmentApplications", id,
                "\u0628\u06be\u0631\u062a\u06cc: " + str(app.get("name")) + " \u2192 " + toStatus);
        return Result.ok(app);
    }

    /** Turns a selected application into a staff record and marks it onboarded. */
    public Result onboardRecruit(String id, String actorId, Map<String, Object> input) {
        // Only a selected application qualifies. The staff row is created through addStaff, which
        // writes its own audit entry, and its id is stored on the application as staffId.
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        Map<String, Object> app = get("recruitmentApplications", id);
        if (app == null) return Result.err("not_found");
        if (!"selected".equals(str(app.get("status")))) return Result.err("not_selected");
        Result staffRes = addStaff(draft("name", app.get("name"), "role", in.get("role") == null ? "teacher" : in.get("role"),
                "phone", str(app.get("phone")), "email", str(app.get("email")),
                "qualification", str(app.get("qualification")), "experience", str(app.get("experience"))), actorId);
        if (!staffRes.ok) return staffRes;
        app.put("status", "onboarded");
        app.put("staffId", staffRes.record.get("id"));
        List<Object> history = new ArrayList<>(listOf(app.get("history")));
        history.add(draft("status", "onboarded", "at", nowIso(), "by", actorId == null ? "" : actorId));
        app.put("history", history);
        touchSave("recruitmentApplications", app);
        audit(actorId, "recruit_onboarded", "recruitmentApplications", id, "onboarding: " + str(app.get("name")));
        Result r = Result.ok(app); r.staff = staffRes.record;
        return r;
    }

    /** Adds an active contract for an existing staff member; position defaults to the staff role. */
    public Result addStaffContract(Map<String, Object> input, String actorId) {
        // Needs a live staff member; status starts active and earlier contracts are left
        // unchanged.
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        Map<String, Object> st = in.get("staffId") == null ? null : get("staff", str(in.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        Map<String, Object> rec = mkRec("scscon", draft("staffId", st.get("id"),
                "position", in.get("position") == null ? str(st.get("role")) : in.get("position"),
                "title", str(in.get("title")), "fromISO", str(in.get("fromISO")), "toISO", str(in.get("toISO")),
                "terms", str(in.get("terms")), "status", "active"));
        addRaw("staffContracts", rec);
        audit(actorId, "staff_contract_add", "staffContracts", str(rec.get("id")),
                "\u0645\u0639\u0627\u06c1\u062f\u06c1: " + str(st.get("name")));
        return Result.ok(rec);
    }

    /** Adds a salary structure (basic + allowances − deductions) and deactivates the staff member's previous ones. */
    public Result addSalaryStructure(Map<String, Object> input, String actorId) {
        // Amounts are rounded to whole paisa. Gross is basic plus allowances and net is gross
        // minus deductions: basic 50000, allowances 5000 and deductions 2000 give gross 55000 and
        // net 53000.
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        Map<String, Object> st = in.get("staffId") == null ? null : get("staff", str(in.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        List<Map<String, Object>> allowances = new ArrayList<>();
        long allowPaisa = 0;
        for (Map<String, Object> a : listMaps(in.get("allowances"))) {
            long amt = Math.round(dbl(a.get("amountPaisa")));
            allowances.add(draft("name", str(a.get("name")), "amountPaisa", amt));
            allowPaisa += amt;
        }
        List<Map<String, Object>> deductions = new ArrayList<>();
        long dedPaisa = 0;
        for (Map<String, Object> d : listMaps(in.get("deductions"))) {
            long amt = Math.round(dbl(d.get("amountPaisa")));
            deductions.add(draft("name", str(d.get("name")), "amountPaisa", amt));
            dedPaisa += amt;
        }
        long basic = Math.round(dbl(in.get("basicPaisa")));
        // A negative basic is refused before any older structure is touched.
        if (basic < 0) return Result.err("invalid_basic");
        // only one active structure per staff member
        for (Map<String, Object> old : live("salaryStructures")) {
            if (str(st.get("id")).equals(str(old.get("staffId"))) && truthy(old.get("active"))) {
                // Older active structures are switched off before the new row is stored, so
                // runPayroll finds only the new one.
                old.put("active", false);
                save("salaryStructures", old);
            }
        }
        long gross = allowPaisa + basic;
        long net = gross - dedPaisa;
        Map<String, Object> rec = mkRec("scss", draft("staffId", st.get("id"), "basicPaisa", basic,
                "allowances", allowances, "deductions", deductions, "grossPaisa", gross,
                "deductionsPaisa", dedPaisa, "netPaisa", net,
                "effectiveFromISO", in.get("effectiveFromISO") == null ? todayISO() : in.get("effectiveFromISO"),
                "active", true));
        addRaw("salaryStructures", rec);
        audit(actorId, "salary_structure_add", "salaryStructures", str(rec.get("id")),
                "\u062a\u0646\u062e\u0648\u0627\u06c1 \u0627\u0633\u0679\u0631\u06a9\u0686\u0631: "
                + str(st.get("name")) + " net " + fmtFull(net));
        return Result.ok(rec);
    }

    // ═══════════════ ملازمین: Payroll · Appraisals · Separation ═══════════════

    /** اوور ٹائم درج. hours>0 لازم؛ رقم = rate × hours۔ */
    public Result addOvertime(Map<String, Object> d, String by) {
        // Needs a live staff member and positive hours; status starts pending.
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> st = d.get("staffId") == null ? null : get("staff", str(d.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        double hours = dbl(d.get("hours"));
        if (d.get("hours") == null || hours <= 0) return Result.err("invalid_hours");
        long rate = Math.round(dbl(d.get("ratePaisaPerHour")));
        Map<String, Object> ot = mkRec("scot", draft(
            "staffId", st.get("id"), "dateISO", d.get("dateISO") == null ? todayISO() : d.get("dateISO"),
            "hours", hours, "ratePaisaPerHour", rate, "amountPaisa", Math.round(rate * hours),
            "reason", str(d.get("reason")), "status", "pending"));
        addRaw("overtimeRecords", ot);
        audit(by, "overtime_add", "overtimeRecords", str(ot.get("id")), "اوور ٹائم: " + str(st.get("name")) + " " + hours + "h");
        return Result.ok(ot);
    }

    /**
     * Only pending overtime can be decided; anything but approve rejects. runPayroll counts
     * approved overtime only.
     */
    public Result decideOvertime(String otId, String decision /*approve|reject*/, String by) {
        ensure();
        Map<String, Object> ot = get("overtimeRecords", otId);
        if (ot == null) return Result.err("not_found");
        if (!"pending".equals(str(ot.get("status")))) return Result.err("not_pending");
        ot.put("status", "approve".equals(decision) ? "approved" : "rejected");
        ot.put("decidedBy", by == null ? "" : by);
        touchSave("overtimeRecords", ot);
        audit(by, "overtime_" + str(ot.get("status")), "overtimeRecords", otId, "اوور ٹائم " + str(ot.get("status")));
        return Result.ok(ot);
    }

    /**
     * Payroll run. ہر فعال سٹاف کا active salary structure → gross + منظور شدہ اوور ٹائم
     * − deductions = net۔ ہر سٹاف کا Payslip ریکارڈ بھی بنتا ہے۔ سٹیٹس: draft۔
     */
    public Result runPayroll(Map<String, Object> d, String by) {
        // The period label must be non-empty and unused by any live run. The run's totals start at
        // 0 and accumulate from each record, then are saved once at the end.
        ensure();
        d = d != null ? d : draft();
        String period = str(d.get("periodLabel")).trim();
        if (period.isEmpty()) return Result.err("period_required");
        for (Map<String, Object> x : live("payrollRuns")) {
            if (period.equals(str(x.get("periodLabel")))) return Result.err("duplicate_payroll_period");
        }
        counters.put("payrollNo", lng(counters.get("payrollNo")) + 1);
        persistMeta();
        Map<String, Object> run = mkRec("scprun", draft(
            "payrollNo", "PAY-" + pad4(lng(counters.get("payrollNo"))), "periodLabel", period,
            "method", d.get("method") == null ? "bank" : d.get("method"), "status", "draft",
            "createdBy", by == null ? "" : by, "totalGrossPaisa", 0L, "totalDeductionsPaisa", 0L,
            "totalOvertimePaisa", 0L, "totalNetPaisa", 0L));
        addRaw("payrollRuns", run);
        List<Map<String, Object>> recs = new ArrayList<>();
        // period → مہینہ (yyyy-MM) اوور ٹائم فلٹر
        String periodMonth = str(d.get("periodMonth"));
        // The overtime month comes from periodMonth when it has the yyyy-MM form, else from the
        // first seven characters of a label that starts that way, else no overtime is counted.
        if (!periodMonth.matches("\\d{4}-\\d{2}")) periodMonth = period.matches("\\d{4}-\\d{2}.*") ? period.substring(0,7) : "";

        for (Map<String, Object> st : live("staff")) {
            if (!"active".equals(str(st.get("status")))) continue;
            Map<String, Object> ss = null;
            for (Map<String, Object> x : live("salaryStructures"))
                if (str(st.get("id")).equals(str(x.get("staffId"))) && truthy(x.get("active"))) { ss = x; break; }
            if (ss == null) continue; // active salary structure کے بغیر سٹاف شامل نہیں
            long ot = 0; List<Object> otIds = new ArrayList<>();
            if (!periodMonth.isEmpty()) for (Map<String, Object> x : live("overtimeRecords")) {
                if (str(st.get("id")).equals(str(x.get("staffId"))) && "approved".equals(str(x.get("status")))
                    && str(x.get("dateISO")).length() >= 7 && periodMonth.equals(str(x.get("dateISO")).substring(0,7))) {
                    ot += lng(x.get("amountPaisa")); otIds.add(x.get("id"));
                }
            }
            // Overtime raises gross only; deductions come from the structure alone.
            long gross = lng(ss.get("grossPaisa")) + ot;
            long deductions = lng(ss.get("deductionsPaisa"));
            long net = gross - deductions;
            Map<String, Object> rec = mkRec("scprec", draft("runId", run.get("id"), "staffId", st.get("id"),
                "basicPaisa", lng(ss.get("basicPaisa")), "allowances", MmJson.copyList(listOf(ss.get("allowances"))),
                "deductions", MmJson.copyList(listOf(ss.get("deductions"))), "overtimePaisa", ot, "overtimeIds", otIds,
                "grossPaisa", gross, "deductionsPaisa", deductions, "netPaisa", net));
            addRaw("payrollRecords", rec);
            Map<String, Object> slip = mkRec("scslip", draft("runId", run.get("id"), "recordId", rec.get("id"),
                "staffId", st.get("id"), "periodLabel", period, "grossPaisa", gross, "deductionsPaisa", deductions,
                "netPaisa", net, "issuedAt", null));
            addRaw("payslips", slip);
            // The record is saved a second time to store the payslip link, which exists only after
            // the payslip row.
            rec.put("payslipId", slip.get("id"));
            save("payrollRecords", rec);
            recs.add(rec);
            run.put("totalGrossPaisa", lng(run.get("totalGrossPaisa")) + gross);
            run.put("totalDeductionsPaisa", lng(run.get("totalDeductionsPaisa")) + deductions);
            run.put("totalOvertimePaisa", lng(run.get("totalOvertimePaisa")) + ot);
            run.put("totalNetPaisa", lng(run.get("totalNetPaisa")) + net);
        }
        save("payrollRuns", run);
        audit(by, "payroll_run", "payrollRuns", str(run.get("id")), "payroll " + period + ": " + recs.size() + " اسٹاف, net " + fmtFull(lng(run.get("totalNetPaisa"))));
        Result r = Result.ok(run); r.records = recs; return r;
    }

    /** Payroll فیصلہ: approve = منظوری (میکر≠چیکر)؛ pay = ادائیگی — ایک journal
     *  (DR 5100 / CR cash یا bank)، payslips جاری اور اوور ٹائم paid۔ */
    public Result decidePayroll(String runId, String action, String by) {
        // Approve needs a draft run and, when both names are known, a user other than its creator.
        // Pay needs an approved run. The method defaults to bank in runPayroll, so the credit goes
        // to 1200 unless cash was chosen.
        ensure();
        Map<String, Object> run = get("payrollRuns", runId);
        if (run == null) return Result.err("not_found");
        if ("approve".equals(action)) {
            if (!"draft".equals(str(run.get("status")))) return Result.err("not_draft");
            if (!str(run.get("createdBy")).isEmpty() && by != null && str(run.get("createdBy")).equals(by)) return Result.err("separation_of_duties");
            run.put("status", "approved"); run.put("approvedBy", by == null ? "" : by);
        } else if ("pay".equals(action)) {
            if (!"approved".equals(str(run.get("status")))) return Result.err("not_approved");
            // GL journal: DR 5100 / CR cash-or-bank
            String creditAcct = "cash".equals(str(run.get("method"))) ? "1100" : "1200";
            List<Object> lines = new ArrayList<>();
            lines.add(draft("accountCode", "5100", "debitPaisa", lng(run.get("totalNetPaisa")), "creditPaisa", 0L));
            lines.add(draft("accountCode", creditAcct, "debitPaisa", 0L, "creditPaisa", lng(run.get("totalNetPaisa"))));
            // A run with zero total net pay is refused by postJournal as unbalanced_journal and
            // stays approved.
            Result jr = postJournal(draft("dateISO", todayISO(),
                "memo", "Payroll " + str(run.get("periodLabel")) + " " + str(run.get("payrollNo")),
                "sourceType", "payroll", "sourceId", run.get("id"),
                "lines", lines), by);
            // A failed journal leaves the run approved and nothing else changed.
            if (!jr.ok) return jr;
            run.put("status", "paid"); run.put("journalId", jr.record.get("id"));
            run.put("paidBy", by == null ? "" : by);
            for (Map<String, Object> s : live("payslips")) if (str(run.get("id")).equals(str(s.get("runId")))) { s.put("issuedAt", nowIso()); save("payslips", s); }
            // اوور ٹائم ریکارڈ ادائیگی کے بعد paid (دوبارہ شمار نہ ہو)
            for (Map<String, Object> r : live("payrollRecords")) if (str(run.get("id")).equals(str(r.get("runId")))) for (Object oid : listOf(r.get("overtimeIds"))) { Map<String, Object> ot = get("overtimeRecords", str(oid)); if (ot != null) { ot.put("status", "paid"); save("overtimeRecords", ot); } }
        } else return Result.err("invalid_decision");
        touchSave("payrollRuns", run);
        audit(by, "payroll_" + str(run.get("status")), "payrollRuns", runId, "payroll " + str(run.get("status")) + ": " + str(run.get("payrollNo")));
        return Result.ok(run);
    }

    /** کارکردگی جائزہ درج۔ */
    public Result addAppraisal(Map<String, Object> d, String by) {
        // Needs a live staff member; ratings default to an empty map.
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> st = d.get("staffId") == null ? null : get("staff", str(d.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        Map<String, Object> ap = mkRec("scappr", draft(
            "staffId", st.get("id"), "periodLabel", str(d.get("periodLabel")),
            "ratings", d.get("ratings") == null ? draft() : d.get("ratings"),
            "remarks", str(d.get("remarks")), "developmentPlan", str(d.get("developmentPlan")),
            "appraisedBy", by == null ? "" : by));
        addRaw("appraisals", ap);
        audit(by, "appraisal_add", "appraisals", str(ap.get("id")), "کارکردگی جائزہ: " + str(st.get("name")));
        return Result.ok(ap);
    }

    /** سٹاف علیحدگی + clearance + آخری ادائیگی نوٹ۔ */
    public Result separateStaff(String staffId, String by, Map<String, Object> d) {
        // Separated staff drop out of runPayroll and the active-staff counts, which all require
        // status active.
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> st = get("staff", staffId);
        if (st == null) return Result.err("not_found");
        if ("separated".equals(str(st.get("status")))) return Result.err("already_separated");
        st.put("status", "separated");
        st.put("separation", draft("dateISO", d.get("dateISO") == null ? todayISO() : d.get("dateISO"),
            "reason", str(d.get("reason")),
            "clearance", d.get("clearance") == null ? new ArrayList<>() : d.get("clearance"),
            "finalSettlementNote", str(d.get("finalSettlementNote")), "by", by == null ? "" : by));
        touchSave("staff", st);
        audit(by, "staff_separated", "staff", staffId, "علیحدگی/clearance: " + str(st.get("name")));
        return Result.ok(st);
    }

    // ═══════════════ شکایات/درخواستیں · لائبریری ═══════════════

    /** نئی شکایت / درخواست درج کریں۔ */
    public Result addComplaint(Map<String, Object> d, String by) {
        // Description is required; a new complaint is open with no assignee.
        ensure();
        d = d != null ? d : draft();
        if (str(d.get("description")).isEmpty()) return Result.err("description_required");
        Map<String, Object> c = mkRec("sccmp", draft(
            "fromName", str(d.get("fromName")), "studentId", d.get("studentId"),
            "category", d.get("category") == null ? "general" : d.get("category"),
            "severity", d.get("severity") == null ? "normal" : d.get("severity"),
            "description", d.get("description"),
            "appointmentRequested", truthy(d.get("appointmentRequested")),
            "status", "open", "assignedTo", "", "resolution", "", "createdBy", by != null ? by : ""));
        addRaw("complaints", c);
        audit(by, "complaint_add", "complaints", str(c.get("id")), "شکایت/درخواست درج");
        return Result.ok(c);
    }

    /** تفویض — سٹیٹس in_progress۔ */
    public Result assignComplaint(String id, String to, String by) {
        // Assigning also sets in_progress; a closed complaint cannot be reassigned.
        ensure();
        Map<String, Object> c = get("complaints", id);
        if (c == null) return Result.err("not_found");
        if ("closed".equals(str(c.get("status")))) return Result.err("already_closed");
        c.put("assignedTo", to == null ? "" : to);
        c.put("status", "in_progress");
        touchSave("complaints", c);
        audit(by, "complaint_assign", "complaints", id, "شکایت تفویض: " + str(c.get("assignedTo")));
        return Result.ok(c);
    }

    /** بند کریں + فیصلہ نوٹ (resolution لازم)۔ */
    public Result resolveComplaint(String id, String resolution, String by) {
        // Closing needs a resolution and is allowed from open or in_progress.
        ensure();
        if (resolution == null || resolution.isEmpty()) return Result.err("resolution_required");
        Map<String, Object> c = get("complaints", id);
        if (c == null) return Result.err("not_found");
        if ("closed".equals(str(c.get("status")))) return Result.err("already_closed");
        c.put("status", "closed"); c.put("resolution", resolution);
        c.put("closedBy", by == null ? "" : by); c.put("closedAt", nowIso());
        touchSave("complaints", c);
        audit(by, "complaint_close", "complaints", id, "شکایت بند: " + resolution);
        return Result.ok(c);
    }

    /** لائبریری — نئی کتاب/میگزین درج (copies = شمار، کم از کم 1)۔ */
    public Result addLibraryItem(Map<String, Object> d, String by) {
        ensure();
        d = d != null ? d : draft();
        if (str(d.get("title")).isEmpty()) return Result.err("title_required");
        // Copies default to 1 when absent and never drop below 1: 0 or -3 becomes 1 and 2.4
        // becomes 2.
        double copies = dbl(d.get("copies")); if (copies == 0 && d.get("copies") == null) copies = 1;
        Map<String, Object> it = mkRec("sclib", draft(
            "title", d.get("title"), "author", str(d.get("author")), "code", str(d.get("code")),
            "category", str(d.get("category")), "copies", Math.max(1L, Math.round(copies))));
        addRaw("libraryItems", it);
        audit(by, "library_add", "libraryItems", str(it.get("id")), "لائبریری کتاب: " + str(it.get("title")));
        return Result.ok(it);
    }

    /** دستیاب کاپیاں = کل − موجودہ جاری۔ */
    public Map<String, Object> libraryAvailability(String itemId) {
        // Only live loans with status issued are subtracted, so returned loans free their copy.
        ensure();
        Map<String, Object> it = get("libraryItems", itemId);
        if (it == null) return draft("ok", Boolean.FALSE, "error", "not_found");
        long issued = 0;
        for (Map<String, Object> l : live("bookLoans"))
            if (itemId.equals(str(l.get("itemId"))) && "issued".equals(str(l.get("status")))) issued++;
        return draft("ok", Boolean.TRUE, "itemId", itemId, "copies", lng(it.get("copies")), "issued", issued, "available", lng(it.get("copies")) - issued);
    }

    /** کتاب جاری کریں — دستیاب کاپی چاہیے (ورنہ no_copies_available)؛ borrowerId لازم۔ */
    public Result issueBook(Map<String, Object> d, String by) {
        // Checks run in order: item exists, a copy is free, a borrower is given; the loan counter
        // advances only after all pass.
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> av = libraryAvailability(str(d.get("itemId")));
        if (!truthy(av.get("ok"))) return Result.err(str(av.get("error")));
        if (lng(av.get("available")) <= 0) return Result.err("no_copies_available");
        if (d.get("borrowerId") == null || str(d.get("borrowerId")).isEmpty()) return Result.err("borrower_required");
        counters.put("loanNo", lng(counters.get("loanNo")) + 1);
        persistMeta();
        Map<String, Object> ln = mkRec("scloan", draft(
            "loanNo", "LN-" + pad4(lng(counters.get("loanNo"))), "itemId", d.get("itemId"),
            "borrowerId", d.get("borrowerId"), "borrowerKind", d.get("borrowerKind") == null ? "student" : d.get("borrowerKind"),
            "issueDateISO", d.get("issueDateISO") == null ? todayISO() : d.get("issueDateISO"),
            "dueDateISO", str(d.get("dueDateISO")),
            "status", "issued", "issuedBy", by == null ? "" : by));
        addRaw("bookLoans", ln);
        audit(by, "book_issue", "bookLoans", str(ln.get("id")), "کتاب اجرا " + str(ln.get("loanNo")));
        return Result.ok(ln);
    }

    /** کتاب واپس — جرمانہ: libraryFinePerDayPaisa × دن تاخیر؛ waiveFine سے معافی کا نشان۔ */
    public Result returnBook(String loanId, String by, Map<String, Object> d) {
        // Only an issued loan can be returned; the return date defaults to today.
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> l = get("bookLoans", loanId);
        if (l == null) return Result.err("not_found");
        if (!"issued".equals(str(l.get("status")))) return Result.err("not_issued");
        String retDate = d.get("returnDateISO") == null ? todayISO() : str(d.get("returnDateISO"));
        long perDay = Math.max(0L, lng(settings.get("libraryFinePerDayPaisa")));
        long fine = 0;
        // Example: three days late at 500 paisa per day gives 1500. No fine without a due date, on
        // or before it, or with a rate of 0.
        if (!str(l.get("dueDateISO")).isEmpty() && retDate.compareTo(str(l.get("dueDateISO"))) > 0 && perDay > 0)
            fine = daysBetween(str(l.get("dueDateISO")), retDate) * perDay;
        l.put("status", "returned"); l.put("returnDateISO", retDate);
        // fineWaived only records the waiver; finePaisa keeps the computed amount.
        l.put("finePaisa", fine); l.put("fineWaived", truthy(d.get("waiveFine")));
        touchSave("bookLoans", l);
        audit(by, "book_return", "bookLoans", loanId, "کتاب واپسی " + str(l.get("loanNo")) + (fine > 0 ? " جرمانہ " + fmtFull(fine) : ""));
        Result r = Result.ok(l); r.finePaisa = fine; return r;
    }

    /**
     * qty defaults to 1 and is rounded with a floor of 1; kind defaults to classroom and condition
     * to good.
     */
    public Result addAsset(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scast", draft("name", b.get("name"), "kind", b.get("kind") == null ? "classroom" : b.get("kind"), "roomId", b.get("roomId"),
                "campusId", b.get("campusId"), "qty", Math.max(1, Math.round(b.get("qty") == null ? 1.0 : dbl(b.get("qty")))), "condition", b.get("condition") == null ? "good" : b.get("condition"),
                "note", str(b.get("note"))));
        addRaw("assets", r);
        audit(actor, "asset_add", "assets", str(r.get("id")),"اثاثہ: " + str(r.get("name")));
        return Result.ok(r);
    }

    /* ---- INVENTORY ---- */
    public Result addInventoryItem(Map<String, Object> b, String actor) {
        // Quantity is not stored on the item; inventoryBalance derives it from movements.
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scinv", draft("name", b.get("name"), "unit", b.get("unit") == null ? "pcs" : b.get("unit"), "reorderLevel", dbl(b.get("reorderLevel"))));
        addRaw("inventoryItems", r);
        audit(actor, "inventory_add", "inventoryItems", str(r.get("id")),"انوینٹری: " + str(r.get("name")));
        return Result.ok(r);
    }

    /**
     * Balance is ins minus outs over live movements: in 10 then out 4 gives 6. Any dir other than
     * out counts as in.
     */
    public double inventoryBalance(String itemId) {
        ensure();
        double bal = 0;
        for (Map<String, Object> m : live("stockMovements")) if (itemId.equals(str(m.get("itemId")))) bal += (("out".equals(str(m.get("dir")))) ? -1 : 1) * dbl(m.get("qty"));
        return bal;
    }
    /** Insufficient stock can NEVER be issued — out movement beyond balance fails. */
    public Result stockMove(Map<String, Object> b, String actor) {
        // qty must be present and positive; any dir other than out is stored as in. The returned
        // balance is recomputed after the movement.
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> item = b.get("itemId") == null ? null : get("inventoryItems", str(b.get("itemId")));
        if (item == null) return Result.err("item_not_found");
        if (b.get("qty") == null) return Result.err("invalid_qty");
        double qty = dbl(b.get("qty"));
        if (qty <= 0) return Result.err("invalid_qty");
        String dir = "out".equals(str(b.get("dir"))) ? "out" : "in";
        if ("out".equals(dir) && inventoryBalance(str(item.get("id"))) < qty) return Result.err("insufficient_stock");
        Map<String, Object> r = mkRec("scsmv", draft("itemId", item.get("id"), "dir", dir, "qty", qty, "reason", str(b.get("reason")), "dateISO", b.get("dateISO") == null ? todayISO() : b.get("dateISO"), "by", actor == null ? "" : actor));
        addRaw("stockMovements", r);
        audit(actor, "stock_" + dir, "stockMovements", str(r.get("id")),"اسٹاک " + dir + ": " + str(item.get("name")) + " ×" + qty);
        Result rs = Result.ok(r);
        rs.data = draft("balance", inventoryBalance(str(item.get("id"))));
        return rs;
    }

    /* ---- PURCHASE / VENDOR ---- */
    public Result addVendor(Map<String, Object> b, String actor) {
        // Name is required; phone, address and note default to empty strings.
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scven", draft("name", b.get("name"), "phone", str(b.get("phone")), "address", str(b.get("address")), "note", str(b.get("note"))));
        addRaw("vendors", r);
        audit(actor, "vendor_add", "vendors", str(r.get("id")),"سپلائر: " + str(r.get("name")));
        return Result.ok(r);
    }

    /**
     * qty defaults to 1.0 and the estimate is rounded to paisa; status starts pending.
     */
    public Result addPurchaseRequest(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> r = mkRec("scprq", draft("title", b.get("title"), "qty", b.get("qty") == null ? 1.0 : dbl(b.get("qty")), "estimatedPaisa", Math.round(dbl(b.get("estimatedPaisa"))), "reason", str(b.get("reason")), "status", "pending", "requestedBy", actor == null ? "" : actor));
        addRaw("purchaseRequests", r);
        audit(actor, "purchase_request_add", "purchaseRequests", str(r.get("id")),"خریداری درخواست: " + str(r.get("title")));
        return Result.ok(r);
    }

    /** Maker-checker on purchase requests: the requester cannot decide on their own. */
    public Result decidePurchaseRequest(String id, String decision, String actor) {
        // Only a pending request can be decided; any decision other than approve rejects.
        ensure();
        Map<String, Object> r = get("purchaseRequests", id);
        if (r == null) return Result.err("not_found");
        if (!"pending".equals(str(r.get("status")))) return Result.err("not_pending");
        if (!str(r.get("requestedBy")).isEmpty() && actor != null && str(r.get("requestedBy")).equals(actor)) return Result.err("separation_of_duties");
        r.put("status", "approve".equals(decision) ? "approved" : "rejected");
        r.put("decidedBy", actor == null ? "" : actor);
        touchSave("purchaseRequests", r);
        audit(actor, "purchase_request_" + str(r.get("status")), "purchaseRequests", id,"خریداری درخواست " + str(r.get("status")));
        return Result.ok(r);
    }

    /** PO may only convert from an approved request (or free-standing lines). */
    public Result addPurchaseOrder(Map<String, Object> b, String actor) {
        // With a requestId, the request must be live and approved; without one the order stands
        // alone.
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> pr = b.get("requestId") == null ? null : get("purchaseRequests", str(b.get("requestId")));
        if (b.get("requestId") != null && pr == null) return Result.err("request_not_found");
        if (pr != null && !"approved".equals(str(pr.get("status")))) return Result.err("request_not_approved");
        List<Map<String, Object>> lines = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> l : listMaps(b.get("lines"))) {
            double qty = dbl(l.get("qty"));
            long paisa = Math.round(dbl(l.get("ratePaisa")));
            // Line amount is rate times quantity rounded: 3 at 250.5 gives 752, from 751.5.
            long amt = Math.round(dbl(l.get("ratePaisa")) * qty);
            lines.add(draft("name", str(l.get("name")), "qty", qty, "ratePaisa", paisa, "amountPaisa", amt));
            total += amt;
        }
        // An explicit totalPaisa replaces the sum of the lines.
        if (b.get("totalPaisa") != null) total = Math.round(dbl(b.get("totalPaisa")));
        Map<String, Object> r = mkRec("scpo", draft("requestId", b.get("requestId"), "vendorId", b.get("vendorId"), "lines", lines, "totalPaisa", total, "status", "ordered", "orderedBy", actor == null ? "" : actor, "dateISO", b.get("dateISO") == null ? todayISO() : b.get("dateISO")));
        addRaw("purchaseOrders", r);
        audit(actor, "purchase_order_add", "purchaseOrders", str(r.get("id")),"PO: " + fmtFull(total));
        return Result.ok(r);
    }

    /** GRN: a PO can be received exactly once. */
    public Result receivePurchaseOrder(String id, String actor) {
        // Only an ordered PO can be received, so a second receipt returns not_ordered.
        ensure();
        Map<String, Object> r = get("purchaseOrders", id);
        if (r == null) return Result.err("not_found");
        if (!"ordered".equals(str(r.get("status")))) return Result.err("not_ordered");
        r.put("status", "received");
        r.put("receivedBy", actor == null ? "" : actor);
        r.put("receivedAt", nowIso());
        touchSave("purchaseOrders", r);
        audit(actor, "purchase_order_received", "purchaseOrders", id,"PO موصول (GRN)");
        return Result.ok(r);
    }

    /**
     * Vendor bills are stored in serviceRecords with a vendorId and no studentId, which keeps them
     * apart from student service records: billServiceRecord needs a studentId and payVendorBill
     * needs a vendorId. The amount must round to a positive number.
     */
    public Result addVendorBill(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> v = b.get("vendorId") == null ? null : get("vendors", str(b.get("vendorId")));
        if (v == null) return Result.err("vendor_not_found");
        long amt = Math.round(dbl(b.get("amountPaisa")));
        if (amt <= 0) return Result.err("invalid_amount");
        Map<String, Object> r = mkRec("scvbill", draft("vendorId", v.get("id"), "poId", b.get("poId"), "title", str(b.get("title")), "amountPaisa", amt, "dueDateISO", str(b.get("dueDateISO")), "status", "unpaid"));
        addRaw("serviceRecords", r);
        audit(actor, "vendor_bill_add", "serviceRecords", str(r.get("id")),"سپلائر بل: " + str(v.get("name")) + " " + fmtFull(amt));
        return Result.ok(r);
    }

    /** Settlement posts DR 2100 / CR cash (1100) or bank (1200) via postJournal. */
    public Result payVendorBill(String id, String actor, Map<String, Object> b) {
        // The method defaults to cash; any other value pays from bank. A failed journal leaves the
        // bill unpaid, and the posted journal is returned in journal.
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> bill = get("serviceRecords", id);
        if (bill == null) return Result.err("not_found");
        if (bill.get("vendorId") == null) return Result.err("not_a_vendor_bill");
        if ("paid".equals(str(bill.get("status")))) return Result.err("already_paid");
        String cash = "cash".equals(b.get("method") == null ? "cash" : str(b.get("method"))) ? "1100" : "1200";
        List<Map<String, Object>> lines = new ArrayList<>();
        lines.add(draft("accountCode", "2100", "debitPaisa", lng(bill.get("amountPaisa")), "creditPaisa", 0L));
        lines.add(draft("accountCode", cash, "debitPaisa", 0L, "creditPaisa", lng(bill.get("amountPaisa"))));
        Result j = postJournal(draft("dateISO", todayISO(),
                "memo", "Vendor bill payment: " + str(str(bill.get("title")).isEmpty() ? bill.get("id") : bill.get("title")),
                "sourceType", "vendorBill", "sourceId", bill.get("id"),
                "lines", lines), actor);
        if (!j.ok) return j;
        bill.put("status", "paid");
        bill.put("journalId", j.record.get("id"));
        bill.put("paidBy", actor == null ? "" : actor);
        touchSave("serviceRecords", bill);
        audit(actor, "vendor_bill_paid", "serviceRecords", id,"سپلائر بل ادا: " + fmtFull(lng(bill.get("amountPaisa"))));
        Result rs = Result.ok(bill);
        rs.journal = j.record;
        return rs;
    }

    /* ---- TRANSPORT ---- */
    public Result addVehicle(Map<String, Object> b, String actor) {
        // Name is required; capacity is rounded and status starts active.
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scveh", draft("name", b.get("name"), "registration", str(b.get("registration")), "capacity", Math.round(dbl(b.get("capacity"))), "status", "active"));
        addRaw("vehicles", r);
        audit(actor, "vehicle_add", "vehicles", str(r.get("id")),"گاڑی: " + str(r.get("name")));
        return Result.ok(r);
    }

    /**
     * Name is required; the vehicle link is stored as given.
     */
    public Result addDriver(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scdrv", draft("name", b.get("name"), "phone", str(b.get("phone")), "licenseNo", str(b.get("licenseNo")), "vehicleId", b.get("vehicleId"), "status", "active"));
        addRaw("drivers", r);
        audit(actor, "driver_add", "drivers", str(r.get("id")),"ڈرائیور: " + str(r.get("name")));
        return Result.ok(r);
    }

    /**
     * Creates a route and its stops. A stop may be a map with name and sequence or a plain value
     * used as the name with sequence 0. The result lists all live stops of the new route.
     */
    @SuppressWarnings("unchecked")
    public Result addRoute(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> r = mkRec("scrte", draft("name", b.get("name"), "vehicleId", b.get("vehicleId"), "driverId", b.get("driverId")));
        addRaw("transportRoutes", r);
        for (Object stopObj : listOf(b.get("stops"))) {
            String nm; double seq;
            if (stopObj instanceof Map) { Map<String, Object> s = (Map<String, Object>) stopObj; nm = str(s.get("name")); seq = dbl(s.get("sequence")); }
            else { nm = String.valueOf(stopObj); seq = 0; }
            addRaw("routeStops", mkRec("scrts", draft("routeId", r.get("id"), "name", nm, "sequence", Math.round(seq))));
        }
        audit(actor, "route_add", "transportRoutes", str(r.get("id")),"روٹ: " + str(r.get("name")));
        List<Map<String, Object>> ss = new ArrayList<>();
        for (Map<String, Object> s : live("routeStops")) if (str(r.get("id")).equals(str(s.get("routeId")))) ss.add(s);
        Result rs = Result.ok(r);
        rs.stops = ss;
        return rs;
    }

    /**
     * Earlier active assignments of the student are switched off before the new one is added, so
     * each student has one active route.
     */
    public Result assignTransport(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        if (b.get("studentId") == null || str(b.get("studentId")).isEmpty() || b.get("routeId") == null || str(b.get("routeId")).isEmpty())
            return Result.err("student_and_route_required");
        for (Map<String, Object> a : live("transportAssignments"))
            if (str(b.get("studentId")).equals(str(a.get("studentId"))) && truthy(a.get("active"))) { a.put("active", false); save("transportAssignments", a); }
        Map<String, Object> r = mkRec("sctas", draft("studentId", b.get("studentId"), "routeId", b.get("routeId"), "stopId", b.get("stopId"), "active", true));
        addRaw("transportAssignments", r);
        audit(actor, "transport_assign", "transportAssignments", str(r.get("id")),"ٹرانسپورٹ الاٹمنٹ");
        return Result.ok(r);
    }

    /**
     * One mark per assignment, date and leg; leg is drop only when given as drop, otherwise
     * pickup, and status defaults to boarded.
     */
    public Result markTransport(Map<String, Object> b, String actor) {
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> a = b.get("assignmentId") == null ? null : get("transportAssignments", str(b.get("assignmentId")));
        if (a == null) return Result.err("assignment_not_found");
        String dateISO = b.get("dateISO") == null ? todayISO() : str(b.get("dateISO"));
        String leg = "drop".equals(str(b.get("leg"))) ? "drop" : "pickup";
        for (Map<String, Object> x : live("transportAttendance"))
            if (str(a.get("id")).equals(str(x.get("assignmentId")))
                    && dateISO.equals(str(x.get("dateISO")))
                    && leg.equals(str(x.get("leg")))) {
                return Result.err("duplicate_transport_mark");
            }
        Map<String, Object> r = mkRec("sctat", draft("assignmentId", a.get("id"), "studentId", a.get("studentId"), "routeId", a.get("routeId"), "dateISO", dateISO, "leg", leg, "status", b.get("status") == null ? "boarded" : b.get("status"), "markedBy", actor == null ? "" : actor));
        addRaw("transportAttendance", r);
        audit(actor, "transport_" + leg, "transportAttendance", str(r.get("id")),"بس " + leg + ": " + dateISO);
        return Result.ok(r);
    }

    /* ---- MAINTENANCE ---- */
    public Result addTicket(Map<String, Object> b, String actor) {
        // Title is required; the ticket gets the next MT number and priority defaults to normal.
        ensure();
        b = b == null ? draft() : b;
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        counters.put("ticketNo", lng(counters.get("ticketNo")) + 1);
        persistMeta();
        Map<String, Object> r = mkRec("sctkt", draft("ticketNo", "MT-" + pad4(lng(counters.get("ticketNo"))), "title", b.get("title"), "location", str(b.get("location")), "priority", b.get("priority") == null ? "normal" : b.get("priority"), "description", str(b.get("description")),
                "status", "open", "assignedTo", "", "createdBy", actor != null ? actor : ""));
        addRaw("maintenanceTickets", r);
        audit(actor, "ticket_add", "maintenanceTickets", str(r.get("id")),"مینٹیننس ٹکٹ " + str(r.get("ticketNo")));
        return Result.ok(r);
    }

    /** Ticket lifecycle: open → in_progress → closed (closing REQUIRES a note). */
    public Result updateTicket(String id, Map<String, Object> b, String actor) {
        // Status values other than in_progress and closed leave the status as it is but still
        // apply assignedTo and write an audit entry.
        ensure();
        b = b == null ? draft() : b;
        Map<String, Object> t = get("maintenanceTickets", id);
        if (t == null) return Result.err("not_found");
        if ("closed".equals(str(t.get("status")))) return Result.err("already_closed");
        if (b.get("assignedTo") != null) t.put("assignedTo", b.get("assignedTo"));
        if ("in_progress".equals(str(b.get("status")))) {
            t.put("status", "in_progress");
        } else if ("closed".equals(str(b.get("status")))) {
            if (str(b.get("note")).isEmpty()) return Result.err("closure_note_required");
            t.put("status", "closed");
            t.put("closureNote", b.get("note"));
            t.put("closedBy", actor == null ? "" : actor);
            t.put("closedAt", nowIso());
        }
        touchSave("maintenanceTickets", t);
        audit(actor, "ticket_update", "maintenanceTickets", id,"ٹکٹ " + str(t.get("ticketNo")) + " → " + str(t.get("status")));
        return Result.ok(t);
    }

    // ───── service records & optional service billing ────────────────────
    // Recording a service is NOT billing it — billServiceRecord turns a
    // recorded service into an ordinary unpaid fee challan with a single
    // line, keyed "svc|<id>" on its own service-record id.

    /** Record a service for a student; the student id is required. */
    public Result addServiceRecord(Map<String, Object> input, String actor) {
        // The amount is rounded to paisa and may be zero; billServiceRecord refuses zero or
        // negative amounts later.
        ensure();
        if (input == null) input = draft();
        if (input.get("studentId") == null || str(input.get("studentId")).isEmpty()) {
            return Result.err("student_required");
        }
        Map<String, Object> doc = draft(
                "studentId", input.get("studentId"),
                "kind", input.get("kind") == null ? "other" : input.get("kind"),
                "description", str(input.get("description")),
                "amountPaisa", Math.round(dbl(input.get("amountPaisa"))),
                "status", "recorded",
                "dateISO", input.get("dateISO") == null ? todayISO() : input.get("dateISO")
        );
        Map<String, Object> saved = mkRec("scsvc", doc);
        addRaw("serviceRecords", saved);
        audit(actor, "service_record_add", "serviceRecords", str(saved.get("id")),
                "سروس ریکارڈ: " + str(saved.get("kind")));
        return Result.ok(saved);
    }

    /**
     * Bill an existing service record onto an ordinary unpaid fee challan.
     * The service record stays "recorded" until this succeeds; it is then
     * linked to the new challan (status "billed", challanId). A second call
     * with the same id is refused by the status guard.
     */
    public Result billServiceRecord(String serviceRecordId, String actor, Map<String, Object> opts) {
        // A row without studentId, such as a vendor bill, is reported as not_found.
        ensure();
        if (opts == null) opts = draft();
        Map<String, Object> svc = get("serviceRecords", serviceRecordId);
        if (svc == null || svc.get("studentId") == null) return Result.err("not_found");
        if ("billed".equals(str(svc.get("status")))) return Result.err("already_billed");
        if (lng(svc.get("amountPaisa")) <= 0) return Result.err("no_amount");

        // Use the last "other" fee head, falling back to the first live head.
        Map<String, Object> head = null;
        for (Map<String, Object> h : live("feeHeads")) {
            if ("other".equals(str(h.get("code")))) { head = h; }
        }
        // With no live fee head at all, the challan line uses the literal other as its head id.
        if (head == null && !live("feeHeads").isEmpty()) head = live("feeHeads").get(0);

        Map<String, Object> line = mkRec("scchl", draft(
                "headId", head != null ? head.get("id") : "other",
                "amountPaisa", lng(svc.get("amountPaisa"))
        ));
        addRaw("challanLines", line);

        // The service challan takes the next CH number and is issued today; its key svc plus the
        // record id differs from generateChallans keys.
        counters.put("challanNo", lng(counters.get("challanNo")) + 1);
        persistMeta();
        List<Object> lines = new ArrayList<>();
        lines.add(draft("headId", line.get("headId"),
                "amountPaisa", lng(svc.get("amountPaisa")),
                "lineId", line.get("id"),
                "serviceRecordId", svc.get("id")));
        Map<String, Object> chal = mkRec("scch", draft(
                "challanNo", "CH-" + pad4(lng(counters.get("challanNo"))),
                "studentId", svc.get("studentId"),
                "structureId", null,
                "periodLabel", opts.get("periodLabel") == null ? "service" : opts.get("periodLabel"),
                "issueDateISO", todayISO(),
                "dueDateISO", str(opts.get("dueDateISO")),
                "lines", lines,
                "totalPaisa", lng(svc.get("amountPaisa")),
                "paidPaisa", 0L,
                "status", "unpaid",
                "idempotencyKey", "svc|" + str(svc.get("id"))
        ));
        addRaw("challans", chal);

        svc.put("status", "billed");
        svc.put("challanId", chal.get("id"));
        touchSave("serviceRecords", svc);

        audit(actor, "service_billed", "serviceRecords", serviceRecordId,
                "سروس چالان " + str(chal.get("challanNo")));
        Result r = Result.ok(svc);
        r.challan = chal;
        return r;
    }

    // ───── WhatsApp-ready, template-based fee reminder ───────────────────
    // This only produces the outbound text and a wa.me link — the user
    // still has to open the link and tap send. Nothing is sent from here.
    public Map<String, Object> feeReminderText(Map<String, Object> d) {
        // Expects a row shaped like defaulters() output with studentId, balancePaisa, challanNo
        // and dueDateISO. The name is empty when the student is missing, and waLink is empty
        // without a guardian phone.
        ensure();
        Map<String, Object> stu = get("students", str(d.get("studentId")));
        Map<String, Object> g = guardianFor(str(d.get("studentId")));
        String name = stu == null ? "" : (str(stu.get("firstName")) + " " + str(stu.get("lastName"))).trim();
        String text = "Fee reminder: " + name
                + " — outstanding " + fmtFull(lng(d.get("balancePaisa")))
                + " (" + str(d.get("challanNo"))
                + ", due " + (str(d.get("dueDateISO")).isEmpty() ? "—" : str(d.get("dueDateISO"))) + ")."
                + " — " + (str(settings.get("institutionName")).isEmpty() ? "School" : str(settings.get("institutionName")));
        String phone = g == null ? "" : str(g.get("phone"));
        return draft(
                "ok", true,
                "text", text,
                "guardianPhone", phone,
                "waLink", phone.isEmpty() ? "" : ("https://wa.me/" + waNum(phone) + "?text=" + urlEnc(text))
        );
    }

    // ───── deterministic anomaly alerts (never auto-corrective) ──────────
    // Rule-based alerts for reversed receipts, large pending expenses,
    // pending concessions, overdue challans, pending overtime and
    // high-priority open tickets.
    public List<Map<String, Object>> anomalyAlerts() {
        // Each kind is added only when its count is above 0, in fixed order, so an empty list
        // means no rule fired.
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();

        long reversed = 0;
        for (Map<String, Object> p : live("feePayments")) {
            if ("reversed".equals(str(p.get("status")))) reversed++;
        }
        if (reversed > 0) out.add(draft("kind", "reversed_receipts", "count", reversed,
                "note", "منسوخ رسیدیں (rule-based)"));

        long largePendingExp = 0;
        for (Map<String, Object> e : live("expenses")) {
            // Counts pending expenses above the current threshold from settings.
            if ("pending".equals(str(e.get("status")))
                    && lng(e.get("amountPaisa")) > lng(settings.get("expenseApprovalThresholdPaisa"))) {
                largePendingExp++;
            }
        }
        if (largePendingExp > 0) out.add(draft("kind", "large_pending_expenses", "count", largePendingExp,
                "note", "بڑے زیرِ منظوری اخراجات"));

        long pendingConc = 0;
        for (Map<String, Object> c : live("concessions")) {
            if ("pending".equals(str(c.get("status")))) pendingConc++;
        }
        if (pendingConc > 0) out.add(draft("kind", "pending_concessions", "count", pendingConc,
                "note", "زیرِ منظوری رعایتیں"));

        long overdue = 0, overduePaisa = 0;
        // Overdue count and amount come from defaulters, so only positive balances count.
        for (Map<String, Object> rec : defaulters()) {
            if (truthy(rec.get("overdue"))) { overdue++; overduePaisa += lng(rec.get("balancePaisa")); }
        }
        if (overdue > 0) out.add(draft("kind", "overdue_challans", "count", overdue,
                "amountPaisa", overduePaisa, "note", "مدت گزرے چالان"));

        long pendingOt = 0;
        for (Map<String, Object> o : live("overtimeRecords")) {
            if ("pending".equals(str(o.get("status")))) pendingOt++;
        }
        if (pendingOt > 0) out.add(draft("kind", "pending_overtime", "count", pendingOt,
                "note", "زیرِ منظوری اوور ٹائم"));

        long highTickets = 0;
        for (Map<String, Object> t : live("maintenanceTickets")) {
            if (!"closed".equals(str(t.get("status"))) && "high".equals(str(t.get("priority")))) {
                highTickets++;
            }
        }
        if (highTickets > 0) out.add(draft("kind", "high_priority_tickets", "count", highTickets,
                "note", "اہم مینٹیننس ٹکٹ"));

        return out;
    }

    // ───── Early Warning Indicators (rules-based, never auto-decisive) ───
    // Deterministic rules over existing data (attendance %, overdue fees,
    // low percentage) that produce an indicator only — a human still
    // decides whether to act. Distinct from anomalyAlerts (institutional
    // summary) — this is per-student.
    public List<Map<String, Object>> earlyWarnings() {
        // Attendance records are grouped per student in stored order, so the window takes the last
        // ten rows as stored.
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();

        // Sustained low attendance: last 10 student records (at least 5), <75% present.
        Map<String, List<Map<String, Object>>> attByStudent = new LinkedHashMap<>();
        for (Map<String, Object> r : live("attendanceRecords")) {
            if (!"student".equals(str(r.get("kind")))) continue;
            List<Map<String, Object>> arr = attByStudent.get(str(r.get("personId")));
            if (arr == null) { arr = new ArrayList<>(); attByStudent.put(str(r.get("personId")), arr); }
            arr.add(r);
        }
        for (Map.Entry<String, List<Map<String, Object>>> en : attByStudent.entrySet()) {
            List<Map<String, Object>> arr = en.getValue();
            List<Map<String, Object>> recent = arr.subList(Math.max(0, arr.size() - 10), arr.size());
            if (recent.size() < 5) continue;
            long pres = 0;
            for (Map<String, Object> r : recent) if ("present".equals(str(r.get("status")))) pres++;
            // Example: 6 present of the last 10 gives 60 percent and raises attendance_drop.
            double pct = (double) pres / recent.size() * 100;
            if (pct < 75) {
                out.add(draft("studentId", en.getKey(), "indicator", "attendance_drop",
                        "detail", "آخری " + recent.size() + " دنوں میں حاضری " + Math.round(pct) + "% — فیصلہ انسان کا ہے"));
            }
        }

        // Persistently overdue fees: an overdue challan at least 30 days past due.
        for (Map<String, Object> rec : defaulters()) {
            if (truthy(rec.get("overdue")) && !str(rec.get("dueDateISO")).isEmpty()) {
                // Days are counted with daysBetween, and each overdue challan is checked on its
                // own, so one student can get several long_overdue_fees entries.
                long daysOverdue = daysBetween(str(rec.get("dueDateISO")), todayISO());
                if (daysOverdue >= 30) {
                    out.add(draft("studentId", rec.get("studentId"), "indicator", "long_overdue_fees",
                            "detail", "فیس " + daysOverdue + " دن سے واجب — فیصلہ انسان کا ہے"));
                }
            }
        }

        // Poor academic trend: average published-mark percentage below 40% (at least 3 marks).
        Map<String, List<Map<String, Object>>> marksByStudent = new LinkedHashMap<>();
        for (Map<String, Object> m : live("marks")) {
            if (!"published".equals(str(m.get("status")))) continue;
            List<Map<String, Object>> arr = marksByStudent.get(str(m.get("studentId")));
            if (arr == null) { arr = new ArrayList<>(); marksByStudent.put(str(m.get("studentId")), arr); }
            arr.add(m);
        }
        for (Map.Entry<String, List<Map<String, Object>>> en : marksByStudent.entrySet()) {
            List<Map<String, Object>> arr = en.getValue();
            if (arr.size() < 3) continue;
            double sum = 0;
            // The average is unweighted over per-mark percents; a mark with total 0 counts as 0
            // percent.
            for (Map<String, Object> m : arr) sum += (dbl(m.get("total")) > 0 ? (dbl(m.get("obtained")) / dbl(m.get("total")) * 100) : 0);
            double avg = sum / arr.size();
            if (avg < 40) {
                out.add(draft("studentId", en.getKey(), "indicator", "low_marks",
                        "detail", "شائع شدہ اوسط " + Math.round(avg) + "% — indicator صرف، فیصلہ انسان کا ہے"));
            }
        }

        return out;
    }

    // ───── executive summary / recovery insights ─────────────────────────
    // A deterministic aggregate over this module's own records — no LLM
    // call. The wording is computed from the same figures it returns.
    public Map<String, Object> executiveSummary(Map<String, Object> opts) {
        // Collection is every posted receipt regardless of range; only the attendance rate uses
        // fromISO and toISO, and an empty fromISO means no lower bound.
        ensure();
        if (opts == null) opts = draft();
        String fromISO = str(opts.get("fromISO"));
        String toISO = opts.get("toISO") == null ? todayISO() : str(opts.get("toISO"));

        long collected = 0;
        for (Map<String, Object> p : live("feePayments")) {
            if ("posted".equals(str(p.get("status")))) collected += lng(p.get("amountPaisa"));
        }
        long outstanding = 0;
        for (Map<String, Object> rec : defaulters()) outstanding += lng(rec.get("balancePaisa"));

        Map<String, Object> attQuery = draft("kind", "student", "toISO", toISO);
        if (!fromISO.isEmpty()) attQuery.put("fromISO", fromISO);
        Map<String, Object> att = attendanceReport(attQuery);

        long enrolled = 0;
        for (Map<String, Object> s : live("students")) if ("enrolled".equals(str(s.get("status")))) enrolled++;
        long activeStaff = 0;
        for (Map<String, Object> s : live("staff")) if ("active".equals(str(s.get("status")))) activeStaff++;

        StringBuilder t = new StringBuilder();
        t.append("ادارہ: ").append(str(settings.get("institutionName")).isEmpty() ? "—" : str(settings.get("institutionName"))).append('\n');
        t.append("طلبہ (داخل): ").append(enrolled).append(" · اسٹاف (فعال): ").append(activeStaff).append('\n');
        t.append("کل فیس وصولی: ").append(fmtFull(collected)).append(" · بقایا: ").append(fmtFull(outstanding)).append('\n');
        t.append("حاضری شرح (").append(fromISO.isEmpty() ? "ابتدا" : fromISO).append(" تا ").append(toISO).append("): ").append(att.get("rate")).append("%").append('\n');
        // Pending and alert counts reuse dashboard and anomalyAlerts, so this call runs both.
        t.append("زیرِ منظوری: ").append(lng(dashboard().get("pendingApprovals"))).append(" · الرٹس: ").append(anomalyAlerts().size());
        Map<String, Object> summary = draft("ok", true, "text", t.toString(),
                "method", "deterministic aggregate over module records (no LLM, no individual child data)",
                "source", "school module records");
        summary.put("range", draft("fromISO", fromISO, "toISO", toISO));
        summary.put("figures", draft("collectionPaisa", collected,
                "outstandingPaisa", outstanding, "attendanceRate", att.get("rate")));
        return summary;
    }

    public Map<String, Object> feeRecoveryInsights() {
        // recoveryRate is the billed share no longer outstanding: 200000 billed with 50000
        // outstanding gives 75.0. outstanding sums positive balances from defaulters while
        // totalCharged sums every live challan.
        ensure();
        List<Map<String, Object>> dn = defaulters();
        long outstanding = 0;
        for (Map<String, Object> d : dn) outstanding += lng(d.get("balancePaisa"));
        long overduePaisa = 0, overdueCount = 0;
        for (Map<String, Object> d : dn) {
            if (truthy(d.get("overdue"))) { overdueCount++; overduePaisa += lng(d.get("balancePaisa")); }
        }
        long totalCharged = 0;
        for (Map<String, Object> ch : live("challans")) totalCharged += lng(ch.get("totalPaisa"));
        // Percentage rounded to one decimal place.
        double recoveryRate = totalCharged > 0 ? Math.round((double) (totalCharged - outstanding) / totalCharged * 1000) / 10.0 : 0;

        StringBuilder t = new StringBuilder();
        t.append("فیس ریکوری شرح: ").append(recoveryRate).append("%").append('\n');
        t.append("کل بقایا: ").append(fmtFull(outstanding)).append(" (").append(dn.size()).append(" چالان)").append('\n');
        t.append("مدت گزرا بقایا: ").append(fmtFull(overduePaisa)).append(" (").append(overdueCount).append(" چالان)");
        return draft("ok", true, "text", t.toString(),
                "method", "deterministic aggregate over challans/payments (no LLM)",
                "recoveryRate", recoveryRate,
                "outstandingPaisa", outstanding, "overduePaisa", overduePaisa,
                "defaulterCount", (long) dn.size());
    }

    /** In-memory {@link Store}; records are copied in and out. */
    public static final class MemoryStore implements Store {
        /**
         * Tables map id to row in insertion order; writing an existing id replaces the row in its
         * old position.
         */
        public final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
        public final Map<String, String> kv = new HashMap<>();

        /**
         * Returns what MmJson.copy gives for each stored row, so ScCore's in-memory rows are
         * separate objects from the stored ones.
         */
        public List<Map<String, Object>> all(String k) {
            List<Map<String, Object>> out = new ArrayList<>();
            LinkedHashMap<String, Map<String, Object>> t = tables.get(k);
            if (t != null) for (Map<String, Object> r : t.values()) out.add(MmJson.copy(r));
            return out;
        }

        /**
         * Stores MmJson.copy of the row keyed by its id, creating the table on first write.
         */
        public void put(String k, Map<String, Object> rec) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(k);
            if (t == null) { t = new LinkedHashMap<>(); tables.put(k, t); }
            t.put(MmCore.str(rec.get("id")), MmJson.copy(rec));
        }

        /**
         * Removing from an unknown table or id does nothing.
         */
        public void remove(String k, String id) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(k);
            if (t != null) t.remove(id);
        }

        public String getKv(String k) { return kv.get(k); }

        public void putKv(String k, String v) { kv.put(k, v); }
    }
}
