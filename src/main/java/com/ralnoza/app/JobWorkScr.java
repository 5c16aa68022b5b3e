/*
 * Lists every job-work bundle as a card and supplies the per-product quantity helpers that the
 * receive screen also uses. Cards are ordered by send date then id, newest first. Each card shows
 * the worker, an open or done label derived from isDone rather than from the stored status column,
 * sent and received quantities per line, and total receive charges. When
 * Mfg2Cutover.legacyReadOnly holds, the receive, delete and new-bundle buttons are left out and
 * only sharing remains. Receive pushes JobWorkReceiveScr, the floating button pushes
 * JobWorkSendScr, and delete removes a bundle with all its rows and then refreshes.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Job-Work screen. Lists job-work bundles (newest first) with
 * sent/received per item, status, charges, and share, receive and
 * delete actions. A FAB opens the send screen for a new bundle.
 */
class JobWorkScr {

    /**
     * Total sent of one product in one bundle, summed over all its jobWorkItems lines. COALESCE
     * turns the no-rows case into 0.
     */
    static double sentQty(SkyDb db, long jwId, long productId) {
        return db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkItems WHERE jobWorkId=? AND productId=?",
            String.valueOf(jwId), String.valueOf(productId));
    }

    /**
     * Total received of one product in one bundle, across every receive of that bundle, or 0 when
     * nothing has arrived yet.
     */
    static double recvQty(SkyDb db, long jwId, long productId) {
        return db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkReceiveItems WHERE jobWorkId=? AND productId=?",
            String.valueOf(jwId), String.valueOf(productId));
    }

    /** Fully received = every sent product has received qty >= its total sent qty. */
    static boolean isDone(SkyDb db, SkyDb.Row jw) {
        // Lines of the same product repeat the same per-product check. A bundle with no lines
        // falls through to true and counts as done.
        List<SkyDb.Row> items = db.query(
            "SELECT * FROM jobWorkItems WHERE jobWorkId=?", String.valueOf(jw.id));
        for (SkyDb.Row it : items) {
            double sent = sentQty(db, jw.id, it.l("productId"));
            double recv = recvQty(db, jw.id, it.l("productId"));
            // Sent and received are both per product. The 1e-9 slack absorbs floating-point
            // drift.
            if (recv < sent - 0.000000001) return false;
        }
        return true;
    }

    public static View create(final MainActivity activity) {
        final SkyDb db = activity.db;
        boolean locked = Mfg2Cutover.legacyReadOnly(db);

        LinearLayout page = Ui.page(activity);
        page.addView(Ui.text(activity, Str.t("v314.jw.title"), 20, Ui.BLUE, true));
        page.addView(Ui.small(activity, Str.t("v314.jw.sub")));
        if (locked) page.addView(Ui.small(activity, Str.t("mfg2.cutover.notice")));

        List<SkyDb.Row> list = db.query("SELECT * FROM jobWorks ORDER BY sendDate DESC, id DESC");
        if (list.isEmpty()) page.addView(Ui.small(activity, Str.t("v314.jw.empty")));

        for (final SkyDb.Row jw : list) {
            LinearLayout card = Ui.card(activity);
            String worker = PartyPick.name(db, "supplier", jw.l("workerId"));
            // Computed from quantities, so a fully received bundle shows done and hides the
            // receive button even while its status column still says open.
            boolean done = isDone(db, jw);
            card.addView(Ui.text(activity, worker + " · "
                + Str.t(done ? "v314.jw.status.done" : "v314.jw.status.open"), 16, Ui.INK, true));

            // Per-item sent / received.
            StringBuilder body = new StringBuilder();
            body.append(Ui.fmtDate(jw.s("sendDate")));
            List<SkyDb.Row> items = db.query(
                "SELECT * FROM jobWorkItems WHERE jobWorkId=?", String.valueOf(jw.id));
            for (SkyDb.Row it : items) {
                // Sent is this line's own qty, while received is the product's total over the
                // whole bundle, so two lines of one product both show the same combined received
                // figure.
                double sent = it.d("qty");
                double recv = recvQty(db, jw.id, it.l("productId"));
                body.append("\n").append(it.s("productName"))
                    .append(": ").append(Str.t("v314.jw.sent")).append(" ").append(Ui.num(sent))
                    .append(" · ").append(Str.t("v314.jw.received")).append(" ").append(Ui.num(recv));
            }
            // Charges are summed over all receives of the bundle and are shown only when positive.
            double charges = db.sum("SELECT COALESCE(SUM(chargesPkr),0) FROM jobWorkReceives WHERE jobWorkId=?",
                String.valueOf(jw.id));
            if (charges > 0) {
                body.append("\n").append(Str.t("v314.jw.charges")).append(": ")
                    .append(Ui.CUR).append(" ").append(Ui.money(charges));
            }
            card.addView(Ui.small(activity, body.toString()));

            LinearLayout row = Ui.row(activity);
            // Receive — only while there is anything left.
            if (!done && !locked) {
                Button rcv = Ui.smallButton(activity, Str.t("v314.jw.receive"), Ui.BLUE);
                rcv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.push(new MainActivity.SF() {
                            public View create(MainActivity a) {
                                // Only the id is passed on. The receive screen reloads the bundle
                                // and backs out if no row matches.
                                return JobWorkReceiveScr.create(a, jw.id);
                            }
                        });
                    }
                });
                row.addView(rcv);
            }
            Button share = Ui.smallButton(activity, Str.t("ui.share.2"), Ui.BLUE);
            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The rendered document and the WhatsApp text are passed as callbacks instead
                    // of being built here.
                    ShareUi.choose(activity, new DocRender.Maker() {
                        public DocRender.Doc make() { return Docs.jobWorkDoc(activity, jw.id); }
                    }, new Runnable() {
                        public void run() {
                            Docs.shareTextWhatsApp(activity, Docs.jobWorkText(activity, jw.id));
                        }
                    });
                }
            });
            row.addView(share);
            if (!locked) {
                Button del = Ui.smallButton(activity, Str.t("ui.delete"), Ui.RED);
                del.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Ui.confirm(activity, Str.t("v314.jw.title"),
                            Str.t("ui.delete") + "?", new Ui.ConfirmCb() { public void onYes() {
                            Ui.safe(activity, new Runnable() { public void run() {
                                // Child rows are removed before the parent, all within one
                                // db.runInTxn call: receive items first, then receives, then sent
                                // items, then the bundle itself.
                                db.runInTxn(new Runnable() { public void run() {
                                    db.deleteWhere("jobWorkReceiveItems", "jobWorkId=?", String.valueOf(jw.id));
                                    db.deleteWhere("jobWorkReceives", "jobWorkId=?", String.valueOf(jw.id));
                                    db.deleteWhere("jobWorkItems", "jobWorkId=?", String.valueOf(jw.id));
                                    db.delete("jobWorks", jw.id);
                                } });
                                Ui.toast(activity, Str.t("v314.jw.deleted"));
                                // Runs only after the delete transaction has returned.
                                activity.refresh();
                            } });
                        } });
                    }
                });
                row.addView(del);
            }
            card.addView(row);
            page.addView(card);
        }

        // In read-only mode the page is returned without the floating add button, so no new bundle
        // can be started from here.
        if (locked) return Ui.scroll(activity, page);
        Button fab = Ui.fab(activity, "+ " + Str.t("v314.jw.new"), Ui.CTA);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.push(new MainActivity.SF() {
                    public View create(MainActivity a) { return JobWorkSendScr.create(a); }
                });
            }
        });
        return Ui.withFab(activity, Ui.scroll(activity, page), fab);
    }
}
