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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud-agent HTTP client.
 *
 * POSTs the conversation + task class to the turn endpoint
 * ("/api/v1/agent/turn"), authorised by the app's licence token, and
 * returns the normalised response: the model's text plus any tool calls.
 *
 * A turn is a single request/response. The network call is factored behind
 * {@link Transport}; {@link HttpTransport} is the real implementation.
 *
 * All errors surface as an {@link AgentException} whose message /
 * {@link AgentException#urduMessage()} is localised for display.
 */
public class AgentClient {

    /** Default cloud host. */
    public static final String DEFAULT_BASE_URL = "https://agent-cloud.example";
    /** The turn endpoint path. */
    public static final String TURN_PATH = "/api/v1/agent/turn";
    /** The library-extract endpoint path. */
    public static final String LIBRARY_PATH = "/api/v1/agent/library-extract";

    /**
     * One normalised model turn. {@link #text} is the assistant's reply;
     * {@link #toolCalls} the tool invocations it asked for (empty for a plain
     * reply). {@code provider} / {@code model} are taken from the response.
     */
    public static class Response {
        public String text = "";
        public final List<ToolCall> toolCalls = new ArrayList<>();
        public String provider = "";
        public String model = "";

        public boolean hasToolCalls() {
            return !toolCalls.isEmpty();
        }
    }

    /** A single requested tool call: logical id + JSON args the model compiled. */
    public static class ToolCall {
        public String name = "";
        /** The model-compiled arguments. */
        public JSONObject args = new JSONObject();
    }

    /** Failure classes; each carries a localised message. */
    public enum Kind {
        /** 401 from the host, or no licence token. */
        UNAUTHENTICATED,
        /** The server reported code POOL_EXHAUSTED. */
        POOL_EXHAUSTED,
        /** The server reported code POOL_NOT_CONFIGURED. */
        POOL_NOT_CONFIGURED,
        /** No connectivity / the call never reached the server. */
        OFFLINE,
        /** Non-2xx from the host or a bad response. */
        SERVER,
        /** Client-side tool-loop step budget exhausted. */
        STEP_BUDGET,
        /** Not thrown by this client. */
        INVALID_KEY
    }

    /** A typed client failure with a localised user-facing message. */
    public static class AgentException extends Exception {
        public final Kind kind;

        public AgentException(Kind kind, String urduMessage) {
            super(urduMessage);
            this.kind = kind;
        }

        /** The already-localised message to display verbatim. */
        public String urduMessage() {
            return getMessage();
        }
    }

    /**
     * The pluggable transport. A turn posts the whole conversation and returns
     * one normalised {@link Response}.
     */
    public interface Transport {
        /**
         * @param conversation JSON array of {role, text|toolCalls|toolResults} turns.
         * @param taskClass    the task class sent with the request; omitted when empty.
         */
        Response turn(JSONArray conversation, String taskClass) throws AgentException;
    }

    /**
     * A separate capability on the transport: POSTs one URL to
     * {@link #LIBRARY_PATH} and returns the extraction result JSON.
     */
    public interface LibraryTransport {
        /**
         * POST the URL and return the decoded result. Error envelopes such as
         * {@code {error:"FETCH_FAILED"}} are returned, not thrown;
         * {@link AgentException} is thrown for an auth failure.
         */
        JSONObject libraryExtract(String url) throws AgentException;
    }

    /**
     * The real HTTP implementation backed by {@link HttpURLConnection}. Posts
     * {@code {conversation, taskClass?, companyId?, toolset}} with
     * {@code Authorization: Bearer <licence-token>}.
     */
    public static class HttpTransport implements Transport, LibraryTransport {
        private final String baseUrl;
        private final TokenProvider tokens;
        private final String companyId;

        public HttpTransport(String baseUrl, TokenProvider tokens, String companyId) {
            // A null base URL falls back to the default host. A null companyId becomes "", so it
            // is left out of every request body.
            this.baseUrl = baseUrl == null ? DEFAULT_BASE_URL : baseUrl;
            this.tokens = tokens;
            this.companyId = companyId == null ? "" : companyId;
        }

        @Override
        public Response turn(JSONArray conversation, String taskClass) throws AgentException {
            // A null provider or a missing token fails before any network traffic.
            String token = tokens == null ? "" : tokens.licenceToken();
            if (token == null || token.isEmpty()) {
                throw new AgentException(Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
            }
            JSONObject body = new JSONObject();
            try {
                body.put("conversation", conversation);
                if (taskClass != null && !taskClass.isEmpty()) {
                    body.put("taskClass", taskClass);
                }
                if (!companyId.isEmpty()) {
                    body.put("companyId", companyId);
                }
                // Sent on every turn; the taskClass and companyId keys are present only when
                // non-empty.
                body.put("toolset", "business");
            } catch (Exception e) {
                throw new AgentException(Kind.SERVER, Str.t("aiagent.err.server"));
            }
            HttpURLConnection conn = null;
            try {
                URL url = new URL(baseUrl + TURN_PATH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // 12 s to connect and 45 s to read one model turn. The library call below allows
                // 60 s to read.
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(45000);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                int code = conn.getResponseCode();
                // For a non-2xx status getInputStream throws, so the error stream is read instead.
                // It may be null, which readAll turns into "".
                String text = readAll(code >= 200 && code < 300
                        ? conn.getInputStream() : conn.getErrorStream());
                return parseResponse(code, text);
            } catch (AgentException ae) {
                throw ae;
            } catch (IOException ioe) {
                throw new AgentException(Kind.OFFLINE, Str.t("aiagent.err.offline"));
            } catch (Exception e) {
                throw new AgentException(Kind.SERVER, Str.t("aiagent.err.server"));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /** Decode a (status, body) pair into a {@link Response} or throw. */
        public static Response parseResponse(int status, String body) throws AgentException {
            // A 401 is checked before the body is parsed, so a 401 always means UNAUTHENTICATED,
            // even when its body carries a pool code.
            if (status == 401) {
                throw new AgentException(Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
            }
            JSONObject json = null;
            try {
                json = new JSONObject(body == null ? "" : body);
            } catch (Exception ignore) {
                // leave null
            }
            // Pool errors are recognised by error code, whatever the status.
            String err = json == null ? "" : json.optString("code",
                    json.optString("error", ""));
            if ("POOL_EXHAUSTED".equals(err)) {
                throw new AgentException(Kind.POOL_EXHAUSTED, Str.t("aiagent.err.busy"));
            }
            if ("POOL_NOT_CONFIGURED".equals(err)) {
                throw new AgentException(Kind.POOL_NOT_CONFIGURED, Str.t("aiagent.err.notconfigured"));
            }
            // Reached only with no pool code: any non-2xx, or a body that is not a JSON object
            // (for example an empty body on a 204), becomes SERVER.
            if (status < 200 || status >= 300 || json == null) {
                throw new AgentException(Kind.SERVER, Str.t("aiagent.err.server"));
            }
            Response resp = new Response();
            resp.text = json.optString("text", "");
            resp.provider = json.optString("provider", "");
            resp.model = json.optString("model", "");
            JSONArray calls = json.optJSONArray("toolCalls");
            if (calls != null) {
                for (int i = 0; i < calls.length(); i++) {
                    JSONObject c = calls.optJSONObject(i);
                    if (c == null) {
                        continue;
                    }
                    ToolCall tc = new ToolCall();
                    tc.name = c.optString("name", "");
                    // "args" is preferred; "arguments" is read only when "args" is absent.
                    Object rawArgs = c.opt("args");
                    if (rawArgs == null) {
                        rawArgs = c.opt("arguments");
                    }
                    // Args that are neither an object nor a parseable string leave the call with
                    // an empty args object rather than dropping it.
                    if (rawArgs instanceof JSONObject) {
                        tc.args = (JSONObject) rawArgs;
                    } else if (rawArgs instanceof String) {
                        // Args may arrive as a stringified JSON blob.
                        try {
                            tc.args = new JSONObject((String) rawArgs);
                        } catch (Exception ignore) {
                            // keep empty args
                        }
                    }
                    // Nameless calls are dropped. If every call is nameless, hasToolCalls() is
                    // false and the loop treats the reply as plain text.
                    if (!tc.name.isEmpty()) {
                        resp.toolCalls.add(tc);
                    }
                }
            }
            return resp;
        }

        @Override
        public JSONObject libraryExtract(String url) throws AgentException {
            String token = tokens == null ? "" : tokens.licenceToken();
            if (token == null || token.isEmpty()) {
                throw new AgentException(Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
            }
            JSONObject body = new JSONObject();
            try {
                body.put("url", url == null ? "" : url);
                if (!companyId.isEmpty()) {
                    body.put("companyId", companyId);
                }
            } catch (Exception e) {
                // This envelope carries no hint, unlike the transport-failure envelope below.
                JSONObject o = new JSONObject();
                try {
                    o.put("error", "FETCH_FAILED");
                } catch (Exception ignore) {
                    // o stays best-effort
                }
                return o;
            }
            HttpURLConnection conn = null;
            try {
                URL u = new URL(baseUrl + LIBRARY_PATH);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();

                int code = conn.getResponseCode();
                String text = readAll(code >= 200 && code < 300
                        ? conn.getInputStream() : conn.getErrorStream());
                return parseLibraryResponse(code, text);
            } catch (AgentException ae) {
                throw ae;
            } catch (Exception e) {
                // offline / transport error → a retryable envelope, NOT a throw.
                JSONObject o = new JSONObject();
                try {
                    o.put("error", "FETCH_FAILED");
                    o.put("hint", "The brochure request failed. "
                            + "Tell the user in simple Urdu and ask them to check the link and the internet.");
                } catch (Exception ignore) {
                    // o stays best-effort
                }
                return o;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Decode a library-extract (status, body) pair. A 401 throws
         * UNAUTHENTICATED; a well-formed 2xx body is returned as-is.
         */
        public static JSONObject parseLibraryResponse(int status, String body) throws AgentException {
            if (status == 401) {
                throw new AgentException(Kind.UNAUTHENTICATED, Str.t("aiagent.err.license"));
            }
            JSONObject json = null;
            try {
                json = new JSONObject(body == null ? "" : body);
            } catch (Exception ignore) {
                // leave null
            }
            // An unparseable body gives FETCH_FAILED whatever the status, because the status is
            // only examined after a successful parse.
            if (json == null) {
                JSONObject o = new JSONObject();
                try {
                    o.put("error", "FETCH_FAILED");
                } catch (Exception ignore) {
                    // o stays best-effort
                }
                return o;
            }
            if (status >= 200 && status < 300) {
                return json;
            }
            // A non-2xx other than 401: return an envelope carrying its error code.
            String err = json.optString("code", json.optString("error", "FETCH_FAILED"));
            JSONObject env = new JSONObject();
            try {
                env.put("error", err);
                env.put("code", err);
                env.put("hint", json.optString("error", ""));
            } catch (Exception ignore) {
                // env stays best-effort
            }
            return env;
        }

        private static String readAll(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            // Line breaks are dropped. A JSON body still parses, because raw newlines in JSON can
            // only be whitespace between tokens.
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line);
            }
            r.close();
            return sb.toString();
        }
    }

    /** Supplies the licence token for the Bearer header. */
    public interface TokenProvider {
        String licenceToken();
    }

    /**
     * The production transport: the app's cached licence token against the
     * default host.
     */
    public static HttpTransport production(Context ctx) {
        // The application context is used so the long-lived token provider keeps no Activity
        // reference.
        final Context app = ctx.getApplicationContext();
        // Parse companyId from the cached licence token; failure leaves it empty.
        String cid = "";
        try {
            // companyId comes only from a token that parses as verified. Any failure sends
            // requests without a companyId.
            Entitlement e = Entitlement.parseVerified(LicenseManager.cachedToken(app));
            if (e != null && e.companyId != null) {
                cid = e.companyId;
            }
        } catch (Exception ignored) {
            // leave cid empty
        }
        // The token is re-read from the cache on every request, so a renewed licence is picked up.
        // companyId is fixed when this transport is built.
        return new HttpTransport(System.getProperty("ralnoza.backend", DEFAULT_BASE_URL), new TokenProvider() {
            @Override
            public String licenceToken() {
                return LicenseManager.cachedToken(app);
            }
        }, cid);
    }
}
