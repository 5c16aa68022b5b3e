package com.ralnoza.app;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stateless formatting helpers. Digits are always Western; separators, month names and AM/PM
 * markers follow the language.
 */
public final class Fmt {
    private Fmt() {}

    /** Maps a language tag to its formatting locale; anything else is US English. */
    public static Locale localeOf(String L) {
        // Only these six tags get their own locale. A null or unknown tag falls through to US
        // English.
        if ("ur".equals(L)) return new Locale("ur", "PK");
        if ("hi".equals(L)) return new Locale("hi", "IN");
        if ("ar".equals(L)) return new Locale("ar", "EG");
        if ("es".equals(L)) return new Locale("es", "ES");
        if ("fr".equals(L)) return new Locale("fr", "FR");
        if ("zh".equals(L)) return new Locale("zh", "CN");
        return Locale.US;
    }

    /** DecimalFormatSymbols for a language tag, always with Western digits. */
    private static DecimalFormatSymbols syms(String L) {
        DecimalFormatSymbols s = new DecimalFormatSymbols(localeOf(L));
        // Some locales' symbols carry native digits. Forcing the zero digit keeps Western digits
        // while the grouping and decimal separators still follow the locale.
        s.setZeroDigit('0');
        return s;
    }

    private static String grouped(double v, String L, int minDp, int maxDp) {
        NumberFormat nf = NumberFormat.getNumberInstance(localeOf(L));
        // Any other NumberFormat keeps its own symbols and rounding; only the fraction digits and
        // grouping below apply to it.
        if (nf instanceof DecimalFormat) {
            DecimalFormat df = (DecimalFormat) nf;
            df.setDecimalFormatSymbols(syms(L));
            // HALF_UP replaces DecimalFormat's default HALF_EVEN, so 2.5 at 0 places prints "3",
            // not "2".
            df.setRoundingMode(RoundingMode.HALF_UP);
        }
        nf.setMinimumFractionDigits(minDp);
        nf.setMaximumFractionDigits(maxDp);
        nf.setGroupingUsed(true);
        return nf.format(v);
    }

    /** Money — honours Ui.DECIMALS (0 = whole amounts, otherwise two decimals). */
    public static String money(double v, String L) {
        // Math.round runs before formatting, so ties go toward positive infinity: 1234.5 →
        // "1,235", but -2.5 → "-2".
        return Ui.DECIMALS == 0 ? grouped(Math.round(v), L, 0, 0) : grouped(v, L, 2, 2);
    }

    /**
     * Plain number — the document quantity format. A whole number prints whole;
     * a fraction keeps up to Ui.QDECIMALS places with trailing zeros trimmed.
     */
    public static String num(double v, String L) {
        // A value within 1e-7 of a whole number prints whole, so float noise such as 2.9999999999
        // shows as "3".
        if (Ui.QDECIMALS == 0 || Math.abs(v - Math.round(v)) < 1e-7) {
            return grouped(Math.round(v), L, 0, 0);
        }
        // The value is formatted to exactly QDECIMALS places, then zeros are trimmed. With 3
        // places, 1.5 → "1.500" → "1.5".
        String s = grouped(v, L, Ui.QDECIMALS, Ui.QDECIMALS);
        char dec = syms(L).getDecimalSeparator();
        // Trimming only happens after a separator, so a zero in the integer part ("10") is never
        // stripped.
        if (s.indexOf(dec) >= 0) {
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            // If every fraction digit was zero, the separator goes too. With 3 places, 2.0000004 →
            // "2.000" → "2".
            if (s.endsWith(String.valueOf(dec))) s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * "2026-05-01" → day, month name, year in the given language, or a numeric
     * day-first date when Ui.DATE_DMY is set. Anything unparsable is returned as given.
     */
    public static String fmtDate(String iso, String L) {
        if (iso == null) return "";
        try {
            // Fewer than three parts, or a non-numeric part, throws; the catch below then returns
            // the input unchanged. Only the month is range-checked, and the day prints as parsed.
            String[] p = iso.split("-");
            int year = Integer.parseInt(p[0]);
            int mo = Integer.parseInt(p[1]);
            int day = Integer.parseInt(p[2]);
            if (mo < 1 || mo > 12) return iso;
            // Day-first numeric form: 05/12/2026.
            if (Ui.DATE_DMY) {
                // Locale.US keeps Western digits whatever the default locale is. 2026-05-01 →
                // "01/05/2026".
                return String.format(Locale.US, "%02d/%02d/%04d", day, mo, year);
            }
            // The day is not zero-padded: "1 <month> 2026".
            return day + " " + Str.tIn("ui.month." + mo, L) + " " + year;
        } catch (Exception e) {
            return iso;
        }
    }

    /**
     * A full date-time such as {@code "05 Apr 2026, 03:45 PM"}: day, abbreviated
     * month name, year and a 12-hour clock with its AM/PM marker. The month name
     * and marker come from the language's locale; the numbers are Western digits.
     */
    public static String dateTime(long epochMillis, String L) {
        Date date = new Date(epochMillis);
        Locale locale = localeOf(L);
        // The month name and marker come from the locale. The numbers come from the Calendar and
        // are formatted with Locale.US below.
        String month = new SimpleDateFormat("MMM", locale).format(date);
        String marker = new SimpleDateFormat("a", locale).format(date);
        Calendar c = Calendar.getInstance(locale);
        c.setTime(date);
        int hour = c.get(Calendar.HOUR);   /* 0..11 */
        if (hour == 0) hour = 12;          /* 12-hour clock uses 12, not 00 */
        return String.format(Locale.US, "%02d %s %04d, %02d:%02d %s",
                c.get(Calendar.DAY_OF_MONTH), month, c.get(Calendar.YEAR),
                hour, c.get(Calendar.MINUTE), marker);
    }

    /** Money in the document language. */
    public static String moneyD(double v) { return money(v, Str.docLocale()); }

    /** Number in the document language. */
    public static String numD(double v) { return num(v, Str.docLocale()); }

    /** Date in the document language. */
    public static String fmtDateD(String iso) { return fmtDate(iso, Str.docLocale()); }
}
