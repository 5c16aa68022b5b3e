/*
 * Builds the reorder screen from two lists. Every row from Reorder.rows becomes a card showing its
 * stock, reorder level and suggested quantity, and a share bar offers the reorder document and
 * text. A separate list from Reorder.lowMaterials drives a single button. That button opens a
 * multi-line purchase order form pre-filled with those items' ids and suggested quantities.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/** Reorder dashboard. Lists items below their reorder level; one tap drafts a
 *  purchase order for the raw-material lines only. */
public class ReorderScr {

    public static View create(final MainActivity main) {
        main.setHelpKey("reorder");
        final SkyDb db = main.db;
        LinearLayout page = Ui.page(main);
        page.addView(Ui.pageTitle(main, Str.t("p7.reorder")));
        page.addView(ShareUi.bar(main,
                new DocRender.Maker() { public DocRender.Doc make() { return Docs.reorderDoc(main); } },
                new Runnable() { public void run() {
                    DocRender.shareText(main, Str.t("p7.reorder"), Docs.reorderText(main));
                } }));

        // An empty list ends the page early, so neither the draft button nor the products note is
        // added.
        final List<Reorder.Row> rows = Reorder.rows(db);
        if (rows.isEmpty()) {
            page.addView(Ui.label(main, Str.t("p7.reorder.empty")));
            return Ui.scroll(main, page);
        }
        for (final Reorder.Row r : rows) {
            LinearLayout card = Ui.compactCard(main);
            LinearLayout head = Ui.row(main);
            head.addView(Ui.text(main, r.name, 16.0f, Ui.INK, true),
                    Ui.lpW(1.0f));
            // Finished goods show a bare number and other rows get the kilogram suffix; the same
            // rule repeats below for level and suggested quantity.
            head.addView(Ui.text(main, Ui.num(r.stock)
                    + (r.product ? "" : Str.t("ui.kg")),
                    16.0f, Ui.RED, true));
            card.addView(head);

            String kind = r.product
                    ? Str.t("document.finished.goods")
                    : Str.t("document.raw.material");
            card.addView(Ui.small(main, kind + " • "
                    + Str.t("p7.level") + ": " + Ui.num(r.level)
                    + (r.product ? "" : Str.t("ui.kg"))
                    + " • " + Str.t("p7.suggested") + ": "
                    + Ui.num(r.suggested)
                    + (r.product ? "" : Str.t("ui.kg"))));
            page.addView(card);
        }

        // One-tap drafting for raw materials only.
        final List<Reorder.Row> lows =
                Reorder.lowMaterials(db);
        if (!lows.isEmpty()) {
            Button draft = Ui.bigButton(main, Str.t("p7.create.po")
                    + " (" + Ui.num(lows.size()) + ")", Ui.GREEN);
            draft.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Ids and quantities are copied at tap time from the list loaded when the page
                    // was built, so stock changes made since then are not reflected until the
                    // screen is rebuilt.
                    final long[] fIds = new long[lows.size()];
                    final double[] fQtys = new double[lows.size()];
                    for (int i = 0; i < lows.size(); i++) {
                        fIds[i] = lows.get(i).id;
                        fQtys[i] = lows.get(i).suggested;
                    }
                    main.push(new MainActivity.SF() {
                        @Override public View create(MainActivity m) {
                            return PurchaseOrdersScr.FormScr
                                    .createMulti(m, 0L, fIds,
                                            fQtys, 0L);
                        }
                    });
                }
            });
            page.addView(draft);
        }
        // Example: 5 listed rows and 3 low materials gives 3 < 5, so the note explains that the
        // remaining rows are not drafted into the order.
        if (lows.size() < rows.size()) {
            page.addView(Ui.small(main,
                    Str.t("p7.po.products.note")));
        }
        return Ui.scroll(main, page);
    }
}
