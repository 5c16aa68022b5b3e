/*
 * Production settings page that keeps the cost-allocation basis and two monthly cost pools as
 * database settings. Picking a basis saves it as soon as an entry is tapped and updates the button
 * text in place. The two pool amounts are saved only when the Save button is pressed.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Production Settings. Owns: basis for allocating shared costs,
 *  the rent pool (per month), and the machinery/repairs pool (per month). */
class MfgSettingsScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("mfgsettings");
        final SkyDb db = a.db;
        LinearLayout lay = Ui.page(a);
        lay.addView(Ui.pageTitle(a, Str.t("ui.production.settings")));

        // Basis selector
        LinearLayout bc = Ui.compactCard(a); bc.addView(Ui.text(a, Str.t("ui.basis.for.allocating.shared.costs"), 17, Ui.BLUE, true));
        // basis holds the stored keys and bl the matching labels by index, so the dialog's index
        // maps straight to a key.
        final String[] basis = {"quantity","weight","machine_hours"};
        final String[] bl = {Str.t("ui.quantity.planned.bags"), Str.t("ui.weight.raw.material.kg"), Str.t("ui.machine.hours")};
        String cur = db.getSetting("allocation_basis","quantity");
        // Finds the index of the stored key and stays at 0 (quantity) if the stored value is not
        // one of the three; "weight" gives 1.
        int sel = 0; for (int i=0;i<3;i++) if (basis[i].equals(cur)) sel=i;
        final int[] selRef = {sel};
        final Button bb = Ui.bigButton(a, Str.t("ui.basis") + bl[sel], Ui.ORANGE);
        bb.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            new AlertDialog.Builder(a).setTitle(Str.t("ui.allocation.basis")).setItems(bl,
                new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int which) {
                    selRef[0]=which; db.setSetting("allocation_basis", basis[which]); bb.setText(Str.t("ui.basis") + bl[which]); } }).show();
        }});
        bc.addView(bb); lay.addView(bc);

        // Standard monthly pools
        LinearLayout pc = Ui.compactCard(a); pc.addView(Ui.text(a, Str.t("ui.standard.monthly.pools.will.come"), 17, Ui.BLUE, true));
        final Ui.MoneyField rentPool = Ui.moneyInput(a, Str.t("ui.rent.pool.monthly"));
        // An unset pool shows 0.
        rentPool.et.setText(Ui.num(db.getSettingD("manufacturing_rent_pool", 0)));
        final Ui.MoneyField machPool = Ui.moneyInput(a, Str.t("ui.machinery.repairs.pool.monthly"));
        machPool.et.setText(Ui.num(db.getSettingD("manufacturing_machinery_pool", 0)));
        pc.addView(rentPool.view); pc.addView(machPool.view);
        Button sp = Ui.smallButton(a, Str.t("ui.save.3"), Ui.BLUE);
        sp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Both pools are saved together as String.valueOf of the parsed double, so 1500 is
            // stored as "1500.0".
            db.setSetting("manufacturing_rent_pool", String.valueOf(rentPool.value()));
            db.setSetting("manufacturing_machinery_pool", String.valueOf(machPool.value()));
            Ui.toast(a, Str.t("toast.pools.saved")); } });
        pc.addView(sp); lay.addView(pc);

        lay.addView(Ui.small(a, Str.t("ui.the.monthly.fixed.cost.electricity")));

        AccountingScr.back(a, lay);
        return Ui.scroll(a, lay);
    }
}
