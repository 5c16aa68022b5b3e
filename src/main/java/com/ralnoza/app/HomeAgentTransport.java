package com.ralnoza.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Optional online layer for the home agent: the same session and host as {@link MmTransport},
 * its own endpoints under /api/v1/home-agent/ and its own daily AI cap in ha_settings
 * ("dailyAiCap", 100 when unset; "aiUsage_" + today). Without a session the local parser stands.
 */
public final class HomeAgentTransport {

    private HomeAgentTransport() {}

    static boolean aiCapAllows(SkyDb db) {
        try {
            int used = Integer.parseInt(HomeAgent.setting(db, "aiUsage_" + HomeAgent.todayISO(), "0"));
            return used < Integer.parseInt(HomeAgent.setting(db, "dailyAiCap", "100"));
        } catch (Exception e) {
            return true;
        }
    }

    static void aiCapConsume(SkyDb db) {
        try {
            String key = "aiUsage_" + HomeAgent.todayISO();
            HomeAgent.setSetting(db, key, Integer.toString(Integer.parseInt(HomeAgent.setting(db, key, "0")) + 1));
        } catch (Exception ignored) { /* cap is best-effort */ }
    }

    /**
     * POST /api/v1/home-agent/parse with {text, todayISO, categories, accounts}. Returns the remote
     * result when it carries items with a positive amount, otherwise {@code local}.
     */
    public static HaParser.Result parseRemote(SkyDb db, String text, HaParser.Result local) {
        if (!MmTransport.available() || !aiCapAllows(db)) return local;
        try {
            HomeAgent.ensure(db);
            JSONObject body = new JSONObject();
            body.put("text", text);
            body.put("todayISO", HomeAgent.todayISO());
            JSONArray cats = new JSONArray();
            for (SkyDb.Row c : HomeAgent.live(db, "ha_categories", "sortOrder")) {
                cats.put(new JSONObject().put("id", c.s("id")).put("nameUr", c.s("nameUr"))
                        .put("nameEn", c.s("nameEn")).put("type", c.s("type")));
            }
            body.put("categories", cats);
            JSONArray accts = new JSONArray();
            for (HaParser.Acct ac : HomeAgent.parserAccounts(db)) {
                accts.put(new JSONObject().put("id", ac.id).put("name", ac.name)
                        .put("nameEn", ac.nameEn).put("type", ac.type));
            }
            body.put("accounts", accts);
            aiCapConsume(db);
            JSONObject resp = MmTransport.post("/api/v1/home-agent/parse", body);
            JSONArray items = resp == null ? null : resp.optJSONArray("items");
            if (items == null) return local;
            HaParser.Result r = new HaParser.Result();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                HaParser.Item it = new HaParser.Item();
                it.type = o.optString("type", "expense");
                it.amountPaisa = Math.round(o.optDouble("amountPaisa", 0));
                it.categoryId = o.optString("categoryId", HomeAgent.catIdBySlug("other"));
                it.accountId = o.optString("accountId", HomeAgent.lastUsedAccountId(db));
                it.dateISO = o.optString("dateISO", HomeAgent.todayISO());
                it.merchant = o.optString("merchant", "");
                it.note = o.optString("note", text);
                it.confidence = o.optDouble("confidence", 0.9);
                if (it.amountPaisa > 0) r.items.add(it);
            }
            if (r.items.isEmpty()) return local;
            r.questionUr = resp.optString("questionUr", "");
            r.questionEn = resp.optString("questionEn", "");
            r.needsClarification = resp.optBoolean("needsClarification", false);
            return r;
        } catch (Exception e) {
            return local;
        }
    }

    /**
     * POST /api/v1/home-agent/parse-receipt with {imageBase64, mime}. Returns the reply
     * ({store, dateISO, totalPaisa, items[]}) when totalPaisa is positive, otherwise null.
     */
    public static JSONObject parseReceiptRemote(SkyDb db, String imageBase64, String mime) {
        if (!MmTransport.available() || !aiCapAllows(db)) return null;
        try {
            JSONObject body = new JSONObject();
            body.put("imageBase64", imageBase64);
            body.put("mime", mime == null ? "image/jpeg" : mime);
            aiCapConsume(db);
            JSONObject resp = MmTransport.post("/api/v1/home-agent/parse-receipt", body);
            if (resp == null || resp.optDouble("totalPaisa", 0) <= 0) return null;
            return resp;
        } catch (Exception e) {
            return null;
        }
    }
}
