/*
 * Turns free-text bookkeeping messages in Urdu, Roman Urdu or English into draft income and
 * expense items, and answers a fixed set of questions from MmCore data. parseLocal normalizes the
 * text, splits it into utterances, then for each one calls extractAmount, parseDate, detectEntity,
 * detectSource and detectExpenseCategory before choosing direction and confidence. The number-word
 * and marker tables are filled once in the static initializer and afterwards only read.
 * answerQuestion matches keywords in a fixed order and reads balances and totals through the
 * MmCore passed in. There is no instance state; every member is static.
 */
package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * MmParser — local Urdu/Roman-Urdu/English parser. Two modes:
 *   • parseLocal — amounts (digits, Arabic/Urdu digits, number words, ساڑھے and
 *     fractions), dates (DD/MM, "<N> کو", today/kal/parson), entity + category
 *     detection, utterance splitting, question-back rules, confidence scoring
 *     and draft-item assembly.
 *   • answerQuestion — local answers to common questions, in Urdu.
 */
public final class MmParser {
    /**
     * The private constructor means the class is used only through its static members.
     */
    private MmParser() {}

    // ===== Urdu digits =====
    static final String ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩";
    /**
     * In both digit strings a digit's position equals its value, and normalizeText depends on this
     * because it appends '0' plus the index returned by indexOf.
     */
    static final String URDU_DIGITS = "۰۱۲۳۴۵۶۷۸۹";

    /**
     * Null becomes empty, and each Urdu or Arabic-Indic digit becomes its ASCII digit. Whitespace
     * runs then collapse to one space and the ends are trimmed, so "۱۲  روپے " becomes "12 روپے".
     * The later regexes use \d, which by default matches only ASCII digits, so this conversion
     * must happen first.
     */
    public static String normalizeText(String s) {
        if (s == null) s = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int u = URDU_DIGITS.indexOf(c);
            int a = ARABIC_DIGITS.indexOf(c);
            if (u >= 0) sb.append((char) ('0' + u));
            else if (a >= 0) sb.append((char) ('0' + a));
            else sb.append(c);
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Lowercasing with Locale.US makes English and Roman-Urdu keywords match whatever their case,
     * and avoids locale-specific case rules such as the Turkish dotless i. Urdu script has no case
     * and passes through unchanged.
     */
    public static String normKey(String s) {
        return normalizeText(s).toLowerCase(Locale.US);
    }

    /** stripTok: removes a trailing '۔', '.' or ',' before dictionary lookups. */
    static String stripTok(String t) { return t.replaceAll("[۔.,]$", ""); }

    // ===== Number words =====
    static final Map<String, Double> NUM_WORDS = new HashMap<>();
    /**
     * A scale of 1000 or more closes the running group in extractAmount and moves it into the
     * completed total. A scale of 100 only multiplies the running group.
     */
    static final Map<String, Double> SCALE_WORDS = new HashMap<>();
    /**
     * These values are fractional multipliers. Followed by a scale word they multiply it; standing
     * alone they become the running value.
     */
    static final Map<String, Double> FRACTION_WORDS = new HashMap<>();
    /**
     * A word in this set adds one half to the number that follows it. extractAmount checks a token
     * both lowercased and stripped, and raw.
     */
    static final Set<String> SARHAY_WORDS = new HashSet<>();
    static {
        // The pairs are Object arrays, so integer literals here are boxed as Integer.
        Object[][] base = {
                {"ایک", 1}, {"دو", 2}, {"تین", 3}, {"چار", 4}, {"پانچ", 5}, {"چھ", 6}, {"سات", 7},
                {"آٹھ", 8}, {"نو", 9}, {"دس", 10}, {"گیارہ", 11}, {"بارہ", 12}, {"تیرہ", 13},
                {"چودہ", 14}, {"پندرہ", 15}, {"سولہ", 16}, {"سترہ", 17}, {"اٹھارہ", 18}, {"انیس", 19},
                {"بیس", 20}, {"تیس", 30}, {"چالیس", 40}, {"پچاس", 50}, {"ساٹھ", 60}, {"ستر", 70},
                {"اسی", 80}, {"نوے", 90},
                {"ek", 1}, {"do", 2}, {"teen", 3}, {"char", 4}, {"panch", 5}, {"paanch", 5}, {"chay", 6},
                {"che", 6}, {"saat", 7}, {"aath", 8}, {"ath", 8}, {"nau", 9}, {"das", 10}, {"gyarah", 11},
                {"barah", 12}, {"pandrah", 15}, {"bees", 20}, {"tees", 30}, {"chalis", 40},
                {"pachas", 50}, {"pachaas", 50}, {"sath", 60}, {"sattar", 70}, {"assi", 80},
                {"naway", 90}, {"nabbay", 90},
                {"one", 1}, {"two", 2}, {"three", 3}, {"four", 4}, {"five", 5}, {"six", 6}, {"seven", 7},
                {"eight", 8}, {"nine", 9}, {"ten", 10}, {"eleven", 11}, {"twelve", 12}, {"fifteen", 15},
                {"twenty", 20}, {"thirty", 30}, {"forty", 40}, {"fifty", 50}, {"sixty", 60},
                {"seventy", 70}, {"eighty", 80}, {"ninety", 90},
        };
        // The cast goes through Number because the entries are Integer, not Double.
        for (Object[] p : base) NUM_WORDS.put((String) p[0], ((Number) p[1]).doubleValue());
        Object[][] scales = {
                {"سو", 100}, {"ہزار", 1000}, {"لاکھ", 100000}, {"کروڑ", 10000000},
                {"sau", 100}, {"so", 100}, {"hundred", 100}, {"hazar", 1000}, {"thousand", 1000},
                {"lakh", 100000}, {"lac", 100000},
        };
        for (Object[] p : scales) SCALE_WORDS.put((String) p[0], ((Number) p[1]).doubleValue());
        Object[][] fractions = {
                {"ڈیڑھ", 1.5}, {"اڑھائی", 2.5}, {"ڈھائی", 2.5},
                {"dedh", 1.5}, {"arhai", 2.5}, {"dhai", 2.5},
                {"آدھا", 0.5}, {"آدھے", 0.5}, {"aadha", 0.5},
        };
        // The cast is to Double because every fraction literal is written as a double. An integer
        // entry here would throw ClassCastException during class initialization.
        for (Object[] p : fractions) FRACTION_WORDS.put((String) p[0], (Double) p[1]);
        for (String w : new String[]{"ساڑھے", "sarhay", "sarhe", "saarhay", "sadhe"}) SARHAY_WORDS.add(w);
    }

    /** Parsed amount: rupees + the matched substring. */
    public static class Amt {
        /**
         * The value is in rupees and can be fractional, for example 1.5 from a fraction word.
         * parseLocal turns it into paisa.
         */
        public double rupees;
        /**
         * For a digit amount this is the whole regex match, including any rupee word. For a word
         * amount it is the consumed tokens joined by spaces.
         */
        public String matched;
    }

    /**
     * Runs two passes. The first takes the first digit run that is not part of a date and returns
     * it if it parses to a positive value. Otherwise the second pass scans tokens: `words` holds
     * the group below a thousand and `rupees` holds completed thousand, lakh and crore groups.
     * Unrecognised tokens are skipped without resetting either value. For "دو ہزار پانچ سو":
     * words=2, then ہزار gives rupees=2000 and words=0, پانچ gives words=5, سو gives words=500,
     * for a total of 2500. The method returns null when nothing numeric is found or the total is
     * 0.
     */
    public static Amt extractAmount(String t) {
        // completed parts of a thousand and above
        double rupees = 0;
        // 1) explicit form "<digits> <rupee word?>" — a number followed by
        //    "کو"/"تاریخ" is a day ("12 کو"), one followed by "/" is a slash-date.
        Matcher adj = Pattern.compile("(\\d[\\d,]*\\.?\\d*)\\s*(روپے|روپیہ|روپیا|rs\\.?|rupees?|pkr)?", Pattern.CASE_INSENSITIVE).matcher(t);
        String adjMatched = null;
        String amtStr = null;
        // The first match that survives both date checks wins. For "12/3 کو 500", 12 is followed
        // by "/" and 3 is preceded by "/", so 500 is taken.
        while (adj.find()) {
            // A number followed by تاریخ or کو is a day of the month that parseDate will read, and
            // one followed by "/" opens a slash date.
            String tail = t.substring(adj.end()).trim();
            if (tail.startsWith("تاریخ") || tail.startsWith("کو") || tail.startsWith("/")) continue;
            // A number right after "/" is the month or year of a slash-date.
            if (t.substring(0, adj.start()).trim().endsWith("/")) continue;
            amtStr = adj.group(1);
            adjMatched = adj.group();
            break;
        }
        if (amtStr != null) {
            try {
                // Commas are removed before parsing, so "18,500" becomes 18500. A zero value or a
                // parse failure falls through to the word pass.
                double n = Double.parseDouble(amtStr.replace(",", ""));
                if (!Double.isNaN(n) && n > 0) { rupees = n; return mk(rupees, adjMatched); }
            } catch (Exception ignored) { }
        }
        // 2) word-number amount (incl. ساڑھے and fractions)
        String[] tokens = t.split("\\s+");
        // running value below a thousand
        double words = 0;
        // This list collects the original tokens, not the lowercased ones, so the matched text
        // keeps the user's spelling.
        List<String> matchedWords = new ArrayList<>();
        boolean foundNum = false;
        int i = 0;
        while (i < tokens.length) {
            String tok = tokens[i];
            // The trailing ۔ . or , is stripped so a number word that ends a clause still matches
            // the tables. The raw token is tried as a second lookup.
            String lw = stripTok(tok.toLowerCase(Locale.US));
            // There are three cases. With a scale, "ساڑھے تین ہزار" gives (3+0.5)*1000 = 3500 in
            // rupees. With a number only, "sarhay teen" adds 3.5 to the running group. Standing
            // alone, the word adds 0.5.
            if (SARHAY_WORDS.contains(lw) || SARHAY_WORDS.contains(tok)) {
                Double nxt = wordOf(tokens, i + 1, NUM_WORDS);
                double nn = nxt != null ? nxt : 0;
                int si = i + 1 + (nxt != null ? 1 : 0);
                Double scale = wordOf(tokens, si, SCALE_WORDS);
                if (scale != null) {
                    // This assignment replaces the running group. A scale below 1000 leaves the
                    // result in `words`, so "ساڑھے تین سو" gives 350 and a later thousand word can
                    // still multiply it.
                    words = (nn + 0.5) * scale;
                    if (scale >= 1000) { rupees += words; words = 0; }
                    // Every consumed token from the half word up to the scale word is recorded,
                    // including the number when there is one.
                    for (int k = i; k <= si; k++) matchedWords.add(tokens[k]);
                    i = si + 1; foundNum = true;
                } else if (nxt != null) {
                    words += nn + 0.5;
                    for (int k = i; k < si; k++) matchedWords.add(tokens[k]);
                    i = si; foundNum = true;
                } else {
                    words += 0.5;
                    matchedWords.add(tok);
                    i = i + 1; foundNum = true;
                }
                continue;
            }
            Double fr = FRACTION_WORDS.get(lw);
            if (fr == null) fr = FRACTION_WORDS.get(tok);
            if (fr != null) {
                Double nxt = null;
                // This scale lookup lowercases the next token but does not strip its punctuation.
                if (i + 1 < tokens.length) nxt = SCALE_WORDS.get(tokens[i + 1].toLowerCase(Locale.US));
                if (nxt != null) {
                    // "dedh lakh" adds 1.5*100000 = 150000 to the completed total and clears the
                    // running group.
                    rupees += fr * nxt;
                    matchedWords.add(tok);
                    matchedWords.add(tokens[i + 1]);
                    words = 0;
                    i = i + 2; foundNum = true; continue;
                }
                // a bare fraction becomes the running value
                words = fr;
                matchedWords.add(tok);
                i = i + 1; foundNum = true; continue;
            }
            Double nv = NUM_WORDS.get(lw);
            if (nv == null) nv = NUM_WORDS.get(tok);
            // Number words add, so "twenty five" gives 20+5 = 25.
            if (nv != null) { words += nv; matchedWords.add(tok); i += 1; foundNum = true; continue; }
            Double sv = SCALE_WORDS.get(lw);
            if (sv == null) sv = SCALE_WORDS.get(tok);
            if (sv != null) {
                // A bare scale counts as one, so "hazar" alone gives 1000. A large scale moves the
                // group into `rupees`; 100 multiplies it in place, so "teen sau" gives 300 in
                // `words`.
                if (sv >= 1000) { if (words == 0) words = 1; rupees += words * sv; words = 0; }
                else { if (words == 0) words = 1; words = words * sv; }
                matchedWords.add(tok);
                i += 1; foundNum = true; continue;
            }
            i += 1;
        }
        // The result is the completed large groups plus whatever group is still open at the end.
        double w = words + rupees;
        if (foundNum && w > 0) {
            Amt a = new Amt();
            a.rupees = w;
            a.matched = join(matchedWords, " ");
            return a;
        }
        return null;
    }

    private static Amt mk(double r, String m) { Amt a = new Amt(); a.rupees = r; a.matched = m; return a; }

    /**
     * This returns null past the end of the array, which lets the half-word branch probe i+1 and
     * the scale position without a bounds check. The lowercased and stripped form is tried first,
     * then the raw token.
     */
    private static Double wordOf(String[] tokens, int idx, Map<String, Double> map) {
        if (idx >= tokens.length) return null;
        String low = stripTok(tokens[idx].toLowerCase(Locale.US));
        Double v = map.get(low);
        if (v == null) v = map.get(tokens[idx]);
        return v;
    }

    /**
     * Items are joined with the separator between them, and an empty list gives "".
     */
    static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) { if (i > 0) sb.append(sep); sb.append(parts.get(i)); }
        return sb.toString();
    }

    /**
     * The input must be yyyy-MM-dd with fields at fixed positions, otherwise parseInt or substring
     * throws. The month is reduced by one because Calendar months are zero-based. The time is
     * zeroed so that after() in parseDate compares whole days.
     */
    static Calendar calOfIso(String iso) {
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
                Integer.parseInt(iso.substring(8, 10)), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * This reverses calOfIso, adding one to the zero-based month and zero-padding each field.
     */
    static String isoOf(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Future markers: with one of these, کل/پرسوں point forward instead of back. */
    static final String[] FUTURE_MARKERS = {"آئے گا", "آئے گی", "آئےگا", "ملے گا", "ملے گی",
            "دینا ہے", "دینے ہیں", "دینا ہوگا", "ہوگا", "ہو گا", "tomorrow", "will pay", "will give", "will come"};

    /**
     * `explicit` is false only on the fallback path where no date marker matched and today is
     * used. parseLocal gives explicit dates a small confidence bonus.
     */
    public static class DateOut {
        public String dateISO;
        public boolean explicit;
    }

    /**
     * The rules are tried in a fixed order and the first match returns: slash date, then day with
     * marker, today, پرسوں, کل, yesterday, tomorrow, and finally today as a non-explicit default.
     */
    public static DateOut parseDate(String text, String todayISO) {
        String t = normKey(text);
        boolean futureCtx = false;
        // Markers are matched as substrings of the whole text. One hit makes کل and پرسوں count
        // forward.
        for (String m : FUTURE_MARKERS) if (t.contains(m)) { futureCtx = true; break; }
        Calendar today = calOfIso(todayISO);
        DateOut o = new DateOut();
        // explicit DD/MM(/YYYY)
        Matcher dm = Pattern.compile("(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?").matcher(t);
        if (dm.find()) {
            int y;
            // A two-digit year is read as 2000 plus its value, and a year-less date takes the
            // current year.
            if (dm.group(3) != null) { int yy = dm.group(3).length(); y = Integer.parseInt(dm.group(3)); if (yy == 2) y += 2000; }
            else y = today.get(Calendar.YEAR); // year-less = current year
            Calendar d = Calendar.getInstance();
            // Calendar is lenient by default, so an out-of-range day or month rolls over instead
            // of failing; day 31 of month 2 lands in the following month.
            d.set(y, Integer.parseInt(dm.group(2)) - 1, Integer.parseInt(dm.group(1)), 0, 0, 0);
            d.set(Calendar.MILLISECOND, 0);
            o.dateISO = isoOf(d); o.explicit = true; return o;
        }
        // "<N> کو"/"<N> تاریخ": day-of-month → current month; if that lands in the
        // future → previous month.
        Matcher dayMm = Pattern.compile("(\\d{1,2})\\s*(تاریخ|کو)").matcher(t);
        if (dayMm.find()) {
            int day = Integer.parseInt(dayMm.group(1));
            if (day >= 1 && day <= 31) {
                Calendar d = Calendar.getInstance();
                d.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), day, 0, 0, 0);
                d.set(Calendar.MILLISECOND, 0);
                // A day later than today in the current month is taken as last month; with today
                // the 5th, "20 کو" means the 20th of the previous month. Month minus one in
                // January rolls back into December of the previous year through Calendar's
                // leniency.
                if (d.after(today)) {
                    d = Calendar.getInstance();
                    d.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH) - 1, day, 0, 0, 0);
                    d.set(Calendar.MILLISECOND, 0);
                }
                o.dateISO = isoOf(d); o.explicit = true; return o;
            }
        }
        // today markers: آج anywhere, English today/aaj only as whole words.
        if (t.contains("آج") || Pattern.compile("(^|\\s)(today|aaj)(\\s|$)").matcher(t).find()) {
            o.dateISO = isoOf(today); o.explicit = true; return o;
        }
        // This is checked before کل so its two-day offset is applied. The sign follows the future
        // markers: minus two by default, plus two when one is present.
        if (t.contains("پرسوں") || t.contains("parson")) {
            Calendar d = (Calendar) today.clone();
            d.add(Calendar.DAY_OF_MONTH, futureCtx ? 2 : -2);
            o.dateISO = isoOf(d); o.explicit = true; return o;
        }
        // کل must stand as its own word. It means one day back unless a future marker was found.
        if (Pattern.compile("(^|\\s)(کل|kal)(\\s|$)").matcher(t).find() || t.contains(" کل ")) {
            Calendar d = (Calendar) today.clone();
            d.add(Calendar.DAY_OF_MONTH, futureCtx ? 1 : -1);
            o.dateISO = isoOf(d); o.explicit = true; return o;
        }
        if (t.contains("yesterday")) {
            Calendar d = (Calendar) today.clone(); d.add(Calendar.DAY_OF_MONTH, -1);
            o.dateISO = isoOf(d); o.explicit = true; return o;
        }
        if (t.contains("tomorrow")) {
            Calendar d = (Calendar) today.clone(); d.add(Calendar.DAY_OF_MONTH, +1);
            o.dateISO = isoOf(d); o.explicit = true; return o;
        }
        // No marker was found, so today is returned with explicit false.
        o.dateISO = isoOf(today); o.explicit = false; return o;
    }

    // ===== Entity / category detection =====
    private static boolean rx(String t, String pattern) { return Pattern.compile(pattern).matcher(t).find(); }

    /**
     * The first matching rule wins. Direct names are checked before indirect hints, so students or
     * teachers imply MADRASA and Friday implies MOSQUE. Null means no entity was recognised.
     */
    public static String detectEntity(String text) {
        String t = normKey(text);
        if (rx(t, "مدرس|madrasa|madrassa|madarsa")) return "MADRASA";
        if (rx(t, "مسجد|masjid|mosque")) return "MOSQUE";
        if (rx(t, "طلبہ|طالب علم|طالبعلم|استاد|اساتذہ")) return "MADRASA";
        if (rx(t, "جمعہ|juma|jumma|friday")) return "MOSQUE";
        return null;
    }

    public static String detectSource(String text) {
        String t = normKey(text);
        // The Friday-box phrase is checked first and returns at once, so such text is never
        // classed by a later rule.
        if (t.contains("جمعہ بکس") || rx(t, "juma box|jumma box|friday box")) return "juma_box";
        if (rx(t, "زکوٰۃ|زکوة|زکاۃ|zakat")) return "zakat";
        if (rx(t, "فطرانہ|فطرہ|fitrana|fitrah")) return "fitrana";
        if (rx(t, "کھال|hide")) return "qurbani_hide";
        if (rx(t, "صدقہ|sadaqah|sadqa|sadaqa")) return "sadaqah";
        if (rx(t, "فیس|\\bfee\\b|fees")) return "fee";
        if (rx(t, "کرایہ|kiraya|\\brent\\b")) return "rent";
        if (rx(t, "آن لائن|online")) return "online";
        if (rx(t, "چندہ|chanda")) return "chanda";
        return null;
    }

    public static class CatOut {
        public String categoryId;
        public String impliedEntity;
    }

    /**
     * Categories tied to one entity set impliedEntity. Shared categories (utilities, salary,
     * repair, construction) pick a leaf by the given entity and return a null categoryId when the
     * entity is unknown. parseLocal calls this a second time once it has resolved the entity.
     */
    public static CatOut detectExpenseCategory(String text, String entity) {
        String t = normKey(text);
        CatOut o = new CatOut();
        // categories that belong to one entity imply it; shared ones depend on the entity
        if (rx(t, "کھانا|خوراک|راشن|khana|rashan")) { o.categoryId = "mx_d_food"; o.impliedEntity = "MADRASA"; return o; }
        if (rx(t, "کتب|کتابیں|کتاب|books?")) { o.categoryId = "mx_d_books"; o.impliedEntity = "MADRASA"; return o; }
        if (rx(t, "یونیفارم|uniform")) { o.categoryId = "mx_d_uniform"; o.impliedEntity = "MADRASA"; return o; }
        if (rx(t, "علاج|دوا|medical|medicine")) { o.categoryId = "mx_d_medical"; o.impliedEntity = "MADRASA"; return o; }
        if (rx(t, "قالین|carpet")) { o.categoryId = "mx_m_carpet"; o.impliedEntity = "MOSQUE"; return o; }
        if (rx(t, "افطار|iftar")) { o.categoryId = "mx_m_iftar"; o.impliedEntity = "MOSQUE"; return o; }
        if (rx(t, "صفائی|cleaning")) { o.categoryId = "mx_m_cleaning"; o.impliedEntity = "MOSQUE"; return o; }
        // A madrasa files electricity, gas and water under one bills leaf, while a mosque has a
        // separate leaf for each.
        if (rx(t, "بجلی|bijli|electric")) { o.categoryId = "MADRASA".equals(entity) ? "mx_d_bills" : "MOSQUE".equals(entity) ? "mx_m_electricity" : null; return o; }
        if (rx(t, "گیس|\\bgas\\b")) { o.categoryId = "MADRASA".equals(entity) ? "mx_d_bills" : "MOSQUE".equals(entity) ? "mx_m_gas" : null; return o; }
        if (rx(t, "پانی|water")) { o.categoryId = "MADRASA".equals(entity) ? "mx_d_bills" : "MOSQUE".equals(entity) ? "mx_m_water" : null; return o; }
        if (rx(t, "تنخواہ|tankhwah|salary")) {
            o.categoryId = "MADRASA".equals(entity) ? "mx_d_salary" : "MOSQUE".equals(entity) ? "mx_m_salary" : null; return o;
        }
        if (rx(t, "مرمت|repair")) {
            o.categoryId = "MADRASA".equals(entity) ? "mx_d_repair" : "MOSQUE".equals(entity) ? "mx_m_repair" : null; return o;
        }
        if (rx(t, "تعمیر|construction")) {
            o.categoryId = "MADRASA".equals(entity) ? "mx_d_construction" : "MOSQUE".equals(entity) ? "mx_m_construction" : null; return o;
        }
        return o;
    }

    /**
     * Markers are matched as substrings of the normKey form, so the English entries must stay
     * lowercase.
     */
    static final String[] EXPENSE_MARKERS = {"خرچ", "ادا کیے", "ادا کیا", "ادا کی", "دیے", "دیا",
            "خریدا", "خریدی", "لگے", "لگا", "لگی", "paid", "spent", "bought", "bill"};
    static final String[] INCOME_MARKERS = {"آئے", "آیا", "موصول", "ملا", "ملے", "ملی",
            "جمع ہوا", "جمع ہوئے", "جمع ہوئی", "received", "receive", "آمدنی", "income"};

    public static class Item {
        // kind="expense": categoryId (source=null). kind="income": source + fundTypeHint.
        public String kind;            // income | expense
        public String entity;          // MOSQUE | MADRASA | null
        public String mode = "cash";   // always cash here
        /**
         * parseLocal fills this as Math.round(rupees * 100), so 3.5 rupees becomes 350.
         */
        public long amountPaisa;
        public String source;          // juma_box | zakat | ... (income)
        public String categoryId;      // expense leaf
        public String fundTypeHint;    // income: "zakat" for zakat income, else null
        public String donorName;
        public String payee;
        public String dateISO;
        public String note = "";
        /**
         * Set by parseLocal in the range 0 to 0.98, rounded to two decimals.
         */
        public double confidence;
    }

    public static class Result {
        public List<Item> items = new ArrayList<>();
        /**
         * parseLocal keeps only the first question raised while parsing.
         */
        public String question; // null = no question
    }

    /** Local fallback parser. @param isoDate current date (default today). */
    public static Result parseLocal(String text, String isoDate) {
        // Commas between digits are removed before splitting so "18,500" is not cut in two at the
        // comma. The lookahead leaves the second digit in place, so "1,50,000" becomes "150000".
        String t = normalizeText(text).replaceAll("(\\d),(?=\\d)", "$1");
        Result res = new Result();
        if (t.isEmpty()) {
            res.question = "براہ کرم آمدنی یا خرچ لکھیں، مثلاً «جمعہ بکس سے 18,500 روپے مسجد کے آئے»۔";
            return res;
        }
        // Dates are resolved against isoDate when given, otherwise against MmCore.todayISO().
        String today = isoDate != null ? isoDate : MmCore.todayISO();
        // Entity and source from the whole text are fallbacks for utterances that name neither.
        String entity = detectEntity(t);
        String source = detectSource(t);

        // --- split into utterances at conjunctions and commas, then glue
        //     amountless pieces onto the previous utterance (or the next one
        //     when none came before).
        String[] pieces = t.split("\\s+اور\\s+|،|,|\\s+and\\s+|\\s+aur\\s+");
        List<String> raw = new ArrayList<>();
        for (String p : pieces) { p = p.trim(); if (!p.isEmpty()) raw.add(p); }
        List<String> utts = new ArrayList<>();
        String pend = "";
        // A piece with no amount is added to the previous utterance, or held and prefixed to the
        // next one when nothing came before. So "جمعہ بکس سے, 500 آئے" stays one utterance.
        for (String seg : raw) {
            if (extractAmount(seg) == null) {
                if (!utts.isEmpty()) {
                    utts.set(utts.size() - 1, utts.get(utts.size() - 1) + " " + seg);
                } else if (pend.isEmpty()) {
                    pend = seg;
                } else {
                    pend = pend + " " + seg;
                }
            } else {
                if (!pend.isEmpty()) { seg = pend + " " + seg; }
                utts.add(seg);
                pend = "";
            }
        }
        // Leftover pieces with no amount at all become an utterance of their own, which triggers
        // the missing-amount question below.
        if (!pend.isEmpty()) utts.add(pend);

        for (String uText : utts) {
            Amt amt = extractAmount(uText);
            if (amt == null) {
                if (res.question == null) res.question = "«" + uText + "» — اس میں رقم نہیں ملی؛ رقم بھی لکھ دیں۔";
                continue;
            }
            long paisa = Math.round(amt.rupees * 100);
            DateOut d = parseDate(uText, today);
            // Names found in the utterance override those found in the whole text.
            String uEnt = detectEntity(uText) != null ? detectEntity(uText) : entity;
            String uSrc = detectSource(uText) != null ? detectSource(uText) : source;
            CatOut cat = detectExpenseCategory(uText, uEnt);
            // Entity resolution falls through utterance, whole text, the category's implied
            // entity, then the Friday box (MOSQUE) and fee (MADRASA) sources.
            if (uEnt == null && cat.impliedEntity != null) uEnt = cat.impliedEntity;
            if (uEnt == null && "juma_box".equals(uSrc)) uEnt = "MOSQUE";
            if (uEnt == null && "fee".equals(uSrc)) uEnt = "MADRASA";
            // The category is retried with the resolved entity. Text with the Friday box and بجلی
            // first gets no category, because the entity was null at that point. After MOSQUE is
            // resolved it gets mx_m_electricity.
            String catId = cat.categoryId != null ? cat.categoryId : detectExpenseCategory(uText, uEnt).categoryId;

            // Direction: a bill is always an expense; otherwise source and markers decide.
            String lw = normKey(uText);
            // بل must be a whole token, since as a substring it would match inside other words.
            boolean hasBill = rx(lw, "(^|\\s)بل(?=[\\s۔.,]|$)|\\bbill\\b");
            boolean hasExpense = false; for (String x : EXPENSE_MARKERS) if (lw.contains(x)) { hasExpense = true; break; }
            boolean hasIncome = false; for (String x : INCOME_MARKERS) if (lw.contains(x)) { hasIncome = true; break; }
            // The default is expense, and a bill always stays expense. Otherwise the first rule
            // that matches decides: source with income markers and no expense markers, expense
            // markers with a category, any source, or income markers alone. "زکوٰۃ 5000 ملی" has
            // the zakat source and an income marker, so it becomes income.
            String kind = "expense";
            if (!hasBill) {
                if (uSrc != null && hasIncome && !hasExpense) kind = "income";
                else if (hasExpense && catId != null) kind = "expense";
                else if (uSrc != null) kind = "income";
                else if (!hasExpense && catId == null && hasIncome) kind = "income";
            }

            double conf;
            // The base is 0.80 when the field that matters for the kind (source for income,
            // category for expense) was found, 0.55 when neither was found, and 0.65 otherwise. An
            // entity adds 0.15 and an explicit date adds 0.05. The top case, 0.80+0.15+0.05 =
            // 1.00, is capped at 0.98.
            if ("income".equals(kind) ? uSrc != null : catId != null) conf = 0.80;
            else if (uSrc == null && catId == null) conf = 0.55;
            else conf = 0.65;
            if (uEnt != null) conf += 0.15;
            if (d.explicit) conf += 0.05;
            conf = Math.max(0.0, Math.min(0.98, Math.round(conf * 100) / 100.0));

            Item item = new Item();
            item.kind = kind;
            item.entity = uEnt;
            item.amountPaisa = paisa;
            item.dateISO = d.dateISO;
            item.confidence = conf;
            if ("income".equals(kind)) {
                // Income with no detected source is filed under "other".
                item.source = uSrc != null ? uSrc : "other";
                item.fundTypeHint = "zakat".equals(uSrc) ? "zakat" : null;
            } else {
                item.categoryId = catId;
            }
            res.items.add(item);
            // The question about which entity the item belongs to is only set when no earlier
            // question exists, but the item is still added.
            if (uEnt == null && res.question == null) res.question = "یہ کس کا ہے — مسجد کا یا مدرسے کا؟";
        }
        // This is reached when splitting leaves no pieces, for example text made only of commas.
        if (res.items.isEmpty() && res.question == null) res.question = "اس میں رقم نہیں ملی — رقم لکھ کر بھیجیں۔";
        return res;
    }

    // ===== answerQuestion (local mode) =====
    /** Returns an Urdu answer string, or null when the question isn't matched. */
    public static String answerQuestion(MmCore core, String text) {
        // Keyword rules are tried in a fixed order and the first match builds an Urdu reply. mkey
        // is the yyyy-MM prefix of today, and r gives the month's from and to bounds for
        // entityTotals.
        String t = normKey(text);
        String today = MmCore.todayISO();
        String mkey = today.substring(0, 7);
        String[] r = MmCore.monthRange(mkey);

        if (rx(t, "بقایا") && rx(t, "فیس|طلبہ|طالب")) {
            long arrNum = 0;
            for (Map<String, Object> s : core.live("students")) {
                // Arrears are summed over active students only, for the current month key.
                if (MmCore.truthy(s.get("active"))) arrNum += core.studentArrears(MmCore.str(s.get("id")), mkey).arrearsPaisa;
            }
            return "طلبہ کی فیس کا کل بقایا " + MmCore.fmtFull(arrNum) + " ہے۔";
        }
        if (rx(t, "زکوٰۃ|زکوة|زکاۃ") && rx(t, "بچا|بیلنس|کتنا|کتنی")) {
            Map<String, Object> mf = core.fundByType("MOSQUE", "zakat");
            Map<String, Object> df = core.fundByType("MADRASA", "zakat");
            // A missing zakat fund counts as a zero balance instead of failing.
            long mb = mf != null ? core.fundBalance(MmCore.str(mf.get("id"))) : 0;
            long db = df != null ? core.fundBalance(MmCore.str(df.get("id"))) : 0;
            return "زکوٰۃ بیلنس — مسجد: " + MmCore.fmtFull(mb) + "، مدرسہ: " + MmCore.fmtFull(db) + "۔";
        }
        if (rx(t, "ذخیر|اسٹاک|stock")) {
            List<String> low = new ArrayList<>();
            // Only items with the low flag are listed, each with its remaining balance and unit.
            for (Map<String, Object> v : core.inventoryReport()) if (MmCore.truthy(v.get("low")))
                low.add(MmCore.str(v.get("name")) + " (باقی " + MmCore.numStr(v.get("balance")) + " " + MmCore.str(v.get("unit")) + ")");
            if (low.isEmpty()) return "اس وقت کوئی سامان کم نہیں ہے۔";
            return "کم ذخیرہ: " + join(low, "، ") + "۔";
        }
        if (t.contains("آج") && rx(t, "حساب|آمدن|خرچ")) {
            // The totals map is expected to hold MOSQUE and MADRASA entries whose amounts are Long
            // paisa, which the casts below rely on.
            Map todayT = core.entityTotals(today, today);
            Map mosque = (Map) todayT.get("MOSQUE");
            Map madrasa = (Map) todayT.get("MADRASA");
            long iTot = (Long) mosque.get("incomePaisa") + (Long) madrasa.get("incomePaisa");
            long eTot = (Long) mosque.get("expensePaisa") + (Long) madrasa.get("expensePaisa");
            return "آج کا حساب — کل آمدنی " + MmCore.fmtFull(iTot) + "، کل خرچ " + MmCore.fmtFull(eTot)
                    + " (مسجد آمدنی " + MmCore.fmtFull((Long) mosque.get("incomePaisa")) + " / خرچ " + MmCore.fmtFull((Long) mosque.get("expensePaisa"))
                    + "؛ مدرسہ آمدنی " + MmCore.fmtFull((Long) madrasa.get("incomePaisa")) + " / خرچ " + MmCore.fmtFull((Long) madrasa.get("expensePaisa")) + ")۔";
        }
        // Madrasa is checked before mosque and expense before income, so text naming both entities
        // gets the madrasa answer.
        boolean mentionsMadrasa = t.contains("مدرس"), mentionsMosque = t.contains("مسجد");
        if (mentionsMadrasa && t.contains("خرچ")) {
            Map tot = core.entityTotals(r[0], r[1]);
            return "اس مہینے مدرسے کا کل خرچ " + MmCore.fmtFull((Long) ((Map) tot.get("MADRASA")).get("expensePaisa")) + " ہے۔";
        }
        if (mentionsMosque && t.contains("خرچ")) {
            Map tot = core.entityTotals(r[0], r[1]);
            return "اس مہینے مسجد کا کل خرچ " + MmCore.fmtFull((Long) ((Map) tot.get("MOSQUE")).get("expensePaisa")) + " ہے۔";
        }
        if (mentionsMadrasa && t.contains("آمدن")) {
            Map tot = core.entityTotals(r[0], r[1]);
            return "اس مہینے مدرسے کی کل آمدنی " + MmCore.fmtFull((Long) ((Map) tot.get("MADRASA")).get("incomePaisa")) + " ہے۔";
        }
        if (mentionsMosque && t.contains("آمدن")) {
            Map tot = core.entityTotals(r[0], r[1]);
            return "اس مہینے مسجد کی کل آمدنی " + MmCore.fmtFull((Long) ((Map) tot.get("MOSQUE")).get("incomePaisa")) + " ہے۔";
        }
        if (t.contains("کیش بیلنس")) return "کیش بیلنس " + MmCore.fmtFull(core.cashBalance(null)) + " ہے۔";
        if (rx(t, "بینک بیلنس|بینک میں")) return "بینک بیلنس " + MmCore.fmtFull(core.bankBalance(null)) + " ہے۔";
        if (rx(t, "کتنے طلبہ|طلبہ کی تعداد")) {
            int n = 0; for (Map<String, Object> s : core.live("students")) if (MmCore.truthy(s.get("active"))) n++;
            return "فعال طلبہ کی تعداد " + n + " ہے۔";
        }
        if (rx(t, "زیرِ منظوری|منظوری کے منتظر")) {
            int n = 0; long sum = 0;
            // Pending expenses add amountPaisa, and pending payroll adds netPaisa to the same
            // count and sum.
            for (Map<String, Object> e : core.live("expenses")) if ("pending".equals(MmCore.str(e.get("status")))) { n++; sum += MmCore.lng(e.get("amountPaisa")); }
            for (Map<String, Object> py : core.live("payroll")) if ("pending".equals(MmCore.str(py.get("status")))) { n++; sum += MmCore.lng(py.get("netPaisa")); }
            return "منظوری کے منتظر کل " + n + " اندراج ہیں، مجموعی رقم " + MmCore.fmtFull(sum) + "۔";
        }
        // Null tells the caller that no local rule matched.
        return null;
    }
}
