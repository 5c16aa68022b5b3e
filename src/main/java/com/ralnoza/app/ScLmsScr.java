/*
 * Builds the learning screen as one scrolling page from the core's live collections: assignments,
 * submissions, learning resources and a button per student. It also builds the per-student
 * portfolio page and three modal forms. Add and grade buttons appear only when the core allows
 * writes. Each form reads its fields inside its submit callback and calls the matching core
 * operation with the current user. On success the form closes and the activity refreshes, so the
 * page is rebuilt from current data. Student buttons push the portfolio screen onto the activity.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

// LMS: assignments, submissions, resources, student portfolio.
public class ScLmsScr {

    public static View create(final MainActivity activity) {
        activity.setHelpKey("sc-lms");
        final ScCore c = ScUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, ScUi.S("sc.lms")));
        ScUi.readonlyBanner(activity, p, c);
        p.addView(MmUi.section(activity, ScUi.S("sc.assignments")));
        // Each assignment becomes one text line, and its class is shown by the name resolved
        // through ScUi.className rather than the stored classId.
        for (Map<String, Object> a : c.live("assignments"))
            p.addView(Ui.label(activity, "• " + ScUi.str(a.get("title")) + " — "
                + ScUi.className(c, ScUi.str(a.get("classId")))
                + " • " + ScUi.S("sc.due") + " " + ScUi.str(a.get("dueISO"))
                + " • max " + ScUi.dbl(a.get("maxMarks"))));
        if (c.canWrite()) {
            Button add = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.assignments"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { assignmentForm(activity, c); } });
            p.addView(add);
        }
        p.addView(MmUi.section(activity, ScUi.S("sc.submissions")));
        // Each submission gets a card. The obtained mark is appended only when the key is
        // non-null, and the late marker only when the late flag is true.
        for (final Map<String, Object> s : c.live("submissions")) {
            LinearLayout card = Ui.compactCard(activity);
            card.addView(Ui.text(activity, ScUi.studentName(c, ScUi.str(s.get("studentId"))), 15, Ui.INK, true));
            card.addView(Ui.small(activity, ScUi.str(s.get("status"))
                + (s.get("obtained") == null ? "" : " • " + ScUi.dbl(s.get("obtained")))
                + (ScUi.tru(s.get("late")) ? " • late" : "")));
            // Grading is offered only to writers, and only while status is not exactly "graded",
            // so a graded submission gets no marks button here.
            if (c.canWrite() && !"graded".equals(ScUi.str(s.get("status")))) {
                Button g = Ui.bigButton(activity, ScUi.S("sc.marks"), Ui.BTN_BG);
                g.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { gradeForm(activity, c, s); } });
                card.addView(g);
            }
            p.addView(card);
        }
        p.addView(MmUi.section(activity, ScUi.S("sc.resources")));
        for (Map<String, Object> r : c.live("learningResources"))
            p.addView(Ui.label(activity, "• " + ScUi.str(r.get("title")) + " ("
                + ScUi.str(r.get("kind")) + ") — " + ScUi.str(r.get("ref"))));
        if (c.canWrite()) {
            Button ar = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.resources"));
            ar.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { resourceForm(activity, c); } });
            p.addView(ar);
        }
        p.addView(MmUi.section(activity, ScUi.S("sc.portfolio")));
        for (final Map<String, Object> st : c.live("students")) {
            Button b = Ui.bigButton(activity, ScUi.studentName(c, ScUi.str(st.get("id"))), Ui.BTN_BG);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The pushed factory builds the portfolio for the student id captured from
                    // this row whenever the activity asks it to create the view.
                    activity.push(new MainActivity.SF() { public View create(MainActivity a) { return portfolio(a, ScUi.str(st.get("id"))); } });
                }
            });
            p.addView(b);
        }
        return Ui.scroll(activity, p);
    }

    /** Per-student portfolio: attendance, assignments, fees and exam result. */
    public static View portfolio(final MainActivity activity, String studentId) {
        activity.setHelpKey("sc-portfolio");
        ScCore c = ScUi.core(activity);
        LinearLayout p = Ui.page(activity);
        p.addView(MmUi.head(activity, ScUi.studentName(c, studentId)));
        Map<String, Object> pf = c.studentPortfolio(studentId);
        // When the core does not report ok, the page shows only a no-records label and returns
        // early.
        if (!ScUi.tru(pf.get("ok"))) {
            p.addView(Ui.label(activity, ScUi.S("sc.no.records")));
            return Ui.scroll(activity, p);
        }
        LinearLayout card = Ui.card(activity);
        // When ok is true, attendance, assignments and fees are cast and read as maps with no null
        // check, so an ok portfolio must carry all three; the result entry is optional.
        Map<?, ?> att = (Map<?, ?>) pf.get("attendance");
        Map<?, ?> asg = (Map<?, ?>) pf.get("assignments");
        Map<?, ?> fee = (Map<?, ?>) pf.get("fees");
        MmUi.kv(activity, card, ScUi.S("sc.attendance"),
            ScUi.dbl(att.get("percent")) + "% (" + ScUi.lng(att.get("records")) + ")");
        // Shown as graded over submitted, e.g. "3/5" when three of five submitted assignments are
        // graded.
        MmUi.kv(activity, card, ScUi.S("sc.assignments"),
            ScUi.lng(asg.get("graded")) + "/" + ScUi.lng(asg.get("submitted")));
        MmUi.kv(activity, card, ScUi.S("sc.kpi.outstanding"),
            ScUi.money(ScUi.lng(fee.get("outstandingPaisa"))));
        if (pf.get("result") != null) {
            Map<?, ?> res = (Map<?, ?>) pf.get("result");
            MmUi.kv(activity, card, ScUi.S("sc.exams"),
                ScUi.dbl(res.get("obtained")) + "/" + ScUi.dbl(res.get("total"))
                + " • " + ScUi.dbl(res.get("percent")) + "%");
        }
        p.addView(card);
        return Ui.scroll(activity, p);
    }

    static void assignmentForm(final MainActivity a, final ScCore c) {
        // The class and subject lists are captured once when the form opens, so the picker indices
        // chosen later map onto these same lists at submit time.
        final List<Map<String, Object>> classes = c.live("classes");
        final List<Map<String, Object>> subjects = c.live("subjects");
        // Single-element arrays let the anonymous build callback store picker selections and field
        // references that the submit callback later reads, since captured locals must be
        // effectively final.
        final int[] cs = {0}, ss = {0};
        final EditText[] f = new EditText[3];
        MmUi.form(a, ScUi.S("sc.assignments"), new MmUi.FormBody() { public void build(LinearLayout b) {
            f[0] = MmUi.field(a, b, ScUi.S("sc.name"), "", false);
            f[1] = MmUi.field(a, b, ScUi.S("sc.due"), "", false);
            f[2] = MmUi.field(a, b, ScUi.S("sc.marks"), "", true);
            MmUi.picker(a, b, ScUi.S("sc.classes"), ScSetupScr.withNone(c, classes, "name"), cs, null);
            MmUi.picker(a, b, ScUi.S("sc.subjects"), ScSetupScr.withNone(c, subjects, "name"), ss, null);
        }}, new Runnable() { public void run() {
            // Title and due text are trimmed, and maxMarks is parsed with a default of 0.
            Map<String, Object> d = ScCore.draft("title", f[0].getText().toString().trim(),
                "dueISO", f[1].getText().toString().trim(), "maxMarks", MmUi.parseNum(f[2], 0));
            // Picker index 0 is treated as no selection, and index n maps to list entry n-1; e.g.
            // index 2 stores the id of classes.get(1). An unselected class or subject leaves its
            // key out of the draft.
            if (cs[0] > 0) d.put("classId", classes.get(cs[0] - 1).get("id"));
            if (ss[0] > 0) d.put("subjectId", subjects.get(ss[0] - 1).get("id"));
            // The form is dismissed and the screen refreshed only when okOrToast returns true;
            // otherwise the form stays open.
            if (ScUi.okOrToast(a, c.addAssignment(d, ScUi.user(c)))) { MmUi.dismissForm(); a.refresh(); }
        }});
    }

    static void gradeForm(final MainActivity a, final ScCore c, final Map<String, Object> s) {
        final EditText[] f = new EditText[1];
        MmUi.form(a, ScUi.S("sc.marks"), new MmUi.FormBody() { public void build(LinearLayout b) {
            f[0] = MmUi.field(a, b, ScUi.S("sc.marks"), "", true);
        }}, new Runnable() { public void run() {
            // Grades by the submission's id with the parsed marks (default 0) and an empty string
            // as the third argument.
            if (ScUi.okOrToast(a, c.gradeSubmission(ScUi.str(s.get("id")),
                    MmUi.parseNum(f[0], 0), "", ScUi.user(c)))) { MmUi.dismissForm(); a.refresh(); }
        }});
    }

    static void resourceForm(final MainActivity a, final ScCore c) {
        final EditText[] f = new EditText[2];
        MmUi.form(a, ScUi.S("sc.resources"), new MmUi.FormBody() { public void build(LinearLayout b) {
            f[0] = MmUi.field(a, b, ScUi.S("sc.name"), "", false);
            f[1] = MmUi.field(a, b, "Ref", "", false);
        }}, new Runnable() { public void run() {
            // Every resource added here is saved with kind "note"; title and ref are trimmed
            // first.
            if (ScUi.okOrToast(a, c.addResource(ScCore.draft("title", f[0].getText().toString().trim(),
                    "kind", "note", "ref", f[1].getText().toString().trim()), ScUi.user(c))))
                { MmUi.dismissForm(); a.refresh(); }
        }});
    }
}
