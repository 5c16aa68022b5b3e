package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// This file shows one part of the HsCore class: the dispensing, ward, bed, admission,
// nursing and doctor-round operations. The members it relies on but does not show are listed below.
//   public static String str(Object o)
//   public static long lng(Object o)
//   public static boolean truthy(Object o)
//   public static Map<String, Object> draft(Object... os)
//   public static List<Object> listOf(Object o)
//   public static List<Map<String, Object>> listMaps(Object o)
//   public static Map<String, Object> mapOf(Object o)
//   public static String nowIso()
//   public static String todayISO()
//   public static String fmtFull(long l)
//   static String pad5(long l)
//   public synchronized void ensure()
//   private void save(String s, Map<String, Object> map)
//   private Map<String, Object> mkRec(String s, Map<String, Object> map)
//   public List<Map<String, Object>> live(String s)
//   public Map<String, Object> findLive(String s, String s1)
//   private void addRec(String s, Map<String, Object> map)
//   private void touchSave(String s, Map<String, Object> map)
//   public Map<String, Object> audit(String s, String s1, String s2, String s3, String s4, Map<String, Object> map)
//   public String role()
//   public boolean canConfigMoney()
//   public Result finalizeInvoice(String s, String s1)
//   public boolean canDispense()
//   public boolean canAdmit()
//   public boolean canWardCare()
//   private long nextCounter(String s)
//   public Result createDeptInvoice(Map<String, Object> map, String s)
//   private void addPricedLine(Map<String, Object> map, Map<String, Object> map1)
//   private static Map<String, Object> pricedLine(String s, Object o, String s1, Object o1, String s2, long l, long l1, long l2)
//   private Map<String, Object> postStockMovement(Map<String, Object> map, String s)
//   private static Map<String, Object> stockMv(String s, String s1, String s2, String s3, long l, long l1, String s4, Object o, String s5)
//   public List<Map<String, Object>> stockBatches(String s)
//   public List<Map<String, Object>> fefoPlan(String s, long l, String s1)
public final class HsCore {

    // ── DISPENSARY ───────────────────────────────────────────────────────
    public static final class Result {

        public boolean ok; public String error; public Map<String, Object> record; public Map<String, Object> extra;
        static Result of(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        /**
         * An error result carries only the code. Its record and extra stay null.
         */
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
        /**
         * extra is created on first use and keeps insertion order. Returning this allows calls to
         * be chained.
         */
        Result with(String k, Object v) { if (extra == null) extra = new LinkedHashMap<>(); extra.put(k, v); return this; }
    }

    public Result dispense(Map<String, Object> req, String actor) {
        ensure(); if (!canDispense()) return Result.err("forbidden");
        Map<String, Object> rx = findLive("prescriptions", str(req.get("prescriptionId")));
        if (rx == null) return Result.err("prescription_not_found");
        String rxSt = str(rx.get("status"));
        if ("cancelled".equals(rxSt)) return Result.err("prescription_cancelled");
        if (!"signed".equals(rxSt)) return Result.err("prescription_not_signed");
        List<Map<String, Object>> lines = new ArrayList<>();
        // Lines with no medicationId or with a quantity of zero or less are dropped without error.
        // The request fails only if no lines remain.
        for (Map<String, Object> l : listMaps(req.get("lines"))) if (l.get("medicationId") != null && lng(l.get("qty")) > 0) lines.add(l);
        if (lines.isEmpty()) return Result.err("invalid_line");
        // pre-flight: medication exists/active + FEFO batch plan, all before any stock is moved
        List<Map<String, Object>> meds = new ArrayList<>(); List<List<Map<String, Object>>> plans = new ArrayList<>(); List<Long> qtys = new ArrayList<>();
        // The first line that fails any check aborts the whole request before any stock moves.
        // meds, plans and qtys are filled in the same order and read back by index.
        for (Map<String, Object> l : lines) {
            Map<String, Object> m = findLive("medications", str(l.get("medicationId")));
            if (m == null) return Result.err("medication_not_found");
            if (!truthy(m.get("active"))) return Result.err("medication_inactive");
            long q = lng(l.get("qty"));
            // When the request has no dateISO, null is passed to fefoPlan instead of today. A null
            // plan means the stock cannot cover the quantity.
            List<Map<String, Object>> plan = fefoPlan(str(m.get("id")), q, req.get("dateISO") != null ? str(req.get("dateISO")) : null);
            if (plan == null) { Result r = Result.err("insufficient_stock"); r.with("medicationId", m.get("id")); return r; }
            meds.add(m); plans.add(plan); qtys.add(q);
        }
        // all checks passed: create the dispense and post the stock movements
        long ctr = nextCounter("dispenseNo");
        Map<String, Object> disp = new LinkedHashMap<>();
        disp.put("dispenseNo", "DSP-" + pad5(ctr)); disp.put("kind", "hospital"); disp.put("prescriptionId", rx.get("id"));
        disp.put("patientId", rx.get("patientId")); disp.put("dateISO", req.get("dateISO") != null ? str(req.get("dateISO")) : todayISO());
        disp.put("lines", new ArrayList<>()); disp.put("totalPaisa", 0L); disp.put("status", "posted"); disp.put("invoiceId", null);
        disp.put("dispensedBy", actor == null ? "" : actor); disp.put("note", "");
        // The record is created before any stock moves so its id can be passed to each stock
        // movement. Lines and total stay empty until every batch has been posted.
        Map<String, Object> rec = mkRec("hdsp", disp);
        List<Map<String, Object>> dlines = new ArrayList<>(); long total = 0;
        for (int i = 0; i < meds.size(); i++) {
            Map<String, Object> m = meds.get(i); long qty = qtys.get(i);
            List<Map<String, Object>> batches = new ArrayList<>();
            for (Map<String, Object> p : plans.get(i)) {
                // The negative quantity takes stock out of each planned batch, at that batch's
                // unit cost.
                postStockMovement(stockMv(str(m.get("id")), str(p.get("batchNo")), str(p.get("expiryISO")), "dispense", -lng(p.get("qty")), lng(p.get("unitCostPaisa")), "dispense", rec.get("id"), ""), actor);
                Map<String, Object> bl = new LinkedHashMap<>(); bl.put("batchNo", p.get("batchNo")); bl.put("expiryISO", p.get("expiryISO")); bl.put("qty", lng(p.get("qty")));
                batches.add(bl);
            }
            // The line is priced at the medication's current sale price times the whole quantity,
            // not per batch cost. For example, 2500 × 4 = 10000 paisa.
            long amt = lng(m.get("salePricePaisa")) * qty; total += amt;
            Map<String, Object> dl = new LinkedHashMap<>();
            dl.put("medicationId", m.get("id")); dl.put("name", m.get("name")); dl.put("qty", qty);
            dl.put("unitPricePaisa", lng(m.get("salePricePaisa"))); dl.put("amountPaisa", amt); dl.put("batches", batches);
            dlines.add(dl);
        }
        rec.put("lines", dlines); rec.put("totalPaisa", total); addRec("dispenses", rec);
        audit(actor, "dispense", "dispenses", str(rec.get("id")), "دوا دی گئی " + str(rec.get("dispenseNo")) + " " + fmtFull(total) + " — " + str(rx.get("rxNo")), rec);
        // dept-invoice hook: priced lines → invoice (open draft invoice for the encounter, else a new dept invoice)
        Map<String, Object> inv = null; boolean appended = false;
        // Only a prescription tied to an encounter can join an existing invoice. The first draft
        // invoice found for that encounter is used.
        if (rx.get("encounterId") != null)
            for (Map<String, Object> i : live("invoices"))
                if (str(rx.get("encounterId")).equals(str(i.get("encounterId"))) && "draft".equals(str(i.get("status")))) { inv = i; appended = true; break; }
        if (inv == null) {
            Result cr = createDeptInvoice(draft("patientId", rx.get("patientId"), "practitionerId", rx.get("practitionerId"), "sourceKind", "pharmacy", "sourceId", rec.get("id")), actor);
            // The dispense and its stock movements are already saved when this error is returned.
            if (!cr.ok) return cr; inv = cr.record;
        }
        for (Object dlo : dlines) { Map<String, Object> dl = mapOf(dlo);
            addPricedLine(inv, pricedLine("pharmacy", dl.get("medicationId"), "dispenseId", rec.get("id"), str(dl.get("name")) + " × " + lng(dl.get("qty")), lng(dl.get("qty")), lng(dl.get("unitPricePaisa")), lng(dl.get("amountPaisa")))); }
        // The invoice id is stored on the dispense only after every priced line has been added to
        // the invoice.
        rec.put("invoiceId", inv.get("id")); touchSave("dispenses", rec); save("invoices", inv);
        // Only an invoice created here is finalized. A draft found for the encounter stays open so
        // later charges can still be added to it.
        if (!appended) { Result fr = finalizeInvoice(str(inv.get("id")), actor); if (!fr.ok) return fr; }
        // The result also reports the invoice used and whether the lines were added to an existing
        // draft.
        Result res = Result.of(rec); res.with("invoice", inv); res.with("appended", appended); return res;
    }

    /**
     * Records a medicine the patient bought outside the dispensary as a dispense record of
     * kind "external". No stock moves, it carries no lines or total and no invoice is created.
     * A note is required.
     */
    public Result recordExternalPurchase(Map<String, Object> req, String actor) {
        ensure(); if (!canDispense()) return Result.err("forbidden");
        Map<String, Object> pat = findLive("patients", str(req.get("patientId")));
        if (pat == null) return Result.err("patient_not_found");
        // A note made only of whitespace counts as missing. The stored note is trimmed.
        if (str(req.get("note")).trim().isEmpty()) return Result.err("external_note_required");
        long ctr = nextCounter("dispenseNo");
        Map<String, Object> disp = new LinkedHashMap<>();
        disp.put("dispenseNo", "DSP-" + pad5(ctr)); disp.put("kind", "external");
        disp.put("prescriptionId", req.get("prescriptionId"));
        disp.put("patientId", pat.get("id"));
        disp.put("dateISO", req.get("dateISO") != null ? str(req.get("dateISO")) : todayISO());
        disp.put("lines", new ArrayList<>()); disp.put("totalPaisa", 0L);
        disp.put("status", "recorded"); disp.put("invoiceId", null);
        disp.put("dispensedBy", actor == null ? "" : actor); disp.put("note", str(req.get("note")).trim());
        Map<String, Object> rec = mkRec("hdsp", disp); addRec("dispenses", rec);
        audit(actor, "external_purchase_record", "dispenses", str(rec.get("id")), "باہر سے دوا (ریکارڈ) " + str(rec.get("dispenseNo")) + " — " + str(pat.get("mrn")), rec);
        return Result.of(rec);
    }

    public Result returnDispense(String id, String actor, String reason) {
        ensure(); if (!canDispense()) return Result.err("forbidden");
        // The reason is stored trimmed, but the audit text uses it as given.
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        Map<String, Object> rec = findLive("dispenses", id); if (rec == null) return Result.err("not_found");
        // Only posted hospital dispenses can be returned. External records and dispenses already
        // returned are rejected, so each dispense can be returned at most once.
        if (!"hospital".equals(str(rec.get("kind"))) || !"posted".equals(str(rec.get("status")))) return Result.err("invalid_status");
        // credit stock back per original batches (same expiry)
        for (Map<String, Object> line : listMaps(rec.get("lines")))
            for (Map<String, Object> b : listMaps(line.get("batches"))) {
                // The unit cost comes from the batch as currently listed. If the batch is no
                // longer listed the cost is 0, and if several entries match, the last one wins.
                long cost = 0; for (Map<String, Object> sb : stockBatches(str(line.get("medicationId"))))
                    if (str(b.get("batchNo")).equals(str(sb.get("batchNo")))) cost = lng(sb.get("unitCostPaisa"));
                // The positive quantity credits the same batch number and expiry that were taken
                // at dispense time.
                postStockMovement(stockMv(str(line.get("medicationId")), str(b.get("batchNo")), str(b.get("expiryISO")), "return", lng(b.get("qty")), cost, "dispenseReturn", rec.get("id"), reason.trim()), actor);
            }
        rec.put("status", "returned"); rec.put("returnReason", reason.trim()); touchSave("dispenses", rec);
        audit(actor, "dispense_return", "dispenses", str(rec.get("id")), "دوا واپسی " + str(rec.get("dispenseNo")) + ": " + reason, rec);
        return Result.of(rec);
    }

    // ── WARDS & BEDS ─────────────────────────────────────────────────────
    public static final String[] BED_STATUSES = {"available", "reserved", "occupied", "cleaning", "maintenance", "isolation", "blocked"};

    public Result addWard(Map<String, Object> req, String actor) {
        ensure(); if (!canConfigMoney()) return Result.err("forbidden");
        if (str(req.get("name")).trim().isEmpty()) return Result.err("name_required");
        // A zero tariff is accepted. Only negative values are rejected.
        long tariff = lng(req.get("tariffPaisa")); if (tariff < 0) return Result.err("invalid_price");
        String type = str(req.get("type"));
        // An unknown or missing type falls back to "general" instead of failing.
        if (!"private".equals(type) && !"semi_private".equals(type) && !"general".equals(type) && !"icu".equals(type) && !"hdu".equals(type)) type = "general";
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("name", str(req.get("name")).trim()); rec.put("type", type); rec.put("tariffPaisa", tariff); rec.put("active", true);
        rec = mkRec("hwrd", rec); addRec("wards", rec);
        audit(actor, "ward_add", "wards", str(rec.get("id")), "وارڈ " + str(rec.get("name")) + " " + fmtFull(tariff) + "/دن", rec);
        return Result.of(rec);
    }

    public Result setWardTariff(String id, long tariff, String actor) {
        ensure(); if (!canConfigMoney()) return Result.err("forbidden");
        Map<String, Object> rec = findLive("wards", id); if (rec == null) return Result.err("ward_not_found");
        if (tariff < 0) return Result.err("invalid_price");
        // Existing admissions keep their tariffPaisaSnapshot, so the new tariff only affects
        // admissions made afterwards.
        long oldT = lng(rec.get("tariffPaisa")); rec.put("tariffPaisa", tariff); touchSave("wards", rec);
        audit(actor, "ward_tariff", "wards", str(rec.get("id")), "وارڈ کرایہ " + fmtFull(oldT) + " ← " + fmtFull(tariff), rec);
        return Result.of(rec);
    }

    public Result addBed(Map<String, Object> req, String actor) {
        ensure(); if (!canConfigMoney()) return Result.err("forbidden");
        Map<String, Object> ward = findLive("wards", str(req.get("wardId"))); if (ward == null) return Result.err("ward_not_found");
        if (str(req.get("label")).trim().isEmpty()) return Result.err("name_required");
        Map<String, Object> rec = new LinkedHashMap<>();
        // A new bed always starts available and not linked to any admission.
        rec.put("wardId", ward.get("id")); rec.put("label", str(req.get("label")).trim()); rec.put("status", "available"); rec.put("currentAdmissionId", null);
        rec = mkRec("hbed", rec); addRec("beds", rec);
        audit(actor, "bed_add", "beds", str(rec.get("id")), "بستر " + str(ward.get("name")) + " / " + str(rec.get("label")), rec);
        return Result.of(rec);
    }

    public Result setBedStatus(String id, String status, String actor) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> bed = findLive("beds", id); if (bed == null) return Result.err("bed_not_found");
        boolean ok = false; for (String s : BED_STATUSES) if (s.equals(status)) ok = true; if (!ok) return Result.err("invalid_status");
        // While a bed is linked to an admission, "occupied" is the only status it can be given.
        // Beds are released through a transfer instead.
        if (bed.get("currentAdmissionId") != null && !"occupied".equals(status)) return Result.err("bed_occupied");
        bed.put("status", status); touchSave("beds", bed);
        audit(actor, "bed_status", "beds", str(bed.get("id")), "بستر حالت " + str(bed.get("label")) + " → " + status, bed);
        return Result.of(bed);
    }

    // ── ADMISSIONS ───────────────────────────────────────────────────────
    public Result admitPatient(Map<String, Object> req, String actor) {
        ensure(); if (!canAdmit()) return Result.err("forbidden");
        Map<String, Object> pat = findLive("patients", str(req.get("patientId"))); if (pat == null) return Result.err("patient_not_found");
        Map<String, Object> bed = findLive("beds", str(req.get("bedId"))); if (bed == null) return Result.err("bed_not_found");
        Map<String, Object> ward = findLive("wards", str(bed.get("wardId"))); if (ward == null) return Result.err("ward_not_found");
        Map<String, Object> consult = findLive("practitioners", str(req.get("consultantId"))); if (consult == null) return Result.err("practitioner_not_found");
        String bSt = str(bed.get("status"));
        // Only available or reserved beds can take an admission. Any other status is rejected.
        if (!"available".equals(bSt) && !"reserved".equals(bSt)) return Result.err("bed_not_available");
        // A patient can have at most one admission with status "admitted".
        for (Map<String, Object> a : live("admissions"))
            if (str(pat.get("id")).equals(str(a.get("patientId"))) && "admitted".equals(str(a.get("status")))) return Result.err("patient_already_admitted");
        String admitAt = req.get("admitAtISO") != null ? str(req.get("admitAtISO")) : nowIso();
        // The number is taken after all checks pass, so a rejected admission uses no number.
        long ctr = nextCounter("admissionNo");
        List<Map<String, Object>> moves = new ArrayList<>();
        Map<String, Object> mv0 = new LinkedHashMap<>(); mv0.put("fromBedId", null); mv0.put("toBedId", bed.get("id")); mv0.put("at", admitAt); mv0.put("by", actor == null ? "" : actor);
        moves.add(mv0);
        Map<String, Object> adm = new LinkedHashMap<>();
        adm.put("admissionNo", "ADM-" + pad5(ctr)); adm.put("patientId", pat.get("id")); adm.put("wardId", ward.get("id")); adm.put("bedId", bed.get("id"));
        // The admission date is the first ten characters of admitAt. A shorter value falls back to
        // today.
        adm.put("consultantId", consult.get("id")); adm.put("admitAt", admitAt); adm.put("admitDateISO", admitAt.length() >= 10 ? admitAt.substring(0, 10) : todayISO());
        adm.put("status", "admitted"); adm.put("tariffPaisaSnapshot", lng(ward.get("tariffPaisa"))); // ward tariff locked at admission
        adm.put("movements", moves); adm.put("nursingNotes", new ArrayList<>()); adm.put("rounds", new ArrayList<>());
        adm.put("invoiceId", null); adm.put("dischargeAt", null); adm.put("dischargeSummary", ""); adm.put("followUpNote", "");
        adm.put("createdBy", actor != null ? actor : "");
        Map<String, Object> rec = mkRec("hadm", adm); addRec("admissions", rec);
        // The bed is linked only after the admission record exists, so currentAdmissionId always
        // points at a saved record.
        bed.put("status", "occupied"); bed.put("currentAdmissionId", rec.get("id")); touchSave("beds", bed);
        audit(actor, "admission_create", "admissions", str(rec.get("id")), "داخلہ " + str(rec.get("admissionNo")) + " — " + str(pat.get("mrn")) + " → " + str(ward.get("name")) + "/" + str(bed.get("label")), rec);
        return Result.of(rec);
    }

    public Result transferBed(String admissionId, String toBedId, String actor) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId); if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        Map<String, Object> nb = findLive("beds", toBedId); if (nb == null) return Result.err("bed_not_found");
        // The patient's current bed is occupied, so a transfer to the same bed is rejected here.
        String ns = str(nb.get("status")); if (!"available".equals(ns) && !"reserved".equals(ns)) return Result.err("bed_not_available");
        Map<String, Object> ob = findLive("beds", str(adm.get("bedId")));
        // The vacated bed goes to cleaning rather than available and is unlinked. If the old bed
        // is not found, this step is skipped.
        if (ob != null) { ob.put("status", "cleaning"); ob.put("currentAdmissionId", null); touchSave("beds", ob); }
        // The stored list is copied and the copy, with the new move appended, is put back.
        List<Object> moves = new ArrayList<>(listOf(adm.get("movements")));
        Map<String, Object> mv = new LinkedHashMap<>(); mv.put("fromBedId", adm.get("bedId")); mv.put("toBedId", nb.get("id")); mv.put("at", nowIso()); mv.put("by", actor == null ? "" : actor);
        // The ward follows the new bed. tariffPaisaSnapshot stays as it was at admission.
        moves.add(mv); adm.put("movements", moves); adm.put("bedId", nb.get("id")); adm.put("wardId", nb.get("wardId")); touchSave("admissions", adm);
        nb.put("status", "occupied"); nb.put("currentAdmissionId", adm.get("id")); touchSave("beds", nb);
        audit(actor, "admission_transfer", "admissions", str(adm.get("id")), "بستر منتقلی " + str(adm.get("admissionNo")), adm);
        return Result.of(adm);
    }

    public Result addNursingNote(String admissionId, Map<String, Object> req, String actor) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId); if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        if (str(req.get("text")).trim().isEmpty()) return Result.err("text_required");
        // An unknown or missing type falls back to "note".
        String type = str(req.get("type")); if (!"vitals".equals(type) && !"note".equals(type) && !"medication".equals(type) && !"io".equals(type)) type = "note";
        // The author's role is recorded as it is when the note is written.
        Map<String, Object> n = new LinkedHashMap<>(); n.put("at", nowIso()); n.put("by", actor == null ? "" : actor); n.put("role", role());
        n.put("type", type); n.put("text", str(req.get("text")).trim()); n.put("vitals", req.get("vitals"));
        // The note is appended to a copy of the list, and the copy replaces the stored list.
        List<Object> notes = new ArrayList<>(listOf(adm.get("nursingNotes"))); notes.add(n); adm.put("nursingNotes", notes);
        touchSave("admissions", adm);
        audit(actor, "nursing_note", "admissions", str(adm.get("id")), "نرسنگ نوٹ " + str(adm.get("admissionNo")) + " (" + type + ")", adm);
        // The new note is returned under "entry" alongside the updated admission.
        return Result.of(adm).with("entry", n);
    }

    // ── DOCTOR ROUNDS ────────────────────────────────────────────────────
    public Result addRound(String admissionId, Map<String, Object> req, String actor, boolean allowDuplicate) {
        ensure(); if (!canWardCare()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId); if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        Map<String, Object> doc = findLive("practitioners", str(req.get("practitionerId"))); if (doc == null) return Result.err("practitioner_not_found");
        // A negative charge is clamped to zero, so -500 becomes 0 and the round is still recorded,
        // only without a charge.
        long charge = Math.max(0, lng(req.get("chargePaisa")));
        String atIso = req.get("atISO") != null ? str(req.get("atISO")) : nowIso();
        // The day is the first ten characters of the timestamp, its date part. A shorter timestamp
        // falls back to today, and a stored round whose "at" is shorter than ten characters never
        // counts as a duplicate.
        String day = atIso.length() >= 10 ? atIso.substring(0, 10) : todayISO();
        int sign = charge < 0 ? -1 : (charge == 0 ? 0 : 1);
        // The duplicate check applies only to a positive charge. Zero-charge rounds and calls with
        // allowDuplicate set skip it, so one practitioner can record any number of uncharged
        // rounds per day.
        if (sign > 0 && !allowDuplicate) {
            // per practitioner per calendar day at most one positive round charge
            for (Map<String, Object> r : listMaps(adm.get("rounds")))
                if (str(doc.get("id")).equals(str(r.get("practitionerId"))) && str(r.get("at")).length() >= 10 && str(r.get("at")).substring(0, 10).equals(day) && lng(r.get("chargePaisa")) > 0)
                    return Result.err("duplicate_round_charge");
        }
        Map<String, Object> round = new LinkedHashMap<>();
        round.put("at", atIso); round.put("practitionerId", doc.get("id")); round.put("note", str(req.get("note")));
        round.put("chargePaisa", charge); round.put("by", actor == null ? "" : actor);
        List<Object> rounds = new ArrayList<>(listOf(adm.get("rounds"))); rounds.add(round); adm.put("rounds", rounds);
        touchSave("admissions", adm);
        audit(actor, "doctor_round", "admissions", str(adm.get("id")), "راؤنڈ " + str(adm.get("admissionNo")) + " — " + str(doc.get("name")) + (sign > 0 ? " " + fmtFull(charge) : ""), adm);
        // The new round is returned under "entry" alongside the updated admission.
        return Result.of(adm).with("entry", round);
    }

}
