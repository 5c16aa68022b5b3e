package com.ralnoza.app;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScCore {
    private Map<String, Object> settings;

    // ── Result holder ───────────────────────────────────────────────────────

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public List<Map<String, Object>> records;
        public Map<String, Object> extra;
        public Map<String, Object> data;
        public Map<String, Object> journal;
        public Map<String, Object> challan;
        public List<Map<String, Object>> created;
        public Map<String, Object> staff;
        public Map<String, Object> mark;
        public List<Map<String, Object>> notices;
        public long addedPaisa;
        public long finePaisa;
        public long count;
        public long updated;
        public List<Map<String, Object>> questions;
        public List<Object> skipped;
        public List<Map<String, Object>> stops;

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

    // ═══════════════════════════════════════════════════════════════════════
    // CASH RECEIPT REVERSAL
    // ═══════════════════════════════════════════════════════════════════════

    public Result reversePayment(String paymentId, String by, String reason) {
        ensure();
        if (reason == null || reason.isEmpty()) return Result.err("reason_required");
        Map<String, Object> pay = get("feePayments", paymentId);
        if (pay == null) return Result.err("not_found");
        if (!"posted".equals(str(pay.get("status")))) return Result.err("not_posted");
        if (pay.get("receivedBy") != null && by != null
                && str(pay.get("receivedBy")).equals(by)) {
            return Result.err("cashier_cannot_reverse_own_receipt");
        }
        pay.put("status", "reversed");
        pay.put("reversalReason", reason);
        pay.put("reversedBy", by == null ? "" : by);
        pay.put("reversedAt", nowIso());
        pay.put("updatedAt", nowIso());
        save("feePayments", pay);

        // reversing journal: credit the cash/bank, debit fee income
        String cashCode = "cash".equals(str(pay.get("method"))) ? "1100" : "1200";
        long amt = lng(pay.get("amountPaisa"));
        List<Map<String, Object>> lines = new ArrayList<>();
        lines.add(draft("accountCode", "4000", "debitPaisa", amt, "creditPaisa", 0L));
        lines.add(draft("accountCode", cashCode, "debitPaisa", 0L, "creditPaisa", amt));
        postJournal(draft("dateISO", todayISO(),
                "memo", "Receipt reversal " + str(pay.get("receiptNo")),
                "sourceType", "feePaymentReversal", "sourceId", pay.get("id"),
                "lines", lines), by);
        // recompute the challan
        Map<String, Object> ch = get("challans", str(pay.get("challanId")));
        if (ch != null) refreshChallan(ch);
        audit(by, "fee_payment_reverse", "feePayments", "" + pay.get("id"),
                "رسید منسوخی " + str(pay.get("receiptNo")) + ": " + reason, pay);
        Result res = Result.ok(pay);
        res.extra = ch;
        return res;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // CONCESSION (maker-checker above a threshold)
    // ═══════════════════════════════════════════════════════════════════════

    public Result addConcession(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        long amt = lng(d.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        boolean needDual = amt > lng(settings.get("concessionApprovalThresholdPaisa"));
        Map<String, Object> rec = mkRec("sccon", draft(
                "studentId", d.get("studentId"),
                "challanId", d.get("challanId"),
                "amountPaisa", amt,
                "reason", str(d.get("reason")),
                "status", needDual ? "pending" : "approved",
                "requestedBy", by == null ? "" : by,
                "approvedBy", needDual ? "" : (by == null ? "" : by)));
        addRaw("concessions", rec);
        audit(by, "concession_add", "concessions", str(rec.get("id")),
                "رعایت " + fmtFull(amt) + " — " + str(rec.get("status")));
        Result r = Result.ok(rec);
        r.data = draft("needsApproval", needDual);
        return r;
    }

    public Result decideConcession(String id, String decision, String by) {
        ensure();
        if (!canApprove()) return Result.err("forbidden");
        Map<String, Object> c = get("concessions", id);
        if (c == null || !"pending".equals(str(c.get("status")))) return Result.err("not_pending");
        c.put("status", "approve".equals(decision) ? "approved" : "rejected");
        c.put("approvedBy", by == null ? "" : by);
        c.put("updatedAt", nowIso());
        save("concessions", c);
        audit(by, "concession_" + str(c.get("status")), "concessions", id,
                "رعایت " + str(c.get("status")));
        return Result.ok(c);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // EXPENSE REQUESTS (maker-checker)
    // ═══════════════════════════════════════════════════════════════════════

    public Result addExpense(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        long amt = lng(d.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        boolean needDual = amt > lng(settings.get("expenseApprovalThresholdPaisa"));
        Map<String, Object> rec = mkRec("scexp", draft(
                "title", str(d.get("title")),
                "accountCode", d.get("accountCode") == null ? "5000" : str(d.get("accountCode")),
                "amountPaisa", amt,
                "method", d.get("method") == null ? "cash" : d.get("method"),
                "dateISO", d.get("dateISO") == null ? todayISO() : d.get("dateISO"),
                "status", needDual ? "pending" : "approved",
                "requestedBy", by == null ? "" : by,
                "approvedBy", needDual ? "" : (by == null ? "" : by)));
        addRaw("expenses", rec);
        audit(by, "expense_add", "expenses", str(rec.get("id")),
                "خرچ: " + str(rec.get("title")) + " " + fmtFull(amt));
        Result r = Result.ok(rec);
        r.data = draft("needsApproval", needDual);
        return r;
    }

    public Result decideExpense(String id, String decision, String by) {
        ensure();
        Map<String, Object> e = get("expenses", id);
        if (e == null) return Result.err("not_found");
        if (e.get("requestedBy") != null && str(e.get("requestedBy")).equals(by == null ? "" : by)
                && str(e.get("requestedBy")).length() > 0) {
            return Result.err("separation_of_duties");
        }
        if (!"pending".equals(str(e.get("status"))) && !"approved".equals(str(e.get("status")))) {
            return Result.err("not_pending");
        }
        if ("approve".equals(decision)) {
            e.put("status", "approved"); e.put("approvedBy", by == null ? "" : by);
        } else if ("reject".equals(decision)) {
            e.put("status", "rejected"); e.put("approvedBy", by == null ? "" : by);
        } else if ("pay".equals(decision)) {
            if (!"approved".equals(str(e.get("status")))) return Result.err("not_approved");
            String cashCode = "cash".equals(str(e.get("method"))) ? "1100" : "1200";
            long amt = lng(e.get("amountPaisa"));
            List<Map<String, Object>> lines = new ArrayList<>();
            lines.add(draft("accountCode", str(e.get("accountCode")), "debitPaisa", amt, "creditPaisa", 0L));
            lines.add(draft("accountCode", cashCode, "debitPaisa", 0L, "creditPaisa", amt));
            Result jr = postJournal(draft("dateISO", str(e.get("dateISO")),
                    "memo", "Expense " + str(e.get("title")),
                    "sourceType", "expense", "sourceId", e.get("id"),
                    "lines", lines), by);
            if (!jr.ok) return jr;
            e.put("status", "paid"); e.put("journalId", jr.record.get("id"));
        } else {
            return Result.err("invalid_decision");
        }
        e.put("updatedAt", nowIso());
        save("expenses", e);
        audit(by, "expense_" + str(e.get("status")), "expenses", id,
                "خرچ " + str(e.get("status")));
        return Result.ok(e);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // BUDGETS
    // ═══════════════════════════════════════════════════════════════════════

    public Result addBudget(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        Map<String, Object> b = mkRec("scbud", draft(
                "name", str(d.get("name")),
                "periodLabel", str(d.get("periodLabel")),
                "accountCode", str(d.get("accountCode")),
                "amountPaisa", lng(d.get("amountPaisa"))));
        addRaw("budgets", b);
        for (Map<String, Object> l : listMaps(d.get("lines"))) {
            addRaw("budgetLines", mkRec("scbl", draft(
                    "budgetId", b.get("id"),
                    "accountCode", str(l.get("accountCode")),
                    "amountPaisa", lng(l.get("amountPaisa")))));
        }
        audit(by, "budget_add", "budgets", str(b.get("id")), "بجٹ " + str(b.get("name")));
        return Result.ok(b);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // DEFAULTER LIST
    // ═══════════════════════════════════════════════════════════════════════

    public List<Map<String, Object>> defaulters() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> ch : live("challans")) {
            Map<String, Object> bal = challanBalance(ch);
            if (lng(bal.get("balancePaisa")) > 0) {
                out.add(draft("studentId", ch.get("studentId"),
                        "challanId", ch.get("id"),
                        "challanNo", ch.get("challanNo"),
                        "dueDateISO", ch.get("dueDateISO"),
                        "totalPaisa", lng(ch.get("totalPaisa")),
                        "paidPaisa", lng(bal.get("paidPaisa")),
                        "balancePaisa", lng(bal.get("balancePaisa")),
                        "overdue", !str(ch.get("dueDateISO")).isEmpty()
                                && str(ch.get("dueDateISO")).compareTo(todayISO()) < 0));
            }
        }
        return out;
    }

    public Map<String, Object> reconcileFees() {
        ensure();
        long challanTotal = 0, paidTotal = 0;
        for (Map<String, Object> c : live("challans")) challanTotal += lng(c.get("totalPaisa"));
        for (Map<String, Object> p : live("feePayments")) {
            if ("posted".equals(str(p.get("status")))) paidTotal += lng(p.get("amountPaisa"));
        }
        // fee income credits from the GL
        long glIncome = 0;
        Map<String, Object> tb = trialBalance();
        for (Map<String, Object> r : listMaps(tb.get("rows"))) {
            if ("4000".equals(str(r.get("accountCode")))) {
                glIncome = lng(r.get("creditPaisa")) - lng(r.get("debitPaisa"));
            }
        }
        long outstanding = challanTotal - paidTotal;
        return draft(
                "challanTotalPaisa", challanTotal,
                "paidPaisa", paidTotal,
                "outstandingPaisa", outstanding,
                "journalFeeIncomePaisa", glIncome,
                "reconciled", paidTotal == glIncome && lng(tb.get("debitPaisa")) == lng(tb.get("creditPaisa")));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // GRADE SCALES
    // ═══════════════════════════════════════════════════════════════════════

    public Result addGradeScale(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        List<Map<String, Object>> bands = new ArrayList<>();
        for (Map<String, Object> bndIn : listMaps(d.get("bands"))) {
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("min", dbl(bndIn.get("min")));
            b.put("max", dbl(bndIn.get("max")));
            b.put("grade", str(bndIn.get("grade")));
            b.put("gpa", bndIn.get("gpa") == null ? null : dbl(bndIn.get("gpa")));
            b.put("creditHours", bndIn.get("creditHours") == null ? null : dbl(bndIn.get("creditHours")));
            bands.add(b);
        }
        if (bands.isEmpty()) return Result.err("bands_required");
        Map<String, Object> rec = mkRec("scgs", draft(
                "name", d.get("name") == null ? "Scale" : d.get("name"),
                "boardName", str(d.get("boardName")),
                "mode", d.get("mode") == null ? str(settings.get("mode")) : d.get("mode"),
                "bands", bands,
                "passingPercent", dbl(d.get("passingPercent")),
                "active", true));
        addRaw("gradeScales", rec);
        audit(by, "grade_scale_add", "gradeScales", str(rec.get("id")),
                "گریڈ اسکیل " + str(rec.get("name")));
        return Result.ok(rec);
    }

    /** Map marks to a grade using the bands of the given scale. */
    public Map<String, Object> gradeFor(String gradeScaleId, double obtained, double total) {
        ensure();
        double pct = total > 0 ? (obtained / total) * 100.0 : 0.0;
        Map<String, Object> scale = gradeScaleId == null ? null
                : get("gradeScales", gradeScaleId);
        Map<String, Object> band = null;
        if (scale != null) {
            // the last band whose range contains the percentage wins
            for (Map<String, Object> b : listMaps(scale.get("bands"))) {
                if (pct >= dbl(b.get("min")) && pct <= dbl(b.get("max"))) { band = b; }
            }
        }
        Map<String, Object> out = draft("percent", Math.round(pct * 100.0) / 100.0,
                "grade", band == null ? "" : str(band.get("grade")));
        out.put("gpa", band == null ? null : band.get("gpa"));
        return out;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // EXAMS + MARKS (per-component, result workflow)
    // ═══════════════════════════════════════════════════════════════════════

    public Result addExamSession(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        Map<String, Object> rec = mkRec("scexam", draft(
                "title", str(d.get("title")),
                "academicYearId", d.get("academicYearId"),
                "termId", d.get("termId"),
                "startISO", str(d.get("startISO")),
                "endISO", str(d.get("endISO")),
                "status", "planned"));
        addRaw("examSessions", rec);
        audit(by, "exam_add", "examSessions", str(rec.get("id")),
                "امتحان " + str(rec.get("title")));
        return Result.ok(rec);
    }

    /** Enter a single mark component for a student/subject. obtained <= total. */
    public Result addMarks(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        double obtained = dbl(d.get("obtained"));
        double total = dbl(d.get("total"));
        if (total <= 0 || obtained < 0 || obtained > total) return Result.err("invalid_marks");
        String component = d.get("component") == null ? "descriptive" : str(d.get("component"));
        // one mark per (session,student,subject,component) — upsert
        Map<String, Object> existing = null;
        for (Map<String, Object> m : live("marks")) {
            if (str(m.get("examSessionId")).equals(str(d.get("examSessionId")))
                    && str(m.get("studentId")).equals(str(d.get("studentId")))
                    && str(m.get("subjectId")).equals(str(d.get("subjectId")))
                    && component.equals(m.get("component") == null ? "descriptive" : str(m.get("component")))) {
                existing = m;
            }
        }
        if (existing != null && "published".equals(str(existing.get("status")))) {
            return Result.err("already_published");
        }
        Map<String, Object> g = gradeFor(d.get("gradeScaleId") == null ? null
                : str(d.get("gradeScaleId")), obtained, total);
        Map<String, Object> rec = draft(
                "examSessionId", d.get("examSessionId"),
                "studentId", d.get("studentId"),
                "subjectId", d.get("subjectId"),
                "component", component,
                "obtained", obtained, "total", total,
                "percent", g.get("percent"), "grade", g.get("grade"),
                "enteredBy", by == null ? "" : by,
                "status", "draft");
        rec.put("gpa", g.get("gpa"));
        if (existing != null) {
            existing.putAll(rec); existing.put("updatedAt", nowIso());
            save("marks", existing);
        } else {
            rec = mkRec("scmark", rec); addRaw("marks", rec); existing = rec;
        }
        audit(by, "marks_save", "marks", str(existing.get("id")),
                "نمبر " + obtained + "/" + total);
        return Result.ok(existing);
    }

    /** Move marks through the result workflow. Each move is recorded. */
    public Result transitionMarks(List<String> markIds, String next, String by) {
        ensure();
        Map<String, String[]> allowed = new HashMap<>();
        allowed.put("draft", new String[]{"submitted"});
        allowed.put("submitted", new String[]{"moderated"});
        allowed.put("moderated", new String[]{"approved"});
        allowed.put("approved", new String[]{"published"});
        allowed.put("published", new String[]{});
        List<Map<String, Object>> done = new ArrayList<>();
        for (String mid : markIds) {
            Map<String, Object> m = get("marks", mid);
            if (m == null) { Result bad = Result.err("not_found"); bad.data = draft("id", mid); return bad; }
            String[] allow = allowed.get(str(m.get("status")));
            boolean ok = allow != null;
            if (ok) {
                boolean hit = false;
                for (String a : allow) if (a.equals(next)) hit = true;
                ok = hit;
            }
            if (!ok) { Result bad = Result.err("invalid_transition"); bad.data = draft("id", mid, "from", str(m.get("status")), "to", next); return bad; }
        }
        for (String mid : markIds) {
            Map<String, Object> m = get("marks", mid);
            String from = str(m.get("status"));
            m.put("status", next); m.put("updatedAt", nowIso());
            save("marks", m); done.add(m);
            addRaw("resultApprovals", mkRec("scra", draft(
                    "markId", mid, "fromStatus", from, "nextStatus", next,
                    "by", by == null ? "" : by, "at", nowIso())));
        }
        audit(by, "marks_" + next, "marks", null, "نتائج " + next + ": " + done.size());
        Result r = Result.ok(null);
        r.records = done;
        return r;
    }

    /** Report card — builds only from PUBLISHED marks; subject + component level. */
    public Map<String, Object> reportCard(String studentId, String examSessionId) {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : live("marks")) {
            if (str(m.get("studentId")).equals(studentId)
                    && (examSessionId == null || str(m.get("examSessionId")).equals(examSessionId))) {
                rows.add(m);
            }
        }
        if (rows.isEmpty()) return draft("ok", false, "error", "no_marks");
        // only published results appear on the report card
        for (Map<String, Object> m : rows) {
            if (!"published".equals(str(m.get("status")))) {
                return draft("ok", false, "error", "not_published");
            }
        }
        double total = 0, obtained = 0, gpaSum = 0;
        int gpaCount = 0;
        for (Map<String, Object> m : rows) {
            total += dbl(m.get("total")); obtained += dbl(m.get("obtained"));
            if (m.get("gpa") != null) { gpaSum += dbl(m.get("gpa")); gpaCount++; }
        }
        Map<String, Object> card = draft("ok", true, "studentId", studentId,
                "examSessionId", examSessionId, "obtained", obtained, "total", total,
                "percent", total > 0 ? Math.round((obtained / total) * 10000.0) / 100.0 : 0.0,
                "published", true);
        card.put("rows", rows);
        card.put("gpa", gpaCount > 0 ? Math.round((gpaSum / gpaCount) * 100.0) / 100.0 : null);
        return card;
    }

    public Result addAnnouncement(Map<String, Object> input, String by) {
        ensure();
        Map<String, Object> d = input == null ? draft() : input;
        Map<String, Object> rec = mkRec("scann", draft(
                "title", str(d.get("title")), "body", str(d.get("body")),
                "audience", d.get("audience") == null ? "all" : d.get("audience"),
                "dateISO", todayISO(), "by", by == null ? "" : by));
        addRaw("announcements", rec);
        audit(by, "announcement_add", "announcements", str(rec.get("id")),
                "اعلان: " + str(rec.get("title")));
        return Result.ok(rec);
    }
}
