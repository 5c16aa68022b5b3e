/*
 * Builds the detail screen for one goods-received note and runs its state changes: posting a draft
 * into raw material receipts, cancelling it, handing open quantities to a supplier bill, and
 * returning goods to the supplier. create reads the grns row, its lines, linked bills and past
 * returns, then picks action buttons from the status string. The cancel, post and return paths
 * write inside db.runInTxn and then call a.refresh() so the screen is rebuilt. post turns a draft
 * into posted after the period lock and license checks. rejectionDialog checks entered quantities
 * against the remaining pools and the resulting material stock against the negative-stock policy,
 * then saves a rejection with its items and lowers the linked receipts.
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

/**
 * Holds only static methods and declares no fields, so every call reads its data fresh from the
 * SkyDb it is given.
 */
class GrnDetailScr {

    /**
     * Returns a scroll view around one vertical page. The cards go in a fixed order: header, share
     * bar, lines, three-way match, linked bills, past returns, then the buttons allowed by the
     * status. An unknown id yields a page with just a not-found label.
     */
    public static View create(final MainActivity a, final long grnId) {
        a.setHelpKey("grns");
        final SkyDb db = a.db;
        SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(grnId));
        LinearLayout page = Ui.page(a);
        if (g == null) { page.addView(Ui.label(a, Str.t("grn.not.found"))); return Ui.scroll(a, page); }
        // The supplier row may be missing; the header and the share text both handle a null sup
        // rather than failing.
        SkyDb.Row sup = db.one("SELECT * FROM suppliers WHERE id=?",
                String.valueOf(g.l("supplierId")));
        final String status = g.s("status");

        // header
        LinearLayout head = Ui.compactCard(a);
        head.addView(Ui.text(a, sup != null ? sup.s("name") : Str.t("ui.s54160"), 20, Ui.BLUE, true));
        // A poId of zero or less means the note was not raised from a purchase order, so the PO
        // reference is left out.
        head.addView(Ui.small(a, Str.t("document.grn.no") + Profile.docNo(a, "grn", "GRN-", grnId)
                + " • " + Ui.fmtDate(g.s("grnDate"))
                + (g.l("poId") > 0
                ? " • " + Str.t("grn.from.po") + ": " + Str.t("v310.po.no") + g.l("poId") : "")));
        // Draft shows orange and cancelled red; every other status string, including the billed
        // ones, shows green.
        head.addView(Ui.text(a, GrnsScr.statusText(status), 16,
                "draft".equals(status) ? Ui.ORANGE : "cancelled".equals(status) ? Ui.RED : Ui.GREEN, true));
        page.addView(head);
        // Both share callbacks are given grnId, not the rows loaded here, and run only when the
        // user taps the bar.
        page.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
            return Docs.grnDoc(a, grnId); } }, new Runnable() { public void run() {
            DocRender.shareText(a, Str.t("grn.title") + " " + (sup != null ? sup.s("name") : ""),
                    Docs.grnText(a, grnId)); } }));

        // lines + receiving position
        LinearLayout items = Ui.compactCard(a);
        items.addView(Ui.text(a, Str.t("ui.items.2"), 17, Ui.BLUE, true));
        List<SkyDb.Row> lines = db.query("SELECT * FROM grnItems WHERE grnId=?", String.valueOf(grnId));
        // Becomes true if any line still has quantity left to bill; it alone decides whether the
        // convert button appears further down.
        boolean anyOpen = false;
        for (SkyDb.Row li : lines) {
            // Billed and remaining quantities come from Grns per line. The 1e-6 threshold treats
            // floating-point residue, such as 0.0000001 left after billing, as fully billed.
            double billed = Grns.billedQty(db, li);
            double open = Grns.remainingQty(db, li);
            if (open > 1e-6) anyOpen = true;
            items.addView(Ui.label(a, li.s("itemName")
                    + " — " + Str.t("grn.received.qty") + " " + Ui.num(li.d("receivedQty"))
                    + (li.s("qtyUnit").isEmpty() ? "" : " " + li.s("qtyUnit"))
                    + " × " + Ui.CUR + " " + Ui.money(li.d("pricePkr"))
                    + " = " + Ui.CUR + " " + Ui.money(li.d("lineTotal"))));
            // Collects only the non-zero quantities, each followed by a separator. For a posted
            // line ordered 10, rejected 2, billed 5 and remaining 3, it reads ordered 10 •
            // rejected 2 • billed 5 • remaining 3.
            StringBuilder pos = new StringBuilder();
            if (li.d("orderedQty") > 0) {
                pos.append(Str.t("grn.ordered.qty")).append(" ").append(Ui.num(li.d("orderedQty"))).append(" • ");
            }
            if (li.d("rejectedQty") > 0) {
                pos.append(Str.t("grn.rejected.qty")).append(" ").append(Ui.num(li.d("rejectedQty"))).append(" • ");
            }
            if (li.d("damagedQty") > 0) {
                pos.append(Str.t("grn.damaged.qty")).append(" ").append(Ui.num(li.d("damagedQty"))).append(" • ");
            }
            // Billed and remaining figures appear only for statuses other than draft and
            // cancelled.
            if (!"draft".equals(status) && !"cancelled".equals(status)) {
                pos.append(Str.t("grn.billed.qty")).append(" ").append(Ui.num(billed)).append(" • ");
                pos.append(Str.t("grn.remaining.qty")).append(" ").append(Ui.num(open));
            }
            // A line with no ordered, rejected or damaged quantity on a draft adds no state row at
            // all.
            if (pos.length() > 0) {
                items.addView(Ui.small(a, Str.t("grn.line.state") + ": " + pos.toString()));
            }
        }
        // The total shown is the header's stored totalPkr, not a sum of the line totals above.
        items.addView(Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(g.d("totalPkr")), 18, Ui.INK, true));
        if (!g.s("note").isEmpty()) items.addView(Ui.small(a, Str.t("ui.note.2") + g.s("note")));
        page.addView(items);

        // three-way match (only once there is something to match against)
        if (g.l("poId") > 0 && !"draft".equals(status) && !"cancelled".equals(status)) {
            LinearLayout card = Ui.compactCard(a);
            card.addView(Ui.text(a, Str.t("grn.match.title"), 16, Ui.BLUE, true));
            // One row per PO item. The short quantity is shown only above the 1e-6 tolerance, and
            // the bill rate only once something has been billed, so an unbilled item shows just
            // the PO rate and match status.
            for (Grns.MatchLine m : Grns.matchForPo(db, g.l("poId"))) {
                card.addView(Ui.label(a,
                        m.itemName + " — " + Str.t("grn.ordered.qty") + " " + Ui.num(m.orderedQty)
                                + " • " + Str.t("grn.received.qty") + " " + Ui.num(m.receivedQty)
                                + " • " + Str.t("grn.billed.qty") + " " + Ui.num(m.billedQty)
                                + (m.shortQty > 1e-6
                                ? " • " + Str.t("grn.short.qty") + " " + Ui.num(m.shortQty) : "")));
                card.addView(Ui.small(a, Str.t("grn.match.po.rate") + " " + Ui.CUR + " "
                        + Ui.money(m.poRate)
                        + (m.billedQty > 0
                        ? " • " + Str.t("grn.match.bill.rate") + " " + Ui.CUR + " "
                        + Ui.money(m.billRate) : "")
                        + " • " + Str.t("grn.match.status") + ": "
                        + GrnsScr.matchText(m.status)));
            }
            page.addView(card);
        }

        // supplier bills made from this GRN
        List<SkyDb.Row> links = db.query(
                "SELECT DISTINCT so.id AS oid FROM supplierOrderItems soi "
                        + "JOIN supplierOrders so ON so.id=soi.orderId "
                        + "WHERE soi.grnItemId IN (SELECT id FROM grnItems WHERE grnId=?)",
                String.valueOf(grnId));
        if (!links.isEmpty()) {
            LinearLayout billsBox = Ui.compactCard(a);
            billsBox.addView(Ui.text(a, Str.t("grn.linked.bills"), 16, Ui.BLUE, true));
            for (SkyDb.Row L : links) {
                billsBox.addView(Ui.label(a, Str.t("grn.bill.link")
                        + Profile.docNo(a, "purchase", "", L.l("oid"))));
            }
            page.addView(billsBox);
        }

        // rejections already returned to the supplier
        List<SkyDb.Row> rejs = db.query(
                "SELECT * FROM grnRejections WHERE grnId=? ORDER BY id", String.valueOf(grnId));
        // Past returns are listed header by header in id order. Each item's name is looked up from
        // grnItems by its own grnItemId, and an empty name is shown when that line no longer
        // exists.
        if (!rejs.isEmpty()) {
            LinearLayout rbox = Ui.compactCard(a);
            rbox.addView(Ui.text(a, Str.t("grn.rejections.title"), 16, Ui.BLUE, true));
            for (SkyDb.Row rj : rejs) {
                for (SkyDb.Row rii : db.query(
                        "SELECT * FROM grnRejectionItems WHERE rejectionId=?", String.valueOf(rj.id))) {
                    SkyDb.Row gi = db.one("SELECT itemName FROM grnItems WHERE id=?",
                            String.valueOf(rii.l("grnItemId")));
                    // The pool column holds "received" or another value; anything other than
                    // "received" is labelled as the rejected pool.
                    rbox.addView(Ui.label(a, Ui.fmtDate(rj.s("rejDate")) + " — "
                            + (gi != null ? gi.s("itemName") : "") + " — "
                            + Ui.num(rii.d("qty")) + " ("
                            + Str.t("received".equals(rii.s("pool"))
                            ? "grn.reject.pool.received" : "grn.reject.pool.rejected") + ")"
                            + (rj.s("reason").isEmpty() ? "" : " — " + rj.s("reason"))));
                }
            }
            page.addView(rbox);
        }

        // actions by state
        if ("draft".equals(status)) {
            Button edit = Ui.bigButton(a, Str.t("grn.edit"), Ui.ORANGE);
            edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity x) {
                    return GrnFormScr.create(x, grnId); } });
            } });
            page.addView(edit);
            Button post = Ui.bigButton(a, Str.t("grn.post"), Ui.GREEN);
            post.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                post(a, db, grnId); } });
            page.addView(post);
            Button cancel = Ui.bigButton(a, Str.t("grn.cancel"), Ui.RED);
            cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The period lock is checked against the GRN's own date before the confirm dialog
                // opens, so a locked period never reaches the question.
                if (PeriodLock.refuseIfLocked(a, db, g.s("grnDate"), "grn")) return;
                Ui.confirm(a, Str.t("grn.cancel"), Str.t("grn.cancel.confirm"),
                        new Ui.ConfirmCb() { public void onYes() {
                            // The status change and its audit entry share one transaction. The
                            // toast and refresh run after it, outside.
                            db.runInTxn(new Runnable() { public void run() {
                                ContentValues cv = new ContentValues();
                                cv.put("status", "cancelled"); db.update("grns", cv, grnId);
                                SkyDb.audit(db.getWritableDatabase(), "grn", "grn-cancelled",
                                        grnId, Profile.docNo(a, "grn", "GRN-", grnId),
                                        Approvals.roleKey(a.role));
                            } });
                            Ui.toast(a, Str.t("grn.cancelled.toast")); a.refresh();
                        } });
            } });
            page.addView(cancel);
        }
        // These three statuses are the posted states. Fully billed notes still get the return
        // button but never the convert button.
        if ("posted".equals(status) || "part-billed".equals(status) || "fully-billed".equals(status)) {
            // convert the remaining received qty into a supplier bill
            if (anyOpen && !"fully-billed".equals(status)) {
                Button cv = Ui.bigButton(a, Str.t("grn.convert"), Ui.BLUE);
                cv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // The GRN id goes to the purchase form through this static field, set before
                    // push, because create is called with 0L and the supplier id only.
                    PurchaseFormScr.pendingGrnId = grnId;
                    a.push(new MainActivity.SF() { public View create(MainActivity x) {
                        return PurchaseFormScr.create(x, 0L, g.l("supplierId")); } }, null);
                } });
                page.addView(cv);
            }
            // return goods to the supplier
            Button rej = Ui.bigButton(a, Str.t("grn.reject.out"), Ui.ORANGE);
            rej.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Passes the lines loaded when this screen was built; the dialog re-reads the
                // remaining pools itself.
                rejectionDialog(a, db, grnId, lines);
            } });
            page.addView(rej);
        }
        // Deletion is offered only for draft or cancelled notes, and only when Roles.mayDelete
        // allows the current user.
        if (("draft".equals(status) || "cancelled".equals(status)) && Roles.mayDelete(a)) {
            Button del = Ui.bigButton(a, Str.t("grn.delete"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                GrnsScr.deleteGrn(a, db, grnId); } });
            page.addView(del);
        }
        return Ui.scroll(a, page);
    }

    /** Posts a draft GRN: each received material line becomes a raw material receipt. */
    static void post(final MainActivity a, final SkyDb db, final long grnId) {
        // The row is read again so a second tap or an old screen cannot post twice. Any status but
        // draft gets the same not-found toast and changes nothing.
        final SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(grnId));
        if (g == null || !"draft".equals(g.s("status"))) {
            Ui.toast(a, Str.t("grn.not.found")); return;
        }
        // The period lock is checked before the license check; either one refusing ends the call
        // before any write.
        if (PeriodLock.refuseIfLocked(a, db, g.s("grnDate"), "grn")) return;
        if (!LicenseGuard.checkInvoice(a)) return;
        db.runInTxn(new Runnable() { public void run() {
            for (SkyDb.Row li : db.query("SELECT * FROM grnItems WHERE grnId=?",
                    String.valueOf(grnId))) {
                // Lines with no material or no positive received quantity are skipped and get no
                // receipt, yet the note is still marked posted.
                if (li.l("materialId") <= 0 || li.d("receivedQty") <= 0) continue;
                SkyDb.Row rm = db.one("SELECT * FROM rawMaterials WHERE id=?",
                        String.valueOf(li.l("materialId")));
                if (rm == null) continue;
                // Converts the received quantity in its unit to kilograms using the material row;
                // the same kg value goes on the receipt and back onto the line.
                double kg = db.qtyToKg(rm, li.d("receivedQty"), li.s("qtyUnit"));
                ContentValues rc = new ContentValues();
                rc.put("materialId", li.l("materialId"));
                // The receipt is tied to no supplier order; it is found later by grnItemId, which
                // the return code relies on.
                rc.put("supplierOrderId", 0L);
                rc.put("receiptDate", g.s("grnDate"));
                rc.put("qtyValue", li.d("receivedQty"));
                rc.put("qtyUnit", li.s("qtyUnit"));
                rc.put("weightKg", kg);
                rc.put("note", "");
                rc.put("createdAt", SkyDb.nowIso());
                rc.put("grnId", grnId);
                rc.put("grnItemId", li.id);
                db.insert("rawMaterialReceipts", rc);

                // The line's weightKg is the base the return code later subtracts from, so it must
                // be written here at posting.
                ContentValues cv = new ContentValues();
                cv.put("weightKg", kg);
                db.update("grnItems", cv, li.id);
            }
            // The status change and audit come after all receipts in the same transaction, so a
            // failure leaves the note a draft with no receipts.
            ContentValues cv = new ContentValues();
            cv.put("status", "posted"); db.update("grns", cv, grnId);
            SkyDb.audit(db.getWritableDatabase(), "grn", "grn-posted", grnId,
                    Profile.docNo(a, "grn", "GRN-", grnId), Approvals.roleKey(a.role));
        } });
        Ui.toast(a, Str.t("grn.post.done")); a.refresh();
    }

    /** Returns quantities of open lines to the supplier, from the rejected pool or from the
     * received pool; received-pool returns also reduce the matching material receipt. */
    static void rejectionDialog(final MainActivity a, final SkyDb db,
                                final long grnId, List<SkyDb.Row> lines) {
        // open, rejEts and recEts share indices. A pool with nothing left adds null rather than
        // skipping, so index i in each list always refers to the same line.
        LinearLayout box = Ui.col(a);
        final List<EditText> rejEts = new ArrayList<>();
        final List<EditText> recEts = new ArrayList<>();
        final List<SkyDb.Row> open = new ArrayList<>();
        for (SkyDb.Row li : lines) {
            double rr = Grns.rejectedPoolRemaining(db, li);
            double gr = Grns.remainingQty(db, li);
            // A line shows only if its rejected pool or its received pool still holds more than
            // 1e-6.
            if (rr <= 1e-6 && gr <= 1e-6) continue; // nothing left to return
            open.add(li);
            box.addView(Ui.text(a, li.s("itemName"), 16, Ui.INK, true));
            if (rr > 1e-6) {
                box.addView(Ui.label(a, Str.t("grn.reject.pool.rejected") + " — "
                        + Str.t("grn.remaining.qty") + " " + Ui.num(rr)));
                EditText e = Ui.input(a, "0", true); rejEts.add(e); box.addView(e);
            } else rejEts.add(null);
            if (gr > 1e-6) {
                box.addView(Ui.label(a, Str.t("grn.reject.pool.received") + " — "
                        + Str.t("grn.remaining.qty") + " " + Ui.num(gr)));
                EditText e = Ui.input(a, "0", true); recEts.add(e); box.addView(e);
            } else recEts.add(null);
        }
        // When nothing is left in either pool no dialog is built; only a toast is shown.
        if (open.isEmpty()) { Ui.toast(a, Str.t("grn.reject.none")); return; }
        box.addView(Ui.label(a, Str.t("grn.reject.reason")));
        final EditText reason = Ui.input(a, "", false); box.addView(reason);
        new AlertDialog.Builder(a).setTitle(Str.t("grn.reject.out")).setView(box)
                .setNegativeButton(Str.t("ui.cancel"), null)
                .setPositiveButton(Str.t("grn.reject.save"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Returns are dated today, so the lock is checked against today rather
                        // than the GRN date.
                        if (PeriodLock.refuseIfLocked(a, db, SkyDb.today(), "grn")) return;
                        List<double[]> plan = new ArrayList<>(); // grnItemId, materialId, qty, pool
                        for (int i = 0; i < open.size(); i++) {
                            SkyDb.Row li = open.get(i);
                            double rjQty = rejEts.get(i) == null ? 0
                                    : Ui.parse(rejEts.get(i).getText().toString(), 0.0);
                            double rcQty = recEts.get(i) == null ? 0
                                    : Ui.parse(recEts.get(i).getText().toString(), 0.0);
                            // Limits are re-read at save time with 1e-9 slack. One negative or
                            // over-limit entry aborts the whole save, with no partial plan.
                            // Ui.parse falls back to 0.0.
                            if (rjQty < 0 || rcQty < 0
                                    || rjQty > Grns.rejectedPoolRemaining(db, li) + 1e-9
                                    || rcQty > Grns.remainingQty(db, li) + 1e-9) {
                                Ui.toast(a, Str.t("grn.reject.over")); return;
                            }
                            if (rjQty > 0) plan.add(new double[]{li.id, li.l("materialId"), rjQty, 0});
                            if (rcQty > 0) plan.add(new double[]{li.id, li.l("materialId"), rcQty, 1});
                        }
                        // All fields left at zero means an empty plan, and the dialog closes
                        // without saving.
                        if (plan.isEmpty()) return;

                        // check resulting stock before saving
                        Map<Long, Double> needKg = new HashMap<>();
                        for (double[] pl : plan) {
                            if (pl[3] != 1) continue; // only "received" pool drains stock
                            SkyDb.Row li = db.one("SELECT * FROM grnItems WHERE id=?",
                                    String.valueOf((long) pl[0]));
                            double kg = Grns.kgPerUnit(db, (long) pl[1],
                                    li != null ? li.s("qtyUnit") : "") * pl[2];
                            Double prev = needKg.get((long) pl[1]);
                            needKg.put((long) pl[1], (prev == null ? 0 : prev) + kg);
                        }
                        List<String> warns = new ArrayList<>();
                        for (Map.Entry<Long, Double> en : needKg.entrySet()) {
                            // With 80 kg remaining and 100 kg needed, after is -20, and a warning
                            // such as Name: -20 kg is added.
                            double after = db.materialRemainingKg(en.getKey()) - en.getValue();
                            if (after < -1e-9) {
                                SkyDb.Row rm = db.one("SELECT * FROM rawMaterials WHERE id=?",
                                        String.valueOf(en.getKey()));
                                warns.add((rm != null ? rm.s("name") : "")
                                        + ": " + Ui.num(after) + " kg");
                            }
                        }
                        // The policy "block" stops the save with an audit entry and a toast naming
                        // the first shortage. "warn" asks for confirmation listing every shortage.
                        // Any other value saves at once.
                        String policy = UnitModel.negativeStock(db);
                        if (!warns.isEmpty() && "block".equals(policy)) {
                            SkyDb.audit(db.getWritableDatabase(), "grn",
                                    "grn-rejection-stock-blocked", grnId,
                                    Profile.docNo(a, "grn", "GRN-", grnId) + " · " + warns.get(0),
                                    Approvals.roleKey(a.role));
                            Ui.toast(a, Str.t("grn.stock.blocked") + " " + warns.get(0));
                            return;
                        }
                        final String rsn = reason.getText().toString().trim();
                        // Wrapped in a Runnable so the direct path and the warning confirm run the
                        // same save.
                        final Runnable doSave = new Runnable() { public void run() {
                            db.runInTxn(new Runnable() { public void run() {
                                ContentValues rv = new ContentValues();
                                rv.put("grnId", grnId);
                                rv.put("rejDate", SkyDb.today());
                                rv.put("reason", rsn);
                                rv.put("createdBy", Approvals.roleKey(a.role));
                                rv.put("createdAt", SkyDb.nowIso());
                                // One rejection header per save; each plan entry becomes one item
                                // row under rid.
                                long rid = db.insert("grnRejections", rv);
                                for (double[] pl : plan) {
                                    ContentValues ri = new ContentValues();
                                    ri.put("rejectionId", rid);
                                    ri.put("grnItemId", (long) pl[0]);
                                    ri.put("materialId", (long) pl[1]);
                                    ri.put("qty", pl[2]);
                                    ri.put("pool", pl[3] == 1 ? "received" : "rejected");
                                    db.insert("grnRejectionItems", ri);
                                    if (pl[3] == 1) {
                                        // reduce the matching receipt by everything returned from the received pool
                                        SkyDb.Row li = db.one("SELECT * FROM grnItems WHERE id=?",
                                                String.valueOf((long) pl[0]));
                                        // Posting creates at most one receipt per GRN line, so
                                        // this finds that line's receipt by grnItemId. Lines
                                        // skipped at posting have none, and only the item row is
                                        // saved.
                                        SkyDb.Row rr = db.one(
                                                "SELECT * FROM rawMaterialReceipts WHERE grnItemId=?",
                                                String.valueOf((long) pl[0]));
                                        if (li != null && rr != null) {
                                            double kpu = Grns.kgPerUnit(db,
                                                    (long) pl[1], li.s("qtyUnit"));
                                            // Runs after this item's insert, within the
                                            // transaction. The receipt is rebuilt from the line's
                                            // posted totals minus the whole returned quantity, not
                                            // reduced step by step. Example: received 10 at 50 kg
                                            // per unit, weightKg 500, total returned 5 gives
                                            // qtyValue 5 and weightKg 250.
                                            double totalRejectedQty = Grns.rejectedOutQty(
                                                    db, (long) pl[0], "received");
                                            ContentValues rcv = new ContentValues();
                                            rcv.put("weightKg", Math.max(0.0,
                                                    li.d("weightKg")
                                                            - kpu * totalRejectedQty));
                                            rcv.put("qtyValue", Math.max(0.0,
                                                    li.d("receivedQty") - totalRejectedQty));
                                            db.update("rawMaterialReceipts", rcv, rr.id);
                                        }
                                    }
                                }
                                // When the save went ahead despite shortages, the audit records
                                // how many materials fell below zero.
                                if (!warns.isEmpty()) {
                                    SkyDb.audit(db.getWritableDatabase(), "grn",
                                            "grn-rejection-stock-warning", grnId,
                                            Profile.docNo(a, "grn", "GRN-", grnId)
                                                    + " · " + warns.size(),
                                            Approvals.roleKey(a.role));
                                }
                                // Recomputes the GRN status after the new items, inside the same
                                // transaction.
                                Grns.refreshStatus(db, grnId);
                            } });
                            Ui.toast(a, Str.t("grn.reject.saved")); a.refresh();
                        } };
                        // Builds one message with a shortage per line. Declining the confirm saves
                        // nothing.
                        if (!warns.isEmpty() && "warn".equals(policy)) {
                            String msg = "";
                            for (String w2 : warns) msg += w2 + "\n";
                            Ui.confirm(a, Str.t("grn.stock.warn.title"), msg.trim(),
                                    new Ui.ConfirmCb() {
                                        public void onYes() { doSave.run(); }
                                    });
                        } else doSave.run();
                    } }).show();
    }
}
