/*
 * Stand-in for the IPTV service's servers, which no run can reach: the login centre
 * (HUserCenterController.ashx, GetDomain.ashx, ModelAuthenticate.ashx), the AAA server (sign-in,
 * user info, packages, program rights, orders, phone registration with the operator's header
 * enrichment), the EPG server (api/...), the report servers
 * (api/onlineStatus, api/push, api/playaction and the bilog CdnSpeed/ClientAction uploads), the
 * stream servers (HLS playlists, segments and keys), the upgrade server (StandInUpdate) and the
 * short-video API, CDN strategy and CDN nodes (StandInShorts) and the advert server (StandInAdverts). One
 * HTTP server on a loopback port answers all of them, computing each answer from
 * stubs/standin/data.json and the request's parameters.
 */
package standin;

import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server. The app reaches it only through its own settings: point the login domain
 * (AppConfig's encrypted-auth domain) and the login-domain list (AppConfig's secret-key domain) at
 * {@link #getBaseUrl()}; the UserCenter reply then sets the AAA, EPG and report domains of
 * ItvContext, or the portal page's sync_setting sets them ({@link #getEpgDomain()} and the
 * other getters give the values). Every path is matched by its last part, so any prefix works.
 * <p>
 * Start it by itself with {@code java -cp <class path> standin.StandInServer [port [data file]]}.
 */
public class StandInServer {

    private static StandInServer running;

    final StandInData data;
    final StandInEpg epg;
    final StandInAaa aaa;
    final StandInMedia media;
    final StandInUpdate update;
    final StandInShorts shorts;
    final StandInAdverts adverts;
    private final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());
    private final Http http;
    private boolean printReports;

    private StandInServer(StandInData data, int port) {
        this.data = data;
        this.epg = new StandInEpg(this);
        this.aaa = new StandInAaa(this);
        this.media = new StandInMedia(this);
        this.update = new StandInUpdate(this);
        this.shorts = new StandInShorts(this);
        this.adverts = new StandInAdverts(this);
        this.http = new Http(port);
    }

    /**
     * Starts the server on 127.0.0.1 with the default data file and returns the port it listens
     * on; port 0 takes any free port. A server already running is stopped first, so each start
     * begins with empty favourites, history, sign-ins and reports.
     */
    public static int start(int port) throws IOException {
        return start(port, null);
    }

    /**
     * Like {@link #start(int)}, with the data file given (null for the default).
     */
    public static synchronized int start(int port, String dataFile) throws IOException {
        stop();
        StandInServer server = new StandInServer(StandInData.load(dataFile), port);
        server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        running = server;
        return server.http.getListeningPort();
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop();
            running = null;
        }
    }

    /** The port the running server listens on, or -1 when none runs. */
    public static synchronized int getPort() {
        return running == null ? -1 : running.http.getListeningPort();
    }

    /** "http://127.0.0.1:<port>/": the login domain and the login-domain list domain. */
    public static String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The AAA domain the UserCenter reply hands out. */
    public static String getAaaDomain() {
        return getBaseUrl() + "aaa/";
    }

    /** The EPG domain (ItvContext domain EPG, the portal's epgdomain). */
    public static String getEpgDomain() {
        return getBaseUrl() + "epg/";
    }

    /** The report domain (ItvContext domain REPORT): onlineStatus, push, playaction. */
    public static String getReportDomain() {
        return getBaseUrl() + "report/";
    }

    /** The 3.0 report domain (ItvContext domain REPORT_30, the portal's bilogdomain). */
    public static String getBilogDomain() {
        return getBaseUrl() + "bilog/";
    }

    /** The short-video root domain (ShortsApi's shortsRootDomain); its login hands out the others. */
    public static String getShortsDomain() {
        return getBaseUrl() + "shorts/";
    }

    /** Every report received since the start, oldest first. */
    public static List<Report> getReports() {
        StandInServer server = running;
        if (server == null) {
            return new ArrayList<>();
        }
        synchronized (server.reports) {
            return new ArrayList<>(server.reports);
        }
    }

    /**
     * The reports of one kind: "onlineStatus", "push", "playaction", "CdnSpeed", "ClientAction",
     * "ClientLog", "LoginHeartbeat", "ShortsVe", "ShortsUb" or "Advert".
     */
    public static List<Report> getReports(String kind) {
        List<Report> out = new ArrayList<>();
        for (Report r : getReports()) {
            if (r.kind.equals(kind)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Forgets the reports received so far. */
    public static void clearReports() {
        StandInServer server = running;
        if (server != null) {
            server.reports.clear();
        }
    }

    /**
     * Runs the server until the process ends: args are the port (default 0) and the data file.
     * It prints its domains, then one line per report received.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        start(port, args.length > 1 ? args[1] : null);
        running.printReports = true;
        System.out.println("stand-in servers on " + getBaseUrl());
        System.out.println("  login domain and login-domain list: " + getBaseUrl());
        System.out.println("  AAA: " + getAaaDomain());
        System.out.println("  EPG: " + getEpgDomain());
        System.out.println("  report: " + getReportDomain());
        System.out.println("  bilog: " + getBilogDomain());
        System.out.println("  shorts: " + getShortsDomain());
        Thread.currentThread().join();
    }

    /**
     * One report the app sent: its kind, path, decoded parameters and body (JSON text for the
     * bilog uploads, "" when none).
     */
    public static final class Report {
        public final String kind;
        public final String path;
        public final Map<String, String> params;
        public final String body;
        public final long time;

        Report(String kind, String path, Map<String, String> params, String body) {
            this.kind = kind;
            this.path = path;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
            this.body = body;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return kind + " " + params + (body.isEmpty() ? "" : " " + body);
        }
    }

    /**
     * One request: its path, its parameters (the Base64 "data" parameter unpacked, other query
     * parameters, and form fields), its body, and where it came from and to.
     */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final String body;
        final String base;
        final String clientIp;
        /** The request headers, names in lower case. */
        final Map<String, String> headers = new LinkedHashMap<>();
        /** The body's bytes as sent (multipart uploads carry binary parts). */
        byte[] raw = new byte[0];

        Call(String method, String path, String body, String base, String clientIp) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.base = base;
            this.clientIp = clientIp;
        }

        String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int intParam(String key, int def) {
            try {
                return Integer.parseInt(param(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The text of the first XML element with this name in the body, or "". */
        String xml(String tag) {
            int a = body.indexOf("<" + tag + ">");
            int b = a < 0 ? -1 : body.indexOf("</" + tag + ">", a);
            return b < 0 ? "" : body.substring(a + tag.length() + 2, b).trim();
        }
    }

    /** A reply: status, MIME type and bytes. */
    static final class Reply {
        final NanoHTTPD.Response.Status status;
        final String mime;
        final byte[] bytes;
        /** When set, the body is read from here (length bytes) instead of bytes. */
        final InputStream stream;
        final long length;

        Reply(NanoHTTPD.Response.Status status, String mime, byte[] bytes) {
            this.status = status;
            this.mime = mime;
            this.bytes = bytes;
            this.stream = null;
            this.length = bytes.length;
        }

        Reply(NanoHTTPD.Response.Status status, String mime, InputStream stream, long length) {
            this.status = status;
            this.mime = mime;
            this.bytes = new byte[0];
            this.stream = stream;
            this.length = length;
        }

        static Reply json(JsonObject o) {
            return text("application/json; charset=utf-8", o.toString());
        }

        static Reply text(String mime, String text) {
            return new Reply(NanoHTTPD.Response.Status.OK, mime, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound() {
            return new Reply(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT,
                    "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    void report(String kind, Call call) {
        Report r = new Report(kind, call.path, call.params, call.body);
        reports.add(r);
        if (printReports) {
            System.out.println("report " + r);
        }
    }

    /** Picks the server part by the path's last part. */
    Reply route(Call call) {
        String path = call.path;
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (path.contains("/hls/")) {
            return media.hls(call, path.substring(path.indexOf("/hls/") + 5));
        }
        if (path.contains("/img/")) {
            return media.image(last);
        }
        if (path.contains("/subtitle/")) {
            return media.subtitle(path.substring(path.indexOf("/subtitle/") + 10));
        }
        if (path.contains("/" + StandInUpdate.FILES) || "VersionQuery.ashx".equals(last)
                || "UpdateReport.ashx".equals(last)) {
            return update.answer(last, call);
        }
        if (last.endsWith(".ashx") || "MptRegisterRequest".equals(last) || "GetParaRequest".equals(last)
                || "GetMSISDNRequest".equals(last) || "HeaderEnrichment".equals(last)) {
            return aaa.answer(last, call);
        }
        if ("app.aspx".equals(last)) {
            return adverts.answer(call);
        }
        if (path.contains("/shorts/") || path.startsWith("/wow/")) {
            return shorts.answer(call);
        }
        int api = path.indexOf("/api/");
        if (api >= 0) {
            return epg.answer(path.substring(api + 5), call);
        }
        if ("CdnSpeed".equals(last) || "ClientAction".equals(last)) {
            report(last, call);
            return Reply.json(StandInEpg.ok());
        }
        if (last.isEmpty() || "bilog".equals(last)) {
            report("ClientLog", call);
            return Reply.json(StandInEpg.ok());
        }
        if ("index.html".equals(last)) {
            return portalPage();
        }
        return Reply.notFound();
    }

    /**
     * The operator's portal page (the app's bundled src/main/assets/default/index.html, read under the
     * working directory), as the web server of the EPG host serves it at wap/index.html: loaded from
     * here, the page finds the service at its own server.
     */
    private static Reply portalPage() {
        try {
            byte[] page = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/default/index.html"));
            return new Reply(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", page);
        } catch (IOException e) {
            return Reply.notFound();
        }
    }

    // ---- parameters ----

    /**
     * Unpacks a query: "data" is Base64 of "k=v&k=v" (the values themselves are not escaped);
     * every other parameter is URL-decoded.
     */
    static void readQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            if ("data".equals(key)) {
                String packed = decodeQueryValue(value).replace(' ', '+');
                String plain;
                try {
                    // URL-safe Base64 ('-', '_') is read as the plain alphabet.
                    plain = new String(Base64.getMimeDecoder().decode(packed.replace('-', '+').replace('_', '/')),
                            StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    into.put("data", packed);
                    continue;
                }
                for (String pair : plain.split("&")) {
                    int pairEq = pair.indexOf('=');
                    if (pairEq > 0) {
                        into.put(pair.substring(0, pairEq), pair.substring(pairEq + 1));
                    }
                }
            } else if (!key.isEmpty()) {
                into.put(decodeQueryValue(key), decodeQueryValue(value));
            }
        }
    }

    /** Percent-decoding that keeps '+' (Base64 text carries it unescaped). */
    private static String decodeQueryValue(String value) {
        if (!value.contains("%")) {
            return value;
        }
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static byte[] readBody(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        if (length == null) {
            return new byte[0];
        }
        int remaining = Integer.parseInt(length.trim());
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /** The NanoHTTPD server that turns sessions into calls. */
    private final class Http extends NanoHTTPD {

        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Reply reply;
            try {
                byte[] raw = session.getMethod() == Method.POST || session.getMethod() == Method.PUT
                        ? readBody(session) : new byte[0];
                String body = new String(raw, StandardCharsets.UTF_8);
                String host = session.getHeaders().get("host");
                if (host == null) {
                    host = "127.0.0.1:" + getListeningPort();
                }
                Call call = new Call(session.getMethod().name(), session.getUri(), body, "http://" + host + "/",
                        session.getRemoteIpAddress());
                // NanoHTTPD keeps the query string of the previous request on a kept-alive
                // connection when this one has none; its parameter map is always this request's.
                call.headers.putAll(session.getHeaders());
                call.raw = raw;
                readQuery(session.getParameters().isEmpty() ? "" : session.getQueryParameterString(), call.params);
                String type = session.getHeaders().get("content-type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    readQuery(body, call.params);
                }
                reply = route(call);
            } catch (Exception e) {
                reply = new Reply(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                        String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            Response response = newFixedLengthResponse(reply.status, reply.mime,
                    reply.stream != null ? reply.stream : new ByteArrayInputStream(reply.bytes), reply.length);
            // the portal page calls the servers from its own origin (file:// in the app)
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }
    }
}
