/*
 * Builds the app's finance screens as scrollable views. The main page summarises fee
 * reconciliation and the trial balance, then lists accounts, cash and bank books, journal entries,
 * budgets and expenses; the approvals page covers concessions, pending expenses and leave
 * requests. All data comes from the ScCore that ScUi.core returns. Every write goes back through
 * it (postJournal, addExpense, addBudget, addConcession, decideExpense, decideConcession) with the
 * current user. Buttons that change data appear only when the core grants finance or approval
 * rights, and after a successful write the activity is refreshed so the page is rebuilt from the
 * core.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Map;

/** Finance screens: ledger, books, budgets, expenses, concessions, approvals. */
public class ScFinanceScr {

    /**
     * Builds the main finance page top to bottom, so the order of addView calls is the on-screen
     * order. reconcileFees and trialBalance are each read once, and the trial map feeds both the
     * summary card and the per-account table further down.
     */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("sc-finance");
        final ScCore core = ScUi.core(activity);
        LinearLayout root = Ui.page(activity);
        root.addView(MmUi.head(activity, ScUi.S("sc.finance")));
        ScUi.readonlyBanner(activity, root, core);

        Map<String, Object> recon = core.reconcileFees();
        Map<String, Object> trial = core.trialBalance();
        LinearLayout summary = Ui.card(activity);
        // The tick or cross depends only on the "reconciled" entry; totals are stored as paisa
        // longs and formatted for display by ScUi.money.
        MmUi.kv(activity, summary, ScUi.S("sc.reconciled"), ScUi.tru(recon.get("reconciled")) ? "✓" : "✗");
        MmUi.kv(activity, summary, ScUi.S("sc.tb.dr"), ScUi.money(ScUi.lng(trial.get("debitPaisa"))));
        MmUi.kv(activity, summary, ScUi.S("sc.tb.cr"), ScUi.money(ScUi.lng(trial.get("creditPaisa"))));
        root.addView(summary);

        // The journal, expense and budget buttons are added only for users with finance rights;
        // the first two sit side by side in one row with different chipLp flags, the budget button
        // on its own below.
        if (core.canFinance()) {
            LinearLayout row = Ui.row(activity);
            Button jr = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.journal"));
            jr.setLayoutParams(Ui.chipLp(activity, true));
            jr.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { journalForm(activity, core); } });
            row.addView(jr);
            Button exp = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.expense"));
            exp.setLayoutParams(Ui.chipLp(activity, false));
            exp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { expenseForm(activity, core); } });
            row.addView(exp);
            root.addView(row);
            Button bud = Ui.bigButton(activity, "＋ " + ScUi.S("sc.budget"), Ui.BTN_BG);
            bud.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { budgetForm(activity, core); } });
            root.addView(bud);
        }

        root.addView(MmUi.section(activity, ScUi.S("sc.coa")));
        // The chart of accounts is shown as one plain label per live account, giving its code,
        // both names and its type.
        for (Map<String, Object> a : core.live("accounts")) {
            root.addView(Ui.label(activity, "• " + ScUi.str(a.get("code")) + " — "
                    + ScUi.str(a.get("nameUr")) + " / " + ScUi.str(a.get("nameEn")) + " (" + ScUi.str(a.get("type")) + ")"));
        }
        root.addView(MmUi.section(activity, ScUi.S("sc.trial.balance")));
        // Each trial balance row becomes a three-column string row of account code, debit and
        // credit; listMaps turns the "rows" entry into a list of maps first.
        java.util.List<String[]> tb = new java.util.ArrayList<String[]>();
        for (Map<String, Object> r : ScCore.listMaps(trial.get("rows"))) {
            tb.add(new String[] { ScUi.str(r.get("accountCode")), ScUi.money(ScUi.lng(r.get("debitPaisa"))), ScUi.money(ScUi.lng(r.get("creditPaisa"))) });
        }
        MmUi.table(activity, root, new String[] { ScUi.S("sc.account"), ScUi.S("sc.tb.dr"), ScUi.S("sc.tb.cr") }, tb);

        root.addView(MmUi.section(activity, ScUi.S("sc.cashbook")));
        // The cash and bank books share the same five-column layout through bookTable.
        bookTable(activity, root, core.cashBook());
        root.addView(MmUi.section(activity, ScUi.S("sc.bankbook")));
        bookTable(activity, root, core.bankBook());

        root.addView(MmUi.section(activity, ScUi.S("sc.journal")));
        // Journal entries and budgets are read-only one-line labels; budgets show their amount and
        // period label.
        for (Map<String, Object> j : core.live("journalEntries")) {
            root.addView(Ui.label(activity, "• " + ScUi.str(j.get("journalNo")) + " — " + ScUi.str(j.get("memo"))
                    + " • " + ScUi.str(j.get("dateISO"))));
        }
        root.addView(MmUi.section(activity, ScUi.S("sc.budgets")));
        for (Map<String, Object> b : core.live("budgets")) {
            root.addView(Ui.label(activity, "• " + ScUi.str(b.get("name")) + " — "
                    + ScUi.money(ScUi.lng(b.get("amountPaisa"))) + " • " + ScUi.str(b.get("periodLabel"))));
        }
        root.addView(MmUi.section(activity, ScUi.S("sc.expenses")));
        // Each expense card offers actions by status: "pending" gets approve, "approved" gets pay,
        // and any other status gets none. e is final so the Runnables can capture it.
        for (final Map<String, Object> e : core.live("expenses")) {
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, ScUi.str(e.get("title")) + " • " + ScUi.money(ScUi.lng(e.get("amountPaisa"))),
                    15f, Ui.INK, true));
            card.addView(Ui.small(activity, ScUi.str(e.get("status")) + " • " + ScUi.str(e.get("accountCode"))
                    + " • " + ScUi.str(e.get("dateISO"))));
            if (core.canFinance()) {
                LinearLayout acts = Ui.row(activity);
                if ("pending".equals(ScUi.str(e.get("status")))) {
                    acts.addView(ScPeopleScr.act(activity, ScUi.S("sc.approve"), new Runnable() {
                        public void run() { decide(activity, core, e, "approve"); } }));
                }
                if ("approved".equals(ScUi.str(e.get("status")))) {
                    acts.addView(ScPeopleScr.act(activity, ScUi.S("sc.pay"), new Runnable() {
                        public void run() { decide(activity, core, e, "pay"); } }));
                }
                // The action row is attached only when at least one button was added, so a card
                // whose status offers no action gets no empty row.
                if (acts.getChildCount() > 0) card.addView(acts);
            }
            root.addView(card);
        }
        // The approvals button is not gated by canFinance; it pushes a screen factory, so the
        // approvals page is built only when the user navigates to it.
        Button appr = Ui.bigButton(activity, "✔ " + ScUi.S("sc.approvals"), Ui.BTN_BG);
        appr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.push(new MainActivity.SF() {
                    public View create(MainActivity act) { return approvals(act); } });
            }
        });
        root.addView(appr);
        return Ui.scroll(activity, root);
    }

    /**
     * Turns book rows into a table with journal number, date, memo, debit and credit columns;
     * debit and credit are paisa longs passed through ScUi.money.
     */
    static void bookTable(MainActivity activity, LinearLayout root, java.util.List<Map<String, Object>> rows) {
        java.util.List<String[]> table = new java.util.ArrayList<String[]>();
        for (Map<String, Object> r : rows) {
            table.add(new String[] { ScUi.str(r.get("journalNo")), ScUi.str(r.get("dateISO")), ScUi.str(r.get("memo")),
                    ScUi.money(ScUi.lng(r.get("debitPaisa"))), ScUi.money(ScUi.lng(r.get("creditPaisa"))) });
        }
        MmUi.table(activity, root, new String[] { "JE", ScUi.S("sc.date"), ScUi.S("sc.memo"),
                ScUi.S("sc.tb.dr"), ScUi.S("sc.tb.cr") }, table);
    }

    /**
     * Sends the expense id and the verb ("approve" or "pay", as chosen in create) to decideExpense
     * with the current user. The page is refreshed only when okOrToast returns true, so a failed
     * decision leaves the screen unchanged.
     */
    static void decide(MainActivity activity, ScCore core, final Map<String, Object> e, String verb) {
        ScCore.Result r = core.decideExpense(ScUi.str(e.get("id")), verb, ScUi.user(core));
        if (ScUi.okOrToast(activity, r)) activity.refresh();
    }

    /**
     * Builds the approvals page. Only concessions can be decided here, and only by users with
     * approval rights while the concession is pending; pending expenses and leave requests are
     * listed as text without actions.
     */
    public static View approvals(final MainActivity activity) {
        activity.setHelpKey("sc-approvals");
        final ScCore core = ScUi.core(activity);
        LinearLayout root = Ui.page(activity);
        root.addView(MmUi.head(activity, "✔ " + ScUi.S("sc.approvals")));
        ScUi.readonlyBanner(activity, root, core);
        if (core.canFinance()) {
            // Adding a concession needs finance rights while deciding one needs canApprove, so one
            // user may be able to do one and not the other.
            Button add = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.concession"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { concessionForm(activity, core); } });
            root.addView(add);
        }
        root.addView(MmUi.section(activity, ScUi.S("sc.concessions")));
        for (final Map<String, Object> c : core.live("concessions")) {
            LinearLayout card = Ui.compactCard(activity);
            // studentName turns the stored studentId into the name shown on the card.
            card.addView(Ui.text(activity, ScUi.studentName(core, ScUi.str(c.get("studentId"))) + " • "
                    + ScUi.money(ScUi.lng(c.get("amountPaisa"))), 15f, Ui.INK, true));
            card.addView(Ui.small(activity, ScUi.str(c.get("status")) + " • " + ScUi.str(c.get("reason"))));
            if (core.canApprove() && "pending".equals(ScUi.str(c.get("status")))) {
                LinearLayout acts = Ui.row(activity);
                acts.addView(ScPeopleScr.act(activity, ScUi.S("sc.approve"), new Runnable() {
                    public void run() {
                        ScCore.Result r = core.decideConcession(ScUi.str(c.get("id")), "approve", ScUi.user(core));
                        if (ScUi.okOrToast(activity, r)) activity.refresh(); } }));
                acts.addView(ScPeopleScr.act(activity, ScUi.S("sc.reject"), new Runnable() {
                    public void run() {
                        ScCore.Result r = core.decideConcession(ScUi.str(c.get("id")), "reject", ScUi.user(core));
                        if (ScUi.okOrToast(activity, r)) activity.refresh(); } }));
                card.addView(acts);
            }
            root.addView(card);
        }
        root.addView(MmUi.section(activity, ScUi.S("sc.expenses")));
        for (Map<String, Object> e : core.live("expenses")) {
            // Only expenses still "pending" are listed here; expenses in other statuses are
            // visible on the main finance page.
            if ("pending".equals(ScUi.str(e.get("status")))) {
                root.addView(Ui.label(activity, "• " + ScUi.str(e.get("title")) + " — " + ScUi.money(ScUi.lng(e.get("amountPaisa")))));
            }
        }
        root.addView(MmUi.section(activity, ScUi.S("sc.leaves")));
        for (Map<String, Object> l : core.live("leaveRequests")) {
            if ("pending".equals(ScUi.str(l.get("status")))) {
                root.addView(Ui.label(activity, "• " + ScUi.str(l.get("fromISO")) + " → " + ScUi.str(l.get("toISO"))
                        + " — " + ScUi.str(l.get("reason"))));
            }
        }
        return Ui.scroll(activity, root);
    }

    // ---- forms ----

    static void journalForm(final MainActivity activity, final ScCore core) {
        // One-element arrays hold the fields and picker indices so the anonymous FormBody and
        // Runnable can share them. Each picker is handed its index array and the submit Runnable
        // reads the index back from it.
        final EditText[] f = new EditText[2];
        final java.util.List<Map<String, Object>> accounts = core.live("accounts");
        String[] names = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            names[i] = ScUi.str(accounts.get(i).get("code")) + " " + ScUi.str(accounts.get(i).get("nameEn"));
        }
        // Debit defaults to the first account and credit to the second, so with two or more
        // accounts the defaults name different accounts.
        final int[] dr = new int[] { 0 }, cr = new int[] { 1 };
        MmUi.form(activity, ScUi.S("sc.journal"), new MmUi.FormBody() {
            public void build(LinearLayout form) {
                f[0] = MmUi.field(activity, form, ScUi.S("sc.memo"), "", false);
                MmUi.picker(activity, form, ScUi.S("sc.tb.dr"), names, dr, null);
                MmUi.picker(activity, form, ScUi.S("sc.tb.cr"), names, cr, null);
                f[1] = MmUi.field(activity, form, ScUi.S("sc.amount") + " (Rs)", "", true);
            }
        }, new Runnable() {
            public void run() {
                // At least two accounts are required because the default credit index is 1; with
                // fewer, the form shows the no-records toast and posts nothing.
                if (accounts.size() < 2) { Ui.toast(activity, ScUi.S("sc.no.records")); return; }
                // Rupees become paisa by multiplying by 100 and rounding; for example, 12.345
                // gives 1234.5, which rounds to 1235 paisa. parseNum is given 0.0 as its fallback.
                long paisa = Math.round(MmUi.parseNum(f[1], 0.0) * 100.0);
                // The entry has exactly two lines carrying the same paisa amount, one as debit and
                // one as credit, so the entry's debits and credits are equal.
                java.util.List<Map<String, Object>> lines = new java.util.ArrayList<Map<String, Object>>();
                lines.add(ScCore.draft("accountCode", ScUi.str(accounts.get(dr[0]).get("code")),
                        "debitPaisa", paisa, "creditPaisa", 0L));
                lines.add(ScCore.draft("accountCode", ScUi.str(accounts.get(cr[0]).get("code")),
                        "debitPaisa", 0L, "creditPaisa", paisa));
                ScCore.Result r = core.postJournal(ScCore.draft("memo", f[0].getText().toString().trim(),
                        "lines", lines), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }

    static void expenseForm(final MainActivity activity, final ScCore core) {
        final EditText[] f = new EditText[2];
        final java.util.List<Map<String, Object>> accounts = core.live("accounts");
        String[] names = new String[accounts.size()];
        for (int i = 0; i < accounts.size(); i++) {
            names[i] = ScUi.str(accounts.get(i).get("code")) + " " + ScUi.str(accounts.get(i).get("nameEn"));
        }
        // The account picker starts at index 10. At submit the index is capped at the last
        // account, so with 4 accounts an index of 10 becomes 3.
        final int[] acc = new int[] { 10 };
        MmUi.form(activity, ScUi.S("sc.expense"), new MmUi.FormBody() {
            public void build(LinearLayout form) {
                f[0] = MmUi.field(activity, form, ScUi.S("sc.name"), "", false);
                MmUi.picker(activity, form, ScUi.S("sc.account"), names, acc, null);
                f[1] = MmUi.field(activity, form, ScUi.S("sc.amount") + " (Rs)", "", true);
            }
        }, new Runnable() {
            public void run() {
                ScCore.Result r = core.addExpense(ScCore.draft("title", f[0].getText().toString().trim(),
                        "accountCode", ScUi.str(accounts.get(Math.min(acc[0], accounts.size() - 1)).get("code")),
                        "amountPaisa", Math.round(MmUi.parseNum(f[1], 0.0) * 100.0), "method", "cash"), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }

    static void budgetForm(final MainActivity activity, final ScCore core) {
        final EditText[] f = new EditText[3];
        MmUi.form(activity, ScUi.S("sc.budget"), new MmUi.FormBody() {
            public void build(LinearLayout form) {
                f[0] = MmUi.field(activity, form, ScUi.S("sc.name"), "", false);
                f[1] = MmUi.field(activity, form, ScUi.S("sc.period.label"), "", false);
                f[2] = MmUi.field(activity, form, ScUi.S("sc.amount") + " (Rs)", "", true);
            }
        }, new Runnable() {
            public void run() {
                // Budgets take only a name, period label and amount from the form; the account
                // code is fixed to "5000" rather than picked.
                ScCore.Result r = core.addBudget(ScCore.draft("name", f[0].getText().toString().trim(),
                        "periodLabel", f[1].getText().toString().trim(), "accountCode", "5000",
                        "amountPaisa", Math.round(MmUi.parseNum(f[2], 0.0) * 100.0)), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }

    static void concessionForm(final MainActivity activity, final ScCore core) {
        final EditText[] f = new EditText[2];
        // students is read once when the form opens, so the picker and the submit index into the
        // same list.
        final java.util.List<Map<String, Object>> students = core.live("students");
        final int[] st = new int[] { 0 };
        MmUi.form(activity, ScUi.S("sc.concession"), new MmUi.FormBody() {
            public void build(LinearLayout form) {
                MmUi.picker(activity, form, ScUi.S("sc.students"), ScPeopleScr.pickerNames(students, "firstName"), st, null);
                f[0] = MmUi.field(activity, form, ScUi.S("sc.amount") + " (Rs)", "", true);
                f[1] = MmUi.field(activity, form, ScUi.S("sc.reason"), "", false);
            }
        }, new Runnable() {
            public void run() {
                // With no students the form shows the no-records toast and returns before st[0] is
                // used to index the list.
                if (students.isEmpty()) { Ui.toast(activity, ScUi.S("sc.no.records")); return; }
                // The selected student's "id" value is passed through as is, without ScUi.str
                // conversion, unlike the other fields.
                ScCore.Result r = core.addConcession(ScCore.draft("studentId", students.get(st[0]).get("id"),
                        "amountPaisa", Math.round(MmUi.parseNum(f[0], 0.0) * 100.0),
                        "reason", f[1].getText().toString().trim()), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }
}
