/*
 * Builds the reports list screen from DEFS, a fixed table of report definitions, and supplies date
 * helpers. The screen shows saved views first, then one tappable row per report, with a header
 * each time the group changes. Some reports are hidden depending on the manufacturing setting, the
 * manufacturing_v2 part and the otherIncome module. A search box filters the rows by their shown
 * label. Tapping a row or a saved view pushes a ReportScr screen, while presetRange, mondayOf and
 * daysBetween work on yyyy-MM-dd strings parsed by SkyDb.
 */
package com.ralnoza.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reports list screen: saved views, grouped report rows with ur/en labels and a
 * search filter. Each entry carries the filter picker kind its report needs.
 */
public class ReportsScr {

    /**
     * One immutable report definition. The id is the key used by def and passed on to ReportScr,
     * ur and en are the two label texts, and group is the text that drives the section headers. In
     * the table below, filter holds the picker kind with the values 0, 2, 3 or 4.
     */
    public static class Def {
        public final String id;
        public final String ur;
        public final String en;
        public final String group;
        public final int filter;

        Def(String id, String ur, String en, String group, int filter) {
            this.id = id;
            this.ur = ur;
            this.en = en;
            this.group = group;
            this.filter = filter;
        }
    }

    /**
     * The order of entries matters. A group header is emitted only when the group differs from the
     * previous shown entry, so entries of one group must stay next to each other. For example,
     * "ratios" follows the loan entry and so opens a second header for its group.
     */
    public static final List<Def> DEFS = new ArrayList<>();
    static {
        // گروپ 1 — لین دین
        DEFS.add(new Def("sale", "فروخت رپورٹ", "Sale Report", "لین دین", 0));
        DEFS.add(new Def("purchase", "خریداری رپورٹ", "Purchase Report", "لین دین", 0));
        DEFS.add(new Def("daybook", "ڈے بک (روزنامچہ)", "Day Book", "لین دین", 0));
        DEFS.add(new Def("alltxn", "تمام لین دین", "All Transactions", "لین دین", 0));
        DEFS.add(new Def("billprofit", "بل وار منافع", "Bill Wise Profit", "لین دین", 0));
        DEFS.add(new Def("pl", "منافع و نقصان (P&L)", "Profit & Loss", "لین دین", 0));
        DEFS.add(new Def("aging_sale", "وصولی ایجنگ (Sale Aging)", "Sale Aging", "لین دین", 0));
        DEFS.add(new Def("aging_purchase", "ادائیگی ایجنگ (Purchase Aging)", "Purchase Aging", "لین دین", 0));
        DEFS.add(new Def("cashflow", "کیش فلو", "Cashflow", "لین دین", 0));
        DEFS.add(new Def("balancesheet", "بیلنس شیٹ (Balance Sheet)", "Balance Sheet", "لین دین", 0));
        DEFS.add(new Def("partytransfers", "پارٹی سے پارٹی منتقلی", "Party To Party Transfers", "لین دین", 0));
        DEFS.add(new Def("jobwork", "جاب ورک رپورٹ", "Job Work Report", "لین دین", 0));
        // گروپ 2 — پارٹی
        DEFS.add(new Def("statement", "پارٹی اسٹیٹمنٹ", "Party Statement", "پارٹی", 2));
        DEFS.add(new Def("partypl", "پارٹی وار منافع", "Party Wise P&L", "پارٹی", 0));
        DEFS.add(new Def("allparties", "تمام پارٹیاں", "All Parties", "پارٹی", 0));
        DEFS.add(new Def("partybyitem", "پارٹی رپورٹ بلحاظ آئٹم", "Party Report By Item", "پارٹی", 4));
        DEFS.add(new Def("salepurchasebyparty", "فروخت/خرید بلحاظ پارٹی", "Sale/Purchase by Party", "پارٹی", 0));
        DEFS.add(new Def("partiesbygroup", "پارٹیاں بلحاظ گروپ", "Parties By Group", "پارٹی", 0));
        // گروپ 3 — آئٹم و اسٹاک
        DEFS.add(new Def("stocksummary", "اسٹاک خلاصہ", "Stock Summary", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("itembyparty", "آئٹم رپورٹ بلحاظ پارٹی", "Item Report By Party", "آئٹم و اسٹاک", 3));
        DEFS.add(new Def("itempl", "آئٹم وار منافع (Item Wise P&L)", "Item Wise P&L", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("lowstock", "کم اسٹاک رپورٹ", "Low Stock Summary", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("damagedstock", "خراب / مسترد اسٹاک", "Damaged / Rejected Stock", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("itemdetail", "آئٹم تفصیل رپورٹ", "Item Detail Report", "آئٹم و اسٹاک", 3));
        DEFS.add(new Def("stockdetail", "اسٹاک تفصیل (Stock Detail)", "Stock Detail", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("stockbycategory", "اسٹاک بلحاظ کیٹیگری", "Stock By Category", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("itembatch", "آئٹم بیچ رپورٹ", "Item Batch Report", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("itemserial", "آئٹم سیریل رپورٹ", "Item Serial Report", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("itemdiscount", "آئٹم وار رعایت رپورٹ", "Item Wise Discount", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfg", "پیداوار رپورٹ", "Manufacturing Report", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfgvariance", "پیداوار فرق رپورٹ", "Production Variance Report", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("prodplan", "پیداوار منصوبہ (کمی)", "Production Plan (Shortages)", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("consumption", "مصرف (Consumption) رپورٹ", "Consumption Report", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfg2summary", "مینوفیکچرنگ V2 — خلاصہ", "Manufacturing V2 — Summary", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfg2detail", "مینوفیکچرنگ V2 — تفصیل", "Manufacturing V2 — Detail", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfg2consumption", "مینوفیکچرنگ V2 — خام مال کھپت", "Manufacturing V2 — Raw Material Consumption", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfg2costsheet", "مینوفیکچرنگ V2 — BOM لاگت شیٹ", "Manufacturing V2 — BOM Cost Sheet", "آئٹم و اسٹاک", 3));
        DEFS.add(new Def("mfg2variance", "مینوفیکچرنگ V2 — پیداوار فرق", "Manufacturing V2 — Production Variance", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfg2jobreg", "مینوفیکچرنگ V2 — جاب ورک رجسٹر", "Manufacturing V2 — Job Work Register", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("mfg2lowraw", "مینوفیکچرنگ V2 — کم خام مال", "Manufacturing V2 — Low Raw Material", "آئٹم و اسٹاک", 0));
        DEFS.add(new Def("salebycategory", "فروخت بلحاظ کیٹیگری", "Sale By Category", "آئٹم و اسٹاک", 0));
        // گروپ 4 — کاروباری حیثیت
        DEFS.add(new Def("bankstatement", "بینک اسٹیٹمنٹ", "Bank Statement", "کاروباری حیثیت", 0));
        DEFS.add(new Def("discountreport", "رعایت رپورٹ", "Discount Report", "کاروباری حیثیت", 0));
        DEFS.add(new Def("cashbook", "کیش بک (Cashbook)", "Cashbook", "کاروباری حیثیت", 0));
        DEFS.add(new Def("fixedassets", "فکسڈ اثاثے", "Fixed Assets", "کاروباری حیثیت", 0));
        DEFS.add(new Def("taxreport", "ٹیکس رپورٹ", "Tax Report", "ٹیکس", 0));
        DEFS.add(new Def("exp_txn", "اخراجات — لین دین", "Expense Transactions", "اخراجات", 0));
        DEFS.add(new Def("exp_cat", "اخراجات — بلحاظ مد", "Expense By Category", "اخراجات", 0));
        DEFS.add(new Def("exp_item", "اخراجات — بلحاظ نام", "Expense By Item", "اخراجات", 0));
        DEFS.add(new Def("saleorders", "سیل آرڈرز رپورٹ", "Sale Orders", "آرڈرز", 2));
        DEFS.add(new Def("purchaseorders", "پرچیز آرڈرز رپورٹ", "Purchase Orders", "آرڈرز", 2));
        DEFS.add(new Def("orderitem", "آرڈر آئٹم رپورٹ", "Order Item Report", "آرڈرز", 0));
        DEFS.add(new Def("oi_txn", "دیگر آمدن — لین دین", "Other Income Transactions", "دیگر آمدن", 0));
        DEFS.add(new Def("oi_cat", "دیگر آمدن — بلحاظ مد", "Other Income By Category", "دیگر آمدن", 0));
        DEFS.add(new Def("loanstatement", "قرض اسٹیٹمنٹ", "Loan Statement", "قرض", 0));
        DEFS.add(new Def("ratios", "تناسب و فنڈز فلو", "Ratios & Funds Flow", "کاروباری حیثیت", 0));
        DEFS.add(new Def("tbcompare", "تقابلی ٹرائل بیلنس", "Comparative Trial Balance", "کاروباری حیثیت", 0));
        DEFS.add(new Def("mgmtpack", "انتظامی رپورٹ پیک", "Management Report Pack", "کاروباری حیثیت", 0));
        DEFS.add(new Def("centrepnl", "لاگت مرکز منافع", "Cost Centre P&L", "کاروباری حیثیت", 0));
    }

    /**
     * Linear search by id. An unknown id, or null (equals(null) is false), falls back to the first
     * entry, "sale". A saved view whose reportId no longer exists therefore shows and opens as the
     * Sale Report.
     */
    public static Def def(String id) {
        for (Def d : DEFS) {
            if (d.id.equals(id)) return d;
        }
        return DEFS.get(0);
    }

    /**
     * Rebuilds the whole screen on each call. The list of rows and the search filter are local to
     * this call, so the refresh after a delete produces a fresh, consistent screen.
     */
    public static View create(final MainActivity main) {
        main.setHelpKey("reports");
        LinearLayout page = Ui.page(main);
        LinearLayout head = Ui.row(main);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.pageTitle(main, Str.t("ui.reports.2"));
        // The title takes the spare width, which pushes the search icon to the end of the header
        // row.
        title.setLayoutParams(Ui.lpW(1));
        head.addView(title);
        final EditText search = Ui.input(main, Str.t("v3121.search.reports"), false);
        // The search field starts hidden. The icon toggles it between VISIBLE and GONE, and hiding
        // it does not clear the query or reset the row filter.
        search.setVisibility(View.GONE);
        head.addView(Ui.iconButton(main, 38, Ui.BLUE, Str.t("v3121.search.reports"), new View.OnClickListener() {
            public void onClick(View v) {
                search.setVisibility(search.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }));
        page.addView(head);
        page.addView(search);

        // محفوظ مناظر
        final List<Map<String, Object>> views = AdvancedAcct.reportViews(main.db);
        if (!views.isEmpty()) {
            TextView vh = Ui.text(main, "محفوظ مناظر", 15, Ui.ACCENT_DARK, true);
            vh.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.ACCENT_SOFT, 8, main));
            vh.setPadding(Ui.dp(main, 12), Ui.dp(main, 6), Ui.dp(main, 12), Ui.dp(main, 6));
            page.addView(vh);
            for (final Map<String, Object> vw : views) {
                LinearLayout row = Ui.row(main);
                // The label joins the saved name with the English title of the referenced report,
                // for example "Monthly — Sale Report".
                Button open = Ui.smallButton(main, AdvancedAcct.sOf(vw.get("name")) + " — " + def(AdvancedAcct.sOf(vw.get("reportId"))).en, Ui.BLUE);
                open.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        main.push(new MainActivity.SF() {
                            public View create(MainActivity m) {
                                // The keys are read again when the screen is built, from the map
                                // captured by this listener, and the saved from/to range is passed
                                // along with the report id.
                                return ReportScr.create(m, AdvancedAcct.sOf(vw.get("reportId")),
                                        AdvancedAcct.sOf(vw.get("from")), AdvancedAcct.sOf(vw.get("to")));
                            }
                        });
                    }
                });
                row.addView(open, Ui.lpW(1));
                Button del = Ui.smallButton(main, "حذف", Ui.RED);
                del.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Deletion goes by the view's name, then refresh redraws the screen so the
                        // removed row disappears.
                        AdvancedAcct.reportViewDelete(main.db, AdvancedAcct.sOf(vw.get("name")));
                        main.refresh();
                    }
                });
                row.addView(del);
                page.addView(row);
            }
        }

        // لسٹ: گروپ ہیڈر + ہر رپورٹ کی قطار
        final List<View> rowViews = new ArrayList<View>();
        final List<String> rowNames = new ArrayList<String>();
        final List<View> groupHeads = new ArrayList<View>();
        String lastGroup = null;
        for (final Def d : DEFS) {
            // پیداوار اور مصرف رپورٹس صرف مینوفیکچرنگ فعال ہونے پر
            if (("mfg".equals(d.id) || "consumption".equals(d.id)) && !Profile.manufacturingEnabled(main)) continue;
            // mfg2 رپورٹس manufacturing_v2 پارٹ پر منحصر
            if (d.id.startsWith("mfg2") && !Parts.on(main, "manufacturing_v2")) continue;
            // "دیگر آمدن" گروپ otherIncome ماڈیول پر منحصر
            if (d.group.equals("دیگر آمدن") && !Profile.moduleOn(main, "otherIncome")) continue;
            // lastGroup starts as null, so the first shown entry always gets a header.
            if (!d.group.equals(lastGroup)) {
                lastGroup = d.group;
                TextView gh = Ui.text(main, ReportScr.groupName(d.group), 15, Ui.ACCENT_DARK, true);
                gh.setBackground(MainActivity.roundedBg(Ui.ACCENT_SOFT, Ui.ACCENT_SOFT, 8, main));
                gh.setPadding(Ui.dp(main, 12), Ui.dp(main, 6), Ui.dp(main, 12), Ui.dp(main, 6));
                LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, -2);
                glp.setMargins(Ui.dp(main, 8), Ui.dp(main, 10), Ui.dp(main, 8), Ui.dp(main, 2));
                gh.setLayoutParams(glp);
                page.addView(gh);
                groupHeads.add(gh);
            }
            LinearLayout row = Ui.row(main);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(main, 10), Ui.dp(main, 11), Ui.dp(main, 10), Ui.dp(main, 11));
            TextView name = Ui.text(main, L.t(d.ur, d.en), 16, Ui.INK, false);
            name.setLayoutParams(Ui.lpW(1));
            row.addView(name);
            row.addView(Ico.of(main, 37, 16, Ui.GREY));
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The id is copied into a final local so the screen factory builds the report
                    // for the row's own definition.
                    final String id = d.id;
                    main.push(new MainActivity.SF() {
                        public View create(MainActivity m) { return ReportScr.create(m, id); }
                    });
                }
            });
            page.addView(row);
            page.addView(Ui.divider(main));
            rowViews.add(row);
            // The stored name is the same L.t text shown in the row, so search matches exactly
            // what the user sees.
            rowNames.add(L.t(d.ur, d.en));
        }

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // The query is trimmed and lower-cased with Locale.US, and each name is
                // lower-cased the same way before a plain substring test. An empty or all-space
                // query shows every row. Text without letter case, such as the Urdu labels, is
                // compared as is.
                String q = s.toString().trim().toLowerCase(Locale.US);
                for (int i = 0; i < rowViews.size(); i++) {
                    boolean show = q.isEmpty() || (rowNames.get(i)).toLowerCase(Locale.US).contains(q);
                    rowViews.get(i).setVisibility(show ? View.VISIBLE : View.GONE);
                }
                // نوٹ: گروپ ہیڈنگ خالی ہونے پر بھی رہتی ہے
            }
        });
        return Ui.scroll(main, page);
    }

    /** ISO 'yyyy-MM-dd'. */
    static String fmtIso(Calendar c) {
        // Calendar.MONTH is zero-based, so 1 is added. A month index of 2 prints as "03", and the
        // fields are zero-padded to 4, 2 and 2 digits.
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Monday of the week containing the given YYYY-MM-DD. */
    public static String mondayOf(String ymd) {
        // The date is parsed into a Calendar, moved back to the Monday, then formatted again.
        Calendar c = SkyDb.parseDate(ymd);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Adding 5 modulo 7 maps Monday (2) to 0,
        // Saturday (7) to 5 and Sunday (1) to 6. Subtracting that many days lands on the Monday,
        // and a Sunday counts as the end of the week, not the start.
        int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Mon=0
        c.add(Calendar.DAY_OF_MONTH, -dow);
        return fmtIso(c);
    }

    /** From/to dates and label for a preset: today, week, month, quarter, fiscal year (Jul–Jun). */
    public static String[] presetRange(int preset) {
        // Returns {from, to, label}. Every range is computed from SkyDb.today(), and mo is
        // zero-based.
        String today = SkyDb.today();
        Calendar t = SkyDb.parseDate(today);
        int y = t.get(Calendar.YEAR), mo = t.get(Calendar.MONTH);
        switch (preset) {
            case 0: return new String[]{today, today, Str.t("ui.today.2")};
            case 1: {
                // The week runs from mondayOf(today) to 6 days later, which is the Sunday.
                String ms = mondayOf(today);
                return new String[]{ms, SkyDb.addDays(ms, 6), Str.t("ui.this.week.mon.sun")};
            }
            case 2: {
                // The month's last day comes from adding one month to the 1st and then stepping
                // back one day. This lets Calendar handle 28, 29, 30 or 31-day months.
                String first = String.format(Locale.US, "%04d-%02d-01", y, mo + 1);
                Calendar last = SkyDb.parseDate(first);
                last.add(Calendar.MONTH, 1);
                last.add(Calendar.DAY_OF_MONTH, -1);
                return new String[]{first, fmtIso(last), Str.t("ui.this.month")};
            }
            case 3: {
                // Rounds the zero-based month down to the quarter start. For August, mo is 7, so
                // qs is 6; the range starts on the 1st of month 07 and ends the day before month
                // 10 begins, the last day of September.
                int qs = (mo / 3) * 3;
                String first = String.format(Locale.US, "%04d-%02d-01", y, qs + 1);
                Calendar last = SkyDb.parseDate(first);
                last.add(Calendar.MONTH, 3);
                last.add(Calendar.DAY_OF_MONTH, -1);
                return new String[]{first, fmtIso(last), Str.t("ui.this.quarter")};
            }
            case 4: {
                // The fiscal year starts in July, which is month index 6. From July on it began
                // this year; before July it began last year. For March, mo is 2, so fy is y-1, and
                // the range runs from 07-01 of last year to 06-30 of this year.
                int fy = mo >= 6 ? y : y - 1;
                return new String[]{fy + "-07-01", (fy + 1) + "-06-30", Str.t("ui.this.fiscal.year")};
            }
        }
        // Any preset other than 0 to 4 falls back to today's range.
        return new String[]{today, today, Str.t("ui.today.2")};
    }

    /** Whole days from a to b. */
    public static long daysBetween(String a, String b) {
        Calendar ca = SkyDb.parseDate(a);
        Calendar cb = SkyDb.parseDate(b);
        // Signed difference, so the result is negative when b is before a, and 0 for the same
        // date.
        long ms = cb.getTimeInMillis() - ca.getTimeInMillis();
        // Rounding, not truncating, turns a 23- or 25-hour span across a clock change into exactly
        // one day.
        return Math.round(ms / (24.0 * 3600 * 1000));
    }
}
