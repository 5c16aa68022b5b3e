/*
 * Builds the school module's home page in three parts. A header shows the institution and current
 * role, four rows of tappable KPI stats are filled from core.dashboard(), and a menu of tiles
 * opens each module screen. Every destination is a MainActivity.SF factory handed to a.push, so
 * each target view is built from its factory rather than here. The institution name alone decides
 * whether setup is flagged as still needed, and stat() is the shared builder for the KPI stats.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Map;

/** School Management hub — dashboard KPIs + menu to every module. */
public class ScHubScr {
    public static View create(final MainActivity a) {
        a.setHelpKey("sc-hub");
        final ScCore core = ScUi.core(a);
        LinearLayout page = Ui.page(a);
        // Settings are read once per build. The header takes institutionName, mode and type from
        // this map.
        Map<String, Object> settings = core.settings();
        LinearLayout head = Ui.card(a);
        head.addView(Ui.pageTitle(a, ScUi.S("sc.title")));
        String name = ScUi.str(settings.get("institutionName"));
        // An empty institution name is treated as unconfigured, and the subtitle then shows the
        // setup-needed text. Otherwise it reads "<name> • <mode> • <type>".
        head.addView(Ui.small(a, name.isEmpty()
                ? ScUi.S("sc.setup.needed")
                : name + " • " + ScUi.str(settings.get("mode")) + " • " + ScUi.str(settings.get("type"))));
        // The second subtitle line shows the current role's display name, then today's date from
        // ScUi.today().
        head.addView(Ui.small(a, ScUi.S("sc.role") + ": " + ScUi.roleName(core.currentRole())
                + " • " + ScUi.today()));
        page.addView(head);
        // The extra Setup button appears only in that same empty-name case. Setup stays reachable
        // from the menu tile below either way.
        if (name.isEmpty()) {
            Button setup = Ui.primaryButton(a, ScUi.S("sc.setup"));
            setup.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    a.push(new MainActivity.SF() { public View create(MainActivity act) { return ScSetupScr.create(act); } });
                }
            });
            page.addView(setup);
        }
        // The read-only banner is placed after the header and any setup button, so it sits above
        // the KPIs.
        ScUi.readonlyBanner(a, page, core);

        // All KPI values come from this one dashboard() map and are read through ScUi.lng. A stat
        // therefore shows whatever lng returns for a missing key.
        Map<String, Object> d = core.dashboard();
        LinearLayout kpi = Ui.row(a);
        kpi.addView(stat(a, ScUi.S("sc.kpi.students"), String.valueOf(ScUi.lng(d.get("students"))),
                new MainActivity.SF() { public View create(MainActivity act) { return ScPeopleScr.students(act); } }));
        // Attendance reads as present over recorded attendance for today; e.g. todayPresent 42 and
        // todayAttendance 50 give "42/50".
        kpi.addView(stat(a, ScUi.S("sc.kpi.attendance.today"),
                ScUi.lng(d.get("todayPresent")) + "/" + ScUi.lng(d.get("todayAttendance")),
                new MainActivity.SF() { public View create(MainActivity act) { return ScAcadScr.attendance(act); } }));
        page.addView(kpi);
        LinearLayout kpi2 = Ui.row(a);
        // Both fee figures are paisa amounts passed through ScUi.money for display. Outstanding
        // opens the defaulters list rather than the main fees screen.
        kpi2.addView(stat(a, ScUi.S("sc.kpi.collection"), ScUi.money(ScUi.lng(d.get("collectionPaisa"))),
                new MainActivity.SF() { public View create(MainActivity act) { return ScFeesScr.create(act); } }));
        kpi2.addView(stat(a, ScUi.S("sc.kpi.outstanding"), ScUi.money(ScUi.lng(d.get("outstandingPaisa"))),
                new MainActivity.SF() { public View create(MainActivity act) { return ScFeesScr.defaulters(act); } }));
        page.addView(kpi2);
        LinearLayout kpi3 = Ui.row(a);
        kpi3.addView(stat(a, ScUi.S("sc.kpi.pending"), String.valueOf(ScUi.lng(d.get("pendingApprovals"))),
                new MainActivity.SF() { public View create(MainActivity act) { return ScFinanceScr.approvals(act); } }));
        // The alerts stat opens the defaulters screen too, the same destination as outstanding,
        // not the insights page.
        kpi3.addView(stat(a, ScUi.S("sc.kpi.alerts"), String.valueOf(ScUi.lng(d.get("alerts"))),
                new MainActivity.SF() { public View create(MainActivity act) { return ScFeesScr.defaulters(act); } }));
        page.addView(kpi3);
        LinearLayout kpi4 = Ui.row(a);
        kpi4.addView(stat(a, ScUi.S("sc.kpi.admissions"), String.valueOf(ScUi.lng(d.get("pendingAdmissions"))),
                new MainActivity.SF() { public View create(MainActivity act) { return ScPeopleScr.admissions(act); } }));
        kpi4.addView(stat(a, ScUi.S("sc.kpi.staff"), String.valueOf(ScUi.lng(d.get("staff"))),
                new MainActivity.SF() { public View create(MainActivity act) { return ScPeopleScr.staff(act); } }));
        page.addView(kpi4);

        // Several menu tiles repeat KPI destinations (students, staff, admissions, attendance,
        // fees), so those screens are reachable both ways.
        page.addView(MmUi.section(a, ScUi.S("sc.menu")));
        page.addView(MmUi.tile(a, ScUi.S("sc.setup"), ScUi.S("sc.setup.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScSetupScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.academic"), ScUi.S("sc.academic.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScSetupScr.academic(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.admissions"), ScUi.S("sc.admissions.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScPeopleScr.admissions(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.students"), ScUi.S("sc.students.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScPeopleScr.students(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.staff.alloc"), ScUi.S("sc.staff.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScPeopleScr.staff(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.timetable"), ScUi.S("sc.timetable.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScAcadScr.timetable(act); } }));
        // Only the attendance title gets a ✅ prefix added here; the other titles come straight
        // from their string keys.
        page.addView(MmUi.tile(a, "✅ " + ScUi.S("sc.attendance"), ScUi.S("sc.attendance.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScAcadScr.attendance(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.fees"), ScUi.S("sc.fees.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScFeesScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.finance"), ScUi.S("sc.finance.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScFinanceScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.exams"), ScUi.S("sc.exams.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScExamsScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.hr"), ScUi.S("sc.hr.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScHrScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.payroll"), ScUi.S("sc.payroll.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScPayrollScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.acadx"), ScUi.S("sc.acadx.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScAcadExtScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.lms"), ScUi.S("sc.lms.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScLmsScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.assess"), ScUi.S("sc.assess.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScAssessScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.safety"), ScUi.S("sc.safety.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScSafetyScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.ops"), ScUi.S("sc.ops.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScOpsScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.proc"), ScUi.S("sc.proc.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScProcScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.transport"), ScUi.S("sc.transport.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScTransportScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.insights"), ScUi.S("sc.insights.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScInsightsScr.create(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.comms"), ScUi.S("sc.comms.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScMiscScr.comms(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.import"), ScUi.S("sc.import.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScMiscScr.importExport(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.audit"), ScUi.S("sc.audit.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScMiscScr.audit(act); } }));
        page.addView(MmUi.tile(a, ScUi.S("sc.settings"), ScUi.S("sc.settings.sub"),
                new MainActivity.SF() { public View create(MainActivity act) { return ScMiscScr.settings(act); } }));
        return Ui.scroll(a, page);
    }

    /**
     * Wraps Ui.miniStat as a tappable stat. Each stat gets the same layout weight of 1.0, so the
     * two in a row are weighted equally. A tap pushes the factory passed in, so a stat can open
     * any screen its caller chooses.
     */
    static LinearLayout stat(final MainActivity a, String lab, String val, final MainActivity.SF go) {
        LinearLayout s = Ui.miniStat(a, lab, val, Ui.INK);
        s.setLayoutParams(Ui.lpW(1.0F));
        s.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { a.push(go); } });
        return s;
    }
}
