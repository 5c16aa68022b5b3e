package com.ralnoza.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScCore {
    private Map<String, Object> counters;
    private Map<String, Object> settings;

    // ───── service records & optional service billing ────────────────────
    // Recording a service is NOT billing it — billServiceRecord turns a
    // recorded service into an ordinary unpaid fee challan with a single
    // line, keyed "svc|<id>" on its own service-record id.

    /** Record a service for a student; the student id is required. */
    public Result addServiceRecord(Map<String, Object> input, String actor) {
        ensure();
        if (input == null) input = draft();
        // Both a missing and an empty student id are refused.
        if (input.get("studentId") == null || str(input.get("studentId")).isEmpty()) {
            return Result.err("student_required");
        }
        // The amount is rounded to a whole paisa, so 1234.6 is stored as 1235. A new record always
        // starts as "recorded", and the kind defaults to "other".
        Map<String, Object> doc = draft(
                "studentId", input.get("studentId"),
                "kind", input.get("kind") == null ? "other" : input.get("kind"),
                "description", str(input.get("description")),
                "amountPaisa", Math.round(dbl(input.get("amountPaisa"))),
                "status", "recorded",
                "dateISO", input.get("dateISO") == null ? todayISO() : input.get("dateISO")
        );
        Map<String, Object> saved = mkRec("scsvc", doc);
        addRaw("serviceRecords", saved);
        audit(actor, "service_record_add", "serviceRecords", str(saved.get("id")),
                "سروس ریکارڈ: " + str(saved.get("kind")));
        return Result.ok(saved);
    }

    /**
     * Bill an existing service record onto an ordinary unpaid fee challan.
     * The service record stays "recorded" until this succeeds; it is then
     * linked to the new challan (status "billed", challanId). A second call
     * with the same id is refused by the status guard.
     */
    public Result billServiceRecord(String serviceRecordId, String actor, Map<String, Object> opts) {
        ensure();
        if (opts == null) opts = draft();
        Map<String, Object> svc = get("serviceRecords", serviceRecordId);
        if (svc == null || svc.get("studentId") == null) return Result.err("not_found");
        // Only the "billed" status is refused here, so a record in any other status can still be
        // billed.
        if ("billed".equals(str(svc.get("status")))) return Result.err("already_billed");
        // A zero or negative amount is refused before anything is written, so no empty challan
        // line or counter bump happens.
        if (lng(svc.get("amountPaisa")) <= 0) return Result.err("no_amount");

        // Use the last "other" fee head, falling back to the first live head.
        Map<String, Object> head = null;
        // No break, so the last head with code "other" wins over earlier ones.
        for (Map<String, Object> h : live("feeHeads")) {
            if ("other".equals(str(h.get("code")))) { head = h; }
        }
        // If there are no live fee heads at all, the line falls back to the literal head id
        // "other" below.
        if (head == null && !live("feeHeads").isEmpty()) head = live("feeHeads").get(0);

        Map<String, Object> line = mkRec("scchl", draft(
                "headId", head != null ? head.get("id") : "other",
                "amountPaisa", lng(svc.get("amountPaisa"))
        ));
        addRaw("challanLines", line);

        // The counter is bumped and persisted before the challan is built, and the challan number
        // is formed from the new value.
        counters.put("challanNo", lng(counters.get("challanNo")) + 1);
        persistMeta();
        List<Object> lines = new ArrayList<>();
        lines.add(draft("headId", line.get("headId"),
                "amountPaisa", lng(svc.get("amountPaisa")),
                "lineId", line.get("id"),
                "serviceRecordId", svc.get("id")));
        Map<String, Object> chal = mkRec("scch", draft(
                "challanNo", "CH-" + pad4(lng(counters.get("challanNo"))),
                "studentId", svc.get("studentId"),
                "structureId", null,
                "periodLabel", opts.get("periodLabel") == null ? "service" : opts.get("periodLabel"),
                "issueDateISO", todayISO(),
                "dueDateISO", str(opts.get("dueDateISO")),
                "lines", lines,
                "totalPaisa", lng(svc.get("amountPaisa")),
                "paidPaisa", 0L,
                "status", "unpaid",
                "idempotencyKey", "svc|" + str(svc.get("id"))
        ));
        addRaw("challans", chal);

        // The service record is marked billed only after the line and challan are stored, so the
        // status guard above reflects a finished billing.
        svc.put("status", "billed");
        svc.put("challanId", chal.get("id"));
        touchSave("serviceRecords", svc);

        audit(actor, "service_billed", "serviceRecords", serviceRecordId,
                "سروس چالان " + str(chal.get("challanNo")));
        Result r = Result.ok(svc);
        r.challan = chal;
        return r;
    }

    // ───── WhatsApp-ready, template-based fee reminder ───────────────────
    // This only produces the outbound text and a wa.me link — the user
    // still has to open the link and tap send. Nothing is sent from here.
    public Map<String, Object> feeReminderText(Map<String, Object> d) {
        ensure();
        Map<String, Object> stu = get("students", str(d.get("studentId")));
        Map<String, Object> g = guardianFor(str(d.get("studentId")));
        // The trim keeps a missing first or last name from leaving a stray space. An unknown
        // student gives an empty name.
        String name = stu == null ? "" : (str(stu.get("firstName")) + " " + str(stu.get("lastName"))).trim();
        String text = "Fee reminder: " + name
                + " — outstanding " + fmtFull(lng(d.get("balancePaisa")))
                + " (" + str(d.get("challanNo"))
                + ", due " + (str(d.get("dueDateISO")).isEmpty() ? "—" : str(d.get("dueDateISO"))) + ")."
                + " — " + (str(settings.get("institutionName")).isEmpty() ? "School" : str(settings.get("institutionName")));
        String phone = g == null ? "" : str(g.get("phone"));
        return draft(
                "ok", true,
                "text", text,
                "guardianPhone", phone,
                "waLink", phone.isEmpty() ? "" : ("https://wa.me/" + waNum(phone) + "?text=" + urlEnc(text))
        );
    }

    // ───── deterministic anomaly alerts (never auto-corrective) ──────────
    // Rule-based alerts for reversed receipts, large pending expenses,
    // pending concessions, overdue challans, pending overtime and
    // high-priority open tickets.
    public List<Map<String, Object>> anomalyAlerts() {
        ensure();
        // An alert is added only when its count is above zero, so a quiet system returns an empty
        // list.
        List<Map<String, Object>> out = new ArrayList<>();

        long reversed = 0;
        for (Map<String, Object> p : live("feePayments")) {
            if ("reversed".equals(str(p.get("status")))) reversed++;
        }
        if (reversed > 0) out.add(draft("kind", "reversed_receipts", "count", reversed,
                "note", "منسوخ رسیدیں (rule-based)"));

        long largePendingExp = 0;
        for (Map<String, Object> e : live("expenses")) {
            if ("pending".equals(str(e.get("status")))
                    && lng(e.get("amountPaisa")) > lng(settings.get("expenseApprovalThresholdPaisa"))) {
                largePendingExp++;
            }
        }
        if (largePendingExp > 0) out.add(draft("kind", "large_pending_expenses", "count", largePendingExp,
                "note", "بڑے زیرِ منظوری اخراجات"));

        long pendingConc = 0;
        for (Map<String, Object> c : live("concessions")) {
            if ("pending".equals(str(c.get("status")))) pendingConc++;
        }
        if (pendingConc > 0) out.add(draft("kind", "pending_concessions", "count", pendingConc,
                "note", "زیرِ منظوری رعایتیں"));

        long overdue = 0, overduePaisa = 0;
        for (Map<String, Object> rec : defaulters()) {
            if (truthy(rec.get("overdue"))) { overdue++; overduePaisa += lng(rec.get("balancePaisa")); }
        }
        if (overdue > 0) out.add(draft("kind", "overdue_challans", "count", overdue,
                "amountPaisa", overduePaisa, "note", "مدت گزرے چالان"));

        long pendingOt = 0;
        for (Map<String, Object> o : live("overtimeRecords")) {
            if ("pending".equals(str(o.get("status")))) pendingOt++;
        }
        if (pendingOt > 0) out.add(draft("kind", "pending_overtime", "count", pendingOt,
                "note", "زیرِ منظوری اوور ٹائم"));

        long highTickets = 0;
        for (Map<String, Object> t : live("maintenanceTickets")) {
            // Any status other than "closed" counts as open.
            if (!"closed".equals(str(t.get("status"))) && "high".equals(str(t.get("priority")))) {
                highTickets++;
            }
        }
        if (highTickets > 0) out.add(draft("kind", "high_priority_tickets", "count", highTickets,
                "note", "اہم مینٹیننس ٹکٹ"));

        return out;
    }

    // ───── Early Warning Indicators (rules-based, never auto-decisive) ───
    // Deterministic rules over existing data (attendance %, overdue fees,
    // low percentage) that produce an indicator only — a human still
    // decides whether to act. Distinct from anomalyAlerts (institutional
    // summary) — this is per-student.
    public List<Map<String, Object>> earlyWarnings() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();

        // Sustained low attendance: last 10 student records (at least 5), <75% present.
        Map<String, List<Map<String, Object>>> attByStudent = new LinkedHashMap<>();
        for (Map<String, Object> r : live("attendanceRecords")) {
            if (!"student".equals(str(r.get("kind")))) continue;
            List<Map<String, Object>> arr = attByStudent.get(str(r.get("personId")));
            if (arr == null) { arr = new ArrayList<>(); attByStudent.put(str(r.get("personId")), arr); }
            arr.add(r);
        }
        for (Map.Entry<String, List<Map<String, Object>>> en : attByStudent.entrySet()) {
            List<Map<String, Object>> arr = en.getValue();
            // The window is the last 10 records in the order live() returns them. Fewer than 5
            // records are skipped.
            List<Map<String, Object>> recent = arr.subList(Math.max(0, arr.size() - 10), arr.size());
            if (recent.size() < 5) continue;
            long pres = 0;
            for (Map<String, Object> r : recent) if ("present".equals(str(r.get("status")))) pres++;
            double pct = (double) pres / recent.size() * 100;
            // The test is strictly below 75. So 6 present out of 8 (75%) is not flagged, while 7
            // out of 10 (70%) is.
            if (pct < 75) {
                out.add(draft("studentId", en.getKey(), "indicator", "attendance_drop",
                        "detail", "آخری " + recent.size() + " دنوں میں حاضری " + Math.round(pct) + "% — فیصلہ انسان کا ہے"));
            }
        }

        // Persistently overdue fees: an overdue challan at least 30 days past due.
        for (Map<String, Object> rec : defaulters()) {
            // Each qualifying defaulter record adds its own indicator, so a student can appear
            // more than once.
            if (truthy(rec.get("overdue")) && !str(rec.get("dueDateISO")).isEmpty()) {
                long daysOverdue = daysBetween(str(rec.get("dueDateISO")), todayISO());
                if (daysOverdue >= 30) {
                    out.add(draft("studentId", rec.get("studentId"), "indicator", "long_overdue_fees",
                            "detail", "فیس " + daysOverdue + " دن سے واجب — فیصلہ انسان کا ہے"));
                }
            }
        }

        // Poor academic trend: average published-mark percentage below 40% (at least 3 marks).
        Map<String, List<Map<String, Object>>> marksByStudent = new LinkedHashMap<>();
        for (Map<String, Object> m : live("marks")) {
            if (!"published".equals(str(m.get("status")))) continue;
            List<Map<String, Object>> arr = marksByStudent.get(str(m.get("studentId")));
            if (arr == null) { arr = new ArrayList<>(); marksByStudent.put(str(m.get("studentId")), arr); }
            arr.add(m);
        }
        for (Map.Entry<String, List<Map<String, Object>>> en : marksByStudent.entrySet()) {
            List<Map<String, Object>> arr = en.getValue();
            if (arr.size() < 3) continue;
            double sum = 0;
            // A mark with a total of zero or less counts as 0% but still counts toward the
            // average. For example, 30/100, 50/100 and 35/100 average 38.3%, which is flagged.
            for (Map<String, Object> m : arr) sum += (dbl(m.get("total")) > 0 ? (dbl(m.get("obtained")) / dbl(m.get("total")) * 100) : 0);
            double avg = sum / arr.size();
            if (avg < 40) {
                out.add(draft("studentId", en.getKey(), "indicator", "low_marks",
                        "detail", "شائع شدہ اوسط " + Math.round(avg) + "% — indicator صرف، فیصلہ انسان کا ہے"));
            }
        }

        return out;
    }

    // ───── executive summary / recovery insights ─────────────────────────
    // A deterministic aggregate over this module's own records — no LLM
    // call. The wording is computed from the same figures it returns.
    public Map<String, Object> executiveSummary(Map<String, Object> opts) {
        ensure();
        if (opts == null) opts = draft();
        String fromISO = str(opts.get("fromISO"));
        String toISO = opts.get("toISO") == null ? todayISO() : str(opts.get("toISO"));

        long collected = 0;
        for (Map<String, Object> p : live("feePayments")) {
            // Only posted payments count, so reversed receipts are excluded from collection.
            if ("posted".equals(str(p.get("status")))) collected += lng(p.get("amountPaisa"));
        }
        long outstanding = 0;
        for (Map<String, Object> rec : defaulters()) outstanding += lng(rec.get("balancePaisa"));

        Map<String, Object> attQuery = draft("kind", "student", "toISO", toISO);
        // An empty fromISO is left out of the query, and the text shows it as "ابتدا".
        if (!fromISO.isEmpty()) attQuery.put("fromISO", fromISO);
        Map<String, Object> att = attendanceReport(attQuery);

        long enrolled = 0;
        for (Map<String, Object> s : live("students")) if ("enrolled".equals(str(s.get("status")))) enrolled++;
        long activeStaff = 0;
        for (Map<String, Object> s : live("staff")) if ("active".equals(str(s.get("status")))) activeStaff++;

        StringBuilder t = new StringBuilder();
        t.append("ادارہ: ").append(str(settings.get("institutionName")).isEmpty() ? "—" : str(settings.get("institutionName"))).append('\n');
        t.append("طلبہ (داخل): ").append(enrolled).append(" · اسٹاف (فعال): ").append(activeStaff).append('\n');
        t.append("کل فیس وصولی: ").append(fmtFull(collected)).append(" · بقایا: ").append(fmtFull(outstanding)).append('\n');
        t.append("حاضری شرح (").append(fromISO.isEmpty() ? "ابتدا" : fromISO).append(" تا ").append(toISO).append("): ").append(att.get("rate")).append("%").append('\n');
        // The dashboard and anomalyAlerts are recomputed on every call.
        t.append("زیرِ منظوری: ").append(lng(dashboard().get("pendingApprovals"))).append(" · الرٹس: ").append(anomalyAlerts().size());
        Map<String, Object> summary = draft("ok", true, "text", t.toString(),
                "method", "deterministic aggregate over module records (no LLM, no individual child data)",
                "source", "school module records");
        summary.put("range", draft("fromISO", fromISO, "toISO", toISO));
        summary.put("figures", draft("collectionPaisa", collected,
                "outstandingPaisa", outstanding, "attendanceRate", att.get("rate")));
        return summary;
    }

    public Map<String, Object> feeRecoveryInsights() {
        ensure();
        List<Map<String, Object>> dn = defaulters();
        long outstanding = 0;
        for (Map<String, Object> d : dn) outstanding += lng(d.get("balancePaisa"));
        long overduePaisa = 0, overdueCount = 0;
        for (Map<String, Object> d : dn) {
            if (truthy(d.get("overdue"))) { overdueCount++; overduePaisa += lng(d.get("balancePaisa")); }
        }
        long totalCharged = 0;
        // Every live challan counts toward the total, whatever its status.
        for (Map<String, Object> ch : live("challans")) totalCharged += lng(ch.get("totalPaisa"));
        // Percentage rounded to one decimal place.
        double recoveryRate = totalCharged > 0 ? Math.round((double) (totalCharged - outstanding) / totalCharged * 1000) / 10.0 : 0;

        StringBuilder t = new StringBuilder();
        t.append("فیس ریکوری شرح: ").append(recoveryRate).append("%").append('\n');
        t.append("کل بقایا: ").append(fmtFull(outstanding)).append(" (").append(dn.size()).append(" چالان)").append('\n');
        t.append("مدت گزرا بقایا: ").append(fmtFull(overduePaisa)).append(" (").append(overdueCount).append(" چالان)");
        return draft("ok", true, "text", t.toString(),
                "method", "deterministic aggregate over challans/payments (no LLM)",
                "recoveryRate", recoveryRate,
                "outstandingPaisa", outstanding, "overduePaisa", overduePaisa,
                "defaulterCount", (long) dn.size());
    }

    // ───── ports ─────────────────────────────────────────────────────────

    /** Storage for record tables and key-value entries. */
    public interface Store {
        List<Map<String, Object>> all(String k);

        void put(String k, Map<String, Object> rec);

        void remove(String k, String id);

        String getKv(String k);

        void putKv(String k, String v);
    }

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;
        public Map<String, Object> data;
        public long count;
        public long updated;
        public List<Map<String, Object>> records;
        public List<Map<String, Object>> stops;
        public List<Map<String, Object>> created;
        public List<Map<String, Object>> questions;
        public Map<String, Object> mark;
        public long addedPaisa;
        public long finePaisa;
        public List<Map<String, Object>> notices;
        public Map<String, Object> staff;
        public Map<String, Object> journal;
        public Map<String, Object> challan;
        public List<Object> skipped;

        /**
         * The factories set only ok plus either record or error. Every other field stays null or
         * zero unless the caller fills it in.
         */
        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }

        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    /** In-memory {@link Store}; records are copied in and out. */
    public static final class MemoryStore implements Store {
        public final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
        public final Map<String, String> kv = new HashMap<>();

        public List<Map<String, Object>> all(String k) {
            List<Map<String, Object>> out = new ArrayList<>();
            LinkedHashMap<String, Map<String, Object>> t = tables.get(k);
            // Copies are returned, so changing a returned record does not change the table until
            // it is put back.
            if (t != null) for (Map<String, Object> r : t.values()) out.add(MmJson.copy(r));
            return out;
        }

        public void put(String k, Map<String, Object> rec) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(k);
            if (t == null) { t = new LinkedHashMap<>(); tables.put(k, t); }
            // Records are keyed by their id string. Putting an id that already exists replaces the
            // stored copy but keeps its original position.
            t.put(MmCore.str(rec.get("id")), MmJson.copy(rec));
        }

        public void remove(String k, String id) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(k);
            // Removing from an unknown table, or removing an unknown id, does nothing.
            if (t != null) t.remove(id);
        }

        /**
         * Returns null for a key that was never set.
         */
        public String getKv(String k) { return kv.get(k); }

        public void putKv(String k, String v) { kv.put(k, v); }
    }
}
