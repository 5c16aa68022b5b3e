/*
 * Builds the scrollable screen that creates or edits one price list of a given kind, "sale" or
 * "purchase", with a name field, default and active boxes and a save button. A positive listId
 * loads the stored row and adds the share bar, the item rows, an add-item button and delete. With
 * listId 0 only the header fields appear, and the first save replaces the screen with one for the
 * new id. Item rows are drawn by a repaint Runnable that the remove button, the row tap and the
 * pickItem then priceDialog chain all run after changing data.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/**
 * One price list — header fields, a line per item, and "add item" that
 * snapshots the item's current price as the default (the user then edits).
 */
class PriceListEditScr {

    public static View create(final MainActivity a, final long listId, final String kind) {
        a.setHelpKey("pricelistedit");
        final SkyDb db = a.db;
        // Null for a new list, which makes the boxes below start as not default and active.
        SkyDb.Row in = listId > 0 ? db.one("SELECT * FROM priceLists WHERE id=?", String.valueOf(listId)) : null;

        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t(listId > 0 ? "pl.edit" : "pl.new") + " — " + Str.t("sale".equals(kind) ? "pl.kind.sale" : "pl.kind.purchase")));
        // The share bar appears only for a stored list: the Maker builds the document through
        // Docs.priceListDoc, and the Runnable shares the plain-text form instead.
        if (listId > 0) p.addView(com.ralnoza.app.ShareUi.bar(a, new com.ralnoza.app.DocRender.Maker() {
            public com.ralnoza.app.DocRender.Doc make() { return com.ralnoza.app.Docs.priceListDoc(a, listId); } },
            new Runnable() { public void run() {
                com.ralnoza.app.DocRender.shareText(a, Str.t("pl.title"), com.ralnoza.app.Docs.priceListText(a, listId));
            } }));

        final EditText name = Ui.input(a, Str.t("pl.name"), false);
        if (in != null) name.setText(in.s("name"));
        p.addView(Ui.label(a, Str.t("pl.name"))); p.addView(name);
        final CheckBox def = new CheckBox(a); def.setText(Str.t("pl.default"));
        def.setChecked(in != null && in.l("isDefault") == 1);
        p.addView(def);
        final CheckBox active = new CheckBox(a); active.setText(Str.t("pl.active"));
        active.setChecked(in == null || in.l("isActive") == 1);
        p.addView(active);

        Button save = Ui.bigButton(a, Str.t("ui.save.4"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // When SaveGuard.begin returns false, the click does nothing.
            if (!SaveGuard.begin(v)) return;
            String nm = name.getText().toString().trim();
            if (nm.isEmpty()) { Ui.toast(a, Str.t("pl.name.required")); return; }
            // saveList returns listId when updating and the new row id when inserting. Saving with
            // default ticked clears isDefault on every other list of the same kind.
            long id = PriceLists.saveList(db, listId, nm, kind, def.isChecked(), active.isChecked());
            Ui.toast(a, Str.t("ui.saved"));
            // For a new list the screen is replaced by an edit screen for the new id, so the item
            // section becomes reachable. An existing list simply goes back.
            if (listId == 0) a.replaceTop(new MainActivity.SF() { public View create(MainActivity x) { return PriceListEditScr.create(x, id, kind); } });
            else a.back();
        }});
        p.addView(save);

        /* ----- items: only meaningful for a saved list ----- */
        if (listId > 0) {
            p.addView(Ui.sectionTitle(a, Str.t("ui.items.materials")));
            final LinearLayout box = Ui.col(a);
            p.addView(box);
            // The one-slot array lets the Runnable reach itself from the row listeners it creates,
            // because a local variable cannot be used inside its own initializer.
            final Runnable[] paint = new Runnable[1];
            paint[0] = new Runnable() { public void run() {
                // Clearing first keeps repeated repaints from stacking duplicate rows.
                box.removeAllViews();
                List<SkyDb.Row> items = PriceLists.items(db, listId);
                if (items.isEmpty()) { box.addView(Ui.small(a, Str.t("pl.items.none"))); return; }
                for (final SkyDb.Row r : items) {
                    final SkyDb.Row row = r;
                    LinearLayout one = Ui.row(a);
                    // Each row shows the item name, then the currency prefix and the stored
                    // pricePkr.
                    one.addView(Ui.text(a, itemName(db, kind, r.l("productId")) + " — "
                            + Ui.CUR + " " + Ui.money(r.d("pricePkr")), 15, Ui.INK, false), Ui.lpW(1));
                    Button rm = Ui.smallButton(a, "✕", Ui.RED);
                    rm.setLayoutParams(Ui.wrapBtnLp(a));
                    rm.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        final SkyDb.Row rr = row;
                        Ui.safe(a, new Runnable() { public void run() {
                            // Deletes by the priceListItems row id, not by product id, then
                            // redraws the list.
                            PriceLists.removeItem(db, rr.id); paint[0].run(); }});
                    }});
                    one.addView(rm);
                    one.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        // A row already exists for this product, so the dialog opens prefilled
                        // with its stored price.
                        priceDialog(a, db, kind, listId, r.l("productId"), paint[0]);
                    }});
                    box.addView(one);
                }
            }};
            paint[0].run();

            Button add = Ui.bigButton(a, Str.t("pl.add.item"), Ui.GREEN);
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Opens the item picker; the chosen item then goes through priceDialog, which
                // repaints after saving.
                pickItem(a, db, kind, listId, paint[0]);
            }});
            p.addView(add);

            Button del = Ui.bigButton(a, Str.t("ui.delete"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Asks for confirmation first. deleteList removes the list's item rows, then the
                // list itself, and the screen goes back.
                new android.app.AlertDialog.Builder(a).setTitle(Str.t("pl.delete.q"))
                    .setPositiveButton(Str.t("ui.delete"), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface d, int w) {
                            Ui.safe(a, new Runnable() { public void run() {
                                PriceLists.deleteList(db, listId);
                                Ui.toast(a, Str.t("ui.deleted")); a.back(); }});
                        } })
                    .setNegativeButton(Str.t("ui.cancel"), null).show();
            }});
            p.addView(del);
        }
        return Ui.scroll(a, p);
    }

    /** Display name of a product (finished product or raw material). */
    static String itemName(SkyDb db, String kind, long itemId) {
        // Kind "purchase" reads rawMaterials. Any other kind reads products, with nameUr aliased
        // to name. A missing row gives "#" plus the id, for example "#42".
        SkyDb.Row r = "purchase".equals(kind)
                ? db.one("SELECT name FROM rawMaterials WHERE id=?", String.valueOf(itemId))
                : db.one("SELECT nameUr AS name FROM products WHERE id=?", String.valueOf(itemId));
        return r == null ? "#" + itemId : r.s("name");
    }

    /** Pick a product/material to add, then prompt for its price. */
    static void pickItem(final MainActivity a, final SkyDb db, final String kind, final long listId, final Runnable repaint) {
        // A purchase list offers every raw material sorted by name. A sale list offers only active
        // products, in sortOrder.
        final List<SkyDb.Row> src = "purchase".equals(kind)
                ? db.query("SELECT id, name FROM rawMaterials ORDER BY name")
                : db.query("SELECT id, nameUr AS name FROM products WHERE isActive=1 ORDER BY sortOrder");
        if (src.isEmpty()) { Ui.toast(a, Str.t("pl.items.none")); return; }
        String[] names = new String[src.size()];
        // names keeps the same index order as src, so the dialog's which maps straight back to
        // src.get(which).id.
        for (int i = 0; i < src.size(); i++) names[i] = src.get(i).s("name");
        new android.app.AlertDialog.Builder(a)
            .setTitle(Str.t("purchase".equals(kind) ? "pl.pick.material" : "pl.pick.item"))
            .setItems(names, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int which) {
                    priceDialog(a, db, kind, listId, src.get(which).id, repaint);
                } })
            .show();
    }

    /** Set/adjust one item's price. Defaults to the current price (or the
     *  pack-derived per-unit cost for a purchase list). */
    static void priceDialog(final MainActivity a, final SkyDb db, final String kind,
                            final long listId, final long itemId, final Runnable repaint) {
        LinearLayout box = Ui.col(a);
        box.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), 0);
        final EditText price = Ui.input(a, Str.t("pl.item.price"), true);
        // A price already stored on this list wins over any computed default.
        SkyDb.Row existing = db.one("SELECT * FROM priceListItems WHERE listId=? AND productId=?", String.valueOf(listId), String.valueOf(itemId));
        if (existing != null) price.setText(Ui.num(existing.d("pricePkr")));
        else {
            /* sensible default = the item's current price */
            SkyDb.Row cur = "purchase".equals(kind)
                    ? db.one("SELECT packPricePkr AS pp, packWeightValue AS pw FROM rawMaterials WHERE id=?", String.valueOf(itemId))
                    : db.one("SELECT pricePkr AS pp FROM products WHERE id=?", String.valueOf(itemId));
            // A default is filled in only when the current price is above zero, otherwise the
            // field stays blank. For a purchase with pack weight above zero it is the per-unit
            // cost, for example pack price 500 over weight 2 gives 250. With weight 0 the pack
            // price is used as is.
            if (cur != null && cur.d("pp") > 0) {
                price.setText(Ui.num("purchase".equals(kind) && cur.d("pw") > 0
                        ? cur.d("pp") / cur.d("pw") : cur.d("pp")));
            }
        }
        box.addView(price);
        new android.app.AlertDialog.Builder(a).setTitle(itemName(db, kind, itemId)).setView(box)
            .setPositiveButton(Str.t("ui.ok"), new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                Ui.safe(a, new Runnable() { public void run() {
                    // Ui.parse is given 0.0 as its fallback value. setItemPrice updates the row
                    // for this list and product if one exists and inserts one otherwise, so
                    // re-pricing never duplicates an item.
                    PriceLists.setItemPrice(db, listId, itemId, Ui.parse(price.getText().toString(), 0.0));
                    repaint.run(); }});
            } })
            .setNegativeButton(Str.t("ui.cancel"), null).show();
    }
}
