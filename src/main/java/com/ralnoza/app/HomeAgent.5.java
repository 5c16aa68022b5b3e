package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home + Finance agent: recurring detection from history, budget traffic lights,
 * forecast and anomalies, searchable summaries and the adaptive interview.
 */
public final class HomeAgent {

    public static class Period {
        public String startISO, endISO, nextISO, label;
        public int daysInMonth;
    }

    /* ======================== Recurring proposal engine ======================== */

    /**
     * Scans real transaction history for patterns the user should formalize as a
     * recurring (bills, subscriptions). Returns proposals; nothing is created here.
     */
    public static List<JSONObject> proposeFromHistory(SkyDb db) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // group expenses by merchant, or by category when there is no merchant
            Map<String, List<SkyDb.Row>> groups = new HashMap<>();
            for (SkyDb.Row t : live(db, "ha_transactions", "dateISO")) {
                if (!"expense".equals(t.s("type"))) continue;
                if (!t.s("recurringId").isEmpty()) continue; // already a recurring
                // The "c:" and "m:" prefixes keep a category id from colliding with a normalised
                // merchant name.
                String key = (t.s("merchant").isEmpty() ? "c:" + t.s("categoryId")
                        : "m:" + HaParser.normKey(t.s("merchant")));
                if (!groups.containsKey(key)) groups.put(key, new ArrayList<SkyDb.Row>());
                groups.get(key).add(t);
            }
            for (List<SkyDb.Row> g : groups.values()) {
                if (g.size() < 3) continue;
                // amount tolerance ±10%
                List<Long> amts = new ArrayList<>();
                for (SkyDb.Row r : g) amts.add(r.l("amountPaisa"));
                java.util.Collections.sort(amts);
                // This is the upper middle value for an even count, e.g. index 2 of 4 sorted
                // amounts.
                long med = amts.get(amts.size() / 2);
                // A zero median would make the tolerance zero, so such groups are dropped.
                if (med == 0) continue;
                boolean amountStable = true;
                // The tolerance is relative to the median: a median of 1000 accepts 900 to 1100
                // paisa.
                for (long a : amts) if (Math.abs(a - med) > med * 0.1) amountStable = false;
                if (!amountStable) continue;
                // periodicity: count day-gaps between consecutive occurrences that look monthly
                int gaps = 0, monthlyHits = 0;
                for (int i = 1; i < g.size(); i++) {
                    // The list is requested ordered by dateISO, so consecutive rows give forward
                    // gaps in days; any gap from 25 to 35 days counts as monthly.
                    int gap = diffDays(g.get(i - 1).s("dateISO"), g.get(i).s("dateISO"));
                    gaps++;
                    if (gap >= 25 && gap <= 35) monthlyHits++;
                }
                // At least half the gaps, rounded up, must be monthly: 2 gaps need 1 hit, 3 gaps
                // need 2, 4 gaps need 2.
                if (gaps == 0 || monthlyHits < (gaps + 1) / 2) continue; // need ~monthly
                SkyDb.Row last = g.get(g.size() - 1);
                // skip if a recurring already exists for this category+amount
                String catId = last.s("categoryId");
                boolean already = false;
                // Any existing recurring in the same category within 10% of the median suppresses
                // the proposal, whatever its merchant.
                for (SkyDb.Row r : live(db, "ha_recurring", null)) {
                    if (r.s("categoryId").equals(catId)
                            && Math.abs(r.l("amountPaisa") - med) <= med * 0.1) {
                        already = true;
                    }
                }
                if (already) continue;
                JSONObject p = new JSONObject();
                p.put("title", !last.s("merchant").isEmpty() ? last.s("merchant") : catName(db, catId, true));
                p.put("merchant", last.s("merchant"));
                p.put("amountPaisa", med);
                p.put("categoryId", catId);
                // The proposed day comes from the latest occurrence only.
                p.put("dayOfMonth", calOf(last.s("dateISO")).get(Calendar.DAY_OF_MONTH));
                p.put("frequency", "monthly");
                p.put("occurrences", g.size());
                out.add(p);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /* ======================== Budgets ======================== */

    /** Returns per-budget status for a given date's month period. */
    public static List<JSONObject> budgetStatus(SkyDb db, String anyISO) {
        List<JSONObject> out = new ArrayList<>();
        try {
            if (anyISO == null) anyISO = todayISO();
            else if (anyISO.length() == 7) anyISO = anyISO + "-15";
            Period p = monthPeriod(db, anyISO);
            List<SkyDb.Row> txs = new ArrayList<>();
            for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                if (txInPeriod(t, p)) txs.add(t);
            }
            for (SkyDb.Row b : live(db, "ha_budgets", null)) {
                // Budgets match on the period label, so the stored month must use the same format.
                if (!b.s("month").equals(p.label)) continue;
                long spent = 0;
                for (SkyDb.Row t : txs) {
                    if ("expense".equals(t.s("type"))
                            && t.s("categoryId").equals(b.s("categoryId"))) {
                        spent += t.l("amountPaisa");
                    }
                }
                long limit = b.l("limitPaisa");
                // Rounded to one decimal: 12345 spent against 10000 gives 123.5. With no limit,
                // any spending counts as 100 (red).
                double pct = limit > 0 ? Math.round(spent * 1000.0 / limit) / 10.0 : (spent > 0 ? 100 : 0);
                // A missing or non-positive alert threshold defaults to 80 percent.
                long alertAt = b.l("alertAtPercent") > 0 ? b.l("alertAtPercent") : 80;
                String light = pct >= 100 ? "red" : (pct >= alertAt ? "yellow" : "green");
                JSONObject o = new JSONObject();
                o.put("budgetId", b.s("id"));
                o.put("categoryId", b.s("categoryId"));
                o.put("month", b.s("month"));
                o.put("limitPaisa", limit);
                o.put("spentPaisa", spent);
                o.put("remainingPaisa", limit - spent);
                o.put("pct", pct);
                o.put("light", light);
                out.add(o);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /* ======================== Forecast + anomaly ======================== */

    public static JSONObject forecastFor(SkyDb db, String anyISO) {
        JSONObject r = new JSONObject();
        try {
            if (anyISO == null) anyISO = todayISO();
            Period p = monthPeriod(db, anyISO);
            String todayISO = todayISO();
            // For the current month, counting stops at today, or at anyISO if that is earlier;
            // other months count their whole period.
            String countEnd = p.label.equals(monthPeriod(db, todayISO).label)
                    ? (anyISO.compareTo(todayISO) >= 0 ? todayISO : anyISO) : p.endISO;
            List<SkyDb.Row> txs = monthTxs(db, p.startISO, countEnd);
            long spent = sumType(txs, "expense");
            long income = sumType(txs, "income");
            // The day count is inclusive; clamped at 0 if countEnd precedes the start.
            int elapsed = Math.max(0, diffDays(p.startISO, countEnd) + 1);
            // Linear projection: 3000 spent over 10 days in a 30-day month forecasts 9000.
            long forecast = elapsed > 0 ? Math.round(((double) spent / elapsed) * p.daysInMonth) : spent;
            r.put("month", p.label);
            r.put("spentPaisa", spent);
            r.put("incomePaisa", income);
            r.put("daysElapsed", elapsed);
            r.put("daysInMonth", p.daysInMonth);
            r.put("forecastPaisa", forecast);
        } catch (Exception ignored) {}
        return r;
    }

    public static List<JSONObject> computeAnomalies(SkyDb db, String anyISO) {
        List<JSONObject> out = new ArrayList<>();
        try {
            if (anyISO == null) anyISO = todayISO();
            Period cur = monthPeriod(db, anyISO);
            List<Period> prev = new ArrayList<>();
            String anchor = cur.startISO;
            // Walks back three periods, each anchored on the day before the previous start.
            for (int i = 0; i < 3; i++) {
                Period pp = monthPeriod(db, addDaysISO(anchor, -1));
                prev.add(pp);
                anchor = pp.startISO;
            }
            Set<String> cats = new HashSet<>();
            for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                if ("expense".equals(t.s("type")) && txInPeriod(t, cur)) cats.add(t.s("categoryId"));
            }
            for (String cat : cats) {
                if (cat.isEmpty()) continue;
                long cur_ = 0, prev_ = 0;
                for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                    if (!"expense".equals(t.s("type")) || !cat.equals(t.s("categoryId"))) continue;
                    if (txInPeriod(t, cur)) cur_ += t.l("amountPaisa");
                    for (Period pp : prev) if (txInPeriod(t, pp)) prev_ += t.l("amountPaisa");
                }
                // Always divides by 3, so months with no spending lower the average.
                double avg = prev_ / 3.0;
                // Flags a category only when the current total exceeds 1.5 times that average: a
                // previous total of 3000 gives an average of 1000, and a current total of 1600
                // reports pctOver 60.
                if (avg > 0 && cur_ > avg * 1.5) {
                    JSONObject w = new JSONObject();
                    w.put("categoryId", cat);
                    w.put("currentPaisa", cur_);
                    w.put("avgPaisa", Math.round(avg));
                    w.put("pctOver", Math.round(((cur_ / avg) - 1) * 100));
                    out.add(w);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /* ======================== Searchable grounded answers ======================== */

    public static JSONObject getSpendingSummary(SkyDb db, JSONObject args) {
        JSONObject out = new JSONObject();
        try {
            if (args == null) args = new JSONObject();
            List<SkyDb.Row> txs = live(db, "ha_transactions", null);
            List<SkyDb.Row> inRange;
            // An explicit fromISO/toISO range overrides monthISO; either bound may be given alone,
            // both are inclusive, and ISO strings compare correctly as text.
            if (!args.optString("fromISO", "").isEmpty() || !args.optString("toISO", "").isEmpty()) {
                inRange = new ArrayList<>();
                for (SkyDb.Row t : txs) {
                    String d = t.s("dateISO");
                    if (!args.optString("fromISO", "").isEmpty() && d.compareTo(args.optString("fromISO")) < 0) continue;
                    if (!args.optString("toISO", "").isEmpty() && d.compareTo(args.optString("toISO")) > 0) continue;
                    inRange.add(t);
                }
            } else {
                String anchor = args.optString("monthISO", "");
                if (anchor.length() == 7) anchor += "-15";
                Period p = monthPeriod(db, anchor.isEmpty() ? todayISO() : anchor);
                inRange = new ArrayList<>();
                for (SkyDb.Row t : txs) if (txInPeriod(t, p)) inRange.add(t);
            }
            if (!args.optString("categoryId", "").isEmpty()) {
                List<SkyDb.Row> f = new ArrayList<>();
                for (SkyDb.Row t : inRange) if (t.s("categoryId").equals(args.optString("categoryId"))) f.add(t);
                inRange = f;
            }
            if (!args.optString("type", "").isEmpty()) {
                List<SkyDb.Row> f = new ArrayList<>();
                for (SkyDb.Row t : inRange) if (t.s("type").equals(args.optString("type"))) f.add(t);
                inRange = f;
            }
            Map<String, Long> bycat = new HashMap<>();
            for (SkyDb.Row t : inRange) {
                // byCategory counts only expenses with a category, so its sum can be below
                // expensePaisa.
                if ("expense".equals(t.s("type")) && !t.s("categoryId").isEmpty()) {
                    bycat.put(t.s("categoryId"),
                            (bycat.containsKey(t.s("categoryId")) ? bycat.get(t.s("categoryId")) : 0) + t.l("amountPaisa"));
                }
            }
            JSONArray arr = new JSONArray();
            List<Map.Entry<String, Long>> sorted = new ArrayList<>(bycat.entrySet());
            java.util.Collections.sort(sorted, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                    // Largest total first.
                    return b.getValue().compareTo(a.getValue());
                }
            });
            for (Map.Entry<String, Long> e : sorted) {
                JSONObject o = new JSONObject();
                o.put("categoryId", e.getKey());
                o.put("totalPaisa", e.getValue());
                arr.put(o);
            }
            out.put("incomePaisa", sumType(inRange, "income"));
            out.put("expensePaisa", sumType(inRange, "expense"));
            // Holds the same value as expensePaisa.
            out.put("totalPaisa", sumType(inRange, "expense"));
            out.put("count", inRange.size());
            out.put("byCategory", arr);
        } catch (Exception ignored) {}
        return out;
    }

    public static List<SkyDb.Row> searchTransactions(SkyDb db, JSONObject args) {
        if (args == null) args = new JSONObject();
        List<SkyDb.Row> out = new ArrayList<>();
        String q = HaParser.normKey(args.optString("query", ""));
        for (SkyDb.Row t : live(db, "ha_transactions", "dateISO DESC, createdAt DESC")) {
            // An empty query matches everything; the raw query is also matched against the
            // unnormalised name from catName(..., false).
            if (q.isEmpty() || HaParser.normKey(t.s("merchant") + " " + t.s("note")).contains(q)
                    || catName(db, t.s("categoryId"), false).contains(args.optString("query"))
                    || HaParser.normKey(catName(db, t.s("categoryId"), true)).contains(q)) {
                // Filters apply only after a text match; results stay newest first.
                if (!args.optString("categoryId", "").isEmpty()
                        && !t.s("categoryId").equals(args.optString("categoryId"))) continue;
                if (!args.optString("fromISO", "").isEmpty() && t.s("dateISO").compareTo(args.optString("fromISO")) < 0) continue;
                if (!args.optString("toISO", "").isEmpty() && t.s("dateISO").compareTo(args.optString("toISO")) > 0) continue;
                if (!args.optString("type", "").isEmpty() && !t.s("type").equals(args.optString("type"))) continue;
                out.add(t);
            }
        }
        return out;
    }

    public static JSONObject getAccountBalances(SkyDb db) {
        JSONObject out = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            long total = 0;
            for (SkyDb.Row a : live(db, "ha_accounts", "createdAt")) {
                JSONObject o = new JSONObject();
                o.put("id", a.s("id"));
                o.put("name", a.s("name"));
                o.put("nameEn", a.s("nameEn"));
                o.put("type", a.s("type"));
                o.put("currentBalancePaisa", a.l("currentBalancePaisa"));
                arr.put(o);
                total += a.l("currentBalancePaisa");
            }
            out.put("accounts", arr);
            out.put("totalPaisa", total);
        } catch (Exception ignored) {}
        return out;
    }

    public static JSONObject compareMonths(SkyDb db, String anchorA, String anchorB) {
        JSONObject out = new JSONObject();
        try {
            JSONObject a = getSpendingSummary(db, new JSONObject().put("monthISO", anchorA));
            JSONObject b = getSpendingSummary(db, new JSONObject().put("monthISO", anchorB));
            out.put("a", a);
            out.put("b", b);
            // Positive differences mean month B is higher than month A.
            out.put("expenseDiffPaisa", b.optLong("expensePaisa") - a.optLong("expensePaisa"));
            out.put("incomeDiffPaisa", b.optLong("incomePaisa") - a.optLong("incomePaisa"));
        } catch (Exception ignored) {}
        return out;
    }

    public static JSONObject getVehicleStats(SkyDb db, String vehicleId) {
        JSONObject out = new JSONObject();
        try {
            List<SkyDb.Row> logs = new ArrayList<>();
            long fuel = 0, totalCost = 0;
            double liters = 0;
            int count = 0;
            for (SkyDb.Row l : live(db, "ha_vehicle_logs", "odometer")) {
                // A null or empty vehicleId includes logs for every vehicle.
                if (vehicleId != null && !vehicleId.isEmpty() && !vehicleId.equals(l.s("vehicleId"))) continue;
                count++;
                totalCost += l.l("amountPaisa");
                if ("fuel".equals(l.s("kind"))) {
                    logs.add(l);
                    fuel += l.l("amountPaisa");
                    liters += l.d("liters");
                }
            }
            out.put("totalFuelPaisa", fuel);
            out.put("totalLiters", liters);
            out.put("totalCostPaisa", totalCost);
            out.put("logCount", count);
            List<SkyDb.Row> fuelLogs = new ArrayList<>();
            // Only fuel logs with a positive odometer define the distance, taken from the first to
            // the last in odometer order.
            for (SkyDb.Row l : logs) if (l.d("odometer") > 0) fuelLogs.add(l);
            if (fuelLogs.size() >= 2) {
                double km = fuelLogs.get(fuelLogs.size() - 1).d("odometer") - fuelLogs.get(0).d("odometer");
                // The first fill's liters are excluded because that fuel is burned after the first
                // reading.
                double fuelLits = liters - fuelLogs.get(0).d("liters");
                if (km > 0 && fuelLits > 0) out.put("avgMileageKmPerLiter", Math.round((km / fuelLits) * 100.0) / 100.0);
                // Cost per km uses every log kind, not just fuel.
                if (km > 0) out.put("costPerKmPaisa", Math.round((double) totalCost / km));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /* ======================== Adaptive interview ======================== */

    public static class Q {
        public String id, topic, ur, en, type;
        /** show the question only when answer to dependsQ equals dependsEq */
        public String dependsQ;
        public Object dependsEq;
        public String[][] choices;
    }

    /**
     * The order of this list is the order applicableQuestions returns.
     */
    public static final List<Q> QUESTIONS = new ArrayList<>();

    private static void addQ(String id, String topic, String ur, String en, String type,
            String dependsQ, Object dependsEq, String[][] choices) {
        Q q = new Q();
        q.id = id; q.topic = topic; q.ur = ur; q.en = en; q.type = type;
        q.dependsQ = dependsQ; q.dependsEq = dependsEq; q.choices = choices;
        QUESTIONS.add(q);
    }

    /** latest answer per question */
    public static Map<String, SkyDb.Row> answers(SkyDb db) {
        Map<String, SkyDb.Row> out = new HashMap<>();
        for (SkyDb.Row a : live(db, "ha_interview_answers", "createdAt")) {
            // Rows are read in ascending createdAt order, so a later answer replaces an earlier
            // one.
            out.put(a.s("questionId"), a); // last wins (ascending order)
        }
        return out;
    }

    /**
     * A skipped answer is stored with skipped set to 1.
     */
    static boolean isSkipped(SkyDb.Row a) { return a != null && a.l("skipped") == 1; }

    static Object ansVal(Map<String, SkyDb.Row> ans, String qid) {
        SkyDb.Row a = ans.get(qid);
        if (a == null || isSkipped(a)) return null;
        String v = a.s("answerValue");
        // "true"/"false" become Booleans so a Boolean dependsEq can match them.
        if ("true".equals(v)) return Boolean.TRUE;
        if ("false".equals(v)) return Boolean.FALSE;
        return v;
    }

    static long ansNum(Map<String, SkyDb.Row> ans, String qid) {
        Object v = ansVal(ans, qid);
        if (v == null) return 0;
        // A missing, skipped or non-numeric answer yields 0; "2.5" rounds to 3.
        try { return Math.round(Double.parseDouble(String.valueOf(v))); } catch (Exception e) { return 0; }
    }

    /** Questions whose branch dependency is currently satisfied (adaptive). */
    public static List<Q> applicableQuestions(SkyDb db) {
        Map<String, SkyDb.Row> ans = answers(db);
        List<Q> out = new ArrayList<>();
        for (Q q : QUESTIONS) {
            if (q.dependsQ == null) { out.add(q); continue; }
            Object dep = ansVal(ans, q.dependsQ);
            // An unanswered or skipped parent hides the question. equals is type-sensitive, so
            // dependsEq must be a Boolean or a String matching what ansVal returns.
            if (dep != null && dep.equals(q.dependsEq)) out.add(q);
        }
        return out;
    }

}
