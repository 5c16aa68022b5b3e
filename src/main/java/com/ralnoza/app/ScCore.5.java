package com.ralnoza.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records are string-keyed maps. Amounts are long paisa, and ids and statuses are compared as
 * strings via str().
 */
public final class ScCore {

    /** Outcome of a write operation: ok flag or error code, plus optional payloads. */
    public static final class Result {
        public long addedPaisa;
        public Map<String, Object> challan;
        public long count;
        public List<Map<String, Object>> created;
        public Map<String, Object> data;
        public String error;
        public Map<String, Object> extra;
        public long finePaisa;
        public Map<String, Object> journal;
        public Map<String, Object> mark;
        public List<Map<String, Object>> notices;
        public boolean ok;
        public List<Map<String, Object>> questions;
        public Map<String, Object> record;
        public List<Map<String, Object>> records;
        public List<Object> skipped;
        public Map<String, Object> staff;
        public List<Map<String, Object>> stops;
        public long updated;

        /**
         * ok() sets only record. Callers fill any other payload fields themselves.
         */
        static Result ok(Map<String, Object> record) {
            Result r = new Result();
            r.ok = true;
            r.record = record;
            return r;
        }

        static Result err(String error) {
            Result r = new Result();
            r.ok = false;
            r.error = error;
            return r;
        }
    }


    //  dashboard
    @SuppressWarnings("unchecked")
    public Map<String, Object> dashboard() {
        ensure();
        String today = todayISO();
        long attToday = 0, presentToday = 0;
        for (Map<String, Object> a : live("attendanceRecords")) {
            // Every record dated today counts toward attendance, whatever its status. Only
            // "present" counts as present.
            if (today.equals(str(a.get("dateISO")))) { attToday++;
                if ("present".equals(str(a.get("status")))) presentToday++; }
        }
        // Only payments with status posted count toward collection.
        long collectionMoney = 0;
        for (Map<String, Object> p : live("feePayments"))
            if ("posted".equals(str(p.get("status")))) collectionMoney += lng(p.get("amountPaisa"));
        // Outstanding and alert counts come from the defaulters list. Each overdue defaulter is
        // one alert.
        List<Map<String, Object>> defaulters = defaulters();
        long outstanding = 0, overdueAlerts = 0;
        for (Map<String, Object> d : defaulters) {
            outstanding += lng(d.get("balancePaisa"));
            if (truthy(d.get("overdue"))) overdueAlerts++;
        }
        long enrolled = 0, activeStaff = 0, pendingApprovals = 0, pendingAdmissions = 0;
        for (Map<String, Object> s : live("students")) if ("enrolled".equals(str(s.get("status")))) enrolled++;
        for (Map<String, Object> s : live("staff")) if ("active".equals(str(s.get("status")))) activeStaff++;
        // Pending approvals add up pending leave requests, concessions and expenses.
        for (Map<String, Object> l : live("leaveRequests")) if ("pending".equals(str(l.get("status")))) pendingApprovals++;
        for (Map<String, Object> c : live("concessions")) if ("pending".equals(str(c.get("status")))) pendingApprovals++;
        for (Map<String, Object> x : live("expenses")) if ("pending".equals(str(x.get("status")))) pendingApprovals++;
        // Applications in received, screening or interview count as pending admissions.
        for (Map<String, Object> a : live("admissionApplications"))
            { String st = str(a.get("status")); if ("received".equals(st) || "screening".equals(st) || "interview".equals(st)) pendingAdmissions++; }
        return draft("students", enrolled, "staff", activeStaff, "todayAttendance", attToday,
            "todayPresent", presentToday, "collectionPaisa", collectionMoney,
            "outstandingPaisa", outstanding, "pendingApprovals", pendingApprovals,
            "alerts", overdueAlerts, "pendingAdmissions", pendingAdmissions);
    }


    //  CSV export / import
    static String csvEscape(Object o) {
        // Values holding a comma, a double quote or a newline are wrapped in quotes with inner
        // quotes doubled, so a"b becomes "a""b" and splitCsvLine reads it back as a"b. Null
        // becomes an empty cell.
        String s = o == null ? "" : String.valueOf(o);
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    public String exportStudentsCSV() {
        ensure();
        StringBuilder sb = new StringBuilder("studentNo,firstName,lastName,status,classId\n");
        for (Map<String, Object> s : live("students")) {
            sb.append(csvEscape(s.get("studentNo"))).append(',')
              .append(csvEscape(s.get("firstName"))).append(',')
              .append(csvEscape(s.get("lastName"))).append(',')
              .append(csvEscape(s.get("status"))).append(',')
              .append(csvEscape(s.get("classId"))).append('\n');
        }
        return sb.toString();
    }

    public static Map<String, Object> parseCSV(String csv) {
        List<String> headers = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        // Null or blank input gives empty headers and rows rather than an error.
        if (csv == null) return draft("headers", headers, "rows", rows);
        List<String> lines = new ArrayList<>();
        // Lines split on LF or CRLF, and blank or whitespace-only lines are dropped before the
        // header is chosen.
        for (String l : csv.split("\\r?\\n")) if (!l.trim().isEmpty()) lines.add(l);
        if (lines.isEmpty()) return draft("headers", headers, "rows", rows);
        // Header names are trimmed, but cell values are kept untrimmed.
        for (String h : splitCsvLine(lines.get(0))) headers.add(h.trim());
        for (int i = 1; i < lines.size(); i++) {
            List<String> cells = splitCsvLine(lines.get(i));
            Map<String, Object> row = new LinkedHashMap<>();
            // Short rows are padded with "" for missing columns, and cells beyond the header count
            // are ignored. A repeated header name keeps the later column's value.
            for (int j = 0; j < headers.size(); j++) row.put(headers.get(j), j < cells.size() ? cells.get(j) : "");
            rows.add(row);
        }
        Map<String, Object> out = draft();
        out.put("headers", headers); out.put("rows", rows);
        return out;
    }

    static List<String> splitCsvLine(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                // Inside a quoted field, two quotes in a row stand for one literal quote, and the
                // second is skipped. A single quote closes the field.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                else if (c == '"') quoted = false;
                else cur.append(c);
            } else {
                // A quote opens quoting wherever it appears, not only at the start of a cell. The
                // quote character itself is never kept.
                if (c == '"') quoted = true;
                else if (c == ',') { out.add(cur.toString()); cur.setLength(0); }
                else cur.append(c);
            }
        }
        // The last cell is always added, so "a," gives two cells and an empty line gives one empty
        // cell.
        out.add(cur.toString());
        return out;
    }

    // ── Bulk student import from CSV ──
    /** Import students from a CSV ({@code studentNo} column). A row without a first name,
     * or whose {@code studentNo} already exists, is reported as an error; every other row
     * is created via {@code addStudentDirect}. The run is recorded as an import job. */
    public Result importStudentsCSV(String csvText, String actor) {
        ensure();
        Map<String, Object> parsed = parseCSV(csvText);
        long added = 0;
        List<Map<String, Object>> errors = new ArrayList<>();
        int rowNo = 0;
        for (Map<String, Object> row : listMaps(parsed.get("rows"))) {
            rowNo++;
            String first = str(row.get("firstName"));
            // Reported row numbers count the header as row 1, so the first data row is reported as
            // 2. Blank lines are not counted.
            if (first.isEmpty()) { errors.add(draft("row", (long) rowNo + 1, "error", "firstName_required")); continue; }
            // Reject a studentNo that already exists.
            boolean dup = false;
            // The duplicate check only runs when studentNo is non-empty, and it compares against
            // the students already held.
            if (row.get("studentNo") != null && !str(row.get("studentNo")).isEmpty()) {
                for (Map<String, Object> s : live("students"))
                    if (str(row.get("studentNo")).equals(str(s.get("studentNo")))) { dup = true; break; }
            }
            if (dup) { errors.add(draft("row", (long) rowNo + 1, "error", "duplicate_student_no")); continue; }
            // An empty studentNo is passed as null, and an empty status defaults to enrolled.
            Result r = addStudentDirect(draft("studentNo", str(row.get("studentNo")).isEmpty() ? null : str(row.get("studentNo")),
                "firstName", row.get("firstName"), "lastName", str(row.get("lastName")),
                "status", str(row.get("status")).isEmpty() ? "enrolled" : str(row.get("status"))), actor);
            // A row rejected by addStudentDirect is reported with that call's error code. It does
            // not stop the import.
            if (r.ok) added++; else errors.add(draft("row", (long) rowNo + 1, "error", r.error));
        }
        Map<String, Object> job = mkRec("scimp", draft("kind", "students_csv", "imported", added,
            "at", nowIso(), "by", actor == null ? "" : actor));
        // The job is stored even when every row failed, with imported 0 and the full error list.
        job.put("errors", errors); addRaw("importJobs", job);
        audit(actor, "import_students", "importJobs", str(job.get("id")), "CSV درآمد: " + added + ", غلطیاں " + errors.size());
        Result out = Result.ok(job);
        // Callers get the job as record, the count in data.imported and the per-row errors in
        // records.
        out.data = draft("imported", added); out.records = errors;
        return out;
    }


    //  helpers

    /** Whole days from {@code fromISO} to {@code toISO}; 0 if either date can't be parsed. */
    private long daysBetween(String fromISO, String toISO) {
        try { java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            long a = f.parse(fromISO).getTime(), b = f.parse(toISO).getTime();
            // Integer division truncates partial days. A later start gives a negative count. A
            // parse failure also returns 0, which looks the same as equal dates. Dates are parsed
            // in the default time zone.
            return (b - a) / 86_400_000L; } catch (Exception e) { return 0; }
    }


    private static String urlEnc(String s) {
        // URLEncoder turns spaces into '+', and these are rewritten as %20. A literal '+' in the
        // input is already encoded as %2B, so it is unaffected. On failure the input is returned
        // unencoded.
        try { return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; }
    }
    /** Set an {@code updatedAt} stamp and persist one record. */
    private void touchSave(String palette, Map<String, Object> rec) {
        // The stamp is set before save so the stored record carries it.
        rec.put("updatedAt", nowIso());
        save(palette, rec);
    }

    //  per-campus reporting
    /** Per-campus totals: enrolled students, active staff, classes, rooms and the billed /
     * collected amounts of the campus students' challans. Records with a null {@code campusId}
     * are counted under {@code unassigned}. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> campusReport() {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : live("campuses")) {
            String cid = str(c.get("id"));
            long students = 0, staff = 0;
            List<String> studIds = new ArrayList<>();
            for (Map<String, Object> s : live("students"))
                if (cid.equals(str(s.get("campusId"))) && "enrolled".equals(str(s.get("status")))) { students++; studIds.add(str(s.get("id"))); }
            for (Map<String, Object> s : live("staff"))
                if (cid.equals(str(s.get("campusId"))) && "active".equals(str(s.get("status")))) staff++;
            long classes = 0;
            for (Map<String, Object> k : live("classes")) if (cid.equals(str(k.get("campusId")))) classes++;
            long rooms = 0;
            for (Map<String, Object> r : live("classrooms")) if (cid.equals(str(r.get("campusId")))) rooms++;
            long billed = 0, collected = 0;
            for (Map<String, Object> ch : live("challans"))
                if (studIds.contains(str(ch.get("studentId")))) { billed += lng(ch.get("totalPaisa")); collected += lng(challanBalance(ch).get("paidPaisa")); }
            // The display name falls back from name to title to the campus id.
            String cname = str(c.get("name")); if (cname.isEmpty()) cname = str(c.get("title"));
            if (cname.isEmpty()) cname = cid;
            rows.add(draft("campusId", c.get("id"), "name", cname, "students", students, "staff", staff,
                "classes", classes, "rooms", rooms, "billedPaisa", billed, "collectedPaisa", collected,
                "outstandingPaisa", billed - collected));
        }
        // Unassigned bucket.
        long uStudents = 0, uStaff = 0;
        // Only a null campusId counts as unassigned. An id naming a campus not in the list appears
        // in no row.
        for (Map<String, Object> s : live("students")) if (s.get("campusId") == null && "enrolled".equals(str(s.get("status")))) uStudents++;
        for (Map<String, Object> s : live("staff")) if (s.get("campusId") == null && "active".equals(str(s.get("status")))) uStaff++;
        long uClasses = 0; for (Map<String, Object> k : live("classes")) if (k.get("campusId") == null) uClasses++;
        long uRooms = 0; for (Map<String, Object> r : live("classrooms")) if (r.get("campusId") == null) uRooms++;
        // Money figures for the unassigned bucket are fixed at zero.
        Map<String, Object> unassigned = draft("campusId", null, "name", "(no campus)", "students", uStudents, "staff", uStaff,
            "classes", uClasses, "rooms", uRooms, "billedPaisa", 0L, "collectedPaisa", 0L, "outstandingPaisa", 0L);
        Map<String, Object> out = draft();
        out.put("rows", rows); out.put("unassigned", unassigned);
        return out;
    }

    /** Per-classroom utilization across timetable slots. */
    public List<Map<String, Object>> classroomUtilization() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : live("classrooms")) {
            String rid = str(r.get("id"));
            long slots = 0; List<String> days = new ArrayList<>();
            for (Map<String, Object> t : live("timetableSlots")) if (rid.equals(str(t.get("roomId")))) {
                // Days are listed once each, in the order first seen. slotsPerWeek counts every
                // slot for the room.
                slots++; if (!days.contains(str(t.get("day")))) days.add(str(t.get("day")));
            }
            String rname = str(r.get("name")); if (rname.isEmpty()) rname = str(r.get("title"));
            if (rname.isEmpty()) rname = rid;
            // Kind defaults to classroom when absent.
            Map<String, Object> row = draft("roomId", r.get("id"), "name", rname, "kind", r.get("kind") == null ? "classroom" : r.get("kind"),
                "campusId", r.get("campusId"), "capacity", lng(r.get("capacity")), "slotsPerWeek", slots);
            row.put("days", days); out.add(row);
        }
        return out;
    }

    /** All timetable slots for one lab/room across the week (read-only). */
    public Map<String, Object> labSchedule(String roomId) {
        ensure();
        Map<String, Object> room = get("classrooms", roomId);
        // This returns a plain map with ok/error keys, not a Result.
        if (room == null) return draft("ok", false, "error", "room_not_found");
        List<Map<String, Object>> slots = new ArrayList<>();
        for (Map<String, Object> t : live("timetableSlots")) if (roomId.equals(str(t.get("roomId"))))
            slots.add(draft("slotId", t.get("id"), "day", t.get("day"), "period", t.get("period"),
                "classId", t.get("classId"), "sectionId", t.get("sectionId"), "subjectId", t.get("subjectId"),
                "staffId", t.get("staffId")));
        Map<String, Object> out = draft("ok", true);
        out.put("room", room); out.put("slots", slots); return out;
    }


    //  curriculum tracking + lesson plans
    public Result addCurriculumUnit(Map<String, Object> b, String by) {
        ensure();
        if (b == null) b = draft();
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> u = mkRec("sccu", draft("classId", b.get("classId"), "subjectId", b.get("subjectId"),
            "title", b.get("title"), "sequence", Math.round(dbl(b.get("sequence"))),
            "targetDateISO", str(b.get("targetDateISO")), "status", b.get("status") == null ? "planned" : b.get("status"),
            "campusId", b.get("campusId")));
        addRaw("curriculumUnits", u);
        audit(by, "curriculum_add", "curriculumUnits", str(u.get("id")), "نصاب یونٹ: " + str(u.get("title")));
        return Result.ok(u);
    }

    public Result setCurriculumStatus(String unitId, String status, String by) {
        ensure();
        Map<String, Object> u = get("curriculumUnits", unitId);
        if (u == null) return Result.err("not_found");
        // Only planned, in_progress and completed are accepted.
        if (!"planned".equals(status) && !"in_progress".equals(status) && !"completed".equals(status))
            return Result.err("invalid_status");
        u.put("status", status);
        // completedAt is set on completion but is not cleared when the status later moves back.
        if ("completed".equals(status)) u.put("completedAt", nowIso());
        touchSave("curriculumUnits", u);
        audit(by, "curriculum_" + status, "curriculumUnits", unitId, "نصاب یونٹ " + status);
        return Result.ok(u);
    }

    /** Syllabus coverage % for a class+subject from its curriculum units. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> syllabusCoverage(Map<String, Object> b) {
        ensure();
        if (b == null) b = draft();
        List<Map<String, Object>> units = new ArrayList<>();
        long done = 0, inProg = 0;
        for (Map<String, Object> u : live("curriculumUnits")) {
            // A filter key left null matches every unit.
            if (b.get("classId") != null && !str(b.get("classId")).equals(str(u.get("classId")))) continue;
            if (b.get("subjectId") != null && !str(b.get("subjectId")).equals(str(u.get("subjectId")))) continue;
            units.add(u);
            if ("completed".equals(str(u.get("status")))) done++;
            if ("in_progress".equals(str(u.get("status")))) inProg++;
        }
        Map<String, Object> out = draft("total", (long) units.size(), "completed", done, "inProgress", inProg,
            "percent", units.isEmpty() ? 0.0 : Math.round((double) done / units.size() * 1000.0) / 10.0);
        out.put("units", units);
        return out;
    }

    public Result addLessonPlan(Map<String, Object> b, String by) {
        ensure();
        if (b == null) b = draft();
        if (str(b.get("topic")).isEmpty()) return Result.err("topic_required");
        Map<String, Object> p = mkRec("sclp", draft("staffId", b.get("staffId"), "classId", b.get("classId"),
            "sectionId", b.get("sectionId"), "subjectId", b.get("subjectId"),
            "curriculumUnitId", b.get("curriculumUnitId"), "dateISO", b.get("dateISO") == null ? todayISO() : b.get("dateISO"),
            "topic", b.get("topic"), "objectives", str(b.get("objectives")), "status", "planned"));
        addRaw("lessonPlans", p);
        audit(by, "lesson_plan_add", "lessonPlans", str(p.get("id")), "سبق منصوبہ: " + str(p.get("topic")));
        return Result.ok(p);
    }

    /** Mark a lesson delivered + tick its linked curriculum unit completed. */
    @SuppressWarnings("unchecked")
    public Result deliverLessonPlan(String planId, String by) {
        ensure();
        Map<String, Object> p = get("lessonPlans", planId);
        if (p == null) return Result.err("not_found");
        // Delivering twice is refused, so the delivered timestamp is set only once.
        if ("delivered".equals(str(p.get("status")))) return Result.err("already_delivered");
        p.put("status", "delivered"); p.put("deliveredAt", nowIso());
        touchSave("lessonPlans", p);
        // The linked unit is completed only if it exists and is not already completed, which keeps
        // its first completedAt. A missing unit is ignored.
        if (p.get("curriculumUnitId") != null) {
            Map<String, Object> u = get("curriculumUnits", str(p.get("curriculumUnitId")));
            if (u != null && !"completed".equals(str(u.get("status")))) {
                u.put("status", "completed"); u.put("completedAt", nowIso());
                touchSave("curriculumUnits", u);
            }
        }
        audit(by, "lesson_delivered", "lessonPlans", planId, "سبق پڑھایا گیا: " + str(p.get("topic")));
        return Result.ok(p);
    }


    //  online homework/assignment submission
    public Result addAssignment(Map<String, Object> b, String by) {
        ensure();
        if (b == null) b = draft();
        if (str(b.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> a = mkRec("scasg", draft("classId", b.get("classId"), "sectionId", b.get("sectionId"),
            "subjectId", b.get("subjectId"), "staffId", b.get("staffId"), "title", b.get("title"),
            "description", str(b.get("description")), "dueISO", str(b.get("dueISO")),
            "maxMarks", dbl(b.get("maxMarks")), "status", "open"));
        addRaw("assignments", a);
        audit(by, "assignment_add", "assignments", str(a.get("id")), "اسائنمنٹ: " + str(a.get("title")));
        return Result.ok(a);
    }

    /** A student submits an assignment. Late = today > dueISO. */
    public Result submitAssignment(Map<String, Object> b, String by) {
        ensure();
        if (b == null) b = draft();
        Map<String, Object> a = b.get("assignmentId") == null ? null : get("assignments", str(b.get("assignmentId")));
        if (a == null) return Result.err("assignment_not_found");
        if (b.get("studentId") == null || str(b.get("studentId")).isEmpty()) return Result.err("student_required");
        // one submission per student per assignment
        for (Map<String, Object> s : live("submissions"))
            if (str(a.get("id")).equals(str(s.get("assignmentId")))
                && str(b.get("studentId")).equals(str(s.get("studentId")))) return Result.err("duplicate_submission");
        // yyyy-MM-dd strings compare in date order. Submitting on the due date is not late, and an
        // empty dueISO is never late.
        boolean late = !str(a.get("dueISO")).isEmpty() && todayISO().compareTo(str(a.get("dueISO"))) > 0;
        Map<String, Object> s = mkRec("scsub2", draft("assignmentId", a.get("id"), "studentId", b.get("studentId"),
            "note", str(b.get("note")), "submittedAt", nowIso(), "late", late,
            "status", "submitted", "obtained", null, "feedback", ""));
        addRaw("submissions", s);
        audit(by, "assignment_submit", "submissions", str(s.get("id")), "اسائنمنٹ جمع: " + str(a.get("title")));
        // Log a homework message for the submission.
        logMessage(draft("kind", "homework", "personId", b.get("studentId"),
            "text", "Assignment submitted: " + str(a.get("title")), "status", "logged"), by);
        return Result.ok(s);
    }

};
