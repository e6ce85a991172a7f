/*
 * Handles the server's answer to a lock request on the monitor's handler thread. There are three
 * outcomes. Success sets reported, notifies with the time since the session start, enqueues a
 * refresh of the server state and stops. A "cekam" status, or no JSON at all, counts an attempt.
 * Before the fifth attempt it resets both streaks so a new request needs fresh consecutive
 * samples, and at the fifth it notifies and stops. Any other status is a refusal: it notifies with
 * the server text and stops.
 */
package app.channel;

import android.content.Context;

import androidx.work.WorkManager;

import cz.lorridor.flatlock.LockFetchWorker;

import java.util.Arrays;

import kotlin.Result;

import org.json.JSONObject;

/** Lock result callback — parsuje result a rozhodne o pokusu. */
public final class LockResultTask implements Runnable {
    public final ProximityMonitor monitor;
    public final Object result;
    public final int rssi;
    public final long timeMs;
    public final String reason;

    public LockResultTask(ProximityMonitor monitor, Object result, int rssi, long timeMs, String reason) {
        this.monitor = monitor;
        this.result = result;
        this.rssi = rssi;
        this.timeMs = timeMs;
        this.reason = reason;
    }

    @Override
    public void run() {
        ProximityMonitor m = monitor;
        Context context = m.context;
        String status;
        boolean locked = false;
        // requestPending is cleared before the running check, so a result that arrives after
        // stop() still leaves the flag reset.
        m.requestPending = false;
        if (!m.running) {
            return;
        }
        Object obj = result;
        // Selhaný výsledek znamená, že žádná odpověď serveru není.
        JSONObject json = obj instanceof Result.Failure ? null : (JSONObject) obj;
        // Without JSON the status is "sit". With JSON it is optString("duvod"), which gives an
        // empty string when the key is missing.
        if (json == null || (status = json.optString("duvod")) == null) {
            status = "sit";
        }
        int dbm = rssi;
        String source = reason;
        if (json != null && json.optBoolean("zamceno", false)) {
            locked = true;
        }
        if (locked) {
            m.reported = true;
            m.log("ZAMCENO " + source + " " + dbm + " dBm");
            StringBuilder sb = new StringBuilder();
            sb.append("Zamčeno u ");
            sb.append(source.equals("ble") ? "zámku" : "wifi");
            sb.append(", ");
            sb.append(dbm);
            sb.append(" dBm");
            String title = sb.toString();
            // timeMs holds seconds, so for example 125 becomes minutes 2 and seconds 5, printed as
            // "2:05".
            long elapsed = timeMs;
            long minutes = elapsed / 60;
            long seconds = elapsed % 60;
            ObserverUtils.notifyArrival(
                    context,
                    title,
                    String.format("%d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(minutes), Long.valueOf(seconds)}, 2))
                            .concat(" po odemčení. Zvonek zase zvoní.")
            );
            // Ihned natáhni nový stav serveru.
            N.u_2 refreshRequest = (N.u_2) new N.t_2(LockFetchWorker.class).a();
            WorkManager.getInstance(context).enqueueUniqueWork("flatlock_refresh_now", 1, refreshRequest);
            m.stop();
            return;
        }
        // A failed or non-JSON result counts as retryable, just like "cekam". For example,
        // attempts going from 4 to 5 ends the session with a notification.
        if (status.equals("cekam") || json == null) {
            m.attempts++;
            // The detail is ": " plus the exception message when the request failed, and empty
            // otherwise.
            Throwable error = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
            String detail;
            if (error == null || (detail = ": " + error.getMessage()) == null) {
                detail = "";
            }
            m.log("zamceni zatim ne (" + status + detail + "), pokus " + m.attempts);
            // No new request is sent from here. Resetting the streaks means the Wi-Fi step needs 2
            // more consecutive samples at or above its threshold, or BLE needs 3, before
            // requestLock runs again.
            if (m.attempts < 5) {
                m.wifiStreak = 0;
                m.bleStreak = 0;
                return;
            } else {
                m.reported = true;
                ObserverUtils.notifyLockOrWifi(context, "Zámek se nepodařilo zamknout, nechávám to na odpočtu.", source.equals("ble"), dbm);
                m.stop();
                return;
            }
        }
        // Any status other than "cekam", with JSON present, is final. The server text is shown, or
        // a default refusal when "text" is missing.
        m.reported = true;
        m.log("nezamykam: ".concat(status));
        String text = json.optString("text", "Server zamčení odmítl.");
        ObserverUtils.notifyLockOrWifi(context, text, source.equals("ble"), dbm);
        m.stop();
    }
}
