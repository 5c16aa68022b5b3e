package com.ralnoza.app;
import java.util.ArrayList;
import java.util.HashMap;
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
        java.util.List<Map<String, Object>> all(String table);

        void put(String table, Map<String, Object> row);

        void remove(String table, String id);

        String getKv(String key);

        void putKv(String key, String value);
    }

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> challan;
        public Map<String, Object> mark;
        public Map<String, Object> staff;
        public Map<String, Object> extra;
        public Map<String, Object> journal;
        public Map<String, Object> data;
        public List<Map<String, Object>> created;
        public List<Map<String, Object>> notices;
        public List<Map<String, Object>> stops;
        public List<Map<String, Object>> questions;
        public List<Map<String, Object>> records;
        public long count, addedPaisa, updated, finePaisa;
        public List<Object> skipped;

        static Result ok(Map<String, Object> record) {
            Result result = new Result();
            result.ok = true;
            result.record = record;
            return result;
        }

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
        // Any other type, including null or the default "middle_high", gives "school".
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
        return MmCore.str(v);
    }

    public static long lng(Object v) {
        return MmCore.lng(v);
    }

    public static double dbl(Object v) {
        return MmCore.dbl(v);
    }

    public static boolean truthy(Object v) {
        return MmCore.truthy(v);
    }

    public static Map<String, Object> draft(Object... kv) {
        return MmCore.draft(kv);
    }

    public static List<Object> listOf(Object o) {
        return MmCore.listOf(o);
    }

    public static List<Map<String, Object>> listMaps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Entries that are not maps are dropped without error.
        for (Object x : MmCore.listOf(o)) if (x instanceof Map) out.add((Map<String, Object>) x);
        return out;
    }

    public static String nowIso() {
        return MmCore.nowIso();
    }

    public static String todayISO() {
        return MmCore.todayISO();
    }

    public static String fmt(long paisa) {
        return MmCore.fmt(paisa);
    }

    public static String fmtFull(long paisa) {
        return MmCore.fmtFull(paisa);
    }

    public static String sha256hex(String s) {
        return MmCore.sha256hex(s);
    }

    static String pad4(long n) {
        // Locale.US keeps ASCII digits whatever the default locale is. For example, 7 becomes
        // "0007", and values of 10000 or more keep all their digits.
        return String.format(Locale.US, "%04d", n);
    }

    static String uid(String prefix) {
        // The result is the prefix plus 16 hex characters of a random UUID, for example "scaud_"
        // followed by 16 hex characters.
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** "auditLog" → "sc_audit_log" (uppercase → "_"+lowercase). */
    public static String tableFor(String col) {
        StringBuilder sb = new StringBuilder("sc_");
        for (int i = 0; i < col.length(); i++) {
            char ch = col.charAt(i);
            // Every capital letter starts a new "_" segment, for example "studentGuardians"
            // becomes "sc_student_guardians".
            if (Character.isUpperCase(ch)) sb.append('_').append(Character.toLowerCase(ch));
            else sb.append(ch);
        }
        return sb.toString();
    }

    // ---- core store -------------------------------------------------------

    public final Store store;
    private final Map<String, List<Map<String, Object>>> M = new HashMap<>();
    private boolean loaded;
    private Map<String, Object> settings;
    private Map<String, Object> counters;

    public ScCore(Store store) {
        this.store = store;
    }

    public synchronized void ensure() {
        // Tables and key-value meta are read from the store only on the first call. After that,
        // the in-memory lists are the working copy.
        if (!loaded) {
            for (String col : COLLECTIONS) M.put(col, store.all(tableFor(col)));
            String sraw = store.getKv("settings");
            String craw = store.getKv("counters");
            settings = sraw == null ? null : MmJson.parseObj(sraw);
            counters = craw == null ? null : MmJson.parseObj(craw);
            loaded = true;
        }
        // This runs only when no settings were ever stored. Defaults, counters and seed rows are
        // then written once, and later loads skip this block.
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
            counters = draft(
                    "studentNo", 0L, "admissionNo", 0L, "challanNo", 0L, "receiptNo", 0L,
                    "journalNo", 0L, "applicationNo", 0L, "loanNo", 0L, "ticketNo", 0L, "payrollNo", 0L);
            seed();
            persistMeta();
        }
        // Stored settings without stored counters restart every counter at 0. These are not
        // written back until the next persistMeta().
        if (counters == null) {
            counters = draft("studentNo", 0L, "admissionNo", 0L, "challanNo", 0L, "receiptNo", 0L,
                    "journalNo", 0L, "applicationNo", 0L, "loanNo", 0L, "ticketNo", 0L, "payrollNo", 0L);
        }
        // additive seed: a pre-existing store gains the default accounts/heads
        // once (only if those tables are still empty)
        if (liveDirect("accounts").isEmpty() && M.get("accounts").isEmpty()) seedAccounts();
        if (liveDirect("feeHeads").isEmpty() && M.get("feeHeads").isEmpty()) seedHeads();
    }

    private void seed() {
        seedAccounts();
        seedHeads();
    }

    private void seedAccounts() {
        for (String[] a : SEED_COA) {
            Map<String, Object> rec = mkRec("scacct", draft("code", a[0], "nameUr", a[1], "nameEn", a[2], "type", a[3], "active", true));
            // Seeded ids are fixed, for example "scacct_1100" for Cash, so the same code always
            // maps to the same id.
            rec.put("id", "scacct_" + a[0]);
            addRaw("accounts", rec);
        }
    }

    private void seedHeads() {
        for (String[] h : SEED_FEE_HEADS) {
            Map<String, Object> rec = mkRec("scfh", draft("code", h[0], "nameUr", h[1], "nameEn", h[2], "active", true, "isDefault", true));
            rec.put("id", "scfh_" + h[0]);
            addRaw("feeHeads", rec);
        }
    }

    private void persistMeta() {
        store.putKv("settings", MmJson.stringify(settings));
        store.putKv("counters", MmJson.stringify(counters));
    }

    private void addRaw(String col, Map<String, Object> rec) {
        // The row goes into the in-memory list as well as the store. save() writes only to the
        // store, because updated rows are already held by reference in the list.
        M.get(col).add(rec);
        store.put(tableFor(col), rec);
    }

    private void save(String col, Map<String, Object> rec) {
        store.put(tableFor(col), rec);
    }

    private Map<String, Object> mkRec(String prefix, Map<String, Object> data) {
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", uid(prefix));
        String now = nowIso();
        rec.put("createdAt", now);
        rec.put("updatedAt", now);
        rec.put("deletedAt", null);
        // Caller data is applied after the defaults. A supplied "id", "createdAt" or "deletedAt"
        // therefore replaces the generated value.
        if (data != null) rec.putAll(data);
        return rec;
    }

    /** Non-deleted rows of a collection, without loading first. */
    private List<Map<String, Object>> liveDirect(String col) {
        List<Map<String, Object>> out = new ArrayList<>();
        // This skips ensure() and may only be called once M has been filled.
        for (Map<String, Object> r : M.get(col)) if (r.get("deletedAt") == null) out.add(r);
        return out;
    }

    /** Non-deleted rows of a collection. */
    public List<Map<String, Object>> live(String col) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : M.get(col)) if (r.get("deletedAt") == null) out.add(r);
        return out;
    }

    /** All rows including deleted. */
    public List<Map<String, Object>> all(String col) {
        ensure();
        // This returns the cached list itself, deleted rows included. Adding to it bypasses the
        // store.
        return M.get(col);
    }

    public Map<String, Object> get(String col, String id) {
        // This is a linear scan over live rows, so soft-deleted ids return null.
        for (Map<String, Object> r : live(col)) if (str(r.get("id")).equals(id)) return r;
        return null;
    }

    public Map<String, Object> settings() {
        ensure();
        return settings;
    }

    public Map<String, Object> counters() {
        ensure();
        return counters;
    }

    public String currentRole() {
        ensure();
        return str(settings.get("currentRole"));
    }

    public boolean canWrite() {
        String r = currentRole();
        // The auditor role is read-only.
        return "principal".equals(r) || "accountant".equals(r) || "teacher".equals(r)
                || "admission_officer".equals(r);
    }

    public boolean canApprove() {
        // Only the principal can approve.
        return "principal".equals(currentRole());
    }

    public boolean canFinance() {
        String r = currentRole();
        return "principal".equals(r) || "accountant".equals(r);
    }

    // ---- audit ------------------------------------------------------------

    public void saveSettings(Map<String, Object> patch, String user) {
        ensure();
        settings.putAll(patch);
        // Mode is always derived from type after the patch, so a "mode" key in the patch is
        // overwritten.
        settings.put("mode", modeForType(str(settings.get("type"))));
        persistMeta();
        audit(user, "settings_update", "settings", null, "ترتیبات محفوظ");
    }

    public Map<String, Object> audit(String user, String action, String table, String recordId, String summary) {
        return audit(user, action, table, recordId, summary, null);
    }

    public Map<String, Object> audit(String user, String action, String table, String recordId,
                                     String summary, Map<String, Object> snapshot) {
        ensure();
        List<Map<String, Object>> j = M.get("auditLog");
        String head = "SC-GENESIS";
        // The previous hash comes from the newest entry that has one. Entries without a hash are
        // skipped, and an empty log links to the literal "SC-GENESIS".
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
        rec.put("role", currentRole());
        rec.put("action", action);
        rec.put("table", table);
        rec.put("recordId", recordId);
        rec.put("summary", summary == null ? "" : summary);
        String sdig = null;
        if (snapshot != null) {
            // The snapshot itself is not stored, only the first 16 hex characters of the SHA-256
            // of its JSON. That digest joins the hash only when a snapshot was given.
            sdig = sha256hex(MmJson.stringify(snapshot)).substring(0, 16);
            rec.put("snapshotDigest", sdig);
        }
        rec.put("prevHash", head);
        // The field order and "|" separators must match the string verifyChain rebuilds, or every
        // new entry will fail verification. The id and role are not part of the hash, so changing
        // them is not detected.
        rec.put("hash", sha256hex(head + "|" + rec.get("at") + "|" + rec.get("user") + "|" + action
                + "|" + table + "|" + (recordId == null ? "" : recordId) + "|" + rec.get("summary")
                + (sdig != null ? "|" + sdig : "")));
        j.add(rec);
        store.put(tableFor("auditLog"), rec);
        return rec;
    }

    /** Walks the audit hash chain: {ok:true, checked} or {ok:false, brokenAtIndex, reason}. */
    public Map<String, Object> verifyChain() {
        ensure();
        List<Map<String, Object>> j = M.get("auditLog");
        String prev = "SC-GENESIS";
        long checked = 0;
        boolean started = false;
        // Entries without a hash are tolerated only before the first hashed one. After that, a
        // missing hash breaks the chain.
        for (int i = 0; i < j.size(); i++) {
            Map<String, Object> e = j.get(i);
            if (e.get("hash") == null) {
                if (started)
                    return draft("ok", false, "brokenAtIndex", (long) i, "reason", "missing_hash");
                continue;
            }
            if (!started) {
                started = true;
                // The first hashed entry must point at the literal "SC-GENESIS", the same literal
                // audit() starts from. Changing either one invalidates existing logs.
                if (!"SC-GENESIS".equals(str(e.get("prevHash"))))
                    return draft("ok", false, "brokenAtIndex", (long) i, "reason", "bad_genesis_link");
            } else if (!prev.equals(str(e.get("prevHash")))) {
                return draft("ok", false, "brokenAtIndex", (long) i, "reason", "prev_hash_mismatch");
            }
            String sdig = e.get("snapshotDigest") != null ? "|" + str(e.get("snapshotDigest")) : "";
            String expect = sha256hex(str(e.get("prevHash")) + "|" + str(e.get("at")) + "|" + str(e.get("user"))
                    + "|" + str(e.get("action")) + "|" + str(e.get("table")) + "|"
                    + (e.get("recordId") == null ? "" : str(e.get("recordId"))) + "|" + str(e.get("summary")) + sdig);
            if (!expect.equals(str(e.get("hash"))))
                return draft("ok", false, "brokenAtIndex", (long) i, "reason", "hash_mismatch");
            prev = str(e.get("hash"));
            checked++;
        }
        return draft("ok", true, "checked", checked);
    }

    /** Generic audit entry recorded against the settings table. */
    public void noteAudit(String action, String summary, String user) {
        audit(user, action, "settings", null, summary);
    }

    // ---- 1. INSTITUTION SETUP ---------------------------------------------

    public Result setupInstitution(Map<String, Object> draft, String user) {
        ensure();
        Map<String, Object> d = draft == null ? draft() : draft;
        String[] keys = {"institutionName", "type", "phone", "address", "email", "registrationNo", "logo"};
        // Only these keys are copied, and null values are skipped, so a field cannot be cleared
        // here.
        for (String k : keys) if (d.get(k) != null) settings.put(k, d.get(k));
        settings.put("mode", modeForType(str(settings.get("type"))));
        persistMeta();
        audit(user, "institution_setup", "settings", null, "ادارہ سیٹ اپ: " + str(settings.get("institutionName")));
        Result ok = Result.ok(null);
        // This returns the live settings map, so changes by the caller affect this core without
        // being persisted.
        ok.data = settings;
        return ok;
    }

    // ---- generic add / update / softDelete --------------------------------

    /** Generic add — validates against COLLECTIONS, returns {ok, record}. */
    public Result addTo(String col, String prefix, Map<String, Object> data, String user) {
        ensure();
        boolean known = false;
        for (String c : COLLECTIONS) if (c.equals(col)) {
            known = true;
            break;
        }
        // The audit log is only written through audit(), which keeps the hash chain intact.
        if (!known || "auditLog".equals(col)) return Result.err("collection_not_allowed");
        Map<String, Object> rec = mkRec(prefix == null ? "sc" : prefix, data == null ? draft() : MmJson.copy(data));
        addRaw(col, rec);
        audit(user, "add", col, "" + rec.get("id"), "نیا ریکارڈ: " + col);
        return Result.ok(rec);
    }

    /** Generic patch by table + id; patch keys are spread onto the record. */
    public Result updateSimple(String col, String id, Map<String, Object> patch, String user) {
        Map<String, Object> rec = get(col, id);
        if (rec == null) return Result.err("not_found");
        // Patch keys can replace any field, including id and deletedAt.
        rec.putAll(patch);
        rec.put("updatedAt", nowIso());
        save(col, rec);
        audit(user, "update", col, id, "ریکارڈ اپڈیٹ");
        return Result.ok(rec);
    }

    /** Generic soft delete — students are never deleted. */
    public Result softDelete(String col, String id, String user) {
        ensure();
        // Students are rejected even for soft delete.
        if ("students".equals(col)) return Result.err("student_hard_delete_forbidden");
        Map<String, Object> rec = get(col, id);
        // Rows that are already deleted are invisible to get(), so deleting twice gives not_found.
        if (rec == null) return Result.err("not_found");
        rec.put("deletedAt", nowIso());
        rec.put("updatedAt", nowIso());
        save(col, rec);
        audit(user, "soft_delete", col, id, "soft delete");
        return Result.ok(rec);
    }
}
