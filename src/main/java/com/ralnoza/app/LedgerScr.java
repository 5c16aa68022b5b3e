/*
 * Shows the general ledger for one chosen account, optionally narrowed to a single customer or
 * supplier. The selection lives in one-element arrays (sel, partyKind, partyId). The button
 * listeners change these and then call the fill runnable, which clears box and rebuilds the list
 * of journal lines with a running balance. While filling, it also stores each line as a row of
 * strings in ledRows and the header in ledHead, and the share bar reads those to build a document
 * or text. The first account in sort order is preselected and filled once when the screen is
 * created.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

class LedgerScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("ledger");
        final SkyDb db = a.db;
        LinearLayout root = Ui.page(a);
        root.addView(Ui.pageTitle(a, Str.t("ui.general.ledger")));

        // Accounts are sorted by sortOrder and then code, and both the picker and the default
        // choice follow that order.
        final List<SkyDb.Row> accts = db.query(
            "SELECT * FROM accounts ORDER BY sortOrder, code");
        // Zero stands for no account and is used only when the accounts table is empty.
        final long[] sel = {accts.isEmpty() ? 0 : accts.get(0).id};
        // An empty partyKind means no party filter, and partyId is then ignored.
        final String[] partyKind = {""};
        final long[] partyId = {0};
        final Button acctBtn = Ui.bigButton(a, Str.t("ui.choose.account"), Ui.ORANGE);
        final Button partyBtn = Ui.bigButton(a, Str.t("ui.party.filter.all"), Ui.GREY);
        final LinearLayout box = Ui.col(a);
        // These hold the last fill for sharing, and ledHead stays null until an account has been
        // filled, which the share bar checks.
        final List<String[]> ledRows = new ArrayList<String[]>();
        final String[] ledHead = new String[2];

        // Each run starts from an empty box and recomputes everything from the database, so it can
        // follow any change of selection.
        final Runnable fill = new Runnable() { public void run() {
            box.removeAllViews();
            if (sel[0] == 0) {
                box.addView(Ui.label(a, Str.t("ui.choose.an.account.first"))); return;
            }
            SkyDb.Row ar = db.one("SELECT * FROM accounts WHERE id=?", String.valueOf(sel[0]));
            // The selected id may no longer exist in the table, and that case is shown the same as
            // having no account.
            if (ar == null) {
                box.addView(Ui.label(a, Str.t("ui.choose.an.account.first"))); return;
            }
            acctBtn.setText(Str.t("ui.account.2") + ar.s("code") + " — " + ar.s("name"));
            ledHead[0] = ar.s("code") + " — " + ar.s("name");
            // The rows are cleared before the query so the shared rows match the lines on screen.
            ledRows.clear();
            // The party condition is added only when a filter is set. Lines are ordered by entry
            // date, then entry id, then line id, which fixes the order in which the running
            // balance builds up.
            String ledSql = "SELECT l.*, e.entryDate, e.memo, e.refType "
                + "FROM journalLines l JOIN journalEntries e ON e.id=l.entryId "
                + "WHERE l.accountId=?"
                + (partyKind[0].isEmpty() ? ""
                   : " AND l.partyType='" + partyKind[0] + "' AND l.partyId=" + partyId[0])
                + " ORDER BY e.entryDate, e.id, l.id";
            LinearLayout ledger = Ui.compactCard(a);
            double bal = 0;
            for (SkyDb.Row l : db.query(ledSql, String.valueOf(sel[0]))) {
                // The running balance is debit minus credit: a debit of 1000 and then a credit of
                // 300 gives 1000 and then 700, and a negative value means credits exceed debits.
                bal += l.d("debitPkr") - l.d("creditPkr");
                String who = "";
                // A name is looked up only for customer or supplier lines with a positive partyId,
                // and other party types show no name.
                if (l.l("partyId") > 0) {
                    if ("customer".equals(l.s("partyType")))
                        who = " — " + Journal.custName(db, l.l("partyId"));
                    else if ("supplier".equals(l.s("partyType")))
                        who = " — " + Journal.suppName(db, l.l("partyId"));
                }
                ledger.addView(Ui.small(a, Ui.fmtDate(l.s("entryDate")) + who + " • "
                    + l.s("memo") + Str.t("ui.debit") + Ui.money(l.d("debitPkr"))
                    + Str.t("ui.credit.2") + Ui.money(l.d("creditPkr"))
                    + Str.t("ui.balance.2") + Ui.CUR + " " + Ui.money(bal)));
                // who begins with a three-character separator (space, dash, space), which
                // substring(3) drops for the shared row. Zero amounts appear as a dash in that
                // row.
                ledRows.add(new String[]{Ui.fmtDate(l.s("entryDate")),
                    (who.isEmpty() ? "" : who.substring(3) + " • ")
                        + l.s("memo"),
                    l.d("debitPkr") > 0 ? Ui.money(l.d("debitPkr")) : "—",
                    l.d("creditPkr") > 0 ? Ui.money(l.d("creditPkr")) : "—",
                    Ui.money(bal)});
            }
            ledger.addView(Ui.text(a, Str.t("ui.final.balance.debit.credit") + Ui.CUR + " " + Ui.money(bal),
                17, Ui.BLUE, true));
            // The final balance is the last running balance, or 0 when no lines matched.
            ledHead[1] = Ui.CUR + " " + Ui.money(bal);
            box.addView(ledger);
        } };

        acctBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] names = new String[accts.size()];
                for (int i = 0; i < accts.size(); i++)
                    names[i] = accts.get(i).s("code") + " — "
                             + accts.get(i).s("name");
                new AlertDialog.Builder(a)
                    .setTitle(Str.t("ui.choose.account"))
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            sel[0] = accts.get(which).id;
                            partyKind[0] = "";   // fresh account → no party filter
                            partyId[0] = 0;
                            // The button label is reset as well, so it does not keep showing a
                            // filter that was cleared.
                            partyBtn.setText(Str.t("ui.party.filter.all"));
                            fill.run();
                        } }).show();
            } });

        // Optional party filter: matches journal lines by partyType and partyId.
        final Button partyFilterBtn = partyBtn;
        partyFilterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final List<SkyDb.Row> custs = db.query("SELECT id, name FROM customers ORDER BY name");
                final List<SkyDb.Row> supps = db.query("SELECT id, name FROM suppliers ORDER BY name");
                final List<SkyDb.Row> parties = new ArrayList<SkyDb.Row>();
                final List<String> kinds = new ArrayList<String>();
                // Customers go in before suppliers, and kinds is kept parallel to parties so one
                // index gives both the row and its type.
                for (SkyDb.Row c : custs) { parties.add(c); kinds.add("customer"); }
                for (SkyDb.Row s : supps) { parties.add(s); kinds.add("supplier"); }
                // Slot 0 is the no-filter choice, so party i sits at label i+1, and the picked
                // index is shifted back by one below.
                final String[] labels = new String[parties.size() + 1];
                labels[0] = Str.t("ui.all.no.filter");
                for (int i = 0; i < parties.size(); i++)
                    labels[i + 1] = Str.t("customer".equals(kinds.get(i)) ? "ui.customer.3"
                                                       : "document.supplier")
                                    + parties.get(i).s("name");
                new AlertDialog.Builder(a)
                    .setTitle(Str.t("ui.party.filter"))
                    .setItems(labels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            if (which == 0) { partyKind[0] = ""; partyId[0] = 0;
                                partyFilterBtn.setText(Str.t("ui.party.filter.all")); }
                            else { partyKind[0] = kinds.get(which - 1);
                                   partyId[0] = parties.get(which - 1).id;
                                   partyFilterBtn.setText(Str.t("ui.party.filter.2") + labels[which]); }
                            fill.run();
                        } }).show();
            } });

        root.addView(acctBtn);
        root.addView(partyFilterBtn);
        root.addView(box);
        root.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
            // Null is returned until an account has been filled, and fresh list copies are passed
            // so a later refill cannot change rows already handed over.
            return ledHead[0] == null ? null
                : Docs.ledgerDoc(a,ledHead[0], new ArrayList<String[]>(ledRows), ledHead[1]);
        } }, new Runnable() { public void run() {
            if (ledHead[0] == null) { Ui.toast(a, Str.t("toast.share.could.not.be.opened")); return; }
            DocRender.shareText(a, Str.t("ui.general.ledger"),
                Docs.ledgerText(a,ledHead[0], new ArrayList<String[]>(ledRows), ledHead[1]));
        } }));

        // The first fill uses the default account, before the page is returned.
        fill.run();
        AccountingScr.back(a, root);
        return Ui.scroll(a, root);
    }
}
