/*
 * Builds the detail screen for one supplier purchase order. It loads the order and its supplier,
 * then stacks a header, a quick-action bar, an info card, a collapsible item list, a calculation
 * card with returns and payments, any attached document image, and buttons gated by role.
 * recordPayment opens an amount dialog, inserts a supplierPayments row and calls a.refresh(). It
 * is reached from both the action bar and the big green button. Delete and edit run through
 * guardEdit, and sharePurchase offers the same document-or-text share pair as the header icon.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class PurchaseDetailScr {

    /**
     * Returns a scrollable page wrapped with a bottom bar by Ui.withBar. The only early exit is
     * for a missing order.
     */
    public static View create(final MainActivity a, final long id) {
        a.setHelpKey("purchases");
        final SkyDb db = a.db;
        final SkyDb.Row o = db.one("SELECT * FROM supplierOrders WHERE id=?", String.valueOf(id));
        LinearLayout root = Ui.page(a);
        // With no matching order, only a not-found label is shown, with no actions and no bottom
        // bar.
        if (o == null) { root.addView(Ui.label(a, Str.t("ui.purchase.not.found"))); return Ui.scroll(a, root); }

        // s may be null when the supplier row is absent. Every later use checks for that and falls
        // back to a placeholder, the order's own fields or an empty string.
        final SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?",
                String.valueOf(o.l("supplierId")));
        // settled and due are computed once here. The Paid and Balance lines at the end show these
        // figures, not the sums of the rows listed above them.
        double settled = db.orderSettled(id);
        double due = db.orderDue(o);
        boolean hasDue = due > 0;
        String dd = o.s("dueDate");
        // The overdue check compares text, so it holds only while dueDate and SkyDb.today() use a
        // format whose text order matches date order. An order with nothing due or no due date is
        // never overdue.
        boolean overdue = hasDue && dd != null && !dd.isEmpty() && dd.compareTo(SkyDb.today()) < 0;

        // ---- Header: date, document no, supplier ----
        LinearLayout head = Ui.row(a);
        LinearLayout hl = Ui.col(a);
        hl.addView(Ui.text(a, s != null ? s.s("name") : Str.t("ui.s54160"), 20, Ui.BLUE, true));
        String sub1 = Str.t("ui.purchase.no.2") + Profile.docNo(a, "purchase", "", o.id) + " • " + Ui.fmtDate(o.s("orderDate"));
        // Contact = phone (the order's own billing phone, else the supplier's),
        // shown left-to-right after the document line.
        String contact = !o.s("billingPhone").isEmpty() ? o.s("billingPhone")
                : (s != null ? s.s("phone") : "");
        // Without a contact, the subtitle goes in as one line. Otherwise a row holds the subtitle
        // and the contact, and the contact is wrapped by Ui.ltr so a phone number keeps
        // left-to-right order.
        if (contact.isEmpty()) hl.addView(Ui.small(a, sub1));
        else {
            LinearLayout pr = Ui.row(a);
            pr.addView(Ui.small(a, sub1 + " • "));
            pr.addView(Ui.ltr(Ui.small(a, contact)));
            hl.addView(pr);
        }
        head.addView(hl, Ui.lpW(1));
        head.addView(ShareUi.iconButton(a,
                () -> Docs.purchaseDoc(a, id),
                () -> DocRender.shareText(a, Str.t("ui.purchase.document"), Docs.purchaseText(a, id))));
        root.addView(head);
        // Quick actions — record a payment or open the supplier debit/return
        // note, each only when the role allows it.
        List<String> actionLabels = new ArrayList<>();
        List<Runnable> actionRuns = new ArrayList<>();
        // Permission 13 is checked here, for the big pay button and for the delete/edit bar.
        // Change all three together, or the screen will offer payment in one place but not
        // another.
        if (Roles.can(a, 13)) {
            actionLabels.add(Str.t("ui.record.payment.2"));
            actionRuns.add(() -> recordPayment(a, o, id));
        }
        // The same module-and-role condition guards the orange return button further down. Both
        // open ReturnFormScr with this order as the reference and 0L as the fourth argument.
        if (Profile.moduleOn(a, "returns") && Roles.can(a, 10)) {
            actionLabels.add(Str.t("ui.purchase.return.debit.note"));
            actionRuns.add(() -> a.push(new MainActivity.SF() { public View create(MainActivity x) {
                return ReturnFormScr.create(x, "purchase", o.l("supplierId"), 0L, id); } }));
        }
        // Labels and runnables go in as parallel arrays, and index i of one matches index i of the
        // other. That holds only because each action adds one entry to both lists together.
        root.addView(ShareUi.bar(a,
                () -> Docs.purchaseDoc(a, id),
                () -> DocRender.shareText(a, Str.t("ui.purchase.document"), Docs.purchaseText(a, id)),
                actionLabels.toArray(new String[0]), actionRuns.toArray(new Runnable[0])));

        // ---- Info card: due date, supplier total ----
        LinearLayout inf = Ui.compactCard(a);
        if (dd != null && !dd.isEmpty()) {
            inf.addView(Ui.text(a, Str.t("ui.payment.due.date.2") + Ui.fmtDate(dd)
                    + (overdue ? Str.t("ui.overdue.3") : ""), 15, overdue ? Ui.RED : Ui.GREY, true));
        }
        // Bill-to name exactly as printed, when it differs from the supplier.
        if (!o.s("billingName").isEmpty()
                && (s == null || !o.s("billingName").equals(s.s("name"))))
            inf.addView(Ui.label(a, Str.t("document.billing.name.2") + o.s("billingName")));
        // supplierBalance is taken over the supplier id, so this figure is the supplier's overall
        // outstanding amount rather than this order's due.
        if (s != null) inf.addView(Ui.text(a,
                Str.t("ui.this.supplier.s.total.outstanding") + Ui.CUR + " " + Ui.money(db.supplierBalance(s.id)),
                16, Ui.RED, true));
        // Delivery address: the purchase's own, else the supplier's master
        // delivery address.
        String dAddr = o.s("shipAddress");
        // The purchase's own address wins, and the supplier's address is used only when the
        // order's is empty. With no supplier row and no order address, the line is omitted.
        if (dAddr.isEmpty() && s != null) dAddr = s.s("shipAddress");
        if (!dAddr.isEmpty()) inf.addView(Ui.small(a, Str.t("ui.delivery.address.2") + dAddr));
        root.addView(inf);

        // ---- collapsible list of the purchase items ----
        LinearLayout im = Ui.col(a);
        TextView ih = Ui.text(a, Str.t("ui.purchase.items") + "  ▽", 17, Ui.BLUE, true);
        ih.setBackgroundColor(Ui.SURFACE2);
        ih.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        // Visibility is toggled on each tap. The list starts visible, so the first tap hides it
        // and switches the arrow to ▷.
        ih.setOnClickListener(v -> {
            boolean open = im.getVisibility() != View.VISIBLE;
            im.setVisibility(open ? View.VISIBLE : View.GONE);
            ih.setText(Str.t("ui.purchase.items") + (open ? "  ▽" : "  ▷"));
        });
        root.addView(ih);
        root.addView(im);
        // k numbers the item cards from 1 in query order. For example, the third row returned is
        // shown as "#3".
        int k = 0;
        for (SkyDb.Row it : db.query(
                "SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(id))) {
            k++;
            LinearLayout ic = Ui.compactCard(a);
            LinearLayout ir = Ui.row(a);
            ir.addView(Ui.text(a, "#" + k + " " + it.s("itemName"), 17, Ui.INK, true), Ui.lpW(1));
            ir.addView(Ui.text(a, Ui.CUR + " " + Ui.money(it.d("lineTotal")), 19, Ui.INK, true));
            ic.addView(ir);
            ic.addView(Ui.small(a, Ui.num(it.d("qtyValue")) + " " + it.s("qtyUnit") + " × " + Ui.CUR + " "
                    + Ui.money(it.d("pricePerUnit")) + " = " + Ui.CUR + " " + Ui.money(it.d("lineTotal"))));
            // The batch line appears when either field is present. A missing batch shows a dash,
            // and a missing expiry drops that part.
            if (!it.s("batchNo").isEmpty() || !it.s("expiryDate").isEmpty())
                ic.addView(Ui.small(a, Str.t("ui.batch.2") + (it.s("batchNo").isEmpty() ? "—" : it.s("batchNo"))
                        + (it.s("expiryDate").isEmpty() ? "" : Str.t("ui.expiry") + Ui.fmtDate(it.s("expiryDate")))));
            im.addView(ic);
        }

        // ---- Calculation (total, payments, balance) + note in one card ----
        LinearLayout bal = Ui.compactCard(a);
        bal.addView(Ui.text(a, Str.t("ui.calculation.total.balance"), 17, Ui.BLUE, true));
        bal.addView(Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(o.d("totalPkr")),
                18, Ui.INK, true));
        // Sums totalPkr over every purchase return that references this order. For example, a
        // total of 1000 with returns of 150 and 50 gives retTotal 200 and a remaining amount of
        // 800. Those two lines appear only when retTotal is above 0.
        double retTotal = 0;
        for (SkyDb.Row rr : db.query(
                "SELECT * FROM returns WHERE kind='purchase' AND refOrderId=?", String.valueOf(id)))
            retTotal += rr.d("totalPkr");
        if (retTotal > 0) {
            bal.addView(Ui.label(a, Str.t("ui.purchase.return") + Ui.CUR + " " + Ui.money(retTotal)));
            bal.addView(Ui.label(a, Str.t("v3121.remaining.amount") + Ui.CUR + " " + Ui.money(o.d("totalPkr") - retTotal)));
        }
        // Payments are listed from two sources:
        // 1) each payment recorded against this order;
        for (SkyDb.Row pp : db.query(
                "SELECT * FROM supplierPayments WHERE orderId=? ORDER BY id", String.valueOf(id))) {
            // A direct payment shows its amount plus its discount. For example, 900 paid with 100
            // discount is listed as 1000 with the discount note.
            double paidSum = pp.d("amountPkr") + pp.d("discountPkr");
            bal.addView(Ui.small(a, Str.t("ui.payment") + Ui.CUR + " " + Ui.money(paidSum)
                    + Str.t("ui.source") + BankScr.accountName(a, pp.l("accountId")) + " • "
                    + Ui.fmtDate(pp.s("paymentDate"))
                    + (pp.d("discountPkr") > 0 ? Str.t("ui.including.discount") : "")));
        }
        // 2) any payment allocations made to this order.
        for (SkyDb.Row al : db.query(
                "SELECT * FROM paymentAllocations WHERE docArr='supplierOrders' AND docId=? ORDER BY id",
                String.valueOf(id))) {
            // Each allocation is looked up against its payment for the account and date. An
            // allocation whose payment row no longer exists is skipped, and the amount shown is
            // the allocated part rather than the payment's full amount.
            SkyDb.Row pf = db.one("SELECT * FROM supplierPayments WHERE id=?",
                    String.valueOf(al.l("paymentId")));
            if (pf == null) continue;
            bal.addView(Ui.small(a, Str.t("ui.payment") + Ui.CUR + " " + Ui.money(al.d("amountPkr"))
                    + Str.t("ui.source") + BankScr.accountName(a, pf.l("accountId")) + " • "
                    + Ui.fmtDate(pf.s("paymentDate"))));
        }
        bal.addView(Ui.label(a, Str.t("document.paid.2") + Ui.CUR + " " + Ui.money(settled)));
        bal.addView(Ui.text(a, Str.t("document.balance.payable.2") + Ui.CUR + " " + Ui.money(due),
                24, hasDue ? Ui.RED : Ui.GREEN, true));
        root.addView(bal);
        // The note is appended to bal after bal has been added to root, and it still shows because
        // bal is the same view already in the page.
        if (!o.s("note").isEmpty())
            bal.addView(Ui.small(a, Str.t("ui.note.2") + o.s("note")));

        // ---- attached document image (Add Document) — shown after the
        //      order's saved fields when it carries one ----
        DocFields.renderInto(a, root, "purchase", id);
        String attPath = DocFields.attachValue(db, "purchase", id);
        // The image section is added only when a path is stored and ItemImages.has accepts it. An
        // empty or unknown path adds nothing.
        if (!attPath.isEmpty() && ItemImages.has(a, attPath)) {
            root.addView(Ui.sectionHeader(a, Str.t("v3121.add.document")));
            ImageView pimg = new ImageView(a);
            pimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams pip = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(a, 200));
            pip.setMargins(Ui.dp(a, 10), Ui.dp(a, 2), Ui.dp(a, 10), Ui.dp(a, 2));
            pimg.setLayoutParams(pip);
            root.addView(pimg);
            ItemImages.show(pimg, attPath, 900);
        }

        // Prominent pay button
        if (Roles.can(a, 13)) {
            Button pay = Ui.bigButton(a, Str.t("ui.record.payment.2"), Ui.GREEN);
            pay.setOnClickListener(v -> recordPayment(a, o, id));
            root.addView(pay);
        }
        // Supplier return (debit note) — gated by both the returns module and
        // the role.
        if (Profile.moduleOn(a, "returns") && Roles.can(a, 10)) {
            Button ret = Ui.bigButton(a, Str.t("ui.purchase.return.debit.note"), Ui.ORANGE);
            ret.setOnClickListener(v -> a.push(new MainActivity.SF() { public View create(MainActivity x) {
                return ReturnFormScr.create(x, "purchase", o.l("supplierId"), 0L, id); } }));
            root.addView(ret);
        }

        // Bottom bar
        LinearLayout bar = Ui.bottomBar(a);
        if (Roles.can(a, 13)) {
            Button del = Ui.barButton(a, Str.t("ui.delete.2"), Ui.RED);
            // guardEdit runs first, and then a confirmation appears. The period lock is checked
            // only after the user says yes, and a locked period returns without deleting anything.
            // Otherwise the purchase is deleted, a toast is shown and the screen goes back.
            del.setOnClickListener(v -> a.guardEdit(() -> Ui.confirm(a, Str.t("dialog.delete.this.purchase"),
                    Str.t("dialog.the.purchase.its.items.and"), new Ui.ConfirmCb() {
                public void onYes() {
                    if (PeriodLock.refuseIfLocked(a, db, o.s("orderDate"), "purchase")) return;
                    PurchasesScr.deletePurchase(db, id);
                    Ui.toast(a, Str.t("toast.purchase.deleted"));
                    a.back();
                }
            })));
            bar.addView(del, Ui.barBtnLp(a));
            Button ed = Ui.barButton(a, Str.t("ui.edit"), Ui.BLUE);
            // Editing also passes through guardEdit and pushes PurchaseFormScr for this id through
            // pushParkable, with null as the second argument.
            ed.setOnClickListener(v -> a.guardEdit(() -> a.pushParkable(new MainActivity.SF() { public View create(MainActivity x) {
                return PurchaseFormScr.create(x, id); } }, null)));
            bar.addView(ed, Ui.barBtnLp(a));
        }
        return Ui.withBar(a, root, bar);
    }

    /** Record a supplier payment against this purchase — an amount and/or a
     *  discount, with an optional account. */
    static void recordPayment(final MainActivity a, final SkyDb.Row o, final long id) {
        final SkyDb db = a.db;
        PartiesScr.amountDialog2(a, Str.t("ui.payment.purchase.no") + Profile.docNo(a, "purchase", "", id), "",
                PartiesScr.balanceBlock(a, db, false, o.l("supplierId"), o, false),
                new PartiesScr.AmountCb2() {
            public void onAmount(double amt, double disc, long accId, String note, String date) {
                // Only an entry with both amount and discount at or below zero is refused. A
                // discount alone, such as amount 0 with discount 50, still inserts a payment row.
                if (amt <= 0 && disc <= 0) { Ui.toast(a, Str.t("toast.enter.an.amount")); return; }
                ContentValues pv = new ContentValues();
                pv.put("supplierId", o.l("supplierId"));
                pv.put("orderId", id);
                pv.put("amountPkr", amt);
                pv.put("discountPkr", disc);
                // accountId is written only for a positive id, so choosing no account leaves that
                // column out of the insert.
                if (accId > 0) pv.put("accountId", accId);
                pv.put("paymentDate", date);
                pv.put("note", note);
                pv.put("createdAt", SkyDb.nowIso());
                db.insert("supplierPayments", pv);
                Ui.toast(a, Str.t("toast.payment.recorded"));
                // Refreshing after the insert lets the page rebuild with the new payment included
                // in settled and due.
                a.refresh();
            }
        });
    }

    /** Share this purchase as a document or as plain text. */
    static void sharePurchase(final MainActivity a, final long id) {
        // Offers the same two share routes as the header icon and the action bar, without building
        // the page.
        ShareUi.choose(a, () -> Docs.purchaseDoc(a, id),
                () -> DocRender.shareText(a, Str.t("ui.purchase.document"), Docs.purchaseText(a, id)));
    }
}
