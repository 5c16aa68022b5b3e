/*
 * Builds a reports screen whose chosen report and date inputs live in static fields, so they
 * survive each rebuild that activity.refresh() triggers. create() lays out a picker over the
 * report keys and the range inputs that key needs, then calls render() to turn MmCore's map-based
 * results into headings, rows and notes. It adds export actions whenever a table was produced.
 * render() reads dateFrom, dateTo and ym() directly, so a click handler must store new input
 * before refreshing for the report to change. For bank reconciliation, users allowed to write also
 * get a form that records a statement balance for the shown month.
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
 * Reports screen: picks a report type and its date, month, year or range,
 * shows the report as a table with summary notes, and offers PDF/text/CSV
 * exports.
 */
public class MmReportsScr {

    /**
     * Index into both KEYS and NAME_KEYS; static so the selection persists across rebuilds, and
     * the default 0 opens the cashbook report.
     */
    static int reportSel = 0;
    /**
     * Null until create() first runs, then both start as today. dateFrom holds whatever text was
     * last entered, which may be a full date, a "YYYY-MM" month or a bare year depending on the
     * report.
     */
    static String dateFrom = null, dateTo = null;

    /**
     * render() dispatches on these exact strings, and position i here must match position i in
     * NAME_KEYS; both arrays hold 18 entries.
     */
    static final String[] KEYS = {"cashbook", "bankbook", "monthly", "annual", "fund", "inventory",
            "donor", "payroll", "budget", "receipts", "ledger", "fundsheet", "trial",
            "activities", "bankrec", "restricted", "auditexc", "expenseanalysis"};
    /**
     * Localization keys for the picker labels, aligned index by index with KEYS.
     */
    static final String[] NAME_KEYS = {
            "mm.rep.cashbook", "mm.rep.bankbook", "mm.rep.monthly", "mm.rep.annual",
            "mm.rep.fund", "mm.rep.inventory", "mm.rep.donor", "mm.rep.payroll",
            "mm.rep.budget", "mm.rep.receipts", "mm.rep.ledger", "mm.rep.fundsheet",
            "mm.rep.trial", "mm.rep.activities", "mm.rep.bankrec", "mm.rep.restricted",
            "mm.rep.auditexc", "mm.rep.expenseanalysis"};

    /** Computed report data: heading/rows + summary notes. */
    static class Out {
        /**
         * Column headings; each branch of render() sets them, so they stay null only for a key no
         * branch matches, and then no table or export row is shown.
         */
        String[] heads;
        /**
         * One string array per row with one cell per heading; money is already formatted, so
         * exports receive display text.
         */
        List<String[]> rows = new ArrayList<>();
        /**
         * Summary lines shown above the table; the exports use only heads and rows, so notes never
         * reach the shared files.
         */
        List<String> notes = new ArrayList<>();
    }

    public static View create(final MainActivity activity) {
        // Sets the help topic for this screen.
        activity.setHelpKey("mm-reports");
        final MmCore core = MmUi.core(activity);
        // Checks only dateFrom; both fields are set together here, and the range inputs are the
        // only other writers.
        if (dateFrom == null) { dateFrom = MmUi.today(); dateTo = MmUi.today(); }
        LinearLayout page = Ui.page(activity);
        page.addView(MmUi.head(activity, MmUi.S("mm.reports")));

        // Labels are re-resolved on every build, so they follow the current language.
        String[] names = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) names[i] = MmUi.S(NAME_KEYS[i]);
        // One-element holder for the picker's current index. Picking stores the index into the
        // static field and rebuilds the whole screen so the new key's range controls appear.
        final int[] sel = {reportSel};
        MmUi.picker(activity, page, MmUi.S("mm.rep.pick"), names, sel,
                new MmUi.PickCb() { @Override public void onPick(int i) { reportSel = i; activity.refresh(); } });

        // Fixed for this build; a new pick goes through refresh and a fresh create() call rather
        // than changing this value.
        final String key = KEYS[reportSel];

        // Range controls depend on the report type.
        boolean usesDate = "cashbook".equals(key);
        // These reports are all computed for a single month taken from ym(); the other keys not
        // listed in any group (fund, inventory, donor, fundsheet, restricted, auditexc) get no
        // input row at all.
        boolean usesMonth = "monthly".equals(key) || "payroll".equals(key)
                || "budget".equals(key) || "ledger".equals(key) || "trial".equals(key)
                || "activities".equals(key) || "bankrec".equals(key) || "expenseanalysis".equals(key);
        boolean usesYear = "annual".equals(key);
        boolean usesRange = "bankbook".equals(key) || "receipts".equals(key);
        // Only the cashbook, month, year and range reports show an input row with a View button.
        if (usesDate || usesMonth || usesYear || usesRange) {
            // Label precedence follows the flags: date, then month, then year, else the From field
            // of a range.
            String lbl = usesDate ? MmUi.S("mm.date") + " (YYYY-MM-DD)" :
                    usesMonth ? MmUi.S("mm.month") :
                    usesYear ? MmUi.S("mm.year") :
                    MmUi.S("mm.from") + " (YYYY-MM-DD)";
            // The prefill matches how render() reads the stored value: for a dateFrom of
            // "2024-03-15" a month report shows "2024-03" and a year report shows "2024".
            final EditText from = Ui.input(activity, lbl, false);
            // Month and year reports prefill the month or year derived from dateFrom, the same way
            // render() reads the stored dateFrom through ym() or the year logic.
            from.setText(usesMonth ? ym() : usesYear ? (dateFrom.length() >= 4
                    ? dateFrom.substring(0, 4) : MmUi.today().substring(0, 4)) : dateFrom);
            LinearLayout rw = Ui.row(activity); rw.addView(from, Ui.lpW(1));
            // One-element holder so the click listener can tell whether a To field exists; it
            // stays null outside range reports, leaving dateTo untouched.
            final EditText[] to = new EditText[1];
            if (usesRange) {
                to[0] = Ui.input(activity, MmUi.S("mm.to") + " (YYYY-MM-DD)", false);
                to[0].setText(dateTo);
                rw.addView(to[0], Ui.lpW(1));
            }
            Button go = Ui.smallButton(activity, MmUi.S("mm.view"), Ui.BLUE);
            go.setLayoutParams(Ui.wrapBtnLp(activity));
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Text is stored trimmed but unchecked. In month mode "2024-03" gives ym()
                    // "2024-03", while a shorter entry such as "2024" makes ym() fall back to the
                    // current month.
                    dateFrom = from.getText().toString().trim();
                    if (to[0] != null) dateTo = to[0].getText().toString().trim();
                    // The rebuild reruns create() and therefore render() with the values just
                    // stored.
                    activity.refresh();
                }
            });
            rw.addView(go);
            page.addView(rw);
        }

        // The report is computed synchronously while the screen is built, and the result is
        // captured by the export actions below.
        final Out out = render(core, key);
        LinearLayout outBox = Ui.col(activity);
        // Notes come first, as bold 14-size text, with the table after them.
        for (String n : out.notes) outBox.addView(Ui.text(activity, n, 14, Ui.INK, true));
        if (out.heads != null) MmUi.table(activity, outBox, out.heads, out.rows);
        page.addView(outBox);

        // The export row appears whenever headings exist, even if the table has no rows.
        if (out.heads != null) {
            // The localized report name serves as the document title and the base of the shared
            // file names.
            final String title = names[reportSel];
            // Three actions: a rendered table document, a plain-text share and a CSV share, all
            // built from the same heads and rows captured in this build.
            page.addView(ShareUi.exportRow(activity,
                    new DocRender.Maker() {
                        @Override public DocRender.Doc make() { return Docs.tableDoc(activity, title, "mm-report", out.heads, out.rows); }
                    },
                    new Runnable() {
                        @Override public void run() { DocRender.shareText(activity, title, MmUi.txtOf(title, out.heads, out.rows)); }
                    }, new Runnable() {
                        // The CSV share uses the title with ".csv" appended as its name.
                        @Override public void run() { DocRender.shareText(activity, title + ".csv", MmUi.csvOf(out.heads, out.rows)); }
                    }));
        }

        // Bank reconciliation record action.
        if ("bankrec".equals(key) && core.canWrite()) {
            // Holder that lets the save action read the statement field, which only exists once
            // the form body has been built.
            final EditText[] stmt = new EditText[1];
            Button go = Ui.primaryButton(activity, MmUi.S("mm.bankrec.do"));
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    MmUi.form(activity, MmUi.S("mm.bankrec.do"), new MmUi.FormBody() {
                        @Override public void build(LinearLayout f) {
                            // Shows the book bank balance up to the month from ym(), passing the
                            // second element of monthRange when it returns any elements and null
                            // otherwise.
                            f.addView(Ui.small(activity, MmUi.S("mm.bankrec.book") + ": "
                                    + MmUi.money(core.bankBalance(MmCore.monthRange(ym()).length > 0
                                    ? MmCore.monthRange(ym())[1] : null))));
                            // Creates the statement balance field; its contents are read only when
                            // the form is saved.
                            stmt[0] = MmUi.field(activity, f, MmUi.S("mm.bankrec.statement"), "", true);
                        }
                    }, new Runnable() {
                        @Override public void run() {
                            // Records the reconciliation for the month from ym() with the entered
                            // statement amount, which MmUi.rupeesToPaisa converts from the field,
                            // attributed to the current user.
                            MmCore.Result res = core.bankRec(MmCore.draft("monthISO", ym(),
                                    "statementBalancePaisa", MmUi.rupeesToPaisa(stmt[0])), MmUi.user(core));
                            // The form is dismissed only when the result is accepted; otherwise
                            // okOrToast handles the failure and the form stays open for
                            // correction.
                            if (MmUi.okOrToast(activity, res)) {
                                MmUi.dismissForm();
                                // Reports the difference stored in the returned record's
                                // diffPaisa.
                                Ui.toast(activity, MmUi.S("mm.cashcount.diff") + ": "
                                        + MmUi.money(MmUi.lng(res.record.get("diffPaisa"))));
                                // The rebuild re-renders the bankrec status table so the new
                                // record appears.
                                activity.refresh();
                            }
                        }
                    });
                }
            });
            page.addView(go);
        }
        // The page is wrapped in a scroll view because long tables can exceed the screen.
        return Ui.scroll(activity, page);
    }

    /** Year-month from the range start (month/year/date reports). */
    static String ym() {
        // For "2024-03-15" this returns "2024-03"; null or anything shorter than seven characters,
        // such as a year "2024", falls back to MmUi.thisYM().
        if (dateFrom != null && dateFrom.length() >= 7) return dateFrom.substring(0, 7);
        return MmUi.thisYM();
    }

    /** Computes a report's heading, rows and summary notes. */
    @SuppressWarnings("unchecked")
    static Out render(MmCore core, String key) {
        // Each branch fills the same Out; a key that matches no branch returns it with null heads
        // and no rows or notes.
        Out o = new Out();
        if ("cashbook".equals(key)) {
            // The cashbook covers one day: both the book and the entity totals use dateFrom as
            // start and end.
            Map<String, Object> cb = core.cashbook(dateFrom);
            Map<String, Map<String, Long>> ts = core.entityTotals(dateFrom, dateFrom);
            // The per-entity totals are cast straight to Long here, unlike other branches, which
            // go through MmUi.lng.
            for (String e : new String[]{"MOSQUE", "MADRASA"}) {
                o.notes.add(MmUi.entityName(e) + " — " + MmUi.S("mm.income") + ": "
                        + MmUi.money((Long) ((Map<?, ?>) ts.get(e)).get("incomePaisa"))
                        + " • " + MmUi.S("mm.expenses") + ": "
                        + MmUi.money((Long) ((Map<?, ?>) ts.get(e)).get("expensePaisa")));
            }
            o.notes.add(MmUi.S("mm.opening") + ": " + MmUi.money(MmUi.lng(cb.get("openingPaisa")))
                    + " • " + MmUi.S("mm.closing") + ": " + MmUi.money(MmUi.lng(cb.get("closingPaisa"))));
            o.heads = new String[]{MmUi.S("mm.details"), MmUi.S("mm.entity"),
                    MmUi.S("mm.inv.in"), MmUi.S("mm.inv.out"), MmUi.S("mm.balance")};
            // Rows whose kind is "income" fill the In column and leave Out blank; any other kind
            // fills Out instead, and every row shows the running balance.
            for (Map<String, Object> x : MmUi.listOf(cb.get("rows"))) {
                boolean inc = "income".equals(MmUi.str(x.get("kind")));
                o.rows.add(new String[]{MmUi.str(x.get("label")), MmUi.entityName(MmUi.str(x.get("entity"))),
                        inc ? MmUi.money(MmUi.lng(x.get("amountPaisa"))) : "",
                        inc ? "" : MmUi.money(MmUi.lng(x.get("amountPaisa"))),
                        MmUi.money(MmUi.lng(x.get("runningPaisa")))});
            }
        } else if ("bankbook".equals(key)) {
            o.heads = new String[]{MmUi.S("mm.date"), MmUi.S("mm.details"), MmUi.S("mm.entity"),
                    MmUi.S("mm.inv.in"), MmUi.S("mm.inv.out"), MmUi.S("mm.balance")};
            // The bank book spans dateFrom to dateTo, and an In or Out cell is left blank unless
            // its amount is above zero.
            for (Map<String, Object> x : core.bankBook(dateFrom, dateTo)) {
                o.rows.add(new String[]{MmUi.str(x.get("dateISO")), MmUi.str(x.get("label")),
                        MmUi.entityName(MmUi.str(x.get("entity"))),
                        MmUi.lng(x.get("inPaisa")) > 0 ? MmUi.money(MmUi.lng(x.get("inPaisa"))) : "",
                        MmUi.lng(x.get("outPaisa")) > 0 ? MmUi.money(MmUi.lng(x.get("outPaisa"))) : "",
                        MmUi.money(MmUi.lng(x.get("runningPaisa")))});
            }
        } else if ("monthly".equals(key)) {
            // Rows per entity come in a fixed order: income by source, then expense by category,
            // then a total row carrying both totals.
            Map<String, Object> rep = core.monthlyReport(ym());
            o.heads = new String[]{MmUi.S("mm.entity"), MmUi.S("mm.category"),
                    MmUi.S("mm.income"), MmUi.S("mm.expenses")};
            for (String e : new String[]{"MOSQUE", "MADRASA"}) {
                Map<String, Object> b = MmUi.mapOf(rep.get(e));
                for (Map.Entry<String, Object> en : MmUi.mapOf(b.get("incomeBySource")).entrySet())
                    o.rows.add(new String[]{MmUi.entityName(e), MmCore.sourceName(en.getKey()),
                            MmUi.money(MmUi.lng(en.getValue())), ""});
                for (Map.Entry<String, Object> en : MmUi.mapOf(b.get("expenseByCategory")).entrySet())
                    o.rows.add(new String[]{MmUi.entityName(e), MmUi.catName(core, en.getKey()),
                            "", MmUi.money(MmUi.lng(en.getValue()))});
                o.rows.add(new String[]{MmUi.entityName(e), MmUi.S("mm.total"),
                        MmUi.money(MmUi.lng(b.get("incomeTotal"))),
                        MmUi.money(MmUi.lng(b.get("expenseTotal")))});
            }
        } else if ("annual".equals(key)) {
            // Falls back to the current year when the entered value is too short.
            String y = dateFrom != null && dateFrom.length() >= 4
                    ? dateFrom.substring(0, 4) : MmUi.today().substring(0, 4);
            // Year is the first four characters of dateFrom, for example "2024" from "2024-03-15"
            // or from a bare "2024".
            Map<String, Object> a = core.annualReport(y);
            o.heads = new String[]{MmUi.S("mm.month"), MmUi.S("mm.income"), MmUi.S("mm.expenses")};
            // One row per month from the report, then a note for each entity and a final note of
            // total income and total expense.
            for (Map<String, Object> m : MmUi.listOf(a.get("months")))
                o.rows.add(new String[]{MmUi.str(m.get("ym")),
                        MmUi.money(MmUi.lng(m.get("incomePaisa"))), MmUi.money(MmUi.lng(m.get("expensePaisa")))});
            for (String e : new String[]{"MOSQUE", "MADRASA"}) {
                Map<String, Object> t = MmUi.mapOf(a.get(e));
                o.notes.add(MmUi.entityName(e) + " — " + MmUi.S("mm.income") + ": "
                        + MmUi.money(MmUi.lng(t.get("incomePaisa"))) + " • "
                        + MmUi.S("mm.expenses") + ": " + MmUi.money(MmUi.lng(t.get("expensePaisa"))));
            }
            o.notes.add(MmUi.S("mm.total") + ": "
                    + MmUi.money(MmUi.lng(a.get("totalIncomePaisa"))) + " / "
                    + MmUi.money(MmUi.lng(a.get("totalExpensePaisa"))));
        } else if ("fund".equals(key)) {
            o.heads = new String[]{MmUi.S("mm.fund"), MmUi.S("mm.entity"),
                    MmUi.S("mm.restricted"), MmUi.S("mm.balance")};
            // The restricted column shows the localized label for restricted funds and stays blank
            // for the rest.
            for (Map<String, Object> f : core.fundReport())
                o.rows.add(new String[]{MmUi.str(f.get("name")), MmUi.entityName(MmUi.str(f.get("entity"))),
                        MmUi.tru(f.get("restricted")) ? MmUi.S("mm.restricted") : "",
                        MmUi.money(MmUi.lng(f.get("balancePaisa")))});
        } else if ("inventory".equals(key)) {
            o.heads = new String[]{MmUi.S("mm.name"), MmUi.S("mm.entity"),
                    MmUi.S("mm.balance"), MmUi.S("mm.inv.low")};
            // Balance is printed through MmCore.numStr followed by the item's unit, and the low
            // column shows a warning sign only when the low flag is true.
            for (Map<String, Object> it : core.inventoryReport())
                o.rows.add(new String[]{MmUi.str(it.get("name")), MmUi.entityName(MmUi.str(it.get("entity"))),
                        MmCore.numStr(it.get("balance")) + " " + MmUi.str(it.get("unit")),
                        MmUi.tru(it.get("low")) ? "⚠" : ""});
        } else if ("donor".equals(key)) {
            // The "×" column holds each donor's count, and the date column holds the lastISO
            // value.
            o.heads = new String[]{MmUi.S("mm.income.donor"), MmUi.S("mm.total"),
                    "×", MmUi.S("mm.date")};
            for (Map<String, Object> d : core.donorReport())
                o.rows.add(new String[]{MmUi.str(d.get("name")), MmUi.money(MmUi.lng(d.get("totalPaisa"))),
                        MmCore.numStr(d.get("count")), MmUi.str(d.get("lastISO"))});
        } else if ("payroll".equals(key)) {
            // Payroll rows list gross, advance, deduction and net per staff member for the month,
            // and the note carries the total net.
            Map<String, Object> p = core.payrollReport(ym());
            o.heads = new String[]{MmUi.S("mm.name"), MmUi.S("mm.payroll.gross"),
                    MmUi.S("mm.payroll.advance"), MmUi.S("mm.payroll.deduction"),
                    MmUi.S("mm.payroll.net")};
            for (Map<String, Object> r : MmUi.listOf(p.get("rows")))
                o.rows.add(new String[]{MmUi.str(r.get("staffName")),
                        MmUi.money(MmUi.lng(r.get("grossPaisa"))),
                        MmUi.money(MmUi.lng(r.get("advancePaisa"))),
                        MmUi.money(MmUi.lng(r.get("deductionPaisa"))),
                        MmUi.money(MmUi.lng(r.get("netPaisa")))});
            o.notes.add(MmUi.S("mm.total") + ": " + MmUi.money(MmUi.lng(p.get("totalNetPaisa"))));
        } else if ("budget".equals(key)) {
            // The percent cell gets a warning sign appended when the budget's over flag is true.
            o.heads = new String[]{MmUi.S("mm.entity"), MmUi.S("mm.budget.periodkey"),
                    MmUi.S("mm.amount"), MmUi.S("mm.budget.spent"), "%"};
            for (Map<String, Object> b : core.budgetReport(ym()))
                o.rows.add(new String[]{MmUi.entityName(MmUi.str(b.get("entity"))),
                        MmUi.str(b.get("periodKey")), MmUi.money(MmUi.lng(b.get("amountPaisa"))),
                        MmUi.money(MmUi.lng(b.get("spentPaisa"))),
                        MmCore.numStr(b.get("pct")) + (MmUi.tru(b.get("over")) ? " ⚠" : "")});
        } else if ("receipts".equals(key)) {
            // Covers dateFrom to dateTo; the note gives the count, the total and the legacy count.
            Map<String, Object> r = core.receiptsReport(dateFrom, dateTo);
            o.notes.add(MmUi.S("mm.total") + ": " + MmCore.numStr(r.get("count")) + " — "
                    + MmUi.money(MmUi.lng(r.get("totalPaisa"))) + " • " + MmUi.S("mm.legacy")
                    + ": " + MmCore.numStr(r.get("legacyCount")));
            o.heads = new String[]{MmUi.S("mm.mode"), "×", MmUi.S("mm.total")};
            for (Map.Entry<String, Object> en : MmUi.mapOf(r.get("byMode")).entrySet()) {
                Map<String, Object> b = MmUi.mapOf(en.getValue());
                o.rows.add(new String[]{MmUi.modeName(en.getKey()), MmCore.numStr(b.get("count")),
                        MmUi.money(MmUi.lng(b.get("totalPaisa")))});
            }
            // Entity rows go into the same three columns right after the mode rows, so each set
            // forms a breakdown of the same receipts.
            for (Map.Entry<String, Object> en : MmUi.mapOf(r.get("byEntity")).entrySet()) {
                Map<String, Object> b = MmUi.mapOf(en.getValue());
                o.rows.add(new String[]{MmUi.entityName(en.getKey()), MmCore.numStr(b.get("count")),
                        MmUi.money(MmUi.lng(b.get("totalPaisa")))});
            }
        } else if ("ledger".equals(key)) {
            // Income heads are named through MmCore.sourceName and every other head type through
            // the category lookup, and the head type is shown in parentheses after the name.
            Map<String, Object> l = core.generalLedger(ym());
            o.heads = new String[]{MmUi.S("mm.details"), MmUi.S("mm.entity"),
                    MmUi.S("mm.total")};
            for (Map<String, Object> r : MmUi.listOf(l.get("rows"))) {
                String head = "income".equals(MmUi.str(r.get("headType")))
                        ? MmCore.sourceName(MmUi.str(r.get("head"))) : MmUi.catName(core, MmUi.str(r.get("head")));
                o.rows.add(new String[]{head + " (" + MmUi.str(r.get("headType")) + ")",
                        MmUi.entityName(MmUi.str(r.get("entity"))), MmUi.money(MmUi.lng(r.get("totalPaisa")))});
            }
            o.notes.add(MmUi.S("mm.income") + ": " + MmUi.money(MmUi.lng(l.get("incomeTotalPaisa")))
                    + " • " + MmUi.S("mm.expenses") + ": " + MmUi.money(MmUi.lng(l.get("expenseTotalPaisa"))));
        } else if ("fundsheet".equals(key)) {
            // Each entity contributes its fund rows followed by a total row, and a grand total
            // note comes at the end.
            Map<String, Object> fb = core.fundBalanceSheet();
            o.heads = new String[]{MmUi.S("mm.fund"), MmUi.S("mm.entity"), MmUi.S("mm.balance")};
            for (String e : new String[]{"MOSQUE", "MADRASA"}) {
                Map<String, Object> ents = MmUi.mapOf(fb.get("entities"));
                Map<String, Object> b = MmUi.mapOf(ents.get(e));
                for (Map<String, Object> f : MmUi.listOf(b.get("funds")))
                    o.rows.add(new String[]{MmUi.str(f.get("name")), MmUi.entityName(e),
                            MmUi.money(MmUi.lng(f.get("balancePaisa")))});
                o.rows.add(new String[]{MmUi.S("mm.total"), MmUi.entityName(e),
                        MmUi.money(MmUi.lng(b.get("totalPaisa")))});
            }
            o.notes.add(MmUi.S("mm.total") + ": " + MmUi.money(MmUi.lng(fb.get("grandTotalPaisa"))));
        } else if ("trial".equals(key)) {
            // Debit and credit cells stay blank unless positive, and each entity gets a note of
            // total debit and total credit with its balanced or not-balanced label.
            Map<String, Object> tb = core.trialBalanceByEntity(ym());
            o.heads = new String[]{MmUi.S("mm.name"), MmUi.S("mm.dr"), MmUi.S("mm.cr")};
            for (String e : new String[]{"MOSQUE", "MADRASA"}) {
                Map<String, Object> b = MmUi.mapOf(tb.get(e));
                for (Map<String, Object> a : MmUi.listOf(b.get("rows")))
                    o.rows.add(new String[]{MmUi.entityName(e) + " — " + MmUi.str(a.get("code")) + " " + MmUi.str(a.get("name")),
                            MmUi.lng(a.get("debitPaisa")) > 0 ? MmUi.money(MmUi.lng(a.get("debitPaisa"))) : "",
                            MmUi.lng(a.get("creditPaisa")) > 0 ? MmUi.money(MmUi.lng(a.get("creditPaisa"))) : ""});
                o.notes.add(MmUi.entityName(e) + ": " + MmUi.money(MmUi.lng(b.get("totalDebitPaisa"))) + " / "
                        + MmUi.money(MmUi.lng(b.get("totalCreditPaisa"))) + " — "
                        + MmUi.S(MmUi.tru(b.get("balanced")) ? "mm.balanced" : "mm.not.balanced"));
            }
        } else if ("activities".equals(key)) {
            // Income heads are listed before expense heads, each with code and name, and the
            // opening and closing fund balances go into a note.
            Map<String, Object> sa = core.statementOfActivities(ym());
            o.heads = new String[]{MmUi.S("mm.details"), MmUi.S("mm.amount")};
            for (Map<String, Object> r : MmUi.listOf(sa.get("incomeByHead")))
                o.rows.add(new String[]{MmUi.S("mm.income") + ": " + MmUi.str(r.get("code")) + " " + MmUi.str(r.get("name")),
                        MmUi.money(MmUi.lng(r.get("paisa")))});
            for (Map<String, Object> r : MmUi.listOf(sa.get("expenseByHead")))
                o.rows.add(new String[]{MmUi.S("mm.expenses") + ": " + MmUi.str(r.get("code")) + " " + MmUi.str(r.get("name")),
                        MmUi.money(MmUi.lng(r.get("paisa")))});
            o.notes.add(MmUi.S("mm.opening") + ": " + MmUi.money(MmUi.lng(sa.get("openingFundPaisa")))
                    + " • " + MmUi.S("mm.closing") + ": " + MmUi.money(MmUi.lng(sa.get("closingFundPaisa"))));
        } else if ("bankrec".equals(key)) {
            // When no record exists for the month, only a note is added; heads are still set, so
            // the export row shows with an empty table.
            Map<String, Object> rec = core.bankRecStatus(ym());
            o.heads = new String[]{MmUi.S("mm.details"), MmUi.S("mm.amount")};
            if (rec == null) {
                o.notes.add(MmUi.S("mm.no.records"));
            } else {
                o.rows.add(new String[]{MmUi.S("mm.bankrec.statement"), MmUi.money(MmUi.lng(rec.get("statementBalancePaisa")))});
                o.rows.add(new String[]{MmUi.S("mm.bankrec.book"), MmUi.money(MmUi.lng(rec.get("bookBalancePaisa")))});
                o.rows.add(new String[]{MmUi.S("mm.cashcount.diff"), MmUi.money(MmUi.lng(rec.get("diffPaisa")))});
            }
        } else if ("restricted".equals(key)) {
            // One row per restricted fund with received, utilized and balance amounts and the
            // percent from the core.
            o.heads = new String[]{MmUi.S("mm.fund"), MmUi.S("mm.income"),
                    MmUi.S("mm.expenses"), MmUi.S("mm.balance"), "%"};
            for (Map<String, Object> r : core.restrictedUtilization())
                o.rows.add(new String[]{MmUi.str(r.get("name")) + " (" + MmUi.entityName(MmUi.str(r.get("entity"))) + ")",
                        MmUi.money(MmUi.lng(r.get("receivedPaisa"))),
                        MmUi.money(MmUi.lng(r.get("utilizedPaisa"))),
                        MmUi.money(MmUi.lng(r.get("balancePaisa"))),
                        MmCore.numStr(r.get("pct"))});
        } else if ("auditexc".equals(key)) {
            // Rows from five lists are concatenated in a fixed order; reversal and override rows
            // leave the amount cell blank.
            Map<String, Object> ae = core.auditExceptions();
            o.heads = new String[]{MmUi.S("mm.details"), MmUi.S("mm.amount")};
            for (Map<String, Object> r : MmUi.listOf(ae.get("reversals")))
                o.rows.add(new String[]{MmUi.S("mm.reversed") + ": " + MmUi.str(r.get("kind")) + " — "
                        + MmUi.str(r.get("reason")) + " (" + MmUi.str(r.get("by")) + ")", ""});
            for (Map<String, Object> r : MmUi.listOf(ae.get("overrides")))
                o.rows.add(new String[]{"Override (" + MmUi.str(r.get("type")) + "): "
                        + MmUi.str(r.get("reason")) + " (" + MmUi.str(r.get("by")) + ")", ""});
            for (Map<String, Object> r : MmUi.listOf(ae.get("cashDiffs")))
                o.rows.add(new String[]{MmUi.S("mm.cashcount") + " " + MmUi.str(r.get("dateISO")),
                        MmUi.money(MmUi.lng(r.get("diffPaisa")))});
            for (Map<String, Object> r : MmUi.listOf(ae.get("noBill")))
                o.rows.add(new String[]{MmUi.S("mm.expense.bill.none") + ": "
                        + MmUi.str(r.get("payee")) + " " + MmUi.str(r.get("dateISO")),
                        MmUi.money(MmUi.lng(r.get("amountPaisa")))});
            for (Map<String, Object> r : MmUi.listOf(ae.get("duplicateIncomes")))
                o.rows.add(new String[]{"×" + MmCore.numStr(r.get("count")) + " " + MmUi.str(r.get("donorName")),
                        MmUi.money(MmUi.lng(r.get("amountPaisa")))});
        } else if ("expenseanalysis".equals(key)) {
            // Category rows carry a percent, while the payee rows that follow leave that column
            // blank.
            Map<String, Object> ea = core.expenseAnalysis(ym());
            o.heads = new String[]{MmUi.S("mm.category"), MmUi.S("mm.amount"), "%"};
            for (Map<String, Object> r : MmUi.listOf(ea.get("byCategory")))
                o.rows.add(new String[]{MmUi.catName(core, MmUi.str(r.get("categoryId"))),
                        MmUi.money(MmUi.lng(r.get("paisa"))), MmCore.numStr(r.get("pct"))});
            for (Map<String, Object> r : MmUi.listOf(ea.get("byPayee")))
                o.rows.add(new String[]{MmUi.S("mm.expense.payee") + ": " + MmUi.str(r.get("payee")),
                        MmUi.money(MmUi.lng(r.get("paisa"))), ""});
        }
        return o;
    }
}
