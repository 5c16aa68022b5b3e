/*
 * Builds the screen for creating or editing a delivery challan: customer picker, date, optional
 * pending order whose lines can be pulled in, editable item rows and a note. Each item row is a
 * Draft made by addRow, which keeps the shared drafts list and itemsBox in step and reruns
 * updateTotal on every keystroke. Unit conversion reaches addRow through the static pendingUnitId
 * and pendingFactor, which callers set just before the addRow call that should consume them.
 * Saving checks the customer, period lock and quantities, then writes the header and item rows in
 * one transaction, replacing all item rows when editing.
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

/** Delivery-Challan builder */
class ChallanFormScr {

    /**
     * bagsEt holds the quantity and rateEt the rate, both in the row's unit; unitFactor 0 means
     * the row uses the base unit and unitId stays empty.
     */
    static class Draft {
        long productId; String productName; EditText bagsEt, rateEt; TextView lineTv;
        String unitId = ""; double unitFactor = 0;
    }

    public static View create(MainActivity a, long editId) { return create(a, editId, 0); }
    public static View create(MainActivity a, long editId, long preOrderId) { return create(a, editId, preOrderId, 0); }
    /**
     * editId above zero loads an existing challan, preOrderId above zero pulls that order's lines
     * into a new challan, and preCustomerId above zero preselects a customer.
     */
    public static View create(MainActivity a, long editId, long preOrderId, long preCustomerId) {
        a.setHelpKey("challans");
        SkyDb db = a.db;
        // The license check runs before any view is built, so a refused user sees only the
        // restricted page.
        if (!LicenseGuard.checkWrite(a)) return LicenseGuard.restrictedView(a, Str.t("challan.title"));
        LinearLayout root = Ui.page(a);
        final boolean isEdit = editId > 0;
        root.addView(Ui.pageTitle(a, Str.t(editId==0 ? "challan.new" : "challan.edit")));

        // One-element arrays let the anonymous listeners below change these ids; 0 means nothing
        // is selected.
        final long[] customerId = {0};
        final long[] orderId = {preOrderId};
        final Button btnCustomer = Ui.bigButton(a, Str.t("ui.select.customer"), Ui.ORANGE);
        final Button btnOrder = Ui.bigButton(a, Str.t("challan.no.order"), Ui.GREY);
        final Ui.DateField dateF = new Ui.DateField(a, SkyDb.today());
        final List<Draft> drafts = new ArrayList<>();
        final LinearLayout itemsBox = Ui.col(a);
        final TextView totalTv = Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " 0", 20, Ui.BLUE, true);
        final EditText noteEt = Ui.input(a, Str.t("ui.note.optional"), false);
        // Recomputes every line and the grand total from the text fields, treating unparsable or
        // empty text as 0; for example quantity 3 and rate 250 show a line of 750.
        final Runnable updateTotal = new Runnable() { public void run() {
            double total = 0;
            for (Draft d : drafts) {
                double q = Ui.parse(d.bagsEt.getText().toString(), 0), r = Ui.parse(d.rateEt.getText().toString(), 0);
                double line = q * r; total += line;
                d.lineTv.setText("= " + Ui.CUR + " " + Ui.money(line));
            }
            totalTv.setText(Str.t("ui.total.amount.2") + Ui.CUR + " " + Ui.money(total));
        }};
        // The button label is left unchanged when no customer is chosen or the id no longer
        // matches a row.
        final Runnable setCustLabel = new Runnable() { public void run() {
            if (customerId[0] > 0) {
                SkyDb.Row c2 = db.one("SELECT * FROM customers WHERE id=?", String.valueOf(customerId[0]));
                if (c2 != null) btnCustomer.setText(Str.t("ui.customer.3") + c2.s("name"));
            }
        }};
        // If the order row is missing, the label shows the prefix with an empty number.
        final Runnable setOrderLabel = new Runnable() { public void run() {
            if (orderId[0] > 0) {
                SkyDb.Row ord = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(orderId[0]));
                btnOrder.setText(Str.t("challan.from.order") + ": " + (ord==null? "" : Profile.docNo(a, "order", "", orderId[0])));
            } else btnOrder.setText(Str.t("challan.no.order"));
        }};

        btnCustomer.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final List<SkyDb.Row> custs = db.query("SELECT * FROM customers ORDER BY name");
            // The array has one extra slot for the add-new entry, so a choice equal to
            // custs.size() means add rather than pick.
            String[] names = new String[custs.size() + 1];
            for (int i=0;i<custs.size();i++) names[i] = custs.get(i).s("name");
            names[custs.size()] = Str.t("ui.add.new.customer");
            new AlertDialog.Builder(a).setTitle(Str.t("ui.select.customer"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (w == custs.size()) {
                            BillFormScr.quickAddCustomer(a, new MainActivity.ContactCb() {
                                // The new customer's id arrives as a string and is parsed to the
                                // long id used everywhere else.
                                public void onContact(String id, String name) { customerId[0] = Long.parseLong(id); setCustLabel.run(); }
                            });
                            return;
                        }
                        customerId[0] = custs.get(w).id;
                        setCustLabel.run();
                    }
                }).show();
        }});

        btnOrder.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Only pending orders are offered, newest id first; the customer name comes from a
            // left join, so orders without a customer are still listed.
            final List<SkyDb.Row> ords = db.query("SELECT o.*, c.name AS cname FROM orders o LEFT JOIN customers c ON c.id=o.customerId WHERE o.status='pending' ORDER BY o.id DESC");
            String[] names = new String[ords.size()+1];
            // Slot 0 is the no-order choice, which shifts every order one place, hence the w-1
            // lookup below.
            names[0] = Str.t("challan.no.order");
            for (int i=0;i<ords.size();i++) names[i+1] = Profile.docNo(a, "order", "", ords.get(i).id) + " — " + ords.get(i).s("cname");
            new AlertDialog.Builder(a).setTitle(Str.t("challan.from.order"))
                .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    if (w == 0) { orderId[0] = 0; setOrderLabel.run(); return; }
                    SkyDb.Row ord = ords.get(w-1);
                    orderId[0] = ord.id;
                    // The order's customer only fills an empty selection; an already chosen
                    // customer is kept.
                    if (customerId[0] == 0) { customerId[0] = ord.l("customerId"); setCustLabel.run(); }
                    // pull order lines
                    while (!drafts.isEmpty()) drafts.remove(0);
                    itemsBox.removeAllViews();
                    for (SkyDb.Row it : db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(ord.id))) {
                        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(it.l("productId")));
                // Order lines keep bags in base units and price per base unit; with a factor they
                // are converted to the line's unit, so factor 50, 200 bags at 10 become quantity 4
                // at rate 500.
                double ouF = it.isNull("unitFactor") ? 0 : it.d("unitFactor");
                // Set immediately before addRow, which takes these values and resets them, so each
                // converted line gets its own unit.
                if (ouF > 0) { pendingUnitId = it.s("unitId"); pendingFactor = ouF; }
                addRow(a, itemsBox, drafts, updateTotal, it.l("productId"), it.s("productName"),
                (p!=null? p.s("nameUr") : it.s("productName")), ouF>0? it.d("bags")/ouF : it.d("bags"), ouF>0? it.d("pricePkr")*ouF : it.d("pricePkr"));
                    }
                    updateTotal.run();
                    setOrderLabel.run();
                }}).show();
        }});
        // Applied before any order is loaded, so an order picked later keeps this customer.
        if (preCustomerId > 0) { customerId[0] = preCustomerId; setCustLabel.run(); }
        root.addView(btnCustomer);
        // The date field sits inside a foldable section whose collapsed summary shows the
        // formatted date.
        final Ui.DateField _df = dateF; final FieldFoldUi dateFold = FieldFoldUi.field(a, Str.t("challan.date"), false, new FieldFoldUi.Summary() { public String get() { return Ui.fmtDate(_df.getIso()); } }); dateFold.body.addView(dateF.view); root.addView(dateFold.row); root.addView(dateFold.body);
        root.addView(Ui.label(a, Str.t("challan.from.order")));
        root.addView(btnOrder);
        root.addView(Ui.sectionTitle(a, Str.t("ui.items.2")));
        root.addView(itemsBox);

        Button btnAdd = Ui.bigButton(a, Str.t("ui.add.item"), Ui.GREEN);
        btnAdd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
            String[] names = new String[prods.size()+1];
            for (int i=0;i<prods.size();i++) names[i] = prods.get(i).s("nameUr") + " — " + Ui.CUR + " " + Ui.money(prods.get(i).d("pricePkr"));
            names[prods.size()] = "+ " + Str.t("ha.add.new");
            // addIdx is the index of the trailing add-new entry.
            final int addIdx = prods.size();
            new AlertDialog.Builder(a).setTitle(Str.t("ui.select.product"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (w == addIdx) { InlineAdd.createProductInline(a, new ContractorScr.PickCb() {
                            public void onPick(long id, String n) {
                                SkyDb.Row p2 = db.one("SELECT * FROM products WHERE id=?", String.valueOf(id));
                                if (p2 == null) return;
                                double rate = p2.d("pricePkr");
                                // A negative last rate means the customer has no earlier price, so
                                // the product's list price is kept.
                                if (customerId[0] > 0) { double lr = db.customerLastRate(customerId[0], p2.id); if (lr >= 0) rate = lr; }
                                addRow(a, itemsBox, drafts, updateTotal, p2.id, p2.s("name"), p2.s("nameUr"), 0, rate);
                            }
                        }); return; }
                        SkyDb.Row p = prods.get(w);
                double rate = p.d("pricePkr");
                if (customerId[0] > 0) { double customerLastRate = db.customerLastRate(customerId[0], p.id); if (customerLastRate >= 0) rate = customerLastRate; }
                // Picked products start with quantity 0, which leaves the quantity field empty,
                // and carry no unit factor.
                addRow(a, itemsBox, drafts, updateTotal, p.id, p.s("name"), p.s("nameUr"), 0, rate);
                    }
                }).show();
        }});
        root.addView(btnAdd);
        root.addView(totalTv);
        root.addView(Ui.label(a, Str.t("ui.note")));
        root.addView(noteEt);

        // edit mode: load existing
        if (isEdit) {
            final SkyDb.Row e = db.one("SELECT * FROM deliveryChallans WHERE id=?", String.valueOf(editId));
            if (e != null) {
                // Only draft challans can be edited; returning here means no save button is ever
                // added to the page.
                if (!"draft".equals(e.s("status"))) {
                    root.addView(Ui.label(a, Str.t("challan.edit.draft.only")));
                    return Ui.scroll(a, root);
                }
                // Setting the id and then running the label callback keeps the button text in step
                // with the loaded challan.
                customerId[0] = e.l("customerId"); setCustLabel.run();
                orderId[0] = e.l("orderId"); setOrderLabel.run();
                dateF.setIso(e.s("challanDate"));
                noteEt.setText(e.s("note"));
                for (SkyDb.Row it : db.query("SELECT * FROM deliveryChallanItems WHERE challanId=?", String.valueOf(editId))) {
                    SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(it.l("productId")));
                    double iuF = it.isNull("unitFactor")? 0 : it.d("unitFactor");
                    if (iuF > 0) { pendingUnitId = it.s("unitId"); pendingFactor = iuF; }
                    // Challan items already store qty in the line's unit, so only the price,
                    // stored per base unit, is multiplied back by the factor.
                    addRow(a, itemsBox, drafts, updateTotal, it.l("productId"), it.s("productName"), (p!=null? p.s("nameUr") : it.s("productName")), it.d("qty"), (iuF>0? it.d("pricePkr")*iuF : it.d("pricePkr")));
                }
                updateTotal.run();
            }
        } else {
            // empty start; if launched from an order, pull order lines
            if (preOrderId > 0) {
                // The order label is set from preOrderId even if the order row is then not found.
                setOrderLabel.run();
                SkyDb.Row ord = db.one("SELECT * FROM orders WHERE id=?", String.valueOf(preOrderId));
                if (ord != null) {
                    // The order's customer replaces any preselected customer here.
                    customerId[0] = ord.l("customerId"); setCustLabel.run();
                    for (SkyDb.Row it : db.query("SELECT * FROM orderItems WHERE orderId=?", String.valueOf(preOrderId))) {
                        SkyDb.Row p = db.one("SELECT * FROM products WHERE id=?", String.valueOf(it.l("productId")));
                double piF = it.isNull("unitFactor") ? 0 : it.d("unitFactor");
                if (piF > 0) { pendingUnitId = it.s("unitId"); pendingFactor = piF; }
                addRow(a, itemsBox, drafts, updateTotal, it.l("productId"), it.s("productName"), (p!=null? p.s("nameUr") : it.s("productName")), piF>0? it.d("bags")/piF : it.d("bags"), (piF>0? it.d("pricePkr")*piF : it.d("pricePkr")));
                    }
                    updateTotal.run();
                }
            }
        }

        Button btnSave = Ui.bigButton(a, Str.t("challan.save"), Ui.BLUE);
        btnSave.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The whole save runs through Ui.safe, so the early returns below only leave this
            // runnable.
            Ui.safe(a, new Runnable() { public void run() {
            if (customerId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.customer.first")); return; }
            if (PeriodLock.refuseIfLocked(a, db, dateF.getIso(), "challan")) return;
            final List<Draft> vd = new ArrayList<>();
            double total = 0;
            for (Draft d : drafts) {
                double q = Ui.parse(d.bagsEt.getText().toString(), 0);
                // Rows with zero, negative or unparsable quantity are skipped and add nothing to
                // the total.
                if (q > 0) { vd.add(d); total += q * Ui.parse(d.rateEt.getText().toString(), 0); }
            }
            if (vd.isEmpty()) { Ui.toast(a, Str.t("toast.enter.a.quantity.in.at")); return; }
            // The total is copied into a final local so the transaction runnable can read it.
            final double fTotal = total;
            db.runInTxn(new Runnable() { public void run() {
                ContentValues cv = new ContentValues();
                cv.put("customerId", customerId[0]);
                cv.put("challanDate", dateF.getIso());
                cv.put("orderId", orderId[0]);
                cv.put("totalPkr", fTotal);
                cv.put("note", noteEt.getText().toString().trim());
                cv.put("updatedAt", SkyDb.nowIso());
                long cid;
                // A new challan gets status draft, its creator role and createdAt; an edit keeps
                // those, updates the header and deletes every old item before reinserting.
                if (editId == 0) { cv.put("status", "draft"); cv.put("createdBy", Approvals.roleKey(a.role)); cv.put("createdAt", SkyDb.nowIso()); cid = db.insert("deliveryChallans", cv); }
                else { db.update("deliveryChallans", cv, editId); cid = editId; db.deleteWhere("deliveryChallanItems", "challanId=?", new String[]{String.valueOf(cid)}); }
                for (Draft d : vd) {
                    double q = Ui.parse(d.bagsEt.getText().toString(), 0), r = Ui.parse(d.rateEt.getText().toString(), 0);
                    // A factor of 1 makes rows without a unit store their values unchanged.
                    double f = d.unitFactor > 0 ? d.unitFactor : 1.0;
                    ContentValues iv = new ContentValues();
                    iv.put("challanId", cid);
                    iv.put("productId", d.productId);
                    iv.put("productName", d.productName);
                    iv.put("qty", q);
                    // Price is stored per base unit and baseQty in base units; quantity 4 at rate
                    // 500 with factor 50 stores pricePkr 10, baseQty 200 and lineTotal 2000.
                    iv.put("pricePkr", r / f);
                    iv.put("baseQty", q * f);
                    iv.put("lineTotal", q * r);
                    // Every written item starts uninvoiced, including items rewritten during an
                    // edit.
                    iv.put("invoicedQty", 0.0);
                    // Unit columns are only written for rows that carried a factor, so base-unit
                    // rows leave them empty.
                    if (d.unitFactor > 0) { iv.put("unitId", d.unitId); iv.put("unitFactor", d.unitFactor); }
                    db.insert("deliveryChallanItems", iv);
                }
            }});
            // Runs only after runInTxn returns, then leaves the screen.
            Ui.toast(a, Str.t("challan.saved"));
            a.back();
            }});
        }});
        root.addView(btnSave);
        Button btnBack = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        btnBack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.back(); }});
        root.addView(btnBack);
        return Ui.scroll(a, root);
    }

    /**
     * Static hand-off shared by every caller of addRow: a caller sets both right before addRow,
     * which copies them into the new Draft and clears them.
     */
    static String pendingUnitId = ""; static double pendingFactor=0;
    /**
     * Builds one item card, registers its Draft in drafts and its view in itemsBox, and refreshes
     * the total.
     */
    static void addRow(final MainActivity a, final LinearLayout itemsBox, final List<Draft> drafts, final Runnable updateTotal,
                       final long productId, final String productName, final String displayName, double qty, double rate) {
        final Draft d = new Draft();
        d.productId = productId; d.productName = productName;
        // Clearing right after use stops the next row from inheriting this unit.
        if (pendingFactor > 0) { d.unitId = pendingUnitId; d.unitFactor = pendingFactor; pendingUnitId = ""; pendingFactor = 0; }
        final LinearLayout cardF = Ui.compactCard(a);
        LinearLayout title = Ui.row(a);
        title.addView(Ui.text(a, displayName, 17, Ui.INK, true), Ui.lpW(1));
        Button btnRm = Ui.smallButton(a, "✕", Ui.RED);
        btnRm.setLayoutParams(Ui.wrapBtnLp(a));
        btnRm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Removing both the Draft and its card keeps the list and the views matched before the
            // total is recomputed.
            drafts.remove(d); itemsBox.removeView(cardF); updateTotal.run(); }});
        title.addView(btnRm);
        cardF.addView(title);
        LinearLayout r = Ui.row(a);
        d.bagsEt = Ui.input(a, Str.t("ui.quantity.2"), true);
        // A zero quantity leaves the field blank so its hint shows, while the rate is always
        // filled, even when 0.
        if (qty > 0) d.bagsEt.setText(Ui.num(qty));
        d.bagsEt.setLayoutParams(Ui.lpW(1));
        d.rateEt = Ui.input(a, Str.t("ui.rate.4"), true); d.rateEt.setText(Ui.num(rate));
        d.rateEt.setLayoutParams(Ui.lpW(1));
        d.lineTv = Ui.text(a, "= " + Ui.CUR + " 0", 15, Ui.GREEN, true);
        r.addView(d.bagsEt); r.addView(d.rateEt); r.addView(d.lineTv);
        cardF.addView(r);
        TextWatcher tw = new TextWatcher() { public void beforeTextChanged(CharSequence s,int a1,int b,int c){}
            // Any edit to quantity or rate recomputes all lines and the total, not just this row.
            public void onTextChanged(CharSequence s,int a1,int b,int c){ updateTotal.run(); }
            public void afterTextChanged(Editable s){} };
        d.bagsEt.addTextChangedListener(tw); d.rateEt.addTextChangedListener(tw);
        // The Draft joins the list before updateTotal runs, so its line label is set at once.
        itemsBox.addView(cardF); drafts.add(d); updateTotal.run();
    }
}
