/*
 * Builds a scrollable accounting page from MmCore data in three parts. The first is a
 * chart-of-accounts table, with add and rename actions offered only when core.canWrite() holds.
 * The second is the journal for the month kept in the static yearMonth, with debit and credit
 * totals summed here. The third is a trial balance whose totals and verdict come ready-made from
 * core.trialBalance. Each edit runs through an MmUi.form dialog. On success the dialog is
 * dismissed, a saved toast is shown and activity.refresh() is called. Because yearMonth is static,
 * the chosen month survives the page being built again.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Accounting screen: the Chart of Accounts, the double-entry JOURNAL for a
 * chosen month with a DEBIT-equals-CREDIT check, and the TRIAL BALANCE.
 */
public class MmAccountsScr {

    /**
     * Starts null and is set once in create to MmUi.thisYM(). After that only the View button
     * changes it, and it only accepts input of exactly 7 characters.
     */
    static String yearMonth = null; // viewed period, persists across rebuilds

    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-accounts");
        final MmCore core = MmUi.core(activity);
        // The default applies only on the first build; later builds keep whatever the View button
        // stored.
        if (yearMonth == null) yearMonth = MmUi.thisYM();

        LinearLayout wrap = Ui.page(activity);
        wrap.addView(MmUi.head(activity, MmUi.S("mm.accounts")));
        MmUi.readonlyBanner(activity, wrap, core);
        wrap.addView(MmUi.section(activity, MmUi.S("mm.coa")));

        // Read-only users get the banner and the table but no add button.
        if (core.canWrite()) {
            Button add = Ui.bigButton(activity, MmUi.S("mm.coa.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { accountEditor(activity); }
            });
            wrap.addView(add);
        }
        List<String[]> coaRows = new ArrayList<String[]>();
        // Each account map becomes one row: the code, the name in the current language (nameEn or
        // nameUr), and the localized category from typeName.
        for (Map<String, Object> a : core.coa()) {
            coaRows.add(new String[]{MmUi.str(a.get("code")),
                MmUi.str(a.get(Str.isEn() ? "nameEn" : "nameUr")),
                typeName(MmUi.str(a.get("type")))});
        }
        LinearLayout coaTable = Ui.col(activity);
        MmUi.table(activity, coaTable,
                new String[]{MmUi.S("mm.coa.code"), MmUi.S("mm.name"),
                        MmUi.S("mm.category")}, coaRows);
        wrap.addView(coaTable);

        if (core.canWrite()) {
            Button rename = Ui.bigButton(activity, MmUi.S("mm.coa.rename"), Ui.BTN_BG);
            rename.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The list is fetched at click time and captured as final, so the index passed
                    // to onPick refers to this same list and this same order.
                    final List<Map<String, Object>> accts = core.coa();
                    String[] labels = new String[accts.size()];
                    // The picker labels always use nameUr, whatever the language, unlike the table
                    // above.
                    for (int i = 0; i < accts.size(); i++)
                        labels[i] = MmUi.str(accts.get(i).get("code")) + " — "
                                + MmUi.str(accts.get(i).get("nameUr"));
                    MmUi.pickOne(activity, MmUi.S("mm.coa.rename"), labels,
                            new MmUi.PickCb() {
                                @Override public void onPick(final int i) {
                                    final Map<String, Object> ac = accts.get(i);
                                    final EditText[] nu = new EditText[1];
                                    MmUi.form(activity, MmUi.S("mm.coa.rename"),
                                            new MmUi.FormBody() {
                                        @Override public void build(LinearLayout ll) {
                                            nu[0] = MmUi.field(activity, ll, MmUi.S("mm.coa.newname"),
                                                    MmUi.str(ac.get("nameUr")), false);
                                        }
                                    }, new Runnable() {
                                        @Override public void run() {
                                            // The single trimmed text is written to both nameUr
                                            // and nameEn, so a rename also replaces the English
                                            // name. Empty input is passed on as is, and
                                            // updateSimple's Result decides the outcome.
                                            MmCore.Result r = core.updateSimple("coa",
                                                    MmUi.str(ac.get("id")),
                                                    MmCore.draft("nameUr", nu[0].getText().toString().trim(),
                                                            "nameEn", nu[0].getText().toString().trim()),
                                                    MmUi.user(core));
                                            // When okOrToast returns false the form is left open,
                                            // so the typed name can be corrected and saved again.
                                            if (MmUi.okOrToast(activity, r)) {
                                                MmUi.dismissForm();
                                                Ui.toast(activity, MmUi.S("mm.saved"));
                                                activity.refresh();
                                            }
                                        }
                                    });
                                }
                            });
                }
            });
            wrap.addView(rename);
        }

        // Period selector
        final EditText ym = Ui.input(activity, MmUi.S("mm.month"), false);
        // Prefilled with the period currently shown, so pressing View without editing reloads the
        // same month.
        ym.setText(yearMonth);
        LinearLayout prow = Ui.row(activity);
        prow.addView(ym, Ui.lpW(1));
        Button view = Ui.smallButton(activity, MmUi.S("mm.view"), Ui.BLUE);
        view.setLayoutParams(Ui.wrapBtnLp(activity));
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String val = ym.getText().toString().trim();
                // Only the length is checked. Input of any other length is ignored without a
                // message, and any 7-character string is stored and later handed to
                // MmCore.monthRange unchecked.
                if (val.length() == 7) { yearMonth = val; activity.refresh(); }
            }
        });
        prow.addView(view);
        wrap.addView(prow);

        // Journal
        wrap.addView(MmUi.section(activity, MmUi.S("mm.journal") + " — " + yearMonth));
        // Element 0 of the span is passed as the start bound and element 1 as the end bound of the
        // journal query.
        String[] span = MmCore.monthRange(yearMonth);
        List<Map<String, Object>> entries = core.journal(span[0], span[1]);
        List<String[]> jrows = new ArrayList<String[]>();
        // Running totals are kept in paisa as long, and every entry adds both of its sides.
        long tdr = 0, tcr = 0;
        for (Map<String, Object> e : entries) {
            // A side that is zero or negative shows as a blank cell but is still added to the
            // total. Amounts stay in paisa until MmUi.money formats them.
            long dr = MmUi.lng(e.get("debitPaisa")), cr = MmUi.lng(e.get("creditPaisa"));
            tdr += dr;
            tcr += cr;
            jrows.add(new String[]{MmUi.str(e.get("dateISO")),
                MmUi.str(e.get("accountCode")) + " " + MmUi.str(e.get("accountName")),
                dr > 0 ? MmUi.money(dr) : "", cr > 0 ? MmUi.money(cr) : "",
                MmUi.str(e.get("voucher")) + " • " + MmUi.entityName(MmUi.str(e.get("entity")))});
        }
        LinearLayout t = Ui.col(activity);
        MmUi.table(activity, t,
                new String[]{MmUi.S("mm.date"), MmUi.S("mm.name"),
                        MmUi.S("mm.dr"), MmUi.S("mm.cr"), MmUi.S("mm.details")},
                jrows);
        wrap.addView(t);
        MmUi.kv(activity, wrap, MmUi.S("mm.dr") + " " + MmUi.S("mm.total"),
                MmUi.money(tdr));
        MmUi.kv(activity, wrap, MmUi.S("mm.cr") + " " + MmUi.S("mm.total"),
                MmUi.money(tcr));
        // This is an exact comparison of longs: debits of 150000 and credits of 149999 paisa show
        // as not balanced. A month with no entries gives 0 == 0 and shows as balanced.
        boolean balanced = tdr == tcr;
        wrap.addView(Ui.text(activity, balanced
                        ? MmUi.S("mm.balanced") : MmUi.S("mm.not.balanced"),
                16, balanced ? Ui.GREEN : Ui.RED, true));

        // Trial balance
        wrap.addView(MmUi.section(activity, MmUi.S("mm.trialbalance")));
        // The trial-balance totals and balanced flag are taken from the map returned by
        // core.trialBalance and are not recomputed here. Its verdict is therefore independent of
        // the journal check above.
        Map<String, Object> tb = core.trialBalance(yearMonth);
        List<String[]> trows = new ArrayList<String[]>();
        List<Map<String, Object>> tlines = MmUi.listOf(tb.get("rows"));
        for (Map<String, Object> l : tlines) {
            // Each side is shown only when positive, so a line that has both a debit and a credit
            // shows both amounts.
            trows.add(new String[]{MmUi.str(l.get("code")) + " " + MmUi.str(l.get("name")),
                MmUi.lng(l.get("debitPaisa")) > 0 ? MmUi.money(MmUi.lng(l.get("debitPaisa"))) : "",
                MmUi.lng(l.get("creditPaisa")) > 0 ? MmUi.money(MmUi.lng(l.get("creditPaisa"))) : ""});
        }
        LinearLayout t2 = Ui.col(activity);
        MmUi.table(activity, t2, new String[]{MmUi.S("mm.name"),
                MmUi.S("mm.dr"), MmUi.S("mm.cr")}, trows);
        wrap.addView(t2);
        MmUi.kv(activity, wrap, MmUi.S("mm.total"),
                MmUi.money(MmUi.lng(tb.get("totalDebitPaisa"))) + " / "
                        + MmUi.money(MmUi.lng(tb.get("totalCreditPaisa"))));
        boolean ok = MmUi.tru(tb.get("balanced"));
        wrap.addView(Ui.text(activity, ok ? MmUi.S("mm.balanced")
                        : MmUi.S("mm.not.balanced"),
                16, ok ? Ui.GREEN : Ui.RED, true));

        return Ui.scroll(activity, wrap);
    }

    /**
     * Any value other than the four listed, including an empty string, falls back to the expense
     * label.
     */
    static String typeName(String t) {
        if ("asset".equals(t)) return MmUi.S("mm.type.asset");
        if ("liability".equals(t)) return MmUi.S("mm.type.liability");
        if ("fund".equals(t)) return MmUi.S("mm.type.fund");
        if ("income".equals(t)) return MmUi.S("mm.type.income");
        return MmUi.S("mm.type.expense");
    }

    /** Form for adding a chart-of-accounts entry; the category defaults to expense. */
    static void accountEditor(final MainActivity activity) {
        final MmCore core = MmUi.core(activity);
        // tyKeys and tyLabels are parallel arrays, and the index in ty selects from both, so their
        // orders must stay matched.
        final String[] tyKeys = {"asset", "liability", "fund", "income", "expense"};
        final String[] tyLabels = {MmUi.S("mm.type.asset"), MmUi.S("mm.type.liability"),
                MmUi.S("mm.type.fund"), MmUi.S("mm.type.income"),
                MmUi.S("mm.type.expense")};
        // The selection starts at index 4, the expense entry. It is held in a one-element array so
        // the picker can update it and the save callback can read it.
        final int[] ty = {4};
        final EditText[] code = new EditText[1];
        final EditText[] nu = new EditText[1];
        MmUi.form(activity, MmUi.S("mm.coa.add"), new MmUi.FormBody() {
            @Override public void build(LinearLayout ll) {
                code[0] = MmUi.field(activity, ll, MmUi.S("mm.coa.code"), "", true);
                nu[0] = MmUi.field(activity, ll, MmUi.S("mm.name"), "", false);
                MmUi.picker(activity, ll, MmUi.S("mm.category"), tyLabels, ty, null);
            }
        }, new Runnable() {
            @Override public void run() {
                // The one name field fills both nameUr and nameEn. No empty-code or empty-name
                // check is made here; the Result from addAccount decides success.
                MmCore.Result r = core.addAccount(MmCore.draft("code",
                        code[0].getText().toString().trim(),
                        "nameUr", nu[0].getText().toString().trim(),
                        "nameEn", nu[0].getText().toString().trim(),
                        "type", tyKeys[ty[0]]), MmUi.user(core));
                if (MmUi.okOrToast(activity, r)) {
                    MmUi.dismissForm();
                    Ui.toast(activity, MmUi.S("mm.saved"));
                    activity.refresh();
                }
            }
        });
    }
}
