/*
 * Builds the security settings screen. Two buttons open SettingsScr.pinManageDialog, one for the
 * app passcode and one for the edit/delete passcode, and a second card holds three role buttons
 * that open Roles.passDialog. Every button label is chosen from the current lock or role state
 * when the screen is built, so labels change only when the screen is rebuilt, for example by
 * main.refresh after a passcode dialog.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class SettingsSecurityScr {
    public static View create(final MainActivity main) {
        main.setHelpKey("settings-security");
        final SkyDb db = main.db;
        LinearLayout c = Ui.page(main);

        LinearLayout ec = Ui.compactCard(main); ec.addView(Ui.sectionTitle(main, Str.t("ui.security")));
        // Passing false selects the app passcode in pinManageDialog; bEdit below passes true for
        // the edit/delete passcode.
        Button bPin = Ui.bigButton(main, Str.t(Profile.appLockEnabled(main)
                ? "ui.app.passcode.on.change.disable" : "ui.set.app.passcode.4.digits"), Ui.GREY);
        bPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { SettingsScr.pinManageDialog(main, false); } });
        ec.addView(bPin);
        Button bEdit = Ui.bigButton(main, Str.t(Profile.editLockEnabled(main)
                ? "ui.edit.delete.passcode.on.change" : "ui.set.separate.edit.delete.passcode"), Ui.GREY);
        bEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { SettingsScr.pinManageDialog(main, true); } });
        ec.addView(bEdit);
        c.addView(ec);

        // === Team Profiles & Roles ===
        TextView rh = Ui.text(main, Str.t("ui.team.profiles.roles"), 19, Ui.BLUE, true);
        rh.setPadding(Ui.dp(main, 10), Ui.dp(main, 12), 0, 0); c.addView(rh);
        LinearLayout rc = Ui.compactCard(main);
        rc.addView(Ui.small(main, Str.t("ui.three.profiles.each.with.its")));
        rc.addView(Ui.small(main, Str.t("ui.sales.dashboard.parties.bills.receipts")));
        rc.addView(Ui.small(main, Str.t("ui.store.dashboard.items.stock.production")));
        // Roles are addressed by index (0 owner, 1 sales, 2 store). The same index goes to
        // Roles.hasPass to pick the label suffix and to Roles.passDialog on tap.
        for (int rr = 0; rr < 3; rr++) {
            Button bp = Ui.bigButton(main, (rr == 0 ? Str.t("ui.owner.2") : rr == 1
                                ? Str.t("ui.sales.2") : Str.t("ui.store"))
                    + Str.t(Roles.hasPass(db, rr) ? "ui.passcode.on.change.remove" : "ui.set.a.passcode"), Ui.GREY);
            // A final copy of rr for the click listener.
            final int role = rr;
            bp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { Roles.passDialog(main, role); } });
            rc.addView(bp);
        }
        rc.addView(Ui.small(main, Str.t("ui.honest.note.this.restriction.is")));
        c.addView(rc);
        return Ui.scroll(main, c);
    }
}
