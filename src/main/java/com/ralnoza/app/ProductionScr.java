/*
 * Builds the production batch screen, which lists every active raw material and any product used
 * as an ingredient, with quantities prefilled from a recipe version, the product's BOM or the
 * previous batch, and keeps a running cost total as fields change. The draft lists and
 * single-element arrays are shared by three runnables: buildRows rebuilds the cards, rescaleAuto
 * rescales untouched prefills when the planned quantity or unit changes, and recalc refreshes the
 * totals. Saving validates the input, checks stock, spreads the monthly rent and machinery pools
 * by the chosen basis and writes the batch with its lines in one transaction. It then re-spreads
 * the month and sets the product's purchase price, and deleting a batch restores that price when
 * no later batch exists.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Production batch screen: material and cost entry, monthly pool allocation and the batch history. */
public class ProductionScr {

    /**
     * State of one raw-material card. packPrice and packKg give the price per kg used for costing,
     * perUnit is the usage per planned unit in the material's usage unit, autoQty is the last
     * value prefilled into qtyEt, and removed marks a line the user cleared with the remove button
     * so rescaling leaves it empty.
     */
    static class MatDraft {
        long materialId; String name; String usageUnit; double packPrice; double packKg;
        EditText qtyEt; double perUnit; TextView costTv; TextView reqTv; double autoQty; boolean removed;
    }
    /**
     * One aggregated stock demand, keyed by kind ("mat" or "prod") and id, so several lines for
     * the same item are checked against stock as a single total.
     */
    static class Demand {
        String kind; long id; String name;
        double qty; double own;       // qty: needed by the entered lines; own: already used by the batch being edited
    }

    /** Totals the demand per material or product; own holds what the edited batch already used. */
    static List<Demand> aggregateProductionDemand(SkyDb db, List<MatDraft> used, List<double[]> usedVals,
            List<ProdDraft> prodUsed, long editBatchId) {
        // LinkedHashMap keeps the first-seen order for the warning list, and the "mat:"/"prod:"
        // key prefix keeps a material and a product that share a numeric id apart.
        LinkedHashMap<String, Demand> dm = new LinkedHashMap<>();
        for (int i = 0; i < used.size(); i++) {
            MatDraft md = used.get(i);
            String k = "mat:" + md.materialId;
            Demand d = dm.get(k);
            if (d == null) { d = new Demand(); d.kind = "mat"; d.id = md.materialId; d.name = md.name; dm.put(k, d); }
            // usedVals is index-aligned with used, and element 0 is the quantity already converted
            // to kg by the save handler.
            d.qty += usedVals.get(i)[0];
        }
        for (ProdDraft pu : prodUsed) {
            // Product lines carry no precomputed values, so their quantity is read from the field
            // again, and lines of 0 or less add no demand.
            double q = Ui.parse(pu.qtyEt.getText().toString(), 0);
            if (q <= 0) continue;
            String k = "prod:" + pu.productId;
            Demand d = dm.get(k);
            if (d == null) { d = new Demand(); d.kind = "prod"; d.id = pu.productId; d.name = pu.name; dm.put(k, d); }
            d.qty += q;
        }
        // While editing, the batch's own saved usage is added back in the stock check, because
        // current stock already has that usage taken out.
        if (editBatchId > 0) {
            for (SkyDb.Row pb : db.query("SELECT * FROM productionBatchMaterials WHERE batchId=?",
                    String.valueOf(editBatchId))) {
                // Saved rows whose refKind is anything but "prod", null included, count as
                // materials; a saved line with no matching current demand is ignored, so own only
                // offsets items that are still in use.
                Demand d = dm.get(("prod".equals(pb.s("refKind")) ? "prod:" : "mat:") + pb.l("materialId"));
                if (d != null) d.own += pb.d("qtyUsedKg");
            }
        }
        return new ArrayList<>(dm.values());
    }
    /**
     * State of a card for another product used as an ingredient. unitRate is currency per product
     * unit, and perUnit, autoQty and removed behave as in MatDraft.
     */
    static class ProdDraft {
        long productId; String name; String unitLbl;
        EditText qtyEt; double perUnit; double unitRate; TextView costTv; TextView reqTv; double autoQty; boolean removed;
    }
    /**
     * HeadDraft is a configured cost head saved with its id. BomHeadDraft comes from the BOM's
     * cost lines, has no head id, and is saved with costHeadId 0 and matched back by name when a
     * batch is edited.
     */
    static class HeadDraft  { long headId; String name; String legacyKey; EditText amtEt; }
    static class BomHeadDraft { String name; EditText amtEt; }

    /**
     * A 0 id means none: no preselected product and no batch being edited.
     */
    public static View create(MainActivity a) { return create(a, 0, 0); }
    public static View create(MainActivity a, long preProductId) { return create(a, preProductId, 0); }
    /**
     * An editBatchId above 0 opens that batch for editing. Setup order matters: the version id and
     * the quantity fields are set before buildRows runs, and the saved line values are written
     * after it, replacing the prefills.
     */
    public static View create(MainActivity a, long preProductId, long editBatchId) {
        a.setHelpKey("production");
        SkyDb db = a.db;
        // When legacy mode is read-only, only the history list is returned, with no form and no
        // save button.
        if (Mfg2Cutover.legacyReadOnly(db)) return historyView(a);
        SettingsCostHeadsScr.ensureLegacy(db);
        // One operation id per screen opening: a repeated save returns this batch instead of inserting another.
        final String clientOpId = "prod-" + UUID.randomUUID().toString();
        // editBatch drives every edit-mode branch below; null means a new batch.
        final SkyDb.Row editBatch = editBatchId > 0
            ? db.one("SELECT * FROM productionBatches WHERE id=?", String.valueOf(editBatchId)) : null;
        LinearLayout col = Ui.page(a);

        LinearLayout header = Ui.row(a);
        TextView pageTitle = Ui.pageTitle(a, editBatch != null
            ? Str.t("ui.edit.production.batch.no") + editBatchId : Str.t("ui.new.production.2"));
        header.addView(pageTitle, Ui.lpW(1));
        Button gearBtn = Ui.smallButton(a, Str.t("ui.settings.2"), Ui.GREY); gearBtn.setLayoutParams(Ui.wrapBtnLp(a));
        gearBtn.setOnClickListener(v -> { a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return MfgSettingsScr.create(x); }}); });
        header.addView(gearBtn);
        col.addView(header);

        final List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
        final List<SkyDb.Row> mats = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");

        // Without an active product or material no batch can be costed, so each case shows only a
        // shortcut to the matching form and a back button.
        if (prods.isEmpty()) {
            col.addView(Ui.label(a, Str.t("ui.add.your.first.product.before")));
            Button addProductBtn = Ui.bigButton(a, Str.t("ui.add.first.product"), Ui.BLUE);
            addProductBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return ProductFormScr.create(x, 0); } }); } });
            col.addView(addProductBtn);
            addBack(a, col);
            return Ui.scroll(a, col);
        }
        if (mats.isEmpty()) {
            col.addView(Ui.label(a, Str.t("ui.add.your.raw.materials.before")));
            Button addMaterialBtn = Ui.bigButton(a, Str.t("ui.add.first.raw.material"), Ui.GREEN);
            addMaterialBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return MaterialFormScr.create(x, 0); } }); } });
            col.addView(addMaterialBtn);
            addBack(a, col);
            return Ui.scroll(a, col);
        }

        // Single-element arrays let the anonymous classes and lambdas below change the selection.
        // A preselected product takes priority over the edited batch's product.
        final long[] selProdId = {preProductId > 0 ? preProductId : (editBatch != null ? editBatch.l("productId") : 0L)};
        final String[] selProdName = {""};
        final String[] selProdUnitLbl = {""};
        final long[] batchVerId = {0};
        Button selectProductBtn = Ui.bigButton(a, Str.t("ui.select.product"), Ui.ORANGE);
        // Fills the button, the title and the unit label for a preselected product; the title is
        // left alone in edit mode so it keeps the batch number.
        if (selProdId[0] > 0) for (SkyDb.Row r : prods) if (r.id == selProdId[0]) { selectProductBtn.setText(Str.t("ui.product.3") + r.s("nameUr")); if (editBatch==null) pageTitle.setText(Str.t("v3121.manufacturing.title") + " " + r.s("nameUr")); selProdName[0] = r.s("nameUr"); if(!r.s("unit").isEmpty()) selProdUnitLbl[0]=Units.shortOf(r.s("unit"));}
        final Button verBtn = Ui.bigButton(a, Str.t("ui.recipe"), Ui.GREY);

        // inputs
        final Ui.DateField dateF = new Ui.DateField(a, editBatch != null ? editBatch.s("batchDate") : SkyDb.today());
        final EditText plannedEt = Ui.input(a, Str.t("ui.planned.quantity.how.many.were"), true);
        final EditText goodEt   = Ui.input(a, Str.t("ui.good.bags.which.will.go"), true);
        final EditText wastEt   = Ui.input(a, Str.t("ui.wastage.bags"), true);
        final EditText reworkEt = Ui.input(a, Str.t("ui.rework.bags"), true);
        final EditText rejEt    = Ui.input(a, Str.t("ui.rejected.bags"), true);
        final EditText hoursEt   = Ui.input(a, Str.t("ui.machine.hours.optional"), true);

        final LinearLayout matsBox = Ui.col(a);
        final LinearLayout prodBox = Ui.col(a);
        final LinearLayout headsBox = Ui.col(a);
        final EditText extraEt = Ui.input(a, Str.t("ui.other.total.cost.optional"), true);

        // Shared monthly rent and machinery pools, spread over the month's batches.
        final EditText rentPoolEt = Ui.input(a, Str.t("ui.this.month.s.total.rent"), true);
        final EditText machPoolEt = Ui.input(a, Str.t("ui.this.month.s.total.machinery"), true);
        rentPoolEt.setText(Ui.num(db.getSettingD("manufacturing_rent_pool", 0)));
        machPoolEt.setText(Ui.num(db.getSettingD("manufacturing_machinery_pool", 0)));
        final TextView totalTv = Ui.text(a, Str.t("ui.total.cost.2") + Ui.CUR + " 0", 19, Ui.BLUE, true);
        final TextView stripTv = Ui.text(a, "", 16, Ui.INK, true);   // raw material / additional costs / total cost
        stripTv.setBackgroundColor(Color.parseColor("#FBECDE")); stripTv.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));

        final List<MatDraft> matDrafts = new ArrayList<>();
        final List<HeadDraft> headDrafts = new ArrayList<>();
        final List<ProdDraft> prodDrafts = new ArrayList<>();
        final List<BomHeadDraft> bomHeadDrafts = new ArrayList<>();
        // prodOutFactor converts entered counts into the product's primary unit (see
        // factorToPrimary in the unit dialog). It stays 1 until another unit is chosen, and it is
        // never changed while editing.
        final String[] prodOutUnit = {""};
        final double[] prodOutFactor = {1};
        final Button unitBtn = Ui.bigButton(a, Str.t("unit.choose") + ": —", Ui.GREY);
        final TextView forTv = Ui.small(a, "");
        final TextView addForTv = Ui.small(a, "");

        // Recomputes the displayed costs from the current field values only, without reading the
        // database. It runs on every watched text change and at the end of buildRows.
        final Runnable recalc = new Runnable() {
            @Override
            public void run() {
                double bags = Ui.parse(goodEt.getText().toString(), 0);
                double producedKg = Ui.parse(plannedEt.getText().toString(), 0) * prodOutFactor[0];
                // With no planned quantity the base becomes 1, so each "required" line shows the
                // usage and cost for one unit instead of zero.
                if (producedKg <= 0) producedKg = 1;
                double total = 0, rawTotal = 0;
                for (MatDraft m : matDrafts) {
                    double qty = Ui.parse(m.qtyEt.getText().toString(), 0);
                    // A negative kg factor leaves the quantity in its own unit. For example, 50
                    // entered with factor 1, a 25 kg pack and a pack price of 5000 costs 50/25 ×
                    // 5000 = 10000.
                    if (Units.kgFactor(m.usageUnit) >= 0) qty = qty * Units.kgFactor(m.usageUnit);
                    double lineCost = (m.packKg > 0) ? (qty / m.packKg) * m.packPrice : 0;
                    total += lineCost;
                    rawTotal += lineCost;
                    m.costTv.setText(Str.t("ui.cost.3") + Ui.CUR + " " + Ui.money(lineCost) + Str.t("ui.total.usage") + Ui.num(qty) + Str.t("ui.kg"));
                    if (m.reqTv != null) {
                        double kgFactor = Units.kgFactor(m.usageUnit);
                        double requiredQty = m.perUnit * producedKg;
                        double requiredKg = (kgFactor >= 0) ? requiredQty * kgFactor : requiredQty;
                        // Price of one usage unit, which is the price per kg times the unit's kg
                        // factor, or per kg when the factor is negative.
                        double ratePerUnit = (m.packKg > 0) ? (m.packPrice / m.packKg) * (kgFactor >= 0 ? kgFactor : 1) : 0;
                        double requiredCost = (m.packKg > 0) ? (requiredKg / m.packKg) * m.packPrice : 0;
                        m.reqTv.setText(Str.t("vf.mfg.qty.required") + ": " + Ui.num(requiredQty) + " " + m.usageUnit + " • " + Str.t("vf.mfg.rate") + ": " + Ui.CUR + " " + Ui.money(ratePerUnit) + " • " + Str.t("ui.cost.3") + Ui.CUR + " " + Ui.money(requiredCost));
                    }
                }
                // Product ingredients cost quantity × unitRate; for example, 10 units at 120 gives
                // 1200.
                for (ProdDraft p : prodDrafts) {
                    double qty = Ui.parse(p.qtyEt.getText().toString(), 0);
                    double lineCost = qty * p.unitRate;
                    total += lineCost;
                    rawTotal += lineCost;
                    p.costTv.setText(Str.t("ui.cost.3") + Ui.CUR + " " + Ui.money(lineCost));
                    if (p.reqTv != null) {
                        double requiredQty = p.perUnit * producedKg;
                        p.reqTv.setText(Str.t("vf.mfg.qty.required") + ": " + Ui.num(requiredQty) + " " + p.unitLbl + " • " + Str.t("vf.mfg.rate") + ": " + Ui.CUR + " " + Ui.money(p.unitRate) + " • " + Str.t("ui.cost.3") + Ui.CUR + " " + Ui.money(requiredQty * p.unitRate));
                    }
                }
                double headsTotal = 0;
                // Head amounts, BOM cost lines and the "other" amount form the additional-cost
                // figure. The rent and machinery pools are left out, which is why the total is
                // labelled as before allocation.
                for (HeadDraft h : headDrafts) { double amt = Ui.parse(h.amtEt.getText().toString(), 0); total += amt; headsTotal += amt; }
                for (BomHeadDraft h : bomHeadDrafts) { double amt = Ui.parse(h.amtEt.getText().toString(), 0); total += amt; headsTotal += amt; }
                total += Ui.parse(extraEt.getText().toString(), 0);
                headsTotal += Ui.parse(extraEt.getText().toString(), 0);
                stripTv.setText(Str.t("ui.raw.material.2") + Ui.CUR + " " + Ui.money(rawTotal) + Str.t("ui.additional.costs") + Ui.CUR + " " + Ui.money(headsTotal) + Str.t("ui.total.cost") + Ui.CUR + " " + Ui.money(total));
                totalTv.setText(Str.t("ui.total.cost.before.allocation") + Ui.CUR + " " + Ui.money(total)
                    + (bags > 0 ? Str.t("ui.per.good.bag") + Ui.CUR + " " + Ui.money(total / bags) : "")
                    + Str.t("ui.the.shared.rent.machinery.pool"));
                // The "for" line appears only after a product is chosen; it shows the planned
                // quantity converted by prodOutFactor.
                if (selProdName[0].isEmpty()) {
                    forTv.setText(""); addForTv.setText("");
                } else {
                    String forLine = L.t(Ui.num(producedKg) + " " + selProdUnitLbl[0] + " " + selProdName[0] + " کے لیے", "For " + Ui.num(producedKg) + " " + selProdUnitLbl[0] + " " + selProdName[0]);
                    forTv.setText(forLine); addForTv.setText(L.t("اضافی لاگت — ", "Additional cost — ") + forLine);
                }
            }
        };
        // One shared watcher that reruns recalc. It is attached to good bags, the other-cost field
        // and every quantity and amount field that buildRows creates.
        TextWatcher rw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence view, int start, int before, int count) { }

            @Override
            public void onTextChanged(CharSequence view, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editText) { recalc.run(); }
        };
        goodEt.addTextChangedListener(rw); extraEt.addTextChangedListener(rw);

        // Rebuilds every card from scratch, so any values typed earlier are lost. Per-unit usage
        // comes from the selected version's lines; otherwise from the product's BOM; otherwise
        // from the previous batch divided by its good bags.
        final Runnable buildRows = new Runnable() {
            @Override
            public void run() {
                matsBox.removeAllViews(); prodBox.removeAllViews(); headsBox.removeAllViews();
                matDrafts.clear(); headDrafts.clear(); prodDrafts.clear(); bomHeadDrafts.clear();
                // Planned quantity in primary units, used for all prefills in this pass.
                double plannedQty = Ui.parse(plannedEt.getText().toString(), 0) * prodOutFactor[0];
                // batchVerId 0 means no version, and the BOM / previous-batch branch is used
                // instead.
                final SkyDb.Row batchVer = (batchVerId[0] > 0)
                    ? db.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(batchVerId[0])) : null;
                verBtn.setText(batchVer != null
                    ? Str.t("ui.recipe.version.2") + (long) batchVer.d("versionNo") + " (" + Ui.fmtDate(batchVer.s("effectiveFrom")) + ")"
                    : Str.t("ui.recipe.no.version.bom.previous"));

                String usageFilledMsg = null;
                Map<Long, Double> batchQtyByMid = new HashMap<>();
                if (batchVer != null) {
                    for (SkyDb.Row l : db.query("SELECT * FROM formulationVersionLines WHERE versionId=?", String.valueOf(batchVer.id))) {
                        SkyDb.Row mr = null;
                        for (SkyDb.Row x : mats) if (x.id == l.l("materialId")) mr = x;
                        if (mr == null) continue;
                        double kgFactor = Units.kgFactor(l.s("unit"));
                        // Version quantities are converted to kg and then to the material's usage
                        // unit. For example, 0.5 in a unit with factor 1 gives 0.5 kg, which is
                        // 500 usage units when the usage factor is 0.001.
                        double uq = (kgFactor >= 0) ? l.d("qtyPerUnit") * kgFactor : l.d("qtyPerUnit");
                        double usageFactor = Units.kgFactor(mr.s("usageUnit"));
                        // Division happens only for a positive usage factor; otherwise the kg
                        // value is used as it stands.
                        batchQtyByMid.put(l.l("materialId"), usageFactor > 0 ? uq / usageFactor : uq);
                    }
                    usageFilledMsg = Str.t("ui.total.usage.filled.from.recipe") + (long) batchVer.d("versionNo") + Str.t("ui.by.planned.quantity.correct.the");
                    // Even with a version, product ingredients still come from the product's
                    // current BOM lines, not from the version lines.
                    for (SkyDb.Row l : db.bomMaterials(selProdId[0])) if ("prod".equals(l.s("refKind"))) {
                        final ProdDraft pd = new ProdDraft();
                        pd.productId = l.l("refId");
                        SkyDb.Row pr = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pd.productId));
                        pd.name = (pr != null ? pr.s("nameUr") : l.s("materialName"));
                        pd.unitLbl = pr != null && !pr.s("unit").isEmpty() ? Units.shortOf(pr.s("unit")) : Str.t("document.pcs");
                        pd.unitRate = l.d("ratePkr");
                        pd.perUnit = l.d("qty");

                        final LinearLayout prCard = Ui.compactCard(a);
                        LinearLayout prTop = Ui.row(a);
                        prTop.addView(Ui.text(a, pd.name, 16, Ui.INK, true), Ui.lpW(1));
                        prTop.addView(Ui.iconButton(a, 26, Ui.GREY, Str.t("vf.mfg.remove.line"), new View.OnClickListener() {
                            // setText runs first: its watchers may clear removed when the empty
                            // text differs from autoQty, and removed is then set to true
                            // afterwards so it sticks.
                            @Override public void onClick(View view) { pd.qtyEt.setText(""); pd.removed = true; }
                        }));
                        prCard.addView(prTop);
                        prCard.addView(Ui.label(a, Str.t("ui.total.usage.2") + pd.unitLbl + Str.t("ui.rate.3") + Ui.CUR + " " + Ui.money(pd.unitRate)));
                        pd.qtyEt = Ui.input(a, Str.t("document.total.used"), true);

                        // Prefill happens only when both the per-unit quantity and the planned
                        // quantity are positive, and autoQty records the value so later rescaling
                        // can tell it apart from a typed one.
                        if (l.d("qty") > 0 && plannedQty > 0) { pd.qtyEt.setText(Ui.num(l.d("qty") * plannedQty)); pd.autoQty = l.d("qty") * plannedQty; }
                        pd.qtyEt.addTextChangedListener(rw);
                        pd.qtyEt.addTextChangedListener(new TextWatcher() {
                            @Override public void beforeTextChanged(CharSequence view, int start, int before, int count) { }
                            @Override public void onTextChanged(CharSequence view, int start, int before, int count) { }
                            // Any value that differs from the prefill clears removed. If the user
                            // empties a line by hand instead of with the remove button, the next
                            // rescale fills it again.
                            @Override public void afterTextChanged(Editable s) { if (Math.abs(Ui.parse(s.toString(), 0) - pd.autoQty) > 1e-9) pd.removed = false; }
                        });
                        prCard.addView(pd.qtyEt);
                        pd.costTv = Ui.small(a, "");
                        prCard.addView(pd.costTv);
                        pd.reqTv = Ui.small(a, ""); prCard.addView(pd.reqTv);
                        prodDrafts.add(pd);
                        prodBox.addView(prCard);
                    }
                } else {
                    // BOM lines win over the previous batch; the previous batch is used only when
                    // the product has no BOM lines.
                    List<SkyDb.Row> lines = (selProdId[0] > 0) ? db.bomMaterials(selProdId[0]) : new ArrayList<SkyDb.Row>();
                    SkyDb.Row prevBatch = (selProdId[0] > 0) ? db.lastBatch(selProdId[0]) : null;

                    if (!lines.isEmpty()) {
                        for (SkyDb.Row l : lines) {
                            if (!"mat".equals(l.s("refKind"))) continue;
                            long mid = l.l("refId");
                            // BOM material lines with no referenced material id are skipped.
                            if (mid == 0) continue;
                            // The BOM quantity is converted to kg with its own unit first, then to
                            // the material's usage unit in the same way as version lines.
                            double qtyPerUnitKg = Units.toKg(l.d("qty"), l.s("qtyUnit"));
                            SkyDb.Row mr = null;
                            for (SkyDb.Row x : mats) if (x.id == l.l("refId")) mr = x;
                            if (mr == null) continue;
                            double usageFactor = Units.kgFactor(mr.s("usageUnit"));
                            batchQtyByMid.put(l.l("refId"), usageFactor > 0 ? qtyPerUnitKg / usageFactor : qtyPerUnitKg);
                        }
                        usageFilledMsg = Str.t("ui.total.usage.filled.from.the");
                    } else if (prevBatch != null) {
                        // Per-bag usage taken from the previous batch.
                        for (SkyDb.Row pb : db.query("SELECT * FROM productionBatchMaterials WHERE batchId=?", String.valueOf(prevBatch.id))) {
                            // Product rows are handled separately, and a previous batch with no
                            // good bags is skipped because its usage cannot be divided per bag.
                            if ("prod".equals(pb.s("refKind")) || prevBatch.d("bags") <= 0) continue;
                            // Per-bag usage, for example 200 kg used over 40 good bags gives 5 kg
                            // per bag.
                            double qpb = pb.d("qtyUsedKg") / prevBatch.d("bags");
                            SkyDb.Row mr = null; for (SkyDb.Row x : mats) if (x.id == pb.l("materialId")) mr = x;
                            if (mr == null) continue;
                            double usageFactor = Units.kgFactor(mr.s("usageUnit"));
                            batchQtyByMid.put(pb.l("materialId"), usageFactor > 0 ? qpb / usageFactor : qpb);
                        }
                        usageFilledMsg = Str.t("ui.total.usage.filled.from.the.2");
                    }

                    List<SkyDb.Row> prodLinesToShow = new ArrayList<>();
                    boolean fromFormulation = false;
                    if (!lines.isEmpty()) {
                        for (SkyDb.Row l : lines) if ("prod".equals(l.s("refKind"))) { prodLinesToShow.add(l); fromFormulation = true; }
                    } else if (prevBatch != null) {
                        // In the previous-batch case only rows stored with refKind 'prod' become
                        // product ingredient cards.
                        for (SkyDb.Row pb : db.query("SELECT * FROM productionBatchMaterials WHERE batchId=? AND refKind='prod'", String.valueOf(prevBatch.id))) prodLinesToShow.add(pb);
                    }

                    for (SkyDb.Row pb : prodLinesToShow) {
                        final ProdDraft pd = new ProdDraft();
                        // BOM rows name the product in refId, while batch rows store it in
                        // materialId, so refId is used when it is set.
                        pd.productId = pb.l("refId") > 0 ? pb.l("refId") : pb.l("materialId");
                        SkyDb.Row pr = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pd.productId));
                        pd.name = (pr != null ? pr.s("nameUr") : pb.s("materialName"));
                        pd.unitLbl = pr != null && !pr.s("unit").isEmpty() ? Units.shortOf(pr.s("unit")) : Str.t("document.pcs");
                        if (fromFormulation) {
                            pd.unitRate = pb.d("ratePkr");
                        } else {
                            // costPkr / (qtyPerBag × bags) gives the cost per product unit,
                            // because qtyPerBag was stored as quantity / bags. For example, cost
                            // 600 with 0.25 per bag over 40 bags gives 600/10 = 60.
                            pd.unitRate = (prevBatch != null && prevBatch.d("bags") > 0 && pb.d("qtyPerBag") > 0) ? (pb.d("costPkr") / (pb.d("qtyPerBag") * prevBatch.d("bags"))) : 0;
                        }

                        final LinearLayout prCard = Ui.compactCard(a);
                        LinearLayout prTop = Ui.row(a);
                        prTop.addView(Ui.text(a, pd.name, 16, Ui.INK, true), Ui.lpW(1));
                        prTop.addView(Ui.iconButton(a, 26, Ui.GREY, Str.t("vf.mfg.remove.line"), new View.OnClickListener() {
                            @Override public void onClick(View view) { pd.qtyEt.setText(""); pd.removed = true; }
                        }));
                        prCard.addView(prTop);
                        prCard.addView(Ui.label(a, Str.t("ui.total.usage.2") + pd.unitLbl + Str.t("ui.rate.3") + Ui.CUR + " " + Ui.money(pd.unitRate)));
                        pd.qtyEt = Ui.input(a, Str.t("document.total.used"), true);

                        // BOM rows give the quantity per unit in qty, and previous-batch rows give
                        // it in qtyPerBag.
                        pd.perUnit = fromFormulation ? pb.d("qty") : pb.d("qtyPerBag");
                        if (pd.perUnit > 0 && plannedQty > 0) { pd.qtyEt.setText(Ui.num(pd.perUnit * plannedQty)); pd.autoQty = pd.perUnit * plannedQty; }
                        pd.qtyEt.addTextChangedListener(rw);
                        pd.qtyEt.addTextChangedListener(new TextWatcher() {
                            @Override public void beforeTextChanged(CharSequence view, int start, int before, int count) { }
                            @Override public void onTextChanged(CharSequence view, int start, int before, int count) { }
                            @Override public void afterTextChanged(Editable s) { if (Math.abs(Ui.parse(s.toString(), 0) - pd.autoQty) > 1e-9) pd.removed = false; }
                        });
                        prCard.addView(pd.qtyEt);
                        pd.costTv = Ui.small(a, "");
                        prCard.addView(pd.costTv);
                        pd.reqTv = Ui.small(a, ""); prCard.addView(pd.reqTv);
                        prodDrafts.add(pd);
                        prodBox.addView(prCard);
                    }
                }

                // The note on where prefills came from is shown above the material cards.
                if (usageFilledMsg != null) matsBox.addView(Ui.small(a, usageFilledMsg));
                // A card is built for every active material, not only those in the recipe.
                // Materials missing from batchQtyByMid get perUnit 0 and no prefill.
                for (SkyDb.Row m : mats) {
                    final MatDraft d = new MatDraft();
                    d.materialId = m.id; d.name = m.s("name"); d.usageUnit = m.s("usageUnit");
                    d.packPrice = m.d("packPricePkr");
                    d.packKg = db.packWeightKg(m);
                    Double qpb = batchQtyByMid.get(m.id);
                    d.perUnit = qpb != null ? qpb : 0;

                    final LinearLayout matCard = Ui.compactCard(a);
                    LinearLayout top2 = Ui.row(a);
                    top2.addView(Ui.text(a, d.name, 16, Ui.INK, true), Ui.lpW(1));
                    top2.addView(Ui.iconButton(a, 26, Ui.GREY, Str.t("vf.mfg.remove.line"), new View.OnClickListener() {
                        @Override public void onClick(View view) { d.qtyEt.setText(""); d.removed = true; }
                    }));
                    matCard.addView(top2);
                    matCard.addView(Ui.label(a, Str.t("ui.total.actual.usage") + d.usageUnit + Str.t("ui.enter.yourself")));
                    d.qtyEt = Ui.input(a, Str.t("ui.total.usage.2") + d.usageUnit + ")", true);

                    if (d.perUnit > 0 && plannedQty > 0) { d.qtyEt.setText(Ui.num(d.perUnit * plannedQty)); d.autoQty = d.perUnit * plannedQty; }
                    d.qtyEt.addTextChangedListener(rw);
                    d.qtyEt.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                        @Override public void afterTextChanged(Editable s) { if (Math.abs(Ui.parse(s.toString(), 0) - d.autoQty) > 1e-9) d.removed = false; }
                    });
                    matCard.addView(d.qtyEt);
                    d.costTv = Ui.small(a, ""); matCard.addView(d.costTv);
                    d.reqTv = Ui.small(a, ""); matCard.addView(d.reqTv);
                    matDrafts.add(d);
                    matsBox.addView(matCard);
                }

                Map<Long, Double> prefillHeadCost = new HashMap<>();
                Map<String, Double> prefillBomCost = new HashMap<>();

                // The previous batch's amount for a head is used as its prefill, keyed by
                // costHeadId; rows with no head id are not used here.
                SkyDb.Row prevCostBatch = (selProdId[0] > 0) ? db.lastBatch(selProdId[0]) : null;
                if (prevCostBatch != null) {
                    for (SkyDb.Row pbc : db.query("SELECT * FROM productionBatchCosts WHERE batchId=?", String.valueOf(prevCostBatch.id))) {
                        if (pbc.l("costHeadId") > 0) prefillHeadCost.put(pbc.l("costHeadId"), pbc.d("amountPkr"));
                    }
                }
                // BOM cost lines are only used when no version is selected. Their amounts are per
                // good bag and are multiplied by the good bags below.
                if (batchVer == null) {
                    for (SkyDb.Row cc : db.bomCosts(selProdId[0])) prefillBomCost.put(cc.s("name"), cc.d("amountPkr"));
                }

                for (SkyDb.Row hrow : db.query("SELECT * FROM productionCostHeads WHERE isActive=1 ORDER BY sortOrder")) {
                    // Heads whose legacyKey is "delivery" are never offered on this screen.
                    if ("delivery".equals(hrow.s("legacyKey"))) continue;
                    final HeadDraft h = new HeadDraft();
                    h.headId = hrow.id; h.name = hrow.s("name"); h.legacyKey = hrow.s("legacyKey");
                    LinearLayout hr = Ui.row(a);
                    hr.addView(Ui.text(a, h.name + Str.t("ui.total"), 15, Ui.INK, false), Ui.lpW(1));
                    h.amtEt = Ui.input(a, Str.t("ui.amount.6"), true);

                    Double prefill = prefillHeadCost.get(hrow.id);
                    // Good bags are read at the moment of building, so the per-bag prefill appears
                    // only if that field already holds a value. A positive previous-batch amount
                    // takes priority over perBagRate; for example, rate 15 × 40 bags gives 600.
                    double plannedHeadGoodBags = Ui.parse(goodEt.getText().toString(), 0) * prodOutFactor[0];
                    if (prefill != null && prefill > 0) {
                        h.amtEt.setText(Ui.num(prefill));
                    } else if (hrow.d("perBagRate") > 0 && plannedHeadGoodBags > 0) {
                        h.amtEt.setText(Ui.num(hrow.d("perBagRate") * plannedHeadGoodBags));
                    }

                    h.amtEt.addTextChangedListener(rw); hr.addView(h.amtEt, Ui.lpW(1));
                    headDrafts.add(h);
                    headsBox.addView(hr);
                }
                // HashMap iteration order is unspecified, so the order of the BOM cost rows can
                // differ from one build to the next.
                for (Map.Entry<String, Double> ce : prefillBomCost.entrySet()) {
                    final BomHeadDraft bh = new BomHeadDraft();
                    bh.name = ce.getKey();
                    LinearLayout bhr = Ui.row(a);
                    bhr.addView(Ui.text(a, bh.name + Str.t("ui.total.from.recipe"), 15, Ui.INK, false), Ui.lpW(1));
                    bh.amtEt = Ui.input(a, Str.t("ui.amount.6"), true);
                    double bomGoodBags = Ui.parse(goodEt.getText().toString(), 0) * prodOutFactor[0];
                    if (bomGoodBags > 0) bh.amtEt.setText(Ui.num(ce.getValue() * bomGoodBags));
                    bh.amtEt.addTextChangedListener(rw); bhr.addView(bh.amtEt, Ui.lpW(1));
                    bomHeadDrafts.add(bh); headsBox.addView(bhr);
                }
                recalc.run();
            }
        };

        // Switches the product's output unit back to its primary unit with factor 1, so quantities
        // typed for the previous product are not scaled by the wrong factor.
        final Runnable resetUnitForProduct = new Runnable() {
            @Override
            public void run() {
                prodOutUnit[0] = ""; prodOutFactor[0] = 1;
                if (selProdId[0] > 0) {
                    UnitModel.Pair pair = UnitModel.pairOf(db.one("SELECT * FROM products WHERE id=?", String.valueOf(selProdId[0])));
                    prodOutUnit[0] = pair.primary; selProdUnitLbl[0] = pair.primary;
                }
                unitBtn.setText(Str.t("unit.choose") + ": " + (selProdUnitLbl[0].isEmpty() ? "—" : selProdUnitLbl[0]));
            }
        };

        // The planned quantity drives the total-usage prefill. When it changes, only values that are empty or
        // still equal their previous prefill are replaced, never hand-typed ones.
        final Runnable rescaleAuto = new Runnable() {
            @Override
            public void run() {
                if (editBatch != null) return;
                double newPlannedKg = Ui.parse(plannedEt.getText().toString(), 0) * prodOutFactor[0];
                for (MatDraft m : matDrafts) {
                    if (m.perUnit <= 0 || m.removed) continue;
                    double cur = Ui.parse(m.qtyEt.getText().toString(), 0);
                    // A line is replaced only when it is empty or still shows its last prefill.
                    // For example, with autoQty 50, the text "50" becomes the new prefill, while a
                    // typed "60" is kept.
                    if (!m.qtyEt.getText().toString().trim().isEmpty() && Math.abs(cur - m.autoQty) >= 1e-9) continue;
                    m.autoQty = m.perUnit * newPlannedKg;
                    String v = m.autoQty > 0 ? Ui.num(m.autoQty) : "";
                    // Text is set only when it would change, which avoids a redundant text change
                    // and the watcher pass it would fire.
                    if (!v.equals(m.qtyEt.getText().toString())) m.qtyEt.setText(v);
                }
                for (ProdDraft p : prodDrafts) {
                    if (p.perUnit <= 0 || p.removed) continue;
                    double cur = Ui.parse(p.qtyEt.getText().toString(), 0);
                    if (!p.qtyEt.getText().toString().trim().isEmpty() && Math.abs(cur - p.autoQty) >= 1e-9) continue;
                    p.autoQty = p.perUnit * newPlannedKg;
                    String v = p.autoQty > 0 ? Ui.num(p.autoQty) : "";
                    if (!v.equals(p.qtyEt.getText().toString())) p.qtyEt.setText(v);
                }
            }
        };
        plannedEt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Rescaling comes first so the final recalc sees the new quantities even when no field
            // text changed.
            @Override public void afterTextChanged(Editable s) { rescaleAuto.run(); recalc.run(); }
        });

        final Runnable unitListener = new Runnable() {
            @Override
            public void run() {
                if (selProdId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.product.first")); return; }
                final SkyDb.Row pr = db.one("SELECT * FROM products WHERE id=?", String.valueOf(selProdId[0]));
                final UnitModel.Pair pair = UnitModel.pairOf(pr);
                final List<String> uids = pair.units();
                String[] labels = new String[uids.size()];
                for (int i = 0; i < uids.size(); i++) labels[i] = UnitUi.rowLabel(db, uids.get(i));
                new AlertDialog.Builder(a).setTitle(Str.t("unit.choose"))
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            // A null factor means the unit cannot be converted to the primary
                            // unit; the choice is then ignored and the old unit is kept.
                            Double f = UnitModel.factorToPrimary(pair, uids.get(w));
                            if (f == null) return;
                            prodOutUnit[0] = uids.get(w); prodOutFactor[0] = f;
                            selProdUnitLbl[0] = prodOutUnit[0];
                            unitBtn.setText(Str.t("unit.choose") + ": " + selProdUnitLbl[0]);
                            rescaleAuto.run();
                            recalc.run();
                        }
                    }).show();
            }
        };
        unitBtn.setOnClickListener(v -> unitListener.run());

        // Item 0 means no version, so dialog index w maps to vers[w - 1].
        verBtn.setOnClickListener(v -> {
            if (selProdId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.product.first")); return; }
            final List<SkyDb.Row> vers = db.query("SELECT * FROM formulationVersions WHERE productId=? ORDER BY versionNo DESC", String.valueOf(selProdId[0]));
            String[] items = new String[vers.size() + 1];
            items[0] = Str.t("ui.no.version.bom.previous.batch");
            for (int i = 0; i < vers.size(); i++) items[i + 1] = Str.t("ui.version") + (long)vers.get(i).d("versionNo") + " — " + Ui.fmtDate(vers.get(i).s("effectiveFrom"));
            new AlertDialog.Builder(a).setTitle(Str.t("ui.choose.recipe.version"))
                .setItems(items, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { batchVerId[0] = (w == 0) ? 0L : vers.get(w - 1).id; buildRows.run(); } })
                .show();
        });
        selectProductBtn.setOnClickListener(v -> {
            String[] names = new String[prods.size()]; for (int i = 0; i < prods.size(); i++) names[i] = prods.get(i).s("nameUr");
            new AlertDialog.Builder(a).setTitle(Str.t("ui.select.product"))
                .setItems(names, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { selProdId[0] = prods.get(w).id; selectProductBtn.setText(Str.t("ui.product.3") + prods.get(w).s("nameUr")); pageTitle.setText(Str.t("v3121.manufacturing.title") + " " + prods.get(w).s("nameUr")); selProdName[0] = prods.get(w).s("nameUr"); SkyDb.Row cver = FormulationScr.currentVersion(db, selProdId[0]); batchVerId[0] = cver != null ? cver.id : 0; resetUnitForProduct.run(); buildRows.run(); } })
                .show();
        });
        col.addView(selectProductBtn);
        col.addView(verBtn);

        LinearLayout top = Ui.compactCard(a);
        top.addView(Ui.text(a, Str.t("ui.production.quantities"), 16, Ui.BLUE, true));
        top.addView(Ui.label(a, Str.t("ui.planned.quantity"))); top.addView(plannedEt);
        top.addView(Ui.label(a, Str.t("ui.good.bags.2"))); top.addView(goodEt);
        LinearLayout lossRow = Ui.row(a);
        LinearLayout w1 = Ui.col(a); w1.addView(Ui.label(a, Str.t("ui.wastage.3"))); w1.addView(wastEt); lossRow.addView(w1, Ui.lpW(1));
        LinearLayout w2 = Ui.col(a); w2.addView(Ui.label(a, Str.t("ui.rework.2"))); w2.addView(reworkEt); lossRow.addView(w2, Ui.lpW(1));
        LinearLayout w3 = Ui.col(a); w3.addView(Ui.label(a, Str.t("ui.rejected.2"))); w3.addView(rejEt); lossRow.addView(w3, Ui.lpW(1));
        top.addView(lossRow);
        top.addView(Ui.label(a, Str.t("ui.machine.hours"))); top.addView(hoursEt);
        top.addView(Ui.small(a, Str.t("ui.only.good.bags.go.into")));
        col.addView(top);

        LinearLayout dateUnitRow = Ui.row(a);
        LinearLayout uCol = Ui.col(a); uCol.addView(Ui.label(a, Str.t("unit.choose"))); uCol.addView(unitBtn);
        dateUnitRow.addView(uCol, Ui.lpW(1));
        LinearLayout dCol = Ui.col(a); dCol.addView(Ui.label(a, Str.t("ui.date.2"))); dCol.addView(dateF.view);
        dateUnitRow.addView(dCol, Ui.lpW(1));
        col.addView(dateUnitRow);
        col.addView(stripTv);

        LinearLayout matHeaderRow = Ui.row(a);
        matHeaderRow.addView(Ui.text(a, Str.t("ui.raw.materials.enter.actual.usage") + " (" + mats.size() + ")", 17, Ui.BLUE, true), Ui.lpW(1));
        Button quickAddMatBtn = Ui.smallButton(a, Str.t("ui.add.more.raw.material"), Ui.BLUE); quickAddMatBtn.setLayoutParams(Ui.wrapBtnLp(a));
        quickAddMatBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { final long pid = selProdId[0]; if (pid == 0) { Ui.toast(a, Str.t("toast.select.a.product.first")); return; } a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return BomScr.create(x, pid); } }); } });
        matHeaderRow.addView(quickAddMatBtn);
        col.addView(matHeaderRow);
        col.addView(forTv);
        col.addView(matsBox);
        col.addView(prodBox);

        LinearLayout heads = Ui.compactCard(a);
        heads.addView(Ui.text(a, Str.t("ui.expenses.total.amounts"), 16, Ui.BLUE, true));
        heads.addView(headsBox);
        heads.addView(Ui.label(a, Str.t("ui.shared.rent.pool.this.month"))); heads.addView(rentPoolEt);
        heads.addView(Ui.label(a, Str.t("ui.shared.machinery.repairs.pool.this"))); heads.addView(machPoolEt);
        heads.addView(Ui.small(a, Str.t("ui.the.allocation.basis.is.in")));
        col.addView(heads);

        LinearLayout addTop = Ui.compactCard(a);
        addTop.addView(Ui.text(a, Str.t("ui.additional.costs"), 16, Ui.BLUE, true));
        addTop.addView(addForTv);
        addTop.addView(Ui.label(a, Str.t("ui.other.cost.total"))); addTop.addView(extraEt);
        col.addView(addTop);
        col.addView(totalTv);

        // The version is chosen here, before the first buildRows: in edit mode it is the batch's
        // stored version, and for a preselected product it is that product's current version.
        if (editBatch != null) {
            batchVerId[0] = editBatch.isNull("formulationVersionId") ? 0 : editBatch.l("formulationVersionId");
        } else if (preProductId > 0) {
            SkyDb.Row cv = FormulationScr.currentVersion(db, preProductId);
            batchVerId[0] = cv != null ? cv.id : 0;
        }

        // While editing, the unit button is disabled and the factor stays 1, because the saved
        // counts were already converted to primary units when they were stored.
        if (editBatch != null) unitBtn.setEnabled(false);
        else resetUnitForProduct.run();

        // The counts are filled before buildRows so head prefills can use good bags. The planned
        // watcher fires here too, but rescaleAuto returns at once in edit mode.
        if (editBatch != null) {
            plannedEt.setText(editBatch.d("plannedBags") > 0 ? Ui.num(editBatch.d("plannedBags")) : "");
            goodEt.setText(Ui.num(editBatch.d("bags")));
            wastEt.setText(editBatch.d("wastageBags") > 0 ? Ui.num(editBatch.d("wastageBags")) : "");
            reworkEt.setText(editBatch.d("reworkBags") > 0 ? Ui.num(editBatch.d("reworkBags")) : "");
            rejEt.setText(editBatch.d("rejectedBags") > 0 ? Ui.num(editBatch.d("rejectedBags")) : "");
            hoursEt.setText(editBatch.d("machineHours") > 0 ? Ui.num(editBatch.d("machineHours")) : "");
        }

        buildRows.run();

        // Replaces the prefills with the saved lines; a card with no saved line is left empty so
        // that it is not saved again.
        if (editBatch != null) {
            List<SkyDb.Row> savedMats = db.query("SELECT * FROM productionBatchMaterials WHERE batchId=?", String.valueOf(editBatchId));
            List<SkyDb.Row> savedCosts = db.query("SELECT * FROM productionBatchCosts WHERE batchId=?", String.valueOf(editBatchId));
            for (MatDraft m : matDrafts) {
                SkyDb.Row saved = null;
                // A saved material line matches by material id when its refKind is null or "mat".
                for (SkyDb.Row pb : savedMats) if (pb.l("materialId") == m.materialId && (pb.isNull("refKind") || "mat".equals(pb.s("refKind")))) { saved = pb; break; }
                if (saved != null) {
                    double kgFactor = Units.kgFactor(m.usageUnit);
                    m.qtyEt.setText(Ui.num(kgFactor > 0 ? saved.d("qtyUsedKg") / kgFactor : saved.d("qtyUsedKg")));
                    // Setting packKg and packPrice to the saved kg and cost makes the line keep
                    // its historical price. For example, 40 kg saved at 8000 prices any later
                    // quantity at 200 per kg, both here and at save.
                    if (saved.d("qtyUsedKg") > 0) { m.packKg = saved.d("qtyUsedKg"); m.packPrice = saved.d("costPkr"); }
                } else m.qtyEt.setText("");
            }
            for (ProdDraft p : prodDrafts) {
                SkyDb.Row saved = null;
                for (SkyDb.Row pb : savedMats) if ("prod".equals(pb.s("refKind")) && pb.l("materialId") == p.productId) { saved = pb; break; }
                if (saved != null) {
                    p.qtyEt.setText(Ui.num(saved.d("qtyUsedKg")));
                    // The rate is taken from the saved cost over the saved quantity; a zero
                    // quantity keeps the prefill rate.
                    if (saved.d("qtyUsedKg") > 0) p.unitRate = saved.d("costPkr") / saved.d("qtyUsedKg");
                } else p.qtyEt.setText("");
            }
            for (HeadDraft h : headDrafts) {
                double amt = 0;
                // A head can have several saved rows, so their amounts are summed.
                for (SkyDb.Row c : savedCosts) if (c.l("costHeadId") == h.headId) amt += c.d("amountPkr");
                h.amtEt.setText(amt > 0 ? Ui.num(amt) : "");
            }
            for (BomHeadDraft h : bomHeadDrafts) {
                double amt = 0;
                // BOM cost lines are matched by name among saved rows with costHeadId 0.
                for (SkyDb.Row c : savedCosts) if (c.l("costHeadId") == 0 && h.name.equals(c.s("headName"))) amt += c.d("amountPkr");
                h.amtEt.setText(amt > 0 ? Ui.num(amt) : "");
            }
            // The "other" field starts empty; a saved "other" amount can only come back through a
            // head row above.
            extraEt.setText("");
            recalc.run();
        }

        Button saveBtn = Ui.barButton(a, Str.t("ui.manufacture"), Ui.BLUE);
        final SkyDb db_ = db;
        final long[] finalSelProdId = selProdId;
        final SkyDb.Row finalEditBatch = editBatch;
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When SaveGuard.begin returns false, the click is dropped.
                if (!SaveGuard.begin(view)) return;
                // a bug becomes a message, not a crash
                Ui.safe(a, new Runnable() {
                    @Override
                    public void run() {
                        if (finalSelProdId[0] == 0) { Ui.toast(a, Str.t("toast.select.a.product.first")); return; }
                        if (!LicenseGuard.checkWrite(a)) return;
                        double plannedBags = Ui.parse(plannedEt.getText().toString(), 0);
                        double bagsGood = Ui.parse(goodEt.getText().toString(), 0);
                        double bagsWastage = Ui.parse(wastEt.getText().toString(), 0);
                        double bagsRework = Ui.parse(reworkEt.getText().toString(), 0);
                        double bagsRejected = Ui.parse(rejEt.getText().toString(), 0);
                        double machineHours = Ui.parse(hoursEt.getText().toString(), 0);
                        if (bagsGood <= 0) { Ui.toast(a, Str.t("toast.enter.the.number.of.good")); return; }
                        // An empty planned count defaults to the sum of good and loss counts, for
                        // example 40 + 2 + 1 + 1 = 44.
                        if (plannedBags <= 0) plannedBags = bagsGood + bagsWastage + bagsRework + bagsRejected;

                        // All counts are converted to the primary unit; machine hours are not
                        // scaled.
                        plannedBags = plannedBags * prodOutFactor[0];
                        bagsGood = bagsGood * prodOutFactor[0];
                        bagsWastage = bagsWastage * prodOutFactor[0];
                        bagsRework = bagsRework * prodOutFactor[0];
                        bagsRejected = bagsRejected * prodOutFactor[0];

                        final String prodDate = dateF.getIso();
                        // Both the stored date and the new date must be in unlocked periods, so a
                        // batch cannot be moved into or out of a locked period.
                        if (editBatchId > 0) {
                            SkyDb.Row stored = db_.one("SELECT batchDate FROM productionBatches WHERE id=?", String.valueOf(editBatchId));
                            if (stored != null && PeriodLock.refuseIfLocked(a, db_, stored.s("batchDate"), "production")) return;
                        }
                        if (PeriodLock.refuseIfLocked(a, db_, prodDate, "production")) return;

                        final SkyDb.Row prod = db_.one("SELECT * FROM products WHERE id=?", String.valueOf(finalSelProdId[0]));

                        final double finalBagsGood = bagsGood, finalBagsWastage = bagsWastage, finalBagsReworkSave = bagsRework, finalBagsRejectedSave = bagsRejected, finalPlannedBags = plannedBags, finalMachineHoursSave = machineHours;

                        final List<MatDraft> used = new ArrayList<>(); final List<String> unpricedMats = new ArrayList<>();
                        final List<double[]> usedVals = new ArrayList<>(); // [qtyKg, costPkr] per used material
                        double totalMat = 0; double totalMatKg = 0;
                        // Each material line with a positive quantity is converted to kg and
                        // priced by its pack. A non-positive pack weight or price costs 0 and
                        // lists the material as unpriced for the costing status.
                        for (MatDraft d : matDrafts) {
                            double q = Ui.parse(d.qtyEt.getText().toString(), 0);
                            if (q <= 0) continue;
                            if (Units.kgFactor(d.usageUnit) >= 0) q = q * Units.kgFactor(d.usageUnit);
                            double cost = (d.packKg > 0) ? (q / d.packKg) * d.packPrice : 0;
                            if (d.packKg <= 0 || d.packPrice <= 0) unpricedMats.add(d.name);
                            totalMat += cost;
                            totalMatKg += q;
                            used.add(d); usedVals.add(new double[]{q, cost});
                        }

                        // A positive rate from CostPool, given in paisa, replaces the displayed
                        // rate; for example, 12550 paisa gives 125.50. Otherwise the card's rate
                        // is kept.
                        for (ProdDraft d : prodDrafts) {
                            long amt = CostPool.unitPaisa(db_, d.productId, editBatchId);
                            if (amt > 0) d.unitRate = amt / 100.0;
                        }

                        // The cost of product ingredients is recomputed with these rates and can
                        // differ from what recalc displayed.
                        double producedProductsTotal = 0;
                        for (ProdDraft p : prodDrafts) producedProductsTotal += Ui.parse(p.qtyEt.getText().toString(), 0) * p.unitRate;
                        final List<Demand> demand = aggregateProductionDemand(db_, used, usedVals, prodDrafts, editBatchId);

                        List<String> missing = new ArrayList<>();
                        {
                            // Materials or products that no longer exist stop the save, and a
                            // product ingredient that would make the recipe refer back to itself
                            // stops it as well. The cycle message is shown first, and it names the
                            // last cycling item found.
                            String cyc = null;
                            for (Demand d : demand)
                                if ("mat".equals(d.kind)) {
                                    if (db_.one("SELECT id FROM rawMaterials WHERE id=?", String.valueOf(d.id)) == null) missing.add(d.name);
                                } else {
                                    if (db_.one("SELECT id FROM products WHERE id=?", String.valueOf(d.id)) == null) { missing.add(d.name); continue; }
                                    if (db_.recipeWouldCycle(finalSelProdId[0], d.id)) cyc = d.name;
                                }
                            if (cyc != null) { Ui.toast(a, Str.t("error.recipe.cycle") + " (" + cyc + ")"); return; }
                        }
                        if (!missing.isEmpty()) { Ui.toast(a, Str.t("error.production.material.missing") + joinUr(missing)); return; }

                        // Stock pre-check
                        final List<String> negList = new ArrayList<>();
                        // The available amount is current stock plus the batch's own earlier
                        // usage. A policy that is not ok blocks the save, while a negative result
                        // only adds a warning for the dialog below.
                        if (!SkyDb.STOCK_OFF) {
                            for (Demand d : demand) {
                                double before = ("mat".equals(d.kind) ? db_.materialRemainingKg(d.id) : db_.productStock(d.id)) + d.own;
                                UnitModel.Policy f = UnitModel.stockPolicy(db_, before, d.qty);
                                if (!f.ok) { Ui.toast(a, Str.t("unit.neg.blocked.msg")); return; }
                                if (f.after < 0) negList.add("⚠ " + d.name + Str.t("ui.current.stock") + Ui.num(before) + Str.t("ui.required") + Ui.num(d.qty));
                            }
                        }

                        final double finalTotalMat = totalMat, finalTotalMatKg = totalMatKg, finalProducedProductsTotal = producedProductsTotal;
                        // proceedSave runs directly, or from the warning dialog after the user
                        // confirms.
                        final Runnable proceedSave = new Runnable() {
                            @Override
                            public void run() {
                                double totalExtra = 0;
                                // The flags record whether a packing, labour or shopper cost has a
                                // positive amount, found by legacyKey or by name fragments; each
                                // missing flag marks the batch cost as an estimate.
                                boolean seenPkgHead = false, seenLabourHead = false, seenShopperHead = false;
                                for (HeadDraft h : headDrafts) {
                                    double amt = Ui.parse(h.amtEt.getText().toString(), 0); totalExtra += amt;
                                    if (amt > 0 && ("pack".equals(h.legacyKey) || h.name.contains("پیکنگ") || h.name.contains("باردانہ"))) seenPkgHead = true;
                                    if (amt > 0 && "labour".equals(h.legacyKey)) seenLabourHead = true;
                                    if (amt > 0 && h.name.contains("شاپر")) seenShopperHead = true;
                                }
                                for (BomHeadDraft h : bomHeadDrafts) {
                                    double amt = Ui.parse(h.amtEt.getText().toString(), 0); totalExtra += amt;
                                    if (amt > 0 && h.name.contains("شاپر")) seenShopperHead = true;
                                    if (amt > 0 && (h.name.contains("پیکنگ") || h.name.contains("باردانہ"))) seenPkgHead = true;
                                    if (amt > 0 && h.name.contains("مزدوری")) seenLabourHead = true;
                                }
                                double otherExtra = Ui.parse(extraEt.getText().toString(), 0); totalExtra += otherExtra;

                                String allocBasis = db_.getSetting("allocation_basis", "quantity");
                                double rentPool = Ui.parse(rentPoolEt.getText().toString(), 0);
                                double machPool = Ui.parse(machPoolEt.getText().toString(), 0);
                                // The pools are stored as settings, so respreadMonth later divides
                                // these amounts over the whole month.
                                db_.setSetting("manufacturing_rent_pool", String.valueOf(rentPool));
                                db_.setSetting("manufacturing_machinery_pool", String.valueOf(machPool));

                                // The month key is the first seven characters of the ISO date,
                                // year and month, which monthBasisSum matches with a prefix LIKE.
                                String ym = prodDate.substring(0, 7);
                                final double basisPlanned = basisValue(allocBasis, finalPlannedBags, finalTotalMatKg, finalMachineHoursSave);
                                double monthBasisTotal;
                                // When an edited batch stays in its month, the stored sum already
                                // holds its old basis, so that value is swapped for the new one. A
                                // new batch or one moved from another month adds its basis.
                                if (finalEditBatch != null && finalEditBatch.s("batchDate").startsWith(ym)) {
                                    double oldPlanned = finalEditBatch.d("plannedBags") > 0 ? finalEditBatch.d("plannedBags") : finalEditBatch.d("bags");
                                    double oldKg = db_.sum("SELECT COALESCE(SUM(qtyUsedKg),0) FROM productionBatchMaterials WHERE batchId=? AND (refKind IS NULL OR refKind='mat')", String.valueOf(editBatchId));
                                    double oldBasis = basisValue(allocBasis, oldPlanned, oldKg, finalEditBatch.d("machineHours"));
                                    monthBasisTotal = monthBasisSum(db_, ym, allocBasis) - oldBasis + basisPlanned;
                                } else {
                                    monthBasisTotal = monthBasisSum(db_, ym, allocBasis) + basisPlanned;
                                }
                                final double allocRent, allocMach;
                                if (monthBasisTotal > 0) {
                                    // The share is rounded to 2 decimals. For example, a rent pool
                                    // of 30000 with a batch basis of 100 out of 400 gives 7500.00.
                                    allocRent = Math.round(rentPool * basisPlanned / monthBasisTotal * 100) / 100.0;
                                    allocMach = Math.round(machPool * basisPlanned / monthBasisTotal * 100) / 100.0;
                                } else {
                                    allocRent = 0; allocMach = 0;
                                }
                                String basisName = Str.t("weight".equals(allocBasis) ? "ui.weight" : ("machine_hours".equals(allocBasis) ? "ui.machine.hours" : "document.quantity"));
                                // The allocation text is left empty when both pools are zero.
                                final String allocDetail = (rentPool <= 0 && machPool <= 0) ? "" : Str.t("ui.basis") + basisName + Str.t("ui.this.month.s.total") + Ui.num(monthBasisTotal) + Str.t("ui.this.batch.s.share") + Ui.num(basisPlanned) + (monthBasisTotal > 0 ? " (" + String.format(Locale.US, "%.1f%%", basisPlanned / monthBasisTotal * 100) + ")" : "");

                                // The total includes the pool shares. respreadMonth may adjust
                                // them after insert, and the stored value is read back below.
                                final double totalCost = finalTotalMat + finalProducedProductsTotal + totalExtra + allocRent + allocMach;

                                // Costing status: names what the batch cost is missing, so an incomplete cost is marked as an estimate.
                                final List<String> costMissing = new ArrayList<>();
                                if (used.isEmpty() && finalProducedProductsTotal <= 0) costMissing.add(Str.t("document.raw.material"));
                                if (!seenPkgHead)     costMissing.add("پیکنگ");
                                if (!seenLabourHead)  costMissing.add("مزدوری");
                                if (!seenShopperHead) costMissing.add(Str.t("ui.inner.shopper"));
                                for (String un : unpricedMats) costMissing.add(un + Str.t("ui.production.unpriced.suffix"));
                                // The status is the first label only when nothing is missing;
                                // otherwise the note lists the missing items.
                                final String costingStatus = costMissing.isEmpty() ? "اصل" : "تخمینہ";
                                final String costingNote = costMissing.isEmpty() ? "" : (Str.t("ui.incomplete") + joinUr(costMissing) + Str.t("ui.is.missing.electricity.is.included"));

                                final SkyDb.Row verRow = (batchVerId[0] > 0) ? db_.one("SELECT * FROM formulationVersions WHERE id=?", String.valueOf(batchVerId[0])) : null;
                                ContentValues cv = new ContentValues();
                                cv.put("productId", finalSelProdId[0]);
                                cv.put("productName", prod != null ? prod.s("name") : "");
                                cv.put("quality", "");
                                cv.put("bags", finalBagsGood); cv.put("batchDate", prodDate);
                                // Good bags are positive here, which the check above guarantees,
                                // so the per-bag cost is defined.
                                cv.put("totalCostPkr", totalCost); cv.put("costPerBagPkr", totalCost / finalBagsGood);
                                cv.put("note", "");
                                // createdAt is written only on insert, so editing keeps the
                                // original creation time.
                                if (finalEditBatch == null) cv.put("createdAt", SkyDb.nowIso());
                                if (verRow != null) { cv.put("formulationVersionId", verRow.id); cv.put("formulationLabel", "ترکیب صورت " + (long)verRow.d("versionNo")); }
                                cv.put("plannedBags", finalPlannedBags);
                                cv.put("wastageBags", finalBagsWastage);
                                cv.put("reworkBags", finalBagsReworkSave);
                                cv.put("rejectedBags", finalBagsRejectedSave);
                                cv.put("machineHours", finalMachineHoursSave);
                                cv.put("allocatedRentPkr", allocRent);
                                cv.put("allocatedMachineryPkr", allocMach);
                                cv.put("allocationBasis", allocBasis);
                                cv.put("allocationDetail", allocDetail);
                                cv.put("costingStatus", costingStatus);
                                cv.put("costingNote", costingNote);

                                final long[] batchIdOut = {0};
                                // The batch row, its lines, the re-spread and the price update are
                                // written in one transaction.
                                db_.runInTxn(new Runnable() { public void run() {
                                    long batchId;
                                    if (finalEditBatch == null) {
                                        // A repeated attempt with the same operation id returns the batch already saved.
                                        Long prior = db_.idemLookup(clientOpId);
                                        if (prior != null) { batchIdOut[0] = prior; return; }
                                        // record the purchase price being replaced, so deleting the batch can restore it
                                        SkyDb.Row cur = db_.one("SELECT purchasePricePkr FROM products WHERE id=?",
                                                String.valueOf(finalSelProdId[0]));
                                        // The purchase price from before this batch is stored so
                                        // that deleteBatchTxn can restore it.
                                        cv.put("prevPurchasePricePkr", cur != null ? cur.d("purchasePricePkr") : 0);
                                        batchId = db_.insert("productionBatches", cv);
                                        db_.idemRecord(clientOpId, batchId);
                                    } else {
                                        // An edit keeps the price recorded first and only fills it
                                        // in when it is missing.
                                        if (finalEditBatch.isNull("prevPurchasePricePkr")) {
                                            SkyDb.Row cur = db_.one("SELECT purchasePricePkr FROM products WHERE id=?",
                                                    String.valueOf(finalSelProdId[0]));
                                            cv.put("prevPurchasePricePkr", cur != null ? cur.d("purchasePricePkr") : 0);
                                        }
                                        db_.update("productionBatches", cv, editBatchId);
                                        batchId = editBatchId;
                                        // Material and cost lines are deleted and rewritten in
                                        // full rather than updated one by one.
                                        db_.deleteWhere("productionBatchMaterials", "batchId=?", String.valueOf(batchId));
                                        db_.deleteWhere("productionBatchCosts", "batchId=?", String.valueOf(batchId));
                                    }
                                    for (int i = 0; i < used.size(); i++) {
                                        MatDraft d = used.get(i);
                                        double qty = usedVals.get(i)[0], cost = usedVals.get(i)[1];
                                        ContentValues r = new ContentValues();
                                        r.put("batchId", batchId); r.put("materialId", d.materialId); r.put("materialName", d.name);
                                        // Quantity per good bag; for example, 200 kg over 40 bags
                                        // gives 5.
                                        r.put("qtyPerBag", finalBagsGood > 0 ? qty / finalBagsGood : 0);
                                        r.put("qtyUsedKg", qty);
                                        r.put("costPkr", cost);
                                        // Material rows are written without refKind, which is why
                                        // the readers in this class treat a null refKind as a
                                        // material.
                                        db_.getWritableDatabase().insert("productionBatchMaterials", null, r);
                                    }
                                    for (ProdDraft p : prodDrafts) {
                                        double qty = Ui.parse(p.qtyEt.getText().toString(), 0);
                                        if (qty <= 0) continue;
                                        ContentValues r = new ContentValues();
                                        r.put("batchId", batchId); r.put("materialId", p.productId); r.put("materialName", p.name);
                                        r.put("qtyPerBag", finalBagsGood > 0 ? qty / finalBagsGood : 0);
                                        r.put("qtyUsedKg", qty);
                                        r.put("costPkr", qty * p.unitRate);
                                        r.put("refKind", "prod");
                                        db_.getWritableDatabase().insert("productionBatchMaterials", null, r);
                                    }
                                    for (HeadDraft h : headDrafts) {
                                        double amt = Ui.parse(h.amtEt.getText().toString(), 0);
                                        if (amt <= 0) continue;
                                        ContentValues r = new ContentValues();
                                        r.put("batchId", batchId); r.put("costHeadId", h.headId); r.put("headName", h.name);
                                        r.put("ratePkr", finalBagsGood > 0 ? amt / finalBagsGood : 0); r.put("amountPkr", amt);
                                        db_.getWritableDatabase().insert("productionBatchCosts", null, r);
                                    }
                                    for (BomHeadDraft h : bomHeadDrafts) {
                                        double amt = Ui.parse(h.amtEt.getText().toString(), 0);
                                        if (amt <= 0) continue;
                                        ContentValues r = new ContentValues();
                                        r.put("batchId", batchId); r.put("costHeadId", 0); r.put("headName", h.name);
                                        r.put("ratePkr", finalBagsGood > 0 ? amt / finalBagsGood : 0); r.put("amountPkr", amt);
                                        db_.getWritableDatabase().insert("productionBatchCosts", null, r);
                                    }
                                    // The "other" amount goes to the head whose legacyKey is
                                    // 'other' when it exists, or otherwise to costHeadId 0 with a
                                    // fixed name.
                                    if (otherExtra > 0) {
                                        SkyDb.Row oh = db_.one("SELECT * FROM productionCostHeads WHERE legacyKey='other'");
                                        ContentValues r = new ContentValues();
                                        r.put("batchId", batchId); r.put("costHeadId", oh != null ? oh.id : 0);
                                        r.put("headName", oh != null ? oh.s("name") : "دیگر خرچ");
                                        r.put("ratePkr", 0); r.put("amountPkr", otherExtra);
                                        db_.getWritableDatabase().insert("productionBatchCosts", null, r);
                                    }
                                    SkyDb.DATA_GEN++;
                                    Journal.dirty = true;
                                    // Re-spread the shared pools over this month, and over the old month if the date moved.
                                    respreadMonth(db_, ym);
                                    if (finalEditBatch != null && finalEditBatch.s("batchDate").length() >= 7
                                            && !finalEditBatch.s("batchDate").startsWith(ym)) {
                                        respreadMonth(db_, finalEditBatch.s("batchDate").substring(0, 7));
                                    }
                                    // The purchase price is read from the stored row after the
                                    // re-spread, so it includes the final pool shares.
                                    SkyDb.Row savedBatch = db_.one("SELECT totalCostPkr, bags FROM productionBatches WHERE id=?", String.valueOf(batchId));
                                    if (savedBatch != null && savedBatch.d("bags") > 0) {
                                        ContentValues pv = new ContentValues();
                                        pv.put("purchasePricePkr", savedBatch.d("totalCostPkr") / savedBatch.d("bags"));
                                        db_.update("products", pv, finalSelProdId[0]);
                                    }
                                    batchIdOut[0] = batchId;
                                } });

                                // The toast shows the stored cost, which can differ from totalCost
                                // after the re-spread.
                                SkyDb.Row savedRow = db_.one("SELECT totalCostPkr FROM productionBatches WHERE id=?", String.valueOf(batchIdOut[0]));
                                double savedCost = savedRow != null ? savedRow.d("totalCostPkr") : totalCost;
                                Ui.toast(a, (finalEditBatch != null ? Str.t("toast.production.updated") : Str.t("toast.production.saved")) + Str.t("toast.cost.per.good.bag") + Ui.CUR + " " + Ui.money(savedCost / finalBagsGood) + " (" + costingStatus + ")");
                                a.back();
                            }
                        };

                        // Without negative-stock warnings the save proceeds at once; otherwise the
                        // user has to confirm.
                        if (negList.isEmpty()) { proceedSave.run(); return; }
                        StringBuilder msg = new StringBuilder(Str.t("dialog.these.items.stock.will.go"));
                        for (String n : negList) msg.append("\n").append(n);
                        msg.append(Str.t("dialog.save.anyway"));
                        new AlertDialog.Builder(a).setTitle(Str.t("dialog.low.stock.warning"))
                            .setMessage(msg.toString())
                            .setPositiveButton(Str.t("ui.yes.save"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { Ui.safe(a, proceedSave); } })
                            .setNegativeButton(Str.t("ui.no.go.back"), null).show();
                    }
                });
            }
        });

        col.addView(Ui.sectionTitle(a, Str.t("ui.previous.production")));
        // The history shows the 30 most recent batches by id, for every product.
        for (SkyDb.Row b : db.query("SELECT * FROM productionBatches ORDER BY id DESC LIMIT 30")) {
            LinearLayout card = Ui.compactCard(a);
            LinearLayout tr = Ui.row(a);
            LinearLayout info = Ui.col(a);
            info.addView(Ui.text(a, b.s("productName"), 16, Ui.INK, true));
            StringBuilder sb = new StringBuilder(); sb.append(b.s("batchDate")).append(" • ").append(Ui.num(b.d("bags"))).append(Str.t("ui.good.bags"));
            if (b.d("plannedBags") > 0) sb.append(Str.t("ui.planned")).append(Ui.num(b.d("plannedBags"))).append(Str.t("ui.wastage.2")).append(Ui.num(b.d("wastageBags"))).append(")");
            sb.append(Str.t("ui.cost.per.bag")).append(Ui.CUR).append(" ").append(Ui.money(b.d("costPerBagPkr")));
            sb.append(Str.t("ui.total.2")).append(Ui.CUR).append(" ").append(Ui.money(b.d("totalCostPkr")));
            if (!b.s("costingStatus").isEmpty()) sb.append(" • ").append(b.s("costingStatus"));
            if (!b.s("formulationLabel").isEmpty()) sb.append(" • ").append(b.s("formulationLabel"));
            info.addView(Ui.small(a, sb.toString()));
            tr.addView(info, Ui.lpW(1));
            card.addView(tr);
            // Edit and delete both pass through guardEdit. Delete is offered only when
            // Roles.mayDelete allows it, and it is refused again for a locked period after
            // confirmation.
            card.addView(Ui.entryActions(a, new Runnable() { public void run() { a.guardEdit(new Runnable() { public void run() { a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return ProductionScr.create(x, b.l("productId"), b.id); } }); } }); } }, Roles.mayDelete(a)?new Runnable() { public void run() { a.guardEdit(new Runnable() { public void run() { Ui.confirm(a, Str.t("dialog.delete.this.production"), Str.t("dialog.this.batch.will.be.deleted"), new Ui.ConfirmCb() { public void onYes() { if (PeriodLock.refuseIfLocked(a, db, b.s("batchDate"), "production")) return; Ui.safe(a, new Runnable() { public void run() { deleteBatchTxn(db, b); a.refresh(); } }); } }); } }); } }:null));
            // Tapping the card opens the batch detail screen.
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return BatchDetailScr.create(x, b.id); } }); } });
            col.addView(card);
        }

        addBack(a, col);
        LinearLayout bottomBar = Ui.bottomBar(a); bottomBar.addView(saveBtn, Ui.barBtnLp(a));
        return Ui.withBar(a, col, bottomBar);
    }

    /** Read-only history of the legacy batches, with a link to the new manufacturing screen. */
    static View historyView(final MainActivity a) {
        final SkyDb db = a.db;
        LinearLayout col = Ui.page(a);
        col.addView(Ui.pageTitle(a, Str.t("ui.previous.production")));
        LinearLayout noticeCard = Ui.compactCard(a);
        noticeCard.addView(Ui.text(a, Str.t("mfg2.cutover.notice"), 16, Ui.INK, false));
        col.addView(noticeCard);
        // Opens the newer manufacturing screen; the list below repeats the history cards but
        // without edit or delete actions.
        Button jumpV2 = Ui.bigButton(a, Str.t("mfg2.cutover.openv2"), Ui.BLUE);
        jumpV2.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return Mfg2Scr.create(x); } }, Str.t("mfg2.title"));
        } });
        col.addView(jumpV2);
        for (final SkyDb.Row b : db.query("SELECT * FROM productionBatches ORDER BY id DESC LIMIT 30")) {
            LinearLayout card = Ui.compactCard(a);
            LinearLayout tr = Ui.row(a);
            LinearLayout info = Ui.col(a);
            info.addView(Ui.text(a, b.s("productName"), 16, Ui.INK, true));
            StringBuilder sb = new StringBuilder(); sb.append(b.s("batchDate")).append(" • ").append(Ui.num(b.d("bags"))).append(Str.t("ui.good.bags"));
            if (b.d("plannedBags") > 0) sb.append(Str.t("ui.planned")).append(Ui.num(b.d("plannedBags"))).append(Str.t("ui.wastage.2")).append(Ui.num(b.d("wastageBags"))).append(")");
            sb.append(Str.t("ui.cost.per.bag")).append(Ui.CUR).append(" ").append(Ui.money(b.d("costPerBagPkr")));
            sb.append(Str.t("ui.total.2")).append(Ui.CUR).append(" ").append(Ui.money(b.d("totalCostPkr")));
            if (!b.s("costingStatus").isEmpty()) sb.append(" • ").append(b.s("costingStatus"));
            if (!b.s("formulationLabel").isEmpty()) sb.append(" • ").append(b.s("formulationLabel"));
            info.addView(Ui.small(a, sb.toString()));
            tr.addView(info, Ui.lpW(1));
            card.addView(tr);
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { a.push(new MainActivity.SF() { @Override public View create(MainActivity x) { return BatchDetailScr.create(x, b.id); } }); } });
            col.addView(card);
        }
        addBack(a, col);
        return Ui.scroll(a, col);
    }

    /** Deletes a batch with its lines in one transaction, restores the product's previous purchase price
        when no later batch exists, and re-spreads the month. */
    static void deleteBatchTxn(final SkyDb db, final SkyDb.Row b) {
        // Lines are deleted before their batch, all inside one transaction.
        db.runInTxn(new Runnable() { public void run() {
            db.deleteWhere("productionBatchMaterials", "batchId=?", String.valueOf(b.id));
            db.deleteWhere("productionBatchCosts", "batchId=?", String.valueOf(b.id));
            db.delete("productionBatches", b.id);
            // The earlier price is restored only when the batch recorded one and no later batch
            // (higher id) exists for the product, since a later batch's own price update must
            // stand.
            if (!b.isNull("prevPurchasePricePkr")) {
                SkyDb.Row later = db.one("SELECT id FROM productionBatches WHERE productId=? AND id>?",
                        String.valueOf(b.l("productId")), String.valueOf(b.id));
                if (later == null) {
                    ContentValues pv = new ContentValues();
                    pv.put("purchasePricePkr", b.d("prevPurchasePricePkr"));
                    db.update("products", pv, b.l("productId"));
                }
            }
            // The full date is passed on; respreadMonth cuts it down to the month.
            respreadMonth(db, b.s("batchDate"));
        } });
    }

    /** The basis value of ONE batch, by the chosen basis. */
    static double basisValue(String basis, double plannedBags, double rawKg, double machineH) {
        // Any basis other than weight or machine hours falls back to quantity.
        if ("weight".equals(basis)) return rawKg;
        if ("machine_hours".equals(basis)) return machineH;
        return plannedBags;
    }

    /** Sum of a month's basis values (the sum the pool is divided by). */
    static double monthBasisSum(SkyDb db, String ym, String basis) {
        // Weight sums only material kg, since product rows are excluded by refKind. Quantity uses
        // planned units, or good bags when no planned count was stored.
        double total = 0;
        for (SkyDb.Row r : db.query("SELECT * FROM productionBatches WHERE batchDate LIKE ?", ym + "%")) {
            if ("weight".equals(basis))
                total += db.sum("SELECT COALESCE(SUM(qtyUsedKg),0) FROM productionBatchMaterials WHERE batchId=? AND (refKind IS NULL OR refKind='mat')", String.valueOf(r.id));
            else if ("machine_hours".equals(basis))
                total += r.d("machineHours");
            else
                total += (r.d("plannedBags") > 0) ? r.d("plannedBags") : r.d("bags");
        }
        return total;
    }

    /** Re-spread one month's allocation from the CURRENT basis and pool. Touches only batches whose share
        actually changed. */
    static void respreadMonth(SkyDb db, String ym) {
        // A date shorter than seven characters has no month, so nothing is changed.
        if (ym == null || ym.length() < 7) return;
        ym = ym.substring(0, 7);
        double rentPool = db.getSettingD("manufacturing_rent_pool", 0);
        double machPool = db.getSettingD("manufacturing_machinery_pool", 0);
        String basis = db.getSetting("allocation_basis", "quantity");
        double monthTotal = monthBasisSum(db, ym, basis);
        // A month with no basis total is left as stored, keeping its old allocations.
        if (monthTotal <= 0) return;
        for (SkyDb.Row r : db.query("SELECT * FROM productionBatches WHERE batchDate LIKE ?", ym + "%")) {
            double share;
            if ("weight".equals(basis))
                share = db.sum("SELECT COALESCE(SUM(qtyUsedKg),0) FROM productionBatchMaterials WHERE batchId=? AND (refKind IS NULL OR refKind='mat')", String.valueOf(r.id));
            else if ("machine_hours".equals(basis))
                share = r.d("machineHours");
            else
                share = (r.d("plannedBags") > 0) ? r.d("plannedBags") : r.d("bags");
            // The same 2-decimal rounding is used as at save, so an unchanged batch compares equal
            // below.
            double newRent = Math.round(rentPool * share / monthTotal * 100) / 100.0;
            double newMach = Math.round(machPool * share / monthTotal * 100) / 100.0;
            // Differences under half a hundredth in both shares are treated as unchanged, and that
            // row is not written.
            if (Math.abs(newRent - r.d("allocatedRentPkr")) < 0.005
                    && Math.abs(newMach - r.d("allocatedMachineryPkr")) < 0.005) continue;
            // The old pool shares are swapped for the new ones. For example, a total of 50000 with
            // shares 7500 and 2500 that become 6000 and 2000 gives 50000 − 10000 + 8000 = 48000.
            double total = r.d("totalCostPkr") - r.d("allocatedRentPkr")
                    - r.d("allocatedMachineryPkr") + newRent + newMach;
            ContentValues u = new ContentValues();
            u.put("allocatedRentPkr", newRent);
            u.put("allocatedMachineryPkr", newMach);
            u.put("totalCostPkr", total);
            // The per-bag cost is updated only when the batch has good bags.
            if (r.d("bags") > 0) u.put("costPerBagPkr", total / r.d("bags"));
            db.update("productionBatches", u, r.id);
        }
    }

    static String joinUr(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // The separator is placed only between items, so an empty list yields an empty string.
        for (int i = 0; i < list.size(); i++) { if (i > 0) sb.append(Str.t("ui.s93611")); sb.append(list.get(i)); }
        return sb.toString();
    }

    private static void addBack(MainActivity a, LinearLayout col) {
        Button backBtn = Ui.bigButton(a, Str.t("ui.back.2"), Ui.GREY);
        // Returns to the previous screen.
        backBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { a.back(); } });
        col.addView(backBtn);
    }
}
