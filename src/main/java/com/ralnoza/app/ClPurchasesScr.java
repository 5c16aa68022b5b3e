/*
 * Lists the clinic's recorded drug purchases and lets permitted users record a new one through a
 * form dialog. Each listed purchase is joined to its formulary item by id for its name. The dialog
 * collects batch, expiry, quantities, prices and date, turns them into a draft map, and passes it
 * to core.recordPurchase.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Purchases tab + record-purchase dialog. */
public class ClPurchasesScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("cl-purchases");
        final ClCore core = ClUi.core(a);
        LinearLayout body = Ui.page(a);
        body.addView(MmUi.head(a, ClUi.S("cl.clinicPurchases")));
        ClUi.roleBanner(a, body);
        List<Map<String,Object>> ps = core.live("purchases");
        if (ps.isEmpty()) body.addView(Ui.small(a, ClUi.S("cl.noPurchases")));
        // Purchases are shown from the last element backwards, so later records come first.
        for (int i = ps.size() - 1; i >= 0; i--) {
            Map<String,Object> p = ps.get(i);
            // The item lookup may return null, for example when the item id has no live record;
            // the card then shows "—" instead of a name.
            Map<String,Object> it = core.findLive("drugItems", ClUi.str(p.get("itemId")));
            LinearLayout c = Ui.card(a);
            c.addView(Ui.text(a, ClUi.str(p.get("purchaseNo")) + " · "
                    + (it == null ? "—" : ClUi.str(it.get("genericName"))), 15, Ui.INK, true));
            c.addView(Ui.small(a, ClUi.str(p.get("batchNo")) + " · "
                    + ClUi.str(p.get("expiryISO")) + " · " + ClUi.lng(p.get("qty"))
                    + (ClUi.lng(p.get("bonusQty")) > 0 ? " + " + ClUi.lng(p.get("bonusQty")) : "")
                    + " · " + ClUi.money(ClUi.lng(p.get("totalCostPaisa")))
                    + " · " + ClUi.S("cl.paidAmt") + " "
                    + ClUi.money(ClUi.lng(p.get("paidPaisa")))));
            body.addView(c);
        }
        if (core.canPurchase()) {
            Button add = Ui.primaryButton(a, "+ " + ClUi.S("cl.recordPurchase"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                purchaseDialog(a, core);
            } });
            body.addView(add);
        }
        return Ui.scroll(a, body);
    }

    private static void purchaseDialog(final MainActivity a, final ClCore core) {
        // The seven fields are created inside build but read in the submit Runnable, so they are
        // held in a shared array.
        final EditText[] f = new EditText[7];
        final List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
        // Only active formulary items are offered, and the picker index ii refers to this filtered
        // list, not to the full drugItems collection.
        for (Map<String,Object> it : core.live("drugItems")) if (MmCore.truthy(it.get("isActive"))) items.add(it);
        final List<Map<String,Object>> sups = core.live("suppliers");
        // Single-element arrays let the pickers write the selected index where the submit code can
        // read it. Both default to the first entry.
        final int[] ii = new int[] { 0 };
        final int[] si = new int[] { 0 };
        MmUi.form(a, ClUi.S("cl.recordPurchase"), new MmUi.FormBody() {
            public void build(LinearLayout inner) {
                if (!items.isEmpty()) {
                    List<String> nm = new ArrayList<String>();
                    for (Map<String,Object> it : items) nm.add(ClUi.str(it.get("genericName")) + " "
                            + ClUi.str(it.get("strength")));
                    MmUi.picker(a, inner, ClUi.S("cl.formulary"), nm.toArray(new String[0]), ii, null);
                }
                if (!sups.isEmpty()) {
                    List<String> sn = new ArrayList<String>();
                    for (Map<String,Object> s : sups) sn.add(ClUi.str(s.get("name")));
                    MmUi.picker(a, inner, ClUi.S("cl.supplier"), sn.toArray(new String[0]), si, null);
                }
                f[0] = MmUi.field(a, inner, ClUi.S("cl.batchNo") + " *", "", false);
                f[1] = MmUi.field(a, inner, ClUi.S("cl.expiryDate") + " * (YYYY-MM-DD)", "", false);
                f[2] = MmUi.field(a, inner, ClUi.S("cl.qty") + " *", "", true);
                f[3] = MmUi.field(a, inner, ClUi.S("cl.bonusQty"), "0", true);
                f[4] = MmUi.field(a, inner, ClUi.S("cl.purchasePrice") + " ("
                        + ClUi.S("cl.perUnit") + ") *", "", true);
                f[5] = MmUi.field(a, inner, ClUi.S("cl.paidAmt"), "", true);
                f[6] = MmUi.field(a, inner, ClUi.S("cl.dateLbl") + " (YYYY-MM-DD)",
                        MmCore.todayISO(), false);
            }
        }, new Runnable() { public void run() {
            // With no active items there is nothing to purchase, so submit shows a toast and
            // returns without dismissing the form.
            if (items.isEmpty()) { Ui.toast(a, ClUi.S("cl.noItems")); return; }
            long qty = 0, bonus = 0;
            // Unparsable quantities are left at 0 rather than rejected here.
            try { qty = Long.parseLong(f[2].getText().toString().trim()); } catch (Exception ex) { }
            try { bonus = Long.parseLong(f[3].getText().toString().trim()); } catch (Exception ex) { }
            long unit = ClUi.toPaisa(f[4].getText().toString());
            // A blank paid field means paid in full: qty times unit price. For example, 10 units
            // at 1250 paisa gives 12500.
            long paid = f[5].getText().toString().trim().isEmpty() ? qty * unit
                    : ClUi.toPaisa(f[5].getText().toString());
            Map<String,Object> d = ClCore.draft(
                    "itemId", ClUi.str(items.get(ii[0]).get("id")),
                    "batchNo", f[0].getText().toString().trim(),
                    "expiryISO", f[1].getText().toString().trim(),
                    "qty", qty, "bonusQty", bonus, "unitCostPaisa", unit,
                    "paidPaisa", paid, "dateISO", f[6].getText().toString().trim(),
                    "method", "cash");
            // supplierId is added only when suppliers exist, matching the condition under which
            // the supplier picker was shown.
            if (!sups.isEmpty()) d.put("supplierId", ClUi.str(sups.get(si[0]).get("id")));
            // The form closes and the list refreshes only after a successful record; on failure
            // the entered values stay in place.
            if (ClUi.okOrToast(a, core.recordPurchase(d, ClUi.user(core)))) { MmUi.dismissForm(); a.refresh(); }
        } });
    }
}
