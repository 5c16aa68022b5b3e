/*
 * Stores help titles and bodies in two static maps keyed by a help key, one map per language, and
 * picks the one to read by the current locale. The static block registers its own entries first
 * and then calls load on five other classes. Any of those that calls put with an existing key
 * replaces the earlier entry, because HashMap put overwrites. The first use of title, body or has
 * triggers class initialization, so every entry is in place before any lookup.
 */
package com.ralnoza.app;

import java.util.HashMap;
import java.util.Map;

/**
 * HelpText — bilingual help content. Each key maps to a title and a body in
 * Urdu and in English; lookups fall back to the "general" entry when a key
 * is not found. Further entries are registered by HelpStock, HelpSales, HelpAccounts, HelpGeneral and HelpModules.
 */
public class HelpText {
    /**
     * Each value is a two-element array holding the title and then the body. The maps are
     * package-visible and mutable, so code in this package could write to one map without the
     * other.
     */
    final static Map<String, String[]> UR = new HashMap<>(), EN = new HashMap<>();

    static {
        put("firm-profile",
                "مدد — فرم پروفائل",
                "یہ اسکرین آپ کی چل رہی فرم کا پروفائل ہے۔\n\n"
                        + "• اوپر فرم کا نام اور اس کی مکمل تفصیل ہے؛ «ترمیم» سے یہی تفصیل بدلی جا سکتی ہے۔\n"
                        + "• دوسری فرم موجود ہو تو «اس فرم میں جائیں» سے اس میں جا سکتے ہیں؛ نہ ہو تو «نئی فرم» سے دوسری فرم بنائی جا سکتی ہے۔ ہر فرم کا کھاتہ بالکل الگ ہوتا ہے۔\n"
                        + "• آخر میں «لاگ آؤٹ» دبانے سے ایپ دوبارہ کھل کر فرم منتخب کرنے والی اسکرین پر آ جائے گی — وہاں سے کسی بھی فرم میں داخل ہو سکتے ہیں۔ لاگ آؤٹ سے کوئی ڈیٹا ختم نہیں ہوتا۔",
                "Help — Firm Profile",
                "This screen is the profile of the firm you are in.\n\n"
                        + "• At the top are the firm's name and its full details; Edit changes those same details.\n"
                        + "• If a second firm exists, «Enter this firm» switches to it; if not, «New Firm» creates one. Every firm keeps a completely separate ledger.\n"
                        + "• «Log out» at the end restarts the app onto the firm selection screen, where you can enter any of your firms. Logging out never deletes any data.");
        put("general",
                "مدد — اس اسکرین کا استعمال",
                "یہ اسکرین کے استعمال کی عمومی رہنمائی ہے۔\n\n"
                        + "• اوپر دائیں جانب موجود نشانات: تاج = لائسنس، گھنٹی = یاددہانیاں، عدسہ = تلاش، گیئر = ترتیبات، سوالیہ نشان = یہی مدد۔\n"
                        + "• « واپس سے پچھلی اسکرین پر جائیں؛ ✕ بھی وہیں لے جاتا ہے۔\n"
                        + "• نیچے کی پٹی سے ہوم، ڈیش بورڈ، اسٹاک اور مینیو کے درمیان جائیں۔\n"
                        + "• کسی بھی بٹن کو دبانے پر وہ ہلکا سا اندر دبے گا — یہ اس بات کی تصدیق ہے کہ آپ کا ٹچ لگ گیا ہے۔",
                "Help — using this screen",
                "General guidance for this screen.\n\n"
                        + "• The icons at the top: crown = licence, bell = reminders, magnifier = search, gear = settings, question mark = this help.\n"
                        + "• « Back returns to the previous screen; ✕ does the same.\n"
                        + "• Use the bottom bar to move between Home, Dashboard, Stock and Menu.\n"
                        + "• Every button presses in slightly when touched — that is the confirmation that your tap landed.");
        put("sec-home",
                "مدد — ہوم",
                "ہوم اسکرین آپ کے کاروبار کی روزانہ جھلک ہے: آج کی فروخت، وصولیاں اور اہم اعداد۔ کسی کارڈ کو چھونے سے اس کی تفصیل کھلتی ہے۔ اوپر والے حصے میں فرم کا نام اور لائسنس/یاددہانی/ترتیبات کے نشانات ہیں۔",
                "Help — Home",
                "The Home screen is your daily business snapshot: today's sales, receipts and key figures. Tap any card to open its detail. The top card carries your firm name and the licence / reminders / settings icons.");
        put("sec-dash",
                "مدد — ڈیش بورڈ",
                "ڈیش بورڈ میں منتخب مدت کے اعداد و شمار، چارٹ اور خلاصے ہیں۔ مدت بدلنے سے تمام اعداد اسی مدت کے ہو جاتے ہیں۔ کسی بلاک کو چھونے سے متعلقہ رپورٹ کھلتی ہے۔",
                "Help — Dashboard",
                "The Dashboard shows figures, charts and summaries for the selected period. Changing the period re-computes every figure for that period. Tap a block to open its report.");
        put("sec-stock",
                "مدد — اسٹاک",
                "اسٹاک سیکشن میں خام مال، تیار مال، پروڈکشن اور اسٹاک کی درستگی (ایڈجسٹمنٹ) شامل ہے۔ کسی آئٹم کو چھونے سے اس کا کھاتہ کھلتا ہے۔ تفصیل کے لیے اسٹاک اسکرین کی اپنی مدد دیکھیں (سوالیہ نشان اسٹاک اسکرین پر دبائیں)۔",
                "Help — Stock",
                "The Stock section covers raw materials, finished goods, production and stock adjustment. Tap any item to open its ledger. For detail, open the Stock screen's own help (tap the question mark while on the Stock screen).");
        put("sec-menu",
                "مدد — مینیو",
                "مینیو ایپ کے تمام حصوں کی فہرست ہے، گروپس میں بندھی ہوئی۔ کسی گروپ کو چھونے سے اس کے آپشن کھلتے ہیں؛ کسی سطر کو چھونے سے وہ اسکرین کھل جاتی ہے۔ جو حصے ترتیبات میں بند ہوں وہ یہاں نظر نہیں آتے — ان کا ڈیٹا حذف نہیں ہوتا، صرف چھپتا ہے۔",
                "Help — Menu",
                "The Menu lists every part of the app, grouped. Tap a group to open its options; tap a row to open that screen. Parts switched off in Settings do not appear here — their data is never deleted, only hidden.");
        HelpStock.load();
        HelpSales.load();
        HelpAccounts.load();
        HelpGeneral.load();
        HelpModules.load();
    }

    /**
     * Each call writes both maps under the same key, so an entry added here has text in both
     * languages. A repeated key replaces the earlier pair. Null texts are stored as given.
     */
    public static void put(String key, String ur, String urBody, String en, String enBody) {
        UR.put(key, new String[]{ur, urBody});
        EN.put(key, new String[]{en, enBody});
    }

    /**
     * Fallback order traced: with locale "en" and key "sec-home", the EN entry is returned. With
     * "en" and a key found only in UR, the Urdu pair is returned. With a key in neither map, the
     * result is the current table's "general" entry, or UR's "general" if that is missing too.
     * Under locale "ur", a missing key goes straight to UR "general".
     */
    private static String[] entry(String key) {
        Map<String, String[]> table = "ur".equals(Str.locale()) ? UR : EN;
        String[] e = table.get(key);
        if (e == null && table == EN) e = UR.get(key); // missing English entry falls back to Urdu
        if (e == null) e = table.get("general");
        return e != null ? e : UR.get("general");
    }

    /**
     * The result is null only when neither map holds "general". The fixed Urdu default then keeps
     * callers from getting null.
     */
    public static String title(String key) {
        String[] e = entry(key);
        return e != null ? e[0] : "مدد";
    }

    /**
     * Returns an empty body rather than null in the same no-"general" case, so callers can display
     * the result directly.
     */
    public static String body(String key) {
        String[] e = entry(key);
        return e != null ? e[1] : "";
    }

    /**
     * Checks both maps regardless of locale and ignores the "general" fallback. So this returns
     * true for a key present only in UR even when the locale is English; entry then serves the
     * Urdu text for it.
     */
    public static boolean has(String key) {
        return UR.containsKey(key) || EN.containsKey(key);
    }
}
