/*
 * Builds the Financial Reports hub screen, a scrolling page with one entry per report, each
 * carrying an SF factory whose create method builds that report's screen. It also holds two
 * helpers for report screens: a from/to date card with a Show Report button, and the first day of
 * the current month as an ISO date.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Financial Reports hub — lists the report screens (P&L, Balance Sheet,
 *  Cash Flow, Ageing, Fiscal Year and more). */
public class FinReportsScr {

    /**
     * Each AccountingScr.item call adds one entry: a title, a one-line description, and an
     * anonymous MainActivity.SF that returns the matching screen's create result. Entries appear
     * in call order, followed by the back control.
     */
    public static View create(final MainActivity a) {
        // Sets the help key for this screen before any of its views are built.
        a.setHelpKey("finreports");
        LinearLayout c = Ui.page(a);
        c.addView(Ui.pageTitle(a, Str.t("ui.financial.reports.2")));
        c.addView(Ui.small(a, Str.t("ui.these.reports.are.built.from")));
        AccountingScr.item(a, c, Str.t("ui.profit.loss.p.l"), Str.t("ui.the.period.s.income.costs"), new MainActivity.SF() { public View create(MainActivity a) { return PLScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.balance.sheet"), Str.t("ui.assets.liabilities.and.equity.automatic"), new MainActivity.SF() { public View create(MainActivity a) { return BSScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.cash.flow"), Str.t("ui.operating.investing.financing.flows"), new MainActivity.SF() { public View create(MainActivity a) { return CFScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.party.ageing"), Str.t("ui.whose.balance.is.how.old"), new MainActivity.SF() { public View create(MainActivity a) { return AgingScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.fiscal.year"), Str.t("ui.close.the.year.and.view"), new MainActivity.SF() { public View create(MainActivity a) { return FiscalScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.audit.log"), Str.t("ui.which.record.was.created.changed"), new MainActivity.SF() { public View create(MainActivity a) { return AuditScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.bank.reconciliation"), Str.t("ui.reconcile.the.account.with.the"), new MainActivity.SF() { public View create(MainActivity a) { return BankRecScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.agent.entries"), Str.t("ui.entries.created.by.the.ai"), new MainActivity.SF() { public View create(MainActivity a) { return AgentRegisterScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.rate.change.impact"), Str.t("ui.if.raw.material.packing.labour"), new MainActivity.SF() { public View create(MainActivity a) { return RateImpactScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.party.wise.net.profit"), Str.t("ui.each.customer.s.complete.calculation"), new MainActivity.SF() { public View create(MainActivity a) { return PartyProfitScr.create(a); } });
        AccountingScr.item(a, c, Str.t("ui.business.insights.bi"), Str.t("ui.margins.late.payments.rate.trends"), new MainActivity.SF() { public View create(MainActivity a) { return BIScr.create(a); } });
        AccountingScr.back(a, c);
        // Returns the column wrapped by Ui.scroll rather than the column itself, so the long list
        // of entries can scroll.
        return Ui.scroll(a, c);
    }

    // ── shared report UI bits ────────────────────────────────────────────
    static class Period { Ui.DateField from, to; String f(){return from.getIso();} String t(){return to.getIso();} }

    /**
     * Builds a compact card with From and To date fields, seeded from fromIso and toIso, and a
     * Show Report button, then appends the card to parent. The returned Period reads the fields'
     * current ISO values through f() and t() each time they are called, so a callback sees the
     * dates the user picked.
     */
    static Period periodUI(MainActivity a, LinearLayout parent, String fromIso, String toIso, final Runnable run) {
        Period p = new Period();
        LinearLayout card = Ui.compactCard(a);
        p.from = new Ui.DateField(a, fromIso);
        p.to = new Ui.DateField(a, toIso);
        card.addView(Ui.label(a, Str.t("ui.from.date"))); card.addView(p.from.view);
        card.addView(Ui.label(a, Str.t("ui.to.date"))); card.addView(p.to.view);
        Button go = Ui.bigButton(a, Str.t("ui.show.report"), Ui.BLUE);
        // The button passes no dates to run, so the callback must read them from the returned
        // Period itself.
        go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { run.run(); } });
        card.addView(go);
        parent.addView(card);
        return p;
    }

    /** First day of the current month. */
    static String monthStart() { return SkyDb.today().substring(0, 7) + "-01"; }
}
