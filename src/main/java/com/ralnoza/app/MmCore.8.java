package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mosque-Madrasa domain core: receipts, agent mailbox, classes, progress,
 * attendance, exams, student cards, schedules and other simple records.
 * All money is kept in integer paisa.
 */
public final class MmCore {

    // ── Outcome ──────────────────────────────────────────────────────────

    /** Outcome of a mutating call: {ok}, {error}, and optional extras. */
    public static final class Result {
        public boolean ok;
        public String error;
        /**
         * Single-record calls fill record. setAttendance fills records instead and leaves record
         * null.
         */
        public Map<String, Object> record;          // affected record snapshot
        public List<Map<String, Object>> records;   // (batch actions)
        public Map<String, Object> extra;           // typed extras

        static Result ok(Map<String, Object> record) {
            Result r = new Result(); r.ok = true; r.record = record; return r;
        }
        static Result err(String error) {
            Result r = new Result(); r.ok = false; r.error = error; return r;
        }
    }

    /** Arrears result for a student in a month. */
    public static final class Arrears {
        public long duePaisa;
        public long paidPaisa;
        public long waivedPaisa;
        public long arrearsPaisa;
        public List<String> monthsDue = new ArrayList<>();
    }

    /**
     * Convert an integer amount in paisa to English words, "Rupees … and
     * Paise … Only".
     */
    public static String amountInWordsEn(long amountPaisa) {
        // The sign is dropped, so negative amounts read as positive. Example: 12345678 paisa is
        // 123456 rupees and 78 paise.
        long r = Math.abs(amountPaisa) / 100L;
        long p = Math.abs(amountPaisa) % 100L;
        String s = "Rupees " + enWords(r);
        // A zero paise part omits the Paise clause, and zero rupees reads "Rupees Zero".
        if (p != 0L) s += " and Paise " + enWords(p);
        return s + " Only";
    }

    /** English words for the magnitude in crore, lakh, thousand and hundreds. */
    static String enWords(long n) {
        long num = Math.abs(n);
        if (num == 0L) return "Zero";
        List<String> parts = new ArrayList<>();
        // Indian grouping: 12345678 splits into 1 crore, 23 lakh, 45 thousand and 678.
        long cr = num / 10000000L;
        // Recursion is needed only for crore, whose count can exceed 999. Lakh and thousand counts
        // stay under 100.
        if (cr != 0L) { parts.add(enWords(cr) + " Crore"); num %= 10000000L; }
        long lk = num / 100000L;
        if (lk != 0L) { parts.add(enUnder1000(lk) + " Lakh"); num %= 100000L; }
        long th = num / 1000L;
        if (th != 0L) { parts.add(enUnder1000(th) + " Thousand"); num %= 1000L; }
        if (num != 0L) parts.add(enUnder1000(num));
        return MmParser.join(parts, " ");
    }

    // ── Receipt verification ─────────────────────────────────────────────

    /**
     * Short human-checkable code for a receipt: "MM-" + six base-36 digits
     * of a 32-bit FNV-1a hash over the receipt's key fields.
     */
    public static String receiptCode(Map<String, Object> rcp) {
        if (rcp == null) rcp = draft();
        // Fields are joined with "|" in this fixed order. Changing the order, the separator or the
        // number formatting changes every code, and codes already printed stop verifying.
        String s = str(rcp.get("id")) + "|" + str(rcp.get("receiptNo")) + "|"
                + (rcp.get("amountPaisa") == null ? "null"
                   : numStr(rcp.get("amountPaisa"))) + "|"
                + str(rcp.get("dateISO")) + "|" + str(rcp.get("donorName"));
        if (rcp.get("amountPaisa") == null) {
            // a missing amount is hashed as "undefined"
            s = str(rcp.get("id")) + "|" + str(rcp.get("receiptNo")) + "|"
                    + "undefined" + "|" + str(rcp.get("dateISO")) + "|"
                    + str(rcp.get("donorName"));
        }
        long h = 2166136261L;
        for (int i = 0; i < s.length(); i++) {
            // This XORs whole UTF-16 chars, not UTF-8 bytes. Urdu donor names therefore hash per
            // char, and the codes differ from a byte-wise FNV-1a of the same text.
            h ^= s.charAt(i);
            // FNV-1a 32-bit: 2166136261 is the offset basis and 16777619 the prime. The mask drops
            // bits above 32 after each multiply, so h stays in 0..4294967295.
            h = (h * 16777619L) & 0xffffffffL; // keep 32 bits
        }
        String code = Long.toString(h, 36).toUpperCase(Locale.US);
        while (code.length() < 6) code = "0" + code;
        // 36^6 is 2176782336, less than 2^32, so larger hashes give seven base-36 digits. Only the
        // last six are kept, so two receipts can share a code.
        if (code.length() > 6) code = code.substring(code.length() - 6);
        return "MM-" + code;
    }

    /** Public receipt verification. Safe fields only. */
    public Map<String, Object> receiptVerify(String code) {
        ensure();
        if (code == null) return null;
        // Typed codes are trimmed and upper-cased so a lower-case entry still matches, since
        // receiptCode always emits upper case.
        String cn = code.trim().toUpperCase(Locale.US);
        for (Map<String, Object> m : live("income")) {
            String status = str(m.get("status"));
            // Only posted or reversed receipts can be verified. The scan is linear and returns the
            // first match, so a shared code resolves to whichever receipt comes first.
            if (!("posted".equals(status) || "reversed".equals(status))) continue;
            if (!receiptCode(m).equals(cn)) continue;
            return draft(
                    "receiptNo", str(m.get("receiptNo")),
                    "amountPaisa", lng(m.get("amountPaisa")),
                    "dateISO", str(m.get("dateISO")),
                    "entity", str(m.get("entity")),
                    "status", status,
                    "donorName", truthy(m.get("anonymous")) ? "گمنام" : str(m.get("donorName")));
        }
        return null;
    }

    // ── Agent mailbox ────────────────────────────────────────────────────

    public void addAgentMessage(String kind, String textUr, String textEn, String dataJson) {
        ensure();
        save("agentMessages", mkRec("mxmsg", draft(
                "kind", kind == null ? "" : kind,
                "textUr", textUr == null ? "" : textUr,
                "textEn", textEn == null ? "" : textEn,
                "msgDate", todayISO(),
                "dataJson", dataJson == null ? "" : dataJson)));
    }

    public List<Map<String, Object>> agentMessages() {
        ensure();
        return live("agentMessages");
    }

    // ── Madrasa/Mosque domain ────────────────────────────────────────────

    /** Add a class. Returns {ok,error,record}. */
    public Result addClass(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> c = mkRec("mxcls", draft(
                "name", str(p.get("name")), "entity", "MADRASA",
                "teacherId", p.get("teacherId"), "note", str(p.get("note"))));
        save("classes", c);
        audit(actor, "class_add", "classes", str(c.get("id")),
                "نئی کلاس: " + str(c.get("name")), null);
        return Result.ok(c);
    }

    /** Record a progress entry. */
    public Result recordProgress(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("studentId")).isEmpty()) return Result.err("student_required");
        Map<String, Object> r = mkRec("mxprg", draft(
                "studentId", str(p.get("studentId")),
                "type", p.get("type") == null ? "nazra" : str(p.get("type")),
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "surah", str(p.get("surah")),
                "ayahFrom", p.get("ayahFrom"),
                "ayahTo", p.get("ayahTo"),
                "sabaq", str(p.get("sabaq")),
                "sabqi", str(p.get("sabqi")),
                "manzil", str(p.get("manzil")),
                "kitab", str(p.get("kitab")),
                "pages", p.get("pages"),
                "quality", p.get("quality") == null ? "good" : str(p.get("quality")),
                "note", str(p.get("note"))));
        save("progress", r);
        audit(actor, "progress_add", "progress", str(r.get("id")),
                "تعلیمی پیش رفت: " + str(r.get("type")), null);
        return Result.ok(r);
    }

    /**
     * Upsert attendance for (dateISO, kind). A null dateISO means
     * todayISO(). entries is a list of {refId,status}. Returns {ok, records[]}.
     */
    public Result setAttendance(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        String dateISO = p.get("dateISO") == null ? todayISO() : str(p.get("dateISO"));
        // Any kind other than "staff", including null, is stored as "student".
        String kind = "staff".equals(str(p.get("kind"))) ? "staff" : "student";
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object ee : listOf(p.get("entries"))) {
            Map<String, Object> e = mapOf(ee);
            Map<String, Object> ex = null;
            // The upsert key is (dateISO, kind, refId), compared as strings. A match only has its
            // status replaced and is re-saved in place.
            for (Map<String, Object> a : live("attendance")) {
                if (dateISO.equals(str(a.get("dateISO"))) && kind.equals(str(a.get("kind")))
                        && str(e.get("refId")).equals(str(a.get("refId")))) { ex = a; break; }
            }
            if (ex != null) { ex.put("status", str(e.get("status"))); touch(ex); save("attendance", ex); }
            else {
                Map<String, Object> nv = mkRec("mxatt", draft(
                        "dateISO", dateISO, "kind", kind, "refId", e.get("refId"), "status", str(e.get("status"))));
                save("attendance", nv);
                ex = nv;
            }
            out.add(ex);
        }
        // The audit carries no record id, only the date, kind and number of entries processed.
        audit(actor, "attendance_set", "attendance", null, "حاضری " + dateISO + " (" + kind + "): " + out.size(), null);
        Result res = new Result(); res.ok = true; res.records = out;
        return res;
    }

    /** Add an exam schedule. */
    public Result addExam(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("title")).isEmpty()) return Result.err("name_required");
        List<Object> subs = new ArrayList<>();
        for (Object s : listOf(p.get("subjects"))) {
            Map<String, Object> m = mapOf(s);
            // Subjects are normalised to {name,total}, with total coerced to double for the
            // percentage maths in examResults.
            subs.add(draft("name", str(m.get("name")), "total", dbl(m.get("total"))));
        }
        Map<String, Object> e = mkRec("mxexm", draft(
                "title", str(p.get("title")),
                "classId", p.get("classId"),
                "monthISO", p.get("monthISO") == null ? ymOf(todayISO()) : str(p.get("monthISO")),
                "subjects", subs));
        save("exams", e);
        audit(actor, "exam_add", "exams", str(e.get("id")), "نیا امتحان: " + str(e.get("title")), null);
        return Result.ok(e);
    }

    /** Upsert a mark (one per subject per student per exam). */
    public Result saveMarks(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> ex = null;
        for (Map<String, Object> a : live("marks")) {
            // The upsert key is (examId, studentId, subject) as strings. An existing mark changes
            // only obtained, while a new one stores the raw input values.
            if (str(p.get("examId")).equals(str(a.get("examId")))
                    && str(p.get("studentId")).equals(str(a.get("studentId")))
                    && str(p.get("subject")).equals(str(a.get("subject")))) { ex = a; break; }
        }
        Map<String, Object> out;
        if (ex != null) {
            ex.put("obtained", dbl(p.get("obtained"))); touch(ex); save("marks", ex); out = ex;
        } else {
            out = mkRec("mxmrk", draft(
                    "examId", p.get("examId"), "studentId", p.get("studentId"),
                    "subject", p.get("subject"), "obtained", dbl(p.get("obtained"))));
            save("marks", out);
        }
        audit(actor, "marks_save", "marks", str(out.get("id")),
                "نمبر درج: " + str(out.get("subject")) + " " + numStr(out.get("obtained")), null);
        return Result.ok(out);
    }

    // ── Results / student card (pure reads) ──────────────────────────────

    /** Grade for a percentage. */
    public static String gradeForPct(double p) {
        // Each band's lower bound is inclusive, so 89.99 falls in the 80 band and NaN falls
        // through to the last grade.
        if (p >= 90) return "ممتاز";
        if (p >= 80) return "عمدہ";
        if (p >= 70) return "اچھا";
        if (p >= 60) return "مناسب";
        if (p >= 50) return "کمزور";
        return "ناقص";
    }

    /** Result sheet for an exam — totals, % and grade per student. */
    public List<Map<String, Object>> examResults(String examId) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> exam = get("exams", examId);
        if (exam == null) return out;
        Map<String, double[]> tot = new LinkedHashMap<>(); // obtainedTotal, maxTotal
        for (Map<String, Object> m : live("marks")) {
            // Rows are keyed by studentId in first-seen order of marks, so the output follows that
            // order.
            if (!examId.equals(str(m.get("examId")))) continue;
            double subjTotal = 0;
            for (Object s : listOf(exam.get("subjects"))) {
                Map<String, Object> sm = mapOf(s);
                // If several subjects share a name, the last total wins. A mark whose subject is
                // not listed adds to obtainedTotal but nothing to maxTotal.
                if (str(sm.get("name")).equals(str(m.get("subject")))) subjTotal = dbl(sm.get("total"));
            }
            double[] t = tot.get(str(m.get("studentId")));
            if (t == null) { t = new double[]{0, 0}; tot.put(str(m.get("studentId")), t); }
            t[0] += dbl(m.get("obtained"));
            t[1] += subjTotal;
        }
        for (Map.Entry<String, double[]> en : tot.entrySet()) {
            // Example: 347 of 400 gives round(867500)/100 = 86.75. When maxTotal is 0 the pct is
            // 0.
            double pct = en.getValue()[1] > 0 ? Math.round(en.getValue()[0] * 10000d / en.getValue()[1]) / 100.0 : 0;
            Map<String, Object> row = draft("studentId", en.getKey(), "pct", pct, "grade", gradeForPct(pct));
            // Whole totals are emitted as Long, so 347.0 appears as 347, and fractional totals
            // stay Double.
            row.put("obtainedTotal", en.getValue()[0] == Math.floor(en.getValue()[0]) ? (Object) Long.valueOf((long) en.getValue()[0]) : Double.valueOf(en.getValue()[0]));
            row.put("maxTotal", en.getValue()[1] == Math.floor(en.getValue()[1]) ? (Object) Long.valueOf((long) en.getValue()[1]) : Double.valueOf(en.getValue()[1]));
            out.add(row);
        }
        return out;
    }

    /**
     * Unified student card for a month. Attendance counts only records dated
     * on or before the month's last day; latest progress per type; exam
     * results; arrears. month null ⇒ todayISO's month.
     */
    public Map<String, Object> studentCard(String studentId, String month) {
        ensure();
        Map<String, Object> s = get("students", studentId);
        if (s == null) return null;
        String ym = month == null ? ymOf(todayISO()) : month;
        String end = monthRange(ym)[1];
        Map<String, Object> sp = s.get("sponsorId") == null ? null : get("sponsors", str(s.get("sponsorId")));
        Map<String, Object> cls = s.get("classId") == null ? null : get("classes", str(s.get("classId")));
        long p = 0, ab = 0, lv = 0;
        for (Map<String, Object> a : live("attendance")) {
            if (!"student".equals(str(a.get("kind"))) || !studentId.equals(str(a.get("refId")))) continue;
            // ISO yyyy-MM-dd strings sort like dates, so this keeps records up to the month's last
            // day. There is no lower bound, so earlier months are counted too.
            if (str(a.get("dateISO")).compareTo(end) > 0) continue;
            if ("present".equals(str(a.get("status")))) p++;
            else if ("absent".equals(str(a.get("status")))) ab++;
            else if ("leave".equals(str(a.get("status")))) lv++;
        }
        long tot = p + ab + lv;
        Map<String, Object> att = draft("present", p, "absent", ab, "leave", lv,
                "pct", tot > 0 ? Math.round(p * 10000.0 / tot) / 100.0 : 0.0);
        Map<String, Object> latest = new LinkedHashMap<>();
        for (String t : new String[]{"nazra", "hifz", "nizami"}) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> q : live("progress")) {
                if (studentId.equals(str(q.get("studentId"))) && t.equals(str(q.get("type")))) rows.add(q);
            }
            // newest first: by dateISO, then createdAt
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                    // Arguments are reversed for descending order. Same-day entries fall back to
                    // createdAt, newest first.
                    int c = str(b.get("dateISO")).compareTo(str(a.get("dateISO")));
                    return c != 0 ? c : str(b.get("createdAt")).compareTo(str(a.get("createdAt")));
                }
            });
            latest.put(t, rows.isEmpty() ? null : rows.get(0));
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> m : live("marks")) {
            if (!studentId.equals(str(m.get("studentId")))) continue;
            Map<String, Object> ex = get("exams", str(m.get("examId")));
            if (ex == null) continue;
            double st = 0;
            for (Object so : listOf(ex.get("subjects"))) { Map<String, Object> sm = mapOf(so);
                if (str(sm.get("name")).equals(str(m.get("subject")))) st = dbl(sm.get("total")); }
            // There is one entry per mark row, not per exam. A subject missing from the exam gives
            // total 0 and pct 0.
            results.add(draft("examId", str(m.get("examId")), "title", str(ex.get("title")),
                    "subject", str(m.get("subject")), "obtained", Double.valueOf(dbl(m.get("obtained"))),
                    "total", Double.valueOf(st), "pct", Double.valueOf(st > 0 ? Math.round(dbl(m.get("obtained")) * 10000.0 / st) / 100.0 : 0)));
        }
        Arrears ar = studentArrears(studentId, ym);
        Map<String, Object> card = draft("student", s, "sponsorName", sp == null ? "" : str(sp.get("name")),
                "className", str(cls == null ? s.get("className") : cls.get("name")),
                "attendance", att, "latestProgress", latest, "results", results,
                "arrears", draft("duePaisa", ar.duePaisa, "paidPaisa", ar.paidPaisa,
                        "waivedPaisa", ar.waivedPaisa, "arrearsPaisa", ar.arrearsPaisa,
                        "monthsDue", new ArrayList<>(ar.monthsDue)));
        return card;
    }

    // ── Timetable / khutba / duties ──────────────────────────────────────

    /** Save a schedule entry (by prayer; global). */
    public Result saveSchedule(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> ex = null;
        for (Map<String, Object> a : live("schedules")) {
            // Schedules are keyed by prayer alone, with one row per prayer shared globally.
            if (str(p.get("prayer")).equals(str(a.get("prayer")))) { ex = a; break; }
        }
        Map<String, Object> r;
        if (ex != null) {
            // A blank time or jamaatTime keeps the stored value. A note that is present, even
            // empty, replaces it.
            if (!str(p.get("time")).isEmpty()) ex.put("time", str(p.get("time")));
            if (!str(p.get("jamaatTime")).isEmpty()) ex.put("jamaatTime", str(p.get("jamaatTime")));
            if (p.get("note") != null) ex.put("note", str(p.get("note")));
            touch(ex); save("schedules", ex); r = ex;
        } else {
            // New rows are always MOSQUE entries, while classes are always MADRASA entries.
            r = mkRec("mxsch", draft("prayer", p.get("prayer"), "entity", "MOSQUE",
                    "time", str(p.get("time")), "jamaatTime", str(p.get("jamaatTime")), "note", str(p.get("note"))));
            save("schedules", r);
        }
        audit(actor, "schedule_save", "schedules", str(r.get("id")),
                "نماز شیڈول: " + str(r.get("prayer")) + " " + str(r.get("time")), null);
        return Result.ok(r);
    }

    /** Add a khutba record. */
    public Result addKhutba(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> k = mkRec("mxkht", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "khatib", str(p.get("khatib")), "topic", str(p.get("topic")),
                "announcements", str(p.get("announcements"))));
        save("khutbas", k);
        audit(actor, "khutba_add", "khutbas", str(k.get("id")),
                "خطبہ: " + str(k.get("dateISO")) + " " + str(k.get("topic")), null);
        return Result.ok(k);
    }

    /** Add a daily duty row. */
    public Result addDuty(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> d = mkRec("mxdty", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "duty", str(p.get("duty")), "personName", str(p.get("personName")),
                "note", str(p.get("note"))));
        save("duties", d);
        audit(actor, "duty_add", "duties", str(d.get("id")),
                "ڈیوٹی: " + str(d.get("duty")) + " — " + str(d.get("personName")), null);
        return Result.ok(d);
    }

    // ── Services / maintenance / rooms ───────────────────────────────────

    /** Add a service record. */
    public Result addService(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> x = mkRec("mxsvc", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "type", p.get("type") == null ? "other" : str(p.get("type")),
                "personName", str(p.get("personName")), "details", str(p.get("details")),
                "participants", p.get("participants"), "note", str(p.get("note"))));
        save("services", x);
        audit(actor, "service_add", "services", str(x.get("id")),
                "خدمت: " + str(x.get("type")) + " — " + str(x.get("personName")), null);
        return Result.ok(x);
    }

    /** Add a daily maintenance entry (linkable to an expense). */
    public Result addMaintenance(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        Map<String, Object> m = mkRec("mxmnt", draft(
                "dateISO", p.get("dateISO") == null ? todayISO() : str(p.get("dateISO")),
                "item", str(p.get("item")), "detail", str(p.get("detail")),
                "costPaisa", lng(p.get("costPaisa")), "expenseId", p.get("expenseId")));
        save("maintenance", m);
        audit(actor, "maintenance_add", "maintenance", str(m.get("id")),
                "دیکھ بھال: " + str(m.get("item")), null);
        return Result.ok(m);
    }

    /** Add a room/hall. */
    public Result addRoom(Map<String, Object> p, String actor) {
        ensure();
        if (p == null) p = draft();
        if (str(p.get("name")).isEmpty()) return Result.err("name_required");
        Map<String, Object> rm = mkRec("mxroom", draft(
                "name", str(p.get("name")), "capacity", dbl(p.get("capacity")), "note", str(p.get("note"))));
        save("rooms", rm);
        audit(actor, "room_add", "rooms", str(rm.get("id")), "نیا کمرہ: " + str(rm.get("name")), null);
        return Result.ok(rm);
    }
}
