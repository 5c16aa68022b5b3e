package com.ralnoza.app;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each operation calls ensure() first and reports failures as Result error codes instead of
 * throwing.
 */
public final class ScCore {
    private Map<String, Object> counters;
    private Map<String, Object> settings;

    /** Generic op result. ok=false carries an error code. */
    public static final class Result {
        public boolean ok;
        public String error;                 // code when !ok
        public Map<String, Object> record;   // primary record
        public List<Map<String, Object>> records; // multi-record results
        public List<Object> skipped;
        public long count, addedPaisa, finePaisa, updated;
        public Map<String, Object> journal, mark, staff, challan, data;
        public List<Map<String, Object>> notices, questions, stops, created;
        public Map<String, Object> extra;
        /**
         * ok carries a single record. Multi-record results set the other fields afterwards.
         */
        static Result ok(Map<String, Object> record) { Result r = new Result(); r.ok = true; r.record = record; return r; }
        static Result err(String error) { Result r = new Result(); r.ok = false; r.error = error; return r; }
    }

    // ═══════════════ ملازمین: Payroll · Appraisals · Separation ═══════════════

    /** اوور ٹائم درج. hours>0 لازم؛ رقم = rate × hours۔ */
    public Result addOvertime(Map<String, Object> d, String by) {
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> st = d.get("staffId") == null ? null : get("staff", str(d.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        double hours = dbl(d.get("hours"));
        // Missing, zero or negative hours are all rejected before any record is made.
        if (d.get("hours") == null || hours <= 0) return Result.err("invalid_hours");
        // The rate is rounded to whole paisa and is not checked, so 0 is accepted. The amount is
        // round(rate × hours), e.g. 15000 × 1.5 = 22500.
        long rate = Math.round(dbl(d.get("ratePaisaPerHour")));
        Map<String, Object> ot = mkRec("scot", draft(
            "staffId", st.get("id"), "dateISO", d.get("dateISO") == null ? todayISO() : d.get("dateISO"),
            "hours", hours, "ratePaisaPerHour", rate, "amountPaisa", Math.round(rate * hours),
            "reason", str(d.get("reason")), "status", "pending"));
        addRaw("overtimeRecords", ot);
        audit(by, "overtime_add", "overtimeRecords", str(ot.get("id")), "اوور ٹائم: " + str(st.get("name")) + " " + hours + "h");
        return Result.ok(ot);
    }

    public Result decideOvertime(String otId, String decision /*approve|reject*/, String by) {
        ensure();
        Map<String, Object> ot = get("overtimeRecords", otId);
        if (ot == null) return Result.err("not_found");
        // Only pending overtime can be decided, so a decision is final.
        if (!"pending".equals(str(ot.get("status")))) return Result.err("not_pending");
        // Any decision other than "approve", including null or a misspelling, rejects the
        // overtime.
        ot.put("status", "approve".equals(decision) ? "approved" : "rejected");
        ot.put("decidedBy", by == null ? "" : by);
        touchSave("overtimeRecords", ot);
        audit(by, "overtime_" + str(ot.get("status")), "overtimeRecords", otId, "اوور ٹائم " + str(ot.get("status")));
        return Result.ok(ot);
    }

    /**
     * Payroll run. ہر فعال سٹاف کا active salary structure → gross + منظور شدہ اوور ٹائم
     * − deductions = net۔ ہر سٹاف کا Payslip ریکارڈ بھی بنتا ہے۔ سٹیٹس: draft۔
     */
    public Result runPayroll(Map<String, Object> d, String by) {
        ensure();
        d = d != null ? d : draft();
        String period = str(d.get("periodLabel")).trim();
        if (period.isEmpty()) return Result.err("period_required");
        // Period labels are unique among live runs. The comparison uses the trimmed label, which
        // is also what gets stored.
        for (Map<String, Object> x : live("payrollRuns")) {
            if (period.equals(str(x.get("periodLabel")))) return Result.err("duplicate_payroll_period");
        }
        // The counter is bumped and persisted before the run exists. A run is created even when no
        // staff qualify, and its totals then stay 0.
        counters.put("payrollNo", lng(counters.get("payrollNo")) + 1);
        persistMeta();
        Map<String, Object> run = mkRec("scprun", draft(
            "payrollNo", "PAY-" + pad4(lng(counters.get("payrollNo"))), "periodLabel", period,
            "method", d.get("method") == null ? "bank" : d.get("method"), "status", "draft",
            "createdBy", by == null ? "" : by, "totalGrossPaisa", 0L, "totalDeductionsPaisa", 0L,
            "totalOvertimePaisa", 0L, "totalNetPaisa", 0L));
        addRaw("payrollRuns", run);
        List<Map<String, Object>> recs = new ArrayList<>();
        // period → مہینہ (yyyy-MM) اوور ٹائم فلٹر
        String periodMonth = str(d.get("periodMonth"));
        // If periodMonth is not yyyy-MM, it falls back to the first seven characters of a label
        // that starts with yyyy-MM. Otherwise it is empty. For example, a label "yyyy-MM payroll"
        // yields "yyyy-MM".
        if (!periodMonth.matches("\\d{4}-\\d{2}")) periodMonth = period.matches("\\d{4}-\\d{2}.*") ? period.substring(0,7) : "";

        for (Map<String, Object> st : live("staff")) {
            if (!"active".equals(str(st.get("status")))) continue;
            Map<String, Object> ss = null;
            for (Map<String, Object> x : live("salaryStructures"))
                if (str(st.get("id")).equals(str(x.get("staffId"))) && truthy(x.get("active"))) { ss = x; break; }
            if (ss == null) continue; // active salary structure کے بغیر سٹاف شامل نہیں
            long ot = 0; List<Object> otIds = new ArrayList<>();
            // With an empty periodMonth, no overtime is added for anyone, even approved overtime.
            if (!periodMonth.isEmpty()) for (Map<String, Object> x : live("overtimeRecords")) {
                if (str(st.get("id")).equals(str(x.get("staffId"))) && "approved".equals(str(x.get("status")))
                    && str(x.get("dateISO")).length() >= 7 && periodMonth.equals(str(x.get("dateISO")).substring(0,7))) {
                    ot += lng(x.get("amountPaisa")); otIds.add(x.get("id"));
                }
            }
            long gross = lng(ss.get("grossPaisa")) + ot;
            long deductions = lng(ss.get("deductionsPaisa"));
            long net = gross - deductions;
            Map<String, Object> rec = mkRec("scprec", draft("runId", run.get("id"), "staffId", st.get("id"),
                "basicPaisa", lng(ss.get("basicPaisa")), "allowances", MmJson.copyList(listOf(ss.get("allowances"))),
                "deductions", MmJson.copyList(listOf(ss.get("deductions"))), "overtimePaisa", ot, "overtimeIds", otIds,
                "grossPaisa", gross, "deductionsPaisa", deductions, "netPaisa", net));
            addRaw("payrollRecords", rec);
            Map<String, Object> slip = mkRec("scslip", draft("runId", run.get("id"), "recordId", rec.get("id"),
                "staffId", st.get("id"), "periodLabel", period, "grossPaisa", gross, "deductionsPaisa", deductions,
                "netPaisa", net, "issuedAt", null));
            addRaw("payslips", slip);
            // The record is saved again so that its link to the payslip is persisted.
            rec.put("payslipId", slip.get("id"));
            save("payrollRecords", rec);
            recs.add(rec);
            // Totals accumulate in memory and are saved once, after the loop.
            run.put("totalGrossPaisa", lng(run.get("totalGrossPaisa")) + gross);
            run.put("totalDeductionsPaisa", lng(run.get("totalDeductionsPaisa")) + deductions);
            run.put("totalOvertimePaisa", lng(run.get("totalOvertimePaisa")) + ot);
            run.put("totalNetPaisa", lng(run.get("totalNetPaisa")) + net);
        }
        save("payrollRuns", run);
        audit(by, "payroll_run", "payrollRuns", str(run.get("id")), "payroll " + period + ": " + recs.size() + " اسٹاف, net " + fmtFull(lng(run.get("totalNetPaisa"))));
        Result r = Result.ok(run); r.records = recs; return r;
    }

    /** Payroll فیصلہ: approve = منظوری (میکر≠چیکر)؛ pay = ادائیگی — ایک journal
     *  (DR 5100 / CR cash یا bank)، payslips جاری اور اوور ٹائم paid۔ */
    public Result decidePayroll(String runId, String action, String by) {
        ensure();
        Map<String, Object> run = get("payrollRuns", runId);
        if (run == null) return Result.err("not_found");
        if ("approve".equals(action)) {
            if (!"draft".equals(str(run.get("status")))) return Result.err("not_draft");
            // Maker-checker rule: the run's creator may not approve it. The check is skipped when
            // createdBy is empty or by is null.
            if (!str(run.get("createdBy")).isEmpty() && by != null && str(run.get("createdBy")).equals(by)) return Result.err("separation_of_duties");
            run.put("status", "approved"); run.put("approvedBy", by == null ? "" : by);
        } else if ("pay".equals(action)) {
            if (!"approved".equals(str(run.get("status")))) return Result.err("not_approved");
            // GL journal: DR 5100 / CR cash-or-bank
            String creditAcct = "cash".equals(str(run.get("method"))) ? "1100" : "1200";
            List<Object> lines = new ArrayList<>();
            // The journal posts only the net total, the same amount on both sides, so the two
            // lines always balance. Gross and deductions are not posted.
            lines.add(draft("accountCode", "5100", "debitPaisa", lng(run.get("totalNetPaisa")), "creditPaisa", 0L));
            lines.add(draft("accountCode", creditAcct, "debitPaisa", 0L, "creditPaisa", lng(run.get("totalNetPaisa"))));
            Result jr = postJournal(draft("dateISO", todayISO(),
                "memo", "Payroll " + str(run.get("periodLabel")) + " " + str(run.get("payrollNo")),
                "sourceType", "payroll", "sourceId", run.get("id"),
                "lines", lines), by);
            // If posting fails, the run stays approved and no payslip or overtime record is
            // touched, so "pay" can be retried.
            if (!jr.ok) return jr;
            run.put("status", "paid"); run.put("journalId", jr.record.get("id"));
            run.put("paidBy", by == null ? "" : by);
            for (Map<String, Object> s : live("payslips")) if (str(run.get("id")).equals(str(s.get("runId")))) { s.put("issuedAt", nowIso()); save("payslips", s); }
            // اوور ٹائم ریکارڈ ادائیگی کے بعد paid (دوبارہ شمار نہ ہو)
            for (Map<String, Object> r : live("payrollRecords")) if (str(run.get("id")).equals(str(r.get("runId")))) for (Object oid : listOf(r.get("overtimeIds"))) { Map<String, Object> ot = get("overtimeRecords", str(oid)); if (ot != null) { ot.put("status", "paid"); save("overtimeRecords", ot); } }
        } else return Result.err("invalid_decision");
        // Both branches reach this point only after their checks pass, so a failed action saves
        // nothing.
        touchSave("payrollRuns", run);
        audit(by, "payroll_" + str(run.get("status")), "payrollRuns", runId, "payroll " + str(run.get("status")) + ": " + str(run.get("payrollNo")));
        return Result.ok(run);
    }

    /** کارکردگی جائزہ درج۔ */
    public Result addAppraisal(Map<String, Object> d, String by) {
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> st = d.get("staffId") == null ? null : get("staff", str(d.get("staffId")));
        if (st == null) return Result.err("staff_not_found");
        Map<String, Object> ap = mkRec("scappr", draft(
            "staffId", st.get("id"), "periodLabel", str(d.get("periodLabel")),
            "ratings", d.get("ratings") == null ? draft() : d.get("ratings"),
            "remarks", str(d.get("remarks")), "developmentPlan", str(d.get("developmentPlan")),
            "appraisedBy", by == null ? "" : by));
        addRaw("appraisals", ap);
        audit(by, "appraisal_add", "appraisals", str(ap.get("id")), "کارکردگی جائزہ: " + str(st.get("name")));
        return Result.ok(ap);
    }

    /** سٹاف علیحدگی + clearance + آخری ادائیگی نوٹ۔ */
    public Result separateStaff(String staffId, String by, Map<String, Object> d) {
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> st = get("staff", staffId);
        if (st == null) return Result.err("not_found");
        // A staff member can be separated only once. The first separation details are kept.
        if ("separated".equals(str(st.get("status")))) return Result.err("already_separated");
        st.put("status", "separated");
        st.put("separation", draft("dateISO", d.get("dateISO") == null ? todayISO() : d.get("dateISO"),
            "reason", str(d.get("reason")),
            "clearance", d.get("clearance") == null ? new ArrayList<>() : d.get("clearance"),
            "finalSettlementNote", str(d.get("finalSettlementNote")), "by", by == null ? "" : by));
        touchSave("staff", st);
        audit(by, "staff_separated", "staff", staffId, "علیحدگی/clearance: " + str(st.get("name")));
        return Result.ok(st);
    }

    // ═══════════════ شکایات/درخواستیں · لائبریری ═══════════════

    /** نئی شکایت / درخواست درج کریں۔ */
    public Result addComplaint(Map<String, Object> d, String by) {
        ensure();
        d = d != null ? d : draft();
        if (str(d.get("description")).isEmpty()) return Result.err("description_required");
        Map<String, Object> c = mkRec("sccmp", draft(
            "fromName", str(d.get("fromName")), "studentId", d.get("studentId"),
            "category", d.get("category") == null ? "general" : d.get("category"),
            "severity", d.get("severity") == null ? "normal" : d.get("severity"),
            "description", d.get("description"),
            "appointmentRequested", truthy(d.get("appointmentRequested")),
            "status", "open", "assignedTo", "", "resolution", "", "createdBy", by != null ? by : ""));
        addRaw("complaints", c);
        audit(by, "complaint_add", "complaints", str(c.get("id")), "شکایت/درخواست درج");
        return Result.ok(c);
    }

    /** تفویض — سٹیٹس in_progress۔ */
    public Result assignComplaint(String id, String to, String by) {
        ensure();
        Map<String, Object> c = get("complaints", id);
        if (c == null) return Result.err("not_found");
        // Closed complaints cannot be reassigned. Reassigning an open or in-progress one always
        // sets it to in_progress.
        if ("closed".equals(str(c.get("status")))) return Result.err("already_closed");
        c.put("assignedTo", to == null ? "" : to);
        c.put("status", "in_progress");
        touchSave("complaints", c);
        audit(by, "complaint_assign", "complaints", id, "شکایت تفویض: " + str(c.get("assignedTo")));
        return Result.ok(c);
    }

    /** بند کریں + فیصلہ نوٹ (resolution لازم)۔ */
    public Result resolveComplaint(String id, String resolution, String by) {
        ensure();
        // Resolution is checked before the lookup, so an empty resolution is reported even for an
        // unknown id.
        if (resolution == null || resolution.isEmpty()) return Result.err("resolution_required");
        Map<String, Object> c = get("complaints", id);
        if (c == null) return Result.err("not_found");
        if ("closed".equals(str(c.get("status")))) return Result.err("already_closed");
        c.put("status", "closed"); c.put("resolution", resolution);
        c.put("closedBy", by == null ? "" : by); c.put("closedAt", nowIso());
        touchSave("complaints", c);
        audit(by, "complaint_close", "complaints", id, "شکایت بند: " + resolution);
        return Result.ok(c);
    }

    /** لائبریری — نئی کتاب/میگزین درج (copies = شمار، کم از کم 1)۔ */
    public Result addLibraryItem(Map<String, Object> d, String by) {
        ensure();
        d = d != null ? d : draft();
        if (str(d.get("title")).isEmpty()) return Result.err("title_required");
        // A missing copies value means 1. An explicit 0 or a negative value is raised to 1 by the
        // max below, and fractions are rounded, e.g. 2.6 becomes 3.
        double copies = dbl(d.get("copies")); if (copies == 0 && d.get("copies") == null) copies = 1;
        Map<String, Object> it = mkRec("sclib", draft(
            "title", d.get("title"), "author", str(d.get("author")), "code", str(d.get("code")),
            "category", str(d.get("category")), "copies", Math.max(1L, Math.round(copies))));
        addRaw("libraryItems", it);
        audit(by, "library_add", "libraryItems", str(it.get("id")), "لائبریری کتاب: " + str(it.get("title")));
        return Result.ok(it);
    }

    /** دستیاب کاپیاں = کل − موجودہ جاری۔ */
    public Map<String, Object> libraryAvailability(String itemId) {
        ensure();
        Map<String, Object> it = get("libraryItems", itemId);
        if (it == null) return draft("ok", Boolean.FALSE, "error", "not_found");
        long issued = 0;
        for (Map<String, Object> l : live("bookLoans"))
            if (itemId.equals(str(l.get("itemId"))) && "issued".equals(str(l.get("status")))) issued++;
        // Available equals copies minus the loans still in status "issued". Returned loans free
        // their copy.
        return draft("ok", Boolean.TRUE, "itemId", itemId, "copies", lng(it.get("copies")), "issued", issued, "available", lng(it.get("copies")) - issued);
    }

    /** کتاب جاری کریں — دستیاب کاپی چاہیے (ورنہ no_copies_available)؛ borrowerId لازم۔ */
    public Result issueBook(Map<String, Object> d, String by) {
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> av = libraryAvailability(str(d.get("itemId")));
        if (!truthy(av.get("ok"))) return Result.err(str(av.get("error")));
        // Availability is checked before the borrower, so an unknown item reports not_found first.
        if (lng(av.get("available")) <= 0) return Result.err("no_copies_available");
        if (d.get("borrowerId") == null || str(d.get("borrowerId")).isEmpty()) return Result.err("borrower_required");
        // The loan number is only taken once every check has passed.
        counters.put("loanNo", lng(counters.get("loanNo")) + 1);
        persistMeta();
        Map<String, Object> ln = mkRec("scloan", draft(
            "loanNo", "LN-" + pad4(lng(counters.get("loanNo"))), "itemId", d.get("itemId"),
            "borrowerId", d.get("borrowerId"), "borrowerKind", d.get("borrowerKind") == null ? "student" : d.get("borrowerKind"),
            "issueDateISO", d.get("issueDateISO") == null ? todayISO() : d.get("issueDateISO"),
            "dueDateISO", str(d.get("dueDateISO")),
            "status", "issued", "issuedBy", by == null ? "" : by));
        addRaw("bookLoans", ln);
        audit(by, "book_issue", "bookLoans", str(ln.get("id")), "کتاب اجرا " + str(ln.get("loanNo")));
        return Result.ok(ln);
    }

    /** کتاب واپس — جرمانہ: libraryFinePerDayPaisa × دن تاخیر؛ waiveFine سے معافی کا نشان۔ */
    public Result returnBook(String loanId, String by, Map<String, Object> d) {
        ensure();
        d = d != null ? d : draft();
        Map<String, Object> l = get("bookLoans", loanId);
        if (l == null) return Result.err("not_found");
        if (!"issued".equals(str(l.get("status")))) return Result.err("not_issued");
        String retDate = d.get("returnDateISO") == null ? todayISO() : str(d.get("returnDateISO"));
        // A negative setting is treated as 0, so a fine is never negative.
        long perDay = Math.max(0L, lng(settings.get("libraryFinePerDayPaisa")));
        long fine = 0;
        // ISO dates compare correctly as strings in the same yyyy-MM-dd form. No fine is charged
        // when there is no due date, when the book comes back on or before the due date, or when
        // the per-day rate is 0. For example, 3 days late × 500 = 1500.
        if (!str(l.get("dueDateISO")).isEmpty() && retDate.compareTo(str(l.get("dueDateISO"))) > 0 && perDay > 0)
            fine = daysBetween(str(l.get("dueDateISO")), retDate) * perDay;
        l.put("status", "returned"); l.put("returnDateISO", retDate);
        // Waiving only sets a flag. The computed fine is still stored and returned in finePaisa.
        l.put("finePaisa", fine); l.put("fineWaived", truthy(d.get("waiveFine")));
        touchSave("bookLoans", l);
        audit(by, "book_return", "bookLoans", loanId, "کتاب واپسی " + str(l.get("loanNo")) + (fine > 0 ? " جرمانہ " + fmtFull(fine) : ""));
        Result r = Result.ok(l); r.finePaisa = fine; return r;
    }
}
