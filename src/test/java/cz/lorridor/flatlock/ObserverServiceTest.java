/*
 * Tests the background observer that watches the way home and unlocks on arrival, driving it with
 * simulated GPS fixes, network callbacks, broadcasts and notification actions. Each test logs in
 * and sets the door at LAT/LON through the channel. enable() then builds ObserverService from the
 * intent the app sent. Robolectric only records started services, so the test hands the service
 * later intents itself. Progress is read from the saved ObserverSnapshot, from the server's
 * unlocked state and request log, and from notifications by id. Time moves only when the main
 * looper is idled, and awaitExecutor() waits out work the service ran on its executor.
 */
package cz.lorridor.flatlock;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import androidx.work.WorkManager;

import org.robolectric.RuntimeEnvironment;

import app.TestLockServer;
import app.channel.ObserverSnapshot;
import app.channel.ObserverState;
import app.channel.ObserverUtils;
import app.channel.ProximityMonitor;
import app.channel.ServerClient;

import com.google.android.gms.location.LocationServices;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import server.LockServer;

@RunWith(RobolectricTestRunner.class)
// the app's System.currentTimeMillis() follows Robolectric's clock
@Config(instrumentedPackages = {"app.channel", "cz.lorridor.flatlock"})
public class ObserverServiceTest {
    // The door position; fix() places each fix north of it.
    private static final double LAT = 50.08, LON = 14.42;
    private Application app;
    private LockServer server;
    private LocationManager lm;
    private ObserverService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestLockServer.start(app, false, null);
        TestLockServer.login(app);
        // Location permission and an enabled gps provider let the service request updates from the
        // LocationManager shadow.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled("gps", true);
        // Each test starts with no geofences registered, so disableStopsWatching sees only the one
        // enable adds, at index 0.
        ObserverUtils.removeGeofences(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Saves the door position with 5 m accuracy through the flatlock channel, as the UI would.
        call("savePosition", Map.of("lat", LAT, "lon", LON, "acc", 5.0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A method call from the Dart UI; answers the success value. */
    private Object call(String method, Map<String, ?> args) {
        Object[] out = new Object[1];
        // Sends straight into the handler on flatlock: the d override stores the value, and the a
        // and b overrides fail the test. out[0] is read right after send returns, so a handler
        // that answered later would yield null here.
        MethodChannel.send("flatlock", new MethodCall(method, args), new MethodChannel.Result() {
            public void d(Object r) { out[0] = r; }
            public void a(String c, String m, Object d) { fail(c + " " + m); }
            public void b() { fail("notImplemented"); }
        });
        return out[0];
    }

    /** enable, then the service started from the intent the app sent. */
    private Map<?, ?> enable() {
        Map<?, ?> answer = (Map<?, ?>) call("enable", Map.of());
        // the watchdog's first run starts it too
        shadowOf(WorkManager.getInstance(app).looper()).idle();
        // Takes the first started-service intent and clears the rest, so later checks see only new
        // starts.
        Intent start = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        assertEquals(ObserverService.class.getName(), start.getComponent().getClassName());
        // create() then startCommand(0, 1) runs onStartCommand with startId 1;
        // deliverStartedIntent later uses startId 2.
        service = Robolectric.buildService(ObserverService.class, start).create().startCommand(0, 1).get();
        return answer;
    }

    private ObserverSnapshot state() {
        return ObserverUtils.loadObserverState(app);
    }

    /** A fix northM metres north of the door, 61 s after the last. */
    private void fix(double northM) {
        fix(northM, 61);
    }

    private void fix(double northM, int afterS) {
        // Advances the main looper clock by afterS before delivering, so timers the service set in
        // the meantime fire first.
        idleMain(Duration.ofSeconds(afterS));
        Location l = new Location("gps");
        // 111195 m is about one degree of latitude, so 1000 m north adds about 0.009 degrees; the
        // longitude stays at the door's.
        l.setLatitude(LAT + northM / 111195.0);
        l.setLongitude(LON);
        l.setAccuracy(5f);
        // The fix's wall-clock and elapsed-realtime stamps come from Robolectric's clocks, so it
        // reads as a fresh fix.
        l.setTime(ShadowSystem.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idleMain(Duration.ZERO);
    }

    private void idleMain(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private void awaitExecutor() throws Exception {
        // Queues a no-op on the service's executor and waits up to 10 s for it, then runs whatever
        // finished work posted to the main and WorkManager loopers.
        service.executor.submit(() -> { }).get(10, SECONDS);
        idleMain(Duration.ZERO);
        shadowOf(WorkManager.getInstance(app).looper()).idle();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String title(int id) {
        Notification n = notification(id);
        // Null when no notification with that id is posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** The service handles the intent a receiver sent it. */
    private void deliverStartedIntent() {
        // Passes the next recorded start intent to onStartCommand, because Robolectric only
        // records the start.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    }

    private void store(ObserverSnapshot s) {
        // Fails the test if saving the snapshot reports false.
        assertTrue(ObserverUtils.saveObserverState(app, s));
    }

    @Test
    public void enableWatchesTheWayHomeAndUnlocksOnArrival() throws Exception {
        Map<?, ?> answer = enable();
        assertEquals("SPLNENO", answer.get("state"));
        assertEquals("čeká, až odejdeš", answer.get("lastResult"));
        fix(1000);
        assertEquals("one far fix is no departure", ObserverState.SPLNENO, state().state);
        // A second far fix 61 s later counts as leaving, which gives PRYC.
        fix(1000);
        assertEquals(ObserverState.PRYC, state().state);
        // A fix 150 m out starts the approach (BLIZIM_SE); the 10 m fix reaches the door, and the
        // unlock runs on the executor.
        fix(150);
        assertEquals(ObserverState.BLIZIM_SE, state().state);
        fix(10);
        awaitExecutor();
        assertEquals(Boolean.TRUE, server.unlocked());
        // Auto-lock above 290 s fits a hold of about 300 s, and the watch returns to SPLNENO.
        assertTrue(server.autoLockInS() > 290);
        assertEquals(ObserverState.SPLNENO, state().state);
        assertEquals("Odemčeno na 5 min", title(4202));
    }

    @Test
    public void destroyedWhileUnlockingStartsNothingAgain() throws Exception {
        // With blizko on, the three fixes that follow bring the state to BLIZIM_SE.
        call("settings", Map.of("blizko", true));
        enable();
        fix(1000);
        fix(1000);
        fix(150);
        // the status check waits on the executor until the service is gone
        CountDownLatch gate = new CountDownLatch(1);
        // This blocking task holds the executor, so the work from the 10 m fix waits behind it
        // until after onDestroy.
        service.executor.execute(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        fix(10);
        service.onDestroy();
        gate.countDown();
        // awaitTermination returning true shows that onDestroy shut the executor down and the
        // queued work then finished.
        assertTrue(service.executor.awaitTermination(10, SECONDS));
        idleMain(Duration.ZERO);
        // The late work still unlocked the board and saved SPLNENO, but it left no location
        // listener and no running proximity monitor.
        assertEquals(Boolean.TRUE, server.unlocked());
        assertEquals(ObserverState.SPLNENO, state().state);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(((ProximityMonitor) service.proximityMonitor.getValue()).running);
    }

    /** Arrival at the door from a stored approach, with the given board and day. */
    private void arriveWith(int commandsToday) throws Exception {
        ObserverSnapshot s = state();
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; the 9th day of the fourth month of year Y
        // gives Y*10000 + 400 + 9.
        int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
        // Writes a BLIZIM_SE snapshot with the stored door position and settings, the current
        // time, today's key and commandsToday, so a single 10 m fix is an arrival.
        store(new ObserverSnapshot(true, ObserverState.BLIZIM_SE, s.lockLat, s.lockLon, s.settings, 0, 0, 0,
                ShadowSystem.currentTimeMillis(), 0, 0, 0, 0, 0, 0, 0, 0, today, commandsToday, 150.0, 0, 5f, null));
        fix(10);
        awaitExecutor();
    }

    @Test
    public void arrivalMeetsTheBoardAsItIsAndTheDailyLimit() throws Exception {
        enable();
        // already unlocked for long: no command
        ServerClient.INSTANCE.unlock(app, 600);
        // Cleared so that only requests made during the arrival are checked.
        server.requests.clear();
        arriveWith(0);
        // With 600 s left, no unlock is sent and notification 4202 reports the board as already
        // open.
        assertFalse(server.requests.contains("unlock"));
        assertEquals("Bylo už odemčeno", title(4202));
        assertEquals(ObserverState.SPLNENO, state().state);
        // about to lock: unlocked again for holdSeconds
        ServerClient.INSTANCE.unlock(app, 30);
        arriveWith(1);
        // With only 30 s left, the arrival unlocks again for the hold, pushing auto-lock past 290
        // s.
        assertTrue(server.autoLockInS() > 290);
        assertEquals("Prodlouženo na 5 min", title(4202));
        // the eleventh arrival today
        server.requests.clear();
        arriveWith(10);
        // With ten commands already counted for today, the arrival sends no request at all, and
        // the notification text cites the count of ten.
        assertTrue(server.requests.toString(), server.requests.isEmpty());
        assertTrue(notification(4202).extras.getString(Notification.EXTRA_TEXT).contains("10 automatických"));
    }

    @Test
    public void promptAndNotificationActions() throws Exception {
        // With auto false, arrival posts prompt 4203 instead of unlocking, and the state stays
        // BLIZIM_SE.
        call("settings", Map.of("auto", false));
        enable();
        fix(1000);
        fix(1000);
        fix(150);
        fix(10);
        awaitExecutor();
        assertEquals("Jsi doma", title(4203));
        assertEquals(ObserverState.BLIZIM_SE, state().state);
        assertNotEquals(Boolean.TRUE, server.unlocked());
        Notification.Action[] actions = notification(4203).actions;
        // skip ends the approach
        new ObserverActionReceiver().onReceive(app, shadowOf(actions[1].actionIntent).getSavedIntent());
        // The receiver only starts the service; this call feeds that intent to it.
        deliverStartedIntent();
        assertEquals(ObserverState.SPLNENO, state().state);
        // unlock now
        new ObserverActionReceiver().onReceive(app, shadowOf(actions[0].actionIntent).getSavedIntent());
        deliverStartedIntent();
        awaitExecutor();
        assertEquals(Boolean.TRUE, server.unlocked());
        // the status notification's turn-off
        Notification status = ObserverUtils.buildStatusNotification(app, state());
        // The status notification's first action turns watching off and stops ObserverService.
        new ObserverActionReceiver().onReceive(app, shadowOf(status.actions[0].actionIntent).getSavedIntent());
        assertFalse(state().enabled);
        assertEquals(ObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private Network wifi(int id, String ssid) {
        // Builds a network whose capabilities carry a WifiInfo with the given SSID, and passes
        // both to the callback the service registered.
        Network net = ShadowNetwork.newInstance(id);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).setTransportInfo(info);
        service.networkCallback.onAvailable(net);
        service.networkCallback.onCapabilitiesChanged(net, caps);
        return net;
    }

    @Test
    public void homeWifiLostAndBack() throws Exception {
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Domov");
        // The connection is Domov when enable runs, and enable saves it as the home Wi-Fi.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(home);
        call("settings", Map.of("pip", true));
        // Clears notifications so that the later checks on 4205 see only new ones.
        app.getSystemService(NotificationManager.class).cancelAll();
        enable();
        assertEquals("Domov", ObserverUtils.getSavedWifiHome(app));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(service.networkCallback));
        Network net = wifi(7, "Domov");
        assertEquals(ObserverState.SPLNENO, state().state);
        // lost at home: a fix is asked for, the notice follows 5 s later
        service.networkCallback.onLost(net);
        // No Wi-Fi connection remains; fix(30, 0) answers the requested fix at 30 m from the door,
        // with no delay.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(null);
        fix(30, 0);
        assertTrue(ObserverUtils.openSecurePrefs(app, "flatlock_observer").getString("log", "").contains("wifi/"));
        // The loss is logged, but notice 4205 appears only 5 s later, and it then cites the 30 m
        // distance.
        assertNull(title(4205));
        idleMain(Duration.ofSeconds(5));
        assertTrue(notification(4205).extras.getString(Notification.EXTRA_TEXT).contains("asi 30 m"));
        // back while away: an arrival
        ObserverUtils.saveObserverState(app, ObserverSnapshot.copy(state(), false, ObserverState.PRYC, null,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, null, 0x7FFFFD));
        // Reconnecting to Domov from PRYC unlocks the board and returns the state to SPLNENO.
        wifi(8, "Domov");
        awaitExecutor();
        assertEquals(Boolean.TRUE, server.unlocked());
        assertEquals(ObserverState.SPLNENO, state().state);
    }

    @Test
    public void geofenceExitMovesHomeToAway() {
        enable();
        Parcel p = Parcel.obtain();
        // Marshals a geofence parcel and puts its bytes in the list under Play services'
        // geofence_list extra; transition 2 is Play services' exit transition.
        new L0.q_2("flatlock_domov", LAT, LON, 400f, 3).writeToParcel(p, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(p.marshall());
        p.recycle();
        Intent exit = new Intent().putExtra("com.google.android.location.intent.extra.transition", 2)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        // The receiver only starts the service with udalost set to geofence_exit; delivering that
        // intent moves the state to PRYC.
        new ObserverGeofenceReceiver().onReceive(app, exit);
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals("geofence_exit", start.getStringExtra("udalost"));
        deliverStartedIntent();
        assertEquals(ObserverState.PRYC, state().state);
    }

    @Test
    public void locationOffWaitsForLocation() {
        enable();
        shadowOf(lm).setProviderEnabled("gps", false);
        // Turning gps off and broadcasting MODE_CHANGED sets CEKA_NA_POLOHU.
        app.sendBroadcast(new Intent("android.location.MODE_CHANGED"));
        idleMain(Duration.ZERO);
        assertEquals(ObserverState.CEKA_NA_POLOHU, state().state);
        // on again: no updates while waiting, one fix moves it on
        shadowOf(lm).setProviderEnabled("gps", true);
        app.sendBroadcast(new Intent("android.location.MODE_CHANGED"));
        idleMain(Duration.ZERO);
        // Once location is back, the service uses ObserverUtils.currentProfile with a single
        // listener; the 20 m fix moves it to DOMA and to a different request.
        assertSame(ObserverUtils.currentProfile, service.currentRequest);
        assertEquals("only the single fix", 1, shadowOf(lm).getLocationUpdateListeners().size());
        fix(20, 0);
        assertEquals(ObserverState.DOMA, state().state);
        assertNotSame(ObserverUtils.currentProfile, service.currentRequest);
    }

    @Test
    public void bootAndWatchdogRestartWatching() throws Exception {
        enable();
        WorkManager work = WorkManager.getInstance(app);
        // Cancels the watchdog and clears recorded starts, so the boot receiver's restart and
        // re-enqueue can be observed.
        work.cancelUniqueWork("flatlock_observer_watchdog");
        shadowOf(app).clearStartedServices();
        new ObserverBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ObserverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(work.pendingNames().contains("flatlock_observer_watchdog"));
        // the watchdog's run starts the service while watching is on
        shadowOf(work.looper()).idle();
        assertNotNull(shadowOf(app).getNextStartedService());
        // and not once it is off
        store(ObserverSnapshot.copy(state(), false, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, null, 0x7FFFFE));
        // Queues ObserverWatchdogWorker once more under the name w; with watching saved as off,
        // the run starts no service.
        work.enqueueUniqueWork("w", 1, (N.u_2) new N.t_2(ObserverWatchdogWorker.class).a());
        shadowOf(work.looper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void disableStopsWatching() {
        enable();
        // enable registered the flatlock_domov geofence.
        assertEquals("flatlock_domov", LocationServices.getGeofencingClient(app).getRegistered().get(0).b);
        Map<?, ?> answer = (Map<?, ?>) call("disable", Map.of());
        // disable answers enabled false, removes every registered geofence, stops the service and
        // cancels the watchdog.
        assertEquals(false, answer.get("enabled"));
        assertTrue(LocationServices.getGeofencingClient(app).getRegistered().isEmpty());
        assertEquals(ObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(WorkManager.getInstance(app).pendingNames().contains("flatlock_observer_watchdog"));
    }
}
