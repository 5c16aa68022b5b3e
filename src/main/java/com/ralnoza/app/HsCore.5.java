package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HsCore {

    /**
     * addLabTest accepts a category only by exact, case-sensitive match with one of these entries.
     */
    public static final String[] LAB_CATEGORIES = {"Hematology", "Biochemistry", "Microbiology", "Serology",
            "Histopathology", "Radiology", "Other"};

    /** Serial counters, persisted with meta. */
    private Map<String, Object> countersF;

    // ═════════════════════════════ results ══════════════════════════════════

    /** {ok, record} union {ok:false, error, …context} — never throws for a rule violation. */
    public static final class Result {
        public String error;
        public Map<String, Object> extra;
        public boolean ok;
        public Map<String, Object> record;

        static Result of(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }

        Result with(String k, Object v) {
            // The extra map is created only when first needed and keeps insertion order. with()
            // returns the same Result so calls can be chained onto err().
            if (extra == null) extra = new LinkedHashMap<>();
            extra.put(k, v);
            return this;
        }
    }

    // ═════════════════════════ reconciliation report ═══════════════════════

    /** Cross-checks invoices, deposits, stock, lab billing and the audit chain against the ledger. */
    public Map<String, Object> reconcile() {
        Map<String, Object> trial = trialBalance();

        long invoicedGross = 0L;
        for (Map<String, Object> inv : live("invoices")) {
            String status = str(inv.get("status"));
            if (!"draft".equals(status) && !"void".equals(status)) {
                invoicedGross += lng(inv.get("grossPaisa"));
            }
        }

        Map<String, Map<String, Object>> rowsByCode = new HashMap<>();
        for (Map<String, Object> row : listMaps(trial.get("rows"))) {
            rowsByCode.put(str(row.get("accountCode")), row);
        }
        Map<String, Object> incomeRow = rowsByCode.get("4000");
        Map<String, Object> discountRow = rowsByCode.get("4900");
        Map<String, Object> refundRow = rowsByCode.get("4950");
        Map<String, Object> payoutRow = rowsByCode.get("5000");

        long discounts = 0L;
        // Unlike invoicedGross, discounts are summed over every live invoice whatever its status,
        // drafts and voids included.
        for (Map<String, Object> inv : live("invoices")) {
            discounts += lng(inv.get("discountPaisa"));
        }
        long refunds = 0L;
        for (Map<String, Object> refund : live("refunds")) {
            refunds += lng(refund.get("amountPaisa"));
        }
        long payouts = 0L;
        for (Map<String, Object> payment : live("doctorPayments")) {
            payouts += lng(payment.get("amountPaisa"));
        }
        long depositJournalDebits = 0L;
        for (Map<String, Object> entry : live("journalEntries")) {
            if ("admissionDeposit".equals(str(entry.get("sourceType")))) {
                for (Map<String, Object> line : listMaps(entry.get("lines"))) {
                    depositJournalDebits += lng(line.get("debitPaisa"));
                }
            }
        }

        boolean overApplied = false;
        long depositsTotal = 0L;
        long depositsApplied = 0L;
        for (Map<String, Object> deposit : live("admissionDeposits")) {
            depositsTotal += lng(deposit.get("amountPaisa"));
            depositsApplied += lng(deposit.get("appliedPaisa"));
            // A single over-applied deposit fails the check even when the totals below happen to
            // agree.
            if (lng(deposit.get("appliedPaisa")) > lng(deposit.get("amountPaisa"))) {
                overApplied = true;
            }
        }
        long invoiceDepositsApplied = 0L;
        for (Map<String, Object> inv : live("invoices")) {
            invoiceDepositsApplied += lng(inv.get("depositAppliedPaisa"));
        }

        boolean stockNonNegative = true;
        for (Map<String, Object> batch : stockBatches(null)) {
            if (lng(batch.get("qty")) < 0L) {
                stockNonNegative = false;
            }
        }

        // Every billed lab order must exist on its invoice for exactly its order total.
        boolean labBillingConsistent = true;
        for (Map<String, Object> order : live("labOrders")) {
            // Orders that were never billed are skipped. The loop stops at the first inconsistent
            // order, so the check reports only pass or fail, not which orders failed.
            if (order.get("billedInvoiceId") == null) {
                continue;
            }
            Map<String, Object> inv = findLive("invoices", str(order.get("billedInvoiceId")));
            if (inv == null) {
                labBillingConsistent = false;
                break;
            }
            long billed = 0L;
            for (Map<String, Object> line : listMaps(inv.get("lines"))) {
                if (str(order.get("id")).equals(str(line.get("orderId")))) {
                    billed += lng(line.get("amountPaisa"));
                }
            }
            // labOrderTotal skips cancelled lines, so cancelling a line after billing fails this
            // check unless the invoice lines are reduced to match. Several invoice lines for one
            // order are summed before comparing.
            if (billed != labOrderTotal(order)) {
                labBillingConsistent = false;
                break;
            }
        }

        Map<String, Object> checks = new LinkedHashMap<>();
        checks.put("trialBalanceBalanced", lng(trial.get("debitPaisa")) == lng(trial.get("creditPaisa")));
        // Income is read as credit minus debit, while the discount, refund and payout rows below
        // are read as debit minus credit. A missing row counts as a zero balance, so its check
        // passes only when the document-side total is also zero.
        checks.put("incomeMatchesInvoices",
                (incomeRow == null ? 0L : lng(incomeRow.get("creditPaisa")) - lng(incomeRow.get("debitPaisa")))
                        == invoicedGross);
        checks.put("discountsMatchJournal",
                (discountRow == null ? 0L : lng(discountRow.get("debitPaisa")) - lng(discountRow.get("creditPaisa")))
                        == discounts);
        checks.put("refundsMatchJournal",
                (refundRow == null ? 0L : lng(refundRow.get("debitPaisa")) - lng(refundRow.get("creditPaisa")))
                        == refunds);
        long payoutBalance = payoutRow == null ? 0L
                : lng(payoutRow.get("debitPaisa")) - lng(payoutRow.get("creditPaisa"));
        checks.put("payoutsMatchJournal", payoutBalance == payouts);
        // Every debit line of every admissionDeposit entry is counted, so this holds only if each
        // such entry's debits equal the deposit amount it records.
        checks.put("depositsMatchJournal", depositJournalDebits == depositsTotal);
        checks.put("depositsAppliedConsistent", !overApplied && depositsApplied == invoiceDepositsApplied);
        checks.put("pharmacyStockNonNegative", stockNonNegative);
        checks.put("labBillingConsistent", labBillingConsistent);
        checks.put("auditChainValid", truthy(verifyChain().get("ok")));

        // The report is ok only when every check is true. No early exit, so all checks are always
        // present in the output.
        boolean allOk = true;
        for (Object value : checks.values()) {
            if (!truthy(value)) {
                allOk = false;
            }
        }
        return draft("ok", allOk, "checks", checks, "trialBalance", trial);
    }

    // ═════════════════════════ number-sequence gaps ════════════════════════

    /** Sorts the numbers and reports each place where the next one is not the previous plus one. */
    private static List<String> gapCheck(List<Long> numbers, String label) {
        // Sorts the caller's list in place. Duplicates are reported too, because n is never n + 1.
        // For example, [3, 3, 4] gives "X after 3". Each break is one entry however wide it is:
        // [3, 7] gives one entry, not three. Lists of zero or one element give no gaps.
        Collections.sort(numbers);
        List<String> gaps = new ArrayList<>();
        for (int i = 1; i < numbers.size(); i++) {
            if (numbers.get(i).longValue() != numbers.get(i - 1).longValue() + 1L) {
                gaps.add(label + " after " + String.valueOf(numbers.get(i - 1)));
            }
        }
        return gaps;
    }

    /** Numeric part after the first '-', or 0 when absent or not a number. */
    private static long numPart(Object value) {
        // For "HINV-12" the result is 12. For "HINV-2024-5" the text after the first dash,
        // "2024-5", fails to parse and gives 0. A value with no dash also gives 0.
        String s = str(value);
        int dash = s.indexOf('-');
        if (dash < 0) {
            return 0L;
        }
        try {
            return Long.parseLong(s.substring(dash + 1));
        } catch (Exception e) {
            return 0L;
        }
    }

    public Map<String, Object> sequenceGaps() {
        List<Long> mrns = new ArrayList<>();
        List<Long> encounterNos = new ArrayList<>();
        List<Long> invoiceNos = new ArrayList<>();
        List<Long> receiptNos = new ArrayList<>();
        for (Map<String, Object> rec : live("patients")) {
            mrns.add(numPart(rec.get("mrn")));
        }
        for (Map<String, Object> rec : live("encounters")) {
            encounterNos.add(numPart(rec.get("encounterNo")));
        }
        for (Map<String, Object> rec : live("invoices")) {
            // Draft invoices are created with a null invoiceNo and are left out here, so they
            // never show as gaps in the invoice sequence.
            if (rec.get("invoiceNo") != null) {
                invoiceNos.add(numPart(rec.get("invoiceNo")));
            }
        }
        for (Map<String, Object> rec : live("receipts")) {
            receiptNos.add(numPart(rec.get("receiptNo")));
        }
        List<String> mrnGaps = gapCheck(mrns, "MRN");
        List<String> encounterGaps = gapCheck(encounterNos, "ENC");
        List<String> invoiceGaps = gapCheck(invoiceNos, "HINV");
        List<String> receiptGaps = gapCheck(receiptNos, "HRC");

        List<Long> orderNos = new ArrayList<>();
        List<Long> specimenNos = new ArrayList<>();
        List<Long> admissionNos = new ArrayList<>();
        List<Long> caseNos = new ArrayList<>();
        for (Map<String, Object> rec : live("labOrders")) {
            orderNos.add(numPart(rec.get("orderNo")));
        }
        for (Map<String, Object> rec : live("specimens")) {
            specimenNos.add(numPart(rec.get("specimenNo")));
        }
        for (Map<String, Object> rec : live("admissions")) {
            admissionNos.add(numPart(rec.get("admissionNo")));
        }
        for (Map<String, Object> rec : live("otCases")) {
            caseNos.add(numPart(rec.get("caseNo")));
        }
        List<String> labGaps = gapCheck(orderNos, "LAB");
        List<String> specimenGaps = gapCheck(specimenNos, "SPC");
        List<String> admissionGaps = gapCheck(admissionNos, "ADM");
        List<String> otGaps = gapCheck(caseNos, "OT");

        // Counts break points, not missing numbers.
        long totalGaps = mrnGaps.size() + encounterGaps.size() + invoiceGaps.size() + receiptGaps.size()
                + labGaps.size() + specimenGaps.size() + admissionGaps.size() + otGaps.size();
        return draft("mrn", mrnGaps,
                "encounters", encounterGaps,
                "invoices", invoiceGaps,
                "receipts", receiptGaps,
                "labOrders", labGaps,
                "specimens", specimenGaps,
                "admissions", admissionGaps,
                "otCases", otGaps,
                "totalGaps", totalGaps);
    }

    // ═════════════════════════ role capabilities ═══════════════════════════

    public boolean canLabOrder() {
        // A missing or unrecognised role grants nothing. The literal-first equals keeps a null
        // role from throwing.
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "reception".equals(role) || "doctor".equals(role);
    }

    public boolean canLabProcess() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "doctor".equals(role);
    }

    public boolean canLabVerify() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "doctor".equals(role);
    }

    public boolean canPharmacyConfig() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role);
    }

    public boolean canDispense() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "cashier".equals(role) || "doctor".equals(role);
    }

    public boolean canPrescribe() {
        String role = role();
        return "owner".equals(role) || "doctor".equals(role);
    }

    public boolean canAdmit() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "reception".equals(role);
    }

    public boolean canWardCare() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "reception".equals(role) || "doctor".equals(role);
    }

    public boolean canOT() {
        String role = role();
        return "owner".equals(role) || "admin".equals(role) || "doctor".equals(role);
    }

    // ═════════════════════════ helpers ═════════════════════════════════════

    /** Increments the named serial counter and persists it. */
    private long nextCounter(String key) {
        // The counter is persisted on every call, so each returned value is already recorded
        // before it is used.
        long next = lng(countersF.get(key)) + 1L;
        countersF.put(key, next);
        persistMeta();
        return next;
    }

    /** Double for a non-empty value, null otherwise. */
    private static Object dblOrNull(Object value) {
        // An empty string counts as no value. dblVal, by contrast, converts anything that is not
        // null.
        if (value != null && !"".equals(str(value))) {
            return dbl(value);
        }
        return null;
    }

    private static Double dblVal(Object value) {
        return value == null ? null : Double.valueOf(dbl(value));
    }

    // ═════════════════════════ department invoices ═════════════════════════

    /** Opens an empty draft invoice for a lab / pharmacy / admission / OT source. */
    public Result createDeptInvoice(Map<String, Object> input, String userId) {
        ensure();
        if (!canBill()) {
            return Result.err("forbidden");
        }
        Map<String, Object> patient = findLive("patients", str(input.get("patientId")));
        if (patient == null) {
            return Result.err("patient_not_found");
        }
        String sourceKind = str(input.get("sourceKind"));
        // Only these four source kinds may open a department invoice. Any other kind is rejected
        // with invalid_line.
        if (!"lab".equals(sourceKind) && !"pharmacy".equals(sourceKind) && !"admission".equals(sourceKind)
                && !"ot".equals(sourceKind)) {
            return Result.err("invalid_line");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("invoiceNo", null);
        fields.put("patientId", patient.get("id"));
        fields.put("encounterId", null);
        fields.put("practitionerId", input.get("practitionerId"));
        fields.put("sourceKind", sourceKind);
        fields.put("sourceId", input.get("sourceId"));
        fields.put("dateISO", input.get("dateISO") != null ? str(input.get("dateISO")) : todayISO());
        fields.put("lines", new ArrayList<>());
        fields.put("grossPaisa", 0L);
        fields.put("discountPaisa", 0L);
        fields.put("discountApprovalId", null);
        fields.put("netPaisa", 0L);
        fields.put("paidPaisa", 0L);
        fields.put("refundedPaisa", 0L);
        fields.put("depositAppliedPaisa", 0L);
        fields.put("status", "draft");
        fields.put("journalId", null);
        fields.put("createdBy", userId == null ? "" : userId);
        Map<String, Object> invoice = mkRec("hinv", fields);
        // Totals are derived before the record is stored, so the saved invoice never lacks them.
        refreshInvoice(invoice);
        addRec("invoices", invoice);
        audit(userId, "invoice_create_" + sourceKind, "invoices", str(invoice.get("id")),
                "\u0627\u0646\u0648\u0627\u0626\u0633 \u0645\u0633\u0648\u062f\u06c1 (" + sourceKind + ") \u2014 "
                + str(patient.get("mrn")), invoice);
        return Result.of(invoice);
    }

    /** Appends a line to the invoice (on a fresh list copy) and recomputes its totals. */
    private void addPricedLine(Map<String, Object> invoice, Map<String, Object> line) {
        // The line list is replaced rather than mutated, so anyone holding the previous list does
        // not see the new line. refreshInvoice must run after the replacement so the totals
        // include it.
        List<Object> lines = new ArrayList<>(listOf(invoice.get("lines")));
        lines.add(line);
        invoice.put("lines", lines);
        refreshInvoice(invoice);
    }

    /**
     * amountPaisa is stored as passed and is not derived from qty and ratePaisa, so callers must
     * supply a consistent amount. A null extraKey adds no extra field.
     */
    private static Map<String, Object> pricedLine(String kind, Object refId, String extraKey, Object extraValue,
            String label, long qty, long ratePaisa, long amountPaisa) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("kind", kind);
        line.put("refId", refId);
        if (extraKey != null) {
            line.put(extraKey, extraValue);
        }
        line.put("label", label);
        line.put("qty", qty);
        line.put("ratePaisa", ratePaisa);
        line.put("amountPaisa", amountPaisa);
        return line;
    }

    // ═════════════════════════ lab test catalogue ══════════════════════════

    public Result addLabTest(Map<String, Object> input, String userId) {
        ensure();
        if (!canConfigMoney()) {
            return Result.err("forbidden");
        }
        if (str(input.get("name")).trim().isEmpty()) {
            return Result.err("name_required");
        }
        String kind = "radiology".equals(str(input.get("kind"))) ? "radiology" : "lab";
        long price = lng(input.get("pricePaisa"));
        // A negative price is rejected, while cost and turnaround below are clamped to zero
        // instead.
        if (price < 0L) {
            return Result.err("invalid_price");
        }
        // Panels exist only for lab tests. A radiology request with isPanel set becomes a plain
        // test and its constituent list is ignored.
        boolean isPanel = truthy(input.get("isPanel")) && "lab".equals(kind);
        List<Object> constituentIds = new ArrayList<>();
        if (isPanel) {
            // Constituents must be existing, non-panel tests.
            for (Object id : listOf(input.get("constituentIds"))) {
                Map<String, Object> constituent = findLive("labTests", str(id));
                // Constituents may not themselves be panels, which keeps panels one level deep.
                // Repeated ids are kept as given.
                if (constituent == null || truthy(constituent.get("isPanel"))) {
                    return Result.err("panel_constituent_missing");
                }
                constituentIds.add(constituent.get("id"));
            }
            // An empty constituent list gets the same error as an unknown constituent.
            if (constituentIds.isEmpty()) {
                return Result.err("panel_constituent_missing");
            }
        }
        String category = str(input.get("category"));
        boolean knownCategory = false;
        for (String c : LAB_CATEGORIES) {
            if (c.equals(category)) {
                knownCategory = true;
            }
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("code", str(input.get("code")));
        fields.put("loinc", str(input.get("loinc")));
        fields.put("name", str(input.get("name")).trim());
        fields.put("nameUr", str(input.get("nameUr")));
        // Unknown or blank categories fall back by kind. A lab test may still name "Radiology"
        // explicitly, because only membership in LAB_CATEGORIES is checked.
        if (!knownCategory) {
            category = "radiology".equals(kind) ? "Radiology" : "Other";
        }
        fields.put("category", category);
        fields.put("kind", kind);
        fields.put("specimen", "radiology".equals(kind) ? "" : str(input.get("specimen")));
        fields.put("container", str(input.get("container")));
        fields.put("method", str(input.get("method")));
        fields.put("instrument", str(input.get("instrument")));
        fields.put("unit", str(input.get("unit")));
        fields.put("refLow", dblOrNull(input.get("refLow")));
        fields.put("refHigh", dblOrNull(input.get("refHigh")));
        fields.put("refText", str(input.get("refText")));
        fields.put("criticalLow", dblOrNull(input.get("criticalLow")));
        fields.put("criticalHigh", dblOrNull(input.get("criticalHigh")));
        fields.put("pricePaisa", price);
        fields.put("costPaisa", Math.max(0L, lng(input.get("costPaisa"))));
        fields.put("tatHours", Math.max(0L, lng(input.get("tatHours"))));
        fields.put("isPanel", isPanel);
        fields.put("constituentIds", constituentIds);
        fields.put("outsourceLab", str(input.get("outsourceLab")));
        fields.put("active", Boolean.TRUE);
        fields.put("rangeVersion", 1L);
        Map<String, Object> test = mkRec("hlab", fields);
        addRec("labTests", test);
        audit(userId, "labtest_add", "labTests", str(test.get("id")),
                "\u0679\u06cc\u0633\u0679 " + str(test.get("name")) + " " + fmtFull(price), test);
        return Result.of(test);
    }

    /** Edits a lab test in place; any change to range-relevant fields bumps rangeVersion. */
    public Result updateLabTest(String testId, Map<String, Object> input, String userId) {
        ensure();
        if (!canConfigMoney()) {
            return Result.err("forbidden");
        }
        Map<String, Object> test = findLive("labTests", testId);
        if (test == null) {
            return Result.err("test_not_found");
        }
        // Price is validated before anything is written, so a rejected update leaves the test
        // unchanged.
        if (input.get("pricePaisa") != null && lng(input.get("pricePaisa")) < 0L) {
            return Result.err("invalid_price");
        }
        String[] rangeKeys = {"unit", "refLow", "refHigh", "refText", "criticalLow", "criticalHigh", "method",
                "instrument"};
        boolean rangeChanged = false;
        // Compared against the stored values before any field below is written, so these checks
        // must stay ahead of the updates. Both sides go through String.valueOf, and a key absent
        // from the input never counts as a change.
        for (String key : rangeKeys) {
            if (input.get(key) != null && !String.valueOf(input.get(key)).equals(String.valueOf(test.get(key)))) {
                rangeChanged = true;
            }
        }
        String[] textKeys = {"code", "loinc", "name", "nameUr", "specimen", "container", "method", "instrument",
                "unit", "refText", "outsourceLab"};
        for (String key : textKeys) {
            // A null input value means leave as is, so text fields cannot be cleared by passing
            // null. Number fields are cleared by passing an empty string, which dblOrNull turns
            // into null.
            if (input.get(key) != null) {
                test.put(key, str(input.get(key)));
            }
        }
        String[] numberKeys = {"refLow", "refHigh", "criticalLow", "criticalHigh"};
        for (String key : numberKeys) {
            if (input.get(key) != null) {
                test.put(key, dblOrNull(input.get(key)));
            }
        }
        if (input.get("pricePaisa") != null) {
            test.put("pricePaisa", lng(input.get("pricePaisa")));
        }
        if (input.get("costPaisa") != null) {
            test.put("costPaisa", Math.max(0L, lng(input.get("costPaisa"))));
        }
        if (input.get("tatHours") != null) {
            test.put("tatHours", Math.max(0L, lng(input.get("tatHours"))));
        }
        if (input.get("active") != null) {
            test.put("active", truthy(input.get("active")));
        }
        if (rangeChanged) {
            Object currentVersion = test.get("rangeVersion");
            // A test stored without rangeVersion is treated as version 1, so its first range
            // change stores 2.
            test.put("rangeVersion", lng(currentVersion == null ? Integer.valueOf(1) : currentVersion) + 1L);
        }
        touchSave("labTests", test);
        audit(userId, "labtest_update", "labTests", str(test.get("id")),
                "\u0679\u06cc\u0633\u0679 \u062a\u0631\u0645\u06cc\u0645 " + str(test.get("name"))
                + " (\u0631\u06cc\u0646\u062c v" + lng(test.get("rangeVersion")) + ")", test);
        return Result.of(test);
    }

    // ═════════════════════════ lab orders ══════════════════════════════════

    /** Sum of the prices of all non-cancelled lines. */
    public static long labOrderTotal(Map<String, Object> order) {
        long total = 0L;
        for (Map<String, Object> line : listMaps(order.get("lines"))) {
            if (!"cancelled".equals(str(line.get("status")))) {
                total += lng(line.get("pricePaisa"));
            }
        }
        return total;
    }

    /** Derives the order status from its active lines (cancelled orders keep their status). */
    private void refreshLabOrder(Map<String, Object> order) {
        List<Map<String, Object>> activeLines = new ArrayList<>();
        for (Map<String, Object> line : listMaps(order.get("lines"))) {
            if (!"cancelled".equals(str(line.get("status")))) {
                activeLines.add(line);
            }
        }
        // A cancelled order keeps its status but is still touched.
        if (!"cancelled".equals(str(order.get("status")))) {
            boolean allReleased = !activeLines.isEmpty();
            for (Map<String, Object> line : activeLines) {
                if (!"released".equals(str(line.get("status")))) {
                    allReleased = false;
                }
            }
            boolean anyStarted = false;
            for (Map<String, Object> line : activeLines) {
                String status = str(line.get("status"));
                // Any other line status, including unknown ones, counts as not started.
                if ("collected".equals(status) || "received".equals(status) || "in_process".equals(status)
                        || "result_entered".equals(status) || "verified".equals(status)
                        || "released".equals(status)) {
                    anyStarted = true;
                }
            }
            // Completion needs at least one active line, all of them released. An order whose
            // lines are all cancelled falls through to "ordered", because none counts as started.
            if (!activeLines.isEmpty() && allReleased) {
                order.put("status", "completed");
            } else if (anyStarted) {
                order.put("status", "in_progress");
            } else {
                order.put("status", "ordered");
            }
        }
        touch(order);
    }

    private void refreshLabOrderSave(Map<String, Object> order) {
        refreshLabOrder(order);
        save("labOrders", order);
    }

    /** The order line for the given test id, or null. */
    private static Map<String, Object> labLineOf(Map<String, Object> order, String testId) {
        for (Map<String, Object> line : listMaps(order.get("lines"))) {
            // The first line for the test wins. testId must not be null, since equals is called on
            // it.
            if (testId.equals(str(line.get("testId")))) {
                return line;
            }
        }
        return null;
    }
}
