package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MmCore {
  public static final String[] ENTITIES = {"MOSQUE", "MADRASA"};
  public static final Map<String, String> COLL_TABLE;
  public final Store store;

  /**
   * One share of an expense charged to a single entity and fund, in paisa.
   */
  public static final class Leg {
    public long amountPaisa;
    public String entity;
    public String fundId;
  }

  /**
   * Outcome of a write. Exactly one of record or error is set by the factory methods.
   */
  public static final class Result {
    public String error;
    public Map<String, Object> extra;
    public boolean ok;
    public Map<String, Object> record;
    public List<Map<String, Object>> records;

    static Result ok(Map<String, Object> record) {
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
  }

  // ======================================================================
  // Fund Balance Sheet
  // ======================================================================

  public Map<String, Object> fundBalanceSheet() {
    ensure();
    Map<String, List<Map<String, Object>>> grouped = new LinkedHashMap<>();
    Map<String, Long> eTotal = new HashMap<>();
    for (String e : ENTITIES) { grouped.put(e, new ArrayList<Map<String, Object>>()); eTotal.put(e, 0L); }
    long grand = 0;
    for (Map<String, Object> f : fundReport()) {
      if (!grouped.containsKey(str(f.get("entity")))) continue;
      grouped.get(str(f.get("entity"))).add(f);
      eTotal.put(str(f.get("entity")), eTotal.get(str(f.get("entity"))) + lng(f.get("balancePaisa")));
    }
    Map<String, Object> entities = new LinkedHashMap<>();
    for (String e : ENTITIES) entities.put(e, draft("funds", grouped.get(e), "totalPaisa", eTotal.get(e)));
    // The grand total adds only these two entities. Funds with any other entity were skipped
    // above.
    grand = eTotal.get("MOSQUE") + eTotal.get("MADRASA");
    return draft("entities", entities, "grandTotalPaisa", grand);
  }

  // ======================================================================
  // Receipts register by mode
  // ======================================================================

  public Map<String, Object> receiptsReport(String from, String to) {
    ensure();
    long totCount = 0, totPaisa = 0, legacyCount = 0;
    Map<String, Object> byMode = new LinkedHashMap<>();
    for (String m : new String[]{"cash", "bank", "wallet", "inkind"}) byMode.put(m, draft("count", 0L, "totalPaisa", 0L));
    Map<String, Object> byEntity = new LinkedHashMap<>();
    for (String e : ENTITIES) byEntity.put(e, draft("count", 0L, "totalPaisa", 0L));
    for (Map<String, Object> i : live("income")) {
      if (!"posted".equals(str(i.get("status")))) continue;
      if (!inRange(str(i.get("dateISO")), from, to)) continue;
      totCount++;
      totPaisa += lng(i.get("amountPaisa"));
      if (truthy(i.get("legacy"))) legacyCount++;
      // Entries with no mode count as cash. An unknown mode gets its own bucket after the four
      // fixed ones.
      String mode = i.get("mode") == null ? "cash" : str(i.get("mode"));
      Map<String, Object> m = mapOf(byMode.get(mode));
      if (m.isEmpty() && byMode.get(mode) == null) { m = draft("count", 0L, "totalPaisa", 0L); byMode.put(mode, m); }
      m.put("count", lng(m.get("count")) + 1);
      m.put("totalPaisa", lng(m.get("totalPaisa")) + lng(i.get("amountPaisa")));
      Map<String, Object> e = mapOf(byEntity.get(str(i.get("entity"))));
      // Entries whose entity is neither of the two still count in the overall totals but in no
      // entity bucket.
      if (!e.isEmpty()) { e.put("count", lng(e.get("count")) + 1); e.put("totalPaisa", lng(e.get("totalPaisa")) + lng(i.get("amountPaisa"))); }
    }
    return draft("count", totCount, "totalPaisa", totPaisa, "byMode", byMode, "byEntity", byEntity, "legacyCount", legacyCount);
  }

  // ======================================================================
  // Annual comparison (Jan–Dec)
  // ======================================================================

  public Map<String, Object> annualReport(String fiscalYear) {
    ensure();
    // Only the first four characters are used, so "2024-25" covers January to December 2024. A
    // null or shorter value gives an empty year, and every key then reads like "-01".
    String year = fiscalYear != null && fiscalYear.length() >= 4 ? fiscalYear.substring(0, 4) : "";
    List<Map<String, Object>> months = new ArrayList<>();
    long totInc = 0, totExp = 0;
    Map<String, long[]> eTotal = new HashMap<>();
    for (String e : ENTITIES) eTotal.put(e, new long[]{0, 0});
    for (int i = 1; i <= 12; i++) {
      String ymKey = year + "-" + pad2(i);
      String[] mr = monthRange(ymKey);
      Map<String, Map<String, Long>> t = entityTotals(mr[0], mr[1]);
      long inc = t.get("MOSQUE").get("incomePaisa") + t.get("MADRASA").get("incomePaisa");
      long exp = t.get("MOSQUE").get("expensePaisa") + t.get("MADRASA").get("expensePaisa");
      months.add(draft("ym", ymKey, "incomePaisa", inc, "expensePaisa", exp));
      for (String e : ENTITIES) {
        eTotal.get(e)[0] += t.get(e).get("incomePaisa");
        eTotal.get(e)[1] += t.get(e).get("expensePaisa");
      }
      totInc += inc; totExp += exp;
    }
    Map<String, Object> byEntity = new LinkedHashMap<>();
    for (String e : ENTITIES) byEntity.put(e, draft("incomePaisa", eTotal.get(e)[0], "expensePaisa", eTotal.get(e)[1]));
    Map<String, Object> out = draft("months", months, "totalIncomePaisa", totInc, "totalExpensePaisa", totExp);
    // Each entity's yearly totals sit as top-level keys beside months and the overall totals.
    for (String e : ENTITIES) out.put(e, byEntity.get(e));
    return out;
  }

  // ======================================================================
  // Statement of activities
  // ======================================================================

  /** Fund balance as of fromISO (cumulative, pre-period). */
  long fundBalanceBefore(String fromISO) {
    long bal = 0;
    for (Map<String, Object> i : live("income")) {
      if (!"posted".equals(str(i.get("status")))) continue;
      // ISO date strings compare correctly as text. The test is strict, so entries dated on
      // fromISO itself belong to the period, not the opening balance.
      if (str(i.get("dateISO")).compareTo(fromISO) < 0) bal += lng(i.get("amountPaisa"));
    }
    for (Map<String, Object> e : live("expenses")) {
      if (!"posted".equals(str(e.get("status")))) continue;
      if (str(e.get("dateISO")).compareTo(fromISO) < 0) {
        // Each leg of a split expense is subtracted, so its full amount counts once across its
        // legs. Entities are not filtered, so this balance spans both of them.
        for (Leg l : expenseLegs(e)) bal -= l.amountPaisa;
      }
    }
    return bal;
  }

  public Map<String, Object> statementOfActivities(String ymStr) {
    ensure();
    String[] mr = monthRange(ymStr);
    List<Map<String, Object>> jl = journal(mr[0], mr[1]);
    long totIncome = 0, totExpense = 0;
    Map<String, Map<String, Object>> incHead = new LinkedHashMap<>(), expHead = new LinkedHashMap<>();
    for (Map<String, Object> r : jl) {
      // Income heads take only credit lines and expense heads only debit lines. Zero-amount lines
      // are skipped, so they never create an empty head.
      if ("income".equals(str(r.get("refType"))) && lng(r.get("creditPaisa")) != 0) {
        Map<String, Object> h = incHead.get(str(r.get("accountCode")));
        if (h == null) {
          h = draft("code", str(r.get("accountCode")), "name", str(r.get("accountName")), "paisa", 0L);
          incHead.put(str(r.get("accountCode")), h);
        }
        h.put("paisa", lng(h.get("paisa")) + lng(r.get("creditPaisa")));
        totIncome += lng(r.get("creditPaisa"));
      }
      if ("expense".equals(str(r.get("refType"))) && lng(r.get("debitPaisa")) != 0) {
        Map<String, Object> h = expHead.get(str(r.get("accountCode")));
        if (h == null) {
          h = draft("code", str(r.get("accountCode")), "name", str(r.get("accountName")), "paisa", 0L);
          expHead.put(str(r.get("accountCode")), h);
        }
        h.put("paisa", lng(h.get("paisa")) + lng(r.get("debitPaisa")));
        totExpense += lng(r.get("debitPaisa"));
      }
    }
    List<Map<String, Object>> incList = new ArrayList<>(incHead.values());
    List<Map<String, Object>> expList = new ArrayList<>(expHead.values());
    // Heads are ordered by account code compared as text, not by amount.
    Collections.sort(incList, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return str(a.get("code")).compareTo(str(b.get("code"))); } });
    Collections.sort(expList, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return str(a.get("code")).compareTo(str(b.get("code"))); } });
    // The opening balance comes from income and expense records, while the period totals above
    // come from journal lines.
    long openingFund = fundBalanceBefore(mr[0]);
    long netChg = totIncome - totExpense;
    return draft("incomeByHead", new ArrayList<>(incList), "expenseByHead", new ArrayList<>(expList),
        "netChangePaisa", netChg, "openingFundPaisa", openingFund, "closingFundPaisa", openingFund + netChg);
  }

  // ======================================================================
  // Restricted-fund utilization
  // ======================================================================

  public List<Map<String, Object>> restrictedUtilization() {
    ensure();
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> f : live("funds")) {
      if (!truthy(f.get("restricted"))) continue;
      long received = 0;
      for (Map<String, Object> i : live("income")) {
        if (!"posted".equals(str(i.get("status")))) continue;
        if (str(f.get("id")).equals(str(i.get("fundId")))) received += lng(i.get("amountPaisa"));
      }
      long utilized = 0;
      for (Map<String, Object> e : live("expenses")) {
        if (!"posted".equals(str(e.get("status")))) continue;
        for (Leg l : expenseLegs(e)) if (str(f.get("id")).equals(l.fundId)) utilized += l.amountPaisa;
      }
      out.add(draft("fundId", str(f.get("id")), "name", str(f.get("name")), "entity", str(f.get("entity")),
          "fundType", str(f.get("fundType")), "receivedPaisa", received, "utilizedPaisa", utilized,
          "balancePaisa", received - utilized,
          "pct", received > 0 ? Math.round((double) utilized * 10000 / received) / 100.0 : 0));
    }
    return out;
  }

  // ======================================================================
  // Expense analysis
  // ======================================================================

  public Map<String, Object> expenseAnalysis(String ymStr) {
    ensure();
    String prevYm = prevYM(ymStr); String prevPrevYm = prevYM(prevYm);
    Map<String, Object> byCategory = new LinkedHashMap<>();
    Map<String, Map<String, Object>> byYm = new HashMap<>();
    long totalCurrent = 0;
    // Runs oldest first so the trend months below come out in date order. Only the selected month
    // feeds byCategory and totalCurrent.
    for (String ym : new String[]{prevPrevYm, prevYm, ymStr}) {
      Map<String, Object> cat = new LinkedHashMap<>();
      long total = 0;
      for (Map<String, Object> e : live("expenses")) {
        if (!"posted".equals(str(e.get("status")))) continue;
        if (!ymOf(str(e.get("dateISO"))).equals(ym)) continue;
        String catId = e.get("categoryId") == null ? "shared" : str(e.get("categoryId"));
        for (Leg l : expenseLegs(e)) {
          // An expense with no category is counted under "shared".
          cat.put(catId, (cat.get(catId) == null ? 0L : (long) cat.get(catId)) + l.amountPaisa);
          total += l.amountPaisa;
        }
      }
      byYm.put(ym, cat);
      if (ym.equals(ymStr)) { byCategory = cat; totalCurrent = total; }
    }
    List<Map<String, Object>> byCatArr = new ArrayList<>();
    for (Map.Entry<String, Object> en : byCategory.entrySet()) {
      byCatArr.add(draft("categoryId", en.getKey(), "paisa", en.getValue(),
          "pct", totalCurrent > 0 ? Math.round((((long) en.getValue()) * 10000.0) / totalCurrent) / 100.0 : 0));
    }
    Collections.sort(byCatArr, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("paisa")), lng(a.get("paisa"))); } });
    Map<String, Object> payeeTotals = new LinkedHashMap<>();
    for (Map<String, Object> e : live("expenses")) {
      if (!"posted".equals(str(e.get("status")))) continue;
      if (!ymOf(str(e.get("dateISO"))).equals(ymStr)) continue;
      if (str(e.get("payee")).isEmpty()) continue;
      // Payee totals use the whole expense amount, while category totals above use legs. Blank
      // payees are left out.
      payeeTotals.put(str(e.get("payee")), (payeeTotals.get(str(e.get("payee"))) == null ? 0L : (long) payeeTotals.get(str(e.get("payee")))) + lng(e.get("amountPaisa")));
    }
    List<Map<String, Object>> byPayee = new ArrayList<>();
    for (Map.Entry<String, Object> en : payeeTotals.entrySet()) byPayee.add(draft("payee", en.getKey(), "paisa", en.getValue()));
    Collections.sort(byPayee, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("paisa")), lng(a.get("paisa"))); } });
    // Only the ten largest payees are kept.
    if (byPayee.size() > 10) byPayee = new ArrayList<>(byPayee.subList(0, 10));
    List<Map<String, Object>> trend = new ArrayList<>();
    // Trend covers at most the three largest categories of the selected month. A month without
    // that category shows 0.
    for (int i = 0; i < Math.min(3, byCatArr.size()); i++) {
      String catId = str(byCatArr.get(i).get("categoryId"));
      List<Map<String, Object>> months = new ArrayList<>();
      for (String ym : new String[]{prevPrevYm, prevYm, ymStr}) months.add(draft("ym", ym, "paisa", byYm.get(ym).get(catId) == null ? 0L : (long) byYm.get(ym).get(catId)));
      trend.add(draft("categoryId", catId, "months", months));
    }
    return draft("byCategory", new ArrayList<>(byCatArr), "byPayee", new ArrayList<>(byPayee), "trend", trend);
  }

  // ======================================================================
  // Audit exception report
  // ======================================================================

  public Map<String, Object> auditExceptions() {
    ensure();
    List<Map<String, Object>> reversals = new ArrayList<>();
    // The first item is the kind label in the report, and the second is the collection read.
    String[][] colls = {{"income", "income"}, {"expense", "expenses"}, {"payroll", "payroll"}, {"feePayment", "feePayments"}};
    for (String[] c : colls) {
      for (Map<String, Object> r : live(c[1])) {
        if (!"reversed".equals(str(r.get("status")))) continue;
        reversals.add(draft("kind", c[0], "id", str(r.get("id")), "reason", str(r.get("reversalReason")),
            "by", str(r.get("reversedBy")), "at", r.get("reversedAt")));
      }
    }
    List<Map<String, Object>> overrides = new ArrayList<>();
    for (Map<String, Object> e : live("expenses")) {
      // Overrides on reversed expenses are left out, but drafts and other non-posted ones are
      // listed.
      if ("reversed".equals(str(e.get("status")))) continue;
      if (e.get("zakatOverride") != null)
        overrides.add(draft("type", "zakat", "expenseId", str(e.get("id")),
            "by", str(mapOf(e.get("zakatOverride")).get("by")), "reason", str(mapOf(e.get("zakatOverride")).get("reason"))));
      if (e.get("fundOverride") != null)
        overrides.add(draft("type", "fund", "expenseId", str(e.get("id")),
            "by", str(mapOf(e.get("fundOverride")).get("by")), "reason", str(mapOf(e.get("fundOverride")).get("reason"))));
    }
    List<Map<String, Object>> cashCounts = new ArrayList<>();
    for (Map<String, Object> c : live("cashCounts")) if (lng(c.get("diffPaisa")) != 0) cashCounts.add(c);
    List<Map<String, Object>> noBill = new ArrayList<>();
    // Only posted expenses without a bill photo are listed, largest first, capped at 20 below.
    for (Map<String, Object> e : live("expenses")) if ("posted".equals(str(e.get("status"))) && e.get("billPhoto") == null) noBill.add(e);
    Collections.sort(noBill, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("amountPaisa")), lng(a.get("amountPaisa"))); } });
    List<Map<String, Object>> noBillTop = new ArrayList<>();
    for (int i = 0; i < Math.min(20, noBill.size()); i++) noBillTop.add(draft("id", str(noBill.get(i).get("id")), "payee", str(noBill.get(i).get("payee")), "amountPaisa", lng(noBill.get(i).get("amountPaisa")), "dateISO", str(noBill.get(i).get("dateISO"))));
    Map<String, Map<String, Object>> donations = new LinkedHashMap<>();
    for (Map<String, Object> i : live("income")) {
      if (!"posted".equals(str(i.get("status")))) continue;
      // All anonymous gifts share one label, so equal anonymous amounts are grouped together.
      // Blank donor names are skipped.
      String name = truthy(i.get("anonymous")) ? "گمنام" : str(i.get("donorName")).trim();
      if (name.isEmpty()) continue;
      // A donation counts as a possible duplicate when the same trimmed name gives the same amount
      // more than once. Dates are not compared.
      String key = name + "|" + lng(i.get("amountPaisa"));
      Map<String, Object> d = donations.get(key);
      if (d == null) { d = draft("donorName", name, "amountPaisa", lng(i.get("amountPaisa")), "count", 0L); donations.put(key, d); }
      d.put("count", lng(d.get("count")) + 1);
    }
    List<Map<String, Object>> duplicateIncomes = new ArrayList<>();
    for (Map<String, Object> d : donations.values()) if (lng(d.get("count")) > 1) duplicateIncomes.add(d);
    Collections.sort(duplicateIncomes, new Comparator<Map<String, Object>>() { public int compare(Map<String, Object> a, Map<String, Object> b) { return Long.compare(lng(b.get("count")), lng(a.get("count"))); } });
    List<Map<String, Object>> sepExceptions = new ArrayList<>();
    // The audit trail is read straight from the store rather than through live(), so null rows
    // must be skipped here.
    for (Map<String, Object> a : store.all(COLL_TABLE.get("audit"))) {
      if (a == null) continue;
      if ("setting_change".equals(str(a.get("action")))
          && (str(a.get("summary")).contains("separationOfDuties") || str(a.get("table")).contains("separationOfDuties")))
        sepExceptions.add(a);
    }
    return draft("reversals", reversals, "overrides", overrides, "cashDiffs", cashCounts,
        "noBill", noBillTop, "duplicateIncomes", new ArrayList<>(duplicateIncomes),
        "separationExceptions", sepExceptions);
  }

  // ======================================================================
  // Bank reconciliation
  // ======================================================================

  public Result bankRec(Map<String, Object> payload, String byName) {
    ensure();
    Map<String, Object> p = payload == null ? draft() : payload;
    // The month is required. Only its "YYYY-MM" prefix is kept.
    if (str(p.get("monthISO")).isEmpty()) return Result.err("month_required");
    String ymStr = str(p.get("monthISO")).substring(0, 7);
    long stmt = lng(p.get("statementBalancePaisa"));
    // Book balance as of end of month
    String[] mr = monthRange(ymStr);
    // The book side is the bank balance at the last day of the month.
    long book = bankBalance(mr[1]);
    Map<String, Object> row = draft("monthISO", ymStr, "statementBalancePaisa", stmt,
        "bookBalancePaisa", book, "diffPaisa", stmt - book, "by", byName == null ? "" : byName,
        "note", str(p.get("note")));
    row = mkRec("mxbrec", row);
    // Every call stores a new row and an audit entry, so one month can hold several
    // reconciliations.
    save("bankRecs", row);
    audit(byName, "bank_rec", "bankRecs", str(row.get("id")),
        "بینک ملان " + ymStr + ": اسٹیٹمنٹ " + fmtFull(stmt) + "، کتابی " + fmtFull(book) + "، فرق " + fmtFull(stmt - book), row);
    return Result.ok(row);
  }

  public Map<String, Object> bankRecStatus(String monthISO) {
    ensure();
    String ymStr = monthISO != null && monthISO.length() >= 7 ? monthISO.substring(0, 7) : "";
    Map<String, Object> existing = null;
    // With several rows for the month, the last one in live("bankRecs") order wins. Returns null
    // when none matches or the month is too short.
    for (Map<String, Object> r : live("bankRecs")) if (ymStr.equals(str(r.get("monthISO")))) existing = r;
    return existing;
  }

  /** Income head account code (4xxx chart) for an income entry, chosen by its
   *  fund's type and then by its source. */
  public String incomeHeadCode(Map<String, Object> i) {
    Map<String, Object> fund = i.get("fundId") == null ? null : get("funds", str(i.get("fundId")));
    // Fund type is checked before source, so a zakat fund's fee entry still maps to 4100. An
    // unknown fund id falls through to the source checks.
    if (fund != null && "zakat".equals(str(fund.get("fundType")))) return "4100";
    if (fund != null && ("sadaqah_wajibah".equals(str(fund.get("fundType")))
        || "sadaqah".equals(str(fund.get("fundType"))))) return "4200";
    if ("fee".equals(str(i.get("source")))) return "4400";
    if ("chanda".equals(str(i.get("source")))) return "4000";
    return "4300"; // any other source
  }

}
