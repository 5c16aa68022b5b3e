package com.ralnoza.app;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* HsCore: hospital store engine. Money is integer paisa, always. */
public final class HsCore {

    /**
     * setContract accepts only these values; the order has no effect.
     */
    public static final String[] CONTRACT_TYPES =
        {"salary", "per_consultation", "percentage", "clinic_rent", "hybrid"};

    /**
     * Holds the running "mrn" and "encounterNo" counters, each raised by one per new record.
     */
    private Map<String, Object> countersF;

    /** Outcome of a write: the record on success, an error code otherwise, plus optional extras. */
    public static final class Result {
        public String error;
        public Map<String, Object> extra;
        public boolean ok;
        public Map<String, Object> record;

        static Result of(Map<String, Object> record) {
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

        /**
         * Creates the extras map on first use and returns this, so calls can be chained.
         */
        Result with(String key, Object value) {
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(key, value);
            return this;
        }
    }

    /**
     * Validation runs in full before any existing contract is touched, so a rejected input leaves
     * the prior active contract in force.
     */
    @SuppressWarnings("unchecked")
    public Result setContract(Map<String, Object> inp, String by) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        Map<String, Object> p = findLive("practitioners", str(inp.get("practitionerId")));
        if (p == null) return Result.err("practitioner_not_found");
        String type = str(inp.get("type"));
        boolean okt = false;
        for (String t : CONTRACT_TYPES) if (t.equals(type)) okt = true;
        if (!okt) return Result.err("invalid_contract_type");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("practitionerId", p.get("id"));
        c.put("type", type);
        c.put("effectiveFromISO", inp.get("effectiveFromISO") != null ? str(inp.get("effectiveFromISO")) : todayISO());
        c.put("effectiveToISO", null);
        c.put("status", "active");
        // Negative consult fees and follow-up days are clamped to 0 rather than rejected.
        // Per-consultation fees and rent are instead refused when 0 or below.
        c.put("consultFeePaisa", Math.max(0, lng(inp.get("consultFeePaisa"))));
        // Every type-specific field gets a default, so every contract record carries the same keys
        // whatever its type.
        c.put("salaryPaisa", 0L); c.put("perConsultPaisa", 0L); c.put("sharePct", null);
        c.put("shareBase", "netCollected"); c.put("rentPaisa", 0L); c.put("rentPeriod", "month");
        c.put("guaranteePaisa", 0L);
        c.put("followUpFreeDays", Math.max(0, lng(inp.get("followUpFreeDays"))));
        if ("salary".equals(type)) c.put("salaryPaisa", Math.max(0, lng(inp.get("salaryPaisa"))));
        if ("per_consultation".equals(type)) {
            long pc = lng(inp.get("perConsultPaisa"));
            c.put("perConsultPaisa", pc);
            if (pc <= 0) return Result.err("per_consult_fee_required");
        }
        if ("percentage".equals(type) || "hybrid".equals(type)) {
            Object sp = inp.get("sharePct");
            double s = sp == null ? 0 : dbl(sp);
            // The negated comparisons also reject NaN. The accepted range is above 0 up to and
            // including 100, so 0 is refused and 100 is allowed.
            if (!(s > 0) || !(s <= 100)) return Result.err("share_pct_required");
            // A numeric input is stored as given; a non-numeric one is stored as the parsed
            // double.
            c.put("sharePct", sp instanceof Number ? sp : s);
            if (inp.get("shareBase") != null && !"grossCollected".equals(str(inp.get("shareBase")))
                && !"netCollected".equals(str(inp.get("shareBase"))))
                return Result.err("invalid_share_base");
            c.put("shareBase", inp.get("shareBase") != null ? str(inp.get("shareBase")) : "netCollected");
        }
        if ("clinic_rent".equals(type)) {
            long rent = lng(inp.get("rentPaisa"));
            c.put("rentPaisa", rent);
            if (rent <= 0) return Result.err("rent_required");
            if (inp.get("rentPeriod") != null && !"session".equals(str(inp.get("rentPeriod")))
                && !"month".equals(str(inp.get("rentPeriod"))))
                return Result.err("invalid_rent_period");
            c.put("rentPeriod", inp.get("rentPeriod") != null ? str(inp.get("rentPeriod")) : "month");
        }
        if ("hybrid".equals(type)) c.put("guaranteePaisa", Math.max(0, lng(inp.get("guaranteePaisa"))));
        // Every active contract of this practitioner is closed, with effectiveToISO set to the new
        // start. In activeContract the end is exclusive, so on that date the new contract applies
        // and the old one no longer does.
        for (Map<String, Object> old : live("contracts")) // supersede the prior active one
            if (str(p.get("id")).equals(str(old.get("practitionerId")))
                && "active".equals(str(old.get("status")))) {
                old.put("status", "superseded"); old.put("effectiveToISO", c.get("effectiveFromISO"));
                touchSave("contracts", old);
            }
        Map<String, Object> rec = mkRec("hcon", c); addRec("contracts", rec);
        audit(by, "contract_set", "contracts", str(rec.get("id")),
            "\u0645\u0639\u0627\u06c1\u062f\u06c1 " + str(p.get("name")) + " \u2014 " + type, rec);
        return Result.of(rec);
    }

    /**
     * ISO dates are compared as strings, which orders them correctly only while all share one
     * format. effectiveFromISO is inclusive and effectiveToISO exclusive; a null end means
     * open-ended. If several contracts cover the date, the one with the latest start wins. Returns
     * null when none covers it.
     */
    public Map<String, Object> activeContract(String practitionerId, String iso) {
        if (iso == null) iso = todayISO();
        Map<String, Object> best = null;
        for (Map<String, Object> x : live("contracts"))
            if (practitionerId.equals(str(x.get("practitionerId")))
                && str(x.get("effectiveFromISO")).compareTo(iso) <= 0
                && (x.get("effectiveToISO") == null
                    || str(x.get("effectiveToISO")).compareTo(iso) > 0))
                if (best == null || str(x.get("effectiveFromISO"))
                    .compareTo(str(best.get("effectiveFromISO"))) > 0) best = x;
        return best;
    }

    @SuppressWarnings("unchecked")
    public Result addService(Map<String, Object> inp, String by) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        if (str(inp.get("name")).trim().isEmpty()) return Result.err("name_required");
        long price = lng(inp.get("pricePaisa"));
        // A price of 0 is allowed.
        if (price < 0) return Result.err("invalid_price");
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("code", str(inp.get("code"))); s.put("name", str(inp.get("name")).trim());
        s.put("nameEn", str(inp.get("nameEn"))); s.put("category", inp.get("category") != null ? str(inp.get("category")) : "other");
        s.put("pricePaisa", price); s.put("active", Boolean.TRUE);
        Map<String, Object> r = mkRec("hsvc", s); addRec("serviceCatalog", r);
        audit(by, "service_add", "serviceCatalog", str(r.get("id")),
            "\u0633\u0631\u0648\u0633 " + str(r.get("name")) + " " + fmtFull(price), r);
        return Result.of(r);
    }

    public Result setServicePrice(String serviceId, long pricePaisa, String by) {
        ensure();
        if (!canConfigMoney()) return Result.err("forbidden");
        Map<String, Object> s = findLive("serviceCatalog", serviceId);
        if (s == null) return Result.err("not_found");
        long old = lng(s.get("pricePaisa"));
        // Unlike addService, which refuses negative prices, this clamps them to 0. The old price
        // is read before the overwrite so the audit shows both values.
        s.put("pricePaisa", Math.max(0, pricePaisa)); touchSave("serviceCatalog", s);
        audit(by, "service_price", "serviceCatalog", str(s.get("id")),
            "\u0642\u06cc\u0645\u062a " + fmtFull(old) + " \u2190 " + fmtFull(lng(s.get("pricePaisa"))), s);
        return Result.of(s);
    }

    /** Keeps digits only and turns a leading 92 country code into a 0 prefix. */
    public static String normPhone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("\\D", "");
        return d.startsWith("92") && d.length() >= 12 ? "0" + d.substring(2) : d;
    }
    static String normName(String s) {
        // The case is folded with a fixed locale so the result does not depend on the device
        // language. For example, "  Ali   Khan " becomes "ali khan".
        return s == null ? "" : s.trim().toLowerCase(Locale.US).replaceAll("\\s+", " ");
    }
    /** Matches on same phone, on same name+DOB, or on same name+age+phone. */
    public List<Map<String, Object>> findDuplicates(Map<String, Object> inp) {
        String np = normPhone(str(inp.get("phone"))), nn = normName(str(inp.get("name")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> pp : live("patients")) {
            // An empty normalized phone or name never matches on its own. The DOB and age rules
            // require both sides to have the field present.
            boolean hit = (!np.isEmpty() && normPhone(str(pp.get("phone"))).equals(np))
                || (!nn.isEmpty() && normName(str(pp.get("name"))).equals(nn)
                && inp.get("dobISO") != null && pp.get("dobISO") != null
                && str(inp.get("dobISO")).equals(str(pp.get("dobISO"))))
                || (!nn.isEmpty() && normName(str(pp.get("name"))).equals(nn)
                && inp.get("ageYears") != null && pp.get("ageYears") != null
                && lng(inp.get("ageYears")) == lng(pp.get("ageYears"))
                && !np.isEmpty() && normPhone(str(pp.get("phone"))).equals(np));
            if (hit) out.add(pp);
        }
        return out;
    }
    @SuppressWarnings("unchecked")
    public Result registerPatient(Map<String, Object> inp, String by, boolean confirmedNew) {
        ensure();
        if (!canRegister()) return Result.err("forbidden");
        if (str(inp.get("name")).trim().isEmpty()) return Result.err("name_required");
        List<Map<String, Object>> dups = findDuplicates(inp);
        // Without confirmation nothing is written and no MRN is consumed. The caller gets a short
        // summary of each match plus their ids, and can retry with confirmedNew.
        if (!dups.isEmpty() && !confirmedNew) {
            Result w = Result.err("duplicate_warning");
            List<Map<String, Object>> sum = new ArrayList<>();
            for (Map<String, Object> d : dups) sum.add(draft("id", d.get("id"), "mrn", d.get("mrn"), "name", d.get("name"), "phone", d.get("phone")));
            w.with("matches", sum);
            List<Object> didsW = new ArrayList<>();
            for (Map<String, Object> d : dups) didsW.add(d.get("id"));
            w.with("duplicates", didsW);
            return w;
        }
        // The counter is raised and saved before the record exists, so a failure later in this
        // method leaves a gap in MRNs, not a repeat.
        long nmrn = lng(countersF.get("mrn")) + 1;
        countersF.put("mrn", nmrn); persistMeta();
        Map<String, Object> g = mapOf(inp.get("guardian"));
        Map<String, Object> guardian = new LinkedHashMap<>();
        // A guardian map in the input takes precedence per field; the flat guardianName,
        // guardianRelation and guardianPhone fields fill any gaps.
        guardian.put("name", str(g.get("name") != null ? g.get("name") : inp.get("guardianName")));
        guardian.put("relation", str(g.get("relation") != null ? g.get("relation") : inp.get("guardianRelation")));
        guardian.put("phone", str(g.get("phone") != null ? g.get("phone") : inp.get("guardianPhone")));
        Map<String, Object> consent = new LinkedHashMap<>();
        consent.put("registration", Boolean.TRUE); consent.put("recordedAt", nowIso()); consent.put("by", by != null ? by : "");
        Map<String, Object> patient = new LinkedHashMap<>();
        patient.put("mrn", "MRN-" + pad6(nmrn));
        patient.put("name", str(inp.get("name")).trim());
        patient.put("fatherOrHusband", str(inp.get("fatherOrHusband")));
        patient.put("dobISO", str(inp.get("dobISO")));
        // An empty string is stored as null rather than parsed.
        patient.put("ageYears", inp.get("ageYears") != null && !str(inp.get("ageYears")).isEmpty()
            ? lng(inp.get("ageYears")) : null);
        patient.put("gender", str(inp.get("gender")));
        patient.put("phone", str(inp.get("phone")));
        patient.put("altPhone", str(inp.get("altPhone")));
        patient.put("cnic", str(inp.get("cnic")));
        patient.put("address", str(inp.get("address")));
        patient.put("bloodGroup", str(inp.get("bloodGroup")));
        patient.put("guardian", guardian);
        patient.put("consent", consent);
        // Only the first match is linked, even when several were found and confirmed.
        patient.put("possibleDuplicateOf", !dups.isEmpty() ? dups.get(0).get("id") : null);
        patient.put("status", "active"); patient.put("createdBy", by != null ? by : "");
        Map<String, Object> rec = mkRec("hpat", patient); addRec("patients", rec);
        audit(by, "patient_register", "patients", str(rec.get("id")),
            "\u0645\u0631\u06cc\u0636 " + str(rec.get("mrn")) + " " + str(rec.get("name"))
                + (dups.isEmpty() ? "" : " (\u0645\u0645\u06a9\u0646\u06c1 \u0688\u067e\u0644\u06cc\u06a9\u06cc\u0679 \u062a\u0635\u062f\u06cc\u0642 \u0634\u062f\u06c1)"), rec);
        Result res = Result.of(rec);
        List<Object> dids = new ArrayList<>();
        for (Map<String, Object> d : dups) dids.add(d.get("id"));
        res.with("duplicates", dids);
        return res;
    }

    @SuppressWarnings("unchecked")
    public Result updatePatient(String patientId, Map<String, Object> changes, String by) {
        ensure();
        if (!canRegister()) return Result.err("forbidden");
        Map<String, Object> p = findLive("patients", patientId);
        if (p == null) return Result.err("not_found");
        String[] editable = {"name", "fatherOrHusband", "dobISO", "gender", "phone",
            "altPhone", "cnic", "address", "bloodGroup"};
        // Null values are skipped, so a field cannot be cleared with null, only overwritten, for
        // example with an empty string. mrn, consent and status cannot be changed here.
        for (String k : editable) if (changes.get(k) != null) p.put(k, changes.get(k));
        if (changes.get("ageYears") != null) p.put("ageYears",
            str(changes.get("ageYears")).isEmpty() ? null : lng(changes.get("ageYears")));
        if (changes.get("guardian") instanceof Map) {
            // The guardian is merged key by key into a copy of the existing map. Keys absent from
            // the change keep their old values.
            Map<String, Object> gd = new LinkedHashMap<>(mapOf(p.get("guardian")));
            gd.putAll(mapOf(changes.get("guardian"))); p.put("guardian", gd);
        }
        touchSave("patients", p);
        audit(by, "patient_update", "patients", str(p.get("id")),
            "\u0645\u0631\u06cc\u0636 \u062a\u0631\u0645\u06cc\u0645 " + str(p.get("mrn")), p);
        return Result.of(p);
    }

    /** A patient's encounters, invoices, receipts and refunds, with the summed invoice balance. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> patientHistory(String patientId) {
        List<Object> encounters = new ArrayList<>(), invoices = new ArrayList<>();
        for (Map<String, Object> e : live("encounters"))
            if (patientId.equals(str(e.get("patientId")))) encounters.add(e);
        for (Map<String, Object> i : live("invoices"))
            if (patientId.equals(str(i.get("patientId")))) invoices.add(i);
        List<String> iids = new ArrayList<>();
        for (Object io : invoices) iids.add(str(((Map<?, ?>) io).get("id")));
        List<Object> receipts = new ArrayList<>(), refunds = new ArrayList<>();
        // Receipts and refunds belong to the patient only through one of that patient's live
        // invoices.
        for (Map<String, Object> r : live("receipts"))
            if (iids.contains(str(r.get("invoiceId")))) receipts.add(r);
        for (Map<String, Object> rf : live("refunds"))
            if (iids.contains(str(rf.get("invoiceId")))) refunds.add(rf);
        long balance = 0;
        for (Object io : invoices) balance += invoiceBalance((Map<String, Object>) io);
        return draft("encounters", encounters, "invoices", invoices,
            "receipts", receipts, "refunds", refunds, "balancePaisa", balance);
    }

    // ── Appointments, tokens, encounters ───────────────────────────────────
    @SuppressWarnings("unchecked")
    public Result bookAppointment(Map<String, Object> inp, String by) {
        ensure();
        if (!canQueue()) return Result.err("forbidden");
        if (findLive("patients", str(inp.get("patientId"))) == null) return Result.err("patient_not_found");
        if (findLive("practitioners", str(inp.get("practitionerId"))) == null)
            return Result.err("practitioner_not_found");
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("patientId", inp.get("patientId")); a.put("practitionerId", inp.get("practitionerId"));
        a.put("dateISO", inp.get("dateISO") != null ? str(inp.get("dateISO")) : todayISO());
        a.put("timeLabel", str(inp.get("timeLabel")));
        a.put("status", "booked"); a.put("encounterId", null);
        Map<String, Object> rec = mkRec("happ", a); addRec("appointments", rec);
        audit(by, "appointment_book", "appointments", str(rec.get("id")),
            "\u0627\u067e\u0627\u0626\u0646\u0679\u0645\u0646\u0679 " + str(rec.get("dateISO")), rec);
        return Result.of(rec);
    }

    public Result setAppointmentStatus(String appointmentId, String status, String by) {
        ensure();
        if (!canQueue()) return Result.err("forbidden");
        Map<String, Object> a = findLive("appointments", appointmentId);
        if (a == null) return Result.err("not_found");
        boolean ok = false;
        // The audit action name is built from the status, so only these four values can reach it.
        for (String s : new String[]{"booked", "arrived", "cancelled", "no_show"})
            if (s.equals(status)) ok = true;
        if (!ok) return Result.err("invalid_status");
        a.put("status", status); touchSave("appointments", a);
        audit(by, "appointment_" + status, "appointments", str(a.get("id")),
            "\u0627\u067e\u0627\u0626\u0646\u0679\u0645\u0646\u0679 " + status, null);
        return Result.of(a);
    }

    @SuppressWarnings("unchecked")
    public Result issueToken(Map<String, Object> inp, String by) {
        ensure();
        if (!canQueue()) return Result.err("forbidden");
        if (findLive("patients", str(inp.get("patientId"))) == null) return Result.err("patient_not_found");
        if (findLive("practitioners", str(inp.get("practitionerId"))) == null)
            return Result.err("practitioner_not_found");
        String iso = inp.get("dateISO") != null ? str(inp.get("dateISO")) : todayISO();
        long next = 0;
        // Every live token for this practitioner and date is counted whatever its status. Numbers
        // therefore start at 1 each day per practitioner and are not reused after a cancellation.
        for (Map<String, Object> t : live("queueTokens"))
            if (str(inp.get("practitionerId")).equals(str(t.get("practitionerId")))
                && iso.equals(str(t.get("dateISO")))) next++;
        long token = next + 1;
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("patientId", inp.get("patientId")); t.put("practitionerId", inp.get("practitionerId"));
        t.put("dateISO", iso); t.put("tokenNo", token);
        t.put("status", "waiting"); t.put("encounterId", null);
        Map<String, Object> rec = mkRec("htok", t); addRec("queueTokens", rec);
        audit(by, "token_issue", "queueTokens", str(rec.get("id")),
            "\u0679\u0648\u06a9\u0646 \u0646\u0645\u0628\u0631 " + token + " \u2014 " + iso, rec);
        return Result.of(rec);
    }

    @SuppressWarnings("unchecked")
    public Result createEncounter(Map<String, Object> inp, String by) {
        ensure();
        Map<String, Object> probe = draft("practitionerId", inp.get("practitionerId"));
        // A probe carrying only the practitionerId lets clinical staff open encounters for
        // practitioners they may treat, even without queue rights.
        if (!canQueue() && !canClinical(probe)) return Result.err("forbidden");
        Map<String, Object> p = findLive("patients", str(inp.get("patientId")));
        if (p == null) return Result.err("patient_not_found");
        Map<String, Object> doc = findLive("practitioners", str(inp.get("practitionerId")));
        if (doc == null) return Result.err("practitioner_not_found");
        String iso = inp.get("dateISO") != null ? str(inp.get("dateISO")) : todayISO();
        // The fee is copied from the contract in force on the encounter date. Later contract
        // changes therefore do not alter existing encounters. With no contract, the fee is 0 and
        // contractId is null.
        Map<String, Object> contract = activeContract(str(doc.get("id")), iso);
        // As with MRNs, the number is persisted before the encounter is stored.
        long nenc = lng(countersF.get("encounterNo")) + 1;
        countersF.put("encounterNo", nenc); persistMeta();
        Map<String, Object> vitals = new LinkedHashMap<>();
        vitals.put("bp", ""); vitals.put("pulse", ""); vitals.put("tempF", ""); vitals.put("weightKg", ""); vitals.put("spo2", "");
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("presenting", ""); note.put("examination", ""); note.put("diagnosis", "");
        note.put("plan", ""); note.put("followUpDays", null);
        Map<String, Object> enc = new LinkedHashMap<>();
        enc.put("encounterNo", "ENC-" + pad6(nenc));
        enc.put("patientId", p.get("id")); enc.put("practitionerId", doc.get("id"));
        enc.put("dateISO", iso);
        enc.put("source", inp.get("source") != null ? str(inp.get("source")) : "walkin");
        enc.put("appointmentId", inp.get("appointmentId")); enc.put("tokenId", inp.get("tokenId"));
        enc.put("status", "open"); enc.put("chiefComplaint", str(inp.get("chiefComplaint")));
        enc.put("vitals", vitals);
        enc.put("note", note);
        enc.put("diagnosisText", "");
        enc.put("consultFeePaisa", contract != null ? lng(contract.get("consultFeePaisa")) : 0L);
        enc.put("contractId", contract != null ? contract.get("id") : null);
        enc.put("finalizedBy", ""); enc.put("finalizedAt", null);
        enc.put("addenda", new ArrayList<>());
        enc.put("createdBy", by != null ? by : "");
        Map<String, Object> rec = mkRec("henc", enc); addRec("encounters", rec);
        // Unknown token or appointment ids are silently ignored. The encounter is still created.
        if (inp.get("tokenId") != null) { // token in_consult
            Map<String, Object> t = findLive("queueTokens", str(inp.get("tokenId")));
            if (t != null) { t.put("status", "in_consult"); t.put("encounterId", rec.get("id"));
                touchSave("queueTokens", t); }
        }
        if (inp.get("appointmentId") != null) {
            Map<String, Object> a = findLive("appointments", str(inp.get("appointmentId")));
            if (a != null) { a.put("status", "arrived"); a.put("encounterId", rec.get("id"));
                touchSave("appointments", a); }
        }
        audit(by, "encounter_create", "encounters", str(rec.get("id")),
            "\u0648\u0632\u0679 " + str(rec.get("encounterNo")) + " \u2014 " + str(p.get("mrn")), rec);
        return Result.of(rec);
    }

}
