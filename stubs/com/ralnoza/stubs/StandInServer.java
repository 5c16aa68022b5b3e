/*
 * Stand-in (stubs/): one local HTTP server, bound to 127.0.0.1, that plays the remote services the app
 * calls and that can't be had here: the agent cloud (AgentCloud), the mosque and home agent parse services
 * (ParseService), the FBR digital-invoicing proxy (FbrService), the licence server (always refuses) and the
 * app-update config (serves the JSON it was started with). It works its replies out of each request; none
 * are canned. The app reaches it through the JVM system property ralnoza.backend (the licence client through
 * its own server-URL setting).
 *
 * Start: StandInServer.start(port, updateConfigJson) in a test, or
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralnoza.stubs.StandInServer -Dexec.arguments=8765
 */
package com.ralnoza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServer {
    private final HttpServer http;
    final AgentCloud agent = new AgentCloud();
    final ParseService parse = new ParseService();
    final FbrService fbr = new FbrService();
    private final String updateConfig;

    private StandInServer(int port, String updateConfig) throws IOException {
        this.updateConfig = updateConfig;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on the port (0 = any free one); updateConfig is the app-update JSON or null. */
    public static StandInServer start(int port, String updateConfig) throws IOException {
        return new StandInServer(port, updateConfig);
    }

    /** The base URL for the system property ralnoza.backend. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String cfg = args.length > 1 ? new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[1])), StandardCharsets.UTF_8) : null;
        StandInServer s = start(port, cfg);
        System.out.println("stand-in server on " + s.url() + " (set -Dralnoza.backend=" + s.url() + ")");
    }

    /** One request as the handlers see it. */
    static final class Req {
        String method, path, body, bearer;
        final Map<String, String> query = new LinkedHashMap<>();

        Map<String, Object> json() { return Json.obj(Json.parse(body)); }
    }

    /** One reply: status and JSON text. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, Object json) { this.status = status; this.body = Json.write(json); }

        static Reply err(int status, String code, String message) {
            return new Reply(status, Json.map("error", code, "code", code, "message", message));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) r.query.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
        r.body = read(ex.getRequestBody());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        r.bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Reply out;
        try {
            out = route(r);
        } catch (RuntimeException e) {
            out = Reply.err(400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        }
        byte[] b = out.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(out.status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private Reply route(Req r) {
        String p = r.path;
        if (p.startsWith("/api/v1/client/")) {
            // Licence server: trial/start, license/activate, license/validate are all refused.
            return Reply.err(403, "LICENSE_REFUSED", "This server issues no licence.");
        }
        if (p.equals("/api/v1/app/update-config")) {
            if (updateConfig == null) return Reply.err(404, "NO_CONFIG", "No update config.");
            return new Reply(200, Json.parse(updateConfig));
        }
        if (p.startsWith("/api/v1/agent/")) return agent.handle(r);
        if (p.startsWith("/api/v1/mosque-agent/") || p.startsWith("/api/v1/home-agent/")) return parse.handle(r);
        if (p.startsWith("/api/v1/fbr/")) return fbr.handle(r);
        return Reply.err(404, "NOT_FOUND", "No such path: " + p);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
