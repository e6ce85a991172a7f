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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 *        -Dexec.args="--port 8787 [--offline] [--version 2.0] [--install flat1 --token secret1]"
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
    /** install → token of the accepted pairs. */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();
    private volatile boolean verbose;

    /** Deska odemčená do tohoto času (ms); 0 nebo minulost = zamčeno. */
    private long unlockedUntilMs;

    /** Answered as "pending" in status; no device here, so only tests set it. */
    public volatile boolean pending;
    /** How many lock_near calls answer {zamceno:false, duvod:"cekam"} before one locks. */
    public volatile int lockNearWaits;
    /** When non-null, lock_near is refused with this text (duvod "odmitnuto"). */
    public volatile String lockNearRefusal;

    /** What the server received: action names in order, arrivals, the last push token and lock_near source. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> arrivals = new CopyOnWriteArrayList<>();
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
        return start(port, offline, updateVersion, updatePackage, DEFAULT_INSTALL, DEFAULT_TOKEN);
    }

    private static LockServer start(int port, boolean offline, String updateVersion, byte[] updatePackage,
            String install, String token) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] bytes = updatePackage;
        if (bytes == null && updateVersion != null) {
            bytes = generatedPackage(updateVersion);
        }
        LockServer server = new LockServer(http, offline, updateVersion, bytes);
        server.credentials.put(install, token);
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
                    Object parsed = new Json(body).value();
                    if (!(parsed instanceof Map)) {
                        throw new IllegalArgumentException("tělo není JSON objekt");
                    }
                    // Body fields win over query fields of the same name.
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) parsed).entrySet()) {
                        params.put((String) e.getKey(), e.getValue());
                    }
                }
                Object[] result = act(action, params);
                code = (Integer) result[0];
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) result[1];
                answer = map;
            }
        } catch (IllegalArgumentException bad) {
            code = 400;
            answer = text("Špatný požadavek: " + bad.getMessage());
        }
        if (verbose) {
            System.out.println("POST /api/" + action + " -> " + code + " " + Json.write(answer));
        }
        send(exchange, code, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void handleUpdate(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().close();
        if (updatePackage == null) {
            send(exchange, 404, "application/json; charset=utf-8",
                    Json.write(text("Žádná aktualizace.")).getBytes(StandardCharsets.UTF_8));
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
        return install != null && token != null && token.equals(credentials.get(install));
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
            case "arrived": {
                Map<String, Object> arrival = new LinkedHashMap<>();
                Object door = params.get("dvere");
                arrival.put("dvere", door == null ? null : String.valueOf(door));
                arrival.put("for", params.get("for") == null ? null : seconds(params.get("for"), 0));
                arrival.put("at_ms", System.currentTimeMillis());
                arrivals.add(arrival);
                answer.put("ok", true);
                return new Object[]{200, answer};
            }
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

    /** --port N (default 8787), --offline, --version V (offer an update), --install I --token T. */
    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        boolean offline = false;
        String version = null;
        String install = DEFAULT_INSTALL;
        String token = DEFAULT_TOKEN;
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
                case "--install":
                    install = argument(args, ++i, "--install");
                    break;
                case "--token":
                    token = argument(args, ++i, "--token");
                    break;
                default:
                    throw new IllegalArgumentException("neznámý argument " + args[i]
                            + "; použití: --port 8787 [--offline] [--version 2.0] [--install flat1 --token secret1]");
            }
        }
        LockServer server = start(port, offline, version, null, install, token);
        server.verbose = true;
        System.out.println("LockServer na http://127.0.0.1:" + server.port() + "/ (" + (offline ? "deska offline" : "deska online")
                + ", přihlášení " + install + "/" + token
                + (version != null ? ", aktualizace " + version + " " + server.updatePackage.length + " B" : ", bez aktualizace")
                + "); Ctrl+C ukončí.");
    }

    private static String argument(String[] args, int i, String name) {
        if (i >= args.length) {
            throw new IllegalArgumentException(name + " potřebuje hodnotu");
        }
        return args[i];
    }

    /** Malý JSON: čte objekty, pole, texty, čísla, true/false/null; zapisuje Map, List a hodnoty. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = read();
            skipSpace();
            if (i != s.length()) {
                throw new IllegalArgumentException("JSON: něco navíc na pozici " + i);
            }
            return v;
        }

        private Object read() {
            skipSpace();
            if (i >= s.length()) {
                throw new IllegalArgumentException("JSON: konec textu");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                skipSpace();
                if (peek() == '}') {
                    i++;
                    return map;
                }
                while (true) {
                    skipSpace();
                    if (peek() != '"') {
                        throw new IllegalArgumentException("JSON: čekám klíč na pozici " + i);
                    }
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, read());
                    skipSpace();
                    if (peek() == ',') {
                        i++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                skipSpace();
                if (peek() == ']') {
                    i++;
                    return list;
                }
                while (true) {
                    list.add(read());
                    skipSpace();
                    if (peek() == ',') {
                        i++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            try {
                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return Double.parseDouble(number);
                }
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("JSON: neznámá hodnota na pozici " + start);
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw new IllegalArgumentException("JSON: neukončený text");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (i >= s.length()) {
                    throw new IllegalArgumentException("JSON: neukončený text");
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw new IllegalArgumentException("JSON: krátké \\u");
                        }
                        try {
                            out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException bad) {
                            throw new IllegalArgumentException("JSON: špatné \\u");
                        }
                        i += 4;
                        break;
                    default: out.append(e); // \" \\ \/
                }
            }
        }

        private char peek() {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("JSON: čekám '" + c + "' na pozici " + i);
            }
            i++;
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof Map) {
                out.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    quote(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                    if (it.hasNext()) {
                        out.append(',');
                    }
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                List<?> list = (List<?>) value;
                for (int k = 0; k < list.size(); k++) {
                    if (k > 0) {
                        out.append(',');
                    }
                    write(list.get(k), out);
                }
                out.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else {
                quote(String.valueOf(value), out);
            }
        }

        private static void quote(String text, StringBuilder out) {
            out.append('"');
            for (int k = 0; k < text.length(); k++) {
                char c = text.charAt(k);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
    }
}
