package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Budgets: account-wise monthly budget vs actual for income and expense accounts (AdvancedAcct budgets). */
class BudgetsScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("accounting");
        final SkyDb db = a.db;
        LinearLayout page = Ui.page(a);
        page.addView(Ui.pageTitle(a, Str.t("ui.budget.vs.actual")));
        final String[] month = {SkyDb.today().substring(0, 7)};
        final android.widget.TextView monthTv = Ui.text(a, "", 17, Ui.BLUE, true);
        page.addView(monthTv);
        final LinearLayout box = Ui.col(a);
        final Runnable[] fill = new Runnable[1];
        fill[0] = new Runnable() { public void run() {
            box.removeAllViews();
            monthTv.setText(month[0]);
            for (String type : new String[]{"income", "expense"}) {
                box.addView(Ui.sectionTitle(a, Str.t("income".equals(type) ? "ui.income" : "ui.expenses")));
                for (final SkyDb.Row ac : db.query("SELECT * FROM accounts WHERE type=? AND isActive=1 ORDER BY sortOrder, code", type)) {
                    double budget = AdvancedAcct.budgetFor(db, ac.id, month[0]);
                    double actual = AdvancedAcct.rs(AdvancedAcct.budgetActualP(db, ac.id, month[0]));
                    double variance = actual - budget;
                    // Over budget is good for income and bad for an expense.
                    boolean fav = "income".equals(type) ? variance >= 0 : variance <= 0;
                    LinearLayout card = Ui.compactCard(a);
                    card.addView(Ui.text(a, ac.s("code") + " \u2014 " + ac.s("name"), 15, Ui.INK, true));
                    card.addView(Ui.small(a, Str.t("ui.budget") + ": " + Ui.CUR + " " + Ui.money(budget)
                            + " \u2022 " + Str.t("ui.actual") + ": " + Ui.CUR + " " + Ui.money(actual)));
                    if (budget != 0 || actual != 0)
                        card.addView(Ui.text(a, Str.t("p7.variance") + ": " + Ui.CUR + " " + Ui.money(variance), 14, fav ? Ui.GREEN : Ui.RED, true));
                    card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { edit(a, ac, month[0], fill[0]); } });
                    box.addView(card);
                }
            }
        } };
        LinearLayout nav = Ui.row(a);
        Button prev = Ui.smallButton(a, Str.t("ui.previous.month"), Ui.GREY);
        Button next = Ui.smallButton(a, Str.t("ui.next.month"), Ui.GREY);
        prev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { month[0] = ExpensesScr.shiftMonth(month[0], -1); fill[0].run(); } });
        next.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { month[0] = ExpensesScr.shiftMonth(month[0], 1); fill[0].run(); } });
        nav.addView(prev, Ui.lpW(1)); nav.addView(next, Ui.lpW(1));
        page.addView(nav);
        page.addView(Ui.small(a, Str.t("ui.tap.an.account.to.set")));
        page.addView(box);
        fill[0].run();
        AccountingScr.back(a, page);
        return Ui.scroll(a, page);
    }

    /** Dialog to set one account's budget for the month. */
    static void edit(final MainActivity a, final SkyDb.Row ac, final String ym, final Runnable done) {
        final EditText et = Ui.input(a, Str.t("ui.amount"), true);
        et.setText(Ui.num(AdvancedAcct.budgetFor(a.db, ac.id, ym)));
        new AlertDialog.Builder(a).setTitle(Str.t("ui.budget") + " \u2014 " + ac.s("name") + " (" + ym + ")").setView(et)
                .setPositiveButton(Str.t("ui.save.3"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        Ui.safe(a, new Runnable() { public void run() {
                            AdvancedAcct.budgetSet(a.db, ac.id, ym, Ui.parse(et.getText().toString(), 0));
                            done.run();
                        } });
                    }
                }).setNegativeButton(Str.t("ui.cancel"), null).show();
    }
}
