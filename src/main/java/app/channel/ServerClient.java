package app.channel;

import android.content.Context;
import android.content.SharedPreferences;

import cz.lorridor.flatlock.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klient serveru zámku: POST na &lt;server_url&gt;api/&lt;akce&gt; s JSON tělem a hlavičkami
 * X-Install a X-Token z úložiště flatlock_secrets. Odpověď je JSON objekt.
 */
public final class ServerClient {
    public static final ServerClient INSTANCE = new ServerClient();

    /** Connect and read timeouts, in milliseconds. */
    private static final int TIMEOUT_MS = 10000;

    private ServerClient() {
    }

    /**
     * Adresa serveru z prostředku server_url, vždy s lomítkem na konci.
     */
    public static String baseUrl(Context context) {
        String url = context.getString(R.string.server_url).trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * One call to the server. body becomes the JSON body ("{}" when null), query the URL's query
     * string. mask is the compiled default-argument mask and is not read. 401/403 or no stored
     * credentials give ServerException; any other non-2xx answer, or no answer, gives IOException.
     */
    public static JSONObject request(ServerClient client, Context context, String action,
            Map<?, ?> body, Map<?, ?> query, int mask)
            throws ServerException, IOException, JSONException {
        SharedPreferences secrets = ObserverUtils.openSecurePrefs(context, "flatlock_secrets");
        String install = secrets.getString("install", null);
        String token = secrets.getString("token", null);
        if (install == null || install.isEmpty() || token == null || token.isEmpty()) {
            throw new ServerException("Nejsi přihlášený: chybí install nebo token.");
        }

        StringBuilder address = new StringBuilder(baseUrl(context)).append("api/").append(action);
        if (query != null && !query.isEmpty()) {
            char separator = '?';
            for (Map.Entry<?, ?> entry : query.entrySet()) {
                address.append(separator)
                        .append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                separator = '&';
            }
        }
        byte[] payload = (body == null ? "{}" : new JSONObject(body).toString())
                .getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Install", install);
            connection.setRequestProperty("X-Token", token);
            // No streaming mode: with it the JDK drops the body of a 401, and with it the "text".
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }

            int code = connection.getResponseCode();
            // Error answers come on the error stream, which may be missing entirely.
            String text = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (code == 401 || code == 403) {
                String reason = serverText(text);
                throw new ServerException(reason != null ? reason : "Server odmítl přístup (HTTP " + code + ").");
            }
            if (code < 200 || code > 299) {
                String reason = serverText(text);
                throw new IOException("Server odpověděl HTTP " + code + (reason != null ? ": " + reason : ""));
            }
            // An empty 2xx answer counts as an empty object.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Asks the server to unlock, for holdSeconds when given (otherwise the server's default hold),
     * and answers the status read right after the unlock.
     */
    public final JSONObject unlock(Context context, Integer holdSeconds)
            throws ServerException, IOException, JSONException {
        Map<String, Object> body = new HashMap<>();
        if (holdSeconds != null) {
            body.put("for", holdSeconds);
        }
        request(this, context, "unlock", body, null, 0);
        return request(this, context, "status", null, null, 0);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObserverUtils.copy(stream, buffer);
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Pole "text" z chybové odpovědi, nebo null, když tam není (nebo to není JSON). */
    private static String serverText(String text) {
        try {
            String reason = new JSONObject(text).optString("text", "");
            return reason.isEmpty() ? null : reason;
        } catch (JSONException notJson) {
            return null;
        }
    }
}
