/*
 * Keeps a household ledger in SkyDb tables prefixed ha_. It creates and seeds the schema, turns
 * agent or chat requests into writes that adjust balances, and derives budgets, forecasts, alerts
 * and dashboard data from the stored rows. Writes go through requestWrite, which either runs
 * executeWrite at once or parks the arguments in ha_pending until confirmWrite or cancelWrite.
 * Each executed write stores a Snap of touched and created rows in ha_agent_log so undo can
 * reverse it. Chat text flows from handleChat through HaRouter into applyRoute, with the open
 * draft and reply-rotation counters kept as ha_settings rows between turns. An adaptive interview
 * stores one answer per question, and interviewMaterialize turns those answers into profile,
 * account, recurring, budget, goal and debt rows.
 */
package com.ralnoza.app;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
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

/**
 * All methods are static and take the SkyDb to work on. Apart from the constant tables and
 * QUESTIONS, which is built once at class load, every piece of state lives in the database, so
 * calls from different screens see the same data.
 */
public final class HomeAgent {

    // ── App-wide default expense + income categories ────────────────────
    public static final String[][] DEFAULT_CATEGORIES = {
        // key, ur, en, emoji, color, type
        {"grocery",       "کریانہ",              "Grocery",            "🛒", "#43a047", "expense"},
        {"vegfruit",      "سبزی و پھل",          "Vegetables & Fruit", "🥦", "#7cb342", "expense"},
        {"meatmilk",      "گوشت و دودھ",         "Meat & Milk",        "🥛", "#8d6e63", "expense"},
        {"clothes",       "کپڑے",                "Clothes",            "👕", "#5e35b1", "expense"},
        {"shoes",         "جوتے",                "Shoes",              "👞", "#6d4c41", "expense"},
        {"electricity",   "بجلی بل",             "Electricity Bill",   "💡", "#f9a825", "expense"},
        {"gas",           "گیس بل",              "Gas Bill",           "🔥", "#fb8c00", "expense"},
        {"water",         "پانی بل",             "Water Bill",         "💧", "#039be5", "expense"},
        {"internet",      "انٹرنیٹ و فون",        "Internet & Phone",   "📱", "#3949ab", "expense"},
        {"rent",          "کرایہ",               "Rent",               "🏠", "#00897b", "expense"},
        {"petrol",        "پیٹرول",              "Petrol",             "⛽", "#e53935", "expense"},
        {"vehiclerepair", "گاڑی مرمت",           "Vehicle Repair",     "🔧", "#546e7a", "expense"},
        {"schoolfee",     "بچوں کی فیس",          "School Fee",         "🎓", "#1e88e5", "expense"},
        {"medicine",      "دوائیں و ڈاکٹر",       "Medicine & Doctor",  "💊", "#d81b60", "expense"},
        {"householditems","گھریلو سامان",          "Household Items",    "🧺", "#7e57c2", "expense"},
        {"hospitality",   "مہمان نوازی",           "Hospitality",        "🍽️", "#fb8c00", "expense"},
        {"gifts",         "تحائف",                "Gifts",              "🎁", "#ab47bc", "expense"},
        {"charity",       "صدقہ و زکوٰۃ",          "Charity & Zakat",    "🤲", "#00acc1", "expense"},
        {"installment",   "قسط",                  "Installment",        "🧾", "#757575", "expense"},
        {"other",         "دیگر",                 "Other",              "📦", "#9e9e9e", "expense"},
        {"salary",        "تنخواہ",               "Salary",             "💰", "#2e7d32", "income"},
        {"businessincome","کاروباری آمدنی",        "Business Income",    "🏪", "#00695c", "income"},
    };

    // Names of the tools that write data.
    public static final String[] WRITE_TOOLS = {
        "add_transaction",
        "edit_transaction",
        "delete_transaction",
        "transfer_between_accounts",
        "set_budget",
        "add_recurring",
        "mark_bill_paid",
        "add_debt",
        "record_debt_payment",
        "add_goal",
        "contribute_to_goal",
        "add_vehicle_log",
        "set_account_balance",
    };

    /** A single guided-interview question. `dependsQ` and `dependsEq` name an
     * earlier question and the answer it is tied to; top-level questions leave
     * these null/null. */
    public static class Q {
        /**
         * id is the key an answer is stored under in ha_interview_answers, and the key that
         * dependsQ refers to. topic groups related questions. ur and en hold the prompt text in
         * Urdu and English.
         */
        public String id, topic, ur, en;
        /** "text" | "number" | "yesno" | "choice". */
        public String type;
        /**
         * Id of the earlier question whose answer gates this one. A null value makes the question
         * always applicable in applicableQuestions.
         */
        public String dependsQ;
        /**
         * Compared with equals against the result of ansVal. Yes/no gates therefore use
         * Boolean.TRUE, and they only match an answer stored as the exact text "true".
         */
        public Object dependsEq;
        /** choice options only: each {value, ur, en}. */
        public String[][] choices;
    }

    /**
     * Interview script in the order the addQ calls below run. applicableQuestions and
     * interviewNext walk it in this order, so list position decides which question is asked next.
     */
    public static final List<Q> QUESTIONS = new ArrayList<>();
    static {
        // Numeric money answers in this script are in rupees. dailyBudgetCalc and
        // interviewMaterialize multiply them by 100 to get paisa.
        addQ("name", "profile", "آپ کا نام کیا ہے؟", "What is your name?", "text", null, null, null);
        addQ("members", "household", "گھر میں کل کتنے افراد ہیں؟", "How many people are in your household in total?", "number", null, null, null);
        addQ("children", "household", "ان میں بچے کتنے ہیں؟", "How many of them are children?", "number", null, null, null);
        addQ("income", "income", "گھر کی ماہانہ آمدنی تقریباً کتنی ہے؟ (روپوں میں)", "What is the household monthly income, roughly? (in rupees)", "number", null, null, null);
        addQ("incomeDay", "income", "آمدنی مہینے کی کس تاریخ کو آتی ہے؟", "On which date of the month does the income arrive?", "number", null, null, null);
        addQ("fixed", "fixed", "ہر مہینے کے لازمی خرچ (کرایہ، بل، فیس، قسط) سب ملا کر تقریباً کتنے ہیں؟ (روپوں میں)", "What are the total fixed monthly expenses (rent, bills, fees, installments), roughly? (in rupees)", "number", null, null, null);
        // The choice values are savings percentages. ansNum turns "10" into 10, which
        // dailyBudgetCalc uses as the savings percent when the profile has none.
        addQ("savings", "savings", "ہر مہینے کتنی بچت کرنا چاہتے ہیں؟", "How much do you want to save every month?", "choice", null, null,
                new String[][]{ {"0", "ابھی نہیں", "Not now"}, {"10", "آمدنی کا 10%", "10% of income"}, {"20", "آمدنی کا 20%", "20% of income"} });
        addQ("city", "profile", "آپ کس شہر میں رہتے ہیں؟", "Which city do you live in?", "text", null, null, null);
        addQ("vehicle", "vehicle", "کیا آپ کے پاس گاڑی یا موٹر سائیکل ہے؟", "Do you have a car or a motorcycle?", "yesno", null, null, null);
        // This follow-up applies only after "vehicle" is answered "true". An answer of "false", a
        // skip, or no answer keeps it out of applicableQuestions.
        addQ("vehicleName", "vehicle", "گاڑی / موٹر سائیکل کا نام کیا ہے؟ (مثلاً Honda CD 70)", "What is the vehicle name? (e.g. Honda CD 70)", "text", "vehicle", Boolean.TRUE, null);
        addQ("debts", "debts", "کیا اس وقت کوئی قرض یا ادھار چل رہا ہے؟", "Is there any loan or debt running right now?", "yesno", null, null, null);
        // debtAmount and debtPerson share the same gate, so both open up together once "debts" is
        // answered yes. interviewMaterialize combines them into a single taken debt.
        addQ("debtAmount", "debts", "قرض کی کل رقم کتنی ہے؟ (روپوں میں)", "What is the total debt amount? (in rupees)", "number", "debts", Boolean.TRUE, null);
        addQ("debtPerson", "debts", "قرض کس کا ہے؟ (نام)", "Who is the debt owed to? (name)", "text", "debts", Boolean.TRUE, null);
        addQ("committee", "committee", "کیا آپ کمیٹی ڈالتے ہیں؟", "Do you take part in a committee (saving circle)?", "yesno", null, null, null);
        // The committee follow-ups feed interviewMaterialize. It builds one monthly installment
        // rule from the amount, with the day defaulting to 1.
        addQ("committeeAmount", "committee", "کمیٹی کی ماہانہ رقم کتنی ہے؟ (روپوں میں)", "What is the monthly committee amount? (in rupees)", "number", "committee", Boolean.TRUE, null);
        addQ("committeeDay", "committee", "کمیٹی مہینے کی کس تاریخ کو دیتے ہیں؟", "On which date of the month do you pay the committee?", "number", "committee", Boolean.TRUE, null);
        // Declared as a choice, yet interviewMaterialize splits the stored value on commas, Arabic
        // commas or whitespace, so one answer can name several places. "cash" creates nothing
        // there, because only easypaisa, jazzcash and bank are mapped to new accounts.
        addQ("accountsUsed", "accounts", "پیسے عام طور پر کہاں رکھتے / استعمال کرتے ہیں؟ (ایک یا زیادہ لکھیں: نقد، ایزی پیسہ، جاز کیش، بینک)", "Where do you usually keep/use money? (one or more: cash, easypaisa, jazzcash, bank)", "choice", null, null,
                new String[][]{ {"cash", "نقد", "Cash"}, {"easypaisa", "ایزی پیسہ", "Easypaisa"}, {"jazzcash", "جاز کیش", "JazzCash"}, {"bank", "بینک", "Bank"} });
    }

    // ── Short Urdu/English replies ──────────────────────────────────────
    static final String[] UNDONE_UR = {
        "واپس کر دیا گیا — آخری اندراج ختم ہو گیا۔",
        "ہو گیا، آخری اندراج واپس لے لیا۔",
        "ٹھیک ہے، آخری اندراج واپس کر دیا۔",
    };
    /**
     * English texts at the same index as the Urdu array above. rotated picks one index for both
     * arrays, so the two must keep the same length and order.
     */
    static final String[] UNDONE_EN = {
        "Undone — the last entry was reversed.",
        "Done, the last entry was taken back.",
        "OK, the last entry has been undone.",
    };
    /**
     * Used when there is nothing to undo or undo() reports an error. edit_last also uses it when
     * no transaction exists.
     */
    static final String[] NOUNDO_UR = {
        "اس وقت واپس کرنے کے لیے کوئی اندراج نہیں ہے۔",
        "واپس کرنے کو کچھ نہیں ملا — پہلے کوئی اندراج کر لیں۔",
        "آخری اندراج پہلے ہی واپس ہو چکا ہے یا موجود نہیں۔",
    };
    static final String[] NOUNDO_EN = {
        "There is nothing to undo right now.",
        "Nothing to undo — record an entry first.",
        "The last entry is already undone or does not exist.",
    };
    /**
     * Replies for a chip cancel, a cancel intent, and a chip tap that arrives with no saved draft.
     */
    static final String[] CANCEL_UR = {
        "رہنے دیا گیا — کچھ محفوظ نہیں ہوا۔",
        "ٹھیک ہے، یہ اندراج چھوڑ دیا۔",
        "اچھا، منسوخ کر دیا — کچھ درج نہیں ہوا۔",
    };
    static final String[] CANCEL_EN = {
        "Skipped — nothing was saved.",
        "OK, that entry was dropped.",
        "Alright, cancelled — nothing was recorded.",
    };
    /**
     * Format strings with one %s, which applyRoute fills with the person's name. The rotation for
     * this set is stored under the key "repaynone".
     */
    static final String[] REPAY_NONE_UR = {
        "%s کے نام کوئی کھلا ادھار نہیں ملا — نیا ادھار درج کروں یا رہنے دوں؟ نیچے چن لیں۔",
        "%s کا کوئی بقایا ادھار موجود نہیں۔ نیچے سے نیا ادھار چن لیں یا رہنے دیں۔",
        "%s کے نام کھلا ادھار نہیں ہے — واپسی کے بجائے نیا اندراج بنا دوں؟ نیچے ٹیپ کریں۔",
    };
    /**
     * Parallel English versions of the Urdu array above. They are formatted with the same person
     * name at the same index.
     */
    static final String[] REPAY_NONE_EN = {
        "No open debt found for %s — record a new debt or skip? Choose below.",
        "There is no outstanding debt for %s. Pick a new debt below or skip.",
        "No open debt under %s — shall I make a new entry instead? Tap below.",
    };

    /**
     * 10,000,000 paisa is Rs 100,000. This is the same figure requestWrite compares the write
     * amount against before demanding a second confirmation.
     */
    static final long LARGE_P = 10_000_000L;

    /* Home finance ledger helpers backed by SkyDb. */

    private HomeAgent() { }

    // ── Identity + shape helpers ─────────────────────────────────
    static String uid(String p) { return p + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16); }
    /**
     * Delegates to SkyDb, so the createdAt, updatedAt and deletedAt stamps written here share one
     * format.
     */
    static String nowIso() { return SkyDb.nowIso(); }

    public static String todayISO() {
        // Uses the device's default time zone. Locale.US keeps the digits ASCII, which matters
        // because these strings are compared as text throughout the class.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
    static String isoOf(Calendar c) {
        // Calendar months are 0-based, hence the +1. Zero padding keeps the text sortable; for
        // example, month index 0 and day 5 become "-01-05".
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
    static Calendar calOf(String iso) {
        Calendar c = Calendar.getInstance();
        // Reads fixed character positions, so the input must start with yyyy-MM-dd; anything
        // shorter or non-numeric throws. The time is set to local midnight so that differences
        // come out as whole days.
        c.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
            Integer.parseInt(iso.substring(8, 10)), 0, 0, 0);
        // set(...) leaves the milliseconds from getInstance in place. Clearing them keeps two
        // calOf results for the same date exactly equal.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
    static String addDaysISO(String iso, int days) {
        Calendar c = calOf(iso);
        // Calendar.add rolls over month and year boundaries. Adding 1 to a month's last day gives
        // the 1st of the next month, and negative values step back the same way.
        c.add(Calendar.DAY_OF_MONTH, days);
        return isoOf(c);
    }
    static int daysInMonthOf(int year, int monthIndex) {
        Calendar c = Calendar.getInstance();
        // The lenient Calendar resolves day 0 of the following month to the last day of
        // monthIndex. For example, monthIndex 1 in a leap year gives 29, and monthIndex 11 works
        // because month 12 rolls into January.
        c.set(year, monthIndex + 1, 0);
        return c.get(Calendar.DAY_OF_MONTH);
    }
    static int diffDays(String a, String b) {
        // Returns b minus a in days, negative when b is earlier. Rounding rather than truncating
        // absorbs the hour gained or lost when a daylight-saving change falls between the two
        // midnights.
        return (int) Math.round((calOf(b).getTimeInMillis() - calOf(a).getTimeInMillis()) / 86400000.0);
    }

    /** Paisa → "Rs 1,234" / "Rs 1,234.50" when the paisa part is non-zero. */
    public static String fmtPaisa(long paisa) {
        // Integer division gives the rupees and the remainder's absolute value gives the two-digit
        // paisa part. For example, 123450 becomes "Rs 1,234.50" and 100000 becomes "Rs 1,000".
        long rupees = paisa / 100;
        long p = Math.abs(paisa % 100);
        // The %,d pattern with Locale.US inserts comma thousands separators.
        String s = "Rs " + String.format(Locale.US, "%,d", rupees);
        return p == 0 ? s : s + "." + String.format(Locale.US, "%02d", p);
    }
    /**
     * Rounds to the nearest paisa; for example, 12.5 rupees becomes 1250. Stored amount columns
     * hold these longs.
     */
    public static long toPaisa(double rupees) { return Math.round(rupees * 100.0); }

    // ── Schema + seeding ─────────────────────────────────────────
    /** Create the HomeAgent tables, seed defaults once. Idempotent. */
    public static void ensure(SkyDb db) {
        SQLiteDatabase d = db.getWritableDatabase();
        // Each statement in SkyDb.V313_CREATES runs on its own and any exception is swallowed, so
        // one failing statement does not stop the rest. This is what lets entry points call ensure
        // every time.
        for (String sql : SkyDb.V313_CREATES) {
            try { d.execSQL(sql); } catch (Exception ignored) { }
        }
        // Seeding comes after table creation because it counts and inserts rows in those tables.
        ensureSeed(db);
    }

    /** Seed default ledger categories, the Cash account and the main profile once each. */
    public static void ensureSeed(SkyDb db) {
        // Categories are seeded from DEFAULT_CATEGORIES only while ha_categories has no rows at
        // all, so later edits are never overwritten. Ids are "hcat_" plus the key, the same form
        // catIdBySlug builds, and sortOrder follows the array index.
        SkyDb.Row n = db.one("SELECT COUNT(*) AS n FROM ha_categories");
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
        // The fixed id hacc_cash is the fallback account in newTx, lastUsedAccountId and the
        // onboarding recurring rules. It is inserted only when ha_accounts is empty.
        SkyDb.Row an = db.one("SELECT COUNT(*) AS n FROM ha_accounts");
        if (an == null || an.l("n") == 0) {
            ContentValues v = base("hacc_cash");
            v.put("name", "نقد"); v.put("nameEn", "Cash"); v.put("type", "cash");
            v.put("openingBalancePaisa", 0); v.put("currentBalancePaisa", 0); v.put("isArchived", 0);
            rawInsert(db, "ha_accounts", v);
        }
        // The profile is a single row with id "main". dailyBudgetCalc and interviewJit read it,
        // and interviewMaterialize updates it.
        if (db.one("SELECT id FROM ha_profile WHERE id='main'") == null) {
            ContentValues v = base("main");
            v.put("onboardingStage", "not_started");
            rawInsert(db, "ha_profile", v);
        }
    }

    /**
     * Each new row gets its id plus creation and update stamps. Callers add the table-specific
     * columns to the returned values.
     */
    private static ContentValues base(String id) {
        ContentValues v = new ContentValues();
        v.put("id", id); v.put("createdAt", nowIso()); v.put("updatedAt", nowIso());
        return v;
    }
    static void rawInsert(SkyDb db, String table, ContentValues v) {
        // The row id returned by SQLiteDatabase.insert is discarded, so a failed insert is not
        // reported to the caller.
        db.getWritableDatabase().insert(table, null, v);
    }
    static void rawUpdate(SkyDb db, String table, ContentValues v, String id) {
        // Adds updatedAt into the caller's ContentValues and matches the row by id alone.
        v.put("updatedAt", nowIso());
        db.getWritableDatabase().update(table, v, "id=?", new String[] { id });
    }
    static SkyDb.Row row(SkyDb db, String table, String id) {
        // Does not filter on deletedAt, so soft-deleted rows are still returned; use live to
        // ignore them. The table name is concatenated into the SQL, and callers pass constant
        // names.
        if (id == null) return null;
        return db.one("SELECT * FROM " + table + " WHERE id=?", id);
    }
    static List<SkyDb.Row> live(SkyDb db, String table, String order) {
        // Keeps only rows with no deletedAt stamp. order is appended verbatim as an ORDER BY
        // clause, and null gives database order.
        return db.query("SELECT * FROM " + table + " WHERE deletedAt IS NULL"
            + (order == null ? "" : " ORDER BY " + order));
    }
    static String catName(SkyDb db, String catId, boolean en) {
        SkyDb.Row r = row(db, "ha_categories", catId);
        // When the row is missing, the raw id is shown instead, or "" for a null id, so callers
        // always get a string.
        if (r == null) return catId == null ? "" : catId;
        String v = en ? r.s("nameEn") : r.s("nameUr");
        // An empty English name falls back to the Urdu name.
        return v.isEmpty() ? r.s("nameUr") : v;
    }
    /**
     * Builds the id without looking anything up, so the result can name a category that is absent
     * or soft-deleted.
     */
    static String catIdBySlug(String s) { return "hcat_" + s; }

    private static boolean hasLive(SkyDb db, String table, String col, String val) {
        // Scans every live row of the table and compares with exact string equality.
        // interviewMaterialize uses it to avoid inserting the same onboarding row twice.
        for (SkyDb.Row r : live(db, table, null)) if (val.equals(r.s(col))) return true;
        return false;
    }

    public static String setting(SkyDb db, String key, String def) {
        // Each setting is an ha_settings row whose id is the key. A missing row or a NULL value
        // yields def.
        SkyDb.Row r = row(db, "ha_settings", key);
        return r == null || r.isNull("value") ? def : r.s("value");
    }
    public static void setSetting(SkyDb db, String key, String val) {
        // The same ContentValues serves both insert and update, so an update also rewrites
        // createdAt with the current stamp.
        ContentValues v = base(key); v.put("value", val);
        if (row(db, "ha_settings", key) == null) rawInsert(db, "ha_settings", v);
        else rawUpdate(db, "ha_settings", v, key);
    }
    /**
     * With the default "always", requestWrite parks every write for confirmation. "above_amount"
     * parks only amounts above confirmThresholdPaisa, and any other value runs writes that need no
     * confirmation immediately.
     */
    public static String confirmationMode(SkyDb db) { return setting(db, "confirmationMode", "always"); }
    public static long confirmThresholdPaisa(SkyDb db) {
        // The default of 500000 paisa is Rs 5,000. An unparseable stored value falls back to the
        // same number.
        try { return Long.parseLong(setting(db, "confirmThresholdPaisa", "500000")); }
        catch (Exception e) { return 500000; }
    }
    public static int monthStartDay(SkyDb db) {
        // Clamped to 1–28 so the start day exists in every month. A stored "31" acts as 28, "0"
        // acts as 1, and unparseable text gives 1.
        try { return Math.min(28, Math.max(1, Integer.parseInt(setting(db, "monthStartDay", "1")))); }
        catch (Exception e) { return 1; }
    }

    // ── Pay-month periods ────────────────────────────────────────
    public static class Period {
        /**
         * startISO and endISO are inclusive bounds, and nextISO is the start of the following
         * period. label is the yyyy-MM of the start month, and daysInMonth is the period length in
         * days.
         */
        public String startISO, endISO, nextISO, label; public int daysInMonth;
    }

    /** Current pay-month containing {@code isoDate} (defaults to today). */
    public static Period monthPeriod(SkyDb db, String isoDate) {
        // Example with monthStartDay 25 and a date on the 10th: the 25th of that month is still
        // ahead, so the period starts on the previous month's 25th and ends on this month's 24th.
        // With the default start day 1, the period is simply the calendar month.
        int start = monthStartDay(db);
        Calendar today = calOf(isoDate == null ? todayISO() : isoDate);
        Calendar ms = Calendar.getInstance();
        // The start day is at most 28, so setting it directly never spills into the next month.
        ms.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), start, 0, 0, 0);
        ms.set(Calendar.MILLISECOND, 0);
        // if the month start day is in the future this month, the current month started last month
        if (today.get(Calendar.DAY_OF_MONTH) < start) ms.add(Calendar.MONTH, -1);
        Calendar me = (Calendar) ms.clone(); me.add(Calendar.MONTH, 1);
        // The next start is exactly one month later and the end is the day before it, so
        // consecutive periods neither overlap nor leave gaps.
        Calendar end = (Calendar) me.clone(); end.add(Calendar.DAY_OF_MONTH, -1);
        Period p = new Period();
        p.startISO = isoOf(ms); p.endISO = isoOf(end); p.nextISO = isoOf(me);
        // The label comes from the start month. Budgets keyed by it therefore belong to the
        // pay-month, even when the query date falls in the following calendar month.
        p.label = String.format(Locale.US, "%04d-%02d", ms.get(Calendar.YEAR), ms.get(Calendar.MONTH) + 1);
        // Measured from start to next start, so it ranges from 28 to 31 days. forecastFor,
        // dailyBudgetCalc and dailyBudgetFor divide by it or step through it.
        p.daysInMonth = diffDays(p.startISO, p.nextISO);
        return p;
    }

    static boolean txInPeriod(SkyDb.Row t, Period p) {
        String d = t.s("dateISO");
        // Both ends are inclusive. Plain string comparison is valid because dateISO values are
        // zero-padded yyyy-MM-dd.
        return d.compareTo(p.startISO) >= 0 && d.compareTo(p.endISO) <= 0;
    }

    static List<SkyDb.Row> monthTxs(SkyDb db, String isoDate, String upToISO) {
        Period p = monthPeriod(db, isoDate);
        List<SkyDb.Row> out = new ArrayList<SkyDb.Row>();
        for (SkyDb.Row t : live(db, "ha_transactions", "dateISO, createdAt")) {
            // Keeps live transactions in the pay-month of isoDate, optionally cut at upToISO
            // inclusive; passing today gives month-to-date. The result is ordered by date, then by
            // creation time.
            if (txInPeriod(t, p) && (upToISO == null || t.s("dateISO").compareTo(upToISO) <= 0)) out.add(t);
        }
        return out;
    }
    static long sumType(List<SkyDb.Row> txs, String type) {
        long s = 0;
        // Adds amountPaisa only for rows whose type matches exactly, so transfers never count
        // toward "expense" or "income".
        for (SkyDb.Row t : txs) if (type.equals(t.s("type"))) s += t.l("amountPaisa");
        return s;
    }

    // ── Parser bridges (learned merchant → category map) ─────────
    public static Map<String, String> merchantMap(SkyDb db, Set<String> anchored) {
        // Maps each normalized merchant to a category. Transactions are read oldest first, so a
        // later transaction for the same merchant overwrites an earlier one and the newest
        // category wins.
        Map<String, String> m = new HashMap<String, String>();
        for (SkyDb.Row t : live(db, "ha_transactions", "createdAt")) {
            String k = HaParser.normKey(t.s("merchant"));
            // Merchants that normalize to an empty key are skipped, so blank merchants never map
            // to a category.
            if (!k.isEmpty()) m.put(k, t.s("categoryId"));
        }
        // Corrections are applied after transactions so they override anything learned from
        // history. Their keys also go into anchored, an out-parameter the caller hands on to
        // HaParser; a null set skips that step.
        for (SkyDb.Row c : live(db, "ha_corrections", "createdAt")) {
            String k = HaParser.normKey(c.s("merchant"));
            if (!k.isEmpty()) {
                m.put(k, c.s("correctedCategoryId"));
                if (anchored != null) anchored.add(k);
            }
        }
        return m;
    }

    public static List<HaParser.Acct> parserAccounts(SkyDb db) {
        List<HaParser.Acct> out = new ArrayList<HaParser.Acct>();
        // Converts live accounts, oldest first, into HaParser.Acct values built from the id, Urdu
        // name, English name and type.
        for (SkyDb.Row a : live(db, "ha_accounts", "createdAt")) {
            out.add(new HaParser.Acct(a.s("id"), a.s("name"),
                a.s("nameEn"), a.s("type")));
        }
        return out;
    }

    /** Account of the most recent transaction whose account still exists, else the Cash account. */
    public static String lastUsedAccountId(SkyDb db) {
        for (SkyDb.Row t : live(db, "ha_transactions", "createdAt DESC")) {
            // Walks live transactions newest first and returns the first accountId that still
            // resolves through row(). With no such transaction, including an empty ledger, it
            // returns the seeded Cash account.
            if (row(db, "ha_accounts", t.s("accountId")) != null) return t.s("accountId");
        }
        return "hacc_cash";
    }

    public static HaParser.Result parseLocal(SkyDb db, String utterance) {
        HashSet<String> anchored = new HashSet<String>();
        // merchantMap fills the fresh anchored set, so the parser learns which merchants come from
        // user corrections. Today's date, the account list, the last-used account and hacc_cash as
        // a final fallback all come from the database.
        return HaParser.parseLocal(utterance, todayISO(), merchantMap(db, anchored), anchored,
            parserAccounts(db), lastUsedAccountId(db), "hacc_cash");
    }
    public static Object[] suggestCategory(SkyDb db, String merchant, String text) {
        HashSet<String> anchored = new HashSet<String>();
        // Uses the same merchant map and anchored set as parseLocal. parseReceiptImage reads
        // element 0 of the returned array as the category id.
        return HaParser.suggestCategory(merchantMap(db, anchored), anchored, merchant, text);
    }

    // ── Correction learning (capped at 500) ──────────────────────
    public static void learnCorrection(SkyDb db, String originalText, String merchant,
                                        String aiCategoryId, String correctedCategoryId) {
        // Every correction becomes a new row. merchantMap later lets the newest correction for a
        // merchant decide its category.
        ContentValues v = base(uid("hcorr"));
        v.put("originalText", originalText); v.put("merchant", merchant);
        v.put("aiCategoryId", aiCategoryId); v.put("correctedCategoryId", correctedCategoryId);
        rawInsert(db, "ha_corrections", v);
        SkyDb.Row c = db.one("SELECT COUNT(*) AS n FROM ha_corrections WHERE deletedAt IS NULL");
        // Keeps at most 500 live corrections: after the insert, the surplus oldest rows are
        // soft-deleted. For example, 503 live rows give LIMIT 3, which removes the three earliest
        // by createdAt.
        if (c != null && c.l("n") > 500) {
            List<SkyDb.Row> old = db.query(
                "SELECT id FROM ha_corrections WHERE deletedAt IS NULL ORDER BY createdAt LIMIT ?",
                String.valueOf(c.l("n") - 500));
            for (SkyDb.Row o : old) softDelete(db, "ha_corrections", o.s("id"));
        }
    }

    static void softDelete(SkyDb db, String table, String id) {
        // Only deletedAt is stamped, plus updatedAt through rawUpdate. The row remains, so row()
        // still finds it while live() hides it.
        ContentValues v = new ContentValues(); v.put("deletedAt", nowIso());
        rawUpdate(db, table, v, id);
    }

    /** Apply a transaction's balance effect on account(s); snapshot pre-states into undo. */
    static void applyTxEffect(SkyDb db, SkyDb.Row tx, int sign, Snap undo) {
        // Nothing happens without a resolvable accountId. In that case a transfer's destination is
        // not credited either.
        if (tx == null || tx.s("accountId").isEmpty()) return;
        SkyDb.Row acc = row(db, "ha_accounts", tx.s("accountId"));
        if (acc == null) return;
        // The account is snapshotted before its balance changes. Snap.touch keeps only the first
        // snapshot per row, so when edit_transaction reverses and then reapplies, undo still
        // restores the state from before the whole command.
        if (undo != null) undo.touch(db, "ha_accounts", acc.s("id"));
        String type = tx.s("type");
        long amt = tx.l("amountPaisa");
        // Expense and transfer take money out of the source account, income adds it, and any other
        // type has no effect. sign +1 applies and -1 reverses; for example, a 50000 expense with
        // sign -1 adds 50000 back.
        long delta = "expense".equals(type) || "transfer".equals(type) ? -amt
            : ("income".equals(type) ? amt : 0);
        ContentValues u = new ContentValues();
        u.put("currentBalancePaisa", acc.l("currentBalancePaisa") + sign * delta);
        rawUpdate(db, "ha_accounts", u, acc.s("id"));
        // A transfer credits the destination with the same amount and sign. A transfer of 5000
        // from A to B gives A -5000 and B +5000, and reversing it gives the opposite. If the
        // destination is missing, the source change still stands.
        if ("transfer".equals(type) && !tx.s("toAccountId").isEmpty()) {
            SkyDb.Row to = row(db, "ha_accounts", tx.s("toAccountId"));
            if (to == null) return;
            if (undo != null) undo.touch(db, "ha_accounts", to.s("id"));
            ContentValues u2 = new ContentValues();
            u2.put("currentBalancePaisa", to.l("currentBalancePaisa") + sign * amt);
            rawUpdate(db, "ha_accounts", u2, to.s("id"));
        }
    }

    /** Serialize a row to JSON for undo snapshots. */
    static JSONObject rowJson(SkyDb.Row r) {
        JSONObject o = new JSONObject();
        try {
            // Copies every column of the row's value map and writes all numbers as doubles, which
            // is why applyUndo converts whole values back to longs. An exception stops copying and
            // returns the partly filled object.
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
        // An empty or null snapshot means there is nothing to reverse, and it is reported as
        // failure.
        if (json == null || json.isEmpty()) return false;
        try {
            JSONObject snap = new JSONObject(json);
            JSONArray created = snap.optJSONArray("created");
            // Rows the command created are soft-deleted, not removed, so they stay in their table
            // with a deletedAt stamp.
            if (created != null) for (int i = 0; i < created.length(); i++) {
                JSONObject o = created.getJSONObject(i);
                softDelete(db, o.getString("table"), o.getString("id"));
            }
            JSONArray touched = snap.optJSONArray("touched");
            // Touched rows are restored in reverse touch order. A null "before" means the row did
            // not exist when it was snapshotted, so it is hard-deleted.
            if (touched != null) for (int i = touched.length() - 1; i >= 0; i--) {
                JSONObject o = touched.getJSONObject(i);
                String table = o.getString("table"), id = o.getString("id");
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
                            // Whole numbers go back as longs so integer columns keep integer
                            // values. aiConfidence, liters and odometer stay doubles even when
                            // whole; for example, 2.0 liters is restored as 2.0, while a balance
                            // of 150000.0 is restored as 150000.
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
                    // Because every snapshotted column is reinserted, a deleted transaction gets
                    // its NULL deletedAt back and becomes live again, and updatedAt returns to its
                    // earlier value.
                    db.getWritableDatabase().insert(table, null, v);
                }
            }
            return true;
        } catch (Exception e) {
            // Any parse or database error returns false. Steps already done before the error are
            // not rolled back.
            return false;
        }
    }

    /** Create a transaction row directly from a JSON action. */
    static String newTx(SkyDb db, JSONObject a) throws Exception {
        // Builds a transaction from optional JSON fields, defaulting to type expense, amount 0,
        // the last-used account, category "other" and today. It only inserts the row; balances are
        // left to applyTxEffect.
        String id = uid("htx");
        ContentValues v = base(id);
        v.put("type", a.optString("type", "expense"));
        // Amounts may arrive as doubles and are rounded to whole paisa; for example, 12345.6
        // becomes 12346.
        v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
        v.put("accountId", a.optString("accountId", lastUsedAccountId(db)));
        // optString's default applies only when the key is missing. This line also maps an
        // explicitly empty accountId to the Cash account.
        if (v.getAsString("accountId") == null || v.getAsString("accountId").isEmpty()) v.put("accountId", "hacc_cash");
        v.put("toAccountId", a.optString("toAccountId", ""));
        v.put("categoryId", a.optString("categoryId", catIdBySlug("other")));
        v.put("dateISO", a.optString("dateISO", todayISO()));
        v.put("merchant", a.optString("merchant", ""));
        v.put("note", a.optString("note", ""));
        v.put("source", a.optString("source", "agent"));
        // aiConfidence is written only when present and non-null; otherwise the column is left
        // unset.
        if (a.has("aiConfidence") && !a.isNull("aiConfidence")) v.put("aiConfidence", a.optDouble("aiConfidence"));
        v.put("recurringId", a.optString("recurringId", ""));
        v.put("vehicleId", a.optString("vehicleId", ""));
        v.put("receiptId", a.optString("receiptId", ""));
        rawInsert(db, "ha_transactions", v);
        return id;
    }

    /*
     * Home finance agent: runs the write tools natively against SkyDb and records
     * each executed write in ha_agent_log together with its undo snapshot.
     */

    static JSONObject executeWrite(SkyDb db, String name, JSONObject a, String actor) throws Exception {
        // Runs one write tool directly, with no confirmation step. Snap collects before-images of
        // changed rows and the ids of created rows, and after the switch they go into a new
        // ha_agent_log row whose id is returned as undoId. If a case throws, no log row is
        // written, and changes made before the throw stay without an undo entry.
        Snap snap = new Snap();
        JSONObject result = new JSONObject();
        // Checked before the switch because switching on a null String throws a
        // NullPointerException.
        if (name == null) throw new IllegalStateException("unknown-write-tool");
        switch (name) {
            case "add_transaction": {
                SkyDb.Row src = row(db, "ha_accounts", a.optString("accountId", ""));
                // The named source account is captured before newTx runs. When accountId is
                // absent, newTx picks the last-used account and applyTxEffect snapshots that one
                // instead.
                if (src != null) snap.touch(db, "ha_accounts", src.s("id"));
                String txId = newTx(db, a);
                // Recorded as created, so undo soft-deletes the transaction and restores the
                // touched accounts from their snapshots.
                snap.created("ha_transactions", txId);
                SkyDb.Row tx1 = row(db, "ha_transactions", txId);
                // The snapshot is passed so every account the effect touches is captured first.
                applyTxEffect(db, tx1, +1, snap);
                // Link the receipt this transaction was logged from, if it still exists.
                if (!a.optString("receiptId", "").isEmpty()) {
                    // The receipt is updated without a snapshot, so undoing this transaction
                    // leaves transactionId set on the receipt.
                    SkyDb.Row rc = row(db, "ha_receipts", a.optString("receiptId"));
                    if (rc != null) {
                        ContentValues rcv = new ContentValues();
                        rcv.put("transactionId", txId);
                        rawUpdate(db, "ha_receipts", rcv, rc.s("id"));
                    }
                }
                result.put("transactionId", txId);
                break;
            }
            case "edit_transaction": {
                // Snapshot the old row and reverse its effect, then apply the change
                // and the new effect so balances stay consistent and undoable.
                SkyDb.Row tx = row(db, "ha_transactions",
                        a.optString("id", a.optString("transactionId", "")));
                // The transaction id may come as "id" or "transactionId". An unknown id throws
                // before anything changes.
                if (tx == null) throw new IllegalStateException("transaction-not-found");
                // The whole transaction row is snapshotted, so undo restores every edited field as
                // well as the balances.
                snap.touch(db, "ha_transactions", tx.s("id"));
                applyTxEffect(db, tx, -1, snap);          // reverse the OLD effect
                JSONObject patch = a.optJSONObject("fields");
                if (patch == null) patch = a;             // accept flat fields too
                ContentValues cv = new ContentValues();
                // Only these columns can be changed, and id, createdAt, source and the rest are
                // ignored. This also keeps a flat payload's own "id" key from being written.
                String[] allow = new String[]{
                        "type", "accountId", "toAccountId", "categoryId",
                        "dateISO", "merchant", "note", "vehicleId"};
                for (String k : allow) {
                    if (patch.has(k) && !patch.isNull(k)) cv.put(k, patch.optString(k));
                }
                // The amount is handled apart from the string fields so it is stored as a rounded
                // long. Example: a 50000 expense on Cash edited to 70000 first adds 50000 back,
                // then subtracts 70000, a net change of -20000.
                if (patch.has("amountPaisa")) cv.put("amountPaisa",
                        Long.valueOf(Math.round(patch.optDouble("amountPaisa"))));
                rawUpdate(db, "ha_transactions", cv, tx.s("id"));
                // Re-read so the new effect uses the stored row, including fields the patch left
                // alone. If accountId changed, both the old and new accounts are adjusted and
                // snapshotted.
                SkyDb.Row txNew = row(db, "ha_transactions", tx.s("id"));
                applyTxEffect(db, txNew, +1, snap);       // apply the NEW effect
                result.put("transactionId", tx.s("id"));
                break;
            }
            case "delete_transaction": {
                SkyDb.Row tx = row(db, "ha_transactions",
                        a.optString("id", a.optString("transactionId", "")));
                if (tx == null) throw new IllegalStateException("transaction-not-found");
                snap.touch(db, "ha_transactions", tx.s("id"));
                applyTxEffect(db, tx, -1, snap);          // reverse balances first
                // The soft delete comes after the reversal. Undo restores both the accounts and
                // the row, with deletedAt cleared again.
                softDelete(db, "ha_transactions", tx.s("id"));
                result.put("deletedId", tx.s("id"));
                break;
            }
            case "transfer_between_accounts": {
                SkyDb.Row fromA = row(db, "ha_accounts", a.optString("fromAccountId", ""));
                SkyDb.Row toA = row(db, "ha_accounts", a.optString("toAccountId", ""));
                // Both accounts must resolve and must have different ids; otherwise the case
                // throws before anything is written.
                if (fromA == null || toA == null) throw new IllegalStateException("account-not-found");
                if (fromA.s("id").equals(toA.s("id")))
                    throw new IllegalStateException("same-account");
                snap.touch(db, "ha_accounts", fromA.s("id"));
                snap.touch(db, "ha_accounts", toA.s("id"));
                JSONObject tx = new JSONObject();
                tx.put("type", "transfer");
                tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                tx.put("accountId", fromA.s("id"));
                tx.put("toAccountId", toA.s("id"));
                tx.put("dateISO", a.optString("dateISO", todayISO()));
                tx.put("note", a.optString("note", "\u0645\u0646\u062a\u0642\u0644\u06cc / Transfer"));
                // Stored as a transfer so ledger lists show it. The categoryId key is present but
                // empty, so newTx keeps it empty rather than defaulting to "other".
                tx.put("categoryId", "");
                String txId = newTx(db, tx);
                snap.created("ha_transactions", txId);
                // null is passed because both accounts were already snapshotted above.
                applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                result.put("transactionId", txId);
                break;
            }
            case "set_budget": {
                // The month defaults to the pay-month label of dateISO or today, the same labels
                // budgetStatus compares against.
                String month = a.optString("month", monthPeriod(db, a.optString("dateISO", todayISO())).label);
                SkyDb.Row bud = null;
                // At most one live budget per category and month is used. An existing one is
                // updated in place; otherwise a zero-limit row with an 80% alert is created and
                // then filled by the shared update below.
                for (SkyDb.Row r : live(db, "ha_budgets", null))
                    if (r.s("categoryId").equals(a.optString("categoryId", ""))
                            && r.s("month").equals(month)) { bud = r; break; }
                String budId;
                if (bud != null) { snap.touch(db, "ha_budgets", bud.s("id")); budId = bud.s("id"); }
                else {
                    budId = uid("hbud");
                    ContentValues v = base(budId);
                    v.put("categoryId", a.optString("categoryId", ""));
                    v.put("month", month);
                    v.put("limitPaisa", 0);
                    v.put("alertAtPercent", 80);
                    rawInsert(db, "ha_budgets", v);
                    snap.created("ha_budgets", budId);
                }
                ContentValues v = new ContentValues();
                // limitPaisa is preferred, with amountPaisa as the fallback. writeAmountOf uses
                // the same order, so the preview shows the amount that gets saved.
                v.put("limitPaisa", Math.round(a.optDouble("limitPaisa", a.optDouble("amountPaisa", 0))));
                // alertAtPercent changes only when the caller sends it, so an existing threshold
                // survives a change of limit.
                if (a.has("alertAtPercent")) v.put("alertAtPercent", a.optInt("alertAtPercent", 80));
                rawUpdate(db, "ha_budgets", v, budId);
                result.put("budgetId", budId);
                break;
            }
            case "add_recurring": {
                // Creates a rule only; no transaction is written until mark_bill_paid runs.
                // nextDueDate falls back to dateISO and then today, and reminders default to 3
                // days before.
                String recId = uid("hrec");
                ContentValues v = base(recId);
                v.put("title", a.optString("title", ""));
                v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
                v.put("type", a.optString("type", "expense"));
                v.put("categoryId", a.optString("categoryId", ""));
                v.put("accountId", a.optString("accountId", ""));
                v.put("frequency", a.optString("frequency", "monthly"));
                v.put("nextDueDate", a.optString("nextDueDate", a.optString("dateISO", todayISO())));
                // dayOfMonth stays unset when not given. recurringNextDate then uses the due
                // date's own day.
                if (a.has("dayOfMonth")) v.put("dayOfMonth", a.optInt("dayOfMonth"));
                v.put("remindDaysBefore", a.optInt("remindDaysBefore", 3));
                v.put("isPaidThisCycle", 0);
                rawInsert(db, "ha_recurring", v);
                snap.created("ha_recurring", recId);
                result.put("recurringId", recId);
                break;
            }
            case "mark_bill_paid": {
                SkyDb.Row rec = row(db, "ha_recurring",
                        a.optString("recurringId", a.optString("id", "")));
                // The rule is looked up by recurringId or id. A missing rule throws before
                // anything changes.
                if (rec == null) throw new IllegalStateException("recurring-not-found");
                snap.touch(db, "ha_recurring", rec.s("id"));
                // The due date being paid, taken before the rule is updated. It becomes
                // paidForDate and the base for the next due date.
                String cycleDate = rec.s("nextDueDate");
                String payAccountId = a.optString("accountId", rec.s("accountId"));
                // The paying account is the request's accountId, else the rule's, else the
                // last-used account.
                if (payAccountId.isEmpty()) payAccountId = lastUsedAccountId(db);
                SkyDb.Row payAcc = row(db, "ha_accounts", payAccountId);
                if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                JSONObject tx = new JSONObject();
                // An empty rule type is treated as an expense.
                tx.put("type", rec.s("type").isEmpty() ? "expense" : rec.s("type"));
                tx.put("amountPaisa", rec.l("amountPaisa"));
                tx.put("accountId", payAccountId);
                tx.put("categoryId", rec.s("categoryId"));
                tx.put("dateISO", a.optString("dateISO", todayISO()));
                tx.put("note", rec.s("title"));
                tx.put("recurringId", rec.s("id"));
                tx.put("source", "recurring");
                String txId = newTx(db, tx);
                snap.created("ha_transactions", txId);
                applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                ContentValues rv = new ContentValues();
                rv.put("paidForDate", cycleDate);
                rv.put("lastPaidDate", a.optString("dateISO", todayISO()));
                rv.put("isPaidThisCycle", 1);
                // Advances from the cycle date, not the payment date, so paying early or late
                // keeps the schedule. For example, a monthly rule due on the 10th and paid on the
                // 14th next falls due on the 10th of the following month.
                rv.put("nextDueDate", recurringNextDate(rec.s("frequency"),
                        rec.l("dayOfMonth"), cycleDate));
                rawUpdate(db, "ha_recurring", rv, rec.s("id"));
                result.put("transactionId", txId);
                result.put("recurringId", rec.s("id"));
                break;
            }
            case "add_debt": {
                // Only "given", "lent" and "receivable", in any case, become "given". Every other
                // value, including a missing one, is stored as "taken", and the dashboard and
                // record_debt_payment read only these two values.
                String direction = a.optString("direction", "taken").toLowerCase(Locale.US);
                if (!"given".equals(direction) && !"lent".equals(direction) && !"receivable".equals(direction))
                    direction = "taken";
                else direction = "given";
                String debtId = uid("hdebt");
                ContentValues v = base(debtId);
                // personName falls back to the "person" key.
                v.put("personName", a.optString("personName", a.optString("person", "")));
                v.put("direction", direction);
                v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
                v.put("paidAmountPaisa", 0);
                v.put("dueDate", a.optString("dueDate", ""));
                v.put("note", a.optString("note", ""));
                rawInsert(db, "ha_debts", v);
                snap.created("ha_debts", debtId);
                result.put("debtId", debtId);
                break;
            }
            case "record_debt_payment": {
                SkyDb.Row debt = row(db, "ha_debts",
                        a.optString("debtId", a.optString("id", "")));
                if (debt == null) throw new IllegalStateException("debt-not-found");
                // The debt row is snapshotted, then paidAmountPaisa grows by the rounded amount.
                // Nothing here limits it to the debt amount.
                snap.touch(db, "ha_debts", debt.s("id"));
                ContentValues v = new ContentValues();
                v.put("paidAmountPaisa", debt.l("paidAmountPaisa") + Math.round(a.optDouble("amountPaisa", 0)));
                rawUpdate(db, "ha_debts", v, debt.s("id"));
                // A ledger transaction is added only when an account is named. Repayment of a
                // "given" debt comes in as income, while paying off a taken debt goes out as an
                // expense.
                if (!a.optString("accountId", "").isEmpty()) {
                    SkyDb.Row payAcc = row(db, "ha_accounts", a.optString("accountId"));
                    if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                    JSONObject tx = new JSONObject();
                    tx.put("type", "given".equals(debt.s("direction")) ? "income" : "expense");
                    tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                    tx.put("accountId", a.optString("accountId"));
                    tx.put("categoryId", catIdBySlug("other"));
                    tx.put("dateISO", a.optString("dateISO", todayISO()));
                    tx.put("note", "\u0627\u062f\u06be\u0627\u0631 \u0627\u062f\u0627\u0626\u06cc\u06af\u06cc / Debt payment: "
                            + debt.s("personName"));
                    tx.put("source", "debt");
                    String txId = newTx(db, tx);
                    snap.created("ha_transactions", txId);
                    applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                    result.put("transactionId", txId);
                }
                result.put("debtId", debt.s("id"));
                break;
            }
            case "add_goal": {
                String goalId = uid("hgoal");
                ContentValues v = base(goalId);
                v.put("title", a.optString("title", ""));
                v.put("targetPaisa", Math.round(a.optDouble("targetPaisa", 0)));
                v.put("savedPaisa", Math.round(a.optDouble("savedPaisa", 0)));
                v.put("targetDate", a.optString("targetDate", ""));
                rawInsert(db, "ha_goals", v);
                snap.created("ha_goals", goalId);
                result.put("goalId", goalId);
                break;
            }
            case "contribute_to_goal": {
                SkyDb.Row goal = row(db, "ha_goals",
                        a.optString("goalId", a.optString("id", "")));
                if (goal == null) throw new IllegalStateException("goal-not-found");
                // The contribution is added to savedPaisa. With an accountId, the same amount also
                // leaves that account as an "other" expense.
                snap.touch(db, "ha_goals", goal.s("id"));
                ContentValues v = new ContentValues();
                v.put("savedPaisa", goal.l("savedPaisa") + Math.round(a.optDouble("amountPaisa", 0)));
                rawUpdate(db, "ha_goals", v, goal.s("id"));
                if (!a.optString("accountId", "").isEmpty()) {
                    SkyDb.Row payAcc = row(db, "ha_accounts", a.optString("accountId"));
                    if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                    JSONObject tx = new JSONObject();
                    tx.put("type", "expense");
                    tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                    tx.put("accountId", a.optString("accountId"));
                    tx.put("categoryId", catIdBySlug("other"));
                    tx.put("dateISO", a.optString("dateISO", todayISO()));
                    tx.put("note", "\u0628\u0686\u062a \u06c1\u062f\u0641 / Goal: " + goal.s("title"));
                    tx.put("source", "goal");
                    String txId = newTx(db, tx);
                    snap.created("ha_transactions", txId);
                    applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                    result.put("transactionId", txId);
                }
                result.put("goalId", goal.s("id"));
                break;
            }
            case "add_vehicle_log": {
                String logId = uid("hvlog");
                ContentValues v = base(logId);
                v.put("vehicleId", a.optString("vehicleId", ""));
                v.put("dateISO", a.optString("dateISO", todayISO()));
                v.put("kind", a.optString("kind", "fuel"));
                // liters and odometer are stored only when the request carries them.
                if (a.has("liters")) v.put("liters", a.optDouble("liters"));
                if (a.has("odometer")) v.put("odometer", a.optDouble("odometer"));
                v.put("amountPaisa", Math.round(a.optDouble("amountPaisa", 0)));
                v.put("note", a.optString("note", ""));
                rawInsert(db, "ha_vehicle_logs", v);
                snap.created("ha_vehicle_logs", logId);
                result.put("vehicleLogId", logId);
                // A cost above zero also becomes an expense transaction. Kind "fuel" files it
                // under petrol and any other kind under vehiclerepair, paid from accountId or the
                // last-used account.
                if (a.optDouble("amountPaisa", 0) > 0) {
                    String payAccountId = a.optString("accountId", lastUsedAccountId(db));
                    SkyDb.Row payAcc = row(db, "ha_accounts", payAccountId);
                    if (payAcc != null) snap.touch(db, "ha_accounts", payAcc.s("id"));
                    JSONObject tx = new JSONObject();
                    tx.put("type", "expense");
                    tx.put("amountPaisa", a.optDouble("amountPaisa", 0));
                    tx.put("accountId", payAccountId);
                    tx.put("categoryId", catIdBySlug("fuel".equals(a.optString("kind", "fuel")) ? "petrol" : "vehiclerepair"));
                    tx.put("dateISO", a.optString("dateISO", todayISO()));
                    tx.put("note", "\u06af\u0627\u0691\u06cc / Vehicle: " + a.optString("kind", "fuel"));
                    tx.put("vehicleId", a.optString("vehicleId", ""));
                    tx.put("source", "vehicle");
                    String txId = newTx(db, tx);
                    snap.created("ha_transactions", txId);
                    applyTxEffect(db, row(db, "ha_transactions", txId), +1, null);
                    result.put("transactionId", txId);
                }
                break;
            }
            case "set_account_balance": {
                SkyDb.Row acc = row(db, "ha_accounts",
                        a.optString("accountId", a.optString("id", "")));
                // Overwrites the balance directly without writing a transaction, so transaction
                // sums and the balance can disagree afterwards. Undo restores the previous balance
                // from the snapshot.
                if (acc == null) throw new IllegalStateException("account-not-found");
                snap.touch(db, "ha_accounts", acc.s("id"));
                ContentValues v = new ContentValues();
                // amountPaisa wins over balancePaisa. If neither is given, the balance becomes 0.
                v.put("currentBalancePaisa", Math.round(a.optDouble("amountPaisa",
                        a.optDouble("balancePaisa", 0))));
                rawUpdate(db, "ha_accounts", v, acc.s("id"));
                result.put("accountId", acc.s("id"));
                break;
            }
            // Any other name throws here, so no log entry is written for it.
            default:
                throw new IllegalStateException("unknown-write-tool");
        }
        // Log ids carry the "undo" prefix. This id goes back to the caller as undoId and is what
        // undo() and lastUndoId work with.
        String logId = uid("undo");
        ContentValues lv = base(logId);
        lv.put("toolName", name);
        lv.put("argsSummary", summarize(name, a));
        // actor defaults to "user" when null.
        lv.put("actor", actor == null ? "user" : actor);
        lv.put("undoJson", snap.data());
        rawInsert(db, "ha_agent_log", lv);
        // cap the log: soft-delete oldest beyond 500
        SkyDb.Row cnt = db.one("SELECT COUNT(*) AS n FROM ha_agent_log WHERE deletedAt IS NULL");
        // Example: with 501 live entries, LIMIT 1 soft-deletes the oldest, which also puts it out
        // of reach of lastUndoId.
        if (cnt != null && cnt.l("n") > 500) {
            java.util.List<SkyDb.Row> old = db.query(
                    "SELECT id FROM ha_agent_log WHERE deletedAt IS NULL ORDER BY createdAt LIMIT ?",
                    String.valueOf(cnt.l("n") - 500));
            for (SkyDb.Row r : old) softDelete(db, "ha_agent_log", r.s("id"));
        }
        // Returns {status:"done", result:{ids}, undoId}. requestWrite passes this straight back
        // for writes that need no confirmation.
        JSONObject out = new JSONObject();
        out.put("status", "done");
        out.put("result", result);
        out.put("undoId", logId);
        return out;
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    static String summarize(String tool, JSONObject a) {
        // Starts with the tool name and appends whichever of amount, limit, title and person are
        // present. For example, add_debt with amountPaisa 250000 and a personName gives "add_debt
        // — Rs 2,500 — name".
        StringBuilder s = new StringBuilder(tool);
        try {
            if (a.has("amountPaisa")) s.append(" — ").append(fmtPaisa(Math.round(a.optDouble("amountPaisa"))));
            if (a.has("limitPaisa")) s.append(" — limit ").append(fmtPaisa(Math.round(a.optDouble("limitPaisa"))));
            if (!a.optString("title", "").isEmpty()) s.append(" — ").append(a.optString("title"));
            if (!a.optString("personName", "").isEmpty()) s.append(" — ").append(a.optString("personName"));
        } catch (Exception ignored) {}
        return s.toString();
    }

    /**
     * Picks the amount that drives confirmation and previews. Budgets use limitPaisa then
     * amountPaisa, goals use targetPaisa, and deletes use the stored amount; edits take a new
     * amount from "fields", then the flat args, then the stored row. All other tools use
     * amountPaisa, and missing values give 0.
     */
    static long writeAmountOf(SkyDb db, String name, JSONObject a) {
        if ("set_budget".equals(name)) return Math.round(a.optDouble("limitPaisa", a.optDouble("amountPaisa", 0)));
        if ("delete_transaction".equals(name) || "edit_transaction".equals(name)) {
            SkyDb.Row tx = row(db, "ha_transactions", a.optString("id", a.optString("transactionId", "")));
            if ("delete_transaction".equals(name)) return tx != null ? tx.l("amountPaisa") : 0;
            JSONObject patch = a.optJSONObject("fields");
            if (patch != null && patch.has("amountPaisa")) return Math.round(patch.optDouble("amountPaisa"));
            if (a.has("amountPaisa")) return Math.round(a.optDouble("amountPaisa"));
            return tx != null ? tx.l("amountPaisa") : 0;
        }
        if ("add_goal".equals(name)) return Math.round(a.optDouble("targetPaisa", 0));
        return Math.round(a.optDouble("amountPaisa", 0));
    }

    /**
     * Either flag in the arguments marks any tool as a balance correction, and set_account_balance
     * always is one. requestWrite demands confirmation in all of these cases.
     */
    static boolean isBalanceCorrection(String name, JSONObject a) {
        return a.optBoolean("balanceCorrection", false)
                || a.optBoolean("correctBalance", false)
                || "set_account_balance".equals(name);
    }

    /*
     * HomeAgent — write tools with preview, confirmation and undo, recurring-rule
     * scheduling and receipt → draft expense. Pure data/business logic; no UI.
     *
     * Pending-action semantics: requestWrite() inserts a ha_pending row whenever
     * confirmation is required (destructive ops, balance corrections, large
     * amounts, forceConfirm, or the confirmation mode asks for it) and reports
     * {status:"pending", actionId, secondConfirm}. Other writes execute
     * immediately. confirmWrite(actionId) executes the parked write;
     * cancelWrite(actionId) marks it cancelled; undo(logId) reverses a logged
     * action.
     */

    /** Human-readable preview of a write, in English or Urdu. */
    public static String previewFor(SkyDb db, String tool, org.json.JSONObject a,
                                    boolean secondConfirm, boolean english) {
        // Uses the same amount requestWrite tested and looks up the category name only when
        // categoryId is set. requestWrite stores one Urdu and one English preview on each pending
        // row.
        long amtP = writeAmountOf(db, tool, a);
        String catName = a.optString("categoryId", "").isEmpty() ? ""
            : catName(db, a.optString("categoryId"), english);
        String base;
        if ("add_transaction".equals(tool))
            base = (a.optString("type", "expense").equals("income")
                ? (english ? "Income" : "آمدنی") : (english ? "Expense" : "خرچ"))
                + ": " + catName + " — " + fmtPaisa(amtP) + " — " + a.optString("dateISO", todayISO());
        else if ("delete_transaction".equals(tool))
            base = (english ? "Delete this transaction? " : "لین دین حذف کریں؟ ") + fmtPaisa(amtP)
                + (english ? " (can be undone)" : " (واپس لایا جا سکتا ہے)");
        else if ("edit_transaction".equals(tool))
            base = (english ? "Edit transaction: " : "لین دین میں ترمیم: ") + fmtPaisa(amtP);
        else if ("transfer_between_accounts".equals(tool))
            base = (english ? "Transfer between accounts: " : "اکاؤنٹ منتقلی: ") + fmtPaisa(amtP);
        else if ("set_budget".equals(tool))
            base = (english ? "Set budget: " : "بجٹ مقرر کریں: ") + catName + " — "
                + fmtPaisa(amtP) + (english ? " per month" : " ماہانہ");
        else if ("add_recurring".equals(tool))
            base = (english ? "Add recurring: " : "بار بار آنے والا اندراج: ")
                + a.optString("title", "") + " — " + fmtPaisa(amtP);
        else if ("mark_bill_paid".equals(tool))
            base = (english ? "Mark bill paid: " : "بل ادا شدہ نشان زد کریں: ") + fmtPaisa(amtP);
        else if ("add_debt".equals(tool))
            base = (english ? "Add debt: " : "ادھار درج کریں: ") + a.optString("personName", "")
                + " — " + fmtPaisa(amtP)
                + (java.util.Arrays.asList("given", "lent", "receivable").contains(a.optString("direction", "taken").toLowerCase(Locale.US))
                    ? (english ? " — Debt given (you lent)" : " — قسم: ادھار دیا")
                    : (english ? " — Debt taken (you borrowed)" : " — قسم: ادھار لیا"));
        else if ("record_debt_payment".equals(tool)) {
            SkyDb.Row d = row(db, "ha_debts", a.optString("debtId", a.optString("id", "")));
            base = (english ? "Record debt payment: " : "ادھار ادائیگی: ")
                + (d != null ? d.s("personName") + " — " : "") + fmtPaisa(amtP);
        } else if ("add_goal".equals(tool))
            base = (english ? "Add goal: " : "نیا بچت ہدف: ") + a.optString("title", "")
                + " — " + fmtPaisa(Math.round(a.optDouble("targetPaisa", 0))) ;
        else if ("contribute_to_goal".equals(tool))
            base = (english ? "Contribute to goal: " : "ہدف میں جمع: ") + fmtPaisa(amtP);
        else if ("add_vehicle_log".equals(tool))
            base = (english ? "Vehicle log: " : "گاڑی لاگ: ") + a.optString("kind", "fuel")
                + " — " + fmtPaisa(amtP);
        else base = tool + ": " + fmtPaisa(amtP);
        // secondConfirm comes from requestWrite's check for more than 10,000,000 paisa, and the
        // warning is appended on a new line.
        if (secondConfirm)
            base += english
                ? "\n⚠ Large amount (over Rs 100,000) — second confirmation required."
                : "\n⚠ بڑی رقم (ایک لاکھ سے زیادہ) — دوبارہ تصدیق ضروری ہے۔";
        return base;
    }

    /**
     * Request a write-tool invocation. Decides whether the action executes
     * immediately or is parked in ha_pending as {status:"pending"} for a
     * confirmation card.
     */
    public static org.json.JSONObject requestWrite(SkyDb db, String tool, org.json.JSONObject args,
                                                   org.json.JSONObject opts) {
        // ensure runs first so every table this path reads or writes exists, even on a fresh
        // database.
        ensure(db);
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            boolean known = false;
            // Only names listed in WRITE_TOOLS are accepted. Anything else returns an error object
            // rather than throwing.
            for (String t : WRITE_TOOLS) if (t.equals(tool)) { known = true; break; }
            if (!known) {
                r.put("status", "error"); r.put("error", "unknown-write-tool");
                return r;
            }
            if (args == null) args = new org.json.JSONObject();
            if (opts == null) opts = new org.json.JSONObject();
            long amtP = writeAmountOf(db, tool, args);
            // Example: 15,000,000 paisa (Rs 150,000) sets secondConfirm, while exactly 10,000,000
            // does not.
            boolean secondConfirm = amtP > 10000000L; // > Rs 100,000 (paisa)
            // Deletes, budget changes, balance corrections and forceConfirm always need
            // confirmation, whatever the mode.
            boolean confirmRequired =
                "delete_transaction".equals(tool)
                || "set_budget".equals(tool)
                || isBalanceCorrection(tool, args)
                || opts.optBoolean("forceConfirm", false);
            String mode = confirmationMode(db);
            boolean needPending;
            // Decision order: required or large means pending; otherwise mode "always" means
            // pending. "above_amount" is pending only above the threshold (600000 against the
            // default 500000 is pending), and any other mode executes now.
            if (confirmRequired || secondConfirm) needPending = true;
            else if ("always".equals(mode)) needPending = true;
            else if ("above_amount".equals(mode)) needPending = amtP > confirmThresholdPaisa(db);
            else needPending = false;

            if (!needPending) {
                try {
                    // Immediate writes return executeWrite's result, or an error object carrying
                    // the exception message.
                    return executeWrite(db, tool, args, opts.optString("actor", "user"));
                } catch (Exception e) {
                    r.put("status", "error"); r.put("error", String.valueOf(e.getMessage()));
                    return r;
                }
            }
            String id = uid("hact");
            ContentValues cv = base(id);
            cv.put("toolName", tool);
            // The arguments are stored as JSON text so confirmWrite can replay exactly the same
            // write later.
            cv.put("argsJson", args.toString());
            cv.put("previewUr", previewFor(db, tool, args, secondConfirm, false));
            cv.put("previewEn", previewFor(db, tool, args, secondConfirm, true));
            cv.put("secondConfirm", secondConfirm ? 1 : 0);
            cv.put("status", "pending");
            rawInsert(db, "ha_pending", cv);
            // The pending reply carries actionId for confirm or cancel, the secondConfirm flag,
            // and both previews for the confirmation card.
            r.put("status", "pending"); r.put("actionId", id);
            r.put("secondConfirm", secondConfirm);
            r.put("previewUr", cv.getAsString("previewUr"));
            r.put("previewEn", cv.getAsString("previewEn"));
            return r;
        } catch (Exception e) {
            try { r.put("status", "error"); r.put("error", String.valueOf(e.getMessage())); }
            catch (Exception ignore) { }
            return r;
        }
    }

    /** Confirm a parked action: execute it and mark the pending row done. */
    public static org.json.JSONObject confirmWrite(SkyDb db, String actionId) {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            SkyDb.Row pa = null;
            // Only a live row whose status is still "pending" is accepted. Confirming twice, or
            // after a cancel, returns action-not-found instead of writing again.
            for (SkyDb.Row x : live(db, "ha_pending", null))
                if (x.s("id").equals(actionId) && "pending".equals(x.s("status"))) pa = x;
            if (pa == null) { r.put("status", "error"); r.put("error", "action-not-found"); return r; }
            org.json.JSONObject args = new org.json.JSONObject(pa.s("argsJson"));
            // The write runs with actor "user"; the actor given to requestWrite is not kept on the
            // pending row.
            org.json.JSONObject result = executeWrite(db, pa.s("toolName"), args, "user");
            ContentValues cv = new ContentValues();
            // The row is marked done only after executeWrite succeeds. On failure it stays pending
            // and can be confirmed again.
            cv.put("status", "done"); cv.put("undoId", result.optString("undoId", ""));
            rawUpdate(db, "ha_pending", cv, actionId);
            return result;
        } catch (Exception e) {
            try { r.put("status", "error"); r.put("error", String.valueOf(e.getMessage())); }
            catch (Exception ignore) { }
            return r;
        }
    }

    /** Cancel a parked action. */
    public static org.json.JSONObject cancelWrite(SkyDb db, String actionId) {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            ContentValues cv = new ContentValues();
            cv.put("status", "cancelled");
            // Sets the status by id alone, with no check that the row exists or is still pending.
            // The reply says cancelled either way.
            rawUpdate(db, "ha_pending", cv, actionId);
            r.put("status", "cancelled"); r.put("actionId", actionId);
        } catch (Exception e) {
            try { r.put("status", "error"); } catch (Exception ignore) { }
        }
        return r;
    }

    // ─── undo ───────────────────────────────────────────────────────────

    /** Undo the action recorded under an ha_agent_log id. */
    public static org.json.JSONObject undo(SkyDb db, String logId) {
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            SkyDb.Row log = row(db, "ha_agent_log", logId);
            // A missing log row, or one with undoneAt set, is rejected, so each logged action can
            // be undone once.
            if (log == null || !log.s("undoneAt").isEmpty()) {
                r.put("status", "error"); r.put("error", "undo-not-found");
                return r;
            }
            // When applyUndo fails, the log row is not marked, so it stays eligible for another
            // attempt.
            if (!applyUndo(db, log.s("undoJson"))) {
                r.put("status", "error"); r.put("error", "undo-failed");
                return r;
            }
            ContentValues cv = new ContentValues();
            cv.put("undoneAt", nowIso());
            rawUpdate(db, "ha_agent_log", cv, logId);
            // A separate "undo" entry is logged without undoJson. lastUndoId skips it, so repeated
            // undo requests walk back through earlier actions instead of undoing the undo.
            ContentValues ux = base(uid("undo"));
            ux.put("toolName", "undo");
            ux.put("argsSummary", "undo of " + log.s("toolName"));
            ux.put("actor", "user");
            rawInsert(db, "ha_agent_log", ux);
            r.put("status", "done"); r.put("undoneTool", log.s("toolName"));
            return r;
        } catch (Exception e) {
            try { r.put("status", "error"); } catch (Exception ignore) { }
            return r;
        }
    }

    /** Most recent undoable action id, or null if there is none. */
    public static String lastUndoId(SkyDb db) {
        // Picks the newest live, not-yet-undone log row that carries a snapshot, returning on the
        // first row of the single-row result; with no row it returns null.
        for (SkyDb.Row o : db.query("SELECT id FROM ha_agent_log WHERE deletedAt IS NULL "
                + "AND undoneAt IS NULL AND undoJson IS NOT NULL AND undoJson<>'' "
                + "ORDER BY createdAt DESC LIMIT 1"))
            return o.s("id");
        return null;
    }

    // ─── receipts → draft expense ───────────────────────────────────────

    /**
     * Receipt → draft expense. The caller supplies the extracted fields.
     * Stores a ha_receipts record and requests a confirm-required
     * add_transaction draft.
     */
    public static org.json.JSONObject parseReceiptImage(SkyDb db, org.json.JSONObject receipt) {
        // The receipt is stored first, then an add_transaction for its total is requested with
        // forceConfirm, so the result is always a pending action. When confirmed, executeWrite
        // links the receipt through receiptId.
        ensure(db);
        org.json.JSONObject r = new org.json.JSONObject();
        try {
            if (receipt == null) receipt = new org.json.JSONObject();
            String rid = uid("hrcpt");
            ContentValues rc = base(rid);
            rc.put("store", receipt.optString("store", ""));
            rc.put("dateISO", receipt.optString("dateISO", todayISO()));
            rc.put("totalPaisa", Math.round(receipt.optDouble("totalPaisa", 0)));
            // items is kept as JSON text, or "[]" when absent, and the whole input object is also
            // stored as extractedJson.
            rc.put("itemsJson", receipt.optJSONArray("items") == null ? "[]" : receipt.optJSONArray("items").toString());
            rc.put("extractedJson", receipt.toString());
            rc.put("imagePath", receipt.optString("imagePath", ""));
            rawInsert(db, "ha_receipts", rc);

            // The store name is passed as both the merchant and the text for the category
            // suggestion.
            Object[] cat = suggestCategory(db, receipt.optString("store", ""), receipt.optString("store", ""));
            org.json.JSONObject args = new org.json.JSONObject();
            args.put("type", "expense");
            args.put("amountPaisa", Math.round(receipt.optDouble("totalPaisa", 0)));
            args.put("categoryId", String.valueOf(cat[0]));
            args.put("accountId", lastUsedAccountId(db));
            args.put("dateISO", receipt.optString("dateISO", todayISO()));
            args.put("merchant", receipt.optString("store", ""));
            args.put("note", "رسید / Receipt: " + receipt.optString("store", ""));
            args.put("source", "ocr");
            args.put("receiptId", rid);
            org.json.JSONObject opts = new org.json.JSONObject();
            opts.put("forceConfirm", true);
            org.json.JSONObject draft = requestWrite(db, "add_transaction", args, opts);
            // The receipt id is added to whatever requestWrite returned, including an error reply.
            draft.put("receiptId", rid);
            return draft;
        } catch (Exception e) {
            try { r.put("status", "error"); r.put("error", String.valueOf(e.getMessage())); }
            catch (Exception ignore) { }
            return r;
        }
    }

    // ─── recurring rules ────────────────────────────────────────────────

    /**
     * Compute the next due date after `fromISO` for a recurring rule.
     * Cadence: 'weekly' (+7 days), 'yearly' (same month and day next year,
     * clamped to the month's length), anything else monthly on `dayOfMonth`
     * (or the day of `fromISO` when not positive). Returns yyyy-MM-dd.
     */
    public static String recurringNextDate(String cadence, long dayOfMonth, String fromISO) {
        java.util.Calendar from = calOf(fromISO);
        // Weekly adds exactly 7 days, crossing month and year ends through Calendar.add.
        if ("weekly".equals(cadence)) {
            java.util.Calendar n = (java.util.Calendar) from.clone();
            n.add(java.util.Calendar.DAY_OF_MONTH, 7);
            return isoOf(n);
        }
        if ("yearly".equals(cadence)) {
            int ny = from.get(java.util.Calendar.YEAR) + 1;
            int nm = from.get(java.util.Calendar.MONTH);
            // Yearly keeps the month and clamps the day, so a rule on February 29 lands on
            // February 28 in a year without a leap day.
            int nd = Math.min(from.get(java.util.Calendar.DAY_OF_MONTH), daysInMonthOf(ny, nm));
            java.util.Calendar n = java.util.Calendar.getInstance();
            n.set(ny, nm, nd, 0, 0, 0);
            return isoOf(n);
        }
        // monthly: smallest valid date STRICTLY AFTER `from` for this day-of-month
        long dom = dayOfMonth > 0 ? dayOfMonth : from.get(java.util.Calendar.DAY_OF_MONTH);
        int y = from.get(java.util.Calendar.YEAR), m = from.get(java.util.Calendar.MONTH);
        java.util.Calendar cand = java.util.Calendar.getInstance();
        // The day is clamped to the candidate month's length; for example, day 31 in a 30-day
        // month becomes the 30th.
        cand.set(y, m, (int) Math.min(dom, daysInMonthOf(y, m)), 0, 0, 0);
        cand.set(java.util.Calendar.MILLISECOND, 0);
        // A candidate on or before from moves to the next month and is clamped again. From the
        // 15th with day 10, the result is the 10th of next month; from the 5th with day 10, it is
        // the 10th of the same month.
        if (!cand.after(from)) {
            // Stepping past December rolls over to January of the next year.
            m += 1; if (m > 11) { m = 0; y += 1; }
            cand.set(y, m, (int) Math.min(dom, daysInMonthOf(y, m)), 0, 0, 0);
        }
        return isoOf(cand);
    }

    /** Recurring rules due within `withinDays` days of `todayISO`, overdue ones included. */
    public static List<org.json.JSONObject> recurringDueList(SkyDb db, String todayISO, int withinDays) {
        List<org.json.JSONObject> out = new ArrayList<org.json.JSONObject>();
        try {
            // Rules are read in nextDueDate order, so the list comes out sorted by due date. Rules
            // with no due date are skipped.
            for (SkyDb.Row rr : live(db, "ha_recurring", "nextDueDate")) {
                if (rr.s("nextDueDate").isEmpty()) continue;
                int diff = diffDays(todayISO, rr.s("nextDueDate"));
                // diff counts days from todayISO to the due date and is negative for overdue
                // rules, which are always kept. withinDays 0 returns today's and overdue rules,
                // and 7 adds the coming week.
                if (diff > withinDays) continue;
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("recurringId", rr.s("id"));
                o.put("title", rr.s("title"));
                o.put("amountPaisa", rr.l("amountPaisa"));
                o.put("type", rr.s("type"));
                o.put("categoryId", rr.s("categoryId"));
                o.put("dueDateISO", rr.s("nextDueDate"));
                o.put("daysUntil", diff);
                o.put("overdue", diff < 0);
                out.add(o);
            }
        } catch (Exception ignore) { }
        return out;
    }

    /*
     * Home + Finance agent: recurring detection from history, budget traffic lights,
     * forecast and anomalies, searchable summaries and the adaptive interview.
     */

    /* ======================== Recurring proposal engine ======================== */

    /**
     * Scans real transaction history for patterns the user should formalize as a
     * recurring (bills, subscriptions). Returns proposals; nothing is created here.
     */
    public static List<JSONObject> proposeFromHistory(SkyDb db) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // group expenses by merchant, or by category when there is no merchant
            Map<String, List<SkyDb.Row>> groups = new HashMap<>();
            // Reading by date keeps each group chronological, which the gap check relies on.
            // Income, transfers and rows already linked to a recurring rule are left out.
            for (SkyDb.Row t : live(db, "ha_transactions", "dateISO")) {
                if (!"expense".equals(t.s("type"))) continue;
                if (!t.s("recurringId").isEmpty()) continue; // already a recurring
                // Groups by normalized merchant, or by category when the merchant is empty. The
                // "m:" and "c:" prefixes keep the two kinds of key from colliding.
                String key = (t.s("merchant").isEmpty() ? "c:" + t.s("categoryId")
                        : "m:" + HaParser.normKey(t.s("merchant")));
                if (!groups.containsKey(key)) groups.put(key, new ArrayList<SkyDb.Row>());
                groups.get(key).add(t);
            }
            for (List<SkyDb.Row> g : groups.values()) {
                // A pattern needs at least three occurrences.
                if (g.size() < 3) continue;
                // amount tolerance ±10%
                List<Long> amts = new ArrayList<>();
                for (SkyDb.Row r : g) amts.add(r.l("amountPaisa"));
                java.util.Collections.sort(amts);
                // Median of the sorted amounts, taking the upper middle for even counts. A zero
                // median is skipped.
                long med = amts.get(amts.size() / 2);
                if (med == 0) continue;
                boolean amountStable = true;
                // Every amount must lie within 10% of the median; for example, a median of 200000
                // allows 180000 to 220000.
                for (long a : amts) if (Math.abs(a - med) > med * 0.1) amountStable = false;
                if (!amountStable) continue;
                // periodicity: count day-gaps between consecutive occurrences that look monthly
                int gaps = 0, monthlyHits = 0;
                for (int i = 1; i < g.size(); i++) {
                    int gap = diffDays(g.get(i - 1).s("dateISO"), g.get(i).s("dateISO"));
                    gaps++;
                    if (gap >= 25 && gap <= 35) monthlyHits++;
                }
                // At least half the gaps, rounded up, must be 25–35 days long. For example, four
                // rows give three gaps, so two of them must look monthly.
                if (gaps == 0 || monthlyHits < (gaps + 1) / 2) continue; // need ~monthly
                SkyDb.Row last = g.get(g.size() - 1);
                // skip if a recurring already exists for this category+amount
                String catId = last.s("categoryId");
                boolean already = false;
                // A live rule with the same category and an amount within 10% of the median
                // already covers the pattern.
                for (SkyDb.Row r : live(db, "ha_recurring", null)) {
                    if (r.s("categoryId").equals(catId)
                            && Math.abs(r.l("amountPaisa") - med) <= med * 0.1) {
                        already = true;
                    }
                }
                if (already) continue;
                JSONObject p = new JSONObject();
                // The title is the newest merchant name, else the English category name. The day
                // of the newest occurrence becomes dayOfMonth.
                p.put("title", !last.s("merchant").isEmpty() ? last.s("merchant") : catName(db, catId, true));
                p.put("merchant", last.s("merchant"));
                p.put("amountPaisa", med);
                p.put("categoryId", catId);
                p.put("dayOfMonth", calOf(last.s("dateISO")).get(Calendar.DAY_OF_MONTH));
                p.put("frequency", "monthly");
                p.put("occurrences", g.size());
                out.add(p);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /* ======================== Budgets ======================== */

    /** Returns per-budget status for a given date's month period. */
    public static List<JSONObject> budgetStatus(SkyDb db, String anyISO) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // A null date means today. A 7-character yyyy-MM gets day 15, and its label matches
            // the given month only when monthStartDay is 15 or less.
            if (anyISO == null) anyISO = todayISO();
            else if (anyISO.length() == 7) anyISO = anyISO + "-15";
            Period p = monthPeriod(db, anyISO);
            List<SkyDb.Row> txs = new ArrayList<>();
            for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                if (txInPeriod(t, p)) txs.add(t);
            }
            for (SkyDb.Row b : live(db, "ha_budgets", null)) {
                // Only budgets whose month equals the period label are reported.
                if (!b.s("month").equals(p.label)) continue;
                long spent = 0;
                for (SkyDb.Row t : txs) {
                    if ("expense".equals(t.s("type"))
                            && t.s("categoryId").equals(b.s("categoryId"))) {
                        spent += t.l("amountPaisa");
                    }
                }
                long limit = b.l("limitPaisa");
                // Percent to one decimal; spending 45000 of a 60000 limit gives round(750.0)/10 =
                // 75.0. With no limit, any spending counts as 100 and none as 0.
                double pct = limit > 0 ? Math.round(spent * 1000.0 / limit) / 10.0 : (spent > 0 ? 100 : 0);
                long alertAt = b.l("alertAtPercent") > 0 ? b.l("alertAtPercent") : 80;
                // Red at 100% or more, yellow from alertAtPercent (80 when unset or zero), green
                // below. For example, 75.0 with an 80 alert is green and 85.0 is yellow.
                String light = pct >= 100 ? "red" : (pct >= alertAt ? "yellow" : "green");
                JSONObject o = new JSONObject();
                o.put("budgetId", b.s("id"));
                o.put("categoryId", b.s("categoryId"));
                o.put("month", b.s("month"));
                o.put("limitPaisa", limit);
                o.put("spentPaisa", spent);
                // remainingPaisa turns negative once spending exceeds the limit.
                o.put("remainingPaisa", limit - spent);
                o.put("pct", pct);
                o.put("light", light);
                out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /* ======================== Forecast + anomaly ======================== */

    public static JSONObject forecastFor(SkyDb db, String anyISO) {
        JSONObject r = new JSONObject();
        try {
            if (anyISO == null) anyISO = todayISO();
            Period p = monthPeriod(db, anyISO);
            String todayISO = todayISO();
            // For the current pay-month, counting stops at today, or at anyISO when that is
            // earlier. For any other month the full period counts.
            String countEnd = p.label.equals(monthPeriod(db, todayISO).label)
                    ? (anyISO.compareTo(todayISO) >= 0 ? todayISO : anyISO) : p.endISO;
            List<SkyDb.Row> txs = monthTxs(db, p.startISO, countEnd);
            long spent = sumType(txs, "expense");
            long income = sumType(txs, "income");
            // Days elapsed include both ends. The forecast is spend per elapsed day times the
            // period length; for example, 300000 after 10 days of a 30-day period gives 900000.
            int elapsed = Math.max(0, diffDays(p.startISO, countEnd) + 1);
            long forecast = elapsed > 0 ? Math.round(((double) spent / elapsed) * p.daysInMonth) : spent;
            r.put("month", p.label);
            r.put("spentPaisa", spent);
            r.put("incomePaisa", income);
            r.put("daysElapsed", elapsed);
            r.put("daysInMonth", p.daysInMonth);
            r.put("forecastPaisa", forecast);
        } catch (Exception ignored) {}
        return r;
    }

    public static List<JSONObject> computeAnomalies(SkyDb db, String anyISO) {
        List<JSONObject> out = new ArrayList<>();
        try {
            if (anyISO == null) anyISO = todayISO();
            Period cur = monthPeriod(db, anyISO);
            List<Period> prev = new ArrayList<>();
            String anchor = cur.startISO;
            // Collects the three pay-months before cur. Each step goes back one day from the
            // previous start, landing in the prior period.
            for (int i = 0; i < 3; i++) {
                Period pp = monthPeriod(db, addDaysISO(anchor, -1));
                prev.add(pp);
                anchor = pp.startISO;
            }
            Set<String> cats = new HashSet<>();
            // Candidate categories are those with expenses in the current period; blank ids are
            // skipped below.
            for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                if ("expense".equals(t.s("type")) && txInPeriod(t, cur)) cats.add(t.s("categoryId"));
            }
            for (String cat : cats) {
                if (cat.isEmpty()) continue;
                long cur_ = 0, prev_ = 0;
                for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                    if (!"expense".equals(t.s("type")) || !cat.equals(t.s("categoryId"))) continue;
                    if (txInPeriod(t, cur)) cur_ += t.l("amountPaisa");
                    for (Period pp : prev) if (txInPeriod(t, pp)) prev_ += t.l("amountPaisa");
                }
                // The average always divides by three, even when earlier months had no spending. A
                // category is flagged above 1.5 times that average; for example, an average of
                // 100000 and current spend of 180000 gives pctOver 80.
                double avg = prev_ / 3.0;
                if (avg > 0 && cur_ > avg * 1.5) {
                    JSONObject w = new JSONObject();
                    w.put("categoryId", cat);
                    w.put("currentPaisa", cur_);
                    w.put("avgPaisa", Math.round(avg));
                    w.put("pctOver", Math.round(((cur_ / avg) - 1) * 100));
                    out.add(w);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /* ======================== Searchable grounded answers ======================== */

    public static JSONObject getSpendingSummary(SkyDb db, JSONObject args) {
        JSONObject out = new JSONObject();
        try {
            if (args == null) args = new JSONObject();
            List<SkyDb.Row> txs = live(db, "ha_transactions", null);
            List<SkyDb.Row> inRange;
            // When fromISO or toISO is set, the date filter is inclusive. Otherwise monthISO, with
            // monthStartDay appended to a yyyy-MM, or today selects one pay-month.
            if (!args.optString("fromISO", "").isEmpty() || !args.optString("toISO", "").isEmpty()) {
                inRange = new ArrayList<>();
                for (SkyDb.Row t : txs) {
                    String d = t.s("dateISO");
                    if (!args.optString("fromISO", "").isEmpty() && d.compareTo(args.optString("fromISO")) < 0) continue;
                    if (!args.optString("toISO", "").isEmpty() && d.compareTo(args.optString("toISO")) > 0) continue;
                    inRange.add(t);
                }
            } else {
                String anchor = args.optString("monthISO", "");
                if (anchor.length() == 7) anchor += String.format(Locale.US, "-%02d", monthStartDay(db));
                Period p = monthPeriod(db, anchor.isEmpty() ? todayISO() : anchor);
                inRange = new ArrayList<>();
                for (SkyDb.Row t : txs) if (txInPeriod(t, p)) inRange.add(t);
            }
            // The categoryId and type filters apply after the date filter, and count reflects all
            // three.
            if (!args.optString("categoryId", "").isEmpty()) {
                List<SkyDb.Row> f = new ArrayList<>();
                for (SkyDb.Row t : inRange) if (t.s("categoryId").equals(args.optString("categoryId"))) f.add(t);
                inRange = f;
            }
            if (!args.optString("type", "").isEmpty()) {
                List<SkyDb.Row> f = new ArrayList<>();
                for (SkyDb.Row t : inRange) if (t.s("type").equals(args.optString("type"))) f.add(t);
                inRange = f;
            }
            Map<String, Long> bycat = new HashMap<>();
            for (SkyDb.Row t : inRange) {
                // byCategory totals only expenses that have a category, sorted largest first.
                // totalPaisa repeats expensePaisa.
                if ("expense".equals(t.s("type")) && !t.s("categoryId").isEmpty()) {
                    bycat.put(t.s("categoryId"),
                            (bycat.containsKey(t.s("categoryId")) ? bycat.get(t.s("categoryId")) : 0) + t.l("amountPaisa"));
                }
            }
            JSONArray arr = new JSONArray();
            List<Map.Entry<String, Long>> sorted = new ArrayList<>(bycat.entrySet());
            java.util.Collections.sort(sorted, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                    return b.getValue().compareTo(a.getValue());
                }
            });
            for (Map.Entry<String, Long> e : sorted) {
                JSONObject o = new JSONObject();
                o.put("categoryId", e.getKey());
                o.put("totalPaisa", e.getValue());
                arr.put(o);
            }
            out.put("incomePaisa", sumType(inRange, "income"));
            out.put("expensePaisa", sumType(inRange, "expense"));
            out.put("totalPaisa", sumType(inRange, "expense"));
            out.put("count", inRange.size());
            out.put("byCategory", arr);
        } catch (Exception ignored) {}
        return out;
    }

    public static List<SkyDb.Row> searchTransactions(SkyDb db, JSONObject args) {
        if (args == null) args = new JSONObject();
        List<SkyDb.Row> out = new ArrayList<>();
        // An empty query matches every row. Otherwise merchant plus note, the Urdu category name
        // (raw query) or the English category name (normalized) must contain it, and then the
        // category, date and type filters apply. Results come newest first.
        String q = HaParser.normKey(args.optString("query", ""));
        for (SkyDb.Row t : live(db, "ha_transactions", "dateISO DESC, createdAt DESC")) {
            if (q.isEmpty() || HaParser.normKey(t.s("merchant") + " " + t.s("note")).contains(q)
                    || catName(db, t.s("categoryId"), false).contains(args.optString("query"))
                    || HaParser.normKey(catName(db, t.s("categoryId"), true)).contains(q)) {
                if (!args.optString("categoryId", "").isEmpty()
                        && !t.s("categoryId").equals(args.optString("categoryId"))) continue;
                if (!args.optString("fromISO", "").isEmpty() && t.s("dateISO").compareTo(args.optString("fromISO")) < 0) continue;
                if (!args.optString("toISO", "").isEmpty() && t.s("dateISO").compareTo(args.optString("toISO")) > 0) continue;
                if (!args.optString("type", "").isEmpty() && !t.s("type").equals(args.optString("type"))) continue;
                out.add(t);
            }
        }
        return out;
    }

    public static JSONObject getAccountBalances(SkyDb db) {
        JSONObject out = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            long total = 0;
            // Every live account counts toward totalPaisa; isArchived is not filtered here.
            for (SkyDb.Row a : live(db, "ha_accounts", "createdAt")) {
                JSONObject o = new JSONObject();
                o.put("id", a.s("id"));
                o.put("name", a.s("name"));
                o.put("nameEn", a.s("nameEn"));
                o.put("type", a.s("type"));
                o.put("currentBalancePaisa", a.l("currentBalancePaisa"));
                arr.put(o);
                total += a.l("currentBalancePaisa");
            }
            out.put("accounts", arr);
            out.put("totalPaisa", total);
        } catch (Exception ignored) {}
        return out;
    }

    public static JSONObject compareMonths(SkyDb db, String anchorA, String anchorB) {
        JSONObject out = new JSONObject();
        try {
            // Both anchors use getSpendingSummary's monthISO path. Differences are B minus A, so a
            // positive expenseDiffPaisa means B spent more.
            JSONObject a = getSpendingSummary(db, new JSONObject().put("monthISO", anchorA));
            JSONObject b = getSpendingSummary(db, new JSONObject().put("monthISO", anchorB));
            out.put("a", a);
            out.put("b", b);
            out.put("expenseDiffPaisa", b.optLong("expensePaisa") - a.optLong("expensePaisa"));
            out.put("incomeDiffPaisa", b.optLong("incomePaisa") - a.optLong("incomePaisa"));
        } catch (Exception ignored) {}
        return out;
    }

    public static JSONObject getVehicleStats(SkyDb db, String vehicleId) {
        JSONObject out = new JSONObject();
        try {
            List<SkyDb.Row> logs = new ArrayList<>();
            long fuel = 0, totalCost = 0;
            double liters = 0;
            int count = 0;
            // Logs are read in odometer order, and a null or empty vehicleId includes every
            // vehicle. All kinds count toward totalCost, and only kind "fuel" toward fuel cost and
            // liters.
            for (SkyDb.Row l : live(db, "ha_vehicle_logs", "odometer")) {
                if (vehicleId != null && !vehicleId.isEmpty() && !vehicleId.equals(l.s("vehicleId"))) continue;
                count++;
                totalCost += l.l("amountPaisa");
                if ("fuel".equals(l.s("kind"))) {
                    logs.add(l);
                    fuel += l.l("amountPaisa");
                    liters += l.d("liters");
                }
            }
            out.put("totalFuelPaisa", fuel);
            out.put("totalLiters", liters);
            out.put("totalCostPaisa", totalCost);
            out.put("logCount", count);
            List<SkyDb.Row> fuelLogs = new ArrayList<>();
            // Only fuel logs with a positive odometer reading take part in distance.
            for (SkyDb.Row l : logs) if (l.d("odometer") > 0) fuelLogs.add(l);
            if (fuelLogs.size() >= 2) {
                // Distance is the last reading minus the first, and liters are the total minus the
                // first such log's liters. For example, 10 L at 1000 km and 15 L at 1300 km give
                // 300 / 15 = 20.0 km/L.
                double km = fuelLogs.get(fuelLogs.size() - 1).d("odometer") - fuelLogs.get(0).d("odometer");
                double fuelLits = liters - fuelLogs.get(0).d("liters");
                if (km > 0 && fuelLits > 0) out.put("avgMileageKmPerLiter", Math.round((km / fuelLits) * 100.0) / 100.0);
                // costPerKmPaisa divides the cost of all log kinds by the fuel-log distance.
                if (km > 0) out.put("costPerKmPaisa", Math.round((double) totalCost / km));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Appends in call order. Only the static initializer calls it, so call order is interview
     * order.
     */
    private static void addQ(String id, String topic, String ur, String en, String type,
            String dependsQ, Object dependsEq, String[][] choices) {
        Q q = new Q();
        q.id = id; q.topic = topic; q.ur = ur; q.en = en; q.type = type;
        q.dependsQ = dependsQ; q.dependsEq = dependsEq; q.choices = choices;
        QUESTIONS.add(q);
    }

    /** latest answer per question */
    public static Map<String, SkyDb.Row> answers(SkyDb db) {
        Map<String, SkyDb.Row> out = new HashMap<>();
        for (SkyDb.Row a : live(db, "ha_interview_answers", "createdAt")) {
            // Keyed by questionId.
            out.put(a.s("questionId"), a); // last wins (ascending order)
        }
        return out;
    }

    /**
     * The skipped column holds 1 for skipped rows and 0 for answered ones.
     */
    static boolean isSkipped(SkyDb.Row a) { return a != null && a.l("skipped") == 1; }

    /**
     * Returns null for unanswered or skipped questions, a Boolean for "true" or "false", and the
     * raw text otherwise. The Boolean conversion is what lets yes/no answers equal a question's
     * dependsEq.
     */
    static Object ansVal(Map<String, SkyDb.Row> ans, String qid) {
        SkyDb.Row a = ans.get(qid);
        if (a == null || isSkipped(a)) return null;
        String v = a.s("answerValue");
        if ("true".equals(v)) return Boolean.TRUE;
        if ("false".equals(v)) return Boolean.FALSE;
        return v;
    }

    static long ansNum(Map<String, SkyDb.Row> ans, String qid) {
        Object v = ansVal(ans, qid);
        if (v == null) return 0;
        // The answer is parsed as a double and rounded, so "12.6" gives 13. Missing, skipped or
        // non-numeric answers give 0.
        try { return Math.round(Double.parseDouble(String.valueOf(v))); } catch (Exception e) { return 0; }
    }

    /** Questions whose branch dependency is currently satisfied (adaptive). */
    public static List<Q> applicableQuestions(SkyDb db) {
        Map<String, SkyDb.Row> ans = answers(db);
        List<Q> out = new ArrayList<>();
        for (Q q : QUESTIONS) {
            // Top-level questions always apply. A follow-up applies only when its parent's answer
            // equals dependsEq, so a skipped parent hides its follow-ups.
            if (q.dependsQ == null) { out.add(q); continue; }
            Object dep = ansVal(ans, q.dependsQ);
            if (dep != null && dep.equals(q.dependsEq)) out.add(q);
        }
        return out;
    }

    public static Q interviewNext(SkyDb db) {
        Map<String, SkyDb.Row> ans = answers(db);
        // Returns the first applicable question with no answer row. A skipped question has a row
        // and is not asked again, and null means the script is finished.
        for (Q q : applicableQuestions(db)) if (!ans.containsKey(q.id)) return q;
        return null;
    }

    public static void interviewAnswer(SkyDb db, String questionId, String value) {
        SkyDb.Row existing = answers(db).get(questionId);
        // Reuses the existing row id so each question keeps one row. The value is stored as both
        // display text and parsed value.
        ContentValues v = base(existing != null ? existing.s("id") : uid("hans")); v.put("questionId", questionId);
        v.put("answerText", value); v.put("answerValue", value); v.put("skipped", 0);
        if (existing == null) rawInsert(db, "ha_interview_answers", v); else rawUpdate(db, "ha_interview_answers", v, existing.s("id"));
    }

    public static void interviewSkip(SkyDb db, String questionId) {
        SkyDb.Row existing = answers(db).get(questionId);
        ContentValues v = base(existing != null ? existing.s("id") : uid("hans")); v.put("questionId", questionId);
        // An empty answer flagged as skipped makes ansVal return null and lets interviewNext move
        // on.
        v.put("answerText", ""); v.put("answerValue", ""); v.put("skipped", 1);
        if (existing == null) rawInsert(db, "ha_interview_answers", v); else rawUpdate(db, "ha_interview_answers", v, existing.s("id"));
    }

    public static int[] interviewProgress(SkyDb db) {
        List<Q> qs = applicableQuestions(db);
        Map<String, SkyDb.Row> ans = answers(db);
        int answered = 0;
        for (Q q : qs) if (ans.containsKey(q.id)) answered++;
        // Returns {answered, applicable}. The total can grow; for example, answering "vehicle"
        // with "true" adds vehicleName.
        return new int[]{answered, qs.size()};
    }

    // ---- Deterministic daily-budget calculator ----

    public static JSONObject dailyBudgetCalc(SkyDb db, String periodISO) {
        JSONObject res = new JSONObject();
        try {
            Map<String, SkyDb.Row> ans = answers(db);
            SkyDb.Row pr = row(db, "ha_profile", "main");
            // A positive profile income wins; otherwise the rupee answer is multiplied by 100.
            long income = pr != null && pr.l("monthlyIncomePaisa") > 0 ? pr.l("monthlyIncomePaisa") : ansNum(ans, "income") * 100;
            long fixed = ansNum(ans, "fixed") * 100;
            // A positive profile savings percent wins over the interview choice.
            long savingsPct = pr != null && pr.l("savingsTargetPercent") > 0 ? pr.l("savingsTargetPercent") : ansNum(ans, "savings");
            long savings = Math.round(income * savingsPct / 100.0);
            Period p = monthPeriod(db, periodISO != null ? periodISO : todayISO());
            // Example: income 6,000,000 paisa, fixed 3,000,000 and 10% savings of 600,000 leave
            // 2,400,000. Over a 30-day period that is 80,000 paisa (Rs 800) a day, and a negative
            // remainder gives a negative daily figure.
            long daily = p.daysInMonth > 0 ? Math.round((double) (income - fixed - savings) / p.daysInMonth) : 0;
            res.put("incomePaisa", income); res.put("fixedPaisa", fixed); res.put("savingsPaisa", savings);
            res.put("savingsPercent", savingsPct); res.put("remainingPaisa", income - fixed - savings);
            res.put("daysInMonth", p.daysInMonth); res.put("dailyBudgetPaisa", daily);
        } catch (Exception ignored) {}
        return res;
    }

    /**
     * Builds parallel Urdu and English summary lines and a "proposed" object from the answers and
     * dailyBudgetCalc. interviewMaterialize reads the proposed keys by name, so they must stay in
     * step.
     */
    public static JSONObject interviewSummary(SkyDb db) {
        JSONObject res = new JSONObject();
        try {
            Map<String, SkyDb.Row> ans = answers(db);
            JSONObject calc = dailyBudgetCalc(db, todayISO());
            String name = ansVal(ans, "name") == null ? "" : String.valueOf(ansVal(ans, "name"));
            JSONArray linesUr = new JSONArray(), linesEn = new JSONArray();
            linesUr.put("نام: " + (name.isEmpty() ? "—" : name)); linesEn.put("Name: " + (name.isEmpty() ? "—" : name));
            linesUr.put("افراد: " + ansNum(ans, "members") + " (بچے: " + ansNum(ans, "children") + ")");
            linesEn.put("Members: " + ansNum(ans, "members") + " (children: " + ansNum(ans, "children") + ")");
            // incomeDay is shown as at least 1.
            linesUr.put("ماہانہ آمدنی: " + fmtPaisa(calc.optLong("incomePaisa")) + " — تاریخ: " + Math.max(1, ansNum(ans, "incomeDay")));
            linesEn.put("Monthly income: " + fmtPaisa(calc.optLong("incomePaisa")) + " — day: " + Math.max(1, ansNum(ans, "incomeDay")));
            linesUr.put("لازمی ماہانہ خرچ: " + fmtPaisa(calc.optLong("fixedPaisa")));
            linesEn.put("Fixed monthly expenses: " + fmtPaisa(calc.optLong("fixedPaisa")));
            linesUr.put("بچت ہدف: " + calc.optLong("savingsPercent") + "% (" + fmtPaisa(calc.optLong("savingsPaisa")) + ")");
            linesEn.put("Savings target: " + calc.optLong("savingsPercent") + "% (" + fmtPaisa(calc.optLong("savingsPaisa")) + ")");
            linesUr.put("باقی رقم: " + fmtPaisa(calc.optLong("remainingPaisa")));
            linesEn.put("Remaining: " + fmtPaisa(calc.optLong("remainingPaisa")));
            linesUr.put("روزانہ تجویز شدہ بجٹ: " + fmtPaisa(calc.optLong("dailyBudgetPaisa")));
            linesEn.put("Suggested daily budget: " + fmtPaisa(calc.optLong("dailyBudgetPaisa")));
            res.put("linesUr", linesUr); res.put("linesEn", linesEn);
            JSONObject proposed = new JSONObject();
            proposed.put("name", name); proposed.put("memberCount", ansNum(ans, "members")); proposed.put("children", ansNum(ans, "children"));
            proposed.put("incomePaisa", calc.optLong("incomePaisa")); proposed.put("incomeDay", Math.max(1, ansNum(ans, "incomeDay")));
            proposed.put("fixedPaisa", calc.optLong("fixedPaisa")); proposed.put("savingsPercent", calc.optLong("savingsPercent"));
            proposed.put("savingsPaisa", calc.optLong("savingsPaisa")); proposed.put("remainingPaisa", calc.optLong("remainingPaisa"));
            proposed.put("dailyBudgetPaisa", calc.optLong("dailyBudgetPaisa")); proposed.put("daysInMonth", calc.optInt("daysInMonth"));
            res.put("proposed", proposed);
        } catch (Exception ignored) {}
        return res;
    }

    static String nextDateWithDay(int day, String fromISO) {
        Calendar c = calOf(fromISO != null ? fromISO : todayISO());
        // The day is clamped to the from month's length; for example, day 31 in a 30-day month
        // becomes the 30th.
        Calendar d = Calendar.getInstance(); d.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), Math.min(day, daysInMonthOf(c.get(Calendar.YEAR), c.get(Calendar.MONTH))), 0, 0, 0); d.set(Calendar.MILLISECOND, 0);
        // Unlike recurringNextDate, a day equal to the from date is kept, so day 10 from the 10th
        // returns the same day. Day 5 from the 10th moves to the 5th of next month, clamped to
        // that month.
        if (d.before(calOf(isoOf(c)))) { d.add(Calendar.MONTH, 1); d.set(Calendar.DATE, Math.min(day, daysInMonthOf(d.get(Calendar.YEAR), d.get(Calendar.MONTH)))); }
        return isoOf(d);
    }

    /**
     * Each block checks for an equivalent live row first, so a rerun updates the profile but adds
     * nothing already created. Inserts go straight to the tables, bypassing requestWrite, so none
     * are logged for undo. The returned arrays list only ids created in this call.
     */
    public static JSONObject interviewMaterialize(SkyDb db) {
        JSONObject res = new JSONObject();
        try {
            Map<String, SkyDb.Row> ans = answers(db);
            JSONObject summary = interviewSummary(db);
            JSONObject pr = summary.optJSONObject("proposed");
            JSONArray members = new JSONArray(), accounts = new JSONArray(), recurring = new JSONArray(), budgets = new JSONArray(), goals = new JSONArray(), debts = new JSONArray(), vehicles = new JSONArray();

            ContentValues p = new ContentValues();
            p.put("name", pr.optString("name", "")); p.put("memberCount", pr.optLong("memberCount")); p.put("children", pr.optLong("children"));
            // Adults are members minus children, never below 0.
            p.put("adults", Math.max(0, pr.optLong("memberCount") - pr.optLong("children")));
            p.put("city", ansVal(ans, "city") == null ? "" : String.valueOf(ansVal(ans, "city")));
            p.put("monthlyIncomePaisa", pr.optLong("incomePaisa")); p.put("incomeDay", pr.optLong("incomeDay"));
            p.put("savingsTargetPercent", pr.optLong("savingsPercent")); p.put("onboardingStage", "done");
            // onboardingStage is set to "done" on every run.
            rawUpdate(db, "ha_profile", p, "main");

            if (pr.optString("name", "").length() > 0) {
                // The name becomes an owner member unless a live member already has exactly that
                // name.
                boolean dupMem = false; for (SkyDb.Row m : live(db, "ha_members", null)) if (m.s("name").equals(pr.optString("name"))) dupMem = true;
                if (!dupMem) { String mid = uid("hmem"); ContentValues mv = base(mid); mv.put("name", pr.optString("name")); mv.put("role", "owner"); rawInsert(db, "ha_members", mv); members.put(mid); }
            }

            Object accUsed = ansVal(ans, "accountsUsed");
            if (accUsed != null) {
                String[][] accountMap = {{"easypaisa", "ایزی پیسہ", "Easypaisa", "wallet"}, {"jazzcash", "جاز کیش", "JazzCash", "wallet"}, {"bank", "بینک", "Bank", "bank"}};
                // Each piece is trimmed and compared case-insensitively with the map keys, so
                // "cash" and unknown words create nothing.
                for (String u : String.valueOf(accUsed).split("[,،\\s]+")) {
                    for (String[] a : accountMap) if (a[0].equalsIgnoreCase(u.trim())) {
                        // An account counts as a duplicate when a live account has the same
                        // English name.
                        boolean dupAcc = false; for (SkyDb.Row ac : live(db, "ha_accounts", null)) if (ac.s("nameEn").equals(a[2])) dupAcc = true;
                        if (!dupAcc) { String aid = uid("hacc"); ContentValues av = base(aid); av.put("name", a[1]); av.put("nameEn", a[2]); av.put("type", a[3]); av.put("openingBalancePaisa", 0); av.put("currentBalancePaisa", 0); av.put("isArchived", 0); rawInsert(db, "ha_accounts", av); accounts.put(aid); }
                    }
                }
            }

            if (pr.optLong("incomePaisa") > 0) {
                // Any live income rule blocks this one. The new rule pays into hacc_cash with no
                // reminder, on the next incomeDay on or after today.
                boolean dup = false; for (SkyDb.Row r : live(db, "ha_recurring", null)) if ("income".equals(r.s("type"))) dup = true;
                if (!dup) { String rid = uid("hrec"); ContentValues rv = base(rid); rv.put("title", "آمدنی / Income"); rv.put("amountPaisa", pr.optLong("incomePaisa")); rv.put("type", "income"); rv.put("categoryId", catIdBySlug("salary")); rv.put("accountId", "hacc_cash"); rv.put("frequency", "monthly"); rv.put("nextDueDate", nextDateWithDay((int) pr.optLong("incomeDay"), todayISO())); rv.put("dayOfMonth", pr.optLong("incomeDay")); rv.put("remindDaysBefore", 0); rv.put("isPaidThisCycle", 0); rawInsert(db, "ha_recurring", rv); recurring.put(rid); }
            }
            // This row, the committee row and the debt are skipped when a live row with the same
            // title or note already exists.
            if (pr.optLong("fixedPaisa") > 0 && !hasLive(db, "ha_recurring", "title", "لازمی ماہانہ خرچ / Fixed expenses")) {
                // Fixed expenses use the income day, the "other" category and a 3-day reminder.
                String rid = uid("hrec"); ContentValues rv = base(rid); rv.put("title", "لازمی ماہانہ خرچ / Fixed expenses"); rv.put("amountPaisa", pr.optLong("fixedPaisa")); rv.put("type", "expense"); rv.put("categoryId", catIdBySlug("other")); rv.put("accountId", "hacc_cash"); rv.put("frequency", "monthly"); rv.put("nextDueDate", nextDateWithDay((int) pr.optLong("incomeDay"), todayISO())); rv.put("dayOfMonth", pr.optLong("incomeDay")); rv.put("remindDaysBefore", 3); rv.put("isPaidThisCycle", 0); rawInsert(db, "ha_recurring", rv); recurring.put(rid);
            }
            if (Boolean.TRUE.equals(ansVal(ans, "committee")) && ansNum(ans, "committeeAmount") > 0
                    && !hasLive(db, "ha_recurring", "title", "کمیٹی / Committee")) {
                // The committee day defaults to 1. The amount answer is in rupees, hence the ×100,
                // and the rule goes under installment with a 2-day reminder.
                long cd = Math.max(1, ansNum(ans, "committeeDay"));
                String rid = uid("hrec"); ContentValues rv = base(rid); rv.put("title", "کمیٹی / Committee"); rv.put("amountPaisa", ansNum(ans, "committeeAmount") * 100); rv.put("type", "expense"); rv.put("categoryId", catIdBySlug("installment")); rv.put("accountId", "hacc_cash"); rv.put("frequency", "monthly"); rv.put("nextDueDate", nextDateWithDay((int) cd, todayISO())); rv.put("dayOfMonth", cd); rv.put("remindDaysBefore", 2); rv.put("isPaidThisCycle", 0); rawInsert(db, "ha_recurring", rv); recurring.put(rid);
            }
            if (Boolean.TRUE.equals(ansVal(ans, "debts")) && ansNum(ans, "debtAmount") > 0
                    && !hasLive(db, "ha_debts", "note", "آن بورڈنگ / Onboarding")) {
                // The person falls back to a fixed Urdu placeholder when debtPerson is missing,
                // and the direction is always taken.
                String did = uid("hdebt"); ContentValues dv = base(did); dv.put("personName", ansVal(ans, "debtPerson") == null ? "نامعلوم" : String.valueOf(ansVal(ans, "debtPerson"))); dv.put("direction", "taken"); dv.put("amountPaisa", ansNum(ans, "debtAmount") * 100); dv.put("paidAmountPaisa", 0); dv.put("note", "آن بورڈنگ / Onboarding"); rawInsert(db, "ha_debts", dv); debts.put(did);
            }
            if (Boolean.TRUE.equals(ansVal(ans, "vehicle"))) {
                // A missing vehicleName gives a default name, and duplicates are checked by exact
                // name.
                String vname = ansVal(ans, "vehicleName") == null ? "گاڑی" : String.valueOf(ansVal(ans, "vehicleName"));
                boolean dupVeh = false; for (SkyDb.Row v : live(db, "ha_vehicles", null)) if (v.s("name").equals(vname)) dupVeh = true;
                if (!dupVeh) { String vid = uid("hveh"); ContentValues vv = base(vid); vv.put("name", vname); vv.put("type", "vehicle"); vv.put("registrationNo", ""); rawInsert(db, "ha_vehicles", vv); vehicles.put(vid); }
            }

            if (pr.optLong("remainingPaisa") > 0) {
                String monthLabel = monthPeriod(db, todayISO()).label;
                // Starting budgets for the current pay-month are 30%, 10% and 10% of the remaining
                // amount, each skipped when a live budget exists for that category and month.
                String[][] bmap = {{"grocery", "30"}, {"petrol", "10"}, {"householditems", "10"}};
                for (String[] bm : bmap) {
                    String cid = catIdBySlug(bm[0]);
                    boolean dup = false; for (SkyDb.Row b : live(db, "ha_budgets", null)) if (b.s("categoryId").equals(cid) && b.s("month").equals(monthLabel)) dup = true;
                    // Rounded to whole rupees. Example: 2,400,000 × 30 / 100 = 720,000 paisa,
                    // divided by 100 is 7200 rupees, giving a limit of 720,000 paisa.
                    if (!dup) { String bid = uid("hbud"); ContentValues bv = base(bid); bv.put("categoryId", cid); bv.put("month", monthLabel); bv.put("limitPaisa", Math.round(pr.optLong("remainingPaisa") * Long.parseLong(bm[1]) / 100.0 / 100) * 100); bv.put("alertAtPercent", 80); rawInsert(db, "ha_budgets", bv); budgets.put(bid); }
                }
            }

            if (pr.optLong("savingsPaisa") > 0) {
                boolean dup = false; for (SkyDb.Row g : live(db, "ha_goals", null)) if ("بچت کا ہدف".equals(g.s("title"))) dup = true;
                // The goal's target is one month's savings amount, and duplicates are checked by
                // title.
                if (!dup) { String gid = uid("hgoal"); ContentValues gv = base(gid); gv.put("title", "بچت کا ہدف"); gv.put("targetPaisa", pr.optLong("savingsPaisa")); gv.put("savedPaisa", 0); rawInsert(db, "ha_goals", gv); goals.put(gid); }
            }

            res.put("members", members); res.put("accounts", accounts); res.put("recurring", recurring);
            res.put("budgets", budgets); res.put("goals", goals); res.put("debts", debts); res.put("vehicles", vehicles);
            res.put("summary", summary);
        } catch (Exception ignored) {}
        return res;
    }


    /** Returns one JIT interview question if a result should interrupt, else null. */
    public static Q interviewJit(SkyDb db, String resultType) {
        Map<String, SkyDb.Row> ans = answers(db);
        // Asks about the vehicle only when no live vehicle exists and the vehicle question is
        // unanswered or skipped. The returned Q is not part of QUESTIONS and has no dependency.
        if ("first_petrol".equals(resultType) && live(db, "ha_vehicles", null).isEmpty()
                && ansVal(ans, "vehicle") == null) {
            Q q = new Q();
            q.id = "jit_vehicle"; q.topic = "vehicle";
            q.ur = "پیٹرول کا خرچ آ گیا — آپ کے پاس کون سی گاڑی یا موٹر سائیکل ہے؟";
            q.en = "A petrol expense arrived — which car or motorcycle do you have?";
            q.type = "text"; return q;
        }
        if ("first_schoolfee".equals(resultType)) {
            SkyDb.Row profile = row(db, "ha_profile", "main");
            // The school-fee prompt appears only when the profile is missing or records no
            // children, and the children answer is missing or skipped.
            if ((profile == null || profile.l("children") == 0)
                    && ansVal(ans, "children") == null) {
                Q q = new Q();
                q.id = "jit_children"; q.topic = "household";
                q.ur = "اسکول فیس کا خرچ آ گیا — گھر میں بچے کتنے ہیں؟";
                q.en = "A school fee expense arrived — how many children are in the household?";
                q.type = "number"; return q;
            }
        }
        return null;
    }

    /** Daily budget with surplus/deficit rollover. */
    public static JSONObject dailyBudgetFor(SkyDb db, String dateISO) {
        JSONObject o = new JSONObject();
        try {
            // The base is the day's share from dailyBudgetCalc, never below 0.
            long base = Math.max(0, dailyBudgetCalc(db, dateISO).optLong("dailyBudgetPaisa"));
            String saved = setting(db, "rollover_" + dateISO, "");
            long rollover;
            // A rollover saved for this date by the night summary wins; otherwise it is recomputed
            // from the period start.
            if (!saved.isEmpty()) {
                rollover = Long.parseLong(saved);
            } else {
                Period p = monthPeriod(db, dateISO);
                rollover = 0;
                String d = p.startISO;
                // Each earlier day of the pay-month adds base minus that day's expenses. Example:
                // base 100000 and previous days of 80000 and 150000 give a rollover of -30000 and
                // a limit of 70000.
                while (d.compareTo(dateISO) < 0) { // previous days roll over
                    long exp = 0;
                    for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                        if ("expense".equals(t.s("type")) && t.s("dateISO").equals(d))
                            exp += t.l("amountPaisa");
                    }
                    rollover += base - exp;
                    d = addDaysISO(d, 1);
                }
            }
            long spentToday = 0;
            for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                if ("expense".equals(t.s("type")) && t.s("dateISO").equals(dateISO))
                    spentToday += t.l("amountPaisa");
            }
            // The limit never drops below 0, but remainingPaisa can go negative once today's
            // spending passes it.
            long eff = Math.max(0, base + rollover);
            o.put("basePaisa", base);
            o.put("limitPaisa", eff);
            o.put("spentPaisa", spentToday);
            o.put("remainingPaisa", eff - spentToday);
            o.put("rolloverPaisa", rollover);
        } catch (Exception ignored) {}
        return o;
    }

    /** Live dashboard model feeding the home screen. All numbers are local-derived. */
    public static JSONObject dashboard(SkyDb db, String dateOpt) {
        JSONObject o = new JSONObject();
        try {
            String today = dateOpt != null ? dateOpt : todayISO();
            monthPeriod(db, today);
            // Month-to-date transactions of the pay-month that contains today.
            List<SkyDb.Row> tx = monthTxs(db, today, today);
            long income = sumType(tx, "income"), spent = sumType(tx, "expense");
            JSONObject fc = forecastFor(db, today);

            Map<String, Long> catSpend = new HashMap<>();
            for (SkyDb.Row t : tx) {
                if ("expense".equals(t.s("type")) && !t.s("categoryId").isEmpty()) {
                    catSpend.put(t.s("categoryId"),
                            (catSpend.containsKey(t.s("categoryId")) ? catSpend.get(t.s("categoryId")) : 0L)
                                    + t.l("amountPaisa"));
                }
            }
            JSONArray breakdown = new JSONArray();
            List<Map.Entry<String, Long>> entries = new ArrayList<>(catSpend.entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
                @Override public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                    return b.getValue().compareTo(a.getValue());
                }
            });
            for (Map.Entry<String, Long> e : entries) {
                JSONObject c = new JSONObject();
                c.put("categoryId", e.getKey());
                c.put("totalPaisa", e.getValue());
                breakdown.put(c);
            }

            JSONArray last7 = new JSONArray();
            // Seven daily expense totals, oldest first, ending with today.
            for (int i = 6; i >= 0; i--) {
                String d = addDaysISO(today, -i);
                long amt = 0;
                for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                    if ("expense".equals(t.s("type")) && t.s("dateISO").equals(d))
                        amt += t.l("amountPaisa");
                }
                JSONObject pt = new JSONObject(); pt.put("dateISO", d); pt.put("totalPaisa", amt);
                last7.put(pt);
            }

            List<JSONObject> budgetStatus = budgetStatus(db, today);
            List<JSONObject> anomalies = computeAnomalies(db, today);

            JSONArray goals = new JSONArray();
            for (SkyDb.Row g : live(db, "ha_goals", null)) {
                JSONObject go = new JSONObject();
                go.put("id", g.s("id")); go.put("title", g.s("title"));
                go.put("savedPaisa", g.l("savedPaisa")); go.put("targetPaisa", g.l("targetPaisa"));
                // Goal progress to one decimal; 0 when there is no target.
                go.put("pct", g.l("targetPaisa") > 0
                        ? Math.round(g.l("savedPaisa") * 1000.0 / g.l("targetPaisa")) / 10.0 : 0);
                goals.put(go);
            }

            JSONArray dlist = new JSONArray();
            long rec = 0, pay = 0;
            for (SkyDb.Row d : live(db, "ha_debts", null)) {
                long rem = d.l("amountPaisa") - d.l("paidAmountPaisa");
                // Only debts with an unpaid remainder are listed. "given" adds to receivable and
                // every other direction to payable.
                if (rem <= 0) continue;
                if ("given".equals(d.s("direction"))) rec += rem; else pay += rem;
                JSONObject dv = new JSONObject();
                dv.put("id", d.s("id")); dv.put("personName", d.s("personName"));
                dv.put("direction", d.s("direction")); dv.put("remainingPaisa", rem);
                dlist.put(dv);
            }
            JSONObject debts = new JSONObject();
            debts.put("receivablePaisa", rec); debts.put("payablePaisa", pay); debts.put("items", dlist);

            JSONObject dailyBudget = dailyBudgetFor(db, today);

            JSONObject advice = null;
            for (JSONObject bs : budgetStatus) if ("red".equals(bs.optString("light"))) { advice = bs; break; }
            JSONObject yellow = null;
            for (JSONObject bs : budgetStatus) if ("yellow".equals(bs.optString("light"))) { yellow = bs; break; }
            JSONObject adviceObj = new JSONObject();
            // Advice priority: the first anomaly, then the first red budget, then the first yellow
            // one, then today's remaining daily budget, positive or negative.
            if (!anomalies.isEmpty()) {
                JSONObject a = anomalies.get(0);
                adviceObj.put("ur", "اس مہینے " + catName(db, a.optString("categoryId"), false)
                        + " پر خرچ پچھلی اوسط سے " + a.optLong("pctOver") + "% زیادہ ہے — توجہ دیں۔");
                adviceObj.put("en", "Spending on " + catName(db, a.optString("categoryId"), true)
                        + " is " + a.optLong("pctOver") + "% above its recent average this month.");
            } else if (advice != null) {
                adviceObj.put("ur", catName(db, advice.optString("categoryId"), false)
                        + " کا بجٹ ختم ہو گیا ہے (" + fmtPaisa(advice.optLong("spentPaisa"))
                        + " / " + fmtPaisa(advice.optLong("limitPaisa")) + ")۔");
                adviceObj.put("en", catName(db, advice.optString("categoryId"), true)
                        + " budget is exhausted.");
            } else if (yellow != null) {
                adviceObj.put("ur", catName(db, yellow.optString("categoryId"), false)
                        + " کا بجٹ " + yellow.optDouble("pct") + "% استعمال ہو چکا ہے — احتیاط کریں۔");
                adviceObj.put("en", catName(db, yellow.optString("categoryId"), true)
                        + " budget is " + yellow.optDouble("pct") + "% used — be careful.");
            } else if (dailyBudget.optLong("remainingPaisa") >= 0) {
                adviceObj.put("ur", "آج کا خرچ بجٹ کے اندر ہے — "
                        + fmtPaisa(dailyBudget.optLong("remainingPaisa")) + " بچا ہے۔ اچھا چل رہے ہیں!");
                adviceObj.put("en", "Today is within budget — "
                        + fmtPaisa(dailyBudget.optLong("remainingPaisa")) + " left. Well done!");
            } else {
                adviceObj.put("ur", "آج کا خرچ روزانہ بجٹ سے "
                        + fmtPaisa(-dailyBudget.optLong("remainingPaisa")) + " زیادہ ہو گیا ہے۔");
                adviceObj.put("en", "Today you are "
                        + fmtPaisa(-dailyBudget.optLong("remainingPaisa")) + " over the daily budget.");
            }

            JSONArray recent = new JSONArray();
            List<SkyDb.Row> all = live(db, "ha_transactions", "dateISO DESC, createdAt DESC");
            // The five newest transactions by date, then creation time.
            for (int i = 0; i < Math.min(5, all.size()); i++) {
                SkyDb.Row t = all.get(i);
                JSONObject tv = new JSONObject();
                tv.put("id", t.s("id")); tv.put("type", t.s("type"));
                tv.put("amountPaisa", t.l("amountPaisa")); tv.put("categoryId", t.s("categoryId"));
                tv.put("dateISO", t.s("dateISO")); tv.put("merchant", t.s("merchant"));
                tv.put("note", t.s("note"));
                recent.put(tv);
            }

            o.put("dateISO", today);
            o.put("dailyBudget", dailyBudget);
            JSONObject month = new JSONObject();
            month.put("incomePaisa", income); month.put("spentPaisa", spent);
            month.put("remainingPaisa", income - spent);
            month.put("forecastPaisa", fc.optLong("forecastPaisa"));
            month.put("daysElapsed", fc.optInt("daysElapsed")); month.put("daysInMonth", fc.optInt("daysInMonth"));
            o.put("month", month);
            o.put("categoryBreakdown", breakdown);
            o.put("last7Days", last7);
            // Bills due within 7 days, overdue ones included.
            JSONArray bl = new JSONArray(); for (JSONObject b : recurringDueList(db, today, 7)) bl.put(b);
            o.put("upcomingBills", bl);
            JSONArray bsl = new JSONArray(); for (JSONObject bss : budgetStatus) bsl.put(bss);
            o.put("budgetLights", bsl);
            o.put("goals", goals); o.put("debts", debts); o.put("advice", adviceObj);
            o.put("recentTransactions", recent);
            JSONArray anomaliesArr = new JSONArray();
            for (JSONObject a : anomalies) anomaliesArr.put(a);
            o.put("anomalies", anomaliesArr);
        } catch (Exception ignored) {}
        return o;
    }

    /** Stores a proactive agent message with its optional data payload. */
    static void pushMessage(SkyDb db, String kind, String textUr, String textEn,
                            String msgDate, JSONObject data) {
        ContentValues cv = base(uid("hmsg"));
        cv.put("kind", kind); cv.put("textUr", textUr); cv.put("textEn", textEn);
        // A null payload is stored as "{}".
        cv.put("msgDate", msgDate); cv.put("dataJson", data != null ? data.toString() : "{}");
        rawInsert(db, "ha_agent_messages", cv);
    }

    /** Per-day state kept in the daystate_&lt;date&gt; setting. */
    static JSONObject dayState(SkyDb db, String dateISO) {
        // Day state is a JSON object kept as the setting "daystate_<date>". A missing or
        // unreadable value gives an empty object.
        try { return new JSONObject(setting(db, "daystate_" + dateISO, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void saveDayState(SkyDb db, String dateISO, JSONObject st) {
        setSetting(db, "daystate_" + dateISO, st.toString());
    }

    /** Budget monitor: pushes one alert per day for each category at 80% or more of its limit. */
    public static List<String> proactiveCheckAlerts(SkyDb db, String dateISO) {
        List<String> out = new ArrayList<>();
        try {
            JSONObject st = dayState(db, dateISO);
            JSONObject alerted = st.optJSONObject("alerts");
            if (alerted == null) { alerted = new JSONObject(); st.put("alerts", alerted); }
            for (JSONObject bs : budgetStatus(db, dateISO)) {
                // Anything below 80% is skipped, whatever the budget's own alertAtPercent.
                if (!(bs.optDouble("pct") >= 80)) continue;
                String cid = bs.optString("categoryId");
                // The alerts map records each category once per day. A category that reaches 100%
                // later the same day is not alerted again.
                if (alerted.has(cid)) continue; // already alerted for this category today
                alerted.put(cid, bs.optDouble("pct") >= 100 ? 100 : 80);
                String ur = "⚠ " + catName(db, cid, false) + " کا بجٹ "
                        + Math.round(bs.optDouble("pct")) + "% استعمال ہو گیا ہے ("
                        + fmtPaisa(bs.optLong("spentPaisa")) + " / "
                        + fmtPaisa(bs.optLong("limitPaisa")) + ")۔";
                String en = "Budget alert: " + catName(db, cid, true) + " "
                        + Math.round(bs.optDouble("pct")) + "% used.";
                pushMessage(db, "alert80", ur, en, dateISO, bs);
                out.add(ur);
            }
            // The day state is saved even when no alert was added.
            saveDayState(db, dateISO, st);
        } catch (Exception ignored) {}
        return out;
    }

    // ============================================================================
    // HomeAgent — the transaction brain
    // ============================================================================

    // Result of one chat turn: kind, bilingual reply, suggestion chips and pending writes
    public static class ChatOutcome {
        /**
         * Holds the router's reply kind or a local one such as "undo", "edit_last", "question" or
         * "cancelled".
         */
        public String kind = "";
        public String replyUr = "";
        public String replyEn = "";
        /**
         * Each chip is {labelUr, labelEn, action, payload}, as fillOutcome writes it; applyChip
         * receives action and payload back.
         */
        public List<String[]> chips = new ArrayList<>();
        /**
         * One requestWrite result per requested write, usually a pending action for the UI to
         * confirm.
         */
        public List<JSONObject> writes = new ArrayList<>();
    }

    // ===== proactive engine =====

    /** Runs the day's proactive messages for the given hour and weekday; returns the Urdu texts pushed. */
    public static List<String> proactiveRun(SkyDb db, String todayISO, int hour, int weekday) {
        List<String> messages = new ArrayList<>();
        try {
            JSONObject s = dayState(db, todayISO);
            // Rules due today or overdue decide which morning text variant is used.
            List<JSONObject> instDue = recurringDueList(db, todayISO, 0);
            // morning briefing
            if (hour >= 8 && !s.optBoolean("morning")) {
                s.put("morning", true);
                JSONObject b = dailyBudgetFor(db, todayISO);
                String txt = "\u0635\u0628\u062D \u0628\u062E\u06CC\u0631! \u0622\u062C \u06A9\u0627 \u0628\u062C\u0679 "
                        + fmtPaisa(b.optLong("limitPaisa")) + " \u06C1\u06D2\u06D4"
                        + (instDue.isEmpty() ? " \u0622\u062C \u06A9\u0648\u0626\u06CC \u0628\u0644 \u0646\u06C1\u06CC\u06BA\u06D4"
                        : " \u0622\u062C \u0628\u0644/\u0642\u0633\u0637 \u06A9\u06CC \u0627\u062F\u0627\u0626\u06CC\u06AF\u06CC \u06C1\u06D2\u06D4");
                pushMessage(db, "morning", txt,
                        "Good morning! Today's budget is " + fmtPaisa(b.optLong("limitPaisa")) + ".", todayISO, b);
                messages.add(txt);
            }
            saveDayState(db, todayISO, s); // the alert checks below read and save their own copy
            for (String msg : proactiveCheckAlerts(db, todayISO)) messages.add(msg);
            s = dayState(db, todayISO); // re-read after the alert checks
            // evening (guard: 17 && !state)
            if (hour >= 17 && !s.optBoolean("evening")) {
                s.put("evening", true);
                long spent = 0;
                for (SkyDb.Row t : live(db, "ha_transactions", null))
                    if ("expense".equals(t.s("type")) && t.s("dateISO").equals(todayISO))
                        spent += t.l("amountPaisa");
                String txt = "\u0634\u0627\u0645 \u06A9\u0627 \u062C\u0627\u0626\u0632\u06C1: \u0622\u062C \u0627\u0628 \u062A\u06A9 "
                        + fmtPaisa(spent) + " \u062E\u0631\u0686 \u06C1\u0648\u0627\u06D4 \u0622\u062C \u06A9\u0648\u0626\u06CC \u062E\u0631\u0686 "
                        + "\u0631\u06C1 \u062A\u0648 \u0646\u06C1\u06CC\u06BA \u06AF\u06CC\u0627\u061F \u06A9\u0644 \u06A9\u0648\u0626\u06CC \u062E\u0631\u06CC\u062F\u0627\u0631\u06CC \u06A9\u0627 \u0627\u0631\u0627\u062F\u06C1 \u06C1\u06D2\u061F";
                pushMessage(db, "evening", txt,
                        "Evening check-in: " + fmtPaisa(spent) + " spent so far today.", todayISO,
                        new JSONObject().put("spentPaisa", spent));
                messages.add(txt);
            }
            // night summary (guard: >=21 && !state); today's leftover rolls over to tomorrow
            if (hour >= 21 && !s.optBoolean("night")) {
                s.put("night", true);
                JSONObject b = dailyBudgetFor(db, todayISO);
                long left = b.optLong("limitPaisa") - b.optLong("spentPaisa");
                // Tomorrow's rollover is fixed here as today's limit minus today's spending.
                // dailyBudgetFor reads that stored value for tomorrow instead of recomputing it.
                setSetting(db, "rollover_" + addDaysISO(todayISO, 1), String.valueOf(left));
                String txt = left < 0 ? "\u0622\u062C \u06A9\u0627 \u062E\u0644\u0627\u0635\u06C1: \u0628\u062C\u0679 \u0633\u06D2 "
                        + fmtPaisa(0 - left) + " \u0632\u06CC\u0627\u062F\u06C1 \u062E\u0631\u0686 \u06C1\u0648\u0627\u061B \u06CC\u06C1 \u06A9\u0644 "
                        + "\u06A9\u06D2 \u0628\u062C\u0679 \u0633\u06D2 \u06A9\u0679\u06D2 \u06AF\u0627\u06D4"
                        : "\u0622\u062C \u06A9\u0627 \u062E\u0644\u0627\u0635\u06C1: " + fmtPaisa(left) + " \u0628\u0686\u0627 \u2014 \u06CC\u06C1 \u0631\u0642\u0645 \u06A9\u0644 "
                        + "\u06A9\u06D2 \u0628\u062C\u0679 \u0645\u06CC\u06BA \u0634\u0627\u0645\u0644 \u06A9\u0631 \u062F\u06CC \u06AF\u0626\u06CC \u06C1\u06D2\u06D4";
                pushMessage(db, "night", txt, "Night summary.", todayISO, b);
                messages.add(txt);
            }
            // weekly (fires on weekday 6 from 17:00): top 3 expense categories of the last 7 days
            if (weekday == 6 && hour >= 17 && !s.optBoolean("weekly")) {
                s.put("weekly", true);
                // The seven-day window ends with today, inclusive.
                String weekStart = addDaysISO(todayISO, -6);
                Map<String, Long> bycat = new HashMap<>();
                for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                    if ("expense".equals(t.s("type"))
                            && t.s("dateISO").compareTo(weekStart) >= 0
                            && t.s("dateISO").compareTo(todayISO) <= 0
                            && !t.s("categoryId").isEmpty())
                        bycat.put(t.s("categoryId"),
                                (bycat.containsKey(t.s("categoryId")) ? bycat.get(t.s("categoryId")) : 0L)
                                        + t.l("amountPaisa"));
                }
                List<Map.Entry<String, Long>> sorted = new ArrayList<>(bycat.entrySet());
                Collections.sort(sorted, (a, b) -> b.getValue().compareTo(a.getValue()));
                StringBuilder strParts = new StringBuilder();
                for (int i = 0; i < Math.min(3, sorted.size()); i++) {
                    if (strParts.length() > 0) strParts.append("\u060C ");
                    strParts.append(i + 1).append(". ").append(catName(db, sorted.get(i).getKey(), false))
                            .append(" ").append(fmtPaisa(sorted.get(i).getValue()));
                }
                String txt = "\u06C1\u0641\u062A\u06C1 \u0648\u0627\u0631 \u0631\u067E\u0648\u0631\u0679 \u2014 \u0633\u0628 \u0633\u06D2 \u0632\u06CC\u0627\u062F\u06C1 \u062E\u0631\u0686: "
                        + (strParts.length() == 0 ? "\u06A9\u0648\u0626\u06CC \u062E\u0631\u0686 \u0646\u06C1\u06CC\u06BA" : strParts.toString());
                pushMessage(db, "weekly", txt, "Weekly report.", todayISO, new JSONObject());
                messages.add(txt);
            }
            // monthly (fires only on period end boundary)
            Period p = monthPeriod(db, todayISO);
            // Fires only on the last day of the pay-month from hour 21. At that point monthTxs up
            // to today covers the whole period.
            if (todayISO.equals(p.endISO) && hour >= 21 && !s.optBoolean("monthly")) {
                s.put("monthly", true);
                List<SkyDb.Row> mTx = monthTxs(db, todayISO, todayISO);
                long inc = sumType(mTx, "income"), exp = sumType(mTx, "expense");
                String txt = "\u0645\u06C1\u06CC\u0646\u06D2 \u06A9\u0627 \u062E\u0644\u0627\u0635\u06C1: \u0622\u0645\u062F\u0646\u06CC "
                        + fmtPaisa(inc) + "\u060C \u062E\u0631\u0686 " + fmtPaisa(exp) + "\u060C \u0628\u0686\u062A "
                        + fmtPaisa(inc - exp) + "\u06D4 \u0627\u06AF\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 \u06A9\u06D2 "
                        + "\u0644\u06CC\u06D2 \u0628\u062C\u0679 \u062A\u062C\u0627\u0648\u06CC\u0632 \u062A\u06CC\u0627\u0631 \u06C1\u06CC\u06BA\u06D4";
                pushMessage(db, "monthly", txt, "Monthly summary.", todayISO, new JSONObject());
                messages.add(txt);
            }
            // The flags set after the alert checks are written back here in one save.
            saveDayState(db, todayISO, s);
        } catch (Exception ignored) {}
        return messages;
    }

    public static String answerQuestion(SkyDb db, String text) {
        try {
        String n = HaParser.normKey(text);
        // Returns null unless the normalized text contains one of the escaped terms, an English
        // term such as "how much", "balance", "upcoming" or "forecast", or "?". A null result lets
        // handleChat fall through to the router.
        if (!(n.contains("\u06A9\u062A\u0646\u0627") || n.contains("\u06A9\u062A\u0646\u06D2") || n.contains("\u0628\u062A\u0627\u0624")
                || n.contains("\u0628\u062A\u0627\u0626\u06CC\u06BA") || n.contains("how much")
                || n.contains("how many") || n.contains("\u0628\u06CC\u0644\u0646\u0633") || n.contains("balance")
                || n.contains("\u0628\u0644 \u0622") || n.contains("\u0622\u0646\u06D2 \u0648\u0627\u0644\u06D2 \u0628\u0644")
                || n.contains("upcoming") || n.contains("\u067E\u06CC\u0634 \u06AF\u0648\u0626\u06CC")
                || n.contains("forecast")
                || n.contains("\u0622\u062E\u0631 \u062A\u06A9")
                || (n.contains("\u061F") || n.contains("?")))) return null;
        String cat = HaParser.keywordCategory(text);
        boolean lastM = n.contains("\u067E\u0686\u06BE\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2") || n.contains("\u067E\u0686\u06BE\u0644\u0627 \u0645\u06C1\u06CC\u0646\u06C1")
                || n.contains("last month") || n.contains("\u06AF\u0632\u0634\u062A\u06C1 \u0645\u06C1\u06CC\u0646\u06D2");
        // For last month, the day before the current period's start lies in the previous
        // pay-month.
        String monthISO = lastM ? addDaysISO(monthPeriod(db, todayISO()).startISO, -1) : todayISO();
        // Branches are tried in order: balance, upcoming bills, forecast, category spend, then
        // overall spend. Text that matches none returns null.
        if (n.contains("\u0628\u06CC\u0644\u0646\u0633") || n.contains("balance")) {
            JSONObject b = getAccountBalances(db);
            JSONArray accs = b.optJSONArray("accounts");
            StringBuilder sb = new StringBuilder("\u0627\u06A9\u0627\u0624\u0646\u0679 \u0628\u06CC\u0644\u0646\u0633:\n");
            for (int i = 0; i < (accs == null ? 0 : accs.length()); i++) {
                JSONObject a = accs.getJSONObject(i);
                sb.append("\u2022 ").append(a.optString("name")).append(": ")
                        .append(fmtPaisa(a.optLong("currentBalancePaisa"))).append("\n");
            }
            sb.append("\u06A9\u0644: ").append(fmtPaisa(b.optLong("totalPaisa")));
            return sb.toString();
        }
        // upcoming bills over the next 7 days, flattened into text
        if (n.contains("\u0622\u0646\u06D2 \u0648\u0627\u0644\u06D2 \u0628\u0644") || n.contains("upcoming")
                || n.contains("\u0628\u0644 \u0622")) {
            List<JSONObject> due = HomeAgent.recurringDueList(db, HomeAgent.todayISO(), 7);
            if (due.isEmpty()) return "\u0627\u06AF\u0644\u06D2 7 \u062F\u0646 \u0645\u06CC\u06BA \u06A9\u0648\u0626\u06CC \u0628\u0644 \u06CC\u0627 \u0642\u0633\u0637 \u0646\u06C1\u06CC\u06BA\u06D4";
            StringBuilder sb = new StringBuilder("\u0622\u0646\u06D2 \u0648\u0627\u0644\u06D2 \u0628\u0644 (7 \u062F\u0646):\n");
            for (JSONObject o : due) sb.append("\u2022 ").append(o.optString("title")).append(" \u2014 ")
                    .append(fmtPaisa(o.optLong("amountPaisa"))).append(" \u2014 ")
                    .append(o.optString("dueDateISO")).append("\n");
            return sb.toString().trim();
        }
        if (n.contains("\u067E\u06CC\u0634 \u06AF\u0648\u0626\u06CC") || n.contains("forecast") || n.contains("\u0622\u062E\u0631 \u062A\u06A9")) {
            JSONObject f = HomeAgent.forecastFor(db, HomeAgent.todayISO());
            return "\u0627\u0633 \u0645\u06C1\u06CC\u0646\u06D2 \u0627\u0628 \u062A\u06A9 \u062E\u0631\u0686 " + fmtPaisa(f.optLong("spentPaisa"))
                    + " \u06C1\u06D2\u061B \u0627\u0633\u06CC \u0631\u0641\u062A\u0627\u0631 \u0633\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 \u06A9\u06D2 \u0622\u062E\u0631 \u062A\u06A9 \u0627\u0646\u062F\u0627\u0632\u0627\u064B "
                    + fmtPaisa(f.optLong("forecastPaisa")) + " \u062E\u0631\u0686 \u06C1\u0648\u06AF\u0627\u06D4";
        }
        if (cat != null) {
            JSONObject q = new JSONObject();
            // The yyyy-MM label passes through getSpendingSummary, which appends monthStartDay to
            // it.
            q.put("monthISO", monthPeriod(db, monthISO).label);
            q.put("categoryId", HomeAgent.catIdBySlug(cat));
            JSONObject s = HomeAgent.getSpendingSummary(db, q);
            return (lastM ? "\u067E\u0686\u06BE\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 " : "\u0627\u0633 \u0645\u06C1\u06CC\u0646\u06D2 ")
                    + HomeAgent.catName(db, HomeAgent.catIdBySlug(cat), false) + " \u067E\u0631 \u06A9\u0644 "
                    + fmtPaisa(s.optLong("expensePaisa")) + " \u062E\u0631\u0686 \u06C1\u0648\u0627 ("
                    + s.optInt("count") + " \u0627\u0646\u062F\u0631\u0627\u062C)\u06D4";
        }
        if (n.contains("\u062E\u0631\u0686") || n.contains("spent") || n.contains("expense")) {
            JSONObject q = new JSONObject();
            q.put("monthISO", monthPeriod(db, monthISO).label);
            JSONObject s = HomeAgent.getSpendingSummary(db, q);
            StringBuilder sb = new StringBuilder();
            sb.append(lastM ? "\u067E\u0686\u06BE\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 " : "\u0627\u0633 \u0645\u06C1\u06CC\u0646\u06D2 ")
                    .append("\u06A9\u0644 \u062E\u0631\u0686 ").append(fmtPaisa(s.optLong("expensePaisa")))
                    .append(" \u0627\u0648\u0631 \u0622\u0645\u062F\u0646\u06CC ").append(fmtPaisa(s.optLong("incomePaisa")))
                    .append(" \u06C1\u06D2\u06D4");
            JSONArray byCat = s.optJSONArray("byCategory");
            if (byCat != null && byCat.length() > 0) {
                sb.append("\n\u0633\u0628 \u0633\u06D2 \u0632\u06CC\u0627\u062F\u06C1: ");
                for (int i = 0; i < Math.min(3, byCat.length()); i++) {
                    JSONObject e = byCat.getJSONObject(i);
                    if (i > 0) sb.append("\u060C ");
                    sb.append(HomeAgent.catName(db, e.optString("categoryId"), false)).append(" ")
                            .append(fmtPaisa(e.optLong("totalPaisa")));
                }
            }
            return sb.toString();
        }
        return null;
        } catch (Exception e) { return null; }
    }

    // ============================================================
    // chat engine state
    // ============================================================

    static HaRouter.Ctx routerCtx(SkyDb db) {
        // Loads what the router needs for one turn: merchant map, corrected merchants, accounts,
        // last-used account, known persons, categories in sortOrder, and the persisted draft, tone
        // counters and last Urdu reply.
        HaRouter.Ctx ctx = new HaRouter.Ctx();
        ctx.todayISO = todayISO();
        HashSet<String> corr = new HashSet<>();
        ctx.memMap = merchantMap(db, corr);
        ctx.corrMerchants = corr;
        ctx.accounts = parserAccounts(db);
        ctx.lastUsedId = lastUsedAccountId(db);
        List<String> persons = new ArrayList<>();
        // Debt persons are added first, then members, each name once.
        for (SkyDb.Row r : live(db, "ha_debts", "createdAt")) {
            if (!r.s("personName").isEmpty() && !persons.contains(r.s("personName"))) persons.add(r.s("personName"));
        }
        for (SkyDb.Row r : live(db, "ha_members", "createdAt")) {
            if (!r.s("name").isEmpty() && !persons.contains(r.s("name"))) persons.add(r.s("name"));
        }
        // longest names first so a longer name wins over a shorter one it contains
        Collections.sort(persons, (a, b) -> b.length() - a.length());
        ctx.knownPersons = persons;
        for (SkyDb.Row r : live(db, "ha_categories", "sortOrder")) {
            ctx.categories.add(new String[]{r.s("id"), r.s("nameUr"), r.s("nameEn")});
        }
        ctx.draft = HaRouter.Draft.decode(setting(db, "pendingDraft", ""));
        ctx.variants = decodeTone(setting(db, "toneState", ""));
        ctx.lastReplyUr = setting(db, "lastReplyUr", "");
        return ctx;
    }

    // "key=count;key=count" -> map; malformed entries are skipped
    static Map<String, Integer> decodeTone(String raw) {
        Map<String, Integer> map = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    try {
                        // Entries without an '=' after the first character, or with a non-integer
                        // count, are dropped.
                        map.put(part.substring(0, eq), Integer.parseInt(part.substring(eq + 1)));
                    } catch (Exception ignored) {}
                }
            }
        }
        return map;
    }

    /**
     * The inverse of decodeTone. Entry order follows the HashMap, and decodeTone does not depend
     * on it.
     */
    static String encodeTone(Map<String, Integer> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    static void persistDraft(SkyDb db, HaRouter.Draft draft) {
        // An empty string is stored to clear the draft.
        setSetting(db, "pendingDraft", draft == null ? "" : draft.encode());
    }

    static void persistTone(SkyDb db, HaRouter.Reply reply, ChatOutcome outcome) {
        // Tone counters are saved only when the router returned updated ones, and lastReplyUr only
        // when the outcome has an Urdu reply.
        if (reply != null && reply.variantsOut != null) setSetting(db, "toneState", encodeTone(reply.variantsOut));
        if (outcome != null && !outcome.replyUr.isEmpty()) setSetting(db, "lastReplyUr", outcome.replyUr);
    }

    /*
     * The Home AI Agent assistant core. Replies are bilingual (Urdu primary +
     * English secondary). Chat text and chip taps are routed through HaRouter;
     * data changes are returned as requested writes in the outcome.
     */

    /** Snapshot of the rows an agent command touches ("before" images) and the rows it creates. */
    static class Snap {
        /**
         * Entries of {table, id, before} in the order rows were first touched; applyUndo walks
         * them in reverse.
         */
        JSONArray touched = new JSONArray();
        JSONArray created = new JSONArray();

        void touch(SkyDb db, String t, String id) {
            try {
                // Only the first touch of a row is kept, so the before-image is the state at the
                // start of the command.
                for (int i = 0; i < touched.length(); i++) {
                    JSONObject e = touched.getJSONObject(i);
                    if (e.getString("table").equals(t) && e.getString("id").equals(id))
                        return;
                }
                SkyDb.Row before = HomeAgent.row(db, t, id);
                JSONObject e = new JSONObject();
                e.put("table", t);
                e.put("id", id);
                // A missing row is recorded as JSON null, which applyUndo turns into a hard
                // delete.
                e.put("before", before == null ? JSONObject.NULL : HomeAgent.rowJson(before));
                touched.put(e);
            } catch (Exception ignored) {}
        }

        void created(String t, String id) {
            try {
                JSONObject e = new JSONObject();
                e.put("table", t);
                e.put("id", id);
                created.put(e);
            } catch (Exception ignored) {}
        }

        /**
         * Serialized as {touched, created} for ha_agent_log.undoJson. On failure it returns "{}",
         * which applyUndo parses and treats as a successful no-op.
         */
        String data() {
            try {
                JSONObject d = new JSONObject();
                d.put("touched", touched);
                d.put("created", created);
                return d.toString();
            } catch (Exception ex) {
                return "{}";
            }
        }
    }

    /** Picks the next variant for a tone key, stores the rotation and sets the outcome reply. */
    static String rotated(SkyDb db, HaRouter.Ctx ctx, String key,
                           String[] u, String[] e, ChatOutcome out) {
        int i = ctx.variants.containsKey(key) ? ctx.variants.get(key) : -1;
        // Advances the stored index modulo the variant count. No stored entry gives 0, and three
        // variants cycle 0, 1, 2, 0.
        i = (i + 1) % u.length;
        Map<String, Integer> v = new HashMap<>(ctx.variants);
        v.put(key, i);
        // The new rotation index is saved before the reply is set.
        setSetting(db, "toneState", encodeTone(v));
        out.replyUr = u[i];
        out.replyEn = e[i];
        return out.replyUr;
    }

    // =========================================================================
    //  THE PIPELINE
    // =========================================================================

    static void ensurePersonMember(SkyDb db, String person) {
        if (person == null || person.trim().isEmpty()) return;
        // Blank names are ignored. A name whose normalized form matches an existing member adds
        // nothing; otherwise a contact member is created, so routerCtx lists the person next turn.
        String k = HaParser.normKey(person);
        for (SkyDb.Row r : live(db, "ha_members", null))
            if (HaParser.normKey(r.s("name")).equals(k)) return;
        ContentValues c = base(uid("hmem"));
        c.put("name", person.trim());
        c.put("role", "contact");
        rawInsert(db, "ha_members", c);
    }

    static SkyDb.Row openDebtFor(SkyDb db, String person) {
        // Returns the oldest live debt for the normalized name with an unpaid remainder. Direction
        // is not checked.
        String k = HaParser.normKey(person == null ? "" : person);
        for (SkyDb.Row r : live(db, "ha_debts", "createdAt")) {
            if (HaParser.normKey(r.s("personName")).equals(k)
                    && r.l("amountPaisa") - r.l("paidAmountPaisa") > 0) {
                return r;
            }
        }
        return null;
    }

    static SkyDb.Row lastTx(SkyDb db) {
        // The newest live transaction by creation time, or null on an empty ledger.
        List<SkyDb.Row> txs = live(db, "ha_transactions", "createdAt DESC");
        return txs.isEmpty() ? null : txs.get(0);
    }

    /** Copy an HaRouter reply into an outcome (chips + reply). */
    static void fillOutcome(ChatOutcome out, HaRouter.Reply reply) {
        out.kind = reply.kind;
        // An empty router reply keeps any reply already set on the outcome.
        if (!reply.replyUr.isEmpty()) {
            out.replyUr = reply.replyUr;
            out.replyEn = reply.replyEn;
        }
        for (HaRouter.Chip c : reply.chips)
            out.chips.add(new String[]{c.labelUr, c.labelEn, c.action, c.payload});
    }

    public static ChatOutcome handleChat(SkyDb db, String text) {
        // Order of handling: pre-routing for quick commands such as undo and edit-last, then local
        // question answers, then full routing. Undo from chat runs immediately, without a
        // confirmation step.
        ensure(db);
        ChatOutcome out = new ChatOutcome();
        HaRouter.Ctx ctx = routerCtx(db);

        HaRouter.Reply pre = HaRouter.preRoute(text, ctx);
        if (pre != null) {
            if ("undo".equals(pre.kind)) {
                out.kind = "undo";
                String undoId = lastUndoId(db);
                if (undoId != null) {
                    JSONObject r = undo(db, undoId);
                    if ("done".equals(r.optString("status")))
                        rotated(db, ctx, "undone", UNDONE_UR, UNDONE_EN, out);
                    else rotated(db, ctx, "noundo", NOUNDO_UR, NOUNDO_EN, out);
                } else rotated(db, ctx, "noundo", NOUNDO_UR, NOUNDO_EN, out);
                return out;
            }
            if ("edit_last".equals(pre.kind)) {
                out.kind = "edit_last";
                SkyDb.Row last = lastTx(db);
                if (last == null) { rotated(db, ctx, "noundo", NOUNDO_UR, NOUNDO_EN, out); return out; }
                // edit_last adds the router's delta to the newest transaction's amount, so 50000
                // with a delta of -10000 gives 40000. A result at or below zero is refused.
                long next = last.l("amountPaisa") + pre.deltaPaisa;
                if (next <= 0) {
                    out.replyUr = "رقم صفر یا اس سے کم ہو جائے گی — ترمیم رہنے دی۔";
                    out.replyEn = "The amount would drop to zero or less — edit skipped.";
                    return out;
                }
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("id", last.s("id"));
                    JSONObject fields = new JSONObject();
                    fields.put("amountPaisa", next);
                    payload.put("fields", fields);
                    // Goes through requestWrite, so the edit is confirmed like any other write.
                    out.writes.add(requestWrite(db, "edit_transaction", payload, null));
                } catch (Exception ignored) {}
                return out;
            }
            fillOutcome(out, pre);
            persistTone(db, pre, out);
            return out;
        }

        // FAQ / knowledge answers
        String ans = answerQuestion(db, text);
        // A local answer fills both reply fields with the same text.
        if (ans != null) {
            out.kind = "question";
            out.replyUr = ans;
            out.replyEn = ans;
            return out;
        }

        HaRouter.Reply reply = HaRouter.route(text, ctx);
        applyRoute(db, ctx, reply, out);
        persistTone(db, reply, out);
        return out;
    }

    static void applyRoute(SkyDb db, HaRouter.Ctx ctx,
                            HaRouter.Reply reply, ChatOutcome out) {
        // The router's reply and chips are copied first, and the branches below may override them.
        fillOutcome(out, reply);
        boolean draftHandled = false;
        try {
            if ("debt_given".equals(reply.kind) || "debt_taken".equals(reply.kind)) {
                // The person is made a member before the debt is requested.
                ensurePersonMember(db, reply.person);
                JSONObject p = new JSONObject();
                p.put("personName", reply.person);
                p.put("amountPaisa", reply.amountPaisa);
                p.put("direction", reply.direction);
                p.put("note", "ایجنٹ / Agent chat");
                out.writes.add(requestWrite(db, "add_debt", p, null));
            } else if ("debt_repay".equals(reply.kind)) {
                SkyDb.Row d = openDebtFor(db, reply.person);
                // A repayment needs an open debt for the person, and it is paid from the last-used
                // account.
                if (d != null) {
                    JSONObject p = new JSONObject();
                    p.put("debtId", d.s("id"));
                    p.put("amountPaisa", reply.amountPaisa);
                    p.put("accountId", lastUsedAccountId(db));
                    out.writes.add(requestWrite(db, "record_debt_payment", p, null));
                } else {
                    // no open debt → keep a person draft and ask for the intent
                    HaRouter.Draft nd = new HaRouter.Draft();
                    nd.kind = "person";
                    nd.awaiting = "intent";
                    nd.person = reply.person;
                    nd.amountPaisa = reply.amountPaisa;
                    nd.note = "واپسی / repayment";
                    persistDraft(db, nd);
                    // The person draft is saved here, so the router's own draft is not persisted
                    // afterwards.
                    draftHandled = true;
                    int i = (ctx.variants.containsKey("repaynone")
                            ? ctx.variants.get("repaynone") : -1) + 1;
                    i = i % REPAY_NONE_UR.length;
                    Map<String, Integer> v = new HashMap<>(ctx.variants);
                    v.put("repaynone", i);
                    setSetting(db, "toneState", encodeTone(v));
                    // The chosen variant is formatted with the person's name, and the chips are
                    // replaced by the intent choices.
                    out.replyUr = String.format(REPAY_NONE_UR[i], reply.person);
                    out.replyEn = String.format(REPAY_NONE_EN[i], reply.person);
                    out.chips.clear();
                    for (HaRouter.Chip ch : HaRouter.intentChips())
                        out.chips.add(new String[]{ch.labelUr, ch.labelEn, ch.action, ch.payload});
                    draftHandled = true;
                }
            } else if ("expense".equals(reply.kind) || "income".equals(reply.kind)) {
                // Each parsed item becomes its own add_transaction request.
                for (HaParser.Item it : reply.items) {
                    JSONObject p = new JSONObject();
                    p.put("type", it.type);
                    p.put("amountPaisa", it.amountPaisa);
                    p.put("categoryId", it.categoryId);
                    if (it.accountId != null) p.put("accountId", it.accountId);
                    p.put("dateISO", it.dateISO);
                    p.put("merchant", it.merchant);
                    p.put("note", it.note);
                    p.put("source", "text");
                    p.put("aiConfidence", it.confidence);
                    out.writes.add(requestWrite(db, "add_transaction", p, null));
                }
                // first petrol/schoolfee → one-time JIT question
                if (!reply.items.isEmpty()) {
                    HaParser.Item f = reply.items.get(0);
                    Q q = null;
                    if ("hcat_petrol".equals(f.categoryId))
                        q = interviewJit(db, "first_petrol");
                    if ("hcat_schoolfee".equals(f.categoryId))
                        q = interviewJit(db, "first_schoolfee");
                    if (q != null) {
                        out.replyUr = out.replyUr.isEmpty() ? q.ur : out.replyUr + "\n" + q.ur;
                        out.replyEn = out.replyEn.isEmpty() ? q.en : out.replyEn + "\n" + q.en;
                    }
                }
            }
        } catch (Exception ignored) {}
        // The router's new draft is saved only when no branch above stored one.
        if (reply.draftSet && !draftHandled) {
            persistDraft(db, reply.newDraft);
        }
    }

    /** A chip tap is handled as a command against the current draft, not as a chat line. */
    public static ChatOutcome applyChip(SkyDb db, String action, String payload) {
        ensure(db);
        // Chip actions: draft_cancel clears the draft; draft_intent applies a chosen intent, or a
        // cancel, to the saved draft; draft_category sets the category on a copy and completes the
        // expense. Any other action, or no saved draft, returns a fallback.
        ChatOutcome out = new ChatOutcome();
        HaRouter.Ctx ctx = routerCtx(db);
        if ("draft_cancel".equals(action)) {
            persistDraft(db, null);
            out.kind = "cancelled";
            rotated(db, ctx, "cancel", CANCEL_UR, CANCEL_EN, out);
            return out;
        }
        HaRouter.Draft draft = ctx.draft;
        if (draft == null) {
            out.kind = "fallback";
            rotated(db, ctx, "cancel", CANCEL_UR, CANCEL_EN, out);
            return out;
        }
        if ("draft_intent".equals(action)) {
            if ("cancel".equals(payload)) {
                persistDraft(db, null);
                out.kind = "cancelled";
                rotated(db, ctx, "cancel", CANCEL_UR, CANCEL_EN, out);
                return out;
            }
            HaRouter.Reply r = HaRouter.applyIntent(ctx, draft, payload);
            applyRoute(db, ctx, r, out);
            persistTone(db, r, out);
            return out;
        }
        if ("draft_category".equals(action)) {
            // Works on a copy, so the saved draft changes only if the route persists a new one.
            HaRouter.Draft d = HaRouter.copy(draft);
            d.categoryId = payload;
            HaRouter.Reply r = HaRouter.completeExpenseDraft(ctx, d);
            applyRoute(db, ctx, r, out);
            persistTone(db, r, out);
            return out;
        }
        out.kind = "fallback";
        return out;
    }
}
