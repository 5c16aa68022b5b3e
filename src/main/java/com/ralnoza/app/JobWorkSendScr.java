/*
 * Builds the form that sends a new bundle of goods out to a worker, and saves it. The worker
 * button and the add-item button each open a dialog listing active suppliers or active products.
 * The picks are held in workerId and in the lines list, and each line owns the quantity field
 * created for it. Save checks that a worker is chosen, that at least one line exists and that
 * every quantity is positive. It then inserts one jobWorks row with status open and one
 * jobWorkItems row per line in a single db.runInTxn call. A per-screen op id, recorded with the
 * new row, makes a repeated save from the same form insert nothing.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Job-Work Send screen. Pick a worker (active supplier), set a date, add
 * lines via a product picker, optional note. Saving creates the bundle.
 * A client op-id makes double-save idempotent.
 */
class JobWorkSendScr {

    /**
     * One picked product: its id, its nameUr label (copied at pick time and later stored as
     * productName), and the field that holds its quantity.
     */
    static class Line {
        long productId;
        String name = "";
        EditText qtyEt;
    }

    public static View create(final MainActivity activity) {
        final SkyDb db = activity.db;
        if (Mfg2Cutover.legacyReadOnly(db)) return Mfg2Cutover.noticeView(activity);
        if (!LicenseGuard.checkWrite(activity))
            return LicenseGuard.restrictedView(activity, Str.t("v314.jw.title"));

        // Created once when the screen is built, so every press of save on this form shares it.
        final String clientOpId = "jw-" + UUID.randomUUID().toString();

        LinearLayout page = Ui.page(activity);
        page.addView(Ui.text(activity, Str.t("v314.jw.new"), 20, Ui.BLUE, true));

        // Worker pick (active suppliers).
        final long[] workerId = new long[] { 0 };
        final Button workerBtn = Ui.bigButton(activity,
            Str.t("v314.jw.worker") + ": " + Str.t("v314.jw.select.worker"), Ui.GREY);
        workerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Suppliers are queried on each press, so the list reflects ones added or
                // deactivated since the screen opened.
                final List<SkyDb.Row> sups = db.query(
                    "SELECT * FROM suppliers WHERE isActive=1 ORDER BY name");
                if (sups.isEmpty()) {
                    Ui.toast(activity, Str.t("v314.jw.err.worker"));
                    return;
                }
                String[] nm = new String[sups.size()];
                for (int i = 0; i < sups.size(); i++) nm[i] = sups.get(i).s("name");
                new AlertDialog.Builder(activity)
                    .setTitle(Str.t("v314.jw.select.worker"))
                    .setItems(nm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // which indexes both nm and sups, which were filled in the same order.
                            workerId[0] = sups.get(which).id;
                            workerBtn.setText(Str.t("v314.jw.worker") + ": " + sups.get(which).s("name"));
                        }
                    }).show();
            }
        });
        page.addView(workerBtn);

        final Ui.DateField dt = new Ui.DateField(activity, SkyDb.today());
        page.addView(Ui.label(activity, Str.t("ui.date.2")));
        page.addView(dt.view);

        // Lines: product picker + qty each.
        final List<Line> lines = new ArrayList<Line>();
        final LinearLayout linesBox = Ui.col(activity);
        page.addView(linesBox);

        Button add = Ui.bigButton(activity, "+ " + Str.t("v314.jw.add.item"), Ui.BLUE);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final List<SkyDb.Row> prods = db.query(
                    "SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
                if (prods.isEmpty()) {
                    Ui.toast(activity, Str.t("ui.no.product"));
                    return;
                }
                String[] nm = new String[prods.size()];
                for (int i = 0; i < prods.size(); i++)
                    nm[i] = prods.get(i).s("nameUr") + " · " + Str.t("ui.total.stock")
                        + Ui.num(db.productStock(prods.get(i).id));
                new AlertDialog.Builder(activity)
                    .setTitle(Str.t("ui.select.product"))
                    .setItems(nm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // Every pick appends a new line, even for a product already listed.
                            // Such repeats become separate jobWorkItems rows, which sentQty later
                            // adds together. The form offers no way to remove a line.
                            final Line ln = new Line();
                            ln.productId = prods.get(which).id;
                            ln.name = prods.get(which).s("nameUr");
                            LinearLayout lr = Ui.row(activity);
                            lr.addView(Ui.text(activity, ln.name, 15, Ui.INK, false));
                            ln.qtyEt = Ui.input(activity, Str.t("document.quantity"), true);
                            // Width 0 with weight 1 makes the quantity field take the row's
                            // remaining width after the name.
                            lr.addView(ln.qtyEt, new LinearLayout.LayoutParams(0, -2, 1));
                            linesBox.addView(lr);
                            lines.add(ln);
                        }
                    }).show();
            }
        });
        page.addView(add);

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
                    // Checks run in order: worker, then a non-empty line list, then each quantity.
                    // The first failure shows its message and stops the save.
                    if (workerId[0] == 0) { Ui.toast(activity, Str.t("v314.jw.err.worker")); return; }
                    if (lines.isEmpty()) { Ui.toast(activity, Str.t("v314.jw.err.items")); return; }
                    for (Line ln : lines) {
                        if (Ui.parse(ln.qtyEt.getText().toString(), 0.0) <= 0) {
                            Ui.toast(activity, Str.t("v314.jw.err.qty"));
                            return;
                        }
                    }
                    db.runInTxn(new Runnable() { public void run() {
                        if (db.idemLookup(clientOpId) != null) return; // already saved
                        ContentValues cv = new ContentValues();
                        cv.put("workerId", workerId[0]);
                        cv.put("sendDate", dt.getIso());
                        cv.put("note", note.getText().toString().trim());
                        cv.put("status", "open");
                        cv.put("createdAt", SkyDb.nowIso());
                        long jid = db.insert("jobWorks", cv);
                        // Stores the op id against the new bundle id, so a second save from this
                        // form returns at the lookup above.
                        db.idemRecord(clientOpId, jid);
                        for (Line ln : lines) {
                            ContentValues ic = new ContentValues();
                            ic.put("jobWorkId", jid);
                            ic.put("productId", ln.productId);
                            ic.put("productName", ln.name);
                            // The quantity is parsed again from its field. The check above has
                            // already rejected values of zero or less.
                            ic.put("qty", Ui.parse(ln.qtyEt.getText().toString(), 0.0));
                            db.insert("jobWorkItems", ic);
                        }
                    } });
                    // Shown, and the screen closed, even when the transaction returned early
                    // because the op id was already recorded.
                    Ui.toast(activity, Str.t("v314.jw.saved"));
                    activity.back();
                } });
            }
        });
        bar.addView(save, Ui.barBtnLp(activity));

        return Ui.withBar(activity, page, bar);
    }
}
