/*
 * Builds the payroll screen as one scrolling page with four sections, each read from the school
 * core's live collections: salary structures, overtime records, payroll runs and payslips. Add
 * buttons open forms whose submit runnables build a draft map and pass it, with the current user,
 * to a core method. Approve and pay buttons appear only for a record's matching status and the
 * user's permission. After a successful form or action the activity's refresh is called; a failed
 * result leaves the page and form as they are. Money is held as long paisa, and rupee inputs are
 * multiplied by 100 and rounded.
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
 * ScPayrollScr — Payroll: salary structures, overtime, payroll runs and
 * payslips, with approve / pay actions for users who may act on them.
 */
public class ScPayrollScr {

    /**
     * Returns the page wrapped in a scroll view. Each section lists records in the order live
     * returns them, and each create button is added only when canFinance is true.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("sc-payroll");
        final ScCore school = ScUi.core(a);
        LinearLayout root = Ui.page(a);
        root.addView(MmUi.head(a, ScUi.S("sc.payroll")));
        // Called before any section, so whatever the banner helper adds sits directly under the
        // heading.
        ScUi.readonlyBanner(a, root, school);

        /* ---- salary structures ---- */
        root.addView(MmUi.section(a, ScUi.S("sc.salary")));
        for (Map<String, Object> s : school.live("salaryStructures")) {
            // The "Net" label is made by replacing the word "Outstanding" in the localized KPI
            // string, so a translation without that exact word is shown unchanged. A check mark
            // follows only when the active value is truthy.
            root.addView(Ui.label(a, "\u2022 "
                + ScUi.staffName(school, ScUi.str(s.get("staffId"))) + " \u2014 "
                + ScUi.S("sc.kpi.outstanding").replace("Outstanding", "Net") + " "
                + ScUi.money(ScUi.lng(s.get("netPaisa")))
                + (ScUi.tru(s.get("active")) ? " \u2713" : "")));
        }
        if (school.canFinance()) {
            Button add = Ui.primaryButton(a, "\uFF0B " + ScUi.S("sc.salary"));
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { salaryForm(a, school); }
            });
            root.addView(add);
        }

        /* ---- overtime ---- */
        root.addView(MmUi.section(a, ScUi.S("sc.overtime")));
        // The loop variable is final because the approve listener captures it to read the record
        // id later.
        for (final Map<String, Object> o : school.live("overtimeRecords")) {
            LinearLayout rec = Ui.compactCard(a);
            rec.addView(Ui.text(a,
                ScUi.staffName(school, ScUi.str(o.get("staffId"))) + " \u2022 "
                + ScUi.money(ScUi.lng(o.get("amountPaisa"))),
                15, Ui.INK, true));
            rec.addView(Ui.small(a, ScUi.str(o.get("dateISO")) + " \u2022 "
                + ScUi.str(o.get("status")) + " \u2022 "
                + ScUi.str(o.get("reason"))));
            // Overtime approval is gated by canApprove, while payroll actions below use
            // canFinance. Only the exact status "pending" gets the button, so every other status
            // shows none.
            if (school.canApprove() && "pending".equals(ScUi.str(o.get("status")))) {
                Button ap = Ui.bigButton(a, "\u2713 approve", Ui.BTN_BG);
                ap.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Refresh runs only when okOrToast returns true for the decideOvertime
                        // result.
                        if (ScUi.okOrToast(a, school.decideOvertime(
                                ScUi.str(o.get("id")), "approve", ScUi.user(school)))) {
                            a.refresh();
                        }
                    }
                });
                rec.addView(ap);
            }
            root.addView(rec);
        }
        if (school.canFinance()) {
            Button addOt = Ui.primaryButton(a, "\uFF0B " + ScUi.S("sc.overtime"));
            addOt.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { overtimeForm(a, school); }
            });
            root.addView(addOt);
        }

        /* ---- runs ---- */
        root.addView(MmUi.section(a, ScUi.S("sc.payroll")));
        for (final Map<String, Object> run : school.live("payrollRuns")) {
            LinearLayout rl = Ui.compactCard(a);
            rl.addView(Ui.text(a, ScUi.str(run.get("payrollNo")) + " \u2022 "
                + ScUi.str(run.get("periodLabel")) + " \u2022 "
                + ScUi.money(ScUi.lng(run.get("totalNetPaisa"))),
                15, Ui.INK, true));
            rl.addView(Ui.small(a, ScUi.str(run.get("status"))
                + " \u2022 " + ScUi.str(run.get("method"))));
            // Runs advance by button: a "draft" run offers approve and an "approved" run offers
            // pay. Both call decidePayroll with the action string, and any other status shows no
            // action.
            if (school.canFinance()
                && "draft".equals(ScUi.str(run.get("status")))) {
                Button ap = Ui.bigButton(a, "\u2713 approve", Ui.BTN_BG);
                ap.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (ScUi.okOrToast(a, school.decidePayroll(
                                ScUi.str(run.get("id")), "approve",
                                ScUi.user(school)))) {
                            a.refresh();
                        }
                    }
                });
                rl.addView(ap);
            }
            if (school.canFinance()
                && "approved".equals(ScUi.str(run.get("status")))) {
                // Pay reuses decidePayroll with the action "pay" rather than a separate method.
                Button pay = Ui.bigButton(a, "pay", Ui.BTN_BG);
                pay.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (ScUi.okOrToast(a, school.decidePayroll(
                                ScUi.str(run.get("id")), "pay",
                                ScUi.user(school)))) {
                            a.refresh();
                        }
                    }
                });
                rl.addView(pay);
            }
            root.addView(rl);
        }
        if (school.canFinance()) {
            Button run = Ui.primaryButton(a, "\uFF0B " + ScUi.S("sc.run.payroll"));
            run.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { runForm(a, school); }
            });
            root.addView(run);
        }

        /* ---- payslips ---- */
        root.addView(MmUi.section(a, ScUi.S("sc.payslips")));
        for (Map<String, Object> p : school.live("payslips")) {
            LinearLayout pl = Ui.compactCard(a);
            pl.addView(Ui.text(a, ScUi.staffName(school, ScUi.str(p.get("staffId")))
                + " \u2022 " + ScUi.str(p.get("periodLabel")), 15, Ui.INK, true));
            // Any non-null issuedAt adds a check mark, whatever its value.
            pl.addView(Ui.small(a, ScUi.money(ScUi.lng(p.get("netPaisa")))
                + (p.get("issuedAt") != null ? " \u2713" : "")));
            // The same two lines feed both the rendered document and the plain-text share, so both
            // show name and period, then gross and net.
            final List<String> lines = new ArrayList<String>();
            lines.add(ScUi.staffName(school, ScUi.str(p.get("staffId"))) + " \u2022 "
                + ScUi.str(p.get("periodLabel")));
            lines.add("Gross " + ScUi.money(ScUi.lng(p.get("grossPaisa")))
                + " \u2022 Net " + ScUi.money(ScUi.lng(p.get("netPaisa"))));
            // The share bar gets a maker that builds a lines document with the "sc-payslip" key,
            // plus a runnable that shares the same content as text.
            pl.addView(ShareUi.bar(a, new DocRender.Maker() {
                @Override public DocRender.Doc make() {
                    return Docs.linesDoc(a, ScUi.S("sc.payslips"), "sc-payslip", lines);
                }
            }, new Runnable() {
                @Override public void run() {
                    DocRender.shareText(a, ScUi.S("sc.payslips"),
                        Docs.linesText(ScUi.S("sc.payslips"), lines));
                }
            }));
            root.addView(pl);
        }
        return Ui.scroll(a, root);
    }

    /**
     * The one-element arrays let the build and submit callbacks share state: the picker writes the
     * chosen staff index into sel[0], and build fills f with the three fields that submit later
     * reads.
     */
    static void salaryForm(final MainActivity a, final ScCore school) {
        final List<Map<String, Object>> staff = school.live("staff");
        final int[] sel = {0};
        final EditText[] f = new EditText[3];
        MmUi.form(a, ScUi.S("sc.salary"), new MmUi.FormBody() {
            @Override public void build(LinearLayout fv) {
                MmUi.picker(a, fv, ScUi.S("sc.staff.alloc"),
                    ScHrScr.names(staff, "name"), sel, null);
                f[0] = MmUi.field(a, fv, ScUi.S("sc.basic"), "", true);
                f[1] = MmUi.field(a, fv, "Allowance (Rs)", "", true);
                f[2] = MmUi.field(a, fv, "Deduction (Rs)", "", true);
            }
        }, new Runnable() {
            @Override public void run() {
                // With no staff there is no valid index, so submit returns quietly and the form
                // stays open.
                if (staff.isEmpty()) return;
                List<Map<String, Object>> allow = new ArrayList<Map<String, Object>>();
                // Rupees become paisa by multiplying by 100 and rounding, with 0 as the parse
                // default. For example, an entry of 1250.5 gives 125050. Only a positive amount
                // adds an allowance entry, so zero or negative input leaves the list empty.
                long ap = Math.round(MmUi.parseNum(f[1], 0) * 100);
                if (ap > 0) allow.add(ScCore.draft("name", "Allowance", "amountPaisa", ap));
                List<Map<String, Object>> ded = new ArrayList<Map<String, Object>>();
                long dp = Math.round(MmUi.parseNum(f[2], 0) * 100);
                // Deductions follow the same rule as allowances, as a single named entry or none.
                if (dp > 0) ded.add(ScCore.draft("name", "Deduction", "amountPaisa", dp));
                // Basic pay is passed even when it is zero, leaving validation to
                // addSalaryStructure and its result.
                ScCore.Result r = school.addSalaryStructure(ScCore.draft(
                    "staffId", staff.get(sel[0]).get("id"),
                    "basicPaisa", Math.round(MmUi.parseNum(f[0], 0) * 100),
                    "allowances", allow, "deductions", ded), ScUi.user(school));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }

    /**
     * Uses the same shared-array pattern as salaryForm. Hours are passed as the parsed number
     * without scaling, while the hourly rate is converted to paisa, so 150.75 becomes 15075.
     */
    static void overtimeForm(final MainActivity a, final ScCore school) {
        final List<Map<String, Object>> staff = school.live("staff");
        final int[] sel = {0};
        final EditText[] f = new EditText[3];
        MmUi.form(a, ScUi.S("sc.overtime"), new MmUi.FormBody() {
            @Override public void build(LinearLayout fv) {
                MmUi.picker(a, fv, ScUi.S("sc.staff.alloc"),
                    ScHrScr.names(staff, "name"), sel, null);
                f[0] = MmUi.field(a, fv, ScUi.S("sc.hours"), "", true);
                f[1] = MmUi.field(a, fv, ScUi.S("sc.rate.hour"), "", true);
                f[2] = MmUi.field(a, fv, ScUi.S("sc.description"), "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                // An empty staff list makes submit return without a call, as in salaryForm.
                if (staff.isEmpty()) return;
                ScCore.Result r = school.addOvertime(ScCore.draft(
                    "staffId", staff.get(sel[0]).get("id"),
                    "dateISO", ScUi.today(),
                    "hours", MmUi.parseNum(f[0], 0),
                    "ratePaisaPerHour", Math.round(MmUi.parseNum(f[1], 0) * 100),
                    "reason", f[2].getText().toString().trim()), ScUi.user(school));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }

    /**
     * The method picker writes its index into method[0], and submit maps 0 to "bank" and anything
     * else to "cash", matching the picker's option order.
     */
    static void runForm(final MainActivity a, final ScCore school) {
        final EditText[] f = new EditText[2];
        final int[] method = {0};
        MmUi.form(a, ScUi.S("sc.run.payroll"), new MmUi.FormBody() {
            @Override public void build(LinearLayout fv) {
                f[0] = MmUi.field(a, fv, ScUi.S("sc.period.label"), "", false);
                f[1] = MmUi.field(a, fv, ScUi.S("sc.period.month"), "", false);
                MmUi.picker(a, fv, ScUi.S("sc.method"),
                    new String[] { "bank", "cash" }, method, null);
            }
        }, new Runnable() {
            @Override public void run() {
                // Period label and month are only trimmed here, so checks on empty or malformed
                // periods rest with runPayroll and its result.
                ScCore.Result r = school.runPayroll(ScCore.draft(
                    "periodLabel", f[0].getText().toString().trim(),
                    "periodMonth", f[1].getText().toString().trim(),
                    "method", method[0] == 0 ? "bank" : "cash"), ScUi.user(school));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
}
