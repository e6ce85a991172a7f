/*
 * Robolectric tests that drive MainActivity's flatlock method channel the way the Dart side does.
 * Each test builds a fresh activity, sends MethodCalls through the static MethodChannel.send and
 * checks the recorded answer, along with shadow Wi-Fi, Bluetooth, notification and activity-start
 * state. setUp clears the default uncaught-exception handler so the activity installs its crash
 * reporter, which the pad test needs. tearDown puts the previous handler back so later tests see
 * the handler they started with.
 */
package app.channel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import cz.lorridor.flatlock.MainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

/** The method channel's jobs, called as the Dart UI calls them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";

    /** Records the answers of one call. */
    static final class Answer implements MethodChannel.Result {
        /**
         * count goes up on every answer of any kind. A test can therefore check that a call was
         * answered exactly once, or not yet at all.
         */
        Object value;
        String error;
        boolean notImplemented;
        int count;

        public void d(Object v) { value = v; count++; }
        public void a(String code, String message, Object details) { error = code; count++; }
        public void b() { notImplemented = true; count++; }
    }

    /**
     * Arguments come as alternating keys and values, so an odd count throws
     * ArrayIndexOutOfBoundsException. A call with no arguments still sends an empty map rather
     * than null.
     */
    static Answer call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        Answer answer = new Answer();
        // The answer can come after send returns, so the returned Answer may still be empty at
        // this point.
        MethodChannel.send("flatlock", new MethodCall(method, args), answer);
        return answer;
    }

    private Application app;
    private MainActivity activity;
    private Thread.UncaughtExceptionHandler savedHandler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        ObserverUtils.crashReporterInstalled = false; // so onCreate installs the CrashReporter
        // lastWifiScanMs is static and outlives a single test, so it is zeroed before each one.
        LockChannelHandler.lastWifiScanMs = 0;
        // setup() takes the activity through its lifecycle to the resumed state, so the channel
        // handler exists before the first call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    private Map<?, ?> state() {
        return (Map<?, ?>) call("state").value;
    }

    private void connectWifi(String ssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void stateAndPermissionsAnswerAndUnknownIsNotImplemented() {
        Map<?, ?> s = state();
        assertEquals(false, s.get("enabled"));
        assertEquals("DOMA", s.get("state"));
        assertEquals(400, s.get("okruh"));
        assertEquals(false, ((Map<?, ?>) call("permissions").value).get("location"));
        shadowOf(app).grantPermissions(FINE);
        assertEquals(true, ((Map<?, ?>) call("permissions").value).get("location"));
        assertTrue(call("foo").notImplemented);
    }

    @Test
    public void settingsSavedWithinRulesElseNeplatne() {
        assertNull(call("settings", "okruh", 300, "prah", 100).error);
        assertEquals(300, state().get("okruh"));
        assertEquals(100, state().get("prah"));
        // 101 × 3 > 300: refused, the saved value stays
        assertEquals("neplatne", call("settings", "prah", 101).error);
        assertEquals(100, state().get("prah"));
    }

    @Test
    public void vychoziRestoresDefaults() {
        call("settings", "okruh", 300, "prah", 100, "hold", 120);
        // vychozi answers with the restored settings map. A later state call shows hold back at
        // 300 as well.
        Map<?, ?> s = (Map<?, ?>) call("vychozi").value;
        assertEquals(400, s.get("okruh"));
        assertEquals(40, s.get("prah"));
        assertEquals(300, state().get("hold"));
    }

    @Test
    public void savePositionIsShownByState() {
        // Wi-Fi is connected first so that savePosition can record this network as home, as the
        // state check below shows.
        connectWifi("Doma", -50);
        call("savePosition", "lat", 50.08, "lon", 14.42, "acc", 5.0);
        Map<?, ?> s = state();
        assertEquals(50.08, s.get("lat"));
        assertEquals(14.42, s.get("lon"));
        assertEquals(5.0f, s.get("savedAccM"));
        assertEquals("telefon", s.get("polohaZdroj"));
        assertEquals("Doma", s.get("wifi")); // a phone position marks the Wi-Fi as home
        call("savePosition", "lat", 50.0, "lon", 14.0, "zdroj", "server");
        assertEquals("server", state().get("polohaZdroj"));
    }

    @Test
    public void enableWithoutPositionAnswersBezPolohy() {
        assertEquals("bez_polohy", call("enable").error);
        assertEquals(false, state().get("enabled"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void requestPermissionAnswersAfterResultAndRefusesSecond() {
        // The first location request is held: its Answer stays empty until
        // onRequestPermissionsResult runs. A second request made meanwhile is refused with ceka.
        Answer first = call("requestPermission", "which", "location");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7101, request.requestCode);
        assertArrayEquals(new String[]{FINE, COARSE}, request.requestedPermissions);
        assertEquals("ceka", call("requestPermission", "which", "location").error);
        assertEquals(0, first.count);
        shadowOf(app).grantPermissions(FINE, COARSE);
        // Delivering the result under the same request code answers the held call with the fresh
        // permission map.
        activity.onRequestPermissionsResult(7101, request.requestedPermissions, new int[]{0, 0});
        assertEquals(true, ((Map<?, ?>) first.value).get("location"));
        // answered, so an unknown request is answered at once again
        assertNotNull(call("requestPermission", "which", "nic").value);
    }

    @Test
    public void wifiSilaReportsConnectionAndStrongestFreshScan() {
        connectWifi("Doma", -55);
        long now = SystemClock.elapsedRealtime();
        // Measured against now, -70 is 1 s old, -50 is 65432 ms old, and -30 is 400 s old, past
        // the 5 min limit. Jina is another network. The strongest fresh home reading is therefore
        // -50, and its age of 65432 ms shows as 65 s.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(List.of(
                scan("Doma", -70, now - 1000), scan("Doma", -50, now - 65432),
                scan("Doma", -30, now - 400000), scan("Jina", -20, now)));
        Map<?, ?> r = (Map<?, ?>) call("wifiSila").value;
        assertEquals("Doma", r.get("ssid"));
        assertEquals(-55, r.get("rssi"));
        assertEquals(true, r.get("domaci"));
        assertEquals(-50, r.get("sken")); // -30 is older than 5 min
        assertEquals(65, r.get("skenStariS"));
        // a saved home network other than the connected one is the one looked up
        ObserverUtils.saveWifiHome(app, "Jina");
        r = (Map<?, ?>) call("wifiSila").value;
        assertEquals(false, r.get("domaci"));
        assertEquals(-20, r.get("sken"));
    }

    private static ScanResult scan(String ssid, int level, long atMs) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        // ScanResult.timestamp is in microseconds since boot, hence the milliseconds multiplied by
        // 1000.
        r.timestamp = atMs * 1000;
        return r;
    }

    private static Map<?, ?> ble() {
        return (Map<?, ?>) call("bleSila").value;
    }

    @Test
    public void bleSilaScansAndGivesReason() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Reasons are checked in order: missing scan permission first, then Bluetooth switched
        // off.
        assertEquals("chybí oprávnění Zařízení v okolí", ble().get("duvod"));
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN");
        shadowOf(adapter).setEnabled(false);
        assertEquals("Bluetooth vypnutý", ble().get("duvod"));
        shadowOf(adapter).setEnabled(true);
        // our beacon (maker 741, prefix FLK) in range, seen once the scan starts
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(
                adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(new byte[]{6, -1, (byte) 0xE5, 2, 0x46, 0x4C, 0x4B}), -70, 0));
        // With permission granted and the adapter on, this call starts a scan and gives no reason.
        // The queued scan result reaches the handler only after the main looper idles.
        assertNull(ble().get("duvod"));
        shadowOf(Looper.getMainLooper()).idle();
        Map<?, ?> r = ble();
        assertEquals(-70, r.get("rssi"));
        assertEquals(0, r.get("stariS"));
        // 5 s without a call stops the scan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(activity.permissionHandler.bleScanning);
    }

    @Test
    public void logReturnsObserverLog() {
        assertEquals("", call("log").value);
        // Log entries come back joined by newlines, and an empty log comes back as an empty
        // string.
        ObserverUtils.appendObserverLog(app, "a");
        ObserverUtils.appendObserverLog(app, "b");
        assertEquals("a\nb", call("log").value);
    }

    @Test
    public void zkouskaShowsSampleArrival() {
        call("zkouska");
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Odemčeno na 5 min", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void padReturnsCrashRecordOnce() throws Exception {
        // The thread dies with an uncaught exception, which reaches the crash reporter installed
        // in onCreate. That reporter keeps a record with the thread name and stack trace.
        Thread thread = new Thread(() -> { throw new IllegalStateException("bum"); }, "pokus");
        thread.start();
        thread.join();
        String record = (String) call("pad").value;
        assertTrue(record, record.contains(", vlákno pokus\njava.lang.IllegalStateException: bum\n  at "));
        // The record is handed out only once, so the next pad call returns null.
        assertNull(call("pad").value);
    }

    @Test
    public void openSettingsStartsTheScreenAsked() {
        call("openSettings", "which", "battery");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        call("openSettings", "which", "location");
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // With no which argument, the call opens the app details page for this package and is
        // answered exactly once.
        Answer other = call("openSettings");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:cz.lorridor.flatlock", details.getDataString());
        assertEquals(1, other.count);
    }
}
