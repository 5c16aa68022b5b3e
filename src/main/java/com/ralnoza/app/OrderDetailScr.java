/*
 * Shows one sale order read from the orders, customers and orderItems tables, and builds its
 * buttons from the order's status. Only a pending order offers a delivery date, deliver, edit,
 * delivery challan and cancel. Only a delivered order with a bill id offers to open that bill, and
 * delete depends on Roles.mayDelete. deliver first checks stock per product. It then writes the
 * bill header, the bill lines and the order's new status inside one db.runInTxn call. Every other
 * screen is opened through a.push with an SF factory.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sale order view: header, lines and total; a pending order can be
 * delivered (the bill is made from its lines), edited, sent to a delivery
 * challan or cancelled; any order can be shared or deleted.
 */
class OrderDetailScr {
    public static View create(final MainActivity a, final long orderId) {
        a.setHelpKey("orders");
        final SkyDb db = a.db;
        // The order row is read once when the screen is built. Later button handlers, including
        // deliver and view bill, use this snapshot.
        final SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(orderId));
        LinearLayout c = Ui.page(a);
        // With no such order, the screen shows only a message and no buttons.
        if (o == null) { c.addView(Ui.label(a, Str.t("ui.order.not.found"))); return Ui.scroll(a, c); }
        // A missing customer row shows a fallback label in place of the name.
        SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(o.l("customerId")));
        final String status = o.s("status");
        final boolean pending = "pending".equals(status);
        final boolean delivered = "delivered".equals(status);

        LinearLayout head = Ui.compactCard(a);
        head.addView(Ui.text(a, cust != null ? cust.s("name") : Str.t("ui.s54160"), 20, Ui.BLUE, true));
        // The due date part is left out when it is empty. Any status other than pending or
        // delivered is labelled cancelled.
        head.addView(Ui.small(a, Str.t("document.order.no.2") + Profile.docNo(a, "order", "", orderId)
                + " \u2022 " + Ui.fmtDate(o.s("orderDate"))
                + (o.s("dueDate").isEmpty() ? "" : Str.t("ui.delivery.date") + Ui.fmtDate(o.s("dueDate")))
                + " \u2022 " + Str.t(pending ? "document.pending" : delivered ? "ui.delivered" : "ui.cancelled")));
        head.addView(Ui.text(a, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(o.d("totalPkr")), 18, Ui.INK, true));
        if (!o.s("note").isEmpty()) head.addView(Ui.small(a, Str.t("ui.note.2") + o.s("note")));
        c.addView(head);

        LinearLayout items = Ui.compactCard(a);
        items.addView(Ui.text(a, Str.t("ui.items.2"), 17, Ui.BLUE, true));
        for (SkyDb.Row it : db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(orderId))) {
            // Lines are stored per base unit; a line taken in another unit shows in that unit.
            double f = it.d("unitFactor") > 0 ? it.d("unitFactor") : 1;
            // With no positive unitFactor, the factor is 1 and no unit name is shown, so quantity
            // and price appear as stored.
            String unit = it.d("unitFactor") > 0 ? " " + it.s("unitId") : "";
            items.addView(Ui.label(a, it.s("productName") + " \u2014 " + Ui.num(it.d("bags") / f) + unit
                    + " \u00d7 " + Ui.CUR + " " + Ui.money(it.d("pricePkr") * f)
                    + " = " + Ui.CUR + " " + Ui.money(it.d("lineTotal"))));
        }
        c.addView(items);

        // The full document is built only when the maker is called, and the plain-text body only
        // when the runnable runs. Both are handed to ShareUi.choose.
        final DocRender.Maker maker = new DocRender.Maker() {
            public DocRender.Doc make() { return Docs.orderDoc(a, orderId); } };
        final Runnable text = new Runnable() { public void run() {
            DocRender.shareText(a, Str.t("document.order"), Docs.orderText(a, orderId)); } };
        Button share = Ui.bigButton(a, Str.t("ui.share"), Ui.BLUE);
        share.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            ShareUi.choose(a, maker, text); } });
        c.addView(share);

        if (pending) {
            c.addView(Ui.label(a, Str.t("ui.date.2")));
            // The date defaults to today. deliver uses it as the bill date and as the start of the
            // due-date count.
            final Ui.DateField dateF = new Ui.DateField(a, SkyDb.today());
            c.addView(dateF.view);
            Button deliver = Ui.bigButton(a, Str.t("ui.deliver.create.bill"), Ui.GREEN);
            deliver.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(a, Str.t("ui.deliver.create.bill"), Str.t("ui.a.bill.is.made.from"), new Ui.ConfirmCb() { public void onYes() {
                    // The license check runs after confirmation and before anything is written.
                    if (!LicenseGuard.checkInvoice(a)) return;
                    final long billId = deliver(a, o, dateF.getIso());
                    // A result of 0 means deliver refused and has already shown a toast, so
                    // nothing more happens.
                    if (billId <= 0) return;
                    Ui.toast(a, Str.t("toast.bill.created.no") + Profile.docNo(a, "bill", "", billId));
                    a.push(new MainActivity.SF() { public View create(MainActivity ax) { return BillDetailScr.create(ax, billId); } });
                }});
            }});
            c.addView(deliver);

            Button edit = Ui.bigButton(a, Str.t("ui.edit.2"), Ui.GREY);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Editing goes through a.guardEdit before the order form is opened.
                a.guardEdit(new Runnable() { public void run() {
                    a.push(new MainActivity.SF() { public View create(MainActivity ax) { return OrderFormScr.create(ax, orderId); } });
                }});
            }});
            c.addView(edit);

            Button challan = Ui.bigButton(a, Str.t("ui.create.delivery.note"), Ui.GREY);
            challan.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity ax) { return ChallanFormScr.create(ax, 0, orderId); } });
            }});
            c.addView(challan);

            Button cancel = Ui.bigButton(a, Str.t("ui.cancel.order"), Ui.ORANGE);
            cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(a, Str.t("ui.cancel.order"), Str.t("ui.the.order.is.marked.cancelled"), new Ui.ConfirmCb() { public void onYes() {
                    // Cancelling changes only the status; the lines and total stay stored.
                    // a.refresh then runs.
                    ContentValues u = new ContentValues();
                    u.put("status", "cancelled");
                    db.update("orders", u, orderId);
                    Ui.toast(a, Str.t("toast.order.cancelled"));
                    a.refresh();
                }});
            }});
            c.addView(cancel);
        }
        // The bill button appears only for a delivered order that has a positive billId.
        if (delivered && o.l("billId") > 0) {
            Button view = Ui.bigButton(a, Str.t("ui.view.created.bill"), Ui.BLUE);
            view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity ax) { return BillDetailScr.create(ax, o.l("billId")); } });
            }});
            c.addView(view);
        }
        // Delete is offered for any status when the role allows it. The removal itself happens in
        // OrdersScr.deleteOrder.
        if (Roles.mayDelete(a)) {
            Button del = Ui.bigButton(a, Str.t("ui.delete"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Ui.confirm(a, Str.t("dialog.delete.this.order"), Str.t("dialog.the.order.and.its.items"), new Ui.ConfirmCb() { public void onYes() {
                    OrdersScr.deleteOrder(db, orderId);
                    Ui.toast(a, Str.t("toast.order.deleted"));
                    a.back();
                }});
            }});
            c.addView(del);
        }
        Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); } });
        c.addView(back);
        return Ui.scroll(a, c);
    }

    /**
     * Makes the bill from the order's lines on the given date and marks the order delivered
     * with its billId. Returns the bill id, or 0 when the negative-stock policy refuses it.
     */
    static long deliver(MainActivity a, final SkyDb.Row o, final String date) {
        final SkyDb db = a.db;
        // The lines are read once, before the stock check, and the same list fills the bill inside
        // the transaction.
        final List<SkyDb.Row> rows = db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(o.id));
        // With SkyDb.STOCK_OFF set, the stock check is skipped entirely.
        if (!SkyDb.STOCK_OFF) {
            // Quantities are summed per product so that split lines are checked together. For
            // example, lines of 10 and 15 for product 7 are checked as 25 against productStock(7).
            Map<Long, Double> need = new HashMap<>();
            for (SkyDb.Row it : rows) {
                Double q = need.get(it.l("productId"));
                need.put(it.l("productId"), (q == null ? 0 : q) + it.d("bags"));
            }
            for (Map.Entry<Long, Double> e : need.entrySet()) {
                // The first product refused by UnitModel.stockPolicy stops delivery before any
                // write, and the method returns 0.
                if (!UnitModel.stockPolicy(db, db.productStock(e.getKey()), e.getValue()).ok) {
                    Ui.toast(a, Str.t("unit.neg.blocked.msg"));
                    return 0;
                }
            }
        }
        // A one-element array lets the runnable store the new bill id for the return below.
        final long[] billId = {0};
        db.runInTxn(new Runnable() { public void run() {
            double sub = 0;
            // The subtotal is the sum of the stored line totals. Freight from the order is added
            // by FreightCore.grandTotal, with freightPaisa converted by rupeesOf, and the discount
            // is fixed at 0.
            for (SkyDb.Row it : rows) sub += it.d("lineTotal");
            ContentValues h = new ContentValues();
            h.put("customerId", o.l("customerId"));
            h.put("billDate", date);
            h.put("totalPkr", FreightCore.grandTotal(sub, o.s("freightMode"), FreightCore.rupeesOf(o.l("freightPaisa"))));
            h.put("discountPkr", 0);
            SkyDb.Row term = db.defaultTerm();
            // With a default payment term, the due date is the bill date plus the term's days.
            // Without one, neither termId nor dueDate is set.
            if (term != null) { h.put("termId", term.id); h.put("dueDate", SkyDb.addDays(date, (int) term.l("days"))); }
            h.put("freightMode", FreightCore.norm(o.s("freightMode")));
            h.put("freightPaisa", o.l("freightPaisa"));
            h.put("freightExpense", o.l("freightExpense"));
            h.put("deliveryByUs", 0); h.put("deliveryRatePkr", 0); h.put("deliveryCostPkr", 0);
            // The note carries the order's document number, which ties the bill back to its order.
            h.put("note", Str.t("document.order.no.2") + Profile.docNo(a, "order", "", o.id));
            h.put("createdAt", SkyDb.nowIso());
            billId[0] = db.insert("bills", h);
            for (SkyDb.Row it : rows) {
                ContentValues r = new ContentValues();
                r.put("billId", billId[0]); r.put("productId", it.l("productId"));
                r.put("productName", it.s("productName")); r.put("pricePkr", it.d("pricePkr"));
                r.put("bags", it.d("bags")); r.put("lineTotal", it.d("lineTotal"));
                // Unit fields are copied only when the line has a positive factor. baseQty equals
                // bags because order quantities are already in base units.
                if (it.d("unitFactor") > 0) {
                    r.put("unitId", it.s("unitId")); r.put("unitFactor", it.d("unitFactor"));
                    r.put("baseQty", it.d("bags"));
                }
                // A lot is copied only when the order line names one.
                if (!it.s("lotId").isEmpty()) r.put("lotId", it.s("lotId"));
                db.insert("billItems", r);
            }
            // The order is marked delivered with the bill's id inside the same runInTxn call as
            // the bill inserts.
            ContentValues u = new ContentValues();
            u.put("status", "delivered"); u.put("billId", billId[0]);
            db.update("orders", u, o.id);
        }});
        return billId[0];
    }
}
