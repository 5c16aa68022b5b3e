/*
 * Shows the chart of accounts: every account, ordered by sortOrder then code, becomes a card with
 * code and name, type label, a standard or custom marker and a closed marker when inactive, plus
 * its balance as of today from AccountingScr.displayBalance. Negative balances show in red, all
 * others in blue. Only accounts with isSystem 0 get an edit button, which opens AccountFormScr
 * with that account id; the add button opens the same form with id 0.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Chart of accounts: balance per account as of today. Custom accounts can be
 *  edited and new ones added. */
class ChartScr {

    public static View create(final MainActivity act) {
        act.setHelpKey("chart");
        SkyDb db = act.db;
        LinearLayout page = Ui.page(act);
        page.addView(Ui.pageTitle(act, Str.t("ui.chart.of.accounts")));
        // Today's date is taken once so every card's balance is computed as of the same day.
        String today = SkyDb.today();
        for (SkyDb.Row a : db.query("SELECT * FROM accounts ORDER BY sortOrder, code")) {
            double balance = AccountingScr.displayBalance(db, a, today);
            LinearLayout card = Ui.compactCard(act);
            LinearLayout top = Ui.row(act);
            LinearLayout meta = Ui.col(act);
            meta.addView(Ui.text(act, a.s("code") + " \u2014 " + a.s("name"), 16, Ui.INK, true));
            meta.addView(Ui.small(act, AccountingScr.typeUr(a.s("type"))
                + Str.t(a.l("isSystem") == 1 ? "ui.standard.account" : "ui.custom.account")
                + (a.l("isActive") == 0 ? Str.t("ui.closed.2") : "")));
            top.addView(meta, Ui.lpW(1));
            top.addView(Ui.text(act, Ui.CUR + " " + Ui.money(balance), 16,
                balance < 0 ? Ui.RED : Ui.BLUE, true));
            card.addView(top);
            if (a.l("isSystem") == 0) {
                Button edit = Ui.smallButton(act, Str.t("ui.edit"), Ui.GREY);
                // The inner create method's parameter a hides the loop's account row, so the id is
                // copied into this final local for the click handler.
                final long eid = a.id;
                edit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { act.push(new MainActivity.SF() {
                       public View create(MainActivity a) { return AccountFormScr.create(a, eid); }}); }});
                card.addView(edit);
            }
            page.addView(card);
        }
        Button add = Ui.bigButton(act, Str.t("ui.add.new.account"), Ui.GREEN);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { act.push(new MainActivity.SF() {
               public View create(MainActivity a) { return AccountFormScr.create(a, 0); }}); }});
        page.addView(add);
        AccountingScr.back(act, page);
        return Ui.scroll(act, page);
    }
}
