package com.ralnoza.app;

import java.util.List;

/**
 * Builds the print-document models and plain-text documents for printable
 * records. Each record has a Doc builder (print / PDF) and a text builder
 * (share / copy) that carry the same content.
 */
public class Docs {

    /**
     * Plain-text stock summary for one raw material: total received, total used and what remains,
     * all in kilograms.
     */
    public static String materialText(MainActivity a, long id) {
        SkyDb db = a.db;
        SkyDb.Row m = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(id));
        // An unknown id yields an empty string, not just a header, so callers can tell that
        // nothing was found.
        if (m == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.raw.material.account") + m.s("name"));
        sb.append(Str.td("document.total.received")).append(Fmt.numD(db.materialReceivedKg(id))).append(Str.td("ui.kg")).append("\n");
        sb.append(Str.td("document.total.used")).append(Fmt.numD(db.materialUsedKg(id))).append(Str.td("ui.kg")).append("\n");
        sb.append(Str.td("document.current.remaining")).append(Fmt.numD(db.materialRemainingKg(id))).append(Str.td("ui.kg")).append("\n");
        return sb.toString();
    }

    /**
     * Cash and bank accounts snapshot — cash in hand, one line per active
     * bank account, then the grand total.
     */
    public static String bankText(MainActivity a) {
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td("document.cash.bank.position"));
        double total = 0;
        // Account id 0 is the cash-in-hand account. Bank accounts are listed separately below, so
        // cash is counted once.
        double cash = db.accountBalance(0L);
        total += cash;
        sb.append(Str.td("ui.cash.in.hand")).append(" — ").append(M(cash)).append("\n");
        // Only active bank accounts are listed and added to the total. Balances of inactive
        // accounts are left out of the grand total.
        for (SkyDb.Row b : db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id")) {
            double bal = db.accountBalance(b.id);
            total += bal;
            sb.append("🏦 ").append(b.s("name")).append(" — ").append(M(bal)).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total.available.amount")).append(M(total)).append("\n");
        return sb.toString();
    }

    /**
     * Print version of the reconciliation for one bank account. It must carry the same figures as
     * bankReconText.
     */
    public static DocRender.Doc bankReconDoc(MainActivity a, long accountId) {
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("bank.recon.title") + " — " + BankScr.accountName(a, accountId);
        d.fileBase = "bank-recon-" + accountId;
        d.meta(Str.td("document.date.2") + D(SkyDb.today()));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("bank.book.balance"), M(db.accountBalance(accountId)));
        // Statement balance and difference are shown only once statement lines exist. Before that,
        // only the book balance appears.
        if (BankRecon.hasLines(db, accountId)) {
            long stmt = BankRecon.statementBalancePaisa(db, accountId);
            kb.add(Str.td("bank.stmt.balance"), M(stmt / 100.0));
            // The book balance is a double in rupees, so it is rounded to whole paisa before being
            // subtracted from the statement's paisa. For example, 150000 - round(1499.75 * 100) =
            // 25, shown as 0.25. A positive value means the statement is above the book.
            long diff = stmt - Math.round(db.accountBalance(accountId) * 100.0);
            kb.add(Str.td("bank.difference"), M(diff / 100.0));
        }
        d.add(kb);
        DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.date.2"), 0.95, 1, Str.td("ui.description"), 2.4, 2, Str.td("document.amount"), 1.1, 0, Str.td("bank.matched"), 1.0, 1)).font(10.0F);
        for (SkyDb.Row ln : BankRecon.linesForAccount(db, accountId)) {
            // Any status other than matched, partial or ignored, including an unexpected value, is
            // printed as unmatched.
            String st = BankRecon.lineStatus(db, ln);
            tb.add(new DocRender.Row(D(ln.s("lineDate")),
                    ln.s("description"),
                    M(ln.l("amountPaisa") / 100.0),
                    Str.td("matched".equals(st) ? "bank.matched"
                            : "partial".equals(st) ? "bank.partial"
                            : "ignored".equals(st) ? "bank.ignored" : "bank.unmatched")));
        }
        d.add(tb);
        return d;
    }

    public static String bankReconText(MainActivity a, long accountId) {
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td("bank.recon.title") + " — " + BankScr.accountName(a, accountId));
        sb.append(Str.td("bank.book.balance")).append(" — ").append(M(db.accountBalance(accountId))).append("\n");
        if (BankRecon.hasLines(db, accountId)) {
            long stmt = BankRecon.statementBalancePaisa(db, accountId);
            sb.append(Str.td("bank.stmt.balance")).append(" — ").append(M(stmt / 100.0)).append("\n");
            // Same paisa rounding as the document version, so both outputs show the identical
            // difference.
            long diff = stmt - Math.round(db.accountBalance(accountId) * 100.0);
            sb.append(Str.td("bank.difference")).append(" — ").append(M(diff / 100.0)).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        for (SkyDb.Row ln : BankRecon.linesForAccount(db, accountId)) {
            String st = BankRecon.lineStatus(db, ln);
            sb.append(D(ln.s("lineDate"))).append(" — ")
                    .append(ln.s("description")).append(" — ")
                    .append(M(ln.l("amountPaisa") / 100.0)).append(" — ")
                    .append(Str.td("matched".equals(st) ? "bank.matched"
                            : "partial".equals(st) ? "bank.partial"
                            : "ignored".equals(st) ? "bank.ignored" : "bank.unmatched")).append("\n");
        }
        return sb.toString();
    }

    /**
     * POS session report — opening, cash in, expected and, once closed,
     * counted and variance, plus every bill captured in the session.
     */
    public static DocRender.Doc posSessionDoc(MainActivity a, long sessionId) {
        SkyDb db = a.db;
        SkyDb.Row s = db.one("SELECT * FROM posSessions WHERE id=?", String.valueOf(sessionId));
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("poss.report") + " — " + PriceLists.sessionLabel(sessionId);
        d.fileBase = "pos-session-" + sessionId;
        // A missing session still returns a Doc with a title and file name but no body, not null.
        if (s == null) return d;
        // Only the leading date part (first 10 characters) of openedAt is shown. Shorter values
        // are passed through unchanged rather than cut.
        d.meta(Str.td("document.date.2") + D(s.s("openedAt").length() >= 10 ? s.s("openedAt").substring(0, 10) : s.s("openedAt")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        // Any status other than "open" is labelled closed. Counted and variance, however, appear
        // only when the status is exactly "closed".
        kb.add(Str.td("document.status.2"), Str.td("open".equals(s.s("status")) ? "poss.open.state" : "poss.closed"));
        kb.add(Str.td("poss.opening"), M(s.l("openingPaisa") / 100.0));
        kb.add(Str.td("poss.cash.in"), M(PriceLists.sessionCashPaisa(db, sessionId) / 100.0));
        kb.add(Str.td("poss.expected"), M(PriceLists.expectedPaisa(db, s) / 100.0));
        if ("closed".equals(s.s("status"))) {
            kb.add(Str.td("poss.counted"), M(s.l("countedPaisa") / 100.0));
            kb.add(Str.td("poss.variance"), M(PriceLists.variancePaisa(db, s) / 100.0));
        }
        d.add(kb);
        List<SkyDb.Row> bills = PriceLists.sessionBills(db, sessionId);
        // The bill table is omitted when the session has no bills. The text version still prints
        // its separator.
        if (!bills.isEmpty()) {
            DocRender.Col[] c2 = cols(Str.td("document.bill.no.2"), 1.0, 1, Str.td("ui.customer"), 2.2, 2, Str.td("document.amount"), 1.1, 0);
            DocRender.TableB t = new DocRender.TableB(c2).font(10.0F);
            for (SkyDb.Row b : bills) {
                // One customer lookup per bill. A bill whose customer row is absent shows a blank
                // name.
                SkyDb.Row cu = db.one("SELECT name FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
                t.add(new DocRender.Row(Profile.docNo(a, "bill", "", b.id), cu == null ? "" : cu.s("name"), M(b.d("totalPkr"))));
            }
            d.add(t);
        }
        return d;
    }

    public static String posSessionText(MainActivity a, long sessionId) {
        SkyDb db = a.db;
        SkyDb.Row s = db.one("SELECT * FROM posSessions WHERE id=?", String.valueOf(sessionId));
        StringBuilder sb = txtHead(a, Str.td("poss.report") + " — " + PriceLists.sessionLabel(sessionId));
        // A missing session yields only the header text.
        if (s == null) return sb.toString();
        sb.append(Str.td("document.status.2")).append(Str.td("open".equals(s.s("status")) ? "poss.open.state" : "poss.closed")).append("\n");
        sb.append(Str.td("poss.opening")).append(" — ").append(M(s.l("openingPaisa") / 100.0)).append("\n");
        sb.append(Str.td("poss.cash.in")).append(" — ").append(M(PriceLists.sessionCashPaisa(db, sessionId) / 100.0)).append("\n");
        sb.append(Str.td("poss.expected")).append(" — ").append(M(PriceLists.expectedPaisa(db, s) / 100.0)).append("\n");
        if ("closed".equals(s.s("status"))) {
            sb.append(Str.td("poss.counted")).append(" — ").append(M(s.l("countedPaisa") / 100.0)).append("\n");
            sb.append(Str.td("poss.variance")).append(" — ").append(M(PriceLists.variancePaisa(db, s) / 100.0)).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        for (SkyDb.Row b : PriceLists.sessionBills(db, sessionId)) {
            SkyDb.Row cu = db.one("SELECT name FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
            sb.append(Profile.docNo(a, "bill", "", b.id)).append(" — ").append(cu == null ? "" : cu.s("name")).append(" — ").append(M(b.d("totalPkr"))).append("\n");
        }
        return sb.toString();
    }

    // ---- Expenses ------------------------------------------------------
    // A single saved voucher, and the list of expenses whose date starts
    // with a given prefix.

    public static DocRender.Doc expenseDoc(MainActivity a, SkyDb.Row e) {
        // Returns null here but an empty string in expenseText, so print callers must handle null.
        if (e == null) return null;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.expense");
        d.fileBase = "expense-" + e.id;
        d.meta(Str.td("document.date.2") + D(e.s("expenseDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.expense"), e.s("name"));
        if (!e.s("category").isEmpty()) kb.add(Str.td("ui.category"), e.s("category"));
        // The label is trimmed here because the key box shows key and value apart. In the meta
        // line the same label is joined straight onto the date.
        kb.add(Str.td("document.date.2").trim(), D(e.s("expenseDate")));
        // A null account means cash, which is account id 0.
        long acc = e.isNull("accountId") ? 0L : e.l("accountId");
        kb.add(Str.td("document.account"), BankScr.accountName(a, acc));
        if (!e.s("note").isEmpty()) kb.add(Str.td("document.note"), e.s("note"));
        d.add(kb);
        DocRender.Totals t = new DocRender.Totals();
        t.addP(Str.td("document.amount"), M(e.d("amountPkr")), DocRender.accent(a));
        d.add(t);
        return d;
    }

    public static String expenseText(MainActivity a, SkyDb.Row e) {
        if (e == null) return "";
        StringBuilder sb = txtHead(a, Str.td("document.expense"));
        sb.append(e.s("name")).append("\n");
        sb.append(Str.td("document.date.2")).append(D(e.s("expenseDate"))).append("\n");
        if (!e.s("category").isEmpty())
            sb.append(Str.td("ui.category")).append(e.s("category")).append("\n");
        long acc = e.isNull("accountId") ? 0L : e.l("accountId");
        sb.append(Str.td("document.account")).append(BankScr.accountName(a, acc)).append("\n");
        if (!e.s("note").isEmpty()) sb.append(Str.td("document.note")).append(e.s("note")).append("\n");
        sb.append(Str.td("document.amount")).append(M(e.d("amountPkr"))).append("\n");
        return sb.toString();
    }

    public static DocRender.Doc expensesDoc(MainActivity a, String ym) {
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("document.expense");
        d.fileBase = "expenses-" + ym;
        d.meta(Str.td("document.date.2") + ym);
        DocRender.Col[] c2 = cols(Str.td("ui.date.2"), 0.95, 0, Str.td("document.expense"), 2.4, 0,
                Str.td("document.amount") + Ui.CUR + ")", 1.15, 0);
        DocRender.TableB t = new DocRender.TableB(c2).font(9.5f);
        // LIKE with a trailing % selects by the start of the stored date text. An empty prefix
        // matches every expense, and % or _ inside ym act as wildcards. Ordering by id breaks ties
        // within one date.
        List<SkyDb.Row> rows = db.query("SELECT * FROM expenses WHERE expenseDate LIKE ? ORDER BY expenseDate, id", ym + "%");
        // A placeholder row keeps the table from printing empty. The total then stays 0.
        if (rows.isEmpty()) t.add(new DocRender.Row("—", Str.td("document.no.data"), "—"));
        double total = 0;
        for (SkyDb.Row e : rows) {
            total += e.d("amountPkr");
            t.add(new DocRender.Row(D(e.s("expenseDate")),
                    e.s("name") + (e.s("category").isEmpty() ? "" : " • " + e.s("category")),
                    N(e.d("amountPkr"))));
        }
        d.add(t);
        DocRender.Totals tot = new DocRender.Totals();
        tot.addP(Str.td("document.total"), M(total), DocRender.accent(a));
        d.add(tot);
        return d;
    }

    public static String expensesText(MainActivity a, String ym) {
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td("document.expense") + " — " + ym);
        double total = 0;
        // Same filter and order as expensesDoc, so both list the same rows.
        for (SkyDb.Row e : db.query("SELECT * FROM expenses WHERE expenseDate LIKE ? ORDER BY expenseDate, id", ym + "%")) {
            total += e.d("amountPkr");
            sb.append(D(e.s("expenseDate"))).append(" — ")
                    .append(e.s("name")).append(" — ")
                    .append(M(e.d("amountPkr"))).append("\n");
        }
        sb.append("━━━━━━━━━━━━━━━\n");
        sb.append(Str.td("document.total")).append(M(total)).append("\n");
        return sb.toString();
    }

    public static DocRender.Doc paymentDoc(MainActivity a, boolean isIn, SkyDb.Row p, String partyName) {
        if (p == null) return null;
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td(isIn ? "document.receipt" : "document.payment");
        d.fileBase = (isIn ? "receipt-" : "payment-") + p.id;
        d.meta(Str.td("document.date.2") + D(p.s("paymentDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td(isIn ? "ui.customer" : "document.supplier"), dash(partyName));
        kb.add(Str.td("ui.receipt.no"), Profile.docNo(a, "payment", "", p.id));
        kb.add(Str.td("document.date.2").trim(), D(p.s("paymentDate")));
        long acc = p.isNull("accountId") ? 0L : p.l("accountId");
        kb.add(Str.td("document.account"), BankScr.accountName(a, acc));
        // The bill reference appears only when billId is set and positive.
        if (!p.isNull("billId") && p.l("billId") > 0L)
            kb.add(Str.td("document.bill.no.4").trim(), Profile.docNo(a, "bill", "", p.l("billId")));
        if (!p.s("note").isEmpty()) kb.add(Str.td("document.note"), p.s("note"));
        d.add(kb);
        DocRender.Totals t = new DocRender.Totals();
        if (p.d("discountPkr") > 0.0) t.add(Str.td("document.discount"), M(p.d("discountPkr")));
        t.addP(Str.td("document.amount"), M(p.d("amountPkr")), DocRender.accent(a));
        // The balance column depends on direction: the customer for receipts, the supplier for
        // payments.
        double bal = isIn ? db.customerBalance(p.l("customerId")) : db.supplierBalance(p.l("supplierId"));
        // Only the size of the balance is shown. Its sign, meaning which side owes, is dropped.
        t.add(Str.td("document.current.balance.2"), M(Math.abs(bal)));
        d.add(t);
        return d;
    }

    public static String paymentText(MainActivity a, boolean isIn, SkyDb.Row p, String partyName) {
        if (p == null) return "";
        SkyDb db = a.db;
        StringBuilder sb = txtHead(a, Str.td(isIn ? "document.receipt" : "document.payment"));
        sb.append(dash(partyName)).append("\n");
        sb.append(Str.td("document.date.2")).append(D(p.s("paymentDate"))).append("\n");
        sb.append(Str.td("document.amount")).append(M(p.d("amountPkr"))).append("\n");
        if (p.d("discountPkr") > 0.0)
            sb.append(Str.td("document.discount")).append(M(p.d("discountPkr"))).append("\n");
        long acc = p.isNull("accountId") ? 0L : p.l("accountId");
        sb.append(Str.td("document.account")).append(BankScr.accountName(a, acc)).append("\n");
        double bal = isIn ? db.customerBalance(p.l("customerId")) : db.supplierBalance(p.l("supplierId"));
        sb.append(Str.td("document.current.balance.2")).append(M(Math.abs(bal))).append("\n");
        return sb.toString();
    }

    /**
     * Supplier payment advice: the payment, how it was spread over documents, the amount in words
     * and the supplier's current balance.
     */
    public static DocRender.Doc paymentAdviceDoc(MainActivity a, SkyDb.Row p, String partyName) {
        if (p == null) return null;
        SkyDb db = a.db;
        DocRender.Doc d = new DocRender.Doc();
        d.title = Str.td("p11.advice");
        d.fileBase = "payment-advice-" + p.id;
        d.meta(Str.td("document.date.2") + D(p.s("paymentDate")));
        DocRender.KeyBox kb = new DocRender.KeyBox();
        kb.add(Str.td("document.supplier"), dash(partyName));
        kb.add(Str.td("ui.receipt.no"), Profile.docNo(a, "payment", "", p.id));
        kb.add(Str.td("document.date.2").trim(), D(p.s("paymentDate")));
        long acc = p.isNull("accountId") ? 0L : p.l("accountId");
        kb.add(Str.td("document.account"), BankScr.accountName(a, acc));
        if (!p.s("note").isEmpty()) kb.add(Str.td("document.note"), p.s("note"));
        d.add(kb);
        List<SkyDb.Row> al = Allocations.rowsFor(db, "out", p.id);
        boolean hasBills = false;
        // Allocation rows with docId <= 0 are not tied to a document. They are skipped in the
        // table and in the allocated sum.
        for (SkyDb.Row r : al) if (r.l("docId") > 0L) {
            hasBills = true;
            break;
        }
        if (hasBills) {
            d.add(new DocRender.Para(Str.td("p11.against.bills")).sz(12.0F).b().col(DocRender.accent(a)));
            DocRender.TableB tb = new DocRender.TableB(cols(Str.td("document.bill.no.2"), 1.15, 1, Str.td("document.date.2"), 0.95, 1,
                    Str.td("document.total"), 1.05, 0, Str.td("p11.allocated"), 1.05, 0)).font(10.0F);
            for (SkyDb.Row r : al) {
                if (r.l("docId") <= 0L) continue;
                String[] meta = adviceDocMeta(db, r.s("docArr"), r.l("docId"));
                tb.add(new DocRender.Row(adviceDocLabel(a, r.s("docArr")), D(meta[0]),
                        M(Double.parseDouble(meta[1])), M(r.d("amountPkr"))));
            }
            d.add(tb);
        }
        DocRender.Totals tot = new DocRender.Totals();
        double allocated = 0;
        for (SkyDb.Row r : al) if (r.l("docId") > 0L) allocated += r.d("amountPkr");
        // settleTotal combines amount and discount. Whatever part of it is not tied to a document
        // is reported as unallocated.
        double total = Allocations.settleTotal(p.d("amountPkr"), p.d("discountPkr"));
        double unalloc = total - allocated;
        if (hasBills) tot.add(Str.td("p11.allocated"), M(allocated));
        // The 0.004 threshold hides floating-point residue below half a paisa. For example, 1000 -
        // 999.9999999 is not shown, while 0.01 is.
        if (unalloc > 0.004) tot.add(Str.td("alloc.unalloc"), M(unalloc));
        if (p.d("discountPkr") > 0.0) tot.add(Str.td("document.discount"), M(p.d("discountPkr")));
        tot.addP(Str.td("document.amount"), M(p.d("amountPkr")), DocRender.accent(a));
        d.add(tot);
        // The amount is rounded to whole paisa before conversion to words. For example, 1250.5
        // becomes 125050.
        long paisa = Math.round(p.d("amountPkr") * 100.0);
        // Format 1 selects amountInWords. Every other value falls back to the English variant.
        String words = (PrintCfg.wordsFmt(a) == 1) ? MmCore.amountInWords(paisa) : MmCore.amountInWordsEn(paisa);
        d.add(new DocRender.Para(Str.td("p11.words") + " " + words).sz(10.0F).b());
        DocRender.Totals bal = new DocRender.Totals();
        // The advice is supplier-only, so the balance always comes from supplierId.
        bal.add(Str.td("document.current.balance.2"), M(Math.abs(db.supplierBalance(p.l("supplierId")))));
        d.add(bal);
        return d;
    }

    // Date and total of the document an allocation points at; {"", "0"} when unknown.
    private static String[] adviceDocMeta(SkyDb db, String docArr, long docId) {
        SkyDb.Row r;
        if ("bills".equals(docArr))
            r = db.one("SELECT billDate AS dt, totalPkr AS tt FROM bills WHERE id=?", String.valueOf(docId));
        else if ("supplierOrders".equals(docArr))
            r = db.one("SELECT orderDate AS dt, totalPkr AS tt FROM supplierOrders WHERE id=?", String.valueOf(docId));
        else if ("returns".equals(docArr))
            r = db.one("SELECT returnDate AS dt, totalPkr AS tt FROM returns WHERE id=?", String.valueOf(docId));
        else r = null;
        if (r == null) return new String[]{"", "0"};
        // The total travels as text from String.valueOf(double), such as "1500.0", and is parsed
        // back by the caller.
        return new String[]{r.s("dt"), String.valueOf(r.d("tt"))};
    }

}
