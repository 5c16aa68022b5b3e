/*
 * Stand-in (stubs/) for the mosque-agent and home-agent parse services (/api/v1/mosque-agent/parse,
 * /api/v1/home-agent/parse) and their receipt readers (/parse-receipt). The parse endpoints read amounts,
 * dates and category words out of the text sent, against the categories, sources and funds the request
 * lists. The receipt endpoints stand in for an OCR service, which is not rebuilt: they read the receipt's
 * text from the image bytes sent and return store (also as merchant, which the mosque agent reads), date and total.
 */
package com.ralnoza.stubs;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers parse and receipt requests by pattern matching alone. handle sends each request to
 * mosque, home or receipt. The parse handlers split the text into clauses and find an amount in
 * each, turned into paisa. They match each clause against the listed entries by name and judge its
 * kind from fixed word lists. The receipt handler reads store, date, total and item lines from the
 * decoded bytes.
 */
final class ParseService {
    private static final Pattern AMOUNT = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(k|thousand|hazar|ہزار|lakh|لاکھ)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
    private static final Pattern DMY = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4})");
    private static final String[] EXPENSE_WORDS = {"paid", "pay", "bill", "expense", "spent", "bought", "salary", "خرچ", "ادا", "بل", "تنخواہ", "خریدا"};
    private static final String[] INCOME_WORDS = {"donation", "donated", "received", "income", "got", "chanda", "عطیہ", "چندہ", "ملے", "ملی", "آمدنی", "وصول"};

    StandInServer.Reply handle(StandInServer.Req r) {
        if (r.bearer.isEmpty()) return StandInServer.Reply.err(401, "UNAUTHENTICATED", "Bearer token required.");
        Map<String, Object> in = r.json();
        boolean mosque = r.path.startsWith("/api/v1/mosque-agent/");
        if (r.path.endsWith("/parse-receipt")) return receipt(Json.str(in.get("imageBase64")));
        if (r.path.endsWith("/parse")) return new StandInServer.Reply(200, mosque ? mosque(in) : home(in));
        return StandInServer.Reply.err(404, "NOT_FOUND", r.path);
    }

    /** Clauses of a sentence: one entry each. */
    static List<String> clauses(String text) {
        List<String> out = new ArrayList<>();
        for (String c : digits(text).split("\\s*(?:,|;|\\n|۔|،| and | اور )\\s*")) if (!c.trim().isEmpty()) out.add(c.trim());
        return out;
    }

    /** Urdu-Indic digits read as ASCII digits. */
    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c >= '۰' && c <= '۹') b.append((char) ('0' + c - '۰'));
            else if (c >= '٠' && c <= '٩') b.append((char) ('0' + c - '٠'));
            else b.append(c);
        }
        return b.toString();
    }

    /** The clause's amount in paisa, or 0 when it names none (dates are skipped). */
    static long amountPaisa(String clause) {
        String s = DMY.matcher(ISO.matcher(clause).replaceAll(" ")).replaceAll(" ");
        Matcher m = AMOUNT.matcher(s);
        if (!m.find()) return 0;
        double v = Double.parseDouble(m.group(1).replace(",", ""));
        String mul = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
        if (mul.equals("k") || mul.equals("thousand") || mul.equals("hazar") || mul.equals("ہزار")) v *= 1000;
        if (mul.equals("lakh") || mul.equals("لاکھ")) v *= 100000;
        return Math.round(v * 100);
    }

    /** A date named in the text (ISO, d/m/yyyy, yesterday), else today. */
    static String date(String text) {
        String s = digits(text);
        Matcher m = ISO.matcher(s);
        if (m.find()) return m.group(0);
        m = DMY.matcher(s);
        if (m.find()) return String.format("%s-%02d-%02d", m.group(3), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
        String low = s.toLowerCase(Locale.ROOT);
        if (low.contains("yesterday") || s.contains("گزشتہ کل")) return LocalDate.now().minusDays(1).toString();
        return LocalDate.now().toString();
    }

    static boolean has(String clause, String... words) {
        String low = clause.toLowerCase(Locale.ROOT);
        for (String w : words) if (!w.isEmpty() && low.contains(w.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    /** The first listed entry whose name (any of the keys) stands in the clause, or null. */
    static Map<String, Object> named(String clause, List<Object> list, String... keys) {
        for (Object o : list) {
            Map<String, Object> e = Json.obj(o);
            for (String k : keys) {
                String n = Json.str(e.get(k)).trim();
                if (n.length() > 1 && has(clause, n)) return e;
            }
        }
        return null;
    }

    private Map<String, Object> mosque(Map<String, Object> in) {
        List<Object> sources = Json.arr(in.get("sources")), cats = Json.arr(in.get("categories")), funds = Json.arr(in.get("funds"));
        List<Object> items = new ArrayList<>();
        boolean unsure = false;
        for (String c : clauses(Json.str(in.get("text")))) {
            long paisa = amountPaisa(c);
            if (paisa <= 0) continue;
            Map<String, Object> src = named(c, sources, "nameEn", "nameUr", "id");
            Map<String, Object> cat = named(c, cats, "nameEn", "nameUr");
            boolean expense = has(c, EXPENSE_WORDS) || (cat != null && src == null && !has(c, INCOME_WORDS));
            Map<String, Object> fund = named(c, funds, "name", "fundType");
            Map<String, Object> it = Json.map("kind", expense ? "expense" : "income",
                    "entity", cat != null ? Json.str(cat.get("entity")) : has(c, "madrasa", "مدرسہ") ? "MADRASA" : "MOSQUE",
                    "amountPaisa", paisa, "dateISO", date(c), "mode", has(c, "bank", "بینک", "transfer", "online") ? "bank" : "cash");
            if (!expense && src != null) it.put("source", Json.str(src.get("id")));
            if (expense && cat != null) it.put("categoryId", Json.str(cat.get("id")));
            if (fund != null) it.put("fundTypeHint", Json.str(fund.get("fundType")));
            else if (src != null) it.put("fundTypeHint", Json.str(src.get("id")));
            double conf = 0.55 + (cat != null || src != null ? 0.25 : 0) + (has(c, EXPENSE_WORDS) || has(c, INCOME_WORDS) ? 0.15 : 0);
            it.put("confidence", Math.min(conf, 0.95));
            unsure |= cat == null && src == null;
            items.add(it);
        }
        Map<String, Object> out = Json.map("items", items);
        if (unsure) out.put("question", "کس مد میں؟ (Which head is this for?)");
        return out;
    }

    private Map<String, Object> home(Map<String, Object> in) {
        List<Object> cats = Json.arr(in.get("categories")), accounts = Json.arr(in.get("accounts"));
        List<Object> items = new ArrayList<>();
        boolean unsure = false;
        for (String c : clauses(Json.str(in.get("text")))) {
            long paisa = amountPaisa(c);
            if (paisa <= 0) continue;
            Map<String, Object> cat = named(c, cats, "nameEn", "nameUr", "name");
            Map<String, Object> acc = named(c, accounts, "name", "nameEn", "nameUr");
            boolean income = has(c, INCOME_WORDS) && !has(c, EXPENSE_WORDS);
            Matcher mm = Pattern.compile("(?:\\bat\\b|\\bfrom\\b)\\s+([^0-9]+)$", Pattern.CASE_INSENSITIVE).matcher(c);
            Map<String, Object> it = Json.map("type", income ? "income" : "expense", "amountPaisa", paisa, "dateISO", date(c),
                    "merchant", mm.find() ? mm.group(1).trim() : "", "note", c,
                    "confidence", cat != null ? 0.9 : 0.6);
            if (cat != null) it.put("categoryId", Json.str(cat.get("id")));
            if (acc != null) it.put("accountId", Json.str(acc.get("id")));
            unsure |= cat == null;
            items.add(it);
        }
        return Json.map("items", items, "needsClarification", unsure,
                "questionUr", unsure ? "یہ کس مد کا خرچ ہے؟" : "", "questionEn", unsure ? "Which category is this?" : "");
    }

    /** Reads a receipt's lines: the first is the store, a dated line gives the date, the total line the total. */
    private StandInServer.Reply receipt(String imageBase64) {
        String text;
        try {
            text = new String(Base64.getMimeDecoder().decode(imageBase64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return StandInServer.Reply.err(422, "UNREADABLE", "The image could not be read.");
        }
        String store = "", dateIso = "";
        long total = 0;
        List<Object> items = new ArrayList<>();
        for (String raw : digits(text).split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.chars().anyMatch(ch -> ch < 0x20 && ch != '\t')) continue;
            if (store.isEmpty()) { store = line; continue; }
            if (dateIso.isEmpty() && (ISO.matcher(line).find() || DMY.matcher(line).find())) { dateIso = date(line); continue; }
            long p = lastAmountPaisa(line);
            if (p <= 0) continue;
            if (has(line, "total", "ٹوٹل", "کل رقم")) total = p;
            else items.add(Json.map("name", line.replaceAll("[\\d.,]+\\s*$", "").trim(), "amountPaisa", p));
        }
        if (store.isEmpty() || total <= 0) return StandInServer.Reply.err(422, "UNREADABLE", "No total found on the receipt.");
        return new StandInServer.Reply(200, Json.map("store", store, "merchant", store, "dateISO", dateIso.isEmpty() ? LocalDate.now().toString() : dateIso,
                "totalPaisa", total, "items", items));
    }

    private static long lastAmountPaisa(String line) {
        Matcher m = Pattern.compile("(\\d+(?:[.,]\\d+)*)\\s*$").matcher(line);
        return m.find() ? Math.round(Double.parseDouble(m.group(1).replace(",", "")) * 100) : 0;
    }
}
