package com.ralnoza.app;
import java.util.List;

/** Builds the shareable Doc objects from the database. */
public class Docs {

    /** Any report → a generic Doc from the computed Out table. Sale/Purchase get richer per-txn blocks. */
    public static DocRender.Doc reportDoc(MainActivity act, ReportsScr.Def d, String range, String from, String to, ReportScr.Out out) {
        SkyDb db = act.db;
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = d.ur;
        doc.fileBase = "report-" + d.id;
        doc.meta(Str.td("document.period.2") + range);
        // The from/to line is added only when both dates are present and differ, so a single-day
        // period shows just the range label.
        if (from != null && !from.isEmpty() && to != null && !to.isEmpty() && !from.equals(to))
            doc.meta(Str.td("document.from") + D(from) + Str.td("document.to") + D(to));
        if (out != null) for (String n : out.notes) if (n != null && !n.isEmpty()) doc.meta(n);
        if (out != null && !out.summary.isEmpty()) {
            DocRender.KeyBox box = new DocRender.KeyBox();
            for (String[] r : out.summary) box.add(r[0], r[1]);
            doc.add(box);
        }
        // Sale and purchase reports return here, after the summary box, and skip the generic
        // table. If either date is null they fall through to the generic Out table instead.
        if ("sale".equals(d.id) && from != null && to != null) { saleTxns(act, doc, from, to); return doc; }
        if ("purchase".equals(d.id) && from != null && to != null) { purchaseTxns(act, doc, from, to); return doc; }
        // With no header there are no column definitions, so a placeholder paragraph replaces the
        // table.
        if (out == null || out.header == null || out.header.length == 0) {
            doc.add(new DocRender.Para(Str.td("document.no.data")).sz(11).col(DocRender.GREY)); return doc;
        }
        // Only the first row's width is checked, and every later row is assumed to have at least 5
        // cells as well.
        if ("statement".equals(d.id) && !out.rows.isEmpty() && out.rows.get(0).length >= 5) {
            DocRender.TableB t = new DocRender.TableB(cols(Str.td("ui.date.2"), .95, 0, Str.td("ui.description"), 2.2, 0,
                                Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0)).font(9.5f);
            for (String[] s : out.rows) {
                // Source rows hold the description in s[0] and the date in s[1]; they are swapped
                // here so the date comes first, matching the column order.
                DocRender.Row r = new DocRender.Row(new String[]{s[1], s[0], s[2], s[3], s[4]});
                // Tint the opening-balance row.
                if (s[0].startsWith(Str.td("document.opening"))) r.bg(DocRender.SUB_BG);
                t.add(r);
            }
            doc.add(t); return doc;
        }
        // cols takes flat triples of label, width and a third value, so the array needs three
        // slots per header.
        Object[] co = new Object[out.header.length * 3];
        // When there are more than two columns, the first is 1.6 times wider. For example, 4
        // headers give widths 1.6, 1, 1, 1.
        for (int i = 0; i < out.header.length; i++) { co[i * 3] = out.header[i]; co[i * 3 + 1] = i == 0 && out.header.length > 2 ? 1.6f : 1f; co[i * 3 + 2] = 0; }
        // Tables with more than five columns use a smaller font so they fit.
        DocRender.TableB t = new DocRender.TableB(cols(co)).font(out.header.length > 5 ? 9f : 9.5f);
        for (String[] s : out.rows) {
            DocRender.Row r = new DocRender.Row(s);
            // Any row whose first cell contains the net-profit label is bolded; a null first cell
            // is skipped.
            if (out.header.length >= 1 && s[0] != null && s[0].contains(Str.td("ui.net.profit"))) r.b();
            t.add(r);
        }
        doc.add(t);
        return doc;
    }

    /**
     * These 8 columns must match the 8 values in the head row built in saleTxns.
     */
    static DocRender.Col[] saleHeadCols() {
        return cols(Str.td("ui.date.2"), .85, 0, Str.td("document.bill.no"), .8, 1, Str.td("ui.reportgroup.party"), 1.5, 0, Str.td("document.phone"), 1.05, 1,
                Str.td("document.due.date.2"), .85, 0, Str.td("ui.amount.6"), 1.05, 0, Str.td("document.received.3"), 1.05, 0, Str.td("document.balance.2"), 1.05, 0);
    }

    /**
     * These 8 columns must match the 8 values in the head row built in purchaseTxns.
     */
    static DocRender.Col[] purchaseHeadCols() {
        return cols(Str.td("ui.date.2"), .85, 0, Str.td("document.purchase.no"), .85, 1, Str.td("ui.supplier"), 1.5, 0, Str.td("document.phone"), 1.05, 1,
                Str.td("document.due.date.2"), .85, 0, Str.td("ui.amount.6"), 1.05, 0, Str.td("document.paid"), 1.05, 0, Str.td("document.balance.2"), 1.05, 0);
    }

    /** Per-bill blocks: header line, item table, totals lines. */
    static void saleTxns(MainActivity act, DocRender.Doc doc, String from, String to) {
        SkyDb db = act.db;
        // Item and footer rows in saleTxns each carry exactly 7 cells to match these columns.
        DocRender.Col[] hc = cols("#", .35, 1, Str.td("document.item"), 2.0, 0, Str.td("document.quantity"), .75, 1, Str.td("document.unit"), .7, 1,
                Str.td("document.unit.price"), 1.0, 0, Str.td("document.discount.4"), .8, 0, Str.td("ui.amount.4"), 1.05, 0);
        // Both ends of the date range are inclusive. Ordering by id breaks ties between bills on
        // the same date.
        List<SkyDb.Row> bills = db.query("SELECT * FROM bills WHERE billDate>=? AND billDate<=? ORDER BY billDate, id", from, to);
        if (bills.isEmpty()) { doc.add(new DocRender.Para(Str.td("ui.no.sales.in.this.period")).sz(11).col(DocRender.GREY)); return; }
        for (SkyDb.Row b : bills) {
            SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
            double settled = db.billSettled(b.id);
            // The balance is what remains unsettled. For example, a total of 10,000 with 6,000
            // settled leaves 4,000.
            double bal = b.d("totalPkr") - settled;
            DocRender.Row head = new DocRender.Row(new String[]{D(b.s("billDate")),
                    Profile.docNo(act, "bill", "", b.id),
                    c != null ? c.s("name") : Str.td("ui.s54160"),
                    c != null ? dash(c.s("phone")) : "—", D(b.s("dueDate")),
                    N(b.d("totalPkr")), N(settled), N(bal)});
            DocRender.TxnB txn = new DocRender.TxnB(saleHeadCols(), head, hc);
            double units = 0, sub = 0, itemDisc = 0; int n = 0;
            for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(b.id))) {
                // The units total counts bags only; free bags appear in the item name but are not
                // added.
                units += it.d("bags"); sub += it.d("lineTotal"); itemDisc += it.d("discountPkr");
                txn.items.add(new DocRender.Row(new String[]{String.valueOf(++n),
                    it.s("productName") + (it.d("freeBags") > 0 ? " (+" + Fmt.numD(it.d("freeBags")) + Str.td("document.free") : ""),
                    Fmt.numD(it.d("bags")), unitOf(db, it),
                    N(it.d("pricePkr")),
                    it.d("discountPkr") > 0 ? N(it.d("discountPkr")) : "—",
                    N(it.d("lineTotal"))}));
            }
            // This total is the sum of line totals. The final subtotal row shows the bill's stored
            // totalPkr and is not recomputed from the lines below.
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.total.row"), Fmt.numD(units), "", "", "", N(sub)}).b());
            if (itemDisc > 0) txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.item.discount"), "", "", "", "", "− " + N(itemDisc)}));
            if (b.d("discountPkr") > 0) txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.bill.discount"), "", "", "", "", "− " + N(b.d("discountPkr"))}));
            for (SkyDb.Row ch : db.query("SELECT * FROM billCharges WHERE billId=?", String.valueOf(b.id)))
                txn.foot.add(new DocRender.Row(new String[]{"", ch.s("name"), "", "", "", "", N(ch.d("amountPkr"))}));
            // This line appears only when the delivery is by us and its cost is positive.
            if (b.l("deliveryByUs") == 1 && b.d("deliveryCostPkr") > 0)
                txn.foot.add(new DocRender.Row(new String[]{"", Profile.freightLabel(act) + Str.td("document.on.us.not.included.in"), "", "", "", "", N(b.d("deliveryCostPkr"))}));
            if (FreightCore.showLine(b.s("freightMode"), b.l("freightPaisa")))
                txn.foot.add(new DocRender.Row(new String[]{"", Str.t("tl.freight"), "", "", "", "", N(FreightCore.rupeesOf(b.l("freightPaisa")))}));
            if (FreightCore.showMark(b.s("freightMode")))
                txn.foot.add(new DocRender.Row(new String[]{"", Str.t("tl.freight.mark"), "", "", "", "", ""}));
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.subtotal"), "", "", "", "", N(b.d("totalPkr"))}).b().bg(DocRender.SUB_BG));
            doc.add(txn);
        }
    }

    /** Purchase ledger: one block per order. */
    static void purchaseTxns(MainActivity act, DocRender.Doc doc, String from, String to) {
        SkyDb db = act.db;
        // Item and footer rows in purchaseTxns carry exactly 6 cells to match these columns.
        DocRender.Col[] hc = cols("#", .35, 1, Str.td("document.item"), 2.1, 0, Str.td("document.quantity"), .8, 1, Str.td("document.unit"), .8, 1,
                Str.td("document.unit.price"), 1.05, 0, Str.td("ui.amount.4"), 1.1, 0);
        List<SkyDb.Row> orders = db.query("SELECT * FROM supplierOrders WHERE orderDate>=? AND orderDate<=? ORDER BY orderDate, id", from, to);
        if (orders.isEmpty()) { doc.add(new DocRender.Para(Str.td("document.no.purchases.in.this.period")).sz(11).col(DocRender.GREY)); return; }
        for (SkyDb.Row o : orders) {
            SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(o.l("supplierId")));
            // COALESCE yields 0 when the order has no purchase returns.
            double ret = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(o.id));
            double paid = db.orderSettled(o.id);
            // The balance deducts returns as well as payments. For example, 50,000 − 5,000
            // returned − 20,000 paid = 25,000.
            double bal = o.d("totalPkr") - ret - paid;
            // The purchase number is the raw order id, unlike sale bills, which use Profile.docNo.
            DocRender.Row head = new DocRender.Row(new String[]{D(o.s("orderDate")), String.valueOf(o.id),
                    s != null ? s.s("name") : Str.td("ui.s54160"),
                    s != null ? dash(s.s("phone")) : "—", D(o.s("dueDate")),
                    N(o.d("totalPkr")), N(paid), N(bal)});
            DocRender.TxnB txn = new DocRender.TxnB(purchaseHeadCols(), head, hc);
            double units = 0, sub = 0; int n = 0;
            for (SkyDb.Row it : db.query("SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(o.id))) {
                units += it.d("qtyValue"); sub += it.d("lineTotal");
                txn.items.add(new DocRender.Row(new String[]{String.valueOf(++n), it.s("itemName"),
                        Fmt.numD(it.d("qtyValue")), dash(it.s("qtyUnit")),
                        N(it.d("pricePerUnit")), N(it.d("lineTotal"))}));
            }
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.total.row"), Fmt.numD(units), "", "", N(sub)}).b());
            if (ret > 0) txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.return"), "", "", "", "− " + N(ret)}));
            // The subtotal is shown net of returns, so it can differ from the total in the head
            // row.
            txn.foot.add(new DocRender.Row(new String[]{"", Str.td("document.subtotal"), "", "", "", N(o.d("totalPkr") - ret)}).b().bg(DocRender.SUB_BG));
            doc.add(txn);
        }
    }

    /** Labour week card. */
    public static DocRender.Doc labourWeekDoc(MainActivity act, SkyDb.Row w, String weekFrom, String weekTo,
            int workedDays, double qty, double earn, double taken, double carryPrev, double payable) {
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = Str.td("document.labour.week.card"); doc.fileBase = "labour-card-" + w.id;
        doc.meta(Str.td("document.worker.2") + w.s("name"));
        doc.meta(Str.td("document.week") + D(weekFrom) + Str.td("ui.to") + D(weekTo) + Str.td("ui.rate.per.item.2") + M(LabourScr.effWorkerRate(w)));
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.working.days"), String.valueOf(workedDays));
        box.add(Str.td("document.total.units.bags"), Fmt.numD(qty));
        box.add(Str.td("document.this.week.s.earnings"), M(earn));
        box.add(Str.td("document.taken.during.the.week"), M(taken));
        // A previous balance of zero is omitted; a negative one is still shown.
        if (carryPrev != 0) box.add(Str.td("document.previous.balance"), M(carryPrev));
        doc.add(box);
        DocRender.Totals tb = new DocRender.Totals();
        // A positive payable is shown in red; zero or negative is shown in green.
        tb.addP(Str.td("document.total.payable"), M(payable), payable > 0 ? Ui.RED : Ui.GREEN);
        doc.add(tb);
        return doc;
    }

    /** Order document. */
    public static DocRender.Doc orderDoc(MainActivity act, long orderId) {
        SkyDb db = act.db;
        SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(orderId));
        // This returns null for an unknown order id, so callers must check the result.
        if (o == null) return null;
        SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(o.l("customerId")));
        DocRender.Doc doc = new DocRender.Doc();
        doc.title = Str.td("document.order"); doc.fileBase = "order-" + orderId;
        doc.meta(Str.td("document.order.no.2") + Profile.docNo(act, "order", "", orderId));
        doc.meta(Str.td("document.date.2") + D(o.s("orderDate"))
                + (o.s("dueDate").isEmpty() ? "" : Str.td("document.delivery.date") + D(o.s("dueDate"))));
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("ui.customer"), c != null ? c.s("name") : Str.td("ui.s54160"));
        if (c != null && !c.s("phone").isEmpty()) box.add(Str.td("document.phone"), c.s("phone"));
        String st = o.s("status");
        // Any status other than pending or delivered is shown as cancelled.
        box.add(Str.td("document.status.2"), Str.td("pending".equals(st) ? "document.pending" : "delivered".equals(st) ? "document.delivered" : "document.cancelled"));
        doc.add(box);
        DocRender.Col[] co = cols("#", .4, 0, Str.td("document.item"), 2.2, 0, Str.td("document.quantity"), .9, 0, Str.td("document.unit.price"), 1.1, 0,
                Str.td("ui.amount.4"), 1.1, 0);
        DocRender.TableB t = new DocRender.TableB(co).font(10);
        int n = 0;
        for (SkyDb.Row it : db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(orderId))) {
            t.add(new DocRender.Row(new String[]{String.valueOf(++n), it.s("productName"), Fmt.numD(it.d("bags")),
                    N(it.d("pricePkr")), N(it.d("lineTotal"))}));
        }
        // Placeholder row for an order without items.
        if (n == 0) t.add(new DocRender.Row(new String[]{"—", Str.td("document.no.items"), "—", "—", "—"}));
        doc.add(t);
        DocRender.Totals tb = new DocRender.Totals(); tb.addB(Str.td("ui.amount.6"), M(o.d("totalPkr")));
        doc.add(tb);
        if (!o.s("note").isEmpty()) doc.add(new DocRender.Para(Str.td("ui.note.2") + o.s("note")));
        return doc;
    }
}
