/*
 * Handles each BLE RSSI sample for the monitor and ignores samples once the session is not
 * running. It counts samples, keeps the peak, and logs when the value moves 4 dBm or more or 30 s
 * have passed. It calls requestLock after 3 consecutive samples at or above bleThreshold.
 */
package app.channel;

import android.os.PowerManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** BLE vzorek — log sledu, prahy, request zámku. */
public final class RssiListener implements Function1 {
    public final ProximityMonitor monitor;

    public RssiListener(ProximityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public Object invoke(Object obj) {
        Integer sample = (Integer) obj;
        int rssi = sample;
        ProximityMonitor m = monitor;
        if (m.running) {
            long now = System.currentTimeMillis();
            int bleSampleCount = m.bleSampleCount;
            m.bleSampleCount = bleSampleCount + 1;
            Integer peak = m.blePeakDbm;
            if (peak == null || rssi > peak.intValue()) {
                m.blePeakDbm = sample;
            }
            long elapsed = (now - m.startMs) / 1000;
            Integer last = m.bleLastDbm;
            // A log line is written for the first sample, for a change of at least 4 dBm, or after
            // 30 s. For example, last -70 followed by -67 is a change of 3 and logs only if 30 s
            // have passed.
            if (last == null || Math.abs(rssi - last.intValue()) >= 4 || now - m.bleLastMs >= 30000) {
                m.bleLastDbm = sample;
                m.bleLastMs = now;
                boolean isInteractive = ((PowerManager) m.context.getSystemService(PowerManager.class)).isInteractive();
                m.log("t+" + elapsed + "s zamek " + rssi + ", vzorku " + m.bleSampleCount + ", displej " + (isInteractive ? "zap" : "vyp"));
            }
            // With a threshold of -65, samples -64, -63, -60 trigger a request on the third
            // sample, while a -66 between them resets the count to 0. Later samples above the
            // threshold call requestLock again, and the calls are ignored while a request is
            // pending.
            int bleStreak = rssi >= m.bleThreshold ? m.bleStreak + 1 : 0;
            m.bleStreak = bleStreak;
            if (bleStreak >= 3) {
                // 3 po sobě jdoucí vzorky nad prahem
                m.requestLock(rssi, "ble", elapsed + "s");
            }
        }
        return Unit.INSTANCE;
    }
}
