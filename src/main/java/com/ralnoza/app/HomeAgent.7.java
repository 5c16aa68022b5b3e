package com.ralnoza.app;

import android.content.ContentValues;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain holder for one interview question; each question carries its prompt in both Urdu (ur) and
 * English (en), as the ones built below do.
 */
public final class HomeAgent {

    // ======================================================================
    // JIT profiling + daily budget
    // ======================================================================
    public static class Q {
        public String id; public String topic; public String ur; public String en;
        public String type;
        public String dependsQ; public Object dependsEq;
        public String[][] choices;
    }

    /** Returns one JIT interview question if a result should interrupt, else null. */
    public static Q interviewJit(SkyDb db, String resultType) {
        // Answers are loaded up front so both checks can see whether the user has already answered
        // the topic.
        Map<String, SkyDb.Row> ans = answers(db);
        // Asks only when no live vehicle exists and no vehicle answer is stored, so the question
        // never repeats once either is present.
        if ("first_petrol".equals(resultType) && live(db, "ha_vehicles", null).isEmpty()
                && ansVal(ans, "vehicle") == null) {
            Q q = new Q();
            q.id = "jit_vehicle"; q.topic = "vehicle";
            q.ur = "پیٹرول کا خرچ آ گیا — آپ کے پاس کون سی گاڑی یا موٹر سائیکل ہے؟";
            q.en = "A petrol expense arrived — which car or motorcycle do you have?";
            q.type = "text"; return q;
        }
        if ("first_schoolfee".equals(resultType)) {
            SkyDb.Row profile = row(db, "ha_profile", "main");
            // A missing profile row counts the same as zero children.
            if ((profile == null || profile.l("children") == 0)
                    && ansVal(ans, "children") == null) {
                Q q = new Q();
                q.id = "jit_children"; q.topic = "household";
                q.ur = "اسکول فیس کا خرچ آ گیا — گھر میں بچے کتنے ہیں؟";
                q.en = "A school fee expense arrived — how many children are in the household?";
                q.type = "number"; return q;
            }
        }
        // At most one question is returned per call; result types other than the two handled never
        // interrupt.
        return null;
    }

    /** Daily budget with surplus/deficit rollover. */
    public static JSONObject dailyBudgetFor(SkyDb db, String dateISO) {
        JSONObject o = new JSONObject();
        try {
            // Negative computed budgets are clamped to zero before any rollover is applied.
            long base = Math.max(0, dailyBudgetCalc(db, dateISO).optLong("dailyBudgetPaisa"));
            String saved = setting(db, "rollover_" + dateISO, "");
            long rollover;
            // A stored rollover for this date takes precedence and skips the recount; a
            // non-numeric value throws and the method returns an empty object.
            if (!saved.isEmpty()) {
                rollover = Long.parseLong(saved);
            } else {
                Period p = monthPeriod(db, dateISO);
                rollover = 0;
                String d = p.startISO;
                // Counts month-start days strictly before dateISO, so today is never included. For
                // example, with base 1000, a first day spending 800 and a second spending 1500
                // give a rollover of 200 - 500 = -300.
                while (d.compareTo(dateISO) < 0) { // previous days roll over
                    long exp = 0;
                    for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                        if ("expense".equals(t.s("type")) && t.s("dateISO").equals(d))
                            exp += t.l("amountPaisa");
                    }
                    rollover += base - exp;
                    d = addDaysISO(d, 1);
                }
            }
            long spentToday = 0;
            for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                if ("expense".equals(t.s("type")) && t.s("dateISO").equals(dateISO))
                    spentToday += t.l("amountPaisa");
            }
            // A negative rollover can cut the limit to zero but not below it, while remainingPaisa
            // can still go negative. Continuing the example, the limit is 700.
            long eff = Math.max(0, base + rollover);
            o.put("basePaisa", base);
            o.put("limitPaisa", eff);
            o.put("spentPaisa", spentToday);
            o.put("remainingPaisa", eff - spentToday);
            o.put("rolloverPaisa", rollover);
        } catch (Exception ignored) {}
        return o;
    }

    /** Live dashboard model feeding the home screen. All numbers are local-derived. */
    public static JSONObject dashboard(SkyDb db, String dateOpt) {
        JSONObject o = new JSONObject();
        try {
            String today = dateOpt != null ? dateOpt : todayISO();
            monthPeriod(db, today);
            List<SkyDb.Row> tx = monthTxs(db, today, today);
            long income = sumType(tx, "income"), spent = sumType(tx, "expense");
            JSONObject fc = forecastFor(db, today);

            Map<String, Long> catSpend = new HashMap<>();
            for (SkyDb.Row t : tx) {
                if ("expense".equals(t.s("type")) && !t.s("categoryId").isEmpty()) {
                    catSpend.put(t.s("categoryId"),
                            (catSpend.containsKey(t.s("categoryId")) ? catSpend.get(t.s("categoryId")) : 0L)
                                    + t.l("amountPaisa"));
                }
            }
            JSONArray breakdown = new JSONArray();
            List<Map.Entry<String, Long>> entries = new ArrayList<>(catSpend.entrySet());
            // Largest spend first; categories with equal totals have no fixed order because they
            // come from a HashMap.
            Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
                @Override public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                    return b.getValue().compareTo(a.getValue());
                }
            });
            for (Map.Entry<String, Long> e : entries) {
                JSONObject c = new JSONObject();
                c.put("categoryId", e.getKey());
                c.put("totalPaisa", e.getValue());
                breakdown.put(c);
            }

            JSONArray last7 = new JSONArray();
            // Oldest day first, ending with today, so the array always has exactly seven points.
            for (int i = 6; i >= 0; i--) {
                String d = addDaysISO(today, -i);
                long amt = 0;
                for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                    if ("expense".equals(t.s("type")) && t.s("dateISO").equals(d))
                        amt += t.l("amountPaisa");
                }
                JSONObject pt = new JSONObject(); pt.put("dateISO", d); pt.put("totalPaisa", amt);
                last7.put(pt);
            }

            List<JSONObject> budgetStatus = budgetStatus(db, today);
            List<JSONObject> anomalies = computeAnomalies(db, today);

            JSONArray goals = new JSONArray();
            for (SkyDb.Row g : live(db, "ha_goals", null)) {
                JSONObject go = new JSONObject();
                go.put("id", g.s("id")); go.put("title", g.s("title"));
                go.put("savedPaisa", g.l("savedPaisa")); go.put("targetPaisa", g.l("targetPaisa"));
                // Percent to one decimal: 12345 saved of 50000 gives round(246.9) / 10 = 24.7. A
                // zero or negative target reports 0.
                go.put("pct", g.l("targetPaisa") > 0
                        ? Math.round(g.l("savedPaisa") * 1000.0 / g.l("targetPaisa")) / 10.0 : 0);
                goals.put(go);
            }

            JSONArray dlist = new JSONArray();
            long rec = 0, pay = 0;
            for (SkyDb.Row d : live(db, "ha_debts", null)) {
                long rem = d.l("amountPaisa") - d.l("paidAmountPaisa");
                // Settled or overpaid debts are left out of both the totals and the list.
                if (rem <= 0) continue;
                // Only "given" counts as receivable; every other direction value is treated as
                // payable.
                if ("given".equals(d.s("direction"))) rec += rem; else pay += rem;
                JSONObject dv = new JSONObject();
                dv.put("id", d.s("id")); dv.put("personName", d.s("personName"));
                dv.put("direction", d.s("direction")); dv.put("remainingPaisa", rem);
                dlist.put(dv);
            }
            JSONObject debts = new JSONObject();
            debts.put("receivablePaisa", rec); debts.put("payablePaisa", pay); debts.put("items", dlist);

            JSONObject dailyBudget = dailyBudgetFor(db, today);

            JSONObject advice = null;
            for (JSONObject bs : budgetStatus) if ("red".equals(bs.optString("light"))) { advice = bs; break; }
            JSONObject yellow = null;
            for (JSONObject bs : budgetStatus) if ("yellow".equals(bs.optString("light"))) { yellow = bs; break; }
            JSONObject adviceObj = new JSONObject();
            // Advice priority is the first anomaly, then the first red budget, then the first
            // yellow one, then today's daily balance.
            if (!anomalies.isEmpty()) {
                JSONObject a = anomalies.get(0);
                adviceObj.put("ur", "اس مہینے " + catName(db, a.optString("categoryId"), false)
                        + " پر خرچ پچھلی اوسط سے " + a.optLong("pctOver") + "% زیادہ ہے — توجہ دیں۔");
                adviceObj.put("en", "Spending on " + catName(db, a.optString("categoryId"), true)
                        + " is " + a.optLong("pctOver") + "% above its recent average this month.");
            } else if (advice != null) {
                adviceObj.put("ur", catName(db, advice.optString("categoryId"), false)
                        + " کا بجٹ ختم ہو گیا ہے (" + fmtPaisa(advice.optLong("spentPaisa"))
                        + " / " + fmtPaisa(advice.optLong("limitPaisa")) + ")۔");
                adviceObj.put("en", catName(db, advice.optString("categoryId"), true)
                        + " budget is exhausted.");
            } else if (yellow != null) {
                adviceObj.put("ur", catName(db, yellow.optString("categoryId"), false)
                        + " کا بجٹ " + yellow.optDouble("pct") + "% استعمال ہو چکا ہے — احتیاط کریں۔");
                adviceObj.put("en", catName(db, yellow.optString("categoryId"), true)
                        + " budget is " + yellow.optDouble("pct") + "% used — be careful.");
            } else if (dailyBudget.optLong("remainingPaisa") >= 0) {
                adviceObj.put("ur", "آج کا خرچ بجٹ کے اندر ہے — "
                        + fmtPaisa(dailyBudget.optLong("remainingPaisa")) + " بچا ہے۔ اچھا چل رہے ہیں!");
                adviceObj.put("en", "Today is within budget — "
                        + fmtPaisa(dailyBudget.optLong("remainingPaisa")) + " left. Well done!");
            } else {
                adviceObj.put("ur", "آج کا خرچ روزانہ بجٹ سے "
                        + fmtPaisa(-dailyBudget.optLong("remainingPaisa")) + " زیادہ ہو گیا ہے۔");
                adviceObj.put("en", "Today you are "
                        + fmtPaisa(-dailyBudget.optLong("remainingPaisa")) + " over the daily budget.");
            }

            JSONArray recent = new JSONArray();
            List<SkyDb.Row> all = live(db, "ha_transactions", "dateISO DESC, createdAt DESC");
            // Shows the five newest transactions by date, with ties broken by creation time.
            for (int i = 0; i < Math.min(5, all.size()); i++) {
                SkyDb.Row t = all.get(i);
                JSONObject tv = new JSONObject();
                tv.put("id", t.s("id")); tv.put("type", t.s("type"));
                tv.put("amountPaisa", t.l("amountPaisa")); tv.put("categoryId", t.s("categoryId"));
                tv.put("dateISO", t.s("dateISO")); tv.put("merchant", t.s("merchant"));
                tv.put("note", t.s("note"));
                recent.put(tv);
            }

            // Output keys are only set after all sections are built, so an exception earlier
            // returns an empty object.
            o.put("dateISO", today);
            o.put("dailyBudget", dailyBudget);
            JSONObject month = new JSONObject();
            month.put("incomePaisa", income); month.put("spentPaisa", spent);
            month.put("remainingPaisa", income - spent);
            month.put("forecastPaisa", fc.optLong("forecastPaisa"));
            month.put("daysElapsed", fc.optInt("daysElapsed")); month.put("daysInMonth", fc.optInt("daysInMonth"));
            o.put("month", month);
            o.put("categoryBreakdown", breakdown);
            o.put("last7Days", last7);
            JSONArray bl = new JSONArray(); for (JSONObject b : recurringDueList(db, today, 7)) bl.put(b);
            o.put("upcomingBills", bl);
            JSONArray bsl = new JSONArray(); for (JSONObject bss : budgetStatus) bsl.put(bss);
            o.put("budgetLights", bsl);
            o.put("goals", goals); o.put("debts", debts); o.put("advice", adviceObj);
            o.put("recentTransactions", recent);
            JSONArray anomaliesArr = new JSONArray();
            for (JSONObject a : anomalies) anomaliesArr.put(a);
            o.put("anomalies", anomaliesArr);
        } catch (Exception ignored) {}
        return o;
    }

    /** Stores a proactive agent message with its optional data payload. */
    static void pushMessage(SkyDb db, String kind, String textUr, String textEn,
                            String msgDate, JSONObject data) {
        ContentValues cv = base(uid("hmsg"));
        cv.put("kind", kind); cv.put("textUr", textUr); cv.put("textEn", textEn);
        // A null payload is stored as an empty JSON object rather than null.
        cv.put("msgDate", msgDate); cv.put("dataJson", data != null ? data.toString() : "{}");
        rawInsert(db, "ha_agent_messages", cv);
    }

    /** Per-day state kept in the daystate_&lt;date&gt; setting. */
    static JSONObject dayState(SkyDb db, String dateISO) {
        // A missing or unparsable state falls back to an empty object, which also clears that
        // day's alert record.
        try { return new JSONObject(setting(db, "daystate_" + dateISO, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static void saveDayState(SkyDb db, String dateISO, JSONObject st) {
        setSetting(db, "daystate_" + dateISO, st.toString());
    }

    /** Budget monitor: pushes one alert per day for each category at 80% or more of its limit. */
    public static List<String> proactiveCheckAlerts(SkyDb db, String dateISO) {
        List<String> out = new ArrayList<>();
        try {
            JSONObject st = dayState(db, dateISO);
            JSONObject alerted = st.optJSONObject("alerts");
            if (alerted == null) { alerted = new JSONObject(); st.put("alerts", alerted); }
            for (JSONObject bs : budgetStatus(db, dateISO)) {
                // The negated test also skips a missing pct, since optDouble then returns NaN.
                if (!(bs.optDouble("pct") >= 80)) continue;
                String cid = bs.optString("categoryId");
                // Only presence is checked, so a category alerted at 80 is not alerted again on
                // the same day when it later passes 100.
                if (alerted.has(cid)) continue; // already alerted for this category today
                alerted.put(cid, bs.optDouble("pct") >= 100 ? 100 : 80);
                String ur = "⚠ " + catName(db, cid, false) + " کا بجٹ "
                        + Math.round(bs.optDouble("pct")) + "% استعمال ہو گیا ہے ("
                        + fmtPaisa(bs.optLong("spentPaisa")) + " / "
                        + fmtPaisa(bs.optLong("limitPaisa")) + ")۔";
                String en = "Budget alert: " + catName(db, cid, true) + " "
                        + Math.round(bs.optDouble("pct")) + "% used.";
                pushMessage(db, "alert80", ur, en, dateISO, bs);
                out.add(ur);
            }
            // State is written once, after the loop. If an exception occurs mid-loop, the messages
            // already pushed stay unrecorded and can be pushed again on the next call.
            saveDayState(db, dateISO, st);
        } catch (Exception ignored) {}
        return out;
    }
}
