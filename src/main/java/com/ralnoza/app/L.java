package com.ralnoza.app;

/** Picks between an Urdu and an English text by the current locale. */
public class L {
    /** Returns the Urdu text under the Urdu locale, otherwise the English text. */
    public static String t(String urduStr, String englishStr) {
        // Any locale other than "ur", including null, gets the English text.
        return "ur".equals(Str.locale()) ? urduStr : englishStr;
    }
    public static boolean EN = false;
}
