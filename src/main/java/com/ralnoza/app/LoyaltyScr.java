/*
 * Combines the loyalty settings form with a list of customers whose net points are not zero.
 * Saving writes the three settings to Profile and refreshes the screen. Tapping a customer opens
 * LoyaltyLedgerScr for that party.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

class LoyaltyScr {
    public static View create(final MainActivity activity) {
        SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.text(activity, Str.t("v3121.loyalty.points"), 20, Ui.BLUE, true));

        LinearLayout card = Ui.compactCard(activity);
        final CheckBox onCb = new CheckBox(activity);
        onCb.setText(Str.t("v3121.loyalty.enable"));
        onCb.setTextSize(15);
        onCb.setChecked(Profile.loyaltyOn(activity));
        card.addView(onCb);
        card.addView(Ui.label(activity, Str.t("v3121.loyalty.earn.rate")));
        final EditText earnEt = Ui.input(activity, Str.t("v3121.loyalty.earn.rate"), true);
        // The fields start from the stored rates and are read back on save.
        earnEt.setText(Ui.num(Profile.loyaltyEarnPer1000(activity)));
        card.addView(earnEt);
        card.addView(Ui.label(activity, Str.t("v3121.loyalty.redeem.rate")));
        final EditText rsEt = Ui.input(activity, Str.t("v3121.loyalty.redeem.rate"), true);
        rsEt.setText(Ui.num(Profile.loyaltyRedeemRs(activity)));
        card.addView(rsEt);
        Button save = Ui.bigButton(activity, Str.t("ui.save.4"), Ui.BLUE);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.safe(activity, new Runnable() { public void run() {
                // The three settings are written together and only on save, so ticking the
                // checkbox alone stores nothing.
                Profile.setLoyaltyOn(activity, onCb.isChecked());
                Profile.setLoyaltyEarnPer1000(activity, Ui.parse(earnEt.getText().toString(), 1.0));
                Profile.setLoyaltyRedeemRs(activity, Ui.parse(rsEt.getText().toString(), 1.0));
                Ui.toast(activity, Str.t("toast.saved.3"));
                activity.refresh();
            }});
        }});
        card.addView(save);
        page.addView(card);

        // The inner JOIN lists only customers with at least one ledger row. HAVING pts<>0 drops
        // those whose earn and redeem entries cancel out.
        List<SkyDb.Row> parties = db.query("SELECT c.id, c.name, COALESCE(SUM(l.points),0) AS pts FROM customers c " +
                "JOIN loyaltyLedger l ON l.partyId=c.id GROUP BY c.id, c.name HAVING pts<>0 ORDER BY c.name");
        if (parties.isEmpty()) page.addView(Ui.emptyStateRef(activity));
        for (final SkyDb.Row p : parties) {
            LinearLayout pc = Ui.compactCard(activity);
            LinearLayout row = Ui.row(activity);
            row.addView(Ui.text(activity, p.s("name"), 16, Ui.INK, true), Ui.lpW(1));
            row.addView(Ui.text(activity, Ui.num(p.d("pts")) + " ★", 16,
                    p.d("pts") > 0 ? Ui.GREEN : Ui.RED, true));
            pc.addView(row);
            // Redeemable points turn a negative balance into 0 and are valued at the current
            // redeem rate: 120 points at 0.5 gives 60, while -10 points gives 0.
            pc.addView(Ui.small(activity, Str.t("v3121.loyalty.redeemable") + ": "
                    + Ui.num(Math.max(0, p.d("pts"))) + " • " + Ui.CUR + " "
                    + Ui.money(Math.max(0, p.d("pts")) * Profile.loyaltyRedeemRs(activity))));
            pc.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // The row's id and name are captured so the ledger page shows this customer.
                activity.push(new MainActivity.SF() { public View create(MainActivity a) { return LoyaltyLedgerScr.create(a, p.id, p.s("name")); } });
            }});
            page.addView(pc);
        }
        return Ui.scroll(activity, page);
    }
}
