/*
 * Builds the estimates list screen: a button for a new estimate, a selection toolbar, and one card
 * per estimate with newest first. A single Runnable kept in run[0] rebuilds the toolbar and cards,
 * and the SelectUi host calls that same Runnable to redraw after selection changes. deleteEstimate
 * is shared by the per-card delete and by the host's multi-select delete, so both remove an
 * estimate the same way.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The estimates list screen, with multi-select and delete (deleted estimates go to trash).
 */
public class EstimatesScr {

    static void deleteEstimate(SkyDb db, long id) {
        // Trash capture comes before any delete, so the estimate and its item rows still exist at
        // that point; items and doc fields are removed before the estimate row itself.
        Trash.captureEstimate(db, id);
        db.deleteWhere("estimateItems", "estimateId=?", String.valueOf(id));
        DocFields.deleteFor(db, "estimate", id);
        db.delete("estimates", id);
    }

    public static View create(final MainActivity a) {
        a.setHelpKey("estimates");
        final SkyDb db = a.db;
        LinearLayout wrap = Ui.page(a);

        Button add = Ui.bigButton(a, Str.t("ui.new.estimate"), Ui.BLUE);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    public View create(MainActivity x) { return EstimateFormScr.create(x, 0L); }
                });
            }
        });
        wrap.addView(add);

        final LinearLayout tbar = Ui.col(a); wrap.addView(tbar);
        final LinearLayout box = Ui.col(a); wrap.addView(box);

        final SelectUi.Session sel = new SelectUi.Session();
        // The one-slot array lets the host and the Runnable refer to the Runnable before it is
        // assigned, because locals captured by anonymous classes must be final.
        final Runnable[] run = new Runnable[1];
        final SelectUi.Host host = new SelectUi.Host() {
            public List<Long> displayedIds() {
                List<Long> ids = new ArrayList<Long>();
                // Uses the same descending id order as the card query, so the selection's list of
                // ids matches the cards on screen.
                for (SkyDb.Row r : db.query("SELECT id FROM estimates ORDER BY id DESC")) ids.add(r.id);
                return ids;
            }
            // Runs the same cascade as the per-card delete, including the trash capture.
            public String deleteOne(long id) { EstimatesScr.deleteEstimate(db, id); return null; }
            public boolean deleteGoesToTrash() { return true; }
            public void refreshSelectionUi() { run[0].run(); }
            public String recordName(long id) {
                // The LEFT JOIN keeps the estimate row even without a matching customer; "" is
                // returned only when no estimate has this id.
                SkyDb.Row r = db.one("SELECT c.name AS cname FROM estimates ee LEFT JOIN customers c ON c.id=ee.customerId WHERE ee.id=?", String.valueOf(id));
                return r == null ? "" : r.s("cname");
            }
        };

        run[0] = new Runnable() { public void run() {
            // Both containers are cleared first, so each rerun replaces the toolbar and cards
            // instead of adding a second copy.
            box.removeAllViews(); tbar.removeAllViews();
            View tb = SelectUi.toolbar(a, sel, host, Roles.mayDelete(a), null);
            if (tb != null) tbar.addView(tb);
            SelectUi.register(a, sel, run[0]);
            List<SkyDb.Row> rows = db.query("SELECT e.*, c.name AS cname FROM estimates e LEFT JOIN customers c ON c.id=e.customerId ORDER BY e.id DESC");
            if (rows.isEmpty()) box.addView(Ui.label(a, Str.t("ui.no.estimates.yet")));
            for (final SkyDb.Row e : rows) {
                // Only the exact status "converted" counts as closed; any other value, including a
                // missing one, is treated as open and can be edited.
                final boolean isOpen = !"converted".equals(e.s("status"));
                LinearLayout card = Ui.compactCard(a);
                LinearLayout hd = Ui.row(a);
                hd.setGravity(16);
                if (sel.active) {
                    hd.addView(SelectUi.tick(a, sel.isSelected(e.id)));
                    if (sel.isSelected(e.id)) SelectUi.markSelected(a, card);
                }
                TextView nm = Ui.text(a, e.s("cname"), 18.0F, Ui.INK, true);
                nm.setLayoutParams(Ui.lpW(1.0F));
                hd.addView(nm);
                card.addView(hd);
                // A converted estimate shows the number of its bill, built from billId; an open
                // one shows the open label instead.
                card.addView(Ui.small(a, "اسٹیمیٹ نمبر " + Profile.docNo(a, "estimate", "", e.id) + " • " + Ui.fmtDate(e.s("estDate")) + " • "
                    + (isOpen ? Str.t("ui.open.3") : (Str.t("ui.bill.created.no") + Profile.docNo(a, "bill", "", e.l("billId")) + ")"))));
                card.addView(Ui.label(a, Str.t("ui.total.estimate") + Ui.CUR + " " + Ui.money(e.d("totalPkr"))));
                // Null is passed for the edit action when the estimate is converted, and for the
                // delete action when the role may not delete.
                card.addView(Ui.entryActions(a,
                    isOpen ? new Runnable() { public void run() {
                        a.guardEdit(new Runnable() { public void run() {
                            a.push(new MainActivity.SF() {
                                public View create(MainActivity x) { return EstimateFormScr.create(x, e.id); }
                            });
                        }});
                    }} : null,
                    Roles.mayDelete(a) ? new Runnable() { public void run() {
                        a.guardEdit(new Runnable() { public void run() {
                            Ui.confirm(a, Str.t("dialog.delete.this.estimate"), Str.t("dialog.the.estimate.and.its.items"), new Ui.ConfirmCb() { public void onYes() {
                                deleteEstimate(db, e.id);
                                Ui.toast(a, Str.t("toast.estimate.deleted"));
                                a.refresh();
                            }});
                        }});
                    }} : null));

                // A plain tap on the card opens the estimate's detail screen; bind also receives
                // the session and host along with the card and id.
                SelectUi.bind(sel, host, card, e.id, new View.OnClickListener() {
                    public void onClick(View v2) {
                        a.push(new MainActivity.SF() {
                            public View create(MainActivity x) { return EstimateDetailScr.create(x, e.id); }
                        });
                    }
                });
                box.addView(card);
            }
        }};
        // The first run fills the page before it is wrapped in a scroll view.
        run[0].run();
        return Ui.scroll(a, wrap);
    }
}
