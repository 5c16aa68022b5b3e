/*
 * Builds a balance-sheet screen as of a picked date. It lists asset, liability and equity rows
 * with their totals and a balanced or unbalanced verdict from Journal.balanceSheet. A new date
 * only takes effect when Show is pressed. fill keeps the computed sheet and its date in holders,
 * so the share bar reuses exactly what is displayed instead of recomputing. fill runs once before
 * the screen is returned, so the holders are set before any share.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

class BSScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("balancesheet");
        final SkyDb db = a.db;
        final LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.balance.sheet")));
        final Ui.DateField asOf = new Ui.DateField(a, SkyDb.today());
        page.addView(Ui.label(a, Str.t("ui.up.to.this.date")));
        page.addView(asOf.view);
        final LinearLayout box = Ui.col(a);
        page.addView(box);
        // Single-slot holders written by fill and read by the share callbacks. Both stay null
        // until fill first runs.
        final Journal.BS[] bsH = new Journal.BS[1];
        final String[] dH = new String[1];
        final Runnable fill = new Runnable() { public void run() {
            box.removeAllViews();
            Journal.BS bs = Journal.balanceSheet(db, asOf.getIso());
            bsH[0] = bs;
            // The date is captured together with the sheet. Editing the field without pressing
            // Show therefore leaves the shared date matching the shared figures.
            dH[0] = asOf.getIso();
            LinearLayout c = Ui.compactCard(a);
            c.addView(Ui.text(a, Str.t("ui.assets"), 17, Ui.BLUE, true));
            for (SkyDb.Row r : bs.assets) c.addView(Ui.label(a, r.s("name") + ": " + Ui.CUR + " " + Ui.money(r.d("amount"))));
            c.addView(Ui.text(a, Str.t("ui.total.assets") + Ui.CUR + " " + Ui.money(bs.totalAssets), 17, Ui.BLUE, true));
            c.addView(Ui.text(a, Str.t("ui.liability"), 17, Ui.BLUE, true));
            for (SkyDb.Row r : bs.liabs) c.addView(Ui.label(a, r.s("name") + ": " + Ui.CUR + " " + Ui.money(r.d("amount"))));
            c.addView(Ui.text(a, Str.t("ui.total.liabilities") + Ui.CUR + " " + Ui.money(bs.totalLiab), 17, Ui.BLUE, true));
            c.addView(Ui.text(a, Str.t("ui.equity"), 17, Ui.BLUE, true));
            for (SkyDb.Row r : bs.equity) c.addView(Ui.label(a, r.s("name") + ": " + Ui.CUR + " " + Ui.money(r.d("amount"))));
            c.addView(Ui.text(a, Str.t("ui.total.equity") + Ui.CUR + " " + Ui.money(bs.totalEquity), 17, Ui.BLUE, true));
            // The shown difference is the absolute value of assets minus liabilities minus equity.
            // For example, 1000 − 400 − 550 gives 50. The green or red verdict follows bs.balanced
            // from Journal, not this difference.
            c.addView(Ui.text(a, bs.balanced ? Str.t("ui.the.balance.sheet.is.balanced") :
                    (Str.t("ui.unbalanced.difference") + Ui.CUR + " " + Ui.money(Math.abs(bs.totalAssets - bs.totalLiab - bs.totalEquity))),
                    18, bs.balanced ? Ui.GREEN : Ui.RED, true));
            box.addView(c);
        }};
        Button show = Ui.bigButton(a, Str.t("ui.show"), Ui.BLUE);
        show.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { fill.run(); }
        });
        page.addView(show);
        page.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
            return Docs.bsDoc(a, bsH[0], Ui.fmtDate(dH[0]));
        }}, new Runnable() { public void run() {
            DocRender.shareText(a, Str.t("ui.balance.sheet"), Docs.bsText(a, bsH[0], Ui.fmtDate(dH[0])));
        }}));
        // The initial fill for today's date sets bsH and dH before either share callback can run.
        fill.run();
        AccountingScr.back(a, page); return Ui.scroll(a, page);
    }
}
