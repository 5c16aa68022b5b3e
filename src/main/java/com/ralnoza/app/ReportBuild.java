/*
 * Builds every report the reports screen can show. Each builder reads from the SkyDb passed in and
 * fills a ReportScr.Out with header cells, data rows, summary pairs, notes and, for some kinds,
 * expandable detail rows, bar data or a pinned total. `build` maps a report key to one builder,
 * and a few keys are passed on to Mfg2Reports. Stock quantities come from shared helpers that add
 * up production, sales, returns, adjustments and material use up to a date. Ledger-style builders
 * gather dated entries, sort them by date text, and then walk them once to keep running totals.
 */
package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static builders and helpers. Every builder takes the same MainActivity and SkyDb and
 * returns a fresh Out, so nothing is shared between calls apart from what the database and the
 * static flags hold.
 */
public class ReportBuild {

    /**
     * Money text used across the reports: Ui.CUR, one space, then the amount as Ui.money renders
     * it. Callers that put Ui.money directly into a cell show the amount without the prefix, which
     * those tables use because their header already carries Ui.CUR.
     */
    static String M(double amount) {
        return Ui.CUR + " " + Ui.money(amount);
    }

    /**
     * Short form for callers that have no stock-summary filters. It fills filterCondition 0,
     * asOfDate today, an empty category, showUncategorized false and status 1, so "stocksummary"
     * then lists active items of every stock level as of today.
     */
    public static ReportScr.Out build(MainActivity context, String type, String fromDate, String toDate, long partyId, String itemName, String itemSearch, boolean showMfgHistory) {
        return build(context, type, fromDate, toDate, partyId, itemName, itemSearch, showMfgHistory, 0, SkyDb.today(), "", false, 1);
    }

    /**
     * Chooses one builder from the report key and passes on only the arguments it reads. partyId
     * has more than one role: it picks the party for "statement" (its sign selects customer or
     * supplier), the product for "itemdetail" and "itembyparty", and it is the id handed to
     * Mfg2Reports.costSheet.
     */
    public static ReportScr.Out build(MainActivity context, String type, String fromDate, String toDate, long partyId, String itemName, String itemSearch, boolean showMfgHistory, int filterCondition, String asOfDate, String category, boolean showUncategorized, int status) {
        SkyDb db = context.db;
        // Keys are matched exactly and are case-sensitive. A key with no case here falls through
        // to the empty Out at the end rather than throwing.
        switch (type) {
            case "balancesheet": return ReportBuild.balanceSheet(context, db);
            case "itempl": return ReportBuild.itemPl(context, db, fromDate, toDate);
            case "stockdetail": return ReportBuild.stockDetail(context, db, fromDate, toDate);
            case "sale": return ReportBuild.sale(context, db, fromDate, toDate);
            case "purchase": return ReportBuild.purchase(context, db, fromDate, toDate);
            case "daybook": return ReportBuild.daybook(context, db, fromDate, toDate);
            case "partytransfers": return ReportBuild.partyTransfers(context, db, fromDate, toDate);
            case "jobwork": return ReportBuild.jobWorkReport(context, db, fromDate, toDate);
            // itemSearch arrives in alltxn as its `type` filter. It is compared with transaction
            // type labels, not searched as free text.
            case "alltxn": return ReportBuild.alltxn(context, db, fromDate, toDate, itemSearch);
            case "billprofit": return ReportBuild.billProfit(context, db, fromDate, toDate);
            case "pl": return ReportBuild.pl(context, db, fromDate, toDate);
            case "aging_sale": return ReportBuild.aging(context, db, true);
            case "aging_purchase": return ReportBuild.aging(context, db, false);
            case "statement": return ReportBuild.statement(context, db, fromDate, toDate, partyId);
            case "partypl": return ReportBuild.partyPl(context, db, fromDate, toDate);
            case "allparties": return ReportBuild.allParties(context, db, fromDate, toDate);
            case "partybyitem": return ReportBuild.partyByItem(context, db, fromDate, toDate, itemName);
            // The argument names shift here. filterCondition becomes stockSummary's stock-level
            // `status` (0 all, 1 in stock, 2 low), and this method's `status` becomes
            // stockSummary's `active` (0 all, 1 active, 2 inactive).
            case "stocksummary": return ReportBuild.stockSummary(context, db, asOfDate, filterCondition, category, showUncategorized, status);
            case "lowstock": return ReportBuild.lowStock(context, db);
            case "damagedstock": return ReportBuild.damaged(context, db);
            case "mfgvariance": return ReportBuild.mfgVariance(context, db, fromDate, toDate);
            case "prodplan": return ReportBuild.prodPlan(context, db);
            // showMfgHistory is passed as itemDetail's `hideZero` flag. When it is true, days with
            // no movement are left out of the rows, but the running balance still counts them.
            case "itemdetail": return ReportBuild.itemDetail(context, db, fromDate, toDate, partyId, showMfgHistory);
            case "itembyparty": return ReportBuild.itemByParty(context, db, fromDate, toDate, partyId);
            case "itemdiscount": return ReportBuild.itemDiscount(context, db, fromDate, toDate);
            // All three expense keys go to one builder, which reads `type` again to pick a
            // per-entry, per-category or per-name layout.
            case "exp_txn": case "exp_cat": case "exp_item": return ReportBuild.expenses(context, db, fromDate, toDate, type);
            case "mfg": return ReportBuild.mfg(context, db, fromDate, toDate);
            case "consumption": return ReportBuild.consumption(context, db, fromDate, toDate);
            case "mfg2summary": return Mfg2Reports.summary(context, db, fromDate, toDate);
            case "mfg2detail": return Mfg2Reports.detail(context, db, fromDate, toDate);
            case "mfg2consumption": return Mfg2Reports.consumption(context, db, fromDate, toDate);
            case "mfg2costsheet": return Mfg2Reports.costSheet(context, db, partyId);
            case "mfg2variance": return Mfg2Reports.variance(context, db, fromDate, toDate);
            case "mfg2jobreg": return Mfg2Reports.jobRegister(context, db);
            case "mfg2lowraw": return Mfg2Reports.lowRaw(context, db);
            // As with expenses, both other-income keys share one builder, and the key chooses
            // between a per-entry list and a per-category grouping.
            case "oi_txn": case "oi_cat": return ReportBuild.otherIncome(context, db, fromDate, toDate, type);
            case "cashbook": return ReportBuild.cashbook(context, db, fromDate, toDate);
            case "salebycategory": return ReportBuild.saleByCategory(context, db, fromDate, toDate);
            case "stockbycategory": return ReportBuild.stockByCategory(context, db);
            case "partiesbygroup": return ReportBuild.partiesByGroup(context, db);
            case "saleorders": return ReportBuild.saleOrders(context, db, fromDate, toDate);
            case "purchaseorders": return ReportBuild.purchaseOrders(context, db, fromDate, toDate);
            case "taxreport": return ReportBuild.taxReport(context, db, fromDate, toDate);
            case "salepurchasebyparty": return ReportBuild.salePurchaseByParty(context, db, fromDate, toDate);
            case "loanstatement": return ReportBuild.loanStatement(context, db, fromDate, toDate);
            case "ratios": return ReportBuild.ratiosFunds(context, db, fromDate, toDate);
            case "tbcompare": return ReportBuild.tbCompareR(context, db, fromDate, toDate);
            case "mgmtpack": return ReportBuild.mgmtPack(context, db, fromDate, toDate);
            case "centrepnl": return ReportBuild.centrePnlR(context, db, fromDate, toDate);
            case "itembatch": return ReportBuild.itemBatch(context, db, false);
            case "itemserial": return ReportBuild.itemBatch(context, db, true);
            case "orderitem": return ReportBuild.orderItem(context, db, fromDate, toDate);
            case "bankstatement": return ReportBuild.bankStatement(context, db, fromDate, toDate);
            case "cashflow": return ReportBuild.cashflow(context, db, fromDate, toDate);
            case "discountreport": return ReportBuild.discountReport(context, db, fromDate, toDate);
            case "fixedassets": return ReportBuild.fixedAssets(context, db, fromDate, toDate);
        }
        // An unknown key returns an empty Out with no header, rows or notes. The screen gets an
        // empty report instead of an exception.
        return new ReportScr.Out();
    }

    /**
     * Value of all active stock as of today. Finished goods are priced at quantity times pricePkr.
     * Raw materials are priced by packs: kg divided by pack weight, times packPricePkr. Each
     * item's value is floored at zero before it is added, so a negative balance never lowers the
     * total. The balance sheet uses this for its stock line.
     */
    static double stockValueToday(SkyDb db) {
        String today = SkyDb.today();
        double total = 0;
        for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1")) {
            double v = productStockAsOf(db, p.id, today);
            // Example: 12 units at 150 add 1800. A balance of −3 units gives −450, which Math.max
            // turns into 0.
            total += Math.max(v * p.d("pricePkr"), 0);
        }
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1")) {
            double kg = materialKgAsOf(db, m.id, today);
            double pw = db.packWeightKg(m);
            // Example: 50 kg with a 25 kg pack priced at 1000 gives 2 packs and a value of 2000. A
            // pack weight of zero or less gives no value, which also avoids dividing by zero.
            double val = pw > 0 ? (kg / pw) * m.d("packPricePkr") : 0;
            total += Math.max(val, 0);
        }
        return total;
    }

    /**
     * Balance sheet as of today. Every party balance, stock value and cash or bank balance is read
     * live, and capital is the figure that makes both sides equal. Kind "bsheet" and the bsSplit
     * index tell the screen where the assets block ends and the liabilities block starts.
     */
    static ReportScr.Out balanceSheet(MainActivity c, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "bsheet";
        o.header = new String[]{Str.t("ui.category.2"), Str.t("ui.amount.4")};
        List<String[]> customerDebtors = new ArrayList<String[]>();
        List<String[]> customerAdvances = new ArrayList<String[]>();
        double custRec = 0, custAdv = 0;
        // Sorts each customer by the sign of its balance. A positive balance is money owed to the
        // business (debtor). A negative balance is an advance the customer paid and is shown as a
        // positive amount. A zero balance appears in neither list.
        for (SkyDb.Row p : db.query("SELECT * FROM customers")) {
            double bal = db.customerBalance(p.id);
            if (bal > 0) {
                custRec += bal;
                customerDebtors.add(new String[]{p.s("name"), M(bal)});
            } else if (bal < 0) {
                custAdv += -bal;
                customerAdvances.add(new String[]{p.s("name"), M(-bal)});
            }
        }
        List<String[]> supplierPayables = new ArrayList<String[]>();
        List<String[]> supplierAdvances = new ArrayList<String[]>();
        double supPay = 0, supAdv = 0;
        // Suppliers are sorted the same way in the other direction. A positive balance is owed to
        // the supplier (payable), and a negative balance is an advance paid to them, which counts
        // as an asset.
        for (SkyDb.Row p : db.query("SELECT * FROM suppliers")) {
            double bal = db.supplierBalance(p.id);
            if (bal > 0) {
                supPay += bal;
                supplierPayables.add(new String[]{p.s("name"), M(bal)});
            } else if (bal < 0) {
                supAdv += -bal;
                supplierAdvances.add(new String[]{p.s("name"), M(-bal)});
            }
        }
        // When the stock switch is off, stock is left out entirely so no item quantities are read.
        // Total assets then hold only party, cash and bank amounts.
        double stockVal = SkyDb.STOCK_OFF ? 0 : stockValueToday(db);
        // Account id 0 is read as the cash-in-hand account. Bank accounts use their own ids, and
        // only active ones are counted below.
        double cash = db.accountBalance(0);
        double bank = 0;
        List<String[]> bankAccountRows = new ArrayList<String[]>();
        for (SkyDb.Row a : db.query("SELECT * FROM bankAccounts WHERE isActive=1")) {
            double bb = db.accountBalance(a.id);
            bank += bb;
            bankAccountRows.add(new String[]{a.s("name"), M(bb)});
        }
        // Supplier advances sit with assets and customer advances sit with liabilities. That is
        // the reverse of where each party's normal balance goes.
        double assets = custRec + stockVal + cash + bank + supAdv;
        double liab = supPay + custAdv;
        // Capital is the balancing figure. Example: assets 500 and liabilities 200 give capital
        // 300, and 200 plus 300 shows 500 as total liabilities. That is why the liabilities total
        // and its summary line both print `assets`.
        double capital = assets - liab;
        // Keys in `expand` are indexes into o.rows. Each put must come straight after the row it
        // belongs to is added, because the key is taken from o.rows.size() − 1. Adding a row in
        // between would attach the detail list to the wrong line.
        o.expand = new HashMap<>();
        o.rows.add(new String[]{Str.t("document.assets"), ""});
        o.rows.add(new String[]{Str.t("document.receivables.from.customers.debtors"), M(custRec)});
        // An empty list is not attached, so a heading with no parties behind it shows no expand
        // control.
        if (!customerDebtors.isEmpty())
            o.expand.put(o.rows.size() - 1, customerDebtors);
        o.rows.add(new String[]{Str.t("document.stock.value"), M(stockVal)});
        o.rows.add(new String[]{Str.t("document.cash.in.hand"), M(cash)});
        o.rows.add(new String[]{Str.t("document.bank.balance"), M(bank)});
        if (!bankAccountRows.isEmpty())
            o.expand.put(o.rows.size() - 1, bankAccountRows);
        o.rows.add(new String[]{Str.t("document.advances.paid.to.suppliers"), M(supAdv)});
        if (!supplierAdvances.isEmpty())
            o.expand.put(o.rows.size() - 1, supplierAdvances);
        o.rows.add(new String[]{Str.t("document.total.assets"), M(assets)});
        // bsSplit is set to the index of the next row to be added, which is the liabilities
        // heading. Every row before it belongs to the assets side.
        o.bsSplit = o.rows.size();
        o.rows.add(new String[]{Str.t("document.liabilities"), ""});
        o.rows.add(new String[]{Str.t("document.payables.to.suppliers.creditors"), M(supPay)});
        if (!supplierPayables.isEmpty())
            o.expand.put(o.rows.size() - 1, supplierPayables);
        o.rows.add(new String[]{Str.t("document.advances.received.from.customers"), M(custAdv)});
        if (!customerAdvances.isEmpty())
            o.expand.put(o.rows.size() - 1, customerAdvances);
        // This row needs no expand entry. It is derived, not built up from parties.
        o.rows.add(new String[]{Str.t("document.capital.retained.profit.balancing.figure"), M(capital)});
        o.rows.add(new String[]{Str.t("document.total.liabilities"), M(assets)});
        o.summary.add(new String[]{Str.t("document.total.assets"), M(assets)});
        o.summary.add(new String[]{Str.t("document.total.liabilities"), M(assets)});
        o.summary.add(new String[]{Str.t("document.position.as.at"), Ui.fmtDate(SkyDb.today())});
        o.notes.add(Str.t("document.the.balance.sheet.shows.today"));
        return o;
    }

    /**
     * Item profit for a date range. Sales are grouped by product id, and each group is costed with
     * the product's current cost basis. Products with no recorded cost are counted and marked in
     * their row, and they add nothing to the profit total.
     */
    static ReportScr.Out itemPl(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("document.item"), Str.t("document.qty.sold"), Str.t("document.net.sales"), Str.t("document.cost"), Str.t("document.profit")};
        // Net sales for each line is lineTotal minus its discount. A null discount counts as zero.
        // Rows come back largest net first, which sets the table order.
        List<SkyDb.Row> salesRows = db.query(
                "SELECT bi.productId AS pid, COALESCE(SUM(bi.bags),0) AS qty, "
                        + "COALESCE(SUM(bi.lineTotal - COALESCE(bi.discountPkr,0)),0) AS net "
                        + "FROM billItems bi JOIN bills b ON b.id=bi.billId "
                        + "WHERE b.billDate>=? AND b.billDate<=? GROUP BY bi.productId ORDER BY net DESC", from, to);
        double totalNet = 0, knownProfit = 0;
        int unknown = 0;
        for (SkyDb.Row r : salesRows) {
            // Looks up the name one product at a time. A product that no longer exists is shown
            // with a label plus its id instead of being dropped.
            SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(r.l("pid")));
            String nm = p != null ? p.s("nameUr") : (Str.t("document.item.2") + r.l("pid"));
            double qty = r.d("qty");
            double net = r.d("net");
            // A negative cost basis means no cost is known for the product. Sales are still added
            // to totalNet, so net sales always cover every row while profit covers only the costed
            // ones.
            double cb = db.costBasis(r.l("pid"));
            totalNet += net;
            if (cb < 0) {
                unknown++;
                o.rows.add(new String[]{nm, Ui.num(qty), M(net), "—", Str.t("document.estimated.unknown.cost.not.recorded")});
            } else {
                // Cost is the basis times quantity sold. Example: 10 units at a basis of 80 cost
                // 800. Net sales of 1200 then give a profit of 400.
                double cost = cb * qty;
                double prof = net - cost;
                knownProfit += prof;
                o.rows.add(new String[]{nm, Ui.num(qty), M(net), M(cost), M(prof)});
            }
        }
        if (salesRows.isEmpty()) {
            o.notes.add(Str.t("document.no.sales.took.place.in"));
        }
        o.summary.add(new String[]{Str.t("document.total.net.sales"), M(totalNet)});
        o.summary.add(new String[]{Str.t("document.profit.on.items.with.known"), M(knownProfit)});
        o.summary.add(new String[]{Str.t("document.items.with.unknown.cost"), Ui.num(unknown)});
        o.notes.add(Str.t("document.cost.basis.average.production.cost"));
        return o;
    }

    /**
     * Finished-goods stock at the end of endDate, including the product's opening stock. The
     * opening is counted only if its date is empty or not after endDate. Quantity used up when the
     * product is itself a component in a production batch (refKind 'prod') is taken off. The rest
     * comes from productStockAsOf.
     */
    static double prodStockFull(SkyDb db, long id, String endDate) {
        SkyDb.Row product = db.one("SELECT openingStock, openingDate FROM products WHERE id=?", String.valueOf(id));
        double opening = 0.0;
        // Dates are compared as text here and in every query in this class, so the results depend
        // on stored dates having a text order that matches calendar order.
        if (product != null && (product.s("openingDate").isEmpty() || product.s("openingDate").compareTo(endDate) <= 0))
            opening = product.d("openingStock");

        // materialId is matched against the product id here because rows with refKind 'prod' store
        // a product id in that column.
        double consumedOut = db.sum(
                "SELECT COALESCE(SUM(pbm.qtyUsedKg),0) FROM productionBatchMaterials pbm "
                        + "JOIN productionBatches pb ON pb.id=pbm.batchId "
                        + "WHERE pbm.refKind='prod' AND pbm.materialId=? AND pb.batchDate<=?",
                String.valueOf(id), endDate);

        // Example: opening 20, plus 35 from productStockAsOf, minus 5 used as a component gives
        // 50.
        double fromBatches = productStockAsOf(db, id, endDate);
        return opening + fromBatches - consumedOut;
    }

    /**
     * Raw-material kg at the end of endDate. It adds receipts and adjustments and takes off
     * consumption (rows where refKind is null or 'mat') and purchase returns. The arithmetic
     * matches materialKgAsOf.
     */
    static double matKgFull(SkyDb db, long id, String endDate) {
        double receipts = db.sum("SELECT COALESCE(SUM(weightKg),0) FROM rawMaterialReceipts WHERE materialId=? AND receiptDate<=?", String.valueOf(id), endDate);

        double consumed = db.sum(
                "SELECT COALESCE(SUM(pbm.qtyUsedKg),0) FROM productionBatchMaterials pbm "
                        + "JOIN productionBatches pb ON pb.id=pbm.batchId "
                        + "WHERE pbm.materialId=? AND (pbm.refKind IS NULL OR pbm.refKind='mat') AND pb.batchDate<=?",
                String.valueOf(id), endDate);

        double purchaseReturned = db.sum("SELECT COALESCE(SUM(ri.weightKg),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='purchase' AND ri.materialId=? AND r.returnDate<=?", String.valueOf(id), endDate);

        double adjustments = db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE materialId=? AND adjDate<=?", String.valueOf(id), endDate);

        // Adjustments are added with their own sign, so a negative qtyChange lowers the stock.
        // Example: 100 received, 30 used, 10 returned and −5 adjusted gives 55 kg.
        return receipts - consumed - purchaseReturned + adjustments;
    }

    /**
     * Stock movement for a range: opening, in, out and closing for each active product and then
     * each active raw material. The opening is the full position at the end of the day before
     * `from`. The in and out figures are sums over the range only.
     */
    static ReportScr.Out stockDetail(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("document.item"), Str.t("document.opening"), Str.t("document.in.2"), Str.t("document.out"), Str.t("document.closing")};
        if (SkyDb.STOCK_OFF) {
            o.notes.add(Str.t("document.stock.maintenance.is.off.service.2"));
            return o;
        }
        // Using the day before `from` means movements dated on `from` count in the period columns
        // and not in the opening figure.
        String dayBefore = SkyDb.addDays(from, -1);
        for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) {
            // Products are valued by their full position, which includes their opening stock. The
            // period columns below work from movement tables only.
            double opening = prodStockFull(db, p.id, dayBefore);
            double prodIn = db.sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE productId=? AND batchDate>=? AND batchDate<=?", String.valueOf(p.id), from, to);

            // Sale returns put goods back into stock, so they go into the in column together with
            // production and positive adjustments.
            double salesRet = db.sum(
                    "SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId "
                            + "WHERE r.kind='sale' AND ri.productId=? AND r.returnDate>=? AND r.returnDate<=?",
                    String.valueOf(p.id), from, to);

            double adjIn = db.sum(
                    "SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments "
                            + "WHERE productId=? AND qtyChange>0 AND adjDate>=? AND adjDate<=?",
                    String.valueOf(p.id), from, to);

            // Free units given on a bill leave stock too, so they are added to billed units. A
            // null freeBags counts as zero.
            double sold = db.sum(
                    "SELECT COALESCE(SUM(bi.bags + COALESCE(bi.freeBags,0)),0) FROM billItems bi JOIN bills b ON b.id=bi.billId "
                            + "WHERE bi.productId=? AND b.billDate>=? AND b.billDate<=?",
                    String.valueOf(p.id), from, to);

            // This sum only covers negative adjustments, so it is negated to give a positive
            // outgoing amount. Example: adjustments of −4 and −2 sum to −6 and become 6 out.
            double adjOut = -db.sum(
                    "SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments "
                            + "WHERE productId=? AND qtyChange<0 AND adjDate>=? AND adjDate<=?",
                    String.valueOf(p.id), from, to);

            // Product used as a component in production batches in the period is counted as
            // outgoing.
            double consumedProd = db.sum(
                    "SELECT COALESCE(SUM(pbm.qtyUsedKg),0) FROM productionBatchMaterials pbm "
                            + "JOIN productionBatches pb ON pb.id=pbm.batchId "
                            + "WHERE pbm.refKind='prod' AND pbm.materialId=? AND pb.batchDate>=? AND pb.batchDate<=?",
                    String.valueOf(p.id), from, to);

            double in = prodIn + salesRet + adjIn;
            double out = sold + adjOut + consumedProd;
            double closing = opening + in - out;
            // Items with no opening balance and no movement are left out. A row whose in and out
            // cancel is still shown, because the test looks at each total on its own.
            if (opening == 0 && in == 0 && out == 0)
                continue;
            o.rows.add(new String[]{p.s("nameUr"), Ui.num(opening), Ui.num(in), Ui.num(out), Ui.num(closing)});
        }
        // Raw-material rows follow all product rows, each labelled with its name plus a kg suffix
        // from Str.t.
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
            double opening = matKgFull(db, m.id, dayBefore);
            double purIn = db.sum("SELECT COALESCE(SUM(weightKg),0) FROM rawMaterialReceipts WHERE materialId=? AND receiptDate>=? AND receiptDate<=?", String.valueOf(m.id), from, to);

            double adjIn = db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE materialId=? AND qtyChange>0 AND adjDate>=? AND adjDate<=?", String.valueOf(m.id), from, to);

            double consumed = db.sum(
                    "SELECT COALESCE(SUM(pbm.qtyUsedKg),0) FROM productionBatchMaterials pbm "
                            + "JOIN productionBatches pb ON pb.id=pbm.batchId "
                            + "WHERE pbm.materialId=? AND (pbm.refKind IS NULL OR pbm.refKind='mat') "
                            + "AND pb.batchDate>=? AND pb.batchDate<=?",
                    String.valueOf(m.id), from, to);

            double purRet = db.sum(
                    "SELECT COALESCE(SUM(ri.weightKg),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId "
                            + "WHERE r.kind='purchase' AND ri.materialId=? AND r.returnDate>=? AND r.returnDate<=?",
                    String.valueOf(m.id), from, to);

            double adjOut = -db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE materialId=? AND qtyChange<0 AND adjDate>=? AND adjDate<=?", String.valueOf(m.id), from, to);

            // Example for a material: opening 40, received 60, adjusted in 0, used 50, returned 5,
            // adjusted out 0 gives a closing of 45 kg.
            double in = purIn + adjIn;
            double out = consumed + purRet + adjOut;
            double closing = opening + in - out;
            if (opening == 0 && in == 0 && out == 0)
                continue;
            o.rows.add(new String[]{m.s("name") + Str.t("document.kg"), Ui.num(opening), Ui.num(in), Ui.num(out), Ui.num(closing)});
        }
        o.summary.add(new String[]{Str.t("document.period"), Ui.fmtDate(from) + Str.t("ui.to") + Ui.fmtDate(to)});
        o.summary.add(new String[]{Str.t("document.items.with.movement.or.balance"), Ui.num(o.rows.size())});
        o.notes.add(Str.t("document.in.production.sale.returns.positive"));
        return o;
    }

    /**
     * Sales bills in a date range, shown as cards, in date order and then by id within a day. Each
     * row shows the amount settled against the bill and what is left. The summary adds up bill
     * totals and settled amounts.
     */
    static ReportScr.Out sale(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "saleCards";
        o.header = new String[]{Str.t("ui.customer"), Str.t("document.bill.no"), Str.t("ui.date.2"), Str.t("ui.amount.6"), Str.t("document.received.2"), Str.t("document.balance.2"), Str.t("document.due.date.2")};
        List<SkyDb.Row> bills = db.query("SELECT b.*, c.name AS cname FROM bills b LEFT JOIN customers c ON c.id=b.customerId WHERE b.billDate>=? AND b.billDate<=? ORDER BY b.billDate, b.id", from, to);
        double total = 0, received = 0;
        for (SkyDb.Row b : bills) {
            // billSettled gives the amount already settled against this bill. The row balance is
            // the bill total minus that amount.
            double rcv = db.billSettled(b.id);
            total += b.d("totalPkr");
            received += rcv;
            // The bill number comes from Profile.docNo and not the raw id. A missing due date
            // shows a dash.
            o.rows.add(new String[]{b.s("cname"), Profile.docNo(c, "bill", "", b.id), Ui.fmtDate(b.s("billDate")), M(b.d("totalPkr")), M(rcv), M(b.d("totalPkr") - rcv), b.s("dueDate").isEmpty() ? "—" : Ui.fmtDate(b.s("dueDate"))});
        }
        o.summary.add(new String[]{Str.t("document.number.of.bills"), Ui.num(bills.size())});
        o.summary.add(new String[]{Str.t("document.total.sales"), M(total)});
        o.summary.add(new String[]{Str.t("document.received.3"), M(received)});
        o.summary.add(new String[]{Str.t("document.balance.outstanding.2"), M(total - received)});
        return o;
    }

    /**
     * Purchase orders in a date range, laid out like the sales cards. Each row's balance also
     * takes off purchase returns linked to that order through refOrderId.
     */
    static ReportScr.Out purchase(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "saleCards";
        o.header = new String[]{Str.t("ui.supplier"), Str.t("document.purchase.no"), Str.t("ui.date.2"), Str.t("ui.amount.6"), Str.t("document.paid"), Str.t("document.balance.2"), Str.t("document.due.date.2")};
        List<SkyDb.Row> orders = db.query("SELECT o.*, s.name AS sname FROM supplierOrders o LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.orderDate>=? AND o.orderDate<=? ORDER BY o.orderDate, o.id", from, to);
        double total = 0, paid = 0;
        for (SkyDb.Row od : orders) {
            double pd = db.orderSettled(od.id);
            // Adds up every purchase return that points at this order, whatever its date, so the
            // row balance reflects returns outside the report range too.
            double retD = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(od.id));
            total += od.d("totalPkr");
            paid += pd;
            o.rows.add(new String[]{od.s("sname"), String.valueOf(od.id), Ui.fmtDate(od.s("orderDate")), M(od.d("totalPkr")), M(pd), M(od.d("totalPkr") - pd - retD), od.s("dueDate").isEmpty() ? "—" : Ui.fmtDate(od.s("dueDate"))});
        }
        o.summary.add(new String[]{Str.t("document.number.of.purchases"), Ui.num(orders.size())});
        o.summary.add(new String[]{Str.t("document.total.purchases"), M(total)});
        o.summary.add(new String[]{Str.t("document.paid"), M(paid)});
        // The summary payable is total minus paid. Unlike the row balance, it does not take off
        // returns.
        o.summary.add(new String[]{Str.t("document.balance.payable"), M(total - paid)});
        return o;
    }

    /**
     * Appends one Txn to `list` with the fields given. The list is what collectTxns later sorts.
     */
    static void addTxn(List<Txn> list, String date, String type, String party, String desc, double amt) {
        Txn t = new Txn();
        t.date = date;
        t.type = type;
        t.party = party;
        t.desc = desc;
        t.amount = amt;
        list.add(t);
    }

    /**
     * Gathers every kind of dated business event in the range into one list of Txn: bills,
     * purchases, receipts, payments, expenses, returns, other income, production, sale orders,
     * fixed-asset buys and sales, party transfers, and job-work charges. `type` holds a display
     * label, and the daybook and all-transactions reports use those labels to classify rows.
     */
    static List<Txn> collectTxns(SkyDb db, String from, String to) {
        List<Txn> list = new ArrayList<Txn>();
        for (SkyDb.Row r : db.query("SELECT b.*, c.name AS cname FROM bills b LEFT JOIN customers c ON c.id=b.customerId WHERE b.billDate>=? AND b.billDate<=?", from, to)) {
            addTxn(list, r.s("billDate"), Str.t("document.sale"), r.s("cname"), Str.t("document.bill.no.2") + r.id, r.d("totalPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT o.*, s.name AS sname FROM supplierOrders o LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.orderDate>=? AND o.orderDate<=?", from, to)) {
            addTxn(list, r.s("orderDate"), Str.t("document.purchase"), r.s("sname"), Str.t("document.purchase.no.2") + r.id, r.d("totalPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT p.*, c.name AS cname FROM payments p LEFT JOIN customers c ON c.id=p.customerId WHERE p.paymentDate>=? AND p.paymentDate<=?", from, to)) {
            // Receipt and payment amounts include discountPkr, so a settlement discount counts as
            // part of the amount received or paid.
            addTxn(list, r.s("paymentDate"), Str.t("document.receipt"), r.s("cname"), r.s("note"), r.d("amountPkr") + r.d("discountPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT p.*, s.name AS sname FROM supplierPayments p LEFT JOIN suppliers s ON s.id=p.supplierId WHERE p.paymentDate>=? AND p.paymentDate<=?", from, to)) {
            addTxn(list, r.s("paymentDate"), Str.t("document.payment"), r.s("sname"), r.s("note"), r.d("amountPkr") + r.d("discountPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT * FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to)) {
            addTxn(list, r.s("expenseDate"), Str.t("document.expense"), r.s("category"), r.s("name"), r.d("amountPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT * FROM returns WHERE returnDate>=? AND returnDate<=?", from, to)) {
            // Returns carry no party name. Sale and purchase returns share one type label and
            // differ only by their description.
            addTxn(list, r.s("returnDate"), Str.t("document.return"), "", "sale".equals(r.s("kind")) ? Str.t("document.sale.return") : Str.t("document.purchase.return"), r.d("totalPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT * FROM otherIncome WHERE incomeDate>=? AND incomeDate<=?", from, to)) {
            addTxn(list, r.s("incomeDate"), Str.t("ui.reportgroup.otherincome"), r.s("categoryName"), r.s("note"), r.d("amountPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT * FROM productionBatches WHERE batchDate>=? AND batchDate<=?", from, to)) {
            addTxn(list, r.s("batchDate"), Str.t("document.production"), r.s("productName"), Ui.num(r.d("bags")) + Str.t("document.units"), r.d("totalCostPkr"));
        }
        for (SkyDb.Row r : db.query("SELECT o.*, c.name AS cname FROM orders o LEFT JOIN customers c ON c.id=o.customerId WHERE o.orderDate>=? AND o.orderDate<=?", from, to)) {
            addTxn(list, r.s("orderDate"), Str.t("document.order"), r.s("cname"), Str.t("document.order.no") + r.id + " (" + r.s("status") + ")", r.d("totalPkr"));
        }
        // Only fixed-asset entries of kind 'purchase' or 'sale' are listed. Other entry kinds,
        // such as depreciation, stay out of the transaction list.
        for (SkyDb.Row r : db.query(
                "SELECT e.*, fa.name AS aname FROM faEntries e JOIN fixedAssets fa ON fa.id=e.assetId "
                        + "WHERE e.entryKind IN ('purchase','sale') AND e.entryDate>=? AND e.entryDate<=?", from, to)) {
            addTxn(list, r.s("entryDate"), Str.t("purchase".equals(r.s("entryKind")) ? "v3121.fa.purchase" : "v3121.fa.sale"), "", r.s("aname"), r.d("amountPkr"));
        }
        // Party transfers and job-work charges are read inside one try block. If either query
        // throws, the exception is dropped and the list keeps every entry added before the
        // failure, including any transfers already added.
        try {
            for (SkyDb.Row r : db.query("SELECT * FROM partyTransfers WHERE transferDate>=? AND transferDate<=?", from, to)) {
                addTxn(list, r.s("transferDate"), Str.t("v314.pt.title"),
                        PartyPick.name(db, r.s("fromKind"), r.l("fromId")) + " → "
                                + PartyPick.name(db, r.s("toKind"), r.l("toId")),
                        r.s("note"), r.d("amountPkr"));
            }
            for (SkyDb.Row r : db.query(
                    "SELECT r.*, j.workerId AS workerId FROM jobWorkReceives r JOIN jobWorks j ON j.id=r.jobWorkId "
                            + "WHERE r.recvDate>=? AND r.recvDate<=? AND r.chargesPkr>0", from, to)) {
                addTxn(list, r.s("recvDate"), Str.t("v314.jw.charges"),
                        PartyPick.name(db, "supplier", r.l("workerId")),
                        r.s("note"), r.d("chargesPkr"));
            }
        } catch (Exception ignore) {
        }
        // Sorts by date text only. Collections.sort is stable, so entries on the same day keep the
        // order they were gathered in: bills first, then purchases, receipts, and so on down to
        // job-work charges.
        Collections.sort(list, new Comparator<Txn>() {
            @Override
            public int compare(Txn x, Txn y) {
                return x.date.compareTo(y.date);
            }
        });
        return list;
    }

    /**
     * Day book: every transaction from collectTxns with four running totals. Money in is receipts
     * plus other income. Money out is supplier payments plus expenses. Sales and purchases are
     * totalled on their own.
     */
    static ReportScr.Out daybook(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.description"), Str.t("ui.date.2"), Str.t("document.type"), Str.t("document.party.head"), Str.t("document.amount") + Ui.CUR + ")"};
        double in = 0, out = 0, sale = 0, pur = 0;
        for (Txn t : collectTxns(db, from, to)) {
            o.rows.add(new String[]{t.desc.isEmpty() ? t.type : t.desc, Ui.fmtDate(t.date), t.type, t.party, Ui.money(t.amount)});
            // Rows are classified by comparing their type label with the same Str.t keys
            // collectTxns used. Returns, production, orders, asset entries, transfers and job-work
            // charges fall into none of the totals.
            if (Str.t("document.receipt").equals(t.type) || Str.t("ui.reportgroup.otherincome").equals(t.type))
                in += t.amount;
            if (Str.t("document.payment").equals(t.type) || Str.t("document.expense").equals(t.type))
                out += t.amount;
            if (Str.t("document.sale").equals(t.type))
                sale += t.amount;
            if (Str.t("document.purchase").equals(t.type))
                pur += t.amount;
        }
        o.summary.add(new String[]{Str.t("document.total.in.receipts.other.income"), M(in)});
        o.summary.add(new String[]{Str.t("document.total.out.payments.expenses"), M(out)});
        o.summary.add(new String[]{Str.t("document.sale"), M(sale)});
        o.summary.add(new String[]{Str.t("document.purchase"), M(pur)});
        o.notes.add(Str.t("document.the.day.book.shows.all"));
        return o;
    }

    /**
     * All transactions, with an optional type filter. `type` is the text in `build`'s itemSearch
     * argument. It keeps every row when it equals the Str.t "ui.all.2" label, and otherwise it
     * must equal a Txn type label exactly.
     */
    static ReportScr.Out alltxn(MainActivity c, SkyDb db, String from, String to, String type) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.description"), Str.t("ui.date.2"), Str.t("document.type"), Str.t("document.party.head"), Str.t("document.amount") + Ui.CUR + ")"};
        double total = 0;
        int n = 0;
        for (Txn t : collectTxns(db, from, to)) {
            // A filter value that matches no label gives an empty table and zero totals. A null
            // `type` is not handled here: type.equals throws when the "all" test fails.
            if (Str.t("ui.all.2").equals(type) || type.equals(t.type)) {
                o.rows.add(new String[]{t.desc.isEmpty() ? t.type : t.desc, Ui.fmtDate(t.date), t.type, t.party, Ui.money(t.amount)});
                total += t.amount;
                n++;
            }
        }
        o.summary.add(new String[]{Str.t("document.number.of.entries"), Ui.num(n)});
        o.summary.add(new String[]{Str.t("document.total.amount.all.types"), M(total)});
        return o;
    }

    /**
     * Profit for each sales bill in a range. Cost is summed line by line from each product's cost
     * basis. One line with no recorded cost marks the whole bill as unknown and leaves it out of
     * the profit total.
     */
    static ReportScr.Out billProfit(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{Str.t("ui.customer"), Str.t("document.bill.no"), Str.t("ui.date.2"), Str.t("document.sale.amount"), Str.t("document.profit")};
        List<SkyDb.Row> bills = db.query("SELECT b.*, c.name AS cname FROM bills b LEFT JOIN customers c ON c.id=b.customerId WHERE b.billDate>=? AND b.billDate<=? ORDER BY b.billDate, b.id", from, to);
        double totalProfit = 0;
        int unknown = 0;
        for (SkyDb.Row b : bills) {
            double cost = 0;
            boolean allKnown = true;
            // The loop stops at the first line with a negative cost basis. The partial cost is
            // then ignored, because allKnown is false.
            for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(b.id))) {
                double cb = db.costBasis(it.l("productId"));
                if (cb < 0) {
                    allKnown = false;
                    break;
                }
                cost += it.d("bags") * cb;
            }
            String prof;
            if (!allKnown) {
                prof = Str.t("document.estimated.unknown.cost.not.recorded.2");
                unknown++;
            } else {
                // Example: a bill of 5000, with costed lines of 3200 and a delivery cost of 300,
                // gives a profit of 1500.
                double p = b.d("totalPkr") - cost - b.d("deliveryCostPkr");
                totalProfit += p;
                prof = M(p);
            }
            o.rows.add(new String[]{b.s("cname"), Profile.docNo(c, "bill", "", b.id), Ui.fmtDate(b.s("billDate")), M(b.d("totalPkr")), prof});
        }
        o.summary.add(new String[]{Str.t("document.number.of.bills"), Ui.num(bills.size())});
        o.summary.add(new String[]{Str.t("document.profit.on.bills.with.known"), M(totalProfit)});
        o.summary.add(new String[]{Str.t("document.bills.with.unknown.cost"), Ui.num(unknown)});
        o.summary.add(new String[]{"", ""});
        o.notes.add(Str.t("document.if.an.item.s.production"));
        return o;
    }

    /**
     * Profit and loss for a range. The cost, expense, other-income and net-profit figures come
     * from ProfitScr.calcPeriod. Gross sales and sale returns are read here again only to show
     * them as separate rows.
     */
    static ReportScr.Out pl(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        // The code reads the array this way: index 0 is net sales, 1 is cost of goods, 2 is
        // delivery cost, 3 is business expenses, 4 is other income and 5 is net profit.
        double[] r = ProfitScr.calcPeriod(db, from, to);
        // These two sums are for display only. The net sales summary uses r[0] and not sales minus
        // returns.
        double sales = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE billDate>=? AND billDate<=?", from, to);
        double retS = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND returnDate>=? AND returnDate<=?", from, to);
        o.header = new String[]{Str.t("ui.category.2"), Str.t("document.amount") + Ui.CUR + ")"};
        o.rows.add(new String[]{Str.t("document.sales.bills"), Ui.money(sales)});
        o.rows.add(new String[]{Str.t("document.sale.return"), "−" + Ui.money(retS)});
        o.rows.add(new String[]{Str.t("document.cost.of.goods.sold.cogs"), "−" + Ui.money(r[1])});
        o.rows.add(new String[]{Str.t("document.delivery.expense"), "−" + Ui.money(r[2])});
        o.rows.add(new String[]{Str.t("document.business.expenses"), "−" + Ui.money(r[3])});
        o.rows.add(new String[]{Str.t("ui.reportgroup.otherincome"), "+" + Ui.money(r[4])});
        o.rows.add(new String[]{Str.t("ui.net.profit"), Ui.money(r[5])});
        o.summary.add(new String[]{Str.t("document.net.sales"), M(r[0])});
        o.summary.add(new String[]{Str.t("ui.net.profit"), M(r[5])});
        return o;
    }

    /**
     * Ageing of amounts owed, for customers (sale true) or suppliers. Each party's payments,
     * discounts and returns form one credit pool. The pool is used first against any positive
     * opening balance and then against documents oldest first. Whatever each item still owes is
     * placed in a bucket by its age in days.
     */
    static ReportScr.Out aging(MainActivity c, SkyDb db, boolean sale) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.reportgroup.party"), Str.t("document.current"), Str.t("document.1.30.days"), Str.t("document.31.45.days"), Str.t("document.46.60.days"), Str.t("document.over.60"), Str.t("document.total.outstanding")};
        String today = SkyDb.today();
        double[] tot = new double[5];
        double grand = 0;
        for (SkyDb.Row party : db.query(sale ? "SELECT * FROM customers ORDER BY name" : "SELECT * FROM suppliers ORDER BY name")) {
            double out = sale ? db.customerBalance(party.id) : db.supplierBalance(party.id);
            // Parties owing 0.004 or less are skipped, so balances that are zero, in credit, or
            // tiny rounding remainders get no row.
            if (out <= 0.004)
                continue;
            // Credit covers every payment ever made plus its discount, with no date limit. Ageing
            // always reflects the position today, whatever range is picked on screen.
            double credit = sale ? db.sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM payments WHERE customerId=?", String.valueOf(party.id)) : db.sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM supplierPayments WHERE supplierId=?", String.valueOf(party.id));
            credit += db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind=? AND partyId=?", sale ? "sale" : "purchase", String.valueOf(party.id));
            List<SkyDb.Row> docs = db.query(sale ? "SELECT billDate AS d, dueDate AS due, totalPkr FROM bills WHERE customerId=? ORDER BY billDate, id" : "SELECT orderDate AS d, dueDate AS due, totalPkr FROM supplierOrders WHERE supplierId=? ORDER BY orderDate, id", String.valueOf(party.id));
            double[] b = new double[5];
            // `remaining` is the unused credit. Each step below takes from it and never lets it
            // fall below zero.
            double remaining = credit;
            // A negative opening contribution is an opening credit, so it adds to the pool. A
            // positive one is an opening debt, and it is settled before any document.
            double openingContribution = db.openingContribution(sale ? "customer" : "supplier", party.id);
            if (openingContribution < -0.004) {
                remaining += -openingContribution;
            } else if (openingContribution > 0.004) {
                SkyDb.Row os = db.partyOpening(sale ? "customer" : "supplier", party.id);
                String odate = (os != null && !os.s("balanceDate").isEmpty()) ? os.s("balanceDate") : today;
                // Example: an opening debt of 300 and credit of 200 leaves 100 of the opening
                // unpaid, aged from the opening's balanceDate. The pool is then empty for the
                // documents.
                double useOs = Math.min(remaining, openingContribution);
                double osLeft = openingContribution - useOs;
                remaining -= useOs;
                if (osLeft > 0.004) {
                    long days = ReportsScr.daysBetween(odate, today);
                    int idx = days <= 0 ? 0 : days <= 30 ? 1 : days <= 45 ? 2 : days <= 60 ? 3 : 4;
                    b[idx] += osLeft;
                }
            }
            // Documents are taken in date and then id order, so older ones are settled first.
            // Example: credit 150 against bills of 100 and 80 fully settles the first and leaves
            // 30 on the second.
            for (SkyDb.Row dd : docs) {
                double amt = dd.d("totalPkr");
                double apply = Math.min(remaining, amt);
                double bal = amt - apply;
                remaining -= apply;
                if (bal <= 0.004)
                    continue;
                // Age is measured from the due date when there is one, and from the document date
                // otherwise.
                String ref = (dd.s("due") != null && !dd.s("due").isEmpty()) ? dd.s("due") : dd.s("d");
                long days = ReportsScr.daysBetween(ref, today);
                // Bucket rule: 0 or fewer days is current (index 0), 1–30 is index 1, 31–45 is 2,
                // 46–60 is 3 and more than 60 is 4. A due date in the future gives a negative day
                // count, which falls into current.
                int idx = days <= 0 ? 0 : days <= 30 ? 1 : days <= 45 ? 2 : days <= 60 ? 3 : 4;
                b[idx] += bal;
            }
            double row = 0;
            for (int i = 0; i < 5; i++) {
                tot[i] += b[i];
                row += b[i];
            }
            grand += row;
            o.rows.add(new String[]{party.s("name"), Ui.money(b[0]), Ui.money(b[1]), Ui.money(b[2]), Ui.money(b[3]), Ui.money(b[4]), Ui.money(row)});
        }
        o.summary.add(new String[]{Str.t("document.total.outstanding"), M(grand)});
        o.summary.add(new String[]{Str.t("document.over.60.days.collect.first"), M(tot[4])});
        o.kind = "aging";
        o.barLabels = new String[]{Str.t("document.current"), Str.t("document.1.30.days"), Str.t("document.31.45.days"), Str.t("document.46.60.days"), Str.t("document.over.60")};
        o.barValues = tot;
        o.notes.add(Str.t("document.ageing.is.counted.from.the"));
        return o;
    }

    /**
     * Ledger statement for one party over a range, with debit, credit and running balance columns.
     * A positive partyId picks that customer. A negative one picks the supplier with the absolute
     * id. The opening line is built from everything dated before `from`.
     */
    static ReportScr.Out statement(MainActivity c, SkyDb db, String from, String to, long partyId) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.description"), Str.t("ui.date.2"), Str.t("document.debit.3"), Str.t("document.credit.3"), Str.t("document.balance.3")};
        // Id 0 means no party was chosen. The table then holds only its header and a note asking
        // for a choice.
        if (partyId == 0) {
            o.notes.add(Str.t("document.first.choose.a.customer.or"));
            return o;
        }
        // The sign chooses the tables, and Math.abs gives the real id. Example: −7 reads supplier
        // 7 from the supplier tables.
        boolean c2 = partyId > 0;
        long pid = Math.abs(partyId);
        SkyDb.Row party = db.one(c2 ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?", String.valueOf(pid));
        double opening;
        // Opening is documents minus payments (with discount) minus returns, all dated before
        // `from`. The stored party opening balance is added just below, only when its date is also
        // before `from`.
        if (c2)
            opening = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE customerId=? AND billDate<?", String.valueOf(pid), from) - db.sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM payments WHERE customerId=? AND paymentDate<?", String.valueOf(pid), from) - db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='sale' AND partyId=? AND returnDate<?", String.valueOf(pid), from);
        else
            opening = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE supplierId=? AND orderDate<?", String.valueOf(pid), from) - db.sum("SELECT COALESCE(SUM(amountPkr + COALESCE(discountPkr,0)),0) FROM supplierPayments WHERE supplierId=? AND paymentDate<?", String.valueOf(pid), from) - db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND partyId=? AND returnDate<?", String.valueOf(pid), from);
        SkyDb.Row os = db.partyOpening(c2 ? "customer" : "supplier", pid);
        double opSigned = db.openingContribution(c2 ? "customer" : "supplier", pid);
        // An opening balance dated before the range goes into the opening figure. One dated inside
        // the range is listed as a row instead. One dated after `to` is not shown at all.
        if (os != null && Math.abs(opSigned) > 0.004 && os.s("balanceDate").compareTo(from) < 0)
            opening += opSigned;
        List<String[]> tx = new ArrayList<String[]>();
        if (c2) {
            for (SkyDb.Row b : db.query("SELECT * FROM bills WHERE customerId=? AND billDate>=? AND billDate<=?", String.valueOf(pid), from, to)) {
                tx.add(new String[]{b.s("billDate"), Str.t("document.bill.no.2") + Profile.docNo(c, "bill", "", b.id), String.valueOf(b.d("totalPkr")), "0"});
            }
            for (SkyDb.Row p : db.query("SELECT * FROM payments WHERE customerId=? AND paymentDate>=? AND paymentDate<=?", String.valueOf(pid), from, to)) {
                tx.add(new String[]{p.s("paymentDate"), Str.t("document.receipt") + (p.s("note").isEmpty() ? "" : " — " + p.s("note")), "0", String.valueOf(p.d("amountPkr") + p.d("discountPkr"))});
            }
            for (SkyDb.Row r : db.query("SELECT * FROM returns WHERE kind='sale' AND partyId=? AND returnDate>=? AND returnDate<=?", String.valueOf(pid), from, to)) {
                tx.add(new String[]{r.s("returnDate"), Str.t("document.sale.return.credit.note"), "0", String.valueOf(r.d("totalPkr"))});
            }
        } else {
            for (SkyDb.Row od : db.query("SELECT * FROM supplierOrders WHERE supplierId=? AND orderDate>=? AND orderDate<=?", String.valueOf(pid), from, to)) {
                tx.add(new String[]{od.s("orderDate"), Str.t("document.purchase.no.2") + od.id, String.valueOf(od.d("totalPkr")), "0"});
            }
            for (SkyDb.Row p : db.query("SELECT * FROM supplierPayments WHERE supplierId=? AND paymentDate>=? AND paymentDate<=?", String.valueOf(pid), from, to)) {
                tx.add(new String[]{p.s("paymentDate"), Str.t("document.payment") + (p.s("note").isEmpty() ? "" : " — " + p.s("note")), "0", String.valueOf(p.d("amountPkr") + p.d("discountPkr"))});
            }
            for (SkyDb.Row r : db.query("SELECT * FROM returns WHERE kind='purchase' AND partyId=? AND returnDate>=? AND returnDate<=?", String.valueOf(pid), from, to)) {
                tx.add(new String[]{r.s("returnDate"), Str.t("document.purchase.return.debit.note"), "0", String.valueOf(r.d("totalPkr"))});
            }
        }
        // Entries are held as {date, description, debit, credit}, with the amounts as decimal
        // text. A positive opening contribution is a debit and a negative one is a credit.
        if (os != null && Math.abs(opSigned) > 0.004 && os.s("balanceDate").compareTo(from) >= 0 && os.s("balanceDate").compareTo(to) <= 0) {
            tx.add(new String[]{os.s("balanceDate"), Str.t("document.prev.balance"), opSigned > 0 ? String.valueOf(opSigned) : "0", opSigned < 0 ? String.valueOf(-opSigned) : "0"});
        }
        // The sort is stable, so entries on the same date keep the order they were added: bills or
        // orders first, then payments, then returns, then the opening-balance row.
        Collections.sort(tx, new Comparator<String[]>() {
            @Override
            public int compare(String[] x, String[] y) {
                return x[0].compareTo(y[0]);
            }
        });
        // Amounts are parsed back from Double.toString text, which gives back the same double.
        // Each row adds debit minus credit to the balance. Example: opening 1000, a bill of 500
        // and a receipt of 300 give 1500 and then 1200.
        double bal = opening, totD = 0, totC = 0;
        o.rows.add(new String[]{Str.t("document.opening.balance") + Ui.fmtDate(from) + Str.t("document.s26168"), "", "", "", Ui.money(opening)});
        for (String[] x : tx) {
            double d = Double.parseDouble(x[2]);
            double cr = Double.parseDouble(x[3]);
            bal += d - cr;
            totD += d;
            totC += cr;
            o.rows.add(new String[]{x[1], Ui.fmtDate(x[0]), d > 0 ? Ui.money(d) : "—", cr > 0 ? Ui.money(cr) : "—", Ui.money(bal)});
        }
        o.summary.add(new String[]{Str.t("ui.reportgroup.party"), party != null ? party.s("name") : ""});
        o.summary.add(new String[]{Str.t("ui.opening.balance"), M(opening)});
        o.summary.add(new String[]{Str.t("document.total.debit.3"), M(totD)});
        o.summary.add(new String[]{Str.t("document.total.credit.3"), M(totC)});
        o.summary.add(new String[]{Str.t("document.closing.balance"), M(bal)});
        // This is the party's live balance over all dates. It can differ from the closing balance
        // above when there are entries after `to`.
        o.summary.add(new String[]{Str.t("document.current.total.balance"), M(c2 ? db.customerBalance(pid) : db.supplierBalance(pid))});
        return o;
    }

    /**
     * Profit for each customer in a range. Customers with no sales in the range are skipped. Cost
     * comes from the cost basis of every bill line in the range, and delivery cost is taken off.
     * One uncosted line marks that customer's profit as unknown.
     */
    static ReportScr.Out partyPl(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{Str.t("ui.customer"), Str.t("document.sale"), Str.t("document.profit")};
        double totalProfit = 0;
        for (SkyDb.Row ct : db.query("SELECT * FROM customers ORDER BY name")) {
            double sale = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE customerId=? AND billDate>=? AND billDate<=?", String.valueOf(ct.id), from, to);
            // The test is exact equality with zero. A customer whose bills net to a tiny non-zero
            // amount is still listed.
            if (sale == 0)
                continue;
            double cost = 0;
            boolean allKnown = true;
            // This reads lines from every bill of the customer in the range together. It stops at
            // the first product with a negative cost basis.
            for (SkyDb.Row it : db.query("SELECT bi.* FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE b.customerId=? AND b.billDate>=? AND b.billDate<=?", String.valueOf(ct.id), from, to)) {
                double cb = db.costBasis(it.l("productId"));
                if (cb < 0) {
                    allKnown = false;
                    break;
                }
                cost += it.d("bags") * cb;
            }
            double del = db.sum("SELECT COALESCE(SUM(deliveryCostPkr),0) FROM bills WHERE customerId=? AND billDate>=? AND billDate<=?", String.valueOf(ct.id), from, to);
            String prof;
            if (allKnown) {
                double p = sale - cost - del;
                totalProfit += p;
                prof = M(p);
            } else {
                prof = Str.t("document.estimated.unknown");
            }
            o.rows.add(new String[]{ct.s("name"), M(sale), prof});
        }
        o.summary.add(new String[]{Str.t("document.total.profit.with.known.cost"), M(totalProfit)});
        o.notes.add(Str.t("document.if.any.item.of.a"));
        return o;
    }

    /**
     * Every customer and then every supplier, with the period's sales or purchase total and the
     * live balance. The summary totals come from SkyDb helpers and not from these rows.
     */
    static ReportScr.Out allParties(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.reportgroup.party"), Str.t("document.type"), Str.t("document.sales.purchases.in.period"), Str.t("document.current.balance")};
        for (SkyDb.Row ct : db.query("SELECT * FROM customers ORDER BY name")) {
            double s = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE customerId=? AND billDate>=? AND billDate<=?", String.valueOf(ct.id), from, to);
            double bal = db.customerBalance(ct.id);
            double opAmt = Math.max(bal, 0);
            o.rows.add(new String[]{ct.s("name"), Str.t("ui.customer"), M(s), M(bal)});
        }
        for (SkyDb.Row su : db.query("SELECT * FROM suppliers ORDER BY name")) {
            double s = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE supplierId=? AND orderDate>=? AND orderDate<=?", String.valueOf(su.id), from, to);
            double bal = db.supplierBalance(su.id);
            o.rows.add(new String[]{su.s("name"), Str.t("ui.supplier"), M(s), M(bal)});
        }
        o.summary.add(new String[]{Str.t("document.total.receivables.from.customers"), M(db.totalReceivables())});
        o.summary.add(new String[]{Str.t("document.total.payables.to.suppliers"), M(db.totalPayables())});
        return o;
    }

    /**
     * Quantities sold and bought for each party, for one item name or for every name seen on bills
     * or supplier orders. Items are matched by stored line name, not by product id.
     */
    static ReportScr.Out partyByItem(MainActivity c, SkyDb db, String from, String to, String name) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.reportgroup.party"), Str.t("document.item"), Str.t("document.qty.sold"), Str.t("document.qty.purchased")};
        List<String> items = new ArrayList<String>();
        // With no name given, the list is bill item names first, then supplier item names not
        // already present, which drops duplicates across the two sources.
        if (name != null && !name.isEmpty())
            items.add(name);
        else {
            for (SkyDb.Row r : db.query("SELECT DISTINCT productName AS n FROM billItems"))
                items.add(r.s("n"));
            for (SkyDb.Row r : db.query("SELECT DISTINCT itemName AS n FROM supplierOrderItems")) {
                if (!items.contains(r.s("n")))
                    items.add(r.s("n"));
            }
        }
        for (String it : items) {
            List<SkyDb.Row> part = db.query(
                    "SELECT c.name AS pname, COALESCE(SUM(bi.bags),0) AS sq "
                            + "FROM billItems bi JOIN bills b ON b.id=bi.billId "
                            + "JOIN customers c ON c.id=b.customerId "
                            + "WHERE bi.productName=? AND b.billDate>=? AND b.billDate<=? "
                            + "GROUP BY c.id", it, from, to);
            List<SkyDb.Row> supp = db.query(
                    "SELECT s.name AS pname, COALESCE(SUM(soi.qtyValue),0) AS pq "
                            + "FROM supplierOrderItems soi JOIN supplierOrders so ON so.id=soi.orderId "
                            + "JOIN suppliers s ON s.id=so.supplierId "
                            + "WHERE soi.itemName=? AND so.orderDate>=? AND so.orderDate<=? "
                            + "GROUP BY s.id", it, from, to);
            boolean any = false;
            for (SkyDb.Row r : part) {
                o.rows.add(new String[]{r.s("pname"), it, Ui.num(r.d("sq")), "—"});
                any = true;
            }
            for (SkyDb.Row r : supp) {
                o.rows.add(new String[]{r.s("pname"), it, "—", Ui.num(r.d("pq"))});
                any = true;
            }
            // A party-less row of zeros is added only when one item was asked for and nothing
            // matched, so a named search never comes back empty.
            if (!any && name != null && !name.isEmpty())
                o.rows.add(new String[]{"—", it, "0", "0"});
        }
        o.notes.add(Str.t("document.sales.quantity.comes.from.bills"));
        o.kind = "pinned";
        // The pinned value is total sold, a slash, then total purchased. Each is added up from the
        // text in column 2 and column 3 of every row, dash cells included, through Ui.parse with a
        // default of 0.0.
        double tq = 0, tp = 0;
        for (String[] rr : o.rows) {
            tq += Ui.parse(rr[2], 0.0);
            tp += Ui.parse(rr[3], 0.0);
        }
        o.pinnedLabel = Str.t("document.total");
        o.pinnedValue = Ui.num(tq) + " / " + Ui.num(tp);
        return o;
    }

    /**
     * Finished-goods quantity at the end of `to` from movements only: produced minus sold (free
     * units included) plus sale returns plus adjustments with their sign. It does not add the
     * product's opening stock or take off its use as a component. prodStockFull adds both.
     */
    static double productStockAsOf(SkyDb db, long productId, String to) {
        double produced = db.sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE productId=? AND batchDate<=?", String.valueOf(productId), to);
        double sold = db.sum("SELECT COALESCE(SUM(bi.bags + COALESCE(bi.freeBags,0)),0) FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE bi.productId=? AND b.billDate<=?", String.valueOf(productId), to);
        double retS = db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND ri.productId=? AND r.returnDate<=?", String.valueOf(productId), to);
        double adj = db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE productId=? AND adjDate<=?", String.valueOf(productId), to);
        // Example: 100 produced, 60 sold with 2 free, 5 returned and −3 adjusted gives 100 − 62 +
        // 5 − 3 = 40.
        return produced - sold + retS + adj;
    }

    /**
     * Raw material kg on a date. Consumption here counts only batch-material rows for this id
     * with refKind null or 'mat'.
     */
    static double materialKgAsOf(SkyDb db, long materialId, String to) {
        double recv = db.sum("SELECT COALESCE(SUM(weightKg),0) FROM rawMaterialReceipts WHERE materialId=? AND receiptDate<=?", String.valueOf(materialId), to);
        double cons = db.sum("SELECT COALESCE(SUM(pbm.qtyUsedKg),0) FROM productionBatchMaterials pbm JOIN productionBatches pb ON pb.id=pbm.batchId WHERE pbm.materialId=? AND (pbm.refKind IS NULL OR pbm.refKind='mat') AND pb.batchDate<=?", String.valueOf(materialId), to);
        double retP = db.sum("SELECT COALESCE(SUM(ri.weightKg),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='purchase' AND ri.materialId=? AND r.returnDate<=?", String.valueOf(materialId), to);
        double adj = db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE materialId=? AND adjDate<=?", String.valueOf(materialId), to);
        return recv - cons - retP + adj;
    }

    /**
     * Today's summary with stock filter 0. Through the next overload this becomes active items
     * only, all stock levels, no category filter.
     */
    static ReportScr.Out stockSummary(MainActivity c, SkyDb db) {
        return stockSummary(c, db, SkyDb.today(), 0);
    }

    /**
     * Fills category "", uncategorized false and active 1 (active items only).
     */
    static ReportScr.Out stockSummary(MainActivity c, SkyDb db, String asOf, int status) {
        return stockSummary(c, db, asOf, status, "", false, 1);
    }

    /**
     * Stock list as of a date, filtered by category, by stock level (`status` 0 all, 1 quantity
     * above zero, 2 low) and by active flag (`active` 0 all, 1 active, 2 inactive). Products come
     * first, then raw materials, and the summary counts only rows that pass.
     */
    static ReportScr.Out stockSummary(MainActivity c, SkyDb db, String asOf, int status, String cat, boolean uncat, int active) {
        ReportScr.Out o = new ReportScr.Out();
        if (asOf == null || asOf.isEmpty())
            asOf = SkyDb.today();
        o.header = new String[]{Str.t("document.item"), Str.t("document.type"), Str.t("document.stock"), Str.t("document.value")};
        if (SkyDb.STOCK_OFF) {
            o.notes.add(Str.t("document.stock.maintenance.is.off.service"));
            return o;
        }
        // One WHERE clause is used for both tables, so the active filter treats products and raw
        // materials the same way. Any `active` value other than 0 or 2 means active only.
        String where = active == 0 ? "" : (active == 2 ? " WHERE isActive=0" : " WHERE isActive=1");
        int n = 0, low = 0;
        double tv = 0;
        for (SkyDb.Row p : db.query("SELECT * FROM products" + where + " ORDER BY sortOrder")) {
            if (!catMatch(p.s("category"), cat, uncat))
                continue;
            double s = productStockAsOf(db, p.id, asOf);
            // Low means a limit above zero is set and stock is at or below it. A limit of 0 turns
            // the low flag off for that item, so filter 2 never shows it.
            boolean isLow = p.d("lowStockLevel") > 0 && s <= p.d("lowStockLevel");
            // The negated test keeps only stock strictly above zero. Zero and negative balances
            // are dropped under filter 1.
            if (status == 1 && !(s > 0))
                continue;
            if (status == 2 && !isLow)
                continue;
            // The row shows the signed value, but only a positive value adds to the summary total.
            // A negative balance shows its negative value and adds nothing.
            double val = p.d("pricePkr") * s;
            tv += Math.max(val, 0);
            n++;
            if (isLow)
                low++;
            o.rows.add(new String[]{p.s("nameUr"), Str.t("document.finished.goods"), Ui.num(s), M(val)});
        }
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials" + where + " ORDER BY sortOrder")) {
            if (!catMatch(m.s("category"), cat, uncat))
                continue;
            double s = materialKgAsOf(db, m.id, asOf);
            boolean isLow = m.d("lowStockLevel") > 0 && s <= m.d("lowStockLevel");
            if (status == 1 && !(s > 0))
                continue;
            if (status == 2 && !isLow)
                continue;
            double pw = db.packWeightKg(m);
            // Same pack-based value as stockValueToday. Example: 75 kg, a 25 kg pack and a pack
            // price of 400 give 1200.
            double val = pw > 0 ? (s / pw) * m.d("packPricePkr") : 0;
            tv += Math.max(val, 0);
            n++;
            if (isLow)
                low++;
            o.rows.add(new String[]{m.s("name"), Str.t("document.raw.material"), Ui.num(s) + Str.t("ui.kg"), M(val)});
        }
        o.summary.add(new String[]{Str.t("document.number.of.items.after.filter"), Ui.num(n)});
        o.summary.add(new String[]{Str.t("document.low.stock.items"), Ui.num(low)});
        o.summary.add(new String[]{Str.t("document.total.stock.value"), M(tv)});
        o.summary.add(new String[]{Str.t("document.date.stock.as.on"), Ui.fmtDate(asOf)});
        o.notes.add(Str.t("document.stock.is.the.position.at") + Ui.fmtDate(asOf)
                + Str.t("document.by.stock.filter") + (status == 1 ? Str.t("document.in.stock.only") : (status == 2 ? Str.t("document.low.stock.only") : Str.t("document.all.items"))) + Str.t("document.the.summary.cards.are.from"));
        if (uncat || (cat != null && !cat.isEmpty()))
            o.notes.add(Str.t("vf.by.category") + ": " + (uncat ? Str.t("vf.uncategorized") : cat));
        if (active != 1)
            o.notes.add(Str.t("vf.by.status") + ": " + Str.t(active == 0 ? "vf.all" : "vf.inactive"));
        return o;
    }

    /**
     * Category filter. `uncat` takes precedence and keeps only items with a null or empty
     * category. Otherwise a non-empty `cat` must match exactly, with case counted. With neither,
     * every item passes.
     */
    static boolean catMatch(String itemCat, String cat, boolean uncat) {
        if (uncat)
            return itemCat == null || itemCat.isEmpty();
        if (cat != null && !cat.isEmpty())
            return cat.equals(itemCat);
        return true;
    }

    /**
     * Passes the material row's reorder quantity and low-stock level, with the current stock, to
     * Reorder.suggested.
     */
    static double suggestedOrderQty(SkyDb.Row m, double stock) {
        return Reorder.suggested(m.d("reorderQty"), m.d("lowStockLevel"), stock);
    }

    /**
     * Tax in a range: tax on bills minus tax on sale returns. Purchase returns are not read.
     */
    static ReportScr.Out taxReport(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("document.item"), Str.t("ui.amount.4")};
        double collected = db.sum("SELECT COALESCE(SUM(taxPkr),0) FROM bills WHERE billDate>=? AND billDate<=?", from, to);
        double returned = db.sum("SELECT COALESCE(SUM(taxPkr),0) FROM returns WHERE kind='sale' AND returnDate>=? AND returnDate<=?", from, to);
        o.rows.add(new String[]{Str.t("v3111.tax.collected"), M(collected)});
        o.rows.add(new String[]{Str.t("v3111.tax.reversed"), M(returned)});
        o.summary.add(new String[]{Str.t("v3111.tax.net"), M(collected - returned)});
        return o;
    }

    /**
     * Low-stock list from Reorder.rows. Each row is labelled finished goods or raw material, and
     * raw-material quantities get a kg suffix.
     */
    static ReportScr.Out lowStock(MainActivity c, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("document.item"), Str.t("document.type"), Str.t("document.current.stock"), Str.t("document.minimum.limit"), Str.t("v3111.reorder.qty")};
        if (SkyDb.STOCK_OFF) {
            o.notes.add(Str.t("document.stock.maintenance.is.off.service.2"));
            return o;
        }
        int n = 0;
        // Every row Reorder.rows returns is shown. Which items count as low is decided there, not
        // here.
        for (Reorder.Row rr : Reorder.rows(db)) {
            if (rr.product) {
                o.rows.add(new String[]{rr.name, Str.t("document.finished.goods"), Ui.num(rr.stock), Ui.num(rr.level), Ui.num(rr.suggested)});
            } else {
                o.rows.add(new String[]{rr.name, Str.t("document.raw.material"), Ui.num(rr.stock) + Str.t("ui.kg"), Ui.num(rr.level) + Str.t("ui.kg"), Ui.num(rr.suggested) + Str.t("ui.kg")});
            }
            n++;
        }
        o.summary.add(new String[]{Str.t("document.low.stock.items"), Ui.num(n)});
        o.notes.add(Str.t("document.the.limit.is.set.by"));
        return o;
    }

    /**
     * Damaged goods from Grns.damagedRows, one row each. The unit is added after the quantity only
     * when it is not empty.
     */
    static ReportScr.Out damaged(MainActivity c, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("document.item"), Str.t("document.quantity"),
                Str.t("document.type"), "GRN", Str.t("ui.date.2"), Str.t("document.reason")};
        for (Grns.DamageRow it : Grns.damagedRows(c, db)) {
            o.rows.add(new String[]{it.itemName, Ui.num(it.qty) + (it.unit.isEmpty() ? "" : " " + it.unit),
                    Grns.damageKindLabel(it.kind), it.grnNo, Ui.fmtDate(it.date),
                    it.reason.isEmpty() ? "—" : it.reason});
        }
        o.summary.add(new String[]{Str.t("p7.damaged"), Ui.num(o.rows.size())});
        return o;
    }

    /**
     * Standard against actual production cost for each batch in a range, from
     * ProdVariance.forBatch. Batches with no bill of materials show dashes for standard and
     * variance.
     */
    static ReportScr.Out mfgVariance(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.product"), Str.t("ui.date.2"),
                Str.t("document.quantity"), Str.t("p7.standard.cost"),
                Str.t("p7.actual.cost"), Str.t("p7.variance")};
        double sumStd = 0, sumAct = 0;
        for (SkyDb.Row b : db.query(
                "SELECT * FROM productionBatches WHERE batchDate>=? AND batchDate<=? ORDER BY batchDate, id",
                from, to)) {
            ProdVariance.BatchVar v = ProdVariance.forBatch(db, b);
            sumAct += v.actual;
            // Actual cost is summed for every batch but standard only for batches with a BOM. The
            // summary variance (actual minus standard) therefore includes the full actual cost of
            // batches with no BOM.
            if (v.hasBom)
                sumStd += v.standard;
            o.rows.add(new String[]{v.productName, Ui.fmtDate(v.date),
                    Ui.num(v.units),
                    v.hasBom ? M(v.standard) : "—",
                    M(v.actual),
                    v.hasBom ? M(v.variance) : "—"});
        }
        o.summary.add(new String[]{Str.t("p7.standard.cost"), M(sumStd)});
        o.summary.add(new String[]{Str.t("p7.actual.cost"), M(sumAct)});
        o.summary.add(new String[]{Str.t("p7.variance"), M(sumAct - sumStd)});
        o.notes.add(Str.t("p7.standard.cost") + " — BOM");
        return o;
    }

    /**
     * Production plan from ProdPlan: each component's requirement against stock with any shortage,
     * and how much product is still to make. Neither ProdPlan list depends on a date.
     */
    static ReportScr.Out prodPlan(MainActivity c, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("p7.component"), Str.t("p7.required"),
                Str.t("document.current.stock"), Str.t("p7.shortage")};
        double toProd = 0, shortCount = 0;
        for (ProdPlan.Comp cp : ProdPlan.components(db)) {
            String u = cp.unit.isEmpty() ? "" : " " + cp.unit;
            o.rows.add(new String[]{cp.name, Ui.num(cp.required) + u,
                    Ui.num(cp.inStock) + u,
                    cp.shortage > 0 ? Ui.num(cp.shortage) + u : "—"});
            // Shortages of different components are added up even when their units differ. The
            // summary figure is a plain sum of those numbers.
            shortCount += cp.shortage;
        }
        // The to-produce total comes from a separate ProdPlan.needs call and is not tied to the
        // component rows.
        for (ProdPlan.Need nd : ProdPlan.needs(db))
            toProd += nd.toProduce;
        o.summary.add(new String[]{Str.t("p7.toproduce"), Ui.num(toProd)});
        o.summary.add(new String[]{Str.t("p7.shortage"), Ui.num(shortCount)});
        o.notes.add(Str.t("p7.plan.note"));
        return o;
    }

    /**
     * Day-by-day stock ledger for one product over a range. When productId is 0, the first active
     * product by sortOrder is used. The opening is movements before `from`. Each day then adds
     * that day's in and out to a running balance.
     */
    static ReportScr.Out itemDetail(MainActivity c, SkyDb db, String from, String to, long productId, boolean hideZero) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.date.2"), Str.t("document.in.2"), Str.t("document.out"), Str.t("document.balance.3")};
        // With no product chosen and no active product at all, the report is only a note.
        if (productId == 0) {
            SkyDb.Row p = db.one("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder LIMIT 1");
            if (p == null) {
                o.notes.add(Str.t("document.no.product.exists"));
                return o;
            }
            productId = p.id;
        }
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        // Same formula as productStockAsOf, with dates strictly before `from`, so opening stock
        // and use as a component are not included.
        double opening = db.sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE productId=? AND batchDate<?", String.valueOf(productId), from) - db.sum("SELECT COALESCE(SUM(bi.bags + COALESCE(bi.freeBags,0)),0) FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE bi.productId=? AND b.billDate<?", String.valueOf(productId), from) + db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND ri.productId=? AND r.returnDate<?", String.valueOf(productId), from) + db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE productId=? AND adjDate<?", String.valueOf(productId), from);
        double running = opening, totIn = 0, totOut = 0;
        // Runs several queries for every calendar day from `from` to `to`, so a long range takes
        // longer to build. With `from` after `to`, the loop does not run and closing equals
        // opening.
        for (String day = from; day.compareTo(to) <= 0; day = SkyDb.addDays(day, 1)) {
            double in = db.sum("SELECT COALESCE(SUM(bags),0) FROM productionBatches WHERE productId=? AND batchDate=?", String.valueOf(productId), day) + db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND ri.productId=? AND r.returnDate=?", String.valueOf(productId), day) + db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE productId=? AND adjDate=? AND qtyChange>0", String.valueOf(productId), day);
            double outq = db.sum("SELECT COALESCE(SUM(bi.bags + COALESCE(bi.freeBags,0)),0) FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE bi.productId=? AND b.billDate=?", String.valueOf(productId), day) - db.sum("SELECT COALESCE(SUM(qtyChange),0) FROM stockAdjustments WHERE productId=? AND adjDate=? AND qtyChange<0", String.valueOf(productId), day);
            boolean any = (in != 0 || outq != 0);
            // hideZero only decides whether a row is shown. The balance moves on either branch, so
            // hidden days still reach the next shown row. Example: opening 10, day 1 in 5, day 2
            // nothing, day 3 out 3 ends at 12.
            if (any || !hideZero) {
                running += in - outq;
                o.rows.add(new String[]{Ui.fmtDate(day), Ui.num(in), Ui.num(outq), Ui.num(running)});
            } else {
                running += in - outq;
            }
            totIn += in;
            totOut += outq;
        }
        o.summary.add(new String[]{Str.t("document.item"), prod != null ? prod.s("nameUr") : ""});
        o.summary.add(new String[]{Str.t("document.opening.stock"), Ui.num(opening)});
        o.summary.add(new String[]{Str.t("document.total.in"), Ui.num(totIn)});
        o.summary.add(new String[]{Str.t("document.total.out"), Ui.num(totOut)});
        o.summary.add(new String[]{Str.t("document.closing.stock"), Ui.num(running)});
        return o;
    }

    /**
     * Sales of one product per customer in a range, largest quantity first. With no product
     * chosen, the first active product is used.
     */
    static ReportScr.Out itemByParty(MainActivity c, SkyDb db, String from, String to, long productId) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.reportgroup.party"), Str.t("document.qty.sold.2"), Str.t("ui.amount.4")};
        if (productId == 0) {
            SkyDb.Row p = db.one("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder LIMIT 1");
            if (p == null) {
                o.notes.add(Str.t("document.no.product.exists"));
                return o;
            }
            productId = p.id;
        }
        SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        // The amount is lineTotal minus discountPkr, with no COALESCE here. The inner join on
        // customers leaves out bills with no matching customer.
        List<SkyDb.Row> rows = db.query("SELECT c.name AS cname, COALESCE(SUM(bi.bags),0) AS q, COALESCE(SUM(bi.lineTotal - bi.discountPkr),0) AS amt FROM billItems bi JOIN bills b ON b.id=bi.billId JOIN customers c ON c.id=b.customerId WHERE bi.productId=? AND b.billDate>=? AND b.billDate<=? GROUP BY c.id ORDER BY q DESC", String.valueOf(productId), from, to);
        double tq = 0, ta = 0;
        for (SkyDb.Row r : rows) {
            tq += r.d("q");
            ta += r.d("amt");
            o.rows.add(new String[]{r.s("cname"), Ui.num(r.d("q")), M(r.d("amt"))});
        }
        o.summary.add(new String[]{Str.t("document.item"), prod != null ? prod.s("nameUr") : ""});
        o.summary.add(new String[]{Str.t("document.total.quantity.2"), Ui.num(tq)});
        o.summary.add(new String[]{Str.t("ui.amount.6"), M(ta)});
        return o;
    }

    /**
     * Gross sales and discounts for each item name in a range, with bill-level discounts shown
     * apart in the summary and added into the pinned total.
     */
    static ReportScr.Out itemDiscount(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("document.item"), Str.t("document.qty.sold.2"), Str.t("document.total.sales"), Str.t("document.total.discount"), Str.t("document.avg.discount")};
        List<SkyDb.Row> rows = db.query("SELECT bi.productName AS pn, COALESCE(SUM(bi.bags),0) AS q, COALESCE(SUM(bi.lineTotal),0) AS gross, COALESCE(SUM(bi.discountPkr),0) AS disc FROM billItems bi JOIN bills b ON b.id=bi.billId WHERE b.billDate>=? AND b.billDate<=? GROUP BY bi.productName", from, to);
        double gross = 0, disc = 0;
        for (SkyDb.Row r : rows) {
            gross += r.d("gross");
            disc += r.d("disc");
            // Average discount is a percentage of gross sales. Example: 250 off 5000 is 5%. Gross
            // of zero or less shows 0%.
            double avg = r.d("gross") > 0 ? r.d("disc") / r.d("gross") * 100 : 0;
            o.rows.add(new String[]{r.s("pn"), Ui.num(r.d("q")), M(r.d("gross")), M(r.d("disc")), Ui.num(avg) + "%"});
        }
        // Bill-level discounts are not split by item, so they appear only in the summary and the
        // pinned total.
        double billDisc = db.sum("SELECT COALESCE(SUM(discountPkr),0) FROM bills WHERE billDate>=? AND billDate<=?", from, to);
        o.summary.add(new String[]{Str.t("document.total.sales.gross"), M(gross)});
        o.summary.add(new String[]{Str.t("document.item.wise.discount"), M(disc)});
        o.summary.add(new String[]{Str.t("document.bill.wise.discount"), M(billDisc)});
        o.summary.add(new String[]{Str.t("document.total.discount"), M(disc + billDisc)});
        o.notes.add(Str.t("document.next.to.the.item.wise"));
        o.kind = "pinned";
        o.pinnedLabel = Str.t("v3121.rep.summary");
        o.pinnedValue = M(disc + billDisc);
        return o;
    }

    /**
     * Expenses in a range in one of three layouts picked by `type`: each entry, grouped by
     * category, or grouped by name. The total always comes from its own sum over the range,
     * whatever the layout.
     */
    static ReportScr.Out expenses(MainActivity c, SkyDb db, String from, String to, String type) {
        ReportScr.Out o = new ReportScr.Out();
        double total = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to);
        if ("exp_txn".equals(type)) {
            o.header = new String[]{Str.t("ui.name"), Str.t("ui.date.2"), Str.t("ui.category.2"), Str.t("document.amount") + Ui.CUR + ")"};
            for (SkyDb.Row r : db.query("SELECT * FROM expenses WHERE expenseDate>=? AND expenseDate<=? ORDER BY expenseDate, id", from, to))
                o.rows.add(new String[]{r.s("name"), Ui.fmtDate(r.s("expenseDate")), r.s("category").isEmpty() ? "—" : r.s("category"), Ui.money(r.d("amountPkr"))});
        } else if ("exp_cat".equals(type)) {
            o.header = new String[]{Str.t("ui.category.2"), Str.t("document.entries"), Str.t("document.total.amount") + Ui.CUR + ")"};
            // Blank or null categories are grouped under one fixed label given in the SQL, so they
            // form a single row.
            for (SkyDb.Row r : db.query("SELECT COALESCE(NULLIF(category,''),'بغیر مد') AS cat, COUNT(*) AS n, COALESCE(SUM(amountPkr),0) AS t FROM expenses WHERE expenseDate>=? AND expenseDate<=? GROUP BY cat ORDER BY t DESC", from, to))
                o.rows.add(new String[]{r.s("cat"), Ui.num(r.d("n")), Ui.money(r.d("t"))});
        } else {
            o.header = new String[]{Str.t("ui.name"), Str.t("document.entries"), Str.t("document.total.amount") + Ui.CUR + ")"};
            for (SkyDb.Row r : db.query("SELECT name, COUNT(*) AS n, COALESCE(SUM(amountPkr),0) AS t FROM expenses WHERE expenseDate>=? AND expenseDate<=? GROUP BY name ORDER BY t DESC", from, to))
                o.rows.add(new String[]{r.s("name"), Ui.num(r.d("n")), Ui.money(r.d("t"))});
        }
        o.summary.add(new String[]{Str.t("document.total.expenses"), M(total)});
        if ("exp_item".equals(type)) {
            o.kind = "pinned";
            o.pinnedLabel = Str.t("document.total.expenses");
            o.pinnedValue = M(total);
        } else if ("exp_txn".equals(type)) {
            o.kind = "table";
        }
        return o;
    }

    /**
     * Production batches in a range with their total and per-unit cost. The summary gives the
     * batch count, total units and total cost.
     */
    static ReportScr.Out mfg(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.product"), Str.t("ui.date.2"), Str.t("document.quantity"), Str.t("document.total.cost"), Str.t("document.cost.per.unit")};
        double qty = 0, cost = 0;
        int n = 0;
        for (SkyDb.Row b : db.query("SELECT * FROM productionBatches WHERE batchDate>=? AND batchDate<=? ORDER BY batchDate, id", from, to)) {
            qty += b.d("bags");
            cost += b.d("totalCostPkr");
            n++;
            // Per-unit cost is total cost divided by units. Example: 9000 over 30 units is 300.
            // Batches with zero units show a dash.
            o.rows.add(new String[]{b.s("productName"), Ui.fmtDate(b.s("batchDate")), Ui.num(b.d("bags")), M(b.d("totalCostPkr")), b.d("bags") > 0 ? M(b.d("totalCostPkr") / b.d("bags")) : "—"});
        }
        o.summary.add(new String[]{Str.t("document.batches"), Ui.num(n)});
        o.summary.add(new String[]{Str.t("document.total.production.units"), Ui.num(qty)});
        o.summary.add(new String[]{Str.t("document.total.production.cost"), M(cost)});
        return o;
    }

    /**
     * Grouped by material id and kind, with the name taken from the batch rows. Rows are ordered by kg
     * consumed.
     */
    static ReportScr.Out consumption(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("document.raw.material"), Str.t("document.consumed.qty.kg"), Str.t("document.cost.2") + Ui.CUR + ")"};
        double cost = 0;
        for (SkyDb.Row r : db.query("SELECT pbm.materialName AS mn, COALESCE(SUM(pbm.qtyUsedKg),0) AS kg, COALESCE(SUM(pbm.costPkr),0) AS c FROM productionBatchMaterials pbm JOIN productionBatches pb ON pb.id=pbm.batchId WHERE pb.batchDate>=? AND pb.batchDate<=? GROUP BY pbm.materialId, COALESCE(pbm.refKind,'mat') ORDER BY kg DESC", from, to)) {
            cost += r.d("c");
            o.rows.add(new String[]{r.s("mn"), Ui.num(r.d("kg")), Ui.money(r.d("c"))});
        }
        o.summary.add(new String[]{Str.t("document.total.consumption.cost"), M(cost)});
        return o;
    }

    /**
     * Other income in a range, either as entries (with the account name from BankScr) or grouped
     * by category. A null accountId is passed as 0.
     */
    static ReportScr.Out otherIncome(MainActivity c, SkyDb db, String from, String to, String type) {
        ReportScr.Out o = new ReportScr.Out();
        double tot = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM otherIncome WHERE incomeDate>=? AND incomeDate<=?", from, to);
        if ("oi_txn".equals(type)) {
            o.header = new String[]{Str.t("ui.category.2"), Str.t("ui.date.2"), Str.t("document.source"), Str.t("document.amount") + Ui.CUR + ")"};
            for (SkyDb.Row r : db.query("SELECT * FROM otherIncome WHERE incomeDate>=? AND incomeDate<=? ORDER BY incomeDate, id", from, to))
                o.rows.add(new String[]{r.s("categoryName"), Ui.fmtDate(r.s("incomeDate")), BankScr.accountName(c, r.isNull("accountId") ? 0 : r.l("accountId")), Ui.money(r.d("amountPkr"))});
        } else {
            o.header = new String[]{Str.t("ui.category.2"), Str.t("document.entries"), Str.t("document.total.amount") + Ui.CUR + ")"};
            for (SkyDb.Row r : db.query("SELECT categoryName AS cat, COUNT(*) AS n, COALESCE(SUM(amountPkr),0) AS t FROM otherIncome WHERE incomeDate>=? AND incomeDate<=? GROUP BY categoryName ORDER BY t DESC", from, to))
                o.rows.add(new String[]{r.s("cat"), Ui.num(r.d("n")), Ui.money(r.d("t"))});
        }
        o.summary.add(new String[]{Str.t("document.total.other.income"), M(tot)});
        o.notes.add(Str.t("document.other.income.is.included.in"));
        return o;
    }

    /**
     * Cash and bank movements in a range: customer receipts, other income, supplier payments and
     * expenses, merged and sorted by date. Each row shows the account through BankScr, with a null
     * account passed as 0.
     */
    static ReportScr.Out cashbook(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.description"), Str.t("ui.date.2"), Str.t("document.type"), Str.t("document.source.cash.bank"), Str.t("document.in"), Str.t("document.expense")};
        List<String[]> tx = new ArrayList<String[]>();
        for (SkyDb.Row p : db.query("SELECT p.*, c.name AS cname FROM payments p LEFT JOIN customers c ON c.id=p.customerId WHERE p.paymentDate>=? AND p.paymentDate<=?", from, to)) {
            // Receipts here count amountPkr only. Discount is left out because no money moved for
            // it, unlike the daybook, which adds it.
            tx.add(new String[]{p.s("paymentDate"), Str.t("document.receipt.2") + p.s("cname"), BankScr.accountName(c, p.isNull("accountId") ? 0 : p.l("accountId")), String.valueOf(p.d("amountPkr")), "0"});
        }
        for (SkyDb.Row oi : db.query("SELECT * FROM otherIncome WHERE incomeDate>=? AND incomeDate<=?", from, to)) {
            tx.add(new String[]{oi.s("incomeDate"), Str.t("document.other.income") + oi.s("categoryName"), BankScr.accountName(c, oi.isNull("accountId") ? 0 : oi.l("accountId")), String.valueOf(oi.d("amountPkr")), "0"});
        }
        for (SkyDb.Row sp : db.query("SELECT p.*, s.name AS sname FROM supplierPayments p LEFT JOIN suppliers s ON s.id=p.supplierId WHERE p.paymentDate>=? AND p.paymentDate<=?", from, to)) {
            tx.add(new String[]{sp.s("paymentDate"), Str.t("document.payment.2") + sp.s("sname"), BankScr.accountName(c, sp.isNull("accountId") ? 0 : sp.l("accountId")), "0", String.valueOf(sp.d("amountPkr"))});
        }
        for (SkyDb.Row e : db.query("SELECT * FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to)) {
            tx.add(new String[]{e.s("expenseDate"), Str.t("document.expense.2") + e.s("name"), BankScr.accountName(c, e.isNull("accountId") ? 0 : e.l("accountId")), "0", String.valueOf(e.d("amountPkr"))});
        }
        // Stable sort on date text. Same-day entries stay grouped as receipts, other income,
        // payments, then expenses.
        Collections.sort(tx, new Comparator<String[]>() {
            @Override
            public int compare(String[] x, String[] y) {
                return x[0].compareTo(y[0]);
            }
        });
        double totIn = 0, totOut = 0;
        for (String[] x : tx) {
            double in = Double.parseDouble(x[3]);
            double outV = Double.parseDouble(x[4]);
            totIn += in;
            totOut += outV;
            // The type label depends on whether the in amount is above zero. A receipt of zero is
            // therefore labelled on the outgoing side.
            o.rows.add(new String[]{x[1], Ui.fmtDate(x[0]), in > 0 ? Str.t("document.in") : Str.t("document.expense"), x[2], in > 0 ? Ui.money(in) : "—", outV > 0 ? Ui.money(outV) : "—"});
        }
        o.summary.add(new String[]{Str.t("document.total.in.for.the.period"), M(totIn)});
        o.summary.add(new String[]{Str.t("document.total.out.for.the.period"), M(totOut)});
        o.summary.add(new String[]{Str.t("document.current.cash.cash.in.hand"), M(db.accountBalance(0))});
        double bankTotal = 0;
        for (SkyDb.Row a : db.query("SELECT * FROM bankAccounts WHERE isActive=1"))
            bankTotal += db.accountBalance(a.id);
        o.summary.add(new String[]{Str.t("document.total.balance.of.bank.accounts"), M(bankTotal)});
        o.notes.add(Str.t("document.the.cash.book.shows.only"));
        return o;
    }

    /**
     * Sales by product category in a range, largest amount first. Bill lines whose product is
     * missing or has no category are grouped under one label.
     */
    static ReportScr.Out saleByCategory(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.category.2"), Str.t("document.qty.sold"), Str.t("ui.amount.6")};
        Map<String, double[]> cats = new LinkedHashMap<String, double[]>();
        // The first `?` is the label for missing categories, so the bound values must stay in the
        // order label, from, to.
        for (SkyDb.Row r : db.query(
                "SELECT COALESCE(NULLIF(p.category,''),?) AS cat, "
                        + "COALESCE(SUM(bi.bags),0) AS q, "
                        + "COALESCE(SUM(bi.lineTotal - COALESCE(bi.discountPkr,0)),0) AS amt "
                        + "FROM billItems bi JOIN bills b ON b.id=bi.billId "
                        + "LEFT JOIN products p ON p.id=bi.productId "
                        + "WHERE b.billDate>=? AND b.billDate<=? "
                        + "GROUP BY cat ORDER BY amt DESC", Str.t("v311.ungrouped"), from, to)) {
            cats.put(r.s("cat"), new double[]{r.d("q"), r.d("amt")});
            o.rows.add(new String[]{r.s("cat"), Ui.num(r.d("q")), M(r.d("amt"))});
        }
        double tot = 0;
        for (double[] v : cats.values())
            tot += v[1];
        o.summary.add(new String[]{Str.t("ui.category.2"), Ui.num(cats.size())});
        o.summary.add(new String[]{Str.t("document.total.sales"), M(tot)});
        return o;
    }

    /**
     * Current stock grouped by category for active products and raw materials, using SkyDb's live
     * stock helpers. Each category row counts items, adds their quantities and adds their values
     * floored at zero.
     */
    static ReportScr.Out stockByCategory(MainActivity c, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.category.2"), Str.t("v311.items.count"), Str.t("document.qty.sold"), Str.t("document.stock.value")};
        Map<String, double[]> cats = new LinkedHashMap<String, double[]>();
        for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY nameUr")) {
            String k = p.s("category").isEmpty() ? Str.t("v311.ungrouped") : p.s("category");
            double[] a = cats.get(k);
            if (a == null) {
                a = new double[3];
                cats.put(k, a);
            }
            // These helpers give the current position with no date argument, unlike
            // productStockAsOf and materialKgAsOf.
            double s = db.productStock(p.id);
            a[0]++;
            a[1] += s;
            a[2] += Math.max(s * p.d("pricePkr"), 0);
        }
        for (SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY name")) {
            String k = m.s("category").isEmpty() ? Str.t("v311.ungrouped") : m.s("category");
            double[] a = cats.get(k);
            if (a == null) {
                a = new double[3];
                cats.put(k, a);
            }
            double kg = db.materialRemainingKg(m.id);
            double pw = db.packWeightKg(m);
            a[0]++;
            a[1] += kg;
            a[2] += Math.max(pw > 0 ? (kg / pw) * m.d("packPricePkr") : 0, 0);
        }
        double tv = 0;
        for (Map.Entry<String, double[]> e : cats.entrySet()) {
            o.rows.add(new String[]{e.getKey(), Ui.num(e.getValue()[0]), Ui.num(e.getValue()[1]), M(e.getValue()[2])});
            tv += e.getValue()[2];
        }
        o.summary.add(new String[]{Str.t("document.stock.value"), M(tv)});
        return o;
    }

    /**
     * Parties grouped by group name, with customers and suppliers in the same map. A group holding
     * both shows one count and one combined balance, customer balances plus supplier balances.
     */
    static ReportScr.Out partiesByGroup(MainActivity c, SkyDb db) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("v310.group"), Str.t("v311.items.count"), Str.t("document.current.balance")};
        Map<String, double[]> groups = new LinkedHashMap<String, double[]>();
        for (SkyDb.Row p : db.query("SELECT * FROM customers ORDER BY name")) {
            String k = p.s("groupName").isEmpty() ? Str.t("v311.ungrouped") : p.s("groupName");
            double[] a = groups.get(k);
            if (a == null) {
                a = new double[2];
                groups.put(k, a);
            }
            a[0]++;
            a[1] += db.customerBalance(p.id);
        }
        for (SkyDb.Row p : db.query("SELECT * FROM suppliers ORDER BY name")) {
            String k = p.s("groupName").isEmpty() ? Str.t("v311.ungrouped") : p.s("groupName");
            double[] a = groups.get(k);
            if (a == null) {
                a = new double[2];
                groups.put(k, a);
            }
            a[0]++;
            a[1] += db.supplierBalance(p.id);
        }
        for (Map.Entry<String, double[]> e : groups.entrySet()) {
            o.rows.add(new String[]{e.getKey(), Ui.num(e.getValue()[0]), M(e.getValue()[1])});
        }
        o.summary.add(new String[]{Str.t("document.total.receivables.from.customers"), M(db.totalReceivables())});
        o.summary.add(new String[]{Str.t("document.total.payables.to.suppliers"), M(db.totalPayables())});
        return o;
    }

    /**
     * Sale orders in a range. An order counts as converted when its billId is above zero, and as
     * open otherwise.
     */
    static ReportScr.Out saleOrders(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.customer"), Str.t("document.order"), Str.t("ui.date.2"), Str.t("v311.status"), Str.t("ui.amount.6")};
        double tot = 0;
        int open = 0, conv = 0;
        for (SkyDb.Row od : db.query("SELECT o.*, c.name AS cname FROM orders o LEFT JOIN customers c ON c.id=o.customerId WHERE o.orderDate>=? AND o.orderDate<=? ORDER BY o.orderDate, o.id", from, to)) {
            // A missing billId gives a value that is not above zero, as the code reads it, so the
            // order counts as open.
            boolean isConv = od.l("billId") > 0;
            if (isConv)
                conv++;
            else
                open++;
            tot += od.d("totalPkr");
            o.rows.add(new String[]{od.s("cname"), Profile.docNo(c, "order", "", od.id), Ui.fmtDate(od.s("orderDate")), isConv ? Str.t("v311.orders.converted") : Str.t("v311.orders.open"), M(od.d("totalPkr"))});
        }
        o.summary.add(new String[]{Str.t("v311.orders.open"), Ui.num(open)});
        o.summary.add(new String[]{Str.t("v311.orders.converted"), Ui.num(conv)});
        o.summary.add(new String[]{Str.t("ui.amount.6"), M(tot)});
        return o;
    }

    /**
     * Purchase orders in a range, counted open or converted the same way through billId. Order
     * numbers show as "#" plus the raw id.
     */
    static ReportScr.Out purchaseOrders(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.supplier"), Str.t("document.order"), Str.t("ui.date.2"), Str.t("v311.status"), Str.t("ui.amount.6")};
        double tot = 0;
        int open = 0, conv = 0;
        for (SkyDb.Row po : db.query("SELECT o.*, s.name AS sname FROM purchaseOrders o LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.orderDate>=? AND o.orderDate<=? ORDER BY o.orderDate, o.id", from, to)) {
            boolean isConv = po.l("billId") > 0;
            if (isConv)
                conv++;
            else
                open++;
            tot += po.d("totalPkr");
            o.rows.add(new String[]{po.s("sname"), "#" + po.id, Ui.fmtDate(po.s("orderDate")), isConv ? Str.t("v311.orders.converted") : Str.t("v311.orders.open"), M(po.d("totalPkr"))});
        }
        o.summary.add(new String[]{Str.t("v311.orders.open"), Ui.num(open)});
        o.summary.add(new String[]{Str.t("v311.orders.converted"), Ui.num(conv)});
        o.summary.add(new String[]{Str.t("ui.amount.6"), M(tot)});
        return o;
    }

    /**
     * Sales and purchases in a range for each party name, with the live balance. Rows are keyed by
     * name, so any customers or suppliers sharing a name are merged into one row and their
     * balances added.
     */
    static ReportScr.Out salePurchaseByParty(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{Str.t("ui.reportgroup.party"), Str.t("document.sale"), Str.t("document.purchase"), Str.t("document.current.balance")};
        Map<String, double[]> m = new LinkedHashMap<String, double[]>();
        for (SkyDb.Row ct : db.query("SELECT * FROM customers ORDER BY name")) {
            double s = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM bills WHERE customerId=? AND billDate>=? AND billDate<=?", String.valueOf(ct.id), from, to);
            // The map keeps first-seen order, so customers come first by name and then suppliers
            // not already present.
            double[] a = m.get(ct.s("name"));
            if (a == null) {
                a = new double[3];
                m.put(ct.s("name"), a);
            }
            a[0] += s;
            a[2] += db.customerBalance(ct.id);
        }
        for (SkyDb.Row su : db.query("SELECT * FROM suppliers ORDER BY name")) {
            double s = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM supplierOrders WHERE supplierId=? AND orderDate>=? AND orderDate<=?", String.valueOf(su.id), from, to);
            double[] a = m.get(su.s("name"));
            if (a == null) {
                a = new double[3];
                m.put(su.s("name"), a);
            }
            a[1] += s;
            a[2] += db.supplierBalance(su.id);
        }
        double ts = 0, tp = 0;
        for (Map.Entry<String, double[]> e : m.entrySet()) {
            // Parties with no sales or purchases in the range are hidden, even when they have a
            // balance.
            if (e.getValue()[0] == 0 && e.getValue()[1] == 0)
                continue;
            o.rows.add(new String[]{e.getKey(), M(e.getValue()[0]), M(e.getValue()[1]), M(e.getValue()[2])});
            ts += e.getValue()[0];
            tp += e.getValue()[1];
        }
        o.summary.add(new String[]{Str.t("document.total.sales"), M(ts)});
        o.summary.add(new String[]{Str.t("document.total.purchases"), M(tp)});
        return o;
    }

    /**
     * Journal lines in a range on the loan account, found by systemKey 'loan' or code '2100'. The
     * running balance is credit minus debit.
     */
    static ReportScr.Out loanStatement(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{Str.t("ui.description"), Str.t("ui.date.2"), Str.t("document.debit.3"), Str.t("document.credit.3"), Str.t("document.balance.3")};
        double bal = 0;
        for (SkyDb.Row ln : db.query(
                "SELECT l.*, e.entryDate, e.memo FROM journalLines l "
                        + "JOIN journalEntries e ON e.id=l.entryId JOIN accounts ac ON ac.id=l.accountId "
                        + "WHERE (ac.systemKey='loan' OR ac.code='2100') AND e.entryDate>=? AND e.entryDate<=? "
                        + "ORDER BY e.entryDate, e.id, l.id", from, to)) {
            // The balance starts at zero at `from`, so it shows the change over the range.
            // Example: a credit of 50000 then a debit of 10000 gives 50000 and then 40000.
            bal += ln.d("creditPkr") - ln.d("debitPkr");
            o.rows.add(new String[]{ln.s("memo"), Ui.fmtDate(ln.s("entryDate")),
                    ln.d("debitPkr") > 0 ? Ui.money(ln.d("debitPkr")) : "—",
                    ln.d("creditPkr") > 0 ? Ui.money(ln.d("creditPkr")) : "—",
                    Ui.money(bal)});
        }
        o.summary.add(new String[]{Str.t("v3111.loans.total"), M(bal)});
        return o;
    }

    /**
     * Reference list of supplier order lines that carry a batch number, followed by production
     * batches of products that track batches. `serialOnly` changes only the column title. Both
     * queries are the same either way.
     */
    static ReportScr.Out itemBatch(MainActivity c, SkyDb db, boolean serialOnly) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{Str.t("document.item"), Str.t(serialOnly ? "v3121.rep.item.serial" : "ui.batch.no"), Str.t("ui.date.2"), Str.t("document.quantity"), Str.t("ui.expiry.2")};
        int n = 0;
        for (SkyDb.Row r : db.query("SELECT soi.*, o.orderDate AS odate FROM supplierOrderItems soi JOIN supplierOrders o ON o.id=soi.orderId WHERE soi.batchNo IS NOT NULL AND soi.batchNo<>'' ORDER BY soi.id DESC")) {
            n++;
            o.rows.add(new String[]{r.s("itemName"), r.s("batchNo"),
                    Ui.fmtDate(r.s("odate")),
                    Ui.num(r.d("qtyValue")) + " " + r.s("qtyUnit"),
                    r.s("expiryDate").isEmpty() ? "—" : Ui.fmtDate(r.s("expiryDate"))});
        }
        // Only the 50 newest production batches are listed. They are numbered "PB-" plus their id
        // and have no expiry.
        for (SkyDb.Row pb : db.query("SELECT pb.*, p.nameUr AS pname FROM productionBatches pb JOIN products p ON p.id=pb.productId WHERE COALESCE(p.trackBatch,0)=1 ORDER BY pb.id DESC LIMIT 50")) {
            n++;
            o.rows.add(new String[]{pb.s("pname"), "PB-" + pb.id, Ui.fmtDate(pb.s("batchDate")), Ui.num(pb.d("bags")), "—"});
        }
        o.summary.add(new String[]{Str.t("document.batches"), Ui.num(n)});
        o.notes.add(Str.t("ui.this.is.a.reference.list"));
        return o;
    }

    /**
     * Sale order and purchase order lines in a range, merged by item name. Sale quantities go in
     * column 0, purchase quantities in column 1, and the amount column adds both kinds of line
     * totals.
     */
    static ReportScr.Out orderItem(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "pinned";
        o.header = new String[]{Str.t("document.item"), Str.t("document.qty.sold"), Str.t("document.qty.purchased"), Str.t("ui.amount.6")};
        Map<String, double[]> m = new LinkedHashMap<String, double[]>();
        // GROUP BY name already makes each name unique within one query. The map merges a name
        // that appears in both queries.
        for (SkyDb.Row r : db.query("SELECT oi.productName AS n, COALESCE(SUM(oi.bags),0) AS q, COALESCE(SUM(oi.lineTotal),0) AS amt FROM orderItems oi JOIN orders o ON o.id=oi.orderId WHERE o.orderDate>=? AND o.orderDate<=? GROUP BY oi.productName", from, to)) {
            double[] a = m.get(r.s("n"));
            if (a == null) {
                a = new double[3];
                m.put(r.s("n"), a);
            }
            a[0] += r.d("q");
            a[2] += r.d("amt");
        }
        for (SkyDb.Row r : db.query("SELECT poi.itemName AS n, COALESCE(SUM(poi.qtyValue),0) AS q, COALESCE(SUM(poi.lineTotal),0) AS amt FROM purchaseOrderItems poi JOIN purchaseOrders po ON po.id=poi.poId WHERE po.orderDate>=? AND po.orderDate<=? GROUP BY poi.itemName", from, to)) {
            double[] a = m.get(r.s("n"));
            if (a == null) {
                a = new double[3];
                m.put(r.s("n"), a);
            }
            a[1] += r.d("q");
            a[2] += r.d("amt");
        }
        double tot = 0;
        for (Map.Entry<String, double[]> e : m.entrySet()) {
            tot += e.getValue()[2];
            o.rows.add(new String[]{e.getKey(), Ui.num(e.getValue()[0]), Ui.num(e.getValue()[1]), M(e.getValue()[2])});
        }
        o.summary.add(new String[]{Str.t("ui.amount.6"), M(tot)});
        o.pinnedLabel = Str.t("document.total");
        o.pinnedValue = M(tot);
        return o;
    }

    /**
     * Bank-only version of the cash book. Only entries with accountId above zero are listed, which
     * leaves out cash account 0. The closing figure adds up all active bank accounts.
     */
    static ReportScr.Out bankStatement(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{Str.t("ui.description"), Str.t("ui.date.2"), Str.t("document.source.cash.bank"), Str.t("document.in"), Str.t("document.expense")};
        List<String[]> tx = new ArrayList<String[]>();
        // Rows with a null accountId fail the `> 0` test too, so only entries with a stored
        // account id are kept.
        for (SkyDb.Row p : db.query("SELECT p.*, c.name AS cname FROM payments p LEFT JOIN customers c ON c.id=p.customerId WHERE p.paymentDate>=? AND p.paymentDate<=? AND p.accountId>0", from, to)) {
            tx.add(new String[]{p.s("paymentDate"), Str.t("document.receipt.2") + p.s("cname"), BankScr.accountName(c, p.l("accountId")), String.valueOf(p.d("amountPkr")), "0"});
        }
        for (SkyDb.Row oi : db.query("SELECT * FROM otherIncome WHERE incomeDate>=? AND incomeDate<=? AND accountId>0", from, to)) {
            tx.add(new String[]{oi.s("incomeDate"), Str.t("document.other.income") + oi.s("categoryName"), BankScr.accountName(c, oi.l("accountId")), String.valueOf(oi.d("amountPkr")), "0"});
        }
        for (SkyDb.Row sp : db.query("SELECT p.*, s.name AS sname FROM supplierPayments p LEFT JOIN suppliers s ON s.id=p.supplierId WHERE p.paymentDate>=? AND p.paymentDate<=? AND p.accountId>0", from, to)) {
            tx.add(new String[]{sp.s("paymentDate"), Str.t("document.payment.2") + sp.s("sname"), BankScr.accountName(c, sp.l("accountId")), "0", String.valueOf(sp.d("amountPkr"))});
        }
        for (SkyDb.Row e : db.query("SELECT * FROM expenses WHERE expenseDate>=? AND expenseDate<=? AND accountId>0", from, to)) {
            tx.add(new String[]{e.s("expenseDate"), Str.t("document.expense.2") + e.s("name"), BankScr.accountName(c, e.l("accountId")), "0", String.valueOf(e.d("amountPkr"))});
        }
        Collections.sort(tx, new Comparator<String[]>() {
            @Override
            public int compare(String[] x, String[] y) {
                return x[0].compareTo(y[0]);
            }
        });
        double totIn = 0, totOut = 0;
        for (String[] x : tx) {
            double in = Double.parseDouble(x[3]), outV = Double.parseDouble(x[4]);
            totIn += in;
            totOut += outV;
            o.rows.add(new String[]{x[1], Ui.fmtDate(x[0]), x[2], in > 0 ? Ui.money(in) : "—", outV > 0 ? Ui.money(outV) : "—"});
        }
        double bankTotal = 0;
        for (SkyDb.Row a : db.query("SELECT * FROM bankAccounts WHERE isActive=1"))
            bankTotal += db.accountBalance(a.id);
        o.summary.add(new String[]{Str.t("document.total.in.for.the.period"), M(totIn)});
        o.summary.add(new String[]{Str.t("document.total.out.for.the.period"), M(totOut)});
        o.summary.add(new String[]{Str.t("document.total.balance.of.bank.accounts"), M(bankTotal)});
        return o;
    }

    /**
     * Cash movement totals for a range: receipts plus other income in, supplier payments plus
     * expenses out. Discounts are left out because only amountPkr is summed.
     */
    static ReportScr.Out cashflow(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{Str.t("ui.category.2"), Str.t("document.amount") + Ui.CUR + ")"};
        double recv = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE paymentDate>=? AND paymentDate<=?", from, to);
        double otherInc = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM otherIncome WHERE incomeDate>=? AND incomeDate<=?", from, to);
        double sPay = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM supplierPayments WHERE paymentDate>=? AND paymentDate<=?", from, to);
        double exp = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to);
        o.rows.add(new String[]{Str.t("document.receipt"), Ui.money(recv)});
        o.rows.add(new String[]{Str.t("ui.reportgroup.otherincome"), Ui.money(otherInc)});
        o.rows.add(new String[]{Str.t("document.payment"), "−" + Ui.money(sPay)});
        o.rows.add(new String[]{Str.t("document.expense"), "−" + Ui.money(exp)});
        // Net flow is in minus out. Example: 8000 in and 5500 out gives 2500.
        double ti = recv + otherInc, to2 = sPay + exp;
        o.summary.add(new String[]{Str.t("document.total.in.receipts.other.income"), M(ti)});
        o.summary.add(new String[]{Str.t("document.total.out.payments.expenses"), M(to2)});
        o.summary.add(new String[]{Str.t("ui.cash.flow"), M(ti - to2)});
        o.notes.add(Str.t("document.the.cash.book.shows.only"));
        return o;
    }

    /**
     * Active fixed assets with cost, depreciation and book value from FixedAssetsScr. Cost is the
     * asset's base cost plus any later 'purchase' entries. The summary and pinned value use
     * FixedAssetsScr.totals.
     */
    static ReportScr.Out fixedAssets(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "pinned";
        o.header = new String[]{Str.t("v3121.fa.title"), Str.t("ui.date.2"), Str.t("v3121.fa.cost"),
                Str.t("v3121.fa.depreciation"), Str.t("v3121.fa.book.value")};
        for (SkyDb.Row a : db.query("SELECT * FROM fixedAssets WHERE status='active' ORDER BY id")) {
            // Example: a base cost of 100000 with a later purchase entry of 20000 shows a cost of
            // 120000.
            double cost = a.d("costPkr") + FixedAssetsScr.entriesSum(db, a.id, "purchase");
            o.rows.add(new String[]{a.s("name"), Ui.fmtDate(a.s("purchaseDate")),
                    M(cost), M(FixedAssetsScr.entriesSum(db, a.id, "depreciation")),
                    M(FixedAssetsScr.bookValue(db, a))});
        }
        double[] t = FixedAssetsScr.totals(db);
        o.summary.add(new String[]{Str.t("v3121.fa.cost"), M(t[0])});
        o.summary.add(new String[]{Str.t("v3121.fa.book.value"), M(t[1])});
        o.pinnedLabel = Str.t("v3121.fa.book.value");
        o.pinnedValue = M(t[1]);
        return o;
    }

    /**
     * Bills in a range that carry any discount, counting both line discounts and the bill-level
     * discount. Bills whose discount adds up to zero or less are skipped.
     */
    static ReportScr.Out discountReport(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "pinned";
        o.header = new String[]{Str.t("ui.customer"), Str.t("document.bill.no"), Str.t("ui.date.2"), Str.t("document.sale.amount"), Str.t("document.total.discount")};
        double tot = 0;
        int n = 0;
        for (SkyDb.Row b : db.query("SELECT b.*, c.name AS cname FROM bills b LEFT JOIN customers c ON c.id=b.customerId WHERE b.billDate>=? AND b.billDate<=? ORDER BY b.billDate, b.id", from, to)) {
            // Example: line discounts of 150 and a bill discount of 50 give 200 for that bill.
            double d = db.sum("SELECT COALESCE(SUM(discountPkr),0) FROM billItems WHERE billId=?", String.valueOf(b.id)) + b.d("discountPkr");
            if (d <= 0)
                continue;
            n++;
            tot += d;
            o.rows.add(new String[]{b.s("cname"), Profile.docNo(c, "bill", "", b.id), Ui.fmtDate(b.s("billDate")), M(b.d("totalPkr")), M(d)});
        }
        o.summary.add(new String[]{Str.t("document.number.of.bills"), Ui.num(n)});
        o.summary.add(new String[]{Str.t("document.total.discount"), M(tot)});
        o.pinnedLabel = Str.t("document.total.discount");
        o.pinnedValue = M(tot);
        return o;
    }

    /**
     * Party-to-party transfers in a range. The names come from PartyPick using each side's stored
     * kind and id.
     */
    static ReportScr.Out partyTransfers(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.date.2"), Str.t("v314.pt.from"), Str.t("v314.pt.to"), Str.t("document.amount")};
        int n = 0;
        double tot = 0;
        for (SkyDb.Row r : db.query(
                "SELECT * FROM partyTransfers WHERE transferDate>=? AND transferDate<=? ORDER BY transferDate, id", from, to)) {
            o.rows.add(new String[]{Ui.fmtDate(r.s("transferDate")),
                    PartyPick.name(db, r.s("fromKind"), r.l("fromId")),
                    PartyPick.name(db, r.s("toKind"), r.l("toId")),
                    Ui.money(r.d("amountPkr"))});
            tot += r.d("amountPkr");
            n++;
        }
        o.summary.add(new String[]{Str.t("v314.pt.title"), Ui.num(n)});
        o.summary.add(new String[]{Str.t("document.amount"), Ui.money(tot)});
        return o;
    }

    /**
     * Job work sent in a range, one row per item sent, with the quantity received back for that
     * product and the job's charges.
     */
    static ReportScr.Out jobWorkReport(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.header = new String[]{Str.t("ui.date.2"), Str.t("v314.jw.worker"), Str.t("document.item"),
                Str.t("v314.jw.sent"), Str.t("v314.jw.received"), Str.t("v314.jw.charges")};
        double totCharge = 0;
        for (SkyDb.Row jw : db.query(
                "SELECT * FROM jobWorks WHERE sendDate>=? AND sendDate<=? ORDER BY sendDate, id", from, to)) {
            // Charges are read once per job. Every item row of a multi-item job repeats the same
            // charge, but the total adds it only once per job.
            double charges = db.sum("SELECT COALESCE(SUM(chargesPkr),0) FROM jobWorkReceives WHERE jobWorkId=?",
                    String.valueOf(jw.id));
            totCharge += charges;
            for (SkyDb.Row it : db.query("SELECT * FROM jobWorkItems WHERE jobWorkId=?",
                    String.valueOf(jw.id))) {
                double recvd = db.sum(
                        "SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems WHERE jobWorkId=? AND productId=?",
                        String.valueOf(jw.id), String.valueOf(it.l("productId")));
                o.rows.add(new String[]{Ui.fmtDate(jw.s("sendDate")),
                        PartyPick.name(db, "supplier", jw.l("workerId")),
                        it.s("productName"), Ui.num(it.d("qty")),
                        Ui.num(recvd), Ui.money(charges)});
            }
        }
        o.summary.add(new String[]{Str.t("v314.jw.charges"), Ui.money(totCharge)});
        return o;
    }

    /* ===== AdvancedAcct — گوشوارے ===== */
    static String fmtRatio(Double v) {
        // Locale.US keeps '.' as the decimal sign on every device. Null shows a dash. Example:
        // 1.456 shows as 1.46.
        return v == null ? "—" : String.format(Locale.US, "%.2f", v);
    }

    /**
     * Formats a percentage with one decimal and a percent sign. Example: 12.345 shows 12.3%.
     */
    static String fmtPct(Double v) {
        return v == null ? "—" : String.format(Locale.US, "%.1f%%", v);
    }

    /**
     * Shows whole days with a fixed suffix after the number. Null shows a dash.
     */
    static String fmtDays(Double v) {
        return v == null ? "—" : String.format(Locale.US, "%.0f دن", v);
    }

    /**
     * Ratio rows show a dash when AdvancedAcct returns null for a value. Funds figures are passed
     * through AdvancedAcct.rs before formatting. A note is added when the funds identity does not hold.
     */
    static ReportScr.Out ratiosFunds(MainActivity c, SkyDb db, String from, String to) {
        // Financial ratios followed by funds-flow sources and uses for a range, all from
        // AdvancedAcct.
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{"تفصیل", "قدر"};
        AdvancedAcct.Ratios r = AdvancedAcct.ratios(db, from, to);
        o.rows.add(new String[]{"موجودہ تناسب (Current Ratio)", fmtRatio(r.currentRatio)});
        o.rows.add(new String[]{"فوری تناسب (Quick Ratio)", fmtRatio(r.quickRatio)});
        o.rows.add(new String[]{"قرض/ایکویٹی (Debt-Equity)", fmtRatio(r.debtEquity)});
        o.rows.add(new String[]{"مجموعی منافع مارجن", fmtPct(r.gpMargin)});
        o.rows.add(new String[]{"خالص منافع مارجن", fmtPct(r.npMargin)});
        o.rows.add(new String[]{"وصولی دن", fmtDays(r.recvDays)});
        o.rows.add(new String[]{"اسٹاک دن", fmtDays(r.stockDays)});
        AdvancedAcct.FundsFlow f = AdvancedAcct.fundsFlow(db, from, to);
        o.rows.add(new String[]{"فنڈز ذریعہ — قرض", M(AdvancedAcct.rs(f.srcLoans))});
        o.rows.add(new String[]{"فنڈز ذریعہ — سرمایہ", M(AdvancedAcct.rs(f.srcCapital))});
        o.rows.add(new String[]{"فنڈز ذریعہ — کاروباری عمل", M(AdvancedAcct.rs(f.srcOpsIn))});
        o.rows.add(new String[]{"فنڈز استعمال — کاروباری عمل", M(AdvancedAcct.rs(f.useOpsOut))});
        o.rows.add(new String[]{"فنڈز استعمال — اسٹاک/اثاثے", M(AdvancedAcct.rs(f.useAssets))});
        o.rows.add(new String[]{"فنڈز استعمال — ڈرائنگز", M(AdvancedAcct.rs(f.useDrawings))});
        o.rows.add(new String[]{"نقد تبدیلی (مدت)", M(AdvancedAcct.rs(f.cashChange))});
        o.summary.add(new String[]{"خالص منافع", M(AdvancedAcct.rs(r.netProfitP))});
        o.summary.add(new String[]{"فروخت", M(AdvancedAcct.rs(r.salesP))});
        // identityOk comes from AdvancedAcct.fundsFlow. When it is false, a fixed note is added.
        if (!f.identityOk)
            o.notes.add("فنڈز فلو شناخت میل نہیں کھاتی — جرنل جانچیں۔");
        return o;
    }

    /**
     * Account totals for the two periods are kept as long, converted with AdvancedAcct.rs only for
     * display. With balanced entries, each column's net total should come to zero.
     */
    static ReportScr.Out tbCompareR(MainActivity c, SkyDb db, String from, String to) {
        // Trial-balance comparison for the current and previous period, from
        // AdvancedAcct.tbCompare. The change column is current minus previous.
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{"اکاؤنٹ", "موجودہ مدت", "پچھلی مدت", "تبدیلی"};
        // The running sums are kept as long so adding many rows loses no precision before
        // AdvancedAcct.rs converts them.
        long sc = 0, sp = 0;
        for (AdvancedAcct.TbRow r : AdvancedAcct.tbCompare(db, from, to)) {
            sc += r.curP;
            sp += r.prevP;
            o.rows.add(new String[]{r.name, M(AdvancedAcct.rs(r.curP)),
                    M(AdvancedAcct.rs(r.prevP)), M(AdvancedAcct.rs(r.curP - r.prevP))});
        }
        o.summary.add(new String[]{"موجودہ کل (خالص)", M(AdvancedAcct.rs(sc))});
        o.summary.add(new String[]{"پچھلی کل (خالص)", M(AdvancedAcct.rs(sp))});
        o.notes.add("دونوں مدتوں کے خالص کل صفر ہوتے ہیں کیونکہ ہر اندراج متوازن ہے۔");
        return o;
    }

    /**
     * Management summary for a range: sales and net profit from AdvancedAcct.ratios, receipts,
     * payments and expenses summed here, then the five largest debtors and the five largest
     * creditors.
     */
    static ReportScr.Out mgmtPack(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{"پارٹی", "قسم", "بیلنس"};
        AdvancedAcct.Ratios r = AdvancedAcct.ratios(db, from, to);
        double rcv = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM payments WHERE paymentDate>=? AND paymentDate<=?", from, to);
        double pay = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM supplierPayments WHERE paymentDate>=? AND paymentDate<=?", from, to);
        double exp = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM expenses WHERE expenseDate>=? AND expenseDate<=?", from, to);
        o.summary.add(new String[]{"فروخت", M(AdvancedAcct.rs(r.salesP))});
        o.summary.add(new String[]{"وصولیاں", M(rcv)});
        o.summary.add(new String[]{"ادائیگیاں", M(pay)});
        o.summary.add(new String[]{"اخراجات", M(exp)});
        o.summary.add(new String[]{"خالص منافع", M(AdvancedAcct.rs(r.netProfitP))});
        int n = 0;
        List<SkyDb.Row> cs = db.query("SELECT id, name FROM customers");
        List<Object[]> dr = new ArrayList<Object[]>();
        for (SkyDb.Row cu : cs) {
            double b = db.customerBalance(cu.id);
            // Only balances above 0.009 count as debtors, which keeps rounding remainders out of
            // the top list.
            if (b > 0.009)
                dr.add(new Object[]{cu.s("name"), b});
        }
        // Sorts largest balance first by comparing b with a.
        Collections.sort(dr, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) b[1], (Double) a[1]);
            }
        });
        for (Object[] d : dr) {
            // The pre-increment stops the loop at the sixth entry, so at most five rows are added.
            if (++n > 5)
                break;
            o.rows.add(new String[]{(String) d[0], "وصولی (Debtor)", M((Double) d[1])});
        }
        List<SkyDb.Row> ss = db.query("SELECT id, name FROM suppliers");
        List<Object[]> cr = new ArrayList<Object[]>();
        for (SkyDb.Row su : ss) {
            double b = db.supplierBalance(su.id);
            if (b > 0.009)
                cr.add(new Object[]{su.s("name"), b});
        }
        Collections.sort(cr, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Double.compare((Double) b[1], (Double) a[1]);
            }
        });
        n = 0;
        for (Object[] d : cr) {
            if (++n > 5)
                break;
            o.rows.add(new String[]{(String) d[0], "ادائیگی (Creditor)", M((Double) d[1])});
        }
        return o;
    }

    /**
     * Income, expense and net for each cost centre from AdvancedAcct.centrePl. The summary sums
     * income and expense as long before converting them.
     */
    static ReportScr.Out centrePnlR(MainActivity c, SkyDb db, String from, String to) {
        ReportScr.Out o = new ReportScr.Out();
        o.kind = "table";
        o.header = new String[]{"لاگت مرکز", "آمدنی", "خرچ", "خالص"};
        long ti = 0, te = 0;
        for (AdvancedAcct.CentreRow r : AdvancedAcct.centrePl(db, from, to)) {
            ti += r.incomeP;
            te += r.expenseP;
            o.rows.add(new String[]{r.name, M(AdvancedAcct.rs(r.incomeP)),
                    M(AdvancedAcct.rs(r.expenseP)), M(AdvancedAcct.rs(r.netP()))});
        }
        o.summary.add(new String[]{"کل آمدنی (مراکز)", M(AdvancedAcct.rs(ti))});
        o.summary.add(new String[]{"کل خرچ (مراکز)", M(AdvancedAcct.rs(te))});
        return o;
    }

    /**
     * One entry in the combined transaction list. `type` holds a display label that the daybook
     * and alltxn compare again, and `date` holds date text that collectTxns sorts on.
     */
    static class Txn {
        String date;
        String type;
        String party;
        String desc;
        /**
         * Amount in the same units as the source column. Receipts and payments include their
         * discount.
         */
        double amount;
    }
}
