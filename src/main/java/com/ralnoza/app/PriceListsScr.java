/*
 * Lists every price list in a sale section and a purchase section, each with a button that opens
 * an empty edit screen of that kind. A SelectUi.Host adapter gives the selection toolbar the shown
 * ids, deletes through PriceLists.deleteList and redraws through the fill Runnable. Each fill
 * clears and rebuilds both the toolbar and the cards, then registers the selection session again.
 * Each card shows the name, default and inactive flags and item count, and its tap listener is
 * handed to SelectUi.bind.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Named price lists for sales and purchases, with multi-select delete.
 */
class PriceListsScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("pricelists");
        final SkyDb db = a.db;

        LinearLayout p = Ui.page(a);
        p.addView(Ui.pageTitle(a, Str.t("pl.title")));

        /* Holder for the selection toolbar. */
        final LinearLayout selBar = Ui.col(a);
        p.addView(selBar);
        final LinearLayout box = Ui.col(a);
        p.addView(box);

        final SelectUi.Session sel = new SelectUi.Session();
        // Held in an array because the host, created first, must call the fill Runnable that is
        // assigned only afterwards.
        final Runnable[] fillRef = new Runnable[1];
        SelectUi.Host host = new SelectUi.Host() {
            public List<Long> displayedIds() {
                List<Long> out = new java.util.ArrayList<Long>();
                // Ids are gathered in the same sale-then-purchase, default-first order the cards
                // are drawn in.
                for (String kind : new String[]{"sale", "purchase"})
                    for (SkyDb.Row r : PriceLists.lists(db, kind)) out.add(r.id);
                return out;
            }
            // Deletion is permanent, since deleteGoesToTrash returns false and deleteList also
            // removes the list's items.
            public String deleteOne(long id) { PriceLists.deleteList(db, id); return null; }
            public String recordName(long id) {
                SkyDb.Row r = db.one("SELECT name FROM priceLists WHERE id=?", String.valueOf(id));
                return r == null ? "" : r.s("name"); }
            public boolean deleteGoesToTrash() { return false; }
            public void refreshSelectionUi() { fillRef[0].run(); }
        };

        fillRef[0] = new Runnable() { public void run() {
            box.removeAllViews();
            selBar.removeAllViews();
            // The toolbar is added only when SelectUi returns one. The delete permission from
            // Roles.mayDelete is passed through.
            View bar = SelectUi.toolbar(a, sel, host, Roles.mayDelete(a), null);
            if (bar != null) selBar.addView(bar);
            SelectUi.register(a, sel, fillRef[0]);
            for (final String kind : new String[]{"sale", "purchase"}) {
                box.addView(Ui.sectionTitle(a, Str.t("sale".equals(kind) ? "pl.kind.sale" : "pl.kind.purchase")));
                Button nw = Ui.bigButton(a, Str.t("pl.new") + " — " + Str.t("sale".equals(kind) ? "pl.kind.sale" : "pl.kind.purchase"), Ui.BLUE);
                nw.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // listId 0 opens the edit screen in create mode for this section's kind.
                    a.push(new MainActivity.SF() { public View create(MainActivity x) { return PriceListEditScr.create(x, 0, kind); } });
                }});
                box.addView(nw);
                // The default list comes first, then the rest by id.
                List<SkyDb.Row> lists = PriceLists.lists(db, kind);
                if (lists.isEmpty()) box.addView(Ui.label(a, Str.t("pl.none")));
                for (SkyDb.Row r : lists) box.addView(card(a, db, r, sel, host));
            }
        }};
        fillRef[0].run();
        return Ui.scroll(a, p);
    }

    static LinearLayout card(final MainActivity a, final SkyDb db, final SkyDb.Row r,
                             final SelectUi.Session sel, final SelectUi.Host host) {
        LinearLayout c = Ui.compactCard(a);
        // Counting items runs one query per card.
        int n = PriceLists.items(db, r.id).size();
        StringBuilder flags = new StringBuilder();
        if (r.l("isDefault") == 1) flags.append(" • ").append(Str.t("pl.default"));
        if (r.l("isActive") != 1) flags.append(" • ").append(Str.t("pl.inactive"));
        /* In select mode a tick leads the title row. */
        LinearLayout title = Ui.row(a);
        title.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // In select mode the tick shows whether this list is selected, and a selected card is also
        // highlighted.
        if (sel.active) {
            title.addView(SelectUi.tick(a, sel.isSelected(r.id)));
            if (sel.isSelected(r.id)) SelectUi.markSelected(a, c);
        }
        android.widget.TextView nameTxt = Ui.text(a, r.s("name") + flags.toString(),
                17, Ui.INK, true);
        nameTxt.setLayoutParams(Ui.lpW(1));
        title.addView(nameTxt);
        c.addView(title);
        c.addView(Ui.small(a, n + " " + Str.t("ui.items.materials")));
        /* Tap opens the list for editing; selection is handled by SelectUi. */
        SelectUi.bind(sel, host, c, r.id, new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() { public View create(MainActivity x) {
                    // Opens with the row's own stored kind, not the section loop variable.
                    return PriceListEditScr.create(x, r.id, r.s("kind")); } });
            }});
        return c;
    }
}
