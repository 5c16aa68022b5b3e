/*
 * Builds one scrolling alerts page in four sections: low-stock rows from ReportBuild.lowStock,
 * negative-stock rows from ErpDashScr.negativeRows, the open-cheque count from
 * ErpDashScr.openCheques, and parties with outstanding balances. Both stock sections share one
 * click listener that pushes StockScr when Roles.can(a, 14) allows it and shows a toast otherwise.
 * A cheque count above zero adds a row that pushes ChequesScr. Each due row passes the party's
 * phone and a PartiesScr.reminderText message to PartiesScr.openReminder. A remind-all button,
 * calling PartiesScr.remindAllDue, appears only when at least one party is listed.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Alerts behind the bell: what the bell badge counts (ErpDashScr.alertCount — low stock,
 * negative stock, open cheques), each row opening its screen, then the parties with money due
 * and their WhatsApp reminders.
 */
class ErpAlertsScr {

    static View create(final MainActivity a) {
        // Matches the "alerts" entry that HelpAccounts loads.
        a.setHelpKey("alerts");
        final SkyDb db = a.db;
        LinearLayout c = Ui.page(a);
        c.addView(Ui.pageTitle(a, Str.t("alerts.title")));

        View.OnClickListener gotoStock = new View.OnClickListener() { public void onClick(View v) {
            // The role check runs on each tap, not when the page is built, so a row is always
            // shown but may only toast.
            if (Roles.can(a, 14)) a.push(new MainActivity.SF() { public View create(MainActivity aa) { return StockScr.create(aa); } });
            else Ui.toast(a, Roles.noteUr());
        } };

        // low stock
        ReportScr.Out low = ReportBuild.lowStock(a, db);
        c.addView(Ui.sectionHeader(a, Str.t("ui.low.stock") + " (" + Ui.num(low.rows.size()) + ")"));
        LinearLayout lc = Ui.card(a);
        if (low.rows.isEmpty()) lc.addView(Ui.small(a, Str.t("erp.no.low.stock")));
        for (String[] r : low.rows) {
            // Label is column 0 and the value reads column 2, then " / ", then column 3 of each
            // ReportBuild row.
            LinearLayout row = Ui.kvRow(a, r[0], r[2] + " / " + r[3], Ui.ORANGE, true);
            row.setClickable(true); row.setOnClickListener(gotoStock);
            lc.addView(row);
        }
        c.addView(lc);

        // negative stock
        List<String[]> neg = ErpDashScr.negativeRows(db);
        c.addView(Ui.sectionHeader(a, Str.t("erp.negative.stock") + " (" + Ui.num(neg.size()) + ")"));
        LinearLayout nc = Ui.card(a);
        if (neg.isEmpty()) nc.addView(Ui.small(a, Str.t("erp.no.negative.stock")));
        else nc.addView(Ui.small(a, Str.t("erp.negative.stock.note")));
        for (String[] r : neg) {
            LinearLayout row = Ui.kvRow(a, r[0], r[1], Ui.RED, true);
            row.setClickable(true); row.setOnClickListener(gotoStock);
            nc.addView(row);
        }
        c.addView(nc);

        // open cheques
        int cheques = ErpDashScr.openCheques(db);
        c.addView(Ui.sectionHeader(a, Str.t("ui.open.cheques") + " (" + Ui.num(cheques) + ")"));
        // With zero cheques only the header showing (0) appears, with no link to the register.
        if (cheques > 0) {
            c.addView(Ui.menuRow(a, Str.t("ui.cheque.register"), Ui.num(cheques) + " " + Str.t("ui.open.cheques"),
                new MainActivity.SF() { public View create(MainActivity aa) { return ChequesScr.create(aa); } }));
        }

        // parties with money due → reminders
        c.addView(Ui.sectionHeader(a, Str.t("ui.due.parties.reminder.list")));
        LinearLayout dc = Ui.card(a);
        int due = 0;
        for (final SkyDb.Row r : db.query("SELECT * FROM customers ORDER BY name")) {
            final double bal = db.customerBalance(r.id);
            // Only balances above 0.005 count, so a leftover such as 0.004 from rounding lists no
            // customer.
            if (bal > 0.005) { dc.addView(dueRow(a, r, bal, false)); due++; }
        }
        for (final SkyDb.Row r : db.query("SELECT * FROM suppliers ORDER BY name")) {
            final double bal = db.supplierBalance(r.id);
            // Suppliers are listed when below -0.005, and the row shows the negated amount, e.g. a
            // balance of -1200 displays as 1200.
            if (bal < -0.005) { dc.addView(dueRow(a, r, -bal, true)); due++; }
        }
        if (due == 0) dc.addView(Ui.small(a, Str.t("v311.remind.none")));
        c.addView(dc);
        // due counts rows from both loops, so the button appears when any customer or supplier was
        // listed.
        if (due > 0) {
            Button all = Ui.smallButton(a, Str.t("v311.remind.all"), Ui.GREEN);
            all.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { PartiesScr.remindAllDue(a); } });
            c.addView(all);
        }
        return Ui.scroll(a, c);
    }

    private static View dueRow(final MainActivity a, final SkyDb.Row r, final double amount, final boolean supplier) {
        // Colour tells the two kinds apart: orange for suppliers, green for customers.
        LinearLayout row = Ui.kvRow(a, r.s("name"), Ui.CUR + " " + Ui.money(amount), supplier ? Ui.ORANGE : Ui.GREEN, true);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            PartiesScr.openReminder(a, r.s("phone"), PartiesScr.reminderText(a, r.s("name"), amount, supplier));
        }});
        return row;
    }
}
