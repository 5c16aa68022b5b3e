/*
 * Builds one scrollable page summarising a fiscal year, looked up by id. From that row's start and
 * end dates it stacks three cards: profit and loss between the two dates, each customer's and
 * supplier's ledger balance as at the end date, and balance-sheet totals as at the end date. The
 * page closes with a back control.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

/** Annual pack — one screen summarising a whole fiscal year. */
class AnnualPackScr {
    public static View create(MainActivity a, long fyId) {
        a.setHelpKey("annualpack");
        SkyDb db = a.db;
        LinearLayout s = Ui.page(a);
        SkyDb.Row fyrow = db.one("SELECT * FROM fiscalYears WHERE id=?", String.valueOf(fyId));
        s.addView(Ui.pageTitle(a, Str.t("ui.annual.pack")));
        // An unknown id shows only the title and this label, returning before any dates are read
        // or ledgers queried.
        if (fyrow == null) { s.addView(Ui.label(a, Str.t("ui.fiscal.year.not.found"))); return Ui.scroll(a, s); }
        String from = fyrow.s("startDate"), to = fyrow.s("endDate");
        s.addView(Ui.text(a, fyrow.s("label") + " (" + Ui.fmtDate(from) + Str.t("ui.to") + Ui.fmtDate(to) + ")", 17, Ui.BLUE, true));

        Journal.PL pl = Journal.profitLoss(db, from, to);
        LinearLayout cp = Ui.compactCard(a);
        cp.addView(Ui.text(a, Str.t("ui.year.s.profit.loss.summary"), 16, Ui.BLUE, true));
        cp.addView(Ui.label(a, Str.t("ui.sales") + Ui.CUR + " " + Ui.money(pl.sales)));
        cp.addView(Ui.label(a, Str.t("ui.cost.3") + Ui.CUR + " " + Ui.money(pl.cogs)));
        cp.addView(Ui.label(a, Str.t("ui.expenses") + Ui.CUR + " " + Ui.money(pl.expensesTotal)));
        // The colour test uses >= 0, so a zero final profit shows green.
        cp.addView(Ui.text(a, Str.t("ui.final.net.profit.after.electricity") + Ui.CUR + " " + Ui.money(pl.finalProfit), 16, pl.finalProfit >= 0 ? Ui.GREEN : Ui.RED, true));
        s.addView(cp);

        LinearLayout cb = Ui.compactCard(a);
        cb.addView(Ui.text(a, Str.t("ui.party.balances.at.year.end"), 16, Ui.BLUE, true));
        double recv = 0, pay = 0;
        // Parties with a zero balance are skipped. Every non-zero balance is listed, but only
        // positive ones add to the total: balances of 120 and -30 give two lines and recv = 120.
        for (SkyDb.Row c : db.query("SELECT id, name FROM customers ORDER BY name")) {
            double b = Journal.partyGLBalance(db, "customer", c.id, to);
            if (b != 0) { cb.addView(Ui.small(a, Str.t("ui.customer.2") + c.s("name") + Str.t("ui.receivable.3") + Ui.CUR + " " + Ui.money(b))); recv += Math.max(0, b); }
        }
        for (SkyDb.Row sp : db.query("SELECT id, name FROM suppliers ORDER BY name")) {
            double b = Journal.partyGLBalance(db, "supplier", sp.id, to);
            // Suppliers follow the customer rule: a negative balance is listed, but pay gains only
            // positive amounts.
            if (b != 0) { cb.addView(Ui.small(a, Str.t("ui.supplier.2") + sp.s("name") + Str.t("ui.payable.3") + Ui.CUR + " " + Ui.money(b))); pay += Math.max(0, b); }
        }
        cb.addView(Ui.label(a, Str.t("ui.total.receivable.2") + Ui.CUR + " " + Ui.money(recv) + Str.t("ui.total.payable") + Ui.CUR + " " + Ui.money(pay)));
        s.addView(cb);

        // Unlike the profit-and-loss card, the balance sheet takes only the end date.
        Journal.BS bsh = Journal.balanceSheet(db, to);
        LinearLayout cbs = Ui.compactCard(a);
        cbs.addView(Ui.text(a, Str.t("ui.financial.position.at.year.end"), 16, Ui.BLUE, true));
        cbs.addView(Ui.label(a, Str.t("ui.total.assets") + Ui.CUR + " " + Ui.money(bsh.totalAssets)));
        cbs.addView(Ui.label(a, Str.t("ui.total.liabilities") + Ui.CUR + " " + Ui.money(bsh.totalLiab)));
        cbs.addView(Ui.label(a, Str.t("ui.total.equity") + Ui.CUR + " " + Ui.money(bsh.totalEquity)));
        cbs.addView(Ui.small(a, Str.t("ui.next.year.s.opening.balances")));
        s.addView(cbs);

        // The back control is added before wrapping so it sits below the last card.
        AccountingScr.back(a, s);
        return Ui.scroll(a, s);
    }
}
