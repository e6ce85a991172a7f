/*
 * Runs a Bluetooth LE scan filtered to one manufacturer ID and data prefix, and reports the signal
 * strength of matching advertisements to a listener. startScan checks permission and adapter
 * state, records any problem in lastError, then registers the shared scanCallback. Each match
 * reaches handleScanResult, which posts a kind-0 ScanDispatch to the handler, so lastRssi,
 * lastSeenMs and the listener call happen on that thread. stopScan unregisters the callback and
 * clears the listener, and startScan always calls it first, so only one scan per instance is
 * registered with this callback.
 */
package app.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import java.util.Collections;

import kotlin.jvm.functions.Function1;

/** Skenuje BLE a hlásí sílu signálu našeho majáku. */
public final class BleScanner {

    // Prefix v datech výrobce, podle kterého se pozná náš maják.
    public static final byte[] manufacturerPrefix = {
        (byte)0x46, (byte)0x4C, (byte)0x4B
    };

    public final Context context;
    public final Handler handler;   // hlavní vlákno
    /**
     * One callback object for the whole lifetime, so stopScan can unregister exactly the scan that
     * startScan registered.
     */
    public final BleScanCallback scanCallback = new BleScanCallback(this);

    /**
     * Set only after the system scan start succeeds; ScanDispatch drops RSSI results while it is
     * false and clears it on scan failure.
     */
    public boolean scanning;
    public Function1 listener;
    public Integer lastRssi;
    public long lastSeenMs;
    public String lastError;

    /** Z callbacku skeneru: při shodě prefixu pošle RSSI na hlavní vlákno. */
    public static void handleScanResult(final BleScanner self, final ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        if (record == null) return;
        final byte[] data = record.getManufacturerSpecificData(741);
        // Reads the data for manufacturer ID 741, the same ID the scan filter uses; data shorter
        // than three bytes cannot hold the prefix, and this check keeps the loop below from
        // indexing past the end.
        if (data == null || data.length < 3) return;

        // Musí sedět náš prefix.
        for (int i = 0; i < manufacturerPrefix.length; i++) {
            if (data[i] != manufacturerPrefix[i]) return;
        }

        final int rssi = result.getRssi();
        // The RSSI goes to the handler; the listener sees it only if scanning is still true when
        // the task runs.
        self.handler.post(new ScanDispatch(self, rssi, 0));
    }

    public BleScanner(final Context context, final Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public final boolean startScan(final Function1 listener) {
        // Stopping first clears the old listener and registration, so a start that fails leaves no
        // listener behind.
        stopScan();
        // On Android 12 (API 31) and later the scan permission is checked, on older releases fine
        // location.
        final String required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? "android.permission.BLUETOOTH_SCAN"
                : "android.permission.ACCESS_FINE_LOCATION";
        String problem = null;
        if (ContextCompat.checkSelfPermission(context, required)
                != PackageManager.PERMISSION_GRANTED) {
            problem = "chybí oprávnění Zařízení v okolí";
        } else {
            final BluetoothManager m = context.getSystemService(BluetoothManager.class);
            final BluetoothAdapter adapter = m != null ? m.getAdapter() : null;
            if (adapter == null) problem = "telefon nemá Bluetooth";
            else if (!adapter.isEnabled()) problem = "Bluetooth vypnutý";
        }
        if (problem != null) {
            lastError = problem;
            return false;
        }
        // Fetched again; getBluetoothLeScanner can still return null when Bluetooth is off, and
        // that is reported the same way as the disabled case above.
        final BluetoothManager m = context.getSystemService(BluetoothManager.class);
        final BluetoothAdapter adapter = m != null ? m.getAdapter() : null;
        final BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            lastError = "Bluetooth vypnutý";
            return false;
        }
        // Filtr na první tři bajty dat výrobce 741 (maska 0xFF na každém bajtu).
        final ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(741, manufacturerPrefix,
                        new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF })
                .build();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(0L)
                .build();
        // Listener and last reading are reset before the start attempt, so a reading from an
        // earlier scan does not show as the result of this one.
        this.listener = listener;
        this.lastRssi = null;
        this.lastSeenMs = 0L;
        try {
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
            scanning = true;
            lastError = null;
            return true;
        } catch (Throwable failed) {
            lastError = "sken nešel spustit: " + failed.getMessage();
            return false;
        }
    }

    public final void stopScan() {
        if (scanning) {
            try {
                final BluetoothManager m = context.getSystemService(BluetoothManager.class);
                final BluetoothAdapter adapter = m != null ? m.getAdapter() : null;
                final BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
                if (scanner != null) scanner.stopScan(scanCallback);
            } catch (Throwable ignored) {
                // zastavení skenu je jen pokus
            }
        }
        scanning = false;
        listener = null;
    }
}
