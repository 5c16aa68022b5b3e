/*
 * Builds the staff screen: a card per staff member with name, entity, role, phone and monthly
 * salary, followed by this month's payroll summary taken from the core's payroll report. When the
 * core allows writing, an add button and per-card payroll and edit buttons open form dialogs.
 * staffEditor either adds a staff record or updates an existing one by id, and payrollDialog
 * submits one salary payment. Both dialogs build their fields in a FormBody callback, read them
 * back in the submit Runnable, and dismiss, toast and refresh only when okOrToast accepts the
 * result.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** Staff register, staff editor and the monthly payroll dialog. */
public class MmStaffScr {
    /**
     * Sets the help key first, then assembles the page top to bottom: heading, read-only banner,
     * salary privacy note, optional add button, staff cards and the payroll summary, all wrapped
     * in a scroll view.
     */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("mm-staff");
        final MmCore mm = MmUi.core(activity);
        final LinearLayout page = Ui.page(activity);
        page.addView(MmUi.head(activity, MmUi.S("mm.staff")));

        MmUi.readonlyBanner(activity, page, mm);
        page.addView(Ui.small(activity, MmUi.S("mm.privacy.salary")));

        // Users without write access see no add button and, below, no action row on any card; they
        // can only read.
        if (mm.canWrite()) {
            final Button add = Ui.bigButton(activity, MmUi.S("mm.staff.add"), Ui.BLUE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing null puts the editor in add mode with blank fields and the active
                    // box checked.
                    staffEditor(activity, null);
                }
            });
            page.addView(add);
        }

        final List<Map<String, Object>> staffList = mm.live("staff");
        // With no staff the label is shown and the loop adds no cards, but the payroll summary
        // below still renders.
        if (staffList.isEmpty()) {
            page.addView(Ui.label(activity, MmUi.S("mm.no.records")));
        }
        for (final Map<String, Object> st : staffList) {
            final LinearLayout card = Ui.compactCard(activity);
            final LinearLayout top = Ui.row(activity);
            final LinearLayout left = Ui.col(activity);
            left.setLayoutParams(Ui.lpW(1));
            // An inactive record gets the status label appended in parentheses; an active one
            // shows the bare name.
            left.addView(Ui.text(activity,
                    MmUi.str(st.get("name")) + (MmUi.tru(st.get("active")) ? "" : " (" + MmUi.S("mm.status") + ")"),
                    16, Ui.INK, true));
            left.addView(Ui.small(activity, MmUi.entityName(MmUi.str(st.get("entity")))
                    + " • " + MmUi.str(st.get("role")) + " • " + MmUi.str(st.get("phone"))));
            top.addView(left);
            // Salary is held in paisa and only formatted here, right-aligned beside the name
            // column, which takes the remaining width through its weight of 1.
            final TextView sal = Ui.text(
                    activity, MmUi.money(MmUi.lng(st.get("monthlySalaryPaisa"))), 16, Ui.BLUE, true);
            sal.setGravity(android.view.Gravity.END);
            top.addView(sal);
            card.addView(top);

            if (mm.canWrite()) {
                final LinearLayout actions = Ui.row(activity);
                final Button pay = Ui.smallButton(activity, MmUi.S("mm.payroll"), Ui.GREEN);
                pay.setLayoutParams(Ui.rowBtnLp(activity));
                pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // st is final per iteration, so each card's buttons act on that card's own
                        // record.
                        payrollDialog(activity, st);
                    }
                });
                actions.addView(pay);
                final Button edit = Ui.smallButton(activity, MmUi.S("mm.edit"), Ui.BTN_BG);
                edit.setLayoutParams(Ui.rowBtnLp(activity));
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        staffEditor(activity, st);
                    }
                });
                actions.addView(edit);
                card.addView(actions);
            }
            page.addView(card);
        }

        // This month's payroll summary.
        page.addView(MmUi.section(activity, MmUi.S("mm.payroll.list") + " — " + MmUi.thisYM()));
        // The report for the current year-month supplies a rows list plus totalNetPaisa; each row
        // shows net prominently and gross, advance, deduction and status in small text.
        final Map<String, Object> report = mm.payrollReport(MmUi.thisYM());
        for (final Map<String, Object> row : MmUi.listOf(report.get("rows"))) {
            final LinearLayout card = Ui.compactCard(activity);
            MmUi.kv(activity, card, MmUi.str(row.get("staffName")),
                    MmUi.money(MmUi.lng(row.get("netPaisa"))));
            card.addView(Ui.small(activity,
                    MmUi.S("mm.payroll.gross") + " " + MmUi.money(MmUi.lng(row.get("grossPaisa")))
                    + " • " + MmUi.S("mm.payroll.advance") + " "
                    + MmUi.money(MmUi.lng(row.get("advancePaisa")))
                    + " • " + MmUi.S("mm.payroll.deduction") + " "
                    + MmUi.money(MmUi.lng(row.get("deductionPaisa")))
                    + " • " + MmUi.statusName(MmUi.str(row.get("status")))));
            page.addView(card);
        }
        // The total line is added even when the report has no rows.
        MmUi.kv(activity, page, MmUi.S("mm.total") + " " + MmUi.S("mm.payroll.net"),
                MmUi.money(MmUi.lng(report.get("totalNetPaisa"))));
        return Ui.scroll(activity, page);
    }

    static void staffEditor(final MainActivity activity, final Map<String, Object> existing) {
        final MmCore mm = MmUi.core(activity);
        final String[] entLabels = {
                MmUi.S("mm.mosque"), MmUi.S("mm.madrasa")};
        // One-element array so the picker can write the chosen index back; index 0 maps to MOSQUE
        // and 1 to MADRASA, and any stored entity other than MADRASA preselects the mosque.
        final int[] entSel = {existing != null && "MADRASA".equals(MmUi.str(existing.get("entity"))) ? 1 : 0};
        // Holders are filled only when build runs, and the submit Runnable dereferences them, so
        // it relies on the form having been built first.
        final EditText[] name = new EditText[1], role = new EditText[1],
                salary = new EditText[1], phone = new EditText[1];
        final CheckBox[] active = new CheckBox[1];

        MmUi.FormBody body = new MmUi.FormBody() {
            @Override
            public void build(LinearLayout box) {
                name[0] = MmUi.field(activity, box, MmUi.S("mm.name"),
                        existing != null ? MmUi.str(existing.get("name")) : "", false);
                MmUi.picker(activity, box, MmUi.S("mm.entity"), entLabels, entSel, null);
                role[0] = MmUi.field(activity, box, MmUi.S("mm.staff.role"),
                        existing != null ? MmUi.str(existing.get("role")) : "", false);
                salary[0] = MmUi.field(activity, box, MmUi.S("mm.staff.salary"),
                        existing != null ? String.valueOf(MmUi.lng(existing.get("monthlySalaryPaisa")) / 100.0) : "", true);
                phone[0] = MmUi.field(activity, box, MmUi.S("mm.phone"),
                        existing != null ? MmUi.str(existing.get("phone")) : "", false);
                active[0] = new CheckBox(activity);
                active[0].setText(MmUi.S("mm.active"));
                active[0].setTextColor(Ui.INK);
                // New staff default to active; existing records keep their stored flag.
                active[0].setChecked(existing == null || MmUi.tru(existing.get("active")));
                box.addView(active[0]);
            }
        };
        MmUi.form(activity, MmUi.S(existing == null ? "mm.staff.add" : "mm.edit"), body, new Runnable() {
            @Override
            public void run() {
                MmCore.Result r;
                // Both branches send the same trimmed draft; only the call differs, addStaff for a
                // new record and updateSimple on the staff id for an edit.
                if (existing == null) {
                    r = mm.addStaff(MmCore.draft(
                            "name", name[0].getText().toString().trim(),
                            "entity", entSel[0] == 0 ? "MOSQUE" : "MADRASA",
                            "role", role[0].getText().toString().trim(),
                            "monthlySalaryPaisa", MmUi.rupeesToPaisa(salary[0]),
                            "phone", phone[0].getText().toString().trim(),
                            "active", active[0].isChecked()), MmUi.user(mm));
                } else {
                    r = mm.updateSimple("staff", MmUi.str(existing.get("id")), MmCore.draft(
                            "name", name[0].getText().toString().trim(),
                            "entity", entSel[0] == 0 ? "MOSQUE" : "MADRASA",
                            "role", role[0].getText().toString().trim(),
                            "monthlySalaryPaisa", MmUi.rupeesToPaisa(salary[0]),
                            "phone", phone[0].getText().toString().trim(),
                            "active", active[0].isChecked()), MmUi.user(mm));
                }
                // On failure okOrToast is expected to report the problem, and the form stays open
                // with the user's input intact.
                if (MmUi.okOrToast(activity, r)) {
                    MmUi.dismissForm();
                    Ui.toast(activity, MmUi.S("mm.saved"));
                    activity.refresh();
                }
            }
        });
    }

    // ------------------------------------------------- pay one staff member for a month
    static void payrollDialog(final MainActivity activity, final Map<String, Object> staff) {
        final MmCore mm = MmUi.core(activity);
        final EditText[] mon = new EditText[1], adv = new EditText[1], ded = new EditText[1];
        MmUi.FormBody body = new MmUi.FormBody() {
            @Override
            public void build(LinearLayout box) {
                // Gross is shown for reference only; the payment is sent with the staff id, not
                // this amount.
                box.addView(Ui.small(activity, MmUi.S("mm.payroll.gross")
                        + ": " + MmUi.money(MmUi.lng(staff.get("monthlySalaryPaisa")))));
                // The month defaults to the current year-month and is sent trimmed as monthISO;
                // advance and deduction start at 0 and are converted from rupees to paisa on
                // submit.
                mon[0] = MmUi.field(activity, box, MmUi.S("mm.month"), MmUi.thisYM(), false);
                adv[0] = MmUi.field(activity, box, MmUi.S("mm.payroll.advance"), "0", true);
                ded[0] = MmUi.field(activity, box, MmUi.S("mm.payroll.deduction"), "0", true);
            }
        };
        MmUi.form(activity, MmUi.S("mm.payroll") + " — " + MmUi.str(staff.get("name")), body, new Runnable() {
            @Override
            public void run() {
                MmCore.Result r = mm.paySalary(MmCore.draft(
                        "staffId", MmUi.str(staff.get("id")),
                        "monthISO", mon[0].getText().toString().trim(),
                        "advancePaisa", MmUi.rupeesToPaisa(adv[0]),
                        "deductionPaisa", MmUi.rupeesToPaisa(ded[0])), MmUi.user(mm));
                if (MmUi.okOrToast(activity, r)) {
                    MmUi.dismissForm();
                    // The toast reports net pay from the returned record and adds the pending
                    // label when its status is "pending".
                    Ui.toast(activity, MmUi.S("mm.payroll.net")
                            + ": " + MmUi.money(MmUi.lng(r.record.get("netPaisa")))
                            + ("pending".equals(MmUi.str(r.record.get("status")))
                            ? " — " + MmUi.S("mm.pending") : ""));
                    activity.refresh();
                }
            }
        });
    }
}
