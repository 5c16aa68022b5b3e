/*
 * Builds the detail screen for one sale bill. It shows a customer header, a share and action bar,
 * and a due-date card. Below those come a collapsible item list, a totals and receipts breakdown,
 * an optional attached image, and a bottom bar for delete, edit and thermal print. create reads
 * the bill row once, and every click handler captures that row, so later actions use values as
 * loaded when the screen was built. recordPayment collects an amount through a dialog, inserts a
 * payments row, then calls host.refresh().
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class BillDetailScr {


/**
 * Sets the help key and route before any lookup, so both are set even when the bill id matches no
 * row.
 */
public static View create(final MainActivity host, final long billId) {
    host.setHelpKey("billdetail");
    host.setRoute("bill", billId);
    final SkyDb db = host.db;
    final SkyDb.Row b = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(billId));
    LinearLayout root = Ui.page(host);
    // A missing bill gives a scrollable page holding only a message, and the customer lookup is
    // skipped.
    if (b == null) { root.addView(Ui.label(host, Str.t("ui.bill.not.found"))); return Ui.scroll(host, root); }


        // co is null when no customer row matches, so each later use of it falls back to the
        // bill's own fields or an empty string.
        final SkyDb.Row co = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(b.l("customerId")));
        double settled = db.billSettled(billId);
        double due = db.billDue(b);
        boolean hasDue = due > 0;
        // A bill counts as overdue only if something is still due, so a fully paid bill with a
        // past due date stays non-overdue. The date test is a plain string compareTo against
        // SkyDb.today(), so it orders correctly only when both strings share one fixed-width,
        // year-first layout.
        boolean overdue = hasDue
                && b.s("dueDate") != null && !b.s("dueDate").isEmpty()
                && b.s("dueDate").compareTo(SkyDb.today()) < 0;


        LinearLayout head = Ui.row(host);
        LinearLayout headText = Ui.col(host);
        headText.addView(Ui.text(host, co != null ? co.s("name") : Str.t("ui.s54160"), 20, Ui.BLUE, true));
        // The phone stored on the bill wins over the customer's phone. If neither exists, the
        // phone view is left out below.
        String phone = !b.s("billingPhone").isEmpty()
                ? b.s("billingPhone") : (co != null ? co.s("phone") : "");
        // The time suffix takes characters 11 to 15 of createdAt, the hh:mm part of an ISO-style
        // timestamp. The length check of at least 16 keeps substring from throwing on shorter
        // values.
        String billMeta = Str.t("document.bill.no.2")
                + Profile.docNo(host, "bill", "", b.id)
                + " • " + Ui.fmtDate(b.s("billDate"))
                + (Profile.addTimeOnTxn(host) && b.s("createdAt").length() >= 16
                        ? " • " + b.s("createdAt").substring(11, 16) : "");
        if (phone.isEmpty()) headText.addView(Ui.small(host, billMeta));
        else {
            LinearLayout rMeta = Ui.row(host);
            rMeta.addView(Ui.small(host, billMeta + " • "));
            rMeta.addView(Ui.ltr(Ui.small(host, phone)));
            headText.addView(rMeta);
        }
        head.addView(headText, Ui.lpW(1));

        // The false flag builds the normal bill document; the delivery-note actions below make the
        // same call with true. The Runnable is the text-share path handed to ShareUi alongside the
        // document maker.
        head.addView(ShareUi.iconButton(host, new DocRender.Maker() {
            public DocRender.Doc make() { return Docs.billDoc(host, billId, false); }
        }, new Runnable() { public void run() { Invoice.shareText(host, billId); } }));

        head.addView(Ui.iconButton(host, 27, Ui.GREY, Str.t("vf.preview"),
                new View.OnClickListener() { public void onClick(View v) {
                    host.push(new MainActivity.SF() { public View create(MainActivity h) { return PreviewScr.create(h, billId); } });
                } }));
        root.addView(head);


        // lblA and actA are parallel lists: the label at index i belongs to the action at index i.
        // Entries must therefore always be added in pairs, as each block below does.
        final List<String> lblA = new ArrayList<String>();
        final List<Runnable> actA = new ArrayList<Runnable>();
        if (Profile.moduleOn(host, "deliveryNote")) {
            lblA.add(Str.t("ui.delivery.note"));
            actA.add(new Runnable() { public void run() {
                ShareUi.choose(host, new DocRender.Maker() {
                    public DocRender.Doc make() { return Docs.billDoc(host, billId, true); }
                }, new Runnable() { public void run() { Invoice.shareDeliveryText(host, billId); } });
            } });
        }
        lblA.add(Str.t("ui.record.payment"));
        actA.add(new Runnable() { public void run() { recordPayment(host, b, billId); } });
        // The return action needs both the returns module and Roles.can(host, 10); the bottom
        // button near the end uses the same two checks.
        if (Profile.moduleOn(host, "returns") && Roles.can(host, 10)) {
            lblA.add(Str.t("ui.sale.return.credit.note"));
            actA.add(new Runnable() { public void run() {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return ReturnFormScr.create(h, "sale", b.l("customerId"), billId, 0L);
                } });
            } });
        }

        root.addView(ShareUi.bar(host, new DocRender.Maker() {
            public DocRender.Doc make() { return Docs.billDoc(host, billId, false); }
        }, new Runnable() { public void run() { Invoice.shareText(host, billId); } },
            lblA.toArray(new String[0]), actA.toArray(new Runnable[0])));


        LinearLayout dueRow = Ui.compactCard(host);
        if (b.s("dueDate") != null && !b.s("dueDate").isEmpty()) dueRow.addView(Ui.text(host,
                Str.t("ui.payment.due.date.2") + Ui.fmtDate(b.s("dueDate"))
                    + (overdue ? Str.t("ui.overdue.3") : ""), 15,
                overdue ? Ui.RED : Ui.GREY, true));
        // The billing name appears only when it differs from the customer's name, or when there is
        // no customer to compare with.
        if (!b.s("billingName").isEmpty() && (co == null || !b.s("billingName").equals(co.s("name"))))
            dueRow.addView(Ui.label(host, Str.t("document.billing.name.2") + b.s("billingName")));

        if (co != null) {
            // The figure is the customer's balance from db.customerBalance, not just this bill's
            // due, and it is drawn in red whatever its sign.
            double custDue = db.customerBalance(co.id);
            dueRow.addView(Ui.text(host, Str.t("ui.this.customer.s.total.outstanding") + Ui.CUR + " " + Ui.money(custDue), 16, Ui.RED, true));
        }
        String shipA = !b.s("shipAddress").isEmpty()
                ? b.s("shipAddress") : (co != null ? co.s("shipAddress") : "");
        if (!shipA.isEmpty()) dueRow.addView(Ui.small(host, Str.t("ui.delivery.address.2") + shipA));
        root.addView(dueRow);


        final LinearLayout itemsBox = Ui.col(host);
        // The trailing glyph shows state: ▽ while the item list is shown, ▷ while it is hidden.
        final TextView btn = Ui.text(host, Str.t("v3121.billed.items") + "  ▽", 17, Ui.BLUE, true);
        btn.setBackgroundColor(Ui.SURFACE2);
        btn.setPadding(Ui.dp(host, 12), Ui.dp(host, 10), Ui.dp(host, 12), Ui.dp(host, 10));
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The toggle reads the box's current visibility rather than keeping its own flag, so
            // it cannot drift out of step with the view.
            boolean open = itemsBox.getVisibility() != View.VISIBLE;
            itemsBox.setVisibility(open ? View.VISIBLE : View.GONE);
            btn.setText(Str.t("v3121.billed.items") + (open ? "  ▽" : "  ▷"));
        } });
        root.addView(btn);
        root.addView(itemsBox);

        // idx numbers the items from 1 in query order.
        int idx = 0;
        for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(billId))) {
            idx++;
            LinearLayout card = Ui.compactCard(host);
            LinearLayout lr = Ui.row(host);
            lr.addView(Ui.text(host, "#" + idx + " " + it.s("productName"), 17, Ui.INK, true), Ui.lpW(1));
            lr.addView(Ui.text(host, Ui.CUR + " " + Ui.money(it.d("lineTotal")), 19, Ui.INK, true));
            card.addView(lr);
            // The line shows stored values as they are, so the right-hand total is lineTotal from
            // the row, not bags times price worked out here.
            String qty = Ui.num(it.d("bags")) + " " + Docs.unitOf(db, it) + " × " + Ui.CUR + " "
                    + Ui.money(it.d("pricePkr")) + " = " + Ui.CUR + " "
                    + Ui.money(it.d("lineTotal"));
            if (it.d("freeBags") > 0) qty += "  •  + " + Ui.num(it.d("freeBags")) + Str.t("ui.free.2");
            card.addView(Ui.small(host, qty));
            // The after-discount figure is lineTotal minus discountPkr; for example, 1000 with a
            // 50 discount shows 950.
            if (it.d("discountPkr") > 0) card.addView(Ui.text(host,
                    Str.t("ui.discount.5") + Ui.num(it.d("discountPct")) + "%): − "
                            + Ui.CUR + " " + Ui.money(it.d("discountPkr"))
                            + Str.t("ui.after.discount") + Ui.CUR + " "
                            + Ui.money(it.d("lineTotal") - it.d("discountPkr")),
                    15, Ui.ORANGE, true));
            itemsBox.addView(card);
        }


        LinearLayout totCol = Ui.compactCard(host);
        totCol.addView(Ui.text(host, Str.t("ui.calculation.total.balance"), 17, Ui.BLUE, true));
        // The items are queried a second time just to add up line totals and item discounts for
        // the breakdown.
        double iTot = 0, iDisc = 0;
        for (SkyDb.Row it : db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(billId))) {
            iTot += it.d("lineTotal"); iDisc += it.d("discountPkr");
        }
        List<SkyDb.Row> charges = db.query("SELECT * FROM billCharges WHERE billId=?", String.valueOf(billId));
        double chgTot = 0; for (SkyDb.Row ch : charges) chgTot += ch.d("amountPkr");
        // The subtotal breakdown appears only when there is an item discount, a bill discount or
        // any charge. A bill with none of these jumps straight to the total line.
        if (iDisc > 0 || b.d("discountPkr") > 0 || chgTot > 0) {
            totCol.addView(Ui.label(host, Str.t("ui.subtotal.3") + Ui.CUR + " " + Ui.money(iTot)));
            if (iDisc > 0) totCol.addView(Ui.label(host, Str.t("document.item.discount.3") + Ui.CUR + " " + Ui.money(iDisc)));
            if (b.d("discountPkr") > 0) totCol.addView(Ui.label(host, Str.t("document.bill.discount.3") + Ui.CUR + " " + Ui.money(b.d("discountPkr"))));
            for (SkyDb.Row ch : charges)
                totCol.addView(Ui.label(host, ch.s("name") + ": +" + Ui.CUR + " " + Ui.money(ch.d("amountPkr"))));
        }
        if (FreightCore.showLine(b.s("freightMode"), b.l("freightPaisa"))) {
            // Freight is stored in paisa and turned into rupees through FreightCore.rupeesOf
            // before display.
            double fr = FreightCore.rupeesOf(b.l("freightPaisa"));
            totCol.addView(Ui.small(host, Str.t("tl.freight") + ": " + Ui.CUR + " " + Ui.money(fr) + " (" + Str.t("tl.freight.in.bill") + ")"));
        }
        if (FreightCore.showMark(b.s("freightMode")))
            totCol.addView(Ui.text(host, Str.t("tl.freight.mark"), 15, Ui.BLUE, true));
        // Delivery done by the firm is shown for information and labelled as not part of the bill
        // total.
        if (b.l("deliveryByUs") == 1 && b.d("deliveryCostPkr") > 0)
            totCol.addView(Ui.small(host, Str.t("ui.on.us.3") + Profile.freightLabel(host) + ": "
                    + Ui.CUR + " " + Ui.money(b.d("deliveryCostPkr")) + Str.t("ui.not.included.in.the.bill")));
        totCol.addView(Ui.text(host, Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(b.d("totalPkr")), 18, Ui.INK, true));
        // lyRed holds points in slot 0 and their money value in slot 1. The line is shown only
        // when the points count is positive.
        double[] lyRed = Loyalty.redeemedForBill(db, billId);
        if (lyRed[0] > 0)
            totCol.addView(Ui.label(host, Str.t("v3121.loyalty.redeemed") + ": −" + Ui.CUR + " " + Ui.money(lyRed[1]) + " (" + Ui.num(lyRed[0]) + " ★)"));
        double lyEarn = Loyalty.earnedForBill(db, billId);
        if (lyEarn > 0)
            totCol.addView(Ui.text(host, Str.t("v3121.loyalty.point.awarded") + " ★ " + Ui.num(lyEarn), 16, Ui.BLUE, true));
        // Each direct receipt shows amount plus discount, so a 900 payment with a 100 discount
        // reads as 1000, with a note that it includes the discount.
        for (SkyDb.Row pm : db.query("SELECT * FROM payments WHERE billId=? ORDER BY id", String.valueOf(billId)))
            totCol.addView(Ui.small(host, Str.t("ui.receipt") + Ui.CUR + " " + Ui.money(pm.d("amountPkr") + pm.d("discountPkr"))
                    + Str.t("ui.source") + BankScr.accountName(host, pm.l("accountId")) + " • " + Ui.fmtDate(pm.s("paymentDate"))
                    + (pm.d("discountPkr") > 0 ? Str.t("ui.including.discount") : "")));

        // Allocations link payments recorded elsewhere to this bill. An allocation whose payment
        // row no longer exists is skipped rather than shown with blank fields.
        for (SkyDb.Row al : db.query("SELECT * FROM paymentAllocations WHERE docArr='bills' AND docId=? ORDER BY id", String.valueOf(billId))) {
            SkyDb.Row pc = db.one("SELECT * FROM payments WHERE id=?", String.valueOf(al.l("paymentId")));
            if (pc == null) continue;
            totCol.addView(Ui.small(host, Str.t("ui.receipt") + Ui.CUR + " " + Ui.money(al.d("amountPkr"))
                    + Str.t("ui.source") + BankScr.accountName(host, pc.l("accountId"))
                    + " • " + Ui.fmtDate(pc.s("paymentDate"))));
        }
        double returned = db.billReturned(billId);
        // The remaining amount is the bill total minus returns, shown only when something was
        // returned.
        if (returned > 0)
            totCol.addView(Ui.label(host, Str.t("v3121.remaining.amount") + Ui.CUR + " " + Ui.money(b.d("totalPkr") - returned)));
        // settled and due come from the SkyDb helpers called at the top, not from the receipt
        // lines listed above. The balance is drawn red while due is positive and green otherwise.
        totCol.addView(Ui.label(host, Str.t("ui.received.5") + Ui.CUR + " " + Ui.money(settled)));
        totCol.addView(Ui.text(host, Str.t("ui.balance.outstanding") + Ui.CUR + " " + Ui.money(due),
                24, hasDue ? Ui.RED : Ui.GREEN, true));
        if (!b.s("note").isEmpty()) totCol.addView(Ui.small(host, Str.t("ui.note.2") + b.s("note")));
        root.addView(totCol);
        DocFields.renderInto(host, root, "bill", billId);
        ExtraFields.renderInto(host, root, "firm", "firm", 0);

        {
            // The image section appears only when an attachment value is stored and ItemImages.has
            // confirms it, so a stale reference adds no empty header.
            String ip = DocFields.attachValue(db, "bill", billId);
            if (!ip.isEmpty() && ItemImages.has(host, ip)) {
                root.addView(Ui.sectionHeader(host, Str.t("v3121.add.document")));
                ImageView iv = new ImageView(host);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 200));
                ip2.setMargins(Ui.dp(host, 10), Ui.dp(host, 2), Ui.dp(host, 10), Ui.dp(host, 2));
                iv.setLayoutParams(ip2);
                root.addView(iv);
                ItemImages.show(iv, ip, 900);
            }
        }

        // This button runs the same recordPayment as the action bar entry.
        Button rec = Ui.bigButton(host, Str.t("ui.record.payment"), Ui.GREEN);
        rec.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { recordPayment(host, b, billId); } });
        root.addView(rec);
        // The conditions here repeat those used for the action bar, so the delivery-note and
        // return buttons show exactly when their bar entries do.
        if (Profile.moduleOn(host, "deliveryNote")) {
            Button dn = Ui.bigButton(host, Str.t("ui.create.delivery.note"), Ui.ORANGE);
            dn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                ShareUi.choose(host, new DocRender.Maker() {
                    public DocRender.Doc make() { return Docs.billDoc(host, billId, true); }
                }, new Runnable() { public void run() { Invoice.shareDeliveryText(host, billId); } });
            } });
            root.addView(dn);
        }
        if (Profile.moduleOn(host, "returns") && Roles.can(host, 10)) {
            Button rt = Ui.bigButton(host, Str.t("ui.sale.return.credit.note"), Ui.ORANGE);
            rt.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return ReturnFormScr.create(h, "sale", b.l("customerId"), billId, 0L);
                } });
            } });
            root.addView(rt);
        }

        LinearLayout bb = Ui.bottomBar(host);
        // Delete appears only for roles allowed to delete. guardEdit wraps it, then a confirmation
        // dialog.
        if (Roles.mayDelete(host)) {
            Button del = Ui.barButton(host, Str.t("ui.delete.2"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(host, Str.t("dialog.delete.this.bill"),
                            Str.t("dialog.the.bill.its.items.and"),
                            new Ui.ConfirmCb() { public void onYes() {
                                // The period lock is checked at confirmation time against the bill
                                // date. When refuseIfLocked returns true, nothing is deleted and
                                // the screen stays open.
                                if (PeriodLock.refuseIfLocked(host, db, b.s("billDate"), "bill")) return;
                                BillsScr.deleteBill(db, billId);
                                Ui.toast(host, Str.t("toast.bill.deleted"));
                                // After deleting, the screen goes back because its bill row no
                                // longer exists.
                                host.back();
                            } });
                } });
            } });
            bb.addView(del, Ui.barBtnLp(host));
        }
        Button ed = Ui.barButton(host, Str.t("ui.edit"), Ui.BLUE);
        ed.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.guardEdit(new Runnable() { public void run() {
                // Editing opens BillFormScr for the same bill id through pushParkable, also behind
                // guardEdit.
                host.pushParkable(new MainActivity.SF() { public View create(MainActivity h) { return BillFormScr.create(h, billId); } }, null);
            } });
        } });
        bb.addView(ed, Ui.barBtnLp(host));
        Button thp = Ui.barButton(host, Str.t("ui.thermal"), Ui.ORANGE);
        // Thermal printing needs only the bill id; EscPosDocs.printBill loads the data itself.
        thp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { EscPosDocs.printBill(host, billId); } });
        bb.addView(thp, Ui.barBtnLp(host));
        return Ui.withBar(host, root, bb);
    
}

/**
 * b is the bill row captured when the screen was built. Its customer id is written on the receipt,
 * and it is passed to the balance block shown in the dialog.
 */
static void recordPayment(final MainActivity host, final SkyDb.Row b, final long billId) {
    final SkyDb db = host.db;

    PartiesScr.amountDialog2(host, Str.t("ui.receipt.bill.no") + Profile.docNo(host, "bill", "", billId), "",
            PartiesScr.balanceBlock(host, db, true, b.l("customerId"), b, true),
            new PartiesScr.AmountCb2() { public void onAmount(double amt, double disc, long accId, String note, String date) {
        // Input is rejected only when both amount and discount are zero or less. A zero amount
        // with a positive discount is accepted as a discount-only receipt.
        if (amt <= 0 && disc <= 0) { Ui.toast(host, Str.t("toast.enter.an.amount")); return; }

        ContentValues cv = new ContentValues();
        cv.put("customerId", b.l("customerId"));
        cv.put("billId", billId);
        cv.put("amountPkr", amt);
        cv.put("discountPkr", disc);
        // accountId is put only for a positive id, so the column is left out of the insert
        // otherwise.
        if (accId > 0) cv.put("accountId", accId);
        cv.put("paymentDate", date);
        cv.put("note", note);
        cv.put("createdAt", SkyDb.nowIso());
        db.insert("payments", cv);
        Ui.toast(host, Str.t("toast.receipt.recorded"));
        // Refreshing after the insert is what makes the new receipt and the changed balance
        // appear, since this screen's figures were computed once in create.
        host.refresh();
    } });
}

}
