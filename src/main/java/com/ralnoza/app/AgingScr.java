/*
 * Shows the aging report for either customers or suppliers: one card per party with its four
 * day-bucket amounts, then a summary card that sets the report total beside the ledger total. A
 * one-element flag array holds the chosen side. The fill routine and both share callbacks read
 * that flag, so the toggle changes both what is redrawn and what is shared. Every redraw and every
 * share calls Journal.aging again, so no result is kept between them.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Aging report — outstanding balances bucketed 0–30 / 31–60 / 61–90 / 90+ days,
 with a "Total outstanding per ledger" line to compare against the report total. */
class AgingScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("aging");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.party.ageing")));

        // One-element array so the anonymous listeners can change it; true means customers, and it
        // starts on customers.
        final boolean[] cust = {true};
        final LinearLayout listing = Ui.col(a);

        // Clears and rebuilds the whole listing from a fresh query on each call, so switching
        // sides replaces the cards instead of adding to them.
        final Runnable fill = new Runnable() { @Override public void run() {
            listing.removeAllViews();
            final Journal.Aging ag = Journal.aging(db, cust[0] ? "customer" : "supplier");
            // With no rows only a label is added, but the summary card below is still built,
            // showing the totals.
            if (ag.rows.isEmpty())
                listing.addView(Ui.label(a, Str.t("ui.no.outstanding.balance")));
            for (Journal.AgeRow r : ag.rows) {
                LinearLayout cl = Ui.compactCard(a);
                cl.addView(Ui.text(a, r.name + Str.t("ui.total.outstanding") + Ui.CUR +
                        " " + Ui.money(r.total), 16, Ui.INK, true));
                cl.addView(Ui.small(a, Str.t("ui.0.30.days") + Ui.money(r.b0)
                        + " • 31–60: " + Ui.money(r.b1)
                        + " • 61–90: " + Ui.money(r.b2)
                        + " • 90+: " + Ui.money(r.b3)));
                // The oldest-due line is skipped when the row carries an empty date string.
                if (!r.oldestDue.isEmpty())
                    cl.addView(Ui.small(a, Str.t("ui.oldest.due.2") + Ui.fmtDate(r.oldestDue)));
                // The creditBreach flag comes with the row from Journal.aging; only then is the
                // limit shown, in red.
                if (r.creditBreach)
                    cl.addView(Ui.text(a, Str.t("ui.above.credit.limit.limit") + Ui.CUR + " "
                            + Ui.money(r.creditLimit), 15, Ui.RED, true));
                listing.addView(cl);
            }
            LinearLayout st = Ui.compactCard(a);
            st.addView(Ui.text(a, Str.t("ui.total.4") + Ui.CUR + " " + Ui.money(ag.total),
                    17, Ui.BLUE, true));
            // Puts ag.glTotal beside the report total, and ag.ties picks which of the two closing
            // messages follows.
            st.addView(Ui.small(a, Str.t("ui.total.outstanding.per.ledger.journal")
                    + Ui.CUR + " " + Ui.money(ag.glTotal)
                    + (ag.ties ? Str.t("ui.both.agree") : Str.t("ui.a.difference.is.possible.over"))));
            st.addView(Ui.small(a, Str.t("ui.the.order.above.follows.collection")));
            listing.addView(st);
        } };

        LinearLayout tg = Ui.row(a);
        final Button bCust = Ui.smallButton(a, Str.t("ui.customers.receivables"), Ui.BLUE);
        final Button bSup = Ui.smallButton(a, Str.t("ui.suppliers.payables"), Ui.GREY);
        bCust.setLayoutParams(PartiesScr.halfLp(a));
        bSup.setLayoutParams(PartiesScr.halfLp(a));
        // Each toggle sets the flag first, then swaps the blue/grey highlight, then refills, so
        // fill reads the new side.
        bCust.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            cust[0] = true; Ui.paintButton(bCust, Ui.BLUE); Ui.paintButton(bSup, Ui.GREY); fill.run();
        } });
        bSup.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            cust[0] = false; Ui.paintButton(bSup, Ui.BLUE); Ui.paintButton(bCust, Ui.GREY); fill.run();
        } });
        tg.addView(bCust);
        tg.addView(bSup);
        page.addView(tg);
        page.addView(listing);
        // The first fill runs after listing is attached to the page and uses the default customer
        // side.
        fill.run();

        // The document maker queries again at share time for the current side; the last table row
        // carries only the grand total, with the four bucket cells left blank.
        page.addView(ShareUi.bar(a, new DocRender.Maker() { @Override public DocRender.Doc make() {
            Journal.Aging ag = Journal.aging(db, cust[0] ? "customer" : "supplier");
            String[] hdr = new String[] { Str.t("ui.reportgroup.party"), "0-30", "31-60", "61-90", "90+", Str.t("ui.total.4") };
            List<String[]> rows = new ArrayList<String[]>();
            for (Journal.AgeRow r : ag.rows)
                rows.add(new String[] { r.name, Ui.money(r.b0), Ui.money(r.b1),
                        Ui.money(r.b2), Ui.money(r.b3), Ui.money(r.total) });
            rows.add(new String[] { Str.t("ui.total.4"), "", "", "", "", Ui.money(ag.total) });
            return Docs.tableDoc(a, Str.t("ui.party.ageing"), "aging", hdr, rows);
        } }, new Runnable() { @Override public void run() {
            Journal.Aging ag = Journal.aging(db, cust[0] ? "customer" : "supplier");
            StringBuilder sb = new StringBuilder();
            for (Journal.AgeRow r : ag.rows)
                sb.append(r.name).append(" — ").append(Ui.money(r.total)).append("\n");
            sb.append(Str.t("ui.total.4")).append(Ui.money(ag.total));
            DocRender.shareText(a, Str.t("ui.party.ageing"), sb.toString());
        } }));
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }
}
