/*
 * Builds the purchase order screens: a list of open and recent closed orders, a detail view, and
 * an editable order form. The list queries purchaseOrders joined to suppliers and renders each row
 * through poCard. poCard pushes either DetailScr or FormScr onto MainActivity's stack.
 * DetailScr.convert copies an open order and its items into supplierOrders, supplierOrderItems and
 * rawMaterialReceipts, then closes the order with billId set to the new supplier order id. FormScr
 * keeps its item rows as Draft objects in one shared list, re-totals them through a recalc
 * runnable on every text change, and on save writes the header and then replaces all item rows.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Purchase Orders — list, detail and the order form. */
public class PurchaseOrdersScr {

    /**
     * Sets the help key and a route with id 0L, then lays out a new-order button, every open
     * order, and a capped list of finished orders under a closed heading.
     */
    public static View create(MainActivity a) {
        a.setHelpKey("purchaseorders");
        a.setRoute("purchaseorders", 0L);
        SkyDb db = a.db;
        LinearLayout col = Ui.page(a);
        col.addView(Ui.pageTitle(a, Str.t("v310.po.title")));
        Button b = Ui.bigButton(a, Str.t("v310.po.new"), Ui.BLUE);
        // Passing 0L as the edit id puts FormScr into create mode.
        b.setOnClickListener(v -> a.push(a2 -> FormScr.create(a2, 0L)));
        col.addView(b);

        // The LEFT JOIN keeps an order in the list even when no supplier row matches its
        // supplierId; sname is then read from a null column.
        List<SkyDb.Row> open = db.query(
                "SELECT o.*, s.name AS sname FROM purchaseOrders o LEFT JOIN suppliers s ON s.id=o.supplierId " +
                        "WHERE o.status='open' ORDER BY o.id DESC");
        // Any status other than 'open' counts as finished here; only the 30 highest ids are
        // fetched, newest first.
        List<SkyDb.Row> done = db.query(
                "SELECT o.*, s.name AS sname FROM purchaseOrders o LEFT JOIN suppliers s ON s.id=o.supplierId " +
                        "WHERE o.status!='open' ORDER BY o.id DESC LIMIT 30");
        // The empty-state label appears only when both queries return nothing.
        if (open.isEmpty() && done.isEmpty())
            col.addView(Ui.label(a, Str.t("v310.po.none")));
        for (SkyDb.Row q : open) col.addView(poCard(a, q, true));
        if (!done.isEmpty()) {
            col.addView(Ui.sectionTitle(a, Str.t("v310.po.status.closed")));
            for (SkyDb.Row q : done) col.addView(poCard(a, q, false));
        }
        return Ui.scroll(a, col);
    }

    /**
     * Builds one order card; the open flag picks the status text and total colour, and decides
     * whether edit and delete actions are attached.
     */
    static LinearLayout poCard(MainActivity a, SkyDb.Row q, boolean open) {
        SkyDb db = a.db;
        LinearLayout card = Ui.compactCard(a);
        card.addView(Ui.text(a, q.s("sname"), 17.0F, Ui.INK, true));
        // The purchase document number is appended only when billId is non-null and non-zero,
        // which after convert holds the supplier order id.
        card.addView(Ui.small(a, Str.t("v310.po.no") + q.id + " • " + Ui.fmtDate(q.s("orderDate"))
                + " • " + Str.t(open ? "v310.po.status.open" : "v310.po.status.closed")
                + (q.isNull("billId") || q.l("billId") == 0L ? ""
                : " • " + Str.t("ui.purchase") + " "
                + Profile.docNo(a, "purchase", "", q.l("billId")))));
        card.addView(Ui.text(a, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(q.d("totalPkr")), 16.0F,
                open ? Ui.GREEN : Ui.GREY, true));
        if (open) {
            // Edit reopens FormScr on this order's id; the delete action is passed as null when
            // Roles.mayDelete refuses, so only edit is offered then.
            card.addView(Ui.entryActions(a,
                    () -> a.push((MainActivity.SF) a2 -> FormScr.create(a2, q.id)),
                    Roles.mayDelete(a) ? () -> Ui.confirm(a, Str.t("v310.delete"), Str.t("v310.po.no") + q.id, () -> {
                        // Item rows are removed before the header row, so no purchaseOrderItems
                        // rows are left pointing at a deleted poId; a.refresh then rebuilds the
                        // list.
                        db.deleteWhere("purchaseOrderItems", "poId=?", String.valueOf(q.id));
                        db.delete("purchaseOrders", q.id);
                        Ui.toast(a, Str.t("v310.delete") + " • " + Str.t("v310.po.no") + q.id);
                        a.refresh();
                    }) : null));
        }
        // A tap anywhere on the card, open or closed, opens the read-only detail view.
        card.setOnClickListener(v -> a.push((MainActivity.SF) a2 -> DetailScr.create(a2, q.id)));
        return card;
    }

    // ─── Detail ────────────────────────────────────────────────────────
    public static class DetailScr {
        /**
         * Loads one order with its supplier name; if no row has this id, the page shows only the
         * empty-state label.
         */
        public static View create(MainActivity a, long id) {
            a.setHelpKey("purchaseorders");
            SkyDb db = a.db;
            SkyDb.Row q = db.one(
                    "SELECT o.*, s.name AS sname FROM purchaseOrders o LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.id=?",
                    String.valueOf(id));
            LinearLayout col = Ui.page(a);
            if (q == null) { col.addView(Ui.label(a, Str.t("v310.po.none"))); return Ui.scroll(a, col); }
            // Only the exact status "open" counts as open; any other value is shown as closed and
            // hides the convert and edit buttons.
            boolean open = "open".equals(q.s("status"));
            col.addView(Ui.pageTitle(a, Str.t("v310.po.no") + id));
            LinearLayout info = Ui.compactCard(a);
            info.addView(Ui.text(a, q.s("sname"), 18.0F, Ui.INK, true));
            info.addView(Ui.small(a, Ui.fmtDate(q.s("orderDate")) + " • "
                    + Str.t(open ? "v310.po.status.open" : "v310.po.status.closed")
                    + (q.isNull("billId") || q.l("billId") == 0L ? ""
                    : " • " + Str.t("ui.purchase") + " "
                    + Profile.docNo(a, "purchase", "", q.l("billId")))));
            info.addView(Ui.text(a, Str.t("ui.total.3") + Ui.CUR + " " + Ui.money(q.d("totalPkr")), 17.0F, Ui.GREEN, true));
            // The note line is skipped when the stored note is empty.
            if (!q.s("note").isEmpty()) info.addView(Ui.small(a, q.s("note")));
            col.addView(info);
            // The share bar gets two suppliers: one building the formatted document, one building
            // plain text for sharing.
            col.addView(ShareUi.bar(a, () -> Docs.poDoc(a, id),
                    () -> DocRender.shareText(a, Str.t("v310.po.title"), Docs.poText(a, id))));
            // Each item card shows the stored lineTotal as saved by the form, not a product
            // recomputed here.
            for (SkyDb.Row it : db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(id))) {
                LinearLayout card = Ui.compactCard(a);
                card.addView(Ui.text(a, it.s("itemName"), 16.0F, Ui.INK, true));
                card.addView(Ui.small(a, Ui.num(it.d("qtyValue")) + " " + it.s("qtyUnit")
                        + " × " + Ui.CUR + " " + Ui.money(it.d("pricePerUnit"))
                        + " = " + Ui.CUR + " " + Ui.money(it.d("lineTotal"))));
                col.addView(card);
            }
            // Ordered vs received vs billed, shown once any linked received item's GRN is recorded.
            List<SkyDb.Row> recvd = db.query(
                    "SELECT gi.id FROM grnItems gi JOIN grns g ON g.id=gi.grnId "
                            + "WHERE gi.poItemId IN (SELECT id FROM purchaseOrderItems WHERE poId=?) "
                            + "AND g.status IN ('posted','part-billed','fully-billed') LIMIT 1", String.valueOf(id));
            if (!recvd.isEmpty()) {
                LinearLayout ma = Ui.compactCard(a);
                ma.addView(Ui.text(a, Str.t("grn.match.title"), 16.0F, Ui.BLUE, true));
                // Each match line shows ordered, received and billed quantities; the short
                // quantity appears only above 1e-6, so a leftover such as 0.0000001 from
                // floating-point subtraction is not shown.
                for (Grns.MatchLine m : Grns.matchForPo(db, id)) {
                    ma.addView(Ui.label(a, m.itemName + " — " + Str.t("grn.ordered.qty") + " " + Ui.num(m.orderedQty)
                            + " • " + Str.t("grn.received.qty") + " " + Ui.num(m.receivedQty)
                            + " • " + Str.t("grn.billed.qty") + " " + Ui.num(m.billedQty)
                            + (m.shortQty > 1e-6 ? " • " + Str.t("grn.short.qty") + " " + Ui.num(m.shortQty) : "")));
                    // The bill rate is shown only when some quantity has been billed; otherwise
                    // only the PO rate and match status appear.
                    ma.addView(Ui.small(a, Str.t("grn.match.po.rate") + " " + Ui.CUR + " " + Ui.money(m.poRate)
                            + (m.billedQty > 0 ? " • " + Str.t("grn.match.bill.rate") + " " + Ui.CUR + " " + Ui.money(m.billRate) : "")
                            + " • " + Str.t("grn.match.status") + ": " + GrnsScr.matchText(m.status)));
                }
                col.addView(ma);
            }
            if (open) {
                Button cv = Ui.bigButton(a, Str.t("v310.po.convert"), Ui.GREEN);
                // SaveGuard.begin must accept the tap before convert runs, and convert runs inside
                // Ui.safe.
                cv.setOnClickListener(v -> { if (!SaveGuard.begin(v)) return; Ui.safe(a, () -> convert(a, q)); });
                col.addView(cv);
                Button ed = Ui.bigButton(a, Str.t("ui.edit"), Ui.GREY);
                ed.setOnClickListener(v -> a.push((MainActivity.SF) a2 -> FormScr.create(a2, id)));
                col.addView(ed);
            }
            return Ui.scroll(a, col);
        }

        /** Turns an open purchase order into a supplier order with its items and raw material receipts, then closes the PO. */
        static void convert(MainActivity a, SkyDb.Row q) {
            // Works in a fixed order: header first so its id is known, then each item with an
            // optional raw material receipt, then the PO update that closes it.
            SkyDb db = a.db;
            // The status check reads the row loaded when the detail screen was built, not a fresh
            // copy from the database.
            if (!"open".equals(q.s("status"))) { Ui.toast(a, Str.t("v310.po.status.closed")); return; }
            // Today's date is used for both the supplier order date and every receipt date; the
            // PO's own orderDate is not carried over.
            String date = SkyDb.today();
            ContentValues sv = new ContentValues();
            sv.put("supplierId", q.l("supplierId"));
            sv.put("orderDate", date);
            sv.put("totalPkr", q.d("totalPkr"));
            sv.put("note", q.s("note"));
            sv.put("createdAt", SkyDb.nowIso());
            // The id returned by insert is the foreign key for every supplierOrderItems and
            // rawMaterialReceipts row below, and later becomes the PO's billId.
            long orderId = db.insert("supplierOrders", sv);
            for (SkyDb.Row it : db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(q.id))) {
                ContentValues iv = new ContentValues();
                iv.put("orderId", orderId);
                iv.put("materialId", it.l("materialId"));
                iv.put("itemName", it.s("itemName"));
                iv.put("qtyValue", it.d("qtyValue"));
                iv.put("qtyUnit", it.s("qtyUnit"));
                iv.put("pricePerUnit", it.d("pricePerUnit"));
                iv.put("lineTotal", it.d("lineTotal"));
                db.insert("supplierOrderItems", iv);
                // A receipt is written only when the item has a positive materialId and that raw
                // material row still exists; weightKg comes from db.qtyToKg using that material,
                // the quantity and the unit.
                if (it.l("materialId") > 0L) {
                    SkyDb.Row mat = db.one("SELECT * FROM rawMaterials WHERE id=?",
                            String.valueOf(it.l("materialId")));
                    if (mat != null) {
                        ContentValues rv = new ContentValues();
                        rv.put("materialId", it.l("materialId"));
                        rv.put("supplierOrderId", orderId);
                        rv.put("receiptDate", date);
                        rv.put("qtyValue", it.d("qtyValue"));
                        rv.put("qtyUnit", it.s("qtyUnit"));
                        rv.put("weightKg", db.qtyToKg(mat, it.d("qtyValue"), it.s("qtyUnit")));
                        rv.put("note", "");
                        rv.put("createdAt", SkyDb.nowIso());
                        db.insert("rawMaterialReceipts", rv);
                    }
                }
            }
            ContentValues uv = new ContentValues();
            uv.put("status", "closed");
            // billId stores the supplier order id, which the list and detail screens format as the
            // purchase document number.
            uv.put("billId", orderId);
            db.update("purchaseOrders", uv, q.id);
            Ui.toast(a, Str.t("v310.po.converted") + " " + Profile.docNo(a, "purchase", "", orderId));
            // Going back first removes the detail screen, so the pushed purchase detail takes its
            // place.
            a.back();
            a.push((MainActivity.SF) a2 -> PurchaseDetailScr.create(a2, orderId));
        }
    }

    // ─── Form — pick supplier, items, note, save ───────────────────────
    public static class FormScr {
        /**
         * Create mode with no prefill; delegates through the overload chain to createMulti.
         */
        public static View create(MainActivity a, long editId) {
            return create(a, editId, 0L, 0.0);
        }

        /** Optionally prefills one material with a quantity. */
        public static View create(MainActivity a, long editId, long prefillMatId, double prefillQty) {
            return create(a, editId, prefillMatId, prefillQty, 0L);
        }

        /** Optionally preselects a supplier as well. */
        public static View create(MainActivity a, long editId, long prefillMatId, double prefillQty, long prefillSupplierId) {
            // A single material prefill becomes one-element arrays only when prefillMatId is
            // positive; otherwise both arrays are empty and prefillQty is ignored.
            return createMulti(a, editId,
                    prefillMatId > 0L ? new long[]{prefillMatId} : new long[0],
                    prefillMatId > 0L ? new double[]{prefillQty} : new double[0],
                    prefillSupplierId);
        }

        /**
         * Builds the order form for both modes: editId 0 creates, a positive id edits. matIds and
         * qtys are read by index in parallel, so qtys must be at least as long as matIds. A failed
         * write-licence check returns the restricted view instead.
         */
        public static View createMulti(MainActivity a, long editId, long[] matIds, double[] qtys, long prefillSupplierId) {
            a.setHelpKey("purchaseorders");
            SkyDb db = a.db;
            if (!LicenseGuard.checkWrite(a))
                return LicenseGuard.restrictedView(a, Str.t("v310.po.title"));
            LinearLayout col = Ui.page(a);
            col.addView(Ui.pageTitle(a, editId == 0L ? Str.t("v310.po.new") : Str.t("v310.po.no") + editId));

            // A one-element array lets the dialog, prefill and save lambdas all read and change
            // the same supplier id.
            final long[] supplierId = {0L};
            Button supBtn = Ui.bigButton(a, Str.t("ui.select.supplier"), Ui.ORANGE);
            // The button label changes only for a positive id that matches a supplier row;
            // otherwise the previous text stays.
            Runnable setSupLabel = () -> {
                if (supplierId[0] > 0L) {
                    SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(supplierId[0]));
                    if (s != null) supBtn.setText(Str.t("ui.supplier") + ": " + s.s("name"));
                }
            };
            supBtn.setOnClickListener(v -> {
                List<SkyDb.Row> list = db.query("SELECT * FROM suppliers ORDER BY name");
                // The array has one extra slot; the last entry is the add-supplier choice, so a
                // picked index equal to list.size() opens quick add.
                String[] names = new String[list.size() + 1];
                for (int i = 0; i < list.size(); i++) names[i] = list.get(i).s("name");
                names[list.size()] = Str.t("ui.add.new.supplier");
                new AlertDialog.Builder(a).setTitle(Str.t("ui.select.supplier"))
                        .setItems(names, (d, w) -> {
                            if (w == list.size()) PurchaseFormScr.quickAddSupplier(a, (cid, cn) -> {
                                // If the returned id fails to parse, supplierId keeps its previous
                                // value and the label is refreshed unchanged.
                                try { supplierId[0] = Long.parseLong(cid); } catch (Exception ignored) {}
                                setSupLabel.run();
                            });
                            else { supplierId[0] = list.get(w).id; setSupLabel.run(); }
                        }).show();
            });
            // A prefilled supplier is applied before edit data loads, so in edit mode the stored
            // supplier replaces it.
            if (prefillSupplierId > 0L) { supplierId[0] = prefillSupplierId; setSupLabel.run(); }
            col.addView(supBtn);

            Ui.DateField orderDate = new Ui.DateField(a, SkyDb.today());
            // The required delivery date also starts at today until an edit load or the user
            // changes it.
            Ui.DateField dueDate = new Ui.DateField(a, SkyDb.today());
            col.addView(Ui.label(a, Str.t("ui.order.date"))); col.addView(orderDate.view);
            col.addView(Ui.label(a, Str.t("ui.required.delivery.date"))); col.addView(dueDate.view);

            // Item rows
            List<Draft> drafts = new ArrayList<>();
            LinearLayout itemsBox = Ui.col(a);
            TextView total = Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " 0", 20.0F, Ui.BLUE, true);
            EditText note = Ui.input(a, Str.t("ui.note.optional"), false);

            // Re-totals every row as parsed quantity times parsed rate, with unparseable text read
            // as 0; for example quantity "2.5" and rate "400" show a line of 1000, added to the
            // grand total.
            Runnable recalc = () -> {
                double t = 0.0;
                for (Draft d : drafts) {
                    double line = Ui.parse(d.qtyEt.getText().toString(), 0.0)
                            * Ui.parse(d.rateEt.getText().toString(), 0.0);
                    t += line;
                    d.lineTv.setText("= " + Ui.CUR + " " + Ui.money(line));
                }
                total.setText(Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(t));
            };

            col.addView(Ui.sectionTitle(a, Str.t("ui.items.2")));
            col.addView(itemsBox);
            Button addItem = Ui.bigButton(a, Str.t("ui.add.item"), Ui.GREEN);
            // The item dialog gets the current supplier id; the retail price and discount
            // percentage it returns are not used by a purchase order row.
            addItem.setOnClickListener(v -> TxnItemDialog.showPurchase(a, supplierId[0],
                    new TxnItemDialog.Done() {
                        @Override
                        public void onItem(long matId, String name, String unit, double qty, double rate, double retail, double discPct) {
                            addRow(a, itemsBox, drafts, recalc, matId, name, unit, qty, rate);
                        }
                    }));
            col.addView(addItem);
            col.addView(total);
            col.addView(Ui.label(a, Str.t("ui.note"))); col.addView(note);
            // Material prefills apply only in create mode.
            if (editId == 0L && matIds.length > 0) {
                for (int i = 0; i < matIds.length; i++) {
                    SkyDb.Row mat = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(matIds[i]));
                    if (mat != null) {
                        // Rate per kg from the material's pack price.
                        double weightKg = db.packWeightKg(mat);
                        double rate = 0.0;
                        // The rate per kg is the pack price divided by pack weight, e.g. 5000 over
                        // 25 kg gives 200; a zero or negative weight leaves the rate 0, and the
                        // unit label is the fixed per-kg literal.
                        if (weightKg > 0.0) rate = mat.d("packPricePkr") / weightKg;
                        addRow(a, itemsBox, drafts, recalc, mat.id, mat.s("name"), "کلو", qtys[i], rate);
                    }
                }
                recalc.run();
            }

            // Edit mode loads the header fields and existing items into the form, then re-totals
            // once.
            if (editId > 0L) {
                SkyDb.Row q = db.one("SELECT * FROM purchaseOrders WHERE id=?", String.valueOf(editId));
                if (q != null) {
                    supplierId[0] = q.l("supplierId"); setSupLabel.run();
                    orderDate.setIso(q.s("orderDate"));
                    // The due date is replaced only when a stored value exists, so an empty one
                    // keeps today's date.
                    if (!q.s("dueDate").isEmpty()) dueDate.setIso(q.s("dueDate"));
                    note.setText(q.s("note"));
                    for (SkyDb.Row it : db.query(
                            "SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(editId)))
                        addRow(a, itemsBox, drafts, recalc, it.l("materialId"), it.s("itemName"),
                                it.s("qtyUnit"), it.d("qtyValue"), it.d("pricePerUnit"));
                    recalc.run();
                }
            }

            Button save = Ui.bigButton(a, Str.t("ui.save.5"), Ui.BLUE);
            save.setOnClickListener(v -> {
                if (!SaveGuard.begin(v)) return;
                Ui.safe(a, () -> {
                // Saving needs a chosen supplier; without one the save stops before anything is
                // written.
                if (supplierId[0] == 0L) { Ui.toast(a, Str.t("toast.select.a.supplier.first")); return; }
                List<Draft> good = new ArrayList<>();
                double tot = 0.0;
                for (Draft d : drafts) {
                    double q = Ui.parse(d.qtyEt.getText().toString(), 0.0);
                    // Rows whose quantity is zero, negative or unparseable are dropped from the
                    // save and the total; e.g. rows of 3 × 50 and 0 × 80 save one item with total
                    // 150.
                    if (q > 0.0) {
                        good.add(d);
                        tot += q * Ui.parse(d.rateEt.getText().toString(), 0.0);
                    }
                }
                // At least one positive-quantity row is needed; otherwise nothing is written.
                if (good.isEmpty()) { Ui.toast(a, Str.t("toast.enter.a.quantity.in.at.2")); return; }
                ContentValues hv = new ContentValues();
                hv.put("supplierId", supplierId[0]);
                hv.put("orderDate", orderDate.getIso());
                hv.put("dueDate", dueDate.getIso());
                hv.put("totalPkr", tot);
                hv.put("note", note.getText().toString().trim());
                long id;
                // A new order is inserted as open with a createdAt time; an edit updates the
                // header without touching status, then deletes all its items so the rows below
                // replace them.
                if (editId == 0L) {
                    hv.put("status", "open");
                    hv.put("createdAt", SkyDb.nowIso());
                    id = db.insert("purchaseOrders", hv);
                } else {
                    id = editId;
                    db.update("purchaseOrders", hv, id);
                    db.deleteWhere("purchaseOrderItems", "poId=?", String.valueOf(id));
                }
                for (Draft d : good) {
                    // The text is parsed again with the same defaults, giving the same values the
                    // filter loop used.
                    double q = Ui.parse(d.qtyEt.getText().toString(), 0.0);
                    double rate = Ui.parse(d.rateEt.getText().toString(), 0.0);
                    ContentValues iv = new ContentValues();
                    iv.put("poId", id);
                    iv.put("materialId", d.materialId);
                    iv.put("itemName", d.itemName);
                    iv.put("qtyValue", q);
                    iv.put("qtyUnit", d.unit);
                    iv.put("pricePerUnit", rate);
                    // lineTotal is stored as the product, matching what recalc displayed for that
                    // row.
                    iv.put("lineTotal", q * rate);
                    db.insert("purchaseOrderItems", iv);
                }
                Ui.toast(a, Str.t("v310.po.no") + id);
                // After a successful save the form closes and returns to the previous screen.
                a.back();
                });
            });
            col.addView(save);
            Button bk = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
            bk.setOnClickListener(v -> a.back());
            col.addView(bk);
            return Ui.scroll(a, col);
        }

        /**
         * Holds one item row's material id, name and unit with the widgets whose text is read at
         * recalc and save time.
         */
        static class Draft {
            long materialId; String itemName, unit; EditText qtyEt, rateEt; TextView lineTv;
        }

        /**
         * Builds one editable item card, links its inputs to recalc, and registers the row in
         * drafts.
         */
        static void addRow(MainActivity a, LinearLayout box, List<Draft> drafts, Runnable recalc,
                           long matId, String name, String unit, double qty, double rate) {
            Draft d = new Draft();
            // A null unit is stored as an empty string, so the quantity caption omits the unit in
            // brackets.
            d.materialId = matId; d.itemName = name; d.unit = unit == null ? "" : unit;
            LinearLayout row = Ui.compactCard(a);
            LinearLayout r1 = Ui.row(a);
            r1.addView(Ui.text(a, name, 17.0F, Ui.INK, true), Ui.lpW(1.0F));
            Button rm = Ui.smallButton(a, "✕", Ui.RED);
            rm.setLayoutParams(Ui.wrapBtnLp(a));
            // Removing a row drops its Draft from the shared list and its card from the box, then
            // re-totals so the total excludes it.
            rm.setOnClickListener(v -> { drafts.remove(d); box.removeView(row); recalc.run(); });
            r1.addView(rm);
            row.addView(r1);

            LinearLayout r2 = Ui.row(a);
            // A quantity of zero or less leaves the field empty with only its hint; the rate is
            // always filled, even when 0.
            d.qtyEt = Ui.input(a, Str.t("ui.quantity.2"), true); if (qty > 0.0) d.qtyEt.setText(Ui.num(qty));
            d.rateEt = Ui.input(a, Str.t("ui.rate.4"), true); d.rateEt.setText(Ui.num(rate));
            d.lineTv = Ui.text(a, "", 16.0F, Ui.BLUE, true);
            // One watcher is shared by both fields and re-totals after each edit; it is attached
            // after the initial text is set, so setting that text does not trigger it.
            TextWatcher w = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int i, int c, int af) {}
                @Override
                public void onTextChanged(CharSequence s, int i, int b, int c) {}
                @Override
                public void afterTextChanged(Editable s) { recalc.run(); }
            };
            d.qtyEt.addTextChangedListener(w); d.rateEt.addTextChangedListener(w);
            LinearLayout c1 = Ui.col(a); c1.addView(Ui.small(a, Str.t("ui.quantity.2") + (d.unit.isEmpty() ? "" : " (" + d.unit + ")")));
            c1.addView(d.qtyEt);
            LinearLayout c2 = Ui.col(a); c2.addView(Ui.small(a, Str.t("ui.rate.4"))); c2.addView(d.rateEt);
            r2.addView(c1, Ui.lpW(1.0F)); r2.addView(c2, Ui.lpW(1.0F));
            row.addView(r2);
            row.addView(d.lineTv);
            box.addView(row);
            // The draft joins the list before the final recalc, so the new row's line and the
            // grand total include it at once.
            drafts.add(d);
            recalc.run();
        }
    }
}
