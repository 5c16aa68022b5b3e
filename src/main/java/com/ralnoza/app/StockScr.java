/*
 * Builds the stock overview screen and rebuilds it from the database on each call. Stock workflows
 * are available only when stock maintenance is on; otherwise only a notice is shown. Action
 * buttons push the adjustment, production, reorder, damaged and count screens. Raw-material cards
 * show received, used and remaining kg plus a pack count. Product stats are computed over all
 * active products, and the product cards below them are narrowed by the static stockFilter. The
 * filter chips change that filter and call host.refresh(), so the choice survives the rebuild.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Stock overview: stock actions, raw materials with their balances, and
 * finished products with stats, filter chips and stock figures.
 */
public class StockScr {

    public static View create(final MainActivity host) {
        host.setHelpKey("stock");
        host.setRoute("stock", 0);
        final SkyDb db = host.db;
        LinearLayout list = Ui.page(host);
        list.addView(Ui.pageTitle(host, Str.t("ui.stock.production")));

        // ---------- Service modes carry NO stock workflows ----------
        // No production, no adjustments, no count, no damaged, no reorder,
        // and raw-material tracking is hidden too.
        if (!Profile.stockMaintenance(host)) {
            // The early return skips every action, list and report below, including raw-material
            // tracking.
            list.addView(Ui.label(host,
                    Str.t("ui.service.mode.is.on.stock")));
            return Ui.scroll(host, list);
        }

        // ---------- Actions ----------
        Button adj = Ui.smallButton(host, Str.t("ui.stock.adjustment.2"), Ui.GREY);
        adj.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.push(new MainActivity.SF() { public View create(MainActivity h) {
                return StockAdjustScr.create(h); }});
        }});
        // Made-products production is its own feature flag.
        if (Profile.manufacturingEnabled(host)) {
            // With manufacturing enabled, production sits before the adjustment button in one row;
            // otherwise the adjustment button stands alone.
            Button prod = Ui.smallButton(host, Str.t("ui.new.production.2"), Ui.ORANGE);
            prod.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return ProductionScr.create(h); }});
            }});
            list.addView(Ui.buttonRow(host, prod, adj));
        } else
            list.addView(Ui.buttonRow(host, adj));

        // Report share bar for the stock summary.
        list.addView(ShareUi.bar(host, new DocRender.Maker() {
            public DocRender.Doc make() { return Docs.stockSummaryDoc(host); }
        }, new Runnable() {
            public void run() {
                DocRender.shareText(host, Str.t("document.stock"),
                        Docs.stockSummaryText(host));
            }
        }));

        // ---------- Reorder / Damaged / Count ----------
        int toReorder = Reorder.count(db);
        // The pending reorder count is added to the label only when it is positive, and then the
        // button turns red. For example, 3 items gives "label (3)" in red, while 0 gives the plain
        // label in grey.
        String reorderLbl = Str.t("p7.reorder.btn")
                + (toReorder > 0 ? " (" + Ui.num(toReorder) + ")" : "");
        Button rb = Ui.smallButton(host, reorderLbl,
                toReorder > 0 ? Ui.RED : Ui.GREY);
        rb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.push(new MainActivity.SF() { public View create(MainActivity h) {
                return ReorderScr.create(h); }});
        }});
        Button db2 = Ui.smallButton(host, Str.t("p7.damaged.btn"), Ui.GREY);
        db2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.push(new MainActivity.SF() { public View create(MainActivity h) {
                return DamagedScr.create(h); }});
        }});
        Button cntBtn = Ui.smallButton(host, Str.t("p7.count"), Ui.GREY);
        cntBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            host.push(new MainActivity.SF() { public View create(MainActivity h) {
                return StockCountScr.create(h); }});
        }});
        list.addView(Ui.buttonRow(host, rb, db2, cntBtn));

        // ---------- Raw materials ----------
        list.addView(Ui.sectionTitle(host, Str.t("ui.raw.material.6")));
        List<SkyDb.Row> mats = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
        if (mats.isEmpty()) {
            list.addView(Ui.label(host, Str.t("ui.no.raw.material.added.yet")));
            Button first = Ui.bigButton(host, Str.t("ui.add.first.raw.material"), Ui.GREEN);
            first.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return MaterialFormScr.create(h, 0); }});
            }});
            list.addView(first);
        }
        for (final SkyDb.Row m : mats) {
            // Received, used and remaining kg are each queried separately. The balance shown comes
            // from materialRemainingKg, not from received minus used.
            double rcv = db.materialReceivedKg(m.id);
            double used = db.materialUsedKg(m.id);
            double bal = db.materialRemainingKg(m.id);
            double packW = db.packWeightKg(m);
            // Converts the kg balance into packs. For example, 25 kg with a 5 kg pack gives 5
            // packs. A pack weight of zero or less shows 0 packs instead of dividing by it.
            double packs = packW > 0 ? bal / packW : 0;
            final SkyDb.Row mRow = m;
            LinearLayout card = Ui.compactCard(host);
            LinearLayout top = Ui.row(host);
            top.addView(Ui.text(host, m.s("name"), 18, Ui.INK, true), Ui.lpW(1));
            Button er = Ui.smallButton(host, Str.t("ui.edit.2"), Ui.GREY);
            er.setLayoutParams(Ui.wrapBtnLp(host));
            er.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return MaterialFormScr.create(h, mRow.id); }});
            }});
            top.addView(er);
            card.addView(top);
            // The label pairs the balance in kg with the pack count. The small line beneath shows
            // received and used kg, then the pack price per stated pack weight and unit.
            card.addView(Ui.label(host, Str.t("ui.balance.3") + Ui.num(bal) + Str.t("ui.kg.2") + Ui.num(packs) + Str.t("ui.packs")));
            card.addView(Ui.small(host, Str.t("ui.received.3") + Ui.num(rcv) + Str.t("ui.kg.used.2") + Ui.num(used)
                    + Str.t("ui.kg.pack.price") + Ui.CUR + " " + Ui.money(m.d("packPricePkr"))
                    + " / " + Ui.num(m.d("packWeightValue")) + " " + m.s("packWeightUnit")));
            // Tapping anywhere else on the card opens the material's ledger, while the edit button
            // opens its form.
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return MaterialLedgerScr.create(h, mRow.id); }});
            }});
            list.addView(card);
        }
        if (!mats.isEmpty()) {
            Button addMat = Ui.bigButton(host, Str.t("ui.add.new.raw.material"), Ui.GREEN);
            addMat.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return MaterialFormScr.create(h, 0); }});
            }});
            list.addView(addMat);
        }

        // ---------- Finished products ----------
        list.addView(Ui.sectionTitle(host, Str.t("ui.finished.goods")));
        // The stats use every active product, whatever filter is selected, so the figures do not
        // change when a chip is tapped.
        List<SkyDb.Row> all = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
        int low = 0; double stockVal = 0;
        for (SkyDb.Row p : all) {
            double q = db.productStock(p.id);
            // A product counts as low only when it has a positive threshold and its stock is at or
            // below it. For example, threshold 10 with stock 10 is low, and threshold 0 is never
            // low.
            if (p.d("lowStockLevel") > 0 && q <= p.d("lowStockLevel")) low++;
            // Stock value is quantity times selling price (pricePkr), so negative stock lowers the
            // total.
            stockVal += q * p.d("pricePkr");
        }
        // Stats row: No of Items / Low Stock / Stock Value.
        list.addView(Ui.statCardRow(host,
                new String[]{Str.t("v3121.no.of.items"), Str.t("ui.low.stock.2"), Str.t("ui.stock.value")},
                new String[]{String.valueOf(all.size()), String.valueOf(low), Ui.CUR + " " + Ui.money(stockVal)},
                new int[]{Ui.INK, Ui.RED, Ui.GREEN}));
        // Filter chips.
        String[] fl = {Str.t("v310.all"), Str.t("ui.in.stock"), Str.t("ui.low.stock.2")};
        Button[] fb = new Button[3];
        for (int i = 0; i < 3; i++) {
            final int ix = i;
            // The chip whose index matches stockFilter is drawn blue and the others grey.
            fb[i] = Ui.smallButton(host, fl[i], stockFilter == i ? Ui.BLUE : Ui.GREY);
            fb[i].setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Tapping a chip stores its index in the static field and rebuilds the screen,
                // which then applies the new filter.
                stockFilter = ix; host.refresh();
            }});
        }
        list.addView(Ui.buttonRow(host, fb));

        List<SkyDb.Row> prods = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
        if (prods.isEmpty()) {
            list.addView(Ui.label(host, Str.t("ui.no.product.added.yet.add")));
            Button first = Ui.bigButton(host, Str.t("ui.add.first.product"), Ui.BLUE);
            first.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return ProductFormScr.create(h, 0); }});
            }});
            list.addView(first);
        }
        for (final SkyDb.Row p : prods) {
            double qty = db.productStock(p.id);
            // Filters: Low Stock = at or below the low-stock threshold.
            double thr = p.d("lowStockLevel");
            boolean isLow = thr > 0 && qty <= thr;
            // "In stock" hides zero and negative quantities. "Low stock" keeps only products
            // passing the same threshold rule used for the stats count.
            if (stockFilter == 1 && qty <= 0) continue;
            if (stockFilter == 2 && !isLow) continue;
            LinearLayout card = Ui.compactCard(host);
            LinearLayout top = Ui.row(host);
            LinearLayout left = Ui.col(host);
            left.addView(Ui.text(host, p.s("nameUr"), 17, Ui.INK, true));
            // The purchase price is appended only when the profile allows showing it and the price
            // is positive.
            String purchaseStr = (Profile.showPurchasePrice(host) && p.d("purchasePricePkr") > 0)
                    ? Str.t("ui.purchase.price") + Ui.CUR + " " + Ui.money(p.d("purchasePricePkr")) : "";
            String lowTag = isLow ? Str.t("ui.low.stock") : "";
            left.addView(Ui.small(host, Str.t("ui.price") + Ui.CUR + " " + Ui.money(p.d("pricePkr"))
                    + " \u2022 " + p.s("packSize") + purchaseStr + lowTag));
            top.addView(left, Ui.lpW(1));
            // Negative quantities are shown in red and all others in green.
            top.addView(Ui.text(host, ItemsScr.stockText(host, p, qty), 18,
                    qty < 0 ? Ui.RED : Ui.GREEN, true));
            card.addView(top);
            Button e = Ui.smallButton(host, Str.t("ui.edit.2"), Ui.GREY);
            e.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return ProductFormScr.create(h, p.id); }});
            }});
            card.addView(e);
            card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return ItemDetailScr.create(h, p.id); }});
            }});
            list.addView(card);
        }
        if (!prods.isEmpty()) {
            Button addP = Ui.bigButton(host, Str.t("ui.add.new.product"), Ui.BLUE);
            addP.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                host.push(new MainActivity.SF() { public View create(MainActivity h) {
                    return ProductFormScr.create(h, 0); }});
            }});
            list.addView(addP);
        }
        return Ui.scroll(host, list);
    }

    /**
     * Static, so the chosen filter persists across every rebuild of this screen for the life of
     * the process. 0 means all, 1 in stock and 2 low stock.
     */
    static int stockFilter = 0;   // 0 all, 1 in stock, 2 low stock
}
