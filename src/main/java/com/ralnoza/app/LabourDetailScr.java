/*
 * Builds one worker's screen from a labourAccounts row. It shows a summary with the outstanding
 * amount and share options, a form to log a day, the latest 40 day entries and latest 40 payments
 * with edit and delete actions, and edit and back buttons. Outstanding is the sum of bagsProduced
 * × ratePerBag over present days minus all payments. Logging a day replaces any entry for the same
 * date. The old row's stock is reversed before it is deleted, and stock is applied for the new row
 * after it is inserted. Deleting a day reverses its stock first. Every change ends in
 * activity.refresh(), which is how the totals and lists are updated.
 */
package com.ralnoza.app;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/** Per worker: summary, log a day, and the recent day/payment ledger — all editable & deletable. */
class LabourDetailScr {

    public static View create(final MainActivity activity, final long labourId) {
        activity.setHelpKey("labour");
        final SkyDb db = activity.db;
        final SkyDb.Row w = db.one("SELECT * FROM labourAccounts WHERE id=?", String.valueOf(labourId));
        LinearLayout page = Ui.page(activity);
        // When no worker row has this id, only a message is shown and the page returns early.
        if (w == null) { page.addView(Ui.label(activity, Str.t("ui.worker.not.found"))); return Ui.scroll(activity, page); }

        // summary
        LinearLayout head = Ui.compactCard(activity);
        head.addView(Ui.text(activity, w.s("name"), 21, Ui.BLUE, true));
        head.addView(Ui.small(activity, Str.t("ui.rate.per.item.2") + Ui.CUR + " " + Ui.money(LabourScr.effWorkerRate(w))
            + (w.s("phone").isEmpty() ? "" : " • " + w.s("phone"))));
        // Only rows with present = 1 count toward earnings. For example, 3 present days of 100
        // units at rate 5 earn 1500. With 1000 paid, due is 500 and shows in red; a due of zero or
        // below shows in green.
        double earned = db.sum("SELECT COALESCE(SUM(bagsProduced*ratePerBag),0) FROM labourDays WHERE labourId=? AND present=1", String.valueOf(labourId));
        double paid = db.sum("SELECT COALESCE(SUM(amountPkr),0) FROM labourPayments WHERE labourId=?", String.valueOf(labourId));
        double due = earned - paid;
        head.addView(Ui.text(activity, Str.t("ui.total.outstanding.2") + Ui.CUR + " " + Ui.money(due), 18,
            due > 0 ? Ui.RED : Ui.GREEN, true));
        page.addView(head);
        // Both the rendered document and the text fallback are built from labourId by Docs, not
        // from the totals computed above.
        page.addView(ShareUi.bar(activity, new DocRender.Maker() { public DocRender.Doc make() {
            return Docs.labourDoc(activity, labourId); } }, new Runnable() { public void run() {
            DocRender.shareText(activity, Str.t("document.labour.account"), Docs.labourText(activity, labourId)); } }));

        // log a day
        LinearLayout dayAdd = Ui.compactCard(activity);
        dayAdd.addView(Ui.text(activity, Str.t("ui.day.entry"), 17, Ui.BLUE, true));
        final Ui.DateField dateF = new Ui.DateField(activity, SkyDb.today());
        final CheckBox present = new CheckBox(activity); present.setText(Str.t("ui.present.worked")); present.setTextSize(17); present.setChecked(true);
        // These are one-element arrays so that itemPicker can write the chosen item into them and
        // the click handler can read it later. itemId 0 with an empty name means no item was
        // picked.
        final long[] itemId = {0}; final String[] itemName = {""};
        final EditText bagsEt = Ui.input(activity, Str.t("ui.qty.made"), true);
        final EditText rateEt = Ui.input(activity, Str.t("ui.rate.per.item"), true);
        // The rate field starts at the worker's effective rate, and the same rate is the fallback
        // when the field cannot be parsed.
        rateEt.setText(Ui.num(LabourScr.effWorkerRate(w)));
        dayAdd.addView(Ui.label(activity, Str.t("ui.date.2"))); dayAdd.addView(dateF.view);
        dayAdd.addView(present);
        dayAdd.addView(Ui.label(activity, Str.t("ui.item.made")));
        dayAdd.addView(LabourScr.itemPicker(activity, itemId, itemName));
        dayAdd.addView(Ui.label(activity, Str.t("ui.qty.made"))); dayAdd.addView(bagsEt);
        dayAdd.addView(Ui.label(activity, Str.t("ui.rate.per.item"))); dayAdd.addView(rateEt);
        Button logDay = Ui.smallButton(activity, Str.t("ui.record.day"), Ui.GREEN);
        logDay.setOnClickListener(new View.OnClickListener() { public void onClick(final View v) {
            // SaveGuard keeps a second tap from recording the same day twice
            if (!SaveGuard.begin(v)) return;
            Ui.safe(activity, new Runnable() { public void run() {
                String date = dateF.getIso();
            // The license check runs after the date is read and before any row is touched, so a
            // refused write leaves the existing data unchanged.
            if (!LicenseGuard.checkWrite(activity)) return;
            // re-logging a day replaces the old entry, returning its stock first
            SkyDb.Row prev = db.one("SELECT * FROM labourDays WHERE labourId=? AND workDate=?", String.valueOf(labourId), date);
            // The stock reversal must come before the delete, because it works from the old row's
            // values.
            LabourScr.reverseLabourStock(db, prev, w.s("name"));
            db.deleteWhere("labourDays", "labourId=? AND workDate=?", String.valueOf(labourId), date);
            // An unchecked Present box forces the quantity to 0, so the day earns nothing even
            // though a rate is stored. An unparsable quantity also becomes 0.
            double qty = present.isChecked() ? Ui.parse(bagsEt.getText().toString(), 0) : 0;
            double rate = Ui.parse(rateEt.getText().toString(), LabourScr.effWorkerRate(w));
            ContentValues cv = new ContentValues(); cv.put("labourId", labourId); cv.put("workDate", date);
            cv.put("present", present.isChecked() ? 1 : 0); cv.put("itemId", itemId[0]); cv.put("itemName", itemName[0]);
            // bagsProduced/ratePerBag are kept equal to qtyProduced/ratePerItem
            cv.put("qtyProduced", qty); cv.put("ratePerItem", rate);
            cv.put("bagsProduced", qty); cv.put("ratePerBag", rate); cv.put("note", "");
            cv.put("createdAt", SkyDb.nowIso());
            // The inserted row is read back by its new id so that applyLabourStock works from the
            // stored values.
            long dayId = db.insert("labourDays", cv);
            // item-tagged work also takes the made goods into stock
            LabourScr.applyLabourStock(db, db.one("SELECT * FROM labourDays WHERE id=?", String.valueOf(dayId)), w.s("name"));
            Ui.toast(activity, Str.t("toast.day.recorded"));
                activity.refresh();
            }});
        }});
        dayAdd.addView(logDay); page.addView(dayAdd);

        TextView daysTitle = Ui.text(activity, Str.t("ui.days.record"), 18, Ui.BLUE, true);
        daysTitle.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), 0, 0);
        page.addView(daysTitle);
        // recent days
        java.util.List<SkyDb.Row> days = db.query("SELECT * FROM labourDays WHERE labourId=? ORDER BY workDate DESC LIMIT 40", String.valueOf(labourId));
        for (final SkyDb.Row d : days) {
            // The Friday check is used only to label absent days as a Friday holiday instead of
            // absent.
            Calendar dc = SkyDb.parseDate(d.s("workDate")); boolean friday = dc.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
            LinearLayout lc = Ui.compactCard(activity);
            LinearLayout col = Ui.col(activity);
            // Present rows show LabourScr.dayLine. Other rows show the raw workDate with the
            // holiday or absent label.
            if (d.l("present") == 1L) col.addView(Ui.text(activity, LabourScr.dayLine(d), 15, Ui.INK, false));
            else col.addView(Ui.text(activity, d.s("workDate") + Str.t(friday ? "ui.holiday.friday" : "ui.absent"), 15, Ui.GREY, false));
            lc.addView(col);
            // fill only refreshes the activity; the edit dialogs call it when they finish.
            final Runnable fill = new Runnable() { public void run() { activity.refresh(); } };
            lc.addView(Ui.entryActions(activity, new Runnable() { public void run() {
                // Both edit and delete run through activity.guardEdit before any dialog opens.
                activity.guardEdit(new Runnable() { public void run() { LabourScr.dayEditDialog(activity, w, d, fill); } }); } },
                new Runnable() { public void run() {
                    activity.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(activity, Str.t("dialog.delete.this.entry"), Str.t("dialog.this.day.s.entry.will"), new Ui.ConfirmCb() {
                        public void onYes() { LabourScr.reverseLabourStock(db, d, w.s("name")); // item-tagged day: return goods to stock first
                            // The row is deleted by its id only after its stock has been returned.
                            db.delete("labourDays", d.id); activity.refresh(); } }); } }); } }));
            page.addView(lc);
        }

        // payments
        TextView paysTitle = Ui.text(activity, Str.t("ui.payments"), 18, Ui.BLUE, true);
        paysTitle.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), 0, 0);
        page.addView(paysTitle);
        // Payments are ordered by id, not by paymentDate, so the order is the order in which they
        // were recorded.
        java.util.List<SkyDb.Row> pays = db.query("SELECT * FROM labourPayments WHERE labourId=? ORDER BY id DESC LIMIT 40", String.valueOf(labourId));
        for (final SkyDb.Row p : pays) {
            LinearLayout lc = Ui.compactCard(activity);
            LinearLayout col = Ui.col(activity);
            col.addView(Ui.text(activity, Ui.CUR + " " + Ui.money(p.d("amountPkr")), 16, Ui.GREEN, true));
            col.addView(Ui.small(activity, p.s("paymentDate") + (p.s("note").isEmpty() ? "" : " • " + p.s("note"))));
            lc.addView(col);
            final Runnable fill = new Runnable() { public void run() { activity.refresh(); } };
            lc.addView(Ui.entryActions(activity, new Runnable() { public void run() {
                activity.guardEdit(new Runnable() { public void run() { LabourScr.paymentEditDialog(activity, p, fill); } }); } },
                new Runnable() { public void run() {
                    activity.guardEdit(new Runnable() { public void run() {
                    Ui.confirm(activity, Str.t("dialog.delete.this.payment"), Str.t("dialog.the.amount.will.return.to"), new Ui.ConfirmCb() {
                        // Deleting a payment touches no stock. It only lowers the paid total, so
                        // the outstanding amount rises by that payment.
                        public void onYes() { db.delete("labourPayments", p.id); activity.refresh(); } }); } }); } }));
            page.addView(lc);
        }

        Button edit = Ui.bigButton(activity, Str.t("ui.edit.worker.2"), Ui.GREY);
        edit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The worker form is opened with this labourId, so it edits this worker.
            activity.push(new MainActivity.SF() { public View create(MainActivity a) { return LabourFormScr.create(a, labourId); } });
        }}); page.addView(edit);
        Button back = Ui.bigButton(activity, Str.t("ui.back.2"), Ui.GREY);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { activity.back(); } }); page.addView(back);
        return Ui.scroll(activity, page);
    }
}
