package com.ralnoza.app;

import android.content.ContentValues;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeAgent {

    public static class Period { public String startISO; public String endISO; public String nextISO; public String label; public int daysInMonth; }

    public static class Q { public String id; public String type; public String[][] choices; public String ur; public String en; public String dependsQ; public Object dependsEq; public String topic; }

    public static Q interviewNext(SkyDb db) {
        Map<String, SkyDb.Row> ans = answers(db);
        // A skipped question still has an answer row, so it is never asked again. Returns null
        // once every applicable question has a row.
        for (Q q : applicableQuestions(db)) if (!ans.containsKey(q.id)) return q;
        return null;
    }

    public static void interviewAnswer(SkyDb db, String questionId, String value) {
        SkyDb.Row existing = answers(db).get(questionId);
        // Reusing the existing row id keeps one row per question, so answering again overwrites
        // the old answer.
        ContentValues v = base(existing != null ? existing.s("id") : uid("hans")); v.put("questionId", questionId);
        v.put("answerText", value); v.put("answerValue", value); v.put("skipped", 0);
        if (existing == null) rawInsert(db, "ha_interview_answers", v); else rawUpdate(db, "ha_interview_answers", v, existing.s("id"));
    }

    public static void interviewSkip(SkyDb db, String questionId) {
        SkyDb.Row existing = answers(db).get(questionId);
        ContentValues v = base(existing != null ? existing.s("id") : uid("hans")); v.put("questionId", questionId);
        // A skip is stored as an empty answer with skipped set to 1, and it counts toward progress
        // like an answer.
        v.put("answerText", ""); v.put("answerValue", ""); v.put("skipped", 1);
        if (existing == null) rawInsert(db, "ha_interview_answers", v); else rawUpdate(db, "ha_interview_answers", v, existing.s("id"));
    }

    /**
     * Returns {answered, total}, counted over applicable questions only. Rows for questions that
     * no longer apply are ignored.
     */
    public static int[] interviewProgress(SkyDb db) {
        List<Q> qs = applicableQuestions(db);
        Map<String, SkyDb.Row> ans = answers(db);
        int answered = 0;
        for (Q q : qs) if (ans.containsKey(q.id)) answered++;
        return new int[]{answered, qs.size()};
    }

    // ---- Deterministic daily-budget calculator ----

    public static JSONObject dailyBudgetCalc(SkyDb db, String periodISO) {
        JSONObject res = new JSONObject();
        try {
            Map<String, SkyDb.Row> ans = answers(db);
            SkyDb.Row pr = row(db, "ha_profile", "main");
            // A profile income above zero wins over the interview answer. Answers are whole units,
            // so they are multiplied by 100 to give paisa.
            long income = pr != null && pr.l("monthlyIncomePaisa") > 0 ? pr.l("monthlyIncomePaisa") : ansNum(ans, "income") * 100;
            long fixed = ansNum(ans, "fixed") * 100;
            long savingsPct = pr != null && pr.l("savingsTargetPercent") > 0 ? pr.l("savingsTargetPercent") : ansNum(ans, "savings");
            // The percentage is applied before rounding. For example, 5,000,000 paisa at 15 gives
            // 750,000 paisa.
            long savings = Math.round(income * savingsPct / 100.0);
            Period p = monthPeriod(db, periodISO != null ? periodISO : todayISO());
            // The remainder is spread over the days of the period and rounded. For example,
            // 3,100,000 over 31 days gives 100,000 a day. It goes negative when fixed costs plus
            // savings exceed income.
            long daily = p.daysInMonth > 0 ? Math.round((double) (income - fixed - savings) / p.daysInMonth) : 0;
            res.put("incomePaisa", income); res.put("fixedPaisa", fixed); res.put("savingsPaisa", savings);
            res.put("savingsPercent", savingsPct); res.put("remainingPaisa", income - fixed - savings);
            res.put("daysInMonth", p.daysInMonth); res.put("dailyBudgetPaisa", daily);
        } catch (Exception ignored) {}
        return res;
    }

    public static JSONObject interviewSummary(SkyDb db) {
        JSONObject res = new JSONObject();
        try {
            Map<String, SkyDb.Row> ans = answers(db);
            // Figures are recomputed for today's period, so daysInMonth and the daily budget
            // follow the current month.
            JSONObject calc = dailyBudgetCalc(db, todayISO());
            String name = ansVal(ans, "name") == null ? "" : String.valueOf(ansVal(ans, "name"));
            JSONArray linesUr = new JSONArray(), linesEn = new JSONArray();
            linesUr.put("نام: " + (name.isEmpty() ? "—" : name)); linesEn.put("Name: " + (name.isEmpty() ? "—" : name));
            linesUr.put("افراد: " + ansNum(ans, "members") + " (بچے: " + ansNum(ans, "children") + ")");
            linesEn.put("Members: " + ansNum(ans, "members") + " (children: " + ansNum(ans, "children") + ")");
            // An unanswered or zero income day is shown as day 1.
            linesUr.put("ماہانہ آمدنی: " + fmtPaisa(calc.optLong("incomePaisa")) + " — تاریخ: " + Math.max(1, ansNum(ans, "incomeDay")));
            linesEn.put("Monthly income: " + fmtPaisa(calc.optLong("incomePaisa")) + " — day: " + Math.max(1, ansNum(ans, "incomeDay")));
            linesUr.put("لازمی ماہانہ خرچ: " + fmtPaisa(calc.optLong("fixedPaisa")));
            linesEn.put("Fixed monthly expenses: " + fmtPaisa(calc.optLong("fixedPaisa")));
            linesUr.put("بچت ہدف: " + calc.optLong("savingsPercent") + "% (" + fmtPaisa(calc.optLong("savingsPaisa")) + ")");
            linesEn.put("Savings target: " + calc.optLong("savingsPercent") + "% (" + fmtPaisa(calc.optLong("savingsPaisa")) + ")");
            linesUr.put("باقی رقم: " + fmtPaisa(calc.optLong("remainingPaisa")));
            linesEn.put("Remaining: " + fmtPaisa(calc.optLong("remainingPaisa")));
            linesUr.put("روزانہ تجویز شدہ بجٹ: " + fmtPaisa(calc.optLong("dailyBudgetPaisa")));
            linesEn.put("Suggested daily budget: " + fmtPaisa(calc.optLong("dailyBudgetPaisa")));
            res.put("linesUr", linesUr); res.put("linesEn", linesEn);
            JSONObject proposed = new JSONObject();
            // These values are copied from the calculation so that materialising stores exactly
            // what the summary showed.
            proposed.put("name", name); proposed.put("memberCount", ansNum(ans, "members")); proposed.put("children", ansNum(ans, "children"));
            proposed.put("incomePaisa", calc.optLong("incomePaisa")); proposed.put("incomeDay", Math.max(1, ansNum(ans, "incomeDay")));
            proposed.put("fixedPaisa", calc.optLong("fixedPaisa")); proposed.put("savingsPercent", calc.optLong("savingsPercent"));
            proposed.put("savingsPaisa", calc.optLong("savingsPaisa")); proposed.put("remainingPaisa", calc.optLong("remainingPaisa"));
            proposed.put("dailyBudgetPaisa", calc.optLong("dailyBudgetPaisa")); proposed.put("daysInMonth", calc.optInt("daysInMonth"));
            res.put("proposed", proposed);
        } catch (Exception ignored) {}
        return res;
    }

    /**
     * The day is clamped to the month length, so 31 in a 30-day month becomes the 30th. It rolls
     * to the next month only when the clamped date falls before the starting date.
     */
    static String nextDateWithDay(int day, String fromISO) {
        Calendar c = calOf(fromISO != null ? fromISO : todayISO());
        Calendar d = Calendar.getInstance(); d.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), Math.min(day, daysInMonthOf(c.get(Calendar.YEAR), c.get(Calendar.MONTH))), 0, 0, 0); d.set(Calendar.MILLISECOND, 0);
        // Setting the date again after adding a month restores the requested day in a longer
        // month, for example 30 back to 31.
        if (d.before(calOf(isoOf(c)))) { d.add(Calendar.MONTH, 1); d.set(Calendar.DATE, Math.min(day, daysInMonthOf(d.get(Calendar.YEAR), d.get(Calendar.MONTH)))); }
        return isoOf(d);
    }

    public static JSONObject interviewMaterialize(SkyDb db) {
        JSONObject res = new JSONObject();
        try {
            Map<String, SkyDb.Row> ans = answers(db);
            JSONObject summary = interviewSummary(db);
            // If the summary failed, pr is null and the whole run ends in the catch with an empty
            // result.
            JSONObject pr = summary.optJSONObject("proposed");
            JSONArray members = new JSONArray(), accounts = new JSONArray(), recurring = new JSONArray(), budgets = new JSONArray(), goals = new JSONArray(), debts = new JSONArray(), vehicles = new JSONArray();

            ContentValues p = new ContentValues();
            p.put("name", pr.optString("name", "")); p.put("memberCount", pr.optLong("memberCount")); p.put("children", pr.optLong("children"));
            // Clamped at 0 when more children than members were entered.
            p.put("adults", Math.max(0, pr.optLong("memberCount") - pr.optLong("children")));
            p.put("city", ansVal(ans, "city") == null ? "" : String.valueOf(ansVal(ans, "city")));
            p.put("monthlyIncomePaisa", pr.optLong("incomePaisa")); p.put("incomeDay", pr.optLong("incomeDay"));
            p.put("savingsTargetPercent", pr.optLong("savingsPercent")); p.put("onboardingStage", "done");
            // The profile is written first, so a later failure still leaves onboarding marked
            // done.
            rawUpdate(db, "ha_profile", p, "main");

            // A member is added only for a non-empty name that no live member already has exactly.
            if (pr.optString("name", "").length() > 0) {
                boolean dupMem = false; for (SkyDb.Row m : live(db, "ha_members", null)) if (m.s("name").equals(pr.optString("name"))) dupMem = true;
                if (!dupMem) { String mid = uid("hmem"); ContentValues mv = base(mid); mv.put("name", pr.optString("name")); mv.put("role", "owner"); rawInsert(db, "ha_members", mv); members.put(mid); }
            }

            Object accUsed = ansVal(ans, "accountsUsed");
            if (accUsed != null) {
                String[][] accountMap = {{"easypaisa", "ایزی پیسہ", "Easypaisa", "wallet"}, {"jazzcash", "جاز کیش", "JazzCash", "wallet"}, {"bank", "بینک", "Bank", "bank"}};
                // Entries may be separated by commas, Arabic commas or whitespace. Matching is
                // case-insensitive on the first column, and duplicates are detected by English
                // name.
                for (String u : String.valueOf(accUsed).split("[,،\\s]+")) {
                    for (String[] a : accountMap) if (a[0].equalsIgnoreCase(u.trim())) {
                        boolean dupAcc = false; for (SkyDb.Row ac : live(db, "ha_accounts", null)) if (ac.s("nameEn").equals(a[2])) dupAcc = true;
                        if (!dupAcc) { String aid = uid("hacc"); ContentValues av = base(aid); av.put("name", a[1]); av.put("nameEn", a[2]); av.put("type", a[3]); av.put("openingBalancePaisa", 0); av.put("currentBalancePaisa", 0); av.put("isArchived", 0); rawInsert(db, "ha_accounts", av); accounts.put(aid); }
                    }
                }
            }

            if (pr.optLong("incomePaisa") > 0) {
                // Any live income row blocks a new one, whatever its amount or day.
                boolean dup = false; for (SkyDb.Row r : live(db, "ha_recurring", null)) if ("income".equals(r.s("type"))) dup = true;
                if (!dup) { String rid = uid("hrec"); ContentValues rv = base(rid); rv.put("title", "آمدنی / Income"); rv.put("amountPaisa", pr.optLong("incomePaisa")); rv.put("type", "income"); rv.put("categoryId", catIdBySlug("salary")); rv.put("accountId", "hacc_cash"); rv.put("frequency", "monthly"); rv.put("nextDueDate", nextDateWithDay((int) pr.optLong("incomeDay"), todayISO())); rv.put("dayOfMonth", pr.optLong("incomeDay")); rv.put("remindDaysBefore", 0); rv.put("isPaidThisCycle", 0); rawInsert(db, "ha_recurring", rv); recurring.put(rid); }
            }
            // This row, the committee row and the debt have no duplicate check, so each run
            // inserts them again.
            if (pr.optLong("fixedPaisa") > 0) {
                String rid = uid("hrec"); ContentValues rv = base(rid); rv.put("title", "لازمی ماہانہ خرچ / Fixed expenses"); rv.put("amountPaisa", pr.optLong("fixedPaisa")); rv.put("type", "expense"); rv.put("categoryId", catIdBySlug("other")); rv.put("accountId", "hacc_cash"); rv.put("frequency", "monthly"); rv.put("nextDueDate", nextDateWithDay((int) pr.optLong("incomeDay"), todayISO())); rv.put("dayOfMonth", pr.optLong("incomeDay")); rv.put("remindDaysBefore", 3); rv.put("isPaidThisCycle", 0); rawInsert(db, "ha_recurring", rv); recurring.put(rid);
            }
            if (Boolean.TRUE.equals(ansVal(ans, "committee")) && ansNum(ans, "committeeAmount") > 0) {
                // An unanswered committee day falls back to day 1.
                long cd = Math.max(1, ansNum(ans, "committeeDay"));
                String rid = uid("hrec"); ContentValues rv = base(rid); rv.put("title", "کمیٹی / Committee"); rv.put("amountPaisa", ansNum(ans, "committeeAmount") * 100); rv.put("type", "expense"); rv.put("categoryId", catIdBySlug("installment")); rv.put("accountId", "hacc_cash"); rv.put("frequency", "monthly"); rv.put("nextDueDate", nextDateWithDay((int) cd, todayISO())); rv.put("dayOfMonth", cd); rv.put("remindDaysBefore", 2); rv.put("isPaidThisCycle", 0); rawInsert(db, "ha_recurring", rv); recurring.put(rid);
            }
            if (Boolean.TRUE.equals(ansVal(ans, "debts")) && ansNum(ans, "debtAmount") > 0) {
                String did = uid("hdebt"); ContentValues dv = base(did); dv.put("personName", ansVal(ans, "debtPerson") == null ? "نامعلوم" : String.valueOf(ansVal(ans, "debtPerson"))); dv.put("direction", "taken"); dv.put("amountPaisa", ansNum(ans, "debtAmount") * 100); dv.put("paidAmountPaisa", 0); dv.put("note", "آن بورڈنگ / Onboarding"); rawInsert(db, "ha_debts", dv); debts.put(did);
            }
            if (Boolean.TRUE.equals(ansVal(ans, "vehicle"))) {
                String vname = ansVal(ans, "vehicleName") == null ? "گاڑی" : String.valueOf(ansVal(ans, "vehicleName"));
                boolean dupVeh = false; for (SkyDb.Row v : live(db, "ha_vehicles", null)) if (v.s("name").equals(vname)) dupVeh = true;
                if (!dupVeh) { String vid = uid("hveh"); ContentValues vv = base(vid); vv.put("name", vname); vv.put("type", "vehicle"); vv.put("registrationNo", ""); rawInsert(db, "ha_vehicles", vv); vehicles.put(vid); }
            }

            if (pr.optLong("remainingPaisa") > 0) {
                String monthLabel = monthPeriod(db, todayISO()).label;
                // Each pair is a category slug and its percentage of the remaining amount.
                String[][] bmap = {{"grocery", "30"}, {"petrol", "10"}, {"householditems", "10"}};
                for (String[] bm : bmap) {
                    String cid = catIdBySlug(bm[0]);
                    // Duplicates are matched by category and month label, so running in a new
                    // month adds fresh budgets.
                    boolean dup = false; for (SkyDb.Row b : live(db, "ha_budgets", null)) if (b.s("categoryId").equals(cid) && b.s("month").equals(monthLabel)) dup = true;
                    // The limit is rounded to the nearest 100 paisa. For example, 1,234,567 at 30
                    // gives 370,370.1, which becomes 3,703.701 hundreds, rounds to 3,704 and ends
                    // as 370,400.
                    if (!dup) { String bid = uid("hbud"); ContentValues bv = base(bid); bv.put("categoryId", cid); bv.put("month", monthLabel); bv.put("limitPaisa", Math.round(pr.optLong("remainingPaisa") * Long.parseLong(bm[1]) / 100.0 / 100) * 100); bv.put("alertAtPercent", 80); rawInsert(db, "ha_budgets", bv); budgets.put(bid); }
                }
            }

            if (pr.optLong("savingsPaisa") > 0) {
                // The savings goal is recognised only by this exact title, so a renamed goal is
                // not seen as a duplicate.
                boolean dup = false; for (SkyDb.Row g : live(db, "ha_goals", null)) if ("بچت کا ہدف".equals(g.s("title"))) dup = true;
                if (!dup) { String gid = uid("hgoal"); ContentValues gv = base(gid); gv.put("title", "بچت کا ہدف"); gv.put("targetPaisa", pr.optLong("savingsPaisa")); gv.put("savedPaisa", 0); rawInsert(db, "ha_goals", gv); goals.put(gid); }
            }

            // These lists hold only the ids created in this run, not rows that already existed.
            res.put("members", members); res.put("accounts", accounts); res.put("recurring", recurring);
            res.put("budgets", budgets); res.put("goals", goals); res.put("debts", debts); res.put("vehicles", vehicles);
            res.put("summary", summary);
        } catch (Exception ignored) {}
        return res;
    }
}
