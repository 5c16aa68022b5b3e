/*
 * Builds the clinic dispensary page as one scrolling column from data read off the shared core:
 * expiry alerts, a stock overview, and the live formulary, supplier and dispense records, each
 * turned into text rows and buttons. Buttons open dialogs or forms. Actions that change data call
 * a core method with the current user, and only on success call refresh on the activity so the
 * page is rebuilt from fresh data. Batch write-off and adjustment run in two steps: a quantity
 * form checks its number, then a reason form submits the change. Permission checks on the core
 * decide which edit, purchase and dispense controls appear.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The clinic dispensary screen: expiry alerts, stock overview, formulary,
 * suppliers and dispense history.
 */
public class ClDispensaryScr {

    /** Builds the dispensary screen. */
    public static View create(final MainActivity a) {
        a.setHelpKey("cl-dispensary");
        final ClCore core = ClUi.core(a);
        LinearLayout w = Ui.page(a);
        w.addView(MmUi.head(a, ClUi.S("cl.clinicDispensary")));
        ClUi.roleBanner(a, w);

        // Expiry-alert banner.
        List<Map<String, Object>> alerts = core.expiryAlerts(MmCore.todayISO());
        // The alerts heading is added only when there is at least one alert, so an empty list
        // leaves no trace on the page.
        if (!alerts.isEmpty()) {
            w.addView(MmUi.section(a, "\u23f0 " + ClUi.S("cl.expiryAlerts")));
            for (Map<String, Object> al : alerts) {
                // A negative daysLeft marks an expired batch. For example, -3 shows the expired
                // label in red, while 5 shows "5" with the days-left label in orange.
                long d = ClUi.lng(al.get("daysLeft"));
                String line = "\u2022 " + ClUi.str(al.get("itemLabel")) + " \u00b7 "
                        + ClUi.str(al.get("batchNo")) + " \u00b7 "
                        + ClUi.str(al.get("expiryISO")) + " \u00b7 "
                        + (d < 0 ? ClUi.S("cl.expiredLbl") : d + " " + ClUi.S("cl.daysLeft"))
                        + " \u00b7 " + ClUi.lng(al.get("onHand"));
                w.addView(Ui.text(a, line, 13, d < 0 ? Ui.RED : Ui.ORANGE, true));
            }
        }

        // Stock overview: stock value, low-stock and expired counts.
        Map<String, Object> so = core.stockOverview(MmCore.todayISO());
        LinearLayout ov = Ui.card(a);
        ov.addView(Ui.text(a, ClUi.S("cl.stockOverview"), 16, Ui.INK, true));
        // The stock value is held in paisa and passed to ClUi.money for display.
        MmUi.kv(a, ov, ClUi.S("cl.stockValue"),
                ClUi.money(ClUi.lng(so.get("totalValuePaisa"))));
        // The low-stock and expired entries are lists, and only their sizes are shown here.
        MmUi.kv(a, ov, ClUi.S("cl.lowStock"), String.valueOf(ClCore.listOf(so.get("lowStock")).size()));
        MmUi.kv(a, ov, ClUi.S("cl.expiredLbl"), String.valueOf(ClCore.listOf(so.get("expired")).size()));
        w.addView(ov);

        // Formulary.
        w.addView(MmUi.section(a, ClUi.S("cl.formulary")));
        List<Map<String, Object>> items = core.live("drugItems");
        // With no items, the notice is shown and the loop below runs zero times.
        if (items.isEmpty()) w.addView(Ui.small(a, ClUi.S("cl.noItems")));
        for (final Map<String, Object> it : items) {
            final String iid = ClUi.str(it.get("id"));
            LinearLayout ic = Ui.card(a);
            // On-hand stock is asked of the core for each item, not read from the item map.
            long oh = core.itemOnHand(iid);
            ic.addView(Ui.text(a, (MmCore.truthy(it.get("favorite")) ? "\u2605 " : "")
                    + ClCore.itemLabel(it), 15, Ui.INK, true));
            ic.addView(Ui.small(a, ClUi.str(it.get("brandName")) + " \u00b7 "
                    + ClUi.S("cl.onHand") + " " + oh + " \u00b7 "
                    + ClUi.money(ClUi.lng(it.get("salePricePaisa")))
                    + ((MmCore.truthy(it.get("isActive")) ? "" : " \u00b7 " + ClUi.S("cl.inactive")))));
            LinearLayout acts = Ui.row(a);
            // The star label reflects the favorite flag at build time. Tapping it sends the
            // opposite flag.
            Button fav = Ui.bigButton(a, MmCore.truthy(it.get("favorite")) ? "\u2605" : "\u2606", Ui.BTN_BG);
            fav.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // The page refreshes only when the core reports success, so a failed toggle leaves
                // the star as it was.
                if (ClUi.okOrToast(a, core.setDrugItemFavorite(iid, !MmCore.truthy(it.get("favorite")),
                        ClUi.user(core)))) a.refresh();
            }});
            acts.addView(fav);
            Button card = Ui.bigButton(a, ClUi.S("cl.drugCard"), Ui.BTN_BG);
            card.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                drugCardDialog(a, core, it);
            }});
            acts.addView(card);
            Button bat = Ui.bigButton(a, ClUi.S("cl.batches"), Ui.BTN_BG);
            bat.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                batchesDialog(a, core, it);
            }});
            acts.addView(bat);
            ic.addView(acts);
            // Edit and activate controls are built only for users the core allows to manage the
            // formulary.
            if (core.canFormulary()) {
                LinearLayout facts = Ui.row(a);
                Button edit = Ui.bigButton(a, ClUi.S("cl.editItem"), Ui.BTN_BG);
                edit.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    ClForms.drugItemForm(a, core, it);
                }});
                facts.addView(edit, Ui.rowBtnLp(a));
                // Deactivate or reactivate the item.
                Button act = Ui.bigButton(a, ClUi.S(MmCore.truthy(it.get("isActive"))
                        ? "cl.deactivate" : "cl.activateItem"), Ui.BTN_BG);
                act.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    if (ClUi.okOrToast(a, core.setDrugItemActive(iid, !MmCore.truthy(it.get("isActive")),
                            ClUi.user(core)))) a.refresh();
                }});
                facts.addView(act, Ui.rowBtnLp(a));
                ic.addView(facts);
            }
            w.addView(ic);
        }
        if (core.canFormulary()) {
            Button nw = Ui.primaryButton(a, "+ " + ClUi.S("cl.addDrugItem"));
            nw.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Passing null instead of an item map opens the same form as the edit button, with
                // no existing item attached.
                ClForms.drugItemForm(a, core, null);
            }});
            w.addView(nw);
        }

        // Suppliers.
        w.addView(MmUi.section(a, ClUi.S("cl.suppliers")));
        List<Map<String, Object>> sups = core.live("suppliers");
        if (sups.isEmpty()) w.addView(Ui.small(a, ClUi.S("cl.noSuppliers")));
        for (Map<String, Object> s : sups) {
            w.addView(Ui.small(a, "\u2022 " + ClUi.str(s.get("name")) + " \u00b7 " + ClUi.str(s.get("phone"))));
        }
        // Only users with purchase rights get the add-supplier button. Everyone else sees the list
        // alone.
        if (core.canPurchase()) {
            Button ns = Ui.bigButton(a, "+ " + ClUi.S("cl.addSupplier"), Ui.BTN_BG);
            ns.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                ClForms.supplierForm(a, core);
            }});
            w.addView(ns);
        }

        // Recent dispenses.
        w.addView(MmUi.section(a, ClUi.S("cl.dispenseHistory")));
        List<Map<String, Object>> disp = core.live("dispenses");
        if (disp.isEmpty()) w.addView(Ui.small(a, ClUi.S("cl.none")));
        // Newest first.
        for (int i = disp.size() - 1; i >= 0; i--) {
            Map<String, Object> ds = disp.get(i);
            long dq = 0L;
            // The shown quantity is the sum over all allocations. Allocations of 2 and 3 show 5,
            // and a dispense with no allocations shows 0.
            for (Map<String, Object> dl : ClCore.listMaps(ds.get("allocations"))) dq += ClUi.lng(dl.get("qty"));
            // createdAt is cut to at most its first ten characters. A shorter or empty value is
            // kept whole, so substring never goes past the end.
            w.addView(Ui.small(a, "\u2022 " + ClUi.str(ds.get("createdAt")).substring(0,
                    Math.min(10, ClUi.str(ds.get("createdAt")).length())) + " \u00b7 " + dq
                    + " \u00b7 " + ClUi.statusName(ClUi.str(ds.get("status")))));
        }
        return Ui.scroll(a, w);
    }

    /** The drug card for one item with its verified Layer-A facts. */
    private static void drugCardDialog(final MainActivity a, final ClCore core, final Map<String, Object> it) {
        // The drug card result is asked of the core by item id. Only its layerA extra is read
        // below.
        ClCore.Result dr = core.drugCard(ClUi.str(it.get("id")));
        LinearLayout col = Ui.col(a);
        col.setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 14), Ui.dp(a, 6));
        col.addView(Ui.text(a, ClCore.itemLabel(it), 16, Ui.INK, true));
        Object layerARaw = dr.extra("layerA");
        // A missing layerA extra leaves the map null, which selects the no-verified-facts message.
        Map<String, Object> layerA = layerARaw == null ? null : MmCore.mapOf(layerARaw);
        if (layerA == null) {
            col.addView(Ui.small(a, ClUi.S("cl.noVerifiedFacts")));
        } else {
            col.addView(Ui.text(a, ClUi.S("cl.verifiedFacts"), 14, Ui.INK, true));
            // Each fact line is added only when its value is non-empty, so an entry with only some
            // facts shows just those.
            if (!ClUi.str(layerA.get("regNo")).isEmpty())
                col.addView(Ui.small(a, ClUi.S("cl.drapReg") + ": " + ClUi.str(layerA.get("regNo"))));
            if (!ClUi.str(layerA.get("sourceCheckedAt")).isEmpty())
                col.addView(Ui.small(a, ClUi.S("cl.sourceChecked") + ": " + ClUi.str(layerA.get("sourceCheckedAt"))));
            // The list-membership line appears whenever the key holds any non-null value, and
            // truthy picks the yes or no label.
            if (layerA.get("neml2025") != null)
                col.addView(Ui.small(a, ClUi.S("cl.neml") + ": "
                        + ClUi.S(MmCore.truthy(layerA.get("neml2025")) ? "cl.yesLbl" : "cl.noLbl")));
        }
        // The fail-safe warning is shown in every case, whether or not verified facts exist.
        col.addView(Ui.text(a, "\u26a0 " + ClUi.S("cl.failSafe"), 14, Ui.ORANGE, true));
        // The positive button has no listener, so it only closes the dialog. Nothing is saved
        // here.
        new AlertDialog.Builder(a).setTitle(ClUi.S("cl.drugCard")).setView(col)
                .setPositiveButton(ClUi.S("cl.save"), null).show();
    }

    /** Batches for one item, with write-off / adjust actions. */
    private static void batchesDialog(final MainActivity a, final ClCore core, final Map<String, Object> it) {
        final String iid = ClUi.str(it.get("id"));
        LinearLayout col = Ui.col(a);
        col.setPadding(Ui.dp(a, 14), Ui.dp(a, 6), Ui.dp(a, 14), Ui.dp(a, 6));
        boolean any = false;
        // Every batch is scanned and those of other items are skipped by itemId. The any flag
        // records whether one matched.
        for (Map<String, Object> b : core.live("inventoryBatches")) {
            if (!iid.equals(ClUi.str(b.get("itemId")))) continue;
            any = true;
            final long boh = core.batchOnHand(ClUi.str(b.get("id")));
            col.addView(Ui.text(a, ClUi.str(b.get("batchNo")) + " \u00b7 "
                    + ClUi.str(b.get("expiryISO")) + " \u00b7 " + ClUi.S("cl.onHand") + " " + boh,
                    14, Ui.INK, true));
            // Write-off and adjust are offered only for batches with stock left, and only to users
            // allowed to dispense.
            if (boh > 0 && core.canDispense()) {
                LinearLayout row = Ui.row(a);
                Button wo = Ui.bigButton(a, ClUi.S("cl.writeOff"), Ui.BTN_BG);
                wo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    writeOffDialog(a, core, it, b);
                }});
                row.addView(wo, Ui.rowBtnLp(a));
                Button adj = Ui.bigButton(a, ClUi.S("cl.adjustStock"), Ui.BTN_BG);
                adj.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    adjustDialog(a, core, it, b);
                }});
                row.addView(adj, Ui.rowBtnLp(a));
                col.addView(row);
            }
        }
        // When no batch belongs to the item, a single none line fills the dialog.
        if (!any) col.addView(Ui.small(a, ClUi.S("cl.none")));
        // The list is wrapped in a capped scroll so an item with many batches keeps the dialog
        // within bounds.
        new AlertDialog.Builder(a).setTitle(ClUi.S("cl.batches"))
                .setView(Ui.cappedScroll(a, col)).setPositiveButton(ClUi.S("cl.save"), null).show();
    }

    /** Write-off of a batch quantity as expired or damaged. */
    private static void writeOffDialog(final MainActivity a, final ClCore core, final Map<String, Object> it,
                                       final Map<String, Object> b) {
        // One-element arrays let the form body store the field and picker index, and the submit
        // runnable read them later.
        final EditText[] qtyF = new EditText[1];
        // The kinds order must match the picker labels, because the chosen index picks the stored
        // kind. Index 0, expired, is the default.
        final String[] kinds = { "expired", "damaged" };
        final int[] ki = { 0 };
        MmUi.form(a, ClUi.S("cl.writeOff"), new MmUi.FormBody() {
            @Override public void build(LinearLayout w) {
                MmUi.picker(a, w, ClUi.S("cl.histKind"),
                        new String[] { ClUi.S("cl.wo_expired"), ClUi.S("cl.wo_damage") }, ki, null);
                qtyF[0] = MmUi.field(a, w, ClUi.S("cl.qty") + " *", "", true);
                w.addView(Ui.small(a, ClUi.str(b.get("batchNo"))));
            }
        }, new Runnable() { @Override public void run() {
            // The quantity is checked before the reason form opens. A non-number shows a toast and
            // stops. parseLong accepts a sign, so "-4" passes this check.
            try { Long.parseLong(qtyF[0].getText().toString().trim()); }
            catch (Exception e) { Ui.toast(a, ClUi.S("cl.qty") + " *"); return; }
            MmUi.reasonForm(a, ClUi.S("cl.writeOff"), ClUi.S("cl.reason"), new Consumer<String>() { @Override public void accept(String reason) {
                // parseQty re-reads the field when the reason is submitted. After the check above,
                // it yields the parsed number rather than the 0 fallback.
                Map<String, Object> inp = ClCore.draft("itemId", ClUi.str(it.get("id")),
                        "batchId", ClUi.str(b.get("id")), "qty", parseQty(qtyF[0]), "kind", kinds[ki[0]],
                        "reason", reason);
                ClCore.Result r = core.writeOffStock(inp, ClUi.user(core));
                // The form is dismissed and the page refreshed only on success. On failure the
                // form stays open.
                if (ClUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }});
        }});
    }

    /** Parses a quantity field; 0 when it is not a number. */
    private static long parseQty(EditText text) {
        // Trims before parsing, so " 12 " gives 12. An empty or non-numeric text such as "abc"
        // gives 0 instead of throwing.
        try {
            return Long.parseLong(text.getText().toString().trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Stock adjustment for a batch; the result may be pending approval. */
    private static void adjustDialog(final MainActivity a, final ClCore core, final Map<String, Object> it,
                                     final Map<String, Object> b) {
        final EditText[] dQ = new EditText[1];
        MmUi.form(a, ClUi.S("cl.adjustStock"), new MmUi.FormBody() {
            @Override public void build(LinearLayout w) {
                dQ[0] = MmUi.field(a, w, ClUi.S("cl.qtyDelta") + " *", "", true);
                // The pending notice is shown up front, since the core may hold the adjustment for
                // approval.
                w.addView(Ui.small(a, ClUi.str(b.get("batchNo")) + " \u2014 "
                        + ClUi.S("cl.pendingSent")));
            }
        }, new Runnable() { @Override public void run() {
            try { Long.parseLong(dQ[0].getText().toString().trim()); }
            catch (Exception e) { Ui.toast(a, ClUi.S("cl.qtyDelta") + " *"); return; }
            // Unlike write-off, the delta is read once here, before the reason form opens. A
            // signed entry such as "-3" is kept as -3.
            final long delta = parseQty(dQ[0]);
            MmUi.reasonForm(a, ClUi.S("cl.adjustStock"), ClUi.S("cl.reason"), new Consumer<String>() { @Override public void accept(String reason) {
                Map<String, Object> inp = ClCore.draft("itemId", ClUi.str(it.get("id")),
                        "batchId", ClUi.str(b.get("id")), "qtyDelta", delta, "reason", reason);
                ClCore.Result r = core.adjustStock(inp, ClUi.user(core));
                if (ClUi.okOrToast(a, r)) {
                    // A pendingApproval extra adds a second toast. The form is still dismissed and
                    // the page refreshed, as for a direct change.
                    if (r.extra("pendingApproval") != null) Ui.toast(a, ClUi.S("cl.pendingSent"));
                    MmUi.dismissForm(); a.refresh();
                }
            }});
        }});
    }
}
