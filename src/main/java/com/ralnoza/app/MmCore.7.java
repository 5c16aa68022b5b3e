package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mosque / Madrasa management engine: journal, trial balance, fund and item
 * tracing, alerts, anomaly checks and amount-to-words.
 */
public final class MmCore {

    /**
     * This order also fixes the key order of trialBalanceByEntity's result.
     */
    public static final String[] ENTITIES = {"MOSQUE", "MADRASA"};
    static Comparator<Map<String, Object>> byDateCreated;
    static final String[] URDU_NUM_99;
    static final String[] EN_ONES;
    static final String[] EN_TENS;

    // ─── Chart-of-Accounts head codes ───────────────────────────────────────────
    /** Expense category → expense head code. */
    public static String expenseHeadCode(String category) {
        // Locale.US keeps lowercasing independent of the device locale. Rules are substring tests
        // checked top-down, so the first match wins. For example, "food bills" maps to 5200, not
        // 5300. Null or empty falls back to 5000.
        String l = category == null ? "" : category.toLowerCase(Locale.US);
        if (l.isEmpty()) return "5000";
        if (l.contains("salary")) return "5100";
        if (l.contains("electricity") || l.contains("gas") || l.contains("water") || l.contains("bills")) return "5200";
        if (l.contains("food")) return "5300";
        if (l.contains("construction") || l.contains("repair") || l.contains("carpet")) return "5400";
        if (l.contains("books") || l.contains("uniform") || l.contains("exams") || l.contains("sponsorship") || l.contains("medical")) return "5500";
        return "5000";
    }

    // ─── posting model — computed ledger view ───────────────────────────────────────────
    public static final class Leg {
        /**
         * entity may differ from the expense's own entity. trialBalanceByEntity relies on this to
         * split SHARED expenses.
         */
        public String entity;
        public long amountPaisa;
        public String fundId;
    }

    public static final class BudgetCheck {
        public boolean over;
        public double pct;
        public long spentPaisa;
    }

    /** Journal lines for the posted income and expense records in the date range. */
    public List<Map<String, Object>> journal(String from, String to) {
        ensure();
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> in : live("income")) {
            if (!"posted".equals(str(in.get("status")))) continue;
            if (!inRange(str(in.get("dateISO")), from, to)) continue;
            Map<String, Object> rec = draft("dateISO", MmCore.str(in.get("dateISO")), "createdAt", MmCore.str(in.get("createdAt")),
                "kind", "income");
            rec.put("rec", in);
            records.add(rec);
        }
        for (Map<String, Object> ex : live("expenses")) {
            if (!"posted".equals(str(ex.get("status")))) continue;
            if (!inRange(str(ex.get("dateISO")), from, to)) continue;
            Map<String, Object> rec = draft("dateISO", MmCore.str(ex.get("dateISO")), "createdAt", MmCore.str(ex.get("createdAt")),
                "kind", "expense");
            rec.put("rec", ex);
            records.add(rec);
        }
        // sort by date, then creation time
        Collections.sort(records, byDateCreated);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rec : records) {
            Map<String, Object> r = mapOf(rec.get("rec"));
            long amount = MmCore.lng(r.get("amountPaisa"));
            if ("income".equals(MmCore.str(rec.get("kind")))) {
                // Fund account follows the income mode: "inkind" goes to 1500, "bank" and "wallet"
                // to 1200, and any other or missing mode to 1100. The fund is debited and the
                // income head credited for the same amount.
                String fundCode = "inkind".equals(MmCore.str(r.get("mode"))) ? "1500"
                    : ("bank".equals(MmCore.str(r.get("mode"))) || "wallet".equals(MmCore.str(r.get("mode")))) ? "1200" : "1100";
                out.add(jLine(rec, r, fundCode, MmCore.str(r.get("entity")), amount, 0L));
                out.add(jLine(rec, r, incomeHeadCode(r), MmCore.str(r.get("entity")), 0L, amount)); // credit — revenue
            } else {
                String fundCode = ("bank".equals(MmCore.str(r.get("mode"))) || "wallet".equals(MmCore.str(r.get("mode")))) ? "1200" : "1100";
                for (Leg leg : expenseLegs(r)) {
                    // Every leg is debited to the same head, taken from the expense's categoryId.
                    // Only the legs decide the entity split. The credit below is always the full
                    // amount, so an expense balances only when its legs sum to amountPaisa.
                    out.add(jLine(rec, r, expenseHeadCode(MmCore.strOrNull(r.get("categoryId"))), leg.entity, leg.amountPaisa, 0L)); // debit — head
                }
                out.add(jLine(rec, r, fundCode, MmCore.str(r.get("entity")), 0L, amount)); // credit — fund it came from
            }
        }
        return out;
    }

    private Map<String, Object> jLine(Map<String, Object> rec, Map<String, Object> r, String accountCode, String entity, long debit, long credit) {
        return draft(
            "dateISO", MmCore.str(rec.get("dateISO")),
            "voucher", MmCore.str(r.get("income".equals(MmCore.str(rec.get("kind"))) ? "receiptNo" : "voucherNo")),
            "accountCode", accountCode,
            "accountName", coaName(accountCode),
            "entity", entity,
            "debitPaisa", debit,
            "creditPaisa", credit,
            "refType", MmCore.str(rec.get("kind")),
            "refId", MmCore.str(r.get("id")));
    }

    /**
     * Trial balance over the journal for an optional month period. Totals are
     * sums of the journal lines; {@code balanced} tells whether the two sides agree.
     */
    public Map<String, Object> trialBalance(String period) {
        ensure();
        String from = null, to = null;
        // A null period passes null bounds to journal, covering the whole ledger.
        if (period != null) {
            String[] range = monthRange(period);
            from = range[0];
            to = range[1];
        }
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        long totalDebit = 0, totalCredit = 0;
        for (Map<String, Object> l : journal(from, to)) {
            Map<String, Object> row = byCode.get(MmCore.str(l.get("accountCode")));
            if (row == null) {
                row = draft("code", MmCore.str(l.get("accountCode")), "name", MmCore.str(l.get("accountName")),
                    "debitPaisa", 0L, "creditPaisa", 0L);
                byCode.put(MmCore.str(l.get("accountCode")), row);
            }
            row.put("debitPaisa", MmCore.lng(row.get("debitPaisa")) + MmCore.lng(l.get("debitPaisa")));
            row.put("creditPaisa", MmCore.lng(row.get("creditPaisa")) + MmCore.lng(l.get("creditPaisa")));
            totalDebit += MmCore.lng(l.get("debitPaisa"));
            totalCredit += MmCore.lng(l.get("creditPaisa"));
        }
        List<Map<String, Object>> rows = new ArrayList<>(byCode.values());
        // Codes are compared as text. This equals numeric order only while every code has the same
        // number of digits.
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                return MmCore.str(a.get("code")).compareTo(MmCore.str(b.get("code")));
            }
        });
        // balanced is false whenever any expense's legs don't sum to its amount, since every other
        // line pair is equal by construction.
        return draft("rows", new ArrayList<>(rows), "totalDebitPaisa", totalDebit, "totalCreditPaisa", totalCredit,
            "balanced", totalDebit == totalCredit);
    }

    /**
     * Trial balance per entity. Credits of {@code SHARED} expenses are split
     * across the entities in proportion to the expense's legs. Each entity's
     * debits should equal its own credits.
     */
    public Map<String, Object> trialBalanceByEntity(String period) {
        ensure();
        String from = null, to = null;
        if (period != null) {
            String[] range = monthRange(period);
            from = range[0];
            to = range[1];
        }
        Map<String, Map<String, Map<String, Object>>> rowsByEntity = new LinkedHashMap<>();
        Map<String, long[]> totalsByEntity = new LinkedHashMap<>(); // [debit, credit]
        for (String e : ENTITIES) {
            rowsByEntity.put(e, new LinkedHashMap<String, Map<String, Object>>());
            totalsByEntity.put(e, new long[]{0, 0});
        }
        for (Map<String, Object> l : journal(from, to)) {
            String entity = MmCore.str(l.get("entity"));
            long debit = MmCore.lng(l.get("debitPaisa"));
            long credit = MmCore.lng(l.get("creditPaisa"));
            // MOSQUE and MADRASA lines post directly. A line with any other entity counts only if
            // it is the credit of a SHARED expense. Anything else is left out of every entity's
            // totals.
            if (rowsByEntity.containsKey(entity)) {
                addTbLine(rowsByEntity.get(entity), totalsByEntity.get(entity), l, debit, credit);
                continue;
            }
            // SHARED expense — split the credit by the legs' amounts; the last leg takes the remainder.
            if ("SHARED".equals(entity) && "expense".equals(MmCore.str(l.get("refType")))) {
                Map<String, Object> exp = get("expenses", MmCore.str(l.get("refId")));
                // If the expense record can't be found, there are no legs, so this credit is
                // allocated to no entity.
                List<Leg> legs = exp == null ? new ArrayList<Leg>() : expenseLegs(exp);
                long legSum = 0;
                for (Leg leg : legs) legSum += leg.amountPaisa;
                long allocated = 0;
                for (int i = 0; i < legs.size(); i++) {
                    Leg leg = legs.get(i);
                    if (!rowsByEntity.containsKey(leg.entity)) continue;
                    // Each leg gets credit × leg / legSum, rounded, and the last leg takes
                    // whatever is left, so the shares add back to the credit with no rounding
                    // drift. Example: credit 1001 with legs 500 and 501 gives
                    // round(1001×500/1001)=500, then 1001−500=501. When legSum is 0, the first leg
                    // takes the whole credit and later legs get 0.
                    long share = (i == legs.size() - 1 || legSum == 0)
                        ? (credit - allocated) : Math.round((double) credit * leg.amountPaisa / legSum);
                    allocated += share;
                    addTbLine(rowsByEntity.get(leg.entity), totalsByEntity.get(leg.entity), l, 0, share);
                }
            }
        }
        Map<String, Object> byCode = new LinkedHashMap<>();
        for (String e : ENTITIES) {
            List<Map<String, Object>> rows = new ArrayList<>(rowsByEntity.get(e).values());
            Collections.sort(rows, new Comparator<Map<String, Object>>() {
                @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return MmCore.str(a.get("code")).compareTo(MmCore.str(b.get("code")));
                }
            });
            long debit = totalsByEntity.get(e)[0];
            long credit = totalsByEntity.get(e)[1];
            byCode.put(e, draft("rows", new ArrayList<>(rows), "totalDebitPaisa", debit, "totalCreditPaisa", credit,
                "balanced", debit == credit));
        }
        return byCode;
    }

    private static void addTbLine(Map<String, Map<String, Object>> rows, long[] totals, Map<String, Object> l,
                                  long debit, long credit) {
        Map<String, Object> row = rows.get(MmCore.str(l.get("accountCode")));
        if (row == null) {
            row = draft("code", MmCore.str(l.get("accountCode")), "name", MmCore.str(l.get("accountName")),
                "debitPaisa", 0L, "creditPaisa", 0L);
            rows.put(MmCore.str(l.get("accountCode")), row);
        }
        row.put("debitPaisa", MmCore.lng(row.get("debitPaisa")) + debit);
        row.put("creditPaisa", MmCore.lng(row.get("creditPaisa")) + credit);
        totals[0] += debit;
        totals[1] += credit;
    }

    // ─── FUND TRACING + ITEM TRACING ────────────────────────────────────────────
    public Map<String, Object> traceFund(String fundId) {
        ensure();
        List<Map<String, Object>> inRows = new ArrayList<>();
        List<Map<String, Object>> outRows = new ArrayList<>();
        for (Map<String, Object> in : live("income")) {
            // Income is matched on the record's fundId, expenses on each leg's fundId. A null
            // fundId collects no rows.
            if ("posted".equals(str(in.get("status"))) && fundId != null && fundId.equals(str(in.get("fundId")))) {
                inRows.add(in);
            }
        }
        for (Map<String, Object> ex : live("expenses")) {
            if (!"posted".equals(str(ex.get("status")))) continue;
            // One row is added per matching leg, so a split expense can appear more than once,
            // each time with only that leg's amount.
            for (Leg leg : expenseLegs(ex)) { // split may span funds
                if (fundId == null || !fundId.equals(leg.fundId)) continue;
                outRows.add(draft("expense", ex, "legPaisa", leg.amountPaisa));
            }
        }
        return draft("fund", get("funds", fundId), "balancePaisa", fundBalance(fundId), "inRows", inRows, "outRows", outRows);
    }

    /** Movement chain of an inventory item, with its current balance. */
    public Map<String, Object> traceItem(String itemId) {
        ensure();
        List<Map<String, Object>> moves = new ArrayList<>();
        for (Map<String, Object> m : live("inventoryMoves")) {
            // A null itemId matches no move. Moves are not filtered by status.
            if (MmCore.str(m.get("itemId")).equals(itemId)) moves.add(m);
        }
        Collections.sort(moves, byDateCreated);
        List<Map<String, Object>> chain = new ArrayList<>();
        for (Map<String, Object> m : moves) {
            String type = MmCore.str(m.get("type"));
            String refType = MmCore.str(m.get("refType"));
            String refLabel;
            if ("in".equals(type) && "income".equals(refType)) {
                Map<String, Object> in = get("income", MmCore.str(m.get("refId")));
                // Anonymous donations and blank donor names get the fixed unnamed-donor label
                // instead of a name.
                String donor = (in != null && !MmCore.truthy(in.get("anonymous")) && !MmCore.str(in.get("donorName")).isEmpty()) ? MmCore.str(in.get("donorName")) : "گمنام";
                refLabel = "آمدن رسید " + (in == null ? "" : MmCore.str(in.get("receiptNo"))) + " (" + donor + ")";
            } else if ("out".equals(type) && "kitchen".equals(refType)) {
                refLabel = "کچن کھپت";
            } else if ("out".equals(type) && "reversal".equals(refType)) {
                refLabel = "منسوخی واپسی";
            } else if ("out".equals(type) && "expense".equals(refType)) {
                refLabel = "خرچ";
            } else if ("manual".equals(refType)) {
                refLabel = "in".equals(type) ? "دستی داخل" : "دستی اخراج";
            } else {
                refLabel = refType;
            }
            chain.add(draft(
                "dateISO", MmCore.str(m.get("dateISO")),
                "dir", "in".equals(type) ? "in" : "out",
                "qty", MmCore.dbl(m.get("qty")),
                "refType", refType,
                "refLabel", refLabel,
                "note", MmCore.str(m.get("note"))));
        }
        Map<String, Object> result = draft("item", get("inventory", itemId), "chain", chain);
        double bal = inventoryBalance(itemId);
        // Whole balances are returned as Long, e.g. 12.0 becomes 12, while fractional ones such as
        // 2.5 stay Double.
        result.put("balance", bal == Math.floor(bal) ? (Object) (long) bal : Double.valueOf(bal)); // whole numbers as Long
        return result;
    }

    // ─── alerts + anomalies ───────────────────────────────────────────────
    public List<Map<String, Object>> alerts(String asOfISO) {
        ensure();
        String asOf = asOfISO == null ? todayISO() : asOfISO;
        List<Map<String, Object>> out = new ArrayList<>();

        // 1. pending approvals
        List<Map<String, Object>> pending = new ArrayList<>();
        for (Map<String, Object> e : live("expenses")) {
            if ("pending".equals(str(e.get("status")))) pending.add(e);
        }
        if (!pending.isEmpty()) {
            // One alert covers all pending expenses. refId points at the first one listed.
            out.add(draft("type", "pending_approval",
                "textUr", pending.size() + " خرچ منظوری کے منتظر ہیں۔",
                "refId", str(pending.get(0).get("id"))));
        }

        // 2. low stock.
        for (Map<String, Object> it : inventoryReport()) {
            if (MmCore.truthy(it.get("low"))) {
                out.add(draft("type", "low_stock",
                    "textUr", "ذخیرہ کم ہے: " + MmCore.str(it.get("name")) + " — باقی " + MmCore.numStr(it.get("balance")) + " " + MmCore.str(it.get("unit")),
                    "refId", MmCore.str(it.get("itemId"))));
            }
        }

        // 3. budgets of the current month or year that are over.
        String ym = ymOf(asOf);
        // asOf must start with yyyy-MM-dd. A shorter value throws on substring, and a non-numeric
        // day throws on parseInt.
        String yr = asOf.substring(0, 4);
        for (Map<String, Object> b : live("budgets")) {
            boolean applies = ("monthly".equals(MmCore.str(b.get("period"))) && ym.equals(MmCore.str(b.get("periodKey"))))
                || ("annual".equals(MmCore.str(b.get("period"))) && yr.equals(MmCore.str(b.get("periodKey"))));
            // Only budgets whose period key matches this month or this year are checked.
            if (applies && budgetCheck(b).over) {
                BudgetCheck bc = budgetCheck(b);
                out.add(draft("type", "budget_over",
                    "textUr", "بجٹ سے تجاوز: " + MmCore.str(b.get("entity")) + " " + MmCore.str(b.get("periodKey")) + " — خرچ " + MmCore.fmtFull(bc.spentPaisa) + " / بجٹ " + MmCore.fmtFull(MmCore.lng(b.get("amountPaisa"))),
                    "refId", MmCore.str(b.get("id"))));
            }
        }

        // 4. salary due (days 1–7) — active staff with no posted/pending record this month.
        int day = Integer.parseInt(asOf.substring(8, 10));
        if (day >= 1 && day <= 7) {
            for (Map<String, Object> s : live("staff")) {
                if (!MmCore.truthy(s.get("active"))) continue;
                boolean paid = false;
                for (Map<String, Object> p : live("payroll")) {
                    // A pending payroll record counts as paid, so staff awaiting approval raise no
                    // salary alert.
                    if (MmCore.str(s.get("id")).equals(MmCore.str(p.get("staffId"))) && ym.equals(MmCore.str(p.get("monthISO")))
                        && ("posted".equals(MmCore.str(p.get("status"))) || "pending".equals(MmCore.str(p.get("status"))))) {
                        paid = true;
                    }
                }
                if (!paid) {
                    out.add(draft("type", "salary_due",
                        "textUr", "تنخواہ باقی ہے: " + MmCore.str(s.get("name")) + " (" + ym + ")",
                        "refId", MmCore.str(s.get("id"))));
                }
            }
        }
        return out;
    }

    static long medianOf(List<Long> xs) {
        if (xs.isEmpty()) return 0L;
        List<Long> s = new ArrayList<>(xs);
        Collections.sort(s);
        int mid = s.size() / 2;
        // An even count averages the two middle values, rounding half up. Example: [100, 201]
        // gives 150.5, which becomes 151. An empty list gives 0.
        return s.size() % 2 == 1 ? s.get(mid) : Math.round((s.get(mid - 1) + s.get(mid)) / 2.0);
    }

    /**
     * Heuristic advice only. Fuzzy duplicate = same entity + same day + same
     * amount + (payee OR category OR donor) match.
     */
    public List<Map<String, Object>> checkAnomalies(Map<String, Object> d) {
        ensure();
        List<Map<String, Object>> out = new ArrayList<>();
        if (d == null) d = draft();
        String kind = "income".equals(MmCore.str(d.get("kind"))) ? "income" : "expense";
        long amt = MmCore.lng(d.get("amountPaisa"));
        // Zero, negative or missing amounts get no advice at all.
        if (amt <= 0) return out;

        List<Map<String, Object>> pool = new ArrayList<>();
        for (Map<String, Object> r : live("income".equals(kind) ? "income" : "expenses")) {
            if ("posted".equals(MmCore.str(r.get("status")))) pool.add(r);
        }
        Collections.sort(pool, new Comparator<Map<String, Object>>() {
            @Override public int compare(Map<String, Object> a, Map<String, Object> b) {
                // createdAt is compared as text, which is newest-first only while timestamps share
                // one fixed-width format.
                return MmCore.str(b.get("createdAt")).compareTo(MmCore.str(a.get("createdAt"))); // newest first
            }
        });
        // Only the 20 newest posted records are compared, so a duplicate older than that is not
        // detected.
        List<Map<String, Object>> sample = pool.subList(0, Math.min(20, pool.size()));
        List<Long> amounts = new ArrayList<>();
        for (Map<String, Object> r : sample) amounts.add(MmCore.lng(r.get("amountPaisa")));
        long median = medianOf(amounts);
        // With no posted history, anything above 500,000 rupees (50,000,000 paisa) is flagged.
        // Otherwise the limit is three times the recent median, e.g. median 10,000 paisa flags
        // anything above 30,000.
        boolean unusual = (sample.isEmpty() && amt > 500_000 * 100L) || (median > 0 && amt > median * 3);
        if (unusual) {
            out.add(draft("type", "unusual_amount",
                "textUr", "یہ رقم معمول سے غیر معمولی بڑی ہے: " + MmCore.fmtFull(amt) + " — درج کرنے سے پہلے دوبارہ جانچ لیں۔"));
        }

        for (Map<String, Object> o : sample) {
            if (!"posted".equals(MmCore.str(o.get("status")))) continue;
            // A duplicate needs the same entity, amount and date, plus one matching key. An empty
            // payee never matches, categoryId must be present on both sides, and donor name is
            // compared only for income.
            boolean dupe = MmCore.str(d.get("entity")).equals(MmCore.str(o.get("entity")))
                && MmCore.lng(o.get("amountPaisa")) == amt
                && MmCore.str(d.get("dateISO")).equals(MmCore.str(o.get("dateISO")))
                && ((!MmCore.str(d.get("payee")).isEmpty() && MmCore.str(o.get("payee")).equals(MmCore.str(d.get("payee"))))
                    || (d.get("categoryId") != null && o.get("categoryId") != null && MmCore.str(o.get("categoryId")).equals(MmCore.str(d.get("categoryId"))))
                    || ("income".equals(kind) && !MmCore.str(d.get("donorName")).isEmpty() && MmCore.str(o.get("donorName")).equals(MmCore.str(d.get("donorName")))));
            if (dupe) {
                out.add(draft("type", "duplicate",
                    "textUr", "اسی تاریخ کو اتنی ہی رقم کا ایسا ہی اندراج پہلے سے موجود ہے — ممکنہ دوہرا اندراج۔"));
                // At most one duplicate warning is returned.
                break;
            }
        }
        return out;
    }

    // ─── AMOUNT TO URDU WORDS (pure function) ──────────────────────────────────
    static String urduWords(long n) {
        // The sign is dropped here. amountInWords adds the negative prefix itself.
        long a = Math.abs(n);
        if (a == 0) return "صفر";
        List<String> parts = new ArrayList<>();
        // Crore is handled recursively, so amounts of 100 crore and above still work. After each
        // modulo the lakh, thousand, hundred and remainder values stay within 0–99, which are the
        // only valid indexes into URDU_NUM_99. Example: 12,345,678 is 1 crore, 23 lakh, 45
        // thousand, 6 hundred and 78.
        long crore = a / 10_000_000L;
        if (crore != 0) {
            parts.add(urduWords(crore) + " کروڑ");
            a %= 10_000_000L;
        }
        long lakh = a / 100_000L;
        if (lakh != 0) {
            parts.add(URDU_NUM_99[(int) lakh] + " لاکھ");
            a %= 100_000L;
        }
        long thousand = a / 1_000L;
        if (thousand != 0) {
            parts.add(URDU_NUM_99[(int) thousand] + " ہزار");
            a %= 1_000L;
        }
        long hundred = a / 100L;
        if (hundred != 0) {
            parts.add(URDU_NUM_99[(int) hundred] + " سو");
            a %= 100L;
        }
        if (a != 0) parts.add(URDU_NUM_99[(int) a]);
        return MmParser.join(parts, " ");
    }

    public static String amountInWords(long paisa) {
        // Rupees and paise are split from the absolute value. Example: −12345 reads as negative
        // 123 rupees and 45 paise. A zero paise part is omitted.
        long rupees = Math.abs(paisa) / 100;
        long paise = Math.abs(paisa) % 100;
        String neg = paisa < 0 ? "منفی " : "";
        String out = neg + urduWords(rupees) + " روپے";
        if (paise != 0) out += " اور " + urduWords(paise) + " پیسے";
        return out;
    }

    /**
     * n must be 0–999. Remainders under 20 index EN_ONES directly, so EN_ONES must cover 0–19 and
     * EN_TENS 2–9. Example: 345 is EN_ONES[3] Hundred, then EN_TENS[4] EN_ONES[5]. A value of 0
     * produces no parts.
     */
    static String enUnder1000(long n) {
        List<String> parts = new ArrayList<>();
        long h = n / 100;
        if (h != 0) parts.add(EN_ONES[(int) h] + " Hundred");
        long rem = n % 100;
        if (rem >= 20) {
            parts.add(EN_TENS[(int) (rem / 10)] + (rem % 10 != 0 ? " " + EN_ONES[(int) (rem % 10)] : ""));
        } else if (rem != 0) {
            parts.add(EN_ONES[(int) rem]);
        }
        return MmParser.join(parts, " ");
    }
}
