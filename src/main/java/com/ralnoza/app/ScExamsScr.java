/*
 * Builds the exams page as one scrolling list: exam sessions, datesheet entries, grade scales, a
 * marks table, approval buttons and a report card for each student whose card reports ok. All
 * content is read from core's live collections once, when the page is built. Users who can write
 * also get buttons that open forms for sessions, datesheet entries, scales and marks. Each form
 * saves through core and, only when the result is ok, closes itself and calls activity.refresh()
 * so the page is built again. The approval buttons move every mark in one state to the next state,
 * then refresh in the same way.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Exam sessions, datesheet, mark entry, grading scales, the marks approval
 *  workflow, and the report card (with a Share option). */
public class ScExamsScr {

    /**
     * The order matters: the component picker in marksForm stores an index that is read straight
     * from this array, so reordering it changes which component a given picker position saves.
     */
    static final String[] COMPONENTS = {"descriptive", "mcq", "practical", "oral"};
    /** The marks-approval transitions as from/to pairs. */
    static final String[][] FLOW = {
            {"draft", "submitted"}, {"submitted", "moderated"},
            {"moderated", "approved"}, {"approved", "published"}};

    /**
     * Builds the page from top to bottom in a fixed section order and returns it wrapped in a
     * scroll view.
     */
    public static View create(final MainActivity activity) {
        activity.setHelpKey("sc-exams");
        final ScCore core = ScUi.core(activity);
        LinearLayout L = Ui.page(activity);
        L.addView(MmUi.head(activity, ScUi.S("sc.exams")));
        L.addView(Ui.small(activity, ScUi.S("sc.publish.gate")));
        // Added before any controls, so a user who cannot write sees the banner and the read-only
        // lists, and no add or approval buttons.
        ScUi.readonlyBanner(activity, L, core);

        // These buttons only open forms; the writes themselves happen in the forms' save
        // callbacks.
        if (core.canWrite()) {
            LinearLayout row = Ui.row(activity);
            Button session = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.exam.session"));
            session.setLayoutParams(Ui.chipLp(activity, true));
            session.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { sessionForm(activity, core); } });
            row.addView(session);
            Button scale = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.grade.scale"));
            scale.setLayoutParams(Ui.chipLp(activity, false));
            scale.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { scaleForm(activity, core); } });
            row.addView(scale);
            L.addView(row);
            Button mark = Ui.bigButton(activity, "＋ " + ScUi.S("sc.marks"), Ui.BTN_BG);
            mark.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { marksForm(activity, core); } });
            L.addView(mark);
        }

        // Exam sessions
        L.addView(MmUi.section(activity, ScUi.S("sc.exam.sessions")));
        // Each field goes through ScUi.str, so one label is built per session even when a field is
        // missing.
        for (Map<String, Object> s : core.live("examSessions"))
            L.addView(Ui.label(activity, "• " + ScUi.str(s.get("title")) + " • " + ScUi.str(s.get("startISO"))
                    + " → " + ScUi.str(s.get("endISO")) + " • " + ScUi.str(s.get("status"))));

        // Datesheet
        L.addView(MmUi.section(activity, ScUi.S("sc.datesheet")));
        for (Map<String, Object> e : core.live("examSchedules")) {
            // The lookup is skipped when subjectId is null, and a missing subject leaves the label
            // text empty rather than failing.
            Map<String, Object> sub = e.get("subjectId") == null ? null : core.get("subjects", ScUi.str(e.get("subjectId")));
            L.addView(Ui.label(activity, "• " + ScUi.str(e.get("dateISO")) + " — " + (sub != null ? ScSetupScr.labelOf(sub) : "")));
        }
        if (core.canWrite()) {
            Button sheet = Ui.bigButton(activity, "＋ " + ScUi.S("sc.datesheet"), Ui.BTN_BG);
            sheet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { datesheetForm(activity, core); } });
            L.addView(sheet);
        }

        // Grading scales
        L.addView(MmUi.section(activity, ScUi.S("sc.grade.scales")));
        // The band count comes from the size of the stored bands list as returned by
        // ScCore.listOf.
        for (Map<String, Object> g : core.live("gradeScales"))
            L.addView(Ui.label(activity, "• " + ScUi.str(g.get("name")) + " (" + ScUi.str(g.get("mode"))
                    + ") — " + ScCore.listOf(g.get("bands")).size() + " bands"));

        // Marks
        L.addView(MmUi.section(activity, ScUi.S("sc.marks")));
        // Each row has seven cells in the same order as the headers below: student, subject,
        // component, obtained/total, percent, grade, status.
        List<String[]> rows = new ArrayList<String[]>();
        for (Map<String, Object> m : core.live("marks")) {
            Map<String, Object> sub = m.get("subjectId") == null ? null : core.get("subjects", ScUi.str(m.get("subjectId")));
            rows.add(new String[] {
                    ScUi.studentName(core, ScUi.str(m.get("studentId"))),
                    sub != null ? ScSetupScr.labelOf(sub) : "", ScUi.str(m.get("component")),
                    ScUi.dbl(m.get("obtained")) + "/" + ScUi.dbl(m.get("total")),
                    ScUi.str(m.get("percent")) + "%", ScUi.str(m.get("grade")),
                    ScUi.str(m.get("status")) });
        }
        // The component and grade columns get blank headers, so the header array still has seven
        // entries to line up with each row.
        MmUi.table(activity, L, new String[] {
                ScUi.S("sc.students"), ScUi.S("sc.subjects"), "",
                ScUi.S("sc.marks"), "%", "", ScUi.S("sc.status") }, rows);

        // Approval workflow: advance the marks sitting in each earlier state.
        L.addView(MmUi.section(activity, ScUi.S("sc.results.approval")));
        if (core.canWrite()) {
            for (final String[] step : FLOW) {
                // This count is taken when the page is built and is used only for the button
                // label. The click handler collects ids again.
                long atState = 0;
                for (Map<String, Object> m : core.live("marks"))
                    if (step[0].equals(ScUi.str(m.get("status")))) atState++;
                // A step with no marks in its from-state gets no button at all.
                if (atState == 0) continue;
                Button adv = Ui.bigButton(activity,
                        step[0] + " → " + step[1] + " (" + atState + ")", Ui.BTN_BG);
                adv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Ids are gathered at click time from the current statuses, so the marks
                        // moved are the ones in step[0] at the moment of the press, which may
                        // differ from the count shown on the label.
                        List<String> ids = new ArrayList<String>();
                        for (Map<String, Object> m : core.live("marks"))
                            if (step[0].equals(ScUi.str(m.get("status")))) ids.add(ScUi.str(m.get("id")));
                        // All gathered ids go in a single call with the target state. On failure
                        // okOrToast shows a message and the page is not refreshed.
                        ScCore.Result r = core.transitionMarks(ids, step[1], ScUi.user(core));
                        if (ScUi.okOrToast(activity, r)) activity.refresh();
                    }
                });
                L.addView(adv);
            }
        }

        // Report cards (published results)
        L.addView(MmUi.section(activity, ScUi.S("sc.reportcard")));
        for (Map<String, Object> s : core.live("students")) {
            final String sid = ScUi.str(s.get("id"));
            // The card is built with a null second argument. Students whose card has a false ok
            // flag get no card on the page.
            Map<String, Object> card = core.reportCard(sid, null);
            if (!ScUi.tru(card.get("ok"))) continue;
            LinearLayout c = Ui.card(activity);
            c.addView(Ui.text(activity, ScUi.studentName(core, sid), 16, Ui.INK, true));
            c.addView(Ui.small(activity, ScUi.dbl(card.get("obtained")) + "/"
                    + ScUi.dbl(card.get("total")) + " • " + ScUi.str(card.get("percent")) + "%"
                    + (card.get("gpa") != null ? " • GPA " + ScUi.str(card.get("gpa")) : "")));
            for (Map<String, Object> cr : ScCore.listMaps(card.get("rows"))) {
                Map<String, Object> sub = cr.get("subjectId") == null ? null : core.get("subjects", ScUi.str(cr.get("subjectId")));
                c.addView(Ui.small(activity, "• " + (sub != null ? ScSetupScr.labelOf(sub) : "")
                        + ": " + ScUi.dbl(cr.get("obtained")) + "/" + ScUi.dbl(cr.get("total"))
                        + " " + ScUi.str(cr.get("grade"))));
            }
            // Tapping anywhere on the card shares it as text, the same action the share bar's
            // runnable runs.
            c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shareCard(activity, core, sid); } });
            // The maker builds the document only when the bar asks for it, by calling cardDoc
            // again for this student.
            c.addView(ShareUi.bar(activity, new DocRender.Maker() {
                public DocRender.Doc make() { return cardDoc(activity, core, sid); } }, new Runnable() {
                public void run() { shareCard(activity, core, sid); } }));
            L.addView(c);
        }
        return Ui.scroll(activity, L);
    }

    /** A published report card as a shareable doc; null when the card is not available. */
    static DocRender.Doc cardDoc(MainActivity activity, ScCore core, String studentId) {
        // The card is fetched again here rather than passed in, so the document reflects core's
        // state at the moment it is made.
        Map<String, Object> card = core.reportCard(studentId, null);
        if (!ScUi.tru(card.get("ok"))) return null;
        List<String> lines = new ArrayList<String>();
        lines.add(ScUi.str(core.settings().get("institutionName")));
        lines.add(ScUi.S("sc.reportcard") + " — " + ScUi.studentName(core, studentId));
        for (Map<String, Object> cr : ScCore.listMaps(card.get("rows"))) {
            Map<String, Object> sub = cr.get("subjectId") == null ? null : core.get("subjects", ScUi.str(cr.get("subjectId")));
            lines.add((sub != null ? ScSetupScr.labelOf(sub) : "") + ": "
                    + ScUi.dbl(cr.get("obtained")) + "/" + ScUi.dbl(cr.get("total"))
                    + " " + ScUi.str(cr.get("grade")));
        }
        // The overall obtained/total and percent come last, after one line per subject row.
        lines.add(ScUi.dbl(card.get("obtained")) + "/" + ScUi.dbl(card.get("total"))
                + " • " + ScUi.str(card.get("percent")) + "%");
        return Docs.linesDoc(activity, ScUi.S("sc.reportcard"), "sc-reportcard", lines);
    }

    /** Share a published card as text; otherwise a toast (sc.err.not_published). */
    static void shareCard(MainActivity activity, ScCore core, String studentId) {
        Map<String, Object> card = core.reportCard(studentId, null);
        // When the card's ok flag is false, sharing stops with a toast and nothing is sent.
        if (!ScUi.tru(card.get("ok"))) { Ui.toast(activity, ScUi.S("sc.err.not_published")); return; }
        StringBuilder sb = new StringBuilder();
        // The text follows cardDoc's line order joined with newlines. No newline follows the final
        // totals line.
        sb.append(ScUi.str(core.settings().get("institutionName"))).append('\n');
        sb.append(ScUi.S("sc.reportcard")).append(" — ").append(ScUi.studentName(core, studentId)).append('\n');
        for (Map<String, Object> cr : ScCore.listMaps(card.get("rows"))) {
            Map<String, Object> sub = cr.get("subjectId") == null ? null : core.get("subjects", ScUi.str(cr.get("subjectId")));
            sb.append(sub != null ? ScSetupScr.labelOf(sub) : "").append(": ")
              .append(ScUi.dbl(cr.get("obtained"))).append('/').append(ScUi.dbl(cr.get("total")))
              .append(' ').append(ScUi.str(cr.get("grade"))).append('\n');
        }
        sb.append(ScUi.dbl(card.get("obtained"))).append('/').append(ScUi.dbl(card.get("total")))
          .append(" • ").append(ScUi.str(card.get("percent"))).append('%');
        DocRender.shareText(activity, ScUi.S("sc.reportcard"), sb.toString());
    }

    static void sessionForm(final MainActivity activity, final ScCore core) {
        // The fields are filled inside the build callback and read by the save runnable, so the
        // save code depends on build having run first.
        final EditText[] f = new EditText[3];
        MmUi.form(activity, ScUi.S("sc.exam.session"), new MmUi.FormBody() { public void build(LinearLayout L) {
            f[0] = MmUi.field(activity, L, ScUi.S("sc.name"), "", false);
            f[1] = MmUi.field(activity, L, ScUi.S("sc.from"), ScUi.today(), false);
            f[2] = MmUi.field(activity, L, ScUi.S("sc.to"), ScUi.today(), false);
        } }, new Runnable() { public void run() {
            // Both dates default to today, and all three values are trimmed. Any checking of the
            // dates is left to addExamSession, whose result decides whether the form closes.
            ScCore.Result r = core.addExamSession(ScCore.draft("title", f[0].getText().toString().trim(),
                    "startISO", f[1].getText().toString().trim(), "endISO", f[2].getText().toString().trim()),
                    ScUi.user(core));
            if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
        } });
    }

    static void datesheetForm(final MainActivity activity, final ScCore core) {
        // The lists are captured when the form opens, and the picker indexes e and s point into
        // these same lists, so a saved id matches the name that was shown.
        final List<Map<String, Object>> exams = core.live("examSessions");
        final List<Map<String, Object>> subjects = core.live("subjects");
        final int[] e = new int[] {0};
        final int[] s = new int[] {0};
        final EditText[] f = new EditText[1];
        MmUi.form(activity, ScUi.S("sc.datesheet"), new MmUi.FormBody() { public void build(LinearLayout L) {
            MmUi.picker(activity, L, ScUi.S("sc.exam.sessions"), ScPeopleScr.pickerNames(exams, "title"), e, null);
            MmUi.picker(activity, L, ScUi.S("sc.subjects"), ScPeopleScr.pickerNames(subjects, "name"), s, null);
            f[0] = MmUi.field(activity, L, ScUi.S("sc.date"), ScUi.today(), false);
        } }, new Runnable() { public void run() {
            // Without this guard, exams.get(e[0]) would fail on an empty list, since the pickers
            // start at index 0.
            if (exams.isEmpty() || subjects.isEmpty()) { Ui.toast(activity, ScUi.S("sc.no.records")); return; }
            ScCore.Result r = core.addTo("examSchedules", "scesc", ScCore.draft(
                    "examSessionId", exams.get(e[0]).get("id"),
                    "subjectId", subjects.get(s[0]).get("id"),
                    "dateISO", f[0].getText().toString().trim()), ScUi.user(core));
            if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
        } });
    }

    /** Bands as compact lines "lo-hi-GRADE-gpa". */
    static void scaleForm(final MainActivity activity, final ScCore core) {
        // f[0] holds the scale name, and f[1] to f[4] each hold one band line.
        final EditText[] f = new EditText[5];
        MmUi.form(activity, ScUi.S("sc.grade.scale"), new MmUi.FormBody() { public void build(LinearLayout L) {
            f[0] = MmUi.field(activity, L, ScUi.S("sc.name"), "Default", false);
            f[1] = MmUi.field(activity, L, "90-100 A+ 4.0", "90-100-A+-4.0", false);
            f[2] = MmUi.field(activity, L, "80-89 A 3.7", "80-89-A-3.7", false);
            f[3] = MmUi.field(activity, L, "70-79 B 3.0", "70-79-B-3.0", false);
            f[4] = MmUi.field(activity, L, "0-69 F 0", "0-69-F-0", false);
        } }, new Runnable() { public void run() {
            List<Map<String, Object>> bands = new ArrayList<Map<String, Object>>();
            // Starting at 1 skips the name field, so at most four bands are built.
            for (int i = 1; i < 5; i++) {
                String line = f[i].getText().toString().trim();
                // For example, "90-100-A+-4.0" splits into ["90","100","A+","4.0"], which gives
                // min 90.0, max 100.0, grade "A+" and gpa 4.0. A line such as "0-69-F" gives three
                // parts and a band with no gpa, and a blank line gives fewer than three parts and
                // is skipped.
                String[] seg = line.split("-");
                if (seg.length < 3) continue;
                Map<String, Object> band = ScCore.draft("min", ScUi.dbl(seg[0]),
                        "max", ScUi.dbl(seg[1]), "grade", seg[2]);
                if (seg.length >= 4) band.put("gpa", ScUi.dbl(seg[3]));
                bands.add(band);
            }
            // If every line was skipped, an empty bands list is passed on, and addGradeScale's
            // result decides whether the form closes.
            ScCore.Result r = core.addGradeScale(ScCore.draft("name", f[0].getText().toString().trim(),
                    "bands", bands), ScUi.user(core));
            if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
        } });
    }

    /** Mark entry; a grade scale is attached only when one is picked (index 0 is "none"). */
    static void marksForm(final MainActivity activity, final ScCore core) {
        final List<Map<String, Object>> exams = core.live("examSessions");
        final List<Map<String, Object>> students = core.live("students");
        final List<Map<String, Object>> subjects = core.live("subjects");
        final List<Map<String, Object>> scales = core.live("gradeScales");
        final int[] e = new int[] {0};
        final int[] s = new int[] {0};
        final int[] su = new int[] {0};
        final int[] c = new int[] {0};
        final int[] g = new int[] {0};
        // f[0] is obtained and f[1] is total. Both are created with the flag set to true.
        final EditText[] f = new EditText[2];
        MmUi.form(activity, ScUi.S("sc.marks"), new MmUi.FormBody() { public void build(LinearLayout L) {
            MmUi.picker(activity, L, ScUi.S("sc.exam.sessions"), ScPeopleScr.pickerNames(exams, "title"), e, null);
            MmUi.picker(activity, L, ScUi.S("sc.students"), ScPeopleScr.pickerNames(students, "firstName"), s, null);
            MmUi.picker(activity, L, ScUi.S("sc.subjects"), ScPeopleScr.pickerNames(subjects, "name"), su, null);
            MmUi.picker(activity, L, ScUi.S("sc.component"), COMPONENTS, c, null);
            // withNone puts a "none" entry first, so picker positions are shifted one place after
            // the scales list.
            MmUi.picker(activity, L, ScUi.S("sc.grade.scales"), ScSetupScr.withNone(core, scales, "name"), g, null);
            f[0] = MmUi.field(activity, L, ScUi.S("sc.obtained"), "", true);
            f[1] = MmUi.field(activity, L, ScUi.S("sc.total"), "", true);
        } }, new Runnable() { public void run() {
            // An empty scale list is not checked, because the "none" choice at index 0 is always
            // available.
            if (exams.isEmpty() || students.isEmpty() || subjects.isEmpty()) {
                Ui.toast(activity, ScUi.S("sc.no.records")); return;
            }
            // A blank or unparsable obtained or total field becomes 0.0 through parseNum's
            // fallback. Whether zero is accepted is left to addMarks.
            Map<String, Object> draft = ScCore.draft(
                    "examSessionId", exams.get(e[0]).get("id"),
                    "studentId", students.get(s[0]).get("id"),
                    "subjectId", subjects.get(su[0]).get("id"),
                    "component", COMPONENTS[c[0]],
                    "obtained", MmUi.parseNum(f[0], 0.0), "total", MmUi.parseNum(f[1], 0.0));
            // Picker index g[0] maps back to scales by subtracting one: the first real scale has
            // g[0] = 1 and is read as scales.get(0). When index 0 is chosen, no gradeScaleId key
            // is stored.
            if (g[0] > 0) draft.put("gradeScaleId", scales.get(g[0] - 1).get("id"));
            ScCore.Result r = core.addMarks(draft, ScUi.user(core));
            if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
        } });
    }
}
