package com.ralnoza.app;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pathology workflow: ordering, specimen tracking, result entry,
 * verification, critical acknowledgement and release.
 *
 *      ordered → collected → received → in_process → result_entered
 *              → verified → released          (+ cancelled branches)
 */
public final class HsCore {

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;
        static Result of(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
        /**
         * extra is created on first use, so it stays null for results that carry nothing extra.
         */
        Result with(String k, Object v) { if (extra == null) extra = new LinkedHashMap<>(); extra.put(k, v); return this; }
    }

    // ════════════════ ORDERING ══════════════════════════════════════════════

    /** Order N tests for a patient in one visit. Empty test list → reject. */
    @SuppressWarnings("unchecked")
    public Result createLabOrder(Map<String, Object> input, String actor) {
        ensure();
        if (!canLabOrder()) return Result.err("forbidden");
        Map<String, Object> patient = findLive("patients", str(input.get("patientId")));
        if (patient == null) return Result.err("patient_not_found");
        Map<String, Object> pract = findLive("practitioners", str(input.get("practitionerId")));
        if (pract == null) return Result.err("practitioner_not_found");
        Map<String, Object> encounter = null;
        // An empty encounterId is treated the same as no encounter.
        if (input.get("encounterId") != null && !str(input.get("encounterId")).isEmpty()) {
            encounter = findLive("encounters", str(input.get("encounterId")));
            if (encounter == null) return Result.err("encounter_not_found");
        }
        // HARD BLOCK: empty test list never creates an order.
        List<Object> testIds = listOf(input.get("testIds"));
        if (testIds.isEmpty()) return Result.err("invalid_line");
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Object tid : testIds) {
            Map<String, Object> t = findLive("labTests", str(tid));
            // One bad or inactive test rejects the whole request, and nothing is saved for the
            // tests already checked.
            if (t == null) return Result.err("test_not_found");
            if (!truthy(t.get("active"))) return Result.err("test_inactive");
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("testId", t.get("id"));
            line.put("code", str(t.get("code")));
            line.put("name", t.get("name"));
            line.put("kind", t.get("kind"));
            line.put("isPanel", truthy(t.get("isPanel")));
            // Name, price, panel constituents and vendor are copied into the line at ordering.
            // Later catalog edits do not change an existing order.
            line.put("constituentIds", new ArrayList<>(listOf(t.get("constituentIds"))));
            line.put("pricePaisa", lng(t.get("pricePaisa")));
            line.put("status", "ordered");
            line.put("specimenId", null);
            line.put("resultId", null);
            // OUTSOURCE seam: snapshot the external vendor at ordering.
            line.put("outsourced", !str(t.get("outsourceLab")).isEmpty());
            line.put("outsourceLab", str(t.get("outsourceLab")));
            line.put("externalRef", "");
            lines.add(line);
        }
        // Priority defaults to "routine" and must be routine, urgent or stat.
        String priority = input.get("priority") != null ? str(input.get("priority")) : "routine";
        if (!"routine".equals(priority) && !"urgent".equals(priority) && !"stat".equals(priority))
            return Result.err("invalid_priority");

        // The counter is read only after every test and the priority have passed. A rejected
        // request therefore never uses up an LAB- number.
        long n = nextCounter("labOrderNo");
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("orderNo", "LAB-" + pad5(n));
        order.put("patientId", patient.get("id"));
        order.put("encounterId", encounter != null ? encounter.get("id") : null);
        order.put("admissionId", input.get("admissionId"));
        order.put("practitionerId", pract.get("id"));
        order.put("dateISO", input.get("dateISO") != null ? str(input.get("dateISO")) : todayISO());
        order.put("priority", priority);
        // Falls back to the encounter's diagnosis text when none is given.
        order.put("diagnosis", input.get("diagnosis") != null ? str(input.get("diagnosis"))
                : (encounter != null ? str(encounter.get("diagnosisText")) : ""));
        order.put("status", "ordered");
        order.put("lines", lines);
        order.put("billedInvoiceId", null);
        order.put("createdBy", actor != null ? actor : "");
        Map<String, Object> saved = mkRec("hlord", order);
        addRec("labOrders", saved);
        audit(actor, "lab_order_create", "labOrders", str(saved.get("id")),
                "لیب آرڈر " + str(saved.get("orderNo")) + " — " + str(patient.get("mrn")), saved);
        return Result.of(saved);
    }

    /** Cancel one line pre-billing, with reason. */
    @SuppressWarnings("unchecked")
    public Result cancelLabLine(String orderId, String lineId, String actor, String reason) {
        ensure();
        if (!canLabOrder()) return Result.err("forbidden");
        Map<String, Object> order = findLive("labOrders", orderId);
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, lineId);
        if (line == null) return Result.err("line_not_found");
        // Line existence is checked before billing, so an unknown line reports line_not_found even
        // on a billed order.
        if (order.get("billedInvoiceId") != null) return Result.err("already_billed");
        String st = str(line.get("status"));
        // Only lines that are "ordered" or "collected" can be cancelled. A collected line's
        // specimen record keeps its own status.
        if (!"ordered".equals(st) && !"collected".equals(st))
            return Result.err("invalid_status_transition");
        line.put("status", "cancelled");
        line.put("cancelReason", reason != null ? reason : "");
        refreshLabOrderSave(order);
        audit(actor, "lab_line_cancel", "labOrders", str(order.get("id")),
                "ٹیسٹ منسوخ " + str(order.get("orderNo")) + " — " + str(line.get("name")), order);
        return Result.of(order);
    }

    // ════════════════ SPECIMEN ══════════════════════════════════════════════

    /** Collect a sample for one pathology line. SPC- barcode minted here
     *  from a sequential counter. */
    @SuppressWarnings("unchecked")
    public Result collectSpecimen(String orderId, String lineId, String actor, String type) {
        ensure();
        if (!canLabOrder()) return Result.err("forbidden");
        Map<String, Object> order = findLive("labOrders", orderId);
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, lineId);
        if (line == null) return Result.err("line_not_found");
        if ("radiology".equals(str(line.get("kind")))) return Result.err("specimen_not_required");
        String st = str(line.get("status"));
        // A recollect mints a new SPC number and re-points line.specimenId. The rejected specimen
        // record stays as it was.
        if (!"ordered".equals(st) && !"rejected".equals(st))   // recollect-after-reject allowed
            return Result.err("invalid_status_transition");
        // The barcode equals the specimen number, so it is unique as long as the counter is.
        String spcNo = "SPC-" + pad5(nextCounter("specimenNo"));
        List<Map<String, Object>> hist = new ArrayList<>();
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("at", nowIso()); ev.put("by", actor != null ? actor : "");
        ev.put("event", "collected");
        hist.add(ev);
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("specimenNo", spcNo);
        spec.put("barcode", spcNo);
        spec.put("orderId", order.get("id"));
        spec.put("testId", line.get("testId"));
        spec.put("patientId", order.get("patientId"));
        spec.put("type", type != null ? type : "");
        spec.put("status", "collected");
        spec.put("collectedBy", actor != null ? actor : "");
        spec.put("collectedAt", nowIso());
        spec.put("receivedBy", "");
        spec.put("receivedAt", null);
        spec.put("rejectionReason", "");
        spec.put("history", hist);
        Map<String, Object> saved = mkRec("hspc", spec);
        addRec("specimens", saved);
        line.put("specimenId", saved.get("id"));
        line.put("status", "collected");
        refreshLabOrderSave(order);
        audit(actor, "specimen_collect", "specimens", str(saved.get("id")),
                "نمونہ " + spcNo + " — " + str(order.get("orderNo")) + " " + str(line.get("name")), saved);
        return Result.of(saved).with("order", order);
    }

    /** receive | reject | start → in_process. Reject needs a REASON. */
    @SuppressWarnings("unchecked")
    public Result specimenStep(String specimenId, String step, String actor, String reason) {
        ensure();
        if (!canLabOrder() && !canLabProcess()) return Result.err("forbidden");
        Map<String, Object> spec = findLive("specimens", specimenId);
        if (spec == null) return Result.err("specimen_not_found");
        Map<String, Object> order = findLive("labOrders", str(spec.get("orderId")));
        if (order == null) return Result.err("order_not_found");
        // The specimen stores only testId, so the line is located through that value.
        Map<String, Object> line = labLineOf(order, str(spec.get("testId")));
        if (line == null) return Result.err("line_not_found");
        // The history is copied and only written back after the step succeeds, so an unknown step
        // or failed check saves nothing.
        List<Object> hist = new ArrayList<>(listOf(spec.get("history")));
        Map<String, Object> ev = new LinkedHashMap<>();
        ev.put("at", nowIso()); ev.put("by", actor != null ? actor : "");
        if ("receive".equals(step)) {
            if (!"collected".equals(str(spec.get("status")))) return Result.err("invalid_status_transition");
            spec.put("status", "received");
            spec.put("receivedBy", actor != null ? actor : "");
            spec.put("receivedAt", nowIso());
            ev.put("event", "received"); hist.add(ev);
            // A re-collected sample only advances the line that owns it.
            if (str(spec.get("id")).equals(str(line.get("specimenId")))
                    && "collected".equals(str(line.get("status")))) line.put("status", "received");
        } else if ("reject".equals(step)) {
            if (reason == null || reason.trim().isEmpty()) return Result.err("rejection_reason_required");
            String st = str(spec.get("status"));
            if (!"collected".equals(st) && !"received".equals(st))
                return Result.err("invalid_status_transition");
            spec.put("status", "rejected");
            spec.put("rejectionReason", reason.trim());
            ev.put("event", "rejected"); ev.put("reason", reason.trim()); hist.add(ev);
            // Rejecting an older specimen leaves the line alone. Rejecting the linked one sets the
            // line to "rejected", which collectSpecimen accepts for a recollect.
            if (str(spec.get("id")).equals(str(line.get("specimenId")))) line.put("status", "rejected");
        } else if ("start".equals(step)) {
            if (!"received".equals(str(spec.get("status")))) return Result.err("invalid_status_transition");
            spec.put("status", "in_process");
            ev.put("event", "in_process"); hist.add(ev);
            if (str(spec.get("id")).equals(str(line.get("specimenId")))
                    && "received".equals(str(line.get("status")))) line.put("status", "in_process");
        } else return Result.err("invalid_status");
        spec.put("history", hist);
        touchSave("specimens", spec);
        refreshLabOrderSave(order);
        audit(actor, "specimen_" + step, "specimens", str(spec.get("id")),
                "نمونہ " + str(spec.get("specimenNo")) + " — " + step, spec);
        return Result.of(spec).with("order", order);
    }

    // ════════════════ RESULT (single-value + panel) ═════════════════════════

    private static String flagFor(Double refLow, Double refHigh, Double critLow, Double critHigh,
                                  Double valNum) {
        // Critical bounds are inclusive and checked before the reference range, so a value past
        // both gets the critical flag. Reference bounds are strict. With criticalLow 2.5 and
        // refLow 3.5: 2.5 gives "critical_low", 3.4 gives "low", 3.5 gives "normal". No number
        // gives "", and so does a test with only critical limits when the value is inside them.
        if (valNum == null) return "";
        if (critLow != null && valNum <= critLow) return "critical_low";
        if (critHigh != null && valNum >= critHigh) return "critical_high";
        if (refLow != null && valNum < refLow) return "low";
        if (refHigh != null && valNum > refHigh) return "high";
        return (refLow != null || refHigh != null) ? "normal" : "";
    }

    /** Enter a result. Single (numeric or text) or panel (constituents[]).
     *  A line that already has a result is rejected. Units + ranges are
     *  STAMPED from the catalog snapshot, not re-read live — the report
     *  shows what was true at entry, even if the catalog is edited later. */
    @SuppressWarnings("unchecked")
    public Result enterLabResult(String orderId, String lineId, Map<String, Object> input, String actor) {
        ensure();
        if (!canLabProcess()) return Result.err("forbidden");
        Map<String, Object> order = findLive("labOrders", orderId);
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, lineId);
        if (line == null) return Result.err("line_not_found");
        String lst = str(line.get("status"));
        // One result per line: once a result is entered, the line cannot take another until the
        // status moves back, which nothing shown does.
        if ("result_entered".equals(lst) || "verified".equals(lst) || "released".equals(lst))
            return Result.err("result_already_entered");
        // Radiology lines may not need a collected specimen state.
        boolean isRad = "radiology".equals(str(line.get("kind")));
        // Pathology lines need a received or in-process specimen. Radiology lines skip specimens
        // and take results straight from ordered or collected.
        if (!isRad && !"received".equals(lst) && !"in_process".equals(lst)) {
            return Result.err("invalid_status_transition");
        }
        if (isRad && !"ordered".equals(lst) && !"collected".equals(lst)) {
            return Result.err("invalid_status_transition");
        }
        // If the test is no longer live, the snapshot is empty with rangeVersion 1, so a
        // single-value result gets flag "".
        Map<String, Object> test = findLive("labTests", str(line.get("testId")));
        // unit + range SNAPSHOT
        Map<String, Object> refSnap = new LinkedHashMap<>();
        refSnap.put("unit", test != null ? str(test.get("unit")) : "");
        refSnap.put("refLow", test != null ? test.get("refLow") : null);
        refSnap.put("refHigh", test != null ? test.get("refHigh") : null);
        refSnap.put("refText", test != null ? str(test.get("refText")) : "");
        refSnap.put("criticalLow", test != null ? test.get("criticalLow") : null);
        refSnap.put("criticalHigh", test != null ? test.get("criticalHigh") : null);
        // A missing rangeVersion is stamped as 1.
        refSnap.put("rangeVersion", test != null ? lng(test.get("rangeVersion") != null
                ? test.get("rangeVersion") : 1) : 1L);
        // INSTRUMENT seam: snapshot interface/method identity.
        refSnap.put("instrument", test != null ? str(test.get("instrument")) : "");
        refSnap.put("method", test != null ? str(test.get("method")) : "");

        boolean isPanel = truthy(line.get("isPanel"));
        List<Map<String, Object>> constituents = new ArrayList<>();
        String flag = "";
        if (isPanel) {
            List<Map<String, Object>> cIn = listMaps(input.get("constituents"));
            // Rows follow the panel's constituent list from the order line, not the input order.
            // Input entries for other tests are ignored.
            for (Object cid : listOf(line.get("constituentIds"))) {
                String ctid = str(cid);
                Map<String, Object> ct = findLive("labTests", ctid);
                // A constituent missing from the catalog fails the whole entry before anything is
                // saved.
                if (ct == null) return Result.err("panel_constituent_missing");
                Map<String, Object> given = null;
                for (Map<String, Object> g : cIn) {
                    // If the input lists a constituent twice, the last entry is used.
                    if (ctid.equals(str(g.get("testId")))) given = g;
                }
                Double vnum = given != null ? dblVal(given.get("valueNum")) : null;
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("testId", ctid);
                row.put("name", ct.get("name"));
                row.put("valueText", given != null ? str(given.get("valueText")) : "");
                row.put("valueNum", vnum);
                // Constituent units and ranges are stamped per row from the catalog at entry time,
                // like the single-value snapshot.
                row.put("unit", ct.get("unit"));
                row.put("refLow", ct.get("refLow"));
                row.put("refHigh", ct.get("refHigh"));
                row.put("refText", ct.get("refText"));
                row.put("flag", flagFor(dblVal(ct.get("refLow")), dblVal(ct.get("refHigh")),
                        dblVal(ct.get("criticalLow")), dblVal(ct.get("criticalHigh")), vnum));
                constituents.add(row);
            }
            // Aggregate flag: the WORST constituent wins.
            boolean anyCrit = false, anyAbn = false;
            for (Object c : constituents) {
                String f = str(mapOf(c).get("flag"));
                if ("critical_low".equals(f) || "critical_high".equals(f)) anyCrit = true;
                if ("high".equals(f) || "low".equals(f)) anyAbn = true;
            }
            // A panel flag is "critical", "abnormal" or "normal", never the per-value
            // "critical_low"/"critical_high". A constituent left without a number gets flag "" and
            // counts as neither abnormal nor critical. A panel with no constituent ids gets "".
            flag = anyCrit ? "critical" : (anyAbn ? "abnormal" : (!constituents.isEmpty() ? "normal" : ""));
        }
        // valueNum is stored for panels too, but a panel's flag comes only from its constituents.
        Double valNum = dblVal(input.get("valueNum"));
        if (!isPanel) {
            flag = flagFor(dblVal(refSnap.get("refLow")), dblVal(refSnap.get("refHigh")),
                    dblVal(refSnap.get("criticalLow")), dblVal(refSnap.get("criticalHigh")), valNum);
        }

        Map<String, Object> res = new LinkedHashMap<>();
        res.put("orderId", order.get("id"));
        res.put("testId", line.get("testId"));
        res.put("patientId", order.get("patientId"));
        res.put("kind", line.get("kind"));
        res.put("valueText", str(input.get("valueText")));
        res.put("valueNum", valNum);
        res.put("comment", str(input.get("comment")));
        res.put("unitSnapshot", refSnap.get("unit"));
        res.put("refSnapshot", refSnap);
        res.put("flag", flag);
        res.put("constituents", constituents);
        // An externalRef given in the input wins over the one on the line. It is written back to
        // the line only when given.
        res.put("externalRef", str(input.get("externalRef") != null
                ? input.get("externalRef") : line.get("externalRef")));
        // The result's own status runs entered, then verified, then released. The line mirrors
        // this as result_entered, verified, released.
        res.put("status", "entered");
        res.put("enteredBy", actor != null ? actor : "");
        res.put("enteredAt", nowIso());
        res.put("verifiedBy", "");
        res.put("verifiedAt", null);
        res.put("releasedAt", null);
        res.put("criticalAck", null);
        Map<String, Object> saved = mkRec("hlres", res);
        addRec("labResults", saved);
        line.put("resultId", saved.get("id"));
        line.put("status", "result_entered");
        if (input.get("externalRef") != null) line.put("externalRef", str(input.get("externalRef")));
        refreshLabOrderSave(order);
        audit(actor, "lab_result_enter", "labResults", str(saved.get("id")),
                "رزلٹ درج " + str(order.get("orderNo")) + " — " + str(line.get("name"))
                        + (flag.isEmpty() ? "" : " [" + flag + "]"), saved);
        return Result.of(saved).with("order", order);
    }

    // ════════════════ VERIFY (clinical check) + CRITICAL ACK ════════════════

    /** Verify: entered → verified. The verifier must DIFFER from the
     *  entrant (skipped for the owner role). */
    @SuppressWarnings("unchecked")
    public Result verifyLabResult(String resultId, String actor) {
        ensure();
        if (!canLabVerify()) return Result.err("forbidden");
        Map<String, Object> res = findLive("labResults", resultId);
        if (res == null) return Result.err("result_not_found");
        if (!"entered".equals(str(res.get("status")))) return Result.err("result_not_entered");
        // The same-person check only applies when both enteredBy and actor are non-empty. If
        // either is missing, or the role is "owner", one person may enter and verify.
        if (!str(res.get("enteredBy")).isEmpty() && actor != null
                && str(res.get("enteredBy")).equals(actor)
                && !"owner".equals(role())) return Result.err("verifier_must_differ");
        Map<String, Object> order = findLive("labOrders", str(res.get("orderId")));
        if (order == null) return Result.err("order_not_found");
        // The result's status is only changed after the order and line are both found, so a
        // missing order leaves the result entered.
        Map<String, Object> line = labLineOf(order, str(res.get("testId")));
        if (line == null) return Result.err("line_not_found");
        res.put("status", "verified");
        res.put("verifiedBy", actor != null ? actor : "");
        res.put("verifiedAt", nowIso());
        touchSave("labResults", res);
        line.put("status", "verified");
        refreshLabOrderSave(order);
        audit(actor, "lab_result_verify", "labResults", str(res.get("id")),
                "رزلٹ تصدیق " + str(order.get("orderNo")) + " — " + str(line.get("name")), res);
        return Result.of(res).with("order", order);
    }

    /** Acknowledge a CRITICAL result. A critical report cannot be released
     *  without this acknowledgement. */
    @SuppressWarnings("unchecked")
    public Result acknowledgeCritical(String resultId, String actor) {
        ensure();
        if (!canLabVerify()) return Result.err("forbidden");
        // There is no status or flag check here, so any live result can be acknowledged, even
        // before verify. A second call replaces the earlier ack.
        Map<String, Object> res = findLive("labResults", resultId);
        if (res == null) return Result.err("result_not_found");
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("by", actor != null ? actor : "");
        ack.put("at", nowIso());
        res.put("criticalAck", ack);
        touchSave("labResults", res);
        audit(actor, "lab_critical_ack", "labResults", str(res.get("id")),
                "کریٹیکل رزلٹ اقرار (acknowledged)", res);
        return Result.of(res);
    }

    // ════════════════ RELEASE (report) ══════════════════════════════════════

    /** verified → released. Critical results need an acknowledgement FIRST. */
    @SuppressWarnings("unchecked")
    public Result releaseLabResult(String resultId, String actor) {
        ensure();
        if (!canLabVerify()) return Result.err("forbidden");
        Map<String, Object> res = findLive("labResults", resultId);
        if (res == null) return Result.err("result_not_found");
        if (!"verified".equals(str(res.get("status")))) return Result.err("result_not_verified");
        // Single results carry "critical_low"/"critical_high" and panels carry "critical", so all
        // three must be matched here. The constituent scan below also catches a critical row when
        // the stored top-level flag is not critical.
        boolean crit = "critical".equals(str(res.get("flag")))
                || "critical_low".equals(str(res.get("flag")))
                || "critical_high".equals(str(res.get("flag")));
        if (!crit) {
            for (Object c : listOf(res.get("constituents"))) {
                String f = str(mapOf(c).get("flag"));
                if ("critical_low".equals(f) || "critical_high".equals(f)) crit = true;
            }
        }
        // Release is blocked until criticalAck is set. The check only needs the ack to be
        // non-null, whoever gave it.
        if (crit && res.get("criticalAck") == null) return Result.err("critical_not_acknowledged");
        Map<String, Object> order = findLive("labOrders", str(res.get("orderId")));
        if (order == null) return Result.err("order_not_found");
        Map<String, Object> line = labLineOf(order, str(res.get("testId")));
        if (line == null) return Result.err("line_not_found");
        res.put("status", "released");
        res.put("releasedAt", nowIso());
        touchSave("labResults", res);
        line.put("status", "released");
        refreshLabOrderSave(order);
        audit(actor, "lab_result_release", "labResults", str(res.get("id")),
                "رپورٹ جاری " + str(order.get("orderNo")) + " — " + str(line.get("name")), res);
        return Result.of(res).with("order", order);
    }

}
