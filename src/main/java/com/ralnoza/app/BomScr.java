/*
 * Builds the manufacturing-recipe screen for one product and the two dialogs that add rows to it.
 * create reads the product, its raw-material lines (bomMaterials) and extra cost lines (bomCosts)
 * and lays them out as cards with totals, a share bar and an optional standard-cost estimate.
 * Adding rows goes through addMaterialDialog and addCostDialog, which insert into the database and
 * then call act.refresh(), so the page is rebuilt from stored rows rather than patched in place.
 * Deletes on each row pass through act.guardEdit before the row is removed. The account chosen in
 * cashBankPicker is held in a one-element array that the add-cost button reads when it is clicked.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Product detail "How it's made": raw materials (BOM) and additional costs.
 * Deletions go through the activity's edit guard.
 */
public class BomScr {

    /**
     * Returns the whole scrollable page for productId. When the legacy read-only cutover applies,
     * the notice view is returned and no product query runs; when the product row is missing, a
     * page holding only a not-found label is returned.
     */
    public static View create(final MainActivity act, final long productId) {
        act.setHelpKey("bom");
        final SkyDb db = act.db;
        // Under the legacy read-only cutover, show a notice instead of edit controls.
        if (Mfg2Cutover.legacyReadOnly(db)) return Mfg2Cutover.noticeView(act);

        final SkyDb.Row pr = db.one("SELECT * FROM products WHERE id=?", String.valueOf(productId));
        final LinearLayout page = Ui.page(act);
        if (pr == null) { page.addView(Ui.label(act, Str.t("ui.item.not.found"))); return Ui.scroll(act, page); }

        // A product with an empty unit gets the translated default unit text; otherwise the stored
        // unit code is shortened by Units.shortOf for display.
        String uShort = pr.s("unit").isEmpty() ? Str.t("ui.unit.4") : Units.shortOf(pr.s("unit"));
        page.addView(Ui.pageTitle(act, pr.s("nameUr")));
        page.addView(Ui.small(act, Str.t("ui.per.1") + uShort + Str.t("ui.recipe.manufacturing.bom")));

        // Both figures come from the database per unit of product; for example materials 120 and
        // extras 30 show a total of 150 per unit.
        double mat = db.bomMaterialsCost(productId), extra = db.bomExtraCost(productId);
        TextView summary = Ui.text(act,
                Str.t("ui.raw.material.2") + Ui.CUR + " " + Ui.money(mat)
                        + Str.t("ui.additional.costs") + Ui.CUR + " " + Ui.money(extra)
                        + Str.t("ui.total.cost") + Ui.CUR + " " + Ui.money(mat + extra)
                        + Str.t("ui.per") + uShort, 16, Ui.INK, true);
        summary.setBackgroundColor(Ui.AMBER_BG);
        summary.setPadding(Ui.dp(act, 12), Ui.dp(act, 10), Ui.dp(act, 12), Ui.dp(act, 10));
        page.addView(summary);
        // The share bar gets two callbacks: one builds a rendered document and one shares plain
        // text. Both rebuild their content from productId when invoked, so they reflect the rows
        // stored at that time.
        page.addView(ShareUi.bar(act, new DocRender.Maker() { public DocRender.Doc make() { return Docs.bomDoc(act, productId); } },
                new Runnable() { public void run() { DocRender.shareText(act, Str.t("document.production"),
                        Docs.bomText(act, productId)); } }));

        // Standard-cost estimate for a chosen number of units.
        if (db.hasBom(productId)) {
            // The estimate card only appears when the product has at least one recipe line, as
            // reported by db.hasBom.
            LinearLayout est = Ui.compactCard(act);
            est.addView(Ui.text(act, Str.t("p7.bom.estimate"), 16, Ui.BLUE, true));
            final EditText qtyIn = Ui.input(act, Str.t("p7.bom.estimate.units"), true);
            // The field starts at 100 so the estimate shows a figure as soon as the page opens.
            qtyIn.setText("100");
            est.addView(qtyIn);
            final TextView out = Ui.text(act, "", 15, Ui.INK, true);
            est.addView(out);
            // The total comes from ProdVariance.standardCost for the typed quantity, while the
            // per-unit figure comes from db.bomCostPerUnit and does not depend on the quantity.
            final Runnable estRun = new Runnable() { @Override public void run() {
                double q = Ui.parse(qtyIn.getText().toString(), 0);
                double linked = ProdVariance.standardCost(db, productId, q);
                out.setText(Str.t("p7.bom.estimate.total") + ": " + Ui.CUR + " " + Ui.money(linked)
                        + " • " + Str.t("p7.bom.estimate.per") + ": " + Ui.CUR + " "
                        + Ui.money(db.bomCostPerUnit(productId)));
            } };
            qtyIn.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                // Every edit of the quantity recomputes the estimate, so the text follows typing
                // without a button.
                @Override public void afterTextChanged(Editable s) { estRun.run(); }
            });
            // Runs once up front so the card shows the figure for the preset 100 before any edit.
            estRun.run();
            page.addView(est);
        }

        LinearLayout howCard = Ui.compactCard(act);
        howCard.addView(Ui.text(act, Str.t("v3121.how.manufacturing"), 16, Ui.BLUE, true));
        howCard.addView(Ui.small(act, Str.t("ui.per.1") + uShort + Str.t("ui.recipe.manufacturing.bom")));
        page.addView(howCard);

        // Raw materials
        LinearLayout matCard = Ui.compactCard(act);
        matCard.addView(Ui.text(act, Str.t("ui.raw.material.6"), 17, Ui.BLUE, true));
        matCard.addView(Ui.small(act, pr.s("nameUr") + Str.t("ui.raw.materials.1") + uShort + ")"));
        page.addView(matCard);
        // Each returned row becomes its own inner card below the header; an empty list shows only
        // the hint text plus the add button.
        List<SkyDb.Row> mats = db.bomMaterials(productId);
        if (mats.isEmpty()) matCard.addView(Ui.small(act, Str.t("ui.no.raw.material.added.yet")));
        for (final SkyDb.Row m : mats) {
            // Each line in its own inner card.
            LinearLayout row = Ui.compactCard(act);
            LinearLayout top = Ui.row(act);
            top.addView(Ui.text(act, m.s("materialName"), 16, Ui.INK, true), Ui.lpW(1));
            top.addView(Ui.iconButton(act, 26, Ui.RED, Str.t("ui.delete"), new View.OnClickListener() {
                // The delete only happens inside the runnable passed to act.guardEdit; after
                // removing the bomMaterials row the page is rebuilt by act.refresh so totals
                // update too.
                public void onClick(View v) { act.guardEdit(new Runnable() { public void run() { db.delete("bomMaterials", m.id); act.refresh(); } }); } }));
            row.addView(top);
            // The line cost is qty times ratePkr as stored; for example 2 kg at 45 shows 90. No
            // unit conversion is applied here.
            row.addView(Ui.label(act,
                    Str.t("ui.bom.qty.required") + Ui.num(m.d("qty")) + " " + m.s("qtyUnit")
                            + Str.t("ui.bom.purchase.rate") + Ui.CUR + " " + Ui.money(m.d("ratePkr"))
                            + Str.t("ui.bom.estimated.cost") + Ui.CUR + " " + Ui.money(m.d("qty") * m.d("ratePkr"))));
            matCard.addView(row);
        }
        LinearLayout addMatRow = Ui.row(act);
        addMatRow.setGravity(Gravity.CENTER);
        // The button text switches between the first-add and add-more keys depending on whether
        // any material lines exist yet.
        Button addMat = Ui.smallButton(act, Str.t(mats.isEmpty() ? "ui.add.raw.material" : "ui.add.more.raw.material"), Ui.BLUE);
        addMat.setLayoutParams(Ui.wrapBtnLp(act));
        addMat.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addMaterialDialog(act, productId); } });
        addMatRow.addView(addMat);
        matCard.addView(addMatRow);

        // Additional costs
        LinearLayout costCard = Ui.compactCard(act);
        costCard.addView(Ui.text(act, Str.t("ui.additional.costs.2"), 17, Ui.BLUE, true));
        costCard.addView(Ui.small(act, Str.t("ui.payment.type.a.new.cost")));
        // One-element array so the picker's click handler can write the chosen account and the
        // add-cost button can read it later; 0 means cash.
        final long[] payAcct = new long[]{0};
        costCard.addView(cashBankPicker(act, payAcct));
        page.addView(costCard);
        List<SkyDb.Row> costs = db.bomCosts(productId);
        if (costs.isEmpty()) costCard.addView(Ui.small(act, Str.t("ui.no.additional.cost.added.yet")));
        for (final SkyDb.Row c : costs) {
            LinearLayout row = Ui.compactCard(act);
            LinearLayout top = Ui.row(act);
            LinearLayout labs = Ui.col(act);
            labs.addView(Ui.text(act, c.s("name"), 16, Ui.INK, true));
            // The account line is shown only when the cost row has a non-null accountId, since
            // cash costs are saved without one.
            if (!c.isNull("accountId")) labs.addView(Ui.small(act, BankScr.accountName(act, c.l("accountId"))));
            top.addView(labs, Ui.lpW(1));
            top.addView(Ui.text(act, Ui.CUR + " " + Ui.money(c.d("amountPkr")), 16, Ui.ORANGE, true));
            top.addView(Ui.iconButton(act, 26, Ui.RED, Str.t("ui.delete"), new View.OnClickListener() {
                // Same pattern as material rows: guardEdit wraps the delete of the bomCosts row,
                // then refresh rebuilds the page.
                public void onClick(View v) { act.guardEdit(new Runnable() { public void run() { db.delete("bomCosts", c.id); act.refresh(); } }); } }));
            row.addView(top);
            costCard.addView(row);
        }
        LinearLayout addCostRow = Ui.row(act);
        addCostRow.setGravity(Gravity.CENTER);
        Button addCost = Ui.smallButton(act, Str.t("ui.add.additional.cost"), Ui.BLUE);
        addCost.setLayoutParams(Ui.wrapBtnLp(act));
        // payAcct[0] is read at click time, so whatever was picked before pressing the button is
        // passed to the dialog.
        addCost.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { addCostDialog(act, productId, payAcct[0]); } });
        addCostRow.addView(addCost);
        costCard.addView(addCostRow);

        Button back = Ui.bigButton(act, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.back(); } });
        page.addView(back);
        return Ui.scroll(act, page);
    }

    /** Payment account picker: cash (id 0) or an active bank account; the choice lands in holder[0]. */
    static View cashBankPicker(final MainActivity act, final long[] holder) {
        final Button b = Ui.smallButton(act, Str.t("ui.cash.4"), Ui.GREY);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            SkyDb db = act.db;
            final List<SkyDb.Row> banks = db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id");
            // One slot more than the bank count, because index 0 is reserved for cash.
            String[] items = new String[banks.size() + 1];
            items[0] = Str.t("ui.cash.4");
            for (int i = 0; i < banks.size(); i++) items[i + 1] = "" + banks.get(i).s("name");
            new AlertDialog.Builder(act).setTitle(Str.t("ui.payment.type"))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // Dialog position which maps to banks.get(which - 1); for example with
                            // two banks, which 2 selects the second bank and which 0 stores 0 for
                            // cash.
                            holder[0] = which == 0 ? 0L : banks.get(which - 1).id;
                            // The button label mirrors the choice so the current payment type
                            // stays visible on the page.
                            b.setText(which == 0 ? Str.t("ui.cash.4") : "" + banks.get(which - 1).s("name"));
                        }
                    }).show();
        } });
        return b;
    }

    /**
     * Opens the add-ingredient dialog for productId. Its state lives in one-element arrays shared
     * by the listeners: refId and refKind say what was picked ("mat" for a raw material, "prod"
     * for another product), baseRate holds a per-kilogram rate for materials, and unit holds the
     * chosen unit code.
     */
    static void addMaterialDialog(final MainActivity act, final long productId) {
        final SkyDb db = act.db;
        LinearLayout box = Ui.col(act); box.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), Ui.dp(act, 10));
        final EditText nameIn = Ui.input(act, Str.t("ui.write.the.raw.material.name"), false);
        final LinearLayout drop = Ui.col(act);
        ScrollView dsv = new ScrollView(act); dsv.addView(drop);
        // The suggestion list sits in a fixed 150dp scroll area so long lists do not push the rest
        // of the form off screen.
        dsv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(act, 150)));
        dsv.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.BORDER, 12, act));
        final EditText qty = Ui.input(act, Str.t("document.quantity"), true);
        final Button unitPick = Ui.smallButton(act, Str.t("ui.unit.kg"), Ui.GREY);
        final Ui.MoneyField rate = Ui.moneyInput(act, Str.t("ui.purchase.rate.per.unit"));
        final long[] refId = {0};
        final String[] refKind = {"mat"};
        // Stays 0 for product picks and for materials whose pack weight converts to 0 kg, which
        // turns off automatic rate rescaling when the unit changes.
        final double[] baseRate = {0};
        final String[] unit = {"kg"};
        final TextView est = Ui.text(act, Str.t("ui.txn.estimated.cost") + Ui.CUR + " 0", 15, Ui.INK, true);
        est.setBackgroundColor(Ui.AMBER_BG);
        est.setPadding(Ui.dp(act, 10), Ui.dp(act, 8), Ui.dp(act, 10), Ui.dp(act, 8));
        // The estimated cost is quantity times the current rate; for example 2.5 at a rate of 20
        // shows 50.
        final Runnable recalc = new Runnable() { public void run() {
            double q = Ui.parse(qty.getText().toString(), 0);
            est.setText(Str.t("ui.txn.estimated.cost") + Ui.CUR + " " + Ui.money(q * rate.value()));
        } };
        qty.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b2, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b2, int c) {}
            // Both quantity and rate edits rerun recalc, so the estimate tracks either field.
            @Override public void afterTextChanged(Editable s) { recalc.run(); } });
        rate.et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b2, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b2, int c) {}
            @Override public void afterTextChanged(Editable s) { recalc.run(); } });

        // Rebuilds the suggestion list from the trimmed name text. With empty text every active
        // material and every other active product is listed; otherwise only names containing the
        // text, plus any row whose id equals the current refId.
        final Runnable matchUp = new Runnable() { @Override public void run() {
            drop.removeAllViews();
            String q = nameIn.getText().toString().trim();
            for (final SkyDb.Row m : db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder")) {
                if (q.isEmpty() || refId[0] == m.id || m.s("name").contains(q)) {
                    LinearLayout line = Ui.col(act); line.setPadding(Ui.dp(act, 8), Ui.dp(act, 6), Ui.dp(act, 8), Ui.dp(act, 6));
                    line.addView(Ui.text(act, "" + m.s("name"), 16, Ui.INK, true));
                    line.addView(Ui.small(act, Str.t("ui.txn.purchase.price") + Ui.CUR + " " + Ui.money(m.d("packPricePkr"))
                            + " / " + Ui.num(m.d("packWeightValue")) + " " + m.s("packWeightUnit")));
                    line.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        refId[0] = m.id; refKind[0] = "mat";
                        nameIn.setText(m.s("name"));
                        double wkg = db.packWeightKg(m);
                        // Rate per kilogram is pack price over pack weight in kg; for example a
                        // pack priced 500 weighing 25 kg gives 20. A zero weight leaves the rate
                        // at 0 instead of dividing by zero.
                        baseRate[0] = wkg > 0 ? m.d("packPricePkr") / wkg : 0;
                        // The material's usageUnit is compared with one literal: a match selects
                        // GRM, anything else selects KGS.
                        unit[0] = m.s("usageUnit").equals("گرام") ? "GRM" : "KGS";
                        unitPick.setText(Str.t("ui.unit.3") + unit[0]);
                        // The per-kg rate is scaled to the chosen unit with Units.toKg; if toKg(1,
                        // "GRM") gives 0.001, a per-kg rate of 20 becomes 0.02 per gram.
                        if (baseRate[0] > 0) rate.et.setText(Ui.num(baseRate[0] * Units.toKg(1, unit[0])));
                        // setText above fires the name watcher, which refills the list; clearing
                        // it afterwards is what closes the list once a pick is made.
                        drop.removeAllViews(); recalc.run();
                    } });
                    drop.addView(line);
                }
            }
            // Other products (semi-finished) are pickable ingredients too.
            for (final SkyDb.Row sp : db.query("SELECT * FROM products WHERE isActive=1 AND id<>? ORDER BY sortOrder",
                    String.valueOf(productId))) {
                if (q.isEmpty() || refId[0] == sp.id || sp.s("nameUr").contains(q)) {
                    LinearLayout line = Ui.col(act); line.setPadding(Ui.dp(act, 8), Ui.dp(act, 6), Ui.dp(act, 8), Ui.dp(act, 6));
                    line.addView(Ui.text(act, "" + sp.s("nameUr"), 16, Ui.INK, true));
                    line.addView(Ui.small(act, Str.t("ui.txn.purchase.price") + Ui.CUR + " "
                            + Ui.money(sp.d("purchasePricePkr") > 0 ? sp.d("purchasePricePkr") : sp.d("pricePkr"))
                            + (sp.s("unit").isEmpty() ? "" : " / " + Units.shortOf(sp.s("unit")))));
                    line.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        // baseRate is reset to 0 so a later unit change does not rescale a
                        // product's price as if it were a weight-based rate.
                        refId[0] = sp.id; refKind[0] = "prod"; baseRate[0] = 0;
                        nameIn.setText(sp.s("nameUr"));
                        // Products without a unit default to PCS.
                        unit[0] = sp.s("unit").isEmpty() ? "PCS" : sp.s("unit");
                        unitPick.setText(Str.t("ui.unit.3") + Units.shortOf(unit[0]));
                        // Purchase price is preferred; sale price is used only when purchase price
                        // is not positive, matching the price shown in the list line.
                        double cost = sp.d("purchasePricePkr") > 0 ? sp.d("purchasePricePkr") : sp.d("pricePkr");
                        if (cost > 0) rate.et.setText(Ui.num(cost));
                        drop.removeAllViews(); recalc.run();
                    } });
                    drop.addView(line);
                }
            }
        } };
        nameIn.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b2, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b2, int c) {}
            @Override public void afterTextChanged(Editable s) { matchUp.run(); } });
        // Tapping the name field also reopens the list, which matters after a pick has cleared it.
        nameIn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { matchUp.run(); } });

        unitPick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Units.pick(act, Str.t("ui.select.unit"), true, new Units.PickCb() { public void onPick(String code) {
                unit[0] = code;
                unitPick.setText(Str.t("ui.unit.3") + Units.shortOf(code));
                // Rescaling only happens for weight-based material picks and units that Units.toKg
                // converts to a positive amount; otherwise the typed rate is kept and only the
                // estimate is refreshed.
                if (baseRate[0] > 0 && Units.toKg(1, code) > 0) rate.et.setText(Ui.num(baseRate[0] * Units.toKg(1, code)));
                recalc.run();
            } });
        } });

        box.addView(Ui.label(act, Str.t("ui.raw.material.4"))); box.addView(nameIn); box.addView(dsv);
        LinearLayout qr = Ui.row(act);
        LinearLayout qc = Ui.col(act); qc.addView(Ui.small(act, Str.t("ui.quantity.3"))); qc.addView(qty);
        LinearLayout uc = Ui.col(act); uc.addView(Ui.small(act, Str.t("ui.unit"))); uc.addView(unitPick);
        qr.addView(qc, Ui.lpW(1)); qr.addView(uc, Ui.lpW(1));
        box.addView(qr);
        box.addView(Ui.label(act, Str.t("ui.purchase.rate"))); box.addView(rate.view);
        box.addView(est);
        // Action row: save & new, save, cancel.
        final LinearLayout actionRow = Ui.row(act);
        Button saveNew = Ui.smallButton(act, Str.t("ui.txn.save.new"), Ui.GREEN);
        Button saveClose = Ui.smallButton(act, Str.t("ui.txn.save"), Ui.RED);
        Button cancelBtn = Ui.smallButton(act, Str.t("ui.cancel"), Ui.GREY);
        saveNew.setLayoutParams(PartiesScr.halfLp(act));
        saveClose.setLayoutParams(PartiesScr.halfLp(act));
        cancelBtn.setLayoutParams(PartiesScr.halfLp(act));
        actionRow.addView(saveNew);
        actionRow.addView(saveClose);
        actionRow.addView(cancelBtn);
        // Holds the dialog so the button listeners, built before the dialog exists, can dismiss
        // it; dlgRef below points at the same array.
        final AlertDialog[] dlgHolder = new AlertDialog[1];
        LinearLayout dialogLayout = Ui.col(act);
        dialogLayout.addView(Ui.cappedScroll(act, box));
        LinearLayout.LayoutParams actionRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionRowLp.setMargins(Ui.dp(act, 16), Ui.dp(act, 6), Ui.dp(act, 16), Ui.dp(act, 10));
        actionRow.setLayoutParams(actionRowLp);
        dialogLayout.addView(actionRow);

        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(Str.t("ui.add.raw.material.2"))
                .setView(dialogLayout)
                .create();
        dlgHolder[0] = dlg;
        final AlertDialog[] dlgRef = dlgHolder;
        // Validates and inserts one bomMaterials row and returns whether it was saved. A blank
        // name or quantity of zero or less shows a toast and returns false without writing.
        final Callable<Boolean> submit = new Callable<Boolean>() { public Boolean call() {
            String mname = nameIn.getText().toString().trim();
            double amount = Ui.parse(qty.getText().toString(), 0);
            if (mname.isEmpty() || amount <= 0) { Ui.toast(act, Str.t("toast.write.the.name.and.quantity")); return false; }
            // Block a recipe loop before the row is saved.
            if ("prod".equals(refKind[0]) && refId[0] > 0 && db.recipeWouldCycle(productId, refId[0])) {
                Ui.toast(act, Str.t("error.recipe.cycle"));
                return false;
            }
            ContentValues cv = new ContentValues();
            // refKind and refId record what was picked; a typed name that was never picked from
            // the list is saved with refKind "mat" and refId 0.
            cv.put("productId", productId); cv.put("refKind", refKind[0]); cv.put("refId", refId[0]);
            cv.put("materialName", mname); cv.put("qty", amount); cv.put("qtyUnit", unit[0]); cv.put("ratePkr", rate.value());
            db.insert("bomMaterials", cv);
            act.refresh();
            return true;
        } };
        saveClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // When SaveGuard.begin refuses the click, nothing is saved.
            if (!SaveGuard.begin(v)) return;
            boolean ok = false;
            // Exceptions from submit are shown as a toast and leave the dialog open, because ok
            // stays false.
            try { ok = Boolean.TRUE.equals(submit.call()); } catch (Exception e) { Ui.toast(act, Ui.userError(e)); }
            if (ok) dlgRef[0].dismiss();
        } });
        saveNew.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (!SaveGuard.begin(v)) return;
            boolean ok = false;
            try { ok = Boolean.TRUE.equals(submit.call()); } catch (Exception e) { Ui.toast(act, Ui.userError(e)); }
            if (!ok) return;
            // After a successful save the picked reference, rate and text fields are cleared so
            // the next ingredient starts fresh while the dialog stays open.
            refId[0] = 0; refKind[0] = "mat"; baseRate[0] = 0;
            nameIn.setText(""); qty.setText(""); rate.et.setText("");
            matchUp.run(); recalc.run();
        } });
        cancelBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlgRef[0].dismiss(); } });
        // Filling the list and estimate before show means the dialog opens with all suggestions
        // and a zero estimate visible.
        matchUp.run();
        recalc.run();
        dlg.show();
        Window mw = dlg.getWindow();
        // The width is set after show() on the dialog's window, and only when a window exists, so
        // the form spans the screen width.
        if (mw != null) mw.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Ui.kbdWindow(dlg);
    }

    /**
     * Opens the extra-cost dialog; accountId is the payment account chosen on the page when the
     * button was pressed, with 0 meaning cash.
     */
    static void addCostDialog(final MainActivity act, final long productId, final long accountId) {
        final SkyDb db = act.db;
        LinearLayout box = Ui.col(act); box.setPadding(Ui.dp(act, 16), Ui.dp(act, 10), Ui.dp(act, 16), Ui.dp(act, 10));
        // Fixed cost heads shown as chips; tapping any but the last fills the name field, while
        // the last only moves focus to the field for a typed name.
        final String[] heads = {"مزدوری", "بجلی", "پیکنگ", "لاجسٹکس", "دیگر"};
        final EditText nameIn = Ui.input(act, Str.t("ui.cost.name"), false);
        LinearLayout headRow = Ui.row(act);
        for (int i = 0; i < heads.length; i++) {
            final String head = heads[i];
            Button b = Ui.smallButton(act, head, Ui.GREY);
            b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (!head.equals("دیگر")) nameIn.setText(head); else nameIn.requestFocus(); } });
            // Ui.chipLp receives true only for the first chip.
            headRow.addView(b, Ui.chipLp(act, i == 0));
        }
        final Ui.MoneyField amount = Ui.moneyInput(act, Str.t("ui.amount.per.1.unit.of"));
        box.addView(Ui.label(act, Str.t("ui.select.a.head.or.write"))); box.addView(headRow); box.addView(nameIn);
        box.addView(Ui.label(act, Str.t("ui.amount.per.1.unit"))); box.addView(amount.view);
        AlertDialog dlg = new AlertDialog.Builder(act).setTitle(Str.t("ui.add.additional.cost.2")).setView(box)
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The save work runs inside Ui.safe; a blank name or an amount of zero or
                        // less shows a toast and inserts nothing.
                        Ui.safe(act, new Runnable() { public void run() {
                            String cname = nameIn.getText().toString().trim();
                            double amount_pkr = amount.value();
                            if (cname.isEmpty() || amount_pkr <= 0) { Ui.toast(act, Str.t("toast.write.the.name.and.amount")); return; }
                            ContentValues cv = new ContentValues();
                            cv.put("productId", productId); cv.put("name", cname); cv.put("amountPkr", amount_pkr);
                            // Cash (0) leaves accountId out of the row, which is why the page
                            // shows an account name only for non-null values.
                            if (accountId > 0) cv.put("accountId", accountId);
                            db.insert("bomCosts", cv);
                            act.refresh();
                        } });
                    } })
                .setNegativeButton(Str.t("ui.cancel"), null).show();
        // Ui.kbdWindow is applied to both dialogs once they are shown.
        Ui.kbdWindow(dlg);
    }
}
