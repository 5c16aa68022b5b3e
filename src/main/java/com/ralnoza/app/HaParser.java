/*
 * Turns a free-text ledger line into typed entries with an amount in paisa, a category id, an
 * account, a date, a merchant and a confidence. parseLocal normalizes the text, splits it on
 * conjunctions and commas, and regroups the pieces so each chunk carries one amount. Each chunk
 * then goes through extractAmount, memoryCategory or keywordCategory, detectAccount, parseDate and
 * guessMerchant, and their results are combined into an Item. topCategories and suggestCategory
 * reuse the same keyword table and memory lookup to offer category choices. The parser's state is
 * static tables built at class load; callers pass in memory, accounts and today's date.
 */
package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HaParser — deterministic Urdu/English ledger parser. Pure logic, zero dependencies:
 * amounts (digits and word numbers, including "ساڑھے" halves), category memory/keywords/income
 * markers, account detection, splitting multi-item input into one entry each, and dates.
 */
public final class HaParser {
    /**
     * The private constructor means no HaParser can be created outside the class, so its logic is
     * reached through static members.
     */
    private HaParser() {}

    /**
     * Each character's position in these strings equals its digit value, so normalizeText can turn
     * indexOf directly into an offset from '0'.
     */
    static final String ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩";
    static final String URDU_DIGITS = "۰۱۲۳۴۵۶۷۸۹";

    public Map<String, String> _unused;

    /**
     * Maps both Eastern digit sets to ASCII, collapses whitespace runs to one space and trims;
     * null becomes "". For example "۳۵۰۰   روپے " becomes "3500 روپے".
     */
    public static String normalizeText(String s) {
        if (s == null) s = "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int p = URDU_DIGITS.indexOf(ch);
            int a = ARABIC_DIGITS.indexOf(ch);
            if (p >= 0) ch = (char) ('0' + p);
            else if (a >= 0) ch = (char) ('0' + a);
            out.append(ch);
        }
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * This is the comparison form used for keywords, memory keys and account names. Locale.US
     * keeps lowercasing independent of the device locale; Urdu letters have no case, so only Latin
     * text changes.
     */
    public static String normKey(String s) {
        return normalizeText(s).toLowerCase(Locale.US);
    }

    /* ===== Tables ===== */
    private static final Set<String> SARHAY = new HashSet<>(Arrays.asList("ساڑھے", "sarhay", "sarhe", "saarhay", "sadhe"));

    /**
     * Column 0 of each row is a category id, which callers prefix with "hcat_". The rest are
     * keywords. Because keywordCategory keeps the longest hit, overlapping keywords resolve by
     * length: in "ڈاکٹر فیس 500", "ڈاکٹر فیس" (10 chars + 5 phrase bonus = 15) beats the bare
     * "فیس" (3), giving medicine rather than schoolfee. Row order decides only exact ties, and the
     * earlier row wins.
     */
    public static final String[][] CAT_KW = {
        {"schoolfee", "اسکول فیس", "سکول فیس", "فیس", "fees", "fee", "اسکول", "سکول", "school", "ٹیوشن", "tuition", "کالج", "college", "یونیورسٹی", "university"},
        {"electricity", "بجلی", "bijli", "electricity", "electric", "واپڈا", "wapda", "lesco", "fesco"},
        {"gas", "گیس بل", "گیس", "gas bill", "sui gas", "سوئی گیس", "gas"},
        {"water", "پانی کا بل", "پانی بل", "water bill", "paani ka bill", "pani ka bill", "paani", "pani"},
        {"internet", "انٹرنیٹ", "internet", "موبائل پیکج", "پیکج", "package", "لوڈ", "فون", "phone", "mobile", "سم", "sim"},
        {"rent", "کرایہ", "کرایے", "kiraya", "kiraye", "rent"},
        {"petrol", "پیٹرول", "petrol", "فیول", "fuel", "ڈیزل", "diesel"},
        {"vehiclerepair", "گاڑی مرمت", "مرمت", "repair", "مکینک", "mechanic", "گاڑی کا کام", "ٹائر", "tyre", "tire", "فلٹر", "filter", "oil filter", "oil change", "انجن آئل", "آئل"},
        {"medicine", "دوائی", "دوائیں", "دوا", "dawai", "dawaiyan", "dawaiyaan", "medicine", "medicines", "medical", "میڈیکل", "ڈاکٹر", "ڈاکٹر فیس", "ڈاکٹر کی فیس", "doctor fee", "doctor", "ہسپتال", "hospital", "کلینک", "clinic", "لیب ٹیسٹ", "lab test", "لیب"},
        {"installment", "قسط", "qist", "installment", "instalment"},
        {"charity", "صدقہ", "زکوٰۃ", "زکوة", "zakat", "sadaqah", "sadqa", "sadaqa", "صدقے", "خیرات", "چندہ", "charity", "donation", "عطیہ", "atiya", "یتیم خانہ", "یتیم خانے"},
        {"gifts", "تحفہ", "تحائف", "تحفے", "tohfa", "gift", "gifts"},
        {"hospitality", "مہمان نوازی", "مہمان", "mehman", "mehmaan", "mehman nawazi", "guest", "دعوت", "dawat"},
        {"clothes", "کپڑے", "کپڑوں", "kapre", "kapray", "clothes", "clothing", "شرٹ", "shirt", "پینٹ", "سوٹ", "suit", "شلوار قمیض", "شلوار", "قمیض", "shalwar", "kameez", "qameez"},
        {"shoes", "جوتے", "joote", "jootay", "shoes", "shoe", "چپل", "chapal", "sandal", "اسکول شوز", "سکول شوز", "school shoes", "شوز"},
        {"meatmilk", "گوشت", "gosht", "meat", "مرغی", "chicken", "دودھ", "doodh", "milk", "انڈے", "anday", "eggs", "egg", "دہی", "yogurt", "مچھلی", "fish"},
        {"vegfruit", "سبزی", "sabzi", "vegetable", "vegetables", "پھل", "phal", "fruit", "fruits", "آلو", "ٹماٹر", "پیاز"},
        {"grocery", "کریانہ", "کریانے", "kirana", "kiryana", "grocery", "groceries", "راشن", "rashan", "ration", "bread", "آٹا", "atta", "چینی", "cheeni", "sugar", "چاول", "chawal", "rice", "دال", "daal", "گھی", "ghee", "تیل", "oil"},
        {"householditems", "گھریلو سامان", "گھر کا سامان", "صابن", "soap", "برتن", "صفائی", "سرف", "detergent", "شیمپو", "shampoo"},
        {"salary", "تنخواہ", "tankhwah", "tankha", "salary"},
        {"businessincome", "کاروباری آمدنی", "کاروبار", "business income", "business", "منافع", "profit", "دکان کی آمدنی", "دکان سے آمدنی", "آمدنی", "amdani", "aamdani", "دکان", "dukan"}
    };

    /**
     * A substring hit here only makes a chunk an income candidate. parseLocal still requires a
     * salary or business category, or one of the hasStrongIncome markers, before typing it income.
     */
    public static final String[] INCOME_MARKERS = {"موصول", "ملے", "ملی", "ملیں", "received", "receive", "آئی", "آئے", "آمدنی", "income", "جمع ہوئے"};

    /**
     * These are checked against normKey text and decide only the direction of relative day words
     * in parseDate. With a marker, those words move forward instead of back.
     */
    public static final String[] FUTURE_MARKERS = {"آئے گا", "آئے گی", "آئےگا", "ملے گا", "ملے گی", "دینا ہے", "دینے ہیں", "دینا ہوگا", "ہوگا", "ہو گا", "tomorrow", "will pay", "will give", "will come"};

    /**
     * guessMerchant drops tokens in this list after lowercasing them, so the English entries match
     * in any case.
     */
    public static final String[] MERCHANT_STOP_ARR = {"پر", "کا", "کی", "کے", "دیے", "دیا", "دئیے", "خرچ", "لیا", "لیے", "خریدا", "خریدی", "آج", "کل", "پرسوں", "اور", "روپے", "روپیہ", "میں", "سے", "کو", "نے", "بھی", "آئی", "آئے", "موصول", "ملے", "ملی", "the", "a", "an", "on", "for", "paid", "spent", "bought", "rs", "pkr", "rupees"};

    // Urdu names are matched before English ones; day numbers follow Calendar.DAY_OF_WEEK - 1.
    public static final Object[][] WEEKDAYS = {
        {"پیر", 1}, {"منگل", 2}, {"بدھ", 3}, {"جمعرات", 4}, {"جمعہ", 5}, {"جمعے", 5},
        {"ہفتہ", 6}, {"اتوار", 0},
        {"monday", 1}, {"tuesday", 2}, {"wednesday", 3}, {"thursday", 4}, {"friday", 5},
        {"saturday", 6}, {"sunday", 0}
    };

    /* ===== Word-number values ===== */
    private static final Map<String, Double> NUM_WORDS = buildNumberWords();
    private static final Map<String, Double> SCALE_WORDS = buildScaleWords();
    private static final Map<String, Double> FRACTION_WORDS = buildFractionWords();

    /**
     * Values are doubles so that halves from the fraction and "ساڑھے" handling can be added
     * directly. Any word not in this map contributes nothing in the extractAmount scan.
     */
    private static Map<String, Double> buildNumberWords() {
        Map<String, Double> m = new HashMap<>();
        m.put("ایک", 1.0); m.put("دو", 2.0); m.put("تین", 3.0); m.put("چار", 4.0); m.put("پانچ", 5.0);
        m.put("چھ", 6.0); m.put("سات", 7.0); m.put("آٹھ", 8.0); m.put("نو", 9.0); m.put("دس", 10.0);
        m.put("گیارہ", 11.0); m.put("بارہ", 12.0); m.put("تیرہ", 13.0); m.put("چودہ", 14.0); m.put("پندرہ", 15.0);
        m.put("سولہ", 16.0); m.put("سترہ", 17.0); m.put("اٹھارہ", 18.0); m.put("انیس", 19.0); m.put("بیس", 20.0);
        m.put("تیس", 30.0); m.put("چالیس", 40.0); m.put("پچاس", 50.0); m.put("ساٹھ", 60.0); m.put("ستر", 70.0);
        m.put("اسی", 80.0); m.put("نوے", 90.0);
        m.put("ek", 1.0); m.put("do", 2.0); m.put("teen", 3.0); m.put("char", 4.0); m.put("panch", 5.0);
        m.put("paanch", 5.0); m.put("chay", 6.0); m.put("che", 6.0); m.put("saat", 7.0); m.put("aath", 8.0);
        m.put("ath", 8.0); m.put("nau", 9.0); m.put("das", 10.0); m.put("gyarah", 11.0); m.put("barah", 12.0);
        m.put("pandrah", 15.0); m.put("bees", 20.0); m.put("tees", 30.0); m.put("chalis", 40.0); m.put("pachas", 50.0);
        m.put("pachaas", 50.0); m.put("sath", 60.0); m.put("sattar", 70.0); m.put("assi", 80.0); m.put("naway", 90.0);
        m.put("nabbay", 90.0);
        m.put("one", 1.0); m.put("two", 2.0); m.put("three", 3.0); m.put("four", 4.0); m.put("five", 5.0);
        m.put("six", 6.0); m.put("seven", 7.0); m.put("eight", 8.0); m.put("nine", 9.0); m.put("ten", 10.0);
        m.put("eleven", 11.0); m.put("twelve", 12.0); m.put("fifteen", 15.0); m.put("twenty", 20.0);
        m.put("thirty", 30.0); m.put("forty", 40.0); m.put("fifty", 50.0); m.put("sixty", 60.0);
        m.put("seventy", 70.0); m.put("eighty", 80.0); m.put("ninety", 90.0);
        return m;
    }

    /**
     * In extractAmount, a scale of 1000 or more closes the current group into the total, while 100
     * only multiplies the group still being built.
     */
    private static Map<String, Double> buildScaleWords() {
        Map<String, Double> m = new HashMap<>();
        m.put("سو", 100.0); m.put("ہزار", 1000.0); m.put("لاکھ", 100000.0); m.put("کروڑ", 10000000.0);
        m.put("sau", 100.0); m.put("so", 100.0); m.put("hundred", 100.0);
        m.put("hazar", 1000.0); m.put("thousand", 1000.0);
        m.put("lakh", 100000.0); m.put("lac", 100000.0);
        return m;
    }

    /**
     * A fraction word multiplies an immediately following scale word; otherwise it stands alone as
     * the current group value.
     */
    private static Map<String, Double> buildFractionWords() {
        Map<String, Double> m = new HashMap<>();
        m.put("ڈیڑھ", 1.5); m.put("اڑھائی", 2.5); m.put("ڈھائی", 2.5);
        m.put("dedh", 1.5); m.put("arhai", 2.5); m.put("dhai", 2.5);
        m.put("aadha", 0.5); m.put("آدھا", 0.5); m.put("آدھے", 0.5);
        return m;
    }

    /* ===== Amount parser (digits first, word-number fallback) ===== */
    static class Amt { double rupees; String matched; }

    /**
     * Strips one trailing Urdu full stop, period or comma, so a token such as "ہزار۔" still finds
     * its map entry.
     */
    private static String stripTok(String s) { return s.replaceAll("[۔.,]$", ""); }

    /**
     * Returns null when i is past the end, so callers can probe i+1 or i+2 without a bounds check.
     * The lowercased, stripped form is tried first and the raw token second.
     */
    private static Double wordOf(String[] toks, int i, Map<String, Double> map) {
        if (i >= toks.length) return null;
        String raw = toks[i];
        Double v = map.get(stripTok(raw.toLowerCase(Locale.US)));
        if (v == null) v = map.get(raw);
        return v;
    }

    /**
     * Digits win over words. The first numeric match that is not part of a date is taken, and the
     * loop stops there even if later numbers exist. The optional currency suffix is kept in
     * matched so guessMerchant can cut the whole phrase out.
     */
    public static Amt extractAmount(String raw) {
        // Commas are allowed inside the digit run and are removed before parsing, so "1,500rs"
        // yields 1500 with matched "1,500rs". The match is case-insensitive, so "RS" and "PKR" are
        // suffixes too.
        Pattern re = Pattern.compile("(\\d[\\d,]*\\.?\\d*)\\s*(روپے|روپیہ|روپیا|rs\\.?|rupees?|pkr)?", Pattern.CASE_INSENSITIVE);
        Matcher m = re.matcher(raw);
        Amt best = null;
        while (m.find()) {
            String after = raw.substring(m.end()).trim();
            // A number followed by "تاریخ" or "کو", or touching a slash, is a date that parseDate
            // reads. In "5/3 کو 200", "5" is skipped because "/" follows it, "3" is skipped
            // because "/" precedes it, and 200 is the amount.
            if (after.startsWith("تاریخ") || after.startsWith("کو") || after.startsWith("/")) continue;
            if (m.start() > 0 && raw.charAt(m.start() - 1) == '/') continue;
            Amt c = new Amt();
            try { c.rupees = Double.parseDouble(m.group(1).replace(",", "")); }
            catch (Exception ignore) { continue; }
            c.matched = m.group();
            best = c;
            break;
        }
        // A zero amount such as "0 روپے" is not returned here, so the word scan gets a chance
        // instead.
        if (best != null && best.rupees > 0) return best;

        // Word numbers: single scan over tokens.
        String[] toks = raw.split("\\s+");
        List<String> usedTokens = new ArrayList<>();
        // total holds closed groups of a thousand or more, and cur holds the group still being
        // built. The result is total + cur after the scan. Words not in the tables are skipped
        // without ending the scan, so number words anywhere in the chunk join one sum.
        double total = 0, cur = 0; boolean found = false;
        int i = 0;
        while (i < toks.length) {
            String tok = toks[i];
            String key = stripTok(tok.toLowerCase(Locale.US));
            // This handles the three "ساڑھے" shapes. "ساڑھے تین ہزار" takes base 3 and scale 1000,
            // giving 3.5 × 1000 = 3500, which moves into total. "ساڑھے تین" adds 3.5 to cur. The
            // marker alone adds 0.5.
            if (SARHAY.contains(key) || SARHAY.contains(tok)) {
                Double whole = wordOf(toks, i + 1, NUM_WORDS);
                double base = whole != null ? whole : 0;
                int next = whole != null ? i + 2 : i + 1;
                Double fb = wordOf(toks, next, SCALE_WORDS);
                if (fb != null) {
                    double mult = base + 0.5;
                    cur = mult * fb;
                    if (fb >= 1000) { total += cur; cur = 0; }
                    // Records every token from the marker through the scale word, so matched
                    // covers the whole phrase.
                    for (int u = i; u <= next; u++) usedTokens.add(toks[u]);
                    i = next + 1;
                } else if (whole != null) {
                    cur += base + 0.5;
                    for (int u = i; u < next; u++) usedTokens.add(toks[u]);
                    i = next;
                } else {
                    cur += 0.5;
                    usedTokens.add(tok);
                    i = next;
                }
                found = true;
                continue;
            }
            Double fracWord = FRACTION_WORDS.get(key);
            if (fracWord == null) fracWord = FRACTION_WORDS.get(tok);
            // With a following scale word, the product goes straight into total and cur is reset:
            // "ڈیڑھ ہزار" gives 1.5 × 1000 = 1500, and "ڈھائی سو" gives 250. Without one, the
            // fraction replaces cur, so "آدھا" alone is 0.5. The next token is only lowercased,
            // not stripped, before this lookup.
            if (fracWord != null) {
                String nextTok = i + 1 < toks.length ? toks[i + 1].toLowerCase(Locale.US) : "";
                if (SCALE_WORDS.containsKey(nextTok)) {
                    total += fracWord * SCALE_WORDS.get(nextTok);
                    usedTokens.add(tok); usedTokens.add(toks[i + 1]);
                    i = i + 2; found = true; cur = 0;
                } else {
                    cur = fracWord; usedTokens.add(tok); i = i + 1; found = true;
                }
                continue;
            }
            Double nv = NUM_WORDS.get(key);
            if (nv == null) nv = NUM_WORDS.get(tok);
            if (nv != null) { cur += nv; usedTokens.add(tok); i++; found = true; continue; }
            Double scale = SCALE_WORDS.get(key);
            if (scale == null) scale = SCALE_WORDS.get(tok);
            // A bare scale word counts as one unit. "دو ہزار پانچ سو" runs as: cur 2, then ہزار
            // moves 2000 into total, then cur 5, then سو makes cur 500, and the end result is
            // 2500. "ہزار" alone yields 1000.
            if (scale != null) {
                if (scale >= 1000) { if (cur == 0) cur = 1; total += cur * scale; cur = 0; }
                else { if (cur == 0) cur = 1; cur *= scale; }
                usedTokens.add(tok); i++; found = true; continue;
            }
            i++;
        }
        total += cur;
        // Returns null when no number word was seen or the sum is zero. matched is the used tokens
        // joined by single spaces.
        if (found && total > 0) {
            Amt w = new Amt();
            w.rupees = total;
            StringBuilder ms = new StringBuilder();
            for (String t : usedTokens) { if (ms.length() > 0) ms.append(' '); ms.append(t); }
            w.matched = ms.toString();
            return w;
        }
        return null;
    }

    /* ===== Category / account / merchant guessers ===== */
    public static String keywordCategory(String text) {
        // Padding with spaces lets the boundary regex below match keywords at the very start or
        // end of the text. The method returns a bare category id, without the "hcat_" prefix, or
        // null.
        String t = " " + normKey(text) + " ";
        boolean isBill = t.contains("bill") || t.contains("بل");
        boolean isRent = t.contains("رکش") || t.contains("ٹیکسی") || t.contains("rickshaw") || t.contains("riksha")
            || t.contains("taxi") || t.contains("گاڑی کا کرایہ") || t.contains("کار کا کرایہ")
            || (Pattern.compile("\\bcar\\b").matcher(t).find() && (t.contains("fare") || t.contains("کرایہ")));
        boolean isHouse = t.contains("مکان") || t.contains("گھر") || t.contains("فلیٹ") || t.contains("house") || t.contains("flat");
        String best = null; int bestLen = -1;
        for (String[] row : CAT_KW) {
            String cat = row[0];
            for (int i = 1; i < row.length; i++) {
                String kw = normKey(row[i]);
                if ((kw.equals("gas") || kw.equals("paani") || kw.equals("pani")) && !isBill) continue;
                if (cat.equals("rent") && isRent && !isHouse) continue;
                boolean hit;
                // Phrases and non-ASCII keywords use plain substring tests, because the ASCII
                // boundary class below cannot delimit Urdu letters. Single ASCII words must have a
                // non-alphanumeric character or an edge on both sides, so "fee" does not hit
                // inside "coffee".
                if (kw.contains(" ") || hasNonAscii(kw)) {
                    hit = t.contains(kw);
                } else {
                    Pattern r = Pattern.compile("(^|[^a-z0-9])" + Pattern.quote(kw) + "([^a-z0-9]|$)");
                    hit = r.matcher(t).find();
                }
                if (hit) {
                    // A multi-word phrase gets a 5-point bonus over its length. For "school shoes
                    // 2000", "school shoes" (12 + 5 = 17) beats "school" (6), so shoes wins over
                    // schoolfee. The strict > keeps the earlier row on ties.
                    int len = kw.length() + (kw.contains(" ") ? 5 : 0);
                    if (len > bestLen) { bestLen = len; best = cat; }
                }
            }
        }
        return best;
    }

    private static boolean hasNonAscii(String s) {
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) > 127) return true;
        return false;
    }

    /**
     * Scores every category with a keyword hit by its best keyword, using the same gas/pani gate
     * but not the fare rule. The list is sorted highest first, padded with the generic categories
     * not already present, and cut to n. For "دودھ 200" with n = 3, the result is [hcat_meatmilk,
     * hcat_grocery, hcat_vegfruit].
     */
    public static List<String> topCategories(String text, int n) {
        String t = " " + normKey(text) + " ";
        boolean isBill = t.contains("bill") || t.contains("بل");
        final Map<String, Integer> score = new HashMap<>();
        List<String> out = new ArrayList<>();
        for (String[] row : CAT_KW) {
            String cat = row[0];
            if ("other".equals(cat)) continue;
            int best = -1;
            for (int i = 1; i < row.length; i++) {
                String kw = normKey(row[i]);
                if ((kw.equals("gas") || kw.equals("paani") || kw.equals("pani")) && !isBill) continue;
                boolean hit;
                if (kw.contains(" ") || hasNonAscii(kw)) {
                    hit = t.contains(kw);
                } else {
                    Pattern r = Pattern.compile("(^|[^a-z0-9])" + Pattern.quote(kw) + "([^a-z0-9]|$)");
                    hit = r.matcher(t).find();
                }
                if (hit) best = Math.max(best, kw.length() + (kw.contains(" ") ? 5 : 0));
            }
            if (best >= 0) { score.put("hcat_" + cat, best); out.add("hcat_" + cat); }
        }
        // Collections.sort is stable, so categories with equal scores keep their CAT_KW order.
        // Scores are short lengths, so the subtraction cannot overflow.
        Collections.sort(out, new Comparator<String>() {
            @Override public int compare(String a, String b) {
                return score.get(b) - score.get(a);
            }
        });
        String[] generic = {"hcat_grocery", "hcat_vegfruit", "hcat_meatmilk", "hcat_petrol", "hcat_electricity", "hcat_householditems"};
        for (String g : generic) if (!out.contains(g)) out.add(g);
        // The sublist is copied into a new list. When n exceeds the list size, every entry is
        // returned.
        return new ArrayList<>(out.subList(0, Math.min(n, out.size())));
    }

    /**
     * Memory keys are compared as they are stored against the normKey form of the text, so keys
     * must already be normalized. The longest contained key wins, and a tie goes to whichever the
     * map yields first. Null or empty keys are skipped because "" is contained in every text. The
     * method returns {key, categoryId} so callers can look the key up in correctedCats.
     */
    public static String[] memoryCategory(Map<String, String> memory, String text) {
        String t = normKey(text);
        String bestK = null, bestC = null;
        for (Map.Entry<String, String> e : memory.entrySet()) {
            String k = e.getKey();
            if (k == null || k.length() == 0) continue;
            if (t.contains(k) && (bestK == null || k.length() > bestK.length())) {
                bestK = k;
                bestC = e.getValue();
            }
        }
        return bestK != null ? new String[]{bestK, bestC} : null;
    }

    /* ===== Dates (dateISO strings) ===== */
    private static String isoOf(Calendar c) {
        // Calendar months are 0-based, hence the +1. Zero padding gives a fixed-width yyyy-MM-dd
        // string that calOf can read back by offset.
        return String.format(Locale.US, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Reads fixed offsets 0–4, 5–7 and 8–10, so the input must be yyyy-MM-dd. The time fields are
     * set to midnight.
     */
    public static Calendar calOf(String iso) {
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
            Integer.parseInt(iso.substring(8, 10)), 0, 0, 0);
        return c;
    }

    /**
     * explicit is true only when the text itself named a date. parseLocal adds 0.05 confidence for
     * it.
     */
    static class DateOut { String iso; boolean explicit; }

    /**
     * The cues are tried in order and the first hit returns: d/m[/y], a day with تاریخ or کو,
     * today, پرسوں, کل, yesterday, tomorrow, then weekday names. Otherwise the result is today
     * with explicit false.
     */
    public static DateOut parseDate(String text, String todayISO) {
        String t = normKey(text);
        Calendar today = calOf(todayISO);
        boolean isFuture = false;
        for (String s : FUTURE_MARKERS) if (t.contains(s)) { isFuture = true; break; }
        DateOut out = new DateOut();
        // Day comes first, then month. A two-digit year gets 2000 added, so "5/3/24" becomes
        // 2024-03-05; with no year, today's year is used.
        Matcher m = Pattern.compile("(\\d{1,2})/(\\d{1,2})(?:/(\\d{2,4}))?").matcher(t);
        if (m.find()) {
            int y;
            if (m.group(3) != null) {
                int yLen = m.group(3).length();
                y = Integer.parseInt(m.group(3));
                if (yLen == 2) y += 2000;
            } else {
                y = today.get(Calendar.YEAR);
            }
            Calendar d = Calendar.getInstance();
            d.set(y, Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(1)));
            out.iso = isoOf(d);
            out.explicit = true;
            return out;
        }
        // A lone day number is read as the latest such day not after today. With today 2024-03-10,
        // "15 تاریخ" goes back to February and gives 2024-02-15. "31 کو" clamps to February's
        // length and gives 2024-02-29.
        Matcher dm = Pattern.compile("(\\d{1,2})\\s*(تاریخ|کو)").matcher(t);
        if (dm.find()) {
            int day = Integer.parseInt(dm.group(1));
            if (day >= 1 && day <= 31) {
                Calendar d = (Calendar) today.clone();
                if (day > today.get(Calendar.DAY_OF_MONTH)) { d.set(Calendar.DAY_OF_MONTH, 1); d.add(Calendar.MONTH, -1); }
                d.set(Calendar.DAY_OF_MONTH, Math.min(day, d.getActualMaximum(Calendar.DAY_OF_MONTH)));
                out.iso = isoOf(d);
                out.explicit = true;
                return out;
            }
        }
        if (t.contains("آج") || Pattern.compile("(^|\\s)(today|aaj)(\\s|$)").matcher(t).find()) {
            out.iso = todayISO; out.explicit = true; return out;
        }
        // پرسوں is read as two days back, or two days ahead when a future marker is present. This
        // check comes before کل.
        if (t.contains("پرسوں") || t.contains("parson")) {
            Calendar d = (Calendar) today.clone();
            d.add(Calendar.DAY_OF_MONTH, isFuture ? 2 : -2);
            out.iso = isoOf(d); out.explicit = true; return out;
        }
        // The whitespace guards keep کل or kal from matching inside longer words.
        if (Pattern.compile("(^|\\s)(کل|kal)(\\s|$)").matcher(t).find() || t.contains(" کل ")) {
            Calendar d = (Calendar) today.clone();
            d.add(Calendar.DAY_OF_MONTH, isFuture ? 1 : -1);
            out.iso = isoOf(d); out.explicit = true; return out;
        }
        if (t.contains("yesterday")) {
            Calendar d = (Calendar) today.clone();
            d.add(Calendar.DAY_OF_MONTH, -1);
            out.iso = isoOf(d); out.explicit = true; return out;
        }
        if (t.contains("tomorrow")) {
            Calendar d = (Calendar) today.clone();
            d.add(Calendar.DAY_OF_MONTH, 1);
            out.iso = isoOf(d); out.explicit = true; return out;
        }
        // Always picks the most recent matching weekday on or before today, whatever the future
        // markers say; a difference of 0 means today. With today a Wednesday (index 3), "پیر" (1)
        // gives a difference of 2, so the date moves back two days.
        for (Object[] wd : WEEKDAYS) {
            if (t.contains((String) wd[0])) {
                int target = (Integer) wd[1];
                int todayDow = today.get(Calendar.DAY_OF_WEEK) - 1;
                int diff = (todayDow - target + 7) % 7;
                Calendar d = (Calendar) today.clone();
                d.add(Calendar.DAY_OF_MONTH, -diff);
                out.iso = isoOf(d); out.explicit = true; return out;
            }
        }
        out.iso = todayISO; out.explicit = false; return out;
    }

    /* ===== Account detection ===== */
    public static class Acct {
        /**
         * type is compared to "bank" when the text mentions a bank. name and nameEn are matched as
         * substrings of the text.
         */
        public String id, name, nameEn, type;
        public Acct(String id, String name, String nameEn, String type) {
            this.id = id; this.name = name; this.nameEn = nameEn; this.type = type;
        }
    }

    /**
     * Returns {accountId, Boolean matched}. Checks run in order: any account name found in the
     * text, then two fixed phrase groups matched against name fragments, then a bank word
     * selecting the first bank-type account, then a cash word selecting cashId. Otherwise the
     * result is defaultId with FALSE. Names of one character or less are ignored so they cannot
     * hit almost any text.
     */
    public static Object[] detectAccount(List<Acct> accounts, String text, String defaultId, String cashId) {
        String t = normKey(text);
        for (Acct a : accounts) {
            for (String nm : new String[]{a.name, a.nameEn}) {
                if (nm == null) continue;
                String n = normKey(nm);
                if (n.length() > 1 && t.contains(n)) return new Object[]{a.id, Boolean.TRUE};
            }
        }
        if (t.contains("ایزی پیسہ") || t.contains("easypaisa") || t.contains("easy paisa")) {
            for (Acct a : accounts) {
                String n = normKey((a.name == null ? "" : a.name) + " " + (a.nameEn == null ? "" : a.nameEn));
                if (n.contains("easypaisa") || normKey(a.name == null ? "" : a.name).contains("ایزی"))
                    return new Object[]{a.id, Boolean.TRUE};
            }
        }
        if (t.contains("جاز کیش") || t.contains("jazzcash") || t.contains("jazz cash")) {
            for (Acct a : accounts) {
                String n = normKey((a.name == null ? "" : a.name) + " " + (a.nameEn == null ? "" : a.nameEn));
                if (n.contains("jazz") || normKey(a.name == null ? "" : a.name).contains("جاز"))
                    return new Object[]{a.id, Boolean.TRUE};
            }
        }
        if (t.contains("بینک") || Pattern.compile("\\bbank\\b").matcher(t).find()) {
            for (Acct a : accounts) if ("bank".equals(a.type)) return new Object[]{a.id, Boolean.TRUE};
        }
        // A cash mention counts only when cashId is given. Otherwise the result falls through to
        // the default with FALSE, which gives no confidence bonus.
        if ((t.contains("نقد") || Pattern.compile("\\bcash\\b").matcher(t).find()) && cashId != null)
            return new Object[]{cashId, Boolean.TRUE};
        return new Object[]{defaultId, Boolean.FALSE};
    }

    /* ===== Merchant guesser ===== */
    private static final Set<String> MERCHANT_STOP = new HashSet<>(Arrays.asList(MERCHANT_STOP_ARR));

    /**
     * Removes the amount text, then every keyword of every category as a case-insensitive
     * substring. It then drops stop words, bare digit runs and number or scale words, and keeps at
     * most the first four words that remain. For "Corner Mart grocery 500 rs" with chunk "500 rs",
     * the result is "Corner Mart". A result shorter than two characters becomes "".
     */
    public static String guessMerchant(String text, String amountChunk) {
        String t = " " + text + " ";
        if (amountChunk != null && amountChunk.length() > 0) t = t.replace(amountChunk, " ");
        for (String[] row : CAT_KW)
            for (int i = 1; i < row.length; i++)
                t = t.replaceAll("(?i)" + Pattern.quote(row[i]), " ");
        List<String> words = new ArrayList<>();
        for (String w : t.split("\\s+")) {
            String wc = w.trim();
            if (wc.isEmpty()) continue;
            if (MERCHANT_STOP.contains(wc.toLowerCase(Locale.US))) continue;
            if (wc.matches("^\\d+$")) continue;
            // Unlike the stop-word test, number and scale words are looked up as written, without
            // lowercasing.
            if (NUM_WORDS.containsKey(wc) || SCALE_WORDS.containsKey(wc)) continue;
            words.add(wc);
        }
        StringBuilder cand = new StringBuilder();
        for (int i = 0; i < Math.min(4, words.size()); i++) {
            if (cand.length() > 0) cand.append(' ');
            cand.append(words.get(i));
        }
        return cand.toString().trim().length() < 2 ? "" : cand.toString().trim();
    }

    /* ===== The main offline parser ===== */
    public static class Item {
        public String type = "expense";
        /**
         * This is the rupee amount × 100, rounded to the nearest whole paisa.
         */
        public long amountPaisa;
        public String categoryId;
        public String accountId;
        public String dateISO;
        public String merchant = "";
        public String note = "";
        /**
         * Ranges from 0 to 1 and is rounded to two decimals. parseLocal asks for clarification
         * below 0.6.
         */
        public double confidence;
    }

    public static class Result {
        public List<Item> items = new ArrayList<>();
        /**
         * Only one question pair is kept for the whole input, even when several chunks need help.
         */
        public boolean needsClarification;
        public String questionUr = "";
        public String questionEn = "";
    }

    /**
     * @param memory       map of normalized merchant-key substring -> categoryId (longest match wins)
     * @param correctedCats set of memory keys that came from user corrections (higher score)
     * @param accounts     ordered account list (type "bank" is matched for bank mentions)
     */
    public static Result parseLocal(String text, String todayISO,
                                    Map<String, String> memory, Set<String> correctedCats,
                                    List<Acct> accounts, String defaultAccountId, String cashAccountId) {
        Result result = new Result();
        // Commas between digits are removed before splitting on commas, so "چائے 1,500، دودھ 200"
        // keeps 1500 as one number instead of splitting inside it.
        String normalized = normalizeText(text).replaceAll("(\\d),(?=\\d)", "$1");
        if (normalized.isEmpty()) {
            result.needsClarification = true;
            result.questionUr = "براہ کرم خرچ یا آمدنی لکھیں، مثلاً «کریانہ 3500»۔";
            result.questionEn = "Please write an expense or income, e.g. \"grocery 3500\".";
            return result;
        }
        // Splits on "اور", "and" or "aur" surrounded by whitespace (the English words in any
        // case), on the Urdu comma, and on the ASCII comma.
        String[] rawList = normalized.split("\\s+اور\\s+|،|,|\\s+(?i:and)\\s+|\\s+(?i:aur)\\s+");
        List<String> seg = new ArrayList<>();
        for (String s : rawList) { String c = s.trim(); if (!c.isEmpty()) seg.add(c); }
        List<String> amountChunks = new ArrayList<>();
        String pendingNote = "";
        for (String chunk : seg) {
            Amt a = extractAmount(chunk);
            if (a == null) {
                if (!amountChunks.isEmpty()) {
                    int last = amountChunks.size() - 1;
                    amountChunks.set(last, amountChunks.get(last) + " " + chunk);
                } else pendingNote = pendingNote.isEmpty() ? chunk : pendingNote + " " + chunk;
                continue;
            }
            amountChunks.add(pendingNote.isEmpty() ? chunk : pendingNote + " " + chunk);
            pendingNote = "";
        }
        if (!pendingNote.isEmpty()) amountChunks.add(pendingNote);

        for (String chunk : amountChunks) {
            Amt amt = extractAmount(chunk);
            // A chunk with no amount adds no item. Its question replaces any earlier one, and the
            // remaining chunks are still parsed.
            if (amt == null) {
                result.needsClarification = true;
                result.questionUr = "«" + chunk + "» کے لیے رقم درکار ہے — نیچے سے آگے بڑھیں یا رقم لکھ دیں۔";
                result.questionEn = "I need the amount for \"" + chunk + "\" — tap below or type the amount.";
                continue;
            }
            long paisa = Math.round(amt.rupees * 100);
            String[] memHit = memoryCategory(memory, chunk);
            String catId = null;
            double score = 0;
            boolean hit = false;
            // A memory hit scores 0.35 when it came from a user correction and 0.30 otherwise. A
            // keyword hit scores 0.30. Memory is checked first, so keywords are consulted only
            // when no memory key matches.
            if (memHit != null) {
                hit = true;
                catId = memHit[1];
                score = correctedCats.contains(memHit[0]) ? 0.35 : 0.30;
            } else {
                String kwCat = keywordCategory(chunk);
                if (kwCat != null) { hit = true; catId = "hcat_" + kwCat; score = 0.30; }
            }
            boolean isInc = false;
            for (String mk : INCOME_MARKERS) if (chunk.contains(mk)) { isInc = true; break; }
            String guessed = keywordCategory(chunk);
            if (isInc || "salary".equals(guessed) || "businessincome".equals(guessed)) isInc = true;
            String type = isInc && (("hcat_salary".equals(catId)) || ("hcat_businessincome".equals(catId))
                || hasStrongIncome(chunk)) ? "income" : "expense";
            String finalCat = catId != null ? catId : "hcat_other";
            if ("income".equals(type) && "hcat_other".equals(finalCat)) finalCat = "hcat_businessincome";
            Object[] accRes = detectAccount(accounts, chunk, defaultAccountId, cashAccountId);
            DateOut d = parseDate(chunk, todayISO);
            // Every chunk with an amount gets a 0.50 base, +0.10 for a named account and +0.05 for
            // an explicit date. A keyword hit with the default account and no date gives 0.80.
            // With no category hit, the score is capped at 0.45, so such an item is always
            // flagged.
            score += 0.50;
            if (Boolean.TRUE.equals(accRes[1])) score += 0.10;
            if (d.explicit) score += 0.05;
            if (!hit) score = Math.min(score, 0.45);
            // Rounding to two decimals removes floating tails such as 0.8500000000000001, and the
            // result is clamped to 0–1.
            double conf = Math.max(0, Math.min(1, Math.round(score * 100.0) / 100.0));

            Item item = new Item();
            item.type = type;
            item.amountPaisa = paisa;
            item.categoryId = finalCat;
            item.accountId = (String) accRes[0];
            item.dateISO = d.iso;
            item.merchant = guessMerchant(chunk, amt.matched);
            item.note = chunk;
            item.confidence = conf;
            result.items.add(item);
            // The item is still added, with hcat_other if nothing matched. Only the first flagged
            // chunk writes the category question.
            if (!hit || conf < 0.6) {
                result.needsClarification = true;
                if (result.questionUr.isEmpty()) {
                    result.questionUr = "«" + chunk + "» کی قسم منتخب کریں — نیچے قسمیں دی گئی ہیں۔";
                    result.questionEn = "Pick a category for \"" + chunk + "\" — options are below.";
                }
            }
        }
        // This is reached when the input is nothing but separators, for example ",", which leaves
        // no chunks at all.
        if (result.items.isEmpty() && result.questionUr.isEmpty()) {
            result.needsClarification = true;
            result.questionUr = "اندراج کے لیے رقم درکار ہے — رقم لکھ دیں یا نیچے سے آگے بڑھیں۔";
            result.questionEn = "I need an amount for the entry — type it or tap below.";
        }
        return result;
    }

    /**
     * These are a subset of INCOME_MARKERS, tested as substrings. They alone can make a chunk
     * income without a salary or business category.
     */
    private static boolean hasStrongIncome(String t) {
        for (String m : new String[]{"موصول", "received", "ملے", "ملی"}) if (t.contains(m)) return true;
        return false;
    }

    /* ===== Single-entry category suggestion ===== */
    public static Object[] suggestCategory(Map<String, String> memory, Set<String> correctedCats,
                                           String note, String merchant) {
        // Returns {categoryId, confidence, source}, matching merchant and note together. A
        // correction-backed memory hit gives 0.95, another memory hit 0.85, a keyword hit 0.70,
        // and the fallback hcat_other 0.30.
        String q = ((merchant == null ? "" : merchant) + " " + (note == null ? "" : note)).trim();
        String[] mh = memoryCategory(memory, q);
        if (mh != null)
            return new Object[]{mh[1], correctedCats.contains(mh[0]) ? 0.95 : 0.85,
                correctedCats.contains(mh[0]) ? "correction" : "merchant-history"};
        String kc = keywordCategory(q);
        if (kc != null) return new Object[]{"hcat_" + kc, 0.70, "keyword"};
        return new Object[]{"hcat_other", 0.30, "fallback"};
    }
}
