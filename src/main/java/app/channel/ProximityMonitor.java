/*
 * Holds the state of one proximity session, shared by the Wi-Fi scan step, the BLE listener and
 * the lock-request tasks. start posts the setup task only when at least one source is enabled.
 * scanTask is the self-reposting Wi-Fi step. requestLock allows one request in flight and none
 * after a report. stop clears running, cancels the queued step, stops a BLE scan that is running
 * and releases the wake lock. Default thresholds are -60 dBm for Wi-Fi and -65 dBm for BLE.
 */
package app.channel;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import app.tasks.PostedTask;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;

/**
 * Sledování blízkosti bytu podle síly domácí wifi a BLE signálu zámku.
 * Když signál vydrží nad prahem, požádá server o zamčení (lock_near).
 */
public final class ProximityMonitor {
    public final Context context;
    public final Handler handler;
    public PowerManager.WakeLock wakeLock;
    public boolean running;
    public boolean reported;
    public boolean requestPending;
    public int attempts;
    public long startMs;

    public boolean wifiEnabled;
    public boolean bleEnabled;
    public int wifiThreshold = -60;
    public int bleThreshold = -65;
    public long nextCheckMs;
    public int wifiStreak;
    public Integer wifiPeakDbm;
    /** Zdroj nejvyššího wifi vzorku ("sken"/"spojení"). */
    public String wifiState = "";
    public Integer lastWifiDbm;
    public long lastWifiReportMs;
    public long lastRefreshMs;
    public int bleStreak;
    /** Líně vytvořený BleScanner. */
    public final Lazy bleScanner = LazyKt.lazy(new ComponentFactory(0, this));
    public boolean observing;
    public Integer blePeakDbm;
    public int bleSampleCount;
    public Integer bleLastDbm;
    public long bleLastMs;

    public final BackgroundTask scanTask;

    public ProximityMonitor(Context context, Handler hlavni) {
        this.context = context;
        this.handler = hlavni;
        this.wifiState = "";
        // A single scanTask instance lets removeCallbacks in stop() find the same Runnable that
        // the scan step posts.
        this.scanTask = new BackgroundTask(0, this);
    }

    public final void log(String str) {
        // The line is the time as MM-dd HH:mm:ss followed by the fixed fields ";-;-;blizko;" and
        // the message, formatted with Locale.US.
        String formatovany = String.format(Locale.US, "%s;-;-;blizko;%s",
                new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis()),
                str);
        ObserverUtils.appendObserverLog(context, formatovany);
    }

    public final void start(ObserverSettings settings) {
        // With neither source enabled nothing is posted, and the monitor keeps its current state.
        if (!settings.nearWifi && !settings.nearBle) {
            return;
        }
        PostedTask task = new PostedTask(4, this, settings);
        handler.post(task);
    }

    // --- dopad — pokus o zamčení ---

    public final void requestLock(int rssi, String zdroj, String podrobne) {
        // Once a lock was reported, or while a request is in flight, further threshold crossings
        // are ignored. LockResultTask clears requestPending when the answer arrives.
        if (reported || requestPending) return;
        requestPending = true;
        // Despite its name, min holds whole seconds since startMs, which is the value
        // LockResultTask formats.
        long min = (System.currentTimeMillis() - startMs) / 1000;
        log("BLIZKO " + zdroj + " " + rssi + " dBm (" + podrobne + "), zadam o zamceni");
        new Thread(new LockRequestTask(this, zdroj, rssi, min)).start();
    }

    public final void stop() {
        running = false;
        handler.removeCallbacks(scanTask);
        // Stopping the scanner only when observing avoids creating the lazy BleScanner just to
        // stop it.
        if (observing) ((BleScanner) bleScanner.getValue()).stopScan();
        observing = false;
        // A failure from release() is swallowed, so wakeLock is still set to null and stop()
        // completes.
        try {
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        wakeLock = null;
    }
}
