package com.ralnoza.app;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// ============================================================================
// HomeAgent — the transaction brain
// ============================================================================
public final class HomeAgent {

    // Result of one chat turn: kind, bilingual reply, suggestion chips and pending writes
    public static class ChatOutcome {
        public String kind = "";
        public String replyUr = "";
        public String replyEn = "";
        public List<String[]> chips = new ArrayList<>();
        public List<JSONObject> writes = new ArrayList<>();
    }

    // ===== proactive engine =====

    /** Runs the day's proactive messages for the given hour and weekday; returns the Urdu texts pushed. */
    public static List<String> proactiveRun(SkyDb db, String todayISO, int hour, int weekday) {
        List<String> messages = new ArrayList<>();
        try {
            JSONObject s = dayState(db, todayISO);
            // A window of 0 days means only items due today. The result only switches the tail of
            // the morning text.
            List<JSONObject> instDue = recurringDueList(db, todayISO, 0);
            // morning briefing
            if (hour >= 8 && !s.optBoolean("morning")) {
                s.put("morning", true);
                JSONObject b = dailyBudgetFor(db, todayISO);
                String txt = "\u0635\u0628\u062D \u0628\u062E\u06CC\u0631! \u0622\u062C \u06A9\u0627 \u0628\u062C\u0679 "
                        + fmtPaisa(b.optLong("limitPaisa")) + " \u06C1\u06D2\u06D4"
                        + (instDue.isEmpty() ? " \u0622\u062C \u06A9\u0648\u0626\u06CC \u0628\u0644 \u0646\u06C1\u06CC\u06BA\u06D4"
                        : " \u0622\u062C \u0628\u0644/\u0642\u0633\u0637 \u06A9\u06CC \u0627\u062F\u0627\u0626\u06CC\u06AF\u06CC \u06C1\u06D2\u06D4");
                pushMessage(db, "morning", txt,
                        "Good morning! Today's budget is " + fmtPaisa(b.optLong("limitPaisa")) + ".", todayISO, b);
                messages.add(txt);
            }
            for (String msg : proactiveCheckAlerts(db, todayISO)) messages.add(msg);
            s = dayState(db, todayISO); // re-read after the alert checks
            // evening (guard: 17 && !state)
            if (hour >= 17 && !s.optBoolean("evening")) {
                s.put("evening", true);
                long spent = 0;
                for (SkyDb.Row t : live(db, "ha_transactions", null))
                    if ("expense".equals(t.s("type")) && t.s("dateISO").equals(todayISO))
                        spent += t.l("amountPaisa");
                String txt = "\u0634\u0627\u0645 \u06A9\u0627 \u062C\u0627\u0626\u0632\u06C1: \u0622\u062C \u0627\u0628 \u062A\u06A9 "
                        + fmtPaisa(spent) + " \u062E\u0631\u0686 \u06C1\u0648\u0627\u06D4 \u0622\u062C \u06A9\u0648\u0626\u06CC \u062E\u0631\u0686 "
                        + "\u0631\u06C1 \u062A\u0648 \u0646\u06C1\u06CC\u06BA \u06AF\u06CC\u0627\u061F \u06A9\u0644 \u06A9\u0648\u0626\u06CC \u062E\u0631\u06CC\u062F\u0627\u0631\u06CC \u06A9\u0627 \u0627\u0631\u0627\u062F\u06C1 \u06C1\u06D2\u061F";
                pushMessage(db, "evening", txt,
                        "Evening check-in: " + fmtPaisa(spent) + " spent so far today.", todayISO,
                        new JSONObject().put("spentPaisa", spent));
                messages.add(txt);
            }
            // night summary (guard: >=21 && !state); today's leftover rolls over to tomorrow
            if (hour >= 21 && !s.optBoolean("night")) {
                s.put("night", true);
                JSONObject b = dailyBudgetFor(db, todayISO);
                // Overspending gives a negative value. For example, a limit of 50000 with 62000
                // spent leaves -12000. That value is still stored as tomorrow's rollover, so
                // tomorrow's budget shrinks by it.
                long left = b.optLong("limitPaisa") - b.optLong("spentPaisa");
                // The rollover is keyed by the next day's date, so running the night block again
                // for the same day overwrites the value instead of adding to it.
                setSetting(db, "rollover_" + addDaysISO(todayISO, 1), String.valueOf(left));
                // When the day is overspent, the amount is negated so the text shows a positive
                // overspend.
                String txt = left < 0 ? "\u0622\u062C \u06A9\u0627 \u062E\u0644\u0627\u0635\u06C1: \u0628\u062C\u0679 \u0633\u06D2 "
                        + fmtPaisa(0 - left) + " \u0632\u06CC\u0627\u062F\u06C1 \u062E\u0631\u0686 \u06C1\u0648\u0627\u061B \u06CC\u06C1 \u06A9\u0644 "
                        + "\u06A9\u06D2 \u0628\u062C\u0679 \u0633\u06D2 \u06A9\u0679\u06D2 \u06AF\u0627\u06D4"
                        : "\u0622\u062C \u06A9\u0627 \u062E\u0644\u0627\u0635\u06C1: " + fmtPaisa(left) + " \u0628\u0686\u0627 \u2014 \u06CC\u06C1 \u0631\u0642\u0645 \u06A9\u0644 "
                        + "\u06A9\u06D2 \u0628\u062C\u0679 \u0645\u06CC\u06BA \u0634\u0627\u0645\u0644 \u06A9\u0631 \u062F\u06CC \u06AF\u0626\u06CC \u06C1\u06D2\u06D4";
                pushMessage(db, "night", txt, "Night summary.", todayISO, b);
                messages.add(txt);
            }
            // weekly (fires on weekday 6 from 17:00): top 3 expense categories of the last 7 days
            if (weekday == 6 && hour >= 17 && !s.optBoolean("weekly")) {
                s.put("weekly", true);
                // Subtracting 6 days makes a 7-day window that includes today. The string
                // comparisons below depend on dateISO values sorting in date order, which
                // zero-padded ISO dates do.
                String weekStart = addDaysISO(todayISO, -6);
                Map<String, Long> bycat = new HashMap<>();
                for (SkyDb.Row t : live(db, "ha_transactions", null)) {
                    // Expenses with no categoryId are left out of the weekly ranking.
                    if ("expense".equals(t.s("type"))
                            && t.s("dateISO").compareTo(weekStart) >= 0
                            && t.s("dateISO").compareTo(todayISO) <= 0
                            && !t.s("categoryId").isEmpty())
                        bycat.put(t.s("categoryId"),
                                (bycat.containsKey(t.s("categoryId")) ? bycat.get(t.s("categoryId")) : 0L)
                                        + t.l("amountPaisa"));
                }
                List<Map.Entry<String, Long>> sorted = new ArrayList<>(bycat.entrySet());
                // Sorts by total, largest first. Categories with equal totals come out in HashMap
                // iteration order, which is unspecified.
                Collections.sort(sorted, (a, b) -> b.getValue().compareTo(a.getValue()));
                StringBuilder strParts = new StringBuilder();
                for (int i = 0; i < Math.min(3, sorted.size()); i++) {
                    if (strParts.length() > 0) strParts.append("\u060C ");
                    strParts.append(i + 1).append(". ").append(catName(db, sorted.get(i).getKey(), false))
                            .append(" ").append(fmtPaisa(sorted.get(i).getValue()));
                }
                String txt = "\u06C1\u0641\u062A\u06C1 \u0648\u0627\u0631 \u0631\u067E\u0648\u0631\u0679 \u2014 \u0633\u0628 \u0633\u06D2 \u0632\u06CC\u0627\u062F\u06C1 \u062E\u0631\u0686: "
                        + (strParts.length() == 0 ? "\u06A9\u0648\u0626\u06CC \u062E\u0631\u0686 \u0646\u06C1\u06CC\u06BA" : strParts.toString());
                pushMessage(db, "weekly", txt, "Weekly report.", todayISO, new JSONObject());
                messages.add(txt);
            }
            // monthly (fires only on period end boundary)
            Period p = monthPeriod(db, todayISO);
            // Fires only when today is exactly the period's last day. If no run happens at or
            // after 21:00 that day, the month's summary is never sent.
            if (todayISO.equals(p.endISO) && hour >= 21 && !s.optBoolean("monthly")) {
                s.put("monthly", true);
                List<SkyDb.Row> mTx = monthTxs(db, todayISO, todayISO);
                long inc = sumType(mTx, "income"), exp = sumType(mTx, "expense");
                String txt = "\u0645\u06C1\u06CC\u0646\u06D2 \u06A9\u0627 \u062E\u0644\u0627\u0635\u06C1: \u0622\u0645\u062F\u0646\u06CC "
                        + fmtPaisa(inc) + "\u060C \u062E\u0631\u0686 " + fmtPaisa(exp) + "\u060C \u0628\u0686\u062A "
                        + fmtPaisa(inc - exp) + "\u06D4 \u0627\u06AF\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 \u06A9\u06D2 "
                        + "\u0644\u06CC\u06D2 \u0628\u062C\u0679 \u062A\u062C\u0627\u0648\u06CC\u0632 \u062A\u06CC\u0627\u0631 \u06C1\u06CC\u06BA\u06D4";
                pushMessage(db, "monthly", txt, "Monthly summary.", todayISO, new JSONObject());
                messages.add(txt);
            }
            // All flags set above are written back here in one save.
            saveDayState(db, todayISO, s);
        } catch (Exception ignored) {}
        // Any exception ends the run early. Messages already pushed are still returned.
        return messages;
    }

    public static String answerQuestion(SkyDb db, String text) {
        try {
        String n = HaParser.normKey(text);
        // Returns null, meaning "not a question", unless a trigger keyword or a question mark
        // (Urdu or Latin) is present.
        if (!(n.contains("\u06A9\u062A\u0646\u0627") || n.contains("\u06A9\u062A\u0646\u06D2") || n.contains("\u0628\u062A\u0627\u0624")
                || n.contains("\u0628\u062A\u0627\u0626\u06CC\u06BA") || n.contains("how much")
                || n.contains("how many") || n.contains("\u0628\u06CC\u0644\u0646\u0633") || n.contains("balance")
                || n.contains("\u0628\u0644 \u0622") || n.contains("\u0622\u0646\u06D2 \u0648\u0627\u0644\u06D2 \u0628\u0644")
                || n.contains("upcoming") || n.contains("\u067E\u06CC\u0634 \u06AF\u0648\u0626\u06CC")
                || n.contains("forecast")
                || n.contains("\u0622\u062E\u0631 \u062A\u06A9")
                || (n.contains("\u061F") || n.contains("?")))) return null;
        String cat = HaParser.keywordCategory(text);
        boolean lastM = n.contains("\u067E\u0686\u06BE\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2") || n.contains("\u067E\u0686\u06BE\u0644\u0627 \u0645\u06C1\u06CC\u0646\u06C1")
                || n.contains("last month") || n.contains("\u06AF\u0632\u0634\u062A\u06C1 \u0645\u06C1\u06CC\u0646\u06D2");
        // The day before the current period starts falls inside the previous period. Later calls
        // to monthPeriod on this date therefore yield the previous period's label.
        String monthISO = lastM ? addDaysISO(monthPeriod(db, todayISO()).startISO, -1) : todayISO();
        // Branch order sets priority: balance, then upcoming bills, then forecast, then category,
        // then overall spending. A text matching several branches gets only the first one's
        // answer.
        if (n.contains("\u0628\u06CC\u0644\u0646\u0633") || n.contains("balance")) {
            JSONObject b = getAccountBalances(db);
            JSONArray accs = b.optJSONArray("accounts");
            StringBuilder sb = new StringBuilder("\u0627\u06A9\u0627\u0624\u0646\u0679 \u0628\u06CC\u0644\u0646\u0633:\n");
            // A missing accounts array lists nothing and still prints the total.
            for (int i = 0; i < (accs == null ? 0 : accs.length()); i++) {
                JSONObject a = accs.getJSONObject(i);
                sb.append("\u2022 ").append(a.optString("name")).append(": ")
                        .append(fmtPaisa(a.optLong("currentBalancePaisa"))).append("\n");
            }
            sb.append("\u06A9\u0644: ").append(fmtPaisa(b.optLong("totalPaisa")));
            return sb.toString();
        }
        // upcoming bills over the next 7 days, flattened into text
        if (n.contains("\u0622\u0646\u06D2 \u0648\u0627\u0644\u06D2 \u0628\u0644") || n.contains("upcoming")
                || n.contains("\u0628\u0644 \u0622")) {
            List<JSONObject> due = HomeAgent.recurringDueList(db, HomeAgent.todayISO(), 7);
            if (due.isEmpty()) return "\u0627\u06AF\u0644\u06D2 7 \u062F\u0646 \u0645\u06CC\u06BA \u06A9\u0648\u0626\u06CC \u0628\u0644 \u06CC\u0627 \u0642\u0633\u0637 \u0646\u06C1\u06CC\u06BA\u06D4";
            StringBuilder sb = new StringBuilder("\u0622\u0646\u06D2 \u0648\u0627\u0644\u06D2 \u0628\u0644 (7 \u062F\u0646):\n");
            for (JSONObject o : due) sb.append("\u2022 ").append(o.optString("title")).append(" \u2014 ")
                    .append(fmtPaisa(o.optLong("amountPaisa"))).append(" \u2014 ")
                    .append(o.optString("dueDateISO")).append("\n");
            // Trimming drops the trailing newline left by the last bullet.
            return sb.toString().trim();
        }
        if (n.contains("\u067E\u06CC\u0634 \u06AF\u0648\u0626\u06CC") || n.contains("forecast") || n.contains("\u0622\u062E\u0631 \u062A\u06A9")) {
            JSONObject f = HomeAgent.forecastFor(db, HomeAgent.todayISO());
            return "\u0627\u0633 \u0645\u06C1\u06CC\u0646\u06D2 \u0627\u0628 \u062A\u06A9 \u062E\u0631\u0686 " + fmtPaisa(f.optLong("spentPaisa"))
                    + " \u06C1\u06D2\u061B \u0627\u0633\u06CC \u0631\u0641\u062A\u0627\u0631 \u0633\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 \u06A9\u06D2 \u0622\u062E\u0631 \u062A\u06A9 \u0627\u0646\u062F\u0627\u0632\u0627\u064B "
                    + fmtPaisa(f.optLong("forecastPaisa")) + " \u062E\u0631\u0686 \u06C1\u0648\u06AF\u0627\u06D4";
        }
        if (cat != null) {
            JSONObject q = new JSONObject();
            q.put("monthISO", monthPeriod(db, monthISO).label);
            q.put("categoryId", HomeAgent.catIdBySlug(cat));
            JSONObject s = HomeAgent.getSpendingSummary(db, q);
            return (lastM ? "\u067E\u0686\u06BE\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 " : "\u0627\u0633 \u0645\u06C1\u06CC\u0646\u06D2 ")
                    + HomeAgent.catName(db, HomeAgent.catIdBySlug(cat), false) + " \u067E\u0631 \u06A9\u0644 "
                    + fmtPaisa(s.optLong("expensePaisa")) + " \u062E\u0631\u0686 \u06C1\u0648\u0627 ("
                    + s.optInt("count") + " \u0627\u0646\u062F\u0631\u0627\u062C)\u06D4";
        }
        if (n.contains("\u062E\u0631\u0686") || n.contains("spent") || n.contains("expense")) {
            JSONObject q = new JSONObject();
            q.put("monthISO", monthPeriod(db, monthISO).label);
            JSONObject s = HomeAgent.getSpendingSummary(db, q);
            StringBuilder sb = new StringBuilder();
            sb.append(lastM ? "\u067E\u0686\u06BE\u0644\u06D2 \u0645\u06C1\u06CC\u0646\u06D2 " : "\u0627\u0633 \u0645\u06C1\u06CC\u0646\u06D2 ")
                    .append("\u06A9\u0644 \u062E\u0631\u0686 ").append(fmtPaisa(s.optLong("expensePaisa")))
                    .append(" \u0627\u0648\u0631 \u0622\u0645\u062F\u0646\u06CC ").append(fmtPaisa(s.optLong("incomePaisa")))
                    .append(" \u06C1\u06D2\u06D4");
            JSONArray byCat = s.optJSONArray("byCategory");
            if (byCat != null && byCat.length() > 0) {
                sb.append("\n\u0633\u0628 \u0633\u06D2 \u0632\u06CC\u0627\u062F\u06C1: ");
                // Lists at most three entries, in the order getSpendingSummary returns them.
                for (int i = 0; i < Math.min(3, byCat.length()); i++) {
                    JSONObject e = byCat.getJSONObject(i);
                    if (i > 0) sb.append("\u060C ");
                    sb.append(HomeAgent.catName(db, e.optString("categoryId"), false)).append(" ")
                            .append(fmtPaisa(e.optLong("totalPaisa")));
                }
            }
            return sb.toString();
        }
        // No branch matched, so the caller gets null, just as it does on any exception.
        return null;
        } catch (Exception e) { return null; }
    }

    // ============================================================
    // chat engine state
    // ============================================================

    static HaRouter.Ctx routerCtx(SkyDb db) {
        HaRouter.Ctx ctx = new HaRouter.Ctx();
        ctx.todayISO = todayISO();
        HashSet<String> corr = new HashSet<>();
        ctx.memMap = merchantMap(db, corr);
        ctx.corrMerchants = corr;
        ctx.accounts = parserAccounts(db);
        ctx.lastUsedId = lastUsedAccountId(db);
        List<String> persons = new ArrayList<>();
        // Debt names come first and then member names. Each name is added only once, using an
        // exact, case-sensitive match.
        for (SkyDb.Row r : live(db, "ha_debts", "createdAt")) {
            if (!r.s("personName").isEmpty() && !persons.contains(r.s("personName"))) persons.add(r.s("personName"));
        }
        for (SkyDb.Row r : live(db, "ha_members", "createdAt")) {
            if (!r.s("name").isEmpty() && !persons.contains(r.s("name"))) persons.add(r.s("name"));
        }
        // longest names first so a longer name wins over a shorter one it contains
        Collections.sort(persons, (a, b) -> b.length() - a.length());
        ctx.knownPersons = persons;
        for (SkyDb.Row r : live(db, "ha_categories", "sortOrder")) {
            ctx.categories.add(new String[]{r.s("id"), r.s("nameUr"), r.s("nameEn")});
        }
        ctx.draft = HaRouter.Draft.decode(setting(db, "pendingDraft", ""));
        // An empty setting splits to a single empty part. That part has no '=', so the result is
        // an empty map.
        ctx.variants = decodeTone(setting(db, "toneState", ""));
        ctx.lastReplyUr = setting(db, "lastReplyUr", "");
        return ctx;
    }

    // "key=count;key=count" -> map; malformed entries are skipped
    static Map<String, Integer> decodeTone(String raw) {
        Map<String, Integer> map = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split(";")) {
                int eq = part.indexOf('=');
                // The check eq > 0 requires a non-empty key. Values that don't parse as integers
                // are dropped. If a key repeats, the later entry wins.
                if (eq > 0) {
                    try {
                        map.put(part.substring(0, eq), Integer.parseInt(part.substring(eq + 1)));
                    } catch (Exception ignored) {}
                }
            }
        }
        return map;
    }

    /**
     * Keys must not contain ';' or '=', or decodeTone cannot split them back out. An empty map
     * encodes to an empty string.
     */
    static String encodeTone(Map<String, Integer> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    static void persistDraft(SkyDb db, HaRouter.Draft draft) {
        // A null draft is stored as an empty string, which clears any pending draft.
        setSetting(db, "pendingDraft", draft == null ? "" : draft.encode());
    }

    static void persistTone(SkyDb db, HaRouter.Reply reply, ChatOutcome outcome) {
        // The tone state is replaced only when the reply supplies new variants, so the counts
        // carry over between turns.
        if (reply != null && reply.variantsOut != null) setSetting(db, "toneState", encodeTone(reply.variantsOut));
        // An empty Urdu reply leaves the previous lastReplyUr in place.
        if (outcome != null && !outcome.replyUr.isEmpty()) setSetting(db, "lastReplyUr", outcome.replyUr);
    }
}
