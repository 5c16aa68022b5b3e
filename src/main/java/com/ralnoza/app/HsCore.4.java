package com.ralnoza.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HsCore {

    // ── Result ────────────────────────────────────────────────────────
    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;

        static Result of(Map<String, Object> rec) { Result r = new Result(); r.ok = true; r.record = rec; return r; }
        static Result err(String e) { Result r = new Result(); r.ok = false; r.error = e; return r; }
        Result with(String key, Object val) {
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(key, val); return this;
        }
    }

    // ── Refund–Approval chain ─────────────────────────────────────────
    /** A collector raises a refund request; it stays pending until an approver decides it. */
    public Result requestRefund(Map<String, Object> req, String actor) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        Map<String, Object> rcp = findLive("receipts", str(req.get("receiptId")));
        if (rcp == null) return Result.err("receipt_not_found");
        if (!"posted".equals(str(rcp.get("status")))) return Result.err("receipt_not_posted");
        if (!reasonKnown(str(req.get("reasonCode")))) return Result.err("reason_code_required");
        long amt = lng(req.get("amountPaisa"));
        long refundable = lng(rcp.get("amountPaisa")) - lng(rcp.get("refundedPaisa"));
        // The refundable balance is what the receipt still holds after earlier refunds. For
        // example, a 50000 receipt with 20000 already refunded leaves 30000, so the amount must be
        // 1 to 30000. The error carries that limit back to the caller.
        if (amt <= 0 || amt > refundable) return Result.err("invalid_amount").with("refundablePaisa", refundable);
        Map<String, Object> ap = new LinkedHashMap<>();
        ap.put("type", "refund"); ap.put("refType", "receipt"); ap.put("refId", rcp.get("id"));
        ap.put("amountPaisa", amt); ap.put("reasonCode", req.get("reasonCode"));
        ap.put("requestedBy", actor == null ? "" : actor); ap.put("requesterRole", role());
        ap.put("status", "pending"); ap.put("decidedBy", ""); ap.put("decidedAt", null);
        // Only an approval record is written here. No money moves and no totals change until
        // decideApproval approves it.
        ap = mkRec("happr", ap);
        addRec("approvals", ap);
        audit(actor, "approval_request_refund", "approvals", str(ap.get("id")),
            "ریفنڈ درخواست " + fmtFull(amt) + " — " + str(rcp.get("receiptNo")), ap);
        return Result.of(ap).with("pending", Boolean.TRUE);
    }

    private Result applyRefund(Map<String, Object> rcp, long amt, String approvalId, String actor) {
        Map<String, Object> inv = findLive("invoices", str(rcp.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("receiptId", rcp.get("id")); ref.put("invoiceId", inv.get("id"));
        ref.put("patientId", inv.get("patientId")); ref.put("amountPaisa", amt);
        // Left empty here. decideApproval stamps the approval's reason code onto this record after
        // it is stored and saves it again.
        ref.put("reasonCode", ""); ref.put("approvalId", approvalId);
        ref.put("status", "posted"); ref.put("journalId", null); ref.put("by", actor == null ? "" : actor);
        ref = mkRec("href", ref);
        Map<String, Object> je = new LinkedHashMap<>();
        je.put("dateISO", todayISO()); je.put("memo", "Refund " + str(rcp.get("receiptNo")));
        je.put("sourceType", "refund"); je.put("sourceId", ref.get("id"));
        // The two lines carry the same amount on opposite sides, so the entry balances. The second
        // account depends on the receipt's payment method.
        je.put("lines", jlines(jline("4950", amt, 0), jline(cashCode(str(rcp.get("method"))), 0, amt)));
        // The journal is posted before the refund is stored and before any total changes. If
        // posting fails, nothing else is written.
        Result jr = postJournal(je, actor);
        if (!jr.ok) return jr;
        // The journal id is set before addRec so the stored refund links to its entry.
        ref.put("journalId", jr.record.get("id"));
        addRec("refunds", ref);
        // Both the receipt and its invoice accumulate refundedPaisa. The receipt total is what
        // later refund requests are checked against.
        rcp.put("refundedPaisa", lng(rcp.get("refundedPaisa")) + amt);
        touchSave("receipts", rcp);
        inv.put("refundedPaisa", lng(inv.get("refundedPaisa")) + amt);
        refreshSave(inv);
        audit(actor, "refund_apply", "refunds", str(ref.get("id")),
            "ریفنڈ " + fmtFull(amt) + " — " + str(rcp.get("receiptNo")), ref);
        return Result.of(ref).with("invoice", inv).with("journal", jr.record);
    }

    /** Approve or reject a pending approval request. */
    public Result decideApproval(String id, String decision, String actor) {
        ensure();
        if (!canApprove()) return Result.err("forbidden");
        Map<String, Object> ap = findLive("approvals", id);
        if (ap == null) return Result.err("not_found");
        if (!"pending".equals(str(ap.get("status")))) return Result.err("not_pending");
        if (!"approve".equals(decision) && !"reject".equals(decision)) return Result.err("invalid_decision");
        // Separation of duties: requester cannot be the decider (owner exempt).
        if (!str(ap.get("requestedBy")).isEmpty() && actor != null && actor.equals(str(ap.get("requestedBy")))
            && !"owner".equals(role())) return Result.err("separation_of_duties");

        Result applied = null;
        // Rejection returns early and never touches invoices, receipts or the ledger.
        if ("reject".equals(decision)) {
            ap.put("status", "rejected"); ap.put("decidedBy", actor == null ? "" : actor);
            ap.put("decidedAt", nowIso());
            touchSave("approvals", ap);
            audit(actor, "approval_reject", "approvals", str(ap.get("id")),
                "درخواست مسترد " + str(ap.get("type")), null);
            return Result.of(ap);
        }
        String type = str(ap.get("type"));
        if ("discount".equals(type) || "free_service".equals(type)) {
            Map<String, Object> inv = findLive("invoices", str(ap.get("refId")));
            if (inv == null) return Result.err("invoice_not_found");
            // The discount may not exceed what remains after discounts already on the invoice.
            if (lng(ap.get("amountPaisa")) > lng(inv.get("grossPaisa")) - lng(inv.get("discountPaisa")))
                return Result.err("discount_exceeds_gross");
            applied = applyDiscount(inv, lng(ap.get("amountPaisa")), str(ap.get("id")), actor);
            if (!applied.ok) return applied;
        } else if ("refund".equals(type)) {
            Map<String, Object> rcp = findLive("receipts", str(ap.get("refId")));
            if (rcp == null) return Result.err("receipt_not_found");
            // The refundable balance is checked again because other refunds may have been applied
            // since the request was raised.
            if (lng(ap.get("amountPaisa")) > lng(rcp.get("amountPaisa")) - lng(rcp.get("refundedPaisa")))
                return Result.err("invalid_amount");
            applied = applyRefund(rcp, lng(ap.get("amountPaisa")), str(ap.get("id")), actor);
            if (!applied.ok) return applied;
            // Stamp reason code on the refund record.
            if (applied.record != null) { applied.record.put("reasonCode", ap.get("reasonCode")); save("refunds", applied.record); }
        }
        // This line is reached only after the apply step succeeded. A failed apply leaves the
        // approval pending so it can be decided again. Types other than discount, free_service and
        // refund are approved with applied left null.
        ap.put("status", "approved"); ap.put("decidedBy", actor == null ? "" : actor);
        ap.put("decidedAt", nowIso());
        touchSave("approvals", ap);
        audit(actor, "approval_approve", "approvals", str(ap.get("id")),
            "درخواست منظور " + type + " " + fmtFull(lng(ap.get("amountPaisa"))), ap);
        return Result.of(ap).with("applied", applied);
    }

    // ── Doctor payments ───────────────────────────────────────────────
    public Result recordDoctorPayment(Map<String, Object> b, String actor) {
        ensure();
        if (!canPayout()) return Result.err("forbidden");
        Map<String, Object> doc = findLive("practitioners", str(b.get("practitionerId")));
        if (doc == null) return Result.err("practitioner_not_found");
        long amt = lng(b.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        // The method defaults to "bank" only when the key is absent.
        String method = b.get("method") != null ? str(b.get("method")) : "bank";
        Map<String, Object> pay = new LinkedHashMap<>();
        pay.put("practitionerId", doc.get("id")); pay.put("amountPaisa", amt);
        pay.put("method", method); pay.put("dateISO", b.get("dateISO") != null ? str(b.get("dateISO")) : todayISO());
        pay.put("note", str(b.get("note"))); pay.put("paidBy", actor == null ? "" : actor);
        pay.put("journalId", null);
        pay = mkRec("hpay", pay);
        Map<String, Object> je = new LinkedHashMap<>();
        je.put("dateISO", pay.get("dateISO")); je.put("memo", "Doctor payment " + str(doc.get("name")));
        je.put("sourceType", "doctorPayment"); je.put("sourceId", pay.get("id"));
        je.put("lines", jlines(jline("5000", amt, 0), jline(cashCode(method), 0, amt)));
        Result jr = postJournal(je, actor);
        // If posting fails, no payment record is stored.
        if (!jr.ok) return jr;
        pay.put("journalId", jr.record.get("id"));
        addRec("doctorPayments", pay);
        audit(actor, "doctor_payment", "doctorPayments", str(pay.get("id")),
            "ڈاکٹر ادائیگی " + str(doc.get("name")) + " " + fmtFull(amt), pay);
        return Result.of(pay).with("journal", jr.record);
    }

    // ── Cohort engine ─────────────────────────────────────────────────
    /** Non-draft, non-void invoices of a doctor's finalized encounters in a date range. */
    public List<Map<String, Object>> cohortInvoices(String practitionerId, String fromISO, String toISO) {
        List<String> encIds = new ArrayList<>();
        for (Map<String, Object> e : live("encounters")) {
            // yyyy-MM-dd strings sort the same way as the dates they hold, so string comparison
            // gives an inclusive range on both ends.
            if (practitionerId.equals(str(e.get("practitionerId")))
                && "finalized".equals(str(e.get("status")))
                && str(e.get("dateISO")).compareTo(fromISO) >= 0
                && str(e.get("dateISO")).compareTo(toISO) <= 0) encIds.add(str(e.get("id")));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> inv : live("invoices")) {
            if (encIds.contains(str(inv.get("encounterId"))) && !"draft".equals(str(inv.get("status"))) && !"void".equals(str(inv.get("status")))) out.add(inv);
        }
        return out;
    }

    private Map<String, Object> shareForCohort(String practitionerId, List<Map<String, Object>> invoices, String fromISO, String toISO) {
        long gross = 0, disc = 0, refunded = 0, collected = 0, grossBase = 0, netBase = 0, pending = 0;
        long settled = 0, free = 0;
        for (Map<String, Object> inv : invoices) {
            // Net collection per invoice is payments minus refunds.
            long paidNet = lng(inv.get("paidPaisa")) - lng(inv.get("refundedPaisa"));
            gross += lng(inv.get("grossPaisa")); disc += lng(inv.get("discountPaisa"));
            refunded += lng(inv.get("refundedPaisa")); collected += paidNet;
            long net = lng(inv.get("netPaisa"));
            // Comped invoices still count toward gross, discounts, refunds and collected, because
            // those totals are added before the continue. They count toward neither settled nor
            // pending.
            if (net == 0 && lng(inv.get("grossPaisa")) > 0) { free++; continue; } // comped → no consultation share
            // Settled means net collection exactly equals net. A partial payment adds its
            // shortfall to pending; for example, net 1000 with 600 paid adds 400. An overpayment
            // adds nothing to pending and is not settled.
            if (net > 0 && paidNet == net) { settled++; grossBase += lng(inv.get("grossPaisa")); netBase += net; }
            else pending += Math.max(0, net - paidNet);
        }
        long share = 0, rent = 0, salary = 0;
        // The contract in force at toISO prices the whole range.
        Map<String, Object> con = activeContract(practitionerId, toISO);
        String rule = "none";
        if (con != null) {
            rule = str(con.get("type"));
            // The rate times the settled visits. For example, 50000 × 3 gives 150000. Unsettled
            // and comped visits earn nothing.
            if ("per_consultation".equals(rule)) share = lng(con.get("perConsultPaisa")) * settled;
            else if ("percentage".equals(rule)) {
                long base = "grossCollected".equals(str(con.get("shareBase"))) ? grossBase : netBase;
                // The percentage result is rounded to the nearest paisa. For example, a base of
                // 123450 at 12.5 gives 15431.25, which becomes 15431.
                share = Math.round(base * dbl(con.get("sharePct")) / 100.0);
            } else if ("hybrid".equals(rule)) {
                long base = "grossCollected".equals(str(con.get("shareBase"))) ? grossBase : netBase;
                // The doctor receives the larger of the guarantee and the percentage share.
                share = Math.max(lng(con.get("guaranteePaisa")), Math.round(base * dbl(con.get("sharePct")) / 100.0));
            } else if ("clinic_rent".equals(rule)) {
                // Per-session rent counts every invoice in the cohort, including comped and
                // unsettled ones.
                rent = "session".equals(str(con.get("rentPeriod"))) ? lng(con.get("rentPaisa")) * invoices.size() : lng(con.get("rentPaisa")) * monthSpan(fromISO, toISO);
            } else if ("salary".equals(rule)) salary = lng(con.get("salaryPaisa")) * monthSpan(fromISO, toISO);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("visits", (long) invoices.size()); r.put("settledCount", settled); r.put("freeCount", free);
        r.put("grossPaisa", gross); r.put("discountsPaisa", disc); r.put("refundsPaisa", refunded);
        r.put("collectedPaisa", collected); r.put("grossBasePaisa", grossBase); r.put("netBasePaisa", netBase);
        r.put("pendingPaisa", pending);
        r.put("doctorSharePaisa", share);
        // Rent and salary are not deducted here. When a guarantee exceeds collections, this value
        // is negative.
        r.put("hospitalSharePaisa", collected - share);
        r.put("rentDuePaisa", rent); r.put("salaryDuePaisa", salary);
        r.put("rule", rule);
        r.put("contractId", con != null ? con.get("id") : null);
        return r;
    }

    /**
     * This counts calendar months inclusively from the yyyy-MM prefixes; days are ignored. January
     * to March of the same year gives 3. A range that runs backwards clamps to 1. Input without a
     * "-" separator throws.
     */
    static long monthSpan(String fromISO, String toISO) {
        String[] a = str(fromISO).split("-"), b = str(toISO).split("-");
        long months = (Long.parseLong(b[0]) - Long.parseLong(a[0])) * 12 + (Long.parseLong(b[1]) - Long.parseLong(a[1])) + 1;
        return Math.max(1, months);
    }

    /**
     * If the input fails to parse, it is returned unchanged. The first of a month rolls back to
     * the last day of the previous month.
     */
    static String dayBefore(String dateISO) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = f.parse(dateISO); Calendar c = Calendar.getInstance(); c.setTime(d);
            c.add(Calendar.DAY_OF_MONTH, -1); return f.format(c.getTime());
        } catch (Exception e) { return dateISO; }
    }

    /** Doctor statement for a period: opening balance + share − payments = closing. */
    public Map<String, Object> doctorStatement(String practitionerId, String fromISO, String toISO) {
        // Opening = earned up to the day before fromISO minus paid before fromISO
        String prevEnd = dayBefore(fromISO);
        // The lowest possible date pulls in every encounter before the period.
        List<Map<String, Object>> priorInv = cohortInvoices(practitionerId, "0000-01-01", prevEnd);
        Map<String, Object> priorShare = shareForCohort(practitionerId, priorInv, "0000-01-01", prevEnd);
        long priorPaid = 0;
        List<Object> periodPayments = new ArrayList<>();
        long paidInPeriod = 0;
        for (Map<String, Object> p : live("doctorPayments")) {
            if (!practitionerId.equals(str(p.get("practitionerId")))) continue;
            // Payments before fromISO reduce the opening balance. Payments from fromISO through
            // toISO are listed in the period, and later ones are ignored.
            if (str(p.get("dateISO")).compareTo(fromISO) < 0) priorPaid += lng(p.get("amountPaisa"));
            else if (str(p.get("dateISO")).compareTo(toISO) <= 0) { periodPayments.add(p); paidInPeriod += lng(p.get("amountPaisa")); }
        }
        long opening = lng(priorShare.get("doctorSharePaisa")) - priorPaid;
        Map<String, Object> share = shareForCohort(practitionerId, cohortInvoices(practitionerId, fromISO, toISO), fromISO, toISO);
        // For example, an opening of 20000 plus a share of 150000 minus 100000 paid gives a
        // closing balance of 70000.
        long closing = opening + lng(share.get("doctorSharePaisa")) - paidInPeriod;
        // The statement copies the share map, so its keys appear alongside the balance fields.
        Map<String, Object> st = new LinkedHashMap<>(share);
        st.put("practitionerId", practitionerId); st.put("fromISO", fromISO); st.put("toISO", toISO);
        st.put("previousBalancePaisa", opening); st.put("paidPaisa", paidInPeriod);
        st.put("payments", periodPayments); st.put("closingPayablePaisa", closing);
        return st;
    }

    // ── Dashboard ─────────────────────────────────────────────────────
    public Map<String, Object> dashboard(String dateISO) {
        String d = dateISO != null ? dateISO : todayISO();
        // The yyyy-MM prefix selects month-to-date.
        String month = d.length() >= 7 ? d.substring(0, 7) : d;
        long today = 0, mtd = 0, refToday = 0, refMtd = 0;
        List<Map<String, Object>> posted = new ArrayList<>();
        for (Map<String, Object> r : live("receipts")) if ("posted".equals(str(r.get("status")))) posted.add(r);
        for (Map<String, Object> r : posted) {
            // The first ten characters of createdAt are taken as the day. Shorter values become ""
            // and match no day or month.
            String when = str(r.get("createdAt")).length() >= 10 ? str(r.get("createdAt")).substring(0, 10) : "";
            if (when.equals(d)) today += lng(r.get("amountPaisa"));
            if (when.length() >= 7 && when.substring(0, 7).equals(month)) mtd += lng(r.get("amountPaisa"));
        }
        // Refunds are bucketed by their own creation day, not by the day of the receipt they
        // reverse.
        for (Map<String, Object> r : live("refunds")) {
            String when = str(r.get("createdAt")).length() >= 10 ? str(r.get("createdAt")).substring(0, 10) : "";
            if (when.equals(d)) refToday += lng(r.get("amountPaisa"));
            if (when.length() >= 7 && when.substring(0, 7).equals(month)) refMtd += lng(r.get("amountPaisa"));
        }
        List<Map<String, Object>> encToday = new ArrayList<>();
        for (Map<String, Object> e : live("encounters")) if (d.equals(str(e.get("dateISO")))) encToday.add(e);
        List<Object> doctorWise = new ArrayList<>();
        for (Map<String, Object> doc : live("practitioners")) {
            long visits = 0, finalized = 0, coll = 0;
            for (Map<String, Object> e : encToday) if (str(doc.get("id")).equals(str(e.get("practitionerId")))) { visits++; if ("finalized".equals(str(e.get("status")))) finalized++; }
            List<String> invIds = new ArrayList<>();
            for (Map<String, Object> inv : live("invoices")) if (str(doc.get("id")).equals(str(inv.get("practitionerId")))) invIds.add(str(inv.get("id")));
            // A doctor's collection follows the invoice's practitionerId and the day the receipt
            // was created.
            for (Map<String, Object> r : posted) if (invIds.contains(str(r.get("invoiceId"))) && (str(r.get("createdAt")).length() >= 10 && str(r.get("createdAt")).substring(0, 10).equals(d))) coll += lng(r.get("amountPaisa"));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("practitionerId", doc.get("id")); row.put("name", doc.get("name"));
            row.put("visits", visits); row.put("finalized", finalized); row.put("collectedPaisa", coll);
            doctorWise.add(row);
        }
        long newPatients = 0, waiting = 0, fin = 0;
        for (Map<String, Object> p : live("patients")) if (str(p.get("createdAt")).length() >= 10 && str(p.get("createdAt")).substring(0, 10).equals(d)) newPatients++;
        for (Map<String, Object> t : live("queueTokens")) if (d.equals(str(t.get("dateISO"))) && "waiting".equals(str(t.get("status")))) waiting++;
        for (Map<String, Object> e : encToday) if ("finalized".equals(str(e.get("status")))) fin++;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dateISO", d); out.put("collectionsTodayPaisa", today - refToday);
        out.put("collectionsMTDPaisa", mtd - refMtd); out.put("patientsTotal", (long) live("patients").size());
        out.put("patientsToday", newPatients); out.put("encountersToday", (long) encToday.size());
        out.put("encountersFinalizedToday", fin); out.put("queueWaiting", waiting);
        out.put("doctorWise", doctorWise);
        // Lab, ward, OT and pharmacy figures
        long labPending = 0, labPendingVerify = 0;
        // Any order that is neither completed nor cancelled counts as pending.
        for (Map<String, Object> lo : live("labOrders")) { String s = str(lo.get("status")); if (!"completed".equals(s) && !"cancelled".equals(s)) labPending++; }
        for (Map<String, Object> lr : live("labResults")) if ("entered".equals(str(lr.get("status")))) labPendingVerify++;
        long admToday = 0, disToday = 0, adCurrent = 0, otToday = 0, bedsOcc = 0, bedsTotal = (long) live("beds").size();
        for (Map<String, Object> a : live("admissions")) {
            if ("admitted".equals(str(a.get("status")))) adCurrent++;
            if (d.equals(str(a.get("admitDateISO")))) admToday++;
            if ("discharged".equals(str(a.get("status"))) && str(a.get("dischargeAt")).length() >= 10 && str(a.get("dischargeAt")).substring(0, 10).equals(d)) disToday++;
        }
        for (Map<String, Object> ot : live("otCases")) if (d.equals(str(ot.get("scheduledDateISO"))) && !"cancelled".equals(str(ot.get("status")))) otToday++;
        for (Map<String, Object> bd : live("beds")) if ("occupied".equals(str(bd.get("status")))) bedsOcc++;
        long stockValue = 0;
        // Negative quantities are clamped to zero so they do not reduce the stock value.
        for (Map<String, Object> sb : stockBatches(null)) stockValue += Math.max(0, lng(sb.get("qty"))) * lng(sb.get("unitCostPaisa"));
        long dispToday = 0;
        for (Map<String, Object> dp : live("dispenses")) if ("hospital".equals(str(dp.get("kind"))) && d.equals(str(dp.get("dateISO")))) dispToday++;
        out.put("labPending", labPending); out.put("labResultsPendingVerify", labPendingVerify);
        out.put("admissionsCurrent", adCurrent); out.put("admissionsToday", admToday);
        out.put("dischargesToday", disToday); out.put("otToday", otToday);
        out.put("bedsOccupied", bedsOcc); out.put("bedsTotal", bedsTotal);
        out.put("pharmacyStockValuePaisa", stockValue); out.put("dispensesToday", dispToday);
        return out;
    }

}
