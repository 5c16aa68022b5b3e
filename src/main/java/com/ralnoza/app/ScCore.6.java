package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// This file shows one part of the ScCore class: grading, resources, portfolios, attendance,
// notices, discipline, pickups, exam questions and exam attempts. It uses these members,
// which the rest of the class declares:
//   public static String str(Object o)
//   public static long lng(Object o)
//   public static double dbl(Object o)
//   public static boolean truthy(Object o)
//   public static Map<String, Object> draft(Object... os)
//   public static List<Object> listOf(Object o)
//   public static List<Map<String, Object>> listMaps(Object o)
//   public static String nowIso()
//   public static String todayISO()
//   public static String sha256hex(String s)
//   public synchronized void ensure()
//   private void addRaw(String s, Map<String, Object> map)
//   private Map<String, Object> mkRec(String s, Map<String, Object> map)
//   public List<Map<String, Object>> live(String s)
//   public Map<String, Object> get(String s, String s1)
//   public Map<String, Object> audit(String s, String s1, String s2, String s3, String s4)
//   public static String attendanceKey(String s, String s1, Object o, Object o1)
//   public Map<String, Object> challanBalance(Map<String, Object> map)
//   public Map<String, Object> reportCard(String s, String s1)
//   private static String urlEnc(String s)
//   private void touchSave(String s, Map<String, Object> map)
public final class ScCore {

    /* ───────────────────── Data ───────────────────── */

    private Map<String, Object> settings;

    /**
     * Each operation fills only the fields it needs. ok is false exactly when error is set by err.
     */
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
        public Map<String, Object> record;      // created/updated entity if applicable
        public List<Map<String, Object>> records; // bulk results
        public List<Object> skipped;
        public Map<String, Object> staff;
        public List<Map<String, Object>> stops;
        public long updated;
        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    /* ───── Grading ───── */

    public Result gradeSubmission(String submissionId, double obtained, String feedback,
                                  String gradedBy) {
        ensure();
        Map<String, Object> sub = get("submissions", submissionId);
        if (sub == null) return Result.err("not_found");
        Map<String, Object> as = sub.get("assignmentId") != null
                ? get("assignments", str(sub.get("assignmentId"))) : null;
        double max = as != null ? dbl(as.get("maxMarks")) : 0;
        // When the assignment is missing or has no positive maxMarks, only negative marks are
        // rejected.
        if (obtained < 0 || (max > 0 && obtained > max)) return Result.err("invalid_marks");
        sub.put("obtained", obtained);
        sub.put("feedback", feedback == null ? "" : feedback);
        sub.put("status", "graded");
        sub.put("gradedBy", gradedBy == null ? "" : gradedBy);
        touchSave("submissions", sub);
        audit(gradedBy, "submission_grade", "submissions", submissionId, "اسائنمنٹ نمبر: " + obtained);
        return Result.ok(sub);
    }

    /* ───── Learning Resources (LMS-lite) ───── */

    public Result addResource(Map<String, Object> in, String actorId) {
        ensure();
        if (in == null) in = draft();
        // A missing title is rejected before any record is created.
        if (str(in.get("title")).isEmpty()) return Result.err("title_required");
        Map<String, Object> r = mkRec("sclr", draft(
                "title", in.get("title"), "kind", in.get("kind") == null ? "note" : in.get("kind"),
                "subjectId", in.get("subjectId"), "classId", in.get("classId"),
                "ref", str(in.get("ref")), "note", str(in.get("note"))));
        addRaw("learningResources", r);
        audit(actorId, "resource_add", "learningResources", str(r.get("id")), "تدریسی وسیلہ: " + str(r.get("title")));
        return Result.ok(r);
    }

    /* ───── Student Portfolio ───── */

    /** One read model for a student's whole school life. */
    public Map<String, Object> studentPortfolio(String studentId) {
        ensure();
        Map<String, Object> st = get("students", studentId);
        if (st == null) return draft("ok", false, "error", "not_found");
        // attendance
        long recs = 0, present = 0;
        for (Map<String, Object> r : live("attendanceRecords")) {
            // Only records of kind "student" count, so staff attendance for the same id is
            // ignored.
            if (studentId.equals(str(r.get("personId"))) && "student".equals(str(r.get("kind")))) {
                recs++;
                if ("present".equals(str(r.get("status")))) present++;
            }
        }
        // assignments
        long subs = 0, graded = 0;
        for (Map<String, Object> s : live("submissions")) {
            if (studentId.equals(str(s.get("studentId")))) {
                subs++;
                if ("graded".equals(str(s.get("status")))) graded++;
            }
        }
        long total = 0;
        for (Map<String, Object> a : live("assignments")) {
            // An assignment with no classId counts toward every student's class total.
            if (a.get("classId") == null || str(a.get("classId")).equals(str(st.get("classId")))) total++;
        }
        // result
        Map<String, Object> rc = reportCard(studentId, null);
        // fees
        long challans = 0, outstanding = 0;
        for (Map<String, Object> c : live("challans")) {
            if (studentId.equals(str(c.get("studentId")))) {
                challans++;
                // Outstanding fees are the sum of each challan's balance in paisa, as computed by
                // challanBalance.
                outstanding += lng(challanBalance(c).get("balancePaisa"));
            }
        }
        // status history
        List<Map<String, Object>> sh = new ArrayList<>();
        for (Map<String, Object> h : live("studentStatusHistory"))
            if (studentId.equals(str(h.get("studentId")))) sh.add(h);

        // Every portfolio section is filled, even when the student has no records, so callers can
        // read fixed keys.
        Map<String, Object> P = draft("ok", true, "studentId", studentId);
        P.put("attendance", draft("records", recs, "percent",
                recs > 0 ? Math.round((double) present / recs * 1000.0) / 10.0 : 0.0));
        P.put("assignments", draft("submitted", subs, "graded", graded, "classTotal", total));
        // Result is null when the report card is not ok, so readers must handle a missing result.
        P.put("result", truthy(rc.get("ok")) ? draft(
                "obtained", dbl(rc.get("obtained")), "total", dbl(rc.get("total")),
                "percent", dbl(rc.get("percent")), "gpa", rc.get("gpa")) : null);
        P.put("fees", draft("challans", challans, "outstandingPaisa", outstanding));
        P.put("statusHistory", sh);
        return P;
    }

    /* ───── Attendance QR (hash-derived, offline-checkable) ───── */

    /** Deterministic per-student QR payload for a session. */
    public String attendanceToken(String studentId, Object classId, Object dateISO) {
        ensure();
        String mac = sha256hex(attendanceKey("student", studentId, classId, dateISO) + "|"
                + str(settings.get("auditHead")));
        // The token is the first 12 hex characters of a SHA-256 over the student's attendance key
        // plus the stored auditHead, uppercased in the US locale. The same student, class and date
        // give the same token until auditHead changes, so earlier tokens stop matching after that.
        return "SCQR-" + mac.substring(0, 12).toUpperCase(java.util.Locale.US);
    }

    public boolean verifyAttendanceToken(String token, String studentId, Object classId,
                                         Object dateISO) {
        // Trimming and uppercasing let a lowercased or padded scan still match. A null token
        // becomes empty and can never equal a generated value, which always starts with "SCQR-".
        String given = token == null ? "" : token.trim().toUpperCase(java.util.Locale.US);
        return given.equals(attendanceToken(studentId, classId, dateISO));
    }

    /* ───── Message log and WhatsApp numbers (wa.me) ───── */

    public Result logMessage(Map<String, Object> in, String actorId) {
        ensure();
        if (in == null) in = draft();
        Map<String, Object> m = mkRec("scmsg", draft(
                "kind", in.get("kind") == null ? "notice" : in.get("kind"),
                "personId", in.get("personId"),
                "channel", in.get("channel") == null ? "in_app" : in.get("channel"),
                "text", str(in.get("text")),
                "status", in.get("status") == null ? "logged" : in.get("status"),
                "at", nowIso(), "by", actorId == null ? "" : actorId));
        addRaw("messageLogs", m);
        return Result.ok(m);
    }

    public static String waNum(String raw) {
        // Everything but digits is stripped, so an empty or null input returns an empty string.
        String p = (raw == null ? "" : raw).replaceAll("[^0-9]", "");
        // A leading 0 becomes 92, so "0300-1234567" gives "923001234567". A bare ten-digit number
        // starting with 3, such as "3001234567", gets the same prefix. Any other shape is returned
        // as digits only.
        if (p.startsWith("0")) p = "92" + p.substring(1);            // Pakistan local form
        else if (p.length() == 10 && p.startsWith("3")) p = "92" + p;
        return p;
    }

    /* ───── Non-attendance notice (guardian wa.me) ───── */

    public Map<String, Object> guardianFor(String studentId) {
        ensure();
        Map<String, Object> first = null;
        for (Map<String, Object> x : live("studentGuardians"))
            if (studentId.equals(str(x.get("studentId")))) {
                if (first == null) first = x;
                // A primary link wins at once. Without one, the first matching link in live order
                // is used.
                if (truthy(x.get("isPrimary"))) { first = x; break; }
            }
        // This returns null when the student has no guardian link.
        return first == null ? null : get("guardians", str(first.get("guardianId")));
    }

    public Map<String, Object> absenceNotices(String sessionId) {
        ensure();
        Map<String, Object> session = get("attendanceSessions", sessionId);
        if (session == null) return draft("ok", false, "error", "session_not_found");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> ar : live("attendanceRecords")) {
            // Only this session's records with status "absent" produce a notice.
            if (!sessionId.equals(str(ar.get("sessionId"))) || !"absent".equals(str(ar.get("status")))) continue;
            Map<String, Object> g = guardianFor(str(ar.get("personId")));
            Map<String, Object> stu = get("students", str(ar.get("personId")));
            String name = stu == null ? str(ar.get("personId")) :
                    (str(stu.get("firstName")) + " " + str(stu.get("lastName"))).trim();
            String text = "Non-attendance notice: " + name + " was absent on "
                    + str(session.get("dateISO")) + ". — "
                    + (str(settings.get("institutionName")).isEmpty() ? "School" : str(settings.get("institutionName")));
            out.add(draft("recordId", ar.get("id"), "studentId", ar.get("personId"),
                    "guardianPhone", g == null ? "" : str(g.get("phone")), "text", text,
                    "waLink", g == null || str(g.get("phone")).isEmpty() ? ""
                            : "https://wa.me/" + waNum(str(g.get("phone"))) + "?text=" + urlEnc(text)));
        }
        Map<String, Object> r = draft("ok", true);
        r.put("notices", out);
        return r;
    }

    /** Logs an in-app notice per absent student, then audits the count. */
    public Result markAbsenceNotified(String sessionId, String actorId) {
        ensure();
        Map<String, Object> info = absenceNotices(sessionId);
        // The lookup error, such as session_not_found, is passed through unchanged.
        if (!truthy(info.get("ok"))) return Result.err(str(info.get("error")));
        List<Map<String, Object>> nn = listMaps(info.get("notices"));
        // One in-app log is written per notice, including notices whose guardian has no phone.
        // Calling this again logs every notice a second time.
        for (Map<String, Object> n : nn) {
            logMessage(draft("kind", "absence", "personId", n.get("studentId"),
                    "channel", "in_app", "text", n.get("text"), "status", "notified"), actorId);
        }
        audit(actorId, "absence_notified", "attendanceSessions", sessionId,
                "غیر حاضری اطلاعات: " + nn.size());
        Result r = Result.ok(null);
        // count is the number of notices, not the number of messages that reached a guardian.
        r.count = nn.size();
        return r;
    }


	/* ───── Discipline record ───── */
    public Result addDiscipline(Map<String, Object> in, String actorId) {
        ensure();
        if (in == null) in = draft();
        if (in.get("studentId") == null || str(in.get("studentId")).isEmpty())
            return Result.err("student_required");
        Map<String, Object> r = mkRec("scdis", draft(
                "studentId", in.get("studentId"),
                "dateISO", in.get("dateISO") == null ? todayISO() : in.get("dateISO"),
                "category", in.get("category") == null ? "general" : in.get("category"),
                "description", str(in.get("description")),
                "actionTaken", str(in.get("actionTaken")),
                "reportedBy", actorId == null ? "" : actorId,
                "decisionBy", ""));
        addRaw("disciplineRecords", r);
        audit(actorId, "discipline_add", "disciplineRecords", str(r.get("id")), "نظم و ضبط ریکارڈ (انسانی فیصلہ)");
        return Result.ok(r);
    }

    /* ───── Authorized pickup ───── */

    /** Pickup list registration. The {@code verified} flag stays false until
     * {@link #verifyPickup(String, String)} confirms it. */
    public Result addPickup(Map<String, Object> in, String actorId) {
        ensure();
        if (in == null) in = draft();
        if (in.get("studentId") == null || str(in.get("studentId")).isEmpty()
                || str(in.get("name")).isEmpty())
            return Result.err("student_and_name_required");
        Map<String, Object> r = mkRec("scpick", draft(
                "studentId", in.get("studentId"), "name", in.get("name"),
                "relation", str(in.get("relation")), "phone", str(in.get("phone")),
                "idRef", str(in.get("idRef")), "authorizedBy", actorId == null ? "" : actorId,
                "verified", false, "verifiedBy", "", "verifiedAt", null, "active", true));
        addRaw("authorizedPickups", r);
        audit(actorId, "pickup_add", "authorizedPickups", str(r.get("id")), "مجاز pickup: " + str(r.get("name")));
        return Result.ok(r);
    }

    public Result verifyPickup(String pickupId, String verifiedBy) {
        ensure();
        Map<String, Object> p = get("authorizedPickups", pickupId);
        if (p == null) return Result.err("not_found");
        p.put("verified", true);
        // Verifying again overwrites the earlier verifier and time.
        p.put("verifiedBy", verifiedBy == null ? "" : verifiedBy);
        p.put("verifiedAt", nowIso());
        touchSave("authorizedPickups", p);
        audit(verifiedBy, "pickup_verified", "authorizedPickups", pickupId, "pickup تصدیق: " + str(p.get("name")));
        return Result.ok(p);
    }

    /* ───── Timetable (explicit clash reasons) ───── */

    public static String explainConflict(List<Map<String, Object>> cs) {
        List<String> out = new ArrayList<>();
        if (cs != null) {
            for (Map<String, Object> c : cs) {
                String type = str(c.get("type"));
                if ("teacher".equals(type)) out.add("استاد اس وقت پہلے سے مصروف ہے (Teacher already busy in this period)");
                else if ("room".equals(type)) out.add("کمرہ/لیب اس وقت پہلے سے بک ہے (Room already booked in this period)");
                else if ("class".equals(type)) out.add("اس کلاس کا اس وقت پہلے سے پیریڈ ہے (Class already has a period at this time)");
            }
        }
        StringBuilder b = new StringBuilder();
        // Clash reasons are joined with the Arabic semicolon. Unknown types are skipped, and a
        // null or empty list gives an empty string.
        for (int i = 0; i < out.size(); i++) { if (i > 0) b.append("؛ "); b.append(out.get(i)); }
        return b.toString();
    }

    /* ───── Question Bank & LMS ───── */

    /** Add a {@code questions} row — mcq (correctIndex into options) or
     * another type. Subject/bank scoping is optional. */
    public Result addQuestion(Map<String, Object> in, String actorId) {
        ensure();
        if (in == null) in = draft();
        if (str(in.get("text")).isEmpty()) return Result.err("text_required");
        String type = str(in.get("type"));
        // Only a missing type defaults to mcq. Any other type skips the option and answer-key
        // checks, and its correctIndex stays null.
        if (in.get("type") == null) type = "mcq";
        List<String> options = new ArrayList<>();
        // Options are stored as strings, whatever their input type.
        for (Object o : listOf(in.get("options"))) options.add(String.valueOf(o));
        Long key = null;
        if ("mcq".equals(type)) {
            if (options.size() < 2) return Result.err("options_required");
            if (in.get("correctIndex") == null) return Result.err("correct_index_required");
            // correctIndex is rounded before the range check, so 1.6 selects option 2. It must
            // fall within 0 to options.size() minus 1.
            long ki = Math.round(dbl(in.get("correctIndex")));
            if (ki < 0 || ki >= options.size()) return Result.err("correct_index_required");
            key = ki;
        }
        Map<String, Object> r = mkRec("scq", draft(
                "bankId", in.get("bankId"), "subjectId", in.get("subjectId"),
                "type", type, "text", in.get("text"), "options", options,
                "correctIndex", key,
                "marks", in.get("marks") == null ? 1.0 : dbl(in.get("marks"))));
        addRaw("questions", r);
        audit(actorId, "question_add", "questions", str(r.get("id")), "سوال بینک: نیا سوال");
        return Result.ok(r);
    }

    /**
     * Starts one {@code examAttempts} row bound to a session/student and
     * delivers every matching question, optionally scoped by subject and bank.
     */
    public Result startAttempt(Map<String, Object> in, String actorId) {
        ensure();
        if (in == null) in = draft();
        Map<String, Object> es = in.get("examSessionId") == null ? null
                : get("examSessions", str(in.get("examSessionId")));
        if (es == null) return Result.err("session_not_found");
        if (in.get("studentId") == null || str(in.get("studentId")).isEmpty())
            return Result.err("student_required");
        // one unsubmitted attempt per student per session
        for (Map<String, Object> a : live("examAttempts"))
            if (str(es.get("id")).equals(str(a.get("examSessionId")))
                    && str(in.get("studentId")).equals(str(a.get("studentId")))
                    && !"submitted".equals(str(a.get("status"))))
                return Result.err("attempt_in_progress");
        // question pool, optionally scoped by subject and bank
        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> q : live("questions"))
            if ((in.get("subjectId") == null || str(in.get("subjectId")).equals(str(q.get("subjectId"))))
                    && (in.get("bankId") == null || str(in.get("bankId")).equals(str(q.get("bankId")))))
                pool.add(q);
        if (pool.isEmpty()) return Result.err("no_questions");

        List<Object> order = new ArrayList<>();
        List<Map<String, Object>> delivered = new ArrayList<>();
        for (Map<String, Object> q : pool) {
            // questionIds keeps the live order of the pool, and answerAttempt accepts only these
            // ids.
            order.add(q.get("id"));
            // safe projection — answer keys never leave the engine
            delivered.add(draft("id", q.get("id"), "type", q.get("type"), "text", q.get("text"),
                    "options", q.get("options"), "marks", q.get("marks")));
        }
        Map<String, Object> att = mkRec("scatt2", draft(
                "examSessionId", es.get("id"), "studentId", in.get("studentId"),
                "subjectId", in.get("subjectId"), "questionIds", order,
                "answers", new LinkedHashMap<String, Object>(), "status", "in_progress",
                "startedAt", nowIso(), "submittedAt", null, "scorePaisa", 0L));
        addRaw("examAttempts", att);
        audit(actorId, "exam_attempt_start", "examAttempts", str(att.get("id")),
                "آن لائن امتحان شروع");
        Result r = Result.ok(att);
        r.questions = delivered;
        return r;
    }

    /**
     * Record one answer. Only questions delivered in this attempt are accepted.
     */
    public Result answerAttempt(String attemptId, String questionId, Object answer, String actorId) {
        ensure();
        Map<String, Object> att = get("examAttempts", attemptId);
        if (att == null) return Result.err("not_found");
        // Answers are accepted only while the status is exactly "in_progress".
        if (!"in_progress".equals(str(att.get("status")))) return Result.err("not_in_progress");
        boolean delivered = false;
        // questionId must be non-null, because equals is called on it.
        for (Object o : listOf(att.get("questionIds")))
            if (questionId.equals(str(o))) { delivered = true; break; }
        if (!delivered) return Result.err("question_not_in_attempt");
        // The answers are copied into a new map before the put, and a second answer to the same
        // question replaces the first.
        Map<String, Object> answers = att.get("answers") instanceof Map
                ? new LinkedHashMap<String, Object>((Map<String, Object>) att.get("answers"))
                : new LinkedHashMap<String, Object>();
        answers.put(questionId, answer);
        att.put("answers", answers);
        touchSave("examAttempts", att);
        return Result.ok(att);
    }

}
