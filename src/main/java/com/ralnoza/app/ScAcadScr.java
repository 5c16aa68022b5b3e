/*
 * Builds the timetable and attendance/leave pages and their forms from the live collections of the
 * ScCore given by ScUi.core. Add, mark and correct controls appear only when canWrite is true.
 * Approve and reject appear only when canApprove is true and the request is pending. Each form
 * stores picker indexes in one-element int arrays and builds a draft map in its submit runnable.
 * It then calls a core method, and on an ok Result dismisses the form and calls a.refresh(). DAYS
 * and ATT_STATUS feed both the pickers and the submitted values, so a picker index turns directly
 * into the stored string.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Academics screens: timetable, attendance + leave approval.
 */
public class ScAcadScr {

    /**
     * slotForm uses the day picker index directly on this array, so index 2 stores "Wed".
     * Reordering the array changes which day is saved.
     */
    static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * markForm pre-fills every person with "present" while each picker starts at index 0. The two
     * agree only while "present" stays first.
     */
    static final String[] ATT_STATUS = {"present", "absent", "leave"};

    // ---- timetable ---------------------------------------------------------

    public static View timetable(final MainActivity a) {
        a.setHelpKey("sc-timetable");
        final ScCore c = ScUi.core(a);
        LinearLayout p = Ui.page(a);
        p.addView(MmUi.head(a, ScUi.S("sc.timetable")));
        ScUi.readonlyBanner(a, p, c);

        // Read-only mode hides the add button, but the existing slots are still listed.
        if (c.canWrite()) {
            Button add = Ui.primaryButton(a, "＋ " + ScUi.S("sc.tt.slot"));
            add.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { slotForm(a, c); } });
            p.addView(add);
        }
        for (final Map<String, Object> s : c.live("timetableSlots")) {
            LinearLayout row = Ui.compactCard(a);
            row.addView(Ui.text(a, ScUi.str(s.get("day")) + " • " + ScUi.S("sc.period") + " "
                + ScUi.str(s.get("period")) + " • " + ScUi.className(c, ScUi.str(s.get("classId"))), 15, Ui.INK, true));
            // Subject and room are optional. A null id skips the lookup, and that part of the line
            // shows as empty text between the separators.
            Map<String, Object> sub = s.get("subjectId") == null ? null : c.get("subjects", ScUi.str(s.get("subjectId")));
            Map<String, Object> room = s.get("roomId") == null ? null : c.get("classrooms", ScUi.str(s.get("roomId")));
            row.addView(Ui.small(a, ScUi.staffName(c, ScUi.str(s.get("staffId"))) + " • "
                + (sub == null ? "" : ScSetupScr.labelOf(sub)) + " • " + (room == null ? "" : ScSetupScr.labelOf(room))));
            p.addView(row);
        }
        // The empty-state label is shown only when the slot collection has no entries, so it never
        // appears alongside rows.
        if (c.live("timetableSlots").isEmpty()) p.addView(Ui.label(a, ScUi.S("sc.no.records")));
        return Ui.scroll(a, p);
    }

    static void slotForm(final MainActivity a, final ScCore c) {
        final List<Map<String, Object>> classes = c.live("classes");
        final List<Map<String, Object>> staff = c.live("staff");
        final List<Map<String, Object>> subjects = c.live("subjects");
        final List<Map<String, Object>> rooms = c.live("classrooms");
        // Every picker starts at index 0. The period field is pre-filled with "1".
        final int[] day = {0}, cl = {0}, st = {0}, sb = {0}, rm = {0};
        final EditText[] period = new EditText[1];
        MmUi.form(a, ScUi.S("sc.tt.slot"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                MmUi.picker(a, body, ScUi.S("sc.day"), DAYS, day, null);
                period[0] = MmUi.field(a, body, ScUi.S("sc.period"), "1", true);
                // pickerNames lists have no "none" entry, so the class, staff, subject and room
                // indexes map straight into their lists.
                MmUi.picker(a, body, ScUi.S("sc.classes"), ScPeopleScr.pickerNames(classes, "name"), cl, null);
                MmUi.picker(a, body, ScUi.S("sc.staff.alloc"), ScPeopleScr.pickerNames(staff, "name"), st, null);
                MmUi.picker(a, body, ScUi.S("sc.subjects"), ScPeopleScr.pickerNames(subjects, "name"), sb, null);
                MmUi.picker(a, body, ScUi.S("sc.classrooms"), ScPeopleScr.pickerNames(rooms, "name"), rm, null);
            }
        }, new Runnable() {
            @Override public void run() {
                // The period is stored as the trimmed text and is not parsed to a number here.
                Map<String, Object> draft = ScCore.draft("day", DAYS[day[0]], "period", period[0].getText().toString().trim());
                // Each id is added only when its list is non-empty, which avoids get(0) on an
                // empty list. With an empty list, that key is left out of the draft.
                if (!classes.isEmpty()) draft.put("classId", classes.get(cl[0]).get("id"));
                if (!staff.isEmpty()) draft.put("staffId", staff.get(st[0]).get("id"));
                if (!subjects.isEmpty()) draft.put("subjectId", subjects.get(sb[0]).get("id"));
                if (!rooms.isEmpty()) draft.put("roomId", rooms.get(rm[0]).get("id"));
                ScCore.Result r = c.addTimetableSlot(draft, ScUi.user(c));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }

    // ---- attendance + leave ----------------------------------------

    public static View attendance(final MainActivity a) {
        a.setHelpKey("sc-attendance");
        final ScCore c = ScUi.core(a);
        LinearLayout p = Ui.page(a);
        p.addView(MmUi.head(a, "✅ " + ScUi.S("sc.attendance")));
        ScUi.readonlyBanner(a, p, c);

        // An empty draft is passed as the report criteria, so the summary covers whatever
        // attendanceReport returns for no filter.
        Map<String, Object> rep = c.attendanceReport(ScCore.draft());
        // The "by" breakdown is used only when it is a Map. Otherwise an empty map stands in, so
        // the present and absent lookups below never run on null.
        Map<String, Object> by = ScCore.draft(); Object b = rep.get("by"); if (b instanceof Map) by = (Map<String, Object>) b;
        LinearLayout kpi = Ui.card(a);
        MmUi.kv(a, kpi, ScUi.S("sc.att.total"), String.valueOf(ScUi.lng(rep.get("total"))));
        MmUi.kv(a, kpi, ScUi.S("sc.att.present"), String.valueOf(ScUi.lng(by.get("present"))));
        MmUi.kv(a, kpi, ScUi.S("sc.att.absent"), String.valueOf(ScUi.lng(by.get("absent"))));
        // The rate is shown as its string form, with no rounding applied here.
        MmUi.kv(a, kpi, ScUi.S("sc.att.rate"), ScUi.str(rep.get("rate")) + "%");
        p.addView(kpi);

        if (c.canWrite()) {
            LinearLayout actions = Ui.row(a);
            Button mStu = Ui.primaryButton(a, ScUi.S("sc.att.mark.students"));
            mStu.setLayoutParams(Ui.chipLp(a, true));
            mStu.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { markForm(a, c, "student"); } });
            actions.addView(mStu);
            Button mStf = Ui.primaryButton(a, ScUi.S("sc.att.mark.staff"));
            mStf.setLayoutParams(Ui.chipLp(a, false));
            mStf.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { markForm(a, c, "staff"); } });
            actions.addView(mStf);
            p.addView(actions);

            Button leave = Ui.bigButton(a, "＋ " + ScUi.S("sc.leave.new"), Ui.BTN_BG);
            leave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { leaveForm(a, c); } });
            p.addView(leave);
        }

        // Today's records, each correctable with a reason.
        p.addView(MmUi.section(a, ScUi.S("sc.att.today")));
        for (final Map<String, Object> r : c.live("attendanceRecords")) {
            // Only records whose dateISO string equals ScUi.today() are listed. The match is plain
            // string equality, so both must use the same date format.
            if (!ScUi.today().equals(ScUi.str(r.get("dateISO")))) continue;
            LinearLayout row = Ui.compactCard(a);
            // Kind "student" resolves the name through studentName. Any other kind is treated as
            // staff.
            String who = "student".equals(ScUi.str(r.get("kind")))
                ? ScUi.studentName(c, ScUi.str(r.get("personId")))
                : ScUi.staffName(c, ScUi.str(r.get("personId")));
            row.addView(Ui.text(a, who + " • " + ScUi.str(r.get("status")), 14, Ui.INK, false));
            if (c.canWrite()) {
                Button fix = Ui.bigButton(a, ScUi.S("sc.att.correct"), Ui.BTN_BG);
                // r is final, so each correct button opens the form for its own record.
                fix.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { correctForm(a, c, r); } });
                row.addView(fix);
            }
            p.addView(row);
        }

        // Leave approval.
        p.addView(MmUi.section(a, ScUi.S("sc.leaves")));
        for (final Map<String, Object> lv : c.live("leaveRequests")) {
            LinearLayout row = Ui.compactCard(a);
            row.addView(Ui.text(a, ScUi.str(lv.get("fromISO")) + " → " + ScUi.str(lv.get("toISO")) + " • "
                + ScUi.str(lv.get("status")), 14, Ui.INK, true));
            row.addView(Ui.small(a, ScUi.str(lv.get("reason"))));
            // Approval depends on canApprove rather than canWrite, and only requests still
            // "pending" get the two buttons.
            if (c.canApprove() && "pending".equals(ScUi.str(lv.get("status")))) {
                LinearLayout acts = Ui.row(a);
                acts.addView(ScPeopleScr.act(a, ScUi.S("sc.approve"), new Runnable() { @Override public void run() {
                    // The decision is passed as the literal string "approve" or "reject" together
                    // with the request id.
                    ScCore.Result r = c.decideLeave(ScUi.str(lv.get("id")), "approve", ScUi.user(c));
                    if (ScUi.okOrToast(a, r)) a.refresh();
                }}));
                acts.addView(ScPeopleScr.act(a, ScUi.S("sc.reject"), new Runnable() { @Override public void run() {
                    ScCore.Result r = c.decideLeave(ScUi.str(lv.get("id")), "reject", ScUi.user(c));
                    if (ScUi.okOrToast(a, r)) a.refresh();
                }}));
                row.addView(acts);
            }
            p.addView(row);
        }
        return Ui.scroll(a, p);
    }

    static void markForm(final MainActivity a, final ScCore c, final String kind) {
        final List<Map<String, Object>> people = new ArrayList<Map<String, Object>>();
        if ("student".equals(kind)) {
            // Only students whose status is "enrolled" are listed. Every staff member is included.
            for (Map<String, Object> s : c.live("students")) if ("enrolled".equals(ScUi.str(s.get("status")))) people.add(s);
        } else for (Map<String, Object> s : c.live("staff")) people.add(s);
        // A LinkedHashMap keeps the people's order for the submitted records. A duplicate id would
        // collapse into a single entry.
        final Map<String, String> status = new LinkedHashMap<String, String>();
        for (Map<String, Object> pp : people) status.put(ScUi.str(pp.get("id")), "present");
        final EditText[] dateF = new EditText[1];
        MmUi.form(a, ScUi.S("sc.attendance"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                dateF[0] = MmUi.field(a, body, ScUi.S("sc.date"), ScUi.today(), false);
                for (final Map<String, Object> pp : people) {
                    final String id = ScUi.str(pp.get("id"));
                    String title = "student".equals(kind) ? ScUi.studentName(c, id) : ScUi.str(pp.get("name"));
                    final int[] sel = {0};
                    MmUi.picker(a, body, title, ATT_STATUS, sel, new MmUi.PickCb() {
                        // Each person has their own sel array, and picking a status overwrites
                        // that person's entry in the shared status map.
                        @Override public void onPick(int idx) { status.put(id, ATT_STATUS[idx]); }
                    });
                }
                if (people.isEmpty()) body.addView(Ui.small(a, ScUi.S("sc.no.records")));
            }
        }, new Runnable() {
            @Override public void run() {
                List<Map<String, Object>> recs = new ArrayList<Map<String, Object>>();
                // One record is built per map entry. With no people, an empty records list is
                // still submitted.
                for (Map.Entry<String, String> en : status.entrySet())
                    recs.add(ScCore.draft("personId", en.getKey(), "status", en.getValue()));
                // The date comes from the trimmed field, so a user-edited date marks attendance
                // for that day rather than today.
                ScCore.Result r = c.submitAttendance(ScCore.draft("kind", kind, "dateISO", dateF[0].getText().toString().trim(),
                    "records", recs), ScUi.user(c));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }

    static void correctForm(final MainActivity a, final ScCore c, final Map<String, Object> rec) {
        // The reason is collected first, and only then is the new status picked. The final reason
        // is captured for the status callback.
        MmUi.reasonForm(a, ScUi.S("sc.att.correct"), ScUi.S("sc.reason"), new Consumer<String>() {
            @Override public void accept(final String reason) {
                MmUi.pickOne(a, ScUi.S("sc.status"), ATT_STATUS, new MmUi.PickCb() {
                    @Override public void onPick(int idx) {
                        // The correction targets the id of the record passed in, together with the
                        // picked ATT_STATUS value.
                        ScCore.Result r = c.correctAttendance(ScUi.str(rec.get("id")), ATT_STATUS[idx], ScUi.user(c), reason);
                        if (ScUi.okOrToast(a, r)) a.refresh();
                    }
                });
            }
        });
    }

    static void leaveForm(final MainActivity a, final ScCore c) {
        final EditText[] f = new EditText[3];
        final List<Map<String, Object>> students = c.live("students");
        final int[] sel = {0};
        MmUi.form(a, ScUi.S("sc.leave.new"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                // This picker lists all students by firstName, not only enrolled ones. Without a
                // "none" entry, its index maps straight into students.
                MmUi.picker(a, body, ScUi.S("sc.students"), ScPeopleScr.pickerNames(students, "firstName"), sel, null);
                f[0] = MmUi.field(a, body, ScUi.S("sc.from"), ScUi.today(), false);
                f[1] = MmUi.field(a, body, ScUi.S("sc.to"), ScUi.today(), false);
                f[2] = MmUi.field(a, body, ScUi.S("sc.reason"), "", false);
            }
        }, new Runnable() {
            @Override public void run() {
                // personType is fixed to "student". The from and to dates are sent as trimmed
                // strings, with no ordering check here.
                Map<String, Object> draft = ScCore.draft("personType", "student", "fromISO", f[0].getText().toString().trim(),
                    "toISO", f[1].getText().toString().trim(), "reason", f[2].getText().toString().trim());
                // personId is set only when the student list is non-empty, which avoids get(0) on
                // an empty list.
                if (!students.isEmpty()) draft.put("personId", students.get(sel[0]).get("id"));
                ScCore.Result r = c.addLeave(draft, ScUi.user(c));
                if (ScUi.okOrToast(a, r)) { MmUi.dismissForm(); a.refresh(); }
            }
        });
    }
}
