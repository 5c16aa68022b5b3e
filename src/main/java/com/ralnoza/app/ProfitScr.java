/*
 * Computes a shop's profit figures from database sums and shows them on a monthly net-profit
 * screen. calc builds ten values for one year-month by LIKE-matching ISO dates, and calcPeriod
 * builds six for an inclusive from/to range. Both work out cost of goods sold the same way: a
 * stored per-line cost in paisa, else the product's cost basis, with returned resaleable goods
 * taken back out. create renders calc's result for a month held in a one-element array and
 * rebuilds the card on each month change. It also adds share, CSV export and back buttons.
 */
package com.ralnoza.app;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.OutputStream;

/** Net profit = sales from bills − sale returns − payment discounts − cost of goods sold
 *  − delivery cost − business expenses + other income, across the selected calendar month
 *  (dates are ISO "yyyy-MM-dd", so LIKE "yyyy-MM%" selects the whole month). */
public class ProfitScr {

    /**
     * Returns {sales, cogs, delivery, expenses, net, collections, batch units, batch cost, other
     * income, sale returns}; create reads these by index, so the order must stay fixed.
     */
    public static double[] calc(SkyDb db, String month) {
        // The month must be the seven-character year-month prefix of the stored dates; the
        // trailing % then matches every day of that month.
        String p = month + "%";
        double rev = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate LIKE ?", p);
        // Cost of goods sold: the stored costPaisa when present, otherwise the product's cost basis.
        double cogs = 0;
        for (SkyDb.Row r : db.query("SELECT bi.bags, bi.freeBags, bi.productId, bi.costPaisa FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE b.billDate LIKE ?", p)) {
            // costPaisa is in paisa, so dividing by 100 gives rupees; a stored cost is used even
            // when it is zero, and continue skips the cost-basis fallback.
            if (!r.isNull("costPaisa")) { cogs += r.d("costPaisa") / 100.0; continue; }
            double avg = db.costBasis(r.l("productId"));
            // A negative cost basis counts as unknown, so the line adds nothing; free bags are
            // costed like sold ones, e.g. 10 bags plus 2 free at basis 500 add 6000.
            if (avg >= 0) cogs += (r.d("bags") + r.d("freeBags")) * avg;
        }
        // Sale returns: their totals reduce sales, and the goods cost of the returned
        // (resaleable) items is taken back out of the cost of goods sold.
        double retrn = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND returnDate LIKE ?", p);
        double retCogs = 0;
        for (SkyDb.Row r : db.query("SELECT ri.qty, ri.resaleableQty, ri.damagedQty, ri.productId, ri.costPaisa FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND r.returnDate LIKE ?", p)) {
            if (r.isNull("productId")) continue;   // line without a product
            if (!r.isNull("costPaisa")) { retCogs += r.d("costPaisa") / 100.0; continue; }
            double avg = db.costBasis(r.l("productId"));
            if (avg < 0) continue;
            // If either split column is set, only the resaleable part is costed back: qty 10 with
            // 6 resaleable and 4 damaged gives 6 × basis. If both are zero, the whole qty 10
            // counts as resaleable.
            boolean split = r.d("resaleableQty") > 0 || r.d("damagedQty") > 0;
            retCogs += (split ? r.d("resaleableQty") : r.d("qty")) * avg;
        }
        // Separate saleReturns table, handled the same way.
        try {
            // The returns total is added before the item loop, so if the loop later fails, this
            // total and any costs already summed stay in the result.
            retrn += db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM saleReturns WHERE returnDate LIKE ?", p);
            for (SkyDb.Row r : db.query("SELECT resaleableBags, productId, costPaisa FROM saleReturns WHERE returnDate LIKE ?", p)) {
                if (r.isNull("productId")) continue;
                if (!r.isNull("costPaisa")) { retCogs += r.d("costPaisa") / 100.0; continue; }
                double avg = db.costBasis(r.l("productId"));
                if (avg >= 0) retCogs += r.d("resaleableBags") * avg;
            }
        } catch (Exception e) { /* failures reading saleReturns are ignored */ }
        // The cost of goods in the result is net of returned resaleable goods.
        cogs -= retCogs;
        double disc = db.sum("SELECT COALESCE(SUM(discountPkr),0) FROM payments WHERE paymentDate LIKE ?", p);
        double other = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM otherIncome WHERE incomeDate LIKE ?", p);
        double delivery = db.sum("SELECT COALESCE(SUM(deliveryCostPkr),0) FROM bills WHERE billDate LIKE ?", p);
        double exp = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE expenseDate LIKE ?", p);
        // Example: sales 100000, returns 5000, discounts 1000, cogs 60000, delivery 3000, expenses
        // 8000 and other 2000 give a net of 25000.
        double net = rev - retrn - disc - cogs - delivery - exp + other;
        // Collections and production batch figures are only reported; none of them enters net.
        double collections = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE paymentDate LIKE ?", p);
        double batchBags   = db.sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE batchDate LIKE ?", p);
        double batchCost   = db.sum("SELECT COALESCE(SUM(totalCostPkr),0) FROM productionBatches WHERE batchDate LIKE ?", p);
        return new double[]{rev, cogs, delivery, exp, net, collections, batchBags, batchCost, other, retrn};
    }

    /** Profit figures for the inclusive date range (from,to): sales net of sale returns,
     *  cost of goods sold, delivery cost, business expenses, other income, and the
     *  period profit (which also deducts payment discounts). */
    public static double[] calcPeriod(SkyDb db, String from, String to) {
        // ISO date strings sort like dates, so the string comparisons select both end days
        // inclusively.
        double rev = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate>=? AND billDate<=?", from, to);
        double cogs = 0;
        for (SkyDb.Row r : db.query("SELECT bi.bags, bi.freeBags, bi.productId, bi.costPaisa FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE b.billDate>=? AND b.billDate<=?", from, to)) {
            if (!r.isNull("costPaisa")) { cogs += r.d("costPaisa") / 100.0; continue; }
            double avg = db.costBasis(r.l("productId"));
            if (avg >= 0) cogs += (r.d("bags") + r.d("freeBags")) * avg;
        }
        // See calc() above -- the resaleable sale-return goods cost is subtracted here too.
        double retrn = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND returnDate>=? AND returnDate<=?", from, to);
        for (SkyDb.Row r : db.query("SELECT ri.qty, ri.resaleableQty, ri.damagedQty, ri.productId, ri.costPaisa FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND r.returnDate>=? AND r.returnDate<=?", from, to)) {
            if (r.isNull("productId")) continue;
            // Unlike calc, returned goods cost is subtracted straight from cogs rather than
            // through a separate total.
            if (!r.isNull("costPaisa")) { cogs -= r.d("costPaisa") / 100.0; continue; }
            double avg = db.costBasis(r.l("productId"));
            if (avg < 0) continue;
            boolean split = r.d("resaleableQty") > 0 || r.d("damagedQty") > 0;
            cogs -= (split ? r.d("resaleableQty") : r.d("qty")) * avg;
        }
        // Separate saleReturns table, handled the same way.
        try {
            retrn += db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM saleReturns WHERE returnDate>=? AND returnDate<=?", from, to);
            for (SkyDb.Row r : db.query("SELECT resaleableBags, productId, costPaisa FROM saleReturns WHERE returnDate>=? AND returnDate<=?", from, to)) {
                if (r.isNull("productId")) continue;
                if (!r.isNull("costPaisa")) { cogs -= r.d("costPaisa") / 100.0; continue; }
                double avg = db.costBasis(r.l("productId"));
                if (avg >= 0) cogs -= r.d("resaleableBags") * avg;
            }
        } catch (Exception e) { /* failures reading saleReturns are ignored */ }
        double disc = db.sum("SELECT COALESCE(SUM(discountPkr),0) FROM payments WHERE paymentDate>=? AND paymentDate<=?", from, to);
        double delivery = db.sum("SELECT COALESCE(SUM(deliveryCostPkr),0) FROM bills WHERE billDate>=? AND billDate<=?", from, to);
        double exp = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to);
        double other = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM otherIncome WHERE incomeDate>=? AND incomeDate<=?", from, to);
        // Index 0 here is sales already net of returns, whereas calc's index 0 is the gross bill
        // total.
        double netSales = rev - retrn;
        double profit = netSales - disc - cogs - delivery - exp + other;
        return new double[]{netSales, cogs, delivery, exp, other, profit};
    }

    public static View create(MainActivity a) {
        a.setHelpKey("profit");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.monthly.net.profit")));

        // The first seven characters of today's ISO date give the year-month that calc expects.
        final String[] month = { SkyDb.today().substring(0,7) };
        final LinearLayout box = Ui.col(a);
        // One-element arrays let the anonymous listeners change the month and call the runnable
        // that builds the card from inside itself.
        final Runnable[] fill = new Runnable[1];
        fill[0] = new Runnable() { public void run() {
            // Each run clears the box and rebuilds everything, including the navigation buttons,
            // from a fresh calc call.
            box.removeAllViews();
            final double[] v = calc(db, month[0]);
            Button prev = Ui.smallButton(a, Str.t("ui.previous.month"), Ui.GREY);
            Button nxt  = Ui.smallButton(a, Str.t("ui.next.month"), Ui.GREY);
            // Each button changes the shared month and then reruns fill, so the screen always
            // shows the month it now holds.
            prev.setOnClickListener(new View.OnClickListener() { public void onClick(View x){ month[0]=ExpensesScr.shiftMonth(month[0],-1); fill[0].run(); } });
            nxt.setOnClickListener(new View.OnClickListener() { public void onClick(View x){ month[0]=ExpensesScr.shiftMonth(month[0],1); fill[0].run(); } });
            box.addView(Ui.buttonRow(a, prev, nxt));
            box.addView(Ui.sectionTitle(a, Str.t("ui.month.13") + month[0]));
            LinearLayout info = Ui.compactCard(a);
            info.addView(Ui.label(a, Str.t("ui.sales.total.of.bills") + Ui.CUR + " " + Ui.money(v[0])));
            // The returns row, like the other-income row below, appears only when its value is
            // above zero.
            if (v[9] > 0) info.addView(Ui.label(a, Str.t("ui.sale.returns") + Ui.CUR + " " + Ui.money(v[9])));
            info.addView(Ui.label(a, Str.t("ui.production.cost.of.goods.sold") + Ui.CUR + " " + Ui.money(v[1])));
            info.addView(Ui.label(a, Str.t("ui.delivery.cost.on.goods.sold") + Ui.CUR + " " + Ui.money(v[2])));
            info.addView(Ui.label(a, Str.t("ui.business.expenses") + Ui.CUR + " " + Ui.money(v[3])));
            if (v[8] > 0) info.addView(Ui.label(a, Str.t("ui.other.income") + Ui.CUR + " " + Ui.money(v[8])));
            info.addView(Ui.text(a, Str.t("ui.net.profit.2") + Ui.CUR + " " + Ui.money(v[4]), 20, v[4] >= 0 ? Ui.GREEN : Ui.RED, true));

            // Monthly factory overhead (electricity/rent) from settings, subtracted from the month's net profit.
            double overhead = db.getSettingD("monthly_overhead_pkr", 10000);
            info.addView(Ui.label(a, Str.t("ui.factory.electricity.rent.monthly") + Ui.CUR + " " + Ui.money(overhead)));
            info.addView(Ui.small(a, Str.t("ui.note.the.factory.s.fixed")));
            // Example: a net of 25000 with overhead 10000 gives 15000 in green, while a net of
            // 8000 gives −2000 in red.
            double finalProfit = v[4] - overhead;
            info.addView(Ui.text(a, Str.t("ui.final.net.profit.after.electricity") + Ui.CUR + " " + Ui.money(finalProfit), 20, finalProfit >= 0 ? Ui.GREEN : Ui.RED, true));
            box.addView(info);

            LinearLayout more = Ui.compactCard(a);
            more.addView(Ui.text(a, Str.t("ui.more.about.this.month"), 16, Ui.BLUE, true));
            more.addView(Ui.label(a, Str.t("ui.collections.money.received.from.customers") + Ui.CUR + " " + Ui.money(v[5])));
            more.addView(Ui.label(a, Str.t("ui.production") + Ui.num(v[6]) + Str.t("ui.units.production.cost") + Ui.CUR + " " + Ui.money(v[7])));
            box.addView(more);
        }};
        page.addView(box);
        fill[0].run();

        // The maker and the text runnable read month[0] only when they are triggered, so shares
        // follow the month currently on screen.
        page.addView(ShareUi.exportRow(a,
            new DocRender.Maker(){public DocRender.Doc make(){ return Docs.profitDoc(a, month[0]); }},
            new Runnable() { public void run(){ DocRender.shareText(a, Str.t("ui.monthly.net.profit"), Docs.profitText(a, month[0])); } },
            null));

        Button csv = Ui.bigButton(a, Str.t("ui.export.as.csv"), Ui.GREEN);
        csv.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
            String csvText;
            // The CSV is built from db alone, not from the selected month; if building it fails, a
            // toast is shown and no file picker opens.
            try { csvText = Backup.exportCsv(db); }
            catch (Exception e) { Ui.toast(a, Str.t("toast.csv.could.not.be.created") + Ui.userError(e)); return; }
            // Writing happens in the callback once the user has picked a destination, and the
            // suggested name carries today's date.
            a.createDocumentAny("sky-trader-record-" + SkyDb.today() + ".csv", "text/csv",
                new MainActivity.DocCb() { public void onUri(Uri uri) {
                    try {
                        // try-with-resources closes the stream even if the write fails; that
                        // failure reaches the outer catch and is shown as a toast.
                        try (OutputStream os = a.getContentResolver().openOutputStream(uri)) {
                            os.write(csvText.getBytes("UTF-8")); os.flush();
                        }
                        Ui.toast(a, Str.t("toast.csv.file.saved.it.will"));
                    } catch (Exception e) { Ui.toast(a, Str.t("toast.error.writing.the.file") + Ui.userError(e)); }
                }});
        }});
        page.addView(csv);

        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { a.back(); } });
        page.addView(back);
        // The whole page is wrapped in a scroll view so long cards can be scrolled.
        return Ui.scroll(a, page);
    }
}
