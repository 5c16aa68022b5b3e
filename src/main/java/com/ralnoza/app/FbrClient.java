/*
 * Calls backend FBR endpoints to read status, save or remove a token, submit a document and fetch
 * a submission. Callers work through Transport, and HttpTransport is its HTTP implementation; the
 * static builders and parseResponse are shared helpers. production() reads a companyId from the
 * verified cached licence and gives HttpTransport a token provider that reads the cached licence
 * token again on each request. Every HttpTransport call passes through exchange, which sends JSON
 * with a bearer token, and then through parseResponse, which maps the status and body to a
 * JSONObject or an AgentException.
 */
package com.ralnoza.app;

import android.content.Context;

import com.ralnoza.app.aiagent.core.AgentClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FbrClient {

    public static final String STATUS_PATH = "/api/v1/fbr/status";
    public static final String TOKEN_PATH = "/api/v1/fbr/token";
    public static final String SUBMIT_PATH = "/api/v1/fbr/submit";
    public static final String SUBMISSION_PATH = "/api/v1/fbr/submission";

    public interface Transport {
        JSONObject getStatus() throws AgentClient.AgentException;
        JSONObject saveToken(String token, String environment) throws AgentClient.AgentException;
        JSONObject removeToken() throws AgentClient.AgentException;
        JSONObject submit(JSONObject doc) throws AgentClient.AgentException;
        JSONObject getSubmission(String docRef) throws AgentClient.AgentException;
    }

    public static JSONObject buildTokenBody(String token, String environment, String companyId) {
        JSONObject b = new JSONObject();
        try {
            b.put("token", token == null ? "" : token);
            // Any environment other than exactly "sandbox", including null, is sent as
            // "production".
            b.put("environment", "sandbox".equals(environment) ? "sandbox" : "production");
            // companyId is left out when it is null or empty.
            if (companyId != null && !companyId.isEmpty()) b.put("companyId", companyId);
        } catch (Exception e) {}
        return b;
    }

    public static JSONObject buildSubmitBody(JSONObject doc, String companyId) {
        JSONObject b = new JSONObject();
        try {
            b.put("doc", doc);
            if (companyId != null && !companyId.isEmpty()) b.put("companyId", companyId);
        } catch (Exception e) {}
        return b;
    }

    /**
     * A null baseUrl falls back to BASE, and null ids are sent as empty parameters; both values
     * are URL-encoded, so a docRef of "A/1" becomes "A%2F1".
     */
    public static String submissionUrl(String baseUrl, String companyId, String docRef) {
        String base = baseUrl == null ? BASE : baseUrl;
        String url = base + SUBMISSION_PATH;
        try {
            url += "?companyId=" + URLEncoder.encode(companyId == null ? "" : companyId, "UTF-8")
                 + "&docRef=" + URLEncoder.encode(docRef == null ? "" : docRef, "UTF-8");
        } catch (Exception e) {}
        return url;
    }

    public static JSONObject parseResponse(int code, String body) throws AgentClient.AgentException {
        // 401 and 403 are checked before the body is parsed, so their bodies are ignored.
        if (code == 401) throw new AgentClient.AgentException(AgentClient.Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
        if (code == 403) throw new AgentClient.AgentException(AgentClient.Kind.SERVER, Str.t("fbr.failed"));
        JSONObject json = null;
        try { json = new JSONObject(body == null ? "" : body); } catch (Exception e) {}
        // Any other non-2xx code, or a body that is not a JSON object, becomes a generic server
        // error; an empty 2xx body also fails because "" does not parse.
        if (code < 200 || code >= 300 || json == null) throw new AgentClient.AgentException(AgentClient.Kind.SERVER, Str.t("aiagent.err.server"));
        return json;
    }

    private static final String BASE = "https://api.service.example";

    public static HttpTransport production(Context ctx) {
        // The application context is kept for the token provider's later calls.
        final Context app = ctx.getApplicationContext();
        String cid = "";
        try {
            Entitlement e = Entitlement.parseVerified(LicenseManager.cachedToken(app));
            // companyId stays "" when there is no cached token, when verification throws, or when
            // it yields no entitlement.
            if (e != null && e.companyId != null) cid = e.companyId;
        } catch (Exception ignored) {}
        // The system property "ralnoza.backend" overrides the base URL when it is set.
        return new HttpTransport(System.getProperty("ralnoza.backend", BASE), new AgentClient.TokenProvider() {
            public String licenceToken() { return LicenseManager.cachedToken(app); }
        }, cid);
    }

    public static class HttpTransport implements Transport {
        private final String baseUrl;
        private final AgentClient.TokenProvider tokens;
        private final String companyId;

        public HttpTransport(String baseUrl, AgentClient.TokenProvider tokens, String companyId) {
            this.baseUrl = baseUrl == null ? BASE : baseUrl;
            this.tokens = tokens;
            this.companyId = companyId == null ? "" : companyId;
        }

        public JSONObject getStatus() throws AgentClient.AgentException {
            String u = baseUrl + STATUS_PATH;
            // companyId is sent as a query parameter even when it is empty.
            try { u += "?companyId=" + URLEncoder.encode(companyId, "UTF-8"); } catch (Exception e) {}
            Exchange ex = exchange("GET", u, null);
            return parseResponse(ex.code, ex.body);
        }

        public JSONObject saveToken(String token, String environment) throws AgentClient.AgentException {
            Exchange ex = exchange("POST", baseUrl + TOKEN_PATH, buildTokenBody(token, environment, companyId));
            return parseResponse(ex.code, ex.body);
        }

        public JSONObject removeToken() throws AgentClient.AgentException {
            JSONObject b = new JSONObject();
            // The DELETE carries a JSON body, which is "{}" when companyId is empty.
            try { if (!companyId.isEmpty()) b.put("companyId", companyId); } catch (Exception e) {}
            Exchange ex = exchange("DELETE", baseUrl + TOKEN_PATH, b);
            return parseResponse(ex.code, ex.body);
        }

        public JSONObject submit(JSONObject doc) throws AgentClient.AgentException {
            Exchange ex = exchange("POST", baseUrl + SUBMIT_PATH, buildSubmitBody(doc, companyId));
            return parseResponse(ex.code, ex.body);
        }

        public JSONObject getSubmission(String docRef) throws AgentClient.AgentException {
            Exchange ex = exchange("GET", submissionUrl(baseUrl, companyId, docRef), null);
            return parseResponse(ex.code, ex.body);
        }

        private static final class Exchange { int code; String body = ""; }

        private Exchange exchange(String method, String url, JSONObject body) throws AgentClient.AgentException {
            // A missing provider or an empty token fails as UNAUTHENTICATED before any connection
            // is opened.
            String token = tokens == null ? "" : tokens.licenceToken();
            if (token == null || token.isEmpty()) {
                throw new AgentClient.AgentException(AgentClient.Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
            }
            HttpURLConnection c = null;
            try {
                URL u = new URL(url);
                c = (HttpURLConnection) u.openConnection();
                // Connect times out after 12 seconds and read after 45 seconds.
                c.setRequestMethod(method); c.setConnectTimeout(12000); c.setReadTimeout(45000);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setRequestProperty("Authorization", "Bearer " + token);
                // Only requests with a body enable output; the GET calls pass null and write
                // nothing.
                if (body != null) {
                    c.setDoOutput(true);
                    OutputStream os = c.getOutputStream(); os.write(body.toString().getBytes("UTF-8")); os.close();
                }
                Exchange ex = new Exchange();
                ex.code = c.getResponseCode();
                // Non-2xx bodies are read from the error stream, which may be null; readAll turns
                // that into "".
                ex.body = readAll(ex.code >= 200 && ex.code < 300 ? c.getInputStream() : c.getErrorStream());
                return ex;
            } catch (IOException ioe) {
                throw new AgentClient.AgentException(AgentClient.Kind.OFFLINE, Str.t("aiagent.err.offline"));
            } catch (Exception e) {
                throw new AgentClient.AgentException(AgentClient.Kind.SERVER, Str.t("aiagent.err.server"));
            } finally {
                // The connection is disconnected on every path, including the thrown ones.
                if (c != null) c.disconnect();
            }
        }

        private static String readAll(InputStream in) throws IOException {
            if (in == null) return "";
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            return sb.toString();
        }
    }
}
