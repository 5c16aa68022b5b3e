/*
 * Builds ESC/POS byte streams for a bill receipt, a party statement and a test page by filling an
 * EscPos.Receipt with centered, left and label/value rows and then calling toBytes. The bill and
 * statement print entry points pass those bytes to BtPrint.send and turn any exception into a
 * user-facing toast. The test page does the same send but without that catch. In every case the
 * column width comes from the paper width stored in the database through EscPos.colsFor, so for
 * example 80 mm paper gives 48 columns.
 */
package com.ralnoza.app;

import java.util.List;

public final class EscPosDocs {
    private EscPosDocs() {}

    /**
     * Puts Ui.CUR and a space before the formatted amount, as on the totals rows.
     */
    static String MD(double v) { return Ui.CUR + " " + Fmt.moneyD(v); }

    /**
     * Shared send callback that toasts the printer's message, prefixed with a printer symbol on
     * success or a warning symbol on failure.
     */
    static BtPrint.Done toastDone(MainActivity a) {
        return new BtPrint.Done() { @Override public void onResult(boolean ok, String msg) { Ui.toast(a, (ok?"🖨 ":"⚠ ") + msg); } };
    }

    /* ----------------------------------------------------------- */
    /*  Bill receipt                                               */
    /* ----------------------------------------------------------- */
    public static void printBill(MainActivity a, long billId) {
        try {
            byte[] data = billReceiptBytes(a, billId);
            // A null result means no bills row has this id, so a not-found toast is shown and
            // nothing is sent.
            if (data == null) { Ui.toast(a, Str.t("ui.bill.not.found")); return; }
            BtPrint.send(a, data, toastDone(a));
        } catch (Exception e) { Ui.toast(a, Ui.userError(e)); }
    }

    public static byte[] billReceiptBytes(MainActivity a, long billId) {
        SkyDb db = a.db;
        SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
        if (b == null) return null;
        // The customer row may be missing, so every later use of c is guarded by a null check.
        SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
        int cols = EscPos.colsFor(BtPrint.paperMm(db));
        EscPos.Receipt r = new EscPos.Receipt(cols);
        // header
        String hdr = Profile.company(a); if (hdr.isEmpty()) hdr = Str.td("document.sky.trader");
        r.center(hdr, true);
        if (!Profile.address(a).isEmpty()) r.center(Profile.address(a));
        if (!Profile.phone(a).isEmpty()) r.center(Profile.phone(a));
        r.rule();
        r.center(Str.td("document.invoice.receipt"), true);
        r.pair(Str.td("document.bill.no.3"), Profile.docNo(a, "bill", "", billId), false);
        r.pair(Str.td("document.date"), Fmt.fmtDateD(b.s("billDate")), false);
        if (c != null) r.pair(Str.td("document.customer"), c.s("name"), false);
        // The phone is chosen in order: the bill's own billing phone, then the customer's phone,
        // then empty, in which case the row is skipped.
        String phone = !b.s("billingPhone").isEmpty() ? b.s("billingPhone")
                     : (c != null ? c.s("phone") : "");
        if (!phone.isEmpty()) r.pair(Str.td("document.phone.2"), phone, false);
        r.rule();
        // items
        List<SkyDb.Row> items = db.query("SELECT * FROM billItems WHERE billId=? ORDER BY id", String.valueOf(billId));
        // Per-item discounts are summed here so the totals section can show them as one line.
        double totalDisc = 0;
        for (SkyDb.Row it : items) {
            totalDisc += it.d("discountPkr");
            String freeTag = it.d("freeBags") > 0 ? " (+" + Fmt.numD(it.d("freeBags")) + Str.td("document.free") : "";
            String qty = Fmt.numD(it.d("bags")) + " x " + Fmt.moneyD(it.d("pricePkr"));
            // The amount is shown net of the item discount; for example, a lineTotal of 1000 with
            // a discountPkr of 50 prints 950.
            String amt = Fmt.moneyD(it.d("lineTotal") - it.d("discountPkr"));
            r.item(it.s("productName") + freeTag, qty, amt);
            if (it.d("discountPkr") > 0)
                r.pair(Str.td("document.discount") + Fmt.numD(it.d("discountPct")) + "%:",
                       "-" + Fmt.moneyD(it.d("discountPkr")), false);
        }
        r.rule();
        // totals
        double subtotal = 0; for (SkyDb.Row it : items) subtotal += it.d("lineTotal");
        if (totalDisc > 0 || b.d("discountPkr") > 0) r.pair(Str.td("document.subtotal.2"), MD(subtotal), false);
        if (totalDisc > 0) r.pair(Str.td("document.item.discount.2"), "-" + MD(totalDisc), false);
        if (b.d("discountPkr") > 0) r.pair(Str.td("document.bill.discount.2"), "-" + MD(b.d("discountPkr")), false);
        List<SkyDb.Row> chrgs = db.query("SELECT * FROM billCharges WHERE billId=? ORDER BY id", String.valueOf(billId));
        for (SkyDb.Row ch : chrgs) r.pair(ch.s("name") + ":", MD(ch.d("amountPkr")), false);
        if (b.d("taxPkr") > 0) r.pair(Str.td("document.sales.tax") + ":", MD(b.d("taxPkr")), false);
        // The printed total is read from bills.totalPkr, not rebuilt from the rows above.
        r.pair(Str.td("document.total"), MD(b.d("totalPkr")), true);
        double recv = db.billSettled(billId);
        r.pair(Str.td("document.received.4"), MD(recv), false);
        // The balance is clamped at zero, so a total of 500 with 600 received prints 0 rather than
        // a negative amount.
        r.pair(Str.td("document.balance.due"), MD(Math.max(0, b.d("totalPkr") - recv)), true);
        if (!b.s("note").isEmpty()) { r.blank(); r.left(Str.td("ui.note.2") + b.s("note")); }
        r.rule();
        r.center(Str.td("document.thank.you.for.your.business"));
        if (BrandingRuntime.current(a).showPoweredBy) r.center("Powered by Example Books");
        r.center(Str.td("document.app_version"));
        return r.toBytes();
    }

    /* ----------------------------------------------------------- */
    /*  Statement                                                  */
    /* ----------------------------------------------------------- */
    public static void printStatement(MainActivity a, boolean isBuyer, long custId) {
        try {
            byte[] data = statementReceiptBytes(a, isBuyer, custId);
            BtPrint.send(a, data, toastDone(a));
        } catch (Exception e) { Ui.toast(a, Ui.userError(e)); }
    }

    public static byte[] statementReceiptBytes(MainActivity a, boolean isBuyer, long custId) {
        int cols = EscPos.colsFor(BtPrint.paperMm(a.db));
        EscPos.Receipt r = new EscPos.Receipt(cols);
        String hdr = Profile.company(a); if (hdr.isEmpty()) hdr = Str.td("document.sky.trader");
        r.center(hdr, true);
        if (!Profile.phone(a).isEmpty()) r.center(Profile.phone(a));
        r.rule();
        r.center(Str.td("document.party.account.statement"), true);
        // The statement body is produced as plain text, and each of its lines goes through left,
        // which wraps it again to the receipt width.
        String txt = Docs.partyStatementText(a, isBuyer, custId);
        for (String line : txt.split("\n")) r.left(line);
        r.rule();
        r.center(Str.td("document.thank.you"));
        return r.toBytes();
    }

    /* ----------------------------------------------------------- */
    /*  Test receipt                                               */
    /* ----------------------------------------------------------- */
    public static void printTest(MainActivity a) {
        int cols = EscPos.colsFor(BtPrint.paperMm(a.db));
        EscPos.Receipt r = new EscPos.Receipt(cols);
        String hdr = Profile.company(a); if (hdr.isEmpty()) hdr = Str.td("document.sky.trader");
        r.center(hdr, true);
        r.center(Str.td("document.test.print"));
        r.rule();
        r.left(Str.td("document.the.printer.is.connected.and"));
        r.pair(Str.td("document.paper"), BtPrint.paperMm(a.db) + "mm", false);
        r.pair(Str.td("document.amount.example"), MD(1234.50), false);
        r.rule();
        r.center(Str.td("document.thank.you"));
        // Unlike the other two print paths, exceptions here are not caught and reach the caller.
        BtPrint.send(a, r.toBytes(), toastDone(a));
    }
}
