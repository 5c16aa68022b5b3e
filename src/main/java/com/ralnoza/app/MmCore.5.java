package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Money management core (pure domain logic, no UI).
 *
 * All money is integer paisa. Reports are computed on demand from ledger
 * collections.
 */
public final class MmCore {

    /**
     * This order fixes the entity order of monthlyReport output. SHARED is not an entity here.
     */
    public static final String[] ENTITIES = { "MOSQUE", "MADRASA" };

    // One posting of an expense against an entity (and optionally a fund).
    public static final class Leg { public String entity; public long amountPaisa; public String fundId; }

    // Months due from joinedISO to forDateISO, minus posted payments and
    // waivers = arrears. Returns {duePaisa, paidPaisa, waivedPaisa, arrearsPaisa, monthsDue[]}.
    public static final class Arrears { public long duePaisa, paidPaisa, waivedPaisa, arrearsPaisa; public List<String> monthsDue = new ArrayList<>(); }

    public Arrears studentArrears(String studentId, String forDateISO) {
        ensure();
        Arrears a = new Arrears();
        Map<String, Object> st = get("students", studentId);
        // An unknown student gives all-zero arrears with no months due.
        if (st == null) return a;
        String start = ymOf(str(st.get("joinedISO")));
        if (start.isEmpty()) start = forDateISO;
        String end = forDateISO;
        long monthly = lng(st.get("monthlyFeePaisa"));
        List<String> months = new ArrayList<>();
        // If forDateISO is a full date, its own month is still included, because "YYYY-MM" sorts
        // before "YYYY-MM-DD" with the same prefix.
        for (String ym = start; ym != null && !ym.isEmpty() && ym.compareTo(end) <= 0; ym = nextYM(ym)) months.add(ym);
        Map<String, Long> paidByMonth = new HashMap<>();
        long paid = 0, waived = 0;
        for (Map<String, Object> p : live("feePayments")) {
            if (!studentId.equals(str(p.get("studentId"))) || !"posted".equals(str(p.get("status")))) continue;
            String mi = str(p.get("monthISO"));
            if (mi.compareTo(start) < 0 || mi.compareTo(end) > 0) continue;
            paid += lng(p.get("amountPaisa")); waived += lng(p.get("waivedPaisa"));
            // The per-month tally counts waivers as paid, matching the way they reduce total
            // arrears.
            paidByMonth.put(mi, (paidByMonth.get(mi) == null ? 0 : paidByMonth.get(mi)) + lng(p.get("amountPaisa")) + lng(p.get("waivedPaisa")));
        }
        a.duePaisa = months.size() * monthly;
        a.paidPaisa = paid; a.waivedPaisa = waived;
        // Arrears are clamped at zero, so overpayment never shows as credit. Example: 3 months ×
        // 50000 = 150000 due; paid 120000 and waived 10000 leaves 20000.
        a.arrearsPaisa = Math.max(0, a.duePaisa - paid - waived);
        // A month is listed as due when its own payments plus waivers fall short of the fee, so an
        // overpaid month does not cover another month even when total arrears are zero.
        for (String ym : months) if ((paidByMonth.get(ym) == null ? 0 : paidByMonth.get(ym)) < monthly) a.monthsDue.add(ym);
        return a;
    }

    // Total posted income tagged with a campaign.
    public long campaignRaised(String campaignId) {
        ensure();
        long raised = 0;
        for (Map<String, Object> i : live("income"))
            if ("posted".equals(str(i.get("status"))) && campaignId != null && campaignId.equals(str(i.get("campaignId")))) raised += lng(i.get("amountPaisa"));
        return raised;
    }

    // Posted expenses in the budget's period; over when spent exceeds the budget.
    public static final class BudgetCheck { public long spentPaisa; public double pct; public boolean over; }
    public BudgetCheck budgetCheck(Map<String, Object> budget) {
        ensure();
        BudgetCheck bc = new BudgetCheck();
        long spent = 0;
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            String iso = str(e.get("dateISO"));
            // Annual budgets match on the first four characters of the date (the year); monthly
            // budgets match on the year-month.
            String pk = "annual".equals(str(budget.get("period"))) ? iso.substring(0, Math.min(4, iso.length())) : ymOf(iso);
            if (!pk.equals(str(budget.get("periodKey")))) continue;
            // A category budget counts only direct expenses of its entity and category. SHARED
            // expenses are reached only by entity-wide budgets, through that entity's split share.
            if (budget.get("categoryId") != null) {
                if (str(budget.get("entity")).equals(str(e.get("entity"))) && str(budget.get("categoryId")).equals(str(e.get("categoryId"))))
                    spent += lng(e.get("amountPaisa"));
            } else if (str(budget.get("entity")).equals(str(e.get("entity")))) {
                spent += lng(e.get("amountPaisa"));
            } else if ("SHARED".equals(str(e.get("entity"))) && e.get("split") instanceof Map) {
                // Any budget entity other than MOSQUE takes the madrasa share.
                boolean mosque = "MOSQUE".equals(str(budget.get("entity")));
                spent += lng(mapOf(e.get("split")).get(mosque ? "mosquePaisa" : "madrasaPaisa"));
            }
        }
        bc.spentPaisa = spent;
        long budget0 = lng(budget.get("amountPaisa"));
        // The percentage is rounded to two decimals. Example: 12345 spent of 50000 gives
        // 1234500000 / 50000 = 2469, which is 24.69. A zero budget reads 100 if anything was
        // spent, otherwise 0.
        bc.pct = budget0 > 0 ? Math.round(spent * 10000.0 / budget0) / 100.0 : (spent > 0 ? 100 : 0);
        // Spending exactly the budget is not over, but any spending against a zero budget is.
        bc.over = spent > budget0;
        return bc;
    }

    // Cash book for one day: opening balance, day rows with running balance, closing balance.
    public Map<String, Object> cashbook(String day) {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        long in = 0, out = 0, opening = 0;
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status")))) continue;
            // The opening balance is every posted income before the day, minus every posted
            // expense before it, across all entities.
            if (str(i.get("dateISO")).compareTo(day) < 0) opening += lng(i.get("amountPaisa"));
            else if (str(i.get("dateISO")).equals(day)) {
                in += lng(i.get("amountPaisa"));
                rows.add(draft("kind", "income", "entity", str(i.get("entity")), "label", sourceName(str(i.get("source")))
                        + (str(i.get("donorName")).isEmpty() ? "" : " — " + str(i.get("donorName"))), "amountPaisa", lng(i.get("amountPaisa")), "createdAt", str(i.get("createdAt"))));
            }
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            if (str(e.get("dateISO")).compareTo(day) < 0) opening -= lng(e.get("amountPaisa"));
            else if (str(e.get("dateISO")).equals(day)) {
                out += lng(e.get("amountPaisa"));
                // A SHARED expense shows as two rows, one per entity, each with its split amount.
                // The day's out total still adds the whole expense amount.
                if ("SHARED".equals(str(e.get("entity"))) && e.get("split") instanceof Map) {
                    Map<String, Object> sp = mapOf(e.get("split"));
                    rows.add(draft("kind", "expense", "entity", "MOSQUE", "label", "مشترکہ خرچ — مسجد حصہ" + (str(e.get("note")).isEmpty() ? "" : " (" + str(e.get("note")) + ")"), "amountPaisa", lng(sp.get("mosquePaisa")), "createdAt", str(e.get("createdAt"))));
                    rows.add(draft("kind", "expense", "entity", "MADRASA", "label", "مشترکہ خرچ — مدرسہ حصہ" + (str(e.get("note")).isEmpty() ? "" : " (" + str(e.get("note")) + ")"), "amountPaisa", lng(sp.get("madrasaPaisa")), "createdAt", str(e.get("createdAt"))));
                } else {
                    Map<String, Object> cat = e.get("categoryId") == null ? null : categoryById(str(e.get("categoryId")));
                    rows.add(draft("kind", "expense", "entity", str(e.get("entity")), "label", (cat != null ? str(cat.get("nameUr")) : "خرچ") + (str(e.get("payee")).isEmpty() ? "" : " — " + str(e.get("payee"))), "amountPaisa", lng(e.get("amountPaisa")), "createdAt", str(e.get("createdAt"))));
                }
            }
        }
        // Rows are put in creation order so the running balance follows the order of entry. It has
        // to run after both passes.
        Collections.sort(rows, byCreated);
        long run = opening;
        List<Map<String, Object>> withBal = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            run += "income".equals(str(r.get("kind"))) ? lng(r.get("amountPaisa")) : -lng(r.get("amountPaisa"));
            withBal.add(draft("kind", str(r.get("kind")), "entity", str(r.get("entity")), "label", str(r.get("label")),
                    "amountPaisa", lng(r.get("amountPaisa")), "runningPaisa", run));
        }
        // Closing is taken from the totals, not from the last running balance.
        return draft("openingPaisa", opening, "rows", withBal, "inPaisa", in, "outPaisa", out, "closingPaisa", opening + in - out);
    }
    static Comparator<Map<String, Object>> byCreated;

    // Monthly income by source and expense by category, per entity.
    public Map<String, Object> monthlyReport(String ym) {
        ensure();
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Map<String, Long>> incBySource = new HashMap<>(), expByCategory = new HashMap<>();
        Map<String, Long> incTot = new HashMap<>(), expTot = new HashMap<>();
        for (String e : ENTITIES) { incBySource.put(e, new LinkedHashMap<>()); expByCategory.put(e, new LinkedHashMap<>()); incTot.put(e, 0L); expTot.put(e, 0L); }
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status"))) || !ymOf(str(i.get("dateISO"))).equals(ym)) continue;
            // Income for an entity not in ENTITIES, such as SHARED, is left out of this report.
            if (!incBySource.containsKey(str(i.get("entity")))) continue;
            Map<String, Long> bySource = incBySource.get(str(i.get("entity")));
            bySource.put(str(i.get("source")), (bySource.get(str(i.get("source"))) == null ? 0L : bySource.get(str(i.get("source")))) + lng(i.get("amountPaisa")));
            incTot.put(str(i.get("entity")), incTot.get(str(i.get("entity"))) + lng(i.get("amountPaisa")));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !ymOf(str(e.get("dateISO"))).equals(ym)) continue;
            for (Leg leg : expenseLegs(e)) {
                // Expenses without a category are grouped under the head "shared" for each entity
                // leg.
                String cat = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
                Map<String, Long> byCat = expByCategory.get(leg.entity);
                if (byCat == null) continue;
                byCat.put(cat, (byCat.get(cat) == null ? 0L : byCat.get(cat)) + leg.amountPaisa);
                expTot.put(leg.entity, expTot.get(leg.entity) + leg.amountPaisa);
            }
        }
        // Each entity's maps go out as new LinkedHashMaps, keeping first-seen order.
        for (String e : ENTITIES) out.put(e, draft("incomeBySource", new LinkedHashMap<>(incBySource.get(e)), "incomeTotal", incTot.get(e),
                "expenseByCategory", new LinkedHashMap<>(expByCategory.get(e)), "expenseTotal", expTot.get(e)));
        return out;
    }

    // Fund balances (fund accounting).
    public List<Map<String, Object>> fundReport() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> f : live("funds"))
            out.add(draft("fundId", str(f.get("id")), "entity", str(f.get("entity")), "fundType", str(f.get("fundType")), "name", str(f.get("name")), "restricted", truthy(f.get("restricted")), "balancePaisa", fundBalance(str(f.get("id")))));
        return out;
    }

    // Inventory balances; whole-number balances are reported as longs.
    public List<Map<String, Object>> inventoryReport() {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> it : live("inventory")) {
            double bal = inventoryBalance(str(it.get("id")));
            Map<String, Object> row = draft("itemId", str(it.get("id")), "name", str(it.get("name")), "unit", str(it.get("unit")), "entity", str(it.get("entity")),
                    "minLevel", dbl(it.get("minLevel")), "low", bal <= dbl(it.get("minLevel")));
            // For example, 5.0 is reported as 5 while 2.5 stays a double.
            row.put("balance", bal == Math.floor(bal) ? (Object) Long.valueOf((long) bal) : Double.valueOf(bal));
            out.add(row);
        }
        return out;
    }

    // Donor totals, largest first; anonymous donations pooled as one row.
    public List<Map<String, Object>> donorReport() {
        ensure();
        Map<String, Map<String, Object>> byDonor = new LinkedHashMap<>();
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status")))) continue;
            // All anonymous gifts pool under one fixed name. A non-anonymous gift with a blank
            // donor name is skipped.
            String name = truthy(i.get("anonymous")) ? "گمنام" : str(i.get("donorName")).trim();
            if (name.isEmpty()) continue;
            Map<String, Object> row = byDonor.get(name);
            if (row == null) { row = draft("name", name, "totalPaisa", 0L, "count", 0L, "lastISO", ""); byDonor.put(name, row); }
            row.put("totalPaisa", lng(row.get("totalPaisa")) + lng(i.get("amountPaisa")));
            row.put("count", lng(row.get("count")) + 1);
            // lastISO starts empty, so the first dated gift always replaces it.
            if (str(i.get("dateISO")).compareTo(str(row.get("lastISO"))) > 0) row.put("lastISO", str(i.get("dateISO")));
        }
        ArrayList<Map<String, Object>> list = new ArrayList<>(byDonor.values());
        // Sorted by total, largest first. The sort is stable, so tied donors keep first-seen
        // order.
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("totalPaisa")), lng(a.get("totalPaisa"))); }
        });
        return list;
    }

    // Payroll register for a month (pay-slip aggregation).
    public Map<String, Object> payrollReport(String ym) {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        long total = 0;
        for (Map<String, Object> p : live("payroll")) {
            // Only reversed slips are excluded; every other status counts toward the total.
            if (!ym.equals(str(p.get("monthISO"))) || "reversed".equals(str(p.get("status")))) continue;
            Map<String, Object> st = get("staff", str(p.get("staffId")));
            Map<String, Object> row = MmJson.copy(p);
            // A slip whose staff record is missing keeps an empty name rather than being dropped.
            row.put("staffName", st == null ? "" : str(st.get("name")));
            row.put("name", st == null ? "" : str(st.get("name")));
            rows.add(row);
            total += lng(p.get("netPaisa"));
        }
        return draft("rows", rows, "totalNetPaisa", total);
    }

    // Budget variance rows for a period.
    public List<Map<String, Object>> budgetReport(String ym) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        // Annual budgets are matched by the first four characters of ym.
        String year = ym == null || ym.length() < 4 ? "" : ym.substring(0, 4);
        for (Map<String, Object> b : live("budgets")) {
            boolean inPeriod = ("monthly".equals(str(b.get("period"))) && ym.equals(str(b.get("periodKey"))))
                    || ("annual".equals(str(b.get("period"))) && year.equals(str(b.get("periodKey"))));
            if (!inPeriod) continue;
            Map<String, Object> row = MmJson.copy(b);
            // Spending is recomputed per budget, so each row rescans all expenses.
            BudgetCheck bc = budgetCheck(b);
            row.put("spentPaisa", bc.spentPaisa);
            row.put("pct", bc.pct);
            row.put("over", bc.over);
            out.add(row);
        }
        return out;
    }

    // Bank book: bank/wallet-mode ledger lines with running balance.
    public List<Map<String, Object>> bankBook(String fromISO, String toISO) {
        ensure();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> i : live("income")) {
            String mode = str(i.get("mode"));
            if (!"posted".equals(str(i.get("status"))) || !("bank".equals(mode) || "wallet".equals(mode))) continue;
            rows.add(draft("dateISO", str(i.get("dateISO")), "createdAt", str(i.get("createdAt")), "kind", "income",
                    "entity", str(i.get("entity")), "label", sourceName(str(i.get("source"))) + (str(i.get("donorName")).isEmpty() ? "" : " — " + str(i.get("donorName"))),
                    "inPaisa", lng(i.get("amountPaisa")), "outPaisa", 0L));
        }
        for (Map<String, Object> e : live("expenses")) {
            String mode = str(e.get("mode"));
            if (!"posted".equals(str(e.get("status"))) || !("bank".equals(mode) || "wallet".equals(mode))) continue;
            Map<String, Object> cat = e.get("categoryId") == null ? null : categoryById(str(e.get("categoryId")));
            for (Leg leg : expenseLegs(e)) {
                rows.add(draft("dateISO", str(e.get("dateISO")), "createdAt", str(e.get("createdAt")), "kind", "expense",
                        "entity", leg.entity, "label", (cat != null ? str(cat.get("nameUr")) : "خرچ") + (str(e.get("payee")).isEmpty() ? "" : " — " + str(e.get("payee"))),
                        "inPaisa", 0L, "outPaisa", leg.amountPaisa));
            }
        }
        // Rows must be sorted before the running balance is taken, because income and expense rows
        // are collected in two separate passes.
        Collections.sort(rows, byDateCreated);
        long run = 0;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            run += lng(r.get("inPaisa")) - lng(r.get("outPaisa"));
            // The running balance accumulates over every bank and wallet row before the date
            // filter, so the first row shown already carries the balance of all earlier entries,
            // not zero.
            if (fromISO != null && str(r.get("dateISO")).compareTo(fromISO) < 0) continue;
            if (toISO != null && str(r.get("dateISO")).compareTo(toISO) > 0) continue;
            out.add(draft("dateISO", str(r.get("dateISO")), "kind", str(r.get("kind")), "label", str(r.get("label")),
                    "entity", str(r.get("entity")), "inPaisa", lng(r.get("inPaisa")), "outPaisa", lng(r.get("outPaisa")),
                    "runningPaisa", run));
        }
        return out;
    }
    static Comparator<Map<String, Object>> byDateCreated;

    // General-ledger heads (income source / expense category) for a month.
    public Map<String, Object> generalLedger(String ym) {
        ensure();
        Map<String, Map<String, Object>> heads = new LinkedHashMap<>();
        long incTot = 0, expTot = 0;
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status"))) || !ymOf(str(i.get("dateISO"))).equals(ym)) continue;
            // The key includes the entity, so the same source gets separate heads per entity. A
            // missing source is grouped as "other".
            String key = "income|" + str(i.get("entity")) + "|" + (i.get("source") == null ? "other" : str(i.get("source")));
            Map<String, Object> row = heads.get(key);
            if (row == null) { row = draft("head", i.get("source") == null ? "other" : str(i.get("source")), "headType", "income",
                    "entity", str(i.get("entity")), "totalPaisa", 0L); heads.put(key, row); }
            row.put("totalPaisa", lng(row.get("totalPaisa")) + lng(i.get("amountPaisa")));
            incTot += lng(i.get("amountPaisa"));
        }
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !ymOf(str(e.get("dateISO"))).equals(ym)) continue;
            for (Leg leg : expenseLegs(e)) {
                String cat = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
                // The head name alone repeats across entities, so the key keeps each entity's
                // shared and category heads apart.
                String key = "expense|" + leg.entity + "|" + cat;
                Map<String, Object> row = heads.get(key);
                if (row == null) { row = draft("head", cat, "headType", "expense", "entity", leg.entity, "totalPaisa", 0L); heads.put(key, row); }
                row.put("totalPaisa", lng(row.get("totalPaisa")) + leg.amountPaisa);
                expTot += leg.amountPaisa;
            }
        }
        return draft("rows", new ArrayList<>(heads.values()), "incomeTotalPaisa", incTot, "expenseTotalPaisa", expTot);
    }

}
