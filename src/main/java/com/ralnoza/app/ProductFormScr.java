package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The item edit form with its delete confirmation and cascade delete. */
class ProductFormScr {

    /** The cascade delete of an item: every row hanging off it, then the product itself.
     *  The item is captured in Trash before anything is deleted. */
    static void deleteProductCore(SkyDb db, long productId) {
        // Every delete below runs in one transaction. Trash.captureProduct comes first so it can
        // still read the item and the rows that hang off it before any of them are removed.
        db.runInTxn(() -> {
            Trash.captureProduct(db, productId);
            db.deleteWhere("productUnits", "productId=?", String.valueOf(productId));
            // Only customer price rows are removed here. Rows for other party kinds stay.
            db.deleteWhere("partyItemPrices", "partyKind='customer' AND productId=?", String.valueOf(productId));
            // Only price lists of kind 'sale' are searched, so the item's lines in lists of any
            // other kind are left in place.
            for (SkyDb.Row pl : db.query("SELECT id FROM priceLists WHERE kind='sale'"))
                db.deleteWhere("priceListItems", "listId=? AND productId=?", String.valueOf(pl.id), String.valueOf(productId));
            db.deleteWhere("bomMaterials", "productId=?", String.valueOf(productId));
            db.deleteWhere("bomCosts", "productId=?", String.valueOf(productId));
            // the item's formulation versions and their composition lines before
            // the versions themselves, otherwise they stay behind as orphan rows.
            for (SkyDb.Row fv : db.query(
                    "SELECT id FROM formulationVersions WHERE productId=?", String.valueOf(productId)))
                db.deleteWhere("formulationVersionLines", "versionId=?", String.valueOf(fv.id));
            db.deleteWhere("formulationVersions", "productId=?", String.valueOf(productId));
            // the item's custom field values, otherwise they stay behind as orphans.
            db.deleteWhere("fieldValues", "scope='item' AND refKind='' AND refId=?",
                    String.valueOf(productId));
            // The product row goes last, after every row keyed on its id is gone.
            db.delete("products", productId);
        });
    }

    /** The delete of an item with a confirmation. */
    static void deleteProductWithConfirm(MainActivity activity, SkyDb db, long productId,
                                         Runnable after) {
        // The delete and the after callback run only on yes. A null after is allowed.
        Ui.confirm(activity, Str.t("dialog.delete.this.item"),
            Str.t("dialog.the.item.will.be.removed"), new Ui.ConfirmCb() {
            public void onYes() {
                deleteProductCore(db, productId);
                Ui.toast(activity, Str.t("toast.item.deleted"));
                if (after != null) after.run();
            }
        });
    }

    public static View create(MainActivity activity, long id) {
        activity.setHelpKey("productform");
        SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        final boolean isNew = id == 0;
        final boolean existing = id > 0;
        page.addView(Ui.pageTitle(activity, Str.t(isNew ? "ui.new.item" : "ui.edit.item")));
        // a new item is a NEW product: blocked past the tier's limit.
        // Editing an existing one is a write: blocked in read-only.
        if (isNew) {
            if (!LicenseGuard.checkProduct(activity))
                return LicenseGuard.restrictedView(activity, Str.t("ui.new.product"));
        } else if (!LicenseGuard.checkWrite(activity))
            return LicenseGuard.restrictedView(activity, Str.t("ui.edit.item.2"));

        final SkyDb.Row row = existing ? db.one("SELECT * FROM products WHERE id=?", String.valueOf(id)) : null;

        // the units (base, secondary and their ratio with a live formula).
        final String[] unit = {row != null ? row.s("unit") : ""};
        // One-element arrays let the unit screen and the save handler share and change the same
        // unit values from inside listeners.
        final String[] unit2 = {row != null ? row.s("unit2") : ""};
        final double[] convRate = {row != null ? row.d("convRate") : 0};

        EditText nameEt = Ui.input(activity, Str.t("ui.item.name"), false);
        if (row != null) nameEt.setText(row.s("nameUr"));
        // the base unit sits in the item's name row. Tap to set or change it.
        final Button unitChip = Ui.smallButton(activity, Str.t("ui.unit.select"), Ui.BLUE);
        unitChip.setTextColor(Color.parseColor("#0073E6"));
        unitChip.setBackground(MainActivity.roundedBg(Color.parseColor("#E2F0FD"),
                Color.parseColor("#E2F0FD"), 16, activity));
        unitChip.setLayoutParams(Ui.wrapBtnLp(activity));
        // the ratio line for the caption under the name, right-aligned.
        final TextView convCap = Ui.small(activity, "");
        convCap.setTextColor(UnitUi.CAPTION);
        convCap.setGravity(Gravity.RIGHT);
        final Runnable paintUnit = new Runnable() { public void run() {
            UnitModel.Pair pr = UnitModel.pairOf(unit[0], unit2[0], convRate[0]);
            unitChip.setText(Str.t(unit[0].isEmpty() ? "ui.unit.select" : "ui.unit.edit"));
            convCap.setText(UnitModel.formulaCaption(pr));
        }};
        unitChip.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // ONE screen for setting, editing AND removing the units.
            UnitUi.openUnitScreen(activity, unit, unit2, convRate, paintUnit);
        }});
        LinearLayout row0 = Ui.row(activity);
        row0.addView(nameEt, Ui.lpW(1));
        row0.addView(unitChip);
        page.addView(Ui.label(activity, Str.t("ui.item.name.2"))); page.addView(row0);
        // the formula caption under the name row.
        page.addView(convCap);
        // The first paint shows the loaded units. The unit screen calls paintUnit again after
        // every change.
        paintUnit.run();

        // an item code (you type it yourself, or give the ITM number).
        LinearLayout codeBox = Ui.col(activity);
        final EditText codeEt = Ui.input(activity, Str.t("ui.item.code.barcode.optional"), false);
        if (row != null) codeEt.setText(row.s("code"));
        Button codeGenBtn = Ui.smallButton(activity, Str.t("ui.more.assign.code"), Ui.GREY);
        codeGenBtn.setLayoutParams(Ui.wrapBtnLp(activity));
        codeGenBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The code is the highest product id plus one. With a largest id of 41, the field gets
            // "ITM-42".
            long mx = (long) db.sum("SELECT COALESCE(MAX(id),0) FROM products");
            codeEt.setText("ITM-" + (mx + 1));
        }});
        LinearLayout codeRow = Ui.row(activity);
        codeRow.addView(codeEt, Ui.lpW(1));
        codeRow.addView(codeGenBtn);
        codeBox.addView(Ui.label(activity, Str.t("ui.item.code"))); codeBox.addView(codeRow);

        // the product description: an optional note about the item.
        final EditText descEt = Ui.input(activity, Str.t("ui.description.optional"), false);
        if (row != null) descEt.setText(row.s("description"));
        // the description behind a tile that shows its first characters.
        FieldFoldUi descFold = FieldFoldUi.field(activity, Str.t("ui.description.2"), false,
                new FieldFoldUi.Summary() { public String get() {
                    String s = descEt.getText().toString().trim();
                    // Long text is cut to 28 characters. A 40-character description shows its
                    // first 28 followed by "…".
                    return s.length() > 28 ? s.substring(0, 28) + "…" : s;
                }});
        descFold.body.addView(descEt);
        page.addView(descFold.row);
        page.addView(descFold.body);
        // The fold opens by itself only when a description was loaded. This is checked once, at
        // build time.
        if (!descEt.getText().toString().trim().isEmpty()) descFold.setOpen(true);
        // the category as a dropdown field; free typing works too.
        EditText catEt = TagField.add(activity, codeBox, Str.t("v310.category"),
                Str.t("v310.category.pick"),
                "SELECT DISTINCT category AS v FROM products WHERE category IS NOT NULL AND category<>'' ORDER BY category",
                row != null ? row.s("category") : "");
        LinearLayout brandBox = Ui.col(activity);
        // UNION removes duplicates, so a brand used by both a product and a raw material is
        // offered once.
        EditText brandEt = TagField.add(activity, brandBox, Str.t("v3111.brand"),
                Str.t("v3111.brand.pick"),
                "SELECT DISTINCT brand AS v FROM products WHERE brand IS NOT NULL AND brand<>'' " +
                "UNION SELECT DISTINCT brand AS v FROM rawMaterials WHERE brand IS NOT NULL AND brand<>'' ORDER BY v",
                row != null ? row.s("brand") : "");
        // the brand field behind one tile that shows the brand.
        FieldFoldUi brandFold = FieldFoldUi.field(activity, Str.t("v3111.brand"), false,
                new FieldFoldUi.Summary() { public String get() {
                    return brandEt.getText().toString().trim();
                }});
        brandFold.body.addView(brandBox);
        page.addView(brandFold.row);
        page.addView(brandFold.body);
        if (!brandEt.getText().toString().trim().isEmpty()) brandFold.setOpen(true);
        // an item photo; the path is stored in products.imagePath.
        ItemImages.Field imgField = ItemImages.field(activity, row != null ? row.s("imagePath") : "");
        // The photo, like the code and category, lives in codeBox, which is placed later inside
        // "More options".
        codeBox.addView(Ui.label(activity, Str.t("ui.item.photo.optional")));
        codeBox.addView(imgField.view);

        // the BOM/recipe of the item. A new item is still unsaved, so the button
        // asks to save it first.
        boolean hasRecipe = existing && db.hasBom(id);
        String mfgTile = Str.t(hasRecipe ? "ui.manufacturing.recipe.edit" : "ui.add.manufacturing.details");
        final Button mfgAdd = Ui.bigButton(activity, mfgTile, Ui.ORANGE);
        mfgAdd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A new item has no id yet for BomScr to work on.
            if (id == 0) { Ui.toast(activity, Str.t("toast.save.the.item.first.then")); return; }
            activity.push(new MainActivity.SF() { public View create(MainActivity a) {
                return BomScr.create(a, id);
            }});
        }});
        // the manufacturing fold, only for firms that have the manufacturing part on.
        if (Parts.on(activity, "manufacturing")) {
            // The cost and its unit are worked out once, when the screen is built. The fold
            // summary keeps this fixed text, so a recipe changed from BomScr or a unit changed
            // here shows only after the screen is rebuilt.
            String mfgCost = hasRecipe
                ? Ui.CUR + " " + Ui.money(db.bomCostPerUnit(id)) + Str.t("ui.per") +
                  (unit[0].isEmpty() ? Str.t("ui.unit.4") : Units.shortOf(unit[0]))
                : "";
            // a fold with the cost in its summary, so the cost stays visible when collapsed.
            final String mfgCostTxt = mfgCost;
            FieldFoldUi mfgFold = FieldFoldUi.field(activity, Str.t("parts.manufacturing"),
                    false, new FieldFoldUi.Summary() { public String get() { return mfgCostTxt; } });
            mfgFold.body.addView(mfgAdd);
            if (hasRecipe) mfgFold.body.addView(Ui.small(activity, Str.t("ui.mfg.cost.lbl") + mfgCost));
            page.addView(mfgFold.row); page.addView(mfgFold.body);
        }

        // ---- pricing and stock under a pill switcher, one section at a time.
        final Button[] sec = Ui.pillPair(activity,
                Str.t("ui.pricing"), Str.t("ui.stock.2"));
        final LinearLayout pricingBox = Ui.col(activity);
        final LinearLayout stockBox   = Ui.col(activity); stockBox.setVisibility(View.GONE);
        sec[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.paintPills(sec, 0); pricingBox.setVisibility(View.VISIBLE); stockBox.setVisibility(View.GONE);
        }});
        sec[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.paintPills(sec, 1); pricingBox.setVisibility(View.GONE);   stockBox.setVisibility(View.VISIBLE);
        }});
        page.addView(Ui.pillRow(activity, sec));

        // ---- SECTION 1: PRICING ----
        Ui.MoneyField saleF = Ui.moneyInput(activity, Str.t("ui.sale.price.per.unit"));
        if (row != null) saleF.et.setText(Ui.num(row.d("pricePkr")));
        pricingBox.addView(Ui.label(activity, Str.t("ui.sale.price.2"))); pricingBox.addView(saleF.view);

        // the discount on the sale price: a value and its kind.
        EditText discEt = Ui.input(activity, Str.t("ui.discount.value"), true);
        // A zero discount leaves the field blank. On save a blank field parses to 0.
        if (row != null && row.d("discValue") > 0) discEt.setText(Ui.num(row.d("discValue")));
        final int[] discType = {row != null ? (int) row.l("discType") : 0};   // 0=% 1=amount
        final Button[] discPills = Ui.pillPair(activity, Str.t("ui.percent"), Ui.CUR + Str.t("ui.amount.2"));
        Ui.paintPills(discPills, discType[0]);
        discPills[0].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { discType[0] = 0; Ui.paintPills(discPills, 0); }});
        discPills[1].setOnClickListener(new View.OnClickListener() { public void onClick(View v) { discType[0] = 1; Ui.paintPills(discPills, 1); }});
        LinearLayout discRow = Ui.row(activity);
        discRow.addView(discEt, Ui.lpW(1)); discRow.addView(Ui.pillRow(activity, discPills), Ui.lpW(1));
        // the explanation stays as a fixed line of the body; value and kind show in the tile.
        FieldFoldUi discFold = FieldFoldUi.field(activity, Str.t("ui.discount.on.sale.price"),
                false, new FieldFoldUi.Summary() { public String get() {
                    double v = Ui.parse(discEt.getText().toString(), 0);
                    // A value of 10 shows "10%" with kind 0, or "10" followed by the currency with
                    // kind 1. Zero or blank shows nothing.
                    return v > 0 ? Ui.num(v) + (discType[0] == 0 ? "%" : " " + Ui.CUR) : "";
                }});
        discFold.body.addView(discRow);
        discFold.body.addView(Ui.small(activity, Str.t("ui.this.discount.will.come.pre")));
        pricingBox.addView(discFold.row); pricingBox.addView(discFold.body);
        if (row != null && row.d("discValue") > 0) discFold.setOpen(true);

        // the wholesale price of the item (besides the regular sale price).
        Ui.MoneyField whF = Ui.moneyInput(activity, Str.t("ui.wholesale.price.optional"));
        if (row != null && row.d("wholesalePricePkr") > 0)
            whF.et.setText(Ui.num(row.d("wholesalePricePkr")));
        // the optional price collapsed into one tile.
        FieldFoldUi whFold = FieldFoldUi.field(activity, Str.t("ui.wholesale.price.2"),
                false, new FieldFoldUi.Summary() { public String get() {
                    double v = Ui.parse(whF.et.getText().toString(), 0);
                    return v > 0 ? Ui.CUR + " " + Ui.money(v) : "";
                }});
        whFold.body.addView(whF.view);
        pricingBox.addView(whFold.row); pricingBox.addView(whFold.body);
        if (row != null && row.d("wholesalePricePkr") > 0) whFold.setOpen(true);

        // the PURCHASE price of the item.
        Ui.MoneyField puF = Ui.moneyInput(activity, Str.t("ui.purchase.price.optional"));
        if (row != null && row.d("purchasePricePkr") > 0)
            puF.et.setText(Ui.num(row.d("purchasePricePkr")));
        pricingBox.addView(Ui.label(activity, Str.t("ui.purchase.price.3"))); pricingBox.addView(puF.view);
        pricingBox.addView(Ui.small(activity, Str.t("ui.the.purchase.price.forms.the")));

        // FBR: HS code, UoM, sale type; only shown for firms entitled to FBR.
        final boolean fbrEntitled = FbrCore.entitled(activity);
        // For firms without FBR, hsEt and uomEt stay null. Every use sits behind fbrEntitled or a
        // null check.
        final EditText hsEt = fbrEntitled ? Ui.input(activity, Str.t("fbr.hs"), false) : null;
        if (hsEt != null && row != null) hsEt.setText(row.s("hsCode"));
        final EditText uomEt = fbrEntitled ? Ui.input(activity, Str.t("fbr.uom"), false) : null;
        if (uomEt != null && row != null) uomEt.setText(row.s("fbrUom"));
        final String[] fbrSaleType = {row != null ? row.s("fbrSaleType") : ""};
        // A blank sale type falls back to the default, so an FBR-entitled save always writes a
        // sale type.
        if (fbrSaleType[0] == null || fbrSaleType[0].isEmpty()) fbrSaleType[0] = "Goods at standard rate (default)";
        if (fbrEntitled) {
            // all three FBR fields under ONE tile. The summary shows the HS code, or
            // the sale type if none is set.
            final TextView fbrTypeTv = Ui.text(activity, fbrSaleType[0], 15, Ui.INK, false);
            fbrTypeTv.setPadding(0, Ui.dp(activity, 6), 0, Ui.dp(activity, 10));
            fbrTypeTv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                new AlertDialog.Builder(activity).setTitle(Str.t("fbr.saltype"))
                    .setItems(FbrCore.SALE_TYPES, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            fbrSaleType[0] = FbrCore.SALE_TYPES[which]; fbrTypeTv.setText(fbrSaleType[0]);
                        }
                    }).show();
            }});
            FieldFoldUi fbrFold = FieldFoldUi.field(activity, Str.t("fbr.title"),
                    false, new FieldFoldUi.Summary() { public String get() {
                        String hs = hsEt == null ? "" : hsEt.getText().toString().trim();
                        return hs.isEmpty() ? fbrSaleType[0] : hs;
                    }});
            fbrFold.body.addView(Ui.label(activity, Str.t("fbr.hs"))); fbrFold.body.addView(hsEt);
            fbrFold.body.addView(Ui.label(activity, Str.t("fbr.uom"))); fbrFold.body.addView(uomEt);
            fbrFold.body.addView(Ui.label(activity, Str.t("fbr.saltype"))); fbrFold.body.addView(fbrTypeTv);
            pricingBox.addView(fbrFold.row); pricingBox.addView(fbrFold.body);
            // open the fold if FBR data is already there; empty it stays collapsed.
            if (row != null && (!row.s("hsCode").isEmpty()
                    || !row.s("fbrUom").isEmpty() || !row.s("fbrSaleType").isEmpty()))
                fbrFold.setOpen(true);
        }
        page.addView(pricingBox);

        // ---- SECTION 2: STOCK ----
        EditText openEt = Ui.input(activity, Str.t("ui.opening.stock.quantity"), true);
        // Unlike the optional numbers, the opening stock is shown even when it is 0.
        if (row != null) openEt.setText(Ui.num(row.d("openingStock")));
        Ui.DateField openDt = new Ui.DateField(activity,
            row != null && !row.s("openingDate").isEmpty() ? row.s("openingDate") : SkyDb.today());
        // the opening quantity stays in front; the opening DATE sits under "More options".
        stockBox.addView(Ui.label(activity, Str.t("ui.opening.stock"))); stockBox.addView(openEt);
        // the secondary stock fields under ONE fold.
        FoldUi moreFold = FoldUi.group(activity, Str.t("v3121.more.options"), false);
        stockBox.addView(moreFold.row); stockBox.addView(moreFold.body);
        moreFold.body.addView(Ui.label(activity, Str.t("ui.opening.stock.date"))); moreFold.body.addView(openDt.view);
        // low-stock alert (0 = no alert).
        EditText lowEt = Ui.input(activity, Str.t("ui.low.stock.limit.alert.below"), true);
        if (row != null && row.d("lowStockLevel") > 0) lowEt.setText(Ui.num(row.d("lowStockLevel")));
        moreFold.body.addView(Ui.label(activity, Str.t("ui.low.stock.alert.2"))); moreFold.body.addView(lowEt);
        // the reorder quantity per item.
        EditText roqEt = Ui.input(activity, Str.t("v3111.reorder.qty"), true);
        if (row != null && row.d("reorderQty") > 0) roqEt.setText(Ui.num(row.d("reorderQty")));
        moreFold.body.addView(Ui.label(activity, Str.t("v3111.reorder.qty"))); moreFold.body.addView(roqEt);
        // the pack size (default 20 kg bag).
        final EditText packEt = Ui.input(activity, Str.t("ui.pack.size.e.g.20"), false);
        packEt.setText(row != null ? row.s("packSize") : "20 کلو بیگ");
        moreFold.body.addView(Ui.label(activity, Str.t("ui.pack.size"))); moreFold.body.addView(packEt);
        // the item code, category and photo sit in the same fold.
        moreFold.body.addView(codeBox);
        // the user fields of product level (scope "item").
        final ExtraFields.Holder extraHolder = ExtraFields.captureBox(activity, "item", "", id);
        if (extraHolder.view != null) moreFold.body.addView(extraHolder.view);

        if (row != null) {
            // Current stock is shown only for an item that already exists.
            double cur = db.productStock(id);
            stockBox.addView(Ui.text(activity, Str.t("ui.current.stock.2") + Ui.num(cur) + " " + (unit[0].isEmpty()?"":Units.shortOf(unit[0])), 16, Ui.BLUE, true));
        }
        final CheckBox priv = new CheckBox(activity); priv.setText(Str.t("ui.internal.accounting.only.not.advertised")); priv.setTextSize(15);
        if (row != null) priv.setChecked(row.l("isPrivate")==1);
        moreFold.body.addView(priv);
        // batch/lot tracking per item, shown only when the stock part is on.
        final CheckBox trackBatch = new CheckBox(activity);
        trackBatch.setText(Str.t("ui.batch.lot.tracking.batch.no")); trackBatch.setTextSize(15);
        if (row != null) trackBatch.setChecked(row.l("trackBatch") == 1);
        // The checkbox is built and loaded even when the stock part is off, so saving still writes
        // the stored trackBatch value back instead of clearing it.
        if (Parts.on(activity, "stock")) {
            moreFold.body.addView(trackBatch);
            moreFold.body.addView(Ui.small(activity, Str.t("ui.when.on.this.item.s")));
        }
        // "More options" opens on its own when secondary stock data already exists;
        //   on an empty item it stays collapsed.
        boolean openMore = (row != null && !row.s("openingDate").isEmpty()
                && !row.s("openingDate").equals(SkyDb.today()))
                || Ui.parse(lowEt.getText().toString(), 0) > 0
                || Ui.parse(roqEt.getText().toString(), 0) > 0
                || !codeEt.getText().toString().trim().isEmpty()
                || !catEt.getText().toString().trim().isEmpty()
                || (row != null && !row.s("imagePath").isEmpty())
                || priv.isChecked()
                || trackBatch.isChecked();
        // a filled user field opens the fold too.
        if (!openMore && extraHolder.view != null) {
            for (EditText t : extraHolder.texts) {
                if (t != null && !t.getText().toString().trim().isEmpty()) { openMore = true; break; }
            }
        }
        if (openMore) moreFold.setOpen(true);
        page.addView(stockBox);

        // ---- bottom action row: delete/cancel on the left, save on the right ----
        LinearLayout bar = Ui.bottomBar(activity);
        Button discard = Ui.smallButton(activity, Str.t(existing ? "ui.delete.this.item" : "ui.cancel"), existing ? Ui.RED : Ui.GREY);
        final Button saveBtn = Ui.smallButton(activity, Str.t("ui.save.5"), Ui.BLUE);
        discard.setLayoutParams(PartiesScr.halfLp(activity)); saveBtn.setLayoutParams(PartiesScr.halfLp(activity));
        if (existing) discard.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            deleteProductWithConfirm(activity, db, id, new Runnable() { public void run() { activity.back(); } });
        }});
        else discard.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); }});
        final View.OnClickListener saveClick = new View.OnClickListener() { public void onClick(View v) {
            // SaveGuard.begin returns false on a repeated tap, and that tap is ignored.
            if (!SaveGuard.begin(v)) return;   // protection against double tap
            Ui.safe(activity, new Runnable() { public void run() {
            String nm = nameEt.getText().toString().trim();
            if (nm.isEmpty()) { Ui.toast(activity, Str.t("toast.a.name.is.required.2")); return; }
            ContentValues v = new ContentValues();
            // The one name field fills both name and nameUr. The form itself loads nameUr.
            v.put("name", nm); v.put("nameUr", nm); v.put("code", codeEt.getText().toString().trim());
            v.put("description", descEt.getText().toString().trim());
            v.put("unit", unit[0]); v.put("unit2", unit2[0]); v.put("convRate", convRate[0]);
            v.put("pricePkr", saleF.value());
            v.put("wholesalePricePkr", whF.value());
            v.put("purchasePricePkr", puF.value());
            v.put("discType", discType[0]);
            v.put("discValue", Ui.parse(discEt.getText().toString(), 0));
            // low-stock alert + pack size (blank = the default bag).
            v.put("lowStockLevel", Ui.parse(lowEt.getText().toString(), 0));
            v.put("reorderQty", Ui.parse(roqEt.getText().toString(), 0));
            v.put("brand", brandEt.getText().toString().trim());
            // A blank pack size is saved as the default bag text, the same default a new form
            // starts with.
            String ps = packEt.getText().toString().trim(); v.put("packSize", ps.isEmpty() ? "20 کلو بیگ" : ps);
            v.put("openingStock", Ui.parse(openEt.getText().toString(), 0));
            v.put("openingDate", openDt.getIso());
            v.put("category", catEt.getText().toString().trim());
            // Quality has no field on this form. It is carried over from the loaded row so an
            // update does not blank it, and a new item gets an empty string.
            v.put("quality", row != null ? row.s("quality") : "");
            v.put("isPrivate", priv.isChecked() ? 1 : 0);
            v.put("trackBatch", trackBatch.isChecked() ? 1 : 0);
            // HS code, UoM and sale type (only if this firm uses FBR).
            if (fbrEntitled) {
                String hsRaw = hsEt.getText().toString().trim();
                // normalizeHs yields null for a code it rejects. The save then stops with a toast
                // that shows the expected format. A blank HS code skips the check and is stored as
                // an empty string.
                String hsStore = hsRaw.isEmpty() ? "" : FbrCore.normalizeHs(hsRaw);   // format-validated on save
                if (!hsRaw.isEmpty() && hsStore == null) { Ui.toast(activity, Str.t("fbr.hs") + " 6907.2100"); return; }
                v.put("hsCode", hsStore);
                v.put("fbrUom", uomEt.getText().toString().trim());
                v.put("fbrSaleType", fbrSaleType[0]);
            }
            imgField.putInto(v);
            // For a new item savedId becomes the inserted id. The custom fields and the unit
            // library below are written under that id, not under 0.
            long savedId = id;
            if (isNew) {
                // Sort order, active flag and creation time are set only on insert. Updates never
                // touch them.
                v.put("sortOrder", 99); v.put("isActive", 1); v.put("createdAt", SkyDb.nowIso());
                savedId = db.insert("products", v);
                Ui.toast(activity, Str.t("toast.item.saved.reopen.the.item"));
            } else {
                db.update("products", v, id);
                Ui.toast(activity, Str.t("toast.item.saved"));
            }
            // The holder was built with the form's id, which is 0 for a new item. Saving with
            // savedId ties the values to the real row.
            extraHolder.save(db, savedId);
            // units this item entered free-form are added to the unit library.
            if (savedId > 0) try {
                String[] uu = {unit[0], unit2[0]};
                for (String u : uu)
                    if (u != null && !u.isEmpty() && !UnitModel.isSeed(u)
                            && db.one("SELECT id FROM unitLib WHERE code=? COLLATE NOCASE", u) == null)
                        UnitModel.addUnit(db, u, u);
            } catch (Exception ignore) {}
            // The image is finalised only after the product row and its extras are written.
            imgField.afterSave();
            // after saving the item, return to the caller.
            activity.back();
        }});}};
        saveBtn.setOnClickListener(saveClick);
        bar.addView(discard); bar.addView(saveBtn);

        // enable/dim the SAVE button on a name check.
        final Runnable paintSave = new Runnable() { public void run() {
            boolean enabled = !nameEt.getText().toString().trim().isEmpty();
            saveBtn.setEnabled(enabled);
            // A blank name disables the button and dims it to 45 percent.
            saveBtn.setAlpha(enabled ? 1f : 0.45f);
        }};
        nameEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { paintSave.run(); }
        });
        // The first run makes an empty new form start with the save button disabled.
        paintSave.run();
        return Ui.withBar(activity, page, bar);
    }

}
