/*
 * Shows a delivery challan and offers only the actions its status allows. A draft can be edited or
 * dispatched. Dispatched and part-invoiced challans can be converted to an invoice or have goods
 * returned. Only a dispatched challan can be cancelled, and drafts or cancelled challans can be
 * deleted. Dispatch checks stock per product against the negative-stock policy, then freezes each
 * line's cost in one transaction. Returns are recorded at that frozen cost, and
 * Challans.refreshStatus then recomputes the challan's status.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A delivery challan: detail, dispatch, convert to an invoice, goods return, cancel and delete. */
class ChallanDetailScr {
    public static View create(final MainActivity m, final long challanId) {
        m.setHelpKey("challans");
        final SkyDb db = m.db;
        final SkyDb.Row ch = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(challanId));
        LinearLayout root = Ui.page(m);
        // A missing challan ends the build early, so no later code needs to handle a null row.
        if (ch == null) { root.addView(Ui.label(m, Str.t("challan.not.found"))); return Ui.scroll(m, root); }
        final SkyDb.Row cust = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(ch.l("customerId")));
        String st = ch.s("status");

        LinearLayout head = Ui.compactCard(m);
        head.addView(Ui.text(m, cust != null ? cust.s("name") : Str.t("ui.s54160"), 20, Ui.BLUE, true));
        head.addView(Ui.small(m, Str.t("document.challan.no") + Profile.docNo(m,"challan","DC-",challanId)
            + " • " + Ui.fmtDate(ch.s("challanDate"))
            + (ch.l("orderId") > 0 ? " • " + Str.t("challan.from.order") + ": " + Profile.docNo(m, "order", "", ch.l("orderId")) : "")));
        // Draft shows orange and cancelled shows red. Every other status, including part-invoiced,
        // shows green.
        head.addView(Ui.text(m, ChallansScr.statusText(st), 16,
            "draft".equals(st) ? Ui.ORANGE : "cancelled".equals(st) ? Ui.RED : Ui.GREEN, true));
        root.addView(head);

        /* Document share bar, plus sharing as text. */
        root.addView(ShareUi.bar(m, new DocRender.Maker() { public DocRender.Doc make() {
            return Docs.challanDoc(m, challanId);
        } }, new Runnable() { public void run() {
            DocRender.shareText(m, Str.t("challan.title") + " " + (cust != null ? cust.s("name"):""),
                Docs.challanText(m, challanId));
        } }));

        final List<SkyDb.Row> lines = db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?", String.valueOf(challanId));
        LinearLayout items = Ui.compactCard(m);
        items.addView(Ui.text(m, Str.t("ui.items.2"), 17, Ui.BLUE, true));
        for (SkyDb.Row i : lines) {
            double invQ = Challans.liveCoverage(db, i.id);
            double retQ = Challans.returnedQty(db, i.id);
            double rem  = Challans.remaining(db, i);
            // The displayed piece price is the stored price times the unit factor, and a factor of
            // zero or less counts as 1. For example, pricePkr 50 with unitFactor 12 shows 600.
            double piece = i.d("pricePkr") * (i.d("unitFactor") > 0 ? i.d("unitFactor") : 1);
            items.addView(Ui.label(m, i.s("productName") + " — " + Ui.num(i.d("qty"))
                + " × " + Ui.CUR + " " + Ui.money(piece) + " = " + Ui.CUR + " " + Ui.money(i.d("lineTotal"))));
            // Drafts skip the invoiced/returned/remaining line because nothing has left stock yet.
            if (!"draft".equals(st)) items.addView(Ui.small(m, Str.t("challan.line.state") + ": "
                + Str.t("challan.invoiced.qty") + " " + Ui.num(invQ) + " • " + Str.t("challan.returned.qty") + " " + Ui.num(retQ)
                + " • " + Str.t("challan.remaining.qty") + " " + Ui.num(rem)));
        }
        items.addView(Ui.text(m, Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(ch.d("totalPkr")), 18, Ui.INK, true));
        if (!ch.s("note").isEmpty()) items.addView(Ui.small(m, Str.t("ui.note.2") + ch.s("note")));
        root.addView(items);

        /* Invoices made from this challan's lines. */
        List<SkyDb.Row> invoices = db.query("SELECT DISTINCT b.id AS bid FROM billItems bi JOIN bills b ON b.id=bi.billId "
            + "WHERE bi.challanItemId IN (SELECT id FROM deliveryChallanItems WHERE challanId=?)", String.valueOf(challanId));
        if (!invoices.isEmpty()) {
            LinearLayout inv = Ui.compactCard(m);
            inv.addView(Ui.text(m, Str.t("challan.linked.invoices"), 16, Ui.BLUE, true));
            for (SkyDb.Row r : invoices)
                inv.addView(Ui.label(m, Str.t("challan.invoice.link")
                    + Profile.docNo(m,"sale","INV-", r.l("bid"))));
            root.addView(inv);
        }
        List<SkyDb.Row> rets = db.query("SELECT * FROM challanReturns WHERE challanId=? ORDER BY id", String.valueOf(challanId));
        if (!rets.isEmpty()) {
            LinearLayout ret = Ui.compactCard(m);
            ret.addView(Ui.text(m, Str.t("challan.returns.title"), 16, Ui.BLUE, true));
            for (SkyDb.Row r : rets)
                for (SkyDb.Row ri : db.query("SELECT * FROM challanReturnItems WHERE returnId=?", String.valueOf(r.id))) {
                    SkyDb.Row ci = db.one("SELECT productName FROM deliveryChallanItems WHERE id=?", String.valueOf(ri.l("challanItemId")));
                    // If the challan item row is gone, the product name is shown as empty.
                    ret.addView(Ui.label(m, Ui.fmtDate(r.s("returnDate")) + " — " + (ci != null ? ci.s("productName") : "") + " — " + Ui.num(ri.d("qty"))));
                }
            root.addView(ret);
        }

        if ("draft".equals(st)) {
            Button ed = Ui.bigButton(m, Str.t("challan.edit"), Ui.ORANGE);
            ed.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                m.push(new MainActivity.SF() { public View create(MainActivity a) { return ChallanFormScr.create(a, challanId); }});
            }});
            root.addView(ed);
            Button go = Ui.bigButton(m, Str.t("challan.dispatch"), Ui.GREEN);
            go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dispatch(m, db, challanId); } });
            root.addView(go);
        }
        if ("dispatched".equals(st) || "part-invoiced".equals(st)) {
            Button conv = Ui.bigButton(m, Str.t("challan.convert"), Ui.BLUE);
            conv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The challan id goes to the bill form through a static field set before the push.
                // The form is then opened as a new bill (id 0) for the challan's customer.
                BillFormScr.pendingChallanId = challanId;
                m.push(new MainActivity.SF() { public View create(MainActivity a) { return BillFormScr.create(a, 0, ch.l("customerId")); }});
            }});
            root.addView(conv);
            Button ret = Ui.bigButton(m, Str.t("challan.return.goods"), Ui.ORANGE);
            // The dialog receives the lines loaded when the screen was built, but it re-reads each
            // line's remaining quantity itself.
            ret.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { returnDialog(m, db, challanId, lines); } });
            root.addView(ret);
        }
        if ("dispatched".equals(st)) {
            Button cx = Ui.bigButton(m, Str.t("challan.cancel"), Ui.RED);
            cx.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                /* A locked period refuses the cancel. */
                if (PeriodLock.refuseIfLocked(m, db, ch.s("challanDate"), "challan")) return;
                Ui.confirm(m, Str.t("challan.cancel"), Str.t("challan.cancel.confirm"), new Ui.ConfirmCb() {
                    public void onYes() {
                        // The status change, audit entry and order reopening are committed
                        // together or not at all.
                        db.runInTxn(new Runnable() { public void run() {
                            ContentValues cv = new ContentValues(); cv.put("status", "cancelled");
                            db.update("deliveryChallans", cv, challanId);
                            SkyDb.audit(db.getWritableDatabase(), "challan", "challan-cancelled", challanId,
                                Profile.docNo(m, "challan", "DC-", challanId), Approvals.roleKey(m.role));
                            // An order delivered by challans is checked again without this one.
                            SkyDb.Row o = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(ch.l("orderId")));
                            // Only an order marked delivered and not yet billed is reset to
                            // pending and re-evaluated, so the cancelled challan no longer counts
                            // toward its delivery. If no order row is found, this step is skipped.
                            if (o != null && "delivered".equals(o.s("status")) && o.l("billId") == 0) {
                                ContentValues ov = new ContentValues(); ov.put("status", "pending");
                                db.update("orders", ov, o.id);
                                Challans.refreshOrderDelivery(db, o.id);
                            }
                        }});
                        // The toast and refresh run after the transaction, so the rebuilt screen
                        // shows the cancelled status.
                        Ui.toast(m, Str.t("challan.cancelled.toast"));
                        m.refresh();
                    }});
            }});
            root.addView(cx);
        }
        /* Only draft or cancelled challans may be deleted. */
        if (("draft".equals(st) || "cancelled".equals(st)) && Roles.mayDelete(m)) {
            Button del = Ui.bigButton(m, Str.t("challan.delete"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                ChallansScr.deleteChallan(m, db, challanId);
            } });
            root.addView(del);
        }
        return Ui.scroll(m, root);
    }

    /** Dispatch a draft challan: freeze each line's cost from the cost pool and mark it dispatched.
     *  The negative-stock policy decides whether a line may take stock below zero. */
    static void dispatch(final MainActivity m, final SkyDb db, final long challanId) {
        // The challan is re-read instead of using the screen's row, so one that is no longer a
        // draft is refused.
        final SkyDb.Row ch = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(challanId));
        if (ch == null || !"draft".equals(ch.s("status"))) { Ui.toast(m, Str.t("challan.not.found")); return; }
        if (PeriodLock.refuseIfLocked(m, db, ch.s("challanDate"), "challan")) return;
        /* Licence check before the goods go out. */
        if (!LicenseGuard.checkInvoice(m)) return;
        final List<SkyDb.Row> lines = db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?", String.valueOf(challanId));
        /* Each line is checked against the product's current stock. */
        final List<String> shorts = new ArrayList<String>();
        // Base quantities add up per product across lines. With stock 10 and two lines of 6 of the
        // same product, the first line leaves 4 and the second leaves -2, so only the second is
        // short.
        final Map<Long, Double> taken = new HashMap<Long, Double>();
        for (final SkyDb.Row i : lines) {
            // Shortage means stock minus the base quantity of this and earlier lines of the same
            // product falls below zero, with 1e-9 tolerance for rounding; stock 5 and baseQty 7
            // gives -2, so that line is short.
            Double prev = taken.get(i.l("productId"));
            double sum = (prev != null ? prev : 0) + i.d("baseQty");
            taken.put(i.l("productId"), sum);
            double after = db.productStock(i.l("productId")) - sum;
            if (after < -1e-9) {
                db.one("SELECT * FROM products WHERE id=?", String.valueOf(i.l("productId")));
                // Each shortage message shows the current stock and the stock left after this
                // line.
                shorts.add(i.s("productName") + ": " + Ui.num(db.productStock(i.l("productId"))) + " → " + Ui.num(after));
            }
        }
        final String negPolicy = UnitModel.negativeStock(db);
        // Under "block", any shortage stops the dispatch and audits the first short line. Under
        // "warn" the user confirms first. Under any other policy the dispatch goes ahead at once.
        if (!shorts.isEmpty() && "block".equals(negPolicy)) {
            SkyDb.audit(db.getWritableDatabase(), "challan", "challan-stock-blocked", challanId,
                Profile.docNo(m,"challan","DC-",challanId) + " · " + shorts.get(0), Approvals.roleKey(m.role));
            Ui.toast(m, Str.t("challan.stock.blocked") + " " + shorts.get(0)); return;
        }
        // One Runnable serves both the confirmed and the direct path, so both do the same work.
        final Runnable doDispatch = new Runnable() { public void run() {
            db.runInTxn(new Runnable() { public void run() {
                /* The goods leave at cost: freeze each line's cost from the pool. */
                for (SkyDb.Row i : lines) {
                    ContentValues ci = new ContentValues();
                    // Each line's cost is taken from the cost pool for its base quantity and
                    // stored on the line. Returns later use this stored cost.
                    ci.put("costPaisa", CostPool.relievePaisa(db, i.l("productId"), i.d("baseQty")));
                    db.update("deliveryChallanItems", ci, i.id);
                }
                ContentValues cv = new ContentValues(); cv.put("status", "dispatched");
                db.update("deliveryChallans", cv, challanId);
                /* Record a dispatch made despite short stock. */
                if (!shorts.isEmpty())
                    SkyDb.audit(db.getWritableDatabase(), "challan", "challan-stock-warning", challanId,
                        Profile.docNo(m,"challan","DC-",challanId) + " · " + shorts.size(), Approvals.roleKey(m.role));
                // Refreshing the linked order's delivery state is done inside the same transaction
                // as the status change.
                Challans.refreshOrderDelivery(db, ch.l("orderId"));
            }});
            Ui.toast(m, Str.t("challan.dispatch.done"));
            m.refresh();
        } };
        /* warn: ask for confirmation with the list of short lines. */
        if (!shorts.isEmpty() && "warn".equals(negPolicy)) {
            StringBuilder msg = new StringBuilder();
            // Short lines are joined one per line, and the trim removes the final newline.
            for (String s : shorts) msg.append(s).append("\n");
            Ui.confirm(m, Str.t("challan.stock.warn.title"), msg.toString().trim(), new Ui.ConfirmCb() {
                public void onYes() { doDispatch.run(); }});
        } else doDispatch.run();
    }

    /** Return goods off the challan: writes the returns table and refreshes the challan's status. */
    static void returnDialog(final MainActivity m, final SkyDb db, final long challanId, final List<SkyDb.Row> lines) {
        LinearLayout box = Ui.col(m);
        final List<EditText> ets = new ArrayList<EditText>();
        final List<SkyDb.Row> open = new ArrayList<SkyDb.Row>();
        for (SkyDb.Row i : lines) {
            double rem = Challans.remaining(db, i);
            // Lines with nothing left to return get no input. The open and ets lists grow
            // together, so index i in one matches index i in the other.
            if (rem <= 1e-6) continue;
            open.add(i);
            box.addView(Ui.label(m, i.s("productName") + " — " + Str.t("challan.remaining.qty") + " " + Ui.num(rem)));
            EditText et = Ui.input(m, "0", true); ets.add(et); box.addView(et);
        }
        // If no line has a remaining quantity, no dialog is shown.
        if (open.isEmpty()) { Ui.toast(m, Str.t("challan.return.none")); return; }
        new AlertDialog.Builder(m).setTitle(Str.t("challan.return.goods")).setView(box)
            .setNegativeButton(Str.t("ui.cancel"), null)
            .setPositiveButton(Str.t("challan.return.save"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The return is dated today, so today's date is the one checked against the
                    // period lock.
                    if (PeriodLock.refuseIfLocked(m, db, SkyDb.today(), "challan")) return;
                    final List<double[]> plan = new ArrayList<double[]>();
                    for (int i = 0; i < open.size(); i++) {
                        // A blank or unparsable entry counts as 0.
                        double q = Ui.parse(ets.get(i).getText().toString(), 0);
                        if (q < 0) { Ui.toast(m, Str.t("challan.return.over")); return; }
                        // One negative entry or one entry above the line's current remaining
                        // quantity cancels the whole save. Nothing is written in that case.
                        if (q > Challans.remaining(db, open.get(i)) + 1e-9) { Ui.toast(m, Str.t("challan.return.over")); return; }
                        // Each plan entry holds the item id, product id and quantity as doubles.
                        // The ids are cast back to long when written.
                        if (q > 0) plan.add(new double[]{ open.get(i).id, open.get(i).l("productId"), q });
                    }
                    // If every entry is zero, the dialog closes without saving anything.
                    if (plan.isEmpty()) return;
                    db.runInTxn(new Runnable() { public void run() {
                        ContentValues cv = new ContentValues();
                        cv.put("challanId", challanId); cv.put("returnDate", SkyDb.today());
                        cv.put("createdBy", Approvals.roleKey(m.role)); cv.put("createdAt", SkyDb.nowIso());
                        // Each save creates one return header, and every item row points to it
                        // through rid.
                        long rid = db.insert("challanReturns", cv);
                        for (double[] p : plan) {
                            ContentValues ri = new ContentValues();
                            ri.put("returnId", rid); ri.put("challanItemId", (long) p[0]);
                            ri.put("productId", (long) p[1]); ri.put("qty", p[2]);
                            /* The return puts the goods back at the line's frozen cost. */
                            SkyDb.Row ci = db.one("SELECT costPaisa, baseQty FROM deliveryChallanItems WHERE id=?", String.valueOf((long) p[0]));
                            // The return cost is the quantity times the line's frozen unit cost,
                            // rounded to whole paisa. For example, quantity 3 at 1250.4 gives
                            // 3751.
                            ri.put("costPaisa", Math.round(p[2] * CostPool.challanLineUnitPaisa(ci)));
                            db.insert("challanReturnItems", ri);
                        }
                        // The status is recomputed only after all item rows exist, so it accounts
                        // for this return.
                        Challans.refreshStatus(db, challanId);
                    }});
                    Ui.toast(m, Str.t("challan.return.saved"));
                    m.refresh();
                }}).show();
    }
}
