package com.ralnoza.app;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        for (String[] src : SOURCES) {
            if (src[0].equals(value)) return src[1];
        }
        // A null code matches no entry and gives "". An unknown code comes back unchanged, so the
        // result is never null. Matching is exact and case-sensitive.
        return value == null ? "" : value;
    }


    /**
     * Uses the same spellings as the entity column of SEED_CATEGORIES.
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

    public static final String AUDIT_GENESIS = "MM-GENESIS";

    /**
     * Final, so the Store reference cannot be replaced once the instance is built.
     */
    public final Store store;

    /** Logical collection name → storage table name. */
    public static final Map<String, String> COLL_TABLE = new LinkedHashMap<String, String>();
        
    /**
     * Static, so one counter is shared by every MmCore instance, and it restarts at 0 whenever the
     * class is loaded.
     */
    private static long _seq = 0;
    static final String[] FINANCIAL_AUDIT_ACTIONS = new String[]{
        "income_add", "expense_add", "reverse", "approve_stage",
        "cash_count", "zakat_override", "fund_override" };
    /**
     * Twelve entries with zero-based indexes, so a one-based month number needs 1 subtracted
     * before indexing.
     */
    public static final String[] HIJRI_MONTHS_UR = new String[]{
        "\u0645\u062D\u0631\u0645", "\u0635\u0641\u0631", "\u0631\u0628\u064A\u0639 \u0627\u0644\u0623\u0648\u0644",
        "\u0631\u0628\u0639 \u0627\u0644\u0622\u062E\u0631", "\u062C\u0645\u0627\u062F\u0649 \u0627\u0644\u0623\u0648\u0644\u0649", "\u062C\u0645\u0627\u062F\u0649 \u0627\u0644\u0622\u062E\u0631\u0629",
        "\u0631\u062C\u0628", "\u0634\u0639\u0628\u0627\u0646", "\u0631\u0645\u0636\u0627\u0646", "\u0634\u0648\u0627\u0644", "\u0630\u0648 \u0627\u0644\u0642\u0639\u062F\u0629",
        "\u0630\u0648 \u0627\u0644\u062D\u062C\u0629" };

    /** Transaction kind → collection name. */
    static final Map<String, String> KIND_COLL = new LinkedHashMap<String, String>();

    /**
     * Each name is a key of COLL_TABLE. The transaction collections income, expenses, payroll and
     * feePayments are not in this list.
     */
    static final String[] UPDATABLE = {
        "funds", "staff", "students", "sponsors",
        "assets", "budgets", "campaigns", "inventory", "categories", "coa" };

    /** Orders records by their createdAt string. */
    static Comparator<Map<String, Object>> byCreated = new Comparator<Map<String, Object>>() {
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            // str turns a missing createdAt into "", so such records sort before all others. Equal
            // strings compare as 0, leaving their order to the sort being used.
            return str(a.get("createdAt")).compareTo(str(b.get("createdAt")));
        }
    };
    /** Orders records by dateISO, then by createdAt. */
    static Comparator<Map<String, Object>> byDateCreated = new Comparator<Map<String, Object>>() {
        public int compare(Map<String, Object> a, Map<String, Object> b) {
            // This is a lexicographic string compare, so dates sort chronologically only while all
            // of them share one zero-padded format. A missing dateISO reads as "" and sorts first.
            // Equal dates fall back to createdAt.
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
     * Covers 0..19 only. Unlike URDU_NUM_99, index 0 holds a word.
     */
    static final String[] EN_ONES = {
        "Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
        "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen" };
    /**
     * Indexed by the tens digit. Slots 0 and 1 are empty because 0..19 come from EN_ONES. For 45
     * the words are EN_TENS[4] "Forty" and EN_ONES[5] "Five".
     */
    static final String[] EN_TENS = {
        "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety" };

    static {
        // This block must stay below the declarations of COLL_TABLE and KIND_COLL. Static
        // initializers run in textual order, and the maps would still be null if this ran first.
        // LinkedHashMap keeps this insertion order when iterating.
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
        // Every value here must also be a key of COLL_TABLE to reach a table. All four shown are.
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
        void put(String collection, Map<String, Object> record);
        List<Map<String, Object>> all(String collection);
        void remove(String collection, String id);
        String getKv(String key);
        void putKv(String key, String json);
    }

    // ─── base store / derivation ──────────────────────────────────────────────

    public static String str(Object o) { return o == null ? "" : String.valueOf(o); }
    /**
     * Keeps null distinct, where str would turn it into "".
     */
    public static String strOrNull(Object o) { return o == null ? null : String.valueOf(o); }
    /**
     * Lenient numeric read: numbers are rounded, numeric strings are parsed and
     * rounded, anything else yields 0.
     */
    public static long lng(Object o) {
        if (o == null) return 0L;
        // Long values pass through double here, so they stay exact only up to 2^53 in magnitude.
        // Doubles beyond the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
        if (o instanceof Number) return Math.round(((Number) o).doubleValue());
        // parseDouble trims surrounding whitespace and accepts forms like "1e3" (1000). Math.round
        // rounds halves toward positive infinity, so "2.5" gives 3 and "-2.5" gives -2. "1,000"
        // fails to parse and gives 0, "NaN" gives 0, and "Infinity" gives Long.MAX_VALUE.
        try { return Math.round(Double.parseDouble(String.valueOf(o))); }
        catch (Exception e) { return 0L; }
    }
    public static double dbl(Object o) {
        if (o == null) return 0d;
        if (o instanceof Number) return ((Number) o).doubleValue();
        // Unlike lng, "NaN" and "Infinity" come back as those values. Only unparseable text
        // becomes 0, so a 0 result cannot tell bad input from a real zero.
        try { return Double.parseDouble(String.valueOf(o)); }
        catch (Exception e) { return 0d; }
    }
    public static boolean truthy(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        // Any nonzero number is true, NaN included. Both 0.0 and -0.0 are false.
        if (o instanceof Number) return ((Number) o).doubleValue() != 0d;
        String s = String.valueOf(o);
        // Only "", "false" and "0" are false, and the match is case-sensitive. "False", "no",
        // "0.0" and "null" all count as true.
        return !s.isEmpty() && !"false".equals(s) && !"0".equals(s);
    }
}
