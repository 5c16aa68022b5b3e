/*
 * Builds the stock adjustment screen: a form that records one signed quantity change for a product
 * or raw material, with an optional unit, unit price, date, note and location. Below the form it
 * lists the 30 newest adjustments, each with edit and delete actions. The form's choices live in
 * one-element arrays shared by the click listeners, and the save handler reads them to build one
 * stockAdjustments row. Save, edit and delete each call PeriodLock.refuseIfLocked before writing
 * and call act.refresh() after writing. adjustEditDialog rewrites an existing row in place.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Holds only static builders and keeps no instance state; every call builds a fresh view.
 */
public class StockAdjustScr {

    /**
     * سٹاک ایڈجسٹمنٹ: پروڈکٹ/خام مال + مقدار + وجہ + تاریخ۔
     */
    public static View create(final MainActivity act) {
        return create(act, 0L);
    }

    /**
     * locId0: پہلے سے منتخب پروڈکٹ کی ID؛ 0 ← کوئی چیز منتخب نہیں۔
     */
    public static View create(final MainActivity act, final long locId0) {
        // The help key is set before the write check, so it also applies when the restricted view
        // is returned.
        act.setHelpKey("stockadjust");
        final SkyDb db = act.db;
        // لکھنے کی اجازت
        if (!com.ralnoza.app.LicenseGuard.checkWrite(act)) {
            // Without write permission the form is never built, so none of the queries or
            // listeners below are created.
            return com.ralnoza.app.LicenseGuard.restrictedView(act, Str.t("ui.stock.adjustment"));
        }

        LinearLayout page = Ui.page(act);
        page.addView(Ui.pageTitle(act, Str.t("ui.stock.adjustment.2")));
        // The Maker and Runnable are passed instead of their results, so the share document and
        // text come from the Docs calls made when ShareUi invokes them.
        page.addView(ShareUi.bar(act, new DocRender.Maker() {
            @Override public DocRender.Doc make(){ return Docs.stockAdjustDoc(act); }
        }, new Runnable() {
            @Override public void run(){
                DocRender.shareText(act, Str.t("ui.stock.adjustment.2"),
                        Docs.stockAdjustText(act));
            }}));

        // One-element arrays act as mutable holders, because the anonymous listeners can only
        // capture effectively final locals; each listener reads and writes the same slot.
        final boolean[] isProduct = {true};
        final long[] itemId = {locId0};   // پہلے سے منتخب پروڈکٹ (0 ← خالی)
        // اکائی — اختیاری
        final String[] adjUnit = {""};
        final double[] adjFactor = {1.0};
        final Button adjUnitBtn = Ui.smallButton(act, Str.t("unit.choose")+": —", Ui.GREY);
        final boolean[] plus = {true};
        // The location starts at the database default and changes only through the location
        // picker.
        final long[] locId = {db.defaultLocationId()};

        // پروڈکٹ / خام مال کا ٹوگل: منتخب = BLUE، غیر منتخب = GREY
        final Button[] modeBtns = new Button[2];
        modeBtns[0] = Ui.smallButton(act, Str.t("ui.product.4"), Ui.BLUE);
        modeBtns[1] = Ui.smallButton(act, Str.t("ui.raw.material.6"), Ui.GREY);
        page.addView(Ui.buttonRow(act, modeBtns));
        final Button modeP = modeBtns[0], modeM = modeBtns[1];

        // قیمت فی اکائی — لاگت کا حساب اسی سے ہوگا۔
        final EditText priceEt = Ui.input(act, Str.t("document.unit.price"), true);

        Button pickBtn = Ui.bigButton(act, Str.t("ui.select.item"), Ui.ORANGE);
        // A preselected id is looked up only in products, which matches the mode starting on
        // products; an unknown id leaves the button and the price untouched.
        if (locId0 > 0) {
            SkyDb.Row pr0 = db.one("SELECT * FROM products WHERE id=?", String.valueOf(locId0));
            if (pr0 != null) {
                pickBtn.setText(Str.t("ui.product.3") + pr0.s("nameUr"));
                double c0 = db.costBasis(locId0);
                // The cost falls back from costBasis to purchasePricePkr, and to pricePkr when the
                // purchase price is not positive. Writing !(c0 > 0) also treats NaN as missing.
                // For example, with costBasis 0, purchasePricePkr 0 and pricePkr 120, the field
                // shows 120.
                if (!(c0 > 0)) c0 = pr0.d(pr0.d("purchasePricePkr") > 0 ? "purchasePricePkr" : "pricePkr");
                if (c0 > 0) priceEt.setText(Ui.num(c0));
            }
        }
        // Switching mode clears the selected id, because an id from products does not identify a
        // row in rawMaterials, or the other way round.
        final Runnable setMode = new Runnable() { public void run() {
            modeP.setBackgroundColor(isProduct[0]? Ui.BLUE : Ui.GREY);
            modeM.setBackgroundColor(isProduct[0]? Ui.GREY : Ui.BLUE);
            itemId[0]=0; pickBtn.setText(Str.t("ui.select.item"));
        }};
        modeP.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
            isProduct[0]=true; setMode.run();}});
        modeM.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
            isProduct[0]=false; setMode.run();}});

        // آئٹم پکر
        pickBtn.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
            if (isProduct[0]) {
                final List<SkyDb.Row> items = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
                // The list holds one extra slot for the add-new entry at index items.size(), and
                // addIdx identifies that entry in the click handler.
                String[] names = new String[items.size()+1];
                for (int i=0;i<items.size();i++) names[i] = items.get(i).s("nameUr")
                        + Str.t("ui.current.2") + Ui.num(db.productStock(items.get(i).id));
                names[items.size()] = "+ " + Str.t("ha.add.new");
                final int addIdx = items.size();
                new AlertDialog.Builder(act).setTitle(Str.t("ui.select.product"))
                    .setItems(names, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int w){
                        if (w == addIdx) {
                            // An item created inline becomes the selection, and any unit chosen
                            // before is reset. The price field keeps its current text.
                            InlineAdd.createProductInline(act, new ContractorScr.PickCb(){@Override public void onPick(long id,String name){
                                itemId[0]=id; pickBtn.setText(Str.t("ui.product.3") + name);
                                adjUnit[0] = ""; adjFactor[0] = 1.0; adjUnitBtn.setText(Str.t("unit.choose")+": —");}});
                            return;
                        }
                        itemId[0] = items.get(w).id;
                        // The unit is reset because units from the previous product may not exist
                        // on this one.
                        adjUnit[0] = ""; adjFactor[0] = 1.0; adjUnitBtn.setText(Str.t("unit.choose")+": —");
                        pickBtn.setText(Str.t("ui.product.3") + items.get(w).s("nameUr"));
                        // لاگت: costBasis، ورنہ purchasePricePkr، ورنہ pricePkr
                        double cost = db.costBasis(itemId[0]);
                        // This uses the same cost fallback as the preselected case, applied to the
                        // row just picked.
                        if (!(cost > 0)) cost = items.get(w).d(items.get(w).d("purchasePricePkr") > 0 ? "purchasePricePkr" : "pricePkr");
                        if (cost > 0) priceEt.setText(Ui.num(cost));
                    }}).show();
            } else {
                // Raw materials list their remaining stock in kilograms, and their quantities are
                // recorded in kg.
                final List<SkyDb.Row> items = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
                String[] names = new String[items.size()+1];
                for (int i=0;i<items.size();i++) names[i] = items.get(i).s("name")
                        + Str.t("ui.remaining.2") + Ui.num(db.materialRemainingKg(items.get(i).id)) + Str.t("ui.kg");
                names[items.size()] = "+ " + Str.t("ha.add.new");
                final int addIdx = items.size();
                new AlertDialog.Builder(act).setTitle(Str.t("ui.select.raw.material"))
                    .setItems(names, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int w){
                        if (w == addIdx) {
                            InlineAdd.createMaterialInline(act, new ContractorScr.PickCb(){@Override public void onPick(long id,String name){
                                itemId[0]=id; pickBtn.setText(Str.t("ui.raw.material.5") + name);}});
                            return;
                        }
                        itemId[0] = items.get(w).id;
                        pickBtn.setText(Str.t("ui.raw.material.5") + items.get(w).s("name"));
                        // The price is filled in as price per kg, pack price divided by pack
                        // weight. For example, 5000 / 50 kg gives 100. It is skipped when either
                        // value is not positive, which also avoids dividing by zero.
                        double kg = db.packWeightKg(items.get(w));
                        if (kg > 0 && items.get(w).d("packPricePkr") > 0)
                            priceEt.setText(Ui.num(items.get(w).d("packPricePkr") / kg));
                    }}).show();
            }
        }});
        page.addView(pickBtn);

        // مقام (ڈیفالٹ خودکار)
        final Button locB = Ui.bigButton(act, Str.t("ui.location.2") + db.locationName(locId[0]), Ui.GREY);
        locB.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){
            // The default location is listed first because of isDefault DESC, and the remaining
            // rows follow sortOrder and then id.
            final List<SkyDb.Row> locs = db.query("SELECT * FROM locations WHERE isActive=1 ORDER BY isDefault DESC, sortOrder, id");
            String[] names = new String[locs.size()+1];
            for (int i=0;i<locs.size();i++) names[i] = locs.get(i).s("name") + (locs.get(i).l("isDefault")==1? Str.t("ui.default.2") : "");
            names[locs.size()] = "+ " + Str.t("ha.add.new");
            final int addIdx = locs.size();
            new AlertDialog.Builder(act).setTitle(Str.t("ui.adjustment.location"))
                .setItems(names, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int w){
                    if (w == addIdx) {
                        InlineAdd.createLocationInline(act, new ContractorScr.PickCb(){@Override public void onPick(long id,String nm){
                            locId[0] = id; locB.setText(Str.t("ui.location.2") + nm);}});
                        return;
                    }
                    locId[0] = locs.get(w).id; locB.setText(Str.t("ui.location.2") + locs.get(w).s("name"));
                }}).show();
        }});

        // جمع/نفی کا انتخاب
        final Button[] actRef = new Button[1];
        final RadioGroup op = new RadioGroup(act); op.setOrientation(RadioGroup.HORIZONTAL);
        // Each radio button gets a fixed distinct id so the RadioGroup can track which one is
        // checked; plus[0] is read from opAdd rather than from the id.
        RadioButton opAdd = new RadioButton(act); opAdd.setText(Str.t("v3121.add.stock")); opAdd.setTextSize(17); opAdd.setId(101); opAdd.setChecked(true);
        RadioButton opDed = new RadioButton(act); opDed.setText(Str.t("v3121.reduce.stock")); opDed.setTextSize(17); opDed.setId(102);
        op.addView(opAdd, Ui.chipLp(act, true)); op.addView(opDed, Ui.chipLp(act, false));
        op.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup g, int id) {
                plus[0] = opAdd.isChecked();
                if (actRef[0] != null) actRef[0].setText(Str.t(plus[0]? "v3121.add.stock" : "v3121.reduce.stock"));
            }});
        LinearLayout opRow = Ui.row(act); opRow.addView(op, Ui.lpW(1));
        page.addView(opRow);
        final EditText qtyEt = Ui.input(act, Str.t("document.quantity"), true);
        adjUnitBtn.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
            // Units can only be chosen for a product that is already selected; raw materials never
            // get a unit or factor.
            if (!isProduct[0] || itemId[0]==0) { Ui.toast(act, Str.t("toast.select.an.item.first")); return; }
            final UnitModel.Pair pr = UnitModel.pairOf(db.one("SELECT * FROM products WHERE id=?",
                String.valueOf(itemId[0])));
            // The dialog index matches the index in uids, so which maps straight back to a unit
            // id.
            final List<String> uids = pr.units();
            String[] lab = new String[uids.size()];
            for (int i=0;i<uids.size();i++) lab[i] = UnitUi.rowLabel(db, uids.get(i));
            new AlertDialog.Builder(act).setTitle(Str.t("unit.choose"))
                .setItems(lab, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface x, int which){
                    // تناسب نہ ملے تو اکائی نہیں بدلتی
                    Double fac = UnitModel.factorToPrimary(pr, uids.get(which));
                    // When no factor to the primary unit is known, the previous unit and factor
                    // stay in place.
                    if (fac == null) return;
                    adjUnit[0] = uids.get(which); adjFactor[0] = fac;
                    adjUnitBtn.setText(Str.t("unit.choose")+": "+adjUnit[0]);
                }}).show();
        }});

        final Ui.DateField dt = new Ui.DateField(act, SkyDb.today());
        final EditText reason = Ui.input(act, Str.t("ui.reason.note.e.g.count"), false);

        page.addView(Ui.label(act, Str.t("ui.date.2"))); page.addView(dt.view);
        page.addView(Ui.label(act, Str.t("ui.quantity.product.units.raw.material"))); page.addView(qtyEt);
        page.addView(Ui.label(act, Str.t("unit.choose"))); page.addView(adjUnitBtn);
        page.addView(Ui.label(act, Str.t("document.unit.price.2") + Ui.CUR + Str.t("ui.to.keep.the.stock.value"))); page.addView(priceEt);
        page.addView(Ui.label(act, Str.t("ui.reason.note"))); page.addView(reason);
        page.addView(Ui.label(act, Str.t("ui.location.optional.nothing.changes.if")));
        page.addView(locB);

        final Button saveBtn = Ui.barButton(act, Str.t("v3121.add.stock"), Ui.BLUE);
        actRef[0] = saveBtn;
        saveBtn.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
            // A click that SaveGuard.begin refuses does nothing; the body runs inside Ui.safe.
            if (!SaveGuard.begin(v)) return;
            Ui.safe(act, new Runnable(){@Override public void run(){
                // The checks run in order: an item is selected, the quantity is positive, then the
                // date is outside a locked period. Each check returns before anything is written.
                if (itemId[0]==0) { Ui.toast(act, Str.t("toast.select.an.item.first")); return; }
                double q = Ui.parse(qtyEt.getText().toString(), 0);
                if (q <= 0) { Ui.toast(act, Str.t("toast.write.the.quantity")); return; }
                // مقفل عرصے میں سٹاک تبدیلی نہیں
                if (PeriodLock.refuseIfLocked(act, db, dt.getIso(), "adjustment")) return;
                ContentValues v = new ContentValues();
                if (isProduct[0]) v.put("productId", itemId[0]); else v.put("materialId", itemId[0]);
                // The entered quantity is converted to primary units. For example, 2 of a unit
                // with factor 12 becomes 24, which is stored as +24 or -24.
                if (isProduct[0] && adjFactor[0] > 0) q *= adjFactor[0];
                v.put("qtyChange", plus[0] ? q : -q);
                // Unit columns are written only when a unit was chosen, and baseQty then carries
                // the converted signed quantity.
                if (isProduct[0] && !adjUnit[0].isEmpty()) {
                    v.put("unitId", adjUnit[0]);
                    v.put("unitFactor", adjFactor[0]);
                    v.put("baseQty", plus[0] ? q : -q);
                }
                // A blank or unparsable price is stored as 0 for both products and materials.
                v.put("unitPricePkr", Ui.parse(priceEt.getText().toString(), 0));
                // لاگت پیسوں میں: درج قیمت، ورنہ CostPool کی فی اکائی لاگت
                if (isProduct[0]) {
                    double up = Ui.parse(priceEt.getText().toString(), 0);
                    // An entered price is converted to paisa by rounding, so 15.5 becomes 1550.
                    // Without a price, the unit cost comes from CostPool.unitPaisa.
                    long ps = up > 0 ? Math.round(up * 100) : com.ralnoza.app.CostPool.unitPaisa(db, itemId[0]);
                    // The cost carries the same sign as the quantity. For example, deducting 24 at
                    // 1550 paisa gives -37200. Materials get no costPaisa.
                    v.put("costPaisa", Math.round((plus[0]? q : -q) * ps));
                }
                v.put("adjDate", dt.getIso());
                v.put("note", reason.getText().toString().trim());
                v.put("locationId", locId[0]);
                v.put("createdAt", SkyDb.nowIso());
                db.insert("stockAdjustments", v);
                Ui.toast(act, Str.t("toast.adjustment.recorded.stock.refreshed")); act.refresh();
            }});
        }});

        // گزشتہ ایڈجسٹمنٹس
        page.addView(Ui.sectionTitle(act, Str.t("ui.recent.adjustments")));
        // Read once so each row below can hide the location when it is the default one.
        final long defLocId = db.defaultLocationId();
        // The 30 newest rows by id. The LEFT JOINs keep adjustments whose product, material or
        // location row is missing, and those names then read as null.
        for (final SkyDb.Row aj : db.query(
                "SELECT a.*, p.nameUr AS pname, m.name AS mname, loc.name AS locname FROM stockAdjustments a "
                + "LEFT JOIN products p ON p.id=a.productId LEFT JOIN rawMaterials m ON m.id=a.materialId "
                + "LEFT JOIN locations loc ON loc.id=a.locationId ORDER BY a.id DESC LIMIT 30", new String[0])) {
            LinearLayout rc = Ui.compactCard(act);
            LinearLayout rw = Ui.row(act);
            // The material name is used when productId is null, and the product name otherwise.
            final String adjName = aj.s(aj.isNull("productId") ? "mname" : "pname");
            LinearLayout textCol = Ui.col(act);
            double chg = aj.d("qtyChange");
            // A zero change is shown as +0 in green. The kg suffix appears only on material rows.
            textCol.addView(Ui.text(act, adjName + "  "
                + (chg>=0?"+":"−") + Ui.num(Math.abs(chg)) + (aj.isNull("materialId")?"":Str.t("ui.kg")),
                16, chg>=0?Ui.GREEN:Ui.RED, true));
            textCol.addView(Ui.small(act, Ui.fmtDate(aj.s("adjDate"))
                + (aj.s("note").isEmpty()?"":" • "+aj.s("note"))
                + (aj.l("locationId") > 0 && aj.l("locationId") != defLocId
                    ? Str.t("ui.location") + aj.s("locname") : "")
                + (aj.d("unitPricePkr")>0?(Str.t("ui.per.unit.2")+Ui.CUR+" "+Ui.money(aj.d("unitPricePkr"))
                    +Str.t("ui.value")+Ui.CUR+" "+Ui.money(Math.abs(chg)*aj.d("unitPricePkr"))):"")));
            rw.addView(textCol, Ui.lpW(1));
            rc.addView(rw);
            rc.addView(Ui.entryActions(act, new Runnable(){ public void run() {
                adjustEditDialog(act, adjName, aj);
            }}, Roles.mayDelete(act) ? new Runnable(){ public void run() {
                Ui.confirm(act, Str.t("dialog.delete.this.adjustment"),
                    Str.t("dialog.the.stock.will.return.to"),
                    new Ui.ConfirmCb(){@Override public void onYes(){
                        // مقفل عرصے سے حذف نہیں
                        if (PeriodLock.refuseIfLocked(act, db, aj.s("adjDate"), "adjustment")) return;
                        // The row is copied to Trash before the delete, since after the delete it
                        // can no longer be read.
                        Trash.captureStockAdjustment(db, aj.id);
                        db.delete("stockAdjustments", aj.id); act.refresh();
                    }});
            }} : null));
            page.addView(rc);
        }

        Button back = Ui.bigButton(act, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){ act.back(); }});
        page.addView(back);

        LinearLayout bar = Ui.bottomBar(act);
        // The save button goes in the bottom bar rather than on the page, and withBar combines the
        // two views.
        bar.addView(saveBtn, Ui.barBtnLp(act));
        return Ui.withBar(act, page, bar);
    }

    // ایڈجسٹمنٹ میں ترمیم؛ پرانی اور نئی دونوں تاریخیں مقفل عرصے کے لیے چیک ہوتی ہیں۔
    public static void adjustEditDialog(final MainActivity act, String name, final SkyDb.Row aj) {
        final SkyDb db = act.db;
        LinearLayout col = Ui.col(act);
        col.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), 0);
        col.addView(Ui.label(act, name));

        // The starting direction comes from the stored sign, and a zero change counts as an
        // increase.
        final boolean[] plus = {aj.d("qtyChange") >= 0};
        LinearLayout op = Ui.row(act);
        final Button addB = Ui.smallButton(act, Str.t("ui.add.increase.stock"), plus[0] ? Ui.GREEN : Ui.GREY);
        final Button subB = Ui.smallButton(act, Str.t("ui.minus.decrease.stock"), plus[0] ? Ui.GREY : Ui.RED);
        addB.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            plus[0] = true; Ui.paintButton(addB, Ui.GREEN); Ui.paintButton(subB, Ui.GREY); }});
        subB.setOnClickListener(new View.OnClickListener() { public void onClick(View v){
            plus[0] = false; Ui.paintButton(subB, Ui.RED); Ui.paintButton(addB, Ui.GREY); }});
        op.addView(addB, Ui.chipLp(act, true)); op.addView(subB, Ui.chipLp(act, false));
        col.addView(op);

        final EditText qty = Ui.input(act, Str.t("document.quantity"), true);
        // The quantity is shown without its sign; the add and minus buttons carry the sign.
        qty.setText(Ui.num(Math.abs(aj.d("qtyChange")))); col.addView(Ui.label(act, Str.t("document.quantity"))); col.addView(qty);
        final EditText price = Ui.input(act, Str.t("document.unit.price"), true);
        price.setText(aj.d("unitPricePkr") > 0 ? Ui.num(aj.d("unitPricePkr")) : "");
        col.addView(Ui.label(act, Str.t("document.unit.price"))); col.addView(price);
        final Ui.DateField dt = new Ui.DateField(act, aj.s("adjDate"));
        col.addView(Ui.label(act, Str.t("ui.date.2"))); col.addView(dt.view);
        final EditText reason = Ui.input(act, Str.t("ui.reason.note.e.g.count"), false);
        reason.setText(aj.s("note"));
        col.addView(Ui.label(act, Str.t("ui.reason.note"))); col.addView(reason);
        // A row saved without a location shows the current default location, and saving writes
        // that id back.
        final long[] locId = {aj.l("locationId") > 0 ? aj.l("locationId") : db.defaultLocationId()};
        final Button locB = Ui.bigButton(act, Str.t("ui.location.2") + db.locationName(locId[0]), Ui.GREY);
        locB.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View vv){
            final List<SkyDb.Row> locs = db.query("SELECT * FROM locations WHERE isActive=1 ORDER BY isDefault DESC, sortOrder, id");
            String[] nm = new String[locs.size()+1];
            for (int i=0;i<locs.size();i++) nm[i] = locs.get(i).s("name") + (locs.get(i).l("isDefault")==1? Str.t("ui.default.2") : "");
            nm[locs.size()] = "+ " + Str.t("ha.add.new");
            final int addIdx = locs.size();
            new AlertDialog.Builder(act).setTitle(Str.t("ui.adjustment.location"))
                .setItems(nm, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int w){
                    if (w == addIdx) {
                        InlineAdd.createLocationInline(act, new ContractorScr.PickCb(){@Override public void onPick(long id,String name){
                            locId[0] = id; locB.setText(Str.t("ui.location.2") + name);}});
                        return;
                    }
                    locId[0] = locs.get(w).id; locB.setText(Str.t("ui.location.2") + locs.get(w).s("name"));
                }}).show();
        }});
        col.addView(Ui.label(act, Str.t("ui.location.optional"))); col.addView(locB);

        new AlertDialog.Builder(act).setTitle(Str.t("ui.edit.adjustment")).setView(Ui.cappedScroll(act, col))
            .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int w){
                Ui.safe(act, new Runnable(){@Override public void run(){
                    double q = Ui.parse(qty.getText().toString(), 0);
                    if (q <= 0) { Ui.toast(act, Str.t("toast.write.the.quantity")); return; }
                    // پرانی اور نئی تاریخ دونوں مقفل عرصے سے باہر ہوں
                    if (PeriodLock.refuseIfLocked(act, db, aj.s("adjDate"), "adjustment")) return;
                    if (PeriodLock.refuseIfLocked(act, db, dt.getIso(), "adjustment")) return;
                    ContentValues v = new ContentValues();
                    v.put("qtyChange", plus[0] ? q : -q);
                    // baseQty is rewritten only on rows that already have it, and it gets the same
                    // signed quantity as qtyChange.
                    if (!aj.isNull("baseQty")) v.put("baseQty", plus[0] ? q : -q);
                    if (!aj.isNull("productId")) {
                        double up = Ui.parse(price.getText().toString(), 0);
                        // Only product rows get costPaisa, using the same paisa rule as a new
                        // adjustment with the stored productId. For example, 5 at 20.25 gives 2025
                        // paisa each and 10125 in total.
                        long ps = up > 0 ? Math.round(up * 100) : com.ralnoza.app.CostPool.unitPaisa(db, aj.l("productId"));
                        v.put("costPaisa", Math.round((plus[0]? q : -q) * ps));
                    }
                    v.put("unitPricePkr", Ui.parse(price.getText().toString(), 0));
                    v.put("adjDate", dt.getIso());
                    v.put("note", reason.getText().toString().trim());
                    v.put("locationId", locId[0]);
                    // Sign, quantity, price, date, note and location are rewritten, with baseQty and
                    // cost following the quantity. The item and unit columns keep the values saved at creation.
                    db.update("stockAdjustments", v, aj.id);
                    // The refresh rebuilds the screen so the recent list shows the changed row.
                    Ui.toast(act, Str.t("toast.adjustment.updated")); act.refresh();
                }});
            }}).setNegativeButton(Str.t("ui.cancel"), null).show();
    }
}
