package com.ralnoza.app;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Clinical encounters, invoices, receipts and discounts. Money amounts are in paisa. */
public final class HsCore {
    public static final String[] REASON_CODES = {"patient_request", "charity", "staff", "correction", "emergency", "other"};
    private Map<String, Object> countersF;

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;
        static Result of(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String code) { Result x = new Result(); x.ok = false; x.error = code; return x; }
        /**
         * extra is created on first use and keeps insertion order.
         */
        Result with(String k, Object v) {
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(k, v);
            return this;
        }
    }

    // ---------- clinical ----------

    public Result updateEncounterClinical(String encId, Map<String, Object> changes, String userId) {
        ensure();
        Map<String, Object> e = findLive("encounters", encId);
        if (e == null) return Result.err("not_found");
        if (!canClinical(e)) return Result.err("forbidden");
        // Once finalized, an encounter is changed only through addAddendum.
        if (!"open".equals(str(e.get("status")))) return Result.err("encounter_finalized_use_addendum");
        // Fields are only replaced with non-null values, so this method cannot clear them.
        if (changes.get("chiefComplaint") != null) e.put("chiefComplaint", changes.get("chiefComplaint"));
        if (changes.get("vitals") instanceof Map) {
            // Vitals and note are merged key by key, so keys missing from changes keep their old
            // values.
            Map<String, Object> v = new LinkedHashMap<>(mapOf(e.get("vitals")));
            v.putAll(mapOf(changes.get("vitals")));
            e.put("vitals", v);
        }
        if (changes.get("note") instanceof Map) {
            Map<String, Object> n = new LinkedHashMap<>(mapOf(e.get("note")));
            n.putAll(mapOf(changes.get("note")));
            e.put("note", n);
        }
        if (changes.get("diagnosisText") != null) e.put("diagnosisText", changes.get("diagnosisText"));
        touchSave("encounters", e);
        audit(userId, "encounter_clinical_update", "encounters", str(e.get("id")),
                "طبی نوٹ " + str(e.get("encounterNo")), e);
        return Result.of(e);
    }

    public Result finalizeEncounter(String encId, String userId) {
        ensure();
        Map<String, Object> e = findLive("encounters", encId);
        if (e == null) return Result.err("not_found");
        if (!canClinical(e)) return Result.err("forbidden");
        if (!"open".equals(str(e.get("status")))) return Result.err("already_finalized");
        e.put("status", "finalized");
        e.put("finalizedBy", userId == null ? "" : userId);
        e.put("finalizedAt", nowIso());
        touchSave("encounters", e);
        // The linked queue token is closed only if it is still found.
        if (e.get("tokenId") != null) {
            Map<String, Object> tk = findLive("queueTokens", str(e.get("tokenId")));
            if (tk != null) { tk.put("status", "done"); touchSave("queueTokens", tk); }
        }
        audit(userId, "encounter_finalize", "encounters", str(e.get("id")),
                "وزٹ مکمل " + str(e.get("encounterNo")), e);
        return Result.of(e);
    }

    public Result addAddendum(String encId, String text, String userId) {
        ensure();
        Map<String, Object> e = findLive("encounters", encId);
        if (e == null) return Result.err("not_found");
        if (!canClinical(e)) return Result.err("forbidden");
        if (!"finalized".equals(str(e.get("status")))) return Result.err("not_finalized");
        if (text == null || text.trim().isEmpty()) return Result.err("text_required");
        // Addenda are appended to a copy of the list; existing entries are never changed.
        List<Object> add = new ArrayList<>(listOf(e.get("addenda")));
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("by", userId == null ? "" : userId);
        a.put("role", role());
        a.put("at", nowIso());
        a.put("text", text.trim());
        add.add(a);
        e.put("addenda", add);
        touchSave("encounters", e);
        audit(userId, "encounter_addendum", "encounters", str(e.get("id")),
                "اضافہ (addendum) " + str(e.get("encounterNo")), e);
        return Result.of(e);
    }

    // ---------- billing ----------

    public static long invoiceBalance(Map<String, Object> inv) {
        // Refunds raise the balance again. Example: net 10000, paid 10000, refunded 2000 gives a
        // balance of 2000.
        return lng(inv.get("netPaisa")) - lng(inv.get("paidPaisa")) + lng(inv.get("refundedPaisa"));
    }

    private Map<String, Object> refreshInvoice(Map<String, Object> inv) {
        long gross = 0;
        for (Map<String, Object> l : listMaps(inv.get("lines"))) gross += lng(l.get("amountPaisa"));
        inv.put("grossPaisa", gross);
        inv.put("netPaisa", gross - lng(inv.get("discountPaisa")));
        long bal = invoiceBalance(inv);
        String st = str(inv.get("status"));
        // Draft and void invoices keep their status; every other status is derived from the
        // amounts. A fully discounted invoice with nothing paid (gross 5000, discount 5000) counts
        // as paid.
        if (!"draft".equals(st) && !"void".equals(st)) {
            if (bal <= 0 && lng(inv.get("paidPaisa")) > 0) st = "paid";
            else if (bal <= 0 && gross > 0 && lng(inv.get("discountPaisa")) >= gross) st = "paid";
            else if (lng(inv.get("paidPaisa")) > 0) st = "partial";
            else st = "open";
            inv.put("status", st);
        }
        // This updates only the in-memory record; callers that need it stored use refreshSave.
        touch(inv);
        return inv;
    }

    private void refreshSave(Map<String, Object> inv) {
        refreshInvoice(inv);
        save("invoices", inv);
    }

    public Result createInvoice(Map<String, Object> p, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> e = findLive("encounters", str(p.get("encounterId")));
        if (e == null) return Result.err("encounter_not_found");
        // At most one non-void invoice per encounter; the existing id is returned in extra.
        for (Map<String, Object> iv : live("invoices")) {
            if (str(e.get("id")).equals(str(iv.get("encounterId")))
                    && !"void".equals(str(iv.get("status")))) {
                Result r = Result.err("invoice_exists");
                r.with("invoiceId", iv.get("id"));
                return r;
            }
        }
        Map<String, Object> d = findLive("practitioners", str(e.get("practitionerId")));
        List<Object> lines = new ArrayList<>();
        long consult = lng(e.get("consultFeePaisa"));
        if (consult > 0) { // a zero consultation fee adds no line
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("kind", "consultation");
            l.put("refId", e.get("id"));
            // If the practitioner is not found, the label ends with an empty name.
            l.put("label", "Consultation — " + (d != null ? str(d.get("name")) : ""));
            l.put("qty", 1L);
            l.put("ratePaisa", lng(e.get("consultFeePaisa")));
            l.put("amountPaisa", lng(e.get("consultFeePaisa")));
            lines.add(l);
        }
        Map<String, Object> inv = new LinkedHashMap<>();
        inv.put("invoiceNo", null);
        inv.put("patientId", e.get("patientId"));
        inv.put("encounterId", e.get("id"));
        inv.put("practitionerId", e.get("practitionerId"));
        inv.put("dateISO", todayISO());
        inv.put("lines", lines);
        inv.put("grossPaisa", 0L);
        inv.put("discountPaisa", 0L);
        inv.put("discountApprovalId", null);
        inv.put("netPaisa", 0L);
        inv.put("paidPaisa", 0L);
        inv.put("refundedPaisa", 0L);
        inv.put("status", "draft");
        inv.put("journalId", null);
        inv.put("createdBy", userId != null ? userId : "");
        inv = mkRec("hinv", inv);
        // This fills gross and net from the consultation line; the status stays draft.
        refreshInvoice(inv);
        addRec("invoices", inv);
        audit(userId, "invoice_create", "invoices", str(inv.get("id")),
                "انوائس مسودہ " + str(e.get("encounterNo")), inv);
        return Result.of(inv);
    }

    public Result addInvoiceLine(String invoiceId, Map<String, Object> p, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", invoiceId);
        if (inv == null) return Result.err("not_found");
        if (!"draft".equals(str(inv.get("status")))) return Result.err("invoice_finalized");
        Map<String, Object> line = new LinkedHashMap<>();
        if (p.get("serviceId") != null && !str(p.get("serviceId")).isEmpty()) {
            Map<String, Object> s = findLive("serviceCatalog", str(p.get("serviceId")));
            if (s == null) return Result.err("service_not_found");
            // A missing, zero or negative quantity becomes 1.
            long qty = Math.max(1, lng(p.get("qty") == null ? 1 : p.get("qty")));
            line.put("kind", "service");
            line.put("refId", s.get("id"));
            line.put("label", s.get("name"));
            line.put("qty", qty);
            // The catalog price is copied into the line, so later price changes do not alter it.
            line.put("ratePaisa", lng(s.get("pricePaisa")));
            // For example, 2500 at qty 3 gives 7500.
            line.put("amountPaisa", lng(s.get("pricePaisa")) * qty);
        } else {
            long rate = lng(p.get("ratePaisa"));
            long qty = Math.max(1, lng(p.get("qty") == null ? 1 : p.get("qty")));
            // A manual line needs a label. A zero rate is allowed but a negative one is not.
            if (str(p.get("label")).trim().isEmpty() || rate < 0) return Result.err("invalid_line");
            line.put("kind", "service");
            line.put("refId", null);
            line.put("label", str(p.get("label")).trim());
            line.put("qty", qty);
            line.put("ratePaisa", rate);
            line.put("amountPaisa", rate * qty);
        }
        List<Object> lines = new ArrayList<>(listOf(inv.get("lines")));
        lines.add(line);
        inv.put("lines", lines);
        refreshSave(inv);
        audit(userId, "invoice_line_add", "invoices", str(inv.get("id")),
                "لائن " + str(line.get("label")) + " " + fmtFull(lng(line.get("amountPaisa"))), inv);
        return Result.of(inv).with("line", line);
    }

    public Result removeInvoiceLine(String invoiceId, int index, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", invoiceId);
        if (inv == null) return Result.err("not_found");
        if (!"draft".equals(str(inv.get("status")))) return Result.err("invoice_finalized");
        // The index refers to the current order of lines; removing one shifts the later indexes
        // down.
        List<Object> lines = new ArrayList<>(listOf(inv.get("lines")));
        if (index < 0 || index >= lines.size()) return Result.err("invalid_line");
        lines.remove(index);
        inv.put("lines", lines);
        refreshSave(inv);
        audit(userId, "invoice_line_remove", "invoices", str(inv.get("id")), "لائن حذف (مسودہ)", inv);
        return Result.of(inv);
    }

    public Result finalizeInvoice(String invoiceId, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", invoiceId);
        if (inv == null) return Result.err("not_found");
        if (!"draft".equals(str(inv.get("status")))) return Result.err("already_finalized");
        refreshInvoice(inv);
        // The gross is recomputed from the lines first, so an invoice whose lines total zero or
        // less cannot be finalized.
        if (lng(inv.get("grossPaisa")) <= 0) return Result.err("empty_invoice");
        // The number is taken and persisted before the journal is posted. If posting fails it is
        // handed back and the invoice stays a draft with no number.
        long seq = lng(countersF.get("invoiceNo")) + 1;
        countersF.put("invoiceNo", seq);
        persistMeta();
        inv.put("invoiceNo", "HINV-" + pad5(seq));
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", inv.get("dateISO"));
        jr.put("memo", "Invoice " + str(inv.get("invoiceNo")));
        jr.put("sourceType", "invoice");
        jr.put("sourceId", inv.get("id"));
        // Only the gross is posted here. Discounts need a finalized invoice, so a draft always has
        // zero discount and any later discount is posted separately by applyDiscount.
        jr.put("lines", jlines(
                jline("1300", lng(inv.get("grossPaisa")), 0),
                jline("4000", 0, lng(inv.get("grossPaisa")))));
        Result post = postJournal(jr, userId);
        if (!post.ok) {
            countersF.put("invoiceNo", seq - 1);
            persistMeta();
            inv.put("invoiceNo", null);
            return post;
        }
        inv.put("journalId", post.record.get("id"));
        // This is set directly rather than through refreshInvoice because a draft cannot have
        // payments yet.
        inv.put("status", "open");
        touchSave("invoices", inv);
        audit(userId, "invoice_finalize", "invoices", str(inv.get("id")),
                "انوائس " + str(inv.get("invoiceNo")) + " " + fmtFull(lng(inv.get("grossPaisa"))), inv);
        return Result.of(inv).with("journal", post.record);
    }

    // ---------- receipts ----------

    public Result collectReceipt(Map<String, Object> p, String userId) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        // A key equal to that of any record returned by live("receipts") rejects the request; a
        // blank or absent key skips the check.
        if (p.get("idempotencyKey") != null && !str(p.get("idempotencyKey")).isEmpty()) {
            for (Map<String, Object> x : live("receipts")) {
                if (str(p.get("idempotencyKey")).equals(str(x.get("idempotencyKey"))))
                    return Result.err("duplicate_receipt");
            }
        }
        Map<String, Object> inv = findLive("invoices", str(p.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        String st = str(inv.get("status"));
        if ("draft".equals(st) || "void".equals(st)) return Result.err("invoice_not_finalized");
        long amt = lng(p.get("amountPaisa"));
        if (amt <= 0) return Result.err("invalid_amount");
        long bal = invoiceBalance(inv);
        // A receipt may not exceed the current balance. Example: a balance of 5000 rejects 6000
        // and reports balancePaisa 5000.
        if (amt > bal) {
            Result r = Result.err("overpayment");
            r.with("balancePaisa", bal);
            return r;
        }
        // A missing method defaults to cash and also decides the debited account through cashCode.
        String method = p.get("method") != null ? str(p.get("method")) : "cash";
        long seq = lng(countersF.get("receiptNo")) + 1;
        countersF.put("receiptNo", seq);
        persistMeta();
        String rcNo = "HRC-" + pad5(seq);
        Map<String, Object> rc = new LinkedHashMap<>();
        rc.put("receiptNo", rcNo);
        rc.put("invoiceId", inv.get("id"));
        rc.put("patientId", inv.get("patientId"));
        rc.put("encounterId", inv.get("encounterId"));
        rc.put("amountPaisa", amt);
        rc.put("method", method);
        rc.put("receivedBy", userId == null ? "" : userId);
        rc.put("status", "posted");
        rc.put("idempotencyKey", p.get("idempotencyKey"));
        rc.put("journalId", null);
        rc.put("refundedPaisa", 0L);
        rc = mkRec("hrcp", rc);
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", todayISO());
        jr.put("memo", "Receipt " + rcNo);
        jr.put("sourceType", "receipt");
        jr.put("sourceId", rc.get("id"));
        // The receipt record is added only after this posting succeeds, so a failed post leaves no
        // receipt and returns the receipt number.
        jr.put("lines", jlines(jline(cashCode(method), amt, 0), jline("1300", 0, amt)));
        Result post = postJournal(jr, userId);
        if (!post.ok) {
            countersF.put("receiptNo", seq - 1);
            persistMeta();
            return post;
        }
        rc.put("journalId", post.record.get("id"));
        addRec("receipts", rc);
        // paidPaisa is raised only after the receipt is stored.
        inv.put("paidPaisa", lng(inv.get("paidPaisa")) + amt);
        refreshSave(inv);
        audit(userId, "receipt_collect", "receipts", str(rc.get("id")), "رسید " + rcNo + " " + fmtFull(amt), rc);
        return Result.of(rc).with("invoice", inv).with("journal", post.record);
    }

    public Result reverseReceipt(String receiptId, String userId, String reason) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        if (reason == null || reason.isEmpty()) return Result.err("reason_required");
        Map<String, Object> rc = findLive("receipts", receiptId);
        if (rc == null) return Result.err("not_found");
        if (!"posted".equals(str(rc.get("status")))) return Result.err("not_posted");
        // The user who received a receipt may not reverse it.
        if (!str(rc.get("receivedBy")).isEmpty() && userId != null
                && userId.equals(str(rc.get("receivedBy"))))
            return Result.err("cashier_cannot_reverse_own_receipt");
        // A receipt with any refund against it cannot be reversed.
        if (lng(rc.get("refundedPaisa")) > 0) return Result.err("receipt_has_refunds");
        // The receipt is marked reversed and saved before its journal is posted.
        rc.put("status", "reversed");
        Map<String, Object> rev = new LinkedHashMap<>();
        rev.put("by", userId == null ? "" : userId);
        rev.put("at", nowIso());
        rev.put("reason", reason);
        rc.put("reversal", rev);
        touchSave("receipts", rc);
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", todayISO());
        jr.put("memo", "Receipt reversal " + str(rc.get("receiptNo")));
        jr.put("sourceType", "receiptReversal");
        jr.put("sourceId", rc.get("id"));
        jr.put("lines", jlines(
                jline("1300", lng(rc.get("amountPaisa")), 0),
                jline(cashCode(str(rc.get("method"))), 0, lng(rc.get("amountPaisa")))));
        Result post = postJournal(jr, userId);
        Map<String, Object> inv = findLive("invoices", str(rc.get("invoiceId")));
        // If the invoice is no longer found, only the receipt is reversed.
        if (inv != null) {
            // Lowering paidPaisa lets refreshInvoice move the status back to partial or open.
            inv.put("paidPaisa", lng(inv.get("paidPaisa")) - lng(rc.get("amountPaisa")));
            refreshSave(inv);
        }
        audit(userId, "receipt_reverse", "receipts", str(rc.get("id")),
                "رسید منسوخی " + str(rc.get("receiptNo")) + ": " + reason, rc);
        // journal is null when the reversal posting did not succeed.
        return Result.of(rc).with("invoice", inv).with("journal", post.ok ? post.record : null);
    }

    // ---------- discounts & free service ----------

    static boolean reasonKnown(String x) {
        for (String code : REASON_CODES) if (code.equals(x)) return true;
        return false;
    }

    public Result requestDiscount(Map<String, Object> p, String userId) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> inv = findLive("invoices", str(p.get("invoiceId")));
        if (inv == null) return Result.err("invoice_not_found");
        String st = str(inv.get("status"));
        if ("draft".equals(st) || "void".equals(st)) return Result.err("invoice_not_finalized");
        // The reason must be one of REASON_CODES exactly; null or empty fails.
        if (!reasonKnown(str(p.get("reasonCode")))) return Result.err("reason_code_required");
        long amount = lng(p.get("amountPaisa"));
        if (amount <= 0) return Result.err("invalid_amount");
        // This is what can still be discounted. Example: gross 10000 with 3000 already discounted
        // leaves 7000, so 8000 is rejected.
        long remaining = lng(inv.get("grossPaisa")) - lng(inv.get("discountPaisa"));
        if (amount > remaining) {
            Result r = Result.err("discount_exceeds_gross");
            r.with("remainingPaisa", remaining);
            return r;
        }
        // A discount wiping the whole unpaid bill is really a free service.
        String type = amount == remaining && lng(inv.get("paidPaisa")) == 0
                        ? "free_service" : "discount";
        Map<String, Object> ap = new LinkedHashMap<>();
        ap.put("type", type);
        ap.put("refType", "invoice");
        ap.put("refId", inv.get("id"));
        ap.put("amountPaisa", amount);
        ap.put("reasonCode", p.get("reasonCode"));
        ap.put("requestedBy", userId == null ? "" : userId);
        ap.put("requesterRole", role());
        ap.put("status", "pending");
        ap.put("decidedBy", "");
        ap.put("decidedAt", null);
        ap = mkRec("happr", ap);
        addRec("approvals", ap);
        audit(userId, "approval_request_" + type, "approvals", str(ap.get("id")),
                ("free_service".equals(type) ? "مفت سروس درخواست " : "رعایت درخواست ")
                        + fmtFull(amount) + " — " + str(inv.get("invoiceNo")), ap);
        // A discount within the caller's limit is approved as "role-limit" without a second user.
        if ("discount".equals(type) && amount <= discountLimitFor()) {
            // Within the caller's discount limit the request is approved and applied at once.
            ap.put("status", "approved");
            ap.put("decidedBy", "role-limit");
            ap.put("decidedAt", nowIso());
            // The approval is stored as approved before the discount is applied. If posting fails
            // it goes back to pending and the invoice is unchanged.
            touchSave("approvals", ap);
            Result add = applyDiscount(inv, amount, str(ap.get("id")), userId);
            if (!add.ok) {
                ap.put("status", "pending");
                touchSave("approvals", ap);
                return add;
            }
            audit(userId, "approval_auto_role_limit", "approvals", str(ap.get("id")),
                    "رعایت حد کے اندر منظور " + fmtFull(amount), null);
            return Result.of(ap).with("invoice", inv).with("autoApproved", true);
        }
        return Result.of(ap).with("pending", true);
    }

    private Result applyDiscount(Map<String, Object> inv, long amount, String approvalId, String userId) {
        Map<String, Object> jr = new LinkedHashMap<>();
        jr.put("dateISO", todayISO());
        jr.put("memo", "Discount " + str(inv.get("invoiceNo")));
        jr.put("sourceType", "discount");
        jr.put("sourceId", inv.get("id"));
        jr.put("lines", jlines(jline("4900", amount, 0), jline("1300", 0, amount)));
        // The invoice fields change only after the journal posts, so a failed post leaves the
        // discount total untouched.
        Result post = postJournal(jr, userId);
        if (!post.ok) return post;
        inv.put("discountPaisa", lng(inv.get("discountPaisa")) + amount);
        // Only the latest approval id is kept. A null id leaves the previous one in place.
        if (approvalId != null) inv.put("discountApprovalId", approvalId);
        refreshSave(inv);
        audit(userId, "discount_apply", "invoices", str(inv.get("id")),
                "رعایت لاگو " + str(inv.get("invoiceNo")) + " " + fmtFull(amount), inv);
        return Result.of(inv).with("journal", post.record);
    }
}
