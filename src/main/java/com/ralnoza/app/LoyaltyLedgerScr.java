/*
 * Shows one party's loyalty balance and its ledger entries in descending id order, one card each.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

class LoyaltyLedgerScr {
    public static View create(final MainActivity activity, final long pid, String name) {
        SkyDb db = activity.db;
        LinearLayout page = Ui.page(activity);
        page.addView(Ui.text(activity, name, 19, Ui.BLUE, true));
        // The balance is the rounded sum of all the party's points, and it is shown green only
        // when positive.
        double bal = Loyalty.balance(db, pid);
        page.addView(Ui.text(activity, Str.t("v3121.loyalty.points") + ": " + Ui.num(bal) + " ★", 17, bal > 0 ? Ui.GREEN : Ui.INK, true));
        List<SkyDb.Row> entries = db.query("SELECT * FROM loyaltyLedger WHERE partyId=? ORDER BY id DESC", String.valueOf(pid));
        if (entries.isEmpty()) page.addView(Ui.emptyStateRef(activity));
        for (final SkyDb.Row l : entries) {
            LinearLayout card = Ui.compactCard(activity);
            // Any kind other than earn is shown as a redemption. Stored points are negative, so
            // abs plus a minus sign prints -50 points as −50, followed by the rupee amount.
            boolean earn = "earn".equals(l.s("kind"));
            card.addView(Ui.label(activity, Str.t(earn ? "v3121.loyalty.point.awarded" : "v3121.loyalty.redeemed") + ": "
                    + (earn ? "+" : "−") + Ui.num(Math.abs(l.d("points"))) + " ★"
                    + (earn ? "" : " • " + Ui.CUR + " " + Ui.money(l.d("amountPkr")))
                    + " • " + Ui.fmtDate(l.s("entryDate"))));
            page.addView(card);
        }
        return Ui.scroll(activity, page);
    }
}
