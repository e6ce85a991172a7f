/*
 * Robolectric tests of the ProximityMonitor that ObserverService creates. Each test runs the test
 * lock server on the app's server port, logs in, unlocks the board and saves Doma as the home
 * Wi-Fi. It then starts the monitor with chosen channels and hold time and advances the main
 * looper in 3 s steps. The lock_near call runs on another thread, so settle polls until
 * requestPending clears. Tests then check the server's request list, its unlocked flag, the
 * notifications and the observer log.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Looper;
import android.os.SystemClock;

import app.TestLockServer;

import cz.lorridor.flatlock.ObserverService;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import server.LockServer;

/** Auto-lock after an unlock: Wi-Fi and BLE strength lead to lock_near. */
@RunWith(RobolectricTestRunner.class)
public class ProximityMonitorTest {
    private Application app;
    private LockServer server;
    private ServiceController<ObserverService> service;
    private ProximityMonitor monitor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestLockServer.start(app, false, null);
        TestLockServer.login(app);
        // The board starts unlocked, so a successful lock_near shows as server.unlocked() turning
        // false, and an unsuccessful one leaves it true.
        ServerClient.INSTANCE.unlock(app, null); // the board is unlocked, as after an arrival
        // the service's own monitor (ComponentFactory kind 2), on its main handler
        service = Robolectric.buildService(ObserverService.class).create();
        monitor = (ProximityMonitor) service.get().proximityMonitor.getValue();
        ObserverUtils.saveWifiHome(app, "Doma");
    }

    @After
    public void tearDown() {
        monitor.stop();
        server.stop();
    }

    private void start(boolean wifi, boolean ble, int holdS) {
        monitor.start(new ObserverSettings(100, 30, holdS, true, false, false, wifi, -60, ble, -65));
        // Idling runs the start work posted to the main handler before running is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.running);
    }

    private void connect(String ssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** One 3 s step, then waits for the lock_near thread's answer. */
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();
    }

    private void settle() throws Exception {
        // Waits up to 500 × 10 ms, or 5 s of real time, while a lock_near request is pending. It
        // idles the main looper each round so the answer posted back from the request thread is
        // handled.
        for (int i = 0; i < 500 && monitor.requestPending; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private long lockNears() {
        return server.requests.stream().filter("lock_near"::equals).count();
    }

    private String notices() {
        StringBuilder sb = new StringBuilder();
        // Each notification becomes title / text on its own line, so a test can search for both
        // parts together, as in Wifi, -55 dBm / Zámek se nepodařilo zamknout.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            sb.append(n.extras.getString(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void wifiAtThresholdTwiceLocks() throws Exception {
        // An RSSI of -60 sits exactly at the Wi-Fi threshold. Start takes the first sample without
        // a request, and the second sample at the threshold during the step sends lock_near.
        connect("Doma", -60);
        start(true, false, 300);
        assertEquals(0, lockNears());
        step();
        assertEquals(1, lockNears());
        assertEquals("wifi", server.lastLockNearSource);
        assertEquals(Boolean.FALSE, server.unlocked());
        assertTrue(notices(), notices().contains("Zamčeno u wifi, -60 dBm"));
        // After a successful lock the monitor has stopped, so a further step sends nothing.
        assertFalse(monitor.running);
        step();
        assertEquals(1, lockNears());
    }

    private static ScanResult beacon(byte last, int rssi) {
        // The record's last byte is a parameter, so the same helper builds both the counted beacon
        // and the one that is ignored.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {6, (byte) 0xFF, (byte) 0xE5, 2, 0x46, 0x4C, last});
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0L);
    }

    @Test
    public void threeBleSamplesLock() throws Exception {
        // Scan permission and an enabled adapter let startScan succeed, which start records in
        // observing.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(false, true, 300);
        assertTrue(monitor.observing);
        // manufacturer data: id 741 (0x02E5), prefix FLK
        BleScanner scanner = (BleScanner) monitor.bleScanner.getValue();
        // another beacon's data does not count
        scanner.scanCallback.onScanResult(1, beacon((byte) 0x4C, -40));
        // Results go straight to the scanner's callback. After each one the looper idles and
        // settle waits, so the count can be checked between samples: none after one or two, and
        // one after the third.
        ScanResult result = beacon((byte) 0x4B, -62);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, lockNears());
            scanner.scanCallback.onScanResult(1, result);
            shadowOf(Looper.getMainLooper()).idle();
            settle();
        }
        assertEquals(1, lockNears());
        assertEquals("ble", server.lastLockNearSource);
        assertEquals(Boolean.FALSE, server.unlocked());
        assertTrue(notices(), notices().contains("Zamčeno u zámku, -62 dBm"));
        assertFalse(monitor.running);
        assertFalse(scanner.scanning);
        // blePeakDbm keeps the sample strength, -62, after the monitor stops.
        assertEquals(Integer.valueOf(-62), monitor.blePeakDbm);
    }

    @Test
    public void serviceDestroyStopsMonitor() {
        connect("Doma", -80);
        start(true, false, 300);
        // The wake lock taken at start is still held. Destroying the service stops the monitor and
        // releases the lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(monitor.running);
        assertFalse(lock.isHeld());
    }

    @Test
    public void waitAnswersRetryAndFifthGivesUp() throws Exception {
        // The server answers wait ten times. Stepping up to 20 times shows the monitor retrying on
        // each wait and giving up after the fifth attempt, which leaves the board unlocked and
        // posts a failure notice.
        server.lockNearWaits = 10;
        connect("Doma", -55);
        start(true, false, 300);
        for (int i = 0; i < 20 && monitor.running; i++) {
            step();
        }
        assertEquals(5, lockNears());
        assertEquals(5, monitor.attempts);
        assertEquals(Boolean.TRUE, server.unlocked());
        assertTrue(notices(), notices().contains("Wifi, -55 dBm / Zámek se nepodařilo zamknout"));
    }

    @Test
    public void refusalShowsServerText() throws Exception {
        // A refusal ends the monitor after a single attempt and shows the server's text as the
        // notice body.
        server.lockNearRefusal = "Dveře jsou otevřené.";
        connect("Doma", -50);
        start(true, false, 300);
        step();
        assertEquals(1, lockNears());
        assertFalse(monitor.running);
        assertEquals(Boolean.TRUE, server.unlocked());
        assertTrue(notices(), notices().contains("Wifi, -50 dBm / Dveře jsou otevřené."));
    }

    @Test
    public void windowWithoutSampleOverThresholdReportsSummary() throws Exception {
        // a strong foreign network does not count; the home one is only in the scan, below -60
        connect("Soused", -50);
        // The home network appears only in a scan, at -75 dBm, with a timestamp of now in
        // microseconds since boot.
        android.net.wifi.ScanResult home = new android.net.wifi.ScanResult();
        home.SSID = "Doma";
        home.level = -75;
        home.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(home));
        start(true, false, 1);
        // The test sleeps past the 1 s hold window so that the following step finds the window
        // over.
        Thread.sleep(1100);
        step();
        assertFalse(monitor.running);
        assertEquals(0, lockNears());
        String log = ObserverUtils.openSecurePrefs(app, "flatlock_observer").getString("log", "");
        // With no sample at or over the threshold, the window ends with a log summary naming the
        // peak and its source, plus a Nezamčeno notice.
        assertTrue(log, log.contains("konec: wifi nejvic -75 dBm (sken), prah neprekrocen"));
        assertTrue(notices(), notices().contains("Nezamčeno: wifi -75 dBm"));
    }
}
