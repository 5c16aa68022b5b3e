/*
 * Keeps the books and daily records of a mosque and a madrasa as string-keyed maps in a pluggable
 * Store, and rebuilds balances, reports and alerts by rescanning those records rather than keeping
 * running totals. Public entry points commonly call ensure() first; it seeds settings, funds,
 * categories and the chart of accounts on an empty store and back-fills missing fields on an older
 * one. Writes build records with mkRec, persist them with save, then call audit, which appends an
 * entry to a SHA-256 hash chain that verifyChain re-checks in stored order. Expenses are read
 * through expenseLegs, so a SHARED split counts toward each entity and fund separately. journal
 * turns posted income and expenses into debit and credit lines that the trial balances and the
 * statement of activities aggregate, while helpers such as str, lng and truthy turn missing or
 * malformed fields into empty strings, zeros and false instead of throwing.
 */
package com.ralnoza.app;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * Madrasa & Masjid management core: seed data, lookup tables and lenient
 * value helpers, backed by a pluggable {@link Store}.
 */
public final class MmCore {

    /**
     * Income sources as (code, Urdu name, English name).
     */
    public static final String[][] SOURCES = {
        {"chanda", "\u0686\u0646\u062F\u06C1", "Donation / Chanda"},
        {"juma_box", "\u062C\u0645\u0639\u06C1 \u0628\u06A9\u0633", "Friday Box"},
        {"zakat", "\u0632\u06A9\u0648\u0670\u06C3", "Zakat"},
        {"sadaqah", "\u0635\u062F\u0642\u06C1", "Sadaqah"},
        {"fitrana", "\u0641\u0637\u0631\u0627\u0646\u06C1", "Fitrana"},
        {"qurbani_hide", "\u0642\u0631\u0628\u0627\u0646\u06CC \u06A9\u06BE\u0627\u0644", "Qurbani Hides"},
        {"fee", "\u0641\u06CC\u0633", "Fee"},
        {"rent", "\u06A9\u0631\u0627\u06CC\u06C1", "Rent"},
        {"online", "\u0622\u0646 \u0644\u0627\u0626\u0646 \u0627\u06CC\u067E", "Online / App"},
        {"other", "\u062F\u06CC\u06AF\u0631", "Other"},
    };

    /** Urdu display name for a source code; the code itself (or "" for null) when unknown. */
    public static String sourceName(String value) {
        // Linear scan over the code column of SOURCES. Calling equals on the table value handles a
        // null argument, because equals(null) is false; a null code therefore falls through every
        // row to the empty-string return below.
        for (String[] src : SOURCES) {
            if (src[0].equals(value)) return src[1];
        }
        return value == null ? "" : value;
    }


    /**
     * These are the two bookable entities. Reports preallocate one bucket per entry here, so a
     * record whose entity is neither, such as SHARED, is left out of those buckets unless it is
     * first split into legs by expenseLegs.
     */
    public static final String[] ENTITIES = {"MOSQUE", "MADRASA"};

    /** Seed expense categories as (id, entity, Urdu name, English name, flag). */
    public static final Object[][] SEED_CATEGORIES = {
        {"mx_m_electricity", "MOSQUE", "\u0628\u062C\u0644\u06CC", "Electricity", false},
        {"mx_m_gas", "MOSQUE", "\u06AF\u06CC\u0633", "Gas", false},
        {"mx_m_water", "MOSQUE", "\u067E\u0627\u0646\u06CC", "Water", false},
        {"mx_m_salary", "MOSQUE", "\u062A\u0646\u062E\u0648\u0627\u06C1 (\u0627\u0645\u0627\u0645/\u0645\u0624\u0630\u0646/\u062E\u0627\u062F\u0645)", "Salary (Imam/Muazzin/Khadim)", false},
        {"mx_m_cleaning", "MOSQUE", "\u0635\u0641\u0627\u0626\u06CC", "Cleaning", false},
        {"mx_m_repair", "MOSQUE", "\u0645\u0631\u0645\u062A", "Repair", false},
        {"mx_m_carpet", "MOSQUE", "\u0642\u0627\u0644\u06CC\u0646 \u0648 \u0641\u0631\u0634", "Carpet & Flooring", false},
        {"mx_m_construction", "MOSQUE", "\u062A\u0639\u0645\u06CC\u0631", "Construction", false},
        {"mx_m_iftar", "MOSQUE", "\u0627\u0641\u0637\u0627\u0631 \u0648 \u062A\u0631\u0627\u0648\u06CC\u062D", "Iftar & Taraweeh", false},
        {"mx_m_other", "MOSQUE", "\u062F\u06CC\u06AF\u0631", "Other", false},
        {"mx_d_salary", "MADRASA", "\u0627\u0633\u0627\u062A\u0630\u06C1 \u062A\u0646\u062E\u0648\u0627\u06C1", "Teachers Salary", false},
        {"mx_d_food", "MADRASA", "\u0637\u0644\u0628\u06C1 \u062E\u0648\u0631\u0627\u06A9", "Student Food", true},
        {"mx_d_residence", "MADRASA", "\u0631\u06C1\u0627\u0626\u0634", "Residence", false},
        {"mx_d_books", "MADRASA", "\u06A9\u062A\u0628", "Books", true},
        {"mx_d_uniform", "MADRASA", "\u06CC\u0648\u0646\u06CC\u0641\u0627\u0631\u0645", "Uniform", true},
        {"mx_d_bills", "MADRASA", "\u0628\u062C\u0644\u06CC/\u06AF\u06CC\u0633/\u067E\u0627\u0646\u06CC \u0628\u0644", "Utility Bills", false},
        {"mx_d_repair", "MADRASA", "\u0645\u0631\u0645\u062A", "Repair", false},
        {"mx_d_medical", "MADRASA", "\u0639\u0644\u0627\u062C", "Medical", true},
        {"mx_d_exams", "MADRASA", "\u0627\u0645\u062A\u062D\u0627\u0646\u0627\u062A", "Exams", false},
        {"mx_d_sponsorship", "MADRASA", "\u0645\u0633\u062A\u062D\u0642 \u0637\u0627\u0644\u0628 \u0639\u0644\u0645 \u06A9\u0641\u0627\u0644\u062A", "Deserving Student Sponsorship", true},
        {"mx_d_construction", "MADRASA", "\u062A\u0639\u0645\u06CC\u0631", "Construction", false},
        {"mx_d_other", "MADRASA", "\u062F\u06CC\u06AF\u0631", "Other", false},
    };

    /**
     * Seed chart of accounts as (code, Urdu name, English name, type).
     */
    public static final String[][] SEED_COA = {
        {"1000", "\u0627\u062B\u0627\u062B\u06D2", "Assets", "asset"},
        {"1100", "\u06A9\u06CC\u0634", "Cash", "asset"},
        {"1200", "\u0628\u06CC\u0646\u06A9", "Bank", "asset"},
        {"1300", "\u0648\u0635\u0648\u0644 \u0637\u0644\u0628 \u0631\u0642\u0648\u0645", "Receivables", "asset"},
        {"1500", "\u0641\u0631\u0646\u06CC\u0686\u0631 \u0648 \u0633\u0627\u0645\u0627\u0646", "Furniture & Equipment", "asset"},
        {"2000", "\u0648\u0627\u062C\u0628\u0627\u062A", "Liabilities", "liability"},
        {"2100", "\u0633\u067E\u0644\u0627\u0626\u0631\u0632", "Payables", "liability"},
        {"3000", "\u0641\u0646\u0688 \u0628\u06CC\u0644\u0646\u0633", "Fund Balance", "fund"},
        {"4000", "\u0639\u0637\u06CC\u0627\u062A \u0648 \u0686\u0646\u062F\u06C1", "Donations & Chanda", "income"},
        {"4100", "\u0632\u06A9\u0648\u0670\u06C3", "Zakat (Restricted)", "income"},
        {"4200", "\u0635\u062F\u0642\u0627\u062A", "Sadaqah (Restricted)", "income"},
        {"4300", "\u0639\u0627\u0645 \u0639\u0637\u06CC\u0627\u062A", "General Donations", "income"},
        {"4400", "\u0641\u06CC\u0633 \u0648 \u062A\u0639\u0644\u06CC\u0645\u06CC \u0648\u0635\u0648\u0644\u06CC\u0627\u06BA", "Fees & Educational Receipts", "income"},
        {"5000", "\u0627\u0646\u062A\u0638\u0627\u0645\u06CC \u0627\u062E\u0631\u0627\u062C\u0627\u062A", "Administrative Expenses", "expense"},
        {"5100", "\u062A\u0646\u062E\u0648\u0627\u06C1\u06CC\u06BA", "Salaries", "expense"},
        {"5200", "\u0628\u062C\u0644\u06CC \u0648 \u06AF\u06CC\u0633", "Utilities", "expense"},
        {"5300", "\u0631\u0627\u0634\u0646", "Ration & Food", "expense"},
        {"5400", "\u062A\u0639\u0645\u06CC\u0631\u0627\u062A \u0648 \u0645\u0631\u0645\u062A", "Construction & Repair", "expense"},
        {"5500", "\u062A\u0639\u0644\u06CC\u0645\u06CC \u0627\u062E\u0631\u0627\u062C\u0627\u062A", "Educational Expenses", "expense"},
    };

    /**
     * Marker used as the previous hash of the first chained audit entry. audit and verifyChain
     * compare against the same literal text written out in full, so changing only this constant
     * would not change how they link or verify the chain.
     */
    public static final String AUDIT_GENESIS = "MM-GENESIS";

    /**
     * Backing storage handed in by the constructor. Each collection read, write and key/value
     * access in this class goes through it, and the logical collection names are first mapped to
     * table names through COLL_TABLE.
     */
    public final Store store;

    /** Logical collection name → storage table name. */
    public static final Map<String, String> COLL_TABLE = new LinkedHashMap<String, String>();
        
    /**
     * Process-wide counter that uid bumps on each call, so two ids created within the same
     * millisecond still differ in the middle part even when their random suffixes happen to match.
     */
    private static long _seq = 0;
    /**
     * Audit actions whose snapshot, when one is passed, is digested into the chain entry. Any
     * other action stores no snapshotDigest even if a record is handed to audit, so its content is
     * not tied to the entry.
     */
    static final String[] FINANCIAL_AUDIT_ACTIONS = new String[]{
        "income_add", "expense_add", "reverse", "approve_stage",
        "cash_count", "zakat_override", "fund_override" };
    /**
     * Urdu Hijri month names. hijriLabel indexes this array with the month from hijriParts minus
     * one, so month 1 reads slot 0 and month 12 reads slot 11.
     */
    public static final String[] HIJRI_MONTHS_UR = new String[]{
        "\u0645\u062D\u0631\u0645", "\u0635\u0641\u0631", "\u0631\u0628\u064A\u0639 \u0627\u0644\u0623\u0648\u0644",
        "\u0631\u0628\u0639 \u0627\u0644\u0622\u062E\u0631", "\u062C\u0645\u0627\u062F\u0649 \u0627\u0644\u0623\u0648\u0644\u0649", "\u062C\u0645\u0627\u062F\u0649 \u0627\u0644\u0622\u062E\u0631\u0629",
        "\u0631\u062C\u0628", "\u0634\u0639\u0628\u0627\u0646", "\u0631\u0645\u0636\u0627\u0646", "\u0634\u0648\u0627\u0644", "\u0630\u0648 \u0627\u0644\u0642\u0639\u062F\u0629",
        "\u0630\u0648 \u0627\u0644\u062D\u062C\u0629" };

    /** Transaction kind → collection name. */
    static final Map<String, String> KIND_COLL = new LinkedHashMap<String, String>();

    /**
     * Collections that updateSimple accepts. Income, expenses, payroll and fee payments are
     * absent, so in this class their amounts and statuses change only through the add, approval
     * and reversal methods, which keep the audit trail and the linked records consistent.
     */
    static final String[] UPDATABLE = {
        "funds", "staff", "students", "sponsors",
        "assets", "budgets", "campaigns", "inventory", "categories", "coa" };

    /** Orders records by their createdAt string. */
    static Comparator<Map<String, Object>> byCreated = new Comparator<Map<String, Object>>() {
        // Compares ISO timestamp strings lexically. This matches time order because nowIso writes
        // fixed-width UTC values. A missing createdAt becomes the empty string and therefore sorts
        // before every stamped record.
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            return str(a.get("createdAt")).compareTo(str(b.get("createdAt")));
        }
    };
    /** Orders records by dateISO, then by createdAt. */
    static Comparator<Map<String, Object>> byDateCreated = new Comparator<Map<String, Object>>() {
        // Date first, then creation time as the tie-breaker, so records on the same day keep the
        // order they were entered. journal, bankBook, traceItem and the duplicate-income scan in
        // analysisMonthly sort with this comparator.
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            int c = str(a.get("dateISO")).compareTo(str(b.get("dateISO")));
            return c != 0 ? c : str(a.get("createdAt")).compareTo(str(b.get("createdAt")));
        }
    };

    /** Urdu number words for 0..99 (index 0 is empty). */
    static final String[] URDU_NUM_99 = {
        "", "\u0627\u06CC\u06A9", "\u062F\u0648", "\u062A\u06CC\u0646", "\u0686\u0627\u0631",
        "\u067E\u0627\u0646\u0686", "\u0686\u06BE", "\u0633\u0627\u062A", "\u0622\u0679\u06BE", "\u0646\u0648",
        "\u062F\u0633", "\u06AF\u06CC\u0627\u0631\u06C1", "\u0628\u0627\u0631\u06C1",
        "\u062A\u06CC\u0631\u06C1", "\u0686\u0648\u062F\u06C1", "\u067E\u0646\u062F\u0631\u06C1",
        "\u0633\u0648\u0644\u06C1", "\u0633\u062A\u0631\u06C1", "\u0627\u0679\u06BE\u0627\u0631\u06C1",
        "\u0627\u0646\u06CC\u0633", "\u0628\u06CC\u0633", "\u0627\u06A9\u06CC\u0633",
        "\u0628\u0627\u0626\u06CC\u0633", "\u062A\u06CC\u0626\u06CC\u0633", "\u0686\u0648\u0628\u06CC\u0633",
        "\u067E\u0686\u06CC\u0633", "\u0686\u06BE\u0628\u06CC\u0633", "\u0633\u062A\u0627\u0626\u06CC\u0633",
        "\u0627\u0679\u06BE\u0627\u0626\u06CC\u0633", "\u0627\u0646\u062A\u06CC\u0633", "\u062A\u06CC\u0633",
        "\u0627\u06A9\u062A\u06CC\u0633", "\u0628\u062A\u06CC\u0633", "\u062A\u06CC\u0646\u062A\u06CC\u0633",
        "\u0686\u0648\u0646\u062A\u06CC\u0633", "\u067E\u06CC\u0646\u062A\u06CC\u0633",
        "\u0686\u06BE\u062A\u06CC\u0633", "\u0633\u06CC\u0646\u062A\u06CC\u0633",
        "\u0627\u0691\u062A\u06CC\u0633", "\u0627\u0646\u062A\u0627\u0644\u06CC\u0633",
        "\u0686\u0627\u0644\u06CC\u0633", "\u0627\u06A9\u062A\u0627\u0644\u06CC\u0633",
        "\u0628\u06CC\u0627\u0644\u06CC\u0633", "\u062A\u06CC\u0646\u062A\u0627\u0644\u06CC\u0633",
        "\u0686\u0648\u0627\u0644\u06CC\u0633", "\u067E\u06CC\u0646\u062A\u0627\u0644\u06CC\u0633",
        "\u0686\u06BE\u06CC\u0627\u0644\u06CC\u0633", "\u0633\u06CC\u0646\u062A\u0627\u0644\u06CC\u0633",
        "\u0627\u0691\u062A\u0627\u0644\u06CC\u0633", "\u0627\u0646\u0686\u0627\u0633",
        "\u067E\u0686\u0627\u0633", "\u0627\u06A9\u0627\u0648\u0646", "\u0628\u0627\u0648\u0646",
        "\u062A\u0631\u067E\u0646", "\u0686\u0648\u0646", "\u067E\u0686\u067E\u0646",
        "\u0686\u06BE\u067E\u0646", "\u0633\u062A\u0627\u0648\u0646", "\u0627\u0679\u06BE\u0627\u0648\u0646",
        "\u0627\u0646\u0633\u0679\u06BE", "\u0633\u0627\u0679\u06BE", "\u0627\u06A9\u0633\u0679\u06BE",
        "\u0628\u0627\u0633\u0679\u06BE", "\u062A\u0631\u0633\u0679\u06BE",
        "\u0686\u0648\u0646\u0633\u0679\u06BE", "\u067E\u06CC\u0646\u0633\u0679\u06BE",
        "\u0686\u06BE\u06CC\u0627\u0633\u0679\u06BE", "\u0633\u0691\u0633\u0679\u06BE",
        "\u0627\u0691\u0633\u0679\u06BE", "\u0627\u0646\u06C1\u062A\u0631", "\u0633\u062A\u0631",
        "\u0627\u06A9\u06C1\u062A\u0631", "\u0628\u06C1\u062A\u0631", "\u062A\u06C1\u062A\u0631",
        "\u0686\u0648\u06C1\u062A\u0631", "\u067E\u0686\u06C1\u062A\u0631", "\u0686\u06BE\u06C1\u062A\u0631",
        "\u0633\u062A\u06C1\u062A\u0631", "\u0627\u0679\u06BE\u06C1\u062A\u0631",
        "\u0627\u0646\u0627\u0633\u06CC", "\u0627\u0633\u06CC", "\u0627\u06A9\u06CC\u0627\u0633\u06CC",
        "\u0628\u06CC\u0627\u0633\u06CC", "\u062A\u0631\u0627\u0633\u06CC",
        "\u0686\u0648\u0631\u0627\u0633\u06CC", "\u067E\u0686\u0627\u0633\u06CC",
        "\u0686\u06BE\u06CC\u0627\u0633\u06CC", "\u0633\u062A\u0627\u0633\u06CC",
        "\u0627\u0679\u06BE\u0627\u0633\u06CC", "\u0646\u0648\u0627\u0633\u06CC", "\u0646\u0648\u06D2",
        "\u0627\u06A9\u0627\u0646\u0648\u06D2", "\u0628\u0627\u0646\u0648\u06D2",
        "\u062A\u0631\u0627\u0646\u0648\u06D2", "\u0686\u0648\u0631\u0627\u0646\u0648\u06D2",
        "\u067E\u0686\u0627\u0646\u0648\u06D2", "\u0686\u06BE\u06CC\u0627\u0646\u0648\u06D2",
        "\u0633\u062A\u0627\u0646\u0648\u06D2", "\u0627\u0679\u06BE\u0627\u0646\u0648\u06D2",
        "\u0646\u0646\u0627\u0646\u0648\u06D2" };
    /**
     * Words for 0 to 19, indexed by value. enUnder1000 uses it for the hundreds digit and for any
     * remainder below 20, which is why the teens need no separate table.
     */
    static final String[] EN_ONES = {
        "Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
        "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen" };
    /**
     * Indexed by the tens digit of a value from 20 to 99. Slots 0 and 1 are empty because values
     * below 20 are taken from EN_ONES instead and never reach this array.
     */
    static final String[] EN_TENS = {
        "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety" };

    static {
        // Logical collection names used throughout the class map to storage tables here. live,
        // save and audit look the table up on every call, so a name that is not registered here
        // passes a null table name to the Store.
        COLL_TABLE.put("funds", "mm_funds");
        COLL_TABLE.put("categories", "mm_categories");
        COLL_TABLE.put("coa", "mm_coa");
        COLL_TABLE.put("income", "mm_income");
        COLL_TABLE.put("expenses", "mm_expenses");
        COLL_TABLE.put("inventory", "mm_inventory");
        COLL_TABLE.put("inventoryMoves", "mm_moves");
        COLL_TABLE.put("staff", "mm_staff");
        COLL_TABLE.put("payroll", "mm_payroll");
        COLL_TABLE.put("students", "mm_students");
        COLL_TABLE.put("sponsors", "mm_sponsors");
        COLL_TABLE.put("feePayments", "mm_fee_payments");
        COLL_TABLE.put("assets", "mm_assets");
        COLL_TABLE.put("budgets", "mm_budgets");
        COLL_TABLE.put("campaigns", "mm_campaigns");
        COLL_TABLE.put("audit", "mm_audit");
        COLL_TABLE.put("agentMessages", "mm_agent_messages");
        COLL_TABLE.put("classes", "mm_classes");
        COLL_TABLE.put("progress", "mm_progress");
        COLL_TABLE.put("attendance", "mm_attendance");
        COLL_TABLE.put("exams", "mm_exams");
        COLL_TABLE.put("marks", "mm_marks");
        COLL_TABLE.put("schedules", "mm_schedules");
        COLL_TABLE.put("khutbas", "mm_khutbas");
        COLL_TABLE.put("duties", "mm_duties");
        COLL_TABLE.put("services", "mm_services");
        COLL_TABLE.put("maintenance", "mm_maintenance");
        COLL_TABLE.put("rooms", "mm_rooms");
        COLL_TABLE.put("allocations", "mm_allocations");
        COLL_TABLE.put("menus", "mm_menus");
        COLL_TABLE.put("issuances", "mm_issuances");
        COLL_TABLE.put("books", "mm_books");
        COLL_TABLE.put("bookIssues", "mm_book_issues");
        COLL_TABLE.put("leaves", "mm_leaves");
        COLL_TABLE.put("cashCounts", "mm_cash_counts");
        COLL_TABLE.put("bankRecs", "mm_bank_recs");
        // KIND_COLL serves reverseRecord, which accepts only these four kinds and rejects any
        // other as invalid_kind. The kind names are singular while the collection names are partly
        // plural, so this map is the only translation between them.
        KIND_COLL.put("income", "income");
        KIND_COLL.put("expense", "expenses");
        KIND_COLL.put("payroll", "payroll");
        KIND_COLL.put("feePayment", "feePayments");
    }

    /**
     * The storage seam the core calls through: record collections plus a
     * key/value area.
     */
    public interface Store {
        /**
         * Stores a record. MemoryStore keys it by its id field, so a second put with the same id
         * replaces the earlier copy instead of adding a row; save and audit both write through
         * here.
         */
        void put(String collection, Map<String, Object> record);
        /**
         * Returns every stored record of a table, including soft-deleted ones; live filters those
         * out. audit and verifyChain read this list directly and take its order as the order of
         * the hash chain.
         */
        List<Map<String, Object>> all(String collection);
        /**
         * Hard delete. In this class only paySalary calls it, to drop its freshly saved payroll
         * row when the linked salary expense is refused, so no payroll is left without an expense.
         */
        void remove(String collection, String id);
        /**
         * Returns the raw JSON text, or null when the key was never written. ensure treats a null
         * settings value as the first-run signal and seeds everything.
         */
        String getKv(String key);
        /**
         * Writes the whole JSON document for a key. Callers such as kvPut read the full map,
         * change it and write it back, so there is no partial update of a single field.
         */
        void putKv(String key, String json);
    }

    // ─── base store / derivation ──────────────────────────────────────────────

    public static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    /**
     * Unlike str, keeps null distinguishable from text. The add methods use this to tell an
     * omitted fundId, entity or categoryId, which triggers a default or a skipped check, from a
     * supplied one.
     */
    public static String strOrNull(Object o) { return o == null ? null : String.valueOf(o); }
    /**
     * Lenient numeric read: numbers are rounded, numeric strings are parsed and
     * rounded, anything else yields 0.
     */
    public static long lng(Object o) {
        // Example: 12.5 rounds to 13 and the string "199.6" to 200. A value such as "abc", or a
        // map that prints as text, falls back to 0 rather than throwing, so bad input reads as a
        // zero amount and is then refused by the amount checks.
        if (o == null) return 0L;
        if (o instanceof Number) return Math.round(((Number) o).doubleValue());
        try { return Math.round(Double.parseDouble(String.valueOf(o))); }
        catch (Exception e) { return 0L; }
    }
    /**
     * Same leniency as lng but without rounding. It is used for quantities, capacities and marks,
     * which can legitimately be fractional.
     */
    public static double dbl(Object o) {
        if (o == null) return 0d;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(String.valueOf(o)); }
        catch (Exception e) { return 0d; }
    }
    /**
     * Booleans pass through, numbers are true when non-zero, and strings are true unless empty,
     * "false" or "0". The comparison is exact, so "False" or "no" count as true.
     */
    public static boolean truthy(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0d;
        String s = String.valueOf(o);
        return !s.isEmpty() && !"false".equals(s) && !"0".equals(s);
    }

    /**
     * One fund-and-entity slice of an expense, in paisa. expenseLegs builds these so balance and
     * report code can treat a plain expense and a split one the same way, by looping over legs.
     */
    public static final class Leg { public String entity; public String fundId; public long amountPaisa; }

    /**
     * Converts a rupee amount to whole paisa. Rounding to the nearest paisa avoids the one-paisa
     * loss that a plain cast would give when the product lands just below a whole number.
     */
    public static long toPaisa(double rupees) { return Math.round(rupees * 100d); }

    /**
     * Whole values print without a decimal point, so 12.0 becomes "12" while 2.5 stays "2.5". The
     * 1e15 bound keeps the cast to long exact; larger whole numbers use Double.toString instead.
     */
    public static String numStr(Object o) { double n = dbl(o); return n == Math.floor(n) && Math.abs(n) < 1e15 ? Long.toString((long) n) : Double.toString(n); }

    /**
     * Builds an insertion-ordered map from alternating key/value arguments. A trailing key with no
     * value is dropped, so draft("a", 1, "b") yields only a=1. Insertion order keeps JSON output
     * and report rows in the order written.
     */
    public static Map<String, Object> draft(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]); return m;
    }
    /**
     * Returns the list itself when the value is one, so approveRecord can append to a record's
     * approvals in place. Anything else yields a fresh empty list that is not attached to the
     * source record.
     */
    @SuppressWarnings("unchecked") public static List<Object> listOf(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    /**
     * Same contract for maps: the real map when present, otherwise a new empty map. receiptsReport
     * uses this to detect an absent bucket by the map being empty and the lookup being null.
     */
    @SuppressWarnings("unchecked") public static Map<String, Object> mapOf(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    /**
     * The id is the prefix, an underscore, then base-36 millisecond time, the sequence and a
     * random value below 1296 (at most two base-36 digits), run together without separators or
     * padding.
     */
    static String uid(String prefix) { _seq++; return prefix + "_" + Long.toString(System.currentTimeMillis(), 36) + Long.toString(_seq, 36) + Long.toString((long) (Math.random() * 1296), 36); }
    /**
     * UTC timestamp with millisecond precision and a literal Z. createdAt, updatedAt, audit times
     * and override stamps all come from here, which keeps them comparable as strings.
     */
    public static String nowIso() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date()); }
    /**
     * Local calendar date in the default time zone, unlike nowIso which is UTC, so near midnight a
     * record's dateISO and its createdAt can name different days.
     */
    public static String todayISO() { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); return f.format(new Date()); }
    /**
     * Zero-pads to two digits, used for months, days and paise.
     */
    static String pad2(int n) { return String.format(Locale.US, "%02d", n); }
    /**
     * Zero-pads to four digits for receipt, voucher and student codes, so counter 7 becomes 0007;
     * values past 9999 simply grow wider.
     */
    static String pad4(long n) { return String.format(Locale.US, "%04d", n); }
    /**
     * Takes the yyyy-MM prefix. Null or shorter input gives the empty string, which matches no
     * month key in the reports and so drops such records from month filters.
     */
    public static String ymOf(String isoDate) { return isoDate == null || isoDate.length() < 7 ? "" : isoDate.substring(0, 7); }
    /**
     * Calendar months are zero-based, so set(y, m, 0) names day 0 of the month after ym, which the
     * lenient calendar rolls back to the last day of ym; for "2024-02" the range is 2024-02-01 to
     * 2024-02-29. Input must start with yyyy-MM.
     */
    public static String[] monthRange(String ym) { int y = Integer.parseInt(ym.substring(0, 4)), m = Integer.parseInt(ym.substring(5, 7));
        Calendar c = Calendar.getInstance(); c.set(y, m, 0); return new String[] { ym + "-01", ym + "-" + pad2(c.get(Calendar.DAY_OF_MONTH)) }; }
    /**
     * Example: "2024-12" becomes "2025-01". studentArrears steps through billable months with
     * this.
     */
    static String nextYM(String ym) { int y = Integer.parseInt(ym.substring(0, 4)), m = Integer.parseInt(ym.substring(5, 7)); m++; if (m > 12) { m = 1; y++; } return y + "-" + pad2(m); }
    /**
     * Example: "2024-01" becomes "2023-12". expenseAnalysis, budgetPlan and analysisMonthly walk
     * backwards with this.
     */
    static String prevYM(String ym) { int y = Integer.parseInt(ym.substring(0, 4)), m = Integer.parseInt(ym.substring(5, 7)); m--; if (m < 1) { m = 12; y--; } return y + "-" + pad2(m); }
    /**
     * Relies on Calendar.add to carry across month and year ends, so adding -1 to the first of a
     * month gives the last day of the previous one; allocateRoom uses this to close the previous
     * allocation.
     */
    public static String addDaysISO(String iso, int days) { Calendar c = MmParser.calOfIso(iso); c.add(Calendar.DAY_OF_MONTH, days); return MmParser.isoOf(c); }
    /**
     * Day difference from a to b, positive when b is later. Rounding the millisecond gap to whole
     * days keeps an hour of drift from shifting the result by one.
     */
    static long diffDays(String a, String b) { return Math.round((MmParser.calOfIso(b).getTimeInMillis() - MmParser.calOfIso(a).getTimeInMillis()) / 86400000.0); }
    /**
     * Works on the absolute value and prefixes the sign, so -123456 paisa becomes "-1,234.56" and
     * 500000 becomes "5,000" with the paisa part omitted when zero.
     */
    public static String fmt(long paisa) { String neg = paisa < 0 ? "-" : "";
        long a = Math.abs(paisa); long r = a / 100, p = a % 100;
        String whole = String.format(Locale.US, "%,d", r); return neg + whole + (p != 0 ? "." + pad2((int) p) : ""); }
    /**
     * Adds the Rs prefix used in Urdu audit summaries and alert text.
     */
    public static String fmtFull(long paisa) { return "Rs " + fmt(paisa); }

    /**
     * The constructor does not seed anything; the first call to ensure, either directly or through
     * a public method, does that.
     */
    public MmCore(Store store) { this.store = store; }

    /**
     * Each call rescans the whole table and skips null entries and records with a non-null
     * deletedAt, so soft-deleted records vanish from every report built on live.
     */
    public List<Map<String, Object>> live(String coll) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : store.all(COLL_TABLE.get(coll))) if (r != null && r.get("deletedAt") == null) out.add(r);
        return out;
    }
    /**
     * Linear search over live records, so a soft-deleted record is reported as missing. A null id
     * short-circuits to null, which the callers treat as not_found.
     */
    public Map<String, Object> get(String coll, String id) {
        if (id == null) return null;
        for (Map<String, Object> r : live(coll)) if (id.equals(str(r.get("id")))) return r;
        return null;
    }
    /**
     * Persists the whole record map under the collection's table. MemoryStore copies it on the way
     * in, so later changes to the same map need another save to take effect.
     */
    void save(String coll, Map<String, Object> rec) { store.put(COLL_TABLE.get(coll), rec); }

    // new record with common fields
    Map<String, Object> mkRec(String prefix, Map<String, Object> fields) {
        // Common fields are written first and the caller's fields after, so a caller may override
        // id, createdAt or deletedAt; the seeding code instead overwrites id after this returns.
        Map<String, Object> r = new LinkedHashMap<>();
        String n = nowIso();
        r.put("id", uid(prefix)); r.put("createdAt", n); r.put("updatedAt", n); r.put("deletedAt", null);
        if (fields != null) r.putAll(fields);
        return r;
    }
    /**
     * Only updatedAt changes; createdAt is left as it was.
     */
    static void touch(Map<String, Object> r) { r.put("updatedAt", nowIso()); }

    // ---------------- kv: settings / profile / counters ----------------
    Map<String, Object> kvJson(String key) {
        // A missing or empty value yields an empty map, so a read before ensure sees no fields
        // rather than failing.
        String raw = store.getKv(key); return raw == null || raw.isEmpty() ? new LinkedHashMap<>() : MmJson.parseObj(raw); }
    /**
     * Serializes the whole map and replaces the stored document for the key.
     */
    void kvPut(String key, Map<String, Object> obj) { store.putKv(key, MmJson.stringify(obj)); }

    /**
     * Parsed afresh from the stored JSON on each call, so edits to the returned map are not
     * persisted unless passed back through saveSettings.
     */
    public Map<String, Object> settings() { ensure(); return kvJson("settings"); }
    /**
     * Same detached-copy behaviour as settings; write changes through saveProfile.
     */
    public Map<String, Object> profile() { ensure(); return kvJson("profile"); }
    /**
     * Reads without ensure. In this class only bumpCounter uses it, and its callers have already
     * run ensure.
     */
    Map<String, Object> counters() { return kvJson("counters"); }

    /**
     * Merges the patch key by key over the stored profile, skipping id and createdAt. A null patch
     * rewrites the profile unchanged.
     */
    public void saveProfile(Map<String, Object> patch, String by) {
        ensure(); Map<String, Object> p = kvJson("profile");
        if (patch != null) for (String k : patch.keySet()) if (!"id".equals(k) && !"createdAt".equals(k)) p.put(k, patch.get(k));
        kvPut("profile", p);
    }
    /**
     * Same merge rule as saveProfile. A patch value of null is stored as null, and the next ensure
     * back-fills any of its known keys that read as null.
     */
    public void saveSettings(Map<String, Object> patch, String by) {
        ensure(); Map<String, Object> s = kvJson("settings");
        if (patch != null) for (String k : patch.keySet()) if (!"id".equals(k) && !"createdAt".equals(k)) s.put(k, patch.get(k));
        kvPut("settings", s);
    }

    /**
     * An empty or missing currentRole falls back to muhtamim, which is also the only role that
     * canApprove accepts.
     */
    public String currentRole() { String r = str(settings().get("currentRole")); return r.isEmpty() ? "muhtamim" : r; }
    /**
     * Only these three role strings can write; any other stored role, including a misspelled one,
     * is treated as read-only.
     */
    public boolean canWrite() { String rl = currentRole(); return "muhtamim".equals(rl) || "khazin".equals(rl) || "clerk".equals(rl); }
    public boolean canApprove() { return "muhtamim".equals(currentRole()); }

    // seeds defaults on first run; on later runs fills in missing settings, profile and counter fields
    public void ensure() {
        // The settings key alone decides first run: when it is absent the whole seed set is
        // written, otherwise only the missing pieces below are filled.
        String rawSettings = store.getKv("settings");
        if (rawSettings == null) {
            // Profile text fields start blank and instType starts as both, so neither entity is
            // hidden by default.
            kvPut("profile", draft("mosqueName", "", "madrasaName", "", "city", "", "phone", "", "address", "",
                    "instType", "both", "logoData", ""));
            // Default thresholds are 5,000,000 and 20,000,000 paisa (Rs 50,000 and Rs 200,000),
            // which requiredStages uses to choose zero, one or two approval stages.
            kvPut("settings", draft(
                    "approvalThresholdPaisa", 5000000L, "approvalHighPaisa", 20000000L,
                    "separationOfDuties", true, "currentRole", "muhtamim",
                    "splitDefaultMosquePct", 50L,
                    // zakat statement and declared eligibility stay blank until set
                    "zakatStatement", "", "zakatEligibleDeclared", false));
            // Counters start at zero so the first bumpCounter returns 1. Income numbering is kept
            // per entity, while expense vouchers share one counter.
            kvPut("counters", draft("incomeMOSQUE", 0L, "incomeMADRASA", 0L, "expense", 0L));
            // general, zakat and construction fund per entity, then default categories
            for (String ent : ENTITIES) {
                // The prefix picks the entity's seed category ids for the construction fund's
                // allow-list, for example mx_m_construction and mx_m_repair for the mosque.
                String pre = "MOSQUE".equals(ent) ? "mx_m_" : "mx_d_";
                // seedFund fixes each fund's id as mmf_<entity>_<type>, so the seeded fund ids are
                // the same in every store.
                save("funds", seedFund(ent, "general", draft("name", "\u0639\u0627\u0645 \u0641\u0646\u0688", "fundType", "general", "restricted", false)));
                save("funds", seedFund(ent, "zakat", draft("name", "\u0632\u06a9\u0648\u0670\u06c3 \u0641\u0646\u0688", "fundType", "zakat", "restricted", true, "purposeText", "\u0645\u0633\u062a\u062d\u0642\u06cc\u0646 \u06a9\u06d2 \u0644\u06cc\u06d2")));
                Map<String, Object> con = draft("name", "\u062a\u0639\u0645\u06cc\u0631 \u0641\u0646\u0688", "fundType", "construction", "restricted", true,
                        "purposeText", "\u062a\u0639\u0645\u06cc\u0631 \u0648 \u0645\u0631\u0645\u062a \u06a9\u06d2 \u0644\u06cc\u06d2");
                // Only the construction and repair categories may draw on the restricted
                // construction fund without an override; checkLegRestriction reads this list.
                List<Object> allowed = new ArrayList<>(); allowed.add(pre + "construction"); allowed.add(pre + "repair");
                con.put("allowedCategoryIds", allowed);
                save("funds", seedFund(ent, "construction", con));
            }
            // The fifth seed column becomes zakatEligible, the flag checkLegRestriction reads
            // before allowing spending from a zakat fund.
            for (Object[] c : SEED_CATEGORIES) {
                Map<String, Object> cat = mkRec("mxcat", draft("entity", c[1], "nameUr", c[2], "nameEn", c[3],
                        "zakatEligible", c[4], "isDefault", true));
                // The mkRec uid is replaced by the fixed seed id, so salaryCategoryId and
                // expenseHeadCode, which match on category ids, work against names such as
                // mx_d_salary and mx_d_food.
                cat.put("id", (String) c[0]);
                save("categories", cat);
            }
            // The chart of accounts is seeded last, after funds and categories.
            seedCoa();
            // The first-run branch returns here, so the migration checks below run only on later
            // calls.
            return;
        }
        // forward-migration: older store → patch missing settings/profile/counter fields
        Map<String, Object> s = kvJson("settings"); boolean dirty = false;
        if (s.get("approvalThresholdPaisa") == null) { s.put("approvalThresholdPaisa", 5000000L); dirty = true; }
        if (s.get("approvalHighPaisa") == null) { s.put("approvalHighPaisa", 20000000L); dirty = true; }
        if (s.get("separationOfDuties") == null) { s.put("separationOfDuties", true); dirty = true; }
        if (s.get("zakatStatement") == null) { s.put("zakatStatement", ""); dirty = true; }
        if (s.get("zakatEligibleDeclared") == null) { s.put("zakatEligibleDeclared", false); dirty = true; }
        // currentRole is checked for emptiness rather than null, so a blank role is also reset to
        // muhtamim.
        if (str(s.get("currentRole")).isEmpty()) { s.put("currentRole", "muhtamim"); dirty = true; }
        if (s.get("splitDefaultMosquePct") == null) { s.put("splitDefaultMosquePct", 50L); dirty = true; }
        if (dirty) kvPut("settings", s);
        Map<String, Object> p = kvJson("profile"); boolean pd = false;
        // Profile text fields missing in older stores are back-filled as empty strings.
        for (String k : new String[] { "mosqueName", "madrasaName", "city", "phone", "address", "logoData" })
            if (p.get(k) == null) { p.put(k, ""); pd = true; }
        if (p.get("instType") == null) { p.put("instType", "both"); pd = true; }
        if (pd) kvPut("profile", p);
        Map<String, Object> c = kvJson("counters"); boolean cd = false;
        // Missing counters restart at 0; an existing counter is never lowered here.
        for (String k : new String[] { "incomeMOSQUE", "incomeMADRASA", "expense" })
            if (c.get(k) == null) { c.put(k, 0L); cd = true; }
        if (cd) kvPut("counters", c);
        // The chart of accounts is reseeded only when no live account remains, so a store with
        // even one account keeps its own set.
        if (live("coa").isEmpty()) seedCoa();
    }

    /**
     * Defaults are overlaid by opts, then the uid from mkRec is replaced with the deterministic
     * id, so seeding the same entity and type again yields the same id.
     */
    private Map<String, Object> seedFund(String entity, String fundType, Map<String, Object> opts) {
        Map<String, Object> base = draft("entity", entity, "name", "", "fundType", "general", "restricted", false,
                "purposeText", "", "allowedCategoryIds", null, "active", true);
        if (opts != null) base.putAll(opts);
        Map<String, Object> f = mkRec("mmf", base);
        f.put("id", "mmf_" + entity + "_" + fundType);
        return f;
    }
    /**
     * Each account gets the id coa_<code>; in a store keyed by id, such as MemoryStore, seeding
     * twice overwrites the rows rather than duplicating them.
     */
    private void seedCoa() {
        for (String[] a : SEED_COA) {
            Map<String, Object> acc = mkRec("mxcoa", draft("code", a[0], "nameUr", a[1], "nameEn", a[2],
                    "type", a[3], "active", true));
            acc.put("id", "coa_" + a[0]); save("coa", acc);
        }
    }

    /**
     * Read-modify-write of the whole counters document. A missing key reads as 0, so the first
     * call returns 1; the new value is stored before it is returned, so the number is consumed
     * even if the caller fails later.
     */
    long bumpCounter(String key) {
        Map<String, Object> c = counters(); long n = lng(c.get(key)) + 1; c.put(key, n); kvPut("counters", c); return n;
    }

    // ---------------- lookups ----------------
    public List<Map<String, Object>> funds() { ensure(); return live("funds"); }
    /**
     * ensure runs first so a fresh store already has its seed categories.
     */
    public List<Map<String, Object>> categories() { ensure(); return live("categories"); }
    public List<Map<String, Object>> coa() { ensure(); return live("coa"); }
    /**
     * Unlike funds(), does not call ensure; it finds only live funds.
     */
    public Map<String, Object> fundById(String id) { return get("funds", id); }
    /**
     * Returns the first live fund of the entity with that fundType, in store order, or null when
     * none; addIncome reports a null here as fund_not_found.
     */
    public Map<String, Object> fundByType(String entity, String type) {
        for (Map<String, Object> f : live("funds")) if (entity.equals(str(f.get("entity"))) && type.equals(str(f.get("fundType")))) return f; return null;
    }
    /**
     * Falls back to any live fund of the same entity when no general fund is live, so default
     * postings stay within the entity.
     */
    public Map<String, Object> generalFund(String entity) {
        Map<String, Object> g = fundByType(entity, "general"); if (g != null) return g;
        for (Map<String, Object> f : live("funds")) if (entity.equals(str(f.get("entity")))) return f; return null; // fallback: first fund of the entity
    }
    public Map<String, Object> categoryById(String id) { return get("categories", id); }
    /**
     * Any entity other than MOSQUE maps to the madrasa salary category.
     */
    public static String salaryCategoryId(String entity) { return "MOSQUE".equals(entity) ? "mx_m_salary" : "mx_d_salary"; }
    /**
     * String.valueOf turns a null code into the text "null", which matches no seeded code, so a
     * null code returns null.
     */
    public Map<String, Object> coaByCode(String code) {
        for (Map<String, Object> a : live("coa")) if (String.valueOf(code).equals(str(a.get("code")))) return a; return null;
    }
    /**
     * Prefers the Urdu name, then the English one; jLine calls this once for every journal line,
     * so each call rescans the accounts.
     */
    public String coaName(String code) {
        Map<String, Object> a = coaByCode(code);
        if (a != null) return !str(a.get("nameUr")).isEmpty() ? str(a.get("nameUr")) : str(a.get("nameEn"));
        // not in the store: fall back to the seed table
        for (String[] row : SEED_COA) if (row[0].equals(String.valueOf(code))) return row[1];
        // An unknown code is shown as the code itself.
        return String.valueOf(code);
    }

    // ---------------- audit chain ----------------
    public static String sha256hex(String input) {
        // Hashes the UTF-8 bytes and prints 64 lower-case hex digits. A checked exception from the
        // JDK is rethrown unchecked.
        try { MessageDigest md = MessageDigest.getInstance("SHA-256"); byte[] h = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(); for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff)); return sb.toString(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
    /**
     * Fields are joined with | in a fixed order, a null recordId becomes empty, and the digest is
     * appended only when present. audit and verifyChain must build this string identically for
     * hashes to match.
     */
    static String auditCanonical(String prevHash, Map<String, Object> e, String digest) {
        String s = prevHash + "|" + str(e.get("at")) + "|" + str(e.get("user")) + "|" + str(e.get("action")) + "|"
                + str(e.get("table")) + "|" + (e.get("recordId") == null ? "" : str(e.get("recordId"))) + "|"
                + str(e.get("summary"));
        if (digest != null) s += "|" + digest;
        return s;
    }
    Map<String, Object> audit(String user, String action, String table, String recordId, String summary, Map<String, Object> snapshot) {
        // The chain head is the hash of the last entry in store order that has one, or the genesis
        // marker when none does. Appending after a hashless entry still links to the last hashed
        // one.
        List<Map<String, Object>> existing = store.all(COLL_TABLE.get("audit"));
        String prevHash = "MM-GENESIS";
        for (int i = existing.size() - 1; i >= 0; i--) {
            Object h = existing.get(i).get("hash"); if (h != null && !str(h).isEmpty()) { prevHash = str(h); break; }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", uid("mxaud")); entry.put("at", nowIso());
        // role and id are stored alongside but are not among the fields auditCanonical hashes.
        entry.put("user", user == null ? "" : user); entry.put("role", currentRole());
        entry.put("action", action); entry.put("table", table);
        entry.put("recordId", recordId); entry.put("summary", summary == null ? "" : summary);
        boolean financial = false;
        // Financial actions with a snapshot also carry the first 16 hex digits of the SHA-256 of
        // the record's JSON, tying the entry to the record's content at that moment.
        for (String a : FINANCIAL_AUDIT_ACTIONS) if (a.equals(action)) { financial = true; break; }
        String digest = null;
        if (snapshot != null && financial) {
            digest = sha256hex(MmJson.stringify(snapshot)).substring(0, 16);
            entry.put("snapshotDigest", digest);
        }
        // prevHash is stored before hashing, and the hash input names prevHash and digest
        // explicitly, so verifyChain can recompute the hash from the stored entry alone.
        entry.put("prevHash", prevHash);
        entry.put("hash", sha256hex(auditCanonical(prevHash, entry, digest)));
        store.put(COLL_TABLE.get("audit"), entry);
        return entry;
    }
    Map<String, Object> auditRec(String user, String action, String table, Map<String, Object> rec, String summary) {
        // Passes the record as both the id source and the snapshot. A null record gives a null
        // recordId and no digest.
        return audit(user, action, table, rec == null ? null : str(rec.get("id")), summary, rec);
    }

    /** Chain verifier: {ok, checked} when intact, otherwise {ok, brokenAtIndex, reason}. */
    public Map<String, Object> verifyChain() {
        List<Map<String, Object>> list = store.all(COLL_TABLE.get("audit"));
        // Walks the raw table in store order, keeping the previous hash. The first hashed entry
        // must link to the genesis marker and each later one to its predecessor.
        String prev = "MM-GENESIS"; boolean chainHasEntry = false; int checked = 0;
        for (int idx = 0; idx < list.size(); idx++) {
            Map<String, Object> e = list.get(idx);
            // Before the chain starts, entries without a hash are skipped and not counted. After
            // it starts, such an entry breaks the chain.
            if (e == null || e.get("hash") == null || str(e.get("hash")).isEmpty()) {
                if (chainHasEntry) return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "missing_hash");
                continue; // entries without a hash before the chain starts are skipped
            }
            if (!chainHasEntry) {
                if (!"MM-GENESIS".equals(str(e.get("prevHash")))) return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "bad_genesis_link");
                chainHasEntry = true;
            } else if (!prev.equals(str(e.get("prevHash")))) {
                return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "prev_hash_mismatch");
            }
            Object dig = e.get("snapshotDigest");
            // Recomputes from the stored fields, so an edit to at, user, action, table, recordId,
            // summary, prevHash or snapshotDigest shows up as hash_mismatch.
            String expect = sha256hex(auditCanonical(str(e.get("prevHash")), e, dig == null ? null : str(dig)));
            if (!expect.equals(str(e.get("hash")))) return draft("ok", false, "brokenAtIndex", (long) idx, "reason", "hash_mismatch");
            // checked counts only hashed entries, so skipped leading entries are not included.
            prev = str(e.get("hash")); checked++;
        }
        return draft("ok", true, "checked", (long) checked);
    }

    public void noteAudit(String action, String summary, String user) {
        // A null or empty action is logged as note with table settings and no record or snapshot,
        // so it never carries a digest.
        ensure(); audit(user == null ? "" : user, action == null || action.isEmpty() ? "note" : action, "settings", null, summary == null ? "" : summary, null);
    }

    // ---------------- hijri (tabular algorithm) ----------------
    static long gregToJdn(int y, int m, int d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC")); c.set(y, m - 1, d, 0, 0, 0); c.set(Calendar.MILLISECOND, 0);
        // Counts whole UTC days since 1970-01-01; floorDiv keeps dates before 1970 on the right
        // day.
        long days = Math.floorDiv(c.getTimeInMillis(), 86400000L);
        // Adding 2440588, the Julian Day Number of 1970-01-01, turns the day count into a JDN.
        return days + 2440588L;
    }
    static long islamicToJdn(long y, long m, long d) {
        // Tabular calendar: months alternate 30 and 29 days through ceil(29.5*(m-1)), and years
        // have 354 days plus floor((3+11y)/30) leap days. For year 1, month 1, day 1 this gives 1
        // + 0 + 0 + 0 + 1948438 = 1948439.
        return d + (long) Math.ceil(29.5 * (m - 1)) + (y - 1) * 354L + Math.floorDiv(3L + y * 11L, 30L) + 1948438L;
    }
    /** returns [year, month(1-12), day] */
    public static int[] hijriParts(String iso) {
        // Short or null input falls back to today. The date is read by fixed positions, so it must
        // be zero-padded yyyy-MM-dd.
        if (iso == null || iso.length() < 10) iso = todayISO();
        long jdn = gregToJdn(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)), Integer.parseInt(iso.substring(8, 10)));
        // Year estimate from the day offset; for jdn 1948439 it is floor(10646/10631) = 1.
        long y = Math.floorDiv(30L * (jdn - 1948439L) + 10646L, 10631L);
        // Month from the days since 1 Muharram of that year, capped at 12. For jdn 1948439 this is
        // ceil(-29/29.5) + 1 = 1, and the day line then gives 1948439 - 1948439 + 1 = 1.
        long m = Math.min(12, (long) Math.ceil((jdn - 29L - islamicToJdn(y, 1, 1)) / 29.5) + 1);
        long d = jdn - islamicToJdn(y, m, 1) + 1;
        return new int[] { (int) y, (int) m, (int) d };
    }
    /**
     * Formats the day, the Urdu month name and the Hijri year, followed by a trailing Urdu letter.
     */
    public static String hijriLabel(String iso) { int[] p = hijriParts(iso); return p[2] + " " + HIJRI_MONTHS_UR[p[1] - 1] + " " + p[0] + "\u06be"; }

    // ---------------- expense legs (shared split support) ----------------
    /** two legs (MOSQUE, MADRASA) for a SHARED expense with a split map, otherwise one leg for the expense itself */
    public List<Leg> expenseLegs(Map<String, Object> e) {
        List<Leg> legs = new ArrayList<>();
        // A null expense yields no legs, so callers simply add nothing.
        if (e == null) return legs;
        // Split legs take their entity, fund and amount from the split map, not from the record's
        // amountPaisa or fundId.
        if ("SHARED".equals(str(e.get("entity"))) && e.get("split") instanceof Map) {
            Map<String, Object> sp = mapOf(e.get("split"));
            Leg a = new Leg(); a.entity = "MOSQUE"; a.fundId = strOrNull(sp.get("mosqueFundId")); a.amountPaisa = lng(sp.get("mosquePaisa")); legs.add(a);
            Leg b = new Leg(); b.entity = "MADRASA"; b.fundId = strOrNull(sp.get("madrasaFundId")); b.amountPaisa = lng(sp.get("madrasaPaisa")); legs.add(b);
        } else {
            // Single leg: the expense's own entity, fund and amount; fundId may be null, and then
            // no fund balance is reduced.
            Leg a = new Leg(); a.entity = str(e.get("entity")); a.fundId = strOrNull(e.get("fundId")); a.amountPaisa = lng(e.get("amountPaisa")); legs.add(a);
        }
        return legs;
    }

    /**
     * Outcome of a write: ok with the saved record, or an error code, sometimes with record
     * holding the offending field. extra carries a linked record (the expense for paySalary, the
     * income for recordFee) and records holds the rows of setAttendance.
     */
    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public List<Map<String, Object>> records;
        public Map<String, Object> extra;
        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    /**
     * Recomputed by scanning all live income and expenses. Pending and reversed records do not
     * count, so an expense awaiting approval has not yet reduced the fund. A null fundId matches
     * nothing and returns 0.
     */
    public long fundBalance(String fundId) {
        ensure();
        long bal = 0;
        for (Map<String, Object> i : live("income")) {
            if ("posted".equals(str(i.get("status")))
                    && fundId != null && fundId.equals(str(i.get("fundId")))) bal += lng(i.get("amountPaisa"));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            // Each leg is checked on its own, so a shared expense lowers only the funds named in
            // its split, each by its own leg amount.
            for (Leg l : expenseLegs(e)) {
                if (fundId != null && fundId.equals(l.fundId)) bal -= l.amountPaisa;
            }
        }
        return bal;
    }

    /** Sum of balances of funds belonging to an entity. */
    public long entityFundBalance(String entity) {
        // Sums fundBalance over the entity's funds, which rescans income and expenses once per
        // fund.
        ensure();
        long t = 0;
        for (Map<String, Object> f : live("funds")) {
            if (entity != null && entity.equals(str(f.get("entity")))) t += fundBalance(str(f.get("id")));
        }
        return t;
    }

    // ── Reports ───────────────────────────────────────────────────────────────────────
    static boolean inRange(String d, String from, String to) {
        // Compares ISO strings lexically. A null bound is open and both ends are inclusive, so
        // from and to equal to one day select that day.
        if (from != null && d.compareTo(from) < 0) return false;
        if (to != null && d.compareTo(to) > 0) return false;
        return true;
    }

    public Map<String, Map<String, Long>> entityTotals(String fromISO, String toISO) {
        // Both entities are preseeded with zeros, so callers can read MOSQUE and MADRASA without
        // null checks.
        ensure();
        Map<String, Map<String, Long>> out = new LinkedHashMap<>();
        for (String e : ENTITIES) {
            Map<String, Long> m = new LinkedHashMap<>();
            m.put("incomePaisa", 0L);
            m.put("expensePaisa", 0L);
            out.put(e, m);
        }
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status")))) continue;
            if (!inRange(str(i.get("dateISO")), fromISO, toISO)) continue;
            // Income whose entity is neither of the two has no bucket and is skipped.
            Map<String, Long> m = out.get(str(i.get("entity")));
            if (m != null) m.put("incomePaisa", m.get("incomePaisa") + lng(i.get("amountPaisa")));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            if (!inRange(str(e.get("dateISO")), fromISO, toISO)) continue;
            // Expenses go through legs, so a shared expense adds its mosque and madrasa parts to
            // each entity.
            for (Leg l : expenseLegs(e)) {
                Map<String, Long> m = out.get(l.entity);
                if (m != null) m.put("expensePaisa", m.get("expensePaisa") + l.amountPaisa);
            }
        }
        return out;
    }

    /** Posted in-modes minus expense-legs paid from those modes, up to an as-of date. */
    long balanceByModes(String[] modes, String asOfISO) {
        // Posted records with no mode count as cash. Records on or before asOfISO are included; a
        // null asOf includes every date.
        ensure();
        long bal = 0;
        for (Map<String, Object> i : live("income")) {
            String m = i.get("mode") == null ? "cash" : str(i.get("mode"));
            if (!"posted".equals(str(i.get("status")))) continue;
            if (!contains(modes, m)) continue;
            if (asOfISO != null && str(i.get("dateISO")).compareTo(asOfISO) > 0) continue;
            bal += lng(i.get("amountPaisa"));
        }
        for (Map<String, Object> e : live("expenses")) {
            String m = e.get("mode") == null ? "cash" : str(e.get("mode"));
            if (!"posted".equals(str(e.get("status")))) continue;
            if (!contains(modes, m)) continue;
            if (asOfISO != null && str(e.get("dateISO")).compareTo(asOfISO) > 0) continue;
            // All legs are subtracted, so a shared expense reduces the balance by the sum of its
            // split parts.
            for (Leg l : expenseLegs(e)) bal -= l.amountPaisa;
        }
        return bal;
    }

    static boolean contains(String[] set, String v) {
        // Plain linear scan; a null value never matches.
        for (String s : set) { if (s.equals(v)) return true; }
        return false;
    }

    public long cashBalance(String asOfISO) {
        // The as-of date is inclusive, so postings made on that day count.
        return balanceByModes(new String[] { "cash" }, asOfISO);
    }

    public long bankBalance(String asOfISO) {
        // Bank and wallet are pooled into one balance, which bankRec compares with the statement.
        return balanceByModes(new String[] { "bank", "wallet" }, asOfISO);
    }

    /** Cash count: compare counted amount to system cash balance and audit the difference. */
    public Result cashCount(Map<String, Object> form, String actorUid) {
        ensure();
        Map<String, Object> v = form == null ? new LinkedHashMap<String, Object>() : form;
        // Without a date the count is for today; the system balance is taken as of the counted
        // day, including that day's postings.
        String day = v.get("dateISO") == null ? todayISO() : str(v.get("dateISO"));
        long counted = lng(v.get("countedPaisa"));
        long system = cashBalance(day);
        // diffPaisa is counted minus system, so a shortage is negative: counted 95,000 against
        // system 100,000 gives -5,000.
        Map<String, Object> rec = mkRec("mxcc", draft(
                "dateISO", day, "countedPaisa", counted, "systemPaisa", system,
                "diffPaisa", counted - system,
                "by", actorUid == null ? "" : actorUid, "note", str(v.get("note"))));
        // The count is saved before auditing so the audit entry can digest the stored record as a
        // financial snapshot.
        save("cashCounts", rec);
        audit(actorUid, "cash_count", "cashCounts", str(rec.get("id")),
                "\u06a9\u06cc\u0634 \u06af\u0646\u062a\u06cc " + day + ": \u06af\u0646\u062a\u06cc " + fmtFull(counted)
                        + "\u060c \u0646\u0638\u0627\u0645 " + fmtFull(system)
                        + "\u060c \u0641\u0631\u0642 " + fmtFull(counted - system), rec);
        return Result.ok(rec);
    }

    // ── Inventory ─────────────────────────────────────────────────────────────────────
    public double inventoryBalance(String itemId) {
        ensure();
        double bal = 0;
        for (Map<String, Object> m : live("inventoryMoves")) {
            if (!str(m.get("itemId")).equals(itemId)) continue;
            // Any move whose type is not exactly in subtracts, so reversal and manual out moves
            // both lower stock. The balance may be fractional.
            bal += "in".equals(str(m.get("type"))) ? dbl(m.get("qty")) : -dbl(m.get("qty"));
        }
        return bal;
    }

    // ── Income flow ───────────────────────────────────────────────────────────────────
    public Result addIncome(Map<String, Object> form, String actorUid) {
        ensure();
        Map<String, Object> v = form == null ? new LinkedHashMap<String, Object>() : form;
        String entity = strOrNull(v.get("entity"));
        // Validation order is entity, fund existence and entity, campaign entity, then amount;
        // nothing is written until all checks pass.
        if (entity == null || (!"MOSQUE".equals(entity) && !"MADRASA".equals(entity))) {
            return Result.err("entity_required");
        }
        // default fund: zakat fund for zakat income, otherwise the entity's general fund
        String fundId = strOrNull(v.get("fundId"));
        // Only an omitted fundId triggers the default: a zakat source picks the entity's zakat
        // fund, anything else its general fund.
        if (fundId == null) {
            Map<String, Object> def = "zakat".equals(str(v.get("source")))
                    ? fundByType(entity, "zakat") : generalFund(entity);
            fundId = def == null ? null : str(def.get("id"));
        }
        Map<String, Object> fund = fundId == null ? null : get("funds", fundId);
        if (fund == null) { Result wn = Result.err("fund_not_found"); wn.record = draft("fundId", fundId); return wn; }
        // A fund of the other entity is refused, so income cannot cross between the mosque and
        // madrasa books.
        if (!entity.equals(str(fund.get("entity")))) { Result wn = Result.err("cross_entity"); wn.record = draft("fundId", fundId); return wn; }
        if (v.get("campaignId") != null) {
            Map<String, Object> camp = get("campaigns", str(v.get("campaignId")));
            // An unknown campaign id is accepted; only a campaign that exists under the other
            // entity is refused.
            if (camp != null && !entity.equals(str(camp.get("entity")))) {
                Result wn = Result.err("cross_entity");
                wn.record = draft("campaignId", v.get("campaignId"));
                return wn;
            }
        }
        String mode = v.get("mode") == null ? "cash" : str(v.get("mode"));
        boolean inKind = "inkind".equals(mode);
        List<Object> items = inKind ? listOf(v.get("items")) : new ArrayList<Object>();
        long amount;
        // In-kind value is not entered directly but summed from estValuePaisa over items; two
        // items valued 30,000 and 20,000 give 50,000.
        if (inKind) {
            // in-kind value is the sum of the items' estimated values
            amount = 0;
            for (Object o : items) amount += lng(mapOf(o).get("estValuePaisa"));
        } else {
            amount = lng(v.get("amountPaisa"));
        }
        // Cash, bank and wallet income must be positive. In-kind income may total zero but must
        // list at least one item.
        if (amount <= 0 && !inKind) return Result.err("invalid_amount");
        if (inKind && items.isEmpty()) return Result.err("items_required");
        // The per-entity counter is bumped only after validation, so refused forms do not consume
        // numbers; counter 12 on the mosque gives M-0012.
        String receiptNo = ("MOSQUE".equals(entity) ? "M-" : "D-") + pad4(bumpCounter("income" + entity));
        // Anonymous donations keep no name or phone, and the reports show them under one shared
        // label.
        boolean anon = truthy(v.get("donorAnonymous"));
        Map<String, Object> rec = mkRec("mxinc", draft(
                "entity", entity, "fundId", fundId,
                "source", v.get("source") == null ? "other" : str(v.get("source")),
                "mode", mode, "amountPaisa", amount, "items", new ArrayList<Object>(),
                "donorName", anon ? "" : str(v.get("donorName")), "anonymous", anon,
                "legacy", truthy(v.get("legacy")),
                "donorPhone", anon ? "" : str(v.get("donorPhone")),
                "purposeText", str(v.get("purposeText")), "campaignId", v.get("campaignId"),
                "receiptNo", receiptNo,
                "receivedBy", v.get("receivedBy") == null ? (actorUid == null ? "" : actorUid) : str(v.get("receivedBy")),
                "dateISO", v.get("dateISO") == null ? todayISO() : str(v.get("dateISO")),
                "photo", v.get("photo"), "status", "posted",
                "reversalReason", "", "reversedBy", "", "reversedAt", null, "approvedBy", "",
                "createdBy", actorUid == null ? "" : actorUid));
        // Saved once with an empty items list, then saved again below with the normalized items
        // once they are linked to inventory.
        save("income", rec);
        if (inKind) {
            List<Object> stored = new ArrayList<>();
            for (Object o : items) {
                Map<String, Object> it = mapOf(o);
                // reuse an inventory item of the same name and entity, or create one
                Map<String, Object> inv = null;
                // Matching is by exact name within the same entity, so spelling variants create
                // separate inventory items.
                for (Map<String, Object> cand : live("inventory")) {
                    if (str(cand.get("name")).equals(str(it.get("name"))) && entity.equals(str(cand.get("entity")))) {
                        inv = cand;
                        break;
                    }
                }
                if (inv == null) {
                    inv = mkRec("mxinv", draft("name", str(it.get("name")), "unit", str(it.get("unit")),
                            "minLevel", 0L, "entity", entity));
                    save("inventory", inv);
                }
                // Each item books an in move referencing this income, which reverseRecord later
                // finds by refType and refId to counter it.
                save("inventoryMoves", mkRec("mxmove", draft(
                        "itemId", str(inv.get("id")), "type", "in", "qty", dbl(it.get("qty")),
                        "refType", "income", "refId", str(rec.get("id")), "dateISO", str(rec.get("dateISO")),
                        "note", str(it.get("name")), "createdBy", actorUid == null ? "" : actorUid,
                        "reversalOf", null)));
                // The stored item keeps its own unit when given, otherwise the inventory item's,
                // and useFor defaults to use.
                stored.add(draft("name", str(it.get("name")), "qty", dbl(it.get("qty")),
                        "unit", str(it.get("unit") == null ? inv.get("unit") : it.get("unit")),
                        "estValuePaisa", lng(it.get("estValuePaisa")), "condition", str(it.get("condition")),
                        "useFor", it.get("useFor") == null ? "use" : str(it.get("useFor")),
                        "inventoryItemId", str(inv.get("id"))));
            }
            rec.put("items", stored);
            save("income", rec);
        }
        // Audited after all saves, with the final record, including items, as the snapshot.
        audit(actorUid, "income_add", "income", str(rec.get("id")),
                "\u0622\u0645\u062f\u0646\u06cc " + receiptNo + " (" + entity + ") " + fmtFull(amount) + " \u2014 "
                        + sourceName(str(rec.get("source"))), rec);
        return Result.ok(rec);
    }

    // ── Restricted fund enforcement ───────────────────────────────────────────────────
    /** Returns null when allowed; an error {@link Result} otherwise. An accepted override is stored in holder[0]. */
    Result checkLegRestriction(Map<String, Object> fund, String categoryId, Map<String, Object> form,
                               String actorUid, Map<String, Object>[] holder) {
        // Unrestricted funds and a null fund pass at once. holder is a one-element array so an
        // accepted override can be handed back to addExpense alongside the null return.
        if (fund == null || !truthy(fund.get("restricted"))) return null;
        // Zakat funds accept only categories flagged zakatEligible; a missing or unknown category
        // counts as ineligible.
        if ("zakat".equals(str(fund.get("fundType")))) {
            boolean eligible = false;
            if (categoryId != null) {
                Map<String, Object> cat = categoryById(categoryId);
                eligible = cat != null && truthy(cat.get("zakatEligible"));
            }
            if (eligible) return null;
            // ineligible: allow only with a written override by an approver
            Map<String, Object> ov = form.get("zakatOverride") instanceof Map ? mapOf(form.get("zakatOverride")) : null;
            // An override needs a non-empty reason and an approving current role; it is stamped
            // with the actor and time.
            if (ov != null && !str(ov.get("reason")).isEmpty() && canApprove()) {
                holder[0].put("zakatOverride", draft("by", actorUid != null ? actorUid : "",
                        "reason", str(ov.get("reason")), "at", nowIso()));
                return null;
            }
            Result r = Result.err("zakat_blocked");
            r.record = draft("fundId", str(fund.get("id")), "categoryId", categoryId);
            return r;
        }
        // restricted non-zakat: category allow-list + written override (audited)
        Object allowed = fund.get("allowedCategoryIds");
        // Other restricted funds pass when the category is on the fund's allow-list. A fund
        // without a list allows nothing without an override.
        if (allowed instanceof List && categoryId != null && listOf(allowed).contains(categoryId)) return null;
        Map<String, Object> ov = form.get("fundOverride") instanceof Map ? mapOf(form.get("fundOverride")) : null;
        if (ov != null && !str(ov.get("reason")).isEmpty() && canApprove()) {
            holder[0].put("fundOverride", draft("by", actorUid != null ? actorUid : "",
                    "reason", str(ov.get("reason")), "at", nowIso()));
            return null;
        }
        // The error carries the fund and category so the caller can show which pair was refused.
        Result r = Result.err("fund_restricted");
        r.record = draft("fundId", str(fund.get("id")), "categoryId", categoryId);
        return r;
    }

    // ── Expense flow ──────────────────────────────────────────────────────────────────
    /** Approval stages required for an amount, from the configured thresholds. */
    public int requiredStages(long amountPaisa) {
        Map<String, Object> s = settings();
        // A missing lower threshold reads as 0, so any positive amount needs at least one stage.
        long t1 = s.get("approvalThresholdPaisa") == null ? 0 : lng(s.get("approvalThresholdPaisa"));
        long t2 = s.get("approvalHighPaisa") == null ? 20000000L : lng(s.get("approvalHighPaisa"));
        // With the defaults, 5,000,000 paisa or less needs no approval, up to 20,000,000 needs one
        // stage and above that two; 6,000,000 needs one.
        if (amountPaisa <= t1) return 0;
        if (amountPaisa <= t2) return 1;
        return 2;
    }

    public Result addExpense(Map<String, Object> form, String actorUid) {
        ensure();
        Map<String, Object> v = form == null ? new LinkedHashMap<String, Object>() : form;
        String entity = strOrNull(v.get("entity"));
        // SHARED is refused here as cross_entity rather than entity_required; this method books
        // only single-entity expenses.
        if ("SHARED".equals(entity)) {
            Result wn = Result.err("cross_entity");
            wn.record = draft("entity", entity);
            return wn;
        }
        if (entity == null || (!"MOSQUE".equals(entity) && !"MADRASA".equals(entity))) {
            return Result.err("entity_required");
        }
        long amount = lng(v.get("amountPaisa"));
        // Zero, negative or unparsable amounts are refused before any lookup.
        if (amount <= 0) return Result.err("invalid_amount");
        // Holder for overrides accepted by checkLegRestriction; both start null and are copied
        // onto the expense.
        final Map[] holder = new Map[] {
                draft("zakatOverride", (Object) null, "fundOverride", (Object) null)
        };
        // Category entity guard
        String catId = strOrNull(v.get("categoryId"));
        // An unknown category id passes this guard; only a category of the other entity is
        // refused.
        if (catId != null) {
            Map<String, Object> cat = categoryById(catId);
            if (cat != null && !entity.equals(str(cat.get("entity")))) {
                Result wn = Result.err("cross_entity");
                wn.record = draft("categoryId", catId);
                return wn;
            }
        }
        // default fund = general fund of own entity
        String fundId = strOrNull(v.get("fundId")) != null ? strOrNull(v.get("fundId"))
                : (generalFund(entity) == null ? null : str(generalFund(entity).get("id")));
        // An explicit fundId is used as given; otherwise the entity's general fund, or its
        // fallback, is chosen.
        Map<String, Object> fund = fundId == null ? null : get("funds", fundId);
        if (fund == null) { Result wn = Result.err("fund_not_found"); wn.record = draft("fundId", fundId); return wn; }
        if (!entity.equals(str(fund.get("entity")))) { Result wn = Result.err("cross_entity"); wn.record = draft("fundId", fundId); return wn; }
        // The restriction check runs before the voucher counter is bumped, so blocked expenses do
        // not consume a voucher number.
        Result blocked = checkLegRestriction(fund, strOrNull(v.get("categoryId")), v, actorUid, holder);
        if (blocked != null) return blocked;
        int stages = requiredStages(amount);
        // Below the approval threshold the expense is posted at once; otherwise it stays pending
        // and affects no balance until approveRecord posts it.
        String status = stages == 0 ? "posted" : "pending";
        // Voucher numbers share one counter across both entities, giving numbers such as V-0042.
        String voucherNo = "V-" + pad4(bumpCounter("expense"));
        Map<String, Object> e = mkRec("mxexp", draft(
                "entity", entity, "categoryId", v.get("categoryId"),
                "amountPaisa", amount, "payee", str(v.get("payee")),
                "fundId", fundId, "split", null,
                "mode", v.get("mode") == null ? "cash" : str(v.get("mode")),
                "voucherNo", voucherNo, "approvals", new ArrayList<Map<String, Object>>(),
                "legacy", truthy(v.get("legacy")),
                "dateISO", v.get("dateISO") == null ? todayISO() : str(v.get("dateISO")),
                "note", str(v.get("note")), "billPhoto", v.get("billPhoto"),
                "status", status, "approvedBy", "",
                "zakatOverride", holder[0].get("zakatOverride"), "fundOverride", holder[0].get("fundOverride"),
                "reversalReason", "", "reversedBy", "", "reversedAt", null,
                "createdBy", actorUid == null ? "" : actorUid));
        save("expenses", e);
        // Override audits come before the expense_add entry, so the chain shows the override
        // reason first.
        if (holder[0].get("zakatOverride") != null) {
            audit(actorUid, "zakat_override", "expenses", str(e.get("id")),
                    "\u0632\u06a9\u0648\u0670\u06c3 \u0641\u0646\u0688 \u0627\u0648\u0648\u0631 \u0631\u0627\u0626\u06cc\u0688: "
                            + str(mapOf(holder[0].get("zakatOverride")).get("reason")), e);
        }
        if (holder[0].get("fundOverride") != null) {
            audit(actorUid, "fund_override", "expenses", str(e.get("id")),
                    "\u0645\u062d\u062f\u0648\u062f \u0641\u0646\u0688 \u0627\u0648\u0648\u0631 \u0631\u0627\u0626\u06cc\u0688: "
                            + str(mapOf(holder[0].get("fundOverride")).get("reason")), e);
        }
        audit(actorUid, "expense_add", "expenses", str(e.get("id")),
                "\u062e\u0631\u0686 (" + entity + ") " + fmtFull(amount)
                        + ("pending".equals(status)
                        ? " \u2014 approval_pending (\u0645\u0646\u0638\u0648\u0631\u06cc \u0628\u0627\u0642\u06cc)" : ""), e);
        return Result.ok(e);
    }

    // ── Approvals ─────────────────────────────────────────────────────────────────────
    /** kind is "expense" or "payroll". */
    public Result approveRecord(String kind, String recId, String approverUid) {
        ensure();
        // Only an approving role may act at all, and the kind decides the table.
        if (!canApprove()) return Result.err("forbidden");
        String table = "expense".equals(kind) ? "expenses" : ("payroll".equals(kind) ? "payroll" : null);
        if (table == null) return Result.err("invalid_kind");
        Map<String, Object> rec = get(table, recId);
        if (rec == null) return Result.err("not_found");
        if ("expense".equals(kind)) {
            if (!"pending".equals(str(rec.get("status")))) return Result.err("not_pending");
            // With separationOfDuties on, the creator cannot approve their own expense; a record
            // with no createdBy skips this check.
            if (truthy(settings().get("separationOfDuties")) && approverUid != null
                    && str(rec.get("createdBy")).length() > 0 && approverUid.equals(str(rec.get("createdBy")))) {
                return Result.err("separation_of_duties");
            }
            List<Object> approvals = listOf(rec.get("approvals"));
            // Each approver may sign only once, so a two-stage expense needs two different
            // approvers.
            for (Object a : approvals) {
                if (approverUid != null && approverUid.equals(str(mapOf(a).get("by")))) {
                    return Result.err("duplicate_approval");
                }
            }
            // The stage number is the count after appending; the same list object read from the
            // record is put back explicitly.
            approvals.add(draft("by", approverUid == null ? "" : approverUid, "role", currentRole(),
                    "at", nowIso(), "stage", (long) (approvals.size() + 1)));
            rec.put("approvals", approvals);
            // Stages are recomputed from current settings, so changed thresholds also apply to
            // expenses already pending. With two stages, the first approval leaves the expense
            // pending and the second posts it.
            int stages = requiredStages(lng(rec.get("amountPaisa")));
            if (approvals.size() >= stages) {
                rec.put("status", "posted");
                rec.put("approvedBy", approverUid == null ? "" : approverUid);
            }
            touch(rec);
            save(table, rec);
            audit(approverUid, "approve_stage", table, str(rec.get("id")),
                    "\u0645\u0646\u0638\u0648\u0631\u06cc \u0645\u0631\u062d\u0644\u06c1 " + approvals.size() + "/" + stages
                            + ": expense " + fmtFull(lng(rec.get("amountPaisa"))), rec);
            return Result.ok(rec);
        }
        // payroll
        if (!"pending".equals(str(rec.get("status")))) return Result.err("not_pending");
        // Payroll approval is single-step. The creator for the separation check comes from the
        // payroll row, or from its linked expense when the row has none.
        Map<String, Object> fExp = rec.get("expenseId") == null ? null : get("expenses", str(rec.get("expenseId")));
        String creator = !str(rec.get("createdBy")).isEmpty() ? str(rec.get("createdBy"))
                : (fExp == null ? "" : str(fExp.get("createdBy")));
        if (truthy(settings().get("separationOfDuties")) && approverUid != null
                && creator.length() > 0 && approverUid.equals(creator)) {
            return Result.err("separation_of_duties");
        }
        rec.put("status", "posted");
        rec.put("approvedBy", approverUid == null ? "" : approverUid);
        touch(rec);
        save(table, rec);
        // Posting payroll also posts its linked expense when that is still pending, which is what
        // moves the salary into fund balances.
        if (fExp != null && "pending".equals(str(fExp.get("status")))) {
            fExp.put("status", "posted");
            fExp.put("approvedBy", approverUid == null ? "" : approverUid);
            touch(fExp);
            save("expenses", fExp);
        }
        // This audit action is approve rather than approve_stage and passes no snapshot, so it
        // carries no digest.
        audit(approverUid, "approve", table, str(rec.get("id")),
                "\u0645\u0646\u0638\u0648\u0631\u06cc: " + kind + " "
                        + fmtFull(lng(rec.get("amountPaisa") != null ? rec.get("amountPaisa") : rec.get("netPaisa"))),
                null);
        return Result.ok(rec);
    }

    /** Shared helper: mark a row reversed in-memory (caller saves). */
    static void markReversed(Map<String, Object> e, String reason, String actorUid) {
        // Sets status, reason, actor and time but does not save. Reversed records stay in the
        // store and drop out of balances, which read only posted records.
        e.put("status", "reversed");
        e.put("reversalReason", reason);
        e.put("reversedBy", actorUid == null ? "" : actorUid);
        e.put("reversedAt", nowIso());
        touch(e);
    }

    public Result reverseRecord(final String kind, final String id, final String reason, final String by) {
        ensure();
        // A blank reason is refused before any lookup, and the stored reason is trimmed.
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        final String coll = KIND_COLL.get(kind);
        if (coll == null) return Result.err("invalid_kind");
        final Map<String, Object> r = get(coll, id);
        if (r == null) return Result.err("not_found");
        // Reversal is one-way and cannot be repeated; a reversed record returns already_reversed.
        if ("reversed".equals(str(r.get("status")))) return Result.err("already_reversed");
        markReversed(r, reason.trim(), by);
        save(coll, r);
        String note = "منسوخی (" + kind + "): " + reason.trim();
        // In-kind income also returns the goods: each in move it booked gets a matching out move
        // dated today, written without the stock check of addInventoryMove, so stock can go below
        // zero here.
        if ("income".equals(kind) && "inkind".equals(str(r.get("mode")))) {
            // counter every "in" move this in-kind income booked with an "out" move
            for (Map<String, Object> mv : live("inventoryMoves")) {
                if ("income".equals(str(mv.get("refType"))) && str(r.get("id")).equals(str(mv.get("refId")))
                        && "in".equals(str(mv.get("type")))) {
                    save("inventoryMoves", mkRec("mxmove", draft("itemId", str(mv.get("itemId")), "type", "out",
                            "qty", dbl(mv.get("qty")), "refType", "reversal", "refId", str(r.get("id")),
                            "dateISO", todayISO(),
                            "note", "منسوخی تلافی / reversal of income " + str(r.get("receiptNo")),
                            "createdBy", by == null ? "" : by, "reversalOf", str(mv.get("id")))));
                }
            }
            note += " — سامان کی تلافی حرکتیں درج (اسٹاک منفی صرف منسوخی سے ہو سکتا ہے)";
        }
        // Reversing a payroll row cascades to its linked expense unless it is already reversed, so
        // the salary leaves fund balances too.
        if ("payroll".equals(kind) && r.containsKey("expenseId") && r.get("expenseId") != null) {
            final Map<String, Object> ex = get("expenses", str(r.get("expenseId")));
            if (ex != null && !"reversed".equals(str(ex.get("status")))) {
                markReversed(ex, reason.trim(), by); save("expenses", ex);
                note += " — منسلک خرچ بھی منسوخ";
            }
        }
        // Reversing a fee payment cascades to the income that recorded it, so the fee leaves
        // income totals.
        if ("feePayment".equals(kind) && r.containsKey("incomeId") && r.get("incomeId") != null) {
            final Map<String, Object> in = get("income", str(r.get("incomeId")));
            if (in != null && !"reversed".equals(str(in.get("status")))) {
                markReversed(in, reason.trim(), by); save("income", in);
                note += " — منسلک آمدنی بھی منسوخ";
            }
        }
        // One audit entry covers the reversal and any cascade, with the reversed primary record as
        // its snapshot.
        audit(by, "reverse", coll, str(r.get("id")), note, r);
        return Result.ok(r);
    }

    // ----- Setup entities -----

    static boolean isEntity(String e) { return "MOSQUE".equals(e) || "MADRASA".equals(e); }

    /**
     * Funds added here get a generated id. allowedCategoryIds is stored as given and must be a
     * list for checkLegRestriction to use it; active defaults to true.
     */
    public Result addFund(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        final Map<String, Object> r = mkRec("mmf", draft(
                "entity", str(f.get("entity")), "name", str(f.get("name")),
                "fundType", f.get("fundType") == null ? "general" : str(f.get("fundType")),
                "restricted", truthy(f.get("restricted")), "purposeText", str(f.get("purposeText")),
                "allowedCategoryIds", f.get("allowedCategoryIds"),
                "active", f.get("active") == null ? true : truthy(f.get("active"))));
        save("funds", r);
        audit(by, "fund_add", "funds", str(r.get("id")), "نیا فنڈ: " + str(r.get("name")) + " (" + str(r.get("entity")) + ")", null);
        return Result.ok(r);
    }

    /**
     * Either name is enough; the missing one is copied from the other. New categories get a
     * generated id, and expenseHeadCode maps substrings of that id, not of the name.
     */
    public Result addCategory(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        if (str(f.get("nameUr")).isEmpty() && str(f.get("nameEn")).isEmpty()) return Result.err("name_required");
        final Map<String, Object> r = mkRec("mxcat", draft(
                "entity", str(f.get("entity")),
                "nameUr", str(str(f.get("nameUr")).isEmpty() ? f.get("nameEn") : f.get("nameUr")),
                "nameEn", str(str(f.get("nameEn")).isEmpty() ? f.get("nameUr") : f.get("nameEn")),
                "zakatEligible", truthy(f.get("zakatEligible")), "isDefault", false));
        save("categories", r);
        audit(by, "category_add", "categories", str(r.get("id")), "نئی خرچ قسم: " + str(r.get("nameUr")) + " (" + str(r.get("entity")) + ")", null);
        return Result.ok(r);
    }

    /**
     * Codes are trimmed and must be unique among live accounts; the type defaults to expense.
     */
    public Result addAccount(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final String code = str(f.get("code")).trim();
        if (code.isEmpty()) return Result.err("code_required");
        if (coaByCode(code) != null) return Result.err("duplicate_code");
        final Map<String, Object> r = mkRec("mxcoa", draft("code", code,
                "nameUr", str(str(f.get("nameUr")).isEmpty() ? f.get("nameEn") : f.get("nameUr")),
                "nameEn", str(str(f.get("nameEn")).isEmpty() ? f.get("nameUr") : f.get("nameEn")),
                "type", f.get("type") == null ? "expense" : str(f.get("type")), "active", true));
        save("coa", r);
        audit(by, "coa_add", "coa", str(r.get("id")), "نیا اکاؤنٹ: " + code + " " + str(r.get("nameUr")), null);
        return Result.ok(r);
    }

    /**
     * SHARED is refused as cross_entity. minLevel may be fractional and drives the low flag in
     * inventoryReport.
     */
    public Result addInventoryItem(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        final String e = strOrNull(f.get("entity"));
        if ("SHARED".equals(e)) return Result.err("cross_entity");
        if (e == null || (!"MOSQUE".equals(e) && !"MADRASA".equals(e))) return Result.err("entity_required");
        final Map<String, Object> r = mkRec("mxinv", draft("name", str(f.get("name")),
                "unit", str(f.get("unit")), "minLevel", dbl(f.get("minLevel")), "entity", e));
        save("inventory", r);
        audit(by, "inventory_item_add", "inventory", str(r.get("id")), "نیا سامان: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    /** in adds stock, out removes it; an out move may not take the balance below zero. */
    public Result addInventoryMove(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final Map<String, Object> item = get("inventory", strOrNull(f.get("itemId")));
        if (item == null) return Result.err("not_found");
        final double qty = dbl(f.get("qty"));
        // The quantity must be strictly positive, and this form of the test also rejects NaN.
        if (!(qty > 0)) return Result.err("invalid_qty");
        if (!"in".equals(str(f.get("type"))) && !"out".equals(str(f.get("type")))) return Result.err("invalid_type");
        // An out move is refused when it would take the balance below zero: balance 5 and out 6
        // gives insufficient_stock, while out 5 leaves 0.
        if ("out".equals(str(f.get("type"))) && inventoryBalance(str(item.get("id"))) - qty < 0)
            return Result.err("insufficient_stock");
        final Map<String, Object> r = mkRec("mxmove", draft("itemId", str(item.get("id")),
                "type", str(f.get("type")), "qty", qty, "refType", "manual", "refId", null,
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "note", str(f.get("note")), "createdBy", by == null ? "" : by, "reversalOf", null));
        save("inventoryMoves", r);
        audit(by, "inventory_move", "inventoryMoves", str(r.get("id")),
                "ذخیرہ " + ("in".equals(str(f.get("type"))) ? "داخل" : "خارج") + ": "
                        + str(item.get("name")) + " × " + numStr(qty), null);
        return Result.ok(r);
    }

    /**
     * monthlySalaryPaisa becomes the gross pay that paySalary uses; the role text is what
     * educationSummary scans to count teachers.
     */
    public Result addStaff(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        final Map<String, Object> r = mkRec("mxstaff", draft("name", str(f.get("name")),
                "role", f.get("role") == null ? "other" : str(f.get("role")),
                "entity", str(f.get("entity")), "monthlySalaryPaisa", lng(f.get("monthlySalaryPaisa")),
                "phone", str(f.get("phone")),
                "active", f.get("active") == null ? true : truthy(f.get("active"))));
        save("staff", r);
        audit(by, "staff_add", "staff", str(r.get("id")), "نیا عملہ: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    public Result addStudent(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        // Without a code, the number is the live student count plus one, so with ten live students
        // the new one gets STD-0011.
        final String code = !str(f.get("code")).isEmpty() ? str(f.get("code"))
                : "STD-" + pad4(live("students").size() + 1);
        // joinedISO defaults to today and sets the first month that studentArrears charges.
        final Map<String, Object> r = mkRec("mxstd", draft("code", code, "name", str(f.get("name")),
                "guardianName", str(f.get("guardianName")), "className", str(f.get("className")),
                "classId", f.get("classId"), "roomId", f.get("roomId"),
                "monthlyFeePaisa", lng(f.get("monthlyFeePaisa")), "sponsorId", f.get("sponsorId"),
                "active", f.get("active") == null ? true : truthy(f.get("active")),
                "joinedISO", f.get("joinedISO") == null ? todayISO() : str(f.get("joinedISO"))));
        save("students", r);
        audit(by, "student_add", "students", str(r.get("id")), "نیا طالب علم: " + code, null);
        return Result.ok(r);
    }

    /**
     * The pledge is stored only; nothing in this class bills it.
     */
    public Result addSponsor(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        final Map<String, Object> r = mkRec("mxspn", draft("name", str(f.get("name")),
                "phone", str(f.get("phone")), "monthlyPledgePaisa", lng(f.get("monthlyPledgePaisa")),
                "active", f.get("active") == null ? true : truthy(f.get("active"))));
        save("sponsors", r);
        audit(by, "sponsor_add", "sponsors", str(r.get("id")), "نیا کفیل: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    /**
     * Assets record value and rent details only; no income or expense is posted here.
     */
    public Result addAsset(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("name")).isEmpty()) return Result.err("name_required");
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        final Map<String, Object> r = mkRec("mxast", draft("name", str(f.get("name")),
                "type", f.get("type") == null ? "other" : str(f.get("type")),
                "entity", str(f.get("entity")), "valuePaisa", lng(f.get("valuePaisa")),
                "tenantName", str(f.get("tenantName")), "rentPaisa", lng(f.get("rentPaisa")),
                "note", str(f.get("note"))));
        save("assets", r);
        audit(by, "asset_add", "assets", str(r.get("id")), "نیا اثاثہ: " + str(r.get("name")), null);
        return Result.ok(r);
    }

    /**
     * A budget category of the other entity is refused; an unknown category id is accepted.
     */
    public Result addBudget(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        if (f.get("categoryId") != null) {
            final Map<String, Object> c = categoryById(str(f.get("categoryId")));
            if (c != null && !str(f.get("entity")).equals(str(c.get("entity")))) {
                final Result rr = Result.err("cross_entity"); rr.record = draft("categoryId", f.get("categoryId")); return rr;
            }
        }
        if (str(f.get("periodKey")).isEmpty()) return Result.err("period_required");
        final Map<String, Object> r = mkRec("mxbud", draft("entity", str(f.get("entity")),
                "categoryId", f.get("categoryId"),
                "period", "annual".equals(str(f.get("period"))) ? "annual" : "monthly",
                "periodKey", str(f.get("periodKey")), "amountPaisa", lng(f.get("amountPaisa"))));
        save("budgets", r);
        audit(by, "budget_add", "budgets", str(r.get("id")),
                "نیا بجٹ: " + str(r.get("entity")) + " " + str(r.get("periodKey")) + " " + fmtFull(lng(r.get("amountPaisa"))), null);
        return Result.ok(r);
    }

    /**
     * A fund of the other entity is refused, while an unknown fund id is accepted.
     */
    public Result addCampaign(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        if (str(f.get("title")).isEmpty()) return Result.err("name_required");
        if (!isEntity(str(f.get("entity")))) return Result.err("entity_required");
        if (f.get("fundId") != null) {
            final Map<String, Object> fd = get("funds", str(f.get("fundId")));
            if (fd != null && !str(f.get("entity")).equals(str(fd.get("entity")))) {
                final Result rr = Result.err("cross_entity"); rr.record = draft("fundId", f.get("fundId")); return rr;
            }
        }
        final Map<String, Object> r = mkRec("mxcmp", draft("title", str(f.get("title")),
                "entity", str(f.get("entity")), "fundId", f.get("fundId"),
                "targetPaisa", lng(f.get("targetPaisa")),
                "startISO", f.get("startISO") == null ? todayISO() : str(f.get("startISO")),
                "endISO", str(f.get("endISO")),
                "active", f.get("active") == null ? true : truthy(f.get("active")), "note", str(f.get("note"))));
        save("campaigns", r);
        audit(by, "campaign_add", "campaigns", str(r.get("id")), "نئی مہم: " + str(r.get("title")), null);
        return Result.ok(r);
    }

    /** Updates a record of one of the UPDATABLE collections; the entity cannot change and id/createdAt are kept. */
    public Result updateSimple(final String coll, final String id, final Map<String, Object> changes, final String by) {
        ensure();
        // Only the listed collections may be changed.
        boolean ok = false; for (String c : UPDATABLE) if (c.equals(coll)) { ok = true; break; }
        if (!ok) return Result.err("invalid_collection");
        final Map<String, Object> r = get(coll, id);
        if (r == null) return Result.err("not_found");
        // Changing entity is refused only when both old and new values are set and differ.
        if (changes != null && changes.get("entity") != null && r.get("entity") != null
                && !str(changes.get("entity")).equals(str(r.get("entity"))))
            return Result.err("cross_entity");
        // Any other key, including status or deletedAt, is copied as given; setting deletedAt
        // soft-deletes the record.
        if (changes != null) for (String k : changes.keySet()) {
            if ("id".equals(k) || "createdAt".equals(k)) continue;
            r.put(k, changes.get(k));
        }
        touch(r);
        save(coll, r);
        audit(by, "update", coll, str(r.get("id")), "ترمیم: " + coll + "/" + str(r.get("id")), null);
        return Result.ok(r);
    }

    // ----- Payroll salary run --------------------------------------------------

    public Result paySalary(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final Map<String, Object> staff = get("staff", strOrNull(f.get("staffId")));
        if (staff == null) return Result.err("not_found");
        if (str(f.get("monthISO")).isEmpty()) return Result.err("month_required");
        // A second non-reversed payroll for the same staff and month is refused, so a reversed run
        // can be redone.
        for (Map<String, Object> p : live("payroll")) {
            if (str(staff.get("id")).equals(str(p.get("staffId")))
                    && str(f.get("monthISO")).equals(str(p.get("monthISO")))
                    && !"reversed".equals(str(p.get("status")))) return Result.err("duplicate_payroll");
        }
        final long gross = lng(staff.get("monthlySalaryPaisa"));
        final long adv = lng(f.get("advancePaisa"));
        final long ded = lng(f.get("deductionPaisa"));
        // Net is gross minus advance minus deduction, e.g. 3,000,000 - 500,000 - 100,000 =
        // 2,400,000 paisa. A negative net is refused here; a zero net passes but addExpense then
        // refuses it.
        final long net = gross - adv - ded;
        if (net < 0) return Result.err("invalid_amount");
        final Map<String, Object> p = mkRec("mxpay", draft("staffId", str(staff.get("id")),
                "monthISO", str(f.get("monthISO")), "grossPaisa", gross, "advancePaisa", adv,
                "deductionPaisa", ded, "netPaisa", net,
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "expenseId", null, "status", "posted", "note", str(f.get("note")),
                "reversalReason", "", "reversedBy", "", "reversedAt", null));
        // The payroll row is saved before the expense and removed below if the expense is refused.
        save("payroll", p);
        // The salary goes through addExpense, so it gets the same fund checks, voucher number and
        // approval stages as any other expense.
        final Result er = addExpense(draft("entity", str(staff.get("entity")),
                "categoryId", salaryCategoryId(str(staff.get("entity"))), "amountPaisa", net,
                "payee", str(staff.get("name")), "fundId", f.get("fundId"),
                "dateISO", str(p.get("dateISO")),
                "note", str(f.get("note")).isEmpty() ? ("تنخواہ " + str(f.get("monthISO"))) : str(f.get("note"))), by);
        if (!er.ok) {
            store.remove(COLL_TABLE.get("payroll"), str(p.get("id"))); // never a dangling payroll
            return er;
        }
        p.put("expenseId", str(er.record.get("id")));
        // The payroll mirrors the expense's status, so a large salary stays pending until
        // approveRecord for payroll posts both.
        p.put("status", str(er.record.get("status")));
        save("payroll", p);
        audit(by, "payroll_add", "payroll", str(p.get("id")),
                "تنخواہ: " + str(staff.get("name")) + " " + str(f.get("monthISO")) + " " + fmtFull(net), null);
        final Result r = Result.ok(p);
        r.extra = er.record;
        return r;
    }

    // ----- Madrasa fee → Income + FeePayment -----------------------------------

    public Result recordFee(Map<String, Object> f, String by) {
        ensure(); if (f == null) f = draft();
        final Map<String, Object> stu = get("students", strOrNull(f.get("studentId")));
        if (stu == null) return Result.err("not_found");
        if (str(f.get("monthISO")).isEmpty()) return Result.err("month_required");
        final long paid = lng(f.get("amountPaisa"));
        // Income is booked first as a madrasa cash fee; if addIncome refuses, no fee payment is
        // written.
        final Result ir = addIncome(draft("entity", "MADRASA", "source", "fee", "mode", "cash",
                "fundId", f.get("fundId"), "donorName", str(stu.get("name")), "amountPaisa", paid,
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "purposeText", "فیس " + str(f.get("monthISO"))), by);
        if (!ir.ok) return ir;
        // The waiver is stored only on the fee payment, not on the income, and studentArrears
        // counts it.
        final Map<String, Object> fp = mkRec("mxfee", draft("studentId", str(stu.get("id")),
                "monthISO", str(f.get("monthISO")), "amountPaisa", paid,
                "waivedPaisa", lng(f.get("waivedPaisa")),
                "dateISO", f.get("dateISO") == null ? todayISO() : str(f.get("dateISO")),
                "incomeId", str(ir.record.get("id")), "note", str(f.get("note")), "status", "posted",
                "reversalReason", "", "reversedBy", "", "reversedAt", null));
        save("feePayments", fp);
        audit(by, "fee_add", "feePayments", str(fp.get("id")),
                "فیس: " + str(stu.get("code")) + " " + str(f.get("monthISO")) + " " + fmtFull(paid), null);
        final Result r = Result.ok(fp);
        r.extra = ir.record;
        return r;
    }

    // Months due from joinedISO to forDateISO, minus posted payments and
    // waivers = arrears. Returns {duePaisa, paidPaisa, waivedPaisa, arrearsPaisa, monthsDue[]}.
    public static final class Arrears { public long duePaisa, paidPaisa, waivedPaisa, arrearsPaisa; public List<String> monthsDue = new ArrayList<>(); }

    public Arrears studentArrears(String studentId, String forDateISO) {
        ensure();
        Arrears a = new Arrears();
        Map<String, Object> st = get("students", studentId);
        if (st == null) return a;
        // Billing starts in the month of joinedISO; a student without one is billed from
        // forDateISO only.
        String start = ymOf(str(st.get("joinedISO")));
        if (start.isEmpty()) start = forDateISO;
        String end = forDateISO;
        long monthly = lng(st.get("monthlyFeePaisa"));
        List<String> months = new ArrayList<>();
        // Months run inclusively from start to end by string comparison, which works whether end
        // is yyyy-MM or a full date in that month.
        for (String ym = start; ym != null && !ym.isEmpty() && ym.compareTo(end) <= 0; ym = nextYM(ym)) months.add(ym);
        Map<String, Long> paidByMonth = new HashMap<>();
        long paid = 0, waived = 0;
        // Payments outside the billed months are ignored, and a payment's waiver counts toward its
        // month just as money does.
        for (Map<String, Object> p : live("feePayments")) {
            if (!studentId.equals(str(p.get("studentId"))) || !"posted".equals(str(p.get("status")))) continue;
            String mi = str(p.get("monthISO"));
            if (mi.compareTo(start) < 0 || mi.compareTo(end) > 0) continue;
            paid += lng(p.get("amountPaisa")); waived += lng(p.get("waivedPaisa"));
            paidByMonth.put(mi, (paidByMonth.get(mi) == null ? 0 : paidByMonth.get(mi)) + lng(p.get("amountPaisa")) + lng(p.get("waivedPaisa")));
        }
        a.duePaisa = months.size() * monthly;
        a.paidPaisa = paid; a.waivedPaisa = waived;
        // Joined 2024-01 with fee 100,000 and checked for 2024-03 gives 300,000 due; one payment
        // of 150,000 for 2024-01 leaves arrears 150,000 and months due 2024-02 and 2024-03.
        // Arrears never go below zero.
        a.arrearsPaisa = Math.max(0, a.duePaisa - paid - waived);
        for (String ym : months) if ((paidByMonth.get(ym) == null ? 0 : paidByMonth.get(ym)) < monthly) a.monthsDue.add(ym);
        return a;
    }

    // Total posted income tagged with a campaign.
    public long campaignRaised(String campaignId) {
        ensure();
        long raised = 0;
        // Income counts toward a campaign only when posted and tagged with its id.
        for (Map<String, Object> i : live("income"))
            if ("posted".equals(str(i.get("status"))) && campaignId != null && campaignId.equals(str(i.get("campaignId")))) raised += lng(i.get("amountPaisa"));
        return raised;
    }

    // Posted expenses in the budget's period; over when spent exceeds the budget.
    public static final class BudgetCheck { public long spentPaisa; public double pct; public boolean over; }
    public BudgetCheck budgetCheck(Map<String, Object> budget) {
        ensure();
        BudgetCheck bc = new BudgetCheck();
        long spent = 0;
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            String iso = str(e.get("dateISO"));
            // The expense's period key follows the budget's period: the year prefix for annual
            // budgets, the yyyy-MM prefix otherwise.
            String pk = "annual".equals(str(budget.get("period"))) ? iso.substring(0, Math.min(4, iso.length())) : ymOf(iso);
            if (!pk.equals(str(budget.get("periodKey")))) continue;
            // A category budget counts full amounts of expenses with that entity and category; an
            // entity budget counts the entity's expenses plus its leg of each split expense.
            if (budget.get("categoryId") != null) {
                if (str(budget.get("entity")).equals(str(e.get("entity"))) && str(budget.get("categoryId")).equals(str(e.get("categoryId"))))
                    spent += lng(e.get("amountPaisa"));
            } else if (str(budget.get("entity")).equals(str(e.get("entity")))) {
                spent += lng(e.get("amountPaisa"));
            } else if ("SHARED".equals(str(e.get("entity"))) && e.get("split") instanceof Map) {
                boolean mosque = "MOSQUE".equals(str(budget.get("entity")));
                spent += lng(mapOf(e.get("split")).get(mosque ? "mosquePaisa" : "madrasaPaisa"));
            }
        }
        bc.spentPaisa = spent;
        long budget0 = lng(budget.get("amountPaisa"));
        // pct has two decimals: spent 75,000 of 200,000 gives 37.5. A zero budget reports 100 when
        // anything was spent and 0 otherwise, and over means strictly greater than the budget.
        bc.pct = budget0 > 0 ? Math.round(spent * 10000.0 / budget0) / 100.0 : (spent > 0 ? 100 : 0);
        bc.over = spent > budget0;
        return bc;
    }

    // Cash book for one day: opening balance, day rows with running balance, closing balance.
    public Map<String, Object> cashbook(String day) {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        // All modes count here, not only cash: opening is posted income minus posted expenses
        // dated before the day, in full amounts.
        long in = 0, out = 0, opening = 0;
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status")))) continue;
            if (str(i.get("dateISO")).compareTo(day) < 0) opening += lng(i.get("amountPaisa"));
            else if (str(i.get("dateISO")).equals(day)) {
                in += lng(i.get("amountPaisa"));
                rows.add(draft("kind", "income", "entity", str(i.get("entity")), "label", sourceName(str(i.get("source")))
                        + (str(i.get("donorName")).isEmpty() ? "" : " — " + str(i.get("donorName"))), "amountPaisa", lng(i.get("amountPaisa")), "createdAt", str(i.get("createdAt"))));
            }
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            if (str(e.get("dateISO")).compareTo(day) < 0) opening -= lng(e.get("amountPaisa"));
            else if (str(e.get("dateISO")).equals(day)) {
                out += lng(e.get("amountPaisa"));
                // Split expenses appear as two rows, one per entity, while outPaisa adds the full
                // amount once.
                if ("SHARED".equals(str(e.get("entity"))) && e.get("split") instanceof Map) {
                    Map<String, Object> sp = mapOf(e.get("split"));
                    rows.add(draft("kind", "expense", "entity", "MOSQUE", "label", "مشترکہ خرچ — مسجد حصہ" + (str(e.get("note")).isEmpty() ? "" : " (" + str(e.get("note")) + ")"), "amountPaisa", lng(sp.get("mosquePaisa")), "createdAt", str(e.get("createdAt"))));
                    rows.add(draft("kind", "expense", "entity", "MADRASA", "label", "مشترکہ خرچ — مدرسہ حصہ" + (str(e.get("note")).isEmpty() ? "" : " (" + str(e.get("note")) + ")"), "amountPaisa", lng(sp.get("madrasaPaisa")), "createdAt", str(e.get("createdAt"))));
                } else {
                    Map<String, Object> cat = e.get("categoryId") == null ? null : categoryById(str(e.get("categoryId")));
                    rows.add(draft("kind", "expense", "entity", str(e.get("entity")), "label", (cat != null ? str(cat.get("nameUr")) : "خرچ") + (str(e.get("payee")).isEmpty() ? "" : " — " + str(e.get("payee"))), "amountPaisa", lng(e.get("amountPaisa")), "createdAt", str(e.get("createdAt"))));
                }
            }
        }
        // Rows are ordered by creation time, and the running balance starts from opening.
        Collections.sort(rows, byCreated);
        long run = opening;
        List<Map<String, Object>> withBal = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            run += "income".equals(str(r.get("kind"))) ? lng(r.get("amountPaisa")) : -lng(r.get("amountPaisa"));
            withBal.add(draft("kind", str(r.get("kind")), "entity", str(r.get("entity")), "label", str(r.get("label")),
                    "amountPaisa", lng(r.get("amountPaisa")), "runningPaisa", run));
        }
        // Closing is computed from the totals, not from the last running value.
        return draft("openingPaisa", opening, "rows", withBal, "inPaisa", in, "outPaisa", out, "closingPaisa", opening + in - out);
    }

    // Monthly income by source and expense by category, per entity.
    public Map<String, Object> monthlyReport(String ym) {
        ensure();
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Map<String, Long>> incBySource = new HashMap<>(), expByCategory = new HashMap<>();
        Map<String, Long> incTot = new HashMap<>(), expTot = new HashMap<>();
        for (String e : ENTITIES) { incBySource.put(e, new LinkedHashMap<>()); expByCategory.put(e, new LinkedHashMap<>()); incTot.put(e, 0L); expTot.put(e, 0L); }
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status"))) || !ymOf(str(i.get("dateISO"))).equals(ym)) continue;
            // Income with an entity other than the two is skipped.
            if (!incBySource.containsKey(str(i.get("entity")))) continue;
            Map<String, Long> bySource = incBySource.get(str(i.get("entity")));
            bySource.put(str(i.get("source")), (bySource.get(str(i.get("source"))) == null ? 0L : bySource.get(str(i.get("source")))) + lng(i.get("amountPaisa")));
            incTot.put(str(i.get("entity")), incTot.get(str(i.get("entity"))) + lng(i.get("amountPaisa")));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !ymOf(str(e.get("dateISO"))).equals(ym)) continue;
            for (Leg leg : expenseLegs(e)) {
                // Expense categories are keyed by id, with shared used when the expense has none.
                String cat = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
                Map<String, Long> byCat = expByCategory.get(leg.entity);
                if (byCat == null) continue;
                byCat.put(cat, (byCat.get(cat) == null ? 0L : byCat.get(cat)) + leg.amountPaisa);
                expTot.put(leg.entity, expTot.get(leg.entity) + leg.amountPaisa);
            }
        }
        // The per-entity maps are copied, so the result shares no maps with the working totals.
        for (String e : ENTITIES) out.put(e, draft("incomeBySource", new LinkedHashMap<>(incBySource.get(e)), "incomeTotal", incTot.get(e),
                "expenseByCategory", new LinkedHashMap<>(expByCategory.get(e)), "expenseTotal", expTot.get(e)));
        return out;
    }

    // Fund balances (fund accounting).
    public List<Map<String, Object>> fundReport() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        // One row per live fund; each balance rescans all income and expenses.
        for (Map<String, Object> f : live("funds"))
            out.add(draft("fundId", str(f.get("id")), "entity", str(f.get("entity")), "fundType", str(f.get("fundType")), "name", str(f.get("name")), "restricted", truthy(f.get("restricted")), "balancePaisa", fundBalance(str(f.get("id")))));
        return out;
    }

    // Inventory balances; whole-number balances are reported as longs.
    public List<Map<String, Object>> inventoryReport() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> it : live("inventory")) {
            double bal = inventoryBalance(str(it.get("id")));
            Map<String, Object> row = draft("itemId", str(it.get("id")), "name", str(it.get("name")), "unit", str(it.get("unit")), "entity", str(it.get("entity")),
                    "minLevel", dbl(it.get("minLevel")), "low", bal <= dbl(it.get("minLevel")));
            row.put("balance", bal == Math.floor(bal) ? (Object) Long.valueOf((long) bal) : Double.valueOf(bal));
            out.add(row);
        }
        return out;
    }

    // Donor totals, largest first; anonymous donations pooled as one row.
    public List<Map<String, Object>> donorReport() {
        ensure();
        Map<String, Map<String, Object>> byDonor = new LinkedHashMap<>();
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status")))) continue;
            // Names are trimmed before grouping, so trailing spaces do not split a donor, and
            // empty names are left out.
            String name = truthy(i.get("anonymous")) ? "گمنام" : str(i.get("donorName")).trim();
            if (name.isEmpty()) continue;
            Map<String, Object> row = byDonor.get(name);
            if (row == null) { row = draft("name", name, "totalPaisa", 0L, "count", 0L, "lastISO", ""); byDonor.put(name, row); }
            row.put("totalPaisa", lng(row.get("totalPaisa")) + lng(i.get("amountPaisa")));
            row.put("count", lng(row.get("count")) + 1);
            if (str(i.get("dateISO")).compareTo(str(row.get("lastISO"))) > 0) row.put("lastISO", str(i.get("dateISO")));
        }
        ArrayList<Map<String, Object>> list = new ArrayList<>(byDonor.values());
        // The sort is stable, so donors with equal totals keep their first-seen order.
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("totalPaisa")), lng(a.get("totalPaisa"))); }
        });
        return list;
    }

    // Payroll register for a month (pay-slip aggregation).
    public Map<String, Object> payrollReport(String ym) {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> p : live("payroll")) {
            // Pending and posted rows are both listed; only reversed ones are dropped.
            if (!ym.equals(str(p.get("monthISO"))) || "reversed".equals(str(p.get("status")))) continue;
            Map<String, Object> st = get("staff", str(p.get("staffId")));
            // Rows are copies with the staff name added under two keys, so the stored payroll is
            // not changed.
            Map<String, Object> row = MmJson.copy(p);
            row.put("staffName", st == null ? "" : str(st.get("name")));
            row.put("name", st == null ? "" : str(st.get("name")));
            rows.add(row);
            total += lng(p.get("netPaisa"));
        }
        return draft("rows", rows, "totalNetPaisa", total);
    }

    // Budget variance rows for a period.
    public List<Map<String, Object>> budgetReport(String ym) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        String year = ym == null || ym.length() < 4 ? "" : ym.substring(0, 4);
        for (Map<String, Object> b : live("budgets")) {
            // Monthly budgets match ym exactly and annual ones match its year.
            boolean inPeriod = ("monthly".equals(str(b.get("period"))) && ym.equals(str(b.get("periodKey"))))
                    || ("annual".equals(str(b.get("period"))) && year.equals(str(b.get("periodKey"))));
            if (!inPeriod) continue;
            // Each row is a copy of the budget extended with budgetCheck's result.
            Map<String, Object> row = MmJson.copy(b);
            BudgetCheck bc = budgetCheck(b);
            row.put("spentPaisa", bc.spentPaisa);
            row.put("pct", bc.pct);
            row.put("over", bc.over);
            out.add(row);
        }
        return out;
    }

    // Bank book: bank/wallet-mode ledger lines with running balance.
    public List<Map<String, Object>> bankBook(String fromISO, String toISO) {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> i : live("income")) {
            String mode = str(i.get("mode"));
            // Only records whose mode is exactly bank or wallet appear; a missing mode is not
            // treated as bank.
            if (!"posted".equals(str(i.get("status"))) || !("bank".equals(mode) || "wallet".equals(mode))) continue;
            rows.add(draft("dateISO", str(i.get("dateISO")), "createdAt", str(i.get("createdAt")), "kind", "income",
                    "entity", str(i.get("entity")), "label", sourceName(str(i.get("source"))) + (str(i.get("donorName")).isEmpty() ? "" : " — " + str(i.get("donorName"))),
                    "inPaisa", lng(i.get("amountPaisa")), "outPaisa", 0L));
        }
        for (Map<String, Object> e : live("expenses")) {
            String mode = str(e.get("mode"));
            if (!"posted".equals(str(e.get("status"))) || !("bank".equals(mode) || "wallet".equals(mode))) continue;
            Map<String, Object> cat = e.get("categoryId") == null ? null : categoryById(str(e.get("categoryId")));
            // Split expenses give one row per leg, each under its own entity.
            for (Leg leg : expenseLegs(e)) {
                rows.add(draft("dateISO", str(e.get("dateISO")), "createdAt", str(e.get("createdAt")), "kind", "expense",
                        "entity", leg.entity, "label", (cat != null ? str(cat.get("nameUr")) : "خرچ") + (str(e.get("payee")).isEmpty() ? "" : " — " + str(e.get("payee"))),
                        "inPaisa", 0L, "outPaisa", leg.amountPaisa));
            }
        }
        // The running balance accumulates over every row, including those before fromISO, so the
        // first row shown already carries the earlier balance; the range only filters the output.
        Collections.sort(rows, byDateCreated);
        long run = 0;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            run += lng(r.get("inPaisa")) - lng(r.get("outPaisa"));
            if (fromISO != null && str(r.get("dateISO")).compareTo(fromISO) < 0) continue;
            if (toISO != null && str(r.get("dateISO")).compareTo(toISO) > 0) continue;
            out.add(draft("dateISO", str(r.get("dateISO")), "kind", str(r.get("kind")), "label", str(r.get("label")),
                    "entity", str(r.get("entity")), "inPaisa", lng(r.get("inPaisa")), "outPaisa", lng(r.get("outPaisa")),
                    "runningPaisa", run));
        }
        return out;
    }

    // General-ledger heads (income source / expense category) for a month.
    public Map<String, Object> generalLedger(String ym) {
        ensure();
        Map<String, Map<String, Object>> heads = new LinkedHashMap<>();
        long incTot = 0, expTot = 0;
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status"))) || !ymOf(str(i.get("dateISO"))).equals(ym)) continue;
            // Heads are keyed by type, entity and head, so the same source under each entity gives
            // separate rows; missing sources group under other.
            String key = "income|" + str(i.get("entity")) + "|" + (i.get("source") == null ? "other" : str(i.get("source")));
            Map<String, Object> row = heads.get(key);
            if (row == null) { row = draft("head", i.get("source") == null ? "other" : str(i.get("source")), "headType", "income",
                    "entity", str(i.get("entity")), "totalPaisa", 0L); heads.put(key, row); }
            row.put("totalPaisa", lng(row.get("totalPaisa")) + lng(i.get("amountPaisa")));
            incTot += lng(i.get("amountPaisa"));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !ymOf(str(e.get("dateISO"))).equals(ym)) continue;
            for (Leg leg : expenseLegs(e)) {
                String cat = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
                // Expense heads use the category id, or shared when none, per leg entity.
                String key = "expense|" + leg.entity + "|" + cat;
                Map<String, Object> row = heads.get(key);
                if (row == null) { row = draft("head", cat, "headType", "expense", "entity", leg.entity, "totalPaisa", 0L); heads.put(key, row); }
                row.put("totalPaisa", lng(row.get("totalPaisa")) + leg.amountPaisa);
                expTot += leg.amountPaisa;
            }
        }
        return draft("rows", new ArrayList<>(heads.values()), "incomeTotalPaisa", incTot, "expenseTotalPaisa", expTot);
    }

  // ======================================================================
  // Fund Balance Sheet
  // ======================================================================

  public Map<String, Object> fundBalanceSheet() {
    ensure();
    Map<String, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
    Map<String, Long> eTotal = new HashMap<>();
    for (String e : ENTITIES) { grouped.put(e, new ArrayList<Map<String, Object>>()); eTotal.put(e, 0L); }
    long grand = 0;
    for (Map<String, Object> f : fundReport()) {
      // Funds of an entity other than the two are skipped.
      if (!grouped.containsKey(str(f.get("entity")))) continue;
      grouped.get(str(f.get("entity"))).add(f);
      eTotal.put(str(f.get("entity")), eTotal.get(str(f.get("entity"))) + lng(f.get("balancePaisa")));
    }
    Map<String, Object> entities = new LinkedHashMap<>();
    for (String e : ENTITIES) entities.put(e, draft("funds", grouped.get(e), "totalPaisa", eTotal.get(e)));
    // The grand total adds the two entity totals.
    grand = eTotal.get("MOSQUE") + eTotal.get("MADRASA");
    return draft("entities", entities, "grandTotalPaisa", grand);
  }

  // ======================================================================
  // Receipts register by mode
  // ======================================================================

  public Map<String, Object> receiptsReport(String from, String to) {
    ensure();
    long totCount = 0, totPaisa = 0, legacyCount = 0;
    Map<String, Object> byMode = new LinkedHashMap<>();
    // The four known modes are preseeded so they appear even with zero counts.
    for (String m : new String[]{"cash", "bank", "wallet", "inkind"}) byMode.put(m, draft("count", 0L, "totalPaisa", 0L));
    Map<String, Object> byEntity = new LinkedHashMap<>();
    for (String e : ENTITIES) byEntity.put(e, draft("count", 0L, "totalPaisa", 0L));
    for (Map<String, Object> i : live("income")) {
      if (!"posted".equals(str(i.get("status")))) continue;
      if (!inRange(str(i.get("dateISO")), from, to)) continue;
      totCount++;
      totPaisa += lng(i.get("amountPaisa"));
      if (truthy(i.get("legacy"))) legacyCount++;
      String mode = i.get("mode") == null ? "cash" : str(i.get("mode"));
      Map<String, Object> m = mapOf(byMode.get(mode));
      // mapOf returns a new empty map for an absent bucket, so an empty map with a null lookup
      // marks a mode not seen before, which then gets its own bucket.
      if (m.isEmpty() && byMode.get(mode) == null) { m = draft("count", 0L, "totalPaisa", 0L); byMode.put(mode, m); }
      m.put("count", lng(m.get("count")) + 1);
      m.put("totalPaisa", lng(m.get("totalPaisa")) + lng(i.get("amountPaisa")));
      Map<String, Object> e = mapOf(byEntity.get(str(i.get("entity"))));
      // An unknown entity yields an empty throwaway map and is not counted per entity, though it
      // still counts in the overall totals.
      if (!e.isEmpty()) { e.put("count", lng(e.get("count")) + 1); e.put("totalPaisa", lng(e.get("totalPaisa")) + lng(i.get("amountPaisa"))); }
    }
    return draft("count", totCount, "totalPaisa", totPaisa, "byMode", byMode, "byEntity", byEntity, "legacyCount", legacyCount);
  }

  // ======================================================================
  // Annual comparison (Jan–Dec)
  // ======================================================================

  public Map<String, Object> annualReport(String fiscalYear) {
    ensure();
    // Accepts yyyy or any text starting with it.
    String year = fiscalYear != null && fiscalYear.length() >= 4 ? fiscalYear.substring(0, 4) : "";
    List<Map<String, Object>> months = new ArrayList<>();
    long totInc = 0, totExp = 0;
    Map<String, long[]> eTotal = new HashMap<>();
    for (String e : ENTITIES) eTotal.put(e, new long[]{0, 0});
    for (int i = 1; i <= 12; i++) {
      String ymKey = year + "-" + pad2(i);
      String[] mr = monthRange(ymKey);
      // Each month runs its own entityTotals scan, so the year costs twelve passes over income and
      // expenses.
      Map<String, Map<String, Long>> t = entityTotals(mr[0], mr[1]);
      long inc = t.get("MOSQUE").get("incomePaisa") + t.get("MADRASA").get("incomePaisa");
      long exp = t.get("MOSQUE").get("expensePaisa") + t.get("MADRASA").get("expensePaisa");
      months.add(draft("ym", ymKey, "incomePaisa", inc, "expensePaisa", exp));
      for (String e : ENTITIES) {
        eTotal.get(e)[0] += t.get(e).get("incomePaisa");
        eTotal.get(e)[1] += t.get(e).get("expensePaisa");
      }
      totInc += inc; totExp += exp;
    }
    Map<String, Object> byEntity = new LinkedHashMap<>();
    for (String e : ENTITIES) byEntity.put(e, draft("incomePaisa", eTotal.get(e)[0], "expensePaisa", eTotal.get(e)[1]));
    Map<String, Object> out = draft("months", months, "totalIncomePaisa", totInc, "totalExpensePaisa", totExp);
    for (String e : ENTITIES) out.put(e, byEntity.get(e));
    return out;
  }

  // ======================================================================
  // Statement of activities
  // ======================================================================

  /** Fund balance as of fromISO (cumulative, pre-period). */
  long fundBalanceBefore(String fromISO) {
    long bal = 0;
    // A single figure across all funds and both entities: posted income minus posted expense legs
    // dated strictly before fromISO.
    for (Map<String, Object> i : live("income")) {
      if (!"posted".equals(str(i.get("status")))) continue;
      if (str(i.get("dateISO")).compareTo(fromISO) < 0) bal += lng(i.get("amountPaisa"));
    }
    for (Map<String, Object> e : live("expenses")) {
      if (!"posted".equals(str(e.get("status")))) continue;
      if (str(e.get("dateISO")).compareTo(fromISO) < 0) {
        for (Leg l : expenseLegs(e)) bal -= l.amountPaisa;
      }
    }
    return bal;
  }

  public Map<String, Object> statementOfActivities(String ymStr) {
    ensure();
    String[] mr = monthRange(ymStr);
    // Income heads come from credit lines of income entries and expense heads from debit lines of
    // expense entries, so the matching asset lines are left out.
    List<Map<String, Object>> jl = journal(mr[0], mr[1]);
    long totIncome = 0, totExpense = 0;
    Map<String, Map<String, Object>> incHead = new LinkedHashMap<>(), expHead = new LinkedHashMap<>();
    for (Map<String, Object> r : jl) {
      if ("income".equals(str(r.get("refType"))) && lng(r.get("creditPaisa")) != 0) {
        Map<String, Object> h = incHead.get(str(r.get("accountCode")));
        if (h == null) {
          h = draft("code", str(r.get("accountCode")), "name", str(r.get("accountName")), "paisa", 0L);
          incHead.put(str(r.get("accountCode")), h);
        }
        h.put("paisa", lng(h.get("paisa")) + lng(r.get("creditPaisa")));
        totIncome += lng(r.get("creditPaisa"));
      }
      if ("expense".equals(str(r.get("refType"))) && lng(r.get("debitPaisa")) != 0) {
        Map<String, Object> h = expHead.get(str(r.get("accountCode")));
        if (h == null) {
          h = draft("code", str(r.get("accountCode")), "name", str(r.get("accountName")), "paisa", 0L);
          expHead.put(str(r.get("accountCode")), h);
        }
        h.put("paisa", lng(h.get("paisa")) + lng(r.get("debitPaisa")));
        totExpense += lng(r.get("debitPaisa"));
      }
    }
    List<Map<String, Object>> incList = new ArrayList<>(incHead.values());
    List<Map<String, Object>> expList = new ArrayList<>(expHead.values());
    Collections.sort(incList, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return str(a.get("code")).compareTo(str(b.get("code"))); } });
    Collections.sort(expList, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return str(a.get("code")).compareTo(str(b.get("code"))); } });
    // Closing equals opening plus the net change: opening 1,000,000 with income 300,000 and
    // expense 200,000 gives 1,100,000.
    long openingFund = fundBalanceBefore(mr[0]);
    long netChg = totIncome - totExpense;
    return draft("incomeByHead", new ArrayList<>(incList), "expenseByHead", new ArrayList<>(expList),
        "netChangePaisa", netChg, "openingFundPaisa", openingFund, "closingFundPaisa", openingFund + netChg);
  }

  // ======================================================================
  // Restricted-fund utilization
  // ======================================================================

  public List<Map<String, Object>> restrictedUtilization() {
    ensure();
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> f : live("funds")) {
      // Received is posted income into each restricted fund, and utilized is posted expense legs
      // drawn from it.
      if (!truthy(f.get("restricted"))) continue;
      long received = 0;
      for (Map<String, Object> i : live("income")) {
        if (!"posted".equals(str(i.get("status")))) continue;
        if (str(f.get("id")).equals(str(i.get("fundId")))) received += lng(i.get("amountPaisa"));
      }
      long utilized = 0;
      for (Map<String, Object> e : live("expenses")) {
        if (!"posted".equals(str(e.get("status")))) continue;
        for (Leg l : expenseLegs(e)) if (str(f.get("id")).equals(l.fundId)) utilized += l.amountPaisa;
      }
      // pct is utilized over received with two decimals, and 0 when nothing was received.
      out.add(draft("fundId", str(f.get("id")), "name", str(f.get("name")), "entity", str(f.get("entity")),
          "fundType", str(f.get("fundType")), "receivedPaisa", received, "utilizedPaisa", utilized,
          "balancePaisa", received - utilized,
          "pct", received > 0 ? Math.round((double) utilized * 10000 / received) / 100.0 : 0));
    }
    return out;
  }

  // ======================================================================
  // Expense analysis
  // ======================================================================

  public Map<String, Object> expenseAnalysis(String ymStr) {
    ensure();
    // Builds per-category totals for the month and the two before it; for 2024-02 these are
    // 2023-12, 2024-01 and 2024-02.
    String prevYm = prevYM(ymStr); String prevPrevYm = prevYM(prevYm);
    Map<String, Object> byCategory = new LinkedHashMap<>();
    Map<String, Map<String, Object>> byYm = new HashMap<>();
    long totalCurrent = 0;
    for (String ym : new String[]{prevPrevYm, prevYm, ymStr}) {
      Map<String, Object> cat = new LinkedHashMap<>();
      long total = 0;
      for (Map<String, Object> e : live("expenses")) {
        if (!"posted".equals(str(e.get("status")))) continue;
        if (!ymOf(str(e.get("dateISO"))).equals(ym)) continue;
        String catId = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
        for (Leg l : expenseLegs(e)) {
          cat.put(catId, (cat.get(catId) == null ? 0L : (long) cat.get(catId)) + l.amountPaisa);
          total += l.amountPaisa;
        }
      }
      byYm.put(ym, cat);
      // Only the current month's totals feed the category list and percentages.
      if (ym.equals(ymStr)) { byCategory = cat; totalCurrent = total; }
    }
    List<Map<String, Object>> byCatArr = new ArrayList<>();
    for (Map.Entry<String, Object> en : byCategory.entrySet()) {
      byCatArr.add(draft("categoryId", en.getKey(), "paisa", en.getValue(),
          "pct", totalCurrent > 0 ? Math.round((((long) en.getValue()) * 10000.0) / totalCurrent) / 100.0 : 0));
    }
    Collections.sort(byCatArr, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("paisa")), lng(a.get("paisa"))); } });
    Map<String, Object> payeeTotals = new LinkedHashMap<>();
    for (Map<String, Object> e : live("expenses")) {
      if (!"posted".equals(str(e.get("status")))) continue;
      if (!ymOf(str(e.get("dateISO"))).equals(ymStr)) continue;
      if (str(e.get("payee")).isEmpty()) continue;
      // Payee totals use the full expense amount, not legs.
      payeeTotals.put(str(e.get("payee")), (payeeTotals.get(str(e.get("payee"))) == null ? 0L : (long) payeeTotals.get(str(e.get("payee")))) + lng(e.get("amountPaisa")));
    }
    List<Map<String, Object>> byPayee = new ArrayList<>();
    for (Map.Entry<String, Object> en : payeeTotals.entrySet()) byPayee.add(draft("payee", en.getKey(), "paisa", en.getValue()));
    Collections.sort(byPayee, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("paisa")), lng(a.get("paisa"))); } });
    // Only the ten largest payees are kept.
    if (byPayee.size() > 10) byPayee = new ArrayList<>(byPayee.subList(0, 10));
    List<Map<String, Object>> trend = new ArrayList<>();
    // The trend covers the current month's top three categories across the three months, with zero
    // where a month had none.
    for (int i = 0; i < Math.min(3, byCatArr.size()); i++) {
      String catId = str(byCatArr.get(i).get("categoryId"));
      List<Map<String, Object>> months = new ArrayList<>();
      for (String ym : new String[]{prevPrevYm, prevYm, ymStr}) months.add(draft("ym", ym, "paisa", byYm.get(ym).get(catId) == null ? 0L : (long) byYm.get(ym).get(catId)));
      trend.add(draft("categoryId", catId, "months", months));
    }
    return draft("byCategory", new ArrayList<>(byCatArr), "byPayee", new ArrayList<>(byPayee), "trend", trend);
  }

  // ======================================================================
  // Audit exception report
  // ======================================================================

  public Map<String, Object> auditExceptions() {
    ensure();
    List<Map<String, Object>> reversals = new ArrayList<>();
    String[][] colls = {{"income", "income"}, {"expense", "expenses"}, {"payroll", "payroll"}, {"feePayment", "feePayments"}};
    for (String[] c : colls) {
      // Reversals are collected from four collections with their reason, actor and time.
      for (Map<String, Object> r : live(c[1])) {
        if (!"reversed".equals(str(r.get("status")))) continue;
        reversals.add(draft("kind", c[0], "id", str(r.get("id")), "reason", str(r.get("reversalReason")),
            "by", str(r.get("reversedBy")), "at", r.get("reversedAt")));
      }
    }
    List<Map<String, Object>> overrides = new ArrayList<>();
    for (Map<String, Object> e : live("expenses")) {
      // Overrides are listed only for expenses that are not reversed.
      if ("reversed".equals(str(e.get("status")))) continue;
      if (e.get("zakatOverride") != null)
        overrides.add(draft("type", "zakat", "expenseId", str(e.get("id")),
            "by", str(mapOf(e.get("zakatOverride")).get("by")), "reason", str(mapOf(e.get("zakatOverride")).get("reason"))));
      if (e.get("fundOverride") != null)
        overrides.add(draft("type", "fund", "expenseId", str(e.get("id")),
            "by", str(mapOf(e.get("fundOverride")).get("by")), "reason", str(mapOf(e.get("fundOverride")).get("reason"))));
    }
    List<Map<String, Object>> cashCounts = new ArrayList<>();
    for (Map<String, Object> c : live("cashCounts")) if (lng(c.get("diffPaisa")) != 0) cashCounts.add(c);
    List<Map<String, Object>> noBill = new ArrayList<>();
    // Posted expenses without a bill photo, largest first, trimmed to the top twenty.
    for (Map<String, Object> e : live("expenses")) if ("posted".equals(str(e.get("status"))) && e.get("billPhoto") == null) noBill.add(e);
    Collections.sort(noBill, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("amountPaisa")), lng(a.get("amountPaisa"))); } });
    List<Map<String, Object>> noBillTop = new ArrayList<>();
    for (int i = 0; i < Math.min(20, noBill.size()); i++) noBillTop.add(draft("id", str(noBill.get(i).get("id")), "payee", str(noBill.get(i).get("payee")), "amountPaisa", lng(noBill.get(i).get("amountPaisa")), "dateISO", str(noBill.get(i).get("dateISO"))));
    Map<String, Map<String, Object>> donations = new LinkedHashMap<>();
    for (Map<String, Object> i : live("income")) {
      if (!"posted".equals(str(i.get("status")))) continue;
      String name = truthy(i.get("anonymous")) ? "گمنام" : str(i.get("donorName")).trim();
      if (name.isEmpty()) continue;
      // Possible duplicates group posted income by donor name and exact amount; any group of two
      // or more appears, most repeated first.
      String key = name + "|" + lng(i.get("amountPaisa"));
      Map<String, Object> d = donations.get(key);
      if (d == null) { d = draft("donorName", name, "amountPaisa", lng(i.get("amountPaisa")), "count", 0L); donations.put(key, d); }
      d.put("count", lng(d.get("count")) + 1);
    }
    List<Map<String, Object>> duplicateIncomes = new ArrayList<>();
    for (Map<String, Object> d : donations.values()) if (lng(d.get("count")) > 1) duplicateIncomes.add(d);
    Collections.sort(duplicateIncomes, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("count")), lng(a.get("count"))); } });
    List<Map<String, Object>> sepExceptions = new ArrayList<>();
    // Reads the raw audit table and picks setting_change entries that mention separationOfDuties
    // in their summary or table.
    for (Map<String, Object> a : store.all(COLL_TABLE.get("audit"))) {
      if (a == null) continue;
      if ("setting_change".equals(str(a.get("action")))
          && (str(a.get("summary")).contains("separationOfDuties") || str(a.get("table")).contains("separationOfDuties")))
        sepExceptions.add(a);
    }
    return draft("reversals", reversals, "overrides", overrides, "cashDiffs", cashCounts,
        "noBill", noBillTop, "duplicateIncomes", new ArrayList<>(duplicateIncomes),
        "separationExceptions", sepExceptions);
  }

  // ======================================================================
  // Bank reconciliation
  // ======================================================================

  public Result bankRec(Map<String, Object> payload, String byName) {
    ensure();
    Map<String, Object> p = payload == null ? draft() : payload;
    if (str(p.get("monthISO")).isEmpty()) return Result.err("month_required");
    // Only the yyyy-MM prefix is kept, so monthISO must have at least seven characters.
    String ymStr = str(p.get("monthISO")).substring(0, 7);
    long stmt = lng(p.get("statementBalancePaisa"));
    // Book balance as of end of month
    String[] mr = monthRange(ymStr);
    // The book balance is bank plus wallet as of the month's last day, so later postings are
    // excluded; diffPaisa is statement minus book.
    long book = bankBalance(mr[1]);
    Map<String, Object> row = draft("monthISO", ymStr, "statementBalancePaisa", stmt,
        "bookBalancePaisa", book, "diffPaisa", stmt - book, "by", byName == null ? "" : byName,
        "note", str(p.get("note")));
    row = mkRec("mxbrec", row);
    save("bankRecs", row);
    audit(byName, "bank_rec", "bankRecs", str(row.get("id")),
        "بینک ملان " + ymStr + ": اسٹیٹمنٹ " + fmtFull(stmt) + "، کتابی " + fmtFull(book) + "، فرق " + fmtFull(stmt - book), row);
    return Result.ok(row);
  }

  /**
   * Returns the last matching reconciliation in store order, or null when the month has none.
   */
  public Map<String, Object> bankRecStatus(String monthISO) {
    ensure();
    String ymStr = monthISO != null && monthISO.length() >= 7 ? monthISO.substring(0, 7) : "";
    Map<String, Object> existing = null;
    for (Map<String, Object> r : live("bankRecs")) if (ymStr.equals(str(r.get("monthISO")))) existing = r;
    return existing;
  }

  /** Income head account code (4xxx chart) for an income entry, chosen by its
   *  fund's type and then by its source. */
  public String incomeHeadCode(Map<String, Object> i) {
    Map<String, Object> fund = i.get("fundId") == null ? null : get("funds", str(i.get("fundId")));
    // The fund type decides first, so income into a zakat fund maps to 4100 whatever its source.
    if (fund != null && "zakat".equals(str(fund.get("fundType")))) return "4100";
    if (fund != null && ("sadaqah_wajibah".equals(str(fund.get("fundType")))
        || "sadaqah".equals(str(fund.get("fundType"))))) return "4200";
    // Only then does the source decide: fee maps to 4400 and chanda to 4000.
    if ("fee".equals(str(i.get("source")))) return "4400";
    if ("chanda".equals(str(i.get("source")))) return "4000";
    return "4300"; // any other source
  }

    // ─── Chart-of-Accounts head codes ───────────────────────────────────────────
    /** Expense category → expense head code. */
    public static String expenseHeadCode(String category) {
        // Matches substrings of the lower-cased argument, which journal passes as the category id;
        // a null or empty id gives 5000.
        String l = category == null ? "" : category.toLowerCase(Locale.US);
        if (l.isEmpty()) return "5000";
        if (l.contains("salary")) return "5100";
        if (l.contains("electricity") || l.contains("gas") || l.contains("water") || l.contains("bills")) return "5200";
        if (l.contains("food")) return "5300";
        // Rule order matters: mx_d_food gives 5300, mx_d_bills gives 5200 and mx_m_iftar falls
        // through to 5000.
        if (l.contains("construction") || l.contains("repair") || l.contains("carpet")) return "5400";
        if (l.contains("books") || l.contains("uniform") || l.contains("exams") || l.contains("sponsorship") || l.contains("medical")) return "5500";
        return "5000";
    }

    /** Journal lines for the posted income and expense records in the date range. */
    public List<Map<String, Object>> journal(String from, String to) {
        ensure();
        List<Map<String, Object>> records = new ArrayList<>();
        // Each posted income or expense in range becomes a wrapper holding its date, creation time
        // and kind, so both kinds sort together.
        for (Map<String, Object> in : live("income")) {
            if (!"posted".equals(str(in.get("status")))) continue;
            if (!inRange(str(in.get("dateISO")), from, to)) continue;
            Map<String, Object> rec = draft("dateISO", MmCore.str(in.get("dateISO")), "createdAt", MmCore.str(in.get("createdAt")),
                "kind", "income");
            rec.put("rec", in);
            records.add(rec);
        }
        for (Map<String, Object> ex : live("expenses")) {
            if (!"posted".equals(str(ex.get("status")))) continue;
            if (!inRange(str(ex.get("dateISO")), from, to)) continue;
            Map<String, Object> rec = draft("dateISO", MmCore.str(ex.get("dateISO")), "createdAt", MmCore.str(ex.get("createdAt")),
                "kind", "expense");
            rec.put("rec", ex);
            records.add(rec);
        }
        // sort by date, then creation time
        Collections.sort(records, byDateCreated);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rec : records) {
            Map<String, Object> r = mapOf(rec.get("rec"));
            long amount = MmCore.lng(r.get("amountPaisa"));
            if ("income".equals(MmCore.str(rec.get("kind")))) {
                // The debit side depends on mode: in-kind goes to 1500, bank or wallet to 1200,
                // anything else, including no mode, to 1100. A 5,000 bank donation gives a 1200
                // debit and an income-head credit, both 5,000.
                String fundCode = "inkind".equals(MmCore.str(r.get("mode"))) ? "1500"
                    : ("bank".equals(MmCore.str(r.get("mode"))) || "wallet".equals(MmCore.str(r.get("mode")))) ? "1200" : "1100";
                out.add(jLine(rec, r, fundCode, MmCore.str(r.get("entity")), amount, 0L));
                out.add(jLine(rec, r, incomeHeadCode(r), MmCore.str(r.get("entity")), 0L, amount)); // credit — revenue
            } else {
                // Expenses debit one head line per leg under the leg's entity and credit the cash
                // or bank account once for amountPaisa under the record's own entity, which is
                // SHARED for split expenses.
                String fundCode = ("bank".equals(MmCore.str(r.get("mode"))) || "wallet".equals(MmCore.str(r.get("mode")))) ? "1200" : "1100";
                for (Leg leg : expenseLegs(r)) {
                    out.add(jLine(rec, r, expenseHeadCode(MmCore.strOrNull(r.get("categoryId"))), leg.entity, leg.amountPaisa, 0L)); // debit — head
                }
                out.add(jLine(rec, r, fundCode, MmCore.str(r.get("entity")), 0L, amount)); // credit — fund it came from
            }
        }
        return out;
    }

    /**
     * The voucher column shows the receipt number for income and the voucher number for expenses;
     * accountName comes from coaName.
     */
    private Map<String, Object> jLine(Map<String, Object> rec, Map<String, Object> r, String accountCode, String entity, long debit, long credit) {
        return draft(
            "dateISO", MmCore.str(rec.get("dateISO")),
            "voucher", MmCore.str(r.get("income".equals(MmCore.str(rec.get("kind"))) ? "receiptNo" : "voucherNo")),
            "accountCode", accountCode,
            "accountName", coaName(accountCode),
            "entity", entity,
            "debitPaisa", debit,
            "creditPaisa", credit,
            "refType", MmCore.str(rec.get("kind")),
            "refId", MmCore.str(r.get("id")));
    }

    /**
     * Trial balance over the journal for an optional month period. Totals are
     * sums of the journal lines; {@code balanced} tells whether the two sides agree.
     */
    public Map<String, Object> trialBalance(String period) {
        ensure();
        String from = null, to = null;
        // A null period covers the whole journal; otherwise period is a yyyy-MM month.
        if (period != null) {
            String[] range = monthRange(period);
            from = range[0];
            to = range[1];
        }
        // Rows are keyed by account code, and balanced compares the two grand totals exactly.
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        long totalDebit = 0, totalCredit = 0;
        for (Map<String, Object> l : journal(from, to)) {
            Map<String, Object> row = byCode.get(MmCore.str(l.get("accountCode")));
            if (row == null) {
                row = draft("code", MmCore.str(l.get("accountCode")), "name", MmCore.str(l.get("accountName")),
                    "debitPaisa", 0L, "creditPaisa", 0L);
                byCode.put(MmCore.str(l.get("accountCode")), row);
            }
            row.put("debitPaisa", MmCore.lng(row.get("debitPaisa")) + MmCore.lng(l.get("debitPaisa")));
            row.put("creditPaisa", MmCore.lng(row.get("creditPaisa")) + MmCore.lng(l.get("creditPaisa")));
            totalDebit += MmCore.lng(l.get("debitPaisa"));
            totalCredit += MmCore.lng(l.get("creditPaisa"));
        }
        List<Map<String, Object>> rows = new ArrayList<>(byCode.values());
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                return MmCore.str(a.get("code")).compareTo(MmCore.str(b.get("code")));
            }
        });
        return draft("rows", new ArrayList<>(rows), "totalDebitPaisa", totalDebit, "totalCreditPaisa", totalCredit,
            "balanced", totalDebit == totalCredit);
    }

    /**
     * Trial balance per entity. Credits of {@code SHARED} expenses are split
     * across the entities in proportion to the expense's legs. Each entity's
     * debits should equal its own credits.
     */
    public Map<String, Object> trialBalanceByEntity(String period) {
        ensure();
        String from = null, to = null;
        if (period != null) {
            String[] range = monthRange(period);
            from = range[0];
            to = range[1];
        }
        Map<String, Map<String, Map<String, Object>>> rowsByEntity = new LinkedHashMap<>();
        Map<String, long[]> totalsByEntity = new LinkedHashMap<>(); // [debit, credit]
        for (String e : ENTITIES) {
            rowsByEntity.put(e, new LinkedHashMap<String, Map<String, Object>>());
            totalsByEntity.put(e, new long[]{0, 0});
        }
        for (Map<String, Object> l : journal(from, to)) {
            String entity = MmCore.str(l.get("entity"));
            long debit = MmCore.lng(l.get("debitPaisa"));
            long credit = MmCore.lng(l.get("creditPaisa"));
            // Lines of MOSQUE or MADRASA go straight to that entity.
            if (rowsByEntity.containsKey(entity)) {
                addTbLine(rowsByEntity.get(entity), totalsByEntity.get(entity), l, debit, credit);
                continue;
            }
            // SHARED expense — split the credit by the legs' amounts; the last leg takes the remainder.
            if ("SHARED".equals(entity) && "expense".equals(MmCore.str(l.get("refType")))) {
                // Legs are read back from the stored expense; a missing expense leaves the SHARED
                // credit unallocated.
                Map<String, Object> exp = get("expenses", MmCore.str(l.get("refId")));
                List<Leg> legs = exp == null ? new ArrayList<Leg>() : expenseLegs(exp);
                long legSum = 0;
                for (Leg leg : legs) legSum += leg.amountPaisa;
                long allocated = 0;
                for (int i = 0; i < legs.size(); i++) {
                    Leg leg = legs.get(i);
                    if (!rowsByEntity.containsKey(leg.entity)) continue;
                    // Each leg gets the credit times its share of the leg total, rounded. Credit
                    // 100 with legs 1 and 2 gives 33 and 67.
                    long share = (i == legs.size() - 1 || legSum == 0)
                        ? (credit - allocated) : Math.round((double) credit * leg.amountPaisa / legSum);
                    allocated += share;
                    addTbLine(rowsByEntity.get(leg.entity), totalsByEntity.get(leg.entity), l, 0, share);
                }
            }
        }
        Map<String, Object> byCode = new LinkedHashMap<>();
        for (String e : ENTITIES) {
            List<Map<String, Object>> rows = new ArrayList<>(rowsByEntity.get(e).values());
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return MmCore.str(a.get("code")).compareTo(MmCore.str(b.get("code")));
                }
            });
            long debit = totalsByEntity.get(e)[0];
            long credit = totalsByEntity.get(e)[1];
            byCode.put(e, draft("rows", new ArrayList<>(rows), "totalDebitPaisa", debit, "totalCreditPaisa", credit,
                "balanced", debit == credit));
        }
        return byCode;
    }

    /**
     * Adds one line's debit and credit to the account row, creating it on first use, and to the
     * entity's totals array.
     */
    private static void addTbLine(Map<String, Map<String, Object>> rows, long[] totals, Map<String, Object> l,
                                  long debit, long credit) {
        Map<String, Object> row = rows.get(MmCore.str(l.get("accountCode")));
        if (row == null) {
            row = draft("code", MmCore.str(l.get("accountCode")), "name", MmCore.str(l.get("accountName")),
                "debitPaisa", 0L, "creditPaisa", 0L);
            rows.put(MmCore.str(l.get("accountCode")), row);
        }
        row.put("debitPaisa", MmCore.lng(row.get("debitPaisa")) + debit);
        row.put("creditPaisa", MmCore.lng(row.get("creditPaisa")) + credit);
        totals[0] += debit;
        totals[1] += credit;
    }

    // ─── FUND TRACING + ITEM TRACING ────────────────────────────────────────────
    public Map<String, Object> traceFund(String fundId) {
        ensure();
        // In rows are the fund's posted income records.
        List<Map<String, Object>> inRows = new ArrayList<>();
        List<Map<String, Object>> outRows = new ArrayList<>();
        for (Map<String, Object> in : live("income")) {
            if ("posted".equals(str(in.get("status"))) && fundId != null && fundId.equals(str(in.get("fundId")))) {
                inRows.add(in);
            }
        }
        for (Map<String, Object> ex : live("expenses")) {
            if (!"posted".equals(str(ex.get("status")))) continue;
            // Out rows pair each posted expense with the amount of its leg on this fund.
            for (Leg leg : expenseLegs(ex)) { // split may span funds
                if (fundId == null || !fundId.equals(leg.fundId)) continue;
                outRows.add(draft("expense", ex, "legPaisa", leg.amountPaisa));
            }
        }
        // fund is null when the id is unknown or soft-deleted, while the balance still sums
        // records tagged with it.
        return draft("fund", get("funds", fundId), "balancePaisa", fundBalance(fundId), "inRows", inRows, "outRows", outRows);
    }

    /** Movement chain of an inventory item, with its current balance. */
    public Map<String, Object> traceItem(String itemId) {
        ensure();
        List<Map<String, Object>> moves = new ArrayList<>();
        for (Map<String, Object> m : live("inventoryMoves")) {
            if (MmCore.str(m.get("itemId")).equals(itemId)) moves.add(m);
        }
        // Moves are ordered by date, then creation time.
        Collections.sort(moves, byDateCreated);
        List<Map<String, Object>> chain = new ArrayList<>();
        for (Map<String, Object> m : moves) {
            String type = MmCore.str(m.get("type"));
            String refType = MmCore.str(m.get("refType"));
            String refLabel;
            // Each move is labeled from its direction and refType; an in-kind receipt shows its
            // receipt number and the donor, or the anonymous label.
            if ("in".equals(type) && "income".equals(refType)) {
                Map<String, Object> in = get("income", MmCore.str(m.get("refId")));
                String donor = (in != null && !MmCore.truthy(in.get("anonymous")) && !MmCore.str(in.get("donorName")).isEmpty()) ? MmCore.str(in.get("donorName")) : "گمنام";
                refLabel = "آمدن رسید " + (in == null ? "" : MmCore.str(in.get("receiptNo"))) + " (" + donor + ")";
            } else if ("out".equals(type) && "kitchen".equals(refType)) {
                refLabel = "کچن کھپت";
            } else if ("out".equals(type) && "reversal".equals(refType)) {
                refLabel = "منسوخی واپسی";
            } else if ("out".equals(type) && "expense".equals(refType)) {
                refLabel = "خرچ";
            } else if ("manual".equals(refType)) {
                refLabel = "in".equals(type) ? "دستی داخل" : "دستی اخراج";
            } else {
                refLabel = refType;
            }
            chain.add(draft(
                "dateISO", MmCore.str(m.get("dateISO")),
                "dir", "in".equals(type) ? "in" : "out",
                "qty", MmCore.dbl(m.get("qty")),
                "refType", refType,
                "refLabel", refLabel,
                "note", MmCore.str(m.get("note"))));
        }
        Map<String, Object> result = draft("item", get("inventory", itemId), "chain", chain);
        double bal = inventoryBalance(itemId);
        result.put("balance", bal == Math.floor(bal) ? (Object) (long) bal : Double.valueOf(bal)); // whole numbers as Long
        return result;
    }

    // ─── alerts + anomalies ───────────────────────────────────────────────
    public List<Map<String, Object>> alerts(String asOfISO) {
        ensure();
        // asOf must be yyyy-MM-dd, since the year, month and day are cut from fixed positions
        // below.
        String asOf = asOfISO == null ? todayISO() : asOfISO;
        List<Map<String, Object>> out = new ArrayList<>();

        // 1. pending approvals
        List<Map<String, Object>> pending = new ArrayList<>();
        for (Map<String, Object> e : live("expenses")) {
            if ("pending".equals(str(e.get("status")))) pending.add(e);
        }
        // Pending expenses produce one alert with their count, pointing at the first pending one
        // in store order.
        if (!pending.isEmpty()) {
            out.add(draft("type", "pending_approval",
                "textUr", pending.size() + " خرچ منظوری کے منتظر ہیں۔",
                "refId", str(pending.get(0).get("id"))));
        }

        // 2. low stock.
        for (Map<String, Object> it : inventoryReport()) {
            if (MmCore.truthy(it.get("low"))) {
                out.add(draft("type", "low_stock",
                    "textUr", "ذخیرہ کم ہے: " + MmCore.str(it.get("name")) + " — باقی " + MmCore.numStr(it.get("balance")) + " " + MmCore.str(it.get("unit")),
                    "refId", MmCore.str(it.get("itemId"))));
            }
        }

        // 3. budgets of the current month or year that are over.
        String ym = ymOf(asOf);
        String yr = asOf.substring(0, 4);
        for (Map<String, Object> b : live("budgets")) {
            boolean applies = ("monthly".equals(MmCore.str(b.get("period"))) && ym.equals(MmCore.str(b.get("periodKey"))))
                || ("annual".equals(MmCore.str(b.get("period"))) && yr.equals(MmCore.str(b.get("periodKey"))));
            // Over means spent strictly above the budget amount; monthly budgets use asOf's month
            // and annual ones its year.
            if (applies && budgetCheck(b).over) {
                BudgetCheck bc = budgetCheck(b);
                out.add(draft("type", "budget_over",
                    "textUr", "بجٹ سے تجاوز: " + MmCore.str(b.get("entity")) + " " + MmCore.str(b.get("periodKey")) + " — خرچ " + MmCore.fmtFull(bc.spentPaisa) + " / بجٹ " + MmCore.fmtFull(MmCore.lng(b.get("amountPaisa"))),
                    "refId", MmCore.str(b.get("id"))));
            }
        }

        // 4. salary due (days 1–7) — active staff with no posted/pending record this month.
        int day = Integer.parseInt(asOf.substring(8, 10));
        // Salary reminders appear only on days 1 to 7 and skip staff with a posted or pending
        // payroll for the month; reversed rows do not count as paid.
        if (day >= 1 && day <= 7) {
            for (Map<String, Object> s : live("staff")) {
                if (!MmCore.truthy(s.get("active"))) continue;
                boolean paid = false;
                for (Map<String, Object> p : live("payroll")) {
                    if (MmCore.str(s.get("id")).equals(MmCore.str(p.get("staffId"))) && ym.equals(MmCore.str(p.get("monthISO")))
                        && ("posted".equals(MmCore.str(p.get("status"))) || "pending".equals(MmCore.str(p.get("status"))))) {
                        paid = true;
                    }
                }
                if (!paid) {
                    out.add(draft("type", "salary_due",
                        "textUr", "تنخواہ باقی ہے: " + MmCore.str(s.get("name")) + " (" + ym + ")",
                        "refId", MmCore.str(s.get("id"))));
                }
            }
        }
        return out;
    }

    /**
     * Sorts a copy; for an even count the two middle values are averaged and rounded, so [100,
     * 300] gives 200 and [1, 2] gives 2.
     */
    static long medianOf(List<Long> xs) {
        if (xs.isEmpty()) return 0L;
        List<Long> s = new ArrayList<>(xs);
        Collections.sort(s);
        int mid = s.size() / 2;
        return s.size() % 2 == 1 ? s.get(mid) : Math.round((s.get(mid - 1) + s.get(mid)) / 2.0);
    }

    /**
     * Heuristic advice only. Fuzzy duplicate = same entity + same day + same
     * amount + (payee OR category OR donor) match.
     */
    public List<Map<String, Object>> checkAnomalies(Map<String, Object> d) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        if (d == null) d = draft();
        // Any kind other than income is treated as expense.
        String kind = "income".equals(MmCore.str(d.get("kind"))) ? "income" : "expense";
        long amt = MmCore.lng(d.get("amountPaisa"));
        // A zero or negative amount gets no advice.
        if (amt <= 0) return out;

        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> r : live("income".equals(kind) ? "income" : "expenses")) {
            if ("posted".equals(MmCore.str(r.get("status")))) pool.add(r);
        }
        Collections.sort(pool, new Comparator<Map<String, Object>>() {
            @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                return MmCore.str(b.get("createdAt")).compareTo(MmCore.str(a.get("createdAt"))); // newest first
            }
        });
        // The comparison pool is the twenty newest posted records of the same kind.
        List<Map<String, Object>> sample = pool.subList(0, Math.min(20, pool.size()));
        List<Long> amounts = new ArrayList<>();
        for (Map<String, Object> r : sample) amounts.add(MmCore.lng(r.get("amountPaisa")));
        long median = medianOf(amounts);
        // Unusual when there is no history and the amount exceeds 50,000,000 paisa (Rs 500,000),
        // or when it is more than three times the median; median 10,000 flags anything above
        // 30,000.
        boolean unusual = (sample.isEmpty() && amt > 500_000 * 100L) || (median > 0 && amt > median * 3);
        if (unusual) {
            out.add(draft("type", "unusual_amount",
                "textUr", "یہ رقم معمول سے غیر معمولی بڑی ہے: " + MmCore.fmtFull(amt) + " — درج کرنے سے پہلے دوبارہ جانچ لیں۔"));
        }

        for (Map<String, Object> o : sample) {
            if (!"posted".equals(MmCore.str(o.get("status")))) continue;
            // A duplicate needs the same entity, amount and date plus one matching detail: payee,
            // category, or for income the donor name. The first hit is enough.
            boolean dupe = MmCore.str(d.get("entity")).equals(MmCore.str(o.get("entity")))
                && MmCore.lng(o.get("amountPaisa")) == amt
                && MmCore.str(d.get("dateISO")).equals(MmCore.str(o.get("dateISO")))
                && ((!MmCore.str(d.get("payee")).isEmpty() && MmCore.str(o.get("payee")).equals(MmCore.str(d.get("payee"))))
                    || (d.get("categoryId") != null && o.get("categoryId") != null && MmCore.str(o.get("categoryId")).equals(MmCore.str(d.get("categoryId"))))
                    || ("income".equals(kind) && !MmCore.str(d.get("donorName")).isEmpty() && MmCore.str(o.get("donorName")).equals(MmCore.str(d.get("donorName")))));
            if (dupe) {
                out.add(draft("type", "duplicate",
                    "textUr", "اسی تاریخ کو اتنی ہی رقم کا ایسا ہی اندراج پہلے سے موجود ہے — ممکنہ دوہرا اندراج۔"));
                break;
            }
        }
        return out;
    }

    // ─── AMOUNT TO URDU WORDS (pure function) ──────────────────────────────────
    static String urduWords(long n) {
        // Splits into crore, lakh, thousand, hundred and a remainder. The crore part recurses, and
        // each other part is below 100 so it indexes URDU_NUM_99 directly; 12,345,678 gives 1
        // crore, 23 lakh, 45 thousand, 6 hundred and 78. The sign is dropped.
        long a = Math.abs(n);
        if (a == 0) return "صفر";
        List<String> parts = new ArrayList<>();
        long crore = a / 10_000_000L;
        if (crore != 0) {
            parts.add(urduWords(crore) + " کروڑ");
            a %= 10_000_000L;
        }
        long lakh = a / 100_000L;
        if (lakh != 0) {
            parts.add(URDU_NUM_99[(int) lakh] + " لاکھ");
            a %= 100_000L;
        }
        long thousand = a / 1_000L;
        if (thousand != 0) {
            parts.add(URDU_NUM_99[(int) thousand] + " ہزار");
            a %= 1_000L;
        }
        long hundred = a / 100L;
        if (hundred != 0) {
            parts.add(URDU_NUM_99[(int) hundred] + " سو");
            a %= 100L;
        }
        if (a != 0) parts.add(URDU_NUM_99[(int) a]);
        return MmParser.join(parts, " ");
    }

    /**
     * Rupees and paise are worded separately, and the paise part appears only when non-zero:
     * 150,050 paisa gives 1,500 rupees and 50 paise, with a leading negative word for negative
     * amounts.
     */
    public static String amountInWords(long paisa) {
        long rupees = Math.abs(paisa) / 100;
        long paise = Math.abs(paisa) % 100;
        String neg = paisa < 0 ? "منفی " : "";
        String out = neg + urduWords(rupees) + " روپے";
        if (paise != 0) out += " اور " + urduWords(paise) + " پیسے";
        return out;
    }

    /**
     * Expects 0 to 999: 345 gives Three Hundred Forty Five, 15 gives Fifteen and 0 gives an empty
     * string.
     */
    static String enUnder1000(long n) {
        List<String> parts = new ArrayList<>();
        long h = n / 100;
        if (h != 0) parts.add(EN_ONES[(int) h] + " Hundred");
        long rem = n % 100;
        if (rem >= 20) {
            parts.add(EN_TENS[(int) (rem / 10)] + (rem % 10 != 0 ? " " + EN_ONES[(int) (rem % 10)] : ""));
        } else if (rem != 0) {
            parts.add(EN_ONES[(int) rem]);
        }
        return MmParser.join(parts, " ");
    }

    /**
     * Convert an integer amount in paisa to English words, "Rupees … and
     * Paise … Only".
     */
    public static String amountInWordsEn(long amountPaisa) {
        // Example: 150,050 paisa gives Rupees One Thousand Five Hundred and Paise Fifty Only; the
        // sign is dropped.
        long r = Math.abs(amountPaisa) / 100L;
        long p = Math.abs(amountPaisa) % 100L;
        String s = "Rupees " + enWords(r);
        if (p != 0L) s += " and Paise " + enWords(p);
        return s + " Only";
    }

    /** English words for the magnitude in crore, lakh, thousand and hundreds. */
    static String enWords(long n) {
        // Same crore, lakh and thousand split as urduWords, with crore recursing; 12,345,678 gives
        // One Crore Twenty Three Lakh Forty Five Thousand Six Hundred Seventy Eight.
        long num = Math.abs(n);
        if (num == 0L) return "Zero";
        List<String> parts = new ArrayList<>();
        long cr = num / 10000000L;
        if (cr != 0L) { parts.add(enWords(cr) + " Crore"); num %= 10000000L; }
        long lk = num / 100000L;
        if (lk != 0L) { parts.add(enUnder1000(lk) + " Lakh"); num %= 100000L; }
        long th = num / 1000L;
        if (th != 0L) { parts.add(enUnder1000(th) + " Thousand"); num %= 1000L; }
        if (num != 0L) parts.add(enUnder1000(num));
        return MmParser.join(parts, " ");
    }

    // ── Receipt verification ─────────────────────────────────────────────

    /**
     * Short human-checkable code for a receipt: "MM-" + six base-36 digits
     * of a 32-bit FNV-1a hash over the receipt's key fields.
     */
    public static String receiptCode(Map<String, Object> rcp) {
        if (rcp == null) rcp = draft();
        // The key joins id, receipt number, amount text, date and donor name with |; numStr
        // renders the amount so 150000.0 and 150000 hash the same.
        String s = str(rcp.get("id")) + "|" + str(rcp.get("receiptNo")) + "|"
                + (rcp.get("amountPaisa") == null ? "null"
                   : numStr(rcp.get("amountPaisa"))) + "|"
                + str(rcp.get("dateISO")) + "|" + str(rcp.get("donorName"));
        // When amountPaisa is missing, the key is rebuilt with the literal undefined in that slot,
        // replacing the text built above.
        if (rcp.get("amountPaisa") == null) {
            // a missing amount is hashed as "undefined"
            s = str(rcp.get("id")) + "|" + str(rcp.get("receiptNo")) + "|"
                    + "undefined" + "|" + str(rcp.get("dateISO")) + "|"
                    + str(rcp.get("donorName"));
        }
        // FNV-1a over UTF-16 chars: start from the offset basis 2166136261, xor each char,
        // multiply by 16777619 and mask back to 32 bits.
        long h = 2166136261L;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            h = (h * 16777619L) & 0xffffffffL; // keep 32 bits
        }
        // A 32-bit value takes up to seven base-36 digits because 36^6 is 2,176,782,336, so
        // shorter codes are left-padded with 0 and longer ones keep the last six.
        String code = Long.toString(h, 36).toUpperCase(Locale.US);
        while (code.length() < 6) code = "0" + code;
        if (code.length() > 6) code = code.substring(code.length() - 6);
        return "MM-" + code;
    }

    /** Public receipt verification. Safe fields only. */
    public Map<String, Object> receiptVerify(String code) {
        ensure();
        if (code == null) return null;
        // Input is trimmed and upper-cased to match the generated form.
        String cn = code.trim().toUpperCase(Locale.US);
        for (Map<String, Object> m : live("income")) {
            String status = str(m.get("status"));
            if (!("posted".equals(status) || "reversed".equals(status))) continue;
            // Each posted or reversed income has its code recomputed until one matches, so a
            // reversed receipt still verifies with its status shown.
            if (!receiptCode(m).equals(cn)) continue;
            // Only receipt-level fields are returned, with the donor name replaced by the
            // anonymous label when the receipt was anonymous.
            return draft(
                    "receiptNo", str(m.get("receiptNo")),
                    "amountPaisa", lng(m.get("amountPaisa")),
                    "dateISO", str(m.get("dateISO")),
                    "entity", str(m.get("entity")),
                    "status", status,
                    "donorName", truthy(m.get("anonymous")) ? "گمنام" : str(m.get("donorName")));
        }
        return null;
    }

    // ── Agent mailbox ────────────────────────────────────────────────────

    public void addAgentMessage(String kind, String textUr, String textEn, String dataJson) {
        ensure();
        // Messages are stamped with today's date; null parts are saved as empty strings and
        // dataJson is kept as raw text.
        save("agentMessages", mkRec("mxmsg", draft(
                "kind", kind == null ? "" : kind,
                "textUr", textUr == null ? "" : textUr,
                "textEn", textEn == null ? "" : textEn,
                "msgDate", todayISO(),
                "dataJson", dataJson == null ? "" : dataJson)));
    }

    /**
     * Returns live messages in store order.
     */
    public List<Map<String, Object>> agentMessages() {
        ensure();
        return live("agentMessages");
    }

    // ── Madrasa/Mosque domain ────────────────────────────────────────────

    /** Add a class. Returns {ok,error,record}. */
    public Result addClass(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("name")).isEmpty()) return Result.err("name_required");
        // Classes always belong to the madrasa.
        Map<String, Object> c = mkRec("mxcls", draft(
                "name", str(p.get("name")), "entity", "MADRASA",
                "teacherId", p.get("teacherId"), "note", str(p.get("note"))));
        save("classes", c);
        audit(actor, "class_add", "classes", str(c.get("id")),
                "نئی کلاس: " + str(c.get("name")), null);
        return Result.ok(c);
    }

    /** Record a progress entry. */
    public Result recordProgress(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("studentId")).isEmpty()) return Result.err("student_required");
        // The type defaults to nazra and quality to good; ayah and page fields are stored as
        // given.
        Map<String, Object> r = mkRec("mxprg", draft(
                "studentId", str(p.get("studentId")),
                "type", p.get("type") == null ? "nazra" : str(p.get("type")),
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "surah", str(p.get("surah")),
                "ayahFrom", p.get("ayahFrom"),
                "ayahTo", p.get("ayahTo"),
                "sabaq", str(p.get("sabaq")),
                "sabqi", str(p.get("sabqi")),
                "manzil", str(p.get("manzil")),
                "kitab", str(p.get("kitab")),
                "pages", p.get("pages"),
                "quality", p.get("quality") == null ? "good" : str(p.get("quality")),
                "note", str(p.get("note"))));
        save("progress", r);
        audit(actor, "progress_add", "progress", str(r.get("id")),
                "تعلیمی پیش رفت: " + str(r.get("type")), null);
        return Result.ok(r);
    }

    /**
     * Upsert attendance for (dateISO, kind). A null dateISO means
     * todayISO(). entries is a list of {refId,status}. Returns {ok, records[]}.
     */
    public Result setAttendance(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        String dateISO = p.get("dateISO") == null ? todayISO() : str(p.get("dateISO"));
        // Any kind other than staff is recorded as student attendance.
        String kind = "staff".equals(str(p.get("kind"))) ? "staff" : "student";
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object ee : listOf(p.get("entries"))) {
            Map<String, Object> e = mapOf(ee);
            Map<String, Object> ex = null;
            // The upsert key is date, kind and refId: an existing row gets the new status,
            // otherwise a row is created, so re-marking a day does not duplicate it.
            for (Map<String, Object> a : live("attendance")) {
                if (dateISO.equals(str(a.get("dateISO"))) && kind.equals(str(a.get("kind")))
                        && str(e.get("refId")).equals(str(a.get("refId")))) { ex = a; break; }
            }
            if (ex != null) { ex.put("status", str(e.get("status"))); touch(ex); save("attendance", ex); }
            else {
                Map<String, Object> nv = mkRec("mxatt", draft(
                        "dateISO", dateISO, "kind", kind, "refId", e.get("refId"), "status", str(e.get("status"))));
                save("attendance", nv);
                ex = nv;
            }
            out.add(ex);
        }
        // One audit entry covers the whole batch with the number of rows touched.
        audit(actor, "attendance_set", "attendance", null, "حاضری " + dateISO + " (" + kind + "): " + out.size(), null);
        Result res = new Result(); res.ok = true; res.records = out;
        return res;
    }

    /** Add an exam schedule. */
    public Result addExam(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("title")).isEmpty()) return Result.err("name_required");
        List<Object> subs = new ArrayList<>();
        // Subjects are normalized to a name and numeric total, which examResults and studentCard
        // use as each subject's maximum.
        for (Object s : listOf(p.get("subjects"))) {
            Map<String, Object> m = mapOf(s);
            subs.add(draft("name", str(m.get("name")), "total", dbl(m.get("total"))));
        }
        Map<String, Object> e = mkRec("mxexm", draft(
                "title", str(p.get("title")),
                "classId", p.get("classId"),
                "monthISO", p.get("monthISO") == null ? ymOf(todayISO()) : str(p.get("monthISO")),
                "subjects", subs));
        save("exams", e);
        audit(actor, "exam_add", "exams", str(e.get("id")), "نیا امتحان: " + str(e.get("title")), null);
        return Result.ok(e);
    }

    /** Upsert a mark (one per subject per student per exam). */
    public Result saveMarks(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> ex = null;
        // The upsert key is exam, student and subject; an existing mark only has obtained
        // replaced.
        for (Map<String, Object> a : live("marks")) {
            if (str(p.get("examId")).equals(str(a.get("examId")))
                    && str(p.get("studentId")).equals(str(a.get("studentId")))
                    && str(p.get("subject")).equals(str(a.get("subject")))) { ex = a; break; }
        }
        Map<String, Object> out;
        if (ex != null) {
            ex.put("obtained", dbl(p.get("obtained"))); touch(ex); save("marks", ex); out = ex;
        } else {
            out = mkRec("mxmrk", draft(
                    "examId", p.get("examId"), "studentId", p.get("studentId"),
                    "subject", p.get("subject"), "obtained", dbl(p.get("obtained"))));
            save("marks", out);
        }
        audit(actor, "marks_save", "marks", str(out.get("id")),
                "نمبر درج: " + str(out.get("subject")) + " " + numStr(out.get("obtained")), null);
        return Result.ok(out);
    }

    // ── Results / student card (pure reads) ──────────────────────────────

    /** Grade for a percentage. */
    public static String gradeForPct(double p) {
        // Bands step every ten points from 90 down to 50, and anything below 50 falls in the last
        // band; 85 lands in the second.
        if (p >= 90) return "ممتاز";
        if (p >= 80) return "عمدہ";
        if (p >= 70) return "اچھا";
        if (p >= 60) return "مناسب";
        if (p >= 50) return "کمزور";
        return "ناقص";
    }

    /** Result sheet for an exam — totals, % and grade per student. */
    public List<Map<String, Object>> examResults(String examId) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> exam = get("exams", examId);
        if (exam == null) return out;
        Map<String, double[]> tot = new LinkedHashMap<>(); // obtainedTotal, maxTotal
        for (Map<String, Object> m : live("marks")) {
            if (!examId.equals(str(m.get("examId")))) continue;
            double subjTotal = 0;
            // Each mark adds its obtained value and the subject's total from the exam; a subject
            // not listed on the exam adds 0 to the maximum.
            for (Object s : listOf(exam.get("subjects"))) {
                Map<String, Object> sm = mapOf(s);
                if (str(sm.get("name")).equals(str(m.get("subject")))) subjTotal = dbl(sm.get("total"));
            }
            double[] t = tot.get(str(m.get("studentId")));
            if (t == null) { t = new double[]{0, 0}; tot.put(str(m.get("studentId")), t); }
            t[0] += dbl(m.get("obtained"));
            t[1] += subjTotal;
        }
        for (Map.Entry<String, double[]> en : tot.entrySet()) {
            // Two decimals: 170 of 200 gives 85.0. A student with no maximum gets 0.
            double pct = en.getValue()[1] > 0 ? Math.round(en.getValue()[0] * 10000d / en.getValue()[1]) / 100.0 : 0;
            Map<String, Object> row = draft("studentId", en.getKey(), "pct", pct, "grade", gradeForPct(pct));
            row.put("obtainedTotal", en.getValue()[0] == Math.floor(en.getValue()[0]) ? (Object) Long.valueOf((long) en.getValue()[0]) : Double.valueOf(en.getValue()[0]));
            row.put("maxTotal", en.getValue()[1] == Math.floor(en.getValue()[1]) ? (Object) Long.valueOf((long) en.getValue()[1]) : Double.valueOf(en.getValue()[1]));
            out.add(row);
        }
        return out;
    }

    /**
     * Unified student card for a month. Attendance counts only records dated
     * on or before the month's last day; latest progress per type; exam
     * results; arrears. month null ⇒ todayISO's month.
     */
    public Map<String, Object> studentCard(String studentId, String month) {
        ensure();
        Map<String, Object> s = get("students", studentId);
        if (s == null) return null;
        String ym = month == null ? ymOf(todayISO()) : month;
        // Attendance counts every record up to the month's last day, not only that month's.
        String end = monthRange(ym)[1];
        Map<String, Object> sp = s.get("sponsorId") == null ? null : get("sponsors", str(s.get("sponsorId")));
        Map<String, Object> cls = s.get("classId") == null ? null : get("classes", str(s.get("classId")));
        long p = 0, ab = 0, lv = 0;
        for (Map<String, Object> a : live("attendance")) {
            if (!"student".equals(str(a.get("kind"))) || !studentId.equals(str(a.get("refId")))) continue;
            if (str(a.get("dateISO")).compareTo(end) > 0) continue;
            if ("present".equals(str(a.get("status")))) p++;
            else if ("absent".equals(str(a.get("status")))) ab++;
            else if ("leave".equals(str(a.get("status")))) lv++;
        }
        long tot = p + ab + lv;
        Map<String, Object> att = draft("present", p, "absent", ab, "leave", lv,
                "pct", tot > 0 ? Math.round(p * 10000.0 / tot) / 100.0 : 0.0);
        Map<String, Object> latest = new LinkedHashMap<>();
        // The latest entry per progress type, newest by date then creation time, or null when
        // none.
        for (String t : new String[]{"nazra", "hifz", "nizami"}) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> q : live("progress")) {
                if (studentId.equals(str(q.get("studentId"))) && t.equals(str(q.get("type")))) rows.add(q);
            }
            // newest first: by dateISO, then createdAt
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                    int c = str(b.get("dateISO")).compareTo(str(a.get("dateISO")));
                    return c != 0 ? c : str(b.get("createdAt")).compareTo(str(a.get("createdAt")));
                }
            });
            latest.put(t, rows.isEmpty() ? null : rows.get(0));
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> m : live("marks")) {
            if (!studentId.equals(str(m.get("studentId")))) continue;
            Map<String, Object> ex = get("exams", str(m.get("examId")));
            if (ex == null) continue;
            double st = 0;
            for (Object so : listOf(ex.get("subjects"))) { Map<String, Object> sm = mapOf(so);
                if (str(sm.get("name")).equals(str(m.get("subject")))) st = dbl(sm.get("total")); }
            results.add(draft("examId", str(m.get("examId")), "title", str(ex.get("title")),
                    "subject", str(m.get("subject")), "obtained", Double.valueOf(dbl(m.get("obtained"))),
                    "total", Double.valueOf(st), "pct", Double.valueOf(st > 0 ? Math.round(dbl(m.get("obtained")) * 10000.0 / st) / 100.0 : 0)));
        }
        // Arrears are computed up to the card's month.
        Arrears ar = studentArrears(studentId, ym);
        Map<String, Object> card = draft("student", s, "sponsorName", sp == null ? "" : str(sp.get("name")),
                "className", str(cls == null ? s.get("className") : cls.get("name")),
                "attendance", att, "latestProgress", latest, "results", results,
                "arrears", draft("duePaisa", ar.duePaisa, "paidPaisa", ar.paidPaisa,
                        "waivedPaisa", ar.waivedPaisa, "arrearsPaisa", ar.arrearsPaisa,
                        "monthsDue", new ArrayList<>(ar.monthsDue)));
        return card;
    }

    // ── Timetable / khutba / duties ──────────────────────────────────────

    /** Save a schedule entry (by prayer; global). */
    public Result saveSchedule(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> ex = null;
        // Upsert by prayer name.
        for (Map<String, Object> a : live("schedules")) {
            if (str(p.get("prayer")).equals(str(a.get("prayer")))) { ex = a; break; }
        }
        Map<String, Object> r;
        if (ex != null) {
            // Empty time fields leave the stored ones unchanged, while a present note, even an
            // empty one, replaces the old note.
            if (!str(p.get("time")).isEmpty()) ex.put("time", str(p.get("time")));
            if (!str(p.get("jamaatTime")).isEmpty()) ex.put("jamaatTime", str(p.get("jamaatTime")));
            if (p.get("note") != null) ex.put("note", str(p.get("note")));
            touch(ex); save("schedules", ex); r = ex;
        } else {
            r = mkRec("mxsch", draft("prayer", p.get("prayer"), "entity", "MOSQUE",
                    "time", str(p.get("time")), "jamaatTime", str(p.get("jamaatTime")), "note", str(p.get("note"))));
            save("schedules", r);
        }
        audit(actor, "schedule_save", "schedules", str(r.get("id")),
                "نماز شیڈول: " + str(r.get("prayer")) + " " + str(r.get("time")), null);
        return Result.ok(r);
    }

    /** Add a khutba record. */
    public Result addKhutba(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        // The date defaults to today.
        Map<String, Object> k = mkRec("mxkht", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "khatib", str(p.get("khatib")), "topic", str(p.get("topic")),
                "announcements", str(p.get("announcements"))));
        save("khutbas", k);
        audit(actor, "khutba_add", "khutbas", str(k.get("id")),
                "خطبہ: " + str(k.get("dateISO")) + " " + str(k.get("topic")), null);
        return Result.ok(k);
    }

    /** Add a daily duty row. */
    public Result addDuty(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> d = mkRec("mxdty", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "duty", str(p.get("duty")), "personName", str(p.get("personName")),
                "note", str(p.get("note"))));
        save("duties", d);
        audit(actor, "duty_add", "duties", str(d.get("id")),
                "ڈیوٹی: " + str(d.get("duty")) + " — " + str(d.get("personName")), null);
        return Result.ok(d);
    }

    // ── Services / maintenance / rooms ───────────────────────────────────

    /** Add a service record. */
    public Result addService(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> x = mkRec("mxsvc", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "type", p.get("type") == null ? "other" : str(p.get("type")),
                "personName", str(p.get("personName")), "details", str(p.get("details")),
                "participants", p.get("participants"), "note", str(p.get("note"))));
        save("services", x);
        audit(actor, "service_add", "services", str(x.get("id")),
                "خدمت: " + str(x.get("type")) + " — " + str(x.get("personName")), null);
        return Result.ok(x);
    }

    /** Add a daily maintenance entry (linkable to an expense). */
    public Result addMaintenance(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        // expenseId is only stored as a reference; no expense is created or checked here.
        Map<String, Object> m = mkRec("mxmnt", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "item", str(p.get("item")), "detail", str(p.get("detail")),
                "costPaisa", lng(p.get("costPaisa")), "expenseId", p.get("expenseId")));
        save("maintenance", m);
        audit(actor, "maintenance_add", "maintenance", str(m.get("id")),
                "دیکھ بھال: " + str(m.get("item")), null);
        return Result.ok(m);
    }

    /** Add a room/hall. */
    public Result addRoom(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> rm = mkRec("mxroom", draft(
                "name", str(p.get("name")), "capacity", dbl(p.get("capacity")), "note", str(p.get("note"))));
        save("rooms", rm);
        audit(actor, "room_add", "rooms", str(rm.get("id")), "نیا کمرہ: " + str(rm.get("name")), null);
        return Result.ok(rm);
    }

    // ── Hostel rooms / mess / library ─────

    /** Allocates a room to a student, closing any open allocation of that student first. */
    public Result allocateRoom(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        String fromISO = m.get("fromISO") == null ? todayISO() : str(m.get("fromISO"));
        // close any open allocation for this student first
        for (Map<String, Object> o : live("allocations")) {
            // An allocation is open while toISO is null. Each open one of this student is closed
            // the day before the new one starts, so fromISO 2024-03-10 closes it on 2024-03-09.
            if (str(m.get("studentId")).equals(str(o.get("studentId"))) && o.get("toISO") == null) {
                o.put("toISO", addDaysISO(fromISO, -1));
                touch(o);
                save("allocations", o);
            }
        }
        Map<String, Object> a = mkRec("mxalloc", draft(
                "roomId", m.get("roomId"), "studentId", m.get("studentId"),
                "fromISO", fromISO, "toISO", null));
        save("allocations", a);
        audit(actor, "room_allocate", "allocations", str(a.get("id")), "کمرہ الاٹ: " + fromISO, null);
        return Result.ok(a);
    }

    /** Closes a room allocation. */
    public Result endAllocation(String allocId, String dateISO, String actor) {
        ensure();
        Map<String, Object> a = get("allocations", allocId);
        if (a == null) return Result.err("not_found");
        // The end date is set even when the allocation is already closed; the default end is
        // today.
        a.put("toISO", dateISO != null ? dateISO : todayISO());
        touch(a);
        save("allocations", a);
        audit(actor, "room_end", "allocations", str(a.get("id")), "الاٹمنٹ ختم: " + str(a.get("toISO")), null);
        return Result.ok(a);
    }

    /** Saves the menu of a day (upsert by dateISO). */
    public Result saveMenu(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        String dateISO = m.get("dateISO") == null ? todayISO() : str(m.get("dateISO"));
        Map<String, Object> ex = null;
        for (Map<String, Object> x : live("menus")) {
            if (dateISO.equals(str(x.get("dateISO")))) { ex = x; break; }
        }
        Map<String, Object> x;
        if (ex != null) {
            x = ex;
            // Upsert by date: only meal fields present in the input overwrite the stored ones.
            for (String k : new String[]{"breakfast", "lunch", "dinner", "note"}) {
                if (m.get(k) != null) x.put(k, str(m.get(k)));
            }
            touch(x);
            save("menus", x);
        } else {
            x = mkRec("mxmenu", draft(
                    "dateISO", dateISO, "breakfast", str(m.get("breakfast")),
                    "lunch", str(m.get("lunch")), "dinner", str(m.get("dinner")),
                    "note", str(m.get("note"))));
            save("menus", x);
        }
        audit(actor, "menu_save", "menus", str(x.get("id")), "مینو: " + dateISO, null);
        return Result.ok(x);
    }

    /** Records an item (a book by default) issued to a student (issuance register). */
    public Result addIssuance(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        // kind defaults to book and qty to 1; this register does not touch inventory stock.
        Map<String, Object> x = mkRec("mxiss", draft(
                "studentId", m.get("studentId"), "kind", m.get("kind") != null ? str(m.get("kind")) : "book",
                "item", str(m.get("item")), "qty", m.get("qty") != null ? dbl(m.get("qty")) : 1.0,
                "dateISO", m.get("dateISO") != null ? str(m.get("dateISO")) : todayISO(),
                "note", str(m.get("note"))));
        save("issuances", x);
        audit(actor, "issuance_add", "issuances", str(x.get("id")), "اجراء: " + str(x.get("item")) + " × " + numStr(x.get("qty")), null);
        return Result.ok(x);
    }

    /** Add a book title to the catalog. */
    public Result addBook(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        if (str(m.get("title")).isEmpty()) return Result.err("name_required");
        // qty is the number of copies that issueBook checks against.
        Map<String, Object> b = mkRec("mxbook", draft(
                "title", str(m.get("title")), "author", str(m.get("author")), "qty", dbl(m.get("qty"))));
        save("books", b);
        audit(actor, "book_add", "books", str(b.get("id")), "نئی کتاب: " + str(b.get("title")), null);
        return Result.ok(b);
    }

    /** Issue a book to a borrower — refuses when no copy is free. */
    public Result issueBook(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        Map<String, Object> b = get("books", strOrNull(m.get("bookId")));
        if (b == null) return Result.err("not_found");
        long out = 0;
        // Copies out are this book's unreturned issues.
        for (Map<String, Object> x : live("bookIssues")) {
            if (str(b.get("id")).equals(str(x.get("bookId"))) && !truthy(x.get("returned"))) out++;
        }
        // With qty 3 and three copies out, a fourth issue gets no_copies.
        if (dbl(b.get("qty")) - out <= 0) return Result.err("no_copies");
        Map<String, Object> n = mkRec("mxbiss", draft(
                "bookId", str(b.get("id")), "borrowerType", m.get("borrowerType") != null ? str(m.get("borrowerType")) : "student",
                "borrowerId", m.get("borrowerId"), "dateISO", m.get("dateISO") != null ? str(m.get("dateISO")) : todayISO(),
                "dueISO", str(m.get("dueISO")), "returned", false, "returnISO", null));
        save("bookIssues", n);
        audit(actor, "book_issue", "bookIssues", str(n.get("id")), "کتاب اجراء: " + str(b.get("title")), null);
        return Result.ok(n);
    }

    /**
     * Marks the issue returned today, which frees a copy for issueBook.
     */
    public Result returnBook(String issueId, String actor) {
        ensure();
        Map<String, Object> x = get("bookIssues", issueId);
        if (x == null) return Result.err("not_found");
        x.put("returned", true);
        x.put("returnISO", todayISO());
        touch(x);
        save("bookIssues", x);
        audit(actor, "book_return", "bookIssues", str(x.get("id")), "کتاب واپسی", null);
        return Result.ok(x);
    }

    /** Add a leave (chhutti) record; the person kind defaults to staff. */
    public Result addLeave(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        // The end date defaults to the start date and the start to today, so a single-day leave
        // needs only fromISO.
        Map<String, Object> x = mkRec("mxlv", draft(
                "refKind", m.get("refKind") != null ? str(m.get("refKind")) : "staff", "refId", m.get("refId"),
                "fromISO", m.get("fromISO") != null ? str(m.get("fromISO")) : todayISO(),
                "toISO", m.get("toISO") != null ? str(m.get("toISO")) : (m.get("fromISO") != null ? str(m.get("fromISO")) : todayISO()),
                "reason", str(m.get("reason"))));
        save("leaves", x);
        audit(actor, "leave_add", "leaves", str(x.get("id")), "چھٹی: " + str(x.get("fromISO")) + " تا " + str(x.get("toISO")), null);
        return Result.ok(x);
    }

    // ── Analytics ────────────────────────────────────────

    /** combined income/expense for one month across both entities (paisa) */
    long[] monthTotalsAll(String ym) {
        // Index 0 is income and index 1 expense, both summed across the two entities.
        String[] r = monthRange(ym);
        Map<String, Map<String, Long>> t = entityTotals(r[0], r[1]);
        return new long[]{
                t.get("MOSQUE").get("incomePaisa") + t.get("MADRASA").get("incomePaisa"),
                t.get("MOSQUE").get("expensePaisa") + t.get("MADRASA").get("expensePaisa")};
    }

    /**
     * Percent change with two decimals: 150 against 100 gives 50.0, and a zero previous value
     * gives 100 for any positive current value, else 0.
     */
    static double changePct(long cur, long prev) {
        if (prev == 0) return cur > 0 ? 100 : 0;
        return Math.round(((cur - prev) * 10000.0) / prev) / 100.0;
    }

    /**
     * Deterministic monthly analysis (Urdu explanations): totals vs the
     * previous month, top expense categories, top income sources, and
     * unusual signals — spend spikes, likely duplicate income, and expenses
     * without a bill photo.
     */
    public Map<String, Object> analysisMonthly(String ym) {
        ensure();
        long[] cur = monthTotalsAll(ym);
        String prev = prevYM(ym);
        long[] pre = monthTotalsAll(prev);

        Map<String, Long> expByCat = new LinkedHashMap<>();
        Map<String, Long> incBySrc = new LinkedHashMap<>();
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !ymOf(str(e.get("dateISO"))).equals(ym)) continue;
            // Category totals sum the legs, so a split expense counts once under its category, or
            // under shared when it has none.
            long sum = 0;
            for (Leg l : expenseLegs(e)) sum += l.amountPaisa;
            String k = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
            expByCat.put(k, (expByCat.get(k) == null ? 0L : expByCat.get(k)) + sum);
        }
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status"))) || !ymOf(str(i.get("dateISO"))).equals(ym)) continue;
            incBySrc.put(str(i.get("source")), (incBySrc.get(str(i.get("source"))) == null ? 0L : incBySrc.get(str(i.get("source")))) + lng(i.get("amountPaisa")));
        }
        List<Map<String, Object>> expandCats = new ArrayList<>(), expBrk = new ArrayList<>();
        for (Map.Entry<String, Long> en : expByCat.entrySet())
            expandCats.add(draft("categoryId",
                    en.getKey(), "paisa", en.getValue(), "pctOfExpense", cur[1] > 0 ? Math.round(en.getValue() * 10000.0 / cur[1]) / 100.0 : 0));
        for (Map.Entry<String, Long> en : incBySrc.entrySet())
            expBrk.add(draft("source", en.getKey(), "paisa", en.getValue(), "pctOfIncome", cur[0] > 0 ? Math.round(en.getValue() * 10000.0 / cur[0]) / 100.0 : 0));
        java.util.Comparator<Map<String, Object>> desc = (a, b) -> Long.compare(lng(b.get("paisa")), lng(a.get("paisa")));
        Collections.sort(expandCats, desc);
        Collections.sort(expBrk, desc);
        List<Map<String, Object>> topExp = expandCats.size() > 5 ? new ArrayList<>(expandCats.subList(0, 5)) : expandCats;
        List<Map<String, Object>> topInc = expBrk.size() > 5 ? new ArrayList<>(expBrk.subList(0, 5)) : expBrk;

        // unusual signals
        List<Map<String, Object>> unusual = new ArrayList<>();
        List<Map<String, Object>> edit = new ArrayList<>(), hist = new ArrayList<>();
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            hist.add(e);
            if (ymOf(str(e.get("dateISO"))).equals(ym)) edit.add(e);
        }
        List<Long> amts = new ArrayList<>();
        // The spike baseline is the median of this month's posted expenses when there are at least
        // three, otherwise of all posted expenses.
        for (Map<String, Object> e : edit.size() >= 3 ? edit : hist) amts.add(lng(e.get("amountPaisa")));
        long med = medianOf(amts);
        if (med > 0) for (Map<String, Object> e : edit) {
            if (lng(e.get("amountPaisa")) > med * 3L)
                unusual.add(draft("type", "spike", "textUr",
                        "غیر معمولی بڑا خرچ: " + fmtFull(lng(e.get("amountPaisa"))) + " (اوسط سے تین گنا سے زیادہ)", "refId", str(e.get("id"))));
        }
        List<Map<String, Object>> dup = new ArrayList<>();
        for (Map<String, Object> i : live("income"))
            if ("posted".equals(str(i.get("status"))) && !str(i.get("donorName")).isEmpty()) dup.add(i);
        Collections.sort(dup, byDateCreated);
        // Income is sorted by date, so once a later record is more than seven days ahead the inner
        // loop stops; same donor and amount within that window flags the later record.
        for (int a = 0; a < dup.size(); a++) for (int b = a + 1; b < dup.size(); b++) {
            Map<String, Object> x = dup.get(a), y = dup.get(b);
            long gap = diffDays(str(x.get("dateISO")), str(y.get("dateISO")));
            if (gap > 7) break;
            if (gap >= 0 && str(x.get("donorName")).equals(str(y.get("donorName"))) &&
                    lng(x.get("amountPaisa")) == lng(y.get("amountPaisa")))
                unusual.add(draft("type", "duplicate", "textUr",
                        "ممکنہ دوہری آمدن: " + str(x.get("donorName")) + " — " + fmtFull(lng(x.get("amountPaisa"))) + " سات دن کے اندر دو بار", "refId", str(y.get("id"))));
        }
        List<Map<String, Object>> noBill = new ArrayList<>();
        for (Map<String, Object> e : edit) if (e.get("billPhoto") == null) noBill.add(e);
        Collections.sort(noBill, (a, b) -> Long.compare(lng(b.get("amountPaisa")), lng(a.get("amountPaisa"))));
        // At most five no-bill expenses of the month, largest first.
        for (int i = 0; i < Math.min(5, noBill.size()); i++) {
            Map<String, Object> e = noBill.get(i);
            unusual.add(draft("type", "no_bill", "textUr",
                    "بل/رسید کے بغیر خرچ: " + fmtFull(lng(e.get("amountPaisa"))) + (str(e.get("payee")).isEmpty() ? "" : " — " + str(e.get("payee"))), "refId", str(e.get("id"))));
        }

        return draft("ym", ym, "incomeTotalPaisa", cur[0], "expenseTotalPaisa", cur[1],
                "prevYm", prev, "prevIncomePaisa", pre[0], "prevExpensePaisa", pre[1],
                "incomeChangePct", changePct(cur[0], pre[0]), "expenseChangePct", changePct(cur[1], pre[1]),
                "topExpenses", new ArrayList<>(topExp), "topSources", new ArrayList<>(topInc), "unusual", unusual);
    }

    /** Suggested monthly budget per entity/category = average of the previous 3 months. */
    public Map<String, Object> budgetPlan(String ym) {
        ensure();
        List<String> months = new ArrayList<>();
        String p = ym;
        // Uses the three months before ym, not ym itself; for 2024-03 these are 2024-02, 2024-01
        // and 2023-12.
        for (int i = 0; i < 3; i++) {
            p = prevYM(p);
            months.add(p);
        }
        Map<String, Map<String, Object>> by = new LinkedHashMap<>();
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !months.contains(ymOf(str(e.get("dateISO"))))) continue;
            for (Leg l : expenseLegs(e)) {
                String k = l.entity + "|" + (e.get("categoryId") == null ? "shared" : str(e.get("categoryId")));
                Map<String, Object> row = by.get(k);
                if (row == null) {
                    row = draft("entity", l.entity, "categoryId", e.get("categoryId") == null ? "shared" : str(e.get("categoryId")), "total", 0L);
                    by.put(k, row);
                }
                row.put("total", lng(row.get("total")) + l.amountPaisa);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // The suggestion is the three-month total divided by three and rounded, so 90,001 gives
        // 30,000, even for a category seen in only one month.
        for (Map<String, Object> v : by.values())
            rows.add(draft("entity", str(v.get("entity")), "categoryId", str(v.get("categoryId")),
                    "suggestedPaisa", Math.round(lng(v.get("total")) / 3.0), "basisMonths", 3L));
        return draft("rows", rows, "noteUr",
                "تجویز پچھلے تین مکمل مہینوں کے اوسط خرچ کی بنیاد پر ہے؛ حتمی بجٹ مہتمم صاحب کی منظوری سے طے ہوگا۔");
    }

    /** One-line Urdu daily summary. */
    public String dailySummary(String dateISO) {
        ensure();
        String day = dateISO != null ? dateISO : todayISO();
        Map<String, Map<String, Long>> t = entityTotals(day, day);
        long inc = t.get("MOSQUE").get("incomePaisa") + t.get("MADRASA").get("incomePaisa");
        long exp = t.get("MOSQUE").get("expensePaisa") + t.get("MADRASA").get("expensePaisa");
        long slips = 0, pending = 0, low = 0;
        // Income and expense cover the one day, but the pending counts include all pending
        // expenses and payroll regardless of date.
        for (Map<String, Object> i : live("income")) if ("posted".equals(str(i.get("status"))) && day.equals(str(i.get("dateISO")))) slips++;
        for (Map<String, Object> e : live("expenses")) if ("pending".equals(str(e.get("status")))) pending++;
        for (Map<String, Object> p : live("payroll")) if ("pending".equals(str(p.get("status")))) pending++;
        for (Map<String, Object> inv : inventoryReport()) if (truthy(inv.get("low"))) low++;
        return "آج آمدن " + fmtFull(inc) + " (" + slips + " رسیدیں)، خرچ " + fmtFull(exp) +
                "، خالص " + fmtFull(inc - exp) + "، زیرِ منظوری " + pending +
                "، کم ذخیرہ " + low + " اشیاء۔";
    }

    /** In-memory {@link Store}; records are copied on the way in and out. */
    public static final class MemoryStore implements Store {
        /**
         * Tables are insertion-ordered maps keyed by record id; a put with an existing id replaces
         * the value but keeps its position, so the order of all() stays stable for the audit
         * chain.
         */
        public final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
        /**
         * Plain map from key to JSON text.
         */
        public final Map<String, String> kv = new HashMap<>();

        @Override
        public List<Map<String, Object>> all(String table) {
            List<Map<String, Object>> out = new ArrayList<>();
            LinkedHashMap<String, Map<String, Object>> t = tables.get(table);
            // Changing a returned map alters nothing stored until it is put back.
            if (t != null) for (Map<String, Object> r : t.values()) out.add(MmJson.copy(r));
            return out;
        }

        @Override
        public void put(String table, Map<String, Object> record) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(table);
            if (t == null) { t = new LinkedHashMap<>(); tables.put(table, t); }
            // A record without an id is stored under the empty-string key.
            t.put(str(record.get("id")), MmJson.copy(record));
        }

        @Override
        public void remove(String table, String id) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(table);
            // Removing from an unknown table or an absent id does nothing.
            if (t != null) t.remove(id);
        }

        @Override
        public String getKv(String key) { return kv.get(key); }

        @Override
        public void putKv(String key, String value) { kv.put(key, value); }
    }

    // ===== Assistant =====

    /**
     * Proactive, read-only nudges (Urdu text).
     */
    public List<Map<String, Object>> suggestions() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        String today = todayISO();

        List<Map<String, Object>> zakat = new ArrayList<>();
        for (Map<String, Object> f : live("funds")) {
            if ("zakat".equals(str(f.get("fundType")))) zakat.add(f);
        }
        long zakatBal = 0;
        for (Map<String, Object> f : zakat) zakatBal += fundBalance(str(f.get("id")));
        // The zakat nudge appears only when zakat funds hold money and no posted expense leg in
        // the last 90 days drew on any of them.
        if (zakatBal > 0) {
            // Any posted zakat-funded expense in the last 90 days?
            String from = addDaysISO(today, -90);
            boolean hasZ = false;
            for (Map<String, Object> x : live("expenses")) {
                if (!"posted".equals(str(x.get("status"))) || str(x.get("dateISO")).compareTo(from) < 0) continue;
                for (Leg l : expenseLegs(x))
                    for (Map<String, Object> f : zakat) if (str(f.get("id")).equals(l.fundId)) hasZ = true;
            }
            if (!hasZ) out.add(draft("textUr",
                    "زکوٰۃ فنڈ میں رقم موجود ہے؛ مستحقین تک پہنچانے کے لیے مہتمم صاحب سے مشورہ کریں"));
        }

        String ym = ymOf(today);
        long tot = 0;
        // Totals the arrears of active students up to this month; above 10,000,000 paisa (Rs
        // 100,000) a reminder is added.
        for (Map<String, Object> s : live("students"))
            if (truthy(s.get("active"))) tot += studentArrears(str(s.get("id")), ym).arrearsPaisa;
        if (tot > 10000000) out.add(draft("textUr",
                "طلبہ کی فیس کا بقایا " + fmtFull(tot) + " ہو گیا ہے؛ وصولی کے لیے سرپرستوں سے رابطہ کریں۔"));

        // Looks at last month: when its top category took more than 40% of expenses, that category
        // is named, or its id when the category is unknown.
        Map<String, Object> an = analysisMonthly(prevYM(ym));
        List<?> top = listOf(an.get("topExpenses"));
        if (lng(an.get("expenseTotalPaisa")) > 0 && !top.isEmpty()
                && dbl(mapOf(top.get(0)).get("pctOfExpense")) > 40) {
            Map<String, Object> cat = categoryById(str(mapOf(top.get(0)).get("categoryId")));
            out.add(draft("textUr", "پچھلے مہینے خرچ کا " + numStr(mapOf(top.get(0)).get("pctOfExpense"))
                    + "% صرف «" + str(cat != null ? cat.get("nameUr") : mapOf(top.get(0)).get("categoryId"))
                    + "» مد میں ہوا؛ اس کا جائزہ لیں۔"));
        }

        // Latest cash count first (by date, then creation time).
        List<Map<String, Object>> cc = live("cashCounts");
        // The newest count comes first, and a non-zero difference on it prompts a recount.
        Collections.sort(cc, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = str(b.get("dateISO")).compareTo(str(a.get("dateISO")));
                return c != 0 ? c : str(b.get("createdAt")).compareTo(str(a.get("createdAt")));
            }
        });
        if (!cc.isEmpty() && lng(cc.get(0).get("diffPaisa")) != 0) {
            out.add(draft("textUr", "آخری کیش گنتی میں " + fmtFull(lng(cc.get(0).get("diffPaisa")))
                    + " کا فرق آیا تھا؛ دوبارہ گنتی کر کے ملان کریں۔"));
        }

        // Each fund with a negative balance gets its own warning.
        for (Map<String, Object> b : fundReport())
            if (lng(b.get("balancePaisa")) < 0) out.add(draft("textUr",
                    "فنڈ «" + str(b.get("name")) + "» کا بیلنس منفی ہے؛ فوری جائزہ ضروری ہے۔"));
        return out;
    }

    // ===== Agent =====

    public static List<Map<String, Object>> agentRoles() {
        // Builds the list afresh on each call; tool names are plain strings and are not checked
        // against the methods here.
        List<Map<String, Object>> out = new ArrayList<>();
        // First entry of each row is the role, the rest are its tools.
        String[][] roles = {
                {"financial", "fundBalance", "entityTotals", "cashBalance", "bankBalance", "budgetCheck", "journal", "trialBalance"},
                {"audit", "verifyChain", "checkAnomalies", "alerts"},
                {"donation", "campaignRaised", "receiptVerify", "receiptCode"},
                {"education", "studentCard", "examResults", "studentArrears"},
                {"operations", "inventoryBalance", "alerts", "dailySummary"},
                {"reporting", "reports", "analysisMonthly", "budgetPlan", "dailySummary"},
                {"security", "verifyChain", "canWrite", "canApprove"}};
        for (String[] r : roles) {
            List<String> tools = new ArrayList<>();
            for (int i = 1; i < r.length; i++) tools.add(r[i]);
            out.add(draft("role", r[0], "tools", tools));
        }
        return out;
    }

    // ===== Dashboard summaries =====

    /** Active students and teachers, attendance for the day and fee arrears. */
    public Map<String, Object> educationSummary(String dateISO) {
        ensure();
        String d = dateISO == null ? todayISO() : dateISO;
        String ym = ymOf(d);
        long pr = 0, ab = 0, lv = 0;
        for (Map<String, Object> row : live("attendance")) {
            // Only student attendance for exactly this day is counted.
            if (!"student".equals(str(row.get("kind"))) || !d.equals(str(row.get("dateISO")))) continue;
            if ("present".equals(str(row.get("status")))) pr++;
            else if ("absent".equals(str(row.get("status")))) ab++;
            else if ("leave".equals(str(row.get("status")))) lv++;
        }
        long marked = pr + ab + lv;
        long activeStudents = 0, owingAll = 0, owedAll = 0;
        for (Map<String, Object> s : live("students")) {
            if (!truthy(s.get("active"))) continue;
            activeStudents++;
            long a = studentArrears(str(s.get("id")), ym).arrearsPaisa;
            if (a > 0) { owingAll++; owedAll += a; }
        }
        // Teachers are active staff whose role text contains teacher in any letter case or one of
        // two Urdu role words.
        long activeTeachers = 0;
        for (Map<String, Object> s : live("staff"))
            if (truthy(s.get("active")) && str(s.get("role")).matches("(?i).*teacher.*|.*استاد.*|.*معلم.*"))
                activeTeachers++;
        Map<String, Object> attendance = draft("present", pr, "absent", ab, "leave", lv);
        // pct is null rather than 0 when no one was marked, so a blank day is distinguishable from
        // full absence.
        attendance.put("pct", marked > 0 ? (double) Math.round(pr * 10000.0 / marked) / 100.0 : null);
        return draft("activeStudents", activeStudents, "activeTeachers", activeTeachers,
                "attendanceToday", attendance, "arrearsStudents", owingAll, "arrearsPaisa", owedAll);
    }

    /** Posted income for today and for the given month, with top donors and sources. */
    public Map<String, Object> donationSummary(String ym) {
        ensure();
        // Today's figures always use todayISO, independent of ym, while the month total, donors
        // and sources use ym.
        String today = todayISO();
        long tp = 0, tc = 0, mp = 0;
        Map<String, Long> don = new LinkedHashMap<>();
        Map<String, Long> bySrc = new LinkedHashMap<>();
        for (Map<String, Object> x : live("income")) {
            if (!"posted".equals(str(x.get("status")))) continue;
            if (today.equals(str(x.get("dateISO")))) { tp += lng(x.get("amountPaisa")); tc++; }
            if (!ymOf(str(x.get("dateISO"))).equals(ym)) continue;
            mp += lng(x.get("amountPaisa"));
            String name = truthy(x.get("anonymous")) ? "گمنام" : str(x.get("donorName")).trim();
            if (!name.isEmpty()) don.put(name, (don.get(name) == null ? 0 : don.get(name)) + lng(x.get("amountPaisa")));
            String src = x.get("source") == null ? "other" : str(x.get("source"));
            bySrc.put(src, (bySrc.get(src) == null ? 0 : bySrc.get(src)) + lng(x.get("amountPaisa")));
        }
        List<Map<String, Object>> donors = new ArrayList<>();
        for (Map.Entry<String, Long> e : don.entrySet()) donors.add(draft("name", e.getKey(), "paisa", e.getValue()));
        List<Map<String, Object>> srcs = new ArrayList<>();
        for (Map.Entry<String, Long> e : bySrc.entrySet()) srcs.add(draft("source", e.getKey(), "paisa", e.getValue()));
        java.util.Comparator<Map<String, Object>> byP = new java.util.Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(lng(b.get("paisa")), lng(a.get("paisa")));
            }
        };
        Collections.sort(donors, byP);
        Collections.sort(srcs, byP);
        // Keeps the top five donors and the top three sources.
        if (donors.size() > 5) donors = new ArrayList<>(donors.subList(0, 5));
        if (srcs.size() > 3) srcs = new ArrayList<>(srcs.subList(0, 3));
        return draft("monthIncomePaisa", mp, "todayIncomePaisa", tp, "todayReceipts", tc,
                "topDonors", new ArrayList<Object>(donors), "bySource", new ArrayList<Object>(srcs));
    }

    /** Low stock, pending approvals, the day's duties and menu, and open book issues. */
    public Map<String, Object> operationsSummary(String dateISO) {
        ensure();
        String d = dateISO == null ? todayISO() : dateISO;
        List<String> low = new ArrayList<>();
        for (Map<String, Object> r : inventoryReport()) if (truthy(r.get("low"))) low.add(str(r.get("name")));
        long pend = 0;
        for (Map<String, Object> x : live("expenses")) if ("pending".equals(str(x.get("status")))) pend++;
        for (Map<String, Object> p : live("payroll")) if ("pending".equals(str(p.get("status")))) pend++;
        List<Map<String, Object>> duty = new ArrayList<>();
        for (Map<String, Object> x : live("duties"))
            if (d.equals(str(x.get("dateISO"))))
                duty.add(draft("duty", str(x.get("duty")), "person", str(x.get("personName")),
                        "personName", str(x.get("personName"))));
        boolean menu = false;
        for (Map<String, Object> x : live("menus")) if (d.equals(str(x.get("dateISO")))) menu = true;
        long overdue = 0;
        // openBookIssues counts every unreturned issue, whether or not its due date has passed.
        for (Map<String, Object> i : live("bookIssues")) if (!truthy(i.get("returned"))) overdue++;
        return draft("lowStock", low, "pendingApprovals", pend, "todayDuties", duty,
                "menuToday", menu, "openBookIssues", overdue);
    }

    /** Hash-chain status and audit exception counts. */
    public Map<String, Object> securitySummary() {
        ensure();
        // The counts mirror auditExceptions, so noBillCount is at most twenty.
        Map<String, Object> chain = verifyChain();
        Map<String, Object> audit = auditExceptions();
        return draft("chainOk", truthy(chain.get("ok")), "chainChecked", lng(chain.get("checked")),
                "reversalsCount", (long) listOf(audit.get("reversals")).size(),
                "overridesCount", (long) listOf(audit.get("overrides")).size(),
                "cashDiffCount", (long) listOf(audit.get("cashDiffs")).size(),
                "noBillCount", (long) listOf(audit.get("noBill")).size());
    }
}
