/*
 * Builds a business-insights screen for a chosen date range. It draws one card each for sales
 * comparison with a 30-day forecast, product margins, late payers, raw-material rate trends,
 * unusual expenses, low stock and wastage. All figures come from Journal.businessInsights. The
 * period picker from FinReportsScr holds the range and is handed the card-building runnable. The
 * share bar reads the same range but calls businessInsights again when asked, instead of reusing
 * what is on screen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// ===========================================================================================
// شاشة التحليلات الذكية BI — توصيات مالية متقدمة مبنية على البيانات الفعلية فقط.
// لا تخمين: كل رقم يُحسب من السجلات، والتقديرات المشروطة تُوسَم بوضوح.
class BIScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("bi");
        final SkyDb db = a.db;
        final LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.business.insights.bi")));
        page.addView(Ui.small(a, Str.t("ui.real.data.only.where.data")));
        final LinearLayout box = Ui.col(a);
        // A one-element array lets the anonymous classes read a period that is only assigned later
        // by periodUI. run must not execute before that assignment, or ph[0] is null.
        final FinReportsScr.Period[] ph = new FinReportsScr.Period[1];
        final Runnable run = new Runnable() { public void run() {
            // Clears the previous cards so each rerun replaces the content rather than appending
            // to it.
            box.removeAllViews();
            Journal.BI b = Journal.businessInsights(db, ph[0].f(), ph[0].t());
            LinearLayout c = Ui.compactCard(a);
            c.addView(Ui.text(a, Str.t("ui.sales.comparison"), 17, Ui.BLUE, true));
            if (!b.hasCur) c.addView(Ui.label(a, Str.t("ui.insufficient.data.no.sales.recorded")));
            else {
                c.addView(Ui.label(a, Str.t("ui.sales.in.this.period") + Ui.CUR + " " + Ui.money(b.salesCur)));
                if (b.hasPrev) c.addView(Ui.label(a, Str.t("ui.previous.same.length.period") + Ui.CUR + " " + Ui.money(b.salesPrev)
                        + Str.t("ui.change") + String.format(Locale.US, "%+.1f%%", b.salesChangePct)));
                else c.addView(Ui.small(a, Str.t("ui.insufficient.previous.period.data.for")));
                // توقع المبيعات — تقدير مشروط على وتيرة المدة الحالية
                long days = journalDays(ph[0].f(), ph[0].t());
                // The forecast is average daily sales scaled to 30 days. For example, 4500 over a
                // 15-day range is 300 per day, giving 9000. A reversed range can give days of zero
                // or less, which yields a forecast of 0.
                double forecast = days > 0 ? (b.salesCur / days) * 30.0 : 0;
                c.addView(Ui.text(a, Str.t("ui.estimate.expected.sales.for.the")
                        + Ui.CUR + " " + Ui.money(forecast), 15, Ui.ORANGE, true));
                c.addView(Ui.small(a, Str.t("ui.assumption.this.period.s.daily")));
            }
            box.addView(c);
            LinearLayout m = Ui.compactCard(a);
            m.addView(Ui.text(a, Str.t("ui.product.margins"), 17, Ui.BLUE, true));
            if (b.productMargins.isEmpty()) m.addView(Ui.small(a, Str.t("ui.insufficient.data")));
            // A third field of "1" marks a product whose cost is unknown. For such a product the
            // estimated-cost notice replaces the margin percentage in r[1].
            for (String[] r : b.productMargins) m.addView(Ui.label(a, r[0] + ("1".equals(r[2]) ? Str.t("ui.cost.unknown.estimated") : Str.t("ui.margin") + r[1] + "%")));
            box.addView(m);
            LinearLayout lp = Ui.compactCard(a);
            lp.addView(Ui.text(a, Str.t("ui.late.payments.balances.older.than"), 17, Ui.BLUE, true));
            if (b.latePayers.isEmpty()) lp.addView(Ui.small(a, Str.t("ui.no.overdue.balances")));
            // Each row holds the payer name, the amount and the oldest due date in ISO form, which
            // fmtDate formats.
            for (String[] r : b.latePayers) lp.addView(Ui.label(a, r[0] + " — " + Ui.CUR + " " + r[1] + Str.t("ui.oldest.due") + Ui.fmtDate(r[2])));
            box.addView(lp);
            LinearLayout rm = Ui.compactCard(a);
            rm.addView(Ui.text(a, Str.t("ui.raw.material.rate.trend.first"), 17, Ui.BLUE, true));
            if (b.materialTrends.isEmpty()) rm.addView(Ui.small(a, Str.t("ui.insufficient.data.at.least.two")));
            // Each row holds the material name, the first and last rates, and r[3] shown in
            // parentheses.
            for (String[] r : b.materialTrends) rm.addView(Ui.label(a, r[0] + ": " + Ui.CUR + " " + r[1] + " → " + Ui.CUR + " " + r[2] + " (" + r[3] + ")"));
            box.addView(rm);
            LinearLayout ex = Ui.compactCard(a);
            ex.addView(Ui.text(a, Str.t("ui.unusual.expenses"), 17, Ui.BLUE, true));
            if (b.unusualExpenses.isEmpty()) ex.addView(Ui.small(a, Str.t("ui.no.unusual.expense.found.comparison")));
            for (String[] r : b.unusualExpenses) ex.addView(Ui.label(a, r[0] + Str.t("ui.this.period") + Ui.CUR + " " + r[1] + Str.t("ui.average") + Ui.CUR + " " + r[2]));
            box.addView(ex);
            LinearLayout ls = Ui.compactCard(a);
            ls.addView(Ui.text(a, Str.t("ui.low.stock.alert"), 17, Ui.BLUE, true));
            if (b.lowStock.isEmpty()) ls.addView(Ui.small(a, Str.t("ui.nothing.is.at.the.low")));
            for (String[] r : b.lowStock) ls.addView(Ui.label(a, "⚠ " + r[0] + Str.t("ui.remaining") + r[1]));
            box.addView(ls);
            LinearLayout w = Ui.compactCard(a);
            w.addView(Ui.text(a, Str.t("ui.wastage.analysis"), 17, Ui.BLUE, true));
            if (!b.hasProduction) w.addView(Ui.small(a, Str.t("ui.insufficient.data.no.production.recorded")));
            else {
                w.addView(Ui.label(a, Str.t("ui.wastage.percentage") + String.format(Locale.US, "%.2f%%", b.wastagePct)));
                w.addView(Ui.label(a, Str.t("ui.cost.absorbed.in.wastage") + Ui.CUR + " " + Ui.money(b.wastageCostAbsorbed)));
            }
            box.addView(w);
        }};
        // periodUI places the picker on the page and defaults it to the month start through today.
        // It returns the holder that run reads, so it must come before run.run().
        ph[0] = FinReportsScr.periodUI(a, page, FinReportsScr.monthStart(), SkyDb.today(), run);
        // The box is added after the picker so the cards appear below it. It is then filled once
        // for the default period.
        page.addView(box); run.run();
        // The document is rebuilt from fresh insights for the current period. It carries only
        // sales, margins, late payers and low stock, not trends, expenses or wastage.
        page.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
            Journal.BI b = Journal.businessInsights(db, ph[0].f(), ph[0].t());
            List<String> lines = new ArrayList<String>();
            if (b.hasCur) lines.add(Str.t("ui.sales.in.this.period") + Ui.CUR + " " + Ui.money(b.salesCur));
            for (String[] r : b.productMargins) lines.add(r[0] + " — " + ("1".equals(r[2]) ? Str.t("ui.cost.unknown.estimated") : r[1] + "%"));
            for (String[] r : b.latePayers) lines.add(r[0] + " — " + Ui.CUR + " " + r[1]);
            for (String[] r : b.lowStock) lines.add("⚠ " + r[0] + " — " + r[1]);
            return Docs.linesDoc(a, Str.t("ui.business.insights.bi"), "bi", lines); }
        }, new Runnable() { public void run() {
            // The plain-text share sends a single line: current sales, or the insufficient-data
            // notice when there are none.
            Journal.BI b = Journal.businessInsights(db, ph[0].f(), ph[0].t());
            DocRender.shareText(a, Str.t("ui.business.insights.bi"),
                    b.hasCur ? Str.t("ui.sales.in.this.period") + Ui.CUR + " " + Ui.money(b.salesCur) : Str.t("ui.insufficient.data")); }
        }));
        AccountingScr.back(a, page); return Ui.scroll(a, page);
    }
    // عدد أيام المدة الحالية لتقدير التوقع اليومي
    private static long journalDays(String fromIso, String toIso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long ms = f.parse(toIso).getTime() - f.parse(fromIso).getTime();
            // Counts days inclusively, so a range from the 1st to the 10th spans 9 days of
            // milliseconds and returns 10. Rounding absorbs a 23- or 25-hour day when the default
            // time zone shifts clocks.
            return Math.round(ms / 86400000.0) + 1;
        } catch (Exception e) { return 30; }
    }
}
