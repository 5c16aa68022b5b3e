package com.ralnoza.app;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScCore {
    /**
     * One result type serves every operation here; each method fills only the fields it uses, and
     * the rest stay at their defaults. ok tells success from failure, and error holds a short
     * code.
     */
    public static final class Result {
        public boolean ok; public String error; public Map<String, Object> record; public Map<String, Object> staff;
        public long count; public long addedPaisa; public List<Map<String, Object>> records; public java.util.List<Object> skipped;
        public Map<String, Object> mark; public List<Map<String, Object>> notices; public Map<String, Object> extra;
        public Map<String, Object> data; public long updated;
        public Map<String, Object> challan; public List<Map<String, Object>> created; public long finePaisa;
        public Map<String, Object> journal; public List<Map<String, Object>> questions; public List<Map<String, Object>> stops;
        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    private Map<String, Object> counters;

    // --- RECRUIT ---------------------------------------------------------
    public Result addStaff(Map<String, Object> data, String by) {
        ensure();
        if (data == null || str(data.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> s = mkRec("scstaff", draft("name", data.get("name"), "role", data.get("role") == null ? "teacher" : data.get("role"),
                "phone", str(data.get("phone")), "email", str(data.get("email")), "qualification", str(data.get("qualification")),
                "experience", str(data.get("experience")), "campusId", data.get("campusId"), "status", data.get("status") == null ? "active" : data.get("status"),
                "documentsChecklist", data.get("documentsChecklist") == null ? new ArrayList<>() : data.get("documentsChecklist"),
                "emergencyContacts", data.get("emergencyContacts") == null ? new ArrayList<>() : data.get("emergencyContacts")));
        addRaw("staff", s);
        audit(by, "staff_add", "staff", str(s.get("id")), "نیا اسٹاف: " + str(s.get("name")), s);
        return Result.ok(s);
    }

    // --- ADMISSION -------------------------------------------------------
    public Result addApplication(Map<String, Object> data, String by) {
        ensure();
        if (data == null || str(data.get("firstName")).isEmpty()) return Result.err("first_name_required");
        // Application and admission numbers both advance on every accepted application, so the two
        // sequences stay in step. They are persisted before the record is stored.
        counters.put("applicationNo", lng(counters.get("applicationNo")) + 1);
        counters.put("admissionNo", lng(counters.get("admissionNo")) + 1);
        persistMeta();
        List<Map<String, Object>> history = new ArrayList<>();
        history.add(draft("status", "received", "at", nowIso(), "by", by == null ? "" : by));
        Map<String, Object> a = mkRec("scapp", draft("applicationNo", "APP-" + pad4(lng(counters.get("applicationNo"))),
                "admissionNo", "ADM-" + pad4(lng(counters.get("admissionNo"))), "firstName", data.get("firstName"), "lastName", str(data.get("lastName")),
                "dob", str(data.get("dob")), "gender", str(data.get("gender")), "phone", str(data.get("phone")),
                "guardianName", str(data.get("guardianName")), "guardianPhone", str(data.get("guardianPhone")),
                "classId", data.get("classId"), "sectionId", data.get("sectionId"), "programId", data.get("programId"),
                "campusId", data.get("campusId"), "previousSchool", str(data.get("previousSchool")),
                "previousResult", str(data.get("previousResult")), "transferCertificate", str(data.get("transferCertificate")),
                "bFormNo", str(data.get("bFormNo")),
                "documentsChecklist", data.get("documentsChecklist") == null ? new ArrayList<>() : data.get("documentsChecklist"),
                "status", "received", "history", history));
        addRaw("admissionApplications", a);
        audit(by, "admission_add", "admissionApplications", str(a.get("id")), "داخلہ درخواست: " + str(a.get("applicationNo")), a);
        return Result.ok(a);
    }

    public Result transitionApplication(String id, String toStatus, String by, String note) {
        ensure();
        Map<String, Object> a = get("admissionApplications", id);
        if (a == null) return Result.err("not_found");
        // Allowed moves form a one-way pipeline. A status missing from this map makes next null,
        // so every move from it is rejected. Rejected and enrolled are terminal.
        Map<String, String[]> allowed = new HashMap<>();
        allowed.put("received", new String[] { "screening", "rejected" });
        allowed.put("screening", new String[] { "interview", "rejected" });
        allowed.put("interview", new String[] { "approved", "rejected" });
        allowed.put("approved", new String[] { "enrolled" });
        allowed.put("rejected", new String[] {});
        allowed.put("enrolled", new String[] {});
        String[] next = allowed.get(str(a.get("status")));
        boolean ok = false;
        if (next != null) for (String s : next) if (s.equals(toStatus)) ok = true;
        // The current and requested status are returned so the caller can report the refused move.
        // The record is left unchanged.
        if (!ok) { Result x = Result.err("invalid_transition"); x.data = draft("from", str(a.get("status")), "to", toStatus); return x; }
        a.put("status", toStatus);
        // History is copied into a new list and then replaced, so the stored list is never
        // appended to in place.
        List<Map<String, Object>> h = new ArrayList<>(listOf(a.get("history")));
        h.add(draft("status", toStatus, "at", nowIso(), "by", by == null ? "" : by, "note", note == null ? "" : note));
        a.put("history", h); a.put("updatedAt", nowIso());
        save("admissionApplications", a);
        audit(by, "admission_" + toStatus, "admissionApplications", id, "درخواست " + str(a.get("applicationNo")) + " → " + toStatus);
        return Result.ok(a);
    }

    /** enrollApplication (writes students/guardians/studentGuardians/enrollments). */
    public Result enrollApplication(String id, String by, Map<String, Object> data) {
        ensure();
        if (data == null) data = draft();
        Map<String, Object> a = get("admissionApplications", id);
        if (a == null) return Result.err("not_found");
        if (!"approved".equals(str(a.get("status")))) return Result.err("not_approved");
        // A caller-supplied student number must not match any live student. With none supplied,
        // the counter is advanced instead.
        String studentNo = data.get("studentNo") == null ? null : str(data.get("studentNo"));
        if (studentNo != null) {
            for (Map<String, Object> st : live("students")) if (studentNo.equals(str(st.get("studentNo")))) return Result.err("duplicate_student_no");
        }
        if (studentNo == null) {
            // The counter is advanced until it yields a number no live student holds. This skips
            // numbers already taken by manually assigned ones. The counter is persisted once,
            // after the loop.
            do {
                counters.put("studentNo", lng(counters.get("studentNo")) + 1);
                studentNo = "STU-" + pad4(lng(counters.get("studentNo")));
                boolean taken = false;
                for (Map<String, Object> st : live("students")) if (studentNo.equals(str(st.get("studentNo")))) { taken = true; break; }
                if (!taken) break;
            } while (true);
            persistMeta();
        }
        Map<String, Object> s = mkRec("scstu", draft("studentNo", studentNo, "admissionNo", a.get("admissionNo"),
                "firstName", a.get("firstName"), "lastName", a.get("lastName"), "dob", a.get("dob"), "gender", a.get("gender"),
                "photo", str(data.get("photo")), "campusId", a.get("campusId"), "classId", data.get("classId") != null ? data.get("classId") : a.get("classId"),
                "sectionId", data.get("sectionId") != null ? data.get("sectionId") : a.get("sectionId"),
                "programId", a.get("programId"), "shift", data.get("shift") == null ? "morning" : data.get("shift"),
                "status", "enrolled", "previousSchool", a.get("previousSchool"), "previousResult", a.get("previousResult"),
                "transferCertificate", a.get("transferCertificate"), "bFormNo", a.get("bFormNo"),
                "documentsChecklist", a.get("documentsChecklist") == null ? new ArrayList<>() : MmJson.copyList(listOf(a.get("documentsChecklist"))),
                "emergencyContacts", data.get("emergencyContacts") == null ? new ArrayList<>() : data.get("emergencyContacts")));
        addRaw("students", s);
        // A guardian and its link are created only when the application names one. The link is
        // marked primary and has no portal access.
        Map<String, Object> g = null;
        if (!str(a.get("guardianName")).isEmpty()) {
            g = mkRec("scgrd", draft("name", a.get("guardianName"), "phone", str(a.get("guardianPhone")), "relation", data.get("guardianRelation") == null ? "father" : data.get("guardianRelation")));
            addRaw("guardians", g);
            addRaw("studentGuardians", mkRec("scsg", draft("studentId", s.get("id"), "guardianId", g.get("id"),
                    "relation", g.get("relation"), "isPrimary", true, "portalAccess", false)));
        }
        // Class, section and program come from the new student record, so any class or section
        // override in data also applies to the enrollment.
        Map<String, Object> en = mkRec("scenr", draft("studentId", s.get("id"), "applicationId", a.get("id"),
                "academicYearId", data.get("academicYearId"), "classId", s.get("classId"), "sectionId", s.get("sectionId"),
                "programId", s.get("programId"), "dateISO", todayISO(), "status", "active"));
        addRaw("enrollments", en);
        addRaw("studentStatusHistory", mkRec("scssh", draft("studentId", s.get("id"), "fromStatus", "applicant",
                "toStatus", "enrolled", "at", nowIso(), "by", by == null ? "" : by, "reason", "admission approved")));
        // The application is moved to enrolled directly here, not through transitionApplication.
        // The student id is kept on it for lookup.
        a.put("status", "enrolled"); a.put("studentId", s.get("id"));
        List<Map<String, Object>> h = new ArrayList<>(listOf(a.get("history")));
        h.add(draft("status", "enrolled", "at", nowIso(), "by", by == null ? "" : by));
        a.put("history", h);
        save("admissionApplications", a);
        audit(by, "enrollment", "students", str(s.get("id")), "داخلہ مکمل: " + studentNo, s);
        // extra holds the enrollment. data.guardian is an empty map when no guardian was created,
        // never null.
        Result r = Result.ok(s); r.extra = en; r.data = draft("guardian", g == null ? new LinkedHashMap<>() : g);
        return r;
    }

    public Result addStudentDirect(Map<String, Object> data, String by) {
        ensure();
        if (data == null) data = draft();
        // A supplied studentNo is checked for duplicates only when the key is non-null.
        if (data.get("studentNo") != null) {
            for (Map<String, Object> st : live("students")) if (str(data.get("studentNo")).equals(str(st.get("studentNo")))) return Result.err("duplicate_student_no");
        }
        String studentNo = data.get("studentNo") == null ? null : str(data.get("studentNo"));
        if (studentNo == null) {
            do {
                counters.put("studentNo", lng(counters.get("studentNo")) + 1);
                studentNo = "STU-" + pad4(lng(counters.get("studentNo")));
                boolean taken = false;
                for (Map<String, Object> st : live("students")) if (studentNo.equals(str(st.get("studentNo")))) { taken = true; break; }
                if (!taken) break;
            } while (true);
            persistMeta();
        }
        Map<String, Object> s = draft("studentNo", studentNo, "admissionNo", "", "firstName", "", "lastName", "",
                "status", "enrolled", "documentsChecklist", new ArrayList<Object>(), "emergencyContacts", new ArrayList<Object>());
        // Caller fields override the defaults above, including status. studentNo is written again
        // afterwards, so the checked or generated number always wins, even if data held a null
        // studentNo.
        s.putAll(MmJson.copy(data)); s.put("studentNo", studentNo);
        Map<String, Object> rec = mkRec("scstu", s);
        addRaw("students", rec);
        audit(by, "student_add", "students", str(rec.get("id")), "طالب علم: " + studentNo, rec);
        return Result.ok(rec);
    }

    public Result changeStudentStatus(String id, String toStatus, String by, String reason) {
        ensure();
        Map<String, Object> s = get("students", id);
        if (s == null) return Result.err("not_found");
        String from = str(s.get("status"));
        // Any target status is accepted here; no transition rules apply. The previous status is
        // kept in the history entry.
        s.put("status", toStatus); s.put("updatedAt", nowIso());
        save("students", s);
        addRaw("studentStatusHistory", mkRec("scssh", draft("studentId", id, "fromStatus", from, "toStatus", toStatus,
            "at", nowIso(), "by", by == null ? "" : by, "reason", reason == null ? "" : reason)));
        audit(by, "student_status", "students", id, from + " → " + toStatus);
        return Result.ok(s);
    }

    /** anonymizeStudent: approval required; scrubs personal fields. */
    public Result anonymizeStudent(String id, String by, String approvedBy) {
        ensure();
        // Approval is checked before the lookup, so a missing approver reports approval_required
        // even for an unknown id.
        if (approvedBy == null || approvedBy.isEmpty()) return Result.err("approval_required");
        Map<String, Object> s = get("students", id);
        if (s == null) return Result.err("not_found");
        // Only these fields are overwritten. The id, studentNo and other fields keep their values,
        // so links to other records still resolve.
        s.put("firstName", "ANONYMIZED"); s.put("lastName", ""); s.put("bFormNo", "");
        s.put("photo", ""); s.put("emergencyContacts", new ArrayList<>()); s.put("status", "anonymized");
        s.put("anonymizedBy", approvedBy); s.put("updatedAt", nowIso());
        save("students", s);
        audit(by, "student_anonymize", "students", id, "منظور شدہ anonymization");
        return Result.ok(s);
    }

    // --- ACADEMICS --------------------------------------------------------
    public Result allocateTeacher(Map<String, Object> data, String by) {
        ensure();
        if (data == null) data = draft();
        // Periods are rounded and floored at zero, for example 4.5 gives 5 and -2 gives 0.
        Map<String, Object> a = mkRec("scalloc", draft("staffId", data.get("staffId"), "classId", data.get("classId"),
                "sectionId", data.get("sectionId"), "subjectId", data.get("subjectId"),
                "periodsPerWeek", Math.max(0L, Math.round(dbl(data.get("periodsPerWeek")))), "academicYearId", data.get("academicYearId")));
        addRaw("teacherAllocations", a);
        audit(by, "allocation_add", "teacherAllocations", str(a.get("id")), "استاد allocation");
        // Workload includes the allocation just added.
        Result r = Result.ok(a); r.data = draft("workload", teacherWorkload(str(data.get("staffId"))));
        return r;
    }

    public long teacherWorkload(String staffId) {
        long sum = 0;
        // It sums across all classes and academic years. A null staffId never matches and gives 0.
        for (Map<String, Object> a : live("teacherAllocations")) if (str(a.get("staffId")).equals(staffId)) sum += lng(a.get("periodsPerWeek"));
        return sum;
    }

    public Result addTimetableSlot(Map<String, Object> data, String by) {
        ensure();
        if (data == null) data = draft();
        // Day and period default to Mon and 1. They are compared as strings, so "1" and "01" count
        // as different periods.
        String day = data.get("day") == null ? "Mon" : str(data.get("day"));
        String period = data.get("period") == null ? "1" : str(data.get("period"));
        List<Map<String, Object>> conflicts = new ArrayList<>();
        for (Map<String, Object> sl : live("timetableSlots")) {
            // Only slots in the same day and period can conflict. One slot may add up to three
            // entries: teacher, room and class.
            if (!day.equals(str(sl.get("day"))) || !period.equals(str(sl.get("period")))) continue;
            if (data.get("staffId") != null && str(data.get("staffId")).equals(str(sl.get("staffId")))) conflicts.add(draft("type", "teacher", "slotId", sl.get("id")));
            if (data.get("roomId") != null && str(data.get("roomId")).equals(str(sl.get("roomId")))) conflicts.add(draft("type", "room", "slotId", sl.get("id")));
            // A null section matches an empty one. A class clashes only when its sections also
            // match.
            if (data.get("classId") != null && str(data.get("classId")).equals(str(sl.get("classId"))) && strOrEq(data.get("sectionId"), sl.get("sectionId"))) conflicts.add(draft("type", "class", "slotId", sl.get("id")));
        }
        // All conflicts are returned together and no slot is stored.
        if (!conflicts.isEmpty()) { Result x = Result.err("timetable_conflict"); x.records = conflicts; return x; }
        Map<String, Object> slot = mkRec("sctts", draft("day", day, "period", period, "classId", data.get("classId"),
                "sectionId", data.get("sectionId"), "subjectId", data.get("subjectId"), "staffId", data.get("staffId"),
                "roomId", data.get("roomId"), "timetableId", data.get("timetableId")));
        addRaw("timetableSlots", slot);
        audit(by, "timetable_slot", "timetableSlots", str(slot.get("id")), "ٹائم ٹیبل سلاٹ " + day + " " + period);
        return Result.ok(slot);
    }
    private boolean strOrEq(Object a, Object b) { return (a == null ? "" : str(a)).equals(b == null ? "" : str(b)); }

    // --- ATTENDANCE -------------------------------------------------------
    public static String attendanceKey(String kind, String dateISO, Object classId, Object sectionId) {
        // A null class or section becomes an empty segment. For example, kind student, class 7 and
        // section B give "student|" + dateISO + "|7|B".
        return kind + "|" + dateISO + "|" + (classId == null ? "" : classId) + "|" + (sectionId == null ? "" : sectionId);
    }

    public Result submitAttendance(Map<String, Object> data, String by) {
        ensure();
        if (data == null) data = draft();
        String kind = data.get("kind") == null ? "student" : str(data.get("kind"));
        String dateISO = data.get("dateISO") == null ? todayISO() : str(data.get("dateISO"));
        String key = attendanceKey(kind, dateISO, data.get("classId"), data.get("sectionId"));
        for (Map<String, Object> s : live("attendanceSessions")) {
            // Only a session whose status is "corrected" does not block a new submission for the
            // same key.
            if (key.equals(str(s.get("key"))) && !"corrected".equals(str(s.get("status")))) return Result.err("duplicate_attendance");
        }
        Map<String, Object> sess = mkRec("scatts", draft("key", key, "kind", kind, "dateISO", dateISO,
                "classId", data.get("classId"), "sectionId", data.get("sectionId"),
                "submittedBy", by == null ? "" : by, "status", "submitted"));
        // The session is stored before its records, so each record can carry its id. An empty
        // records list still creates a session, and that session blocks resubmission.
        addRaw("attendanceSessions", sess);
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> r : listMaps(data.get("records"))) {
            Map<String, Object> rec = mkRec("scattr", draft("sessionId", sess.get("id"), "personId", r.get("personId"),
                    "kind", kind, "dateISO", dateISO, "status", r.get("status") == null ? "present" : r.get("status"),
                    "late", truthy(r.get("late")), "earlyLeave", truthy(r.get("earlyLeave")),
                    "note", str(r.get("note"))));
            addRaw("attendanceRecords", rec); records.add(rec);
        }
        audit(by, "attendance_submit", "attendanceSessions", str(sess.get("id")), "حاضری " + kind + " " + dateISO + ": " + records.size());
        Result res = Result.ok(sess); res.records = records;
        return res;
    }

    /** Corrects a recorded entry in place (never deletes it); a reason is required. */
    public Result correctAttendance(String recordId, String newStatus, String by, String reason) {
        ensure();
        // The reason is checked before the lookup, so a blank reason is reported even for an
        // unknown id.
        if (reason == null || reason.isEmpty()) return Result.err("reason_required");
        Map<String, Object> r = get("attendanceRecords", recordId);
        if (r == null) return Result.err("not_found");
        String oldS = str(r.get("status"));
        r.put("status", newStatus);
        // Only the latest correction is kept on the record. Earlier ones survive only in the audit
        // trail.
        r.put("correction", draft("from", oldS, "by", by == null ? "" : by, "reason", reason, "at", nowIso()));
        r.put("updatedAt", nowIso());
        save("attendanceRecords", r);
        audit(by, "attendance_correction", "attendanceRecords", recordId, "حاضری درستگی: " + oldS + " → " + newStatus + " — " + reason);
        return Result.ok(r);
    }

}
