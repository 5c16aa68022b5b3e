/*
 * Builds the scrollable home dashboard as a column of cards, filling each one from live database
 * sums and per-row balance and stock lookups every time it is created. The static location and
 * period fields hold the user's choices between rebuilds. The location and period dialogs write
 * those fields and then call a.showSection(1), which rebuilds the dashboard so every card reads
 * the new values. The date helpers work on plain yyyy-MM-dd and yyyy-MM strings, and the overview
 * cards turn them into query bounds and chart windows. create adds the sections in a fixed order
 * and returns the ScrollView that wraps them.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * ERP-style dashboard: header with company/location/alerts, receivable/payable cards,
 * sales and purchase overviews with trend charts, reports, cash/bank, inventory,
 * open transactions, expenses and a P&L summary.
 */
class ErpDashScr {

    // Selected location and per-card period selection, kept in static fields for the session.
    static long selLocId = 0;
    /**
     * Period indexes for the sales and purchase overview cards, using the same numbering as
     * periodRange. pickPeriod and pickCustomRange write them and overviewCard reads them. The
     * default of 1 means both cards open on the current month.
     */
    static int sPeriod = 1, pPeriod = 1; // 0=week 1=month 2=lastMonth 3=year 4=range
    /**
     * Custom range bounds in yyyy-MM-dd form, one pair per overview card. They are read only when
     * the matching period is 4. Empty strings make periodRange fall back to the start of this
     * month and to today.
     */
    static String sFrom = "", sTo = "", pFrom = "", pTo = "";

    /**
     * Local aliases for shared Ui colours, so the card builders below can use short names; TEAL is
     * the same value as Ui.BLUE.
     */
    static final int TEAL = Ui.BLUE, INK = Ui.INK, CHIP = Ui.CHIP_BG,
            REDBG = Ui.WARN_BG, GREYLINE = Ui.LINE_GREY;

    // ---- pure period helpers ----

    static String iso(Calendar c) { return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.getTime()); }
    /**
     * Parses a yyyy-MM-dd string into a Calendar at local midnight. If parsing fails, the
     * exception is swallowed and the Calendar stays at the current moment, so a bad string quietly
     * behaves like today.
     */
    static java.util.Calendar calOf(String iso) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        try { c.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse(iso)); } catch (Exception ignored) {}
        return c;
    }
    /**
     * Calendar arithmetic carries across month and year ends, so addDays("2024-01-31", 1) gives
     * "2024-02-01", and a negative count moves backwards.
     */
    static String addDays(String iso, int d) { Calendar c = calOf(iso); c.add(Calendar.DAY_OF_YEAR, d); return iso(c); }
    /**
     * Takes the first seven characters as yyyy-MM. The input must be at least seven characters
     * long or substring throws.
     */
    static String ymOf(String iso) { return iso.substring(0, 7); }
    /**
     * Shifts a yyyy-MM month by n months, with the year carried by the loops on the next line. For
     * example, addMonths("2024-01", -1) sets m to 0, which becomes 12 with the year dropped to
     * 2023, giving "2023-12".
     */
    static String addMonths(String ym, int n) {
        int y = Integer.parseInt(ym.substring(0, 4)), m = Integer.parseInt(ym.substring(5, 7)) + n;
        // Loops rather than a single correction, so shifts larger than a year also work. For
        // example, "2024-03" with n = -14 gives m = -11, which becomes 1 in 2023, so the result is
        // "2023-01".
        while (m < 1) { m += 12; y--; } while (m > 12) { m -= 12; y++; }
        return String.format(java.util.Locale.US, "%04d-%02d", y, m);
    }
    static String monthStart(String ym) { return ym + "-01"; }
    /**
     * Uses getActualMaximum so the month length and leap years are exact; monthEnd("2024-02")
     * gives "2024-02-29".
     */
    static String monthEnd(String ym) { Calendar c = calOf(ym + "-01"); c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH)); return iso(c); }

    /** period: 0 week (Mon-start), 1 this month, 2 last month,
     *  3 this year, 4 custom range (empty bounds fall back to month start / today). */
    static String[] periodRange(int period, String customFrom, String customTo) {
        // Every range is built from today's date string, so the same period index gives different
        // bounds on different days.
        String todayIso = SkyDb.today();
        String ym = ymOf(todayIso);
        switch (period) {
            case 0: { // week, Monday-start
                Calendar c = calOf(todayIso);
                int dow = c.get(Calendar.DAY_OF_WEEK); // 1=Sun..7=Sat
                // Calendar numbers the days 1 for Sunday through 7 for Saturday; (dow + 5) % 7
                // remaps them so Monday is 0 and Sunday is 6. A Wednesday (4) gives 2, so the
                // start moves back two days to Monday.
                int daysSinceMonday = (dow + 5) % 7; // Mon=0..Sun=6
                c.add(Calendar.DAY_OF_YEAR, -daysSinceMonday);
                String from = iso(c);
                // The week always ends on the Sunday six days after Monday, which can be later
                // than today.
                return new String[]{from, addDays(from, 6)};
            }
            case 2: { String lm = addMonths(ym, -1); return new String[]{monthStart(lm), monthEnd(lm)}; }
            // The year-to-date window ends today rather than on 31 December.
            case 3: { String y = todayIso.substring(0, 4); return new String[]{y + "-01-01", todayIso}; }
            case 4: // custom range
                // Only empty or null bounds are replaced here. The bounds are not checked or
                // reordered at this point; pickCustomRange swaps them before storing.
                return new String[]{(customFrom == null || customFrom.isEmpty()) ? monthStart(ym) : customFrom,
                        (customTo == null || customTo.isEmpty()) ? todayIso : customTo};
            // Index 1, and any index not handled above, falls through to the whole current
            // calendar month.
            default: return new String[]{monthStart(ym), monthEnd(ym)}; // this month
        }
    }

    /** The equal-length window immediately preceding [from,to]. */
    static String[] prevRange(String from, String to) {
        // Day count between the two bounds, using integer division of milliseconds. For 2024-03-01
        // to 2024-03-31 this gives 30. The previous window then ends at 2024-02-29 and starts 30
        // days earlier, at 2024-01-30, which is also 31 days inclusive.
        long days = (calOf(to).getTimeInMillis() - calOf(from).getTimeInMillis()) / (24 * 60 * 60 * 1000);
        // The previous window ends the day before the current window starts, so the two never
        // overlap.
        String pTo = addDays(from, -1);
        String pFrom = addDays(pTo, -(int) days);
        return new String[]{pFrom, pTo};
    }

    /**
     * Maps a period index to the string key used on the period button. The default branch matches
     * periodRange's default, so an unknown index is labelled and computed as this month.
     */
    static String periodKey(int period) {
        switch (period) {
            case 0: return "erp.this.week";
            case 2: return "erp.last.month";
            case 3: return "erp.this.year";
            case 4: return "erp.custom.range";
            default: return "ui.this.month";
        }
    }

    /**
     * Turns yyyy-MM into a translated month name plus the year; parseInt drops the leading zero,
     * so "2024-03" looks up "ui.month.3" and appends " 2024".
     */
    static String monthYear(String ym) {
        int mo = Integer.parseInt(ym.substring(5, 7));
        return Str.t("ui.month." + mo) + " " + ym.substring(0, 4);
    }

    /** Whole numbers without decimals, otherwise 2 dp with trailing zeros trimmed. */
    static String trimQty(double v) {
        // Whole values print with no decimals, for example 5.0 gives "5" and -3.0 gives "-3".
        // Other values are rounded to two places.
        if (v == Math.rint(v)) return String.valueOf(Math.round(v));
        String s = String.format(java.util.Locale.US, "%.2f", v);
        while (s.contains(".") && s.endsWith("0")) s = s.substring(0, s.length() - 1);
        // Drops a dangling point left after rounding, for example 2.001 becomes "2.00", then "2.",
        // then "2".
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // ---- negative-stock detection ----

    /** @return list of {name, stockText, kind} for every product/material whose current
     *  computed stock is below -0.001. kind is "prod" or "mat". */
    static List<String[]> negativeRows(SkyDb db) {
        // Product rows come first, then material rows, each ordered by name, because of the two
        // query orders below.
        List<String[]> out = new ArrayList<>();
        for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY name")) {
            // Stock is computed per product with one call each, so the cost grows with the size of
            // the catalogue.
            double s = db.productStock(p.id);
            // The -0.001 cut-off skips tiny negative values left by floating-point arithmetic.
            // Each entry is name, formatted quantity and kind, the layout that inventoryCard reads
            // through r[0] and r[1].
            if (s < -0.001) out.add(new String[]{p.s("name"), trimQty(s), "prod"});
        }
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials ORDER BY name")) {
            double s = db.materialRemainingKg(m.id);
            // Material quantities get the translated kg suffix appended, while product quantities
            // are shown bare.
            if (s < -0.001) out.add(new String[]{m.s("name"), trimQty(s) + Str.t("ui.kg"), "mat"});
        }
        return out;
    }

    /** Number of cheques still open. */
    static int openCheques(SkyDb db) {
        // db.sum returns a double, so the COUNT is cast back to int.
        return (int) db.sum("SELECT COUNT(*) FROM cheques WHERE status='open'");
    }

    /** Low stock + negative stock + open cheques. */
    static int alertCount(MainActivity a, SkyDb db) {
        // Rebuilds the low-stock report and the negative-stock list in full on every call. The
        // header badge and the inventory card each build them again, so loading the dashboard runs
        // these scans more than once.
        return ReportBuild.lowStock(a, db).rows.size() + negativeRows(db).size() + openCheques(db);
    }

    static double salesTotal(SkyDb db, String from, String to) {
        // Both bounds are inclusive. Comparing ISO date strings matches date order, and COALESCE
        // makes a range with no bills return 0 instead of null.
        return db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate>=? AND billDate<=?", from, to);
    }

    static double purchaseTotal(SkyDb db, String from, String to) {
        // Same inclusive, COALESCE-guarded sum as salesTotal, but over supplier orders by their
        // order date.
        return db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE orderDate>=? AND orderDate<=?", from, to);
    }

    /** One value per month for the `count` months ending at `endYm`, oldest first. */
    static double[] monthlySeries(SkyDb db, boolean sales, String endYm, int count) {
        // The array index runs oldest to newest.
        double[] s = new double[count];
        for (int i = 0; i < count; i++) {
            // The offset i - (count - 1) runs from -(count - 1) up to 0. With endYm "2024-03" and
            // count 6, index 0 is "2023-10" and index 5 is "2024-03". Each month costs one query.
            String ym = addMonths(endYm, i - (count - 1));
            String a = monthStart(ym), b = monthEnd(ym);
            s[i] = sales ? salesTotal(db, a, b) : purchaseTotal(db, a, b);
        }
        return s;
    }

    /** Whether any row exists inside [from,to]; decides whether a "previous year"
     *  comparison line is drawn. */
    static boolean hasDataBetween(SkyDb db, boolean sales, String from, String to) {
        // Only a row count is needed to decide whether the previous-year line is drawn, so no
        // totals are summed here.
        String q = sales
                ? "SELECT COUNT(*) FROM bills WHERE billDate>=? AND billDate<=?"
                : "SELECT COUNT(*) FROM supplierOrders WHERE orderDate>=? AND orderDate<=?";
        // Any single row in the window makes this true, even when its total is zero.
        return db.sum(q, from, to) > 0;
    }

    // ---- shared card-row helpers ----

    static LinearLayout cardTitleRow(MainActivity a, int icon, String title) {
        // Thin pass-throughs to Ui, so the card code in this class uses short local names.
        return Ui.cardTitleRow(a, icon, title);
    }

    static LinearLayout kvRow(MainActivity a, String label, String value, int valueColor, boolean bold) {
        return Ui.kvRow(a, label, value, valueColor, bold);
    }

    static View iconBtn(MainActivity a, int icon, int color, View.OnClickListener click) {
        return Ui.iconBtn(a, icon, color, click);
    }

    // =========================================================================
    // Public entry point
    // =========================================================================

    public static View create(final MainActivity a) {
        // Sets the help key before anything is built, so help opened from this screen uses
        // "erpdash".
        a.setHelpKey("erpdash");
        final SkyDb db = a.db;
        // The cards are added to root, while the ScrollView built around it is what gets returned
        // at the end.
        LinearLayout root = Ui.page(a);
        ScrollView scroll = Ui.scroll(a, root);

        // The order of addView calls from here on is the order the sections appear on screen,
        // starting with the header.
        header(a, db, root);

        // License status banner, shown when enforcement is on and the license is not paid-active.
        if (LicenseManager.enforcementOn()) {
            // The banner is built only when licence enforcement is on and the snapshot's state is
            // anything other than PAID_ACTIVE.
            final LicenseManager.Snapshot snap = LicenseManager.snapshot(a);
            if (snap.state != LicenseState.PAID_ACTIVE) {
                LinearLayout lc = Ui.compactCard(a);
                String bannerText = snap.state == LicenseState.TRIAL_ACTIVE ? "" + LicenseManager.statusLineUr(a)
                        : snap.state == LicenseState.PAID_GRACE ? "" + LicenseManager.statusLineUr(a)
                        : "" + LicenseManager.statusLineUr(a);
                // Restricted states get a red banner; the others get blue.
                int bannerColor = LicensePolicy.isRestricted(snap.state) ? Ui.RED : Ui.BLUE;
                lc.addView(Ui.text(a, bannerText, 15, bannerColor, true));
                String detail;
                // A trial with entitlement data shows its invoice, customer and product limits
                // joined onto translated labels. Restricted states get the closed-entry note
                // instead, and any remaining state gets the licence-period note.
                if (snap.state == LicenseState.TRIAL_ACTIVE && snap.entitlement != null) {
                    detail = Str.t("ui.trial.limits.invoices") + snap.entitlement.limitInvoices + Str.t("ui.customers") + snap.entitlement.limitCustomers + Str.t("ui.products") + snap.entitlement.limitProducts;
                } else if (LicensePolicy.isRestricted(snap.state)) {
                    detail = Str.t("ui.new.entry.is.closed.data");
                } else {
                    detail = Str.t("ui.the.license.is.in.its");
                }
                lc.addView(Ui.small(a, detail));
                if (snap.state == LicenseState.TRIAL_ACTIVE && snap.entitlement != null) {
                    // Whether the trial is in its final days is decided from the snapshot's
                    // effective time and the expiry time; this switches the days line to red and
                    // adds the ending-soon warning.
                    boolean finalDays = LicensePolicy.isFinalDays(snap.effectiveNowMs, snap.entitlement.expiresAtMs);
                    String daysLine = LicenseManager.trialDaysLine(snap);
                    // An empty days line is skipped rather than added as a blank row.
                    if (!daysLine.isEmpty()) lc.addView(Ui.text(a, daysLine, 14, finalDays ? Ui.RED : Ui.BLUE, true));
                    if (finalDays) lc.addView(Ui.text(a, Str.t("ui.license.ending.soon"), 13, Ui.RED, false));
                }
                // The activate button opens LicenseScr regardless of which non-paid state caused
                // the banner.
                Button activateLicenseBtn = Ui.smallButton(a, Str.t("ui.activate.license"), Ui.BLUE);
                activateLicenseBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        a.push(new MainActivity.SF() {
                            public View create(MainActivity aa) { return LicenseScr.create(aa); }
                        });
                    }
                });
                lc.addView(activateLicenseBtn);
                root.addView(lc);
            }
        }

        // A) receivable / payable pair cards
        pairCards(a, db, root);

        // B) sales overview
        root.addView(overviewCard(a, db, true));
        // C) purchase overview
        root.addView(overviewCard(a, db, false));
        // D) reports card
        root.addView(reportsCard(a));
        // E) cash & bank card
        root.addView(cashBankCard(a, db));
        // F) inventory overview card
        root.addView(inventoryCard(a, db));
        // G) open transactions card
        root.addView(openTxnCard(a, db));
        // H) expenses overview card
        root.addView(expensesCard(a, db));
        // I) P&L summary card
        root.addView(plCard(a, db));

        // These sections are also listed as shared with the classic dashboard. They come after the
        // ERP cards and repeat some figures, such as cash in hand and dues, each worked out again
        // from the database.
        spaceStatGrid(a, db, root);   // the 8-stat summary box grid
        spaceQuickLinks(a, root);     // colored nav links (New Bill/Purchase/Production/Order/Entry)
        root.addView(quickCreateCard(a)); // role-gated quick-create shortcuts
        // expiryCard returns null when nothing is near expiry, so the card is added only when it
        // exists.
        View expiryCard = expiryCard(a, db); // near-expiry summary; null when nothing is near expiry
        if (expiryCard != null) root.addView(expiryCard);
        spaceMonthRow(a, db, root);   // this-month 3-stat row
        spaceProfitBanner(a, db, root); // wide "this month's profit" button

        // Switch to the classic dashboard.
        Button goClassic = Ui.smallButton(a, Str.t("erp.classic.dashboard"), Ui.GREY);
        // Opens the classic dashboard screen on top of this one.
        goClassic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    public View create(MainActivity aa) { return DashboardScr.create(aa); }
                });
            }
        });
        root.addView(goClassic);

        // Centered version label at the bottom of the scroll content.
        TextView verLabel = Ui.small(a, DocRender.verLabel(a));
        // Centres the version text inside a full-width row at the bottom of the scroll content.
        verLabel.setGravity(Gravity.CENTER);
        root.addView(verLabel);

        // Callers receive the ScrollView, not root.
        return scroll;
    }

    // =========================================================================
    // Role-gated quick-create shortcuts.
    // =========================================================================

    static LinearLayout quickCreateCard(final MainActivity a) {
        // Builds a card whose buttons depend on Roles.can, so different users can see different
        // subsets.
        LinearLayout card = Ui.card(a);
        card.addView(Ui.cardTitleRow(a, 19, Str.t("v311.quick.actions")));
        // Each row is only added when at least one of its buttons is permitted.
        LinearLayout row1 = Ui.row(a);
        // Each button is created only when Roles.can allows its key, so a row can hold zero, one
        // or two buttons.
        if (Roles.can(a, 3)) {
            Button newSale = Ui.smallButton(a, Str.t("ui.sale"), Ui.BLUE);
            newSale.setLayoutParams(PartiesScr.halfLp(a));
            newSale.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return BillFormScr.create(aa, 0); } }); } });
            row1.addView(newSale);
        }
        if (Roles.can(a, 13)) {
            Button newPurchase = Ui.smallButton(a, Str.t("ui.purchase.4"), Ui.ORANGE);
            newPurchase.setLayoutParams(PartiesScr.halfLp(a));
            newPurchase.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return PurchaseFormScr.create(aa, 0); } }); } });
            row1.addView(newPurchase);
        }
        // Empty rows are left out, so a user with none of these permissions sees only the title
        // row.
        if (row1.getChildCount() > 0) card.addView(row1);
        LinearLayout row2 = Ui.row(a);
        if (Roles.can(a, 4)) {
            Button newPos = Ui.smallButton(a, Str.t("ui.quick.bill.pos.2"), Ui.GREEN);
            newPos.setLayoutParams(PartiesScr.halfLp(a));
            newPos.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return PosScr.create(aa); } }); } });
            row2.addView(newPos);
        }
        if (Roles.can(a, 5)) {
            Button payBtn = Ui.smallButton(a, Str.t("document.receipt"), Ui.GREEN);
            payBtn.setLayoutParams(PartiesScr.halfLp(a));
            payBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return PartiesScr.create(aa); } }); } });
            row2.addView(payBtn);
        }
        // Same rule as the first row: the second row is attached only if it got at least one
        // button.
        if (row2.getChildCount() > 0) card.addView(row2);
        return card;
    }

    // =========================================================================
    // Read-only expiry summary card. Links to BatchScr for the per-batch detail.
    // Returns null (card hidden) when nothing expires within 30 days.
    // =========================================================================

    static View expiryCard(final MainActivity a, SkyDb db) {
        // The horizon is 30 days ahead, computed with SkyDb.addDays rather than the local addDays.
        String today = SkyDb.today();
        String soHorizon = SkyDb.addDays(today, 30);
        // There is no lower date bound, so items already past expiry are included with those due
        // soon. Ascending order puts the earliest expiry first, and blank or null expiry dates are
        // left out.
        List<SkyDb.Row> near = db.query(
                "SELECT soi.* FROM supplierOrderItems soi "
                        + "WHERE soi.expiryDate IS NOT NULL AND soi.expiryDate<>'' AND soi.expiryDate<=? ORDER BY soi.expiryDate ASC",
                soHorizon);
        // Returning null is how the card is hidden; create checks for it before adding.
        if (near.isEmpty()) return null;
        int expired = 0, soon = 0;
        for (SkyDb.Row r : near) {
            // The string comparison is a date comparison for yyyy-MM-dd. A date before today
            // counts as expired, while one equal to today counts as expiring soon.
            if (r.s("expiryDate").compareTo(today) < 0) expired++;
            else soon++;
        }
        LinearLayout card = Ui.card(a);
        card.addView(Ui.cardTitleRow(a, 5, Str.t("v311.expiry.title")));
        card.addView(Ui.kvRow(a, Str.t("v311.expiry.expired"), Ui.num(expired), Ui.RED, true));
        card.addView(Ui.kvRow(a, Str.t("v311.expiry.soon"), Ui.num(soon), Ui.ORANGE, true));
        int shown = 0;
        for (SkyDb.Row r : near) {
            // Only the first three rows are listed, which are the earliest expiries because of the
            // query order. The counts above still cover every row found.
            if (shown++ >= 3) break;
            boolean isExpired = r.s("expiryDate").compareTo(today) < 0;
            card.addView(Ui.text(a, r.s("itemName") + " \u2014 " + Ui.fmtDate(r.s("expiryDate")), 13,
                    isExpired ? Ui.RED : Ui.ORANGE, true));
        }
        // The whole card acts as one link to BatchScr, where the per-batch detail is shown.
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return BatchScr.create(aa); } }); } });
        return card;
    }

    // =========================================================================
    // Summaries and shortcuts shared with the classic dashboard.
    // =========================================================================

    static LinearLayout statBox(final MainActivity a, String label, String value, int valueColor,
                                final MainActivity.SF target) {
        // Builds one tappable summary tile; spaceStatGrid puts two in each row.
        LinearLayout box = Ui.card(a);
        // A width of 0 with weight 1 makes the tiles in a row share its width equally.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bp.setMargins(Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3));
        box.setLayoutParams(bp);
        box.addView(Ui.text(a, label, 13, Ui.DIM, true));
        TextView v = Ui.text(a, value, 19, valueColor, true);
        v.setPadding(0, Ui.dp(a, 3), 0, 0);
        box.addView(v);
        // With a null target, the box is left as a plain display with no click handling.
        if (target != null) {
            box.setClickable(true);
            box.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.push(target); }
            });
        }
        return box;
    }

    /** 8-stat summary grid (4 rows x 2 columns). */
    static void spaceStatGrid(final MainActivity a, SkyDb db, LinearLayout root) {
        String today = SkyDb.today();
        // Cash in hand is read as the balance of account id 0, the same id cashBankCard uses for
        // cash.
        double cash = db.accountBalance(0);
        double stockValue = 0, stockQty = 0;
        for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY name")) {
            double s = db.productStock(p.id);
            // The unit total adds every active product's stock, including negative values. Only
            // positive stock with a positive cost basis adds to the value.
            stockQty += s;
            if (s > 0) { double cp = db.costBasis(p.id); if (cp > 0) stockValue += s * cp; }
        }
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials ORDER BY name")) {
            // Material value is remaining kg divided by kg per pack, times the pack price. A pack
            // weight of 0 or less skips the material, which also avoids dividing by zero. Unlike
            // products, the remaining kg is not filtered by sign.
            double kg = db.materialRemainingKg(m.id), kgPerPack = db.packWeightKg(m);
            if (kgPerPack > 0) stockValue += (kg / kgPerPack) * m.d("packPricePkr");
        }
        double saleDue = 0, purDue = 0;
        for (SkyDb.Row c : db.query("SELECT id FROM customers")) {
            // Only customer balances above 0.004 are added, so zero and negative balances and
            // sub-paisa remainders leave the amount due unchanged.
            double b = db.customerBalance(c.id); if (b > 0.004) saleDue += b;
        }
        for (SkyDb.Row s : db.query("SELECT id FROM suppliers")) {
            // The same threshold applies to supplier balances for the amount to give.
            double b = db.supplierBalance(s.id); if (b > 0.004) purDue += b;
        }
        double todaySale = salesTotal(db, today, today);
        // Receipts match today's date exactly, not a range.
        double todayReceipts = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE paymentDate=?", today);
        long billCount = (long) db.sum("SELECT COUNT(*) FROM bills WHERE billDate=?", today);

        // The four targets are shared, so several boxes open the same screen; for example, both
        // dues boxes and today's receipts open PartiesScr.
        MainActivity.SF call0 = new MainActivity.SF() { public View create(MainActivity aa) { return BankScr.create(aa); } };
        MainActivity.SF call1 = new MainActivity.SF() { public View create(MainActivity aa) { return StockScr.create(aa); } };
        MainActivity.SF call2 = new MainActivity.SF() { public View create(MainActivity aa) { return PartiesScr.create(aa); } };
        MainActivity.SF call3 = new MainActivity.SF() { public View create(MainActivity aa) { return BillsScr.create(aa); } };

        // Each row holds two weighted statBoxes, giving the four-by-two grid.
        LinearLayout r1 = Ui.row(a);
        r1.addView(statBox(a, Str.t("document.cash.in.hand"), Ui.CUR + " " + Ui.money(cash), Ui.ACCENT, call0));
        r1.addView(statBox(a, Str.t("document.stock.value"), Ui.CUR + " " + Ui.money(stockValue), Ui.INK, call1));
        root.addView(r1);
        LinearLayout r2 = Ui.row(a);
        r2.addView(statBox(a, Str.t("erp.youll.get"), Ui.CUR + " " + Ui.money(saleDue), Ui.DANGER, call2));
        r2.addView(statBox(a, Str.t("erp.youll.give"), Ui.CUR + " " + Ui.money(purDue), Ui.AMBER, call2));
        root.addView(r2);
        LinearLayout r3 = Ui.row(a);
        r3.addView(statBox(a, Str.t("ui.today.s.sale"), Ui.CUR + " " + Ui.money(todaySale), Ui.SUCCESS, call3));
        r3.addView(statBox(a, Str.t("ui.today.s.receipts"), Ui.CUR + " " + Ui.money(todayReceipts), Ui.INK, call2));
        root.addView(r3);
        LinearLayout r4 = Ui.row(a);
        r4.addView(statBox(a, Str.t("ui.today.s.bills"), Ui.num(billCount), Ui.INK, call3));
        r4.addView(statBox(a, Str.t("ui.total.stock.bags.units"), Ui.num(stockQty), Ui.INK, call1));
        root.addView(r4);
    }

    /** Colored quick-nav links. */
    static void spaceQuickLinks(final MainActivity a, LinearLayout root) {
        // These links have no Roles.can check, unlike the quick-create card, so every user sees
        // all five.
        LinearLayout lr1 = Ui.row(a);
        Button linkBill = Ui.smallButton(a, Str.t("ui.new.bill.3"), Ui.CTA);
        linkBill.setLayoutParams(PartiesScr.halfLp(a));
        linkBill.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return BillFormScr.create(aa, 0); } }); } });
        lr1.addView(linkBill);
        Button linkPurchase = Ui.smallButton(a, Str.t("ui.purchase.4"), Ui.ACCENT);
        linkPurchase.setLayoutParams(PartiesScr.halfLp(a));
        linkPurchase.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return PurchaseFormScr.create(aa, 0); } }); } });
        lr1.addView(linkPurchase);
        root.addView(lr1);
        LinearLayout lr2 = Ui.row(a);
        Button linkProduction = Ui.smallButton(a, Str.t("ui.production.2"), Ui.ACCENT);
        linkProduction.setLayoutParams(PartiesScr.halfLp(a));
        linkProduction.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ProductionScr.create(aa); } }); } });
        lr2.addView(linkProduction);
        Button linkOrder = Ui.smallButton(a, Str.t("ui.new.order"), Ui.ACCENT);
        linkOrder.setLayoutParams(PartiesScr.halfLp(a));
        linkOrder.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return OrderFormScr.create(aa, 0); } }); } });
        lr2.addView(linkOrder);
        root.addView(lr2);
        LinearLayout lr3 = Ui.row(a);
        Button linkEntry = Ui.smallButton(a, Str.t("ha.menu.entry"), Ui.ACCENT);
        linkEntry.setLayoutParams(PartiesScr.halfLp(a));
        linkEntry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return HomeAgentScr.create(aa); } }); } });
        lr3.addView(linkEntry);
        root.addView(lr3);
    }

    /** 3-stat "this month" row (sales, receipts via LIKE 'yyyy-MM%', distinct customers). */
    static void spaceMonthRow(final MainActivity a, SkyDb db, LinearLayout root) {
        // Fixed to the current calendar month, whatever period the overview cards use.
        String month = ymOf(SkyDb.today());
        String mFrom = monthStart(month), mTo = monthEnd(month);
        double monthSales = salesTotal(db, mFrom, mTo);
        // Receipts match with LIKE 'yyyy-MM%', which selects the same month as the range used for
        // sales as long as dates are stored as yyyy-MM-dd.
        double monthReceipts = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE paymentDate LIKE ?", month + "%");
        // Counts distinct customers billed this month, so one customer with several bills counts
        // once.
        long monthCust = (long) db.sum("SELECT COUNT(DISTINCT customerId) FROM bills WHERE billDate LIKE ?", month + "%");
        LinearLayout monthCard = Ui.card(a);
        LinearLayout monthRow = Ui.row(a);
        monthRow.addView(Ui.miniStat(a, Str.t("ui.this.month.s.sales"), Ui.money(monthSales), INK), Ui.statLp(a, true));
        monthRow.addView(Ui.miniStat(a, Str.t("ui.receipts"), Ui.money(monthReceipts), INK), Ui.statLp(a, false));
        monthRow.addView(Ui.miniStat(a, Str.t("ui.customer"), Ui.num(monthCust), INK), Ui.statLp(a, false));
        monthCard.addView(monthRow);
        root.addView(monthCard);
    }

    /** Wide "this month's profit" button, using ProfitScr.calc's net figure. */
    static void spaceProfitBanner(final MainActivity a, SkyDb db, LinearLayout root) {
        String curMonth = ymOf(SkyDb.today());
        // Index 4 of ProfitScr.calc is the same value plCard labels as net profit, so the banner
        // and the P&L card show the same figure.
        double month = ProfitScr.calc(db, curMonth)[4];
        Button profitBtn = Ui.bigButton(a, Str.t("ui.this.month.s.profit") + "  " + Ui.CUR + " " + Ui.money(month), Ui.ACCENT);
        profitBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ProfitScr.create(aa); } }); } });
        root.addView(profitBtn);
    }

    /** Header card: logo or monogram, company name, location picker and action icons. */
    static void header(final MainActivity a, final SkyDb db, LinearLayout root) {
        LinearLayout hc = Ui.card(a);
        LinearLayout hr = Ui.row(a);
        hr.setGravity(Gravity.CENTER_VERTICAL);
        String logo = Profile.logo(a);
        // A logo is used only when its name is non-empty and ProfileImages.has reports it present;
        // otherwise bmp stays null and the monogram is drawn instead.
        Bitmap bmp = (logo != null && !logo.isEmpty() && ProfileImages.has(a, logo)) ? ProfileImages.thumb(a, logo, 96) : null;
        if (bmp != null) {
            ImageView iv = new ImageView(a);
            iv.setImageBitmap(bmp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 42), Ui.dp(a, 42)));
            hr.addView(iv);
        } else {
            // Monogram fallback when no logo image is stored.
            TextView mono = Ui.text(a, companyInitial(a), 19, Color.WHITE, true);
            mono.setGravity(Gravity.CENTER);
            // The monogram sits on a rounded TEAL square the same 42 dp size as the logo, so the
            // layout does not shift between the two cases.
            mono.setBackground(MainActivity.roundedBg(TEAL, TEAL, 10, a));
            mono.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 42), Ui.dp(a, 42)));
            hr.addView(mono);
        }
        LinearLayout idCol = Ui.col(a);
        idCol.setLayoutParams(Ui.lpW(1));
        idCol.setPadding(Ui.dp(a, 10), 0, Ui.dp(a, 4), 0);
        String company = Profile.company(a);
        // A blank company name falls back to the translated default name.
        String name = (company != null && !company.trim().isEmpty()) ? company.trim() : Str.t("document.sky.trader");
        TextView nameView = Ui.text(a, name, 16, INK, true);
        // A single line with an end ellipsis keeps a long company name from pushing the action
        // icons off the row.
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        idCol.addView(nameView);
        LinearLayout locRow = Ui.row(a);
        locRow.setGravity(Gravity.CENTER_VERTICAL);
        locRow.setClickable(true);
        Ico pin = Ico.of(a, 16, 14, Ui.GREY);
        pin.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 14), Ui.dp(a, 14)));
        locRow.addView(pin);
        // The label shows the current static location choice, so it changes after pickLocation
        // rebuilds the dashboard.
        locRow.addView(Ui.text(a, " " + selLocName(a, db) + " ", 13, Ui.GREY, false));
        Ico caret = Ico.of(a, 17, 13, Ui.GREY);
        caret.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 13), Ui.dp(a, 13)));
        locRow.addView(caret);
        // Tapping the location row opens the location dialog.
        locRow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickLocation(a, db); } });
        idCol.addView(locRow);
        hr.addView(idCol);
        hr.addView(iconBtn(a, 30, Ui.AMBER, new View.OnClickListener() { public void onClick(View v) {
            a.push(new MainActivity.SF() { public View create(MainActivity aa) { return LicenseScr.create(aa); } });
        } }));
        // The alerts icon goes in a FrameLayout so the count badge can be layered over its corner.
        FrameLayout alertBox = new FrameLayout(a);
        alertBox.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 40)));
        alertBox.addView(iconBtn(a, 5, INK, new View.OnClickListener() { public void onClick(View v) {
            a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ErpAlertsScr.create(aa); } });
        } }));
        // The badge is added only for a positive count; with no alerts the icon is shown alone.
        int alerts = alertCount(a, db);
        if (alerts > 0) {
            // Red count badge in the top-end corner of the alerts icon.
            TextView badge = Ui.text(a, Ui.num(alerts), 13, Color.WHITE, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(MainActivity.roundedBg(Ui.RED, Ui.RED, 9, a));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(Ui.dp(a, 17), Ui.dp(a, 17));
            blp.gravity = Gravity.TOP | Gravity.END;
            badge.setLayoutParams(blp);
            alertBox.addView(badge);
        }
        hr.addView(alertBox);
        // Settings and profile both check Roles.can(a, 24) at tap time and show Roles.noteUr() as
        // a toast when it is denied.
        hr.addView(iconBtn(a, 6, INK, new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 24)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return SettingsScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } }));
        hr.addView(iconBtn(a, 7, INK, new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 24)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ProfileScr.create(aa, false); } });
            else Ui.toast(a, Roles.noteUr());
        } }));
        hc.addView(hr);
        root.addView(hc);
    }

    /** First character of the company name (or "S" fallback), used for the monogram
     *  when no logo file exists. */
    static String companyInitial(MainActivity a) {
        // Starts from the company name, falling back to the translated default name when it is
        // blank.
        String s = Profile.company(a);
        if (s == null || s.trim().isEmpty()) s = Str.t("document.sky.trader");
        s = s.trim();
        // If the fallback text is also blank, "S" is used. Otherwise the first character is
        // upper-cased using US locale rules.
        return s.isEmpty() ? "S" : s.substring(0, 1).toUpperCase(java.util.Locale.US);
    }

    static String selLocName(MainActivity a, SkyDb db) {
        // An id of 0 or less means all locations.
        if (selLocId <= 0) return Str.t("erp.all.locations");
        String n = db.locationName(selLocId);
        // A location whose name comes back null or empty is shown as all locations, even though
        // selLocId keeps its value.
        return (n == null || n.isEmpty()) ? Str.t("erp.all.locations") : n;
    }

    // =========================================================================
    // Section renderers
    // =========================================================================

    /** Picks an active location (or "all") and re-renders the dashboard. */
    static void pickLocation(final MainActivity a, SkyDb db) {
        // Only active locations are listed, with the default one first and the rest by name.
        final java.util.List<SkyDb.Row> locs = db.query("SELECT * FROM locations WHERE isActive=1 ORDER BY isDefault DESC, name");
        // Slot 0 holds the all-locations entry, so list position w maps to locs.get(w - 1).
        String[] names = new String[locs.size() + 1];
        names[0] = Str.t("erp.all.locations");
        for (int i = 0; i < locs.size(); i++) names[i + 1] = locs.get(i).s("name");
        new AlertDialog.Builder(a).setTitle(Str.t("erp.select.location"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Choosing all stores 0, which selLocName and inventoryCard read as no
                        // location filter.
                        selLocId = (w == 0) ? 0 : locs.get(w - 1).id;
                        // Rebuilds the dashboard so the header label and the inventory figures
                        // pick up the new location.
                        a.showSection(1); // re-render in place
                    }
                }).show();
    }

    static void pairCards(final MainActivity a, SkyDb db, LinearLayout root) {
        // Both totals and party counts use the 0.004 threshold, so only balances above it count
        // toward each side.
        double receivable = 0; int receivableCount = 0;
        for (SkyDb.Row c : db.query("SELECT id FROM customers")) {
            double b = db.customerBalance(c.id);
            if (b > 0.004) { receivable += b; receivableCount++; }
        }
        double payable = 0; int payableCount = 0;
        for (SkyDb.Row s : db.query("SELECT id FROM suppliers")) {
            double b = db.supplierBalance(s.id);
            if (b > 0.004) { payable += b; payableCount++; }
        }
        // The two cards sit side by side in one row with equal weights.
        LinearLayout pair = Ui.row(a);
        pair.addView(pairCard(a, true, receivable, receivableCount));
        pair.addView(pairCard(a, false, payable, payableCount));
        root.addView(pair);
    }

    static LinearLayout pairCard(final MainActivity a, boolean receivable, double total, int party) {
        LinearLayout c = Ui.card(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3), Ui.dp(a, 3));
        c.setLayoutParams(lp);
        LinearLayout head = Ui.row(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout chip = Ui.col(a);
        chip.setGravity(Gravity.CENTER);
        // The receivable card uses the chip colour and the payable card the warning background,
        // for both fill and stroke.
        chip.setBackground(MainActivity.roundedBg(receivable ? CHIP : REDBG, receivable ? CHIP : REDBG, 9, a));
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(Ui.dp(a, 32), Ui.dp(a, 32));
        chip.setLayoutParams(cl);
        Ico arrow = Ico.of(a, receivable ? 14 : 15, 19, receivable ? TEAL : Ui.RED);
        arrow.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 19), Ui.dp(a, 19)));
        chip.addView(arrow);
        head.addView(chip);
        head.addView(Ui.text(a, " " + Str.t(receivable ? "erp.youll.get" : "erp.youll.give"), 13, Ui.GREY, true));
        c.addView(head);
        // The amount is shown in TEAL for receivable and red for payable.
        TextView amt = Ui.text(a, Ui.money(total), 19, receivable ? TEAL : Ui.RED, true);
        amt.setPadding(0, Ui.dp(a, 5), 0, 0);
        c.addView(amt);
        c.addView(Ui.small(a, Ui.num(party) + Str.t(receivable ? "ui.outstanding.from.customers" : "ui.outstanding.to.suppliers")));
        c.setClickable(true);
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Tapping a card opens PartiesScr only when Roles.can(a, 1) allows it.
            if (Roles.can(a, 1)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return PartiesScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        return c;
    }

    /**
     * sales=true: sales overview; sales=false: purchase overview. Both show a period
     * selector, the period total, growth vs last month, change vs the previous
     * equal-length period, current vs last month and a monthly trend chart.
     */
    static LinearLayout overviewCard(final MainActivity a, SkyDb db, final boolean sales) {
        LinearLayout sc = Ui.card(a);
        // Title always carries the current calendar month, whatever period is picked below.
        String curYM = ymOf(SkyDb.today());
        String curMoName = Str.t("ui.month." + Integer.parseInt(curYM.substring(5, 7)));
        sc.addView(cardTitleRow(a, 11, sales ? Str.t("v3121.your.sale.overview") + " (" + curMoName + ")" : Str.t("erp.purchase.overview") + " (" + curMoName + ")"));

        // Reads the static state for this card's side, sales or purchases.
        final int pIdx = sales ? sPeriod : pPeriod;
        // The local pFrom and pTo shadow the static fields, so the purchase-side fields must be
        // written with the ErpDashScr. prefix here.
        final String pFrom = sales ? sFrom : ErpDashScr.pFrom;
        final String pTo = sales ? sTo : ErpDashScr.pTo;
        final String[] ranges = periodRange(pIdx, pFrom, pTo);
        final String from = ranges[0], to = ranges[1];

        // Total for the selected period, using inclusive bounds.
        double total = sales ? salesTotal(db, from, to) : purchaseTotal(db, from, to);

        // change vs previous equal-length period
        String[] prev = prevRange(from, to);
        // The previous window comes from prevRange, so it has the same length as the selected one
        // and ends the day before it starts.
        double prevTotal = sales ? salesTotal(db, prev[0], prev[1]) : purchaseTotal(db, prev[0], prev[1]);

        // The button shows the current period label; tapping it opens pickPeriod for this side.
        Button periodBtn = Ui.smallButton(a, Str.t(periodKey(pIdx)) + "  \u25be", Ui.GREY);
        periodBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickPeriod(a, sales); } });
        sc.addView(periodBtn);

        sc.addView(Ui.small(a, Str.t(sales ? "document.total.sales" : "document.total.purchases") + " \u2022 " + Ui.fmtDate(from) + " \u2013 " + Ui.fmtDate(to)));
        sc.addView(Ui.text(a, Ui.money(total), 23, sales ? Ui.SUCCESS : INK, true));

        // growth vs last month
        String lastYM = addMonths(curYM, -1);
        // The current and last month totals do not depend on the selected period; they feed the
        // growth line and the comparison row below.
        double curMo = sales ? salesTotal(db, monthStart(curYM), monthEnd(curYM))
                : purchaseTotal(db, monthStart(curYM), monthEnd(curYM));
        double lastMo = sales ? salesTotal(db, monthStart(lastYM), monthEnd(lastYM))
                : purchaseTotal(db, monthStart(lastYM), monthEnd(lastYM));
        // Growth is shown only when last month is above 0.0001, which avoids dividing by near
        // zero. For example, curMo 1500 and lastMo 1200 give 25, shown as "↑ 25%".
        if (lastMo > 0.0001) {
            double pct = ((curMo - lastMo) / lastMo) * 100;
            // A change of exactly zero counts as up.
            boolean up = pct >= 0;
            sc.addView(Ui.text(a, (up ? "\u2191 " : "\u2193 ") + trimQty(Math.abs(pct)) + "% " + Str.t(up ? "v3121.more.growth" : "v3121.less.growth"),
                    13, up ? Ui.SUCCESS : Ui.RED, true));
        }
        else if (curMo > 0.0001) sc.addView(Ui.small(a, Str.t("erp.prev.zero")));

        // change vs previous period
        if (prevTotal <= 0.0001 && total > 0.0001) {
            sc.addView(Ui.small(a, Str.t("erp.prev.zero")));
        } else if (prevTotal <= 0.0001) {
            sc.addView(Ui.small(a, Str.t("erp.change") + ": 0%"));
        } else {
            // For example, total 900 against prevTotal 1200 gives -25, shown with a minus sign as
            // "−25%" followed by the previous amount.
            double chg = (total - prevTotal) / prevTotal * 100;
            // Despite its name, up holds a colour. The sales card colours by sign, while the
            // purchase card is always grey.
            int up = sales ? (chg >= 0 ? TEAL : Ui.RED) : Ui.GREY;
            String arrow = chg >= 0 ? "+" : "\u2212";
            sc.addView(Ui.text(a, Str.t("erp.change") + ": " + arrow + trimQty(Math.abs(chg)) + "%  (" + Str.t("erp.vs.prev.period") + ": " + Ui.money(prevTotal) + ")", 13, up, true));
        }

        // current month vs last month (reuses curMo/lastMo above)
        LinearLayout cmpRow = Ui.row(a);
        cmpRow.addView(Ui.miniStat(a, Str.t("erp.current.month"), Ui.money(curMo), INK), Ui.statLp(a, true));
        cmpRow.addView(Ui.miniStat(a, Str.t("erp.last.month"), Ui.money(lastMo), Ui.GREY), Ui.statLp(a, false));
        sc.addView(cmpRow);

        // --- Monthly trend chart with previous-year compare ---
        String chartEndYM = (pIdx == 4) ? ymOf(to) : curYM;
        // This year shows one point per elapsed month, so March gives 3. Custom shows the
        // inclusive month span clamped to 3..12; 2023-11-15 to 2024-02-10 gives 12 + (2 - 11) + 1
        // = 4. Week, this month and last month show 6 months.
        int chartWindow = (pIdx == 3) ? Integer.parseInt(curYM.substring(5, 7))
                : (pIdx == 4) ? Math.max(3, Math.min(12, (Integer.parseInt(chartEndYM.substring(0, 4)) - Integer.parseInt(ymOf(from).substring(0, 4))) * 12
                + (Integer.parseInt(chartEndYM.substring(5, 7)) - Integer.parseInt(ymOf(from).substring(5, 7))) + 1))
                : 6;
        final double[] cur = monthlySeries(db, sales, chartEndYM, chartWindow);
        // The check window covers exactly the months the previous-year series would use. For an
        // end of 2024-03 and a window of 6, it runs from the start of 2022-10 to the end of
        // 2023-03. With no rows there, prevYr is null and no comparison line is drawn.
        final double[] prevYr = hasDataBetween(db, sales, monthStart(addMonths(chartEndYM, -chartWindow - 11)), monthEnd(addMonths(chartEndYM, -12)))
                ? monthlySeries(db, sales, addMonths(chartEndYM, -12), chartWindow) : null;
        final String[] labels = new String[chartWindow];
        final String[] ymLabels = new String[chartWindow];
        for (int i = 0; i < chartWindow; i++) {
            // Uses the same offset formula as monthlySeries, so labels[i] and ymLabels[i] match
            // cur[i] and prevYr[i].
            ymLabels[i] = addMonths(chartEndYM, i - (chartWindow - 1));
            labels[i] = Str.t("ui.month." + Integer.parseInt(ymLabels[i].substring(5, 7)));
        }

        sc.addView(Ui.small(a, Str.t("erp.monthly.trend")));
        // The info line starts empty and is filled only when a chart point is selected.
        final TextView chartInfo = Ui.small(a, "");
        LineChartView chart = new LineChartView(a, cur, prevYr, labels);
        // The selected index reads the same positions in cur, ymLabels and prevYr. prevYr is read
        // only after checking it is not null.
        chart.setListener(new LineChartView.OnSelect() { public void onSelect(int i) {
            String s = monthYear(ymLabels[i]) + ": " + Ui.money(cur[i]);
            if (prevYr != null) s += "   \u2022   " + Str.t("erp.previous.year") + ": " + Ui.money(prevYr[i]);
            chartInfo.setText(s);
        } });
        sc.addView(chart);

        // Legend under the chart — colored dot + name for each series.
        LinearLayout legend = Ui.row(a);
        legend.setGravity(Gravity.CENTER_VERTICAL);
        legend.addView(legendDot(a, TEAL)); legend.addView(Ui.small(a, " " + Str.t("erp.current.year") + "    "));
        // The previous-year legend entry appears only when that series exists; otherwise a no-data
        // note takes its place.
        if (prevYr != null) { legend.addView(legendDot(a, GREYLINE)); legend.addView(Ui.small(a, " " + Str.t("erp.previous.year"))); }
        else legend.addView(Ui.small(a, Str.t("erp.no.prev.year.data")));
        sc.addView(legend);
        sc.addView(chartInfo);
        return sc;
    }

    /**
     * Pass-through to Ui.legendDot.
     */
    static View legendDot(MainActivity a, int color) { return Ui.legendDot(a, color); }

    /** Period picker shared by both overview cards; "custom" opens the range dialog. */
    static void pickPeriod(final MainActivity a, final boolean sales) {
        // The option order must match the period indexes 0 to 4 used by periodRange and periodKey,
        // because the picked position is stored directly.
        final String[] opts = {Str.t("erp.this.week"), Str.t("ui.this.month"), Str.t("erp.last.month"), Str.t("erp.this.year"), Str.t("erp.custom.range")};
        new AlertDialog.Builder(a).setTitle(Str.t(sales ? "erp.sales.overview" : "erp.purchase.overview"))
                .setItems(opts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Custom hands off to the range dialog without changing the stored period;
                        // period 4 is set there only when Apply is pressed.
                        if (which == 4) { pickCustomRange(a, sales); return; }
                        // Stores the picked index for this card's side only, then rebuilds the
                        // dashboard.
                        if (sales) sPeriod = which; else pPeriod = which;
                        a.showSection(1);
                    }
                }).show();
    }

    static void pickCustomRange(final MainActivity a, final boolean sales) {
        LinearLayout box = Ui.col(a);
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        // The dialog starts from the stored bounds. Going through periodRange(4, ...) turns empty
        // values into month start and today.
        String curFrom = sales ? sFrom : pFrom, curTo = sales ? sTo : pTo;
        String[] r = periodRange(4, curFrom, curTo);
        box.addView(Ui.label(a, Str.t("erp.from.date")));
        final Ui.DateField fromD = new Ui.DateField(a, r[0]);
        box.addView(fromD.view);
        box.addView(Ui.label(a, Str.t("erp.to.date")));
        final Ui.DateField toD = new Ui.DateField(a, r[1]);
        box.addView(toD.view);
        new AlertDialog.Builder(a).setTitle(Str.t("erp.custom.range")).setView(box)
                .setPositiveButton(Str.t("erp.apply"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Both bounds are read back as yyyy-MM-dd strings.
                        String f = fromD.getIso(), t = toD.getIso();
                        // Reversed bounds are swapped, so the stored range always has from on or
                        // before to; string order is date order for this format.
                        if (f.compareTo(t) > 0) { String x = f; f = t; t = x; }
                        // Period and bounds are stored together and only on Apply. Cancel leaves
                        // the previous state untouched.
                        if (sales) { sPeriod = 4; sFrom = f; sTo = t; }
                        else { pPeriod = 4; pFrom = f; pTo = t; }
                        a.showSection(1);
                    }
                })
                .setNegativeButton(Str.t("ui.cancel"), null).show();
    }

    /** 4-up report tile grid, plus a header "See All" link opening the reports catalog. */
    static LinearLayout reportsCard(final MainActivity a) {
        LinearLayout rc = Ui.card(a);

        LinearLayout head = Ui.row(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Giving the title weight 1 pushes the See All link to the end of the row.
        LinearLayout titleCol = cardTitleRow(a, 18, Str.t("erp.most.used.reports"));
        titleCol.setLayoutParams(Ui.lpW(1));
        head.addView(titleCol);
        TextView seeAll = Ui.text(a, Str.t("erp.see.all"), 13, TEAL, true);
        seeAll.setClickable(true);
        seeAll.setPadding(Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4));
        seeAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The reports catalogue opens only if Roles.can(a, 21) allows it; otherwise a toast
            // explains.
            if (Roles.can(a, 21)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ReportsScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        head.addView(seeAll);
        rc.addView(head);

        // Each tile opens its specific report by id.
        LinearLayout tiles = Ui.row(a);
        // Each tile passes its report id on to ReportScr.create.
        tiles.addView(reportTile(a, 8, "erp.sale.report", "sale"));
        tiles.addView(reportTile(a, 9, "erp.purchase.report", "purchase"));
        tiles.addView(reportTile(a, 10, "erp.balance.sheet", "balancesheet"));
        tiles.addView(reportTile(a, 11, "erp.profit.loss", "pl"));
        rc.addView(tiles);
        return rc;
    }

    static LinearLayout reportTile(final MainActivity a, int icon, String labelKey, final String reportId) {
        LinearLayout cell = Ui.col(a);
        // A width of 0 with weight 1 makes the four tiles share the row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
        cell.setLayoutParams(lp);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8));
        cell.setBackground(MainActivity.roundedBg(CHIP, CHIP, 10, a));
        Ico ico = Ico.of(a, icon, 24, TEAL);
        ico.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 24), Ui.dp(a, 24)));
        cell.addView(ico);
        TextView t = Ui.text(a, Str.t(labelKey), 13, INK, true);
        t.setGravity(Gravity.CENTER);
        cell.addView(t);
        cell.setClickable(true);
        cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Tiles use the same permission key as See All.
            if (Roles.can(a, 21)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ReportScr.create(aa, reportId); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        return cell;
    }

    static LinearLayout cashBankCard(final MainActivity a, SkyDb db) {
        LinearLayout cc = Ui.card(a);
        cc.addView(cardTitleRow(a, 13, Str.t("erp.cash.bank")));
        double totalBank = 0;
        // Bank balance is the sum over active bank accounts only.
        for (SkyDb.Row ac : db.query("SELECT * FROM bankAccounts WHERE isActive=1")) totalBank += db.accountBalance(ac.id);
        // Account id 0 is read as cash in hand, matching spaceStatGrid.
        double cash = db.accountBalance(0);
        cc.addView(Ui.statCardRow(a,
                new String[]{Str.t("document.bank.balance"), Str.t("document.cash.in.hand")},
                new String[]{Ui.money(totalBank), Ui.money(cash)},
                new int[]{INK, TEAL}));
        // One listener, checking Roles.can(a, 22), is shared by the cash row, the bank total row
        // and every per-account row.
        View.OnClickListener gotoBank = new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 22)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return BankScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } };
        // Tappable cash row; its balance is read again from account 0.
        LinearLayout cashTap = kvRow(a, Str.t("document.cash.in.hand"), Ui.money(db.accountBalance(0)), TEAL, true);
        cashTap.setClickable(true); cashTap.setOnClickListener(gotoBank);
        cc.addView(cashTap);
        // Active accounts are fetched again, this time ordered by name, and their sum gives the
        // bank total row.
        List<SkyDb.Row> bankAccs = db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY name");
        double bankTotal = 0;
        for (SkyDb.Row ac : bankAccs) bankTotal += db.accountBalance(ac.id);
        LinearLayout bankTap = kvRow(a, Str.t("document.bank.balance"), Ui.money(bankTotal), INK, true);
        bankTap.setClickable(true); bankTap.setOnClickListener(gotoBank);
        cc.addView(bankTap);
        // With no active accounts, a note replaces the per-account list.
        if (bankAccs.isEmpty()) cc.addView(Ui.small(a, Str.t("erp.no.bank.account")));
        else {
            cc.addView(Ui.divider(a));
            for (SkyDb.Row ac : bankAccs) {
                // Each account row uses its name from BankScr.accountName and its own balance.
                LinearLayout acTap = kvRow(a, BankScr.accountName(a, ac.id), Ui.money(db.accountBalance(ac.id)), Ui.GREY, false);
                acTap.setClickable(true); acTap.setOnClickListener(gotoBank);
                cc.addView(acTap);
            }
        }
        return cc;
    }

    static LinearLayout inventoryCard(final MainActivity a, SkyDb db) {
        LinearLayout ic = Ui.card(a);

        LinearLayout head = Ui.row(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleCol = cardTitleRow(a, 21, Str.t("erp.inventory.overview"));
        titleCol.setLayoutParams(Ui.lpW(1));
        head.addView(titleCol);
        TextView seeAll = Ui.text(a, Str.t("erp.see.all"), 13, TEAL, true);
        seeAll.setClickable(true);
        seeAll.setPadding(Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4));
        seeAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 14)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return StockScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        head.addView(seeAll);
        ic.addView(head);

        // A positive selLocId switches every quantity below to that location's figure.
        boolean byLoc = selLocId > 0;
        if (byLoc) ic.addView(Ui.small(a, Str.t("erp.stock.at.location") + ": " + selLocName(a, db)));

        List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY name");
        double prodVal = 0;
        for (SkyDb.Row p : prods) {
            // Finished-goods value counts only positive quantity with a positive cost basis, the
            // same rule as spaceStatGrid.
            double q = byLoc ? db.locationQty("prod", p.id, selLocId) : db.productStock(p.id);
            if (q > 0) { double cp = db.costBasis(p.id); if (cp > 0) prodVal += q * cp; }
        }
        List<SkyDb.Row> mats = db.query("SELECT * FROM rawMaterials ORDER BY name");
        double matVal = 0;
        for (SkyDb.Row m : mats) {
            // Material value uses the same packs-times-pack-price formula as spaceStatGrid, with a
            // pack weight of 0 or less skipped.
            double kg = byLoc ? db.locationQty("mat", m.id, selLocId) : db.materialRemainingKg(m.id);
            double kgPerPack = db.packWeightKg(m);
            if (kgPerPack > 0) matVal += (kg / kgPerPack) * m.d("packPricePkr");
        }

        ic.addView(Ui.small(a, Str.t("document.total.stock.value")));
        ic.addView(Ui.text(a, Ui.money(prodVal + matVal), 21, INK, true));

        LinearLayout parts = Ui.row(a);
        parts.addView(Ui.miniStat(a, Str.t("erp.finished.stock"), Ui.money(prodVal), INK), Ui.statLp(a, true));
        parts.addView(Ui.miniStat(a, Str.t("erp.raw.stock"), Ui.money(matVal), INK), Ui.statLp(a, false));
        // Item count is every active product plus every material, whatever their stock.
        parts.addView(Ui.miniStat(a, Str.t("erp.items.count"), Ui.num(prods.size() + mats.size()), INK), Ui.statLp(a, false));
        ic.addView(parts);
        ic.addView(Ui.statCardRow(a,
                new String[]{Str.t("document.stock.value"), Str.t("erp.items.count")},
                new String[]{Ui.money(prodVal + matVal), Ui.num(prods.size() + mats.size())},
                new int[]{INK, INK}));

        View.OnClickListener gotoStock = new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 14)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return StockScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } };

        // Low-stock rows, taken from the shared low-stock report.
        ic.addView(Ui.divider(a));
        // Low-stock rows come from the shared ReportBuild.lowStock report, the same source
        // alertCount uses.
        ReportScr.Out low = ReportBuild.lowStock(a, db);
        LinearLayout lowHead = Ui.row(a);
        lowHead.setGravity(Gravity.CENTER_VERTICAL);
        TextView lowTitle = Ui.text(a, Str.t("document.low.stock.items") + " (" + Ui.num(low.rows.size()) + ")", 14, Ui.ORANGE, true);
        lowTitle.setLayoutParams(Ui.lpW(1));
        lowHead.addView(lowTitle);
        lowHead.addView(Ico.of(a, 37, 16, Ui.GREY));
        lowHead.setClickable(true);
        lowHead.setOnClickListener(gotoStock);
        ic.addView(lowHead);
        if (!low.rows.isEmpty()) {
            int shown = 0;
            for (String[] r : low.rows) {
                // At most five rows are listed; the heading still shows the full count.
                if (shown++ >= 5) break;
                LinearLayout ls = kvRow(a, r[0], r[2] + " / " + r[3], Ui.ORANGE, true);
                ls.setClickable(true); ls.setOnClickListener(gotoStock);
                ic.addView(ls);
            }
            if (low.rows.size() > 5) {
                // The more line shows how many rows were not listed; eight low-stock rows give 3.
                TextView more = Ui.small(a, Str.t("ui.more") + Ui.num(low.rows.size() - 5) + ")");
                more.setClickable(true); more.setOnClickListener(gotoStock);
                ic.addView(more);
            }
        } else ic.addView(Ui.small(a, Str.t("erp.no.low.stock")));

        // The negative block appears only when negativeRows finds something; otherwise a single
        // note is shown.
        List<String[]> neg = negativeRows(db);
        if (!neg.isEmpty()) {
            LinearLayout nb = Ui.col(a);
            nb.setBackground(MainActivity.roundedBg(REDBG, REDBG, 10, a));
            nb.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 10), Ui.dp(a, 8));
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nlp.setMargins(0, Ui.dp(a, 8), 0, 0);
            nb.setLayoutParams(nlp);
            nb.addView(Ui.text(a, "\u26a0 " + Str.t("erp.negative.stock") + " (" + Ui.num(neg.size()) + ")", 14, Ui.RED, true));
            nb.addView(Ui.small(a, Str.t("erp.negative.stock.note")));
            int shown = 0;
            for (String[] r : neg) {
                // Like the low-stock list, at most five negative rows are shown, while the heading
                // counts all of them.
                if (shown++ >= 5) break;
                LinearLayout ng = kvRow(a, r[0], r[1], Ui.RED, true);
                ng.setClickable(true); ng.setOnClickListener(gotoStock);
                nb.addView(ng);
            }
            ic.addView(nb);
        } else ic.addView(Ui.small(a, Str.t("erp.no.negative.stock")));
        return ic;
    }

    static LinearLayout openTxnCard(final MainActivity a, SkyDb db) {
        LinearLayout oc = Ui.card(a);
        oc.addView(cardTitleRow(a, 19, Str.t("erp.open.transactions")));

        // Open estimates are those with a null status or any status other than 'converted'.
        double estCount = db.sum("SELECT COUNT(*) FROM estimates WHERE status IS NULL OR status<>'converted'");
        double estTotal = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM estimates WHERE status IS NULL OR status<>'converted'");
        // Count and sum share one WHERE clause, so the two figures describe the same set of
        // estimates.
        oc.addView(openRow(a, 8, Str.t("erp.open.estimates"), estCount, estTotal, 9, new MainActivity.SF() { public View create(MainActivity aa) { return EstimatesScr.create(aa); } }));

        // Only orders with status 'pending' count as open.
        double ordCount = db.sum("SELECT COUNT(*) FROM orders WHERE status='pending'");
        double ordTotal = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM orders WHERE status='pending'");
        oc.addView(openRow(a, 20, Str.t("erp.pending.orders"), ordCount, ordTotal, 8, new MainActivity.SF() { public View create(MainActivity aa) { return OrdersScr.create(aa); } }));

        // Delivery notes row, opening the bills list.
        LinearLayout dnRow = Ui.row(a);
        dnRow.setGravity(Gravity.CENTER_VERTICAL);
        dnRow.setPadding(0, Ui.dp(a, 5), 0, Ui.dp(a, 5));
        Ico trIco = Ico.of(a, 19, 19, Ui.GREY);
        trIco.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 19), Ui.dp(a, 19)));
        dnRow.addView(trIco);
        LinearLayout dnText = Ui.col(a);
        dnText.setLayoutParams(Ui.lpW(1));
        dnText.setPadding(Ui.dp(a, 8), 0, 0, 0);
        dnText.addView(Ui.text(a, Str.t("erp.delivery.notes"), 13, INK, false));
        dnText.addView(Ui.small(a, Str.t("erp.delivery.notes.note")));
        dnRow.addView(dnText);
        dnRow.setClickable(true);
        dnRow.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 3)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return BillsScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        oc.addView(dnRow);

        double unpaidCount = 0, unpaidTotal = 0;
        // Each bill's due amount comes from db.billDue, one call per bill, so the cost grows with
        // the number of bills.
        for (SkyDb.Row b : db.query("SELECT id, totalPkr FROM bills")) {
            double due = db.billDue(b);
            // Only dues above 0.005 count, so fully paid bills with rounding leftovers are left
            // out.
            if (due > 0.005) { unpaidCount++; unpaidTotal += due; }
        }
        // Unpaid bills use role key 3, the same key as the delivery notes row.
        oc.addView(openRow(a, 8, Str.t("erp.unpaid.bills"), unpaidCount, unpaidTotal, 3, new MainActivity.SF() { public View create(MainActivity aa) { return BillsScr.create(aa); } }));
        return oc;
    }

    static LinearLayout openRow(final MainActivity a, int icon, String title, double count, double amount,
                                final int roleKey, final MainActivity.SF target) {
        // One row shows an icon, a title that fills the spare width and a right-aligned column
        // with count over amount.
        LinearLayout row = Ui.row(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(a, 5), 0, Ui.dp(a, 5));
        Ico ic = Ico.of(a, icon, 19, TEAL);
        ic.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(a, 19), Ui.dp(a, 19)));
        row.addView(ic);
        TextView t = Ui.text(a, " " + title, 13, INK, false);
        t.setLayoutParams(Ui.lpW(1));
        row.addView(t);
        LinearLayout val = Ui.col(a);
        // count is a double because db.sum returns one, but it is formatted with Ui.num like the
        // other counts.
        TextView c = Ui.text(a, Ui.num(count), 15, INK, true); c.setGravity(Gravity.END);
        val.addView(c);
        TextView amt = Ui.small(a, Ui.money(amount)); amt.setGravity(Gravity.END);
        val.addView(amt);
        row.addView(val);
        row.setClickable(true);
        // The role check runs at tap time using the roleKey passed in; a denied tap shows
        // Roles.noteUr() as a toast.
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, roleKey)) a.push(target);
            else Ui.toast(a, Roles.noteUr());
        } });
        return row;
    }

    /** True if hay contains any of the needles; used for keyword-based expense bucketing. */
    static boolean hasAny(String hay, String... needles) { for (String n : needles) if (hay.contains(n)) return true; return false; }

    static LinearLayout expensesCard(final MainActivity a, SkyDb db) {
        LinearLayout ec = Ui.card(a);

        LinearLayout head = Ui.row(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleCol = cardTitleRow(a, 18, Str.t("erp.expenses.overview"));
        titleCol.setLayoutParams(Ui.lpW(1));
        head.addView(titleCol);
        TextView seeAll = Ui.text(a, Str.t("erp.see.all"), 13, TEAL, true);
        seeAll.setClickable(true);
        seeAll.setPadding(Ui.dp(a, 6), Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4));
        // See All opens the "exp_cat" report and needs Roles.can(a, 21).
        seeAll.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 21)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ReportScr.create(aa, "exp_cat"); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        head.addView(seeAll);
        ec.addView(head);

        // The card always covers the current calendar month.
        String curYM = ymOf(SkyDb.today());
        String expFrom = monthStart(curYM), expTo = monthEnd(curYM);
        ec.addView(Ui.small(a, monthYear(curYM)));

        double labour = 0;
        // Labour charges add what each labour account earned within this month.
        for (SkyDb.Row la : db.query("SELECT id FROM labourAccounts")) labour += db.labourEarned(la.id, expFrom, expTo);
        // Logistics starts with delivery costs on bills where deliveryByUs is 1. Matching expense
        // rows are added to it in the loop below.
        double logistics = db.sum("SELECT COALESCE(SUM(deliveryCostPkr),0) FROM bills WHERE deliveryByUs=1 AND billDate>=? AND billDate<=?", expFrom, expTo);

        // electricity/rent/logistics/production/other — this month's expense rows,
        // bucketed by Urdu and English keywords in category + name.
        double electricity = 0, rent = 0, prodExp = 0, otherExp = 0;
        for (SkyDb.Row e : db.query("SELECT category, name, amountPkr FROM expenses WHERE expenseDate>=? AND expenseDate<=?", expFrom, expTo)) {
            // Category and name are joined with a space and lower-cased with US rules, so the
            // English keywords match regardless of case.
            String hay = (e.s("category") + " " + e.s("name")).toLowerCase(java.util.Locale.US);
            double amt = e.d("amountPkr");
            // The first matching bucket wins, in the order electricity, rent, logistics,
            // production, then other. For example, category "Fuel" with name "Diesel for van"
            // matches none of the electricity or rent keywords and then matches "diesel", so it is
            // added to logistics.
            if (hasAny(hay, "\u0628\u062c\u0644\u06cc", "\u06af\u06cc\u0633", "electric", "utilit", "bijli", "gas",
                    "\u0633\u0648\u0626\u06cc \u06af\u06cc\u0633")) electricity += amt;
            else if (hasAny(hay, "\u06a9\u0631\u0627\u06cc\u06c1", "rent", "kiraya")) rent += amt;
            else if (hasAny(hay, "\u0679\u0631\u0627\u0646\u0633\u067e\u0648\u0631\u0679", "transport", "freight",
                    "\u0644\u0627\u062c\u0633\u0679\u06a9", "logistic",
                    "\u0645\u0627\u0644 \u0628\u0631\u062f\u0627\u0631\u06cc", "petrol", "diesel",
                    "\u067e\u0679\u0631\u0648\u0644", "\u0688\u06cc\u0632\u0644", "fuel",
                    "\u0627\u06cc\u0646\u062f\u06be\u0646")) logistics += amt;
            else if (hasAny(hay, "\u067e\u06cc\u062f\u0627\u0648\u0627\u0631", "production",
                    "\u0641\u06cc\u06a9\u0679\u0631\u06cc", "factory", "manufactur")) prodExp += amt;
            else otherExp += amt;
        }

        ec.addView(kvRow(a, Str.t("erp.labour.charges"), Ui.money(labour), INK, false));
        ec.addView(kvRow(a, Str.t("erp.logistics"), Ui.money(logistics), INK, false));
        ec.addView(kvRow(a, Str.t("erp.electricity"), Ui.money(electricity), INK, false));
        ec.addView(kvRow(a, Str.t("erp.rent"), Ui.money(rent), INK, false));
        ec.addView(kvRow(a, Str.t("erp.production.expenses"), Ui.money(prodExp), INK, false));
        ec.addView(kvRow(a, Str.t("erp.other.expenses"), Ui.money(otherExp), INK, false));
        ec.addView(Ui.divider(a));
        // The total is the sum of the six buckets shown above it.
        ec.addView(kvRow(a, Str.t("document.total.row"), Ui.money(labour + logistics + electricity + rent + prodExp + otherExp), INK, true));

        Button reportBtn = Ui.smallButton(a, Str.t("ui.reportgroup.expenses"), TEAL);
        reportBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The expenses button needs Roles.can(a, 18), which is a different key from the See
            // All link above.
            if (Roles.can(a, 18)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ExpensesScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        ec.addView(reportBtn);
        return ec;
    }

    static LinearLayout plCard(final MainActivity a, SkyDb db) {
        LinearLayout pc = Ui.card(a);
        pc.addView(cardTitleRow(a, 11, Str.t("erp.pl.summary")));
        String curYM = ymOf(SkyDb.today());
        pc.addView(Ui.small(a, monthYear(curYM)));

        // Reads fixed positions from ProfitScr.calc: 0 sales, 1 cost of goods, 2 delivery, 3
        // operating, 4 net, 8 other income and 9 returns.
        double[] pl = ProfitScr.calc(db, curYM);
        double sales = pl[0], cogsTot = pl[1], logTot = pl[2], opTot = pl[3], net = pl[4], otherIncome = pl[8], returnTotal = pl[9];
        // Settlement discounts come from this month's payments through LIKE 'yyyy-MM%'.
        double discountTot = db.sum("SELECT COALESCE(SUM(discountPkr),0) FROM payments WHERE paymentDate LIKE ?", curYM + "%");
        // Net sales subtract returns and discounts from gross sales; gross profit below subtracts
        // cost of goods from that.
        double netSales = sales - returnTotal - discountTot;

        pc.addView(kvRow(a, Str.t("erp.gross.sales"), Ui.money(sales), INK, false));
        // Returns are shown only above 0.005, while discounts are shown whenever they are above
        // zero.
        if (returnTotal > 0.005) pc.addView(kvRow(a, "\u2212 " + Str.t("erp.sale.returns"), Ui.money(returnTotal), Ui.RED, false));
        if (discountTot > 0) pc.addView(kvRow(a, "\u2212 " + Str.t("erp.settlement.discount"), Ui.money(discountTot), Ui.RED, false));
        pc.addView(kvRow(a, Str.t("document.net.sales"), Ui.money(netSales), INK, true));
        pc.addView(kvRow(a, "\u2212 " + Str.t("erp.cogs"), Ui.money(cogsTot), Ui.RED, false));
        pc.addView(kvRow(a, Str.t("erp.gross.profit"), Ui.money(netSales - cogsTot), TEAL, true));
        pc.addView(kvRow(a, "\u2212 " + Str.t("ui.delivery.3"), Ui.money(logTot), Ui.RED, false));
        pc.addView(kvRow(a, "\u2212 " + Str.t("erp.operating.expenses"), Ui.money(opTot), Ui.RED, false));
        if (otherIncome > 0.005) pc.addView(kvRow(a, "+ " + Str.t("ui.reportgroup.otherincome"), Ui.money(otherIncome), TEAL, false));
        pc.addView(Ui.divider(a));
        // The net line takes pl[4] directly, not a sum of the rows above it. A negative value
        // switches the label to loss and shows the absolute amount in red.
        boolean profit = net >= 0;
        pc.addView(kvRow(a, Str.t(profit ? "ui.net.profit" : "erp.net.loss"), Ui.money(Math.abs(net)), profit ? TEAL : Ui.RED, true));

        // Whole card opens the P&L report.
        pc.setClickable(true);
        // Tapping anywhere on the card opens the "pl" report when Roles.can(a, 21) allows it.
        pc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (Roles.can(a, 21)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return ReportScr.create(aa, "pl"); } });
            else Ui.toast(a, Roles.noteUr());
        } });
        return pc;
    }
}
