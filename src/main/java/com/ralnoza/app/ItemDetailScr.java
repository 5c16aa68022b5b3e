/*
 * Builds the detail screen for one product. It loads the product row and lays out header actions,
 * prices and stock figures, then optional manufacturing, batch and recipe cards, and then a
 * movement ledger. The scroll view is wrapped in a frame that carries a pinned bottom action bar.
 * The ledger comes from collect, which merges production batches, sale lines, supplier purchases,
 * returns and adjustments into Tx records sorted newest first. Both the on-screen table and
 * shareCsv read that list. shareCsv writes it as a UTF-8 CSV with a BOM into the cache directory
 * and hands the file to a share chooser.
 */
package com.ralnoza.app;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Product detail: the stock book for one item.  Adjust stock, CSV share,
 *  and the purchase/sale/adjustment ledger table. */
public class ItemDetailScr {

    /**
     * Limits only the rows drawn in the table. The totals loop still visits every row, and
     * shareCsv gets the full list, so with 800 rows, 500 are drawn but all 800 are counted.
     */
    static final int TX_RENDER_CAP = 500; // render-safety only — CSV export unaffected

    /**
     * Returns a FrameLayout with the pinned bar. When no product row matches pid, it instead
     * returns a plain scroll page holding only a not-found label. Each click listener captures
     * pid, so every screen it opens reloads the item by id.
     */
    public static View create(final MainActivity activity, final long pid) {
        activity.setHelpKey("itemdetail");
        final SkyDb db = activity.db;
        final SkyDb.Row product = db.one("SELECT * FROM products WHERE id=?", String.valueOf(pid));
        LinearLayout body = Ui.page(activity);
        // The early return keeps every later product.s or product.d call from running on a null
        // row.
        if (product == null) { body.addView(Ui.label(activity, Str.t("ui.item.not.found"))); return Ui.scroll(activity, body); }
        // The unit is computed once and reused by the stock box, the table's quantity column, the
        // totals line and the CSV unit column.
        final String unit = UnitModel.pairOf(product).primary;          // this item's own unit

        LinearLayout header = Ui.row(activity);
        header.addView(Ui.pageTitle(activity, product.s("nameUr")), Ui.lpW(1));
        // The CSV button calls collect again at click time, so the export reflects the database at
        // that moment rather than when the screen was built.
        header.addView(Ui.iconButton(activity, 32, Ui.GREEN, Str.t("ui.item.csv.xls"), new View.OnClickListener() {
            @Override
            public void onClick(View v) { shareCsv(activity, product, unit, collect(activity, db, product)); }
        }));
        // pencil: open the item form for editing
        if (Roles.can(activity, 7))
            header.addView(Ui.iconButton(activity, 25, Ui.GREY, Str.t("ui.edit.2"), new View.OnClickListener() {
                @Override
                public void onClick(View v) { activity.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity act) { return ProductFormScr.create(act, pid); }
                }); }
            }));
        // share: document maker plus a plain-text fallback
        header.addView(ShareUi.iconButton(activity,
            new DocRender.Maker() { @Override public DocRender.Doc make() { return Docs.itemDoc(activity, pid); } },
            new Runnable() { @Override public void run() { DocRender.shareText(activity, Str.t("document.item.account"), Docs.itemText(activity, pid)); } }));
        body.addView(header);
        // The card needs both the feature flag and the role check. The role button is always
        // shown, but it only gets a click handler when the same check that gates the edit pencil
        // passes.
        if (Parts.on(activity, "manufacturing_v2") && Roles.can(activity, 27)) {
            LinearLayout mf2 = Ui.compactCard(activity);
            Button role = Ui.smallButton(activity, Str.t("mfg2.role") + ": " + Mfg2Scr.roleLabel(Mfg2.productType(db, pid)), Ui.GREY);
            // Picking an entry saves ROLE_KEYS at the picked index and then calls
            // activity.refresh, so the button label is rebuilt with the new role.
            if (Roles.can(activity, 7)) role.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { Mfg2Scr.pickOne(activity, Str.t("mfg2.role"), Mfg2Scr.roleLabels(), new Mfg2Scr.PickCb() { @Override public void onPick(int i) { Mfg2.setProductType(db, pid, Mfg2Scr.ROLE_KEYS[i]); Ui.toast(activity, Str.t("mfg2.set.saved")); activity.refresh(); } }); }
            }); mf2.addView(role);
            Button bomLink = Ui.smallButton(activity, Str.t("mfg2.item.bom"), Ui.BLUE);
            bomLink.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.push(new MainActivity.SF() { @Override public View create(MainActivity act) { return Mfg2BomScr.create(act, pid); } }, Str.t("mfg2.boms")); } }); mf2.addView(bomLink);
            body.addView(mf2);
        }
        // the one door to labels — opens the barcode screen for this item
        Button barcode = Ui.bigButton(activity, Str.t("ui.barcode.label.2"), Ui.ORANGE);
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { activity.push(new MainActivity.SF() {
                @Override
                public View create(MainActivity act) { return BarcodeScr.create(act, pid); } }); }
        });
        body.addView(barcode);
        // item picture
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 180));
        lpIv.setMargins(Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 8), Ui.dp(activity, 2));
        iv.setLayoutParams(lpIv);
        body.addView(iv);
        ItemImages.show(iv, product.s("imagePath"), 900);

        // Stock can be negative. In that case the stock box value turns red below, and the stock
        // value figure comes out negative too.
        double stock = db.productStock(pid);
        // The purchase price appears only when the profile allows it and the stored price is above
        // zero. Otherwise the cell shows an em dash.
        boolean showPurch = Profile.showPurchasePrice(activity) && product.d("purchasePricePkr") > 0;
        body.addView(Ui.statRow(activity,
            Str.t("ui.sale.price"), Ui.CUR + " " + Ui.money(product.d("pricePkr")),
            Str.t("ui.purchase.price.2"), showPurch ? (Ui.CUR + " " + Ui.money(product.d("purchasePricePkr"))) : "—"));
        LinearLayout statRow = Ui.row(activity);
        LinearLayout stockBox = Ui.statBox(activity, Str.t("document.current.stock"), Ui.num(stock) + " " + unit);
        // Casts the stat box's first child to TextView and recolours it to flag a stock below
        // zero.
        if (stock < 0) ((TextView) stockBox.getChildAt(0)).setTextColor(Ui.RED);
        statRow.addView(stockBox, Ui.lpW(1));
        // Stock value uses the sale price, not a cost. For example, 12 units at 250 gives 3000,
        // and −2 units gives −500.
        statRow.addView(Ui.statBox(activity, Str.t("ui.stock.value"), Ui.CUR + " " + Ui.money(stock * product.d("pricePkr"))), Ui.lpW(1));
        body.addView(statRow);

        // average cost per unit from production batches; shown only for produced items
        double avgCostBag = db.avgCostPerBag(pid);
        // Short-circuits, so the batch lookup runs only when the average cost is not positive.
        // That way an item whose batches carry zero cost still counts as produced.
        boolean hasBatches = avgCostBag > 0 || db.one("SELECT id FROM productionBatches WHERE productId=? LIMIT 1", String.valueOf(pid)) != null;
        if (hasBatches) {
            body.addView(Ui.statRow(activity, Str.t("ui.mfg.cost.avg.unit"),
                avgCostBag > 0 ? (Ui.CUR + " " + Ui.money(avgCostBag)) : "—", Str.t("ui.code.3"),
                product.s("code").isEmpty() ? "—" : product.s("code")));
            if (product.d("wholesalePricePkr") > 0) body.addView(Ui.small(activity, Str.t("ui.wholesale.price") + Ui.CUR + " " + Ui.money(product.d("wholesalePricePkr"))));
        }
        ExtraFields.renderInto(activity, body, "item", "", product.id);
        if (!product.s("brand").isEmpty()) body.addView(Ui.small(activity, Str.t("v3111.brand") + ": " + product.s("brand")));
        if (!product.s("category").isEmpty()) body.addView(Ui.small(activity, Str.t("v310.category") + ": " + product.s("category")));
        // Warns only when a positive level is set. Stock equal to the level also triggers it, e.g.
        // level 10 with stock 10.
        if (product.d("lowStockLevel") > 0 && stock <= product.d("lowStockLevel")) body.addView(Ui.text(activity, Str.t("ui.low.stock.limit") + Ui.num(product.d("lowStockLevel")), 16, Ui.RED, true));
        // note on how the stock value is computed
        body.addView(Ui.small(activity, Str.t("ui.stock.value.is.based.on")));
        // batch/lot card, only when batch tracking is on for this item
        if (product.l("trackBatch") == 1) {
            // This card is built only when trackBatch is exactly 1. Its button opens the batch
            // screen without passing the item id.
            LinearLayout bt = Ui.compactCard(activity);
            bt.addView(Ui.text(activity, Str.t("v3121.batch.serial"), 17, Ui.BLUE, true));
            bt.addView(Ui.small(activity, Str.t("ui.stock.by.batch.lot")));
            Button bb = Ui.smallButton(activity, Str.t("ui.stock.by.batch.lot"), Ui.BLUE);
            bb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                activity.push(new MainActivity.SF() { @Override public View create(MainActivity act) { return BatchScr.create(act); } }); } });
            bt.addView(bb); body.addView(bt);
        }
        // the current recipe for this produced item — one line, the full
        // history lives in the formulation screen.
        if (hasBatches) {
            // A null version means no recipe has been recorded, so the card shows a prompt instead
            // of a summary line.
            SkyDb.Row curV = FormulationScr.currentVersion(db, pid);
            LinearLayout rc = Ui.compactCard(activity);
            rc.addView(Ui.text(activity, Str.t("ui.recipe.formulation"), 17, Ui.BLUE, true));
            if (curV == null) rc.addView(Ui.small(activity, Str.t("ui.no.recipe.recorded.yet.when")));
            else {
                StringBuilder sb = new StringBuilder();
                // The cast to long drops the fractional part of the stored version number, so 3.0
                // prints as 3.
                sb.append(Str.t("ui.current.version")).append((long) curV.d("versionNo")).append(" — ");
                // f is true only for the first line, so the separator goes between materials and
                // never before the first one. Lines follow insertion order by id.
                boolean f = true;
                for (SkyDb.Row l : db.query("SELECT * FROM formulationVersionLines WHERE versionId=? ORDER BY id", String.valueOf(curV.id))) {
                    if (!f) sb.append(Str.t("ui.s93611"));
                    f = false;
                    sb.append(l.s("materialName")).append(" ").append(Ui.num(l.d("qtyPerUnit"))).append(" ").append(l.s("unit"));
                }
                rc.addView(Ui.small(activity, sb.toString()));
            }
            Button rcb = Ui.smallButton(activity, Str.t("ui.recipe.new.version"), Ui.BLUE);
            rcb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                activity.push(new MainActivity.SF() { @Override public View create(MainActivity act) { return FormulationScr.create(act, pid); } }); } });
            // The card is shown whenever batches exist, but the new-version button is added only
            // when role check 15 passes.
            if (Roles.can(activity, 15)) rc.addView(rcb);
            body.addView(rc);
        }

        // the item's stock book
        body.addView(Ui.sectionTitle(activity, Str.t("ui.stock.transactions")));
        List<Tx> txRows = collect(activity, db, product); // one query set, render + export agree
        LinearLayout table = Ui.tableCard(activity, new String[]{Str.t("ui.type.date"), Str.t("document.quantity"), Str.t("ui.amount.6")});
        if (txRows.isEmpty()) table.addView(Ui.label(activity, Str.t("document.no.movement.for.this.item")));
        double totalIn = 0, totalOut = 0;
        // renders the first TX_RENDER_CAP rows (newest first); totals still count all
        int txIdx = 0;
        for (Tx r : txRows) {
            // Totals are counted before the render cap is checked. A zero quantity falls into the
            // else branch and adds nothing to totalOut.
            if (r.qty > 0) totalIn += r.qty; else totalOut += -r.qty;
            // Post-increment means indices 0 through 499 render and index 500 onward is skipped.
            // Because the list is sorted newest first, only the oldest rows are dropped from view.
            if (txIdx++ >= TX_RENDER_CAP) continue;
            // Positive quantities get a plus sign, negative ones a Unicode minus and zero none.
            // For example, −3 shows as "−3" followed by the unit, tinted red.
            String qtyStr = (r.qty > 0 ? "+" : r.qty < 0 ? "−" : "") + Ui.num(Math.abs(r.qty)) + " " + unit;
            int qTint = r.qty > 0 ? Ui.GREEN : (r.qty < 0 ? Ui.RED : Ui.INK);
            Ui.tableCardRow(activity, table, new String[]{
                r.type + " • " + Ui.fmtDate(r.date) + (r.desc.isEmpty() ? "" : "\n" + r.desc),
                qtyStr,
                r.hasAmt ? (Ui.CUR + " " + Ui.money(r.amt)) : "—"},
                new int[]{Ui.INK, qTint, Ui.INK}, false, null);
        }
        body.addView(table);
        body.addView(Ui.small(activity, Str.t("ui.total.in") + Ui.num(totalIn) + " " + unit + Str.t("ui.total.out") + Ui.num(totalOut) + " " + unit + Str.t("ui.the.adjustment.amount.is.built")));
        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.back(); } });
        body.addView(back);
        // This fixed 78dp spacer at the end of the scroll content lets the last rows scroll clear
        // of the bar that overlays the bottom.
        body.addView(new View(activity), new LinearLayout.LayoutParams(-1, Ui.dp(activity, 78))); // room for the pinned action bar
        ScrollView sv = Ui.scroll(activity, body);
        // The frame stacks the full-size scroll view first and then the bar, so the bar draws on
        // top of the content.
        FrameLayout fl = new FrameLayout(activity);
        fl.setBackgroundColor(Ui.BG);
        fl.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        // bottom action bar pinned over the scroll view
        LinearLayout bar = Ui.row(activity);
        bar.setBackgroundColor(Color.TRANSPARENT);
        bar.setElevation(0);
        bar.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 6), Ui.dp(activity, 6), Ui.dp(activity, 10)); // reads as floating above margins
        Button adjust = Ui.bigButton(activity, Str.t("ui.adjust.stock"), Ui.BLUE);
        adjust.setBackground(MainActivity.roundedBg(Ui.BLUE, Ui.BLUE, 999, activity));
        adjust.setLayoutParams(PartiesScr.halfLp(activity));
        adjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { activity.push(new MainActivity.SF() {
                @Override
                public View create(MainActivity act) { return StockAdjustScr.create(act, pid); }
            }); }
        });
        // only for roles allowed to adjust stock
        if (Roles.can(activity, 14)) bar.addView(adjust);
        // one-tap from the item — available when the item is produced
        // (has cost basis) or has a recipe to produce from. Neither → no button.
        boolean hasRecipe = FormulationScr.currentVersion(db, pid) != null
                || !db.bomMaterials(pid).isEmpty() || !db.bomCosts(pid).isEmpty();
        // The button needs manufacturing turned on, role check 15, and either production batches
        // or a recipe source. A recipe source can be a current formulation version, BOM materials
        // or BOM costs.
        boolean mfgItem = Profile.manufacturingEnabled(activity) && Roles.can(activity, 15)
                && (hasBatches || hasRecipe);
        if (mfgItem) {
            Button mfg = Ui.bigButton(activity, Str.t("ui.manufacture"), Ui.CTA);
            mfg.setBackground(MainActivity.roundedBg(Ui.CTA, Ui.CTA, 999, activity));
            mfg.setLayoutParams(PartiesScr.halfLp(activity));
            mfg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { activity.push(new MainActivity.SF() {
                    @Override
                    public View create(MainActivity act) { return ProductionScr.create(act, pid); }
                }); }
            });
            bar.addView(mfg);
        }
        // Wrap-content height with bottom gravity pins the bar to the frame's lower edge at its
        // natural height.
        FrameLayout.LayoutParams barFlp = new FrameLayout.LayoutParams(-1, -2);
        barFlp.gravity = Gravity.BOTTOM;
        fl.addView(bar, barFlp);
        return fl;
    }

    /**
     * Builds a three-column row weighted 2:1:1. A bold row is blue in every column. Otherwise the
     * middle column is green, red or ink by the sign of qty, and the other two columns are ink.
     */
    static LinearLayout tableRow(MainActivity ctx, String c1, String c2, String c3, boolean bold, double qty) {
        LinearLayout r = Ui.row(ctx);
        r.setPadding(0, Ui.dp(ctx, 5), 0, Ui.dp(ctx, 5));
        TextView a = Ui.text(ctx, c1, bold ? 15 : 14, bold ? Ui.BLUE : Ui.INK, bold);
        TextView b = Ui.text(ctx, c2, 14, bold ? Ui.BLUE : (qty > 0 ? Ui.GREEN : qty < 0 ? Ui.RED : Ui.INK), bold);
        TextView c = Ui.text(ctx, c3, 14, bold ? Ui.BLUE : Ui.INK, bold);
        r.addView(a, Ui.lpW(2));
        r.addView(b, Ui.lpW(1));
        r.addView(c, Ui.lpW(1));
        return r;
    }

    /**
     * qty is signed, positive for stock in and negative for stock out. When hasAmt is false, the
     * table shows a dash and the CSV leaves the amount empty. date is a string and is compared as
     * text when sorting.
     */
    static class Tx { String date, type, desc; double qty; boolean hasAmt; double amt;
        Tx(String d, String t, String de, double q, boolean h, double a) {
            date = d; type = t; desc = de; qty = q; hasAmt = h; amt = a; } }

    /** The single source of the stock book — on-screen table and CSV export both read this. */
    static List<Tx> collect(MainActivity ctx, SkyDb db, SkyDb.Row product) {
        // Gathers rows from five tables, each mapped to the same Tx shape, and then sorts them
        // once at the end.
        final long pid = product.id;
        List<Tx> txs = new ArrayList<Tx>();
        // cost per unit shown in the row description
        for (SkyDb.Row b : db.query("SELECT * FROM productionBatches WHERE productId=?", String.valueOf(pid)))
            txs.add(new Tx(b.s("batchDate"), Str.t("document.production"), Str.t("ui.batch.per.unit.cost") + Ui.CUR + " " + Ui.money(b.d("costPerBagPkr")),
                b.d("bags"), true, b.d("totalCostPkr")));
        // A sale row's quantity is minus the sum of bags and free bags, and its amount is the line
        // total minus the discount. For example, 10 bags plus 2 free at 5000 with a 200 discount
        // gives −12 and 4800. The left join lets bills without a customer through, and they simply
        // omit the name.
        for (SkyDb.Row bi : db.query("SELECT bi.*, b.billDate AS dt, b.id AS bid, c.name AS cn FROM billItems bi JOIN bills b ON b.id=bi.billId LEFT JOIN customers c ON c.id=b.customerId WHERE bi.productId=?", String.valueOf(pid)))
            txs.add(new Tx(bi.s("dt"), Str.t("document.sale"), Str.t("ui.bill") + Profile.docNo(ctx, "bill", "", bi.l("bid")) + (bi.s("cn").isEmpty() ? "" : " — " + bi.s("cn"))
                + (bi.d("freeBags") > 0 ? (Str.t("ui.free") + Ui.num(bi.d("freeBags")) + Str.t("document.included")) : ""), -(bi.d("bags") + bi.d("freeBags")), true, bi.d("lineTotal") - bi.d("discountPkr")));
        // Purchases are matched by item text against either the product's nameUr or name, not by
        // product id. Matching rows add qtyValue as positive stock.
        for (SkyDb.Row si : db.query("SELECT soi.*, so.orderDate AS dt, s.name AS sn FROM supplierOrderItems soi JOIN supplierOrders so ON so.id=soi.orderId LEFT JOIN suppliers s ON s.id=so.supplierId WHERE soi.itemName=? OR soi.itemName=?", product.s("nameUr"), product.s("name")))
            txs.add(new Tx(si.s("dt"), Str.t("ui.purchase.3"), si.s("sn"), si.d("qtyValue"), true, si.d("lineTotal")));
        // return lines as movement rows for this item — customer returns positive (stock in),
        // supplier returns negative.
        for (SkyDb.Row ri : db.query("SELECT ri.*, r.returnDate AS dt, r.kind AS k FROM returnItems ri JOIN returns r ON r.id=ri.returnId WHERE ri.productId=?", String.valueOf(pid))) {
            // Only kind "sale" counts as a customer return with positive quantity. Every other
            // kind is treated as a supplier return and negated.
            boolean saleRet = "sale".equals(ri.s("k"));
            txs.add(new Tx(ri.s("dt"), Str.t(saleRet ? "document.sale.return" : "document.purchase.return"),
                Str.t(saleRet ? "ui.credit.note" : "ui.debit.note"),
                saleRet ? ri.d("qty") : -ri.d("qty"), true, ri.d("lineTotal")));
        }
        // The adjustment amount is qtyChange times unitPricePkr and is flagged present only when
        // the price is above zero. For example, −4 at 50 gives −200.
        for (SkyDb.Row ad : db.query("SELECT * FROM stockAdjustments WHERE productId=?", String.valueOf(pid)))
            txs.add(new Tx(ad.s("adjDate"), Str.t("document.adjustment"), ad.s("note"), ad.d("qtyChange"),
                ad.d("unitPricePkr") > 0, ad.d("qtyChange") * ad.d("unitPricePkr")));
        // Sorts descending by plain string comparison, so newest-first depends on dates sorting
        // correctly as text. Collections.sort is stable, so rows with equal dates keep their
        // collection order, with batches before sales and so on.
        Collections.sort(txs, new Comparator<Tx>() { @Override public int compare(Tx a, Tx b) { return b.date.compareTo(a.date); } });
        return txs;
    }

    /**
     * Quotes a field when it holds a comma, double quote or newline, doubling any inner quotes.
     * For example, a"b,c becomes "a""b,c". Null becomes an empty field.
     */
    static String cell(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    /** Item detail exported as CSV with a BOM: the item's header and extra
     *  fields at the top, the ledger table below. */
    static void shareCsv(final MainActivity activity, SkyDb.Row p, String unit, List<Tx> txs) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append('\uFEFF'); // BOM so Excel reads the text as UTF-8
            sb.append(cell(Str.t("document.item"))).append(',').append(cell(p.s("nameUr"))).append('\n');
            sb.append(cell(Str.t("ui.sale.price"))).append(',').append(Ui.money(p.d("pricePkr"))).append('\n');
            // Each extra field becomes a two-column label and value row above the ledger header.
            for (String[] ft : ExtraFields.pairs(activity.db, "item", "", p.id))
                sb.append(cell(ft[0])).append(',').append(cell(ft[1])).append('\n');
            sb.append(cell(Str.t("document.type"))).append(',').append(cell(Str.t("ui.date.2"))).append(',').append(cell(Str.t("document.quantity"))).append(',')
              .append(cell(Str.t("document.unit"))).append(',').append(cell(Str.t("ui.amount.6"))).append(',').append(cell(Str.t("ui.description"))).append('\n');
            for (Tx t : txs) {
                // Type, unit and description go through cell. The date, quantity and amount are
                // written unquoted.
                sb.append(cell(t.type)).append(',').append(t.date).append(',').append(Ui.num(t.qty)).append(',').append(cell(unit)).append(',')
                  .append(t.hasAmt ? Ui.money(t.amt) : "").append(',').append(cell(t.desc)).append('\n');
            }
            File dir = new File(activity.getCacheDir(), "invoices");
            if (!dir.exists()) dir.mkdirs();
            // The name combines the product id and today's stamp, so a second export of the same
            // item on the same day overwrites the first file.
            File f = new File(dir, "item-" + p.id + "_" + DocRender.todayStamp() + ".csv");
            if (f.exists()) f.delete(); // replace, don't stack
            FileOutputStream fos = new FileOutputStream(f);
            // The finally block closes the stream even when the write throws, and the outer catch
            // still reports the failure.
            try { fos.write(sb.toString().getBytes("UTF-8")); } finally { fos.close(); }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/csv");
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI that
            // ShareProvider returns for the cache file.
            send.putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f));
            send.putExtra(Intent.EXTRA_SUBJECT, p.s("nameUr") + " — " + Str.t("ui.stock.transactions"));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, Str.t("ui.send.item.detail.excel.csv")));
        } catch (Exception e) {
            // Any failure, from building the text through writing the file to starting the
            // chooser, ends here as a toast instead of propagating.
            Ui.toast(activity, Str.t("toast.csv.could.not.be.created") + Ui.userError(e));
        }
    }
}
