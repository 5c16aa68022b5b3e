/*
 * Stand-in (stubs/) for the agent cloud that AgentClient, AgentLoop and ByokClient call (/api/v1/agent/...).
 * No language model is rebuilt: /turn is a plain rule-reader of the conversation. For a user request it
 * picks tool calls from the request's words (stock or price of named items, a party's balance, a sale or
 * purchase of quantities of items to or from a party, a brochure link to read); once tool results come back it answers with the next
 * calls or a text built from those results. /library-extract reads the brochure page it is given when that
 * page is on this machine, else answers FETCH_FAILED. /byok keeps keys per provider in memory, masked.
 */
package com.ralnoza.stubs;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AgentCloud {
    private static final Pattern DOC = Pattern.compile("\\b(sell|sold|sale of|sale|buy|bought|purchase of|purchase)\\s+(.+?)\\s+(?:to|from)\\s+(.+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINE = Pattern.compile("^(\\d+(?:\\.\\d+)?)\\s*(?:x\\s*)?(?:(?:bags?|pcs|pieces|kg|boxes?|units?|cartons?)\\s+)?(?:of\\s+)?(.+?)(?:\\s+(?:at|@)\\s*(?:rs\\.?\\s*)?(\\d+(?:\\.\\d+)?))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ASK = Pattern.compile("\\b(?:stock|price|rate|how many|how much)\\b.*?\\b(?:of|for)\\s+(.+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern URL = Pattern.compile("(https?://\\S+)");
    private static final Pattern BALANCE = Pattern.compile("\\bbalance\\b.*?\\b(?:of|for)\\s+(.+)$", Pattern.CASE_INSENSITIVE);
    private final Map<String, String> byok = new ConcurrentHashMap<>();

    StandInServer.Reply handle(StandInServer.Req r) {
        if (r.bearer.isEmpty()) return StandInServer.Reply.err(401, "UNAUTHENTICATED", "Bearer token required.");
        String p = r.path.substring("/api/v1/agent".length());
        if (p.equals("/turn") && "POST".equals(r.method)) return turn(Json.arr(r.json().get("conversation")));
        if (p.equals("/library-extract") && "POST".equals(r.method)) return new StandInServer.Reply(200, library(Json.str(r.json().get("url"))));
        if (p.equals("/byok")) return byok(r);
        return StandInServer.Reply.err(404, "NOT_FOUND", r.method + " " + r.path);
    }

    // ---------------------------------------------------------------- turn

    private StandInServer.Reply turn(List<Object> conv) {
        int u = -1;
        for (int i = conv.size() - 1; i >= 0 && u < 0; i--) {
            Map<String, Object> m = Json.obj(conv.get(i));
            if ("user".equals(m.get("role")) && !Json.str(m.get("text")).trim().isEmpty()) u = i;
        }
        if (u < 0) return StandInServer.Reply.err(422, "EMPTY_REQUEST", "The conversation has no user request.");
        String text = Json.str(Json.obj(conv.get(u)).get("text")).trim();
        int nl = text.lastIndexOf('\n');
        if (nl >= 0) text = text.substring(nl + 1).trim();   // the learned-alias note stands before the request
        List<String[]> names = new ArrayList<>();            // {tool name} per result, in call order
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = u + 1; i < conv.size(); i++) {
            Map<String, Object> m = Json.obj(conv.get(i));
            if (!"tool".equals(m.get("role"))) continue;
            for (Object o : Json.arr(m.get("toolResults"))) {
                Map<String, Object> tr = Json.obj(o);
                names.add(new String[] {Json.str(tr.get("name"))});
                results.add(Json.obj(tr.get("result")));
            }
        }
        return new StandInServer.Reply(200, answer(text, names, results));
    }

    private Map<String, Object> answer(String text, List<String[]> names, List<Map<String, Object>> results) {
        Matcher link = URL.matcher(text);
        if (link.find()) return brochure(link.group(1), results);
        Matcher d = DOC.matcher(text);
        if (d.find()) return document(d.group(1).toLowerCase(Locale.ROOT).startsWith("s"), d.group(2), d.group(3).trim(), names, results);
        Matcher b = BALANCE.matcher(text);
        if (b.find()) return balance(clean(b.group(1)), names, results);
        Matcher a = ASK.matcher(text);
        if (a.find()) return stock(split(a.group(1)), names, results);
        return reply("I can tell the stock or price of an item, a party's balance, or prepare a sale or purchase draft. "
                + "Say for example: sell 5 bags of cement to Ali.", null);
    }

    private Map<String, Object> document(boolean sale, String lines, String party, List<String[]> names, List<Map<String, Object>> results) {
        List<String[]> items = new ArrayList<>();  // {qty, name, rate or null}
        for (String part : split(lines)) {
            Matcher m = LINE.matcher(part);
            if (!m.find()) return reply("Please give a quantity for " + part + ".", null);
            items.add(new String[] {m.group(1), clean(m.group(2)), m.group(3)});
        }
        party = clean(party);
        if (results.isEmpty()) {
            List<Object> calls = new ArrayList<>();
            for (String[] it : items) calls.add(call("searchItems", Json.map("query", it[1])));
            calls.add(call(sale ? "checkCustomer" : "checkSupplier", Json.map("name", party)));
            return reply("", calls);
        }
        List<String> drafts = new ArrayList<>(), problems = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            Map<String, Object> r = results.get(i);
            if (r.containsKey("draftId")) drafts.add(Json.str(r.get("summary")));
            else if (r.containsKey("error") && !names.get(i)[0].startsWith("search") && !names.get(i)[0].startsWith("check"))
                problems.add(Json.str(r.get("error")) + (r.containsKey("hint") ? ": " + Json.str(r.get("hint")) : ""));
        }
        if (!drafts.isEmpty() || !problems.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            if (!drafts.isEmpty()) sb.append("Draft ready: ").append(String.join("; ", drafts)).append(". Tap Post to save it.");
            if (!problems.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append("Could not prepare: ").append(String.join("; ", problems));
            return reply(sb.toString(), null);
        }
        Map<String, Object> who = firstMatch(results, names, sale ? "checkCustomer" : "checkSupplier", null);
        if (who == null) return reply("No " + (sale ? "customer" : "supplier") + " named " + party + " was found. Add the party first.", null);
        List<Object> calls = new ArrayList<>();
        for (String[] it : items) {
            Map<String, Object> item = matchFor(results, names, it[1], sale ? "product" : "material");
            if (item == null) return reply("No " + (sale ? "product" : "material") + " named " + it[1] + " was found.", null);
            double qty = Double.parseDouble(it[0]);
            Map<String, Object> line = Json.map("productId", item.get("id"), "qty", qty);
            Map<String, Object> args = Json.map("kind", sale ? "sale" : "purchase", "partyId", who.get("id"), "items", List.of(line));
            double rate = it[2] != null ? Double.parseDouble(it[2]) : sale ? Json.num(item.get("salePricePkr")) : -1;
            if (rate >= 0) { line.put("rate", rate); args.put("total", qty * rate); }
            calls.add(call(sale ? "salesInvoicePost" : "purchasePost", args));
        }
        return reply("", calls);
    }

    /** A brochure link: have it read, then say what it held. */
    private Map<String, Object> brochure(String url, List<Map<String, Object>> results) {
        if (results.isEmpty()) return reply("", List.of(call("libraryExtract", Json.map("url", url))));
        Map<String, Object> r = results.get(0);
        if (r.containsKey("error")) return reply("The brochure could not be read: " + Json.str(r.get("hint")), null);
        List<String> names = new ArrayList<>();
        for (Object o : Json.arr(r.get("items"))) {
            Map<String, Object> it = Json.obj(o);
            names.add((Json.str(it.get("brand")) + " " + Json.str(it.get("name")) + " " + Json.str(it.get("size"))).trim());
        }
        return reply("The brochure lists " + names.size() + " products: " + String.join(", ", names) + ". Review them above and add the ones you stock.", null);
    }

    private Map<String, Object> stock(List<String> items, List<String[]> names, List<Map<String, Object>> results) {
        if (results.isEmpty()) {
            List<Object> calls = new ArrayList<>();
            for (String it : items) calls.add(call("searchItems", Json.map("query", clean(it))));
            return reply("", calls);
        }
        StringBuilder sb = new StringBuilder();
        for (String it : items) {
            Map<String, Object> m = matchFor(results, names, clean(it), null);
            if (sb.length() > 0) sb.append('\n');
            if (m == null) { sb.append("No item named ").append(clean(it)).append(" was found."); continue; }
            sb.append(Json.str(m.get("name"))).append(": stock ");
            if ("material".equals(m.get("kind"))) sb.append(Json.str(m.get("stockKg"))).append(" kg, pack price Rs ").append(Json.str(m.get("packPricePkr")));
            else sb.append(Json.str(m.get("stock"))).append(", price Rs ").append(Json.str(m.get("salePricePkr")));
        }
        return reply(sb.toString(), null);
    }

    private Map<String, Object> balance(String party, List<String[]> names, List<Map<String, Object>> results) {
        if (results.isEmpty()) return reply("", List.of(call("checkCustomer", Json.map("name", party))));
        Map<String, Object> c = firstMatch(results, names, "checkCustomer", null);
        if (c != null) return reply(Json.str(c.get("name")) + " (customer): balance Rs " + Json.str(c.get("balance")), null);
        Map<String, Object> s = firstMatch(results, names, "checkSupplier", null);
        if (s != null) return reply(Json.str(s.get("name")) + " (supplier): balance Rs " + Json.str(s.get("balance")), null);
        for (String[] n : names) if (n[0].equals("checkSupplier")) return reply("No party named " + party + " was found.", null);
        return reply("", List.of(call("checkSupplier", Json.map("name", party))));
    }

    /** The first match of a named tool's results (of the given kind when not null), or null. */
    private static Map<String, Object> firstMatch(List<Map<String, Object>> results, List<String[]> names, String tool, String kind) {
        for (int i = 0; i < results.size(); i++) {
            if (!names.get(i)[0].equals(tool)) continue;
            for (Object o : Json.arr(results.get(i).get("matches"))) {
                Map<String, Object> m = Json.obj(o);
                if (kind == null || kind.equals(m.get("kind"))) return m;
            }
        }
        return null;
    }

    /** The search match for one item: the one of that kind whose name holds the asked words, or null. */
    private static Map<String, Object> matchFor(List<Map<String, Object>> results, List<String[]> names, String asked, String kind) {
        for (int i = 0; i < results.size(); i++) {
            if (!names.get(i)[0].startsWith("search")) continue;
            for (Object o : Json.arr(results.get(i).get("matches"))) {
                Map<String, Object> m = Json.obj(o);
                if (kind != null && !kind.equals(m.get("kind"))) continue;
                String n = Json.str(m.get("name")).toLowerCase(Locale.ROOT);
                if (n.contains(asked.toLowerCase(Locale.ROOT)) || asked.toLowerCase(Locale.ROOT).contains(n)) return m;
            }
        }
        return null;
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split("\\s*(?:,|\\band\\b|&)\\s*")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    private static String clean(String s) { return s.replaceAll("[?.!]+$", "").replaceAll("^(?:the|a|an)\\s+", "").trim(); }

    private static Map<String, Object> call(String name, Map<String, Object> args) { return Json.map("name", name, "args", args); }

    private static Map<String, Object> reply(String text, List<Object> calls) {
        Map<String, Object> m = Json.map("text", text, "provider", "stand-in", "model", "rules");
        if (calls != null) m.put("toolCalls", calls);
        return m;
    }

    // ---------------------------------------------------------------- library-extract

    /** Reads a brochure page served on this machine: each line naming a size like 60x60 is one item. */
    static Map<String, Object> library(String url) {
        String page;
        try {
            URL u = new URL(url);
            String host = u.getHost();
            if (!("127.0.0.1".equals(host) || "localhost".equals(host))) throw new IllegalArgumentException("not on this machine");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) throw new IllegalStateException("status " + c.getResponseCode());
            page = StandInServer.read(c.getInputStream());
        } catch (Exception e) {
            return Json.map("error", "FETCH_FAILED", "hint", "The brochure page could not be fetched. Ask the user to check the link.");
        }
        List<Object> items = new ArrayList<>();
        Pattern size = Pattern.compile("(\\d{2,4})\\s*[x×]\\s*(\\d{2,4})");
        for (String raw : page.replaceAll("(?i)<br\\s*/?>|</(?:p|li|tr|div|h\\d)>", "\n").replaceAll("<[^>]+>", " ").split("\\n")) {
            String line = raw.replaceAll("\\s+", " ").trim();
            Matcher sz = size.matcher(line);
            if (!sz.find()) continue;
            String[] words = line.substring(0, sz.start()).trim().split(" ");
            if (words.length == 0 || words[0].isEmpty()) continue;
            Map<String, Object> it = Json.map("brand", words[0], "name", String.join(" ", java.util.Arrays.copyOfRange(words, 1, words.length)).trim(),
                    "size", sz.group(1) + "x" + sz.group(2));
            Matcher art = Pattern.compile("\\b([A-Z]{1,4}-?\\d{2,6})\\b").matcher(line.substring(sz.end()));
            if (art.find()) it.put("articleCode", art.group(1));
            Matcher pcs = Pattern.compile("(\\d+)\\s*(?:pcs|pieces)", Pattern.CASE_INSENSITIVE).matcher(line);
            if (pcs.find()) it.put("piecesPerBox", Double.parseDouble(pcs.group(1)));
            Matcher sqft = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:sq\\.?\\s*ft|sqft)", Pattern.CASE_INSENSITIVE).matcher(line);
            if (sqft.find()) it.put("coverageSqFt", Double.parseDouble(sqft.group(1)));
            Matcher m2 = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:m2|m²|sq\\.?\\s*m)", Pattern.CASE_INSENSITIVE).matcher(line);
            if (m2.find()) it.put("coverageM2", Double.parseDouble(m2.group(1)));
            items.add(it);
        }
        if (items.isEmpty()) return Json.map("error", "FETCH_FAILED", "hint", "No products were found on that page.");
        return Json.map("sourceUrl", url, "items", items);
    }

    // ---------------------------------------------------------------- byok

    private StandInServer.Reply byok(StandInServer.Req r) {
        String company = "GET".equals(r.method) ? r.query.getOrDefault("companyId", "") : Json.str(r.json().get("companyId"));
        if ("POST".equals(r.method)) {
            Map<String, Object> in = r.json();
            String provider = Json.str(in.get("provider")), key = Json.str(in.get("key")).trim();
            if (!validKey(provider, key)) return StandInServer.Reply.err(422, "INVALID_KEY", "That key does not look like a " + provider + " key.");
            byok.put(company + "|" + provider, key);
        } else if ("DELETE".equals(r.method)) {
            String provider = Json.str(r.json().get("provider"));
            byok.keySet().removeIf(k -> k.startsWith(company + "|") && (provider.isEmpty() || k.equals(company + "|" + provider)));
        } else if (!"GET".equals(r.method)) {
            return StandInServer.Reply.err(405, "METHOD", r.method);
        }
        List<Object> keys = new ArrayList<>();
        for (String provider : new String[] {"gemini", "groq", "openrouter"}) {
            String k = byok.get(company + "|" + provider);
            if (k != null) keys.add(Json.map("provider", provider, "masked", FbrService.mask(k), "status", "active"));
        }
        return new StandInServer.Reply(200, Json.map("keys", keys));
    }

    /** The form each provider's keys take. */
    static boolean validKey(String provider, String key) {
        switch (provider) {
            case "gemini": return key.matches("AIza[0-9A-Za-z_-]{35}");
            case "groq": return key.matches("gsk_[0-9A-Za-z]{20,}");
            case "openrouter": return key.matches("sk-or-[0-9A-Za-z-]{20,}");
            default: return false;
        }
    }
}
