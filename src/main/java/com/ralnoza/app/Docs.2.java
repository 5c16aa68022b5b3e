package com.ralnoza.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Builds printable and shareable documents with the structured [DocRender] builder,
 *  plus plain-text versions for sharing. */
public class Docs {

    // ============================================================
    // PARTY STATEMENTS (customer & supplier account)
    // ============================================================

    /** One dated ledger line for a party statement. */
    static class Ev {
        String date, desc; double debit, credit; boolean opening;
        Ev(String d, String desc, double debit, double credit) {
            this.date = d; this.desc = desc; this.debit = debit; this.credit = credit;
        }
    }

    /** Purchase bill: supplier box, item table, totals card with highlighted balance
     *  payable, signature and per-document fields. */
    public static DocRender.Doc purchaseDoc(MainActivity a, long orderId) {
        SkyDb db = a.db;
        SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", String.valueOf(orderId));
        // An unknown order id yields no document; purchaseText returns an empty string in the same
        // case.
        if (o == null) return null;
        SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(o.l("supplierId")));
        DocRender.Doc r = new DocRender.Doc();
        r.title = Str.td("document.purchase.bill");
        r.fileBase = "purchase-" + orderId; r.signature = true;
        r.meta(Str.td("document.purchase.no.3") + orderId);
        r.meta(Str.td("document.date.2") + D(o.s("orderDate")) + (o.s("dueDate").isEmpty() ? "" : Str.td("document.due.date") + D(o.s("dueDate"))));
        DocRender.KeyBox kb = new DocRender.KeyBox();      // labelled key-value box
        // If the supplier row no longer exists, a fallback label is shown in place of the name.
        kb.add(Str.td("ui.supplier"), s != null ? s.s("name") : Str.td("ui.s54160"));
        // The billing name is listed only when it differs from the supplier's own name, or when
        // the supplier row is gone.
        if (!o.s("billingName").isEmpty()
                && (s == null || !o.s("billingName").equals(s.s("name"))))
            kb.add(Str.td("document.billing.name"), o.s("billingName"));
        // The order's billing phone takes precedence over the supplier's phone. With neither, no
        // phone line is added.
        String phone = !o.s("billingPhone").isEmpty() ? o.s("billingPhone")
                : (s != null ? s.s("phone") : "");
        if (!phone.isEmpty()) kb.add(Str.td("document.phone"), phone);
        if (s != null) {
            // The delivery address is only printed when the "print shipping address" setting is on.
            if (!s.s("city").isEmpty()) kb.add(Str.td("document.address"), s.s("city"));
            // An address stored on the order overrides the supplier's default ship address.
            String billShipAddr = !o.s("shipAddress").isEmpty() ? o.s("shipAddress") : s.s("shipAddress");
            if (Profile.printShipAddress(a) && !billShipAddr.isEmpty()) kb.add(Str.td("document.delivery.address"), billShipAddr);
        }
        r.add(kb);
        DocRender.TableB items = new DocRender.TableB(cols(Str.td("document.item"), 2.0, 0, Str.td("document.quantity"), 0.85, 1, Str.td("document.unit"), 0.85, 1, Str.td("document.unit.price.2") + Ui.CUR + ")", 1.05, 0, Str.td("document.amount") + Ui.CUR + ")", 1.1, 0)).font(9.5f);
        for (SkyDb.Row it : db.query("SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(orderId)))
            items.add(new DocRender.Row(it.s("itemName"), Fmt.numD(it.d("qtyValue")), dash(it.s("qtyUnit")), N(it.d("pricePerUnit")), N(it.d("lineTotal"))));
        r.add(items);
        double retAmt = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(orderId));
        double paid = db.orderSettled(orderId);
        // Returns linked to this order and settled payments both reduce what is still owed.
        // Example: total 10,000, returns 1,500, paid 9,000 gives −500.
        double balance = o.d("totalPkr") - retAmt - paid;
        DocRender.Totals t = new DocRender.Totals();      // totals card (bill wording)
        t.addB(Str.td("ui.amount.6"), M(o.d("totalPkr")));
        if (retAmt > 0) t.add(Str.td("document.return"), "− " + M(retAmt));
        t.add(Str.td("document.paid"), M(paid));
        // A negative balance is shown as 0, in green. Red appears only while something is still
        // payable.
        t.addP(Str.td("document.balance.payable"), M(Math.max(0, balance)), balance > 0 ? Ui.RED : Ui.GREEN);
        r.add(t);
        fieldsInto(a, r, "purchase", orderId); // per-document fields
        if (!o.s("note").isEmpty()) r.add(new DocRender.Para(Str.td("ui.note.2") + o.s("note")).sz(10).col(DocRender.GREY));
        return r;
    }

    /** Plain-text version of a purchase bill, for text sharing. */
    public static String purchaseText(MainActivity a, long orderId) {
        SkyDb db = a.db;
        SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", String.valueOf(orderId));
        if (o == null) return "";
        SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(o.l("supplierId")));
        StringBuilder b = new StringBuilder();
        String co = Profile.company(a);
        if (!co.isEmpty()) b.append("\ud83c\udfe2 ").append(co).append("\n");
        b.append(Str.td("document.purchase.bill.no")).append(orderId).append("\n");
        b.append(Str.td("document.supplier")).append(s != null ? s.s("name") : Str.td("ui.s54160")).append("\n");
        if (!o.s("billingName").isEmpty()
                && (s == null || !o.s("billingName").equals(s.s("name"))))
            b.append(Str.td("document.billing.name.2")).append(o.s("billingName")).append("\n");
        String phone = !o.s("billingPhone").isEmpty() ? o.s("billingPhone")
                : (s != null ? s.s("phone") : "");
        if (!phone.isEmpty()) b.append(Str.td("document.phone.3")).append(phone).append("\n");
        b.append(Str.td("document.date.2")).append(Fmt.fmtDateD(o.s("orderDate"))).append("\n");
        b.append("━━━━━━━━━━━━━━━\n");
        for (SkyDb.Row it : db.query("SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(orderId)))
            b.append("▪ ").append(it.s("itemName"))
                    .append(" — ").append(Fmt.numD(it.d("qtyValue"))).append(" ").append(it.s("qtyUnit"))
                    .append(" × ").append(Ui.CUR).append(" ").append(Fmt.moneyD(it.d("pricePerUnit")))
                    .append(" = ").append(Ui.CUR).append(" ").append(Fmt.moneyD(it.d("lineTotal"))).append("\n");
        double retAmt = db.sum("SELECT COALESCE(SUM(totalPkr),0) FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(orderId));
        double paid = db.orderSettled(orderId);
        b.append("━━━━━━━━━━━━━━━\n");
        b.append(Str.td("ui.total.amount.2")).append(M(o.d("totalPkr"))).append("\n");
        if (retAmt > 0) b.append(Str.td("document.return.2")).append(M(retAmt)).append("\n");
        b.append(Str.td("document.paid.2")).append(M(paid)).append("\n");
        // Same balance formula and zero floor as purchaseDoc, so the shared text and the printed
        // bill agree.
        b.append(Str.td("document.balance.payable.2")).append(M(Math.max(0, o.d("totalPkr") - retAmt - paid))).append("\n");
        for (String fl : DocFields.textLines(db, "purchase", orderId)) b.append(fl).append("\n");
        return b.toString();
    }

    /** Build the full chronological ledger for one party — opening balance first, then
     *  every bill/purchase, payment/receipt (with embedded discount), return, transfer and,
     *  for suppliers, job-work charges, sorted by date. */
    static List<Ev> partyEvents(SkyDb db, boolean isCustomer, long id) {
        List<Ev> ev = new ArrayList<>();
        // Opening balance first.
        SkyDb.Row bal = db.partyOpening(isCustomer ? "customer" : "supplier", id);
        if (bal != null) {
            double contrib = db.openingContribution(isCustomer ? "customer" : "supplier", id);
            // Contributions within ±0.004 are treated as zero, so no opening line is shown. A
            // positive value becomes a debit and a negative one a credit, e.g. −250 gives debit 0,
            // credit 250.
            if (Math.abs(contrib) > 0.004) {
                // The double-brace initializer makes an anonymous subclass of Ev just to set
                // opening, which the comparator uses to put this line first on its date.
                ev.add(new Ev(bal.s("balanceDate"), Str.td("document.prev.balance") + (bal.s("note").isEmpty() ? "" : " — " + bal.s("note")),
                        contrib > 0 ? contrib : 0, contrib < 0 ? -contrib : 0) {{ opening = true; }});
            }
        }
        if (isCustomer) {
            // Debit: bills raised (what the customer owes).
            for (SkyDb.Row b : db.query("SELECT * FROM bills WHERE customerId=?", String.valueOf(id)))
                ev.add(new Ev(b.s("billDate"), Str.td("document.bill.no.2") + b.id, b.d("totalPkr"), 0));
            // Credit: receipts received — the amount paid plus any discount allowed,
            // so paid + discount fully settles the outstanding balance.
            for (SkyDb.Row p : db.query("SELECT * FROM payments WHERE customerId=?", String.valueOf(id)))
                ev.add(new Ev(p.s("paymentDate"), Str.td("document.receipt") + (p.d("discountPkr") > 0 ? Str.td("document.discount.2") + M(p.d("discountPkr")) + Str.td("document.included") : "") + (p.s("note").isEmpty() ? "" : " — " + p.s("note")), 0, p.d("amountPkr") + p.d("discountPkr")));
            // Credit: sale returns reduce the customer's receivable, like a payment.
            for (SkyDb.Row r : db.query("SELECT * FROM returns WHERE kind='sale' AND partyId=?", String.valueOf(id)))
                ev.add(new Ev(r.s("returnDate"), Str.td("document.return.sale.return"), 0, r.d("totalPkr")));
        } else {
            // Debit: purchases received (what we owe the supplier).
            for (SkyDb.Row o : db.query("SELECT * FROM supplierOrders WHERE supplierId=?", String.valueOf(id)))
                ev.add(new Ev(o.s("orderDate"), Str.td("document.purchase.no.2") + o.id, o.d("totalPkr"), 0));
            // Credit: payments made — amount paid plus any discount received, so paid +
            // discount fully settles the outstanding payable.
            for (SkyDb.Row p : db.query("SELECT * FROM supplierPayments WHERE supplierId=?", String.valueOf(id)))
                ev.add(new Ev(p.s("paymentDate"), Str.td("document.payment") + (p.d("discountPkr") > 0 ? Str.td("document.discount.2") + M(p.d("discountPkr")) + Str.td("document.included") : "") + (p.s("note").isEmpty() ? "" : " — " + p.s("note")), 0, p.d("amountPkr") + p.d("discountPkr")));
            // Credit: purchase returns (goods sent back) reduce the payable.
            for (SkyDb.Row r : db.query("SELECT * FROM returns WHERE kind='purchase' AND partyId=?", String.valueOf(id)))
                ev.add(new Ev(r.s("returnDate"), Str.td("document.return.purchase.return"), 0, r.d("totalPkr")));
        }
        // Party-to-party transfers hit this party's running balance too.
        // For a customer: incoming → debit, outgoing → credit; for a supplier the other way round.
        String meKind = isCustomer ? "customer" : "supplier";
        // Transfers into this party: a debit for a customer, a credit for a supplier.
        for (SkyDb.Row tr : db.query("SELECT * FROM partyTransfers WHERE toKind=? AND toId=?", meKind, String.valueOf(id)))
            ev.add(new Ev(tr.s("transferDate"), Str.td("v314.pt.title") + " — " + PartyPick.name(db, tr.s("fromKind"), tr.l("fromId")),
                isCustomer ? tr.d("amountPkr") : 0, isCustomer ? 0 : tr.d("amountPkr")));
        // Transfers out of this party: the mirror of the loop above.
        for (SkyDb.Row tr : db.query("SELECT * FROM partyTransfers WHERE fromKind=? AND fromId=?", meKind, String.valueOf(id)))
            ev.add(new Ev(tr.s("transferDate"), Str.td("v314.pt.title") + " — " + PartyPick.name(db, tr.s("toKind"), tr.l("toId")),
                isCustomer ? 0 : tr.d("amountPkr"), isCustomer ? tr.d("amountPkr") : 0));
        // Job-work charges appear as a debit on the worker's (supplier) ledger.
        if (!isCustomer) {
            // Only receive rows with positive charges, on job works whose worker is this supplier,
            // become debit lines.
            for (SkyDb.Row jr : db.query("SELECT r.* FROM jobWorkReceives r JOIN jobWorks j ON j.id=r.jobWorkId WHERE j.workerId=? AND r.chargesPkr>0", String.valueOf(id)))
                ev.add(new Ev(jr.s("recvDate"), Str.td("v314.jw.charges") + " #" + jr.l("jobWorkId"), jr.d("chargesPkr"), 0));
        }
        // Chronological by date; on a tie, show the opening balance, then larger debits first,
        // so the running balance reads naturally.
        Collections.sort(ev, new Comparator<Ev>() {
            @Override
            public int compare(Ev x, Ev y) {
                int c = x.date.compareTo(y.date);
                if (c != 0) return c;
                if (x.opening != y.opening) return x.opening ? -1 : 1; // opening line leads
                // Descending debit, so any positive debit sorts ahead of pure credits (debit 0) on
                // the same day. Two credits compare equal and keep their insertion order.
                return Double.compare(y.debit, x.debit); // debits (bills/purchases) before credits
            }
        });
        return ev;
    }

    /** Words describing the closing balance from the party's perspective. */
    static String balanceWording(boolean isCustomer, double bal) {
        // Residues under 0.005 in either direction count as settled. Otherwise a positive balance
        // means the party owes, a negative one means they overpaid, worded for customer or
        // supplier.
        if (Math.abs(bal) < 0.005) return Str.td("document.account.settled.no.outstanding.balance");
        if (isCustomer) return Str.td(bal > 0 ? "document.receivable.from.you" : "document.over.received.to.be.returned");
        return Str.td(bal > 0 ? "document.payable.to.you" : "document.overpaid.to.be.taken.back");
    }

    /** Full account statement for one party — header with name & contact, a chronological
     *  DEBIT/CREDIT/RUNNING-BALANCE table, the total debit/credit and closing balance in
     *  words, and a computer-generated disclaimer. */
    public static DocRender.Doc partyStatementDoc(MainActivity a, boolean isCustomer, long id) {
        SkyDb db = a.db;
        SkyDb.Row p = db.one(isCustomer ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?", String.valueOf(id));
        if (p == null) return null;
        // The balance cards show this stored figure from customerBalance/supplierBalance, not the
        // running total built from partyEvents below.
        double bal = isCustomer ? db.customerBalance(id) : db.supplierBalance(id);
        DocRender.Doc r = new DocRender.Doc();
        r.title = Str.td("document.account.statement"); r.fileBase = (isCustomer ? "statement-customer-" : "statement-supplier-") + id;
        r.meta(Str.td("document.party") + p.s("name"));
        r.meta(Str.td("document.date.2") + D(SkyDb.today()) + Str.td("document.complete.ledger.from.the.start"));
        DocRender.KeyBox kb = new DocRender.KeyBox();      // labelled key-value box
        kb.add(Str.td(isCustomer ? "ui.customer" : "ui.supplier"), p.s("name"));
        if (!p.s("phone").isEmpty()) kb.add(Str.td("document.phone"), p.s("phone"));
        if (isCustomer && !p.s("customerType").isEmpty()) kb.add(Str.td("document.type"), p.s("customerType"));
        if (!p.s("city").isEmpty()) kb.add(Str.td("document.address"), p.s("city"));
        for (String[] f : ExtraFields.pairs(db, "party", isCustomer ? "customer" : "supplier", id)) kb.add(f[0], f[1]);
        r.add(kb);
        DocRender.Totals cb = new DocRender.Totals();      // current-position card
        // Only the magnitude is printed. Direction comes from balanceWording, and the colour is
        // green only inside the 0.005 settled band.
        cb.addP(Str.td("document.current.balance.3") + balanceWording(isCustomer, bal), M(Math.abs(bal)), Math.abs(bal) < 0.005 ? Ui.GREEN : Ui.RED);
        r.add(cb);
        DocRender.TableB tb = new DocRender.TableB(cols(
                Str.td("ui.date.2"), 0.95, 0, Str.td("ui.description"), 2.2, 0, Str.td("document.debit.2"), 1.0, 0, Str.td("document.credit.2"), 1.0, 0, Str.td("document.balance.3"), 1.05, 0)).font(9.5f);
        List<Ev> ev = partyEvents(db, isCustomer, id);
        // A placeholder row keeps the table from printing empty when there are no entries. The
        // totals then stay at zero.
        if (ev.isEmpty()) tb.add(new DocRender.Row("—", Str.td("document.no.entries.yet"), "—", "—", "—"));
        // run is cumulative debit minus credit in sorted order, so each row's balance depends on
        // the sort above. Example: a bill of 5,000, then a receipt of 3,000 with a 200 discount
        // (credit 3,200), leaves run at 1,800.
        double sumDr = 0, sumCr = 0, run = 0;
        for (Ev e : ev) {
            run += e.debit - e.credit; sumDr += e.debit; sumCr += e.credit;
            tb.add(new DocRender.Row(D(e.date), e.desc,
                    e.debit > 0 ? N(e.debit) : "—", e.credit > 0 ? N(e.credit) : "—", N(run)));
        }
        r.add(tb);
        DocRender.Totals tot = new DocRender.Totals();
        tot.add(Str.td("document.total.debit"), M(sumDr));
        tot.add(Str.td("document.total.credit"), M(sumCr));
        tot.addP(Str.td("document.current.balance.3") + balanceWording(isCustomer, bal), M(Math.abs(bal)), Math.abs(bal) < 0.005 ? Ui.GREEN : Ui.RED);
        r.add(tot);
        r.add(new DocRender.Para(Str.td("document.this.is.a.computer.generated")).sz(9.5f).al(1).col(DocRender.GREY));
        return r;
    }

    /** Plain-text version of a party statement for text sharing. Mirrors [partyStatementDoc]. */
    public static String partyStatementText(MainActivity a, boolean isCustomer, long id) {
        SkyDb db = a.db;
        SkyDb.Row p = db.one(isCustomer ? "SELECT * FROM customers WHERE id=?" : "SELECT * FROM suppliers WHERE id=?", String.valueOf(id));
        if (p == null) return "";
        double bal = isCustomer ? db.customerBalance(id) : db.supplierBalance(id);
        StringBuilder b = new StringBuilder();
        String co = Profile.company(a);
        if (!co.isEmpty()) b.append("\ud83c\udfe2 ").append(co).append("\n");
        b.append(Str.td("document.account.statement.2")).append(p.s("name")).append("\n");
        b.append(Str.td("document.date.2")).append(Fmt.fmtDateD(SkyDb.today())).append(Str.td("document.complete.ledger"));
        b.append(Str.td("document.current.balance.4")).append(M(Math.abs(bal))).append(" — ").append(balanceWording(isCustomer, bal)).append("\n");
        b.append("━━━━━━━━━━━━━━━\n");
        double sumDr = 0, sumCr = 0, run = 0;
        // Same running-balance arithmetic as partyStatementDoc. Change both together so the text
        // and printed totals match.
        for (Ev e : partyEvents(db, isCustomer, id)) {
            run += e.debit - e.credit; sumDr += e.debit; sumCr += e.credit;
            b.append(Fmt.fmtDateD(e.date)).append(" — ").append(e.desc);
            if (e.debit > 0) b.append(Str.td("document.debit")).append(M(e.debit));
            if (e.credit > 0) b.append(Str.td("document.credit")).append(M(e.credit));
            b.append(Str.td("document.balance")).append(M(run)).append("\n");
        }
        b.append("━━━━━━━━━━━━━━━\n");
        b.append(Str.td("document.total.debit.2")).append(M(sumDr)).append("\n");
        b.append(Str.td("document.total.credit.2")).append(M(sumCr)).append("\n");
        b.append(Str.td("document.current.balance.4")).append(M(Math.abs(bal))).append(" — ").append(balanceWording(isCustomer, bal)).append("\n");
        return b.toString();
    }

    /** Share a party statement as plain text straight to WhatsApp (com.whatsapp), falling
     *  back to the generic share sheet if WhatsApp isn't installed. */
    public static void shareStatementTextWhatsApp(MainActivity a, boolean isCustomer, long id) {
        String text = partyStatementText(a, isCustomer, id);
        // An empty string means the party id was not found, so nothing is shared. A found party
        // always produces non-empty text.
        if (text.isEmpty()) return;
        Intent wa = new Intent(Intent.ACTION_SEND);
        wa.setType("text/plain");
        wa.putExtra(Intent.EXTRA_TEXT, text);
        // Restricting the intent to this package makes startActivity throw
        // ActivityNotFoundException when that app is absent. That exception is what triggers the
        // share-sheet fallback.
        wa.setPackage("com.whatsapp");
        try { a.startActivity(wa); }
        catch (ActivityNotFoundException e) { DocRender.shareText(a, Str.td("document.account.statement"), text); }
    }

    /** Share an arbitrary block of text straight to WhatsApp, falling back to the
     *  generic share sheet when WhatsApp isn't installed. */
    public static void shareTextWhatsApp(MainActivity a, String text) {
        // Null or empty text is ignored rather than opening an empty share.
        if (text == null || text.isEmpty()) return;
        Intent wa = new Intent(Intent.ACTION_SEND);
        wa.setType("text/plain");
        wa.putExtra(Intent.EXTRA_TEXT, text);
        wa.setPackage("com.whatsapp");
        try { a.startActivity(wa); }
        catch (ActivityNotFoundException e) { DocRender.shareText(a, "", text); }
    }

}
