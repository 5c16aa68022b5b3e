/*
 * Shows a profit and loss report for a period the user chooses. Each refresh calls
 * Journal.profitLoss for the period's from and to dates and draws one card. The card walks from
 * sales through cost of goods, gross profit, expense lines and other income to net profit, then
 * subtracts a monthly overhead to give a final profit. The latest result and its date range are
 * cached in one-element arrays, which the share bar reads, so exports match the card on screen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

/** Profit & loss report for a selectable period, read from the Journal. */
class PLScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("pl");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.profit.loss")));
        final LinearLayout box = Ui.col(a);
        // period, cur and range are arrays so the anonymous refresh and share callbacks can read
        // values set later. period[0] must be assigned before refresh runs, because refresh
        // dereferences it.
        final FinReportsScr.Period[] period = new FinReportsScr.Period[1];
        final Journal.PL[] cur = new Journal.PL[1];
        final String[] range = new String[1];
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                // Clears the previous card so each period change shows a single report.
                box.removeAllViews();
                Journal.PL pl = Journal.profitLoss(db, period[0].f(), period[0].t());
                cur[0] = pl;
                range[0] = Ui.fmtDate(period[0].f()) + " — " + Ui.fmtDate(period[0].t());
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.label(a, Str.t("ui.sales.income") + Ui.CUR + " " + Ui.money(pl.sales)));
                // When some sales in the period have no known cost, a warning with the estimated
                // amount is shown.
                if (pl.hasUncosted) {
                    card.addView(Ui.text(a, Str.t("ui.estimated.unknown.cost.this.period")
                            + Ui.CUR + " " + Ui.money(pl.uncostedAmt)
                            + Str.t("ui.have.unknown.cost.so.the"), 15, Ui.ORANGE, true));
                }
                card.addView(Ui.label(a, Str.t("ui.cost.of.goods.sold") + Ui.CUR + " " + Ui.money(pl.cogs)));
                card.addView(Ui.text(a, Str.t("ui.gross.profit.2") + Ui.CUR + " " + Ui.money(pl.grossProfit), 18, Ui.BLUE, true));
                for (SkyDb.Row r : pl.expenseLines) {
                    card.addView(Ui.label(a, r.s("name")
                            + ": − " + Ui.CUR + " " + Ui.money(r.d("amount"))));
                }
                // The other-income line is left out when it is exactly zero.
                if (pl.otherIncome != 0) {
                    card.addView(Ui.label(a, Str.t("ui.other.income") + Ui.CUR + " " + Ui.money(pl.otherIncome)));
                }
                card.addView(Ui.text(a, Str.t("ui.net.profit.2") + Ui.CUR + " " + Ui.money(pl.netProfit), 19,
                        pl.netProfit >= 0 ? Ui.GREEN : Ui.RED, true));
                // The overhead setting is read here only for the explanatory note, defaulting to
                // 10000. The deducted amount itself comes from pl.overheadDeduction. For example,
                // a setting of 10000 with pl.months of 2 shows "10000 × 2".
                double ov = db.getSettingD("monthly_overhead_pkr", 10000);
                card.addView(Ui.label(a, Str.t("ui.factory.electricity.rent.monthly")
                        + Ui.CUR + " " + Ui.money(pl.overheadDeduction)));
                card.addView(Ui.small(a, Str.t("ui.note.this.fixed.monthly.cost")
                        + Ui.CUR + " " + Ui.money(ov) + " × " + pl.months
                        + Str.t("ui.months.is.not.included.in")));
                card.addView(Ui.text(a, Str.t("ui.final.net.profit.after.electricity")
                        + Ui.CUR + " " + Ui.money(pl.finalProfit), 19,
                        pl.finalProfit >= 0 ? Ui.GREEN : Ui.RED, true));
                box.addView(card);
            }
        };
        // periodUI is given refresh as its callback and returns the period holder. The first
        // explicit refresh follows at the end of setup.
        period[0] = FinReportsScr.periodUI(a, page, FinReportsScr.monthStart(), SkyDb.today(), refresh);
        page.addView(box);
        page.addView(ShareUi.bar(a, new DocRender.Maker() {
            @Override public DocRender.Doc make() { return Docs.plDoc(a, cur[0], range[0]); }
        }, new Runnable() {
            @Override public void run() { DocRender.shareText(a, Str.t("ui.profit.loss"), Docs.plText(a, cur[0], range[0])); }
        }));
        refresh.run();
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }
}
