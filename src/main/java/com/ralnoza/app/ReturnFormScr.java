/*
 * Builds a scrollable Android form for entering or editing a sale or purchase return, then writes
 * it to the returns and returnItems tables. create lays out the party picker, date, item rows,
 * note and custom fields. Each item row is a Draft made by addRow, and the shared drafts list
 * feeds both the live total and the save handler. When a bill or order is linked, rows start with
 * a cap of the original quantity minus what earlier returns already took. Saving checks party,
 * quantities and period locks, adds tax for bill-linked sale returns, then inserts or replaces the
 * header and all lines in one transaction.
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

/** ReturnForm: sale return (credit note) or purchase return (debit note).
 *  Optionally pre-load items from an original bill/order (refBillId/refOrderId).
 *  editId>0 → edit existing returnId. qty capped by the original bill/order quantity. */
class ReturnFormScr {

    /**
     * One editable line of the return. The qty and rate fields are read again at total and save
     * time, so the saved values are what the fields hold when Save is pressed. A zero productId or
     * materialId means not linked; both zero means a free-text item.
     */
    static class Draft {
        long productId, materialId; String name, unit = ""; EditText qtyEt, rateEt; TextView lineTv;
        /**
         * Save compares against this with a 0.0001 tolerance. With a cap of 5, a quantity of
         * 5.00005 passes and 5.001 is refused.
         */
        double maxQty = -1;  // -1 = no cap (manual); >=0 = max returnable (original qty)
        // Unit-switch support
        String unitId = ""; double unitFactor = 0;
    }

    /**
     * Overload for a new return: editId 0 loads no header row, and save inserts instead of
     * updating.
     */
    public static View create(MainActivity a, String kind, long contractorId, long refBillId, long refOrderId) {
        return create(a, kind, contractorId, refBillId, refOrderId, 0);
    }

    /**
     * The license write check runs before any query and returns the restricted view instead of the
     * form. Any kind other than "sale" is handled as a purchase return: suppliers, raw materials,
     * orders and debit notes.
     */
    public static View create(MainActivity a, String kind, long contractorId, long refBillId, long refOrderId, long editId) {
        a.setHelpKey("returns");
        SkyDb db = a.db;
        if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("document.return"));
        // existing drives the title, date, note and item pre-fill, while save branches on editId
        // itself.
        SkyDb.Row existing = editId > 0 ? db.one("SELECT * FROM returns WHERE id=?", String.valueOf(editId)) : null;
        boolean isSale = "sale".equals(kind);

        LinearLayout page = Ui.page(a);
        String title = existing != null
                ? (isSale ? Str.t("ui.edit.return.credit.note") : Str.t("ui.edit.return.debit.note")) + Profile.docNo(a, isSale? "credit" : "debit", "", editId)
                : Str.t(isSale ? "document.sale.return.credit.note" : "document.purchase.return.debit.note");
        page.addView(Ui.pageTitle(a, title));

        // Contractor picker
        final long[] cId = {contractorId};
        // The chosen party lives in the one-element cId array so the anonymous listeners can
        // change it. A value of 0 means none is chosen, and save refuses it.
        final Button cBtn = Ui.bigButton(a, Str.t(isSale ? "ui.select.customer" : "ui.select.supplier"), Ui.ORANGE);
        Ui.DateField dateF = new Ui.DateField(a, existing != null ? existing.s("returnDate") : SkyDb.today());

        // Items
        final List<Draft> drafts = new ArrayList<>();
        final LinearLayout itemsBox = Ui.col(a);
        final TextView totalTv = Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " 0", 20, Ui.BLUE, true);
        final EditText noteEt = Ui.input(a, Str.t("ui.note.optional"), false);
        if (existing != null) noteEt.setText(existing.s("note"));

        // Recomputes every line from its text fields on each call, and unparsable text counts as
        // 0. For example, qty 3 at rate 250 shows a line of 750, plus the maximum returnable when
        // the line has a cap.
        final Runnable updTotal = new Runnable() { @Override public void run() {
            double tot=0; for (Draft d : drafts) { double l = Ui.parse(d.qtyEt.getText().toString(),0)*Ui.parse(d.rateEt.getText().toString(),0); tot+=l; d.lineTv.setText("= "+Ui.CUR+" "+Ui.money(l) + (d.maxQty >= 0 ? Str.t("ui.maximum.returnable") + Ui.num(d.maxQty) + ")" : "")); }
            totalTv.setText(Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(tot));
        } };
        // Held in an array so the dialog and inline-add callbacks below can call it.
        final Runnable[] updPartyLabel = new Runnable[1];
        updPartyLabel[0] = new Runnable() { @Override public void run() {
            // The label changes only when the party row is found; otherwise the button keeps its
            // prompt text.
            long c=cId[0]; if (c>0) { SkyDb.Row r = db.one(isSale?"SELECT * FROM customers WHERE id=?":"SELECT * FROM suppliers WHERE id=?", String.valueOf(c)); if(r!=null) cBtn.setText(Str.t(isSale?"ui.customer.3":"document.supplier")+r.s("name")); }
        } };
        // Runs once at build time so a contractorId passed in shows its name at once.
        updPartyLabel[0].run();
        cBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            final List<SkyDb.Row> cs = db.query(isSale?"SELECT * FROM customers ORDER BY name":"SELECT * FROM suppliers ORDER BY name");
            String[] names = new String[cs.size()+1]; for (int i=0;i<cs.size();i++) names[i]=cs.get(i).s("name");
            // The extra last entry, at index cs.size(), opens inline party creation. Its callback
            // sets cId and refreshes the label.
            names[cs.size()] = "+ " + Str.t("ha.add.new"); final int addIdx = cs.size();
            new AlertDialog.Builder(a).setTitle(Str.t(isSale?"ui.select.customer":"ui.select.supplier")).setItems(names, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d2, int w) {
                    if (w == addIdx) { InlineAdd.createPartyInline(a, !isSale, new ContractorScr.PickCb() { @Override public void onPick(long id, String nm) { cId[0]=id; updPartyLabel[0].run(); } }); return; }
                    cId[0] = cs.get(w).id; updPartyLabel[0].run();
                } }).show();
        } });
        page.addView(cBtn);
        // The bill shows its formatted document number, while the order below shows its raw id.
        if (refBillId > 0) page.addView(Ui.small(a, Str.t("ui.original.bill.no") + Profile.docNo(a, "bill", "", refBillId) + Str.t("ui.linked")));
        if (refOrderId > 0) page.addView(Ui.small(a, Str.t("ui.original.purchase.no") + refOrderId + Str.t("ui.linked")));
        page.addView(Ui.label(a, Str.t("ui.return.date"))); page.addView(dateF.view);
        page.addView(Ui.sectionTitle(a, Str.t("ui.items.2"))); page.addView(itemsBox);
        Button addItem = Ui.bigButton(a, Str.t("ui.add.item"), Ui.GREEN);
        addItem.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (isSale) {
                final List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
                // The list shows the nameUr column, but the row added uses the name column. New
                // rows start at qty 0 with pricePkr as rate and no cap (-1).
                String[] names=new String[prods.size()+1]; for(int i=0;i<prods.size();i++) names[i]=prods.get(i).s("nameUr"); names[prods.size()]="+ "+Str.t("ha.add.new"); final int addIdx=prods.size();
                new AlertDialog.Builder(a).setTitle(Str.t("ui.select.product")).setItems(names, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    if(w==addIdx){InlineAdd.createProductInline(a,new ContractorScr.PickCb(){@Override public void onPick(long id, String nm){SkyDb.Row r2=db.one("SELECT * FROM products WHERE id=?",String.valueOf(id));if(r2==null)return;addRow(a,itemsBox,drafts,updTotal,r2.id,0,r2.s("name"),"",0,r2.d("pricePkr"),-1);}});return;}
                    SkyDb.Row p = prods.get(w); addRow(a,itemsBox,drafts,updTotal,p.id,0,p.s("name"),"",0,p.d("pricePkr"),-1);
                } }).show();
            } else {
                final List<SkyDb.Row> mats = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
                // Two entries follow the materials. Index mats.size() creates a material inline.
                // Index mats.size()+1 adds a free-text row with both ids 0, which addRow shows
                // with an editable name field.
                String[] names=new String[mats.size()+2];for(int i=0;i<mats.size();i++)names[i]=mats.get(i).s("name");names[mats.size()]="+ "+Str.t("ha.add.new");names[mats.size()+1]=Str.t("ui.other.item");
                new AlertDialog.Builder(a).setTitle(Str.t("ui.select.raw.material")).setItems(names, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) {
                    // An inline-created material gets the same unit and pack-price rule as a
                    // picked one below.
                    if(w==mats.size()){InlineAdd.createMaterialInline(a,new ContractorScr.PickCb(){@Override public void onPick(long id,String nm){SkyDb.Row r2=db.one("SELECT * FROM rawMaterials WHERE id=?",String.valueOf(id));if(r2==null)return;addRow(a,itemsBox,drafts,updTotal,0,r2.id,r2.s("name"),"ٹن".equals(r2.s("packWeightUnit"))?"ٹن":"بیگ",0,r2.d("packPricePkr"),-1);}});return;}
                    if(w==mats.size()+1){addRow(a,itemsBox,drafts,updTotal,0,0,"",Str.t("document.pcs"),0,0,-1);return;}
                    SkyDb.Row m = mats.get(w);
                    // Return qty is in ton when the pack weight unit is ton, else in bags, at the pack price
                    String pwu = m.s("packWeightUnit");
                    String unit = "ٹن".equals(pwu)?"ٹن":"بیگ"; double bagRate = m.d("packPricePkr");
                    addRow(a,itemsBox,drafts,updTotal,0,m.id,m.s("name"),unit,0,bagRate,-1);
                } }).show();
            }
        } });
        page.addView(addItem); page.addView(totalTv);
        page.addView(Ui.label(a, Str.t("ui.note"))); page.addView(noteEt);
        // Loads the custom-field section for this return id. Its values are saved inside the save
        // transaction under the final return id.
        DocFields.Holder custRet = DocFields.customSection(a, "return", editId);
        if (custRet.view != null) page.addView(custRet.view);

        // Pre-fill from original bill/order
        if (existing == null && isSale && refBillId > 0) {
            // Pre-fill runs only for a new sale return linked to a bill. The cap is the bill's
            // bags minus quantities on other sale returns for that bill and product, plus
            // saleReturns rows. A failing saleReturns query is swallowed and leaves the sum
            // unchanged. Example: 10 bags, 3 returned before and 2 in saleReturns gives a cap of
            // 5. Over-returning clamps the cap to 0.
            for (SkyDb.Row bi : db.query("SELECT * FROM billItems WHERE billId=?", String.valueOf(refBillId))) {
                // Compute already returned for this bill+product
                double orig = bi.d("bags"), alreadyRet = db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND r.refBillId=? AND ri.productId=?", String.valueOf(refBillId), String.valueOf(bi.l("productId")));
                // Also count entries in saleReturns
                try { alreadyRet += db.sum("SELECT COALESCE(SUM(bags),0) FROM saleReturns WHERE billId=? AND productId=?", String.valueOf(refBillId), String.valueOf(bi.l("productId"))); } catch (Exception ex) {}
                // Quantity starts at 0 so the user enters only what comes back. If the bill item
                // has a unitFactor, its unit id and factor are copied onto this Draft so save
                // keeps them.
                addRow(a,itemsBox,drafts,updTotal,bi.l("productId"),0,bi.s("productName"),"",0,bi.d("pricePkr"),Math.max(orig-alreadyRet,0));
                // Forward unitId/unitFactor from original bill item
                if (!drafts.isEmpty() && !bi.isNull("unitFactor")) { Draft lastD = drafts.get(drafts.size()-1); lastD.unitId = bi.s("unitId"); lastD.unitFactor = bi.d("unitFactor"); }
            }
        }
        // Purchase lines match on order, material id and item name, so order lines with the same
        // material but different names are capped apart. saleReturns is not counted here.
        if (existing == null && !isSale && refOrderId > 0) {
            for (SkyDb.Row oi : db.query("SELECT * FROM supplierOrderItems WHERE orderId=?", String.valueOf(refOrderId))) {
                // Compute already returned to this supplier for this item from prior purchase returns
                double orig = oi.d("qtyValue"), alreadyRet = db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='purchase' AND r.refOrderId=? AND ri.materialId=? AND ri.productName=?", String.valueOf(refOrderId), String.valueOf(oi.l("materialId")), oi.s("itemName"));
                addRow(a,itemsBox,drafts,updTotal,0,oi.l("materialId"),oi.s("itemName"),oi.s("qtyUnit"),0,oi.d("pricePerUnit"),Math.max(orig-alreadyRet,0));
            }
        }

        // ── Edit: pre-fill existing returnItems ──
        if (existing != null) {
            // In edit mode each saved line gets its cap recomputed with r.id!=editId, so this
            // return's own quantity doesn't shrink its cap. Example: bill 10, this return 4,
            // another return 3 gives a cap of 7, not 3. The link used is the refBillId or
            // refOrderId passed in.
            for (SkyDb.Row ri : db.query("SELECT * FROM returnItems WHERE returnId=?", String.valueOf(editId))) {
                double mq = -1; // Default: manual (no cap). With an original bill/order, cap against what is still returnable
                if (isSale && refBillId > 0) {
                    // db.one takes a single billItems row for the product, even if the bill lists
                    // it twice.
                    SkyDb.Row bi = db.one("SELECT * FROM billItems WHERE billId=? AND productId=?", String.valueOf(refBillId), String.valueOf(ri.l("productId")));
                    if (bi != null) {
                        double alreadyRet = db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='sale' AND r.refBillId=? AND ri.productId=? AND r.id!=?", String.valueOf(refBillId), String.valueOf(ri.l("productId")), String.valueOf(editId));
                        try { alreadyRet += db.sum("SELECT COALESCE(SUM(bags),0) FROM saleReturns WHERE billId=? AND productId=?", String.valueOf(refBillId), String.valueOf(ri.l("productId"))); } catch (Exception ex) {}
                        mq = Math.max(bi.d("bags") - alreadyRet, 0);
                    }
                } else if (!isSale && refOrderId > 0) {
                    SkyDb.Row oi = db.one("SELECT * FROM supplierOrderItems WHERE orderId=? AND materialId=? AND itemName=?", String.valueOf(refOrderId), String.valueOf(ri.l("materialId")), ri.s("productName"));
                    if (oi != null) { double alreadyRet = db.sum("SELECT COALESCE(SUM(ri.qty),0) FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE r.kind='purchase' AND r.refOrderId=? AND ri.materialId=? AND ri.productName=? AND r.id!=?", String.valueOf(refOrderId), String.valueOf(ri.l("materialId")), ri.s("productName"), String.valueOf(editId)); mq = Math.max(oi.d("qtyValue") - alreadyRet, 0); }
                }
                // Null ids become 0, so saved lines with no product or material reopen as editable
                // free-text rows.
                addRow(a, itemsBox, drafts, updTotal, ri.isNull("productId") ? 0 : ri.l("productId"), ri.isNull("materialId") ? 0 : ri.l("materialId"), ri.s("productName"), ri.s("qtyUnit"), ri.d("qty"), ri.d("pricePkr"), mq);
                if (!drafts.isEmpty() && !ri.isNull("unitFactor")) { Draft lastD = drafts.get(drafts.size()-1); lastD.unitId = ri.s("unitId"); lastD.unitFactor = ri.d("unitFactor"); }
            }
        }
        // Fills the line labels and the total for rows that were pre-filled above.
        updTotal.run();

        // Save
        Button saveBtn = Ui.bigButton(a, Str.t("ui.save.return"), Ui.BLUE);
        saveBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Ui.safe(a, new Runnable() { @Override public void run() {
            if (cId[0] == 0) { Ui.toast(a, Str.t(isSale?"toast.select.a.customer.first":"toast.select.a.supplier.first")); return; }
            List<Draft> active = new ArrayList<>(); double tot = 0;
            // Lines whose quantity is ≤ 0 or unparsable are skipped, not rejected. Clearing a
            // quantity therefore drops that line when saving.
            for (Draft d : drafts) { double q = Ui.parse(d.qtyEt.getText().toString(),0); if (q<=0) continue;
                // Enforce return cap: can't return more than original
                if (d.maxQty >= 0 && q > d.maxQty + 0.0001) { Ui.toast(a, "«" + d.name + Str.t("toast.return.exceeds.the.original.quantity")); return; }
                active.add(d); tot += q * Ui.parse(d.rateEt.getText().toString(),0); }
            // At least one line with a positive quantity is needed.
            if (active.isEmpty()) { Ui.toast(a, Str.t("toast.enter.a.quantity.in.at.2")); return; }
            // An edit checks the lock for the stored date and for the new date. A return can't be
            // moved into or out of a locked period.
            if (editId > 0) { SkyDb.Row _orig = db.one("SELECT returnDate FROM returns WHERE id=?", String.valueOf(editId)); if (_orig != null && PeriodLock.refuseIfLocked(a, db, _orig.s("returnDate"), "return")) return; }
            if (PeriodLock.refuseIfLocked(a, db, dateF.getIso(), "return")) return;
            // Determine tax: sale return inherits bill's tax pct
            double taxPkr = 0;
            // Tax applies only when the bill had both taxPkr and taxPct positive, rounded to 2
            // decimals. Example: total 1234.56 at 5% gives 61.728, saved as 61.73 and added to the
            // total.
            if (isSale && refBillId > 0) { SkyDb.Row zb = db.one("SELECT * FROM bills WHERE id=?", String.valueOf(refBillId)); if (zb != null && zb.d("taxPkr") > 0 && zb.d("taxPct") > 0) taxPkr = Math.round(zb.d("taxPct") * tot / 100 * 100) / 100.0; }
            if (taxPkr > 0) tot += taxPkr;
            ContentValues v = new ContentValues();
            // The bill or order reference is stored only when positive.
            v.put("kind", kind); v.put("partyId", cId[0]); if(refBillId>0)v.put("refBillId",refBillId); if(refOrderId>0)v.put("refOrderId",refOrderId);
            v.put("returnDate", dateF.getIso());
            v.put("totalPkr", tot); v.put("taxPkr", taxPkr); v.put("note", noteEt.getText().toString().trim());
            // createdAt is set only on insert, so an edit keeps the original creation time.
            if (editId==0) v.put("createdAt", SkyDb.nowIso());
            // Carries the new or edited id out of the transaction runnable for the toast.
            final long[] ridHolder = {0};
            // Header, lines and custom fields are written in one transaction. An edit deletes all
            // existing lines and inserts them again from the active drafts.
            db.runInTxn(new Runnable() { @Override public void run() {
                long rid;
                if (editId == 0) { rid = db.insert("returns", v); }
                else { db.update("returns", v, editId); db.deleteWhere("returnItems", "returnId=?", String.valueOf(editId)); rid = editId; }
                for (Draft d : active) {
                    double q = Ui.parse(d.qtyEt.getText().toString(), 0), r = Ui.parse(d.rateEt.getText().toString(), 0);
                    ContentValues rv = new ContentValues(); rv.put("returnId", rid);
                    if (d.productId > 0) rv.put("productId", d.productId);
                    // Purchase material lines also get weightKg through qtyToKg in the line's
                    // unit. If the material row is gone, the raw quantity is used. Lines carrying
                    // a unitFactor keep it, with baseQty equal to q. Product lines without one get
                    // the product's primary unit and factor 1.
                    rv.put("productName", d.name); if (d.materialId > 0) rv.put("materialId", d.materialId); rv.put("qty", q); rv.put("qtyUnit", d.unit); if (!isSale && d.materialId>0) { SkyDb.Row dm = db.one("SELECT * FROM rawMaterials WHERE id=?", String.valueOf(d.materialId)); rv.put("weightKg", dm != null ? db.qtyToKg(dm, q, d.unit) : q); } rv.put("pricePkr", r); rv.put("lineTotal", r * q);
                    // Capture unitId/unitFactor from Draft (preserve unit conversion from original bill/order)
                    if (d.unitFactor > 0) { rv.put("unitId", d.unitId); rv.put("unitFactor", d.unitFactor); rv.put("baseQty", q); }
                    else if (d.productId > 0) { rv.put("unitId", UnitModel.pairOf(db.one("SELECT * FROM products WHERE id=?", String.valueOf(d.productId))).primary); rv.put("unitFactor", 1.0); rv.put("baseQty", q); }
                    // Save costPaisa (product cost from the original bill line, else the pool unit cost) for sale returns
                    if (isSale && d.productId > 0) {
                        // Unit cost is the bill line's costPaisa over bags plus freeBags, so free
                        // bags dilute it. Example: 50000 paisa over 8+2 bags gives 5000 per unit,
                        // and returning 3 saves 15000. With no bill, no cost or zero bags, the
                        // cost-pool unit cost is used.
                        long cp = -1;
                        if (refBillId > 0) {
                            SkyDb.Row bi = db.one("SELECT costPaisa, bags, freeBags FROM billItems WHERE billId=? AND productId=?", String.valueOf(refBillId), String.valueOf(d.productId));
                            if (bi != null && !bi.isNull("costPaisa")) {
                                double totalBags = bi.d("bags") + bi.d("freeBags");
                                if (totalBags > 0) cp = Math.round(bi.d("costPaisa") / totalBags);
                            }
                        }
                        if (cp < 0) cp = CostPool.unitPaisa(db, d.productId);
                        rv.put("costPaisa", Math.round(q * cp));
                    }
                    db.insert("returnItems", rv);
                }
                custRet.save(db, "return", rid);
                ridHolder[0] = rid;
            }});
            // The id is read after the transaction returns, then shown as a credit or debit note
            // number before leaving the screen.
            long rid2 = ridHolder[0];
            Ui.toast(a, Str.t("toast.return.saved") + (isSale ? Str.t("toast.credit.note") : Str.t("toast.debit.note")) + Profile.docNo(a, isSale? "credit" : "debit", "", rid2));
            a.back();
        } }); } });
        page.addView(saveBtn);
        Button backBtn = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        backBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { a.back(); } });
        page.addView(backBtn);
        return Ui.scroll(a, page);
    }

    /**
     * Builds one item card and adds its Draft to both drafts and box. The two must stay paired
     * because the remove button takes the Draft and the card out together. The quantity field is
     * filled only when qty > 0, while the rate is always shown.
     */
    static void addRow(final MainActivity a, final LinearLayout box, final List<Draft> drafts, final Runnable updTotal,
                       long pid, long mid, String name, String unit, double qty, double rate, double mq) {
        final Draft d = new Draft(); d.productId = pid; d.materialId = mid; d.name = name; d.unit = unit; d.maxQty = mq;
        LinearLayout lc = Ui.compactCard(a);
        LinearLayout nr = Ui.row(a);
        if (mid == 0 && pid == 0) {
            EditText ne = Ui.input(a, Str.t("ui.item.name"), false); ne.setText(name);
            // For a free-text row, the name typed is copied into d.name on every edit. Save stores
            // d.name as productName.
            ne.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int af) {} public void onTextChanged(CharSequence s, int i, int b, int c) {} public void afterTextChanged(Editable e) { d.name = e.toString(); } });
            lc.addView(Ui.small(a, Str.t("ui.item.name"))); lc.addView(ne);
        } else { nr.addView(Ui.text(a, name, 17, Ui.INK, true), Ui.lpW(1)); }
        Button rb = Ui.smallButton(a, "✕", Ui.RED); rb.setLayoutParams(Ui.wrapBtnLp(a));
        // Removing from drafts keeps the line out of both the total and the save.
        rb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { drafts.remove(d); box.removeView(lc); updTotal.run(); } });
        nr.addView(rb); lc.addView(nr);
        LinearLayout inp = Ui.row(a);
        d.qtyEt = Ui.input(a, Str.t("document.quantity"), true); if (qty > 0) d.qtyEt.setText(Ui.num(qty));
        d.rateEt = Ui.input(a, Str.t("ui.rate.4"), true); d.rateEt.setText(Ui.num(rate));
        TextWatcher w = new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int af) {} public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable e) { updTotal.run(); } };
        // One shared watcher on both fields; any edit recomputes every line and the grand total.
        d.qtyEt.addTextChangedListener(w); d.rateEt.addTextChangedListener(w);
        // The quantity label shows the unit in brackets only when the unit is not empty.
        LinearLayout qc = Ui.col(a); qc.addView(Ui.small(a, Str.t("ui.return.quantity") + (unit.isEmpty() ? "" : " (" + unit + ")"))); qc.addView(d.qtyEt);
        LinearLayout rc = Ui.col(a); rc.addView(Ui.small(a, Str.t("ui.rate.4"))); rc.addView(d.rateEt);
        inp.addView(qc, Ui.lpW(1)); inp.addView(rc, Ui.lpW(1)); lc.addView(inp);
        d.lineTv = Ui.text(a, "= " + Ui.CUR + " 0", 16, Ui.GREEN, true); lc.addView(d.lineTv);
        drafts.add(d); box.addView(lc);
    }
}
