/*
 * Builds the scrollable home screen from the local database in one pass of `create`. It first
 * computes every figure it needs: today's and this month's totals, whether the month's profit is
 * only an estimate, per-party balances, and cash and bank balances. It then appends cards to a
 * single vertical page from top to bottom, adding many of them only when `Roles.can`, `Parts.on`
 * or a `Profile` switch allows. Tapping a card or row pushes the screen for that subject onto the
 * activity. `monthLabel` and `BarsView` serve the six-month sales chart, and `halfBtn` and
 * `pairCard` lay out equal-width items in a row.
 */
package com.ralnoza.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dashboard — the home screen. Shows the figures that matter at a glance:
 * balances, this month's sales and profit, and what is owed both ways.
 * Tapping a card opens the screen where it can be dealt with.
 */
public class DashboardScr {

    /** Month name for a "yyyy-MM..." string; the input itself if it cannot be parsed. */
    static String monthLabel(String ym) {
        // The twelve localised month names are looked up on every call, so they follow the current
        // language; index 0 holds month 1.
        String[] m = {Str.t("ui.month.1"), Str.t("ui.month.2"), Str.t("ui.month.3"), Str.t("ui.month.4"),
                Str.t("ui.month.5"), Str.t("ui.month.6"), Str.t("ui.month.7"), Str.t("ui.month.8"), Str.t("ui.month.9"),
                Str.t("ui.month.10"), Str.t("ui.month.11"), Str.t("ui.month.12")};
        // Any failure returns the input unchanged: null input, a string shorter than 7 characters,
        // non-digits, or a month of 00 (index -1) or above 12 (index 12 and up).
        try {
            // Characters 5 and 6 are taken as the month number, so an input like "yyyy-03" parses
            // to 3 and returns `m[2]`, the third month name.
            int i = Integer.parseInt(ym.substring(5, 7));
            return m[i - 1];
        } catch (Exception e) {
            return ym;
        }
    }

    /**
     * Gives weight-1 layout params with small margins, so every button placed in the same row gets
     * an equal share of its width; a new params object is made for each button.
     */
    private static LinearLayout.LayoutParams halfBtn(MainActivity a) {
        LinearLayout.LayoutParams lp = Ui.lpW(1f);
        lp.setMargins(Ui.dp(a, 4), Ui.dp(a, 3), Ui.dp(a, 4), Ui.dp(a, 3));
        return lp;
    }

    /** A party with its outstanding balance. */
    static class PartyBal {
        /**
         * The balance is always positive when built in `create`, because parties at or below 0.005
         * are filtered out first.
         */
        final long id; final String name; final double bal;
        PartyBal(long id, String name, double bal) { this.id = id; this.name = name; this.bal = bal; }
    }

    /** Small bar chart of sales with month labels; the last bar is highlighted. */
    static class BarsView extends View {
        /**
         * `labels` is read at the same index as `vals`, so it must hold at least as many entries
         * as `vals`.
         */
        final double[] vals;
        final String[] labels;
        BarsView(MainActivity a, double[] vals, String[] labels) {
            super(a);
            this.vals = vals;
            this.labels = labels;
            // Leaves room for the value text above the tallest bar and the month labels below the
            // baseline.
            setMinimumHeight(Ui.dp(a, 118));
        }
        /**
         * Paints are created on each draw, and all bars scale against the largest value in `vals`.
         */
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            double max = 0;
            for (double v : vals) max = Math.max(max, v);
            // `base` is the baseline 18dp above the bottom edge; the strip below it holds the
            // month labels.
            int w = getWidth(), h = getHeight(), base = h - Ui.dp(getContext(), 18);
            // Each value gets an equal horizontal slot; `Math.max` stops a division by zero on an
            // empty array. For example, a width of 600px with 6 values gives slots of 100px, and
            // the first bar is centred at 50px.
            int slot = w / Math.max(vals.length, 1);
            Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG); bar.setColor(Ui.BLUE);
            Paint cur = new Paint(Paint.ANTI_ALIAS_FLAG); cur.setColor(Ui.ORANGE);
            Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG); axis.setColor(Ui.GREY); axis.setTextSize(Ui.dp(getContext(), 9)); axis.setTextAlign(Paint.Align.CENTER);
            Paint num = new Paint(Paint.ANTI_ALIAS_FLAG); num.setColor(Ui.INK); num.setTextSize(Ui.dp(getContext(), 8)); num.setTextAlign(Paint.Align.CENTER);
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); line.setColor(Ui.LINE_GREY);
            c.drawLine(0, base, w, base, line);
            for (int i = 0; i < vals.length; i++) {
                int cx = slot * i + slot / 2;
                // Bar width is half the slot, capped at 34dp, so wide screens do not draw very
                // broad bars.
                int bw = Math.min(slot / 2, Ui.dp(getContext(), 34));
                // The tallest bar reaches 16dp below the top of the drawing area, leaving room for
                // its value label. When every value is zero or less, `max` stays 0 and all bars
                // are flat, which avoids dividing by zero.
                int bh = max > 0 ? (int) ((base - Ui.dp(getContext(), 16)) * (vals[i] / max)) : 0;
                // The bar at the last index uses the orange paint; the others use blue.
                c.drawRect(cx - bw / 2, base - bh, cx + bw / 2, base, i == vals.length - 1 ? cur : bar);
                // The value is written just above the bar, and only for positive amounts, so empty
                // months show no "0" label.
                if (vals[i] > 0) c.drawText(Ui.money(vals[i]), cx, base - bh - Ui.dp(getContext(), 3), num);
                // Each label is centred under its bar, 4dp above the bottom edge.
                c.drawText(labels[i], cx, h - Ui.dp(getContext(), 4), axis);
            }
        }
    }

    /** Summary pair card (receivable / payable to you). */
    private static LinearLayout pairCard(MainActivity a, String label, double amount, int color, String sub) {
        // Stacks the label, the amount prefixed with `Ui.CUR` in the given colour, and the
        // sub-line, each centred.
        LinearLayout card = Ui.compactCard(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView l = Ui.text(a, label, 14, Ui.GREY, true); l.setGravity(Gravity.CENTER);
        TextView v = Ui.text(a, Ui.CUR + " " + Ui.money(amount), 20, color, true); v.setGravity(Gravity.CENTER);
        TextView s = Ui.text(a, sub, 12, Ui.GREY, false); s.setGravity(Gravity.CENTER);
        card.addView(l); card.addView(v); card.addView(s);
        // Weight 1 makes the two cards placed side by side in one row split its width evenly.
        LinearLayout.LayoutParams lp = Ui.lpW(1f);
        lp.setMargins(Ui.dp(a, 4), Ui.dp(a, 3), Ui.dp(a, 4), Ui.dp(a, 3));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * All database reads for the summary figures happen before any view is built, and the finished
     * page is returned wrapped in a scroll container. Each card's tap action pushes another screen
     * through `a.push`.
     */
    public static View create(MainActivity a) {
        // Registers the help topic for this screen on the activity before the page is built.
        a.setHelpKey("dashboard");
        SkyDb db = a.db;
        // `today` is used as an exact match on date columns; its first 7 characters become the
        // month prefix.
        String today = SkyDb.today();
        // `month` is used with a trailing "%" in LIKE queries to match every date in that month.
        String month = today.substring(0, 7);
        boolean manufacturing = Profile.manufacturingEnabled(a);

        // --- Today ---
        double todaySales = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate=?", today);
        // Counts and sums use COALESCE or COUNT, so a day with no rows yields 0 rather than null.
        double todayPayments = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE paymentDate=?", today);
        // `db.sum` returns a double, so the bill count is cast back to a whole number.
        long todayBills = (long) db.sum("SELECT COUNT(*) FROM bills WHERE billDate=?", today);
        // This month's profit figures.
        double[] mo = ProfitScr.calc(db, month);
        // 10000 is passed to `getSettingD` as the fallback for the stored monthly overhead
        // setting.
        double overhead = db.getSettingD("monthly_overhead_pkr", 10000);
        // The final profit is the month's net profit minus the overhead. For example, a net profit
        // of 25000 with the 10000 fallback gives 15000.
        double netProfit = mo[4] - overhead;
        // The profit is an estimate if a product sold this month has no average cost yet,
        // or a batch of this month is costed with a status other than the actual one.
        boolean estimated = false;
        // Loops over each distinct product sold this month and stops at the first one whose
        // average cost per bag is zero or less.
        for (SkyDb.Row r : db.query("SELECT DISTINCT bi.productId AS pid FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE b.billDate LIKE ?", month + "%")) {
            if (db.avgCostPerBag(r.l("pid")) <= 0) {
                estimated = true;
                break;
            }
        }
        // The batch check runs only when the product check found nothing, since one reason is
        // enough to mark the profit as estimated.
        if (!estimated) {
            // Counts this month's production batches whose costing status is set, not empty, and
            // different from the one literal status value in the query.
            SkyDb.Row unvalued = db.one("SELECT COUNT(*) AS n FROM productionBatches WHERE batchDate LIKE ? AND costingStatus IS NOT NULL AND costingStatus<>'' AND costingStatus<>'\u0627\u0635\u0644'",
                    month + "%");
            // `one` may return null, so the null check comes before reading the count.
            if (unvalued != null && unvalued.l("n") > 0) estimated = true;
        }
        double receivables = db.totalReceivables();
        double payables = db.totalPayables();
        // Who owes us and whom we owe: the balances themselves, not just their totals.
        List<PartyBal> customerDebtors = new ArrayList<>();
        // Counts every customer, including those with no balance; the debtors card shows this
        // total.
        long totalCustomers = 0;
        for (SkyDb.Row c : db.query("SELECT * FROM customers")) {
            totalCustomers++;
            double b = db.customerBalance(c.id);
            // Balances of 0.005 or less, which includes zero and credit balances, are left out, so
            // tiny floating-point remainders are not listed as debts.
            if (b > 0.005) customerDebtors.add(new PartyBal(c.id, c.s("name"), b));
        }
        // The comparator compares `b` to `a1`, which sorts from the largest balance to the
        // smallest; the parameter is named `a1` because `a` is already the activity.
        Collections.sort(customerDebtors, (a1, b) -> Double.compare(b.bal, a1.bal));
        List<PartyBal> supplierDebtors = new ArrayList<>();
        for (SkyDb.Row s : db.query("SELECT * FROM suppliers")) {
            double b = db.supplierBalance(s.id);
            if (b > 0.005) supplierDebtors.add(new PartyBal(s.id, s.s("name"), b));
        }
        Collections.sort(supplierDebtors, (a1, b) -> Double.compare(b.bal, a1.bal));
        // Account id 0 is the one shown as the cash balance.
        double cash = db.accountBalance(0);
        double bank = 0;
        // Only bank accounts whose `isActive` is non-zero are added to the bank total.
        for (SkyDb.Row b : db.query("SELECT * FROM bankAccounts"))
            if (b.l("isActive") != 0) bank += db.accountBalance(b.id);

        // Every section below is appended to this one vertical page in order, so the order of
        // these blocks is the order on screen.
        LinearLayout root = Ui.page(a);

        // --- Licence state, hidden once a paid licence is active ---
        if (LicenseManager.enforcementOn()) {
            // The licence card appears only while enforcement is on and the state is anything
            // other than `PAID_ACTIVE`.
            LicenseManager.Snapshot snap = LicenseManager.snapshot(a);
            if (snap.state != LicenseState.PAID_ACTIVE) {
                LinearLayout lic = Ui.compactCard(a);
                // The status line turns red for states that `LicensePolicy.isRestricted` reports
                // as restricted, and is blue otherwise.
                lic.addView(Ui.text(a, snap.state == LicenseState.TRIAL_ACTIVE ? "" + LicenseManager.statusLineUr(a) :
                        snap.state == LicenseState.PAID_GRACE ? "" + LicenseManager.statusLineUr(a) :
                                "" + LicenseManager.statusLineUr(a),
                        15, LicensePolicy.isRestricted(snap.state) ? Ui.RED : Ui.BLUE, true));
                // The detail is chosen in order: trial limits when a trial has an entitlement,
                // then the closed-entry note for restricted states, then the general note.
                String detail;
                if (snap.state == LicenseState.TRIAL_ACTIVE && snap.entitlement != null) {
                    detail = Str.t("ui.trial.limits.invoices") + snap.entitlement.limitInvoices + Str.t("ui.customers") + snap.entitlement.limitCustomers
                            + Str.t("ui.products") + snap.entitlement.limitProducts;
                } else if (LicensePolicy.isRestricted(snap.state)) {
                    detail = Str.t("ui.new.entry.is.closed.data");
                } else {
                    detail = Str.t("ui.the.license.is.in.its");
                }
                lic.addView(Ui.small(a, detail));
                // The trial-days lines need both the trial state and an entitlement, because
                // expiry is read from the entitlement.
                if (snap.state == LicenseState.TRIAL_ACTIVE && snap.entitlement != null) {
                    boolean finalDays = LicensePolicy.isFinalDays(snap.effectiveNowMs, snap.entitlement.expiresAtMs);
                    String trialLine = LicenseManager.trialDaysLine(snap);
                    // An empty days line is skipped, so no blank text row is added.
                    if (!trialLine.isEmpty()) {
                        lic.addView(Ui.text(a, trialLine, 14, finalDays ? Ui.RED : Ui.BLUE, true));
                    }
                    // In the final days before expiry, the days line is red and an extra warning
                    // line follows it.
                    if (finalDays) {
                        lic.addView(Ui.text(a, Str.t("ui.license.ending.soon"), 13, Ui.RED, false));
                    }
                }
                Button actLic = Ui.smallButton(a, Str.t("ui.activate.license"), Ui.BLUE);
                // The activate button is shown in every non-paid state, including restricted ones.
                actLic.setOnClickListener(v -> a.push(LicenseScr::create));
                lic.addView(actLic);
                root.addView(lic);
            }
        }

        // --- Permission-gated quick-entry buttons at the top ---
        LinearLayout topRow = Ui.row(a);
        // Each quick-entry button is added only when its permission number passes `Roles.can`;
        // passing 0 to the form screens opens a new, empty form.
        if (Roles.can(a, 3)) {
            Button bBill = Ui.smallButton(a, Str.t("ui.sale"), Ui.BLUE);
            bBill.setLayoutParams(halfBtn(a));
            bBill.setOnClickListener(v -> a.push(b -> BillFormScr.create(b, 0)));
            topRow.addView(bBill);
        }
        if (Roles.can(a, 13)) {
            Button bPur = Ui.smallButton(a, Str.t("ui.purchase.4"), Ui.ORANGE);
            bPur.setLayoutParams(halfBtn(a));
            bPur.setOnClickListener(v -> a.push(b -> PurchaseFormScr.create(b, 0)));
            topRow.addView(bPur);
        }
        if (Roles.can(a, 5)) {
            Button bRec = Ui.smallButton(a, Str.t("document.receipt"), Ui.GREEN);
            bRec.setLayoutParams(halfBtn(a));
            // The receipt and payment buttons both open the parties screen rather than a dedicated
            // form.
            bRec.setOnClickListener(v -> a.push(PartiesScr::create));
            topRow.addView(bRec);
        }
        if (Roles.can(a, 13)) {
            Button bPayP = Ui.smallButton(a, Str.t("document.payment"), Ui.RED);
            bPayP.setLayoutParams(halfBtn(a));
            bPayP.setOnClickListener(v -> a.push(PartiesScr::create));
            topRow.addView(bPayP);
        }
        // A row is added only if at least one button passed its checks, so users without these
        // permissions see no empty row.
        if (topRow.getChildCount() > 0) root.addView(topRow);

        LinearLayout row2 = Ui.row(a);
        if (Parts.on(a, "pos") && Roles.can(a, 4)) {
            Button bPos = Ui.smallButton(a, Str.t("ui.quick.bill.pos.2"), Ui.GREEN);
            bPos.setLayoutParams(halfBtn(a));
            bPos.setOnClickListener(v -> a.push(PosScr::create));
            row2.addView(bPos);
        }
        if (manufacturing && Roles.can(a, 15)) {
            Button bPro = Ui.smallButton(a, Str.t("ui.new.production"), Ui.GREEN);
            bPro.setLayoutParams(halfBtn(a));
            bPro.setOnClickListener(v -> a.push(ProductionScr::create));
            row2.addView(bPro);
        }
        if (Parts.on(a, "manufacturing_v2") && Roles.can(a, 27)) {
            Button bOrder = Ui.smallButton(a, Str.t("mfg2.title"), Ui.BLUE);
            bOrder.setLayoutParams(halfBtn(a));
            bOrder.setOnClickListener(v -> a.push(Mfg2Scr::create, Str.t("mfg2.title")));
            row2.addView(bOrder);
        }
        if (Profile.moduleOn(a, "orders") && Roles.can(a, 8)) {
            // This count and the overdue count below run only while the orders module is on and
            // the permission check passes.
            long pending = (long) db.sum("SELECT COUNT(*) FROM orders WHERE status='pending'");
            // A pending order is overdue when it has a due date that sorts before today as a
            // string, which depends on dates stored in a year-month-day order.
            long overdue = (long) db.sum("SELECT COUNT(*) FROM orders WHERE status='pending' AND dueDate<>'' AND dueDate<?", today);
            // The overdue part of the caption is appended only when at least one order is overdue.
            Button bOrd = Ui.smallButton(a, Str.t("ui.order.book") + pending + Str.t("ui.pending") + (overdue > 0 ? Str.t("ui.s93611") + overdue + Str.t("ui.late") : "") + ")", Ui.GREY);
            bOrd.setLayoutParams(halfBtn(a));
            bOrd.setOnClickListener(v -> a.push(OrdersScr::create));
            row2.addView(bOrd);
        }
        if (row2.getChildCount() > 0) root.addView(row2);

        // --- Money: what you will get and what you will pay ---
        LinearLayout recv = Ui.row(a);
        // The sub-line counts parties, not bills, using the filtered and sorted lists built above.
        LinearLayout recvCard = pairCard(a, Str.t("ui.you.are.to.receive"), receivables, Ui.GREEN, customerDebtors.size() + Str.t("ui.outstanding.from.customers"));
        // Both summary cards are always shown, but tapping them opens the parties screen only with
        // permission 1.
        if (Roles.can(a, 1)) recvCard.setOnClickListener(v -> a.push(PartiesScr::create));
        recv.addView(recvCard);
        LinearLayout payCard = pairCard(a, Str.t("document.payable.to.you"), payables, Ui.RED, supplierDebtors.size() + Str.t("ui.outstanding.to.suppliers"));
        if (Roles.can(a, 1)) payCard.setOnClickListener(v -> a.push(PartiesScr::create));
        recv.addView(payCard);
        root.addView(recv);

        // --- Money on hand ---
        LinearLayout bankCard = Ui.compactCard(a);
        LinearLayout bal = Ui.row(a);
        bal.addView(Ui.miniStat(a, Str.t("ui.cash.balance"), Ui.CUR + " " + Ui.money(cash), Ui.BLUE), Ui.statLp(a, true));
        bal.addView(Ui.miniStat(a, Str.t("ui.bank.balance"), Ui.CUR + " " + Ui.money(bank), Ui.BLUE), Ui.statLp(a, false));
        bal.addView(Ui.miniStat(a, Str.t("ui.total.cash.bank"), Ui.CUR + " " + Ui.money(cash + bank), Ui.INK), Ui.statLp(a, false));
        bankCard.addView(bal);
        // Without permission 23 the count stays 0, so neither the cheque query nor the cheque line
        // is run or shown.
        long openCheques = Roles.can(a, 23)
                ? (long) db.sum("SELECT COUNT(*) FROM cheques WHERE status='open'") : 0;
        // The total of open cheques is queried only when at least one is open.
        if (openCheques > 0) {
            double pending = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM cheques WHERE status='open'");
            TextView b = Ui.text(a, Str.t("ui.open.cheques.3") + openCheques + " \u2014 " + Ui.CUR + " " + Ui.money(pending) + Str.t("ui.tap.to.open.the.register"), 14, Ui.BLUE, true);
            b.setGravity(Gravity.CENTER); b.setPadding(0, Ui.dp(a, 4), 0, 0);
            b.setOnClickListener(v -> a.push(ChequesScr::create));
            bankCard.addView(b);
        }
        // The cheque line has its own click handler, while a tap on the rest of the card opens the
        // bank screen when allowed.
        if (Roles.can(a, 22)) bankCard.setOnClickListener(v -> a.push(BankScr::create));
        root.addView(bankCard);

        // --- Today ---
        root.addView(Ui.sectionHeader(a, Str.t("ui.today.s.glance")));
        LinearLayout today$ = Ui.compactCard(a);
        LinearLayout today$r = Ui.row(a);
        today$r.addView(Ui.miniStat(a, Str.t("ui.today.s.sale"), Ui.CUR + " " + Ui.money(todaySales), Ui.INK), Ui.statLp(a, true));
        today$r.addView(Ui.miniStat(a, Str.t("ui.today.s.receipts"), Ui.CUR + " " + Ui.money(todayPayments), Ui.GREEN), Ui.statLp(a, false));
        // A period from today to today yields a single day's figures; index 5 of that result is
        // shown as today's profit and is coloured red when below zero.
        double todayProfit = ProfitScr.calcPeriod(db, today, today)[5];
        today$r.addView(Ui.miniStat(a, Str.t("ui.today.s.profit"), Ui.CUR + " " + Ui.money(todayProfit), todayProfit >= 0 ? Ui.GREEN : Ui.RED), Ui.statLp(a, false));
        today$.addView(today$r);
        // This line puts today's bill count together with the month's final profit after overhead.
        today$.addView(Ui.small(a, Str.t("ui.today.s.bills") + todayBills + Str.t("ui.this.month.s.final.profit") + Ui.CUR + " " + Ui.money(netProfit)));
        if (manufacturing && Roles.can(a, 15)) {
            // The production total and the per-batch lines appear only when manufacturing is on
            // and permission 15 passes; batches are listed in id order.
            double todayBags = db.sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE batchDate=?", today);
            today$.addView(Ui.small(a, Str.t("ui.today.s.production") + Ui.num(todayBags) + Str.t("ui.bags")));
            for (SkyDb.Row pb : db.query("SELECT * FROM productionBatches WHERE batchDate=? ORDER BY id", today))
                today$.addView(Ui.small(a, "\u2022 " + pb.s("productName") + " \u2014 " + Ui.num(pb.d("bags")) + Str.t("ui.bags")));
        }
        root.addView(today$);

        // --- Low stock warning ---
        ReportScr.Out lowReport = ReportBuild.lowStock(a, db);
        // Each row holds name, unit, remaining quantity and limit in its first four cells, and an
        // optional suggested order in a fifth.
        List<String[]> low = lowReport.rows;
        if (!low.isEmpty()) {
            LinearLayout lowCard = Ui.compactCard(a);
            lowCard.setBackground(MainActivity.roundedBg(Ui.DANGER_BG, Ui.RED, 8, a));
            LinearLayout lt = Ui.row(a);
            lt.setGravity(Gravity.CENTER_VERTICAL);
            lt.addView(Ui.text(a, Str.t("dialog.low.stock.warning"), 16, Ui.RED, true), Ui.lpW(1f));
            lt.addView(Ui.balancePill(a, low.size() + Str.t("ui.items"), Ui.RED));
            lowCard.addView(lt);
            int shown = 0;
            for (String[] r : low) {
                // The post-increment lets rows pass while `shown` is 0, 1 and 2, so at most three
                // rows are listed.
                if (shown++ >= 3) break;
                // The suggested-order text is added only for rows that carry a fifth cell.
                String sug = r.length > 4 ? " \u2022 " + Str.t("v3111.suggested.order") + r[4] : "";
                lowCard.addView(Ui.text(a, "\u2022 " + r[0] + " (" + r[1] + Str.t("ui.remaining.3") + r[2] + Str.t("ui.limit") + r[3] + sug, 14, Ui.INK, false));
            }
            // Purchase-order buttons come from a separate pass over active raw materials and do
            // not depend on which low-stock rows were listed above.
            for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
                double rem = db.materialRemainingKg(m.id);
                // Materials with no positive low-stock level are skipped, as are those still above
                // it; a material exactly at its level gets a button.
                if (m.d("lowStockLevel") <= 0 || rem > m.d("lowStockLevel")) continue;
                // The suggested quantity is worked out once per material here and captured by the
                // click handler below.
                double sug = ReportBuild.suggestedOrderQty(m, rem);
                Button po = Ui.smallButton(a, Str.t("v3111.make.po") + " \u2014 " + m.s("name"), Ui.ORANGE);
                // Opens a new purchase-order form (id 0) prefilled with this material's id and the
                // suggested quantity.
                po.setOnClickListener(v -> a.push(b -> PurchaseOrdersScr.FormScr.create(b, 0, m.id, sug)));
                lowCard.addView(po);
            }
            // When more than three rows exist, only the count of those left out is shown. For
            // example, 7 rows gives "and 4 more".
            if (low.size() > 3) lowCard.addView(Ui.small(a, Str.t("ui.and") + (low.size() - 3) + Str.t("ui.more.tap.for.the.full")));
            // Tapping the card switches the activity to tab 2 instead of pushing a new screen.
            lowCard.setOnClickListener(v -> a.showTab(2));
            root.addView(lowCard);
        }

        // --- This month's profit and sales trend ---
        root.addView(Ui.sectionHeader(a, Str.t("ui.this.month.s.profit")));
        LinearLayout monthCard = Ui.compactCard(a);
        LinearLayout mr = Ui.row(a);
        mr.addView(Ui.miniStat(a, Str.t("ui.this.month.s.sales"), Ui.CUR + " " + Ui.money(mo[0]), Ui.INK), Ui.statLp(a, true));
        mr.addView(Ui.miniStat(a, Str.t("ui.receipts"), Ui.CUR + " " + Ui.money(mo[5]), Ui.GREEN), Ui.statLp(a, false));
        mr.addView(Ui.miniStat(a, Str.t("ui.net.profit"), Ui.CUR + " " + Ui.money(mo[4]), mo[4] >= 0 ? Ui.GREEN : Ui.RED), Ui.statLp(a, false));
        monthCard.addView(mr);
        if (mo[9] > 0) monthCard.addView(Ui.small(a, Str.t("ui.sale.returns") + Ui.CUR + " " + Ui.money(mo[9])));
        monthCard.addView(Ui.small(a, Str.t("ui.factory.electricity.rent.monthly") + Ui.CUR + " " + Ui.money(overhead) + Str.t("ui.this.fixed.monthly.cost.is")));
        monthCard.addView(Ui.text(a, Str.t("ui.final.net.profit") + Ui.CUR + " " + Ui.money(netProfit), 17, netProfit >= 0 ? Ui.GREEN : Ui.RED, true));
        if (estimated) monthCard.addView(Ui.small(a, Str.t("ui.estimated.the.actual.production.cost")));
        if (Roles.can(a, 21)) monthCard.setOnClickListener(v -> a.push(ProfitScr::create));
        root.addView(monthCard);

        // Sales of the last six months, oldest first.
        double[] salesMo = new double[6];
        String[] salesLbl = new String[6];
        // Offsets run from -5 to 0, so index 0 is five months ago and index 5 is the current
        // month, which is the bar `BarsView` highlights.
        for (int i = 0; i < 6; i++) {
            // Each shifted month string is used both as a LIKE prefix on bill dates and as the
            // input for `monthLabel`.
            String sym = ExpensesScr.shiftMonth(month, i - 5);
            salesMo[i] = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate LIKE ?", sym + "%");
            salesLbl[i] = monthLabel(sym);
        }
        LinearLayout chartCard = Ui.compactCard(a);
        chartCard.addView(Ui.text(a, Str.t("ui.sales.of.the.last.6"), 14, Ui.GREY, true));
        // The chart gets the two arrays built above, which are both of length 6.
        BarsView bars = new BarsView(a, salesMo, salesLbl);
        // -1 and -2 are `MATCH_PARENT` and `WRAP_CONTENT`: full width, with height from the view's
        // minimum of 118dp.
        bars.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        chartCard.addView(bars);
        if (Roles.can(a, 21)) chartCard.setOnClickListener(v -> a.push(b -> ReportScr.create(b, "sale")));
        root.addView(chartCard);

        // --- The biggest debtors and creditors.
        if (Roles.can(a, 1)) {
            root.addView(Ui.sectionHeader(a, Str.t("ui.big.debtors.to.receive")));
            LinearLayout debtCard = Ui.compactCard(a);
            debtCard.addView(Ui.small(a, Str.t("ui.debtor.customers") + customerDebtors.size() + Str.t("ui.total.customers") + totalCustomers));
            int idx = 0;
            for (PartyBal p : customerDebtors) {
                // Up to five customers are shown, biggest balance first, because the list was
                // sorted earlier.
                if (idx++ >= 5) break;
                // These lifetime totals are queried per listed customer, with the id passed as a
                // string bind argument.
                double totalSales = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE customerId=?", String.valueOf(p.id));
                // Discounts are counted together with amounts paid, so the "received" figure
                // includes any discount given.
                double totalPay = db.sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM payments WHERE customerId=?", String.valueOf(p.id));
                LinearLayout r = Ui.row(a);
                LinearLayout info = Ui.col(a);
                info.addView(Ui.text(a, p.name, 15, Ui.INK, true));
                info.addView(Ui.small(a, Str.t("ui.total.billed") + Ui.CUR + " " + Ui.money(totalSales) + Str.t("ui.received") + Ui.CUR + " " + Ui.money(totalPay)));
                r.addView(info, Ui.lpW(1f));
                r.addView(Ui.balancePill(a, Ui.CUR + " " + Ui.money(p.bal), Ui.GREEN));
                r.setOnClickListener(v -> a.push(b -> CustomerDetailScr.create(b, p.id)));
                debtCard.addView(r);
                // After the increment, `idx` equals the number of rows added, so a divider goes
                // between rows but not after the last one shown. With 3 debtors, dividers follow
                // rows 1 and 2 only.
                if (idx < Math.min(5, customerDebtors.size())) debtCard.addView(Ui.divider(a));
            }
            // An empty list shows a note instead of rows, and the debtor count above it shows 0.
            if (customerDebtors.isEmpty()) debtCard.addView(Ui.small(a, Str.t("ui.no.customer.has.an.outstanding")));
            // For example, 8 debtors shows five rows and "3 more".
            if (customerDebtors.size() > 5)
                debtCard.addView(Ui.text(a, Str.t("ui.more") + (customerDebtors.size() - 5) + Str.t("ui.view.all.parties"), 14, Ui.BLUE, true));
            debtCard.setOnClickListener(v -> a.push(PartiesScr::create));
            root.addView(debtCard);

            root.addView(Ui.sectionHeader(a, Str.t("ui.big.suppliers.to.pay")));
            LinearLayout credCard = Ui.compactCard(a);
            idx = 0;
            for (PartyBal p : supplierDebtors) {
                if (idx++ >= 5) break;
                // These supplier totals mirror the customer ones: total purchases against payments
                // plus discounts.
                double totalPurch = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE supplierId=?", String.valueOf(p.id));
                double totalPaid = db.sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM supplierPayments WHERE supplierId=?", String.valueOf(p.id));
                LinearLayout r = Ui.row(a);
                LinearLayout info = Ui.col(a);
                info.addView(Ui.text(a, p.name, 15, Ui.INK, true));
                info.addView(Ui.small(a, Str.t("ui.total.purchased") + Ui.CUR + " " + Ui.money(totalPurch) + Str.t("ui.paid") + Ui.CUR + " " + Ui.money(totalPaid)));
                r.addView(info, Ui.lpW(1f));
                r.addView(Ui.balancePill(a, Ui.CUR + " " + Ui.money(p.bal), Ui.RED));
                r.setOnClickListener(v -> a.push(b -> SupplierDetailScr.create(b, p.id)));
                credCard.addView(r);
                // Reuses the divider rule from the customer list, applied to the supplier list.
                if (idx < Math.min(5, supplierDebtors.size())) credCard.addView(Ui.divider(a));
            }
            if (supplierDebtors.isEmpty()) credCard.addView(Ui.small(a, Str.t("ui.nothing.is.owed.to.any")));
            if (supplierDebtors.size() > 5)
                credCard.addView(Ui.text(a, Str.t("ui.more") + (supplierDebtors.size() - 5) + Str.t("ui.view.all.parties"), 14, Ui.BLUE, true));
            credCard.setOnClickListener(v -> a.push(PartiesScr::create));
            root.addView(credCard);
        }

        // --- Stock ---
        if (Profile.stockMaintenance(a)) {
            root.addView(Ui.sectionHeader(a, Str.t("ui.stock.position")));
            LinearLayout stockCard = Ui.compactCard(a);
            double bags = 0;
            // Adds up stock over active products only.
            for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1")) bags += db.productStock(p.id);
            double prodVal = db.finishedStockValue(), rawVal = 0;
            for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1")) {
                double pw = db.packWeightKg(m);
                // Raw material is valued as remaining kilograms divided by pack weight, times the
                // pack price. For example, 250 kg at 50 kg a pack and 2000 a pack gives 10000.
                // Materials with no positive pack weight add nothing, which also avoids dividing
                // by zero.
                if (pw > 0) rawVal += db.materialRemainingKg(m.id) / pw * m.d("packPricePkr");
            }
            stockCard.addView(Ui.statRow(a, Str.t("ui.total.stock.bags.units"), Ui.num(bags), Str.t("document.total.stock.value"), Ui.CUR + " " + Ui.money(prodVal + rawVal)));
            stockCard.addView(Ui.small(a, Str.t("ui.finished.goods.value") + Ui.CUR + " " + Ui.money(prodVal) + Str.t("ui.raw.material.value") + Ui.CUR + " " + Ui.money(rawVal)));
            ReportScr.Out lowStockReport = ReportBuild.lowStock(a, db);
            // The heading turns red when any item is low and stays grey when none is.
            stockCard.addView(Ui.text(a, Str.t("ui.low.stock.3") + lowStockReport.rows.size() + Str.t("ui.items"), 14, lowStockReport.rows.isEmpty() ? Ui.GREY : Ui.RED, true));
            if (lowStockReport.rows.isEmpty())
                stockCard.addView(Ui.small(a, Str.t("ui.no.item.is.below.its")));
            // Unlike the warning card above, this card lists every low-stock row without a cap or
            // suggested orders.
            for (String[] r : lowStockReport.rows)
                stockCard.addView(Ui.small(a, "\u2022 " + r[0] + " (" + r[1] + Str.t("ui.remaining.3") + r[2] + Str.t("ui.limit") + r[3]));
            if (Roles.can(a, 14)) stockCard.setOnClickListener(v -> a.push(StockScr::create));
            root.addView(stockCard);
        } else {
            LinearLayout off = Ui.compactCard(a);
            off.addView(Ui.small(a, Str.t("ui.stock.maintenance.is.off.service")));
            root.addView(off);
        }

        // Shown only when manufacturing is on and either permission 14 or 15 passes; tapping the
        // card needs 14.
        if (manufacturing && (Roles.can(a, 14) || Roles.can(a, 15))) {
            root.addView(Ui.sectionHeader(a, Str.t("ui.raw.material.position")));
            LinearLayout rawCard = Ui.compactCard(a);
            List<SkyDb.Row> materials = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
            if (materials.isEmpty()) rawCard.addView(Ui.small(a, Str.t("ui.no.raw.material.recorded.yet")));
            int i = 0;
            for (SkyDb.Row m : materials) {
                // Lifetime received, used and remaining kilograms come from three separate
                // database calls for each material.
                double received = db.materialReceivedKg(m.id), used = db.materialUsedKg(m.id), rem = db.materialRemainingKg(m.id);
                double todayReceived = db.sum("SELECT COALESCE(SUM(weightKg),0) FROM rawMaterialReceipts WHERE materialId=? AND receiptDate=?", String.valueOf(m.id), today);
                // Only batch usage whose `refKind` is null or "mat" counts as use of this raw
                // material today.
                double todayUsed = db.sum("SELECT COALESCE(SUM(pbm.qtyUsedKg),0) FROM productionBatchMaterials pbm JOIN productionBatches pb ON pb.id=pbm.batchId WHERE pbm.materialId=? AND (pbm.refKind IS NULL OR pbm.refKind='mat') AND pb.batchDate=?", String.valueOf(m.id), today);
                double pw = db.packWeightKg(m);
                LinearLayout r = Ui.row(a);
                LinearLayout left = Ui.col(a);
                left.addView(Ui.text(a, m.s("name"), 15, Ui.INK, true));
                left.addView(Ui.small(a, Str.t("ui.received.2") + Ui.num(received) + Str.t("ui.kg.used") + Ui.num(used) + Str.t("ui.kg") + Str.t("ui.received.today") + Ui.num(todayReceived) + Str.t("ui.used.today") + Ui.num(todayUsed)));
                r.addView(left, Ui.lpW(1f));
                // The pack count appears only when the pack weight is positive; the remaining
                // amount turns red at zero or below.
                TextView rv = Ui.text(a, Ui.num(rem) + Str.t("ui.kg") + (pw > 0 ? "\n(" + Ui.num(rem / pw) + Str.t("ui.packs") : ""), 14, rem <= 0 ? Ui.RED : Ui.GREEN, true);
                rv.setGravity(Gravity.END);
                r.addView(rv);
                rawCard.addView(r);
                // The pre-increment adds a divider after every material except the last.
                if (++i < materials.size()) rawCard.addView(Ui.divider(a));
            }
            if (Roles.can(a, 14)) rawCard.setOnClickListener(v -> a.push(StockScr::create));
            root.addView(rawCard);
        }

        // --- Pending orders, overdue first ---
        if (Profile.moduleOn(a, "orders") && Roles.can(a, 8)) {
            root.addView(Ui.sectionHeader(a, Str.t("ui.pending.orders.2")));
            LinearLayout ordCard = Ui.compactCard(a);
            // The CASE expression sorts overdue orders first, then by due date and then by id.
            // Among the rest, an empty due date sorts before any real date.
            List<SkyDb.Row> pend = db.query(
                    "SELECT o.*, c.name AS cname FROM orders o LEFT JOIN customers c ON c.id=o.customerId " +
                            "WHERE o.status='pending' ORDER BY CASE WHEN o.dueDate<>'' AND o.dueDate<? THEN 0 ELSE 1 END, o.dueDate ASC, o.id ASC", today);
            if (pend.isEmpty()) ordCard.addView(Ui.small(a, Str.t("ui.no.pending.orders")));
            int i = 0;
            for (SkyDb.Row o : pend) {
                if (i++ >= 5) break;
                // The same overdue test as in the SQL, repeated in Java to decide whether to show
                // the overdue tag.
                boolean over = !o.s("dueDate").isEmpty() && o.s("dueDate").compareTo(today) < 0;
                double bags = db.sum("SELECT COALESCE(SUM(bags),0) FROM orderItems WHERE orderId=?", String.valueOf(o.id));
                LinearLayout r = Ui.row(a);
                LinearLayout left = Ui.col(a);
                left.addView(Ui.text(a, o.s("cname"), 15, Ui.INK, true));
                left.addView(Ui.small(a, Str.t("ui.order.2") + Ui.fmtDate(o.s("orderDate")) + (o.s("dueDate").isEmpty() ? "" : Str.t("ui.delivery") + Ui.fmtDate(o.s("dueDate"))) + " \u2022 " + Ui.num(bags) + Str.t("ui.bags")));
                r.addView(left, Ui.lpW(1f));
                LinearLayout right = Ui.col(a);
                right.addView(Ui.text(a, Ui.CUR + " " + Ui.money(o.d("totalPkr")), 15, Ui.INK, true));
                if (over) {
                    TextView ov = Ui.text(a, Str.t("ui.overdue.4"), 12, Ui.RED, true);
                    ov.setGravity(Gravity.END);
                    right.addView(ov);
                }
                r.addView(right);
                ordCard.addView(r);
                // The same divider rule as the debtor list: dividers go between the first five
                // rows only.
                if (i < Math.min(5, pend.size())) ordCard.addView(Ui.divider(a));
            }
            if (pend.size() > 5)
                ordCard.addView(Ui.text(a, Str.t("ui.more") + (pend.size() - 5) + Str.t("ui.view.all.orders"), 14, Ui.BLUE, true));
            ordCard.setOnClickListener(v -> a.push(OrdersScr::create));
            root.addView(ordCard);
        }

        // --- Recent sale bills ---
        if (Roles.can(a, 3)) {
            root.addView(Ui.sectionHeader(a, Str.t("ui.recent.bills")));
            LinearLayout recentCard = Ui.compactCard(a);
            // The five newest bills by date, with id breaking ties within a date; the LEFT JOIN
            // keeps bills whose customer row is missing.
            List<SkyDb.Row> rb = db.query(
                    "SELECT b.*, c.name AS cname FROM bills b LEFT JOIN customers c ON c.id=b.customerId ORDER BY b.billDate DESC, b.id DESC LIMIT 5");
            if (rb.isEmpty()) recentCard.addView(Ui.small(a, Str.t("ui.no.bill.has.been.made")));
            int i = 0;
            for (SkyDb.Row b : rb) {
                double bags = db.sum("SELECT COALESCE(SUM(bags),0) FROM billItems WHERE billId=?", String.valueOf(b.id));
                // The settled amount is appended to the line only when it is positive.
                double paid = db.billSettled(b.id);
                LinearLayout r = Ui.row(a);
                LinearLayout left = Ui.col(a);
                left.addView(Ui.text(a, b.s("cname"), 15, Ui.INK, true));
                // The line shows the bill date, then total bags, then any amount received.
                left.addView(Ui.small(a, Ui.fmtDate(b.s("billDate")) + " \u2022 " + Ui.num(bags) + Str.t("ui.bags") + (paid > 0 ? Str.t("ui.received") + Ui.CUR + " " + Ui.money(paid) : "")));
                r.addView(left, Ui.lpW(1f));
                r.addView(Ui.text(a, Ui.CUR + " " + Ui.money(b.d("totalPkr")), 15, Ui.INK, true));
                recentCard.addView(r);
                // Dividers go between bills, never after the last one.
                if (++i < rb.size()) recentCard.addView(Ui.divider(a));
            }
            recentCard.setOnClickListener(v -> a.push(BillsScr::create));
            root.addView(recentCard);
        }

        // A centred version label closes the page.
        TextView ver = Ui.small(a, DocRender.verLabel(a));
        ver.setGravity(Gravity.CENTER);
        root.addView(ver);
        // Wrapping the page in a scroll container lets all these sections go beyond the screen
        // height.
        return Ui.scroll(a, root);
    }
}
