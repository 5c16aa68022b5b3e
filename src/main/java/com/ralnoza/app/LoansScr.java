/*
 * Shows the loan ledger: every journal line on an account with systemKey 'loan' or code '2100', in
 * entry order, with the total and a running balance. One query feeds both the total card and the
 * per-line cards. A share bar exports the lines as a document or the total as text, and the add
 * button opens manual journal entry.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LoansScr {

    public static View create(final MainActivity a) {
        a.setHelpKey("loans");
        final SkyDb db = a.db;
        Journal.reconcile(db);
        LinearLayout root = Ui.page(a);
        root.addView(Ui.pageTitle(a, Str.t("v3111.loans.title")));

        String sql = "SELECT l.*, e.entryDate, e.memo FROM journalLines l "
                + "JOIN journalEntries e ON e.id=l.entryId "
                + "JOIN accounts ac ON ac.id=l.accountId "
                + "WHERE ac.systemKey='loan' OR ac.code='2100' "
                + "ORDER BY e.entryDate, e.id, l.id";
        List<SkyDb.Row> rows = db.query(sql);
        double balance = 0;
        // Balance is credit minus debit, so an amount owed is positive. Credits of 50,000 and a
        // debit of 10,000 give 40,000, shown in red; zero or negative is shown in green.
        for (SkyDb.Row r : rows) balance += r.d("creditPkr") - r.d("debitPkr");

        LinearLayout sum = Ui.compactCard(a);
        sum.addView(Ui.text(a, Str.t("v3111.loans.total") + Ui.CUR + " " + Ui.money(balance),
                18, balance > 0 ? Ui.RED : Ui.GREEN, true));
        root.addView(sum);
        final double outBalance = balance;
        // The document re-runs the query when it is made, so its lines reflect the database at
        // share time. Its heading total, and the text share, use the balance computed when the
        // screen was built.
        root.addView(ShareUi.bar(a, new DocRender.Maker() {
            @Override
            public DocRender.Doc make() {
                List<String> lines = new ArrayList<>();
                lines.add(Str.t("v3111.loans.total") + Ui.CUR + " " + Ui.money(outBalance));
                for (SkyDb.Row r : db.query(sql))
                    lines.add(r.s("entryDate") + " — " + r.s("memo") + " — "
                            + Ui.money(r.d("creditPkr") - r.d("debitPkr")));
                return Docs.linesDoc(a, Str.t("v3111.loans.title"), "loans", lines);
            }
        }, new Runnable() {
            @Override
            public void run() {
                DocRender.shareText(a, Str.t("v3111.loans.title"),
                        Str.t("v3111.loans.total") + Ui.CUR + " " + Ui.money(outBalance));
            }
        }));

        Button add = Ui.bigButton(a, Str.t("v3111.loans.add"), Ui.GREEN);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a.push(new MainActivity.SF() {
                    public View create(MainActivity act) {
                        return ManualEntryScr.create(act);
                    }
                });
            }
        });
        root.addView(add);

        if (rows.isEmpty()) {
            root.addView(Ui.label(a, Str.t("v3111.loans.empty")));
        } else {
            // Repeats the same sum in row order, so the last card's running balance equals the
            // total above.
            double run = 0;
            for (SkyDb.Row r : rows) {
                run += r.d("creditPkr") - r.d("debitPkr");
                LinearLayout c = Ui.compactCard(a);
                c.addView(Ui.text(a, Ui.fmtDate(r.s("entryDate"))
                        + (r.s("memo").isEmpty() ? "" : " — " + r.s("memo")), 15, Ui.INK, true));
                StringBuilder m = new StringBuilder();
                // The Dr and Cr parts appear only when non-zero, and the note is added only if
                // present.
                if (r.d("debitPkr") != 0) m.append("Dr ").append(Ui.CUR).append(" ").append(Ui.money(r.d("debitPkr"))).append("  ");
                if (r.d("creditPkr") != 0) m.append("Cr ").append(Ui.CUR).append(" ").append(Ui.money(r.d("creditPkr")));
                if (!r.s("note").isEmpty()) m.append(" • ").append(r.s("note"));
                c.addView(Ui.small(a, m.toString()));
                c.addView(Ui.small(a, Str.t("v3111.loans.balance") + Ui.CUR + " " + Ui.money(run)));
                root.addView(c);
            }
        }
        return Ui.scroll(a, root);
    }
}
