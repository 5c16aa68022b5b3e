package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline Madrsa Mgmt engine: ledger, classes, fees, donations, operations,
 * safeguards and the assistant features. Persistence is behind {@link Store}.
 * Money is integer paisa.
 */
public final class MmCore {

    /**
     * Tables are lists of string-keyed records with an "id" field, plus a separate string
     * key-value area.
     */
    public interface Store {
        List<Map<String, Object>> all(String table);

        void put(String table, Map<String, Object> record);

        void remove(String table, String id);

        String getKv(String key);

        void putKv(String key, String value);
    }

    /** In-memory {@link Store}; records are copied on the way in and out. */
    public static final class MemoryStore implements Store {
        public final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
        public final Map<String, String> kv = new HashMap<>();

        @Override
        public List<Map<String, Object>> all(String table) {
            List<Map<String, Object>> out = new ArrayList<>();
            LinkedHashMap<String, Map<String, Object>> t = tables.get(table);
            // Returns copies, so callers can change results without touching stored records.
            if (t != null) for (Map<String, Object> r : t.values()) out.add(MmJson.copy(r));
            return out;
        }

        @Override
        public void put(String table, Map<String, Object> record) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(table);
            if (t == null) { t = new LinkedHashMap<>(); tables.put(table, t); }
            // Records are keyed by the string form of their id. Putting an existing id replaces
            // the record but keeps its original position in iteration order.
            t.put(str(record.get("id")), MmJson.copy(record));
        }

        @Override
        public void remove(String table, String id) {
            LinkedHashMap<String, Map<String, Object>> t = tables.get(table);
            // Removing from an unknown table or a missing id does nothing.
            if (t != null) t.remove(id);
        }

        @Override
        public String getKv(String key) { return kv.get(key); }

        @Override
        public void putKv(String key, String value) { kv.put(key, value); }
    }

    // ===== Assistant =====

    /**
     * Proactive, read-only nudges (Urdu text).
     */
    public List<Map<String, Object>> suggestions() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        String today = todayISO();

        List<Map<String, Object>> zakat = new ArrayList<>();
        for (Map<String, Object> f : live("funds")) {
            if ("zakat".equals(str(f.get("fundType")))) zakat.add(f);
        }
        long zakatBal = 0;
        for (Map<String, Object> f : zakat) zakatBal += fundBalance(str(f.get("id")));
        if (zakatBal > 0) {
            // Any posted zakat-funded expense in the last 90 days?
            String from = addDaysISO(today, -90);
            boolean hasZ = false;
            for (Map<String, Object> x : live("expenses")) {
                // ISO dates compare correctly as strings. Only posted expenses dated on or after
                // the day 90 days back are checked.
                if (!"posted".equals(str(x.get("status"))) || str(x.get("dateISO")).compareTo(from) < 0) continue;
                for (Leg l : expenseLegs(x))
                    for (Map<String, Object> f : zakat) if (str(f.get("id")).equals(l.fundId)) hasZ = true;
            }
            // Nudges only when zakat money is sitting unused: a positive combined balance and no
            // zakat-fund leg in any recent posted expense.
            if (!hasZ) out.add(draft("textUr",
                    "زکوٰۃ فنڈ میں رقم موجود ہے؛ مستحقین تک پہنچانے کے لیے مہتمم صاحب سے مشورہ کریں"));
        }

        String ym = ymOf(today);
        long tot = 0;
        for (Map<String, Object> s : live("students"))
            if (truthy(s.get("active"))) tot += studentArrears(str(s.get("id")), ym).arrearsPaisa;
        // The threshold is in paisa: 10,000,000 paisa is 100,000 rupees of combined arrears across
        // active students.
        if (tot > 10000000) out.add(draft("textUr",
                "طلبہ کی فیس کا بقایا " + fmtFull(tot) + " ہو گیا ہے؛ وصولی کے لیے سرپرستوں سے رابطہ کریں۔"));

        Map<String, Object> an = analysisMonthly(prevYM(ym));
        List<?> top = listOf(an.get("topExpenses"));
        // Both guards keep top.get(0) and its percentage meaningful. Only a share strictly above
        // 40 triggers the nudge.
        if (lng(an.get("expenseTotalPaisa")) > 0 && !top.isEmpty()
                && dbl(mapOf(top.get(0)).get("pctOfExpense")) > 40) {
            // If the category no longer exists, the text falls back to the raw category id.
            Map<String, Object> cat = categoryById(str(mapOf(top.get(0)).get("categoryId")));
            out.add(draft("textUr", "پچھلے مہینے خرچ کا " + numStr(mapOf(top.get(0)).get("pctOfExpense"))
                    + "% صرف «" + str(cat != null ? cat.get("nameUr") : mapOf(top.get(0)).get("categoryId"))
                    + "» مد میں ہوا؛ اس کا جائزہ لیں۔"));
        }

        // Latest cash count first (by date, then creation time).
        List<Map<String, Object>> cc = live("cashCounts");
        Collections.sort(cc, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                // Newest date first. Equal dates are broken by newest createdAt.
                int c = str(b.get("dateISO")).compareTo(str(a.get("dateISO")));
                return c != 0 ? c : str(b.get("createdAt")).compareTo(str(a.get("createdAt")));
            }
        });
        // Any nonzero difference, surplus or shortfall, triggers the nudge.
        if (!cc.isEmpty() && lng(cc.get(0).get("diffPaisa")) != 0) {
            out.add(draft("textUr", "آخری کیش گنتی میں " + fmtFull(lng(cc.get(0).get("diffPaisa")))
                    + " کا فرق آیا تھا؛ دوبارہ گنتی کر کے ملان کریں۔"));
        }

        for (Map<String, Object> b : fundReport())
            if (lng(b.get("balancePaisa")) < 0) out.add(draft("textUr",
                    "فنڈ «" + str(b.get("name")) + "» کا بیلنس منفی ہے؛ فوری جائزہ ضروری ہے۔"));
        return out;
    }

    // ===== Agent =====

    public static List<Map<String, Object>> agentRoles() {
        List<Map<String, Object>> out = new ArrayList<>();
        // First entry of each row is the role, the rest are its tools.
        String[][] roles = {
                {"financial", "fundBalance", "entityTotals", "cashBalance", "bankBalance", "budgetCheck", "journal", "trialBalance"},
                {"audit", "verifyChain", "checkAnomalies", "alerts"},
                {"donation", "campaignRaised", "receiptVerify", "receiptCode"},
                {"education", "studentCard", "examResults", "studentArrears"},
                {"operations", "inventoryBalance", "alerts", "dailySummary"},
                {"reporting", "reports", "analysisMonthly", "budgetPlan", "dailySummary"},
                {"security", "verifyChain", "canWrite", "canApprove"}};
        for (String[] r : roles) {
            List<String> tools = new ArrayList<>();
            // Index 0 is the role name. A row holding only a role gives an empty tools list.
            for (int i = 1; i < r.length; i++) tools.add(r[i]);
            out.add(draft("role", r[0], "tools", tools));
        }
        return out;
    }

    // ===== Dashboard summaries =====

    /** Active students and teachers, attendance for the day and fee arrears. */
    public Map<String, Object> educationSummary(String dateISO) {
        ensure();
        String d = dateISO == null ? todayISO() : dateISO;
        String ym = ymOf(d);
        long pr = 0, ab = 0, lv = 0;
        for (Map<String, Object> row : live("attendance")) {
            // Only student rows for exactly this date count. Statuses other than present, absent
            // and leave are ignored and not counted as marked.
            if (!"student".equals(str(row.get("kind"))) || !d.equals(str(row.get("dateISO")))) continue;
            if ("present".equals(str(row.get("status")))) pr++;
            else if ("absent".equals(str(row.get("status")))) ab++;
            else if ("leave".equals(str(row.get("status")))) lv++;
        }
        long marked = pr + ab + lv;
        long activeStudents = 0, owingAll = 0, owedAll = 0;
        for (Map<String, Object> s : live("students")) {
            if (!truthy(s.get("active"))) continue;
            activeStudents++;
            long a = studentArrears(str(s.get("id")), ym).arrearsPaisa;
            // Only positive arrears are counted. A student with zero or negative arrears adds
            // nothing to either total.
            if (a > 0) { owingAll++; owedAll += a; }
        }
        long activeTeachers = 0;
        for (Map<String, Object> s : live("staff"))
            if (truthy(s.get("active")) && str(s.get("role")).matches("(?i).*teacher.*|.*استاد.*|.*معلم.*"))
                activeTeachers++;
        Map<String, Object> attendance = draft("present", pr, "absent", ab, "leave", lv);
        // Percentage with two decimals: present × 10000 / marked is rounded, then divided by 100.
        // For example, 2 present of 3 marked gives 6666.67, which rounds to 6667 and becomes
        // 66.67. It is null when nobody was marked, so there is no division by zero.
        attendance.put("pct", marked > 0 ? (double) Math.round(pr * 10000.0 / marked) / 100.0 : null);
        return draft("activeStudents", activeStudents, "activeTeachers", activeTeachers,
                "attendanceToday", attendance, "arrearsStudents", owingAll, "arrearsPaisa", owedAll);
    }

    /** Posted income for today and for the given month, with top donors and sources. */
    public Map<String, Object> donationSummary(String ym) {
        ensure();
        String today = todayISO();
        long tp = 0, tc = 0, mp = 0;
        Map<String, Long> don = new LinkedHashMap<>();
        Map<String, Long> bySrc = new LinkedHashMap<>();
        for (Map<String, Object> x : live("income")) {
            if (!"posted".equals(str(x.get("status")))) continue;
            if (today.equals(str(x.get("dateISO")))) { tp += lng(x.get("amountPaisa")); tc++; }
            // Today's tally runs before the month filter. This makes today's figures independent
            // of the requested month.
            if (!ymOf(str(x.get("dateISO"))).equals(ym)) continue;
            mp += lng(x.get("amountPaisa"));
            // All anonymous gifts group under one fixed label. Blank names are left out of the
            // donor list but still count in the month total.
            String name = truthy(x.get("anonymous")) ? "گمنام" : str(x.get("donorName")).trim();
            if (!name.isEmpty()) don.put(name, (don.get(name) == null ? 0 : don.get(name)) + lng(x.get("amountPaisa")));
            String src = x.get("source") == null ? "other" : str(x.get("source"));
            bySrc.put(src, (bySrc.get(src) == null ? 0 : bySrc.get(src)) + lng(x.get("amountPaisa")));
        }
        List<Map<String, Object>> donors = new ArrayList<>();
        for (Map.Entry<String, Long> e : don.entrySet()) donors.add(draft("name", e.getKey(), "paisa", e.getValue()));
        List<Map<String, Object>> srcs = new ArrayList<>();
        for (Map.Entry<String, Long> e : bySrc.entrySet()) srcs.add(draft("source", e.getKey(), "paisa", e.getValue()));
        java.util.Comparator<Map<String, Object>> byP = new java.util.Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Long.compare(lng(b.get("paisa")), lng(a.get("paisa")));
            }
        };
        // The sort is stable, so donors or sources with equal totals keep first-seen order from
        // the LinkedHashMap.
        Collections.sort(donors, byP);
        Collections.sort(srcs, byP);
        // Copies the prefix rather than keeping a subList view of the longer list.
        if (donors.size() > 5) donors = new ArrayList<>(donors.subList(0, 5));
        if (srcs.size() > 3) srcs = new ArrayList<>(srcs.subList(0, 3));
        return draft("monthIncomePaisa", mp, "todayIncomePaisa", tp, "todayReceipts", tc,
                "topDonors", new ArrayList<Object>(donors), "bySource", new ArrayList<Object>(srcs));
    }

    /** Low stock, pending approvals, the day's duties and menu, and open book issues. */
    public Map<String, Object> operationsSummary(String dateISO) {
        ensure();
        String d = dateISO == null ? todayISO() : dateISO;
        List<String> low = new ArrayList<>();
        for (Map<String, Object> r : inventoryReport()) if (truthy(r.get("low"))) low.add(str(r.get("name")));
        long pend = 0;
        // Pending approvals combine expenses and payroll.
        for (Map<String, Object> x : live("expenses")) if ("pending".equals(str(x.get("status")))) pend++;
        for (Map<String, Object> p : live("payroll")) if ("pending".equals(str(p.get("status")))) pend++;
        List<Map<String, Object>> duty = new ArrayList<>();
        for (Map<String, Object> x : live("duties"))
            if (d.equals(str(x.get("dateISO"))))
                duty.add(draft("duty", str(x.get("duty")), "person", str(x.get("personName")),
                        "personName", str(x.get("personName"))));
        boolean menu = false;
        for (Map<String, Object> x : live("menus")) if (d.equals(str(x.get("dateISO")))) menu = true;
        long overdue = 0;
        // Counts every unreturned issue, whatever its date.
        for (Map<String, Object> i : live("bookIssues")) if (!truthy(i.get("returned"))) overdue++;
        return draft("lowStock", low, "pendingApprovals", pend, "todayDuties", duty,
                "menuToday", menu, "openBookIssues", overdue);
    }

    /** Hash-chain status and audit exception counts. */
    public Map<String, Object> securitySummary() {
        ensure();
        Map<String, Object> chain = verifyChain();
        Map<String, Object> audit = auditExceptions();
        return draft("chainOk", truthy(chain.get("ok")), "chainChecked", lng(chain.get("checked")),
                "reversalsCount", (long) listOf(audit.get("reversals")).size(),
                "overridesCount", (long) listOf(audit.get("overrides")).size(),
                "cashDiffCount", (long) listOf(audit.get("cashDiffs")).size(),
                "noBillCount", (long) listOf(audit.get("noBill")).size());
    }

    // ===== Result types =====

    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;
        public List<Map<String, Object>> records;

        static Result ok(Map<String, Object> r) {
            Result x = new Result(); x.ok = true; x.record = r; return x;
        }
        static Result err(String code) {
            Result x = new Result(); x.ok = false; x.error = code; return x;
        }
    }

    /**
     * One fund allocation of an expense. The amount is in paisa.
     */
    public static final class Leg { public String fundId; public long amountPaisa; public String entity; }

    /**
     * Per-student fee position in paisa, with the months still owed.
     */
    public static final class Arrears {
        public long arrearsPaisa, paidPaisa, duePaisa, waivedPaisa;
        public List<String> monthsDue = new ArrayList<>();
    }

    /**
     * Budget usage in paisa, its percentage, and whether the budget was exceeded.
     */
    public static final class BudgetCheck { public boolean over; public long spentPaisa; public double pct; }
}
