/*
 * Builds the estimate (quotation) form as a scrollable view: the user picks a customer and date,
 * adds product lines and freight, sees a running total, and saves the estimate with its items to
 * the database. Each product line is a Draft kept in one shared list. create passes that list, the
 * items container and the recalc runnable to addRow, which builds the line's card and wires its
 * fields back to recalc. When an existing estimate is edited, its stored items are rebuilt through
 * addRow, and each line's unit reaches addRow through the static pending fields, which addRow
 * reads and clears. Saving runs inside a database transaction, replaces the stored items of an
 * edited estimate, and then returns to the previous screen.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Estimate (quotation) form. */
class EstimateFormScr {
    /**
     * One item line on the form, holding the product id and name, its input fields and its
     * line-total label. discEt and freeEt stay null when per-item discount or free quantity is
     * switched off, so every reader checks them for null. A unitFactor of 0 means no unit is
     * chosen, and quantities are then saved exactly as entered.
     */
    static class Draft { long productId; String productName; EditText bagsEt, rateEt, discEt, freeEt; TextView lineTv;
        String unitId=""; double unitFactor=0;}

    /**
     * Hand-over slots for a loaded line's unit: they are set just before an addRow call, and that
     * call consumes them and resets them to "" and 0. They must be set immediately before the
     * matching addRow, or the unit lands on a different line; a factor of 0 means nothing is
     * pending.
     */
    static String pendingUnitId=""; static double pendingFactor=0;
    /**
     * Same as the three-argument form, with no customer preselected.
     */
    public static View create(final MainActivity a, final long editId) { return create(a, editId, 0); }
    /**
     * editId 0 builds a new estimate and a positive id loads that estimate for editing;
     * prefillCustomer above 0 preselects that customer. When the write check fails, a restricted
     * view is returned before any form is built.
     */
    public static View create(final MainActivity a, final long editId, final long prefillCustomer) {
        a.setHelpKey("estimates");
        final SkyDb db = a.db;
        if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("ui.estimate.quotation"));
        final boolean itemDisc = Profile.itemWiseDiscount(a);
        final boolean freeOn = Profile.freeQtyEnabled(a);

        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, editId==0 ? Str.t("ui.new.estimate.quotation") : Str.t("ui.edit.estimate.no")+Profile.docNo(a,"estimate","",editId)));

        // One-element arrays let the anonymous listeners below change these values; a customer id
        // of 0 means none is chosen yet.
        final long[] customerId = {0};
        final Button custBtn = Ui.bigButton(a, Str.t("ui.select.customer"), Ui.ORANGE);
        final Ui.DateField dateF = new Ui.DateField(a, SkyDb.today());
        
        final List<Draft> drafts = new ArrayList<Draft>();
        final LinearLayout itemsBox = Ui.col(a);
        final TextView totalTv = Ui.text(a, Str.t("ui.total.estimate")+Ui.CUR+" 0", 20, Ui.BLUE, true);
        final EditText noteIn = Ui.input(a, Str.t("ui.note.optional"), false);
        // Holds "none", "in_bill" or "shop_pays"; only the last two let the freight amount count.
        final String[] frMode = {"none"};
final EditText frAmtEt = Ui.input(a, Str.t("tl.freight.amount"), true);
final CheckBox frExpChk = new CheckBox(a); frExpChk.setText(Str.t("tl.freight.expense"));

// Each line is bags × rate × (1 − disc/100); for example 10 bags at 500 with a 5% discount gives
// 4750. The lines are summed, freight is applied through FreightCore.grandTotal, and the total
// label is updated. This runs on every keystroke in any quantity, rate, discount or freight field.
final Runnable recalc = new Runnable() { public void run() {
    double sub = 0; for (Draft d : drafts) {
        double bags = Ui.parse(d.bagsEt.getText().toString(), 0);
        double rate = Ui.parse(d.rateEt.getText().toString(), 0);
        double disc = d.discEt==null ? 0 : Ui.parse(d.discEt.getText().toString(), 0);
        double line = bags * rate * (1 - disc/100.0); sub += line;
        d.lineTv.setText("= " + Ui.CUR + " " + Ui.money(line));
    }
    // Freight amount only counts when it is in the bill or paid by the shop
    double fr = ("in_bill".equals(frMode[0]) || "shop_pays".equals(frMode[0])) ? Ui.parse(frAmtEt.getText().toString(), 0) : 0;
    totalTv.setText(Str.t("ui.total.estimate") + Ui.CUR + " " + Ui.money(FreightCore.grandTotal(sub, frMode[0], fr))
    + (FreightCore.showMark(frMode[0]) ? " \u2022 " + Str.t("tl.freight.mark") : ""));
} };
// The button label changes only when the customer row exists; otherwise it keeps its previous
// text.
final Runnable setCustLabel = new Runnable() { public void run() {
    if (customerId[0] > 0) { SkyDb.Row c = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(customerId[0])); if (c != null) custBtn.setText(Str.t("ui.customer.3") + c.s("name")); }
} };
custBtn.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v2) {
    final List<SkyDb.Row> custs = db.query("SELECT * FROM customers ORDER BY name");
    // One extra slot at the end holds the "add new customer" entry, so index custs.size() picks
    // that entry rather than a customer.
    String[] names = new String[custs.size()+1];
    for (int i=0;i<custs.size();i++) names[i] = custs.get(i).s("name");
    names[custs.size()] = Str.t("ui.add.new.customer");
    new AlertDialog.Builder(a).setTitle(Str.t("ui.select.customer")).setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
        // The quick-add callback gives the new id as a string, which is parsed to a long before it
        // is stored.
        if (which == custs.size()) { BillFormScr.quickAddCustomer(a, new MainActivity.ContactCb(){public void onContact(String id,String name){customerId[0]=Long.parseLong(id);setCustLabel.run();}}); return; }
        SkyDb.Row c = custs.get(which); customerId[0] = c.id; setCustLabel.run();
    } }).show();
} });
if (prefillCustomer > 0) { customerId[0] = prefillCustomer; setCustLabel.run(); }


// Date fold
page.addView(custBtn);
FieldFoldUi dt = FieldFoldUi.field(a, Str.t("ui.date.2"), false, new FieldFoldUi.Summary(){ public String get(){ return Ui.fmtDate(dateF.getIso()); }});
dt.body.addView(dateF.view); page.addView(dt.row); page.addView(dt.body);

page.addView(Ui.sectionTitle(a, Str.t("ui.items.2")));
page.addView(itemsBox);
Button addItem = Ui.bigButton(a, Str.t("ui.add.item"), Ui.GREEN);

addItem.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v2) {
    // Lists only active products, in sortOrder. Each label shows the nameUr text with the list
    // price.
    final List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
    String[] names = new String[prods.size()+1];
    for (int i=0;i<prods.size();i++) names[i] = prods.get(i).s("nameUr") + " \u2014 " + Ui.CUR + " " + Ui.money(prods.get(i).d("pricePkr"));
    // The last index opens inline product creation instead of picking an existing product.
    names[prods.size()] = "+ " + Str.t("ha.add.new"); final int ADDIDX = prods.size();
    new AlertDialog.Builder(a).setTitle(Str.t("ui.select.product")).setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
        // A newly created product is added the same way as a picked one, and is skipped when its
        // row can't be read back.
        if (which == ADDIDX) { InlineAdd.createProductInline(a, new ContractorScr.PickCb(){public void onPick(long id, String nm){ SkyDb.Row p=db.one("SELECT * FROM products WHERE id=?", String.valueOf(id)); if(p==null) return; double price=p.d("pricePkr"); if(customerId[0]>0){double last=db.customerLastRate(customerId[0], p.id); if(last>=0) price=last;} addRow(a, itemsBox, drafts, recalc, itemDisc, freeOn, p.id, p.s("name"), p.s("nameUr"), 0, price, 0, 0);} });return;}
        // The price starts from the product's pricePkr. When a customer is chosen and
        // customerLastRate gives a value of 0 or more, that rate replaces it; a negative result
        // keeps the list price. Lines start at quantity 0, so their quantity field is left empty.
        SkyDb.Row p = prods.get(which); double price = p.d("pricePkr"); if (customerId[0] > 0) { double last = db.customerLastRate(customerId[0], p.id); if (last >= 0) price = last; }
        addRow(a, itemsBox, drafts, recalc, itemDisc, freeOn, p.id, p.s("name"), p.s("nameUr"), 0, price, 0, 0);
    } }).show();
} });
page.addView(addItem);

page.addView(totalTv);

// Dialog choices 0, 1 and 2 map to "none", "in_bill" and "shop_pays"; the chip text follows the
// choice and the total is recalculated.
final Button frChip = Ui.bigButton(a, Str.t("tl.freight") + ": " + Str.t("tl.none"), Ui.GREY); frChip.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { final String[] opts = new String[]{Str.t("tl.none"), Str.t("tl.freight.in.bill"), Str.t("tl.freight.shop.pays")}; new AlertDialog.Builder(a).setTitle(Str.t("tl.freight")).setItems(opts, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) { frMode[0] = i==1?"in_bill" : i==2?"shop_pays" : "none"; frChip.setText(Str.t("tl.freight") + ": " + opts[i]); recalc.run(); } }).show(); } }); page.addView(frChip);
page.addView(Ui.label(a, Str.t("tl.freight.amount"))); page.addView(frAmtEt); page.addView(frExpChk);
// Recalculates the total when the freight amount is edited.
frAmtEt.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a2){}public void onTextChanged(CharSequence s,int i,int b,int c){}public void afterTextChanged(Editable s){recalc.run();}});

page.addView(Ui.label(a, Str.t("ui.note"))); page.addView(noteIn);
// Adds the custom fields section only when it has a view; its values are saved with the estimate
// on save.
final DocFields.Holder df = DocFields.customSection(a, "estimate", editId); if (df.view != null) page.addView(df.view);

if (editId > 0) {
    SkyDb.Row e = db.one("SELECT * FROM estimates WHERE id=?", String.valueOf(editId));
    // The freight mode is normalised, and freight stored in paisa is converted back to rupees. A
    // stored 0 leaves the amount field empty.
    if (e != null) { customerId[0] = e.l("customerId"); setCustLabel.run(); dateF.setIso(e.s("estDate")); noteIn.setText(e.s("note")); frMode[0]=FreightCore.norm(e.s("freightMode")); if(e.l("freightPaisa")!=0) frAmtEt.setText(Ui.num(FreightCore.rupeesOf(e.l("freightPaisa")))); frExpChk.setChecked(e.l("freightExpense")==1);
        frChip.setText(Str.t("tl.freight") + ": " + ("in_bill".equals(frMode[0]) ? Str.t("tl.freight.in.bill") : "shop_pays".equals(frMode[0]) ? Str.t("tl.freight.shop.pays") : Str.t("tl.none")));
        for (SkyDb.Row it : db.query("SELECT * FROM estimateItems WHERE estimateId=?", String.valueOf(editId))) {
            SkyDb.Row prod = db.one("SELECT * FROM products WHERE id=?", String.valueOf(it.l("productId")));
            // Stored bags are base quantities and stored prices are per base unit, so the quantity
            // is divided and the rate multiplied by the factor to show them in the chosen unit.
            // For example, 100 base at 20 with factor 50 shows 2 at 1000. A null or 0 factor uses
            // a divisor of 1.
            double uf=it.isNull("unitFactor")?0:it.d("unitFactor");
            if(uf>0){pendingUnitId=it.s("unitId"); pendingFactor=uf;}
            if(uf>0){pendingUnitId=it.s("unitId");pendingFactor=uf;}
            addRow(a, itemsBox, drafts, recalc, itemDisc, freeOn, it.l("productId"),
                it.s("productName"), prod != null ? prod.s("nameUr") : it.s("productName"), it.d("bags")/(uf>0?uf:1), it.d("pricePkr")*(uf>0?uf:1), it.d("discountPct"), it.d("freeBags"));
        }
        // Refreshes the total once all loaded lines and the freight are in place.
        recalc.run();
    }
}

Button save = Ui.bigButton(a, Str.t("ui.save.estimate"), Ui.BLUE);
// Final aliases that the save listener captures.
final Ui.DateField fdateF = dateF;
final EditText fnoteIn = noteIn;
final String[] ffreightMode = frMode;
final CheckBox ffreightExpense = frExpChk;
final DocFields.Holder fdf = df;
final EditText ffrAmtEt = frAmtEt;
save.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View v2) {
    Ui.safe(a, new Runnable() { public void run() {
        // Both early returns below leave the transaction before anything is written, and only show
        // a toast.
        db.runInTxn(new Runnable() { public void run() {
            if (customerId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.customer.first")); return; }
            List<Draft> valid = new ArrayList<Draft>(); double sub = 0;
            for (Draft d : drafts) {
                double bags = Ui.parse(d.bagsEt.getText().toString(), 0);
                // Lines with a quantity of zero or less are left out of the saved estimate and its
                // total.
                if (!(bags > 0)) continue;
                double rate = Ui.parse(d.rateEt.getText().toString(), 0);
                double disc = d.discEt==null ? 0 : Ui.parse(d.discEt.getText().toString(), 0);
                valid.add(d); sub += bags * rate * (1 - disc/100.0);
            }
            if (valid.isEmpty()) { Ui.toast(a, Str.t("toast.enter.a.quantity.in.at")); return; }
            double frAmt = ("in_bill".equals(ffreightMode[0]) || "shop_pays".equals(ffreightMode[0])) ? Ui.parse(ffrAmtEt.getText().toString(), 0) : 0;
            double total = FreightCore.grandTotal(sub, ffreightMode[0], frAmt);
            ContentValues ev = new ContentValues();
            ev.put("customerId", customerId[0]); ev.put("estDate", fdateF.getIso()); ev.put("totalPkr", total);
            ev.put("note", fnoteIn.getText().toString().trim());
            ev.put("freightMode", FreightCore.norm(ffreightMode[0])); ev.put("freightPaisa", FreightCore.paisaOf(frAmt)); ev.put("freightExpense", ffreightExpense.isChecked()?1:0);
            long lastId;
            // A new estimate gets status "open" and a creation time. An edit updates the header
            // row and deletes all of its items, so the loop below re-inserts only the current
            // lines.
            if (editId == 0) { ev.put("status", "open"); ev.put("createdAt", SkyDb.nowIso()); lastId = db.insert("estimates", ev); }
            else { lastId = editId; db.update("estimates", ev, editId); db.deleteWhere("estimateItems", "estimateId=?", String.valueOf(lastId)); }
            for (Draft d : valid) {
                double bags=Ui.parse(d.bagsEt.getText().toString(),0), rate=Ui.parse(d.rateEt.getText().toString(),0);
                double disc=d.discEt==null?0:Ui.parse(d.discEt.getText().toString(),0), free=d.freeEt==null?0:Ui.parse(d.freeEt.getText().toString(),0);
                // uf is 1 when no unit is chosen. Quantity and price are stored in base units,
                // while lineTotal is bags × rate before discount. For example, 2 units at 1000
                // with factor 50 store bags 100, price 20 and lineTotal 2000.
                ContentValues iv = new ContentValues(); double uf=(d.unitFactor>0?d.unitFactor:1);
                iv.put("estimateId", lastId); iv.put("productId", d.productId); iv.put("productName", d.productName);
                iv.put("pricePkr", rate/uf); iv.put("bags", bags*uf); iv.put("lineTotal", bags*rate);
                if (d.unitFactor>0){iv.put("unitId",d.unitId);iv.put("unitFactor",d.unitFactor);iv.put("baseQty",bags*uf);}
                iv.put("discountPct", disc); iv.put("discountPkr", (bags*rate)*disc/100.0);
                iv.put("freeBags", free);
                db.insert("estimateItems", iv);
            }
            // Custom fields are saved under the same estimate id before the confirmation toast and
            // the return to the previous screen.
            fdf.save(db, "estimate", lastId); Ui.toast(a, Str.t("toast.estimate.saved.no")+Profile.docNo(a,"estimate","",lastId)); a.back();
        } });
    } });
} });
page.addView(save);

Button back = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
back.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v2) { a.back(); } });
page.addView(back);

return Ui.scroll(a, page);
    }
    /**
     * Builds one item card, fills in the given values, appends the Draft to drafts and the card to
     * itemsBox, so the list order follows the screen order. A bags value of 0 leaves the quantity
     * field empty so it can be typed in.
     */
    static void addRow(final MainActivity a, final LinearLayout itemsBox, final List<Draft> drafts, final Runnable recalc,
                       boolean itemDisc, boolean freeOn, long productId, String productName, String titleUr, double bags, double rate,
                       double disc, double free) {
        final Draft d = new Draft(); d.productId = productId; d.productName = productName;
        LinearLayout card = Ui.compactCard(a);
        LinearLayout topRow = Ui.row(a);
        topRow.addView(Ui.text(a, titleUr, 17, Ui.INK, true), Ui.lpW(1));
        Button del = Ui.smallButton(a, "\u2715", Ui.RED); del.setLayoutParams(Ui.wrapBtnLp(a));
        final LinearLayout fcard=card;
        // Removes the line from both the list and the screen, then recalculates so the total drops
        // that line.
        del.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(View v) { drafts.remove(d); itemsBox.removeView(fcard); recalc.run(); } });
        topRow.addView(del); card.addView(topRow);
        // One watcher shared by all of this line's fields, so any edit recomputes the whole total.
        TextWatcher tw = new TextWatcher() { public void beforeTextChanged(CharSequence s,int start,int c,int a2){} public void onTextChanged(CharSequence s,int start,int before,int count){} public void afterTextChanged(Editable s) { recalc.run(); } };
        LinearLayout r2 = Ui.row(a);
        d.bagsEt = Ui.input(a, Str.t("ui.quantity.2"), true); if (bags > 0) d.bagsEt.setText(Ui.num(bags));
        d.rateEt = Ui.input(a, Str.t("ui.rate.4"), true); d.rateEt.setText(Ui.num(rate));
        d.bagsEt.addTextChangedListener(tw); d.rateEt.addTextChangedListener(tw);
        LinearLayout c1 = Ui.col(a); c1.addView(Ui.small(a, Str.t("ui.quantity.2"))); c1.addView(d.bagsEt);
        LinearLayout c2 = Ui.col(a); c2.addView(Ui.small(a, Str.t("ui.rate.4"))); c2.addView(d.rateEt);
        r2.addView(c1, Ui.lpW(1)); r2.addView(c2, Ui.lpW(1)); card.addView(r2);
        if (itemDisc || freeOn) {
            LinearLayout r3 = Ui.row(a);
            if (itemDisc) { d.discEt = Ui.input(a, Str.t("ui.discount.4"), true); if (disc > 0) d.discEt.setText(Ui.num(disc)); d.discEt.addTextChangedListener(tw); LinearLayout c3 = Ui.col(a); c3.addView(Ui.small(a, Str.t("ui.discount.4"))); c3.addView(d.discEt); r3.addView(c3, Ui.lpW(1)); }
            if (freeOn) { d.freeEt = Ui.input(a, Str.t("ui.free.quantity"), true); if (free > 0) d.freeEt.setText(Ui.num(free)); d.freeEt.addTextChangedListener(tw); LinearLayout c4 = Ui.col(a); c4.addView(Ui.small(a, Str.t("ui.free.quantity"))); c4.addView(d.freeEt); r3.addView(c4, Ui.lpW(1)); }
            card.addView(r3);
        }
        // Starts at quantity × rate; the next recalc replaces this with the discounted line
        // amount.
        d.lineTv = Ui.text(a, "= " + Ui.CUR + " " + Ui.money(bags * rate), 16, Ui.GREEN, true); card.addView(d.lineTv);
        // Unit chosen for a loaded line is handed over through the pending fields
        if (pendingFactor > 0) { d.unitId = pendingUnitId; d.unitFactor = pendingFactor; pendingUnitId = ""; pendingFactor = 0; }
        // The unit row starts from the line's current unit, and its callback updates the Draft's
        // unit id and factor, which save reads to convert quantity and rate.
        UnitUi.addUnitRow(a, card, productId, d.bagsEt, d.rateEt, recalc, new UnitUi.FactorCb(){public void onUnit(String uid,double f){d.unitId=uid;d.unitFactor=f;}},d.unitId,d.unitFactor);
        drafts.add(d); itemsBox.addView(card);
    }

}
