package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Cash flow for a selectable period, read from the Journal (Journal.cashFlow). */
class CFScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("finreports");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.cash.flow")));
        page.addView(Ui.small(a, Str.t("ui.operating.investing.financing.flows")));
        final LinearLayout box = Ui.col(a);
        final FinReportsScr.Period[] period = new FinReportsScr.Period[1];
        final List<String> lines = new ArrayList<String>();
        final Runnable refresh = new Runnable() {
            @Override public void run() {
                box.removeAllViews();
                lines.clear();
                Journal.CF cf = Journal.cashFlow(db, period[0].f(), period[0].t());
                lines.add(Ui.fmtDate(period[0].f()) + " \u2014 " + Ui.fmtDate(period[0].t()));
                lines.add(Str.t("ui.opening.cash.and.bank") + Ui.CUR + " " + Ui.money(cf.opening));
                lines.add(Str.t("ui.operating.flow") + Ui.CUR + " " + Ui.money(cf.operating));
                lines.add(Str.t("ui.investing.activities") + ": " + Ui.CUR + " " + Ui.money(cf.investing));
                lines.add(Str.t("ui.financing.activities") + ": " + Ui.CUR + " " + Ui.money(cf.financing));
                lines.add(Str.t("ui.closing.cash.and.bank") + ": " + Ui.CUR + " " + Ui.money(cf.closing));
                LinearLayout card = Ui.compactCard(a);
                for (int i = 1; i < lines.size() - 1; i++) card.addView(Ui.label(a, lines.get(i)));
                card.addView(Ui.text(a, lines.get(lines.size() - 1), 18, cf.closing >= 0 ? Ui.BLUE : Ui.RED, true));
                // Closing is built from the movements; the ledger balance of Cash + Bank should match it.
                if (Math.abs(cf.closing - cf.glClosing) >= 0.01) {
                    String w = Str.t("ui.closing.does.not.match.the") + ": " + Ui.CUR + " " + Ui.money(cf.glClosing);
                    lines.add(w);
                    card.addView(Ui.text(a, w, 15, Ui.RED, true));
                }
                box.addView(card);
            }
        };
        period[0] = FinReportsScr.periodUI(a, page, FinReportsScr.monthStart(), SkyDb.today(), refresh);
        page.addView(box);
        page.addView(ShareUi.bar(a, new DocRender.Maker() {
            @Override public DocRender.Doc make() { return Docs.linesDoc(a, Str.t("ui.cash.flow"), "cashflow", new ArrayList<String>(lines)); }
        }, new Runnable() {
            @Override public void run() { DocRender.shareText(a, Str.t("ui.cash.flow"), android.text.TextUtils.join("\n", lines)); }
        }));
        refresh.run();
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }
}
