/*
 * Builds the bank reconciliation page for one active bank account as a single scrolling view that
 * is rebuilt from the database on every refresh. The ledger balance is the account's opening
 * balance plus the net debit-minus-credit of journal lines on the shared "bank" ledger account
 * whose party is this bank. That balance is compared with the newest stored statement snapshot.
 * Saving a statement balance, ticking or unticking a line, or picking another bank writes state
 * and then calls activity.refresh(), so every total on the page is recomputed. The static picked
 * field carries the chosen bank across those rebuilds.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Bank Reconciliation. Tick the journal lines that appeared on the bank
 * statement for a chosen account; the ledger balance is compared with the
 * latest recorded statement balance for that account.
 *
 * <p>Each tick is stored in its own table ({@code bankReconciledLines}) and
 * removed again when the tick is cleared.
 */
class BankRecScr {

    /** The bank picked last, kept across the rebuild that refresh() does. */
    static long picked;

    public static View create(final MainActivity activity) {
        activity.setHelpKey("bankrec");
        final SkyDb db = activity.db;
        LinearLayout root = Ui.page(activity);
        root.addView(Ui.pageTitle(activity, Str.t("ui.bank.reconciliation")));

        final List<SkyDb.Row> banks =
                db.query("SELECT * FROM bankAccounts WHERE isActive=1 ORDER BY id");
        // With no active bank there is no id to query by, so only a hint and the back control are
        // shown.
        if (banks.isEmpty()) {
            root.addView(Ui.label(activity, Str.t("ui.first.add.a.bank.account")));
            AccountingScr.back(activity, root);
            return Ui.scroll(activity, root);
        }
        // Single-element array so the dialog listener below can change the selected bank; it
        // starts at the bank picked last (refresh rebuilds this screen), else the first by id.
        int sel = 0;
        // The list holds only isActive=1 rows, so a picked bank that was since deactivated finds
        // no match and index 0 is used.
        for (int i = 0; i < banks.size(); i++) if (banks.get(i).id == picked) sel = i;
        final long[] bankId = {banks.get(sel).id};
        final Button bankBtn = Ui.bigButton(activity,
                Str.t("ui.bank") + banks.get(sel).s("name"), Ui.ORANGE);
        bankBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String[] names = new String[banks.size()];
                for (int i = 0; i < banks.size(); i++) names[i] = banks.get(i).s("name");
                new AlertDialog.Builder(activity)
                        .setTitle(Str.t("ui.choose.bank.account"))
                        .setItems(names, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                // Setting picked before refresh matters: the rebuild runs create
                                // again, and picked is the only value that survives it to reselect
                                // this bank.
                                bankId[0] = banks.get(which).id; picked = bankId[0];
                                bankBtn.setText(Str.t("ui.bank") + names[which]);
                                activity.refresh();
                            }
                        }).show();
            }
        });
        root.addView(bankBtn);

        // Every bank shares this one ledger account, and the queries below tell banks apart by
        // partyType='bank' and partyId.
        long banksLedger = Journal.accountId(db, "bank");
        SkyDb.Row bankAcct = db.one("SELECT * FROM bankAccounts WHERE id=?",
                String.valueOf(bankId[0]));
        // If the bank row is missing, the opening balance counts as zero.
        double openPkr = bankAcct != null ? bankAcct.d("openingBalancePkr") : 0.0;
        // Example: 5,000 in debits and 2,000 in credits give postings of 3,000, so with an opening
        // of 10,000 the ledger balance is 13,000. COALESCE turns "no lines" into 0 rather than
        // null.
        double postings = db.sum("SELECT COALESCE(SUM(debitPkr - creditPkr),0) FROM journalLines " +
                "WHERE accountId=? AND partyType='bank' AND partyId=?",
                String.valueOf(banksLedger), String.valueOf(bankId[0]));
        // These final copies let the anonymous share callbacks below read the values.
        final double openingCopy = openPkr;
        final double ledgerBal = openPkr + postings;
        // Snapshots are only inserted, never updated, so the newest date wins and, within one
        // date, the most recently inserted row wins.
        SkyDb.Row lastStmt = db.one(
                "SELECT * FROM bankStatementBalances WHERE accountId=? ORDER BY asOfDate DESC, id DESC LIMIT 1",
                String.valueOf(bankId[0]));
        LinearLayout balCard = Ui.compactCard(activity);
        balCard.addView(Ui.label(activity, Str.t("ui.account.balance.our.book") + Ui.CUR + " " + Ui.money(ledgerBal)));
        balCard.addView(Ui.small(activity, Str.t("ui.opening.balance.2") + Ui.money(openPkr) + Str.t("ui.journal.movements") + Ui.money(postings)));
        double diff = 0;
        if (lastStmt != null) {
            double stm = lastStmt.d("balancePkr");
            // A positive difference means our book is above the statement. Example: 13,000 against
            // 12,500 gives 500, shown in red. Anything under 0.01 either way counts as zero, which
            // absorbs floating-point rounding.
            diff = ledgerBal - stm;
            balCard.addView(Ui.label(activity, Str.t("ui.bank.statement.balance") + Ui.fmtDate(lastStmt.s("asOfDate")) + "): " + Ui.CUR + " " + Ui.money(stm)));
            balCard.addView(Ui.text(activity, Math.abs(diff) < 0.01 ? Str.t("ui.reconciliation.complete.difference.zero")
                    : Str.t("ui.difference.2") + Ui.CUR + " " + Ui.money(diff), 17,
                    Math.abs(diff) < 0.01 ? Ui.GREEN : Ui.RED, true));
        } else {
            balCard.addView(Ui.small(activity, Str.t("ui.no.statement.balance.recorded.yet")));
        }
        root.addView(balCard);
        final SkyDb.Row lastStmtFinal = lastStmt;
        final double ledgerBalFinal = ledgerBal;
        // The document is built only when the user shares. The plain-text share sends just the
        // ledger balance line.
        root.addView(ShareUi.bar(activity, new DocRender.Maker() {
            public DocRender.Doc make() {
                List<String> lines = new ArrayList<String>();
                lines.add(Str.t("ui.account.balance.our.book") + Ui.CUR + " " + Ui.money(ledgerBalFinal));
                lines.add(Str.t("ui.opening.balance.2") + Ui.money(openingCopy) + Str.t("ui.journal.movements") + Ui.money(postings));
                if (lastStmtFinal != null) {
                    lines.add(Str.t("ui.bank.statement.balance") + Ui.fmtDate(lastStmtFinal.s("asOfDate")) +
                            "): " + Ui.CUR + " " + Ui.money(lastStmtFinal.d("balancePkr")));
                }
                return Docs.linesDoc(activity, Str.t("ui.bank.reconciliation"), "bank-rec", lines);
            }
        }, new Runnable() {
            public void run() {
                DocRender.shareText(activity, Str.t("ui.bank.reconciliation"), Str.t("ui.account.balance.our.book") + Ui.CUR + " " + Ui.money(ledgerBalFinal));
            }
        }));

        // Statement-balance entry (append-only snapshots)
        LinearLayout stmtCard = Ui.compactCard(activity);
        stmtCard.addView(Ui.text(activity, Str.t("ui.enter.statement.balance"), 16, Ui.BLUE, true));
        final Ui.MoneyField stmBal = Ui.moneyInput(activity, Str.t("ui.balance.as.per.statement"));
        final Ui.DateField stmDate = new Ui.DateField(activity, SkyDb.today());
        stmtCard.addView(stmBal.view);
        stmtCard.addView(stmDate.view);
        Button stmSave = Ui.smallButton(activity, Str.t("ui.save.3"), Ui.BLUE);
        // Each save appends a new row for the currently selected bank. The refresh then makes the
        // page show it as the latest statement.
        stmSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ui.safe(activity, new Runnable() { public void run() {
                    ContentValues cv = new ContentValues();
                    cv.put("accountId", bankId[0]);
                    cv.put("balancePkr", stmBal.value());
                    cv.put("asOfDate", stmDate.getIso());
                    cv.put("createdAt", SkyDb.nowIso());
                    db.insert("bankStatementBalances", cv);
                    activity.refresh();
                }});
            }
        });
        stmtCard.addView(stmSave);
        root.addView(stmtCard);

        // Inline reconciliation watch
        root.addView(Ui.sectionTitle(activity, Str.t("ui.reconcile.entries.appeared.in.the")));
        // Only the 200 newest lines are listed for ticking. The reconciled total below has no such
        // limit, so older ticked lines still count.
        List<SkyDb.Row> lines = db.query(
                "SELECT l.*, e.entryDate, e.memo FROM journalLines l " +
                "JOIN journalEntries e ON e.id=l.entryId " +
                "WHERE l.accountId=? AND l.partyType='bank' AND l.partyId=? " +
                "ORDER BY e.entryDate DESC, l.id DESC LIMIT 200",
                String.valueOf(banksLedger), String.valueOf(bankId[0]));
        for (final SkyDb.Row ln : lines) {
            // One lookup per listed line decides whether its box starts ticked.
            SkyDb.Row rec = db.one("SELECT id FROM bankReconciledLines WHERE journalLineId=?",
                    String.valueOf(ln.id));
            LinearLayout card = Ui.compactCard(activity);
            LinearLayout head = Ui.row(activity);
            final CheckBox cb = new CheckBox(activity);
            cb.setChecked(rec != null);
            final long lineId = ln.id;
            cb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The tick writes straight to the table, then the screen is rebuilt so the
                    // reconciled total below reflects it.
                    if (cb.isChecked()) {
                        ContentValues cv = new ContentValues();
                        cv.put("journalLineId", lineId);
                        cv.put("createdAt", SkyDb.nowIso());
                        // The tick stores only the journal line id. The bank is found again
                        // through the join in the reconciled sum.
                        db.getWritableDatabase().insert("bankReconciledLines", null, cv);
                    } else {
                        // Unticking deletes every row for that line id.
                        db.getWritableDatabase().delete("bankReconciledLines",
                                "journalLineId=?", new String[]{String.valueOf(lineId)});
                    }
                    activity.refresh();
                }
            });
            head.addView(cb);
            LinearLayout info = Ui.col(activity);
            info.addView(Ui.text(activity, Ui.fmtDate(ln.s("entryDate")) + " \u2014 " + ln.s("memo"),
                    15, Ui.INK, true));
            // Any line with a debit is labelled a deposit, and any other is a withdrawal. The
            // amount shown is the larger side. Example: debit 0 and credit 750 show as a
            // withdrawal of 750.
            info.addView(Ui.small(activity, (ln.d("debitPkr") > 0 ? Str.t("ui.deposit") : Str.t("ui.withdrawal"))
                    + Ui.CUR + " " + Ui.money(Math.max(ln.d("debitPkr"), ln.d("creditPkr")))));
            head.addView(info, Ui.lpW(1));
            card.addView(head);
            root.addView(card);
        }
        // The reconciled balance is the opening balance plus the net of ticked lines only.
        // Example: an opening of 10,000 and one ticked deposit of 5,000 give 15,000. It can be
        // compared with the statement balance above.
        double reconciled = openPkr + db.sum(
                "SELECT COALESCE(SUM(l.debitPkr - l.creditPkr),0) FROM journalLines l " +
                "JOIN bankReconciledLines br ON br.journalLineId=l.id " +
                "WHERE l.accountId=? AND l.partyType='bank' AND l.partyId=?",
                String.valueOf(banksLedger), String.valueOf(bankId[0]));
        LinearLayout recCard = Ui.compactCard(activity);
        recCard.addView(Ui.text(activity, Str.t("ui.reconciled.balance.from.entries") + Ui.CUR + " " + Ui.money(reconciled),
                17, Ui.BLUE, true));
        root.addView(recCard);

        AccountingScr.back(activity, root);
        return Ui.scroll(activity, root);
    }
}
