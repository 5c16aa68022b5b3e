/*
 * Shows a read-only register of damaged goods from Grns.damagedRows, with a share bar that
 * produces either a rendered document or plain text of the same register. Each row becomes a card
 * with the item name, the quantity and unit in red, the damage kind, the GRN number, the date and
 * an optional reason. Tapping a card pushes the GRN detail screen for that row's grnId.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/** Damaged screen: read-only register of damaged goods recorded on GRNs. */
public class DamagedScr {
    public static View create(final MainActivity main) {
        main.setHelpKey("damaged");
        SkyDb db = main.db;
        LinearLayout page = Ui.page(main);
        page.addView(Ui.pageTitle(main, Str.t("p7.damaged")));
        page.addView(ShareUi.bar(main,
            new DocRender.Maker() { public DocRender.Doc make() {
                return Docs.damagedDoc(main); } },
            new Runnable() { public void run() {
                DocRender.shareText(main, Str.t("p7.damaged"), Docs.damagedText(main));
            } }));
        List<Grns.DamageRow> rows = Grns.damagedRows(main, db);
        // With no rows, the page keeps its title and share bar and shows only the empty-state
        // label.
        if (rows.isEmpty()) {
            page.addView(Ui.label(main, Str.t("p7.damaged.empty")));
            return Ui.scroll(main, page);
        }
        for (final Grns.DamageRow d : rows) {
            LinearLayout card = Ui.compactCard(main);
            LinearLayout head = Ui.row(main);
            head.addView(Ui.text(main, d.itemName, 16, Ui.INK, true), Ui.lpW(1));
            // The unit is appended with a space only when non-empty, so a unitless quantity has no
            // trailing space.
            head.addView(Ui.text(main, Ui.num(d.qty)
                + (d.unit.isEmpty() ? "" : " " + d.unit), 16, Ui.RED, true));
            card.addView(head);
            card.addView(Ui.small(main, Grns.damageKindLabel(d.kind) + " • "
                + d.grnNo + " • " + Ui.fmtDate(d.date)));
            if (!d.reason.isEmpty())
                card.addView(Ui.small(main, Str.t("document.reason") + ": " + d.reason));
            // tap-open the source GRN
            card.setClickable(true);
            // The listener is set inside the loop, so each card captures its own row and opens
            // only that row's GRN.
            card.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    main.push(new MainActivity.SF() { public View create(MainActivity a) {
                        return GrnDetailScr.create(a, d.grnId); } });
                }
            });
            page.addView(card);
        }
        return Ui.scroll(main, page);
    }
}
