/*
 * Shows one production batch in four parts. A header card holds the bag counts and costing status,
 * a materials card and an expense card each total their own child rows, and a totals card shows
 * the cost figures stored on the batch row. A share bar builds a document or a text version only
 * when asked. The edit and delete buttons appear only while Mfg2Cutover.legacyReadOnly is false,
 * and delete also needs Roles.mayDelete. Delete goes through guardEdit, then a confirmation, then
 * a period-lock check, then ProductionScr.deleteBatchTxn inside Ui.safe.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

class BatchDetailScr {
    public static View create(final MainActivity a, final long batchId) {
        a.setHelpKey("batchdetail");
        final com.ralnoza.app.SkyDb db = a.db;
        LinearLayout body = Ui.page(a);
        final com.ralnoza.app.SkyDb.Row b = db.one("SELECT * FROM productionBatches WHERE id=?",
                String.valueOf(batchId));
        // The title with the id is added before the existence check, so a missing batch still
        // shows which number was asked for.
        body.addView(Ui.pageTitle(a, Str.t("ui.batch.no") + batchId));
        if (b == null) {
            body.addView(Ui.label(a, Str.t("ui.batch.not.found")));
            return Ui.scroll(a, body);
        }
        LinearLayout ic = Ui.compactCard(a);
        ic.addView(Ui.text(a, b.s("productName") + " — "
                + Ui.fmtDate(b.s("batchDate")), 17, Ui.INK, true));
        ic.addView(Ui.label(a, Str.t("ui.planned.2") + Ui.num(b.d("plannedBags"))
                + Str.t("ui.good.2") + Ui.num(b.d("bags"))
                + Str.t("ui.wastage") + Ui.num(b.d("wastageBags"))
                + Str.t("ui.rework") + Ui.num(b.d("reworkBags"))
                + Str.t("ui.rejected") + Ui.num(b.d("rejectedBags"))));
        if (b.d("machineHours") > 0)
            ic.addView(Ui.label(a, Str.t("ui.machine.hours.2")
                    + Ui.num(b.d("machineHours"))));
        if (!b.s("formulationLabel").isEmpty())
            ic.addView(Ui.label(a, b.s("formulationLabel")));
        // An empty status shows a dash. The colour is green only when the status equals the fixed
        // literal compared below, and orange in every other case.
        ic.addView(Ui.text(a, Str.t("ui.costing.status")
                + (b.s("costingStatus").isEmpty()
                        ? "\u2014" : b.s("costingStatus")),
                16, "\u0627\u0635\u0644".equals(b.s("costingStatus"))
                        ? Ui.GREEN : Ui.ORANGE, true));
        if (!b.s("costingNote").isEmpty())
            ic.addView(Ui.small(a, b.s("costingNote")));
        body.addView(ic);
        LinearLayout mc = Ui.compactCard(a);
        mc.addView(Ui.text(a, Str.t("ui.raw.materials.actual.usage"), 16, Ui.BLUE, true));
        // Both totals on this screen are sums of the shown child rows, in id order. They are not
        // read from the batch row.
        double mtotal = 0;
        for (final com.ralnoza.app.SkyDb.Row r : db.query(
                "SELECT * FROM productionBatchMaterials WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            mtotal += r.d("costPkr");
            // Rows whose refKind is "prod" get the units suffix; all other rows are labelled in
            // kg.
            mc.addView(Ui.small(a, "\u2022 " + r.s("materialName") + ": "
                    + Ui.num(r.d("qtyUsedKg"))
                    + (("prod".equals(r.s("refKind")))
                            ? Str.t("document.units") : Str.t("ui.kg")) + " \u2014 "
                    + Ui.CUR + " " + Ui.money(r.d("costPkr"))));
        }
        mc.addView(Ui.label(a, Str.t("ui.total.materials") + Ui.CUR
                + " " + Ui.money(mtotal)));
        body.addView(mc);
        LinearLayout ec = Ui.compactCard(a);
        ec.addView(Ui.text(a, Str.t("ui.reportgroup.expenses"), 16, Ui.BLUE, true));
        double etotal = 0;
        for (final com.ralnoza.app.SkyDb.Row r : db.query(
                "SELECT * FROM productionBatchCosts WHERE batchId=? ORDER BY id",
                String.valueOf(batchId))) {
            etotal += r.d("amountPkr");
            ec.addView(Ui.small(a, "\u2022 " + r.s("headName") + ": "
                    + Ui.CUR + " " + Ui.money(r.d("amountPkr"))));
        }
        ec.addView(Ui.label(a, Str.t("ui.total.expenses") + Ui.CUR
                + " " + Ui.money(etotal)));
        // The shared-allocation line appears only when the rent or machinery allocation is
        // positive. Its detail text appears only when it is not empty.
        if (b.d("allocatedRentPkr") > 0 || b.d("allocatedMachineryPkr") > 0) {
            ec.addView(Ui.label(a, Str.t("ui.shared.allocation.rent")
                    + Ui.CUR + " " + Ui.money(b.d("allocatedRentPkr"))
                    + Str.t("ui.machinery") + Ui.CUR + " "
                    + Ui.money(b.d("allocatedMachineryPkr"))));
            if (!b.s("allocationDetail").isEmpty())
                ec.addView(Ui.small(a, b.s("allocationDetail")));
        }
        body.addView(ec);
        double bags = b.d("bags");
        // Worked example: with costPerBagPkr 500, 3 wastage bags and 1 rejected bag, the absorbed
        // cost shown is 500 × 4 = 2000. The line appears only when there are both bad and good
        // bags.
        double badBags = b.d("wastageBags") + b.d("rejectedBags");
        LinearLayout tc = Ui.compactCard(a);
        tc.addView(Ui.text(a, Str.t("ui.total.cost.2") + Ui.CUR + " "
                + Ui.money(b.d("totalCostPkr")), 17, Ui.BLUE, true));
        tc.addView(Ui.text(a, Str.t("ui.cost.per.good.bag") + Ui.CUR + " "
                + Ui.money(b.d("costPerBagPkr")), 17, Ui.BLUE, true));
        if (badBags > 0 && bags > 0) {
            tc.addView(Ui.small(a, Str.t("ui.wastage.cost.absorbed") + Ui.CUR + " "
                    + Ui.money(b.d("costPerBagPkr") * badBags)
                    + " (" + Ui.num(badBags) + Str.t("ui.wasted.rejected.bags.cost.per")));
        }
        // This picks the newest journal entry for this batch that is not itself a reversal. If
        // there is none, no line is shown.
        com.ralnoza.app.SkyDb.Row je = db.one(
                "SELECT id FROM journalEntries WHERE refType='production' AND refId=? AND reversalOf IS NULL ORDER BY id DESC LIMIT 1",
                String.valueOf(batchId));
        if (je != null) tc.addView(Ui.small(a, Str.t("ui.journal.entry.no") + je.id));
        if (!b.s("origin").isEmpty())
            tc.addView(Ui.small(a, Str.t("ui.source.2") + b.s("origin")
                    + (b.s("agentNote").isEmpty() ? ""
                            : " \u2022 \u00ab" + b.s("agentNote") + "\u00bb")));
        body.addView(tc);
        // Share the recorded batch as a rendered document or as text.
        body.addView(ShareUi.bar(a,
                new DocRender.Maker() {
                    // The Maker and the Runnable build the document or text only when the share
                    // bar uses them, not when the screen is built.
                    public DocRender.Doc make() { return Docs.batchDoc(a, batchId); }
                },
                new Runnable() {
                    public void run() {
                        DocRender.shareText(a, Str.t("document.production"),
                                Docs.batchText(a, batchId));
                    }
                }));
        // legacyReadOnly is checked separately for the edit and delete buttons, so both hide
        // together when the legacy data is read-only.
        if (!Mfg2Cutover.legacyReadOnly(db)) {
            Button edit = Ui.bigButton(a, Str.t("ui.edit.batch"), Ui.BLUE);
            edit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.guardEdit(new Runnable() {
                        public void run() {
                            a.push(new MainActivity.SF() {
                                public View create(MainActivity x) {
                                    // Editing reopens ProductionScr for the batch's product with
                                    // this batch id, pushed as a new screen.
                                    return ProductionScr.create(x, b.l("productId"), batchId);
                                }
                            });
                        }
                    });
                }
            });
            body.addView(edit);
        }
        if (!Mfg2Cutover.legacyReadOnly(db) && Roles.mayDelete(a)) {
            Button del = Ui.bigButton(a, Str.t("ui.delete.batch"), Ui.RED);
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    a.guardEdit(new Runnable() {
                        public void run() {
                            Ui.confirm(a, Str.t("dialog.delete.this.production"),
                                    Str.t("dialog.this.batch.will.be.deleted"),
                                    new Ui.ConfirmCb() { public void onYes() {
                                // The period lock is checked only after the user confirms, using
                                // the batch date. A locked period returns without deleting
                                // anything.
                                if (PeriodLock.refuseIfLocked(a, db,
                                        b.s("batchDate"), "production")) return;
                                Ui.safe(a, new Runnable() { public void run() {
                                    // After the delete runs, the toast and the back navigation
                                    // follow inside the same Ui.safe block, so they run only if
                                    // nothing earlier in it threw.
                                    ProductionScr.deleteBatchTxn(db, b);
                                    Ui.toast(a, Str.t("toast.production.deleted")); a.back();
                                }});
                            }});
                        }
                    });
                }
            });
            body.addView(del);
        }
        AccountingScr.back(a, body);
        return Ui.scroll(a, body);
    }
}
