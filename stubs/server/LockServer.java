package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the flat's lock server: a small HTTP server on loopback (127.0.0.1) that keeps the
 * board's state in memory. It commands no device: "unlock" only marks the board unlocked until the
 * hold runs out, "lock_near" only marks it locked. It also offers one update package.
 *
 * Protocol: POST /api/&lt;action&gt; with a JSON object body, optional query string, headers
 * X-Install and X-Token (a registered pair, else 401 {"text": …}); answers are JSON objects.
 * GET /update.apk serves the package without credentials.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=server.LockServer
 *        -Dexec.args="--port 8787 [--offline] [--version 2.0]"
 */
public final class LockServer {
    public static final int DEFAULT_PORT = 8787;
    public static final String DEFAULT_INSTALL = "flat1";
    public static final String DEFAULT_TOKEN = "secret1";
    /** Hold of an unlock without "for", in seconds. */
    public static final int DEFAULT_HOLD_S = 300;

    public final boolean offline;
    public final String updateVersion;
    private final byte[] updatePackage;
    private final HttpServer http;
    private volatile boolean verbose;

    /** Deska odemčená do tohoto času (ms); 0 nebo minulost = zamčeno. */
    private long unlockedUntilMs;

    /** Answered as "pending" in status; no device here, so only tests set it. */
    public volatile boolean pending;
    /** How many lock_near calls answer {zamceno:false, duvod:"cekam"} before one locks. */
    public volatile int lockNearWaits;
    /** When non-null, lock_near is refused with this text (duvod "odmitnuto"). */
    public volatile String lockNearRefusal;

    /** What the server received: action names in order, the last push token and lock_near source. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String lastPushToken;
    public volatile String lastLockNearSource;

    private LockServer(HttpServer http, boolean offline, String updateVersion, byte[] updatePackage) {
        this.http = http;
        this.offline = offline;
        this.updateVersion = updateVersion;
        this.updatePackage = updatePackage;
    }

    /**
     * Starts on 127.0.0.1:port (0 = any free port, see port()) and accepts the pair flat1/secret1.
     * updateVersion null = no update offered; updatePackage null = a small generated package.
     */
    public static LockServer start(int port, boolean offline, String updateVersion, byte[] updatePackage)
            throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] bytes = updatePackage;
        if (bytes == null && updateVersion != null) {
            bytes = generatedPackage(updateVersion);
        }
        LockServer server = new LockServer(http, offline, updateVersion, bytes);
        http.createContext("/api/", server::handleApi);
        http.createContext("/update.apk", server::handleUpdate);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Odemčeno právě teď; offline null (deska neodpovídá). */
    public synchronized Boolean unlocked() {
        if (offline) {
            return null;
        }
        return System.currentTimeMillis() < unlockedUntilMs;
    }

    /** Seconds until the board locks by itself, rounded up; null while locked or offline. */
    public synchronized Integer autoLockInS() {
        if (!Boolean.TRUE.equals(unlocked())) {
            return null;
        }
        long leftMs = unlockedUntilMs - System.currentTimeMillis();
        return (int) ((leftMs + 999) / 1000);
    }

    // --- HTTP ---

    private void handleApi(HttpExchange exchange) throws IOException {
        int code;
        Map<String, Object> answer;
        String action = exchange.getRequestURI().getPath().substring("/api/".length());
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                answer = text("Jen POST.");
            } else if (!authorized(exchange)) {
                code = 401;
                answer = text("Neznámé zařízení nebo špatný token.");
            } else {
                requests.add(action);
                Map<String, Object> params = new LinkedHashMap<>(parseQuery(exchange.getRequestURI().getRawQuery()));
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                if (!body.trim().isEmpty()) {
                    JSONObject parsed = new JSONObject(body);
                    // Body fields win over query fields of the same name.
                    for (Iterator<String> keys = parsed.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        params.put(key, parsed.isNull(key) ? null : parsed.get(key));
                    }
                }
                Object[] result = act(action, params);
                code = (Integer) result[0];
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) result[1];
                answer = map;
            }
        } catch (IllegalArgumentException | JSONException bad) {
            code = 400;
            answer = text("Špatný požadavek: " + bad.getMessage());
        }
        if (verbose) {
            System.out.println("POST /api/" + action + " -> " + code + " " + new JSONObject(answer));
        }
        send(exchange, code, "application/json; charset=utf-8", new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleUpdate(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().close();
        if (updatePackage == null) {
            send(exchange, 404, "application/json; charset=utf-8",
                    new JSONObject(text("Žádná aktualizace.")).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (verbose) {
            System.out.println("GET /update.apk -> 200 (" + updatePackage.length + " B)");
        }
        send(exchange, 200, "application/vnd.android.package-archive", updatePackage);
    }

    private boolean authorized(HttpExchange exchange) {
        String install = exchange.getRequestHeaders().getFirst("X-Install");
        String token = exchange.getRequestHeaders().getFirst("X-Token");
        return DEFAULT_INSTALL.equals(install) && DEFAULT_TOKEN.equals(token);
    }

    /** One action on the board: answers {HTTP code, JSON object}. */
    private synchronized Object[] act(String action, Map<String, Object> params) {
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (action) {
            case "status":
                answer.put("online", !offline);
                answer.put("unlocked", unlocked());
                answer.put("pending", pending);
                answer.put("auto_lock_in_s", autoLockInS());
                return new Object[]{200, answer};
            case "unlock": {
                if (offline) {
                    return new Object[]{503, text("Deska neodpovídá.")};
                }
                int hold = seconds(params.get("for"), DEFAULT_HOLD_S);
                unlockedUntilMs = System.currentTimeMillis() + hold * 1000L;
                answer.put("ok", true);
                return new Object[]{200, answer};
            }
            case "lock_near": {
                if (offline) {
                    return new Object[]{503, text("Deska neodpovídá.")};
                }
                Object source = params.get("zdroj");
                lastLockNearSource = source == null ? null : String.valueOf(source);
                answer.put("zamceno", false);
                if (!Boolean.TRUE.equals(unlocked())) {
                    answer.put("duvod", "zamceno");
                    answer.put("text", "Deska je už zamčená.");
                } else if (lockNearRefusal != null) {
                    answer.put("duvod", "odmitnuto");
                    answer.put("text", lockNearRefusal);
                } else if (lockNearWaits > 0) {
                    lockNearWaits--;
                    answer.put("duvod", "cekam");
                } else {
                    unlockedUntilMs = 0;
                    answer.put("zamceno", true);
                }
                return new Object[]{200, answer};
            }
            case "arrived":
                answer.put("ok", true);
                return new Object[]{200, answer};
            case "latest":
                // Without an update the answer is empty, so "version" reads as "".
                if (updateVersion != null && updatePackage != null) {
                    answer.put("version", updateVersion);
                    answer.put("url", "update.apk");
                    answer.put("size", updatePackage.length);
                }
                return new Object[]{200, answer};
            case "push_token": {
                Object token = params.get("token");
                if (!(token instanceof String) || ((String) token).isEmpty()) {
                    throw new IllegalArgumentException("chybí token");
                }
                lastPushToken = (String) token;
                answer.put("ok", true);
                return new Object[]{200, answer};
            }
            default:
                return new Object[]{404, text("Neznámá akce: " + action)};
        }
    }

    /** "for" as whole positive seconds (number or text); missing → fallback. */
    private static int seconds(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        int s;
        try {
            s = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("for není číslo: " + value);
        }
        if (s <= 0) {
            throw new IllegalArgumentException("for musí být kladné: " + s);
        }
        return s;
    }

    private static Map<String, Object> text(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("text", message);
        return answer;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        }
    }

    /** A small zip standing in for the update APK: one text entry naming the version. */
    private static byte[] generatedPackage(String version) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            zip.putNextEntry(new ZipEntry("flatlock-update.txt"));
            zip.write(("flatlock " + version + " (náhradní balíček stand-in serveru)\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return buffer.toByteArray();
    }

    /** --port N (default 8787), --offline, --version V (offer an update). */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        boolean offline = false;
        String version = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(argument(args, ++i, "--port"));
                    break;
                case "--offline":
                    offline = true;
                    break;
                case "--version":
                    version = argument(args, ++i, "--version");
                    break;
                default:
                    throw new IllegalArgumentException("neznámý argument " + args[i]
                            + "; použití: --port 8787 [--offline] [--version 2.0]");
            }
        }
        LockServer server = start(port, offline, version, null);
        server.verbose = true;
        System.out.println("LockServer na http://127.0.0.1:" + server.port() + "/ (" + (offline ? "deska offline" : "deska online")
                + ", přihlášení " + DEFAULT_INSTALL + "/" + DEFAULT_TOKEN
                + (version != null ? ", aktualizace " + version + " " + server.updatePackage.length + " B" : ", bez aktualizace")
                + "); Ctrl+C ukončí.");
    }

    private static String argument(String[] args, int i, String name) {
        if (i >= args.length) {
            throw new IllegalArgumentException(name + " potřebuje hodnotu");
        }
        return args[i];
    }
}
