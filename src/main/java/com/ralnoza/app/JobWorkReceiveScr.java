/*
 * Builds the form for recording goods returned from a worker against one job-work bundle, and
 * saves it. The bundle row is loaded first. Each of its jobWorkItems rows becomes a quantity
 * field, pre-filled with what is still expected back as worked out from JobWorkScr.recvQty. The
 * lists items, qtyEts and remaining share one index, so position i in each refers to the same sent
 * line. On save the inputs are checked, then one db.runInTxn call inserts a jobWorkReceives row
 * and its jobWorkReceiveItems, and sets the bundle to done when JobWorkScr.isDone reports it fully
 * received.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Job-Work Receive screen. Records goods coming back from a worker:
 * date + itemised quantities (pre-filled with remaining-to-receive)
 * + job-work charges + optional note. Saving inserts the receive +
 * items and, when the bundle is then fully received, closes the job-work.
 */
class JobWorkReceiveScr {

    /**
     * Returns a notice view instead of the form when Mfg2Cutover.legacyReadOnly holds or
     * LicenseGuard.checkWrite fails, so no receive can be entered in those states.
     */
    public static View create(final MainActivity activity, final long jobWorkId) {
        final SkyDb db = activity.db;
        if (Mfg2Cutover.legacyReadOnly(db)) return Mfg2Cutover.noticeView(activity);
        if (!LicenseGuard.checkWrite(activity))
            return LicenseGuard.restrictedView(activity, Str.t("v314.jw.title"));

        final SkyDb.Row jw = db.one("SELECT * FROM jobWorks WHERE id=?",
            String.valueOf(jobWorkId));
        // When the bundle id matches no row, this screen is popped and an empty page is returned
        // so the caller still gets a View.
        if (jw == null) { activity.back(); return Ui.page(activity); }

        // Made once per screen instance, so every save press on this form carries the same id and
        // the transaction below can detect a receive it already stored.
        final String clientOpId = "jwr-" + UUID.randomUUID().toString();

        LinearLayout page = Ui.page(activity);

        page.addView(Ui.text(activity,
            Str.t("v314.jw.receive") + " — " + PartyPick.name(db, "supplier", jw.l("workerId")),
            19, Ui.BLUE, true));

        final Ui.DateField dt = new Ui.DateField(activity, SkyDb.today());
        page.addView(Ui.label(activity, Str.t("ui.date.2")));
        page.addView(dt.view);

        // Itemised receive lines, pre-filled with remaining-to-receive.
        final List<SkyDb.Row> items = db.query(
            "SELECT * FROM jobWorkItems WHERE jobWorkId=?", String.valueOf(jobWorkId));
        final List<EditText> qtyEts = new ArrayList<EditText>();
        final List<Double> remaining = new ArrayList<Double>();
        for (SkyDb.Row it : items) {
            final long pid = it.l("productId");
            final double sent = it.d("qty");
            // Received quantity is summed per product across all receives, so it is counted
            // against that product's lines in order: what this line and the earlier ones sent.
            final double recv = JobWorkScr.recvQty(db, jobWorkId, pid);
            final double upTo = db.sum("SELECT COALESCE(SUM(qty),0) FROM jobWorkItems WHERE jobWorkId=? AND productId=? AND id<=?",
                String.valueOf(jobWorkId), String.valueOf(pid), String.valueOf(it.id));
            // Worked example: product P is sent on line A (10) and then on line B (5), with 4
            // received in total. For A, upTo=10 and left=min(10, 10-4)=6. For B, upTo=15 and
            // left=min(5, 15-4)=5. The min caps each line at its own sent qty.
            final double left = Math.min(sent, upTo - recv);
            remaining.add(Double.valueOf(left));

            page.addView(Ui.text(activity,
                it.s("productName") + " · " + Str.t("v314.jw.sent") + " " + Ui.num(sent)
                    + " · " + Str.t("v314.jw.remaining") + " " + Ui.num(left),
                15, Ui.INK, false));
            EditText qt = Ui.input(activity, Str.t("document.quantity"), true);
            // A remaining of zero or less pre-fills 0 rather than showing a negative number.
            qt.setText(left > 0 ? Ui.num(left) : "0");
            qtyEts.add(qt);
            page.addView(qt);
        }

        final EditText chargesEt = Ui.input(activity, Str.t("v314.jw.charges"), true);
        page.addView(Ui.label(activity, Str.t("v314.jw.charges") + " (" + Ui.CUR + ")"));
        page.addView(chargesEt);
        final EditText note = Ui.input(activity, Str.t("ui.note.optional"), false);
        page.addView(Ui.label(activity, Str.t("ui.note")));
        page.addView(note);

        LinearLayout bar = Ui.bottomBar(activity);
        Button cancel = Ui.barButton(activity, Str.t("ui.cancel"), Ui.GREY);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { activity.back(); }
        });
        bar.addView(cancel, Ui.barBtnLp(activity));
        Button save = Ui.barButton(activity, Str.t("ui.save"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.safe(activity, new Runnable() { public void run() {
                    double charges = Ui.parse(chargesEt.getText().toString(), 0.0);
                    // Charges alone count as something to save, so a receive with only charges and
                    // every quantity at 0 is accepted.
                    boolean any = charges > 0;
                    for (int i = 0; i < items.size(); i++) {
                        double q = Ui.parse(qtyEts.get(i).getText().toString(), 0.0);
                        // Rejects negatives and anything above the line's remaining. The 1e-9
                        // slack lets a value equal to remaining pass despite floating-point drift:
                        // with remaining 5, the check accepts 5 but not 5.01.
                        if (q < 0 || q > remaining.get(i) + 0.000000001) {
                            Ui.toast(activity, Str.t("v314.jw.err.exceeds"));
                            return;
                        }
                        if (q > 0) any = true;
                    }
                    if (!any) { Ui.toast(activity, Str.t("v314.jw.err.qty")); return; }

                    // The idempotency check and all inserts run inside one db.runInTxn call.
                    db.runInTxn(new Runnable() { public void run() {
                        if (db.idemLookup(clientOpId) != null) return; // already recorded

                        ContentValues cv = new ContentValues();
                        cv.put("jobWorkId", jobWorkId);
                        cv.put("recvDate", dt.getIso());
                        cv.put("chargesPkr", charges);
                        cv.put("note", note.getText().toString().trim());
                        cv.put("createdAt", SkyDb.nowIso());
                        long rid = db.insert("jobWorkReceives", cv);
                        // Records the op id against the new receive id, so a repeated save from
                        // this form stops at the lookup above and inserts nothing.
                        db.idemRecord(clientOpId, rid);

                        for (int i = 0; i < items.size(); i++) {
                            double q = Ui.parse(qtyEts.get(i).getText().toString(), 0.0);
                            // Lines left at 0 get no receive item. Quantities are read again from
                            // the fields, which were already checked above.
                            if (q <= 0) continue;
                            ContentValues ic = new ContentValues();
                            ic.put("receiveId", rid);
                            ic.put("jobWorkId", jobWorkId);
                            ic.put("productId", items.get(i).l("productId"));
                            ic.put("productName", items.get(i).s("productName"));
                            ic.put("qty", q);
                            db.insert("jobWorkReceiveItems", ic);
                        }
                        // Close the bundle when fully received.
                        SkyDb.Row cur = db.one("SELECT * FROM jobWorks WHERE id=?",
                            String.valueOf(jobWorkId));
                        // Runs after the inserts so that the new receive items are included in the
                        // per-product totals isDone compares.
                        if (cur != null && JobWorkScr.isDone(db, cur)) {
                            ContentValues u = new ContentValues();
                            u.put("status", "done");
                            db.update("jobWorks", u, jobWorkId);
                        }
                    } });
                    // Shown, and the screen closed, even when the transaction returned early for
                    // an already recorded op id.
                    Ui.toast(activity, Str.t("v314.jw.recv.saved"));
                    activity.back();
                } });
            }
        });
        bar.addView(save, Ui.barBtnLp(activity));

        return Ui.withBar(activity, page, bar);
    }
}
