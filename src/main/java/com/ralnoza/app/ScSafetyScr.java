/*
 * Builds the safety screen: discipline records, authorized pickups, today's attendance token and
 * absence notices for each attendance session. Lists come from core.live, and write-gated buttons
 * add records or verify pickups, refreshing the activity only when okOrToast returns true. Absence
 * notices are fetched per session through core.absenceNotices, and sessions with an unsuccessful
 * result or no notices are skipped. Two forms let the user pick a student by first name and save a
 * discipline record or a pickup through the core.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * Discipline, pickup authorization, the attendance token and absence notices. Absence
 * notices are read from {@link ScCore#absenceNotices}.
 */
public class ScSafetyScr {

    public static View create(MainActivity activity) {
        activity.setHelpKey("sc-safety");
        ScCore core = ScUi.core(activity);
        LinearLayout root = Ui.page(activity);
        root.addView(MmUi.head(activity, ScUi.S("sc.safety")));
        ScUi.readonlyBanner(activity, root, core);

        root.addView(MmUi.section(activity, ScUi.S("sc.discipline")));
        // Discipline rows are read-only text combining the student, category, description and
        // action taken; no edit or delete is offered.
        for (Map<String, Object> d : core.live("disciplineRecords")) {
            root.addView(Ui.label(activity, "• " + ScUi.studentName(core, ScUi.str(d.get("studentId")))
                    + " — " + ScUi.str(d.get("category")) + ": " + ScUi.str(d.get("description"))
                    + " → " + ScUi.str(d.get("actionTaken"))));
        }
        if (core.canWrite()) {
            Button add = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.discipline"));
            add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { disciplineForm(activity, core); } });
            root.addView(add);
        }

        root.addView(MmUi.section(activity, ScUi.S("sc.pickups")));
        for (final Map<String, Object> pick : core.live("authorizedPickups")) {
            LinearLayout item = Ui.compactCard(activity);
            item.addView(Ui.text(activity, ScUi.str(pick.get("name"))
                    + " • " + ScUi.str(pick.get("relation")), 15, Ui.INK, true));
            item.addView(Ui.small(activity, ScUi.studentName(core, ScUi.str(pick.get("studentId")))
                    + " • " + ScUi.str(pick.get("phone")) + (ScUi.tru(pick.get("verified")) ? " ✓" : "")));
            // Verification is a one-way action: once a pickup is verified its button disappears,
            // and this screen offers no way to unverify it.
            if (core.canWrite() && !ScUi.tru(pick.get("verified"))) {
                Button ver = Ui.bigButton(activity, "✓ verify", Ui.BTN_BG);
                ver.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ScUi.okOrToast(activity, core.verifyPickup(ScUi.str(pick.get("id")), ScUi.user(core)))) {
                            activity.refresh();
                        }
                    }
                });
                item.addView(ver);
            }
            root.addView(item);
        }
        if (core.canWrite()) {
            Button addP = Ui.primaryButton(activity, "＋ " + ScUi.S("sc.pickups"));
            addP.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickupForm(activity, core); } });
            root.addView(addP);
        }

        // Today's attendance token.
        root.addView(MmUi.section(activity, ScUi.S("sc.qr.token")));
        // The token is requested for today's date with the other two arguments as null, and is
        // shown as plain text.
        root.addView(Ui.label(activity, core.attendanceToken(ScUi.today(), null, null)));

        // Absence notices per attendance session.
        root.addView(MmUi.section(activity, ScUi.S("sc.absence.notices")));
        for (final Map<String, Object> s : core.live("attendanceSessions")) {
            // Each session costs one absenceNotices call on every render of this screen.
            Map<String, Object> an = core.absenceNotices(ScUi.str(s.get("id")));
            // Sessions whose result lacks a true "ok" flag are skipped silently, with no error
            // shown.
            if (!ScUi.tru(an.get("ok"))) continue;
            List<Map<String, Object>> notices = ScCore.listMaps(an.get("notices"));
            if (notices.isEmpty()) continue;
            LinearLayout item = Ui.compactCard(activity);
            item.addView(Ui.text(activity, ScUi.str(s.get("dateISO")) + " • "
                    + notices.size(), 15, Ui.INK, true));
            for (Map<String, Object> n : notices) {
                item.addView(Ui.small(activity, ScUi.str(n.get("text"))));
            }
            if (core.canWrite()) {
                Button send = Ui.bigButton(activity, ScUi.S("sc.absence.notices") + " ✓", Ui.BTN_BG);
                send.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Marks the whole session at once, and the toast shows the count reported
                        // in the Result.
                        ScCore.Result r = core.markAbsenceNotified(ScUi.str(s.get("id")), ScUi.user(core));
                        if (ScUi.okOrToast(activity, r)) {
                            Ui.toast(activity, String.valueOf(r.count));
                            activity.refresh();
                        }
                    }
                });
                item.addView(send);
            }
            root.addView(item);
        }
        return Ui.scroll(activity, root);
    }

    static void disciplineForm(final MainActivity activity, final ScCore core) {
        // The student list is captured when the form opens, and the picker shows each student's
        // firstName, so students with the same first name look identical.
        final List<Map<String, Object>> students = core.live("students");
        final int[] student = {0};
        final EditText[] fields = new EditText[3];
        MmUi.form(activity, ScUi.S("sc.discipline"), new MmUi.FormBody() {
            public void build(LinearLayout f) {
                MmUi.picker(activity, f, ScUi.S("sc.students"), ScHrScr.names(students, "firstName"), student, null);
                fields[0] = MmUi.field(activity, f, "Category", "", false);
                fields[1] = MmUi.field(activity, f, ScUi.S("sc.description"), "", false);
                fields[2] = MmUi.field(activity, f, "Action taken", "", false);
            }
        }, new Runnable() {
            public void run() {
                // With no students the save does nothing and the form stays open, because the
                // picker index would have no entry to read.
                if (students.isEmpty()) return;
                ScCore.Result r = core.addDiscipline(ScCore.draft("studentId", students.get(student[0]).get("id"),
                        "category", fields[0].getText().toString().trim(),
                        "description", fields[1].getText().toString().trim(),
                        "actionTaken", fields[2].getText().toString().trim()), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }

    static void pickupForm(final MainActivity activity, final ScCore core) {
        final List<Map<String, Object>> students = core.live("students");
        final int[] student = {0};
        final EditText[] fields = new EditText[3];
        MmUi.form(activity, ScUi.S("sc.pickups"), new MmUi.FormBody() {
            public void build(LinearLayout f) {
                MmUi.picker(activity, f, ScUi.S("sc.students"), ScHrScr.names(students, "firstName"), student, null);
                fields[0] = MmUi.field(activity, f, ScUi.S("sc.name"), "", false);
                fields[1] = MmUi.field(activity, f, "Relation", "", false);
                fields[2] = MmUi.field(activity, f, "Phone", "", false);
            }
        }, new Runnable() {
            public void run() {
                // Same guard as in the discipline form: an empty student list turns the save into
                // a no-op.
                if (students.isEmpty()) return;
                ScCore.Result r = core.addPickup(ScCore.draft("studentId", students.get(student[0]).get("id"),
                        "name", fields[0].getText().toString().trim(),
                        "relation", fields[1].getText().toString().trim(),
                        "phone", fields[2].getText().toString().trim()), ScUi.user(core));
                if (ScUi.okOrToast(activity, r)) { MmUi.dismissForm(); activity.refresh(); }
            }
        });
    }
}
