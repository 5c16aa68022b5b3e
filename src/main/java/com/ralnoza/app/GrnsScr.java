/*
 * Builds the goods-receipt list screen as one scrolling column. It offers a new-GRN button, then a
 * banner with the received-but-unbilled weight when there is any. Open notes (draft, posted,
 * part-billed) follow, then up to 30 closed notes (fully billed, cancelled), newest first. Every
 * card opens the GRN detail screen. Draft and cancelled cards can also offer delete, and deleteGrn
 * re-checks the stored status and the period lock and asks for confirmation before it removes the
 * note and its child rows.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/** GRN list screen: open and recently closed goods receipt notes. */
class GrnsScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("grns");
        final SkyDb db = a.db;
        LinearLayout col = Ui.page(a);

        Button newB = Ui.bigButton(a, Str.t("grn.new"), Ui.BLUE);
        newB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    public View create(MainActivity m) {
                        return GrnFormScr.create(m, 0);
                    }
                });
            }
        });
        col.addView(newB);

        // Received but not yet billed weight.
        double recvNotBilled = Grns.receivedNotBilledKg(db);
        // The 1e-6 threshold hides floating-point residue; remainingKg clamps each line at zero,
        // so the sum is never negative and the banner simply disappears once everything is billed
        // or returned.
        if (recvNotBilled > 1e-6) {
            LinearLayout rb = Ui.compactCard(a);
            rb.addView(Ui.text(a, Str.t("grn.received.not.billed") + ": "
                    + Ui.num(recvNotBilled) + " kg", 16, Ui.BLUE, true));
            col.addView(rb);
        }

        // LEFT JOIN keeps a GRN whose supplier row is gone; its card then shows whatever sname
        // holds for the missing name.
        List<SkyDb.Row> open = db.query(
                "SELECT g.*, s.name AS sname FROM grns g LEFT JOIN suppliers s ON s.id=g.supplierId "
                + "WHERE g.status IN ('" + Grns.DRAFT + "','" + Grns.POSTED + "','"
                + Grns.PART + "') ORDER BY g.id DESC");
        col.addView(Ui.sectionTitle(a, Str.t("grn.open.list") + " (" + open.size() + ")"));
        if (open.isEmpty()) col.addView(Ui.label(a, Str.t("grn.list.empty")));
        for (SkyDb.Row g : open) col.addView(card(a, db, g));

        // Capped at the 30 highest ids; unlike the open list, the whole section is left out when
        // empty rather than showing an empty label.
        List<SkyDb.Row> closed = db.query(
                "SELECT g.*, s.name AS sname FROM grns g LEFT JOIN suppliers s ON s.id=g.supplierId "
                + "WHERE g.status IN ('" + Grns.FULL + "','" + Grns.CANCELLED
                + "') ORDER BY g.id DESC LIMIT 30");
        if (!closed.isEmpty()) {
            col.addView(Ui.sectionTitle(a, Str.t("grn.closed.list")));
            for (SkyDb.Row g : closed) col.addView(card(a, db, g));
        }
        return Ui.scroll(a, col);
    }

    static LinearLayout card(final MainActivity a, final SkyDb db, final SkyDb.Row g) {
        LinearLayout c = Ui.compactCard(a);
        c.addView(Ui.text(a, g.s("sname"), 17, Ui.INK, true));
        c.addView(Ui.small(a,
                Str.t("document.grn.no") + Profile.docNo(a, "grn", "GRN-", g.id)
                + " \u2022 " + Ui.fmtDate(g.s("grnDate"))
                + " \u2022 " + statusText(g.s("status"))));
        c.addView(Ui.text(a, Str.t("ui.total.amount.2") + Ui.CUR + " "
                + Ui.money(g.d("totalPkr")), 16, Ui.GREEN, true));
        final String status = g.s("status");
        // Delete is offered only for draft and cancelled notes, the two states refreshStatus never
        // rewrites, and only when the role check allows it.
        if ((Grns.DRAFT.equals(status) || Grns.CANCELLED.equals(status))
                && Roles.mayDelete(a))
            c.addView(Ui.entryActions(a, null, new Runnable() {
                public void run() {
                    deleteGrn(a, db, g.id);
                }
            }));
        c.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    public View create(MainActivity m) {
                        return GrnDetailScr.create(m, g.id);
                    }
                });
            }
        });
        return c;
    }

    /**
     * An unrecognised status is shown as its raw stored string.
     */
    static String statusText(String s) {
        if (Grns.DRAFT.equals(s)) return Str.t("grn.st.draft");
        if (Grns.POSTED.equals(s)) return Str.t("grn.st.posted");
        if (Grns.PART.equals(s)) return Str.t("grn.st.part");
        if (Grns.FULL.equals(s)) return Str.t("grn.st.full");
        if (Grns.CANCELLED.equals(s)) return Str.t("document.cancelled");
        return s;
    }

    /**
     * Anything other than the three named statuses, null included, reads as unmatched, mirroring
     * the fallback order of Grns.matchStatus.
     */
    static String matchText(String s) {
        if (Grns.M_MATCHED.equals(s)) return Str.t("grn.match.matched");
        if (Grns.M_QTY.equals(s)) return Str.t("grn.match.qtyvar");
        if (Grns.M_PRICE.equals(s)) return Str.t("grn.match.pricevar");
        return Str.t("grn.match.unmatched");
    }

    static void deleteGrn(final MainActivity a, final SkyDb db, final long grnId) {
        SkyDb.Row g = db.one("SELECT * FROM grns WHERE id=?", String.valueOf(grnId));
        if (g == null) return;
        String status = g.s("status");
        // Status is re-read from the database because the card's row may be stale by the time
        // delete is tapped.
        if (!Grns.DRAFT.equals(status) && !Grns.CANCELLED.equals(status)) {
            Ui.toast(a, Str.t("grn.delete.blocked"));
            return;
        }
        // The period lock is checked against the GRN's own date before the confirmation dialog
        // opens.
        if (PeriodLock.refuseIfLocked(a, db, g.s("grnDate"), "grn")) return;
        Ui.confirm(a, Str.t("grn.delete"), Str.t("grn.delete.confirm"), new Ui.ConfirmCb() {
            public void onYes() {
                db.runInTxn(new Runnable() {
                    public void run() {
                        // The trash snapshot is taken first, while all rows still exist. Rejection
                        // items are keyed by rejection id, not GRN id, so they are removed per
                        // rejection before their parent rejections. Receipts and lines go before
                        // the GRN header, all inside one runInTxn call.
                        Trash.captureGrn(db, grnId);
                        for (SkyDb.Row rej : db.query(
                                "SELECT id FROM grnRejections WHERE grnId=?",
                                String.valueOf(grnId)))
                            db.deleteWhere("grnRejectionItems", "rejectionId=?",
                                    String.valueOf(rej.id));
                        db.deleteWhere("grnRejections", "grnId=?", String.valueOf(grnId));
                        db.deleteWhere("rawMaterialReceipts", "grnId=?", String.valueOf(grnId));
                        db.deleteWhere("grnItems", "grnId=?", String.valueOf(grnId));
                        db.deleteWhere("grns", "id=?", String.valueOf(grnId));
                    }
                });
                // The toast and refresh run only after runInTxn returns, so the rebuilt list reads
                // the post-delete state.
                Ui.toast(a, Str.t("grn.deleted"));
                a.refresh();
            }
        });
    }
}
