/*
 * Builds one worker's account screen for a single week from ws to we, with both dates included. It
 * reads the worker row and counts present days and bags. SkyDb supplies the earnings, the payments
 * and the balance carried in before ws. The screen shows a summary card, then one card per
 * recorded day and one per payment in that range. Edit and delete actions pass through
 * a.guardEdit, and each change ends in a.refresh() so the screen is rebuilt from the database. The
 * bottom buttons open the payment dialog, share a week card built from the same totals, or push
 * the worker's full account screen.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class LabourWeekScr {

    /** Per-week account for ONE worker — runs to the week's end, not today. */
    public static View create(final MainActivity a, final long labourId,
                                 String ws, String we) {
        // The help topic is set before the worker lookup, so it applies even when the not-found
        // page is shown.
        a.setHelpKey("labour");
        final SkyDb db = a.db;
        // Null means no worker has this id, and the early return below then shows only a not-found
        // label.
        SkyDb.Row w = db.one("SELECT * FROM labourAccounts WHERE id=?",
                String.valueOf(labourId));
        LinearLayout root = Ui.page(a);
        if (w == null) {
            root.addView(Ui.label(a, Str.t("ui.worker.not.found"))); return Ui.scroll(a, root);
        }
        // One shared callback is handed to the edit and pay dialogs so that each of them reloads
        // the whole screen after saving.
        final Runnable refresh = new Runnable() { public void run() { a.refresh(); } };

        // Only rows with present=1 count, and both date bounds are inclusive, so a week with 5 of
        // its 7 days marked present gives 5.
        final int daysF = (int) db.sum("SELECT COUNT(*) FROM labourDays "
            + "WHERE labourId=? AND present=1 AND workDate>=? AND workDate<=?",
            String.valueOf(labourId), ws, we);
        // COALESCE makes a week with no present rows give 0 instead of null.
        final double sum = db.sum("SELECT COALESCE(SUM(bagsProduced),0) FROM labourDays "
            + "WHERE labourId=? AND present=1 AND workDate>=? AND workDate<=?",
            String.valueOf(labourId), ws, we);
        final double earnedF = db.labourEarned(labourId, ws, we);
        final double paidF = db.labourPaid(labourId, ws, we);
        final double prevBalF = db.labourBalanceBefore(labourId, ws);
        // This is the amount still owed, carried balance plus earnings minus payments: 500 + 3000
        // − 2000 gives 1500, and a negative result means the worker has been paid ahead.
        double due = prevBalF + earnedF - paidF;

        LinearLayout summary = Ui.compactCard(a);
        summary.addView(Ui.text(a, w.s("name"), 20, Ui.BLUE, true));
        summary.addView(Ui.small(a, Str.t("document.week") + ws + Str.t("ui.to") + we));
        summary.addView(Ui.label(a, Str.t("ui.working.days") + daysF + Str.t("ui.total.qty") + Ui.num(sum)));
        summary.addView(Ui.label(a, Str.t("ui.this.week.s.earnings") + Ui.CUR + " " + Ui.money(earnedF)));
        summary.addView(Ui.label(a, Str.t("ui.paid.during.the.week") + Ui.CUR + " " + Ui.money(paidF)));
        // The carried balance line appears only when that balance is non-zero.
        if (prevBalF != 0) {
            summary.addView(Ui.label(a, Str.t("ui.previous.balance.2") + Ui.CUR + " " + Ui.money(prevBalF)));
        }
        // A positive due shows in red, and a zero or overpaid amount shows in green.
        summary.addView(Ui.text(a, Str.t("ui.total.payable.2") + Ui.CUR + " " + Ui.money(due), 18, due > 0 ? Ui.RED : Ui.GREEN, true));
        root.addView(summary);

        TextView daysHead = Ui.text(a, Str.t("ui.days.record"), 18, Ui.BLUE, true);
        daysHead.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), 0, 0);
        root.addView(daysHead);
        // Unlike the totals above, this list includes absent days, so each absence can still be
        // edited or deleted.
        List<SkyDb.Row> days = db.query("SELECT * FROM labourDays "
            + "WHERE labourId=? AND workDate>=? AND workDate<=? ORDER BY workDate",
            String.valueOf(labourId), ws, we);
        if (days.isEmpty()) root.addView(Ui.small(a, Str.t("ui.no.day.recorded.this.week")));
        for (final SkyDb.Row d : days) {
            // An absent row that falls on a Friday is labelled as the Friday holiday rather than
            // as an absence.
            boolean fri = SkyDb.parseDate(d.s("workDate"))
                .get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY;
            LinearLayout r = Ui.compactCard(a);
            if (d.l("present") == 1) {
                r.addView(Ui.text(a, LabourScr.dayLine(d), 15, Ui.INK, false));
            } else {
                r.addView(Ui.text(a, d.s("workDate")
                    + (fri ? Str.t("ui.holiday.friday") : Str.t("ui.absent")), 15, Ui.GREY, false));
            }
            r.addView(Ui.entryActions(a, new Runnable() {
                public void run() { a.guardEdit(new Runnable() {
                    public void run() { LabourScr.dayEditDialog(a, w, d, refresh); }
                }); }
            }, new Runnable() {
                public void run() { a.guardEdit(new Runnable() {
                    public void run() { Ui.confirm(a,
                        Str.t("dialog.delete.this.entry"),
                        Str.t("dialog.this.day.s.entry.will"),
                        new Ui.ConfirmCb() { public void onYes() {
                            // Deletion is refused when Contractor reports the entry locked for
                            // this worker and date, and nothing is reversed in that case.
                            if (Contractor.cpEntryLocked(db, w.id, d.s("workDate"))) {
                                Ui.toast(a, Str.t("cp.locked")); return;
                            }
                            // Stock tied to the day is reversed before the row itself is deleted.
                            LabourScr.reverseLabourStock(db, d, w.s("name"));
                            db.delete("labourDays", d.id); a.refresh();
                        } }); }
                }); }
            }));
            root.addView(r);
        }

        TextView payHead = Ui.text(a, Str.t("ui.payments"), 18, Ui.BLUE, true);
        payHead.setPadding(Ui.dp(a, 10), Ui.dp(a, 8), 0, 0);
        root.addView(payHead);
        // Payments are listed in insertion order by id, not by payment date.
        List<SkyDb.Row> pays = db.query("SELECT * FROM labourPayments "
            + "WHERE labourId=? AND paymentDate>=? AND paymentDate<=? ORDER BY id",
            String.valueOf(labourId), ws, we);
        if (pays.isEmpty()) root.addView(Ui.small(a, Str.t("ui.no.payment.this.week")));
        for (final SkyDb.Row p : pays) {
            LinearLayout r = Ui.compactCard(a);
            r.addView(Ui.text(a, Ui.CUR + " " + Ui.money(p.d("amountPkr")), 16, Ui.GREEN, true));
            r.addView(Ui.small(a, p.s("paymentDate")
                + (p.s("note").isEmpty() ? "" : " • " + p.s("note"))));
            r.addView(Ui.entryActions(a, new Runnable() {
                public void run() { a.guardEdit(new Runnable() {
                    public void run() { LabourScr.paymentEditDialog(a, p, refresh); }
                }); }
            }, new Runnable() {
                public void run() { a.guardEdit(new Runnable() {
                    public void run() { Ui.confirm(a,
                        Str.t("dialog.delete.this.payment"),
                        Str.t("dialog.the.amount.will.return.to"),
                        new Ui.ConfirmCb() { public void onYes() {
                            db.delete("labourPayments", p.id); a.refresh();
                        } }); }
                }); }
            }));
            root.addView(r);
        }

        Button pay = Ui.bigButton(a, Str.t("ui.make.payment"), Ui.GREEN);
        pay.setOnClickListener(new View.OnClickListener() {
            // The dialog receives the due amount computed when the screen was built, not a fresh
            // figure.
            public void onClick(View v) { LabourScr.payDialog(a, w, due, refresh); }
        });
        root.addView(pay);
        // The bag total is copied into a final local so the share listener can capture it.
        final double bagsF = sum;
        Button share = Ui.bigButton(a, Str.t("ui.send.week.card"), Ui.ORANGE);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LabourCard.share(a, w, ws, we, daysF, bagsF, earnedF, paidF,
                    prevBalF, due);
            }
        });
        root.addView(share);
        final long labourId2 = labourId;
        Button full = Ui.bigButton(a, Str.t("ui.view.full.account"), Ui.BLUE);
        full.setOnClickListener(new View.OnClickListener() {
            // A screen factory is pushed rather than a View, so the full account is built with the
            // activity passed in at push time.
            public void onClick(View v) { a.push(new MainActivity.SF() {
                public View create(MainActivity act) { return LabourDetailScr.create(act, labourId2); }
            }); }
        });
        root.addView(full);
        return Ui.scroll(a, root);
    }
}
