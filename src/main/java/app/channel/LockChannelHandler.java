/*
 * Bridges calls arriving over a Flutter method channel to Android services for a door-lock
 * observer, reading and writing the observer's encrypted preferences, geofences, background work
 * and Bluetooth and Wi-Fi readings. The first constructor serves dispatchCall, which needs an
 * Activity in activity, the main-thread Handler and a lazily built BLE scanner. The second
 * constructor stores unrelated binding objects in the same fields, for onConnectionFailed and
 * forwardEvent. Most mutating branches save state first, then re-register geofences or broadcast a
 * command, and finally pass a freshly read getState map to result.d, so Flutter sees what was
 * actually stored.
 */
package app.channel;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.work.WorkManager;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.observer.ObserverBroadcasts;
import app.tasks.BleTimeoutTask;

import cz.lorridor.flatlock.LockFetchWorker;
import cz.lorridor.flatlock.MainActivity;
import cz.lorridor.flatlock.ObserverService;
import cz.lorridor.flatlock.ObserverWatchdogWorker;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Obsluha volání z Flutteru: oprávnění, poloha dveří, nastavení a stav hlídání.
 * Pole mají podle použitého konstruktoru různý obsah.
 */
public final class LockChannelHandler implements MethodChannel.MethodCallHandler, OnConnectionFailedListener {

    /**
     * Holds a MainActivity with the first constructor and the activity binding with the second;
     * dispatchCall and replyWithPermissions cast it to Activity, so they need the first
     * constructor.
     */
    public final Object activity;
    /**
     * Main-looper Handler with the first constructor, null with the second. The bleSila branch
     * schedules the BLE timeout on it.
     */
    public Object handler;
    /**
     * True once the last startScan call reported success. bleSila starts a new scan only when this
     * is false or the scanner has a lastError.
     */
    public boolean bleScanning;
    /**
     * With the first constructor, this is the MethodChannel.Result of the one permission request
     * still waiting for an answer, or null. With the second constructor, it holds the channel key
     * that forwardEvent looks up.
     */
    public Object pendingPermissionResult;
    /**
     * Kotlin Lazy around the BLE scanner (first constructor only). The scanner is not created
     * until latestBle is first called.
     */
    public Object bleHolder;

    /** Čas posledního spuštěného skenu wifi; sken se spouští nejvýš jednou za 32 sekund. */
    public static volatile long lastWifiScanMs = 0;

    /**
     * With the first constructor, the Runnable that bleSila posts 5 seconds after each poll. With
     * the second, the binding object used by onConnectionFailed and forwardEvent.
     */
    public final Object bleTimeoutTask;

    /**
     * Activity-side constructor used by dispatchCall. The handler is bound to the main looper, so
     * the posted BLE timeout runs on the UI thread.
     */
    public LockChannelHandler(MainActivity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        this.bleHolder = LazyKt.lazy(new ComponentFactory(1, this));
        this.bleTimeoutTask = new BleTimeoutTask(5, this);
    }

    /**
     * Forces the lazy holder, so the first call builds the scanner and later calls reuse the same
     * instance. Throws ClassCastException on an instance from the second constructor, where
     * bleHolder is null.
     */
    public BleScanner latestBle() {
        return (BleScanner) ((Lazy) this.bleHolder).getValue();
    }

    /**
     * Binding-side constructor. handler and bleHolder stay null, so bleSila and latestBle cannot
     * run on instances made this way.
     */
    public LockChannelHandler(z0.e_2 binding, y0.c_2 activityBinding, z0.b_2 channelKey) {
        this.bleTimeoutTask = binding;
        this.handler = null;
        this.bleHolder = null;
        this.bleScanning = false;
        this.activity = activityBinding;
        this.pendingPermissionResult = channelKey;
    }

    /**
     * Builds a fixed seven-entry map of booleans. A permission counts as granted when
     * checkSelfPermission returns 0, which is PERMISSION_GRANTED. Permissions that do not exist
     * below a given SDK level are reported as true without a check: for example, on SDK 30
     * "notifications" (33+) and "bluetooth" (31+) are true, while "background" (29+) is really
     * checked.
     */
    public static Map getPermissionStatus(Context context) {
        Pair[] namedValues = new Pair[7];
        boolean locationGranted = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
        Pair location = new Pair("location", Boolean.valueOf(locationGranted));
        int sdk = Build.VERSION.SDK_INT;
        boolean backgroundGranted = sdk < 29 || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0;
        Pair background = new Pair("background", Boolean.valueOf(backgroundGranted));
        boolean notificationsGranted = sdk < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0;
        Pair notifications = new Pair("notifications", Boolean.valueOf(notificationsGranted));
        boolean bluetoothGranted = sdk < 31 || ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == 0;
        Pair bluetooth = new Pair("bluetooth", Boolean.valueOf(bluetoothGranted));
        // A missing BluetoothManager or adapter yields bluetoothOn false rather than an exception.
        BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        boolean bluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        Pair bluetoothOn = new Pair("bluetoothOn", Boolean.valueOf(bluetoothEnabled));
        boolean ignoringBatteryOptimizations = context.getSystemService(PowerManager.class)
                .isIgnoringBatteryOptimizations(context.getPackageName());
        Pair battery = new Pair("battery", Boolean.valueOf(ignoringBatteryOptimizations));
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        // Location counts as enabled when either the GPS or the network provider is on, and is
        // false when no LocationManager is available.
        boolean locationEnabled = locationManager != null
                && (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network"));
        namedValues[0] = location;
        namedValues[1] = background;
        namedValues[2] = notifications;
        namedValues[3] = bluetooth;
        namedValues[4] = bluetoothOn;
        namedValues[5] = battery;
        namedValues[6] = new Pair("locationEnabled", Boolean.valueOf(locationEnabled));
        return MapsKt.mapOf(namedValues);
    }

    /**
     * Combines the stored observer snapshot with extra keys read straight from the
     * "flatlock_observer" secure preferences. Missing saved accuracy and timestamp come back as 0,
     * and a missing position source comes back as "telefon". serviceRunning is true only when
     * ObserverService is found among the running services.
     */
    public static Map getState(Context context) {
        ObserverSnapshot snapshot = ObserverUtils.loadObserverState(context);
        ObserverSettings observerSettings = snapshot.settings;
        Pair enabled = new Pair("enabled", snapshot.enabled);
        Pair state = new Pair("state", snapshot.state.name());
        Pair lat = new Pair("lat", snapshot.lockLat);
        Pair lon = new Pair("lon", snapshot.lockLon);
        Pair savedAccM = new Pair("savedAccM", Float.valueOf(ObserverUtils.openSecurePrefs(context, "flatlock_observer").getFloat("lock_acc_m", 0.0f)));
        Pair savedAtMs = new Pair("savedAtMs", Long.valueOf(ObserverUtils.openSecurePrefs(context, "flatlock_observer").getLong("saved_at_ms", 0L)));
        String positionSource = ObserverUtils.openSecurePrefs(context, "flatlock_observer").getString("poloha_zdroj", null);
        if (positionSource == null) {
            positionSource = "telefon";
        }
        Pair polohaZdroj = new Pair("polohaZdroj", positionSource);
        Pair okruh = new Pair("okruh", observerSettings.radiusM);
        Pair prah = new Pair("prah", observerSettings.thresholdM);
        Pair hold = new Pair("hold", observerSettings.holdSeconds);
        Pair auto = new Pair("auto", observerSettings.autoUnlock);
        Pair pip = new Pair("pip", observerSettings.wifiPairing);
        Pair prichod = new Pair("prichod", observerSettings.announceArrival);
        Pair blizko = new Pair("blizko", observerSettings.nearWifi);
        Pair blizkoDbm = new Pair("blizkoDbm", observerSettings.nearWifiDbm);
        Pair blizkoBle = new Pair("blizkoBle", observerSettings.nearBle);
        Pair blizkoBleDbm = new Pair("blizkoBleDbm", observerSettings.nearBleDbm);
        Pair wifi = new Pair("wifi", ObserverUtils.getSavedWifiHome(context));
        Pair distanceM = new Pair("distanceM", snapshot.lastDistanceM);
        Pair lastFixAtMs = new Pair("lastFixAtMs", snapshot.lastFixAtMs);
        Pair lastAccM = new Pair("lastAccM", snapshot.lastAccM);
        Pair lastResult = new Pair("lastResult", snapshot.lastResult);
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        boolean serviceRunning = false;
        if (activityManager != null) {
            // Integer.MAX_VALUE asks for every running service entry, so the search is not cut
            // short by a list limit.
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iterator = runningServices.iterator();
            while (iterator.hasNext()) {
                if (ObserverService.class.getName().equals(iterator.next().service.getClassName())) {
                    serviceRunning = true;
                    break;
                }
            }
        }
        return MapsKt.mapOf(new Pair[]{enabled, state, lat, lon, savedAccM, savedAtMs, polohaZdroj, okruh, prah, hold, auto, pip, prichod, blizko, blizkoDbm, blizkoBle, blizkoBleDbm, wifi, distanceM, lastFixAtMs, lastAccM, lastResult, new Pair("serviceRunning", Boolean.valueOf(serviceRunning))});
    }

    /**
     * Does nothing when no request is pending. The pending result is cleared before replying, so
     * the next requestPermission call is accepted even if the reply itself throws.
     */
    public void replyWithPermissions() {
        MethodChannel.Result result = (MethodChannel.Result) this.pendingPermissionResult;
        if (result == null) return;
        this.pendingPermissionResult = null;
        Context applicationContext = ((Activity) this.activity).getApplicationContext();
        result.d(getPermissionStatus(applicationContext));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any Exception from a handler is returned as a "vyjimka" error carrying its text. A
        // failure while sending that error goes to ResultKt.createFailure. Throwables that are not Exceptions
        // are not caught here.
        try {
            dispatchCall(call, result);
        } catch (Exception exception) {
            try {
                result.a("vyjimka", exception.toString(), null);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
    }

    /**
     * Valid only on a binding-side instance, since it casts bleTimeoutTask to z0.e_2. The work is
     * posted through that object's m instead of running inline.
     */
    @Override
    public void onConnectionFailed(x0.a_2 event) {
        ((z0.e_2) bleTimeoutTask).m.post(new C2.i_2(18, this, event));
    }

    /**
     * Valid only on a binding-side instance. Looks up the key held in pendingPermissionResult in
     * the j of the binding held in bleTimeoutTask, and passes the event to p only when an entry
     * exists; otherwise the event is dropped.
     */
    public void forwardEvent(x0.a_2 event) {
        z0.o_2 channelEntry = (z0.o_2) ((z0.e_2) bleTimeoutTask).j.get((z0.b_2) pendingPermissionResult);
        if (channelEntry != null) {
            channelEntry.p(event);
        }
    }

    /**
     * Switches on the method name in call.d. A null name or any unlisted name falls through to
     * result.b(). Each handled branch returns by itself, and any exception thrown here reaches
     * onMethodCall's "vyjimka" handler.
     */
    public void dispatchCall(MethodCall call, MethodChannel.Result result) {
        Context applicationContext = ((Activity) this.activity).getApplicationContext();
        String method = (String) call.d;
        if (method != null) {
            switch (method) {
                case "openSettings": {
                    String which = (String) call.u("which");
                    // "battery" and "location" each open a dedicated system settings screen. Any
                    // other value, including null, opens this app's details screen.
                    Intent intent = "battery".equals(which) ? new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS") : "location".equals(which) ? new Intent("android.settings.LOCATION_SOURCE_SETTINGS") : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", ((Activity) this.activity).getPackageName(), null));
                    try {
                        ((Activity) this.activity).startActivity(intent);
                    } catch (Throwable th) {
                        // A failure to start the settings screen is swallowed, so result.d(null)
                        // is still reached and Flutter never sees the failure.
                        ResultKt.createFailure(th);
                    }
                    result.d(null);
                    return;
                }
                case "requestPermission": {
                    // Only one permission request may be pending at a time. A second call gets the
                    // "ceka" error and leaves the first request's result untouched.
                    if ((MethodChannel.Result) this.pendingPermissionResult != null) {
                        result.a("ceka", "Jiný dotaz na oprávnění ještě běží.", null);
                        return;
                    }
                    // The result is parked before the system dialog is shown. The branches below
                    // either show a dialog with request codes 7101–7104, leaving the result
                    // parked, or answer at once through replyWithPermissions.
                    this.pendingPermissionResult = result;
                    String which = (String) call.u("which");
                    if (which != null) {
                        switch (which) {
                            case "location":
                                ActivityCompat.requestPermissions((Activity) this.activity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 7101);
                                return;
                            case "background":
                                if (Build.VERSION.SDK_INT >= 29) {
                                    ActivityCompat.requestPermissions((Activity) this.activity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 7102);
                                    return;
                                } else {
                                    // Below SDK 29 background location is not a separate
                                    // permission, so the current status is returned immediately.
                                    // For example, on SDK 28 the parked result is cleared and
                                    // answered in the same call.
                                    replyWithPermissions();
                                    return;
                                }
                            case "notifications":
                                if (Build.VERSION.SDK_INT >= 33) {
                                    ActivityCompat.requestPermissions((Activity) this.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 7103);
                                    return;
                                } else {
                                    replyWithPermissions();
                                    return;
                                }
                            case "bluetooth":
                                if (Build.VERSION.SDK_INT >= 31) {
                                    ActivityCompat.requestPermissions((Activity) this.activity, new String[]{"android.permission.BLUETOOTH_SCAN"}, 7104);
                                    return;
                                } else {
                                    replyWithPermissions();
                                    return;
                                }
                            default:
                                break;
                        }
                    }
                    // A null or unrecognised "which" also gets an immediate status reply instead
                    // of a dialog.
                    replyWithPermissions();
                    return;
                }
                case "savePosition": {
                    Object latArgument = call.u("lat");
                    // "lat" and "lon" are cast to Number without a null check. A missing value
                    // throws, and the caller gets the "vyjimka" error instead of a save.
                    double latitude = ((Number) latArgument).doubleValue();
                    Object lonArgument = call.u("lon");
                    double longitude = ((Number) lonArgument).doubleValue();
                    // "acc" must arrive as a Double or be absent. Absent means 0 m accuracy is
                    // stored.
                    Double accuracy = (Double) call.u("acc");
                    float accuracyM = (float) (accuracy != null ? accuracy.doubleValue() : 0.0);
                    // Only the exact string "server" marks the position as server-sourced; any
                    // other value, including null, stores "telefon".
                    String source = !"server".equals(call.u("zdroj")) ? "telefon" : "server";
                    EncryptedSharedPreferences.Editor editor = (EncryptedSharedPreferences.Editor) ObserverUtils.openSecurePrefs(applicationContext, "flatlock_observer").edit();
                    editor.putFloat("lock_acc_m", accuracyM);
                    editor.putLong("saved_at_ms", System.currentTimeMillis());
                    editor.putString("poloha_zdroj", source);
                    ObserverUtils.putDoubleOrRemove(editor, "lock_lat", latitude);
                    ObserverUtils.putDoubleOrRemove(editor, "lock_lon", longitude);
                    // commit writes synchronously, so the loadObserverState and getState reads
                    // below already see the new position.
                    editor.commit();
                    // Only a position taken on the phone also records the currently connected
                    // Wi-Fi SSID as home, and only when an SSID is available.
                    if (source.equals("telefon")) {
                        String currentSsid = ObserverUtils.currentWifiSsid(applicationContext);
                        if (currentSsid != null) {
                            ObserverUtils.saveWifiHome(applicationContext, currentSsid);
                        }
                    }
                    // Geofences are refreshed only while observing is enabled, so saving a
                    // position while disabled registers nothing.
                    if (ObserverUtils.loadObserverState(applicationContext).enabled) {
                        ObserverUtils.addGeofences(applicationContext);
                    }
                    result.d(getState(applicationContext));
                    return;
                }
                case "pushAvailable": {
                    Object available;
                    try {
                        // FirebaseMessaging.getInstance throws when Firebase is not set up. Any
                        // Throwable is turned into a Result.Failure, which is reported as false.
                        FirebaseMessaging.getInstance();
                        available = Boolean.TRUE;
                    } catch (Throwable th) {
                        available = ResultKt.createFailure(th);
                    }
                    result.d((Boolean) (available instanceof Result.Failure ? Boolean.FALSE : available));
                    return;
                }
                case "state":
                    result.d(getState(applicationContext));
                    return;
                case "enable": {
                    ObserverSnapshot snapshot = ObserverUtils.loadObserverState(applicationContext);
                    // Enabling requires both stored coordinates; otherwise the caller gets
                    // "bez_polohy" and nothing is changed.
                    if (snapshot.lockLat != null && snapshot.lockLon != null) {
                        // Pokud se zapíná u dveří, uloží se aktuální wifi jako domácí.
                        if (!Boolean.FALSE.equals(call.u("uDveri"))) {
                            String currentSsid = ObserverUtils.currentWifiSsid(applicationContext);
                            if (currentSsid != null) {
                                ObserverUtils.saveWifiHome(applicationContext, currentSsid);
                            }
                        }
                        // First builds a copy in state SPLNENO with enabled false and the waiting
                        // message. The copy that is actually saved next flips enabled to true on
                        // top of it.
                        ObserverSnapshot waitingSnapshot = ObserverSnapshot.copy(snapshot, false, ObserverState.SPLNENO, null, 0L, 0, 0L, 0L, 0, 0L, 0, 0L, 0L, 0L, 0L, 0L, 0, 0, null, 0L, 0.0f, "čeká, až odejdeš", 4176285);
                        // Storage descriptions before and after the start, together with the
                        // read-backs, feed the diag text returned to Flutter and written to the
                        // observer log.
                        String storageBefore = ObserverUtils.describeStorage(applicationContext);
                        boolean saved = ObserverUtils.saveObserverState(applicationContext, ObserverSnapshot.copy(waitingSnapshot, true, null, null, 0L, 0, 0L, 0L, 0, 0L, 0, 0L, 0L, 0L, 0L, 0L, 0, 0, null, 0L, 0.0f, null, 8388606));
                        boolean enabledRightAfter = ObserverUtils.loadObserverState(applicationContext).enabled;
                        ObserverUtils.addGeofences(applicationContext);
                        TimeUnit timeUnit = TimeUnit.MINUTES;
                        // Periodic watchdog work every 15 minutes under a fixed unique name, so
                        // repeated enable calls do not stack multiple watchdogs.
                        N.C_2 watchdogBuilder = new N.z_2(ObserverWatchdogWorker.class, 15L, timeUnit);
                        Set contentUriTriggers = CollectionsKt.toSet(new LinkedHashSet<>());
                        watchdogBuilder.c.j = new N.d_2(1, false, false, false, false, -1L, -1L, contentUriTriggers);
                        N.A_2 watchdogRequest = (N.A_2) watchdogBuilder.a();
                        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork("flatlock_observer_watchdog", 2, watchdogRequest);
                        int initialState = ObserverService.WORK_ID;
                        ObserverBroadcasts.broadcastCommand(applicationContext, 6);
                        String diag = "zápis " + saved + ", čtení hned " + enabledRightAfter + ", po startu " + ObserverUtils.loadObserverState(applicationContext).enabled + ", soubor před " + storageBefore + ", po " + ObserverUtils.describeStorage(applicationContext);
                        // If enabled still reads false after the start steps, "enabled" is written
                        // directly once more. Both the commit outcome and a fresh read are
                        // appended to diag.
                        if (!ObserverUtils.loadObserverState(applicationContext).enabled) {
                            EncryptedSharedPreferences.Editor retryEditor = (EncryptedSharedPreferences.Editor) ObserverUtils.openSecurePrefs(applicationContext, "flatlock_observer").edit();
                            retryEditor.putBoolean("enabled", true);
                            diag = diag + "; znovu zápis " + retryEditor.commit() + ", čtení " + ObserverUtils.loadObserverState(applicationContext).enabled;
                        }
                        ObserverUtils.appendObserverLog(applicationContext, "zapnutí: " + diag);
                        // The caller gets the normal state map with one extra "diag" key.
                        result.d(MapsKt.plus(getState(applicationContext), new Pair("diag", diag)));
                        return;
                    }
                    result.a("bez_polohy", "Nejdřív ulož polohu dveří.", null);
                    return;
                }
                case "clearCredentials": {
                    // Every key in the secrets preferences is removed with a synchronous commit.
                    // Only "uploaded_token" is removed from the push preferences, and apply writes
                    // that change asynchronously.
                    EncryptedSharedPreferences.Editor secretsEditor = (EncryptedSharedPreferences.Editor) ObserverUtils.openSecurePrefs(applicationContext, "flatlock_secrets").edit();
                    secretsEditor.clear();
                    secretsEditor.commit();
                    EncryptedSharedPreferences.Editor pushEditor = (EncryptedSharedPreferences.Editor) ObserverUtils.openSecurePrefs(applicationContext, "flatlock_push").edit();
                    pushEditor.remove("uploaded_token");
                    pushEditor.apply();
                    result.d(null);
                    return;
                }
                case "wifiSila": {
                    String currentSsid = ObserverUtils.currentWifiSsid(applicationContext);
                    String homeSsid = ObserverUtils.openSecurePrefs(applicationContext, "flatlock_observer").getString("wifi_doma", null);
                    long now = System.currentTimeMillis();
                    // Throttles scans using the shared static timestamp across all instances. For
                    // example, last scan at 10000 ms and now 40000 ms gives 30000 < 32000, so no
                    // scan starts and the older results are used.
                    if (now - lastWifiScanMs >= 32000L) {
                        lastWifiScanMs = now;
                        ObserverUtils.startWifiScan(applicationContext);
                    }
                    // Scan results are searched for the saved home SSID when one exists, otherwise
                    // for the current SSID. With neither, sken and skenStariS are null.
                    String targetSsid = homeSsid == null ? currentSsid : homeSsid;
                    // 300000 ms limits the search to scan results from the last five minutes.
                    Pair strongestScan = targetSsid != null ? ObserverUtils.findStrongestScan(applicationContext, targetSsid, 300000L) : null;
                    Pair[] namedValues = new Pair[5];
                    namedValues[0] = new Pair("ssid", currentSsid);
                    namedValues[1] = new Pair("rssi", ObserverUtils.getWifiRssi(applicationContext));
                    // domaci is false without a current SSID. It is true when connected and either
                    // no home is saved or the current SSID equals it: current "A" with no home
                    // gives true, current "A" with home "B" gives false.
                    namedValues[2] = new Pair("domaci", Boolean.valueOf(!(currentSsid == null || (homeSsid != null && !currentSsid.equals(homeSsid)))));
                    namedValues[3] = new Pair("sken", strongestScan != null ? (Integer) strongestScan.getFirst() : null);
                    // The pair's second value is divided by 1000 with integer truncation, so 45500
                    // becomes 45.
                    namedValues[4] = new Pair("skenStariS", strongestScan != null ? Integer.valueOf((int) (((Number) strongestScan.getSecond()).longValue() / 1000)) : null);
                    result.d(MapsKt.mapOf(namedValues));
                    return;
                }
                case "vychozi": {
                    ObserverSnapshot snapshot = ObserverUtils.loadObserverState(applicationContext);
                    // Replaces the settings with fixed defaults. These pass the range checks in
                    // the settings branch: 400 and 40 keep 40 × 3 = 120 ≤ 400, 300 lies in 60–600,
                    // and -60 and -95 lie in their dBm ranges.
                    ObserverUtils.saveObserverState(applicationContext, ObserverSnapshot.copy(snapshot, false, null, new ObserverSettings(400, 40, 300, true, false, true, false, -60, false, -95), 0L, 0, 0L, 0L, 0, 0L, 0, 0L, 0L, 0L, 0L, 0L, 0, 0, null, 0L, 0.0f, null, 8388591));
                    // Uses the enabled flag read before saving. Geofences are removed and then
                    // added so they pick up the new radius, and only then is command 6 broadcast.
                    if (snapshot.enabled) {
                        ObserverUtils.removeGeofences(applicationContext);
                        ObserverUtils.addGeofences(applicationContext);
                        int initialState = ObserverService.WORK_ID;
                        ObserverBroadcasts.broadcastCommand(applicationContext, 6);
                    }
                    result.d(getState(applicationContext));
                    return;
                }
                case "bleSila": {
                    // A new scan starts when none is running or the scanner has a recorded error,
                    // so a failed scan is retried on the next poll.
                    if (!bleScanning || latestBle().lastError != null) {
                        bleScanning = latestBle().startScan(new ScanRequest(1));
                    }
                    ((Handler) handler).removeCallbacks((BleTimeoutTask) bleTimeoutTask);
                    ((Handler) handler).postDelayed((BleTimeoutTask) bleTimeoutTask, 5000L);
                    long lastSeenMs = latestBle().lastSeenMs;
                    Pair rssi = new Pair("rssi", latestBle().lastRssi);
                    // A lastSeenMs of 0 means nothing has been seen yet and gives null. Otherwise
                    // the age is truncated to whole seconds: seen 7300 ms ago gives 7.
                    Pair ageS = new Pair("stariS", lastSeenMs != 0L ? Integer.valueOf((int) ((System.currentTimeMillis() - lastSeenMs) / 1000)) : null);
                    String lastError = latestBle().lastError;
                    result.d(MapsKt.mapOf(new Pair[]{rssi, ageS, new Pair("duvod", lastError)}));
                    return;
                }
                case "zkouska":
                    // Shows the same hint that the settings branch shows when prichod is switched
                    // on, and returns null.
                    ObserverUtils.showGarminHint(applicationContext);
                    result.d(null);
                    return;
                case "log": {
                    EncryptedSharedPreferences observerPrefs = ObserverUtils.openSecurePrefs(applicationContext, "flatlock_observer");
                    String restored = observerPrefs.getString("_obnoveno", null);
                    // A stored "_obnoveno" text, when present, is placed on its own line before
                    // the log. A missing log becomes an empty string.
                    String prefix = restored == null ? "" : restored.concat("\n");
                    String log = observerPrefs.getString("log", "");
                    result.d(prefix.concat(log != null ? log : ""));
                    return;
                }
                case "pad": {
                    // Uses plain private SharedPreferences (mode 0) rather than the encrypted
                    // store.
                    SharedPreferences sharedPreferences = applicationContext.getApplicationContext().getSharedPreferences("pady", 0);
                    String lastCrash = sharedPreferences.getString("posledni", null);
                    // The stored value is removed with a synchronous commit as it is read, so each
                    // saved value is returned only once; later calls get null.
                    if (lastCrash != null) {
                        sharedPreferences.edit().remove("posledni").commit();
                    }
                    result.d(lastCrash);
                    return;
                }
                case "settings": {
                    ObserverSnapshot snapshot = ObserverUtils.loadObserverState(applicationContext);
                    // Each setting falls back to the stored value when its argument is missing.
                    // Numbers must arrive as Integer and flags as Boolean, or the cast throws and
                    // the caller gets "vyjimka".
                    Integer okruhArgument = (Integer) call.u("okruh");
                    int okruh = okruhArgument != null ? okruhArgument.intValue() : snapshot.settings.radiusM;
                    Integer prahArgument = (Integer) call.u("prah");
                    int prah = prahArgument != null ? prahArgument.intValue() : snapshot.settings.thresholdM;
                    Integer holdArgument = (Integer) call.u("hold");
                    int hold = holdArgument != null ? holdArgument.intValue() : snapshot.settings.holdSeconds;
                    Boolean autoArgument = (Boolean) call.u("auto");
                    boolean auto = autoArgument != null ? autoArgument.booleanValue() : snapshot.settings.autoUnlock;
                    Boolean pipArgument = (Boolean) call.u("pip");
                    boolean pip = pipArgument != null ? pipArgument.booleanValue() : snapshot.settings.wifiPairing;
                    Boolean prichodArgument = (Boolean) call.u("prichod");
                    boolean prichod = prichodArgument != null ? prichodArgument.booleanValue() : snapshot.settings.announceArrival;
                    Boolean blizkoArgument = (Boolean) call.u("blizko");
                    boolean blizko = blizkoArgument != null ? blizkoArgument.booleanValue() : snapshot.settings.nearWifi;
                    Integer blizkoDbmArgument = (Integer) call.u("blizkoDbm");
                    int blizkoDbm = blizkoDbmArgument != null ? blizkoDbmArgument.intValue() : snapshot.settings.nearWifiDbm;
                    Boolean blizkoBleArgument = (Boolean) call.u("blizkoBle");
                    boolean blizkoBle = blizkoBleArgument != null ? blizkoBleArgument.booleanValue() : snapshot.settings.nearBle;
                    Integer blizkoBleDbmArgument = (Integer) call.u("blizkoBleDbm");
                    int blizkoBleDbm = blizkoBleDbmArgument != null ? blizkoBleDbmArgument.intValue() : snapshot.settings.nearBleDbm;
                    ObserverSettings observerSettings = new ObserverSettings(okruh, prah, hold, auto, pip, prichod, blizko, blizkoDbm, blizkoBle, blizkoBleDbm);
                    // Allowed ranges are prah 20–150, okruh 200–500, hold 60–600, blizkoDbm -95 to
                    // -30 and blizkoBleDbm -100 to -30, and prah × 3 must not exceed okruh. For
                    // example, okruh 300 with prah 120 gives 360 > 300 and is rejected.
                    if (20 > prah || prah >= 151 || 200 > okruh || okruh >= 501 || 60 > hold || hold >= 601 || prah * 3 > okruh || -95 > blizkoDbm || blizkoDbm >= -29 || -100 > blizkoBleDbm || blizkoBleDbm >= -29) {
                        result.a("neplatne", "Okruh 200 až 500 m, práh aspoň třikrát menší než okruh, síla wifi mezi -95 a -30 dBm a zámku mezi -100 a -30 dBm.", null);
                        return;
                    }
                    ObserverUtils.saveObserverState(applicationContext, ObserverSnapshot.copy(snapshot, false, null, observerSettings, 0L, 0, 0L, 0L, 0, 0L, 0, 0L, 0L, 0L, 0L, 0L, 0, 0, null, 0L, 0.0f, null, 8388591));
                    // Reacts only when pip goes from off to on, using 1.5 × prah truncated to int:
                    // prah 40 gives 60.
                    if (pip && !snapshot.settings.wifiPairing) {
                        ObserverUtils.notifyNearWifi((int) (prah * 1.5), applicationContext, ObserverUtils.getSavedWifiHome(applicationContext));
                    }
                    // The hint is shown only when prichod goes from off to on, not on every save.
                    if (prichod && !snapshot.settings.announceArrival) {
                        ObserverUtils.showGarminHint(applicationContext);
                    }
                    // As in vychozi, a running observer gets re-registered geofences and command 6
                    // so the new thresholds take effect.
                    if (snapshot.enabled) {
                        ObserverUtils.removeGeofences(applicationContext);
                        ObserverUtils.addGeofences(applicationContext);
                        int initialState = ObserverService.WORK_ID;
                        ObserverBroadcasts.broadcastCommand(applicationContext, 6);
                    }
                    result.d(getState(applicationContext));
                    return;
                }
                case "disable":
                    // The returned map comes from a fresh read, so it reflects whatever
                    // stopObserver left behind.
                    ObserverUtils.stopObserver(applicationContext);
                    result.d(getState(applicationContext));
                    return;
                case "saveCredentials": {
                    String install = (String) call.u("install");
                    String token = (String) call.u("token");
                    // If either value is null or empty, the whole secrets store is cleared instead
                    // of keeping a partial pair.
                    if (install == null || install.length() == 0 || token == null || token.length() == 0) {
                        EncryptedSharedPreferences.Editor clearEditor = (EncryptedSharedPreferences.Editor) ObserverUtils.openSecurePrefs(applicationContext, "flatlock_secrets").edit();
                        clearEditor.clear();
                        clearEditor.commit();
                    } else {
                        EncryptedSharedPreferences.Editor secretsEditor = (EncryptedSharedPreferences.Editor) ObserverUtils.openSecurePrefs(applicationContext, "flatlock_secrets").edit();
                        secretsEditor.putString("install", install);
                        secretsEditor.putString("token", token);
                        secretsEditor.commit();
                        // Sync runs on a new plain thread started only after the commit, so it
                        // reads the stored pair rather than racing the write.
                        new Thread(new CredentialsSyncTask(applicationContext, 0)).start();
                    }
                    // A one-time LockFetchWorker job under a fixed unique name is queued after
                    // both saving and clearing credentials.
                    N.u_2 refreshRequest = (N.u_2) new N.t_2(LockFetchWorker.class).a();
                    WorkManager.getInstance(applicationContext).enqueueUniqueWork("flatlock_refresh_now", 1, refreshRequest);
                    result.d(null);
                    return;
                }
                case "permissions":
                    result.d(getPermissionStatus(applicationContext));
                    return;
                default:
                    break;
            }
        }
        result.b();
    }
}
