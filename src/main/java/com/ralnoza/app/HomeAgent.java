package com.ralnoza.app;
import java.util.ArrayList;
import java.util.List;

/**
 * Static data with no instances: default categories, the names of the data-writing tools, the
 * guided-interview questions and short Urdu/English replies.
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
         * The id is the value a later question's dependsQ must match; topic groups related
         * questions, e.g. the three debts entries.
         */
        public String id, topic, ur, en;
        /** "text" | "number" | "yesno" | "choice". */
        public String type;
        /**
         * Must equal the id of a question added earlier in QUESTIONS, such as "vehicle" or
         * "debts".
         */
        public String dependsQ;
        /**
         * Held as Object so it can carry a non-string answer; every follow-up below pairs a yesno
         * parent with Boolean.TRUE.
         */
        public Object dependsEq;
        /** choice options only: each {value, ur, en}. */
        public String[][] choices;
    }

    /**
     * Filled once in the static block below; the order of the addQ calls is the list order, so
     * each follow-up stays after the question it names.
     */
    public static final List<Q> QUESTIONS = new ArrayList<>();
    static {
        // Trailing nulls mean no parent question and no choice list.
        addQ("name", "profile", "آپ کا نام کیا ہے؟", "What is your name?", "text", null, null, null);
        addQ("members", "household", "گھر میں کل کتنے افراد ہیں؟", "How many people are in your household in total?", "number", null, null, null);
        addQ("children", "household", "ان میں بچے کتنے ہیں؟", "How many of them are children?", "number", null, null, null);
        addQ("income", "income", "گھر کی ماہانہ آمدنی تقریباً کتنی ہے؟ (روپوں میں)", "What is the household monthly income, roughly? (in rupees)", "number", null, null, null);
        addQ("incomeDay", "income", "آمدنی مہینے کی کس تاریخ کو آتی ہے؟", "On which date of the month does the income arrive?", "number", null, null, null);
        addQ("fixed", "fixed", "ہر مہینے کے لازمی خرچ (کرایہ، بل، فیس، قسط) سب ملا کر تقریباً کتنے ہیں؟ (روپوں میں)", "What are the total fixed monthly expenses (rent, bills, fees, installments), roughly? (in rupees)", "number", null, null, null);
        // Choice values are whole percentages of income kept as strings; "0" is the "not now"
        // option.
        addQ("savings", "savings", "ہر مہینے کتنی بچت کرنا چاہتے ہیں؟", "How much do you want to save every month?", "choice", null, null,
                new String[][]{ {"0", "ابھی نہیں", "Not now"}, {"10", "آمدنی کا 10%", "10% of income"}, {"20", "آمدنی کا 20%", "20% of income"} });
        addQ("city", "profile", "آپ کس شہر میں رہتے ہیں؟", "Which city do you live in?", "text", null, null, null);
        addQ("vehicle", "vehicle", "کیا آپ کے پاس گاڑی یا موٹر سائیکل ہے؟", "Do you have a car or a motorcycle?", "yesno", null, null, null);
        // Tied to the vehicle yes/no answer being Boolean.TRUE; the parent is added on the line
        // above.
        addQ("vehicleName", "vehicle", "گاڑی / موٹر سائیکل کا نام کیا ہے؟ (مثلاً Honda CD 70)", "What is the vehicle name? (e.g. Honda CD 70)", "text", "vehicle", Boolean.TRUE, null);
        addQ("debts", "debts", "کیا اس وقت کوئی قرض یا ادھار چل رہا ہے؟", "Is there any loan or debt running right now?", "yesno", null, null, null);
        // Both debtAmount and debtPerson hang off the same debts answer, so they share one
        // condition.
        addQ("debtAmount", "debts", "قرض کی کل رقم کتنی ہے؟ (روپوں میں)", "What is the total debt amount? (in rupees)", "number", "debts", Boolean.TRUE, null);
        addQ("debtPerson", "debts", "قرض کس کا ہے؟ (نام)", "Who is the debt owed to? (name)", "text", "debts", Boolean.TRUE, null);
        addQ("committee", "committee", "کیا آپ کمیٹی ڈالتے ہیں؟", "Do you take part in a committee (saving circle)?", "yesno", null, null, null);
        // committeeAmount and committeeDay both follow the committee yes/no question added just
        // before them.
        addQ("committeeAmount", "committee", "کمیٹی کی ماہانہ رقم کتنی ہے؟ (روپوں میں)", "What is the monthly committee amount? (in rupees)", "number", "committee", Boolean.TRUE, null);
        addQ("committeeDay", "committee", "کمیٹی مہینے کی کس تاریخ کو دیتے ہیں؟", "On which date of the month do you pay the committee?", "number", "committee", Boolean.TRUE, null);
        // The prompt invites one or more answers; the values are the lowercase keys cash,
        // easypaisa, jazzcash and bank.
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
     * Three variants, matching UNDONE_UR in count and in order of meaning.
     */
    static final String[] UNDONE_EN = {
        "Undone — the last entry was reversed.",
        "Done, the last entry was taken back.",
        "OK, the last entry has been undone.",
    };
    static final String[] NOUNDO_UR = {
        "اس وقت واپس کرنے کے لیے کوئی اندراج نہیں ہے۔",
        "واپس کرنے کو کچھ نہیں ملا — پہلے کوئی اندراج کر لیں۔",
        "آخری اندراج پہلے ہی واپس ہو چکا ہے یا موجود نہیں۔",
    };
    /**
     * Same count and order as NOUNDO_UR.
     */
    static final String[] NOUNDO_EN = {
        "There is nothing to undo right now.",
        "Nothing to undo — record an entry first.",
        "The last entry is already undone or does not exist.",
    };
    static final String[] CANCEL_UR = {
        "رہنے دیا گیا — کچھ محفوظ نہیں ہوا۔",
        "ٹھیک ہے، یہ اندراج چھوڑ دیا۔",
        "اچھا، منسوخ کر دیا — کچھ درج نہیں ہوا۔",
    };
    /**
     * Same count and order as CANCEL_UR.
     */
    static final String[] CANCEL_EN = {
        "Skipped — nothing was saved.",
        "OK, that entry was dropped.",
        "Alright, cancelled — nothing was recorded.",
    };
    /**
     * Every entry holds one %s for a name. Formatting one through String.format with no argument
     * throws MissingFormatArgumentException.
     */
    static final String[] REPAY_NONE_UR = {
        "%s کے نام کوئی کھلا ادھار نہیں ملا — نیا ادھار درج کروں یا رہنے دوں؟ نیچے چن لیں۔",
        "%s کا کوئی بقایا ادھار موجود نہیں۔ نیچے سے نیا ادھار چن لیں یا رہنے دیں۔",
        "%s کے نام کھلا ادھار نہیں ہے — واپسی کے بجائے نیا اندراج بنا دوں؟ نیچے ٹیپ کریں۔",
    };
    /**
     * Same %s rule, count and order as REPAY_NONE_UR.
     */
    static final String[] REPAY_NONE_EN = {
        "No open debt found for %s — record a new debt or skip? Choose below.",
        "There is no outstanding debt for %s. Pick a new debt below or skip.",
        "No open debt under %s — shall I make a new entry instead? Tap below.",
    };

    static final long LARGE_P = 10_000_000L;
}
