package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScCore {

    /**
     * Each operation fills only the fields it uses. The rest keep their defaults: null, false or
     * 0.
     */
    public static final class Result {
        public boolean ok;
        public String error;                          // machine key (english)
        public Map<String, Object> data;
        public Map<String, Object> record;
        public List<Map<String, Object>> created;
        public long count;
        public Map<String, Object> mark;               // exam attempt → mark
        public Map<String, Object> staff;
        public Map<String, Object> extra;
        public List<Map<String, Object>> stops;
        public List<Object> skipped;
        public List<Map<String, Object>> records;
        public long updated;
        public long addedPaisa;
        public Map<String, Object> journal;
        public Map<String, Object> challan;
        public List<Map<String, Object>> questions;
        public List<Map<String, Object>> notices;
        public long finePaisa;

        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String code) { Result x = new Result(); x.ok = false; x.error = code; return x; }
    }

    // === 28. Exam Attempts & Transcript ===================================
    /** Grades an in-progress attempt. MCQs: a matching correctIndex earns full marks; other types → 0.
     *  When the attempt has a subject and a positive total, the score is also registered in `marks`.
     *  @param id examAttempts record id (its answers map = the responses)
     *  @param actorId audit
     *  @return Result with the attempt as record and the created mark, if any */
    public Result submitAttempt(String id, String actorId) {
        ensure();
        Map<String, Object> a = get("examAttempts", id);
        if (a == null) return Result.err("not_found");
        // Submitting sets the status to submitted, so a repeated submit for the same attempt is
        // rejected here.
        if (!"in_progress".equals(str(a.get("status")))) return Result.err("not_in_progress");

        List<Map<String, Object>> detail = new ArrayList<>();
        double total = 0, obtained = 0;
        Map<String, Object> answers = (a.get("answers") instanceof Map) ? (Map<String, Object>) a.get("answers") : new LinkedHashMap<String, Object>();
        for (Object qid : listOf(a.get("questionIds"))) {
            Map<String, Object> q = get("questions", str(qid));
            // A question id that no longer resolves is skipped entirely, so its marks add to
            // neither total nor obtained.
            if (q == null) continue;
            double m = dbl(q.get("marks"));
            total += m;
            double got = 0;
            if ("mcq".equals(str(q.get("type")))) {
                Object ans = answers.get(str(qid));
                // Answers are looked up by the question id's string form. Both sides are compared
                // as whole numbers, so an answer of 2, 2.0 or "2" matches correctIndex 2, and 1.6
                // also rounds to 2.
                if (ans != null && Math.round(dbl(ans)) == lng(q.get("correctIndex"))) got = m;
            }
            obtained += got;
            detail.add(draft("questionId", qid, "type", q.get("type"), "marks", m, "obtained", got));
        }
        a.put("status", "submitted");
        a.put("submittedAt", nowIso());
        a.put("obtained", obtained);
        a.put("total", total);
        a.put("detail", detail);
        // The attempt is saved as submitted before the mark is registered. If addMarks fails, the
        // attempt stays submitted and the returned mark is null.
        touchSave("examAttempts", a);
        // register the score as an mcq mark
        Result subRes = null;
        // No mark is created when the attempt has no subject or every question carried zero marks.
        // This avoids a mark with a zero total.
        if (a.get("subjectId") != null && total > 0) {
            subRes = addMarks(draft("examSessionId", a.get("examSessionId"), "studentId", a.get("studentId"),
                    "subjectId", a.get("subjectId"), "component", "mcq", "obtained", obtained, "total", total), actorId);
            // The attempt is saved a second time only to link it to the new mark.
            if (subRes.ok) { a.put("markId", subRes.record.get("id")); save("examAttempts", a); }
        }
        audit(actorId, "exam_attempt_submit", "examAttempts", str(a.get("id")), "آن لائن امتحان جمع: " + obtained + "/" + total);
        Result rr = Result.ok(a); rr.mark = (subRes != null && subRes.ok) ? subRes.record : null;
        return rr;
    }

    /**
     * Builds a student's transcript from published marks, grouped by exam session.
     * With a grade scale id the session grade comes from that scale; otherwise only the percent is given.
     *
     * View = { ok, studentId, studentNo, name, obtained, total, percent,
     *   sessions: [{examSessionId,title,obtained,total,percent,grade,rows,gpa}],
     *   boardProfile: {name,boardName} | null }
     */
    public Map<String, Object> transcript(String studentId, String gradeScaleId) {
        ensure();
        Map<String, Object> s = get("students", studentId);
        if (s == null) return draft("ok", false, "error", "not_found");
        List<Map<String, Object>> marks = live("marks");
        // LinkedHashMap keeps sessions in the order their first published mark appears in the
        // marks list.
        Map<String, List<Map<String, Object>>> bySess = new LinkedHashMap<>();
        for (Map<String, Object> m : marks) {
            if (!studentId.equals(str(m.get("studentId")))) continue;
            if (!"published".equals(str(m.get("status")))) continue;   // published results only
            bySess.computeIfAbsent(str(m.get("examSessionId")), k -> new ArrayList<Map<String, Object>>()).add(m);
        }
        // A student who exists but has no published marks still gets ok = false, not an empty
        // transcript.
        if (bySess.isEmpty()) return draft("ok", false, "error", "no_published_results");
        List<Map<String, Object>> sessions = new ArrayList<>();
        double o = 0, t = 0;
        for (Map.Entry<String, List<Map<String, Object>>> en : bySess.entrySet()) {
            double so = 0, st = 0; boolean hasGpa = false; double gpaW = 0, gpaWt = 0;
            for (Map<String, Object> m : en.getValue()) {
                st += dbl(m.get("total")); so += dbl(m.get("obtained"));
                // GPA is weighted by each mark's total, and only marks that carry a gpa count
                // toward the weight. Example: gpa 3.0 on 100 and gpa 4.0 on 50 give (300 + 200) /
                // 150 = 3.33.
                if (m.get("gpa") != null) { gpaW += dbl(m.get("gpa")) * dbl(m.get("total")); gpaWt += dbl(m.get("total")); hasGpa = true; }
            }
            // With a grade scale the grade comes from it; otherwise percent only.
            Map<String, Object> gr = gradeScaleId == null ? draft("percent", st > 0 ? Math.round(so / st * 10000d) / 100d : 0, "grade", "", "gpa", null)
                                                          : gradeFor(gradeScaleId, so, st);
            Map<String, Object> sess = get("examSessions", en.getKey());
            // When the session record is missing, its id stands in as the title.
            Map<String, Object> sessRow = draft("examSessionId", en.getKey(), "title", sess == null ? en.getKey() : sess.get("title"),
                    "obtained", so, "total", st, "percent", dbl(gr.get("percent")), "grade", gr.get("grade"));
            sessRow.put("rows", en.getValue());
            // Math.max(1, ...) keeps a zero weight sum from dividing by zero, so the result is 0
            // instead of NaN.
            sessRow.put("gpa", hasGpa ? Math.round(gpaW / Math.max(1, gpaWt) * 100d) / 100d : null);    // total-weighted gpa per session
            sessions.add(sessRow); o += so; t += st;
        }
        Map<String, Object> gradeScale = gradeScaleId == null ? null : get("gradeScales", gradeScaleId);
        Map<String, Object> out = draft("ok", true, "studentId", studentId, "studentNo", s.get("studentNo"),
                "name", (str(s.get("firstName")) + " " + str(s.get("lastName"))).trim(),
                "obtained", o, "total", t, "percent", t > 0 ? Math.round(o / t * 10000d) / 100d : 0);
        out.put("sessions", sessions);
        out.put("boardProfile", gradeScale != null ? draft("name", gradeScale.get("name"), "boardName", str(gradeScale.get("boardName"))) : null);
        return out;
    }

    /**
     * Aggregates published marks, optionally limited to one exam session, per subject and per student.
     * View = { overallPercent, passRate, subjects: [{subjectId,obtained,total,count,percent}],
     *          students: [{studentId,obtained,total,percent}], top, bottom }
     */
    public Map<String, Object> performanceAnalytics(Map<String, Object> filter) {
        ensure();
        Map<String, Object> f = filter == null ? draft() : filter;
        List<Map<String, Object>> marks = live("marks");
        Map<String, Map<String, Object>> bySubj = new LinkedHashMap<>();
        Map<String, Map<String, Object>> byStudent = new LinkedHashMap<>();
        for (Map<String, Object> m : marks) {
            if (!"published".equals(str(m.get("status")))) continue;     // never results before publishing
            // The session filter compares string forms. Marks with no session never match a given
            // session id.
            if (f.get("examSessionId") != null && !str(f.get("examSessionId")).equals(str(m.get("examSessionId")))) continue;
            Map<String, Object> s = bySubj.computeIfAbsent(str(m.get("subjectId")), k -> draft("subjectId", m.get("subjectId"), "obtained", 0.0, "total", 0.0, "count", 0L));
            s.put("obtained", dbl(s.get("obtained")) + dbl(m.get("obtained")));
            s.put("total", dbl(s.get("total")) + dbl(m.get("total")));
            s.put("count", lng(s.get("count")) + 1);
            Map<String, Object> st = byStudent.computeIfAbsent(str(m.get("studentId")), k -> draft("studentId", m.get("studentId"), "obtained", 0.0, "total", 0.0));
            st.put("obtained", dbl(st.get("obtained")) + dbl(m.get("obtained")));
            st.put("total", dbl(st.get("total")) + dbl(m.get("total")));
        }
        List<Map<String, Object>> subjects = new ArrayList<>(bySubj.values());
        List<Map<String, Object>> students = new ArrayList<>(byStudent.values());
        for (Map<String, Object> s : subjects) s.put("percent", dbl(s.get("total")) > 0 ? Math.round(dbl(s.get("obtained")) / dbl(s.get("total")) * 10000d) / 100d : 0);
        for (Map<String, Object> st : students) st.put("percent", dbl(st.get("total")) > 0 ? Math.round(dbl(st.get("obtained")) / dbl(st.get("total")) * 10000d) / 100d : 0);
        // List.sort is stable, so entries with equal percent keep their first-seen order.
        subjects.sort(new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Double.compare(dbl(b.get("percent")), dbl(a.get("percent"))); } });
        students.sort(new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Double.compare(dbl(b.get("percent")), dbl(a.get("percent"))); } });
        // overallPercent is the plain average of per-student percents. Every student weighs the
        // same, whatever their total.
        double avg = 0; for (Map<String, Object> st : students) avg += dbl(st.get("percent"));
        // A student passes at 40% or more. passRate has one decimal: 3 passing of 7 gives 42.9.
        long pass = 0; for (Map<String, Object> st : students) if (dbl(st.get("percent")) >= 40) pass++;
        Map<String, Object> out = draft("overallPercent", students.isEmpty() ? 0 : Math.round(avg / students.size() * 100d) / 100d,
                "passRate", students.isEmpty() ? 0 : Math.round((double) pass / students.size() * 1000d) / 10d);
        out.put("subjects", subjects);
        out.put("students", students);
        // Both lists are copies rather than subList views. With fewer than ten students, the same
        // students can appear in both top and bottom.
        out.put("top", new ArrayList<>(students.subList(0, Math.min(5, students.size()))));
        // Takes the last five of the descending list. Reversing it below puts the weakest student
        // first.
        List<Map<String, Object>> bottom = new ArrayList<>(students.subList(Math.max(0, students.size() - 5), students.size()));
        Collections.reverse(bottom);    // lowest first
        out.put("bottom", bottom);
        return out;
    }

    // === 29. Late Fee Accrual =============================================
    /** Adds a late_fee line to each unpaid challan with a balance, for the part of the late fee
     *  not yet accrued as of the given date (today when empty).
     *  @param asOfDate 'YYYY-MM-DD' or null
     *  @param actorId audit
     *  @return Result updated = challans changed, addedPaisa = fee added */
    public Result accrueLateFees(String asOfDate, String actorId) {
        ensure();
        // An empty string is treated like null and means today.
        String asOf = (asOfDate == null || asOfDate.isEmpty()) ? todayISO() : asOfDate;
        List<Map<String, Object>> chs = live("challans");
        long updated = 0, added = 0;
        for (Map<String, Object> c : chs) {
            if ("paid".equals(str(c.get("status")))) continue;
            // Challans with no remaining balance are left alone even when not marked paid.
            if (lng(challanBalance(c).get("balancePaisa")) <= 0) continue;     // only while a balance remains
            // The base leaves out late fee already accrued, so the fee is never charged on itself.
            // Example: total 10,000 with 500 accrued gives a base of 9,500.
            long base = lng(c.get("totalPaisa")) - lng(c.get("accruedLateFeePaisa"));
            long target = lateFeeFor(base, str(c.get("dueDateISO")), asOf);
            // target is the full late fee owed as of asOf, and only the part above what is already
            // accrued is added. Rerunning for the same date adds nothing. A smaller target removes
            // nothing.
            long delta = target - lng(c.get("accruedLateFeePaisa"));
            if (delta <= 0) continue;
            List<Object> lines = new ArrayList<>(listOf(c.get("lines")));
            lines.add(draft("headId", "late_fee", "amountPaisa", delta, "accruedOn", asOf));
            c.put("lines", lines);
            c.put("accruedLateFeePaisa", lng(c.get("accruedLateFeePaisa")) + delta);
            // The fee is added to totalPaisa as well, which is why the base above subtracts
            // accruedLateFeePaisa.
            c.put("totalPaisa", lng(c.get("totalPaisa")) + delta);
            c.put("updatedAt", nowIso());
            refreshChallan(c);
            updated++; added += delta;
        }
        // The audit entry is written only when at least one challan changed.
        if (updated > 0)
            audit(actorId, "late_fee_accrual", "challans", null, "لیٹ فیس accrual: " + updated + " چالان, " + fmtFull(added));
        Result r = Result.ok(null); r.updated = updated; r.addedPaisa = added; r.data = draft("asOf", asOf); return r;
    }

    // === 30. Recruitment ==================================================
    /** Adds a document record ({kind,title,ref,verified}) for an existing staff member. */
    public Result addStaffDocument(Map<String, Object> input, String actorId) {
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        // A missing staffId is reported the same way as an unknown one.
        Map<String, Object> st = in.get("staffId") == null ? null : get("staff", str(in.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        Map<String, Object> rec = mkRec("scsdoc", draft("staffId", st.get("id"),
                "kind", in.get("kind") == null ? "other" : in.get("kind"), "title", str(in.get("title")),
                "ref", str(in.get("ref")), "verified", truthy(in.get("verified")),
                "verifiedBy", truthy(in.get("verified")) && actorId != null ? actorId : ""));
        addRaw("staffDocuments", rec);
        audit(actorId, "staff_document_add", "staffDocuments", str(rec.get("id")),
                "\u0627\u0633\u0679\u0627\u0641 \u062f\u0633\u062a\u0627\u0648\u06cc\u0632: " + str(st.get("name")));
        return Result.ok(rec);
    }

    /** Records a new job application in status 'received'. */
    public Result addRecruit(Map<String, Object> input, String actorId) {
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        if (str(in.get("name")).isEmpty()) return Result.err("name_required");
        List<Map<String, Object>> history = new ArrayList<>();
        history.add(draft("status", "received", "at", nowIso(), "by", actorId == null ? "" : actorId));
        // name is kept as given. The other text fields are stored as strings.
        Map<String, Object> rec = mkRec("screc", draft("name", in.get("name"), "phone", str(in.get("phone")),
                "email", str(in.get("email")), "positionApplied", str(in.get("positionApplied")),
                "qualification", str(in.get("qualification")), "experience", str(in.get("experience")),
                "status", "received", "history", history));
        addRaw("recruitmentApplications", rec);
        audit(actorId, "recruit_add", "recruitmentApplications", str(rec.get("id")),
                "\u0628\u06be\u0631\u062a\u06cc \u062f\u0631\u062e\u0648\u0627\u0633\u062a: " + str(rec.get("name")));
        return Result.ok(rec);
    }

    /** Moves an application to the next pipeline status, if that step is allowed. */
    public Result transitionRecruit(String id, String toStatus, String actorId) {
        ensure();
        Map<String, Object> app = get("recruitmentApplications", id);
        if (app == null) return Result.err("not_found");
        // allowed next statuses per current status
        Map<String, String[]> next = new HashMap<>();
        next.put("received", new String[]{"screening", "rejected"});
        next.put("screening", new String[]{"interview", "rejected"});
        next.put("interview", new String[]{"selected", "rejected"});
        next.put("selected", new String[]{"onboarded"});
        next.put("rejected", new String[0]);
        next.put("onboarded", new String[0]);
        String[] allowed = next.get(str(app.get("status")));
        boolean valid = false;
        // A null or unknown toStatus never matches, so it yields invalid_transition.
        if (allowed != null) for (String n : allowed) if (n.equals(toStatus)) valid = true;
        if (!valid) {
            Result r = Result.err("invalid_transition");
            r.data = draft("from", str(app.get("status")), "to", toStatus);
            return r;
        }
        app.put("status", toStatus);
        // History is copied before appending, so the stored list is replaced and never changed in
        // place.
        List<Object> history = new ArrayList<>(listOf(app.get("history")));
        history.add(draft("status", toStatus, "at", nowIso(), "by", actorId == null ? "" : actorId));
        app.put("history", history);
        touchSave("recruitmentApplications", app);
        audit(actorId, "recruit_" + toStatus, "recruitmentApplications", id,
                "\u0628\u06be\u0631\u062a\u06cc: " + str(app.get("name")) + " \u2192 " + toStatus);
        return Result.ok(app);
    }

    /** Turns a selected application into a staff record and marks it onboarded. */
    public Result onboardRecruit(String id, String actorId, Map<String, Object> input) {
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        Map<String, Object> app = get("recruitmentApplications", id);
        if (app == null) return Result.err("not_found");
        // Only a selected application can be onboarded.
        if (!"selected".equals(str(app.get("status")))) return Result.err("not_selected");
        Result staffRes = addStaff(draft("name", app.get("name"), "role", in.get("role") == null ? "teacher" : in.get("role"),
                "phone", str(app.get("phone")), "email", str(app.get("email")),
                "qualification", str(app.get("qualification")), "experience", str(app.get("experience"))), actorId);
        // If staff creation fails, the application is returned unchanged and stays selected.
        if (!staffRes.ok) return staffRes;
        app.put("status", "onboarded");
        app.put("staffId", staffRes.record.get("id"));
        // History is copied before appending, so the stored list is replaced and never changed in
        // place.
        List<Object> history = new ArrayList<>(listOf(app.get("history")));
        history.add(draft("status", "onboarded", "at", nowIso(), "by", actorId == null ? "" : actorId));
        app.put("history", history);
        touchSave("recruitmentApplications", app);
        audit(actorId, "recruit_onboarded", "recruitmentApplications", id, "onboarding: " + str(app.get("name")));
        Result r = Result.ok(app); r.staff = staffRes.record;
        return r;
    }

    /** Adds an active contract for an existing staff member; position defaults to the staff role. */
    public Result addStaffContract(Map<String, Object> input, String actorId) {
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        Map<String, Object> st = in.get("staffId") == null ? null : get("staff", str(in.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        Map<String, Object> rec = mkRec("scscon", draft("staffId", st.get("id"),
                "position", in.get("position") == null ? str(st.get("role")) : in.get("position"),
                "title", str(in.get("title")), "fromISO", str(in.get("fromISO")), "toISO", str(in.get("toISO")),
                "terms", str(in.get("terms")), "status", "active"));
        addRaw("staffContracts", rec);
        audit(actorId, "staff_contract_add", "staffContracts", str(rec.get("id")),
                "\u0645\u0639\u0627\u06c1\u062f\u06c1: " + str(st.get("name")));
        return Result.ok(rec);
    }

    /** Adds a salary structure (basic + allowances − deductions) and deactivates the staff member's previous ones. */
    public Result addSalaryStructure(Map<String, Object> input, String actorId) {
        ensure();
        Map<String, Object> in = input == null ? draft() : input;
        Map<String, Object> st = in.get("staffId") == null ? null : get("staff", str(in.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        List<Map<String, Object>> allowances = new ArrayList<>();
        long allowPaisa = 0;
        for (Map<String, Object> a : listMaps(in.get("allowances"))) {
            // Amounts are rounded to whole paisa: 1500.6 becomes 1501.
            long amt = Math.round(dbl(a.get("amountPaisa")));
            allowances.add(draft("name", str(a.get("name")), "amountPaisa", amt));
            allowPaisa += amt;
        }
        List<Map<String, Object>> deductions = new ArrayList<>();
        long dedPaisa = 0;
        for (Map<String, Object> d : listMaps(in.get("deductions"))) {
            long amt = Math.round(dbl(d.get("amountPaisa")));
            deductions.add(draft("name", str(d.get("name")), "amountPaisa", amt));
            dedPaisa += amt;
        }
        long basic = Math.round(dbl(in.get("basicPaisa")));
        // This check runs before older structures are deactivated, so a rejected input leaves the
        // current active structure in place.
        if (basic < 0) return Result.err("invalid_basic");
        // only one active structure per staff member
        for (Map<String, Object> old : live("salaryStructures")) {
            if (str(st.get("id")).equals(str(old.get("staffId"))) && truthy(old.get("active"))) {
                old.put("active", false);
                save("salaryStructures", old);
            }
        }
        long gross = allowPaisa + basic;
        // Example: basic 50,000 plus allowances 10,000 gives gross 60,000. Deductions of 5,000
        // give net 55,000.
        long net = gross - dedPaisa;
        Map<String, Object> rec = mkRec("scss", draft("staffId", st.get("id"), "basicPaisa", basic,
                "allowances", allowances, "deductions", deductions, "grossPaisa", gross,
                "deductionsPaisa", dedPaisa, "netPaisa", net,
                "effectiveFromISO", in.get("effectiveFromISO") == null ? todayISO() : in.get("effectiveFromISO"),
                "active", true));
        addRaw("salaryStructures", rec);
        audit(actorId, "salary_structure_add", "salaryStructures", str(rec.get("id")),
                "\u062a\u0646\u062e\u0648\u0627\u06c1 \u0627\u0633\u0679\u0631\u06a9\u0686\u0631: "
                + str(st.get("name")) + " net " + fmtFull(net));
        return Result.ok(rec);
    }
}
