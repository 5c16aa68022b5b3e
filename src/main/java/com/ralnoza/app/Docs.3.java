package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Document builders for the app's reports. */
public class Docs {

    /** One dated ledger entry: debit is earned, credit is paid out. */
    static class Ev {
        boolean opening;
        String date;
        String desc;
        double debit;
        double credit;

        Ev(String date, String desc, double debit, double credit) {
            this.date = date;
            this.desc = desc;
            this.debit = debit;
            this.credit = credit;
        }
    }

    /** Party-to-party amount transfer. */
    public static DocRender.Doc transferDoc(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row t = db.one("SELECT * FROM partyTransfers WHERE id=?", String.valueOf(id));
        // A missing transfer gives null here, while transferText gives an empty string.
        if (t == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("v314.pt.title");
        d.fileBase = "party-transfer-" + id;
        d.meta(Str.td("document.date.2") + D(t.s("transferDate")));
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("v314.pt.from"), PartyPick.name(db, t.s("fromKind"), t.l("fromId")));
        box.add(Str.td("v314.pt.to"), PartyPick.name(db, t.s("toKind"), t.l("toId")));
        if (!t.s("note").isEmpty()) box.add(Str.td("ui.note"), t.s("note"));
        d.add(box);
        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.amount"), M(t.d("amountPkr")), Ui.BLUE);
        d.add(tot);
        return d;
    }

    /**
     * This is the plain-text version of transferDoc with the same fields, except that the note is
     * left out.
     */
    public static String transferText(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row t = db.one("SELECT * FROM partyTransfers WHERE id=?", String.valueOf(id));
        if (t == null) return "";
        return Str.td("v314.pt.title") + " #" + id + "\n"
                + Str.td("v314.pt.from") + ": " + PartyPick.name(db, t.s("fromKind"), t.l("fromId")) + "\n"
                + Str.td("v314.pt.to") + ": " + PartyPick.name(db, t.s("toKind"), t.l("toId")) + "\n"
                + Str.td("document.amount") + ": " + M(t.d("amountPkr")) + "\n"
                + Str.td("document.date.2") + ": " + D(t.s("transferDate"));
    }

    /** Job work — sent vs received with worker charges. */
    public static DocRender.Doc jobWorkDoc(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row jw = db.one("SELECT * FROM jobWorks WHERE id=?", String.valueOf(id));
        if (jw == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("v314.jw.title");
        d.fileBase = "job-work-" + id;
        d.meta(Str.td("document.date.2") + D(jw.s("sendDate")));
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("v314.jw.worker"), PartyPick.name(db, "supplier", jw.l("workerId")));
        if (!jw.s("note").isEmpty()) box.add(Str.td("ui.note"), jw.s("note"));
        d.add(box);
        DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.item"), 2.2, 0,
                Str.td("v314.jw.sent"), 1.0, 0, Str.td("v314.jw.received"), 1.0, 0)).font(9.5f);
        for (SkyDb.Row it : db.query(
                "SELECT * FROM jobWorkItems WHERE jobWorkId=?", String.valueOf(id))) {
            // Received quantity is summed across every receive of this job work for the product.
            // COALESCE gives 0 when nothing has come back yet. If a product appears on two sent
            // rows, both rows show the same combined received total.
            double rcv = db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems "
                    + "WHERE jobWorkId=? AND productId=?",
                    String.valueOf(id), String.valueOf(it.l("productId")));
            t.add(new DocRender.Row(it.s("productName"), N(it.d("qty")), N(rcv)));
        }
        d.add(t);
        // Worker charges are the sum over all receives of this job work, and 0 when there are
        // none.
        double charges = db.sum("SELECT COALESCE(SUM(chargesPkr),0) FROM jobWorkReceives "
                + "WHERE jobWorkId=?", String.valueOf(id));
        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("v314.jw.charges"), M(charges), Ui.BLUE);
        d.add(tot);
        return d;
    }

    public static String jobWorkText(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row jw = db.one("SELECT * FROM jobWorks WHERE id=?", String.valueOf(id));
        if (jw == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append(Str.td("v314.jw.title")).append(" #").append(id).append("\n");
        sb.append(Str.td("v314.jw.worker")).append(": ")
                .append(PartyPick.name(db, "supplier", jw.l("workerId"))).append("\n");
        // This mirrors the rows and totals of jobWorkDoc, so both should change together.
        for (SkyDb.Row it : db.query(
                "SELECT * FROM jobWorkItems WHERE jobWorkId=?", String.valueOf(id))) {
            double rcv = db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems "
                    + "WHERE jobWorkId=? AND productId=?",
                    String.valueOf(id), String.valueOf(it.l("productId")));
            sb.append(it.s("productName")).append(": ")
                    .append(Str.td("v314.jw.sent")).append(" ").append(N(it.d("qty")))
                    .append(" · ").append(Str.td("v314.jw.received")).append(" ")
                    .append(N(rcv)).append("\n");
        }
        double charges = db.sum("SELECT COALESCE(SUM(chargesPkr),0) FROM jobWorkReceives "
                + "WHERE jobWorkId=?", String.valueOf(id));
        sb.append(Str.td("v314.jw.charges")).append(": ").append(M(charges));
        return sb.toString();
    }

    // ════════ labour ════════

    public static DocRender.Doc labourDoc(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row w = db.one("SELECT * FROM labourAccounts WHERE id=?", String.valueOf(id));
        if (w == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.labour.account");
        d.fileBase = "labour-" + id;
        d.meta(Str.td("document.worker.2") + w.s("name"));
        d.meta(Str.td("document.date.2") + D(SkyDb.today()) + Str.td("document.complete.ledger.from.the.start"));

        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.worker"), w.s("name"));
        if (!w.s("phone").isEmpty()) box.add(Str.td("document.phone"), w.s("phone"));
        box.add(Str.td("ui.rate.per.item"), M(LabourScr.effWorkerRate(w)));
        d.add(box);

        List<Ev> evs = new ArrayList<>();
        for (SkyDb.Row ld : db.query("SELECT * FROM labourDays WHERE labourId=?",
                String.valueOf(id))) {
            // Only present == 1 counts as a worked day. Any other value is listed as a holiday or
            // absence with no amounts.
            if (ld.l("present") == 1) {
                // The earning is always bagsProduced × ratePerBag, for example 40 × 12.5 = 500.
                // The itemName branch below only changes the description text.
                double e = ld.d("bagsProduced") * ld.d("ratePerBag");
                String what = ld.s("itemName").isEmpty()
                        ? Str.td("document.work") + Fmt.numD(ld.d("bagsProduced")) + Str.td("document.bags")
                          + M(ld.d("ratePerBag"))
                        : ld.s("itemName") + " × " + Fmt.numD(LabourScr.effQty(ld)) + " @ "
                          + M(LabourScr.effRate(ld));
                evs.add(new Ev(ld.s("workDate"), what, e, 0));
            } else {
                // A day that is not present and falls on a Friday is labelled a holiday; any other
                // such day is absent. Both rows are zero and leave the balance unchanged.
                boolean fri = SkyDb.parseDate(ld.s("workDate"))
                        .get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY;
                evs.add(new Ev(ld.s("workDate"),
                        Str.td(fri ? "document.holiday.friday" : "document.absent"), 0, 0));
            }
        }
        for (SkyDb.Row lp : db.query("SELECT * FROM labourPayments WHERE labourId=?",
                String.valueOf(id))) {
            evs.add(new Ev(lp.s("paymentDate"),
                    Str.td("document.payment") + (lp.s("note").isEmpty() ? "" : " — " + lp.s("note")),
                    0, lp.d("amountPkr")));
        }
        // Entries are ordered by comparing the date strings as text, so the order is chronological
        // only while dates use a text-sortable form such as yyyy-MM-dd. The running balance below
        // depends on this order.
        Collections.sort(evs, new Comparator<Ev>() {
            @Override public int compare(Ev x, Ev y) {
                int c = x.date.compareTo(y.date);
                // On the same date, the larger debit comes first, so a day's earning is listed
                // before a payment or an absence with a zero debit. For example, an earning of 500
                // and a payment of 300 on one day give balances of 500 and then 200.
                // Collections.sort is stable, so entries with equal dates and debits keep the
                // order they were added in: days first, then payments.
                return c != 0 ? c : Double.compare(y.debit, x.debit);
            }
        });
        DocRender.TableB t = new DocRender.TableB(cols(Str.td("ui.date.2"), 0.95, 0,
                Str.td("ui.description"), 2.3, 0, Str.td("document.earnings"), 1.0, 0,
                Str.td("document.payment"), 1.0, 0, Str.td("document.balance.due.2"), 1.05, 0)).font(9.5f);
        // With no entries, a placeholder row is shown and every total stays 0.
        if (evs.isEmpty()) {
            t.add(new DocRender.Row("—", Str.td("document.no.entries.yet"), "—", "—", "—"));
        }
        double bal = 0, te = 0, tp = 0;
        for (Ev e : evs) {
            // bal is the running total of earnings minus payments. A positive value is what is
            // still owed to the worker.
            bal += e.debit - e.credit;
            te += e.debit;
            tp += e.credit;
            // Only positive amounts are printed; zero or negative amounts show a dash. Every
            // amount still goes into the balance and the totals.
            t.add(new DocRender.Row(D(e.date), e.desc,
                    e.debit > 0 ? N(e.debit) : "—",
                    e.credit > 0 ? N(e.credit) : "—", N(bal)));
        }
        d.add(t);

        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.earnings"), M(te));
        tot.add(Str.td("document.total.payments"), M(tp));
        // The payable figure is shown without its sign, so the colour carries the direction. Red
        // means the worker is still owed money (bal > 0). Green means the account is settled or
        // overpaid. For example, earning 1200 and paying 1500 gives bal = −300, shown as 300 in
        // green.
        tot.addP(Str.td("document.total.payable"), M(Math.abs(bal)),
                bal > 0 ? Ui.RED : Ui.GREEN);
        d.add(tot);
        return d;
    }

    // ════════ raw materials ════════

    public static DocRender.Doc materialDoc(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(id));
        if (m == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.raw.material.account") + m.s("name");
        d.fileBase = "material-" + id;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));

        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.raw.material"), m.s("name"));
        box.add(Str.td("document.pack"), M(m.d("packPricePkr")) + " / "
                + Fmt.numD(m.d("packWeightValue")) + " " + m.s("packWeightUnit"));
        box.add(Str.td("document.total.received"), Fmt.numD(db.materialReceivedKg(id)) + Str.td("ui.kg"));
        box.add(Str.td("document.total.used"), Fmt.numD(db.materialUsedKg(id)) + Str.td("ui.kg"));
        double ret = db.materialReturnedKg(id);
        // Returned weight is listed only when it is above zero.
        if (ret > 0) box.add(Str.td("document.returned"), Fmt.numD(ret) + Str.td("ui.kg"));
        double adj = db.materialAdj(id);
        // A negative adjustment is shown with a "−" sign in front of its absolute value. A zero
        // adjustment is not shown.
        if (adj != 0) box.add(Str.td("document.adjustment"),
                (adj > 0 ? "+" : "−") + Fmt.numD(Math.abs(adj)) + Str.td("ui.kg"));
        box.add(Str.td("document.current.remaining"), Fmt.numD(db.materialRemainingKg(id)) + Str.td("ui.kg"));
        d.add(box);

        d.add(new DocRender.Para(Str.td("document.receipts.from.purchases")).sz(12).b().col(DocRender.accent(a)));
        DocRender.TableB rec = new DocRender.TableB(cols(Str.td("ui.date.2"), 1.0, 0, Str.td("document.quantity"), 0.85, 1,
                Str.td("document.unit"), 0.8, 1, Str.td("document.weight.kg"), 1.0, 0,
                Str.td("document.note.supplier"), 2.0, 0)).font(9.5f);
        List<SkyDb.Row> receipts = db.query(
                "SELECT * FROM rawMaterialReceipts WHERE materialId=? ORDER BY id", String.valueOf(id));
        if (receipts.isEmpty()) rec.add(new DocRender.Row("—", "—", "—", "—", Str.td("document.no.receipts.yet")));
        for (SkyDb.Row rr : receipts) {
            String note = rr.s("note");
            // A receipt linked to a supplier order gets the supplier's name appended to its note.
            // If the order is not found, the note stays as it is.
            if (rr.l("supplierOrderId") > 0) {
                SkyDb.Row so = db.one(
                        "SELECT s.name FROM supplierOrders o JOIN suppliers s ON s.id=o.supplierId WHERE o.id=?",
                        String.valueOf(rr.l("supplierOrderId")));
                if (so != null) note = (note.isEmpty() ? "" : note + " • ") + so.s("name");
            }
            rec.add(new DocRender.Row(D(rr.s("receiptDate")), Fmt.numD(rr.d("qtyValue")),
                    dash(rr.s("qtyUnit")), Fmt.numD(rr.d("weightKg")), dash(note)));
        }
        d.add(rec);

        d.add(new DocRender.Para(Str.td("document.usage.in.production")).sz(12).b().col(DocRender.accent(a)));
        DocRender.TableB use = new DocRender.TableB(cols(Str.td("ui.date.2"), 1.0, 0, Str.td("ui.product"), 2.2, 0,
                Str.td("document.consumption.kg"), 1.1, 0)).font(9.5f);
        // Usage rows follow insertion order (bm.id), not batch date.
        List<SkyDb.Row> usage = db.query("SELECT bm.qtyUsedKg, b.batchDate, b.productName "
                + "FROM productionBatchMaterials bm JOIN productionBatches b ON b.id=bm.batchId "
                + "WHERE bm.materialId=? ORDER BY bm.id", String.valueOf(id));
        if (usage.isEmpty()) use.add(new DocRender.Row("—", Str.td("document.no.usage.yet"), "—"));
        for (SkyDb.Row u : usage) {
            use.add(new DocRender.Row(D(u.s("batchDate")), u.s("productName"),
                    Fmt.numD(u.d("qtyUsedKg"))));
        }
        d.add(use);

        // Only purchase returns are counted as damaged goods. The whole section is left out when
        // there are none.
        List<SkyDb.Row> damaged = db.query(
                "SELECT r.returnDate AS returnDate, ri.qty AS qtyValue, ri.qtyUnit AS qtyUnit, "
                + "ri.weightKg AS weightKg, r.note AS reason "
                + "FROM returnItems ri JOIN returns r ON r.id=ri.returnId "
                + "WHERE r.kind='purchase' AND ri.materialId=? ORDER BY ri.id",
                String.valueOf(id));
        if (!damaged.isEmpty()) {
            d.add(new DocRender.Para(Str.td("document.damaged.goods.return")).sz(12).b().col(DocRender.accent(a)));
            DocRender.TableB dmg = new DocRender.TableB(cols(Str.td("ui.date.2"), 1.0, 0,
                    Str.td("document.quantity"), 0.85, 1, Str.td("document.weight.kg"), 1.0, 0,
                    Str.td("document.reason"), 2.0, 0)).font(9.5f);
            for (SkyDb.Row rr : damaged) {
                dmg.add(new DocRender.Row(D(rr.s("returnDate")),
                        Fmt.numD(rr.d("qtyValue")) + " " + rr.s("qtyUnit"),
                        Fmt.numD(rr.d("weightKg")), dash(rr.s("reason"))));
            }
            d.add(dmg);
        }

        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.current.remaining.stock"),
                Fmt.numD(db.materialRemainingKg(id)) + Str.td("ui.kg"), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    // ════════ cash & bank ════════

    public static DocRender.Doc bankDoc(MainActivity a) {
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.cash.bank.position");
        d.fileBase = "cash-bank";
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));

        DocRender.TableB t = new DocRender.TableB(cols(Str.td("document.account"), 2.2, 0,
                Str.td("document.type"), 0.9, 1, Str.td("document.opening"), 1.05, 0,
                Str.td("document.current.balance.2") + Ui.CUR + ")", 1.3, 0)).font(10);
        // The total is cash plus the balances of the active bank accounts listed.
        double total = 0;

        // Account 0 is reported as the cash-in-hand row. Its opening balance comes from the
        // profile rather than from a bank account row.
        double cBal = db.accountBalance(0);
        total += cBal;
        t.add(new DocRender.Row(Str.td("ui.cash.in.hand"), Str.td("ui.cash"),
                N(Profile.cashOpening(a)), N(cBal)));
        // Inactive bank accounts are left out of both the table and the total.
        for (SkyDb.Row acc : db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id")) {
            double b = db.accountBalance(acc.id);
            total += b;
            t.add(new DocRender.Row("🏦 " + acc.s("name"), Str.td("document.bank"),
                    N(acc.d("openingBalancePkr")), N(b)));
        }
        d.add(t);

        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.total.available.amount"), M(total), DocRender.accent(a));
        d.add(tot);
        d.add(new DocRender.Para(Str.td("document.balances.are.computed.automatically.from")).sz(9.5f)
                .col(DocRender.GREY));
        return d;
    }

    // ════════ item (with movement history) ════════

    public static DocRender.Doc itemDoc(MainActivity a, long productId) {
        SkyDb db = a.db;
        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        if (p == null) return null;
        String unit = Str.td("ui.unit.4") + (p.s("packSize").isEmpty() ? "" : " (" + p.s("packSize") + ")");
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.item.account") + p.s("nameUr");
        d.fileBase = "item-" + productId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));

        double stock = db.productStock(productId);
        DocRender.KeyBox box = new DocRender.KeyBox();
        box.add(Str.td("document.item"), p.s("nameUr"));
        box.add(Str.td("ui.sale.price"), M(p.d("pricePkr")));
        // The purchase price appears only when the profile allows it and the price is above zero.
        if (Profile.showPurchasePrice(a) && p.d("purchasePricePkr") > 0)
            box.add(Str.td("ui.purchase.price.2"), M(p.d("purchasePricePkr")));
        double avg = db.avgCostPerBag(productId);
        if (avg > 0) box.add(Str.td("ui.mfg.cost.avg.unit"), M(avg));
        box.add(Str.td("document.current.stock"), Fmt.numD(stock) + " " + unit);
        // Stock value is priced at the sale price, not at purchase or manufacturing cost.
        box.add(Str.td("ui.stock.value"), M(p.d("pricePkr") * stock));
        d.add(box);

        DocRender.TableB t = new DocRender.TableB(cols(Str.td("ui.date.2"), 0.95, 0, Str.td("document.type.description"), 2.5, 0,
                Str.td("document.quantity"), 0.95, 0, Str.td("document.amount") + Ui.CUR + ")", 1.05, 0)).font(9.5f);
        List<ItemDetailScr.Tx> txs = ItemDetailScr.collect(a, db, p);
        if (txs.isEmpty()) t.add(new DocRender.Row("—", Str.td("document.no.movement.for.this.item"), "—", "—"));
        double totIn = 0, totOut = 0;
        for (ItemDetailScr.Tx tx : txs) {
            // A negative quantity counts as outgoing by its absolute value. A zero quantity adds
            // to neither total.
            if (tx.qty > 0) totIn += tx.qty; else totOut += -tx.qty;
            String desc = tx.type + (tx.desc.isEmpty() ? "" : " — " + tx.desc);
            // Incoming quantities are prefixed with "+", outgoing ones with "−", and zero has no
            // sign.
            String q = (tx.qty > 0 ? "+" : tx.qty < 0 ? "−" : "") + Fmt.numD(Math.abs(tx.qty));
            t.add(new DocRender.Row(D(tx.date), desc, q, tx.hasAmt ? N(tx.amt) : "—"));
        }
        d.add(t);

        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.in"), Fmt.numD(totIn) + " " + unit);
        tot.add(Str.td("document.total.out"), Fmt.numD(totOut) + " " + unit);
        // Current stock comes from productStock, not from totIn − totOut. The two figures can
        // differ if the movement list does not cover every stock change.
        tot.addP(Str.td("document.current.stock"), Fmt.numD(stock) + " " + unit, DocRender.accent(a));
        d.add(tot);
        return d;
    }

}
