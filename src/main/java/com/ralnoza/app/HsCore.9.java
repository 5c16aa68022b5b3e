package com.ralnoza.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class HsCore {

    /** OT checklist keys — completion requires every one of them ticked. */
    public static final String[] OT_CHECKLIST =
            {"identity", "consent", "allergy", "fasting", "siteMarked", "investigations"};

    /** Deposit against an admitted patient, posted to the journal and kept until discharge applies it. */
    public Result recordAdmissionDeposit(Map<String, Object> b, String actor) {
        ensure();
        if (!canCollect()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", str(b.get("admissionId")));
        if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");
        long pv = lng(b.get("amountPaisa"));
        // Zero and negative amounts are rejected.
        if (pv <= 0) return Result.err("invalid_amount");
        // The method defaults to cash and also picks the debited account through cashCode.
        String methodV = b.get("method") != null ? str(b.get("method")) : "cash";

        Map<String, Object> dep = new LinkedHashMap<>();
        dep.put("admissionId", adm.get("id")); dep.put("patientId", adm.get("patientId"));
        dep.put("amountPaisa", pv); dep.put("method", methodV);
        dep.put("appliedPaisa", 0L); dep.put("receivedBy", actor != null ? actor : "");
        dep.put("journalId", null);
        // The record is built before the journal so that its id can be the journal's sourceId.
        Map<String, Object> dRec = mkRec("hdep", dep);

        /* ڈیپازٹ = ذمہ داری: cash/bank ⊣ 1300 admissionDeposits */
        Map<String, Object> je = new LinkedHashMap<>();
        je.put("dateISO", todayISO()); je.put("memo", "Admission deposit " + str(adm.get("admissionNo")));
        je.put("sourceType", "admissionDeposit"); je.put("sourceId", dRec.get("id"));
        // The same amount sits on both sides, cash or bank account against 1300, so the entry
        // balances.
        je.put("lines", jlines(jline(cashCode(methodV), pv, 0), jline("1300", 0, pv)));
        Result jr = postJournal(je, actor);
        // A failed journal returns before the deposit is stored, so no deposit exists without its
        // journal entry.
        if (!jr.ok) return jr;
        dRec.put("journalId", jr.record.get("id"));
        addRec("admissionDeposits", dRec);
        audit(actor, "admission_deposit", "admissionDeposits", str(dRec.get("id")),
                "داخلہ ڈپازٹ " + str(adm.get("admissionNo")) + " " + fmtFull(pv), dRec);
        return Result.of(dRec).with("journal", jr.record);
    }

    /* ===================== ADMISSION — DISCHARGE + BILL ===================== */

    private static long parseIsoMs(String iso) {
        /* توسیعی پارسر — ms ٹرم اور offset-less forms بھی؛ ناکامی پر موجودہ وقت */
        if (iso == null) return System.currentTimeMillis();
        // Patterns are tried from most to least specific. DateFormat.parse(String) ignores
        // trailing text, so "yyyy-MM-dd" would accept any full timestamp and must stay last. A
        // trailing offset is also ignored, and the wall time is read as UTC.
        String[] pats = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : pats) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(iso).getTime();
            } catch (Exception ignored) {}
        }
        return System.currentTimeMillis();
    }

    /** started 24-hour periods (کم از کم 1) × tariff snapshot + rounds — discharge غائب پر ابھی۔ */
    public Map<String, Object> admissionCharges(Map<String, Object> adm, String dischargeAtISO) {
        // A discharge time earlier than admission is clamped to 0 ms here. An unparseable admitAt
        // falls back to now, so the span is near zero and only 1 day is charged.
        long ms = Math.max(0,
                (dischargeAtISO != null ? parseIsoMs(dischargeAtISO) : System.currentTimeMillis()) - parseIsoMs(str(adm.get("admitAt"))));
        // Stay length counts started 24-hour periods and is never below 1. A stay from 10:00 to
        // 11:00 the next day is 25 h, giving ceil(1.04) = 2 days. Exactly 24 h gives 1 day, and so
        // does a zero or clamped-negative span.
        long days = Math.max(1, (long) Math.ceil((ms / 3600000.0) / 24.0));
        long roomPaisa = lng(adm.get("tariffPaisaSnapshot")) * days;
        long roundsPaisa = 0;
        for (Map<String, Object> r : listMaps(adm.get("rounds"))) roundsPaisa += lng(r.get("chargePaisa"));
        return draft("days", days, "roomPaisa", roomPaisa, "roundsPaisa", roundsPaisa, "totalPaisa", roomPaisa + roundsPaisa);
    }

    /** ڈسچارج + ایک finalized Bill — room charges + فی-round chargePaisa لائنیں،
     *  بعد میں ڈپازٹ کے appliedPaisa سے بیلنس صاف۔ bed → cleaning۔ */
    public Result dischargePatient(String admissionId, Map<String, Object> b, String actor) {
        ensure();
        if (!canAdmit()) return Result.err("forbidden");
        Map<String, Object> adm = findLive("admissions", admissionId);
        if (adm == null) return Result.err("admission_not_found");
        if (!"admitted".equals(str(adm.get("status")))) return Result.err("not_admitted");

        String dischargeAt = b.get("dischargeAtISO") != null ? str(b.get("dischargeAtISO")) : nowIso();
        // This check runs before any invoice is created, so a rejected discharge time leaves no
        // bill behind.
        if (dischargeAt.compareTo(str(adm.get("admitAt"))) < 0) return Result.err("discharge_before_admission"); // ISO مکمل — lexicographic درست

        Map<String, Object> ward = findLive("wards", str(adm.get("wardId")));
        Map<String, Object> charges = admissionCharges(adm, dischargeAt);

        Map<String, Object> invIn = draft("patientId", adm.get("patientId"),
                "practitionerId", adm.get("consultantId"), "sourceKind", "admission", "sourceId", adm.get("id"),
                "dateISO", dischargeAt.length() >= 10 ? dischargeAt.substring(0, 10) : todayISO());
        Result inv = createDeptInvoice(invIn, actor);
        if (!inv.ok) return inv;
        Map<String, Object> invRec = inv.record;
        // A zero tariff snapshot adds no room line rather than a zero-value line.
        if (lng(charges.get("roomPaisa")) > 0) {
            addPricedLine(invRec, pricedLine("room", adm.get("wardId"), null, null,
                    "Room — " + (ward != null ? str(ward.get("name")) : "") + " × " + lng(charges.get("days")) + " day(s)",
                    lng(charges.get("days")), lng(adm.get("tariffPaisaSnapshot")), lng(charges.get("roomPaisa"))));
        }
        for (Map<String, Object> r : listMaps(adm.get("rounds"))) {
            if (lng(r.get("chargePaisa")) > 0) {
                Map<String, Object> pr = findLive("practitioners", str(r.get("practitionerId")));
                addPricedLine(invRec, pricedLine("round", r.get("practitionerId"), null, null,
                        "Doctor round — " + (pr != null ? str(pr.get("name")) : "") + " " + (str(r.get("at")).length() >= 10 ? str(r.get("at")).substring(0, 10) : ""),
                        1, lng(r.get("chargePaisa")), lng(r.get("chargePaisa"))));
            }
        }
        // Since days is at least 1, there is no room line only when the tariff snapshot is 0. The
        // bill is empty only if no round carried a charge as well.
        if (listOf(invRec.get("lines")).isEmpty()) {
            invRec.put("deletedAt", nowIso());
            save("invoices", invRec);
            return Result.err("empty_invoice"); // خالی بل حذف — جرنل نہیں
        }
        save("invoices", invRec);
        Result fin = finalizeInvoice(str(invRec.get("id")), actor);
        if (!fin.ok) return fin; // پہلے finalize
        /* ڈپازٹ بیلنس — ترتیب: finalize → apply → refresh → save */
        long applied = 0;
        for (Map<String, Object> d : live("admissionDeposits")) {
            if (!str(adm.get("id")).equals(str(d.get("admissionId")))) continue;
            // Available amount is amount minus what was already applied, so a deposit is never
            // applied beyond its own amount.
            long avail = lng(d.get("amountPaisa")) - lng(d.get("appliedPaisa"));
            // The balance is asked again on every pass, after the previous deposit has raised
            // paidPaisa on invRec.
            long bal = invoiceBalance(invRec);
            if (avail <= 0 || bal <= 0) break;
            long use = Math.min(avail, bal);
            d.put("appliedPaisa", lng(d.get("appliedPaisa")) + use);
            // Each deposit is saved as it is used. The invoice carrying the matching paidPaisa is
            // saved only after refreshInvoice below.
            touchSave("admissionDeposits", d);
            invRec.put("paidPaisa", lng(invRec.get("paidPaisa")) + use);
            invRec.put("depositAppliedPaisa", lng(invRec.get("depositAppliedPaisa")) + use);
            applied += use;
            audit(actor, "deposit_apply", "admissionDeposits", str(d.get("id")),
                    "ڈپازٹ لاگو " + fmtFull(use) + " → " + str(invRec.get("invoiceNo")), d);
        }
        refreshInvoice(invRec);
        save("invoices", invRec);

        // The admission flips to discharged only after the bill is finalized and deposits applied.
        // Any earlier failure leaves it admitted.
        adm.put("status", "discharged"); adm.put("dischargeAt", dischargeAt);
        adm.put("dischargeSummary", str(b.get("summary")));
        adm.put("followUpNote", str(b.get("followUp")));
        adm.put("invoiceId", invRec.get("id"));
        touchSave("admissions", adm);
        Map<String, Object> bed = findLive("beds", str(adm.get("bedId")));
        if (bed != null) { bed.put("status", "cleaning"); bed.put("currentAdmissionId", null); touchSave("beds", bed); }

        audit(actor, "admission_discharge", "admissions", str(adm.get("id")),
                "ڈسچارج " + str(adm.get("admissionNo")) + " — بل " + str(invRec.get("invoiceNo"))
                        + " " + fmtFull(lng(invRec.get("netPaisa"))), adm);
        Result out = Result.of(adm); out.with("invoice", invRec); out.with("charges", charges);
        out.with("depositAppliedPaisa", applied);
        return out;
    }

    // ===================== OT — booking → complete → package → bill =========

    @SuppressWarnings("unchecked")
    private static List<Object> otLinesOf(Object v) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : listMaps(v)) {
            // Rows without a label are dropped, and negative amounts are clamped to 0.
            if (str(r.get("label")).isEmpty()) continue;                 // بغیر label row حذف
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("label", str(r.get("label")));
            l.put("amountPaisa", Math.max(0, lng(r.get("amountPaisa"))));
            l.put("includedInPackage", truthy(r.get("includedInPackage")));
            out.add(l);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> otImplantsOf(Object v) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : listMaps(v)) {
            // Implants without a name are dropped. Other fields become empty strings when absent.
            if (str(r.get("name")).isEmpty()) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", str(r.get("name")));
            m.put("serialNo", str(r.get("serialNo")));
            m.put("supplier", str(r.get("supplier")));
            m.put("expiryISO", str(r.get("expiryISO")));
            out.add(m);
        }
        return out;
    }

    public Result scheduleOTCase(Map<String, Object> b, String actor) {
        ensure();
        if (!canOT()) return Result.err("forbidden");
        Map<String, Object> patient = findLive("patients", str(b.get("patientId")));
        if (patient == null) return Result.err("patient_not_found");
        Map<String, Object> surgeon = findLive("practitioners", str(b.get("surgeonId")));
        if (surgeon == null) return Result.err("practitioner_not_found");
        if (str(b.get("procedureName")).trim().isEmpty()) return Result.err("name_required");

        // The counter is drawn only after validation, so a rejected request uses up no case
        // number.
        long n = nextCounter("otCaseNo");
        Map<String, Object> check = new LinkedHashMap<>();
        // Every checklist key starts present and false, so completion needs each one ticked
        // explicitly.
        for (String k : OT_CHECKLIST) check.put(k, Boolean.FALSE);   // defaults false — کوئی key حذف نہیں

        Map<String, Object> c = new LinkedHashMap<>();
        c.put("caseNo", "OT-" + pad5(n));
        c.put("patientId", patient.get("id")); c.put("admissionId", b.get("admissionId"));
        c.put("encounterId", b.get("encounterId"));
        c.put("procedureName", str(b.get("procedureName")).trim());
        c.put("surgeonId", surgeon.get("id"));
        c.put("assistantName", str(b.get("assistantName")));
        c.put("anesthetistName", str(b.get("anesthetistName")));
        c.put("theatre", str(b.get("theatre")));
        c.put("scheduledDateISO", b.get("scheduledDateISO") != null ? str(b.get("scheduledDateISO")) : todayISO());
        c.put("scheduledTime", str(b.get("scheduledTime")));
        c.put("status", "scheduled");
        c.put("checklist", check);
        c.put("startAt", null); c.put("endAt", null);
        c.put("operationNote", ""); c.put("anesthesiaNote", "");
        c.put("implants", new ArrayList<>());
        c.put("packagePaisa", Math.max(0, lng(b.get("packagePaisa"))));
        c.put("lines", new ArrayList<>());
        c.put("invoiceId", null); c.put("cancelReason", "");
        c.put("createdBy", actor != null ? actor : "");
        Map<String, Object> rec = mkRec("hotc", c);
        addRec("otCases", rec);
        audit(actor, "ot_schedule", "otCases", str(rec.get("id")),
                "آپریشن شیڈول " + str(rec.get("caseNo")) + " — " + str(rec.get("procedureName"))
                        + " — " + str(patient.get("mrn")), rec);
        return Result.of(rec);
    }

    /** تخمینہ — package + وہ لائنیں جو package میں شامل نہیں */
    public static long otEstimate(Map<String, Object> c) {
        long sum = 0;
        for (Map<String, Object> l : listMaps(c.get("lines"))) {
            if (!truthy(l.get("includedInPackage"))) sum += lng(l.get("amountPaisa"));
        }
        return lng(c.get("packagePaisa")) + sum;
    }

    /** completed/cancelled کیس میں ترمیم نہیں؛ صرف دیے گئے fields بدلتے ہیں۔ */
    public Result updateOTCase(String caseId, Map<String, Object> b, String actor) {
        ensure();
        if (!canOT()) return Result.err("forbidden");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        String st = str(c.get("status"));
        if ("completed".equals(st) || "cancelled".equals(st)) return Result.err("invalid_status");

        if (b.get("checklist") instanceof Map) {
            Map<String, Object> ck = new LinkedHashMap<>(mapOf(c.get("checklist")));
            // Only keys from OT_CHECKLIST are taken. Null values keep the existing tick and
            // unknown keys are ignored.
            for (String k : OT_CHECKLIST) if (mapOf(b.get("checklist")).get(k) != null) ck.put(k, truthy(mapOf(b.get("checklist")).get(k)));
            c.put("checklist", ck);
        }
        for (String k : new String[]{"assistantName", "anesthetistName", "theatre", "scheduledDateISO", "scheduledTime", "operationNote", "anesthesiaNote"}) {
            if (b.get(k) != null) c.put(k, str(b.get(k)));
        }
        if (b.get("packagePaisa") != null) c.put("packagePaisa", Math.max(0, lng(b.get("packagePaisa"))));
        // Lines and implants are replaced wholesale, not merged.
        if (b.get("lines") instanceof List) c.put("lines", otLinesOf(b.get("lines")));
        if (b.get("implants") instanceof List) c.put("implants", otImplantsOf(b.get("implants")));
        touchSave("otCases", c);
        audit(actor, "ot_update", "otCases", str(c.get("id")), "OT ترمیم " + str(c.get("caseNo")), c);
        return Result.of(c).with("estimatePaisa", otEstimate(c));
    }

    /** scheduled only — checklist پورا ہو تو completed؛
     *  implants/لائنیں/package/notes دیے گئے ہوں تو اپڈیٹ۔ */
    public Result completeOTCase(String caseId, Map<String, Object> b, String actor) {
        ensure();
        if (!canOT()) return Result.err("forbidden");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        if (!"scheduled".equals(str(c.get("status")))) return Result.err("invalid_status");

        // Ticks are merged into a copy. The case keeps its old checklist if any item is still
        // unticked.
        Map<String, Object> ck = new LinkedHashMap<>(mapOf(c.get("checklist")));
        if (b.get("checklist") instanceof Map) {
            for (String k : OT_CHECKLIST) if (mapOf(b.get("checklist")).get(k) != null) ck.put(k, truthy(mapOf(b.get("checklist")).get(k)));
        }
        // Every key in OT_CHECKLIST must be truthy. A missing key counts as unticked.
        for (String k : OT_CHECKLIST) {
            if (!truthy(ck.get(k))) return Result.err("checklist_incomplete");
        }
        c.put("checklist", ck);
        // Start and end default to now when not given. Their order is not checked.
        c.put("startAt", b.get("startAtISO") != null ? str(b.get("startAtISO")) : nowIso());
        c.put("endAt", b.get("endAtISO") != null ? str(b.get("endAtISO")) : nowIso());
        if (b.get("operationNote") != null) c.put("operationNote", str(b.get("operationNote")));
        if (b.get("anesthesiaNote") != null) c.put("anesthesiaNote", str(b.get("anesthesiaNote")));
        if (b.get("implants") instanceof List) c.put("implants", otImplantsOf(b.get("implants")));
        if (b.get("lines") instanceof List) c.put("lines", otLinesOf(b.get("lines")));
        if (b.get("packagePaisa") != null) c.put("packagePaisa", Math.max(0, lng(b.get("packagePaisa"))));
        c.put("status", "completed");
        touchSave("otCases", c);
        audit(actor, "ot_complete", "otCases", str(c.get("id")),
                "آپریشن مکمل " + str(c.get("caseNo")) + " — تخمینہ " + fmtFull(otEstimate(c)), c);
        return Result.of(c);
    }

    /** scheduled only — وجہ لازم۔ */
    public Result cancelOTCase(String caseId, String actor, String reason) {
        ensure();
        if (!canOT()) return Result.err("forbidden");
        // The reason is checked before the case is looked up, so a blank reason fails even for an
        // unknown case.
        if (reason == null || reason.trim().isEmpty()) return Result.err("reason_required");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        if (!"scheduled".equals(str(c.get("status")))) return Result.err("invalid_status");
        c.put("status", "cancelled");
        c.put("cancelReason", reason.trim());
        touchSave("otCases", c);
        audit(actor, "ot_cancel", "otCases", str(c.get("id")),
                "آپریشن منسوخ " + str(c.get("caseNo")) + ": " + reason, c);
        return Result.of(c);
    }

    /** completed + بل نہیں ⇒ ایک finalized Bill
     *  (included لائنیں type ot_included amount 0؛ package لائن فیس؛ لائنیں اپنی فیس)۔
     *  empty (package 0 + لائن نہیں) ⇒ deletedAt، بل/جرنل نہیں۔ */
    public Result billOTCase(String caseId, String actor) {
        ensure();
        if (!canBill()) return Result.err("forbidden");
        Map<String, Object> c = findLive("otCases", caseId);
        if (c == null) return Result.err("case_not_found");
        // Any status other than completed is refused, including scheduled and cancelled.
        if (!"completed".equals(str(c.get("status")))) return Result.err("not_finalized");
        // invoiceId is set only after finalize succeeds, so this guard blocks a second bill only
        // for a case that was billed in full.
        if (c.get("invoiceId") != null) return Result.err("already_billed");

        Result cr = createDeptInvoice(draft("patientId", c.get("patientId"), "practitionerId", c.get("surgeonId"),
                "sourceKind", "ot", "sourceId", c.get("id")), actor);
        if (!cr.ok) return cr;
        Map<String, Object> inv = cr.record;
        if (lng(c.get("packagePaisa")) > 0) {
            addPricedLine(inv, pricedLine("ot_package", c.get("id"), null, null,
                    "OT Package — " + str(c.get("procedureName")) + " (" + str(c.get("caseNo")) + ")",
                    1, lng(c.get("packagePaisa")), lng(c.get("packagePaisa"))));
        }
        for (Map<String, Object> ln : listMaps(c.get("lines"))) {
            // Package-included lines are still listed, at amount 0, so they appear on the bill.
            // Non-included lines with amount 0 are left out.
            if (truthy(ln.get("includedInPackage"))) {
                addPricedLine(inv, pricedLine("ot_included", c.get("id"), null, null,
                        str(ln.get("label")) + " (package شامل)", 1, 0, 0));
            } else if (lng(ln.get("amountPaisa")) > 0) {
                addPricedLine(inv, pricedLine("ot", c.get("id"), null, null,
                        str(ln.get("label")), 1, lng(ln.get("amountPaisa")), lng(ln.get("amountPaisa"))));
            }
        }
        // An empty bill arises only when the package is 0 and no line survived the rules above.
        // The invoice is soft-deleted and no journal follows.
        if (listOf(inv.get("lines")).isEmpty()) {
            inv.put("deletedAt", nowIso());
            save("invoices", inv);
            return Result.err("empty_invoice");
        }
        save("invoices", inv);
        Result fin = finalizeInvoice(str(inv.get("id")), actor);
        if (!fin.ok) return fin;
        c.put("invoiceId", inv.get("id"));
        touchSave("otCases", c);
        audit(actor, "ot_bill", "otCases", str(c.get("id")),
                "OT بل " + str(c.get("caseNo")) + " → " + str(inv.get("invoiceNo")) + " " + fmtFull(lng(inv.get("netPaisa"))), c);
        return Result.of(c).with("invoice", inv);
    }

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;
        static Result of(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
        /**
         * Mutates and returns the same Result. extra stays null until the first call.
         */
        Result with(String k, Object v) { if (extra == null) extra = new LinkedHashMap<>(); extra.put(k, v); return this; }
    }

    /* ===================== STORAGE ===================== */

    public interface Store {
        List<Map<String, Object>> all(String table);
        void put(String table, Map<String, Object> row);
        void remove(String table, String id);
        String getKv(String k);
        void putKv(String k, String v);
    }

    public static final class MemoryStore implements Store {
        public final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
        public final Map<String, String> kv = new HashMap<>();

        /**
         * An unknown table yields an empty list. Rows come back in first-insert order.
         */
        public List<Map<String, Object>> all(String t) {
            List<Map<String, Object>> out = new ArrayList<>();
            LinkedHashMap<String, Map<String, Object>> m = tables.get(t);
            if (m != null) for (Map<String, Object> r : m.values()) out.add(MmJson.copy(r));
            return out;
        }
        public void put(String t, Map<String, Object> row) {
            LinkedHashMap<String, Map<String, Object>> m = tables.get(t);
            if (m == null) { m = new LinkedHashMap<>(); tables.put(t, m); }
            // Rows are keyed by their id as a string. Putting an existing id replaces the row but
            // keeps its original position in iteration order.
            m.put(MmCore.str(row.get("id")), MmJson.copy(row));
        }
        /**
         * Removing an absent id or table does nothing.
         */
        public void remove(String t, String id) {
            LinkedHashMap<String, Map<String, Object>> m = tables.get(t);
            if (m != null) m.remove(id);
        }
        public String getKv(String k) { return kv.get(k); }
        public void putKv(String k, String v) { kv.put(k, v); }
    }
}
