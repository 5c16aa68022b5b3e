/*
 * Manages a user's own provider API keys on the backend through one path, using GET, POST and
 * DELETE. Pure builders shape request bodies and the status URL. Pure parsers turn each HTTP
 * status and body into a JSON object, or into an AgentClient.AgentException carrying a localized
 * Str message. HttpTransport ties them together: each call fetches a licence token, runs one
 * HttpURLConnection exchange, and passes the code and body to the matching parser. production
 * builds that transport once, reading companyId at creation time but fetching the token again for
 * every request.
 */
package com.ralnoza.app.aiagent.core;

import android.content.Context;

import com.ralnoza.app.Entitlement;
import com.ralnoza.app.LicenseManager;
import com.ralnoza.app.Str;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ByokClient — talks to the server BYOK (bring-your-own-key) endpoints:
 *   GET    /api/v1/agent/byok   — list which provider keys are configured.
 *   POST   /api/v1/agent/byok   — save a key; a rejected key → 422.
 *   DELETE /api/v1/agent/byok   — remove a provider's key.
 *
 * A [Transport] seam keeps HTTP out of the pure builders/parsers; the raw
 * key is sent only in the POST body. Transport faults map to the Urdu error
 * classes from [Str].
 */
public class ByokClient {

  /** The three supported providers. */
  public static final String[] PROVIDERS = {"gemini", "groq", "openrouter"};
  /**
   * Index-aligned with PROVIDERS: the label at i names the provider id at i.
   */
  public static final String[] PROVIDER_LABELS = {"Google Gemini", "Groq", "OpenRouter"};

  /** BYOK endpoint path. */
  public static final String BYOK_PATH = "/api/v1/agent/byok";

  /**
   * Narrow transport seam. Real impl: [HttpTransport].
   * Implementations throw [AgentClient.AgentException] with kind
   * UNAUTHENTICATED / INVALID_KEY / OFFLINE / SERVER.
   */
  public interface Transport {
    /** GET — raw status payload with a keys[] array. */
    JSONObject getStatus() throws AgentClient.AgentException;

    /** POST — raw response on success. */
    JSONObject saveKey(String provider, String key) throws AgentClient.AgentException;

    /** DELETE — raw response on success. */
    JSONObject removeKey(String provider) throws AgentClient.AgentException;
  }

  // ===== PURE BUILDERS =====

  /** POST body: {provider, key, companyId?}. */
  public static JSONObject buildSaveBody(String provider, String key, String companyId) {
    // A null provider or key becomes "", so the body always has both fields; companyId is added
    // only when non-empty.
    JSONObject o = new JSONObject();
    try {
      o.put("provider", provider == null ? "" : provider);
      o.put("key", key == null ? "" : key);
      if (companyId != null && !companyId.isEmpty()) o.put("companyId", companyId);
    } catch (Exception ignored) {}
    return o;
  }

  /** DELETE body: {provider?, companyId?}. */
  public static JSONObject buildDeleteBody(String provider, String companyId) {
    // Both fields are optional, so an empty object is sent when neither is given.
    JSONObject o = new JSONObject();
    try {
      if (provider != null && !provider.isEmpty()) o.put("provider", provider);
      if (companyId != null && !companyId.isEmpty()) o.put("companyId", companyId);
    } catch (Exception ignored) {}
    return o;
  }

  /** GET url with the companyId query param appended when present. */
  public static String statusUrl(String baseUrl, String companyId) {
    // A null base falls back to the default host. companyId is URL-encoded, so "a b" becomes
    // "?companyId=a+b".
    String base = (baseUrl == null ? "https://backend.example" : baseUrl) + BYOK_PATH;
    if (companyId == null || companyId.isEmpty()) return base;
    try {
      return base + "?companyId=" + URLEncoder.encode(companyId, "UTF-8");
    } catch (Exception e) {
      return base; // unencodable companyId — proceed without the query param
    }
  }

  // ===== PURE RESPONSE PARSERS (status mapping) =====

  /** GET → 2xx JSON ; 401 → unauthenticated ; else server. */
  public static JSONObject parseStatusResponse(int status, String body)
      throws AgentClient.AgentException {
    // 401 is checked before the body is parsed, so an auth failure maps to UNAUTHENTICATED
    // whatever the body says.
    if (status == 401) {
      throw new AgentClient.AgentException(AgentClient.Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
    }
    JSONObject j = null;
    try { j = new JSONObject(body == null ? "" : body); } catch (Exception ignored) {}
    // Any non-2xx status maps to SERVER, and so does a 2xx whose body is not a JSON object. For
    // example, 204 with an empty body throws.
    if (status < 200 || status >= 300 || j == null) {
      throw new AgentClient.AgentException(AgentClient.Kind.SERVER, Str.t("aiagent.err.server"));
    }
    return j;
  }

  /** POST → 422 invalid key ; else GET-style mapping. */
  public static JSONObject parseSaveResponse(int status, String body)
      throws AgentClient.AgentException {
    // 401 is checked first so UNAUTHENTICATED takes priority, then 422 becomes INVALID_KEY, and
    // every other code falls through to the status mapping.
    if (status == 401) {
      throw new AgentClient.AgentException(AgentClient.Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
    }
    if (status == 422) { // the key was rejected
      throw new AgentClient.AgentException(AgentClient.Kind.INVALID_KEY, Str.t("aiagent.byok.invalid"));
    }
    return parseStatusResponse(status, body);
  }

  /**
   * DELETE has no status of its own to handle, so it reuses the GET mapping unchanged.
   */
  public static JSONObject parseDeleteResponse(int status, String body)
      throws AgentClient.AgentException {
    return parseStatusResponse(status, body);
  }

  /** Find one provider's entry in a status payload's keys[] (safe defaults). */
  public static JSONObject entryFor(JSONObject status, String provider) {
    // Returns the first entry whose provider matches exactly. It returns null when the payload,
    // the provider or keys[] is missing.
    if (status == null || provider == null) return null;
    JSONArray keys = status.optJSONArray("keys");
    if (keys == null) return null;
    for (int i = 0; i < keys.length(); i++) {
      JSONObject o = keys.optJSONObject(i);
      if (o != null && provider.equals(o.optString("provider", ""))) return o;
    }
    return null;
  }

  // ===== PRODUCTION HTTP TRANSPORT =====

  /**
   * Real transport: Authorization: Bearer <cached licence token>, per-request
   * companyId. The raw key travels only in the POST body; errors never echo it.
   */
  public static class HttpTransport implements Transport {
    private final String baseUrl;
    private final AgentClient.TokenProvider tokens;
    private final String companyId;

    public HttpTransport(String baseUrl, AgentClient.TokenProvider tokens, String companyId) {
      // A null companyId is stored as "", so the body builders omit it and statusUrl adds no query
      // parameter.
      this.baseUrl = baseUrl == null ? "https://backend.example" : baseUrl;
      this.tokens = tokens;
      this.companyId = companyId == null ? "" : companyId;
    }

    public JSONObject getStatus() throws AgentClient.AgentException {
      Exchange ex = exchange("GET", statusUrl(baseUrl, companyId), null);
      return parseStatusResponse(ex.code, ex.body);
    }

    public JSONObject saveKey(String provider, String key) throws AgentClient.AgentException {
      // POST and DELETE use the bare path and carry companyId in the JSON body, unlike GET, which
      // sends it as a query parameter.
      Exchange ex = exchange("POST", baseUrl + BYOK_PATH, buildSaveBody(provider, key, companyId));
      return parseSaveResponse(ex.code, ex.body);
    }

    public JSONObject removeKey(String provider) throws AgentClient.AgentException {
      Exchange ex = exchange("DELETE", baseUrl + BYOK_PATH, buildDeleteBody(provider, companyId));
      return parseDeleteResponse(ex.code, ex.body);
    }

    private static class Exchange {
      int code; String body = "";
    }

    private Exchange exchange(String method, String url, JSONObject body) throws AgentClient.AgentException {
      // The token is read on every request; a missing token fails as UNAUTHENTICATED before any
      // connection is opened.
      String token = tokens == null ? "" : tokens.licenceToken();
      if (token == null || token.isEmpty()) {
        throw new AgentClient.AgentException(AgentClient.Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
      }
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(url).openConnection(); // throws IOException to catch below
        conn.setRequestMethod(method);
        // A connect or read timeout raises an IOException, which is reported as OFFLINE.
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(45000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        // GET passes a null body, so no output stream is opened; setDoOutput must come before
        // getOutputStream.
        if (body != null) {
          conn.setDoOutput(true);
          OutputStream os = conn.getOutputStream();
          os.write(body.toString().getBytes("UTF-8"));
          os.close();
        }
        Exchange ex = new Exchange();
        ex.code = conn.getResponseCode();
        // Non-2xx responses are read from the error stream so the parsers still see the server's
        // body for 401 or 422. A null stream leaves the body as "", and lines are joined without
        // newlines.
        InputStream is = ex.code >= 200 && ex.code < 300 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
          BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
          String line;
          while ((line = br.readLine()) != null) sb.append(line);
          br.close();
        }
        ex.body = sb.toString();
        return ex;
      } catch (IOException e) {
        throw new AgentClient.AgentException(AgentClient.Kind.OFFLINE, Str.t("aiagent.err.offline"));
      } catch (Exception e) {
        throw new AgentClient.AgentException(AgentClient.Kind.SERVER, Str.t("aiagent.err.server"));
      } finally {
        // The connection is released on success and on every failure path alike.
        if (conn != null) conn.disconnect();
      }
    }
  }

  /** Convenience factory: production transport from application context
   *  (licence token + companyId). */
  public static HttpTransport production(Context context) {
    // The anonymous provider keeps only the application context, and calls cachedToken afresh each
    // time a request needs the token.
    final Context app = context.getApplicationContext();
    String companyId = "";
    try {
      // companyId comes from a verified parse of the cached token. Any exception or missing field
      // leaves it "", and it stays fixed for this transport's lifetime.
      Entitlement e = Entitlement.parseVerified(LicenseManager.cachedToken(app));
      if (e != null && e.companyId != null) companyId = e.companyId;
    } catch (Exception ignored) {}
    final String cid = companyId;
    return new HttpTransport(System.getProperty("ralnoza.backend", "https://backend.example"), new AgentClient.TokenProvider() {
      public String licenceToken() { return LicenseManager.cachedToken(app); }
    }, cid);
  }
}
