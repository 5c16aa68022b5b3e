/*
 * Stand-in (stubs/) for the FBR digital-invoicing proxy that FbrClient calls (/api/v1/fbr/...): keeps one
 * FBR token per company (returned masked), checks a submitted document's required fields and answers
 * "sent" with an IRN derived from the document, or "failed" naming the missing field; a document sent
 * again is a "duplicate" with the same IRN. Submissions are remembered by docRef.
 */
package com.ralnoza.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FbrService {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> submissions = new ConcurrentHashMap<>();

    StandInServer.Reply handle(StandInServer.Req r) {
        if (r.bearer.isEmpty()) return StandInServer.Reply.err(401, "UNAUTHENTICATED", "Bearer token required.");
        String path = r.path.substring("/api/v1/fbr".length());
        Map<String, Object> in = "GET".equals(r.method) ? null : r.json();
        String company = in != null ? Json.str(in.get("companyId")) : r.query.getOrDefault("companyId", "");
        switch (r.method + " " + path) {
            case "GET /status":
                return new StandInServer.Reply(200, tokens.containsKey(company)
                        ? Json.map("token", Json.map("masked", mask(tokens.get(company)))) : Json.map());
            case "POST /token": {
                String t = Json.str(in.get("token")).trim();
                if (t.isEmpty()) return StandInServer.Reply.err(422, "TOKEN_REQUIRED", "token is empty");
                tokens.put(company, t);
                return new StandInServer.Reply(200, Json.map("token", Json.map("masked", mask(t), "environment", Json.str(in.get("environment")))));
            }
            case "DELETE /token":
                tokens.remove(company);
                return new StandInServer.Reply(200, Json.map("deleted", true));
            case "POST /submit":
                return new StandInServer.Reply(200, Json.map("submission", submit(company, Json.obj(in.get("doc")))));
            case "GET /submission": {
                Map<String, Object> s = submissions.get(company + "|" + r.query.getOrDefault("docRef", ""));
                return new StandInServer.Reply(200, s == null ? Json.map() : Json.map("submission", s));
            }
            default:
                return StandInServer.Reply.err(404, "NOT_FOUND", r.method + " " + r.path);
        }
    }

    private Map<String, Object> submit(String company, Map<String, Object> doc) {
        if (!tokens.containsKey(company)) return Json.map("status", "no_token", "irn", "", "error", "No FBR token saved.");
        String missing = missingField(doc);
        if (missing != null) return Json.map("status", "failed", "irn", "", "error", "Missing field: " + missing);
        String key = company + "|" + Json.str(doc.get("docRef"));
        Map<String, Object> old = submissions.get(key);
        if (old != null) return Json.map("status", "duplicate", "irn", old.get("irn"), "error", "");
        Map<String, Object> s = Json.map("status", "sent", "irn", irn(doc), "error", "");
        submissions.put(key, s);
        return s;
    }

    /** The first required field the document lacks, or null. */
    static String missingField(Map<String, Object> doc) {
        for (String f : new String[] {"docRef", "docNo", "date", "invoiceType"}) if (Json.str(doc.get(f)).isEmpty()) return f;
        Map<String, Object> seller = Json.obj(doc.get("seller"));
        for (String f : new String[] {"ntn", "businessName", "province"}) if (Json.str(seller.get(f)).isEmpty()) return "seller." + f;
        Map<String, Object> buyer = Json.obj(doc.get("buyer"));
        for (String f : new String[] {"registrationType", "businessName"}) if (Json.str(buyer.get(f)).isEmpty()) return "buyer." + f;
        if ("Registered".equals(Json.str(buyer.get("registrationType"))) && Json.str(buyer.get("ntn")).isEmpty()) return "buyer.ntn";
        List<Object> lines = Json.arr(doc.get("lines"));
        if (lines.isEmpty()) return "lines";
        for (int i = 0; i < lines.size(); i++) {
            Map<String, Object> l = Json.obj(lines.get(i));
            for (String f : new String[] {"hsCode", "description", "uom"}) if (Json.str(l.get(f)).isEmpty()) return "lines[" + i + "]." + f;
            if (Json.num(l.get("quantity")) <= 0) return "lines[" + i + "].quantity";
        }
        return null;
    }

    /** An IRN worked out from the seller, document number and date, so the same document gets the same IRN. */
    static String irn(Map<String, Object> doc) {
        String src = Json.str(Json.obj(doc.get("seller")).get("ntn")) + "|" + Json.str(doc.get("docNo")) + "|" + Json.str(doc.get("date"));
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(src.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder("FBR-");
            for (int i = 0; i < 8; i++) b.append(String.format("%02X", h[i]));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String mask(String t) { return t.length() <= 4 ? "****" : "****" + t.substring(t.length() - 4); }
}
