/*
 * Runnable posted to a handler that carries one int value to a target chosen by kind: an RSSI
 * reading or a scan error code for a BleScanner, or otherwise a system UI change reported to a
 * Flutter PlatformPlugin.
 */
package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

/**
 * Úkol pro hlavní vlákno; kind 0 = RSSI ze skenu, 1 = chyba skenu,
 * jinak hlášení změny systémového UI.
 */
public final class ScanDispatch implements Runnable {

    public final int kind;
    public final Object target;
    public final int value;

    public ScanDispatch(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        if (kind == 0) {
        BleScanner s = (BleScanner) target;
        // Readings whose task runs while no scan is active are dropped; lastSeenMs records when
        // the task ran, not when the packet arrived.
        if (!s.scanning) return;
        s.lastRssi = Integer.valueOf(value);
        s.lastSeenMs = System.currentTimeMillis();
        Function1 l = s.listener;
        if (l != null) l.invoke(Integer.valueOf(value));
        } else if (kind == 1) {
        BleScanner s = (BleScanner) target;
        // Only the scanning flag and the error text change; the listener stays set until stopScan.
        s.scanning = false;
        s.lastError = "sken selhal (" + value + ")";
        } else {
        MethodCall binding = ((PlatformPlugin) target).b.b;
        // When bit 4 of value is clear, true is sent, and when it is set, false is sent, as the
        // single argument of SystemChrome.systemUIChange with no result callback.
        if ((value & 4) == 0) {
            MethodChannel methodChannel = (MethodChannel) binding.d;
            methodChannel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
        } else {
            MethodChannel methodChannel2 = (MethodChannel) binding.d;
            methodChannel2.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
        }
        }
    }
}
