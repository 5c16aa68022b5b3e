package com.ralnoza.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Optional online layer for the mosque agent: authenticated JSON calls to the
 * agent backend with a bearer {@code Authorization} header, guarded by a daily
 * AI usage cap.
 */
public final class MmTransport {

    /**
     * Every request path is appended to this base URL.
     */
    private static final String HOST = "https://backend.example";

    /** Supplies the session bearer token; null/blank when offline/unsigned. */
    public interface SessionProvider { String sessionToken(); }

    public static final SessionProvider CURRENT = new SessionProvider() {
        @Override public String sessionToken() { return System.getProperty("ralnoza.session"); }
    };

    private MmTransport() {}

    /** True when a signed-in session can be used for AI assist. */
    public static boolean available() {
        // An exception from the provider is treated the same as having no session.
        try {
            final String t = CURRENT.sessionToken();
            return t != null && !t.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Authenticated JSON POST to the agent backend; null on any failure. */
    public static JSONObject post(String path, JSONObject body) {
        final String token;
        try {
            token = CURRENT.sessionToken();
        } catch (Exception e) {
            return null;
        }
        // Without a token no connection is opened at all.
        if (token == null || token.isEmpty()) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty("ralnoza.backend", HOST) + path).openConnection();
            conn.setRequestMethod("POST");
            // The connection is abandoned after 8 s of connecting or 15 s without read data.
            // Either timeout ends in the catch and returns null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setDoOutput(true);
            final OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            final int code = conn.getResponseCode();
            // Any non-2xx status yields null without reading the body.
            if (code < 200 || code >= 300) return null;
            final BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            final StringBuilder sb = new StringBuilder();
            // Lines are joined without separators. Whitespace between JSON tokens is
            // insignificant, so the parse is unaffected.
            for (String line; (line = br.readLine()) != null; ) sb.append(line);
            br.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early non-2xx return and exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    // ------------------------------------------------------------------ AI cap
    //
    // A per-day usage counter ("aiUsage_" + today's date) compared against the
    // stored "dailyAiCap" (100 when unset). At or over the cap the remote call
    // is skipped.

    public static boolean aiCapAllows(MmCore mm) {
        try {
            final String day = MmCore.todayISO();
            final String cur  = mm.store.getKv("aiUsage_" + day);
            // A stored value that is not an integer throws, and the catch below then allows the
            // call, so the cap fails open.
            final int used = Integer.parseInt(cur == null ? "0" : cur);
            final String capStr = mm.store.getKv("dailyAiCap");
            // The cap is 100 when unset. A stored cap of 0 or less blocks every call.
            final int cap = Integer.parseInt(capStr != null ? capStr : "100");
            return used < cap;
        } catch (Exception e) {
            return true;
        }
    }

    public static void aiCapConsume(MmCore mm) {
        try {
            final String day = MmCore.todayISO();
            final String cur  = mm.store.getKv("aiUsage_" + day);
            // A non-numeric stored count throws, and the counter is then left unchanged.
            final int used = cur == null ? 0 : Integer.parseInt(cur);
            mm.store.putKv("aiUsage_" + day, Integer.toString(used + 1));
        } catch (Exception ignored) { /* cap is best-effort */ }
    }

    // ------------------------------------------------------------- online parse

    /**
     * Online parse via {@code POST /api/v1/mosque-agent/parse}. The request body
     * {@code {text, sources, categories, funds}} is built from the local data in
     * {@link MmCore}. Returns a {@link MmParser.Result} holding the items with a
     * positive amount and the optional clarification question, or null on any
     * failure or when no usable item came back.
     */
    public static MmParser.Result parseRemote(MmCore mm, String text) {
        // The cap check runs before any work, so a blocked call costs nothing and counts nothing.
        if (!available() || !aiCapAllows(mm)) return null;
        try {
            mm.ensure();
            final JSONObject body = new JSONObject();
            body.put("text", text);

            // sources
            final JSONArray sources = new JSONArray();
            for (final String[] s : MmCore.SOURCES) {
                final JSONObject o = new JSONObject();
                o.put("id", s[0]);
                o.put("nameUr", s[1]);
                o.put("nameEn", s[2]);
                sources.put(o);
            }
            body.put("sources", sources);

            // categories
            final JSONArray cats = new JSONArray();
            for (final Map<String, Object> c : mm.categories()) {
                final JSONObject o = new JSONObject();
                o.put("id", MmCore.str(c.get("id")));
                o.put("entity", MmCore.str(c.get("entity")));
                o.put("nameUr", MmCore.str(c.get("nameUr")));
                o.put("nameEn", MmCore.str(c.get("nameEn")));
                o.put("zakatEligible", MmCore.truthy(c.get("zakatEligible")));
                cats.put(o);
            }
            body.put("categories", cats);

            // funds
            final JSONArray funds = new JSONArray();
            for (final Map<String, Object> f : mm.funds()) {
                final JSONObject o = new JSONObject();
                o.put("id", MmCore.str(f.get("id")));
                o.put("entity", MmCore.str(f.get("entity")));
                o.put("fundType", MmCore.str(f.get("fundType")));
                o.put("name", MmCore.str(f.get("name")));
                funds.put(o);
            }
            body.put("funds", funds);

            // Usage is counted before the request, so failed requests and empty replies still use
            // up the day's cap.
            aiCapConsume(mm);
            final JSONObject resp = post("/api/v1/mosque-agent/parse", body);
            if (resp == null) return null;
            final JSONArray srcItems = resp.optJSONArray("items");
            if (srcItems == null || srcItems.length() == 0) return null;

            final MmParser.Result result = new MmParser.Result();
            // A missing question stays null rather than becoming an empty string.
            result.question = resp.optString("question", null);
            for (int i = 0; i < srcItems.length(); i++) {
                final JSONObject o = srcItems.getJSONObject(i);
                final MmParser.Item it = new MmParser.Item();
                it.kind = o.optString("kind", "expense");
                it.entity = o.optString("entity", null);
                it.source = o.optString("source", null);
                it.categoryId = o.optString("categoryId", null);
                it.mode = o.optString("mode", "cash");
                it.fundTypeHint = o.optString("fundTypeHint", null);
                // Fractional amounts are rounded, for example 1250.6 becomes 1251. Items with a
                // missing or non-positive amount are dropped below.
                it.amountPaisa = Math.round(o.optDouble("amountPaisa", 0));
                // A missing date falls back to today, and a missing confidence falls back to 0.9.
                it.dateISO = o.optString("dateISO", MmCore.todayISO());
                it.confidence = o.optDouble("confidence", 0.9);
                if (it.amountPaisa > 0) result.items.add(it);
            }
            return result.items.isEmpty() ? null : result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receipt-photo parse via {@code POST /api/v1/mosque-agent/parse-receipt}.
     * Payload {@code {imageBase64, mime}}. Returns the response when it carries a
     * positive {@code totalPaisa}, otherwise null.
     */
    public static JSONObject parseReceiptRemote(MmCore mm, String imageBase64, String mime) {
        if (!available() || !aiCapAllows(mm)) return null;
        try {
            final JSONObject body = new JSONObject();
            body.put("imageBase64", imageBase64);
            // A null mime is sent as image/jpeg.
            body.put("mime", mime == null ? "image/jpeg" : mime);
            aiCapConsume(mm);
            final JSONObject resp = post("/api/v1/mosque-agent/parse-receipt", body);
            // A missing or non-positive totalPaisa is treated as no usable result.
            if (resp == null || resp.optDouble("totalPaisa", 0) <= 0) return null;
            return resp;
        } catch (Exception e) {
            return null;
        }
    }
}
