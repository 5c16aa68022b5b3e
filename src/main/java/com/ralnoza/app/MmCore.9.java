package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mosque/madrasa management core: records, accounting and analytics.
 * Money is kept in integer paisa.
 */
public final class MmCore {
    /**
     * Ordering used for the duplicate-income scan in analysisMonthly, whose early break depends on
     * ascending dateISO order.
     */
    static Comparator<Map<String, Object>> byDateCreated;

    /** One entity/fund share of an amount, in paisa. */
    public static final class Leg {
        public long amountPaisa;
        public String entity;
        public String fundId;
    }

    /** Outcome of an operation: ok with its record, or an error code. */
    public static final class Result {
        public boolean ok;
        public String error;
        public Map<String, Object> record;
        public Map<String, Object> extra;
        public List<Map<String, Object>> records;
        static Result ok(Map<String, Object> r) { Result x = new Result(); x.ok = true; x.record = r; return x; }
        static Result err(String e) { Result x = new Result(); x.ok = false; x.error = e; return x; }
    }

    // ── Hostel rooms / mess / library ─────

    /** Allocates a room to a student, closing any open allocation of that student first. */
    public Result allocateRoom(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        String fromISO = m.get("fromISO") == null ? todayISO() : str(m.get("fromISO"));
        // close any open allocation for this student first
        for (Map<String, Object> o : live("allocations")) {
            // Only open allocations (toISO still null) of the same student are closed. Closed
            // history is left as it is.
            if (str(m.get("studentId")).equals(str(o.get("studentId"))) && o.get("toISO") == null) {
                // The old allocation ends the day before the new one starts. A new stay from the
                // 10th closes the previous one on the 9th, so the two never overlap.
                o.put("toISO", addDaysISO(fromISO, -1));
                touch(o);
                save("allocations", o);
            }
        }
        Map<String, Object> a = mkRec("mxalloc", draft(
                "roomId", m.get("roomId"), "studentId", m.get("studentId"),
                "fromISO", fromISO, "toISO", null));
        save("allocations", a);
        audit(actor, "room_allocate", "allocations", str(a.get("id")), "کمرہ الاٹ: " + fromISO, null);
        return Result.ok(a);
    }

    /** Closes a room allocation. */
    public Result endAllocation(String allocId, String dateISO, String actor) {
        ensure();
        Map<String, Object> a = get("allocations", allocId);
        if (a == null) return Result.err("not_found");
        a.put("toISO", dateISO != null ? dateISO : todayISO());
        touch(a);
        save("allocations", a);
        audit(actor, "room_end", "allocations", str(a.get("id")), "الاٹمنٹ ختم: " + str(a.get("toISO")), null);
        return Result.ok(a);
    }

    /** Saves the menu of a day (upsert by dateISO). */
    public Result saveMenu(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        String dateISO = m.get("dateISO") == null ? todayISO() : str(m.get("dateISO"));
        Map<String, Object> ex = null;
        for (Map<String, Object> x : live("menus")) {
            // There is at most one menu per dateISO; the first live match is reused.
            if (dateISO.equals(str(x.get("dateISO")))) { ex = x; break; }
        }
        Map<String, Object> x;
        if (ex != null) {
            x = ex;
            for (String k : new String[]{"breakfast", "lunch", "dinner", "note"}) {
                // On update, only fields supplied non-null overwrite. Omitted meals keep their
                // saved text.
                if (m.get(k) != null) x.put(k, str(m.get(k)));
            }
            touch(x);
            save("menus", x);
        } else {
            x = mkRec("mxmenu", draft(
                    "dateISO", dateISO, "breakfast", str(m.get("breakfast")),
                    "lunch", str(m.get("lunch")), "dinner", str(m.get("dinner")),
                    "note", str(m.get("note"))));
            save("menus", x);
        }
        audit(actor, "menu_save", "menus", str(x.get("id")), "مینو: " + dateISO, null);
        return Result.ok(x);
    }

    /** Records an item (a book by default) issued to a student (issuance register). */
    public Result addIssuance(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        Map<String, Object> x = mkRec("mxiss", draft(
                "studentId", m.get("studentId"), "kind", m.get("kind") != null ? str(m.get("kind")) : "book",
                "item", str(m.get("item")), "qty", m.get("qty") != null ? dbl(m.get("qty")) : 1.0,
                "dateISO", m.get("dateISO") != null ? str(m.get("dateISO")) : todayISO(),
                "note", str(m.get("note"))));
        save("issuances", x);
        audit(actor, "issuance_add", "issuances", str(x.get("id")), "اجراء: " + str(x.get("item")) + " × " + numStr(x.get("qty")), null);
        return Result.ok(x);
    }

    /** Add a book title to the catalog. */
    public Result addBook(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        if (str(m.get("title")).isEmpty()) return Result.err("name_required");
        Map<String, Object> b = mkRec("mxbook", draft(
                "title", str(m.get("title")), "author", str(m.get("author")), "qty", dbl(m.get("qty"))));
        save("books", b);
        audit(actor, "book_add", "books", str(b.get("id")), "نئی کتاب: " + str(b.get("title")), null);
        return Result.ok(b);
    }

    /** Issue a book to a borrower — refuses when no copy is free. */
    public Result issueBook(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        Map<String, Object> b = get("books", strOrNull(m.get("bookId")));
        if (b == null) return Result.err("not_found");
        long out = 0;
        for (Map<String, Object> x : live("bookIssues")) {
            // Copies out = issues of this book not yet marked returned.
            if (str(b.get("id")).equals(str(x.get("bookId"))) && !truthy(x.get("returned"))) out++;
        }
        // Issuing is refused when free copies (qty minus out) are zero or fewer. A book saved
        // without qty counts as 0 copies.
        if (dbl(b.get("qty")) - out <= 0) return Result.err("no_copies");
        Map<String, Object> n = mkRec("mxbiss", draft(
                "bookId", str(b.get("id")), "borrowerType", m.get("borrowerType") != null ? str(m.get("borrowerType")) : "student",
                "borrowerId", m.get("borrowerId"), "dateISO", m.get("dateISO") != null ? str(m.get("dateISO")) : todayISO(),
                "dueISO", str(m.get("dueISO")), "returned", false, "returnISO", null));
        save("bookIssues", n);
        audit(actor, "book_issue", "bookIssues", str(n.get("id")), "کتاب اجراء: " + str(b.get("title")), null);
        return Result.ok(n);
    }

    public Result returnBook(String issueId, String actor) {
        ensure();
        Map<String, Object> x = get("bookIssues", issueId);
        if (x == null) return Result.err("not_found");
        // Returning the same issue again moves returnISO to today.
        x.put("returned", true);
        x.put("returnISO", todayISO());
        touch(x);
        save("bookIssues", x);
        audit(actor, "book_return", "bookIssues", str(x.get("id")), "کتاب واپسی", null);
        return Result.ok(x);
    }

    /** Add a leave (chhutti) record; the person kind defaults to staff. */
    public Result addLeave(Map<String, Object> m, String actor) {
        ensure();
        m = m != null ? m : draft();
        Map<String, Object> x = mkRec("mxlv", draft(
                "refKind", m.get("refKind") != null ? str(m.get("refKind")) : "staff", "refId", m.get("refId"),
                "fromISO", m.get("fromISO") != null ? str(m.get("fromISO")) : todayISO(),
                "toISO", m.get("toISO") != null ? str(m.get("toISO")) : (m.get("fromISO") != null ? str(m.get("fromISO")) : todayISO()),
                "reason", str(m.get("reason"))));
        save("leaves", x);
        audit(actor, "leave_add", "leaves", str(x.get("id")), "چھٹی: " + str(x.get("fromISO")) + " تا " + str(x.get("toISO")), null);
        return Result.ok(x);
    }

    // ── Analytics ────────────────────────────────────────

    /** combined income/expense for one month across both entities (paisa) */
    long[] monthTotalsAll(String ym) {
        String[] r = monthRange(ym);
        Map<String, Map<String, Long>> t = entityTotals(r[0], r[1]);
        // Both MOSQUE and MADRASA entries must be present in the totals; a missing one throws
        // NullPointerException here.
        return new long[]{
                t.get("MOSQUE").get("incomePaisa") + t.get("MADRASA").get("incomePaisa"),
                t.get("MOSQUE").get("expensePaisa") + t.get("MADRASA").get("expensePaisa")};
    }

    static double changePct(long cur, long prev) {
        // With no previous amount, any positive current value reads as +100. Zero or negative
        // current values read as 0.
        if (prev == 0) return cur > 0 ? 100 : 0;
        // Result is rounded to two decimals. With cur 10,001 and prev 30,000, the raw value is
        // -6,666.33, which rounds to -6,666 and gives -66.66.
        return Math.round(((cur - prev) * 10000.0) / prev) / 100.0;
    }

    /**
     * Deterministic monthly analysis (Urdu explanations): totals vs the
     * previous month, top expense categories, top income sources, and
     * unusual signals — spend spikes, likely duplicate income, and expenses
     * without a bill photo.
     */
    public Map<String, Object> analysisMonthly(String ym) {
        ensure();
        long[] cur = monthTotalsAll(ym);
        String prev = prevYM(ym);
        long[] pre = monthTotalsAll(prev);

        Map<String, Long> expByCat = new LinkedHashMap<>();
        Map<String, Long> incBySrc = new LinkedHashMap<>();
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !ymOf(str(e.get("dateISO"))).equals(ym)) continue;
            long sum = 0;
            // The category total is the sum of the expense's legs. The spike and no-bill checks
            // below use the amountPaisa field instead.
            for (Leg l : expenseLegs(e)) sum += l.amountPaisa;
            // Expenses without a category are grouped under "shared". budgetPlan uses the same
            // grouping.
            String k = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
            expByCat.put(k, (expByCat.get(k) == null ? 0L : expByCat.get(k)) + sum);
        }
        for (Map<String, Object> i : live("income")) {
            if (!"posted".equals(str(i.get("status"))) || !ymOf(str(i.get("dateISO"))).equals(ym)) continue;
            incBySrc.put(str(i.get("source")), (incBySrc.get(str(i.get("source"))) == null ? 0L : incBySrc.get(str(i.get("source")))) + lng(i.get("amountPaisa")));
        }
        List<Map<String, Object>> expandCats = new ArrayList<>(), expBrk = new ArrayList<>();
        for (Map.Entry<String, Long> en : expByCat.entrySet())
            expandCats.add(draft("categoryId",
                    en.getKey(), "paisa", en.getValue(), "pctOfExpense", cur[1] > 0 ? Math.round(en.getValue() * 10000.0 / cur[1]) / 100.0 : 0));
        for (Map.Entry<String, Long> en : incBySrc.entrySet())
            expBrk.add(draft("source", en.getKey(), "paisa", en.getValue(), "pctOfIncome", cur[0] > 0 ? Math.round(en.getValue() * 10000.0 / cur[0]) / 100.0 : 0));
        java.util.Comparator<Map<String, Object>> desc = (a, b) -> Long.compare(lng(b.get("paisa")), lng(a.get("paisa")));
        Collections.sort(expandCats, desc);
        Collections.sort(expBrk, desc);
        // Keeps the five largest entries. subList is copied so the result does not stay a view of
        // the full list.
        List<Map<String, Object>> topExp = expandCats.size() > 5 ? new ArrayList<>(expandCats.subList(0, 5)) : expandCats;
        List<Map<String, Object>> topInc = expBrk.size() > 5 ? new ArrayList<>(expBrk.subList(0, 5)) : expBrk;

        // unusual signals
        List<Map<String, Object>> unusual = new ArrayList<>();
        List<Map<String, Object>> edit = new ArrayList<>(), hist = new ArrayList<>();
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status")))) continue;
            hist.add(e);
            if (ymOf(str(e.get("dateISO"))).equals(ym)) edit.add(e);
        }
        List<Long> amts = new ArrayList<>();
        // The median baseline uses this month's posted expenses when there are at least 3 of them.
        // Otherwise it uses all posted expenses ever, so a thin month is not judged against
        // itself.
        for (Map<String, Object> e : edit.size() >= 3 ? edit : hist) amts.add(lng(e.get("amountPaisa")));
        long med = medianOf(amts);
        if (med > 0) for (Map<String, Object> e : edit) {
            // Only amounts strictly above three times the median are flagged. With a median of
            // 20,000 paisa, 60,000 is not a spike and 60,001 is. A median of 0 skips the check
            // entirely.
            if (lng(e.get("amountPaisa")) > med * 3L)
                unusual.add(draft("type", "spike", "textUr",
                        "غیر معمولی بڑا خرچ: " + fmtFull(lng(e.get("amountPaisa"))) + " (اوسط سے تین گنا سے زیادہ)", "refId", str(e.get("id"))));
        }
        List<Map<String, Object>> dup = new ArrayList<>();
        for (Map<String, Object> i : live("income"))
            if ("posted".equals(str(i.get("status"))) && !str(i.get("donorName")).isEmpty()) dup.add(i);
        Collections.sort(dup, byDateCreated);
        // Pairs are compared forward only. The break below assumes dup is ordered by dateISO
        // ascending, so once one record is more than 7 days after x, every later record is too.
        for (int a = 0; a < dup.size(); a++) for (int b = a + 1; b < dup.size(); b++) {
            Map<String, Object> x = dup.get(a), y = dup.get(b);
            long gap = diffDays(str(x.get("dateISO")), str(y.get("dateISO")));
            // A gap of 7 days still counts as a possible duplicate; 8 or more ends the inner scan
            // for this x.
            if (gap > 7) break;
            // A negative gap means y is dated before x, and such a pair is never flagged. A match
            // needs the same donor name and the exact same paisa amount.
            if (gap >= 0 && str(x.get("donorName")).equals(str(y.get("donorName"))) &&
                    lng(x.get("amountPaisa")) == lng(y.get("amountPaisa")))
                unusual.add(draft("type", "duplicate", "textUr",
                        "ممکنہ دوہری آمدن: " + str(x.get("donorName")) + " — " + fmtFull(lng(x.get("amountPaisa"))) + " سات دن کے اندر دو بار", "refId", str(y.get("id"))));
        }
        List<Map<String, Object>> noBill = new ArrayList<>();
        // Only this month's posted expenses are checked. Of those, the five largest without a bill
        // photo are reported.
        for (Map<String, Object> e : edit) if (e.get("billPhoto") == null) noBill.add(e);
        Collections.sort(noBill, (a, b) -> Long.compare(lng(b.get("amountPaisa")), lng(a.get("amountPaisa"))));
        for (int i = 0; i < Math.min(5, noBill.size()); i++) {
            Map<String, Object> e = noBill.get(i);
            unusual.add(draft("type", "no_bill", "textUr",
                    "بل/رسید کے بغیر خرچ: " + fmtFull(lng(e.get("amountPaisa"))) + (str(e.get("payee")).isEmpty() ? "" : " — " + str(e.get("payee"))), "refId", str(e.get("id"))));
        }

        return draft("ym", ym, "incomeTotalPaisa", cur[0], "expenseTotalPaisa", cur[1],
                "prevYm", prev, "prevIncomePaisa", pre[0], "prevExpensePaisa", pre[1],
                "incomeChangePct", changePct(cur[0], pre[0]), "expenseChangePct", changePct(cur[1], pre[1]),
                "topExpenses", new ArrayList<>(topExp), "topSources", new ArrayList<>(topInc), "unusual", unusual);
    }

    /** Suggested monthly budget per entity/category = average of the previous 3 months. */
    public Map<String, Object> budgetPlan(String ym) {
        ensure();
        List<String> months = new ArrayList<>();
        String p = ym;
        // Covers the three months before ym, never ym itself.
        for (int i = 0; i < 3; i++) {
            p = prevYM(p);
            months.add(p);
        }
        Map<String, Map<String, Object>> by = new LinkedHashMap<>();
        for (Map<String, Object> e : live("expenses")) {
            if (!"posted".equals(str(e.get("status"))) || !months.contains(ymOf(str(e.get("dateISO"))))) continue;
            for (Leg l : expenseLegs(e)) {
                // One row per entity and category pair, because a split expense contributes a leg
                // to each entity.
                String k = l.entity + "|" + (e.get("categoryId") == null ? "shared" : str(e.get("categoryId")));
                Map<String, Object> row = by.get(k);
                if (row == null) {
                    row = draft("entity", l.entity, "categoryId", e.get("categoryId") == null ? "shared" : str(e.get("categoryId")), "total", 0L);
                    by.put(k, row);
                }
                row.put("total", lng(row.get("total")) + l.amountPaisa);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> v : by.values())
            rows.add(draft("entity", str(v.get("entity")), "categoryId", str(v.get("categoryId")),
                    "suggestedPaisa", Math.round(lng(v.get("total")) / 3.0), "basisMonths", 3L));
        return draft("rows", rows, "noteUr",
                "تجویز پچھلے تین مکمل مہینوں کے اوسط خرچ کی بنیاد پر ہے؛ حتمی بجٹ مہتمم صاحب کی منظوری سے طے ہوگا۔");
    }

    /** One-line Urdu daily summary. */
    public String dailySummary(String dateISO) {
        ensure();
        String day = dateISO != null ? dateISO : todayISO();
        Map<String, Map<String, Long>> t = entityTotals(day, day);
        long inc = t.get("MOSQUE").get("incomePaisa") + t.get("MADRASA").get("incomePaisa");
        long exp = t.get("MOSQUE").get("expensePaisa") + t.get("MADRASA").get("expensePaisa");
        long slips = 0, pending = 0, low = 0;
        // Slips count only posted income dated exactly this day.
        for (Map<String, Object> i : live("income")) if ("posted".equals(str(i.get("status"))) && day.equals(str(i.get("dateISO")))) slips++;
        // Pending counts expenses and payroll of any date, not just today's.
        for (Map<String, Object> e : live("expenses")) if ("pending".equals(str(e.get("status")))) pending++;
        for (Map<String, Object> p : live("payroll")) if ("pending".equals(str(p.get("status")))) pending++;
        for (Map<String, Object> inv : inventoryReport()) if (truthy(inv.get("low"))) low++;
        return "آج آمدن " + fmtFull(inc) + " (" + slips + " رسیدیں)، خرچ " + fmtFull(exp) +
                "، خالص " + fmtFull(inc - exp) + "، زیرِ منظوری " + pending +
                "، کم ذخیرہ " + low + " اشیاء۔";
    }

}
