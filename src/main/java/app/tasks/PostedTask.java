/*
 * Runnable that starts or restarts a ProximityMonitor. a holds the monitor and b the settings, and
 * both are cast without checks, so any other object fails with ClassCastException. run resets the
 * counters, peaks and last-sample fields, copies the enabled channels and dBm thresholds from the
 * settings and holds a partial wake lock for the hold window. It then optionally starts a BLE
 * scan, logs the setup and posts the monitor's scanTask, which works from this fresh state.
 */
package app.tasks;

import android.os.PowerManager;

import app.channel.BleScanner;
import app.channel.ObserverSettings;
import app.channel.ProximityMonitor;
import app.channel.RssiListener;

/** Start ProximityMonitor na jeho handleru (druh 4): okno celé odemčení, prahy z nastavení. */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public PostedTask(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        ProximityMonitor m = (ProximityMonitor) a;
        ObserverSettings settings = (ObserverSettings) b;
        // A new unlock restarts a monitor that is still watching the previous one.
        if (m.running) {
            m.stop();
        }
        long now = System.currentTimeMillis();
        // Hold is in seconds, so 300 s gives a 300000 ms window. That window serves both as
        // nextCheckMs and as the wake lock timeout.
        long windowMs = settings.holdSeconds * 1000L;
        m.running = true;
        m.reported = false;
        m.requestPending = false;
        m.attempts = 0;
        m.startMs = now;
        m.nextCheckMs = now + windowMs;
        m.wifiEnabled = settings.nearWifi;
        m.bleEnabled = settings.nearBle;
        m.wifiThreshold = settings.nearWifiDbm;
        m.bleThreshold = settings.nearBleDbm;
        m.wifiStreak = 0;
        m.wifiPeakDbm = null;
        m.wifiState = "";
        m.lastWifiDbm = null;
        m.lastWifiReportMs = 0L;
        m.lastRefreshMs = 0L;
        m.bleStreak = 0;
        m.blePeakDbm = null;
        m.bleSampleCount = 0;
        m.bleLastDbm = null;
        m.bleLastMs = 0L;
        PowerManager.WakeLock wakeLock = m.context.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flatlock:blizko");
        // Acquiring with a timeout lets the lock release itself once the window ends, even if
        // nothing releases it earlier.
        wakeLock.acquire(windowMs);
        m.wakeLock = wakeLock;
        if (m.bleEnabled) {
            // observing records whether the scan started. When it is false, the start log adds the
            // scanner's lastError in brackets.
            m.observing = ((BleScanner) m.bleScanner.getValue()).startScan(new RssiListener(m));
        }
        m.log("start: wifi " + (m.wifiEnabled ? m.wifiThreshold + " dBm" : "vyp") + ", zamek " + (m.bleEnabled ? m.bleThreshold + " dBm" + (m.observing ? "" : " (" + ((BleScanner) m.bleScanner.getValue()).lastError + ")") : "vyp"));
        m.handler.post(m.scanTask);
    }
}
