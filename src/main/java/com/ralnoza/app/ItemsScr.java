/*
 * Builds the items screen: a fixed header with role-gated quick links, a search row, a selection
 * toolbar strip and category chips, above a scrolling list of product cards and then raw-material
 * cards read from the database. One Runnable, fill, rebuilds the toolbar, chips and list from the
 * current search text and the one-element catFilter array. Search edits, chip taps, the filter
 * dialog and selection changes all rerun it through fillRef. Only product cards take part in batch
 * selection, through a SelectUi.Session and a Host whose displayedIds repeats fill's product
 * filter.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Items list — the products and raw materials the business trades or makes.
 * Selection/bulk-action machinery lives in {@link SelectUi}.
 */
public class ItemsScr {
    /**
     * Makes a 40dp square clickable column with a centered 20-size glyph and 2dp/4dp margins; it
     * shows no text, so the content description is the only label a screen reader gets.
     */
    static View bareIconButton(MainActivity a, int glyph, String desc, View.OnClickListener action) {
        LinearLayout w = Ui.col(a);
        w.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 40), Ui.dp(a, 40));
        lp.setMargins(Ui.dp(a, 2), Ui.dp(a, 4), Ui.dp(a, 2), Ui.dp(a, 4));
        w.setLayoutParams(lp);
        w.addView(Ico.of(a, glyph, 20, Ui.FLUENT_NEUTRAL_DARK));
        w.setContentDescription(desc);
        w.setClickable(true);
        w.setOnClickListener(action);
        return w;
    }

    /** Bottom sheet: grid of further actions. */
    static void showMoreOptions(final MainActivity a) {
        // The sheet is a single column holding two rows of three cells, one cell per option.
        LinearLayout grid = Ui.col(a);
        final String[] texts = {
                Str.t("vf.import.items"), Str.t("vf.export.items"),
                Str.t("vf.item.pnl"), Str.t("vf.additional.fields"),
                Str.t("vf.item.details"), Str.t("vf.low.stock.summary")
        };
        // texts, icons and acts are parallel arrays read at the same index, so an entry added to
        // one must be added to all three and to the loop bounds below.
        int[] icons = {19, 22, 11, 18, 3, 21};
        final Runnable[] acts = {
                new Runnable() { public void run() { a.push(new MainActivity.SF() { public View create(MainActivity x) { return ImportScr.create(x); } }); } },
                new Runnable() { public void run() { exportItemsCsv(a); } },
                new Runnable() { public void run() { a.push(new MainActivity.SF() { public View create(MainActivity x) { return ReportScr.create(x, "itempl"); } }); } },
                new Runnable() { public void run() { a.push(new MainActivity.SF() { public View create(MainActivity x) { return AdditionalFieldsScr.create(x); } }); } },
                new Runnable() { public void run() { a.push(new MainActivity.SF() { public View create(MainActivity x) { return ReportScr.create(x, "itemdetail"); } }); } },
                new Runnable() { public void run() { a.push(new MainActivity.SF() { public View create(MainActivity x) { return ReportScr.create(x, "lowstock"); } }); } }
        };
        // Index i = r * 3 + c walks 0..5 across the 2 × 3 grid; for example r = 1, c = 2 gives i =
        // 5, the low stock summary entry.
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.row(a);
            for (int c = 0; c < 3; c++) {
                // A fresh final copy per cell lets each click listener run its own action rather
                // than whatever the loop variables last held.
                final int i = r * 3 + c;
                LinearLayout cell = Ui.col(a);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 8));
                cell.addView(Ico.of(a, icons[i], 20, Ui.FLUENT_NEUTRAL_DARK));
                TextView t = Ui.text(a, texts[i], 12, Ui.INK, false);
                t.setGravity(Gravity.CENTER);
                cell.addView(t);
                cell.setClickable(true);
                cell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { acts[i].run(); }
                });
                row.addView(cell, Ui.lpW(1));
            }
            grid.addView(row);
        }
        Ui.bottomSheet(a, Str.t("vf.more.options"), grid, null, null, null, null);
    }

    /** Export the product catalog (with live stock and both prices) as CSV via share sheet. */
    static void exportItemsCsv(final MainActivity a) {
        final SkyDb db = a.db;
        // The header names five columns, and the appends below must keep this order.
        StringBuilder sb = new StringBuilder("Name,Code,Sale Price,Purchase Price,Stock\n");
        for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) {
            // Commas in the name become spaces so a name cannot split into extra columns; prices
            // and stock are trimmed to Ui.QDECIMALS, and stock costs one productStock call per
            // row.
            sb.append(p.s("nameUr").replace(",", " ")).append(',')
              .append(p.s("code")).append(',')
              .append(UnitModel.trim(p.d("pricePkr"), Ui.QDECIMALS)).append(',')
              .append(UnitModel.trim(p.d("purchasePricePkr"), Ui.QDECIMALS)).append(',')
              .append(UnitModel.trim(db.productStock(p.id), Ui.QDECIMALS)).append('\n');
        }
        // The whole CSV goes to the share sheet as one text string; nothing is written to a file
        // here.
        DocRender.shareText(a, Str.t("vf.export.items"), sb.toString());
    }

    /** Stock quantity formatted in the product's unit pair. */
    static String stockText(MainActivity a, SkyDb.Row p, double looseQty) {
        // looseQty is the quantity in loose units; UnitModel formats it using the unit pair read
        // from the product row.
        return UnitModel.fmtQty(a.db, UnitModel.pairOf(p), looseQty);
    }

    public static View create(final MainActivity a) {
        // The help key and route are set before any view is built.
        a.setHelpKey("items");
        a.setRoute("items", 0);
        final SkyDb db = a.db;
        LinearLayout root = Ui.col(a);
        root.setBackgroundColor(Ui.BG);

        // fixed header: quick links, then search and filters — these stay put
        // while the item cards scroll underneath them
        LinearLayout head = Ui.col(a);
        // quick links to item-related screens, each role-gated
        LinearLayout quick = Ui.compactCard(a);
        quick.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 12));
        quick.addView(Ui.text(a, Str.t("ui.quick.links"), 16, Ui.INK, true));
        LinearLayout qr = Ui.row(a);
        // qt labels, qg glyphs, qp permission codes and qs screen factories are parallel arrays
        // tied together by index i.
        String[] qt = {
                Str.t("v314.store.title"), L.t("\u0627\u0633\u0679\u0627\u06a9 \u062e\u0644\u0627\u0635\u06c1", "Stock Summary"),
                L.t("\u0622\u0626\u0679\u0645 \u0633\u06cc\u0679\u0646\u06af\u0632", "Item Settings"), L.t("\u062a\u0645\u0627\u0645 \u062f\u06a9\u06be\u0627\u0626\u06cc\u06ba", "Show All")
        };
        int[] qg = {9, 11, 6, 18};
        int[] qp = {24, 14, 24, 6};
        // The last entry pushes a fresh items screen; the search text and category filter are
        // locals of create, so the new screen starts unfiltered.
        final MainActivity.SF[] qs = {
                new MainActivity.SF() { public View create(MainActivity x) { return OnlineStoreScr.create(x); } },
                new MainActivity.SF() { public View create(MainActivity x) { return ReportScr.create(x, "stocksummary"); } },
                new MainActivity.SF() { public View create(MainActivity x) { return SettingsItemScr.create(x); } },
                new MainActivity.SF() { public View create(MainActivity x) { return ItemsScr.create(x); } }
        };
        for (int i = 0; i < 4; i++) {
            // A link whose permission code in qp[i] fails Roles.can gets no cell, and the card is
            // added to the header only when at least one cell survived.
            if (!Roles.can(a, qp[i])) continue;
            final MainActivity.SF f = qs[i];
            LinearLayout cell = Ui.col(a);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, Ui.dp(a, 6), 0, 0);
            cell.addView(Ico.of(a, qg[i], 20, Ui.FLUENT_NEUTRAL_DARK));
            TextView lbl = Ui.text(a, qt[i], 12, Ui.INK, false);
            lbl.setGravity(Gravity.CENTER);
            lbl.setSingleLine(true);
            lbl.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(lbl);
            cell.setClickable(true);
            cell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.push(f); }
            });
            qr.addView(cell, Ui.lpW(1));
        }
        quick.addView(qr);
        if (qr.getChildCount() > 0) head.addView(quick);
        // the search box fills what the two icons leave; it matches name or code
        final EditText search = Ui.input(a, Str.t("ui.search.for.an.item.or"), false);
        LinearLayout searchRow = Ui.row(a);
        searchRow.setPadding(Ui.dp(a, 8), 0, Ui.dp(a, 8), 0);
        searchRow.addView(search, Ui.lpW(1));
        head.addView(searchRow);

        // the selection toolbar strip (filled by SelectUi.toolbar in fill)
        final LinearLayout selBar = Ui.col(a);
        head.addView(selBar);

        // category filter chips — distinct categories across products + RMs, optional
        final String[] catFilter = {""};
        final LinearLayout chipBox = Ui.col(a);
        head.addView(chipBox);
        root.addView(head);

        final LinearLayout list = Ui.col(a);
        ScrollView sc = new ScrollView(a);
        sc.setBackgroundColor(Ui.BG);
        // The list is the ScrollView's child, so it takes FrameLayout params: full width (-1) and
        // wrap-content height (-2).
        list.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        sc.addView(list);
        // Zero height with weight 1 gives the scroll view all space left below the fixed header.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        // batch-selection machinery (SelectUi); bulk delete goes into the trash
        final Runnable[] fillRef = new Runnable[1];
        final SelectUi.Session sel = new SelectUi.Session();
        final SelectUi.Host host = new SelectUi.Host() {
            // Returns the ids of the product cards fill shows, using the same filter as fill's
            // product loop; raw materials never appear, as their cards are not bound to the
            // selection.
            public List<Long> displayedIds() {
                List<Long> ids = new ArrayList<Long>();
                String q = search.getText().toString().trim();
                for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) {
                    // A row passes the search if its name or its code contains the query;
                    // String.contains is case-sensitive, so "AB" does not match "ab12".
                    if (!q.isEmpty() && !p.s("nameUr").contains(q) && !p.s("code").contains(q)) continue;
                    if (!catFilter[0].isEmpty() && !catFilter[0].equals(p.s("category"))) continue;
                    ids.add(p.id);
                }
                return ids;
            }
            public String deleteOne(long id) {
                ProductFormScr.deleteProductCore(db, id);
                return null;
            }
            public String recordName(long id) {
                SkyDb.Row r = db.one("SELECT nameUr FROM products WHERE id=?", String.valueOf(id));
                // A deleted or missing row yields an empty name instead of null.
                return r == null ? "" : r.s("nameUr");
            }
            public boolean deleteGoesToTrash() { return true; }
            // Any change in selection state redraws the whole list through fill.
            public void refreshSelectionUi() { fillRef[0].run(); }
        };

        final Runnable fill = fillRef[0] = new Runnable() { public void run() {
            // Both containers are emptied first so each rebuild replaces its views instead of
            // adding to them.
            list.removeAllViews();
            selBar.removeAllViews();
            // The toolbar call may return null, and then the strip stays empty.
            View bar = SelectUi.toolbar(a, sel, host, Roles.mayDelete(a), null);
            if (bar != null) selBar.addView(bar);
            SelectUi.register(a, sel, fillRef[0]);
            // rebuild the category chip row from live data
            chipBox.removeAllViews();
            // UNION merges categories from both tables with duplicates removed; null and empty
            // categories are left out, and no chip row appears when the list is empty.
            List<String> cats = TagField.distinct(db,
                    "SELECT DISTINCT category AS v FROM products WHERE isActive=1 AND category IS NOT NULL AND category<>'' " +
                    "UNION SELECT DISTINCT category AS v FROM rawMaterials WHERE isActive=1 AND category IS NOT NULL AND category<>''");
            if (!cats.isEmpty()) {
                List<Button> chips = new ArrayList<Button>();
                // Exactly one chip is blue: "All" when no filter is set, else the chip whose text
                // equals catFilter[0].
                Button all = Ui.smallButton(a, Str.t("v310.all"), catFilter[0].isEmpty() ? Ui.BLUE : Ui.GREY);
                all.setOnClickListener(new View.OnClickListener() {
                    // Each chip stores its category and rebuilds at once; there is no separate
                    // apply step.
                    public void onClick(View v) { catFilter[0] = ""; fillRef[0].run(); }
                });
                chips.add(all);
                for (final String c : cats) {
                    Button b = Ui.smallButton(a, c, c.equals(catFilter[0]) ? Ui.BLUE : Ui.GREY);
                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { catFilter[0] = c; fillRef[0].run(); }
                    });
                    chips.add(b);
                }
                Ui.chipGrid(a, chipBox, chips);
            }
            // Trimming makes a whitespace-only search count as no search.
            String q = search.getText().toString().trim();
            // The empty-state prompt appears only with no search, no filter and zero active rows
            // in both tables; with a filter set, an empty result falls through to "no items found"
            // instead.
            if (q.isEmpty() && catFilter[0].isEmpty() && db.sum("SELECT COUNT(*) FROM products WHERE isActive=1") == 0
                    && db.sum("SELECT COUNT(*) FROM rawMaterials WHERE isActive=1") == 0) {
                // empty catalog: prompt to add the first item
                list.addView(Ui.emptyState(a, Str.t("v311.empty.items"), Str.t("ui.new.item.2"), Ui.BLUE, new View.OnClickListener() {
                    public void onClick(View v) {
                        a.push(new MainActivity.SF() { public View create(MainActivity x){ return ProductFormScr.create(x, 0); } });
                    }
                }));
                // Returning here also skips the raw-material section and its add button.
                return;
            }
            // count holds how many products passed both filters, so the not-found label appears
            // only when none did.
            int count = 0;
            for (SkyDb.Row p : db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder")) {
                if (!q.isEmpty() && !p.s("nameUr").contains(q) && !p.s("code").contains(q)) continue;
                if (!catFilter[0].isEmpty() && !catFilter[0].equals(p.s("category"))) continue;
                count++;
                list.addView(productCard(a, p, sel, host));
            }
            if (count == 0) list.addView(Ui.label(a, Str.t("ui.no.items.found")));

            // The raw-material section always follows the products, whatever the product count.
            list.addView(Ui.sectionTitle(a, Str.t("ui.raw.material.6")));
            List<SkyDb.Row> rms = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
            // The "none yet" label depends only on the table being empty; when the search or
            // filter hides every material, the section just stays blank.
            if (rms.isEmpty()) list.addView(Ui.label(a, Str.t("ui.no.raw.materials.yet")));
            for (SkyDb.Row m : rms) {
                // Materials match the search on name only, not on a code.
                if (!q.isEmpty() && !m.s("name").contains(q)) continue;
                if (!catFilter[0].isEmpty() && !catFilter[0].equals(m.s("category"))) continue;
                list.addView(materialCard(a, m));
            }
            // The button is built on every fill but added only when Roles.can(a, 7) passes.
            Button addRm = Ui.bigButton(a, Str.t("ui.new.raw.material.2"), Ui.GREEN);
            addRm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.push(new MainActivity.SF() { public View create(MainActivity x){ return MaterialFormScr.create(x, 0); } });
                }
            });
            if (Roles.can(a, 7)) list.addView(addRm);
        } };
        // afterTextChanged reruns fill on every edit, so each keystroke queries the database again
        // and redraws the list.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { fillRef[0].run(); }
        });
        // The first fill runs after the listener is attached and before the icons are added to the
        // search row.
        fill.run();

        // filter and more-options icons beside the search box
        searchRow.addView(bareIconButton(a, 34, Str.t("ui.filters"), new View.OnClickListener() {
            public void onClick(View v) {
                // Categories are read again at tap time, so the dialog matches the current data
                // even if the chips are older.
                final List<String> cats = com.ralnoza.app.TagField.distinct(db,
                        "SELECT DISTINCT category AS v FROM products WHERE isActive=1 AND category IS NOT NULL AND category<>'' " +
                        "UNION SELECT DISTINCT category AS v FROM rawMaterials WHERE isActive=1 AND category IS NOT NULL AND category<>''");
                // opts[0] is "All", so each category sits one place after its index in cats; with
                // cats [A, B], tapping index 2 picks "B" and tapping 0 clears the filter.
                final String[] opts = new String[cats.size() + 1];
                opts[0] = Str.t("v310.all");
                for (int i = 0; i < cats.size(); i++) opts[i + 1] = cats.get(i);
                new android.app.AlertDialog.Builder(a)
                        .setTitle(Str.t("vf.by.category"))
                        .setItems(opts, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface d, int i) { catFilter[0] = i == 0 ? "" : opts[i]; fillRef[0].run(); }
                        }).show();
            }
        }));
        searchRow.addView(bareIconButton(a, 29, Str.t("vf.more.options"), new View.OnClickListener() {
            public void onClick(View v) { showMoreOptions(a); }
        }));

        // When Roles.can(a, 7) fails, the screen is returned without the floating add button.
        if (!Roles.can(a, 7)) return root;
        Button fab = Ui.fab(a, Str.t("ui.new.item.2"), Ui.CTA);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity x){ return ProductFormScr.create(x, 0); } });
            }
        });
        return Ui.withFab(a, root, fab);
    }

    /** Three labelled columns: grey labels above bold values. */
    static LinearLayout threeCols(MainActivity a, String l1, String v1, String l2, String v2, int c2, String l3, String v3, int c3) {
        // Labels form one row and values another; both get the same params in the same order, so
        // column i of each row belongs together.
        LinearLayout box = Ui.col(a);
        LinearLayout labels = Ui.row(a);
        LinearLayout vals = Ui.row(a);
        String[] l = {l1, l2, l3}, v = {v1, v2, v3};
        // The first value is always ink; the second and third take the caller's colors c2 and c3.
        int[] vc = {Ui.INK, c2, c3};
        for (int i = 0; i < 3; i++) {
            labels.addView(Ui.text(a, l[i], 13, Ui.GREY, false), Ui.lpW(1));
            TextView vt = Ui.text(a, v[i], 16, vc[i], true);
            vt.setSingleLine(true);
            vt.setEllipsize(TextUtils.TruncateAt.END);
            vals.addView(vt, Ui.lpW(1));
        }
        box.addView(labels);
        box.addView(vals);
        return box;
    }

    /** Square item thumbnail for the list cards. */
    static ImageView thumbView(MainActivity a) {
        // CENTER_CROP fills the 52dp square and crops the overflow rather than letterboxing.
        ImageView iv = new ImageView(a);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(a, 52), Ui.dp(a, 52));
        lp.setMargins(0, Ui.dp(a, 1), Ui.dp(a, 8), Ui.dp(a, 1));
        iv.setLayoutParams(lp);
        return iv;
    }

    /** Product card: image, name, prices, stock. Tap opens detail. */
    static LinearLayout productCard(MainActivity a, final SkyDb.Row p, SelectUi.Session sel, SelectUi.Host host) {
        final SkyDb db = a.db;
        LinearLayout card = Ui.compactCard(a);
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));

        // header: image + name + inline actions
        LinearLayout head = Ui.row(a);
        // In selection mode a tick comes before the thumbnail, and a selected product's card is
        // also marked.
        if (sel.active) {
            head.addView(SelectUi.tick(a, sel.isSelected(p.id)));
            if (sel.isSelected(p.id)) SelectUi.markSelected(a, card);
        }
        // The BOM check is read once here and used after the price columns to decide on the cost
        // line.
        boolean hasBom = db.hasBom(p.id);
        ImageView iv = thumbView(a);
        head.addView(iv);
        ItemImages.show(iv, p.s("imagePath"), 160);

        TextView nm = Ui.text(a, p.s("nameUr"), 17, Ui.INK, false);
        nm.setSingleLine(true);                      // a long name stays ONE line…
        nm.setEllipsize(TextUtils.TruncateAt.END);   // …ended with … on the card
        head.addView(nm, Ui.lpW(1));
        // The share button gets a maker that builds the item document on demand and a runnable
        // that shares the item as plain text.
        head.addView(ShareUi.iconButton(a, new DocRender.Maker() {
            public DocRender.Doc make() { return Docs.itemDoc(a, p.id); }
        }, new Runnable() { public void run() {
            DocRender.shareText(a, Str.t("document.item.account"), Docs.itemText(a, p.id));
        } }));
        // The ⋮ menu exists only when Roles.can(a, 7) passes; both of its actions run through
        // a.guardEdit.
        if (Roles.can(a, 7)) {
            // ⋮ opens Edit / Delete
            TextView more = Ui.text(a, "⋮", 22, Ui.GREY, true);
            more.setPadding(Ui.dp(a, 10), Ui.dp(a, 2), Ui.dp(a, 6), Ui.dp(a, 2));
            more.setContentDescription(Str.t("vf.more.options"));
            more.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Dialog index 0 is Edit and 1 is Delete, matching the checks in the listener.
                final String[] opts = {Str.t("ui.edit"), Str.t("ui.delete")};
                new android.app.AlertDialog.Builder(a).setItems(opts,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dd, int i) {
                                if (i == 0) a.guardEdit(new Runnable() { public void run() {
                                    a.push(new MainActivity.SF() { public View create(MainActivity x){ return ProductFormScr.create(x, p.id); } });
                                }});
                                else if (i == 1) a.guardEdit(new Runnable() { public void run() {
                                    // After the confirmed delete, the callback calls a.refresh().
                                    ProductFormScr.deleteProductWithConfirm(a, db, p.id, new Runnable() { public void run() { a.refresh(); } });
                                }});
                            }
                        }).show();
            }});
            head.addView(more);
        }
        card.addView(head);

        // Code and brand lines appear only when those fields are non-empty.
        if (!p.s("code").isEmpty()) card.addView(Ui.small(a, Str.t("ui.code.3") + p.s("code")));
        if (!p.s("brand").isEmpty()) card.addView(Ui.small(a, Str.t("v3111.brand") + ": " + p.s("brand")));
        double stock = db.productStock(p.id);
        // The purchase price shows only when the profile allows it and the price is above zero,
        // else a dash; stock is red only when negative, so zero shows green.
        card.addView(threeCols(a, Str.t("ui.sale.price"), Ui.money(p.d("pricePkr")), Str.t("ui.purchase.price.2"), Profile.showPurchasePrice(a) && p.d("purchasePricePkr") > 0 ? Ui.money(p.d("purchasePricePkr")) : "—",
                Ui.INK, Str.t("ui.in.stock"), stockText(a, p, stock), stock < 0 ? Ui.RED : Ui.GREEN));
        if (hasBom) {
            // The cost per unit uses the product's short unit name, or a generic unit label when
            // the unit field is empty.
            double cost = db.bomCostPerUnit(p.id);
            card.addView(Ui.text(a, Str.t("ui.mfg.cost.lbl") + Ui.CUR + " " + Ui.money(cost) + Str.t("ui.per") + (p.s("unit").isEmpty() ? Str.t("ui.unit.4") : Units.shortOf(p.s("unit"))), 14, Ui.ORANGE, true));
        }
        // A level of 0 turns the warning off; with level 5, stock 5 warns and stock 6 does not.
        if (p.d("lowStockLevel") > 0 && stock <= p.d("lowStockLevel"))
            card.addView(Ui.text(a, "⚠ " + Str.t("ui.low.stock.2"), 13, Ui.RED, true));

        // SelectUi.bind wires the card to the selection session and passes the listener that opens
        // the item detail screen.
        SelectUi.bind(sel, host, card, p.id, new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity x){ return ItemDetailScr.create(x, p.id); } });
            }
        });
        return card;
    }

    /**
     * Builds a raw-material card; it is not bound to the selection, and tapping it opens the
     * material's ledger.
     */
    static LinearLayout materialCard(MainActivity a, final SkyDb.Row m) {
        final SkyDb db = a.db;
        LinearLayout card = Ui.compactCard(a);
        card.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        LinearLayout head = Ui.row(a);
        ImageView iv = thumbView(a);
        head.addView(iv);
        ItemImages.show(iv, m.s("imagePath"), 160);
        TextView nm = Ui.text(a, m.s("name"), 17, Ui.INK, false);
        nm.setSingleLine(true);                      // a long name stays ONE line…
        nm.setEllipsize(TextUtils.TruncateAt.END);   // …ended with … on the card
        head.addView(nm, Ui.lpW(1));
        // The edit icon appears only when Roles.can(a, 7) passes, and it runs through a.guardEdit
        // like the product menu.
        if (Roles.can(a, 7)) head.addView(Ui.iconButton(a, 25, Ui.GREY, Str.t("ui.edit.2"),
                new View.OnClickListener() { public void onClick(View v) {
                    a.guardEdit(new Runnable() { public void run() {
                        a.push(new MainActivity.SF() { public View create(MainActivity x){ return MaterialFormScr.create(x, m.id); } });
                    }});
                }}));
        card.addView(head);
        // Remaining stock is in kilograms, and packKg is the weight of one pack computed from the
        // row.
        double kg = db.materialRemainingKg(m.id);
        double packKg = db.packWeightKg(m);
        // Materials have no sale price here, so that column shows a dash; the purchase column
        // shows the pack price.
        card.addView(threeCols(a, Str.t("ui.sale.price"), "—", Str.t("ui.purchase.price.pack"), Ui.money(m.d("packPricePkr")),
                Ui.INK, Str.t("ui.in.stock.kg"), Ui.num(kg), kg < 0 ? Ui.RED : Ui.GREEN));
        // Packs left is kg / packKg, for example 12 kg over 4 kg packs gives 3; a pack weight of
        // zero or less shows 0 instead of dividing by zero.
        card.addView(Ui.small(a, Ui.num(packKg > 0 ? kg / packKg : 0) + " " + m.s("packWeightUnit") + Str.t("ui.packs.left") + " • " + Str.t("ui.pack") + Ui.num(m.d("packWeightValue")) + " " + m.s("packWeightUnit")));
        if (!m.s("brand").isEmpty())
            card.addView(Ui.small(a, Str.t("v3111.brand") + ": " + m.s("brand")));
        // Unlike product cards, a tap always opens the ledger.
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity x){ return MaterialLedgerScr.create(x, m.id); } });
            }
        });
        return card;
    }

}
