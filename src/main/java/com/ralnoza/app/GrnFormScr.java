/*
 * Builds the goods-receipt (GRN) form and saves it as one "grns" row plus one "grnItems" row for
 * each item card that has a quantity. Each item card is a Draft that holds its input fields.
 * addRow builds the card, adds it to the shared drafts list and hooks it to the updateTotal
 * runnable, which recomputes every line and the grand total as received quantity times rate. The
 * chosen supplier and purchase order live in one-element arrays so the click listeners can change
 * them. Picking an open PO replaces all item cards with that PO's items. Editing loads an existing
 * draft GRN, and saving rewrites its header and replaces all its items inside one transaction.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Goods Receipt (GRN).
 * GRN do tarah ho sakti hai:
 *   - PO ke saath: item PO se khud aa jate hain (received qty default = order qty)
 *   - PO ke baghair: manual item dialog (SHARED — purchases jaisa)
 */
class GrnFormScr {

    /**
     * Shorter overloads pass 0 for the missing arguments; 0 means no PO is preselected and no
     * supplier is preselected.
     */
    public static View create(final MainActivity a, final long editId) { return create(a, editId, 0); }
    public static View create(final MainActivity a, final long editId, final long initialPoId) { return create(a, editId, initialPoId, 0); }
    /** supplierFilter = 0 → koi supplier pehle se chuna nahi; >0 → yahi supplier pehle se chuna hua */
    public static View create(final MainActivity a, final long editId, final long initialPoId, final long supplierFilter) {
        a.setHelpKey("grns");
        final SkyDb db = a.db;
        // When write access is refused, the method returns a restricted view before any form state
        // or listener is created.
        if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("grn.title"));
        final LinearLayout root = Ui.page(a);
        boolean isEdit = editId > 0;

        root.addView(Ui.pageTitle(a, Str.t(editId == 0 ? "grn.new" : "grn.edit")));

        // The supplier id is held in a one-element array so the anonymous listeners can reassign
        // it. The value 0 means no supplier is chosen, and save refuses to proceed in that case.
        final long[] supplierId = { 0 };
        // Starts at initialPoId; 0 means the GRN is not linked to a purchase order.
        final long[] poId = { initialPoId };
        final Button supBtn = Ui.bigButton(a, Str.t("ui.select.supplier"), Ui.ORANGE);
        final Button poBtn = Ui.bigButton(a, Str.t("grn.no.po"), Ui.GREY);
        final Ui.DateField dateF = new Ui.DateField(a, SkyDb.today());

        // drafts and the cards in itemsBox are kept in the same order, because addRow and each
        // card's remove button change both together.
        final List<Draft> drafts = new ArrayList<>();
        final LinearLayout itemsBox = Ui.col(a);
        final TextView totalTv = Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " 0", 20f, Ui.BLUE, true);
        final EditText noteEt = Ui.input(a, Str.t("ui.note.optional"), false);

        // Empty or non-numeric fields parse to 0, so a half-typed row adds nothing. Only the
        // received quantity counts: with received 12 and rate 150 the line shows 1800, whatever is
        // entered as rejected or damaged.
        final Runnable updateTotal = new Runnable() {
            public void run() {
                double total = 0;
                for (Draft d : drafts) {
                    double recv = Ui.parse(d.receivedEt.getText().toString(), 0);
                    double rate = Ui.parse(d.rateEt.getText().toString(), 0);
                    total += recv * rate;
                    d.lineTv.setText("= " + Ui.CUR + " " + Ui.money(recv * rate));
                }
                totalTv.setText(Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(total));
            }
        };

        // Leaves the button text unchanged when no supplier is set or the supplier row is not
        // found.
        final Runnable setSupLabel = new Runnable() {
            public void run() {
                if (supplierId[0] > 0) {
                    SkyDb.Row s = db.one("SELECT * FROM suppliers WHERE id=?", String.valueOf(supplierId[0]));
                    if (s != null) supBtn.setText(Str.t("ui.supplier") + ": " + s.s("name"));
                }
            }
        };
        final Runnable setPoLabel = new Runnable() {
            public void run() {
                if (poId[0] > 0) poBtn.setText(Str.t("grn.from.po") + ": " + Str.t("v310.po.no") + poId[0]);
                else poBtn.setText(Str.t("grn.no.po"));
            }
        };

        // ── Supplier select ──
        supBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
            // The names array has one extra last slot for adding a new supplier, so a tap on index
            // sups.size() opens quick-add instead of a list entry.
            final List<SkyDb.Row> sups = db.query("SELECT * FROM suppliers ORDER BY name");
            String[] names = new String[sups.size() + 1];
            for (int i = 0; i < sups.size(); i++) names[i] = sups.get(i).s("name");
            names[sups.size()] = Str.t("ui.add.new.supplier");
            new AlertDialog.Builder(a).setTitle(Str.t("ui.select.supplier"))
                    .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        if (w == sups.size()) PurchaseFormScr.quickAddSupplier(a, new MainActivity.ContactCb() { public void onContact(String id, String name) {
                            // If the returned id cannot be parsed, the previous supplier stays
                            // selected and the label is refreshed anyway.
                            try { supplierId[0] = Long.parseLong(id); } catch (Exception e) {}
                            setSupLabel.run();
                        }});
                        else { supplierId[0] = sups.get(w).id; setSupLabel.run(); }
                    }})
                    .show();
        }});

        // ── PO select → items auto-fill ──
        poBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
            // Only open purchase orders are offered, newest first; the LEFT JOIN keeps a PO in the
            // list even when no supplier row matches.
            final List<SkyDb.Row> pos = db.query("SELECT o.*, s.name AS sname FROM purchaseOrders o LEFT JOIN suppliers s ON s.id=o.supplierId WHERE o.status='open' ORDER BY o.id DESC");
            String[] names = new String[pos.size() + 1];
            // Slot 0 is the "no PO" entry, so PO indices are shifted by one, which is why the
            // handler reads pos.get(w - 1).
            names[0] = Str.t("grn.no.po");
            for (int i = 0; i < pos.size(); i++) names[i + 1] = Str.t("v310.po.no") + pos.get(i).id + " — " + pos.get(i).s("sname");
            new AlertDialog.Builder(a).setTitle(Str.t("grn.from.po"))
                    .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                        // Choosing "no PO" only clears the link; item cards already on screen are
                        // kept.
                        if (w == 0) { poId[0] = 0; setPoLabel.run(); return; }
                        final SkyDb.Row po = pos.get(w - 1);
                        poId[0] = po.id;
                        // The PO's supplier is applied only when none is chosen yet; a supplier
                        // picked earlier is kept even if the PO belongs to another one.
                        if (supplierId[0] == 0) { supplierId[0] = po.l("supplierId"); setSupLabel.run(); }
                        // PO ke items auto-fill — received qty default = order qty
                        drafts.clear(); itemsBox.removeAllViews();
                        List<SkyDb.Row> items = db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(po.id));
                        for (SkyDb.Row it : items) {
                            // PO items default to received = ordered quantity with 0 rejected and
                            // 0 damaged, and they keep the PO item id so the GRN line stays tied
                            // to its order line.
                            addRow(a, itemsBox, drafts, updateTotal, it.l("materialId"), it.id, it.s("itemName"),
                                    it.s("qtyUnit"), it.d("qtyValue"), it.d("qtyValue"), 0, 0, it.d("pricePerUnit"));
                        }
                        // Runs once after all rows are added, so the grand total reflects the
                        // whole PO.
                        updateTotal.run(); setPoLabel.run();
                    }})
                    .show();
        }});

        // ── Supplier pehle se diya ho → supplier set karke label dikhao ──
        if (supplierFilter > 0) { supplierId[0] = supplierFilter; setSupLabel.run(); }

        // ── UI ──
        root.addView(supBtn);
        // date field collapsible
        final Ui.DateField dfRef = dateF;
        // The summary callback reads the date field each time it is called, so the folded row
        // shows the currently picked date.
        FieldFoldUi fMonth = FieldFoldUi.field(a, Str.t("grn.date"), false, new FieldFoldUi.Summary() { public String get() { return Ui.fmtDate(dfRef.getIso()); }});
        fMonth.body.addView(dateF.view);
        root.addView(fMonth.row); root.addView(fMonth.body);
        root.addView(Ui.label(a, Str.t("grn.from.po"))); root.addView(poBtn);
        root.addView(Ui.sectionTitle(a, Str.t("ui.items.2"))); root.addView(itemsBox);
        final LinearLayout itemsViewRef = itemsBox;
        final Button addItemBtn = Ui.bigButton(a, Str.t("ui.add.item"), Ui.GREEN);
        addItemBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
            // Manual items get poItemId 0 and orderedQty 0, so no ordered line is shown. The
            // dialog quantity goes into received, and the length and weight values are ignored.
            TxnItemDialog.showPurchase(a, supplierId[0], new TxnItemDialog.Done() {
                public void onItem(long materialId, String name, String unit, double qty, double rate, double len, double wt) {
                    addRow(a, itemsViewRef, drafts, updateTotal, materialId, 0, name, unit, 0, qty, 0, 0, rate);
                }
            });
        }});
        root.addView(addItemBtn);
        root.addView(totalTv);
        root.addView(Ui.label(a, Str.t("ui.note"))); root.addView(noteEt);

        // ── Edit / New load ──
        if (isEdit) {
            SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(editId));
            if (g != null) {
                // A GRN that is no longer a draft only shows a notice. The method returns before
                // the save button is added, so it cannot be changed from this screen.
                if (!"draft".equals(g.s("status"))) { root.addView(Ui.label(a, Str.t("grn.edit.draft.only"))); return Ui.scroll(a, root); }
                supplierId[0] = g.l("supplierId"); setSupLabel.run();
                // A stored poId of 0 makes setPoLabel show the "no PO" text.
                poId[0] = g.l("poId"); setPoLabel.run();
                dateF.setIso(g.s("grnDate"));
                noteEt.setText(g.s("note"));
                // Rows are rebuilt from the stored ordered, received, rejected and damaged
                // quantities, with pricePkr as the rate.
                List<SkyDb.Row> items = db.query("SELECT * FROM grnItems WHERE grnId=?", String.valueOf(editId));
                for (SkyDb.Row it : items)
                    addRow(a, itemsBox, drafts, updateTotal, it.l("materialId"), it.l("poItemId"), it.s("itemName"),
                            it.s("qtyUnit"), it.d("orderedQty"), it.d("receivedQty"), it.d("rejectedQty"), it.d("damagedQty"), it.d("pricePkr"));
                updateTotal.run();
            }
        } else if (initialPoId > 0) {
            setPoLabel.run();
            // A preselected PO runs after the supplierFilter step, so when the PO row exists its
            // supplier replaces any preselected supplier.
            SkyDb.Row po = db.one("SELECT * FROM purchaseOrders WHERE id=?", String.valueOf(initialPoId));
            if (po != null) {
                supplierId[0] = po.l("supplierId"); setSupLabel.run();
                List<SkyDb.Row> items = db.query("SELECT * FROM purchaseOrderItems WHERE poId=?", String.valueOf(initialPoId));
                for (SkyDb.Row it : items)
                    addRow(a, itemsBox, drafts, updateTotal, it.l("materialId"), it.id, it.s("itemName"),
                            it.s("qtyUnit"), it.d("qtyValue"), it.d("qtyValue"), 0, 0, it.d("pricePerUnit"));
                updateTotal.run();
            }
        }

        final SkyDb saveDb = db;
        final Ui.DateField savedDateField = dateF;
        final EditText noteEt2 = noteEt;
        final Button saveBtn = Ui.bigButton(a, Str.t("grn.save"), Ui.BLUE);
        saveBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) {
            Ui.safe(a, new Runnable() { public void run() {
                // The checks run in order: supplier, then the period lock for the chosen date,
                // then items. Nothing is written until all three pass.
                if (supplierId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.supplier.first")); return; }
                if (PeriodLock.refuseIfLocked(a, saveDb, savedDateField.getIso(), "grn")) return;
                // collect valid items
                final List<Draft> fValid = new ArrayList<>();
                double total = 0;
                for (Draft d : drafts) {
                    double recv = Ui.parse(d.receivedEt.getText().toString(), 0);
                    double rejected = Ui.parse(d.rejectedEt.getText().toString(), 0);
                    double damaged = Ui.parse(d.damagedEt.getText().toString(), 0);
                    // A row is kept when its three quantities sum above 0. A row with only
                    // rejected 5 is therefore saved but adds 0 to the total, since the total uses
                    // the received quantity alone.
                    if (rejected + recv + damaged > 0) {
                        fValid.add(d);
                        total += recv * Ui.parse(d.rateEt.getText().toString(), 0);
                    }
                }
                // Saving is blocked when every card has all three quantities at zero or empty,
                // including when there are no cards.
                if (fValid.isEmpty()) { Ui.toast(a, Str.t("toast.enter.a.quantity.in.at.2")); return; }
                final double fTotal = total;
                // The header and all item rows are written in one transaction, so a GRN is never
                // left with only part of its items.
                saveDb.runInTxn(new Runnable() { public void run() {
                    ContentValues gv = new ContentValues();
                    gv.put("supplierId", supplierId[0]);
                    gv.put("grnDate", savedDateField.getIso());
                    gv.put("poId", poId[0]);
                    gv.put("totalPkr", fTotal);
                    gv.put("note", noteEt2.getText().toString().trim());
                    gv.put("updatedAt", SkyDb.nowIso());
                    long gid;
                    // Only new GRNs get status "draft", a creator and a creation time. On edit
                    // those columns are left as stored, the header is updated, and all old item
                    // rows are deleted before the current cards are inserted again.
                    if (editId == 0) { gv.put("status", "draft"); gv.put("createdBy", Approvals.roleKey(a.role)); gv.put("createdAt", SkyDb.nowIso()); gid = saveDb.insert("grns", gv); }
                    else { gid = editId; saveDb.update("grns", gv, gid); saveDb.deleteWhere("grnItems", "grnId=?", new String[] { String.valueOf(gid) }); }
                    for (Draft d : fValid) {
                        // Values are parsed again from the fields at write time, so they match
                        // what was counted into fTotal in the loop above.
                        double recv = Ui.parse(d.receivedEt.getText().toString(), 0);
                        double rate = Ui.parse(d.rateEt.getText().toString(), 0);
                        ContentValues iv = new ContentValues();
                        iv.put("grnId", gid); iv.put("poItemId", d.poItemId); iv.put("materialId", d.materialId);
                        iv.put("itemName", d.itemName); iv.put("orderedQty", d.orderedQty);
                        iv.put("receivedQty", recv); iv.put("rejectedQty", Ui.parse(d.rejectedEt.getText().toString(), 0)); iv.put("damagedQty", Ui.parse(d.damagedEt.getText().toString(), 0));
                        // weightKg and billedQty are always stored as 0 here.
                        iv.put("qtyUnit", d.unit); iv.put("weightKg", 0.0);
                        iv.put("pricePkr", rate); iv.put("lineTotal", recv * rate); iv.put("billedQty", 0.0);
                        saveDb.insert("grnItems", iv);
                    }
                }});
                // Runs after the transaction returns, then leaves the screen.
                Ui.toast(a, Str.t("grn.saved")); a.back();
            }});
        }});
        root.addView(saveBtn);
        Button backBtn = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY); backBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) { a.back(); }}); root.addView(backBtn);

        return Ui.scroll(a, root);
    }

    /**
     * Per-card state. poItemId is 0 for manual items, and orderedQty 0 hides the ordered line; the
     * EditTexts are read again on every total update and on save.
     */
    static class Draft { long materialId, poItemId; double orderedQty; EditText receivedEt, rejectedEt, damagedEt, rateEt; TextView lineTv; String unit = "", itemName; }

    static void addRow(final MainActivity a, final LinearLayout box, final List<Draft> drafts, final Runnable upd,
                        long materialId, long poItemId, String name, String unit, double orderedQty, double recvQty, double rejQty, double dmgQty, double rate) {
        // A null unit becomes "" so the unit check and concatenation below never see null.
        final Draft d = new Draft(); d.materialId = materialId; d.poItemId = poItemId; d.itemName = name;
        d.unit = unit == null ? "" : unit; d.orderedQty = orderedQty;

        final LinearLayout card = Ui.compactCard(a);
        LinearLayout top = Ui.row(a);
        top.addView(Ui.text(a, name, 17f, Ui.INK, true), Ui.lpW(1));
        Button rm = Ui.smallButton(a, "✕", Ui.RED);
        rm.setLayoutParams(Ui.wrapBtnLp(a));
        // Removing a card takes it out of both the list and the layout, then recomputes, so the
        // total drops that line at once.
        rm.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) { drafts.remove(d); box.removeView(card); upd.run(); }});
        top.addView(rm); card.addView(top);

        // The ordered line appears only for quantities above 0, with the unit appended when one is
        // set.
        if (orderedQty > 0) card.addView(Ui.small(a, Str.t("grn.ordered.qty") + ": " + Ui.num(orderedQty) + (d.unit.isEmpty() ? "" : " " + d.unit)));

        LinearLayout row = Ui.row(a);
        // Zero quantities leave the field empty so its hint shows. The rate, by contrast, is
        // always filled in, even when it is 0.
        d.receivedEt = Ui.input(a, Str.t("grn.received.qty"), true); if (recvQty > 0) d.receivedEt.setText(Ui.num(recvQty));
        d.rejectedEt = Ui.input(a, Str.t("grn.rejected.qty"), true); if (rejQty > 0) d.rejectedEt.setText(Ui.num(rejQty));
        d.damagedEt = Ui.input(a, Str.t("grn.damaged.qty"), true); if (dmgQty > 0) d.damagedEt.setText(Ui.num(dmgQty));
        LinearLayout recvBox = Ui.col(a); recvBox.addView(Ui.small(a, Str.t("grn.received.qty"))); recvBox.addView(d.receivedEt);
        LinearLayout rejBox = Ui.col(a); rejBox.addView(Ui.small(a, Str.t("grn.rejected.qty"))); rejBox.addView(d.rejectedEt);
        LinearLayout dmgBox = Ui.col(a); dmgBox.addView(Ui.small(a, Str.t("grn.damaged.qty"))); dmgBox.addView(d.damagedEt);
        row.addView(recvBox, Ui.lpW(1)); row.addView(rejBox, Ui.lpW(1)); row.addView(dmgBox, Ui.lpW(1));
        card.addView(row);

        LinearLayout rateRow = Ui.row(a);
        d.rateEt = Ui.input(a, Str.t("ui.rate.4"), true); d.rateEt.setText(Ui.num(rate));
        d.lineTv = Ui.text(a, "= " + Ui.CUR + " 0", 15f, Ui.GREEN, true);
        LinearLayout rateBox = Ui.col(a); rateBox.addView(Ui.small(a, Str.t("ui.rate.4"))); rateBox.addView(d.rateEt);
        rateRow.addView(rateBox, Ui.lpW(1)); rateRow.addView(d.lineTv, Ui.lpW(1));
        card.addView(rateRow);

        // One watcher is shared by the received and rate fields only, since just those two affect
        // the line and grand totals; edits to rejected or damaged do not trigger a recompute.
        TextWatcher w = new TextWatcher() { public void beforeTextChanged(CharSequence a, int b, int c, int dd) {} public void onTextChanged(CharSequence a, int b, int c, int dd) { upd.run(); } public void afterTextChanged(Editable e) {} };
        d.receivedEt.addTextChangedListener(w); d.rateEt.addTextChangedListener(w);
        // The card is shown and registered before upd runs, so the new line's amount and the grand
        // total are filled in immediately.
        box.addView(card); drafts.add(d); upd.run();
    }
}
