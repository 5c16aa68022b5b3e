/*
 * Resolves display text by key in up to eight languages, with Urdu as the default and the
 * fallback. During class initialization, each chunk's key array and per-language arrays from
 * StrChunk0 to StrChunk19 are joined in the same chunk order. The result is one key table and
 * seven parallel value tables, so one index from a binary search over the keys picks the matching
 * entry in every language. Lookups depend on two mutable static values: the app locale set through
 * setLocale, and a document preference that either follows the app locale ("app") or fixes
 * documents to a code of its own. t reads the app locale and td reads the document locale, and
 * both go through tIn. tIn returns the key itself when the key is unknown, and the Urdu text when
 * the chosen language has none.
 */
package com.ralnoza.app;

import java.util.Arrays;

public final class Str {
    /**
     * Current app language code. It starts as "ur", and setLocale stores any non-null string
     * unchanged, so a code with no table of its own, such as "de", makes t return the Urdu
     * entries.
     */
    private static String locale = "ur";
    /**
     * The value "app" means documents follow the app locale. Any other value is used directly by
     * docLocale as the document language code.
     */
    private static String docPref = "app";
    /**
     * Static initializers run in textual order, so KEYS is built before the value tables, and
     * position i in each table belongs to KEYS[i]. The chunks' K arrays, taken in chunk order 0 to
     * 19, must together be sorted ascending by String.compareTo. Arrays.binarySearch in tIn needs
     * a sorted array and may otherwise miss keys that are present.
     */
    private static final String[] KEYS = joinK();
    /**
     * tIn falls back to UR[i] whenever the chosen language's entry is null or empty. It also uses
     * UR for "ur" and for every locale code not tested in tIn.
     */
    private static final String[] UR = joinU();
    private static final String[] EN = joinE();
    private static final String[] HI = joinH();
    private static final String[] AR = joinA();
    private static final String[] ES = joinS();
    private static final String[] FR = joinF();
    private static final String[] ZH = joinZ();

    private Str() {
    }

    /**
     * A null code resets to the Urdu default instead of being stored, so locale is never null and
     * docLocale can never return null.
     */
    public static void setLocale(String code) {
        if (code == null) {
            code = "ur";
        }
        locale = code;
        // Uses the same exact, case-sensitive test as isEn, so L.EN becomes true only for "en".
        // For example, "EN" or "en-US" sets it false, and both also fall through to the Urdu table
        // in tIn.
        L.EN = "en".equals(code);
    }

    public static String locale() {
        return locale;
    }

    public static boolean isEn() {
        return "en".equals(locale);
    }

    /**
     * Only "ur" and "ar" count as right-to-left. null and every other code return false.
     */
    public static boolean isRtl(String code) {
        return "ur".equals(code) || "ar".equals(code);
    }

    /**
     * Checks the app locale, not docLocale. A document fixed to "ar" under an English app
     * therefore still gets false here.
     */
    public static boolean isRtl() {
        return isRtl(locale);
    }

    /**
     * null restores the "app" default, so docPref is never null and docLocale never returns null.
     */
    public static void setDocPref(String pref) {
        docPref = pref == null ? "app" : pref;
    }

    public static String docPref() {
        return docPref;
    }

    /**
     * Example: with locale "en" and docPref "app" the result is "en". With docPref "fr" the result
     * is "fr" whatever the app locale is.
     */
    public static String docLocale() {
        return "app".equals(docPref) ? locale : docPref;
    }

    public static String t(String key) {
        return tIn(key, locale);
    }

    /**
     * Example: the app locale is "ur" and docPref is "en", so td reads the English table while t
     * on the same key still reads the Urdu one.
     */
    public static String td(String key) {
        return tIn(key, docLocale());
    }

    /**
     * Takes a key and a language code. A missing key returns the key, a missing or empty
     * translation returns the Urdu entry, and an unknown code returns the Urdu entry. No path
     * returns a value from a different key.
     */
    public static String tIn(String key, String loc) {
        // A missing key gives a negative insertion point. With duplicate keys, any one of the
        // matching positions may be returned. When KEYS is not empty, a null key throws
        // NullPointerException from the String comparison.
        int i = Arrays.binarySearch(KEYS, key);
        // An unknown key comes back unchanged, so missing text shows up as the raw key instead of
        // an exception.
        if (i < 0) {
            return key;
        }
        // Codes are compared exactly and case-sensitively. "ur" and any code not listed, such as
        // "de" or "EN", fall through to UR[i].
        String v = "en".equals(loc) ? EN[i] : "hi".equals(loc) ? HI[i] : "ar".equals(loc) ? AR[i] : "es".equals(loc) ? ES[i] : "fr".equals(loc) ? FR[i] : "zh".equals(loc) ? ZH[i] : UR[i];
        // Example: loc "fr" with an empty FR[i] yields UR[i]. UR[i] itself is returned even if it
        // is null or empty, because no later fallback exists.
        return (v == null || v.isEmpty()) ? UR[i] : v;
    }

    /**
     * The total number of keys across StrChunk0 to StrChunk19, the capacity of every joined array.
     * It is summed from the chunks themselves, so adding or removing a key in a chunk needs no
     * change here.
     */
    private static int total() {
        return StrChunk0.K.length + StrChunk1.K.length + StrChunk2.K.length + StrChunk3.K.length
                + StrChunk4.K.length + StrChunk5.K.length + StrChunk6.K.length + StrChunk7.K.length
                + StrChunk8.K.length + StrChunk9.K.length + StrChunk10.K.length + StrChunk11.K.length
                + StrChunk12.K.length + StrChunk13.K.length + StrChunk14.K.length + StrChunk15.K.length
                + StrChunk16.K.length + StrChunk17.K.length + StrChunk18.K.length + StrChunk19.K.length;
    }

    /**
     * Runs once, during class initialization. The capacity from total() equals the total number of
     * keys across StrChunk0 to StrChunk19, so every slot is filled and the binary search in tIn
     * never meets a null slot.
     */
    private static String[] joinK() {
        String[] a = new String[total()];
        // Write offset into the joined array. After each chunk it advances by that chunk's key
        // count. For example, chunks of 40 and 35 keys place chunk 1 at offset 40 and chunk 2 at
        // offset 75.
        int i = 0;
        System.arraycopy(StrChunk0.K, 0, a, i, StrChunk0.K.length);
        i += StrChunk0.K.length;
        System.arraycopy(StrChunk1.K, 0, a, i, StrChunk1.K.length);
        i += StrChunk1.K.length;
        System.arraycopy(StrChunk2.K, 0, a, i, StrChunk2.K.length);
        i += StrChunk2.K.length;
        System.arraycopy(StrChunk3.K, 0, a, i, StrChunk3.K.length);
        i += StrChunk3.K.length;
        System.arraycopy(StrChunk4.K, 0, a, i, StrChunk4.K.length);
        i += StrChunk4.K.length;
        System.arraycopy(StrChunk5.K, 0, a, i, StrChunk5.K.length);
        i += StrChunk5.K.length;
        System.arraycopy(StrChunk6.K, 0, a, i, StrChunk6.K.length);
        i += StrChunk6.K.length;
        System.arraycopy(StrChunk7.K, 0, a, i, StrChunk7.K.length);
        i += StrChunk7.K.length;
        System.arraycopy(StrChunk8.K, 0, a, i, StrChunk8.K.length);
        i += StrChunk8.K.length;
        System.arraycopy(StrChunk9.K, 0, a, i, StrChunk9.K.length);
        i += StrChunk9.K.length;
        System.arraycopy(StrChunk10.K, 0, a, i, StrChunk10.K.length);
        i += StrChunk10.K.length;
        System.arraycopy(StrChunk11.K, 0, a, i, StrChunk11.K.length);
        i += StrChunk11.K.length;
        System.arraycopy(StrChunk12.K, 0, a, i, StrChunk12.K.length);
        i += StrChunk12.K.length;
        System.arraycopy(StrChunk13.K, 0, a, i, StrChunk13.K.length);
        i += StrChunk13.K.length;
        System.arraycopy(StrChunk14.K, 0, a, i, StrChunk14.K.length);
        i += StrChunk14.K.length;
        System.arraycopy(StrChunk15.K, 0, a, i, StrChunk15.K.length);
        i += StrChunk15.K.length;
        System.arraycopy(StrChunk16.K, 0, a, i, StrChunk16.K.length);
        i += StrChunk16.K.length;
        System.arraycopy(StrChunk17.K, 0, a, i, StrChunk17.K.length);
        i += StrChunk17.K.length;
        System.arraycopy(StrChunk18.K, 0, a, i, StrChunk18.K.length);
        i += StrChunk18.K.length;
        // The last chunk ends exactly at the capacity: its offset plus StrChunk19.K.length equals
        // total().
        System.arraycopy(StrChunk19.K, 0, a, i, StrChunk19.K.length);
        i += StrChunk19.K.length;
        return a;
    }

    /**
     * Builds the Urdu table. The capacity comes from the key counts, but the offsets advance by
     * the U lengths. Copying in the same chunk order as joinK keeps UR[i] aligned with KEYS[i].
     */
    private static String[] joinU() {
        String[] a = new String[total()];
        int i = 0;
        // Each chunk's U array must be exactly as long as its K. A shorter one shifts every later
        // chunk's text onto the wrong keys and leaves nulls at the end. A longer one makes
        // arraycopy throw during class initialization, so Str fails to load.
        System.arraycopy(StrChunk0.U, 0, a, i, StrChunk0.U.length);
        i += StrChunk0.U.length;
        System.arraycopy(StrChunk1.U, 0, a, i, StrChunk1.U.length);
        i += StrChunk1.U.length;
        System.arraycopy(StrChunk2.U, 0, a, i, StrChunk2.U.length);
        i += StrChunk2.U.length;
        System.arraycopy(StrChunk3.U, 0, a, i, StrChunk3.U.length);
        i += StrChunk3.U.length;
        System.arraycopy(StrChunk4.U, 0, a, i, StrChunk4.U.length);
        i += StrChunk4.U.length;
        System.arraycopy(StrChunk5.U, 0, a, i, StrChunk5.U.length);
        i += StrChunk5.U.length;
        System.arraycopy(StrChunk6.U, 0, a, i, StrChunk6.U.length);
        i += StrChunk6.U.length;
        System.arraycopy(StrChunk7.U, 0, a, i, StrChunk7.U.length);
        i += StrChunk7.U.length;
        System.arraycopy(StrChunk8.U, 0, a, i, StrChunk8.U.length);
        i += StrChunk8.U.length;
        System.arraycopy(StrChunk9.U, 0, a, i, StrChunk9.U.length);
        i += StrChunk9.U.length;
        System.arraycopy(StrChunk10.U, 0, a, i, StrChunk10.U.length);
        i += StrChunk10.U.length;
        System.arraycopy(StrChunk11.U, 0, a, i, StrChunk11.U.length);
        i += StrChunk11.U.length;
        System.arraycopy(StrChunk12.U, 0, a, i, StrChunk12.U.length);
        i += StrChunk12.U.length;
        System.arraycopy(StrChunk13.U, 0, a, i, StrChunk13.U.length);
        i += StrChunk13.U.length;
        System.arraycopy(StrChunk14.U, 0, a, i, StrChunk14.U.length);
        i += StrChunk14.U.length;
        System.arraycopy(StrChunk15.U, 0, a, i, StrChunk15.U.length);
        i += StrChunk15.U.length;
        System.arraycopy(StrChunk16.U, 0, a, i, StrChunk16.U.length);
        i += StrChunk16.U.length;
        System.arraycopy(StrChunk17.U, 0, a, i, StrChunk17.U.length);
        i += StrChunk17.U.length;
        System.arraycopy(StrChunk18.U, 0, a, i, StrChunk18.U.length);
        i += StrChunk18.U.length;
        System.arraycopy(StrChunk19.U, 0, a, i, StrChunk19.U.length);
        i += StrChunk19.U.length;
        return a;
    }

    /**
     * Table read for locale "en", built with the same offset rule as joinU, so each chunk's E must
     * match its K in length and order. A null or empty entry here is not an error, because tIn
     * replaces it with UR at the same index.
     */
    private static String[] joinE() {
        String[] a = new String[total()];
        int i = 0;
        // The offset advances by the E length, so one short E array pushes every English string
        // after it onto the next keys.
        System.arraycopy(StrChunk0.E, 0, a, i, StrChunk0.E.length);
        i += StrChunk0.E.length;
        System.arraycopy(StrChunk1.E, 0, a, i, StrChunk1.E.length);
        i += StrChunk1.E.length;
        System.arraycopy(StrChunk2.E, 0, a, i, StrChunk2.E.length);
        i += StrChunk2.E.length;
        System.arraycopy(StrChunk3.E, 0, a, i, StrChunk3.E.length);
        i += StrChunk3.E.length;
        System.arraycopy(StrChunk4.E, 0, a, i, StrChunk4.E.length);
        i += StrChunk4.E.length;
        System.arraycopy(StrChunk5.E, 0, a, i, StrChunk5.E.length);
        i += StrChunk5.E.length;
        System.arraycopy(StrChunk6.E, 0, a, i, StrChunk6.E.length);
        i += StrChunk6.E.length;
        System.arraycopy(StrChunk7.E, 0, a, i, StrChunk7.E.length);
        i += StrChunk7.E.length;
        System.arraycopy(StrChunk8.E, 0, a, i, StrChunk8.E.length);
        i += StrChunk8.E.length;
        System.arraycopy(StrChunk9.E, 0, a, i, StrChunk9.E.length);
        i += StrChunk9.E.length;
        System.arraycopy(StrChunk10.E, 0, a, i, StrChunk10.E.length);
        i += StrChunk10.E.length;
        System.arraycopy(StrChunk11.E, 0, a, i, StrChunk11.E.length);
        i += StrChunk11.E.length;
        System.arraycopy(StrChunk12.E, 0, a, i, StrChunk12.E.length);
        i += StrChunk12.E.length;
        System.arraycopy(StrChunk13.E, 0, a, i, StrChunk13.E.length);
        i += StrChunk13.E.length;
        System.arraycopy(StrChunk14.E, 0, a, i, StrChunk14.E.length);
        i += StrChunk14.E.length;
        System.arraycopy(StrChunk15.E, 0, a, i, StrChunk15.E.length);
        i += StrChunk15.E.length;
        System.arraycopy(StrChunk16.E, 0, a, i, StrChunk16.E.length);
        i += StrChunk16.E.length;
        System.arraycopy(StrChunk17.E, 0, a, i, StrChunk17.E.length);
        i += StrChunk17.E.length;
        System.arraycopy(StrChunk18.E, 0, a, i, StrChunk18.E.length);
        i += StrChunk18.E.length;
        System.arraycopy(StrChunk19.E, 0, a, i, StrChunk19.E.length);
        i += StrChunk19.E.length;
        return a;
    }

    /**
     * Table read for locale "hi". Each chunk's H must be as long as its K, or later entries land
     * on the wrong keys.
     */
    private static String[] joinH() {
        String[] a = new String[total()];
        int i = 0;
        System.arraycopy(StrChunk0.H, 0, a, i, StrChunk0.H.length);
        i += StrChunk0.H.length;
        System.arraycopy(StrChunk1.H, 0, a, i, StrChunk1.H.length);
        i += StrChunk1.H.length;
        System.arraycopy(StrChunk2.H, 0, a, i, StrChunk2.H.length);
        i += StrChunk2.H.length;
        System.arraycopy(StrChunk3.H, 0, a, i, StrChunk3.H.length);
        i += StrChunk3.H.length;
        System.arraycopy(StrChunk4.H, 0, a, i, StrChunk4.H.length);
        i += StrChunk4.H.length;
        System.arraycopy(StrChunk5.H, 0, a, i, StrChunk5.H.length);
        i += StrChunk5.H.length;
        System.arraycopy(StrChunk6.H, 0, a, i, StrChunk6.H.length);
        i += StrChunk6.H.length;
        System.arraycopy(StrChunk7.H, 0, a, i, StrChunk7.H.length);
        i += StrChunk7.H.length;
        System.arraycopy(StrChunk8.H, 0, a, i, StrChunk8.H.length);
        i += StrChunk8.H.length;
        System.arraycopy(StrChunk9.H, 0, a, i, StrChunk9.H.length);
        i += StrChunk9.H.length;
        System.arraycopy(StrChunk10.H, 0, a, i, StrChunk10.H.length);
        i += StrChunk10.H.length;
        System.arraycopy(StrChunk11.H, 0, a, i, StrChunk11.H.length);
        i += StrChunk11.H.length;
        System.arraycopy(StrChunk12.H, 0, a, i, StrChunk12.H.length);
        i += StrChunk12.H.length;
        System.arraycopy(StrChunk13.H, 0, a, i, StrChunk13.H.length);
        i += StrChunk13.H.length;
        System.arraycopy(StrChunk14.H, 0, a, i, StrChunk14.H.length);
        i += StrChunk14.H.length;
        System.arraycopy(StrChunk15.H, 0, a, i, StrChunk15.H.length);
        i += StrChunk15.H.length;
        System.arraycopy(StrChunk16.H, 0, a, i, StrChunk16.H.length);
        i += StrChunk16.H.length;
        System.arraycopy(StrChunk17.H, 0, a, i, StrChunk17.H.length);
        i += StrChunk17.H.length;
        System.arraycopy(StrChunk18.H, 0, a, i, StrChunk18.H.length);
        i += StrChunk18.H.length;
        System.arraycopy(StrChunk19.H, 0, a, i, StrChunk19.H.length);
        i += StrChunk19.H.length;
        return a;
    }

    /**
     * Table read for locale "ar", one of the two codes isRtl reports as right-to-left. The same
     * chunk-length rule applies.
     */
    private static String[] joinA() {
        String[] a = new String[total()];
        int i = 0;
        System.arraycopy(StrChunk0.A, 0, a, i, StrChunk0.A.length);
        i += StrChunk0.A.length;
        System.arraycopy(StrChunk1.A, 0, a, i, StrChunk1.A.length);
        i += StrChunk1.A.length;
        System.arraycopy(StrChunk2.A, 0, a, i, StrChunk2.A.length);
        i += StrChunk2.A.length;
        System.arraycopy(StrChunk3.A, 0, a, i, StrChunk3.A.length);
        i += StrChunk3.A.length;
        System.arraycopy(StrChunk4.A, 0, a, i, StrChunk4.A.length);
        i += StrChunk4.A.length;
        System.arraycopy(StrChunk5.A, 0, a, i, StrChunk5.A.length);
        i += StrChunk5.A.length;
        System.arraycopy(StrChunk6.A, 0, a, i, StrChunk6.A.length);
        i += StrChunk6.A.length;
        System.arraycopy(StrChunk7.A, 0, a, i, StrChunk7.A.length);
        i += StrChunk7.A.length;
        System.arraycopy(StrChunk8.A, 0, a, i, StrChunk8.A.length);
        i += StrChunk8.A.length;
        System.arraycopy(StrChunk9.A, 0, a, i, StrChunk9.A.length);
        i += StrChunk9.A.length;
        System.arraycopy(StrChunk10.A, 0, a, i, StrChunk10.A.length);
        i += StrChunk10.A.length;
        System.arraycopy(StrChunk11.A, 0, a, i, StrChunk11.A.length);
        i += StrChunk11.A.length;
        System.arraycopy(StrChunk12.A, 0, a, i, StrChunk12.A.length);
        i += StrChunk12.A.length;
        System.arraycopy(StrChunk13.A, 0, a, i, StrChunk13.A.length);
        i += StrChunk13.A.length;
        System.arraycopy(StrChunk14.A, 0, a, i, StrChunk14.A.length);
        i += StrChunk14.A.length;
        System.arraycopy(StrChunk15.A, 0, a, i, StrChunk15.A.length);
        i += StrChunk15.A.length;
        System.arraycopy(StrChunk16.A, 0, a, i, StrChunk16.A.length);
        i += StrChunk16.A.length;
        System.arraycopy(StrChunk17.A, 0, a, i, StrChunk17.A.length);
        i += StrChunk17.A.length;
        System.arraycopy(StrChunk18.A, 0, a, i, StrChunk18.A.length);
        i += StrChunk18.A.length;
        System.arraycopy(StrChunk19.A, 0, a, i, StrChunk19.A.length);
        i += StrChunk19.A.length;
        return a;
    }

    /**
     * Table read for locale "es". Entries follow KEYS chunk by chunk, and an empty string falls
     * back to Urdu in tIn.
     */
    private static String[] joinS() {
        String[] a = new String[total()];
        int i = 0;
        System.arraycopy(StrChunk0.S, 0, a, i, StrChunk0.S.length);
        i += StrChunk0.S.length;
        System.arraycopy(StrChunk1.S, 0, a, i, StrChunk1.S.length);
        i += StrChunk1.S.length;
        System.arraycopy(StrChunk2.S, 0, a, i, StrChunk2.S.length);
        i += StrChunk2.S.length;
        System.arraycopy(StrChunk3.S, 0, a, i, StrChunk3.S.length);
        i += StrChunk3.S.length;
        System.arraycopy(StrChunk4.S, 0, a, i, StrChunk4.S.length);
        i += StrChunk4.S.length;
        System.arraycopy(StrChunk5.S, 0, a, i, StrChunk5.S.length);
        i += StrChunk5.S.length;
        System.arraycopy(StrChunk6.S, 0, a, i, StrChunk6.S.length);
        i += StrChunk6.S.length;
        System.arraycopy(StrChunk7.S, 0, a, i, StrChunk7.S.length);
        i += StrChunk7.S.length;
        System.arraycopy(StrChunk8.S, 0, a, i, StrChunk8.S.length);
        i += StrChunk8.S.length;
        System.arraycopy(StrChunk9.S, 0, a, i, StrChunk9.S.length);
        i += StrChunk9.S.length;
        System.arraycopy(StrChunk10.S, 0, a, i, StrChunk10.S.length);
        i += StrChunk10.S.length;
        System.arraycopy(StrChunk11.S, 0, a, i, StrChunk11.S.length);
        i += StrChunk11.S.length;
        System.arraycopy(StrChunk12.S, 0, a, i, StrChunk12.S.length);
        i += StrChunk12.S.length;
        System.arraycopy(StrChunk13.S, 0, a, i, StrChunk13.S.length);
        i += StrChunk13.S.length;
        System.arraycopy(StrChunk14.S, 0, a, i, StrChunk14.S.length);
        i += StrChunk14.S.length;
        System.arraycopy(StrChunk15.S, 0, a, i, StrChunk15.S.length);
        i += StrChunk15.S.length;
        System.arraycopy(StrChunk16.S, 0, a, i, StrChunk16.S.length);
        i += StrChunk16.S.length;
        System.arraycopy(StrChunk17.S, 0, a, i, StrChunk17.S.length);
        i += StrChunk17.S.length;
        System.arraycopy(StrChunk18.S, 0, a, i, StrChunk18.S.length);
        i += StrChunk18.S.length;
        System.arraycopy(StrChunk19.S, 0, a, i, StrChunk19.S.length);
        i += StrChunk19.S.length;
        return a;
    }

    /**
     * Table read for locale "fr". The capacity comes from total(), so a chunk F array longer than
     * its K throws while the class is initializing.
     */
    private static String[] joinF() {
        String[] a = new String[total()];
        int i = 0;
        System.arraycopy(StrChunk0.F, 0, a, i, StrChunk0.F.length);
        i += StrChunk0.F.length;
        System.arraycopy(StrChunk1.F, 0, a, i, StrChunk1.F.length);
        i += StrChunk1.F.length;
        System.arraycopy(StrChunk2.F, 0, a, i, StrChunk2.F.length);
        i += StrChunk2.F.length;
        System.arraycopy(StrChunk3.F, 0, a, i, StrChunk3.F.length);
        i += StrChunk3.F.length;
        System.arraycopy(StrChunk4.F, 0, a, i, StrChunk4.F.length);
        i += StrChunk4.F.length;
        System.arraycopy(StrChunk5.F, 0, a, i, StrChunk5.F.length);
        i += StrChunk5.F.length;
        System.arraycopy(StrChunk6.F, 0, a, i, StrChunk6.F.length);
        i += StrChunk6.F.length;
        System.arraycopy(StrChunk7.F, 0, a, i, StrChunk7.F.length);
        i += StrChunk7.F.length;
        System.arraycopy(StrChunk8.F, 0, a, i, StrChunk8.F.length);
        i += StrChunk8.F.length;
        System.arraycopy(StrChunk9.F, 0, a, i, StrChunk9.F.length);
        i += StrChunk9.F.length;
        System.arraycopy(StrChunk10.F, 0, a, i, StrChunk10.F.length);
        i += StrChunk10.F.length;
        System.arraycopy(StrChunk11.F, 0, a, i, StrChunk11.F.length);
        i += StrChunk11.F.length;
        System.arraycopy(StrChunk12.F, 0, a, i, StrChunk12.F.length);
        i += StrChunk12.F.length;
        System.arraycopy(StrChunk13.F, 0, a, i, StrChunk13.F.length);
        i += StrChunk13.F.length;
        System.arraycopy(StrChunk14.F, 0, a, i, StrChunk14.F.length);
        i += StrChunk14.F.length;
        System.arraycopy(StrChunk15.F, 0, a, i, StrChunk15.F.length);
        i += StrChunk15.F.length;
        System.arraycopy(StrChunk16.F, 0, a, i, StrChunk16.F.length);
        i += StrChunk16.F.length;
        System.arraycopy(StrChunk17.F, 0, a, i, StrChunk17.F.length);
        i += StrChunk17.F.length;
        System.arraycopy(StrChunk18.F, 0, a, i, StrChunk18.F.length);
        i += StrChunk18.F.length;
        System.arraycopy(StrChunk19.F, 0, a, i, StrChunk19.F.length);
        i += StrChunk19.F.length;
        return a;
    }

    /**
     * Table read for locale "zh". It is the last static table initialized, so it is built after
     * all the others.
     */
    private static String[] joinZ() {
        String[] a = new String[total()];
        int i = 0;
        System.arraycopy(StrChunk0.Z, 0, a, i, StrChunk0.Z.length);
        i += StrChunk0.Z.length;
        System.arraycopy(StrChunk1.Z, 0, a, i, StrChunk1.Z.length);
        i += StrChunk1.Z.length;
        System.arraycopy(StrChunk2.Z, 0, a, i, StrChunk2.Z.length);
        i += StrChunk2.Z.length;
        System.arraycopy(StrChunk3.Z, 0, a, i, StrChunk3.Z.length);
        i += StrChunk3.Z.length;
        System.arraycopy(StrChunk4.Z, 0, a, i, StrChunk4.Z.length);
        i += StrChunk4.Z.length;
        System.arraycopy(StrChunk5.Z, 0, a, i, StrChunk5.Z.length);
        i += StrChunk5.Z.length;
        System.arraycopy(StrChunk6.Z, 0, a, i, StrChunk6.Z.length);
        i += StrChunk6.Z.length;
        System.arraycopy(StrChunk7.Z, 0, a, i, StrChunk7.Z.length);
        i += StrChunk7.Z.length;
        System.arraycopy(StrChunk8.Z, 0, a, i, StrChunk8.Z.length);
        i += StrChunk8.Z.length;
        System.arraycopy(StrChunk9.Z, 0, a, i, StrChunk9.Z.length);
        i += StrChunk9.Z.length;
        System.arraycopy(StrChunk10.Z, 0, a, i, StrChunk10.Z.length);
        i += StrChunk10.Z.length;
        System.arraycopy(StrChunk11.Z, 0, a, i, StrChunk11.Z.length);
        i += StrChunk11.Z.length;
        System.arraycopy(StrChunk12.Z, 0, a, i, StrChunk12.Z.length);
        i += StrChunk12.Z.length;
        System.arraycopy(StrChunk13.Z, 0, a, i, StrChunk13.Z.length);
        i += StrChunk13.Z.length;
        System.arraycopy(StrChunk14.Z, 0, a, i, StrChunk14.Z.length);
        i += StrChunk14.Z.length;
        System.arraycopy(StrChunk15.Z, 0, a, i, StrChunk15.Z.length);
        i += StrChunk15.Z.length;
        System.arraycopy(StrChunk16.Z, 0, a, i, StrChunk16.Z.length);
        i += StrChunk16.Z.length;
        System.arraycopy(StrChunk17.Z, 0, a, i, StrChunk17.Z.length);
        i += StrChunk17.Z.length;
        System.arraycopy(StrChunk18.Z, 0, a, i, StrChunk18.Z.length);
        i += StrChunk18.Z.length;
        // This last copy brings the end of the table to total() only when each earlier Z array
        // matched its chunk's K in length.
        System.arraycopy(StrChunk19.Z, 0, a, i, StrChunk19.Z.length);
        i += StrChunk19.Z.length;
        return a;
    }
}
