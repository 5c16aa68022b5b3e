package com.ralnoza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Shared UI helpers: owns the colour palette, theme switching and the
 *  view-building helpers (cards, buttons, inputs, dialogs, sheets).
 */
public class Ui {
    public static final int THEME_LIGHT = 0, THEME_DARK = 1, THEME_SOFTBLUE = 2, THEME_GRAPHITE = 3;

    /**
     * These fields are read when a view is built, not when it draws. A theme change only reaches
     * views created after applyThemeId or applyTheme has run. Until then they hold a dark palette,
     * in line with DARK=true and THEME_ID=1.
     */
    public static int HEADER =Color.rgb(6,42,61);
    public static int BG =Color.rgb(11,27,38);
    public static int CARD =Color.rgb(22,35,42);
    public static int SURFACE=Color.rgb(22,35,42);
    public static int SURFACE2=Color.rgb(15,28,34);
    public static int BLUE=Color.rgb(63,169,206);
    public static int ACCENT=Color.rgb(63,169,206);
    public static int CTA=Color.rgb(242,85,110);
    public static int RED=Color.rgb(242,85,110);
    public static int DANGER=Color.rgb(242,85,110);
    public static int DANGER_BG=Color.rgb(61,29,26);
    public static int GREEN=Color.rgb(43,217,143);
    public static int SUCCESS=Color.rgb(43,217,143);
    public static int SUCCESS_BG=Color.rgb(18,54,42);
    public static int GREY=Color.rgb(157,178,189);
    public static int DIM=Color.rgb(157,178,189);
    public static int ORANGE=Color.rgb(245,200,110);
    public static int AMBER=Color.rgb(245,200,110);
    public static int AMBER_BG=Color.rgb(58,47,20);
    public static int INK=Color.rgb(230,238,242);
    public static int TEXT=Color.rgb(230,238,242);
    public static int BORDER=Color.rgb(43,63,71);
    public static int DIVIDER=Color.rgb(43,63,71);
    public static int CHIP_BG=Color.rgb(14,52,70);
    public static int WARN_BG=Color.rgb(58,47,20);
    public static int LINE_GREY=Color.rgb(168,179,186);
    public static int TITLEBAR=Color.rgb(22,35,42);
    public static int ACCENT_DARK=Color.rgb(124,196,228);
    public static int ACCENT_SOFT=Color.rgb(14,52,70);
    public static int PRIMARY=Color.rgb(15,118,110);
    public static int CTA_DARK=Color.rgb(214,58,84);
    public static int BTN_BG=Color.rgb(27,44,52);
    public static int INPUT_BG=Color.rgb(15,28,34);
    public static int WINBAR_BG=Color.rgb(15,28,34);
    public static int TOAST_BG=Color.rgb(15,118,110);
    public static int SCRIM =Color.argb(166,0,0,0);
    public static boolean DARK = true;
    public static int THEME_ID = 1;
    public static final String[] THEME_KEYS = {"theme.light", "theme.dark", "theme.softblue", "theme.graphite"};
    // Preview swatch per theme: background, surface, accent, text.
    public static int[][] THEME_SWATCH = {
        {Color.rgb(245,247,250), Color.rgb(255,255,255), Color.rgb(37,99,166), Color.rgb(24,34,48)},
        {Color.rgb(11,27,38), Color.rgb(22,35,42), Color.rgb(63,169,206), Color.rgb(230,238,242)},
        {Color.rgb(232,237,242), Color.rgb(255,255,255), Color.rgb(82,119,158), Color.rgb(23,34,43)},
        {Color.rgb(235,236,238), Color.rgb(248,249,250), Color.rgb(84,104,122), Color.rgb(34,38,43)}};
    public static String CUR = "Rs";
    public static final int FLUENT_NEUTRAL_DARK = Color.rgb(32,31,30);
    public static final int FLUENT_NEUTRAL_LIGHT = Color.rgb(255,255,255);
    public static final int FLUENT_BLUE = Color.rgb(0,120,212);
    public static final int SHARE_ICON_BLACK = Color.rgb(0,0,0);
    public static final int SHARE_ICON_WHITE = Color.rgb(255,255,255);
    public static int DECIMALS = 2;
    public static int QDECIMALS = 2;
    public static boolean DATE_DMY = false;

    // Standard heights/paddings
    public static final int RADIUS_DP=12, BUTTON_RADIUS_DP=10, INPUT_RADIUS_DP=8,
        DIALOG_RADIUS_DP=16,
        STAT_GAP_DP=8, BLOCK_MARGIN_DP=8,
        // Button hierarchy: 48 hero, 46 nav, 40 secondary.
        BUTTON_PRIMARY_HEIGHT_DP=48,
        BUTTON_FAB_HEIGHT_DP=46,
        BUTTON_BAR_HEIGHT_DP=46,
        BUTTON_SMALL_HEIGHT_DP=40,
        BUTTON_MARGIN_V_DP=4, BUTTON_MARGIN_H_DP=10,
        BUTTON_STACK_GAP_DP=8, PAGE_PAD_DP=8,
        ICON_SIZE_STANDARD_DP=20, ICON_SIZE_COMPACT_DP=16, ICON_SIZE_MAX_DP=24,
        ICON_BTN_BOX_DP=44, ICON_BTN_GLYPH_DP=22,
        TAB_BAR_HEIGHT_DP=56,
        CHIP_GAP_DP=6,
        // Elevation tokens.
        ELEV_BLOCK=2, ELEV_PRESSED=1, ELEV_BUTTON=3, ELEV_CHROME=4, ELEV_FLOAT=8;
    public static final float FONT_LABEL_SP=13f, FONT_FIELD_SP=16f, FONT_BUTTON_SP=13f, FONT_TOGGLE_SP=13f,
        FONT_MIN_SP=12f,
        FONT_BUTTON_PRIMARY_SP=15f, FONT_BUTTON_BAR_SP=14f,
        BUTTON_PRIMARY_TEXT_SP=16f, BUTTON_SMALL_TEXT_SP=14f,
        BUTTON_FAB_TEXT_SP=15f, BUTTON_BAR_TEXT_SP=15f,
        // Visual hierarchy: one larger page heading, one calm section heading,
        // readable body prose, small metadata.
        TYPE_HEADING_SP=21f, TYPE_SUBHEADING_SP=17f,
        TYPE_BODY_SP=15f, TYPE_LABEL_SP=16f,
        TYPE_SECONDARY_SP=14f, TYPE_SMALL_SP=13f;
    public static final float PRESS_DIM_FACTOR=0.86f;

    public static int clampThemeId(int id){
        // THEME_SWATCH's length bounds the valid ids, so its rows must stay in the same order as
        // the THEME_* constants and THEME_KEYS. A negative id or one past the last row falls back
        // to light.
        return (id<0 || id>=THEME_SWATCH.length) ? THEME_LIGHT : id;
    }
    /**
     * Dark is applied whole. Every other id first resets to the full light palette through
     * applyTheme(false) and then overrides only the fields listed below. Any field a branch leaves
     * out keeps its light value, so these blocks must stay after that call.
     */
    public static void applyThemeId(int id){
        id=clampThemeId(id);
        THEME_ID=id;
        // The early return matters: DARK=false and the light-theme overrides below must never run
        // for the dark theme.
        if(id==THEME_DARK){ applyTheme(true); return; }
        applyTheme(false);
        DARK=false;
        if(id==THEME_SOFTBLUE){
            BG=Color.rgb(232,237,242); SURFACE2=Color.rgb(221,229,236);
            HEADER=Color.rgb(62, 84, 106); TITLEBAR=Color.rgb(255, 255, 255);
            BLUE=Color.rgb(82,119,158); ACCENT=Color.rgb(82,119,158); ACCENT_DARK=Color.rgb(61,90,120);
            ACCENT_SOFT=Color.rgb(221,229,236); PRIMARY=Color.rgb(62, 96, 128); CHIP_BG=Color.rgb(221,229,236);
            BORDER=Color.rgb(201,212,222); DIVIDER=Color.rgb(201,212,222); GREY=Color.rgb(84,102,116); DIM=Color.rgb(84,102,116);
            CTA=Color.rgb(216,74,95); RED=Color.rgb(216,74,95); DANGER=Color.rgb(216,74,95);
            GREEN=Color.rgb(62, 155, 116); SUCCESS=Color.rgb(62, 155, 116);
            TOAST_BG=Color.rgb(82,119,158); WINBAR_BG=Color.rgb(232,237,242);
        } else if(id==THEME_GRAPHITE){
            BG=Color.rgb(235,236,238); SURFACE2=Color.rgb(222,224,227);
            HEADER=Color.rgb(74, 85, 96); TITLEBAR=Color.rgb(248, 249, 250); CARD=Color.rgb(248, 249, 250); SURFACE=Color.rgb(248, 249, 250);
            BLUE=Color.rgb(84,104,122); ACCENT=Color.rgb(84,104,122); ACCENT_DARK=Color.rgb(62,76,89);
            ACCENT_SOFT=Color.rgb(226,229,233); PRIMARY=Color.rgb(84,104,122); CHIP_BG=Color.rgb(222,224,227);
            BORDER=Color.rgb(211,215,220); DIVIDER=Color.rgb(211,215,220); INK=Color.rgb(34,38,43); TEXT=Color.rgb(34,38,43);
            GREY=Color.rgb(90,97,105); DIM=Color.rgb(90,97,105);
            CTA=Color.rgb(194,72,90); RED=Color.rgb(194,72,90); DANGER=Color.rgb(194,72,90);
            GREEN=Color.rgb(62, 142, 95); SUCCESS=Color.rgb(62, 142, 95);
            BTN_BG=Color.rgb(248, 249, 250); INPUT_BG=Color.rgb(248, 249, 250); TOAST_BG=Color.rgb(84,104,122);
            WINBAR_BG=Color.rgb(235,236,238);
        }
    }

    public static void applyTheme(boolean dark){
        DARK=dark;
        if(!dark){
            // Flat light palette: white surfaces, one primary accent, CTA/alert red.
            HEADER=Color.rgb(37, 99, 166); BG=Color.rgb(245, 247, 250);
            CARD=Color.rgb(255, 255, 255); SURFACE=Color.rgb(255, 255, 255); SURFACE2=Color.rgb(237, 241, 245);
            BLUE=Color.rgb(37, 99, 166); ACCENT=Color.rgb(37, 99, 166);
            CTA=Color.rgb(237, 26, 59); RED=Color.rgb(196, 61, 61); DANGER=Color.rgb(196, 61, 61); DANGER_BG=Color.rgb(253, 236, 236);
            GREEN=Color.rgb(22, 128, 74); SUCCESS=Color.rgb(22, 128, 74); SUCCESS_BG=Color.rgb(226, 247, 238);
            GREY=Color.rgb(89, 101, 121); DIM=Color.rgb(89, 101, 121);
            ORANGE=Color.rgb(154, 106, 0); AMBER=Color.rgb(154, 106, 0); AMBER_BG=Color.rgb(255, 246, 224);
            INK=Color.rgb(24, 34, 48); TEXT=Color.rgb(24, 34, 48);
            BORDER=Color.rgb(227, 232, 239); DIVIDER=Color.rgb(227, 232, 239); CHIP_BG=Color.rgb(234, 240, 247); WARN_BG=Color.rgb(255, 246, 224);
            LINE_GREY=Color.rgb(168, 179, 186);
            TITLEBAR=Color.rgb(255, 255, 255); ACCENT_DARK=Color.rgb(30, 82, 140); ACCENT_SOFT=Color.rgb(227, 236, 245);
            PRIMARY=Color.rgb(37, 99, 166); CTA_DARK=Color.rgb(200, 19, 48);
            BTN_BG=Color.rgb(255, 255, 255); INPUT_BG=Color.rgb(255, 255, 255); WINBAR_BG=Color.rgb(237, 241, 245);
            TOAST_BG=Color.rgb(37, 99, 166); SCRIM=Color.argb(128,13,30,28);
        } else {
            // Flat dark palette.
            HEADER=Color.rgb(6, 42, 61); BG=Color.rgb(11, 27, 38);
            CARD=Color.rgb(22, 35, 42); SURFACE=Color.rgb(22, 35, 42); SURFACE2=Color.rgb(15, 28, 34);
            BLUE=Color.rgb(52,150,190); ACCENT=Color.rgb(52,150,190);
            CTA=Color.rgb(242, 85, 110); RED=Color.rgb(242, 85, 110); DANGER=Color.rgb(242, 85, 110); DANGER_BG=Color.rgb(61, 29, 26);
            GREEN=Color.rgb(26, 168, 94); SUCCESS=Color.rgb(26, 168, 94); SUCCESS_BG=Color.rgb(18, 54, 42);
            GREY=Color.rgb(157, 178, 189); DIM=Color.rgb(157, 178, 189);
            ORANGE=Color.rgb(245, 200, 110); AMBER=Color.rgb(245, 200, 110); AMBER_BG=Color.rgb(58, 47, 20);
            INK=Color.rgb(230, 238, 242); TEXT=Color.rgb(230, 238, 242);
            BORDER=Color.rgb(43, 63, 71); DIVIDER=Color.rgb(43, 63, 71); CHIP_BG=Color.rgb(14, 52, 70); WARN_BG=Color.rgb(58, 47, 20);
            LINE_GREY=Color.rgb(168, 179, 186);
            TITLEBAR=Color.rgb(22, 35, 42); ACCENT_DARK=Color.rgb(124, 196, 228); ACCENT_SOFT=Color.rgb(14, 52, 70);
            PRIMARY=Color.rgb(15, 118, 110); CTA_DARK=Color.rgb(214, 58, 84);
            BTN_BG=Color.rgb(27, 44, 52); INPUT_BG=Color.rgb(15, 28, 34); WINBAR_BG=Color.rgb(15, 28, 34);
            TOAST_BG=Color.rgb(15, 118, 110); SCRIM=Color.argb(166,0,0,0);
        }
    }

    /** Pressed-state darken of a colour. */
    public static int dimColor(int cc){
        // Each colour channel is scaled by 0.86 and truncated, and alpha is kept: 200 becomes 172,
        // 255 becomes 219.
        return Color.argb(Color.alpha(cc), (int)(Color.red(cc)*PRESS_DIM_FACTOR),
            (int)(Color.green(cc)*PRESS_DIM_FACTOR),(int)(Color.blue(cc)*PRESS_DIM_FACTOR));
    }

    /**
     * Rounds to the nearest pixel: 1dp at density 0.75 is 1.25 → 1; 3dp at density 2.625 is 8.375
     * → 8.
     */
    public static int dp(Context c, int d){ return (int)(d*c.getResources().getDisplayMetrics().density+0.5f); }
    public static String money(double n){ return Fmt.money(n, Str.locale()); }
    public static String num(double d){ return Fmt.num(d, Str.locale()); }
    /** Tolerant numeric parser: drops thousands separators and returns 'dflt'
     *  for null, empty or unparsable input. */
    public static double parse(String s, double dflt){
        if(s==null) return dflt;
        // Every comma is removed before parsing, so "1,234.50" reads as 1234.5.
        s=s.trim().replace(",","");
        if(s.isEmpty()) return dflt;
        // Any parse failure returns dflt instead of throwing.
        try{ return Double.parseDouble(s); }catch(Exception e){ return dflt; }
    }

    /** Recognises a short money/quantity token: Western or Arabic-Indic digits with an
     *  optional Rs/PKR label, a sign, and the separators used in balances/quantities.
     *  Used by text() to keep such tokens on a single line. */
    public static boolean isValueToken(String s){
        if(s==null) return false;
        String t=s.trim();
        // The 30-character limit applies before the currency label is stripped, so it bounds the
        // token as displayed.
        if(t.length()<1 || t.length()>30) return false;
        // Strip leading currency prefix.
        if(t.startsWith("Rs ")) t=t.substring(3).trim();
        else if(t.startsWith("PKR ")) t=t.substring(4).trim();
        // This removes the fixed Arabic-script suffix. The 5 is its four characters plus the
        // leading space, so the literal and the number must change together.
        if(t.endsWith(" \u0631\u0648\u067e\u06d2")) t=t.substring(0,t.length()-5).trim();
        // Only one leading sign is removed, either an ASCII hyphen or U+2212. "--5" is rejected.
        if(t.startsWith("-") || t.startsWith("\u2212")) t=t.substring(1);
        if(t.isEmpty()) return false;
        boolean sawDigit=false;
        // Digits are Western 0–9 plus the U+0660–0669 and U+06F0–06F9 ranges. Comma, period, space
        // and U+066C/U+066B are allowed anywhere and any number of times. At least one digit is
        // required: "1 234,5" passes, "," alone does not.
        for(int i=0;i<t.length();i++){
            char ch=t.charAt(i);
            if((ch>='0'&&ch<='9') || (ch>='\u0660'&&ch<='\u0669') || (ch>='\u06F0'&&ch<='\u06F9')) sawDigit=true;
            else if(ch!=','&&ch!='.'&&ch!='\u066C'&&ch!='\u066B'&&ch!=' ') return false;
        }
        return sawDigit;
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold){
        TextView t=new TextView(c); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(Fonts.primary(c,bold)); t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // Numeric money/quantity tokens stay on one line and shrink to fit
        // instead of wrapping digits onto a second line in narrow columns.
        if(isValueToken(s)){
            t.setSingleLine(true);
            t.setMaxLines(1);
            // Auto-size needs API 26. It ranges from 10sp up to the requested size in 1sp steps:
            // sp 15 gives 10–15sp. Text at 11sp or less keeps its fixed size.
            if(Build.VERSION.SDK_INT>=26 && sp>11){
                int lo = Math.max(11, (int)sp);
                // An invalid range throws IllegalArgumentException. It is swallowed so the view
                // keeps its fixed size.
                try{ t.setAutoSizeTextTypeUniformWithConfiguration(10, lo, 1,
                        TypedValue.COMPLEX_UNIT_SP); }catch(Exception ignored){}
            }
        }
        return t;
    }
    public static TextView label(Context c, String s){ return text(c,s,FONT_FIELD_SP,INK,false); }
    public static TextView small(Context c, String s){ return text(c,s,TYPE_SECONDARY_SP,GREY,false); }
    /** Measured pixel width of a string at 'sp' using the display's scaled density. */
    public static float textW(Context c, String s, float sp){
        // Uses scaledDensity so the width follows the user's font scale. Null is measured as an
        // empty string.
        Paint p=new Paint(); p.setTextSize(sp*c.getResources().getDisplayMetrics().scaledDensity);
        return p.measureText(s==null?"":s);
    }

    /** Force LTR text direction on a money cell so numbers read left-to-right
     *  even when the surrounding UI is laid out right-to-left. */
    public static TextView ltr(TextView t){ t.setTextDirection(View.TEXT_DIRECTION_LTR); return t; }

    public static LinearLayout col(Context c){ LinearLayout l=new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l;}
    public static LinearLayout row(Context c){ LinearLayout l=new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); return l;}
    public static LinearLayout.LayoutParams lp(int w, int h){ return new LinearLayout.LayoutParams(w,h); }
    public static LinearLayout.LayoutParams lpW(float w){ return new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,w); }

    /** Card: flat adaptive fill, hairline border, and modest corners. */
    public static LinearLayout card(Context c){
        LinearLayout c2=col(c);
        c2.setBackground(MainActivity.roundedBg(CARD, BORDER, 12, c));
        c2.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,8),dp(c,4),dp(c,8),dp(c,4));
        c2.setLayoutParams(p);
        c2.setElevation(dp(c, 2));
        return c2;
    }

    /** Apply the card surface (rounded rect, stroke, padding, margins, elevation) to an existing LinearLayout. */
    public static void cardSurface(Context c, LinearLayout parent){
        parent.setBackground(MainActivity.roundedBg(CARD, BORDER, 12, c));
        parent.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,8),dp(c,4),dp(c,8),dp(c,4));
        parent.setLayoutParams(p);
        parent.setElevation(dp(c, 2));
    }

    /** Card with tighter vertical margins. */
    public static LinearLayout compactCard(Context c){
        LinearLayout c2=col(c);
        c2.setBackground(MainActivity.roundedBg(CARD, BORDER, 12, c));
        c2.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,8),dp(c,3),dp(c,8),dp(c,3));
        c2.setLayoutParams(p);
        c2.setElevation(dp(c, 2));
        return c2;
    }

    /** Balance / count pill: white bold text on a rounded tonal pill. Single-line
     *  with END ellipsis so a long amount truncates cleanly instead of overflowing. */
    public static TextView balancePill(Context c, String s, int bgc){
        TextView t=text(c,s,13,0xFFFFFFFF,true);
        t.setBackground(btnBg(c, bgc, 12));
        t.setPadding(dp(c,10),dp(c,6),dp(c,10),dp(c,6));
        t.setGravity(Gravity.CENTER);
        // This forces a single line for every string, not only for the value tokens that text()
        // handles.
        t.setSingleLine(true); t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** 1dp horizontal hairline at 8dp insets — the row separator inside a menu/list block. */
    public static View divider(Context c){
        View v=new View(c); v.setBackgroundColor(DIVIDER);
        // The max keeps the line at least 1px tall on any density.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(
            -1, Math.max(1, dp(c, 1))); p.setMargins(dp(c, 8), 0, dp(c, 8), 0);
        v.setLayoutParams(p); return v;
    }
    /** Group label above a set of menuRows: bold BLUE text with a small top gap. */
    public static TextView groupHead(Context c, String title){
        TextView g=text(c,title,TYPE_BODY_SP,BLUE,true);
        g.setPadding(dp(c,12),dp(c,10),dp(c,12),dp(c,3));
        return g;
    }

    /** Flat/press menu row — 20dp icon, bold label + optional caption, and chevron-style affordance. */
    public static LinearLayout menuRow(MainActivity a, String label, String sub, MainActivity.SF target){
        // PressLayout dims its card fill while pressed so the tap is visible.
        PressLayout r=new PressLayout(a); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setBackground(MainActivity.roundedBg(CARD, BORDER, 12, a)); r.setPressColors(CARD);
        r.setPadding(dp(a,12),dp(a,8),dp(a,12),dp(a,8)); r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(a,8),dp(a,2),dp(a,8),dp(a,2)); r.setLayoutParams(p);
        r.addView(Ico.of(a, 18, 20, BLUE));
        LinearLayout tx=col(a); LinearLayout.LayoutParams tp=lpW(1); tp.setMargins(dp(a,8),0,0,0); tx.setLayoutParams(tp);
        tx.addView(text(a,label,TYPE_LABEL_SP,INK,true));
        if(sub!=null && !sub.isEmpty()) tx.addView(text(a,sub,12f,GREY,false));
        r.addView(tx);
        TextView arr=text(a,"\u2039",22,BLUE,true); arr.setGravity(Gravity.CENTER); r.addView(arr);
        r.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ a.push(target);} });
        return r;
    }

    /** Variant of menuRow with a caller-chosen icon, drawn in BLUE. */
    public static LinearLayout menuRowIcon(MainActivity a, int drawableRes, String label, String sub,
                                           MainActivity.SF target){
        // Swap the default icon added by menuRow for the requested one.
        LinearLayout row=menuRow(a, label, sub, target);
        // This depends on menuRow adding its icon as child 0. If that order changes, the
        // instanceof check fails and the default icon stays.
        if(row.getChildCount()>0 && row.getChildAt(0) instanceof Ico){
            row.removeViewAt(0);
            row.addView(Ico.of(a, drawableRes, 20, BLUE), 0);
        }
        return row;
    }

    /** Lays the buttons out in rows of three equal-weight chips. */
    public static void chipGrid(Context c, LinearLayout col, java.util.List<Button> bs){
     // col is cleared first. Each button gets fresh weight-1 params, so a short last row
     // stretches: 7 buttons give rows of 3, 3 and 1, with the last one full width. A button that
     // already has a parent makes addView throw.
     col.removeAllViews();
     for(int i=0;i<bs.size();i+=3){
      LinearLayout r=row(c); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
      // The first row is 4dp from the top; later rows are 6dp apart.
      p.leftMargin=dp(c,8); p.rightMargin=dp(c,8); p.topMargin=dp(c,i==0?4:6); r.setLayoutParams(p);
      for(int j=i;j<Math.min(i+3,bs.size());j++){
       // The 6dp gap goes only between chips, never before the first chip in a row.
       LinearLayout.LayoutParams bp=lpW(1); if(j>i) bp.leftMargin=dp(c,6);
       bs.get(j).setLayoutParams(bp); r.addView(bs.get(j)); } col.addView(r); }
    }
    public static LinearLayout.LayoutParams chipLp(Context c, boolean first){
     // This uses a left margin; statLp below uses setMarginStart, which mirrors under RTL.
     LinearLayout.LayoutParams p=lpW(1); if(!first) p.leftMargin=dp(c,6);
     p.topMargin=dp(c,4); p.bottomMargin=dp(c,4); return p;
    }
    public static LinearLayout.LayoutParams statLp(Context c, boolean first){
     LinearLayout.LayoutParams p=lpW(1); if(!first) p.setMarginStart(dp(c,STAT_GAP_DP)); return p;
    }

    /** Largest px size, starting at 'maxPx' and no smaller than 'minPx', at which
     *  'text' fits 'availPx'. Shrinks proportionally and re-measures, at most 24 times. */
    public static float fitTextSizePx(Paint p, String text, float maxPx, float minPx, float availPx){
        // Invalid input leaves the paint untouched and returns maxPx. On every other path the
        // paint is left set to the returned size.
        if(p==null || text==null || availPx<=0 || maxPx<=minPx) return maxPx;
        p.setTextSize(maxPx);
        float w=p.measureText(text);
        float size=maxPx; int guard=0;
        // There are at most 24 passes. If the text still does not fit at minPx, minPx is returned
        // and the view must accept overflow.
        while(w>availPx && size>minPx && guard++<24){
            // Proportional shrink; always drop by at least 1px so the loop makes progress.
            float next=Math.max(minPx, availPx/w*size*0.995f);
            if(next>=size) next=size-1;
            size=next<minPx ? minPx : next;
            p.setTextSize(size); w=p.measureText(text);
        }
        return size;
    }
    /** TextView measured against its live paint rather than AutoSizeText.
     *  Re-runs the fit on every measure pass so it shrinks when its parent narrows. */
    public static class FitTextView extends TextView{
        public FitTextView(Context c){ super(c); }
        @Override protected void onMeasure(int wSpec, int hSpec){
            // The size only ever goes down from the current text size. Once shrunk, a wider parent
            // later does not restore the size set through fitText.
            int wSize=View.MeasureSpec.getSize(wSpec);
            int avail=wSize-getPaddingLeft()-getPaddingRight();
            // An UNSPECIFIED width spec can report 0. That skips fitting and measures at the
            // current size.
            if(avail>0 && getText()!=null && getText().length()>0){
                // The 10sp floor is converted with scaledDensity, so it follows the user's font
                // scale.
                float minPx=10f*getResources().getDisplayMetrics().scaledDensity;
                float newPx=fitTextSizePx(getPaint(), getText().toString(),
                    getTextSize(), minPx, avail);
                if(newPx<getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, newPx);
            }
            super.onMeasure(wSpec, hSpec);
        }
    }
    public static FitTextView fitText(Context c, String s, float sp, int color, boolean bold){
        FitTextView t=new FitTextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(Fonts.primary(c,bold));
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        t.setSingleLine(true); t.setMaxLines(1);
        return t;
    }

    /** Compact secondary-total tile: secondary surface with the bold coloured value above a dim caption. */
    public static LinearLayout miniStat(Context c, String caption, String value, int valueColor){
        LinearLayout t=col(c);
        t.setBackground(MainActivity.roundedBg(SURFACE2, SURFACE2, 10, c));
        t.setPadding(dp(c,14),dp(c,12),dp(c,14),dp(c,12));
        t.setElevation(dp(c, 2)); t.setGravity(Gravity.CENTER_HORIZONTAL);
        // Fit to tile width by manual measurement so it tracks card resize. NO AutoSize.
        TextView v=fitText(c,value,TYPE_LABEL_SP,valueColor,true);
        v.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(-1,-2);
        v.setLayoutParams(vp);
        TextView cap=text(c,caption,12f,GREY,false); cap.setGravity(Gravity.CENTER);
        t.addView(v); t.addView(cap);
        return t;
    }

    private static GradientDrawable btnBg(Context c, int bg, int radiusDp){
        GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.RECTANGLE); d.setColor(bg);
        d.setCornerRadius(dp(c, radiusDp)); return d;
    }

    /** Re-paint a button with a new solid fill and keep the press-dim colour in sync,
     *  so the press feedback does not snap back to the old fill. */
    public static void paintButton(Button b, int fill){
        b.setBackground(btnBg(b.getContext(), fill, BUTTON_RADIUS_DP));
        // Without this, a PressButton would switch back to its old fill and dim shade on the next
        // press.
        if(b instanceof PressButton){ ((PressButton)b).fillColor=fill; ((PressButton)b).fillDim=dimColor(fill); }
    }

    private static Button baseButton(Context c, String label, int bg, int heightDp, float sp, int radiusDp){
        PressButton b=new PressButton(c); b.setText(label); b.setTextSize(sp);
        b.setTypeface(Fonts.primary(c,true)); b.setTextColor(0xFFFFFFFF); b.setAllCaps(false);
        b.setBackground(btnBg(c,bg,radiusDp));
        // PressButton.setPressed recolours this drawable between the resting fill and its dimmed shade.
        b.fillColor=bg; b.fillDim=dimColor(bg);
        // 3dp matches PressButton's default restElevDp, so release returns the button to the same
        // height.
        b.setElevation(dp(c, 3));
        // This compares by value against the current theme's BTN_BG. Only buttons built while that
        // theme is active get the outline, and any fill that happens to equal it does too.
        if(bg==BTN_BG){
            // Theme default neutral control, outlined with the border colour.
            GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.RECTANGLE);
            d.setColor(BTN_BG); d.setCornerRadius(dp(c,radiusDp));
            d.setStroke(Math.max(1,dp(c,1)),BORDER);
            b.setBackground(d);
            b.setTextColor(INK);
        }
        // Single line with END ellipsis; on API 26+ the label shrinks before it truncates.
        b.setSingleLine(true); b.setMaxLines(1); b.setEllipsize(TextUtils.TruncateAt.END);
        if(Build.VERSION.SDK_INT>=26){
            // The label auto-sizes from 11sp up to the requested size, with a top of at least 12:
            // sp 16 gives 11–16sp.
            int hi=Math.max(12,(int)sp);
            try{ b.setAutoSizeTextTypeUniformWithConfiguration(11, hi, 1,
                TypedValue.COMPLEX_UNIT_SP); }catch(Exception ignored){}
        }
        b.setIncludeFontPadding(true); b.setGravity(Gravity.CENTER);
        // TextView.setMinHeight and View.setMinimumHeight are separate minimums. Both are set so
        // neither lets the button come out shorter.
        b.setMinHeight(dp(c,heightDp)); b.setMinimumHeight(dp(c,heightDp));
        // These wrap-content params are a placeholder; every public builder in this class replaces
        // them.
        b.setLayoutParams(new LinearLayout.LayoutParams(-2,-2));
        b.setPadding(dp(c,14),dp(c,4),dp(c,14),dp(c,4));
        return b;
    }
    /** Full-width flat hero/action button. */
    public static Button bigButton(Context c, String label, int bg){
        Button b=baseButton(c,label,bg,BUTTON_PRIMARY_HEIGHT_DP,BUTTON_PRIMARY_TEXT_SP,BUTTON_RADIUS_DP);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,BUTTON_MARGIN_H_DP),dp(c,BUTTON_MARGIN_V_DP),dp(c,BUTTON_MARGIN_H_DP),dp(c,BUTTON_MARGIN_V_DP)); b.setLayoutParams(p);
        return b;
    }
    public static Button primaryButton(Context c, String label){ return bigButton(c,label,PRIMARY); }
    public static Button saveButton(Context c, String label){ return bigButton(c,label,CTA); }
    public static Button genericButton(Context c, String label){ return bigButton(c,label,BTN_BG); }
    /** Compact (BUTTON_SMALL_HEIGHT_DP) button for secondary rows; tonal fill. */
    public static Button smallButton(Context c, String label, int bg){
        Button b=baseButton(c,label,bg,BUTTON_SMALL_HEIGHT_DP,BUTTON_SMALL_TEXT_SP,BUTTON_RADIUS_DP);
        // baseButton always returns a PressButton here. Its resting elevation drops to 2dp, so
        // release restores 2dp rather than 3dp.
        if(b instanceof PressButton){ ((PressButton)b).restElevDp=2; b.setElevation(dp(c, 2)); }
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,BUTTON_MARGIN_H_DP),dp(c,BUTTON_MARGIN_V_DP),dp(c,BUTTON_MARGIN_H_DP),dp(c,BUTTON_MARGIN_V_DP)); b.setLayoutParams(p);
        return b;
    }
    public static LinearLayout.LayoutParams rowBtnLp(Context c){ LinearLayout.LayoutParams p=lpW(1); p.setMargins(dp(c,4),dp(c,4),dp(c,4),dp(c,4)); return p; }
    public static LinearLayout.LayoutParams wrapBtnLp(Context c){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2); p.setMargins(dp(c,4),dp(c,4),dp(c,4),dp(c,4)); return p; }

    /** Bare tappable vector icon in a 44dp box, drawn in 'iconColor'. */
    public static View bareIconButton(MainActivity a, int drawableRes, int iconColor, String contentDesc, View.OnClickListener click){
        // With restElevDp 0 the box rests flat and rises to 1dp only while pressed.
        PressLayout b=new PressLayout(a); b.restElevDp=0; b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(a,44),dp(a,44));
        p.setMargins(dp(a,4),dp(a,2),dp(a,4),dp(a,2)); b.setLayoutParams(p);
        Ico g=new Ico(a, drawableRes); g.color=iconColor; g.setContentDescription(contentDesc);
        b.addView(g, new LinearLayout.LayoutParams(dp(a,20),dp(a,20)));
        if(click!=null) b.setOnClickListener(click);
        return b;
    }
    /** Sized variant — caller picks the tap-target box and the glyph size. */
    public static View bareIconButtonSized(MainActivity a, int drawableRes, int iconColor, String contentDesc,
                                            int boxDp, int iconDp, View.OnClickListener click){
        PressLayout b=new PressLayout(a); b.restElevDp=0; b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(a,boxDp),dp(a,boxDp)));
        Ico g=new Ico(a, drawableRes); g.color=iconColor; g.setContentDescription(contentDesc);
        b.addView(g, new LinearLayout.LayoutParams(dp(a,iconDp),dp(a,iconDp)));
        if(click!=null) b.setOnClickListener(click);
        return b;
    }

    public static LinearLayout entryActions(final Context fc, final Runnable onEdit, final Runnable onDelete){
        LinearLayout r=row(fc);
        // Inside MainActivity the actions are 44dp icon buttons; any other context gets text
        // buttons. A null runnable omits that action, so both null gives an empty row.
        if(fc instanceof MainActivity){

  final MainActivity ma=(MainActivity)fc;
  // Wrapped in safe so an exception in the action becomes a toast instead of a crash.
  if(onEdit!=null) r.addView(iconButton(ma,25,BLUE,Str.t("ui.edit.2"),new View.OnClickListener(){ @Override public void onClick(View v){ safe(fc,onEdit); } }));
  if(onDelete!=null) r.addView(iconButton(ma,26,RED,Str.t("ui.delete"),new View.OnClickListener(){ @Override public void onClick(View v){ safe(fc,onDelete); } }));

  return r;
 }
        if(onEdit!=null){
     Button e=smallButton(fc,Str.t("ui.edit.2"),BLUE);
     e.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ safe(fc,onEdit); } });
     LinearLayout.LayoutParams p=lpW(1); p.setMargins(dp(fc,4),dp(fc,6),dp(fc,4),dp(fc,2)); e.setLayoutParams(p); r.addView(e); }
        if(onDelete!=null){
     Button d=smallButton(fc,Str.t("ui.delete"),RED);
     d.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ safe(fc,onDelete); } });
     LinearLayout.LayoutParams p=lpW(1); p.setMargins(dp(fc,4),dp(fc,6),dp(fc,4),dp(fc,2)); d.setLayoutParams(p); r.addView(d); }
        return r;
    }

    public static View iconButton(MainActivity ma, int iconRes, int iconColor, String cd, final View.OnClickListener cl){
        PressLayout btn=new PressLayout(ma);

        // No elevation on tiny icon buttons
        btn.restElevDp=0;

        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(ma,44),dp(ma,44));
        lp.setMargins(dp(ma,4),dp(ma,4),dp(ma,4),dp(ma,4));
        btn.setLayoutParams(lp);

        btn.addView(Ico.of(ma,iconRes,20,iconColor));

        btn.setContentDescription(cd);
        btn.setClickable(true);
        btn.setOnClickListener(cl);

        return btn;
    }

    /** Themed single-line EditText with a rounded outlined background;
     *  'numeric' switches to a decimal number keyboard. */
    public static EditText input(Context c, String hint, boolean numeric){
  EditText e=new EditText(c);
  e.setHint(hint); e.setTextColor(INK); e.setHintTextColor(GREY);
  GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.RECTANGLE);
  d.setColor(INPUT_BG); d.setCornerRadius(dp(c,INPUT_RADIUS_DP)); d.setStroke(Math.max(1,dp(c,1)),BORDER);
  e.setBackground(d);
  e.setPadding(dp(c,10),dp(c,8),dp(c,10),dp(c,8));
  e.setTextSize(18f); e.setTypeface(Fonts.primary(c,false)); e.setSingleLine(true);
  if(numeric) e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
  LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
  p.setMargins(0,dp(c,BUTTON_MARGIN_V_DP),0,dp(c,BLOCK_MARGIN_DP)); e.setLayoutParams(p);
  return e;
    }

    /** Vertical scroll wrapper filled with BG. */
    public static ScrollView scroll(Context c, View child){
        ScrollView s=new ScrollView(c); s.setBackgroundColor(BG);
        // ScrollView is a FrameLayout, so the child's params are replaced with FrameLayout ones.
        // Any params the caller set earlier are lost.
        child.setLayoutParams(new FrameLayout.LayoutParams(-1,-2));
        s.addView(child); return s;
    }

    /** Height-capped scroll for popups/menus: a ScrollView inside a wrap-content
     *  popup collapses (no usable height). Give it a concrete height = the child's
     *  natural height capped at ~62% of the screen — short lists hug their rows,
     *  long ones scroll. Call AFTER children are added. */
    public static ScrollView cappedScroll(Context c, View child){
        ScrollView s=new ScrollView(c); s.addView(child);
        android.util.DisplayMetrics dm=c.getResources().getDisplayMetrics();
        // The child is measured at most screen-wide and with unlimited height, to get its natural
        // height before any layout pass. This is why children must already be added.
        child.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: a 2000px-tall screen caps at 1240px, while a 600px list keeps its 600px.
        int cap=(int)(dm.heightPixels*0.62);
        int h=Math.min(child.getMeasuredHeight(), cap);
        // A child that measures to 0 gets the cap instead of collapsing the scroll.
        if(h<=0) h=cap;
        // These are LinearLayout params, so the result must go into a LinearLayout parent.
        s.setLayoutParams(new LinearLayout.LayoutParams(-1, h));
        return s;
    }

    /** Page root with the screen background. */
    public static LinearLayout page(Context c){
        LinearLayout col=col(c); col.setBackgroundColor(BG);
        col.setPadding(dp(c,8), dp(c,8), dp(c,8), dp(c,16));
        return col;
    }
    public static TextView pageTitle(Context c, String s){
        // Page titles use ACCENT_DARK.
        TextView t=text(c,s,TYPE_HEADING_SP,ACCENT_DARK,true); t.setSingleLine(true); t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(dp(c,8),dp(c,2),dp(c,8),dp(c,6)); return t;
    }
    public static TextView sectionTitle(Context c, String s){
        // BLUE section heading; reads as a block title above a card row.
        TextView t=text(c,s,TYPE_SUBHEADING_SP,BLUE,true); t.setSingleLine(true); t.setMaxLines(1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,8),dp(c,20),dp(c,8),dp(c,6)); t.setLayoutParams(p);
        return t;
    }
    /** Horizontal button row, weight-1 children with shared margins. */
    public static LinearLayout buttonRow(Context c, Button... bs){
        LinearLayout r=row(c);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,8),0,dp(c,8),0); r.setLayoutParams(p);
        for(int i=0;i<bs.length;i++) r.addView(bs[i], chipLp(c, i==0));
        return r;
    }
    /** Small tappable help affordance that opens the contextual explanation
     *  ([HelpText]) for 'key'. Place it inline next to a section heading. */
    public static View helpBtn(final MainActivity a, final String key){
        PressLayout b=new PressLayout(a); b.restElevDp=0;
        b.setOrientation(LinearLayout.VERTICAL); b.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(a,44),dp(a,44)); p.setMargins(dp(a,2),dp(a,2),dp(a,2),dp(a,2)); b.setLayoutParams(p);
        b.addView(Ico.of(a, 56, 20, ACCENT_DARK));
        b.setContentDescription(HelpText.title(key)); b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ helpDialog(a,key); } });
        return b;
    }
    /** Open the contextual help dialog for [key]: a title bar with a close
     *  button over a scrollable plain-language body. */
    public static Dialog helpDialog(final MainActivity a, final String key){
        final Dialog dlg=new Dialog(a);
        LinearLayout root=col(a);
        root.setBackground(MainActivity.roundedBg(CARD,BORDER,16,a));
        root.setPadding(dp(a,14),dp(a,10),dp(a,14),dp(a,12));
        LinearLayout bar=row(a);
        bar.setBackgroundColor(WINBAR_BG); bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView t=text(a, HelpText.title(key), TYPE_SUBHEADING_SP, INK, true);
        t.setLayoutParams(lpW(1)); bar.addView(t);
        PressText x=new PressText(a); x.setText("\u2715");
        x.setTextSize(18f); x.setTypeface(Fonts.primary(a,true)); x.setTextColor(GREY); x.setPressColors(GREY);
        x.setGravity(android.view.Gravity.CENTER); x.setPadding(dp(a,10),dp(a,6),dp(a,10),dp(a,6));
        x.setContentDescription(Str.t("ui.close")); x.setClickable(true);
        x.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ dlg.dismiss(); } });
        bar.addView(x); root.addView(bar);
        TextView body=text(a, HelpText.body(key), TYPE_BODY_SP, INK, false);
        body.setPadding(dp(a,4),dp(a,10),dp(a,4),dp(a,4));
        body.setLineSpacing(dp(a,3),1f);
        root.addView(cappedScroll(a, body));
        dlg.setContentView(root);
        // The dialog is returned so the caller can dismiss it from code.
        dlg.show(); kbdWindow(dlg); return dlg;
    }

    public static void toast(Context c, String msg){
        // Themed toast card.
  try{ Toast t=new Toast(c); TextView v=text(c,msg,14,0xFFFFFFFF,true); v.setBackground(btnBg(c,TOAST_BG,10));
   v.setPadding(dp(c,14),dp(c,10),dp(c,14),dp(c,10)); t.setView(v); t.setDuration(Toast.LENGTH_LONG); t.show();
  }catch(Exception e){ Toast.makeText(c,msg,Toast.LENGTH_LONG).show(); } /* plain-toast fallback */
    }

    /**
     * Only Exception is caught; an Error still propagates to the caller.
     */
    public static void safe(Context c, Runnable r){ try{ r.run(); }catch(Exception ex){ toast(c,userError(ex)); } }

    /** Translate a throwable into a SHORT, plain, user-facing line. The throwable is logged first.
     *  Raw SQLite/column text is never shown: database and other technical messages collapse
     *  to one calm "technical error" line. An [IllegalStateException] carries the app's own
     *  precondition wording and is passed through unchanged, as is a message in Arabic script. */
    public static String userError(Throwable ex){
        // Logging is wrapped so a failure inside Log cannot stop the line from being produced. The
        // throwable is logged even when it is null.
        try{ android.util.Log.e("RalnoZa", "operation failed", ex); }catch(Throwable ignored){}
        if(ex==null) return Str.t("dialog.technical_error");
        String m=ex.getMessage();
        if(m==null || m.isEmpty()) return Str.t("dialog.technical_error");
        // This check runs before the SQL and keyword filters on purpose. A precondition message
        // containing "cannot" or "failed to" still reaches the user unchanged.
        if(ex instanceof IllegalStateException) return m; // our own plain precondition text
        // A database/storage failure is rarely fixable by the user; do not surface the SQL string.
        if(ex instanceof SQLException) return Str.t("dialog.technical_error");
        String mm=m.toLowerCase();
        // This is a substring match on lower-cased text, so any message containing one of these
        // words collapses to the generic line.
        if(mm.contains("no such column") || mm.contains("no such table") || mm.contains("sqlite")
                || mm.contains("while compiling") || mm.contains("syntax error")
                || mm.contains("cannot") || mm.contains("unable to") || mm.contains("failed to"))
            return Str.t("dialog.technical_error");
        // Anything else: keep it only if it reads as Arabic-script text.
        for(int i=0;i<m.length();i++){ char ch=m.charAt(i); if(ch>='\u0600'&&ch<='\u06FF') return m; }
        // Reached only when no character of the message falls in U+0600–U+06FF. A single such
        // character anywhere keeps the whole message.
        return Str.t("dialog.technical_error");
    }

    /** Format an ISO "yyyy-MM-dd" date: "dd/MM/yyyy" when DATE_DMY is set, else day,
     *  localized month name and year. Falls back to the raw string if it cannot be read
     *  or the month index is bad. Safe on any string. */
    public static String fmtDate(String iso){
        if(iso==null) return "";
        try{
            // Parts beyond the third are ignored. Fewer than three parts, or a non-numeric part,
            // throws and returns the input unchanged. Only the month is range-checked; the day is
            // printed as given.
            String[] s=iso.split("-"); int y=Integer.parseInt(s[0]), mo=Integer.parseInt(s[1]), d=Integer.parseInt(s[2]);
            if(mo<1||mo>12) return iso;
            // Locale.US keeps ASCII digits whatever the device locale. Day and month are padded to
            // 2 digits, the year to 4.
            if(DATE_DMY) return String.format(java.util.Locale.US,"%02d/%02d/%04d",d,mo,y);
            // This form does not pad the day. It looks up the month name by key, from "ui.month.1"
            // to "ui.month.12".
            return d+" "+Str.t("ui.month."+mo)+" "+y;
        }catch(Exception e){ return iso; }
    }
    /** Flat tappable chip: neutral face with an accent outline, rounded
     *  corners, bold caption with END ellipsis. */
    public static TextView chip(Context c, String label){
        TextView t=text(c,label,TYPE_SMALL_SP,ACCENT_DARK,true);
        t.setBackground(MainActivity.roundedBg(BTN_BG, ACCENT, 10, c));
        t.setSingleLine(true); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(dp(c,10),dp(c,6),dp(c,10),dp(c,6));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2); p.setMargins(dp(c,3),dp(c,3),dp(c,3),dp(c,3)); t.setLayoutParams(p);
        return t;
    }

    /** Keyboard safety valve: makes a dialog's window resize for the soft keyboard
     *  so fields hosted in it stay visible while typing. */
    public static void kbdWindow(Dialog d){ if(d!=null && d.getWindow()!=null) d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }

    /** 4-digit PIN dialog guarding sensitive screens. Runs cb only on a matching
     *  PIN, with a wrong-PIN toast otherwise. */
    public interface PinCb{ void onOk(); }
    public static void pinDialog(final Context c, String title, final boolean editPin, final PinCb cb){
        final EditText et=new EditText(c); et.setHint(Str.t("ui.enter.the.4.digit.passcode")); et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); et.setTextSize(20);
        AlertDialog dl=new AlertDialog.Builder(c).setTitle(title).setView(et)
            .setPositiveButton(Str.t("ui.unlock"),new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface d,int w){
                    String v=et.getText().toString().trim();
                    // editPin selects which stored passcode is checked.
                    boolean ok=editPin? Profile.checkEditPin(c,v) : Profile.checkAppPin(c,v);
                    // AlertDialog buttons close the dialog on tap, so a wrong passcode also closes
                    // it and the user must reopen to retry. cb runs through safe, so its
                    // exceptions become a toast.
                    if(ok) safe(c,new Runnable(){@Override public void run(){ cb.onOk(); }});
                    else toast(c,Str.t("ui.wrong.passcode"));
                }})
            .setNegativeButton(Str.t("ui.cancel"),null).show();
        kbdWindow(dl);
    }

     /** Lightweight Yes/No confirm. Runs onYes on positive tap; used to gate destructive actions. */
     public interface ConfirmCb{ void onYes(); }
     public static void confirm(final Context c, String title, String msg, final ConfirmCb cb){
         // The negative button has no listener; it only closes the dialog, and cb is not called.
         new AlertDialog.Builder(c).setTitle(title).setMessage(msg)
             .setPositiveButton(Str.t("ui.yes"),new DialogInterface.OnClickListener(){ @Override public void onClick(DialogInterface d,int w){ safe(c,new Runnable(){@Override public void run(){ cb.onYes(); }}); }})
             .setNegativeButton(Str.t("ui.no.3"),null).show();
     }

    /** Section header bar on an ACCENT_SOFT fill. */
    public static TextView sectionHeader(Context c, String label){
        TextView t=text(c,label,TYPE_LABEL_SP,ACCENT_DARK,true);
        t.setBackground(MainActivity.roundedBg(ACCENT_SOFT, ACCENT_SOFT, 8, c));
        t.setPadding(dp(c,12),dp(c,6),dp(c,12),dp(c,6));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,8),dp(c,8),dp(c,8),dp(c,1)); t.setLayoutParams(p);
        t.setElevation(dp(c, 2));
        return t;
    }

    /** Equal-weight button for a bottom bar, BUTTON_BAR_HEIGHT_DP tall. */
    public static Button barButton(Context c, String label, int bg){
        Button b=baseButton(c,label,bg,BUTTON_BAR_HEIGHT_DP,BUTTON_BAR_TEXT_SP,BUTTON_RADIUS_DP);
        b.setLayoutParams(barBtnLp(c));
        return b;
    }

    /** Sticky bottom action bar — an opaque CARD strip with a 1dp BORDER top hairline. */
    public static LinearLayout bottomBar(Context c){
     LinearLayout r=row(c);
     // TOP hairline: a CARD band, a 1dp BORDER line at the bar's top edge.
     GradientDrawable fillD=new GradientDrawable(); fillD.setShape(GradientDrawable.RECTANGLE);
     fillD.setColor(CARD);
     GradientDrawable topLine=new GradientDrawable(); topLine.setShape(GradientDrawable.RECTANGLE);
     topLine.setColor(BORDER);
     android.graphics.drawable.LayerDrawable ld=new android.graphics.drawable.LayerDrawable(
      new Drawable[]{fillD, topLine});
     // Layer 1 is the hairline: the fill is drawn first and the line over it, pinned to the top
     // edge and at least 1px tall. setLayerGravity and setLayerHeight need API 23.
     ld.setLayerGravity(1, Gravity.TOP);
     ld.setLayerHeight(1, Math.max(1, dp(c,1)));
     r.setBackground(ld);
     r.setElevation(dp(c,8)); r.setPadding(dp(c,10),dp(c,8),dp(c,10),dp(c,8)); return r;
    }

    /** Settings row: rounded menu card, tonal square icon box, two-line
     *  title + caption, chevron and press-darken. */
 public static LinearLayout setRow(final MainActivity a, String title, String sub,
           final MainActivity.SF next){
  PressLayout r=new PressLayout(a); r.setOrientation(LinearLayout.HORIZONTAL);
  r.setBackground(MainActivity.roundedBg(CARD, BORDER, 12, a)); r.setPressColors(CARD);
  r.setPadding(dp(a,12),dp(a,12),dp(a,16),dp(a,12)); r.setGravity(Gravity.CENTER_VERTICAL);
  LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
  p.setMargins(dp(a,8),dp(a,2),dp(a,8),dp(a,2)); r.setLayoutParams(p);
  LinearLayout ic=col(a); ic.setBackground(MainActivity.roundedBg(ACCENT_SOFT, ACCENT_SOFT, 9, a));
  ic.setGravity(Gravity.CENTER); ic.setLayoutParams(new LinearLayout.LayoutParams(dp(a,34),dp(a,34)));
  Ico g=Ico.of(a, 18, 17, ACCENT_DARK); g.setLayoutParams(new LinearLayout.LayoutParams(dp(a,17),dp(a,17)));
  ic.addView(g); r.addView(ic);
  LinearLayout tx=col(a); LinearLayout.LayoutParams tp=lpW(1); tp.setMargins(dp(a,10),0,0,0); tx.setLayoutParams(tp);
  tx.addView(text(a,title,TYPE_BODY_SP,INK,true));
  if(sub!=null && !sub.isEmpty()) tx.addView(text(a,sub,12f,GREY,false));
  r.addView(tx);
  TextView ar=text(a,"\u2039",18f,GREY,true); ar.setGravity(Gravity.CENTER); r.addView(ar);
  r.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ a.push(next);} });
  return r; }

    public static LinearLayout.LayoutParams barBtnLp(Context c){
        LinearLayout.LayoutParams p=lpW(1); p.setMargins(dp(c,4),0,dp(c,4),0); return p;
    }

    /** Scrolling content above a fixed bottom bar. */
    public static View withBar(Context c, LinearLayout content, LinearLayout bar){
        LinearLayout root=col(c); root.setBackgroundColor(BG);
        // Zero height with weight 1 lets the scroll take all space left after the bar's wrap
        // height, so the bar never scrolls away.
        root.addView(scroll(c,content), new LinearLayout.LayoutParams(-1,0,1f));
        root.addView(bar, new LinearLayout.LayoutParams(-1,-2));
        return root;
    }

    /** Keeps a ScrollView pinned to its end while the user is near the bottom
     *  (within 64dp), re-scrolling when its height changes; scrolls to the end on first layout. */
    public static void stickToBottom(final ScrollView sv){
        // A single-element array lets the anonymous listeners share and update the flag. It starts
        // true so the first growth of content also follows the end.
        final boolean[] atBottom={true};
        sv.setOnScrollChangeListener(new View.OnScrollChangeListener(){
            @Override public void onScrollChange(View v, int x, int y, int oldX, int oldY){
                View child=sv.getChildAt(0); if(child==null) return;
                // Within 64dp of the end counts as at the bottom. Scrolling further up stops the
                // auto-follow until the user comes back near the end.
                atBottom[0]=child.getHeight()-(y+sv.getHeight())<=dp(sv.getContext(),64);
            }});
        sv.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom){
                // Only a change in the view's own height triggers a re-scroll, for example the
                // keyboard resizing the window. The scroll is posted so it runs after the new
                // layout is applied.
                if(atBottom[0] && bottom-top!=oldBottom-oldTop)
                    sv.post(new Runnable(){ @Override public void run(){ sv.fullScroll(View.FOCUS_DOWN); }});
            }});
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override public void onGlobalLayout(){
                // The listener removes itself on first call, so the initial jump to the end
                // happens once, not on every later layout.
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                sv.fullScroll(View.FOCUS_DOWN);
            }});
    }

    /** In-place expand/collapse section. The body starts hidden; tapping the
     *  title toggles it and swaps the trailing caret between ▸ and ▾. */
    public static class Expander{
        public boolean open=false; public final LinearLayout root; public final LinearLayout body; public final TextView titleTv;
        Expander(LinearLayout r, LinearLayout b, TextView t){ root=r; body=b; titleTv=t; }
        public void setOpen(boolean o){ open=o; body.setVisibility(o?View.VISIBLE:View.GONE);
        String s=titleTv.getText().toString(); // swap just the trailing caret
            // Only a trailing caret is swapped. A title without one keeps its text while the body
            // still shows or hides.
            if(s.endsWith("\u25be")||s.endsWith("\u25b8")) titleTv.setText(s.substring(0,s.length()-1)+(o?"\u25be":"\u25b8")); }
    }
    public static Expander expander(Context c, String title){
        LinearLayout root=col(c);
        // The "+ " prefix is fixed and does not follow the open state.
        TextView head=text(c,"+ "+title+" \u25b8",TYPE_LABEL_SP,BLUE,true);
        head.setPadding(dp(c,4),dp(c,12),dp(c,4),dp(c,12)); root.addView(head);
        LinearLayout body=col(c); body.setVisibility(View.GONE); root.addView(body);
        final Expander ex=new Expander(root,body,head);
        head.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ ex.setOpen(!ex.open); } });
        return ex; }

    public static Button fab(Context c, String label, int bg){
        // A 23dp radius is half the 46dp height, which gives a pill shape.
        Button b=baseButton(c,label,bg,BUTTON_FAB_HEIGHT_DP,BUTTON_FAB_TEXT_SP,23);
        FrameLayout.LayoutParams lpc=new FrameLayout.LayoutParams(-2,-2); b.setLayoutParams(lpc);
        // Replaces the padding and elevation set by baseButton.
        b.setPadding(dp(c,20),dp(c,10),dp(c,20),dp(c,10)); b.setElevation(dp(c,8));
        return b;
    }
    /** FrameLayout wrapper with the action button pinned bottom-center; hides on scroll-down, slides back on up. */
    public static View withFab(Context c, View content, Button fab){
        FrameLayout f=new FrameLayout(c); f.setBackgroundColor(BG);
        f.addView(content, new FrameLayout.LayoutParams(-1,-1));
        FrameLayout.LayoutParams lpc=new FrameLayout.LayoutParams(-2,-2); lpc.gravity=Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        lpc.setMargins(dp(c,16),0,dp(c,16),dp(c,18)); f.addView(fab, lpc);
        hookFabScroll(content, fab);
        return f;
    }
    static void hookFabScroll(View content, final View fab){
        // When no ScrollView is found, the button simply stays in place.
        final ScrollView sv=findScroll(content,0); if(sv==null) return;
        final int[] last={0};
        final ViewTreeObserver.OnScrollChangedListener l=new ViewTreeObserver.OnScrollChangedListener(){
            @Override public void onScrollChanged(){
                int y=sv.getScrollY();
                // Thresholds are raw pixels, not dp. The button hides only after a move of more
                // than 8px down and past 60px from the top. Moving it by its height plus 40dp
                // clears the 18dp bottom margin set in withFab.
                if(y>last[0]+8 && y>60) fab.animate().translationY(fab.getHeight()+dp(fab.getContext(),40)).setDuration(180).start();
                else if(y<last[0]-8 || y<=60) fab.animate().translationY(0).setDuration(180).start();
                // last is updated on every event, so the 8px step is measured per event, not from
                // where the direction changed.
                last[0]=y;
            }};
        // The listener lives only while the scroll view is attached, so a detached screen is not
        // kept alive by the window's observer.
        sv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
            @Override public void onViewAttachedToWindow(View v){ sv.getViewTreeObserver().addOnScrollChangedListener(l); }
            @Override public void onViewDetachedFromWindow(View v){ sv.getViewTreeObserver().removeOnScrollChangedListener(l); }
        });
        if(sv.isAttachedToWindow()) sv.getViewTreeObserver().addOnScrollChangedListener(l);
    }
    static ScrollView findScroll(View v, int depth){
        if(v instanceof ScrollView) return (ScrollView)v;
        // The search is depth-first, depths 0 to 4 are examined, and the first ScrollView found
        // wins.
        if(depth<4 && v instanceof ViewGroup){ ViewGroup vg=(ViewGroup)v;
            for(int i=0;i<vg.getChildCount();i++){ ScrollView s=findScroll(vg.getChildAt(i),depth+1); if(s!=null) return s; } }
        return null;
    }

    // ===== Reusable input helpers =====
    public static class MoneyField{ public final LinearLayout view; public final EditText et;
        MoneyField(LinearLayout v, EditText e){view=v; et=e;}
        public String text(){ return et.getText().toString(); }
        /**
         * Empty or unparsable text reads as 0, and commas are dropped first.
         */
        public double value(){ return parse(et.getText().toString(),0); }
    }
    public static MoneyField moneyInput(Context c, String hint){
        // CUR is read when the field is built; a later change to CUR does not update existing
        // fields.
        LinearLayout r=row(c); TextView cur=text(c,CUR,TYPE_BODY_SP,INK,true);
        // Currency prefix is a small single-line, ellipsising label before the amount field.
        cur.setBackgroundColor(SURFACE2); cur.setSingleLine(true); cur.setMaxLines(1);
        cur.setEllipsize(TextUtils.TruncateAt.END);
        cur.setPadding(dp(c,10),dp(c,8),dp(c,10),dp(c,8));
        LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(-2,-2); cl.setMargins(0,dp(c,4),dp(c,4),dp(c,8)); cur.setLayoutParams(cl); r.addView(cur);
        EditText e=input(c,hint,true); r.addView(e, lpW(1)); r.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
        return new MoneyField(r,e);
    }
    public static Button[] pillPair(Context c, String left, String right){
        Button a=smallButton(c,left,BLUE), b=smallButton(c,right,SURFACE2); b.setTextColor(INK);
        LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(0,-2,1);l.setMargins(dp(c,4),dp(c,4),dp(c,4),dp(c,4));a.setLayoutParams(l);
        LinearLayout.LayoutParams r2=new LinearLayout.LayoutParams(0,-2,1);r2.setMargins(dp(c,4),dp(c,4),dp(c,4),dp(c,4));b.setLayoutParams(r2);
        return new Button[]{a,b};
    }
    public static void paintPills(Button[] p, int activeIdx){
        // An activeIdx outside the array leaves every pill painted inactive.
        for(int i=0;i<p.length;i++){ if(i==activeIdx){paintButton(p[i],BLUE);p[i].setTextColor(0xFFFFFFFF);} else {paintButton(p[i],SURFACE2);p[i].setTextColor(INK);} }
    }
    public static LinearLayout pillRow(Context c, Button[] p){ LinearLayout r=row(c); for(Button b:p) r.addView(b); return r; }

    // ===== Stat pairs / card helpers =====
    public static LinearLayout statRow(Context c, String lab1,String val1,String lab2,String val2){
        LinearLayout r=row(c); r.addView(statBox(c,lab1,val1),lpW(1)); r.addView(statBox(c,lab2,val2),lpW(1));
        return r;
    }
    public static LinearLayout statBox(Context c, String lab, String val){
        LinearLayout b=col(c); b.setBackground(MainActivity.roundedBg(CARD, BORDER, 12, c)); b.setElevation(dp(c, 2));
        b.setPadding(dp(c,10),dp(c,7),dp(c,10),dp(c,7));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); p.setMargins(dp(c,5),dp(c,3),dp(c,5),dp(c,3)); b.setLayoutParams(p);
        TextView v=text(c,val,19f,BLUE,true); v.setGravity(Gravity.CENTER);
        TextView l=text(c,lab,TYPE_SMALL_SP,GREY,false); l.setGravity(Gravity.CENTER);
        b.addView(v); b.addView(l); return b;
    }
    public static LinearLayout cardTitleRow(MainActivity a, int iconId, String title){
        LinearLayout r=row(a); r.setGravity(Gravity.CENTER_VERTICAL); r.addView(Ico.of(a, iconId, 21, BLUE));
        r.addView(text(a,"  "+title,TYPE_LABEL_SP,INK,true)); return r;
    }
    public static LinearLayout kvRow(Context c, String k, String v, int colour, boolean bold){
        LinearLayout r=row(c); TextView kt=text(c,k,TYPE_SMALL_SP,GREY,false); kt.setLayoutParams(lpW(1));
        r.addView(kt); r.addView(text(c,v,TYPE_SECONDARY_SP,colour,bold)); return r;
    }
    public static View iconBtn(MainActivity a, int iconId, int bg, final View.OnClickListener click){
        PressLayout b=new PressLayout(a); b.restElevDp=0; b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(a,40),dp(a,40)));
        Ico g=Ico.of(a, iconId, 20, bg); g.setLayoutParams(new LinearLayout.LayoutParams(dp(a,20),dp(a,20))); b.addView(g);
        b.setClickable(true); b.setOnClickListener(click); return b;
    }

    public static View legendDot(Context c, int color){
        TextView d=new TextView(c); d.setBackground(MainActivity.roundedBg(color,color,5,c));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(c,10),dp(c,10)); d.setLayoutParams(p);
        return d;
    }

    /** Empty-state card: centered bold title above a filled CTA button. */
    public static LinearLayout emptyState(Context c, String title, String cta, int ctaColor, final View.OnClickListener ctaClick){
        LinearLayout box=card(c);
        TextView t=text(c,title,TYPE_LABEL_SP,INK,true); t.setGravity(Gravity.CENTER);
        box.addView(t);
        Button b=bigButton(c,cta,ctaColor); b.setOnClickListener(ctaClick); box.addView(b);
        return box;
    }

    /** Bottom sheet: a titled panel docked at the bottom of the screen with
     *  optional Reset / Apply footer buttons; either button dismisses the sheet
     *  before running its action. */
  public static Dialog bottomSheet(final MainActivity a, String title, View content,
          String resetTxt, final Runnable onReset, String applyTxt, final Runnable onApply){
  final Dialog dlg=new Dialog(a);
  LinearLayout root=col(a);
  root.setBackground(MainActivity.roundedBg(CARD, BORDER, 16, a));
  root.setPadding(dp(a,14),dp(a,10),dp(a,14),dp(a,12));
  // Title row with a close button.
  LinearLayout hdr=row(a);
  hdr.setBackgroundColor(WINBAR_BG); hdr.setGravity(Gravity.CENTER_VERTICAL);
  TextView t=text(a,title,TYPE_SUBHEADING_SP,INK,true); t.setLayoutParams(lpW(1)); hdr.addView(t);
  TextView x=text(a,"\u2715",18f,GREY,true); x.setGravity(Gravity.CENTER);
  x.setPadding(dp(a,10),dp(a,6),dp(a,10),dp(a,6));
  x.setContentDescription(Str.t("ui.close")); x.setClickable(true);
  x.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ dlg.dismiss(); } });
  hdr.addView(x); root.addView(hdr);
  if(content!=null) root.addView(content);
  // With both texts null there is no footer; the header's close button and back remain the ways
  // out.
  if(resetTxt!=null || applyTxt!=null){
   LinearLayout f=row(a);
   if(resetTxt!=null){
    Button rb=smallButton(a,resetTxt,GREY); rb.setLayoutParams(rowBtnLp(a));
    // The sheet is dismissed first so the action can open another dialog without this one left
    // behind. A null action just closes the sheet.
    rb.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ dlg.dismiss(); if(onReset!=null) safe(a,onReset); } });
    f.addView(rb); }
   if(applyTxt!=null){
    Button ab=smallButton(a,applyTxt,BLUE); ab.setLayoutParams(rowBtnLp(a));
    ab.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ dlg.dismiss(); if(onApply!=null) safe(a,onApply); } });
    f.addView(ab); }
   root.addView(f); }
  dlg.setContentView(root);
  // Set after setContentView and before show: full width, wrap height, docked at the bottom.
  Window w=dlg.getWindow(); if(w!=null){ w.setGravity(Gravity.BOTTOM); w.setLayout(-1,-2); }
  dlg.show(); kbdWindow(dlg); return dlg;
  }

    /** Centered "Please wait…" dialog: a ProgressBar + label. Caller holds the
     *  ref and dismisses it when the work returns. Non-cancelable. */
    public static Dialog pleaseWait(MainActivity a){
  Dialog d=new Dialog(a);
  LinearLayout box=row(a);
  box.setBackground(MainActivity.roundedBg(CARD, BORDER, 16, a));
  box.setGravity(Gravity.CENTER_VERTICAL);
  box.setPadding(dp(a,22),dp(a,16),dp(a,22),dp(a,16));
  android.widget.ProgressBar pb=new android.widget.ProgressBar(a);
  box.addView(pb);
  TextView t=text(a,Str.t("vf.please.wait"),TYPE_SUBHEADING_SP,GREY,false);
  t.setPadding(dp(a,14),0,0,0);
  box.addView(t);
  d.setContentView(box);
  // Non-cancelable, so back cannot dismiss it; the caller must.
  d.setCancelable(false);
  return d;
    }

    /** Run background work while a "Please wait…" dialog shows, then run the UI
     *  followup on the main thread. 'work' runs off the UI thread; 'done' runs
     *  after the dialog dismisses. If the dialog cannot be shown, both run inline
     *  on the calling thread. Errors are surfaced via userError. */
    public static void runWithWait(final MainActivity a, final Runnable work, final Runnable done){
  // pleaseWait only builds the dialog. Whether show succeeds here decides between the threaded
  // path and the inline path.
  Dialog d=pleaseWait(a); boolean shown=false;
  try{ d.show(); shown=true; }catch(Exception e){ shown=false; }
  if(!shown){ // (no window): do it inline so the action still happens.
   // Inline path: everything runs on the calling thread. If work throws, done is skipped and the
   // error is toasted.
   try{ if(work!=null) work.run(); if(done!=null) safe(a,done); }catch(Throwable th){ toast(a,userError(th)); } return; }
  final Dialog fd=d;
  final Throwable[] err=new Throwable[1];
  Thread t=new Thread(new Runnable(){ @Override public void run(){
   // Throwable, not only Exception, is caught. An Error in work still reaches the UI thread and
   // dismisses the non-cancelable dialog instead of leaving it up.
   try{ if(work!=null) work.run(); }catch(Throwable th){ err[0]=th; }
   a.runOnUiThread(new Runnable(){ @Override public void run(){
    // Dismiss can throw once the activity's window is gone. That is ignored so the outcome is
    // still reported.
    try{ fd.dismiss(); }catch(Exception e){}
    // done runs only when work finished without throwing; a failure shows the userError line
    // instead.
    if(err[0]!=null) toast(a,userError(err[0])); else if(done!=null) safe(a,done);
   }});
  }});
  // The thread is a daemon so an unfinished work thread does not keep the process alive.
  t.setDaemon(true); t.start();
    }
    /** Radio row for bottom sheet */
    public static LinearLayout sheetRadioRow(MainActivity a, String text, boolean sel, final Runnable fn) {
  LinearLayout r=row(a);
  r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(a,6),dp(a,9),dp(a,6),dp(a,9));
  r.addView(text(a,sel?"\u25CF ":"\u25CB ",TYPE_BODY_SP,sel?BLUE:GREY,true));
  r.addView(text(a,text,TYPE_BODY_SP,INK,sel));
  r.setClickable(true);
  if(fn!=null) r.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ fn.run(); } });
  return r; 
    }
 /** Filter-sheet section header */
    public static TextView sheetGroupLabel(Context c, String text, boolean sel){
  TextView t=text(c,text,TYPE_SMALL_SP,sel?BLUE:GREY,true);
  t.setPadding(dp(c,8),dp(c,9),dp(c,8),dp(c,9));
  if(sel) t.setBackgroundColor(SURFACE2);
  return t; 
 }

    // Stat cards side by side, each with its own value colour. If any value,
    // measured at 10sp, is wider than its share of the screen width, the cards
    // stack vertically in a single column instead.
    public static LinearLayout statCardRow(MainActivity a, String[] labels, String[] values, int[] colors){
  boolean stack=false;
  // A single value never stacks.
  if(values.length>1){
   android.util.DisplayMetrics dm=a.getResources().getDisplayMetrics();
   // This is the width budget in dp per card: screen width in dp, minus 16, split evenly, minus 40
   // for card padding. On a 360dp screen with 3 values: (360-16)/3-40 ≈ 74.7dp.
   float scpxBudget=(dm.widthPixels/dm.density - 16f)/values.length - 40f;
   // The paint is taken from a throwaway bold TextView so the measurement uses the same typeface
   // as the real value.
   Paint pp=text(a, "", TYPE_SUBHEADING_SP, INK, true).getPaint();
   pp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, dm));
   // Each value is measured at 10sp and divided by density. If any value is too wide even at that
   // size, all cards stack. Null values are skipped.
   for(String v: values) if(v!=null && pp.measureText(v)/dm.density > scpxBudget){ stack=true; break; }
  }
  LinearLayout row=stack? col(a) : row(a);
  // labels drives the loop, so values must be at least as long. A missing colour falls back to
  // INK.
  for(int i=0;i<labels.length;i++){
   LinearLayout card=card(a);
   if(!stack){
    LinearLayout.LayoutParams pp2=lpW(1); pp2.setMargins(dp(a,4),dp(a,4),dp(a,4),dp(a,4)); card.setLayoutParams(pp2);
   }
   card.addView(text(a, labels[i], TYPE_SMALL_SP, GREY, false));
   ((TextView)card.getChildAt(card.getChildCount()-1)).setSingleLine(true);
   ((TextView)card.getChildAt(card.getChildCount()-1)).setEllipsize(TextUtils.TruncateAt.END);
   card.addView(text(a, values[i], TYPE_SUBHEADING_SP, colors!=null && i<colors.length? colors[i] : INK, true));
   row.addView(card);
  }
  return row; }

    // A card-framed table: a bold column-header line and a hairline inside the card.
    // Append cell rows with tableCardRow.
    public static LinearLayout tableCard(MainActivity a, String[] headers){
  LinearLayout card=card(a);
  // The headers array itself is stored, so changing it later changes the labels of rows added
  // after that.
  card.setTag(headers); // tableCardRow prefixes "Label: " from these when a row has more than 4 cells
  LinearLayout head=row(a);
  for(int i=0;i<headers.length;i++){
   TextView h=text(a, headers[i], TYPE_SMALL_SP, INK, true);
   h.setLayoutParams(lpW(1)); head.addView(h);
  }
  card.addView(head);
  View hr=new View(a); hr.setBackgroundColor(BORDER);
  hr.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1,dp(a,1))));
  card.addView(hr);
  return card; }
    /** Appends one table row to a card built by tableCard. 'showArrow' adds a
     *  trailing drill arrow; 'drill' makes the row clickable. */
    public static void tableCardRow(MainActivity a, LinearLayout card, String[] cells, int[] colors, boolean showArrow, View.OnClickListener drill){
  // A row with more than 4 cells stacks as labeled "Label: value" lines, followed by a hairline.
  if(cells.length>4){
   // Each cell is prefixed with its column header when the card's tag carries the headers.
   String[] hdrs=(card.getTag() instanceof String[])? (String[])card.getTag() : null;
   LinearLayout rec=col(a); rec.setPadding(0,dp(a,7),0,dp(a,7));
   for(int i=0;i<cells.length;i++){
    String prefix=(hdrs!=null && i<hdrs.length)? hdrs[i]+": " : "";
    // Only the first line of a stacked record is bold, and showArrow is not used in this branch.
    rec.addView(text(a, prefix+cells[i], TYPE_SECONDARY_SP, colors!=null && i<colors.length? colors[i] : INK, i==0));
   }
   if(drill!=null){ rec.setClickable(true); rec.setOnClickListener(drill); }
   card.addView(rec);
   View hr=new View(a); hr.setBackgroundColor(BORDER);
   hr.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1,dp(a,1))));
   card.addView(hr);
   return; }
  // Rows of up to 4 cells share the width equally through weight-1 params.
  LinearLayout r=row(a); r.setPadding(0, dp(a,7), 0, dp(a,7)); r.setGravity(Gravity.CENTER_VERTICAL);
  for(int i=0;i<cells.length;i++){
   TextView t=text(a, cells[i], TYPE_SECONDARY_SP, colors!=null && i<colors.length? colors[i] : INK, false);
   t.setLayoutParams(lpW(1));
   if(i==cells.length-1) t.setGravity(Gravity.END); // last column aligns to the end
   r.addView(t);
  }
  if(showArrow) r.addView(Ico.of(a, 37, 16, GREY));
  if(drill!=null){ r.setClickable(true); r.setOnClickListener(drill); }
  card.addView(r);
    }

    /** Pinned bottom total bar — a summary row. */
    public static LinearLayout pinnedFooter(Context c, String left, String right){
  LinearLayout bar=bottomBar(c);
  TextView l=text(c,left,TYPE_LABEL_SP,INK,true); l.setLayoutParams(lpW(1)); bar.addView(l);
  bar.addView(text(c,right,TYPE_LABEL_SP,INK,true));
  return bar;
    }

    /** Centered empty-state block: large grey icon, bold title and a dim guidance line. */
    public static LinearLayout emptyStateRef(MainActivity a, String title, String guidance){
        LinearLayout box=col(a); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(a,24),dp(a,36),dp(a,24),dp(a,36));
        Ico g=Ico.of(a, 19, 56, GREY); g.setLayoutParams(new LinearLayout.LayoutParams(dp(a,56),dp(a,56)));
        LinearLayout ic=col(a); ic.setGravity(Gravity.CENTER_HORIZONTAL); ic.addView(g); box.addView(ic);
        TextView t=text(a,title,TYPE_SUBHEADING_SP,INK,true); t.setGravity(Gravity.CENTER);
        t.setPadding(0,dp(a,12),0,dp(a,4)); box.addView(t);
        TextView s=text(a,guidance,TYPE_SECONDARY_SP,GREY,false); s.setGravity(Gravity.CENTER); box.addView(s);
        return box;
    }
    public static LinearLayout emptyStateRef(MainActivity a){
        return emptyStateRef(a, Str.t("v3121.empty.title"), Str.t("v3121.empty.guidance"));
    }

    /** Section band: bold label on a SURFACE2 strip. */
    public static LinearLayout sectionBand(Context c, String label){
        LinearLayout b=col(c); b.setBackgroundColor(SURFACE2);
        b.setPadding(dp(c,12),dp(c,7),dp(c,12),dp(c,7));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(dp(c,8),dp(c,10),dp(c,8),dp(c,2)); b.setLayoutParams(p);
        b.addView(text(c,label,TYPE_BODY_SP,INK,true));
        return b;
    }

    /** Setting row: label at the start, optional control pushed to the end. */
    public static LinearLayout settingRow(Context c, String label, View control){
        LinearLayout r=row(c); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(c,12),dp(c,8),dp(c,12),dp(c,8));
        r.addView(text(c,label,TYPE_LABEL_SP,INK,false));
        View gap=new View(c); gap.setLayoutParams(lpW(1)); r.addView(gap);
        if(control!=null) r.addView(control);
        return r;
    }

    /** Firm header card: initial badge, company name and licence / reminders / settings
     *  shortcuts. A null listener falls back to opening the default screen; settings
     *  are gated by role permission. */
    public static LinearLayout firmHeader(final MainActivity a, View.OnClickListener onLicense,
            View.OnClickListener onAlerts, View.OnClickListener onSettings){
        LinearLayout card=card(a);
        LinearLayout r=row(a); r.setGravity(Gravity.CENTER_VERTICAL);
        String co=Profile.company(a);
        // A null or blank company name falls back to the default title.
        String name=(co!=null && !co.trim().isEmpty())? co.trim() : Str.t("document.sky.trader");
        // Locale.US keeps the upper-casing of the initial independent of the device language.
        TextView badge=text(a, name.isEmpty()? "S" : name.substring(0,1).toUpperCase(Locale.US), 18f, 0xFFFFFFFF, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(MainActivity.roundedBg(ACCENT, ACCENT, 21, a));
        badge.setLayoutParams(new LinearLayout.LayoutParams(dp(a,42),dp(a,42)));
        r.addView(badge);
        TextView n=text(a,name,TYPE_LABEL_SP,INK,true);
        n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams np=lpW(1); np.setMargins(dp(a,10),0,dp(a,4),0); n.setLayoutParams(np);
        r.addView(n);
        View.OnClickListener license= onLicense!=null? onLicense : new View.OnClickListener(){ @Override public void onClick(View v){
            a.push(new MainActivity.SF(){ @Override public View create(MainActivity m){ return LicenseScr.create(m); } }); } };
        View.OnClickListener alerts= onAlerts!=null? onAlerts : new View.OnClickListener(){ @Override public void onClick(View v){
            a.push(new MainActivity.SF(){ @Override public View create(MainActivity m){ return ErpAlertsScr.create(m); } }); } };
        View.OnClickListener settings= onSettings!=null? onSettings : new View.OnClickListener(){ @Override public void onClick(View v){
            // The permission check exists only in this default listener; a supplied onSettings is
            // used as given.
            if(Roles.can(a, 24)) a.push(new MainActivity.SF(){ @Override public View create(MainActivity m){ return SettingsScr.create(m); } });
            else toast(a, Roles.noteUr()); } };
        r.addView(iconButton(a, 30, AMBER, Str.t("ui.license.ai.munshi"), license));
        r.addView(iconButton(a, 5, INK, Str.t("v311.reminders"), alerts));
        r.addView(iconButton(a, 6, INK, Str.t("ui.settings"), settings));
        card.addView(r);
        return card;
    }
    public static LinearLayout firmHeader(MainActivity a){ return firmHeader(a, null, null, null); }

    /** Press feedback: lowers elevation and recolours the GradientDrawable
     *  background to its dimmed shade while pressed, restoring on release. */
    public static class PressButton extends Button{
        public int restElevDp = ELEV_BUTTON;
        public int fillColor = 0, fillDim = 0;
        public PressButton(Context c){ super(c); }
        @Override public void setPressed(boolean pressed){
            super.setPressed(pressed);
            // The pressed elevation is a fixed 1dp. With restElevDp 0, as on bare icon buttons,
            // pressing raises the view slightly instead of lowering it.
            setElevation(dp(getContext(), pressed ? 1 : restElevDp));
            // A fillColor of 0 turns press recolouring off, so a fully transparent fill is never
            // dimmed.
            if(fillColor==0) return;
            Drawable bg=getBackground();
            // The drawable is recoloured in place. This relies on btnBg building a new drawable
            // per button, so the change stays on this button.
            if(bg instanceof GradientDrawable) ((GradientDrawable)bg).setColor(pressed?fillDim:fillColor);
        }
    }
    public static class PressLayout extends LinearLayout{
        // default card elevation 2dp; bare icon buttons set it to 0 in-line.
        public int restElevDp = ELEV_BLOCK;
        public int fillColor = 0, fillDim = 0;
        public PressLayout(Context c){ super(c); }
        public void setPressColors(int fill){ this.fillColor=fill; this.fillDim=dimColor(fill); }
        @Override public void setPressed(boolean pressed){
            super.setPressed(pressed);
            setElevation(dp(getContext(), pressed ? 1 : restElevDp));
            if(fillColor==0) return;
            Drawable bg=getBackground();
            // The fill is recoloured only when the background is a GradientDrawable and
            // setPressColors was called. Otherwise only the elevation changes.
            if(bg instanceof GradientDrawable) ((GradientDrawable)bg).setColor(pressed?fillDim:fillColor);
        }
    }
    /** Per-instance press feedback for plain TextViews: dims the text colour while pressed. */
    public static class PressText extends TextView{
        public int restColor = 0, dimColorV = 0;
        public PressText(Context c){ super(c); }
        public void setPressColors(int color){ this.restColor=color; this.dimColorV=Ui.dimColor(color); }
        @Override public void setPressed(boolean pressed){
            super.setPressed(pressed);
            // restColor 0 means setPressColors was never called; the text colour is left as set.
            if(restColor==0) return;
            setTextColor(pressed?dimColorV:restColor);
        }
    }

    /** Simple pie chart: one slice per positive value, starting at 12 o'clock. */
    public static class PieChartView extends View{
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        final double[] vals;
        final int[] colors;
        public PieChartView(Context c, double[] vals, int[] colors){
            super(c); this.vals=vals; this.colors=colors;
            setLayoutParams(new LinearLayout.LayoutParams(dp(c,168),dp(c,168)));
        }
        @Override protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            double total=0; for(double v: vals) total+=v;
            // An empty array or a non-positive total draws nothing.
            if(total<=0) return;
            float inset=dp(getContext(),6);
            RectF box=new RectF(inset,inset,getWidth()-inset,getHeight()-inset);
            // -90° is 12 o'clock and sweeps run clockwise: values {1,3} draw 90° then 270°.
            float start=-90f;
            for(int i=0;i<vals.length;i++){
                double v=vals[i]; if(v<=0) continue;
                float sweep=(float)(v/total*360.0);
                p.setStyle(Paint.Style.FILL);
                // A missing colour for a slice falls back to BLUE.
                p.setColor(colors!=null && i<colors.length? colors[i] : BLUE);
                canvas.drawArc(box,start,sweep,true,p);
                start+=sweep;
            }
        }
    }

    public interface SheetCb{ void onPick(int index); }

    /** Date picker field: a button showing the formatted date; tapping it opens a
     *  DatePickerDialog. Holds the value as ISO "yyyy-MM-dd", defaulting to today. */
    public static class DateField{
        private String iso;
        public final Button view;
        public DateField(final Context c, String initial){
            // A null or empty initial means today; any other string is kept exactly as given.
            iso=(initial==null || initial.isEmpty())? SkyDb.today() : initial;
            view=baseButton(c,"",BLUE,BUTTON_PRIMARY_HEIGHT_DP,BUTTON_PRIMARY_TEXT_SP,BUTTON_RADIUS_DP);
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(c,4),0,dp(c,8)); view.setLayoutParams(p);
            updateLabel();
            view.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){
                Calendar cal=SkyDb.parseDate(iso);
                // The context must be an Activity, or this cast throws when the field is tapped.
                new DatePickerDialog((Activity)c, new DatePickerDialog.OnDateSetListener(){
                    @Override public void onDateSet(DatePicker picker, int y, int m, int d){
                        // DatePicker months are 0-based, hence m+1. Locale.US keeps ASCII digits
                        // in the stored ISO string.
                        iso=String.format(Locale.US,"%04d-%02d-%02d",y,m+1,d);
                        updateLabel();
                    }}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }});
        }
        private void updateLabel(){ view.setText(fmtDate(iso)+Str.t("ui.tap.to.change")); }
        public String getIso(){ return iso; }
        public void setIso(String iso){
            // Null or empty is ignored, so the current value stays.
            if(iso!=null && !iso.isEmpty()){ this.iso=iso; updateLabel(); }
        }
    }
}
