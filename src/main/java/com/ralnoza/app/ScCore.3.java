package com.ralnoza.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ScCore {

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;
        public List<Map<String, Object>> created;
        public Map<String, Object> challan;
        public Map<String, Object> staff;
        public Map<String, Object> journal;
        public List<Map<String, Object>> records;
        public List<Map<String, Object>> stops;
        public List<Map<String, Object>> questions;
        public Map<String, Object> data;
        public Map<String, Object> mark;
        public List<Map<String, Object>> notices;
        public List<Object> skipped;
        public long count, updated, finePaisa, addedPaisa;
        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    public final Store store;
    private final Map<String, List<Map<String, Object>>> M = new HashMap<>();
    private Map<String, Object> settings;
    private Map<String, Object> counters;

    // ── leave requests ───────────────────────────────────────────────────
    public Result addLeave(Map<String, Object> data, String by) {
        ensure();
        Map<String, Object> d = data == null ? draft() : data;
        Map<String, Object> lv = mkRec("sclv", draft(
            "personId", d.get("personId"),
            "personType", d.get("personType") == null ? "student" : d.get("personType"),
            "fromISO", d.get("fromISO") == null ? todayISO() : d.get("fromISO"),
            "toISO", d.get("toISO") == null ? (d.get("fromISO") == null ? todayISO() : d.get("fromISO")) : d.get("toISO"),
            "reason", str(d.get("reason")), "status", "pending"));
        addRaw("leaveRequests", lv);
        audit(by, "leave_add", "leaveRequests", str(lv.get("id")), "چھٹی درخواست");
        return Result.ok(lv);
    }
    public Result decideLeave(String id, String decision, String by) {
        ensure();
        Map<String, Object> lv = get("leaveRequests", id);
        if (lv == null) return Result.err("not_found");
        // Only pending requests can be decided. Any decision other than "approve" rejects.
        if (!"pending".equals(str(lv.get("status")))) return Result.err("not_pending");
        lv.put("status", "approve".equals(decision) ? "approved" : "rejected");
        lv.put("decidedBy", by == null ? "" : by);
        lv.put("updatedAt", nowIso());
        save("leaveRequests", lv);
        audit(by, "leave_" + lv.get("status"), "leaveRequests", id, "چھٹی " + lv.get("status"));
        return Result.ok(lv);
    }

    // ── attendance report ────────────────────────────────────────────────
    public Map<String, Object> attendanceReport(Map<String, Object> f) {
        ensure();
        Map<String, Object> filter = f == null ? draft() : f;
        long total = 0, present = 0, absent = 0, leave = 0, late = 0;
        for (Map<String, Object> r : live("attendanceRecords")) {
            if (filter.get("kind") != null && !str(filter.get("kind")).equals(str(r.get("kind")))) continue;
            // Both date bounds are inclusive and compare ISO strings directly.
            if (filter.get("fromISO") != null && str(r.get("dateISO")).compareTo(str(filter.get("fromISO"))) < 0) continue;
            if (filter.get("toISO") != null && str(r.get("dateISO")).compareTo(str(filter.get("toISO"))) > 0) continue;
            total++;
            String st = str(r.get("status"));
            if ("present".equals(st)) present++;
            else if ("absent".equals(st)) absent++;
            else if ("leave".equals(st)) leave++;
            // Late is counted independently of status. Statuses other than present, absent and
            // leave count only toward total.
            if (truthy(r.get("late"))) late++;
        }
        Map<String, Object> by = draft("present", present, "absent", absent, "leave", leave, "late", late);
        // The rate is the present percentage to one decimal. With 7 present out of 9, 77.77… is
        // rounded via 778 to 77.8. With no matching records it is 0.0.
        return draft("total", total, "by", by,
            "rate", total > 0 ? (Math.round((double) present / total * 1000.0) / 10.0) : 0.0);
    }

    // ── accounts, journal, trial balance / cash book / bank book ─────────
    public Map<String, Object> accountByCode(String code) {
        for (Map<String, Object> a : live("accounts"))
            if (str(a.get("code")).equals(String.valueOf(code))) return a;
        return null;
    }

    public Result postJournal(Map<String, Object> payload, String by) {
        ensure();
        Map<String, Object> p = payload == null ? draft() : payload;
        List<Map<String, Object>> lines = new ArrayList<>();
        long dr = 0, cr = 0;
        for (Map<String, Object> ln : listMaps(p.get("lines"))) {
            Map<String, Object> l = draft("accountCode", str(ln.get("accountCode")),
                "debitPaisa", lng(ln.get("debitPaisa")), "creditPaisa", lng(ln.get("creditPaisa")));
            lines.add(l);
            dr += lng(l.get("debitPaisa"));
            cr += lng(l.get("creditPaisa"));
        }
        // Only the totals are checked. There must be at least one line, debits must be above zero,
        // and debits must equal credits. A debit of 5000 on 1100 against a credit of 5000 on 4000
        // passes.
        if (lines.isEmpty() || dr <= 0 || dr != cr) {
            Result r = Result.err("unbalanced_journal");
            r.data = draft("debitPaisa", dr, "creditPaisa", cr);
            return r;
        }
        // Every account code must exist before a journal number is consumed.
        for (Map<String, Object> l : lines)
            if (accountByCode(str(l.get("accountCode"))) == null) {
                Result r = Result.err("account_not_found");
                r.data = draft("accountCode", str(l.get("accountCode")));
                return r;
            }
        counters.put("journalNo", lng(counters.get("journalNo")) + 1);
        persistMeta();
        Map<String, Object> je = mkRec("scje", draft(
            "journalNo", "JE-" + pad4(lng(counters.get("journalNo"))),
            "dateISO", p.get("dateISO") == null ? todayISO() : p.get("dateISO"),
            "lines", lines, "memo", str(p.get("memo")),
            "sourceType", p.get("sourceType") == null ? "manual" : p.get("sourceType"),
            "sourceId", p.get("sourceId"), "postedBy", by == null ? "" : by,
            "periodLocked", Boolean.FALSE));
        addRaw("journalEntries", je);
        audit(by, "journal_post", "journalEntries", str(je.get("id")),
            "جرنل " + je.get("journalNo") + " " + fmtFull(dr), je);
        return Result.ok(je);
    }

    public Map<String, Object> trialBalance() {
        ensure();
        // Insertion order keeps rows in the order account codes first appear in the journal.
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        for (Map<String, Object> je : live("journalEntries"))
            for (Map<String, Object> ln : listMaps(je.get("lines"))) {
                String code = str(ln.get("accountCode"));
                Map<String, Object> row = byCode.get(code);
                if (row == null) {
                    row = draft("accountCode", code, "debitPaisa", 0L, "creditPaisa", 0L);
                    byCode.put(code, row);
                }
                row.put("debitPaisa", lng(row.get("debitPaisa")) + lng(ln.get("debitPaisa")));
                row.put("creditPaisa", lng(row.get("creditPaisa")) + lng(ln.get("creditPaisa")));
            }
        List<Map<String, Object>> rows = new ArrayList<>(byCode.values());
        long td = 0, tc = 0;
        for (Map<String, Object> r : rows) {
            td += lng(r.get("debitPaisa"));
            tc += lng(r.get("creditPaisa"));
        }
        // balanced compares grand totals only. It does not check each account.
        Map<String, Object> out = draft("debitPaisa", td, "creditPaisa", tc, "balanced", td == tc);
        out.put("rows", rows);
        return out;
    }

    /**
     * 1100 and 1200 are the codes payChallan debits for cash and non-cash receipts.
     */
    public List<Map<String, Object>> cashBook() { return book("1100"); }
    public List<Map<String, Object>> bankBook() { return book("1200"); }

    private List<Map<String, Object>> book(String code) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> je : live("journalEntries"))
            for (Map<String, Object> ln : listMaps(je.get("lines")))
                if (code.equals(str(ln.get("accountCode"))))
                    out.add(draft("journalNo", je.get("journalNo"), "dateISO", je.get("dateISO"),
                        "memo", je.get("memo"), "debitPaisa", lng(ln.get("debitPaisa")),
                        "creditPaisa", lng(ln.get("creditPaisa"))));
        return out;
    }

    // ── fee heads + structures ───────────────────────────────────────────
    public Result addFeeHead(Map<String, Object> data, String by) {
        ensure();
        Map<String, Object> d = data == null ? draft() : data;
        String code = str(d.get("code")).trim();
        if (code.isEmpty()) return Result.err("code_required");
        for (Map<String, Object> h : live("feeHeads"))
            if (code.equals(str(h.get("code")))) return Result.err("duplicate_fee_head");
        Map<String, Object> h = mkRec("scfh", draft(
            "code", code,
            "nameUr", d.get("nameUr") == null ? str(d.get("nameEn")) : d.get("nameUr"),
            "nameEn", d.get("nameEn") == null ? str(d.get("nameUr")) : d.get("nameEn"),
            "active", Boolean.TRUE, "isDefault", Boolean.FALSE));
        addRaw("feeHeads", h);
        audit(by, "fee_head_add", "feeHeads", str(h.get("id")), "فیس ہیڈ " + code);
        return Result.ok(h);
    }
    public Result addFeeStructure(Map<String, Object> data, String by) {
        ensure();
        Map<String, Object> d = data == null ? draft() : data;
        List<Map<String, Object>> lines = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> ln : listMaps(d.get("lines"))) {
            long amt = lng(ln.get("amountPaisa"));
            // One negative amount rejects the whole structure. Zero amounts are accepted.
            if (amt < 0) return Result.err("invalid_lines");
            lines.add(draft("headId", ln.get("headId"), "amountPaisa", amt));
            total += amt;
        }
        // A structure with no lines is rejected, so totalPaisa always comes from at least one
        // line.
        if (lines.isEmpty()) return Result.err("invalid_lines");
        Map<String, Object> s = mkRec("scfs", draft(
            "name", str(d.get("name")), "classId", d.get("classId"), "programId", d.get("programId"),
            "periodLabel", str(d.get("periodLabel")), "lines", lines, "totalPaisa", total, "active", Boolean.TRUE));
        addRaw("feeStructures", s);
        audit(by, "fee_structure_add", "feeStructures", str(s.get("id")), "فیس اسٹرکچر " + s.get("name"));
        return Result.ok(s);
    }

    // ── late-fee policy ──────────────────────────────────────────────────
    public long lateFeeFor(long amountPaisa, String dueDateISO, String issueDateISO) {
        ensure();
        Map<String, Object> pol = (Map<String, Object>) settings.get("lateFeePolicy");
        // No policy, a disabled policy or a blank due date means no late fee at all.
        if (pol == null || !truthy(pol.get("enabled")) || dueDateISO == null || dueDateISO.isEmpty()) return 0;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date due = f.parse(dueDateISO);
            Date issue = f.parse(issueDateISO == null ? todayISO() : issueDateISO);
            // Whole days between issue and due date, truncated. Issuing before the due date gives
            // a negative count, which falls under the grace check and charges nothing. Due on the
            // 10th and issued on the 15th gives 5 days late.
            long daysLate = (issue.getTime() - due.getTime()) / (24L * 60 * 60 * 1000);
            if (daysLate <= lng(pol.get("graceDays"))) return 0;
            String type = str(pol.get("type"));
            long fee;
            // Worked examples: with "percent" and value 5, an amount of 150000 paisa gives 7500.
            // With "per_day" and value 50, 5 days late gives 250. Any other type charges value as
            // a flat amount.
            if ("percent".equals(type)) fee = Math.round(amountPaisa * dbl(pol.get("value")) / 100.0);
            else if ("per_day".equals(type)) fee = Math.round(dbl(pol.get("value")) * daysLate);
            else fee = Math.round(dbl(pol.get("value")));
            // The cap applies only when capPaisa is above zero. A zero or missing cap leaves the
            // fee unlimited.
            if (lng(pol.get("capPaisa")) > 0 && fee > lng(pol.get("capPaisa"))) fee = lng(pol.get("capPaisa"));
            return fee;
        } catch (Exception e) { return 0; }
    }

    // ── challans (auto, never duplicated) ────────────────────────────────
    public Result generateChallans(Map<String, Object> opts, String by) {
        ensure();
        Map<String, Object> o = opts == null ? draft() : opts;
        Map<String, Object> structure = get("feeStructures", str(o.get("structureId")));
        if (structure == null) return Result.err("structure_not_found");
        List<String> studentIds = new ArrayList<>();
        // An explicit, non-empty studentIds list is used as given, bypassing the enrolled, class
        // and program filters below.
        if (o.get("studentIds") != null && !listOf(o.get("studentIds")).isEmpty())
            for (Object s : listOf(o.get("studentIds"))) studentIds.add(str(s));
        else for (Map<String, Object> s : live("students")) {
            if (!"enrolled".equals(str(s.get("status")))) continue;
            // A structure with no classId or programId does not filter on that field.
            if (structure.get("classId") != null && !str(structure.get("classId")).equals(str(s.get("classId")))) continue;
            if (structure.get("programId") != null && !str(structure.get("programId")).equals(str(s.get("programId")))) continue;
            studentIds.add(str(s.get("id")));
        }
        List<Map<String, Object>> created = new ArrayList<>();
        List<Object> skipped = new ArrayList<>();
        // The period from the options overrides the structure's own label. It is part of the
        // idempotency key, so changing it creates new challans.
        String period = str(o.get("periodLabel") == null ? structure.get("periodLabel") : o.get("periodLabel"));
        for (String sid : studentIds) {
            // One challan per student, structure and period. Rerunning the same generation skips
            // these students and lists them in skipped instead of creating duplicates.
            String idem = sid + "|" + str(structure.get("id")) + "|" + period;
            boolean dup = false;
            for (Map<String, Object> c : live("challans")) if (idem.equals(str(c.get("idempotencyKey")))) { dup = true; break; }
            if (dup) { skipped.add(sid); continue; }

            List<Map<String, Object>> lines = new ArrayList<>();
            long total = 0;
            for (Map<String, Object> sl : listMaps(structure.get("lines"))) {
                Map<String, Object> line = mkRec("scchl", draft(
                    "headId", sl.get("headId"), "amountPaisa", lng(sl.get("amountPaisa"))));
                // Each structure line is also stored as its own challanLines record. The late-fee
                // line added below is not, and has no lineId.
                addRaw("challanLines", line);
                lines.add(draft("headId", sl.get("headId"), "amountPaisa", lng(sl.get("amountPaisa")), "lineId", line.get("id")));
                total += lng(sl.get("amountPaisa"));
            }
            // The fine is computed on the structure total alone, and the challan total becomes
            // total + fine.
            long fine = lateFeeFor(total, o.get("dueDateISO") == null ? null : str(o.get("dueDateISO")),
                o.get("issueDateISO") == null ? null : str(o.get("issueDateISO")));
            if (fine > 0) lines.add(draft("headId", "late_fee", "amountPaisa", fine));
            // The counter is bumped and persisted before the challan is added, so each challan
            // number is used once.
            counters.put("challanNo", lng(counters.get("challanNo")) + 1);
            persistMeta();
            Map<String, Object> ch = mkRec("scch", draft(
                "challanNo", "CH-" + pad4(lng(counters.get("challanNo"))), "studentId", sid,
                "structureId", structure.get("id"), "periodLabel", period,
                "issueDateISO", o.get("issueDateISO") == null ? todayISO() : o.get("issueDateISO"),
                "dueDateISO", str(o.get("dueDateISO")), "lines", lines,
                "totalPaisa", total + fine, "paidPaisa", 0L, "status", "unpaid", "idempotencyKey", idem));
            addRaw("challans", ch);
            created.add(ch);
        }
        audit(by, "challan_generate", "challans", null,
            "چالان تیار: " + created.size() + ", duplicate روکے: " + skipped.size());
        Result r = Result.ok(null);
        r.created = created;
        r.skipped = skipped;
        return r;
    }

    // ── challan payments ─────────────────────────────────────────────────
    public Map<String, Object> challanBalance(Map<String, Object> challan) {
        long paid = 0;
        // Only payments whose status is "posted" reduce the balance.
        for (Map<String, Object> p : live("feePayments"))
            if (str(challan.get("id")).equals(str(p.get("challanId"))) && "posted".equals(str(p.get("status"))))
                paid += lng(p.get("amountPaisa"));
        return draft("paidPaisa", paid, "balancePaisa", lng(challan.get("totalPaisa")) - paid);
    }

    private void refreshChallan(Map<String, Object> challan) {
        Map<String, Object> bal = challanBalance(challan);
        challan.put("paidPaisa", bal.get("paidPaisa"));
        // Checked in this order: paid when nothing is owed (a zero-total challan counts as paid),
        // partial when anything is paid, overdue only with a due date earlier than today (ISO
        // strings compare as dates), otherwise unpaid.
        challan.put("status", lng(bal.get("balancePaisa")) <= 0 ? "paid"
            : (lng(bal.get("paidPaisa")) > 0 ? "partial"
            : (!str(challan.get("dueDateISO")).isEmpty() && str(challan.get("dueDateISO")).compareTo(todayISO()) < 0 ? "overdue" : "unpaid")));
        challan.put("updatedAt", nowIso());
        save("challans", challan);
    }

    public Result payChallan(Map<String, Object> p, String by) {
        ensure();
        Map<String, Object> pp = p == null ? draft() : p;
        // The idempotency key is checked across all payments before the challan is looked up. A
        // reused key is refused even for a different challan.
        if (pp.get("idempotencyKey") != null)
            for (Map<String, Object> pay : live("feePayments"))
                if (str(pp.get("idempotencyKey")).equals(str(pay.get("idempotencyKey"))))
                    return Result.err("duplicate_payment");
        Map<String, Object> challan = get("challans", str(pp.get("challanId")));
        if (challan == null) return Result.err("challan_not_found");
        long amt = lng(pp.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        long balance = lng(challanBalance(challan).get("balancePaisa"));
        // Paying exactly the balance is allowed. Anything above it is refused and returns the
        // current balance.
        if (amt > balance) { Result r = Result.err("overpayment"); r.data = draft("balancePaisa", balance); return r; }

        // The receipt number is taken and persisted before the journal posts. A failed post below
        // gives it back by decrementing.
        counters.put("receiptNo", lng(counters.get("receiptNo")) + 1);
        persistMeta();
        String rcptNo = "RC-" + pad4(lng(counters.get("receiptNo")));
        String method = pp.get("method") == null ? "cash" : str(pp.get("method"));
        Map<String, Object> rpt = mkRec("scpay", draft(
            "receiptNo", rcptNo, "challanId", challan.get("id"), "studentId", challan.get("studentId"),
            "amountPaisa", amt, "method", method, "receivedBy", by == null ? "" : by,
            "status", "posted", "idempotencyKey", pp.get("idempotencyKey"),
            "qrPayload", "BIZMUNSHI-SCHOOL|" + rcptNo + "|" + str(challan.get("challanNo")) + "|" + amt));
        addRaw("feePayments", rpt);

        // Any method other than cash is booked to 1200, the same code bankBook reads. The fee
        // income is credited to 4000.
        String cashCode = "cash".equals(method) ? "1100" : "1200";
        Result jr = postJournal(draft("dateISO", todayISO(), "memo", "Fee receipt " + rcptNo,
            "sourceType", "feePayment", "sourceId", rpt.get("id"),
            "lines", Arrays.asList(
                draft("accountCode", cashCode, "debitPaisa", amt, "creditPaisa", 0L),
                draft("accountCode", "4000", "debitPaisa", 0L, "creditPaisa", amt))), by);
        // postJournal fails before touching the journal counter, so only the payment record and
        // the receipt number need undoing here.
        if (!jr.ok) {
            // undo the receipt when its journal cannot be posted
            M.get("feePayments").remove(rpt);
            store.remove(tableFor("feePayments"), str(rpt.get("id")));
            counters.put("receiptNo", lng(counters.get("receiptNo")) - 1);
            persistMeta();
            return jr;
        }
        rpt.put("journalId", jr.record.get("id"));
        save("feePayments", rpt);
        // Refreshed after the payment is added, so the new posted amount counts toward
        // paid/partial.
        refreshChallan(challan);
        audit(by, "fee_payment", "feePayments", str(rpt.get("id")),
            "رسید " + rcptNo + " " + fmtFull(amt), rpt);
        Result out = Result.ok(rpt);
        out.extra = challan;
        out.data = draft("journal", jr.record);
        return out;
    }

}
