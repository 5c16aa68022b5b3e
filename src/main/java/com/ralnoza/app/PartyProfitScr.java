/*
 * Builds the party profit report screen: a period picker drives a refill runnable that clears the
 * result column and redraws one card per party from Journal.partyProfits for the picked range. The
 * period sits in a one-slot array because the runnable is created before periodUI returns it, and
 * it is assigned before the first run. The share bar's document maker and text action each query
 * partyProfits again with the period current at tap time, so exports follow the on-screen
 * selection rather than the cards drawn earlier.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Party-wise Net Profit report: per party, sales, returns, discounts, cost of
 * goods sold, delivery, damaged-goods loss and share of shared expenses, for a
 * chosen period, with share/export of the list.
 */
class PartyProfitScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("partyprofit");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.party.wise.net.profit")));
        page.addView(Ui.small(a, Str.t("ui.method.the.same.rule.applies")));

        final LinearLayout box = Ui.col(a);
        // One-slot holder so the anonymous runnable can read the period object, which is only
        // assigned after the runnable exists.
        final FinReportsScr.Period[] per = new FinReportsScr.Period[1];
        final Runnable fill = new Runnable() {
            public void run() {
                // Clearing first makes each refill replace the previous cards instead of appending
                // below them.
                box.removeAllViews();
                List<Journal.PartyProfit> ps = Journal.partyProfits(db, per[0].f(), per[0].t());
                // An empty period shows a single label and returns, so no cards are built.
                if (ps.isEmpty()) {
                    box.addView(Ui.label(a, Str.t("ui.no.sales.in.this.period")));
                    return;
                }
                for (final Journal.PartyProfit pp : ps) {
                    LinearLayout c = Ui.compactCard(a);
                    c.addView(Ui.text(a, pp.name, 17, Ui.INK, true));
                    c.addView(Ui.small(a,
                            Str.t("ui.total.sales") + Ui.money(pp.grossSales)
                                    + Str.t("ui.returns") + Ui.money(pp.returns)
                                    + Str.t("ui.discount.3") + Ui.money(pp.discounts)
                                    + Str.t("ui.net.sales") + Ui.CUR + " "
                                    + Ui.money(pp.netSales)));
                    c.addView(Ui.small(a,
                            Str.t("ui.cost.of.goods.sold.2") + Ui.money(pp.cogs)
                                    + Str.t("ui.gross.profit") + Ui.CUR
                                    + " " + Ui.money(pp.grossProfit)));
                    c.addView(Ui.small(a,
                            Str.t("ui.delivery.4") + Ui.money(pp.delivery)
                                    + Str.t("ui.damaged.goods.loss") + Ui.money(pp.damagedLoss)
                                    + Str.t("ui.share.of.shared.expenses") + Ui.money(pp.allocatedExpenses)));
                    // Set when some costs were estimated, so the card warns that its cost and
                    // profit figures are partly estimates.
                    if (pp.hasUncosted) {
                        c.addView(Ui.text(a,
                                Str.t("ui.estimated.the.cost.of.some"),
                                14, Ui.ORANGE, true));
                    }
                    // Net profit of zero or more is drawn green, anything below zero red.
                    c.addView(Ui.text(a, Str.t("ui.net.profit.2") + Ui.CUR + " "
                                    + Ui.money(pp.netProfit), 17,
                            pp.netProfit >= 0 ? Ui.GREEN : Ui.RED, true));
                    box.addView(c);
                }
            }
        };
        // Defaults the range to the start of the current month through today and hands fill over
        // as the period control's callback; this must happen before fill.run below, which
        // dereferences per[0].
        per[0] = FinReportsScr.periodUI(a, page,
                FinReportsScr.monthStart(), SkyDb.today(), fill);
        page.addView(box);
        fill.run();

        page.addView(ShareUi.bar(a, new DocRender.Maker() {
            public DocRender.Doc make() {
                List<String> lines = new java.util.ArrayList<String>();
                // Queried again when the export is made rather than reusing the cards, so the
                // document reflects the period selected when the user taps share.
                for (Journal.PartyProfit pp : Journal.partyProfits(db,
                        per[0].f(), per[0].t())) {
                    lines.add(pp.name + " — " + Str.t("ui.net.sales")
                            + Ui.money(pp.netSales) + " • " + Str.t("ui.net.profit.2")
                            + Ui.CUR + " " + Ui.money(pp.netProfit));
                }
                return Docs.linesDoc(a, Str.t("ui.party.wise.net.profit"), "party-profit", lines);
            }
        }, new Runnable() {
            public void run() {
                StringBuilder sb = new StringBuilder();
                for (Journal.PartyProfit pp : Journal.partyProfits(db,
                        per[0].f(), per[0].t())) {
                    // The plain-text share carries only the name and net profit per party, without
                    // the net sales figure the document lines include.
                    sb.append(pp.name).append(" — ").append(Ui.money(pp.netProfit)).append("\n");
                }
                DocRender.shareText(a, Str.t("ui.party.wise.net.profit"), sb.toString());
            }
        }));
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }
}
