/*
 * Builds the extended academics pages: a dashboard with a per-campus report table, classroom
 * utilization cards, syllabus coverage, curriculum units and lesson plans, and a per-room lab
 * schedule page. Every page reads from the ScCore returned by ScUi.core. Each write action calls a
 * core method, checks its Result with ScUi.okOrToast, and calls a.refresh() only when that check
 * passes. Tapping a utilization card pushes the lab page for that card's roomId. The two create
 * forms hold picker indexes and text fields, and build a draft map only when the form's submit
 * runnable runs.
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
 * Campus report + utilization dashboard, curriculum units + lesson plans, lab schedule.
 */
public class ScAcadExtScr {

    // ---- campus report + utilization dashboard -----------------------------

    public static View create(final MainActivity a) {
        a.setHelpKey("sc-acadext");
        final ScCore c = ScUi.core(a);
        LinearLayout p = Ui.page(a);
        p.addView(MmUi.head(a, ScUi.S("sc.acadx")));
        ScUi.readonlyBanner(a, p, c);

        p.addView(MmUi.section(a, ScUi.S("sc.campus.report")));
        Map<String, Object> rep = c.campusReport();
        List<String[]> rows = new ArrayList<String[]>();
        for (Map<String, Object> r : ScCore.listMaps(rep.get("rows"))) {
            // Each report row becomes four strings in the same order as the headers below. Student
            // and staff counts go through ScUi.lng, and the outstanding amount is read from
            // outstandingPaisa and formatted by ScUi.money.
            rows.add(new String[]{ScUi.str(r.get("name")), String.valueOf(ScUi.lng(r.get("students"))),
                String.valueOf(ScUi.lng(r.get("staff"))), ScUi.money(ScUi.lng(r.get("outstandingPaisa")))});
        }
        // The first column header reuses the campus report title as the label for the campus name
        // column.
        MmUi.table(a, p, new String[]{ScUi.S("sc.campus.report"), ScUi.S("sc.students"),
            ScUi.S("sc.staff.alloc"), ScUi.S("sc.kpi.outstanding")}, rows);

        p.addView(MmUi.section(a, ScUi.S("sc.utilization")));
        for (final Map<String, Object> u : c.classroomUtilization()) {
            LinearLayout row = Ui.compactCard(a);
            row.addView(Ui.text(a, ScUi.str(u.get("name")) + " • " + ScUi.str(u.get("kind")), 15, Ui.INK, true));
            row.addView(Ui.small(a, ScUi.lng(u.get("slotsPerWeek")) + "/week • " + ScUi.S("sc.lab.schedule")));
            // u is final, so each card's listener keeps its own map, and roomId is read from it at
            // tap time.
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                a.push(new MainActivity.SF() { @Override public View create(MainActivity act) {
                    return lab(act, ScUi.str(u.get("roomId")));
                }});
            }});
            p.addView(row);
        }

        p.addView(MmUi.section(a, ScUi.S("sc.curriculum")));
        // syllabusCoverage is called with null. If it returns completed 3 and total 12, the label
        // starts with "3/12 • ", followed by the returned percent.
        Map<String, Object> cov = c.syllabusCoverage(null);
        p.addView(Ui.label(a, ScUi.lng(cov.get("completed")) + "/" + ScUi.lng(cov.get("total"))
            + " • " + ScUi.dbl(cov.get("percent")) + "%"));
        for (final Map<String, Object> u : c.live("curriculumUnits")) {
            LinearLayout row = Ui.compactCard(a);
            row.addView(Ui.text(a, ScUi.str(u.get("title")), 15, Ui.INK, true));
            row.addView(Ui.small(a, ScUi.str(u.get("status"))));
            // The mark button is added only when writing is allowed and the unit's status is not
            // already "completed", so finished units show none.
            if (c.canWrite() && !"completed".equals(ScUi.str(u.get("status")))) {
                Button mark = Ui.bigButton(a, "✓ completed", Ui.BTN_BG);
                mark.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    // When okOrToast reports failure, the refresh is skipped.
                    if (ScUi.okOrToast(a, c.setCurriculumStatus(ScUi.str(u.get("id")), "completed", ScUi.user(c)))) a.refresh();
                }});
                row.addView(mark);
            }
            p.addView(row);
        }
        if (c.canWrite()) {
            Button add = Ui.primaryButton(a, "＋ " + ScUi.S("sc.curriculum"));
            add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { unitForm(a, c); } });
            p.addView(add);
        }

        p.addView(MmUi.section(a, ScUi.S("sc.lessons")));
        for (final Map<String, Object> l : c.live("lessonPlans")) {
            LinearLayout row = Ui.compactCard(a);
            row.addView(Ui.text(a, ScUi.str(l.get("topic")), 15, Ui.INK, true));
            row.addView(Ui.small(a, ScUi.str(l.get("dateISO")) + " • " + ScUi.str(l.get("status"))));
            // Lesson plans already marked "delivered" get no deliver button, and neither does any
            // plan when the core is read-only.
            if (c.canWrite() && !"delivered".equals(ScUi.str(l.get("status")))) {
                Button deliver = Ui.bigButton(a, ScUi.S("sc.deliver"), Ui.BTN_BG);
                deliver.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    if (ScUi.okOrToast(a, c.deliverLessonPlan(ScUi.str(l.get("id")), ScUi.user(c)))) a.refresh();
                }});
                row.addView(deliver);
            }
            p.addView(row);
        }
        if (c.canWrite()) {
            Button add = Ui.primaryButton(a, "＋ " + ScUi.S("sc.lessons"));
            add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { lessonForm(a, c); } });
            p.addView(add);
        }
        return Ui.scroll(a, p);
    }

    public static View lab(MainActivity a, String roomId) {
        a.setHelpKey("sc-lab");
        ScCore c = ScUi.core(a);
        LinearLayout p = Ui.page(a);
        p.addView(MmUi.head(a, ScUi.S("sc.lab.schedule")));
        Map<String, Object> sched = c.labSchedule(roomId);
        // When the schedule's ok flag is not true, a no-records label is shown instead of the slot
        // list.
        if (!ScUi.tru(sched.get("ok"))) {
            p.addView(Ui.label(a, ScUi.S("sc.no.records")));
        } else {
            for (Map<String, Object> s : ScCore.listMaps(sched.get("slots"))) {
                // Each slot line resolves classId and staffId to display names through the ScUi
                // helpers.
                p.addView(Ui.label(a, "• " + ScUi.str(s.get("day")) + " " + ScUi.str(s.get("period"))
                    + " — " + ScUi.className(c, ScUi.str(s.get("classId"))) + " • "
                    + ScUi.staffName(c, ScUi.str(s.get("staffId")))));
            }
        }
        return Ui.scroll(a, p);
    }

    // ---- Create forms ----

    static void unitForm(final MainActivity a, final ScCore c) {
        final List<Map<String, Object>> classes = c.live("classes");
        final List<Map<String, Object>> subjects = c.live("subjects");
        // One-element arrays let the anonymous form classes write the picker selections that the
        // submit runnable later reads.
        final int[] cl = {0}, sb = {0};
        final EditText[] title = new EditText[1];
        MmUi.form(a, ScUi.S("sc.curriculum"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                title[0] = MmUi.field(a, body, ScUi.S("sc.name"), "", false);
                MmUi.picker(a, body, ScUi.S("sc.classes"), ScSetupScr.withNone(c, classes, "name"), cl, null);
                MmUi.picker(a, body, ScUi.S("sc.subjects"), ScSetupScr.withNone(c, subjects, "name"), sb, null);
            }
        }, new Runnable() {
            @Override public void run() {
                // The title is only trimmed; no emptiness check is made here.
                Map<String, Object> draft = ScCore.draft("title", title[0].getText().toString().trim());
                // picker index 0 is "none"
                if (cl[0] > 0) draft.put("classId", classes.get(cl[0] - 1).get("id"));
                // This uses the same offset as the class picker: index 2 selects subjects.get(1).
                if (sb[0] > 0) draft.put("subjectId", subjects.get(sb[0] - 1).get("id"));
                // The form is dismissed and the page refreshed only when the result is ok.
                if (ScUi.okOrToast(a, c.addCurriculumUnit(draft, ScUi.user(c)))) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }

    static void lessonForm(final MainActivity a, final ScCore c) {
        final List<Map<String, Object>> staff = c.live("staff");
        final List<Map<String, Object>> units = c.live("curriculumUnits");
        final int[] st = {0}, un = {0};
        final EditText[] topic = new EditText[1];
        MmUi.form(a, ScUi.S("sc.lessons"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                topic[0] = MmUi.field(a, body, ScUi.S("sc.name"), "", false);
                // The staff picker uses ScHrScr.names without a "none" entry, so its index maps
                // straight into staff. The unit picker uses withNone, so its index is offset by
                // one.
                MmUi.picker(a, body, ScUi.S("sc.staff.alloc"), ScHrScr.names(staff, "name"), st, null);
                MmUi.picker(a, body, ScUi.S("sc.curriculum"), ScSetupScr.withNone(c, units, "title"), un, null);
            }
        }, new Runnable() {
            @Override public void run() {
                // dateISO is always set to today's date. This form has no date field.
                Map<String, Object> draft = ScCore.draft("topic", topic[0].getText().toString().trim(), "dateISO", ScUi.today());
                // This guard avoids calling get(0) on an empty list. With no staff, the draft
                // carries no staffId.
                if (!staff.isEmpty()) draft.put("staffId", staff.get(st[0]).get("id"));
                if (un[0] > 0) draft.put("curriculumUnitId", units.get(un[0] - 1).get("id"));
                if (ScUi.okOrToast(a, c.addLessonPlan(draft, ScUi.user(c)))) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
}
