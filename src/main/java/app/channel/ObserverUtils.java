/*
 * Holds the home-arrival watcher's persistent state and its state machine, plus helpers for
 * location cadence, geofences, Wi-Fi, notifications, the home-screen widget and app updates.
 * Watcher state lives in an encrypted preferences file: loadObserverState turns it into an
 * ObserverSnapshot, nextObserverState maps a snapshot, one event, the current time and a day key
 * to a new snapshot plus an UnlockOutcome without any I/O, and saveObserverState writes a snapshot
 * back. Notification and widget builders read that stored data, while widget and update data use
 * plain preferences files. Everything is static; the class is never instantiated.
 */
package app.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.work.WorkManager;
import androidx.work.impl.utils.CancelWorkRunnable;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import cz.lorridor.flatlock.AutoUpdateWorker;
import cz.lorridor.flatlock.InstallStatusReceiver;
import cz.lorridor.flatlock.LockWidgetProvider;
import cz.lorridor.flatlock.ObserverActionReceiver;
import cz.lorridor.flatlock.ObserverGeofenceReceiver;
import cz.lorridor.flatlock.ObserverService;
import cz.lorridor.flatlock.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Společné pomůcky hlídače: úložiště stavu, stavový automat, poloha, wifi, notifikace, widget
 * a aktualizace aplikace.
 */
public final class ObserverUtils {

    private static final String TAG = "flatlock";

    // --- úložiště ---
    private static final String OBSERVER_STORE = "flatlock_observer";
    /**
     * Widget and update data go to ordinary SharedPreferences through getSharedPreferences, not
     * through openSecurePrefs like the watcher store.
     */
    private static final String WIDGET_STORE = "flatlock_widget_store";
    /**
     * Also used as the unique work name in scheduleUpdateWork.
     */
    private static final String UPDATE_STORE = "flatlock_aktualizace";
    /**
     * Line caps for appendBounded: once a log grows past them, the oldest lines are dropped.
     */
    private static final int OBSERVER_LOG_LINES = 300;
    private static final int UPDATE_LOG_LINES = 100;

    // --- notifikace ---
    private static final String CHANNEL = "flatlock";
    /**
     * Low-importance channel for the ongoing status notification; CHANNEL is the high-importance
     * one for alerts.
     */
    private static final String STATUS_CHANNEL = "flatlock_stav";
    /**
     * Each kind of alert posts under its own fixed id, so a newer alert of the same kind replaces
     * the older one instead of stacking.
     */
    private static final int ARRIVAL_ID = 4202;
    private static final int PROMPT_ID = 4203;
    private static final int LEFT_HOME_ID = 4204;
    private static final int NEAR_WIFI_ID = 4205;
    private static final int LOCK_ID = 4206;
    private static final int UPDATE_ID = 4207;
    /** FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT */
    private static final int PI_FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    // --- stavový automat ---
    /** Přesná poloha: nejvýš 50 m nejistoty. */
    private static final float GOOD_ACC_M = 50f;
    /** Odchod = vzdálené polohy aspoň 60 s po sobě. */
    private static final long DEPARTURE_SPAN_MS = 60000L;
    /** Přiblížení bez příchodu vyprší po 20 minutách. */
    private static final long APPROACH_MAX_MS = 20L * 60000L;
    /** Další pokus o odemčení nejdřív za minutu. */
    private static final long ATTEMPT_GAP_MS = 60000L;
    /** Deska mlčí tři minuty = vzdát to. */
    private static final long SILENT_MAX_MS = 180000L;
    /**
     * Unlocks counted per dayKey; once commandsCount reaches 10 on the same day, arrive ends the
     * trip with "denní limit" instead of unlocking.
     */
    private static final int DAILY_LIMIT = 10;

    // --- widget ---
    private static final long ARMED_MS = 5000L;
    /**
     * Widget data older than two minutes is treated as unreliable by isNotFresh.
     */
    private static final long WIDGET_FRESH_MS = 120000L;

    /** Výchozí nastavení (stejné jako "vychozi" v LockChannelHandler). */
    private static final ObserverSettings DEFAULT_SETTINGS =
            new ObserverSettings(400, 40, 300, true, false, true, false, -60, false, -95);

    /** Žádný požadavek na polohu. */
    public static final Cadence currentProfile = new Cadence(false, Long.MAX_VALUE, Long.MAX_VALUE, 0f);
    /** Chvíli po odemčení: přesně, po 10 s. */
    public static final Cadence activeProfile = new Cadence(true, 10000L, 5000L, 0f);
    /** Doma po vypršelém přiblížení: po 5 min. */
    public static final Cadence mediumProfile = new Cadence(false, 300000L, 120000L, 0f);
    /** Dlouho doma: po 15 min. */
    public static final Cadence sleepProfile = new Cadence(false, 900000L, 300000L, 0f);
    /** Doma, ale nedávno nebo mimo okruh: po minutě. */
    public static final Cadence idleProfile = new Cadence(false, 60000L, 30000L, 0f);

    /** Obsluha pádů je nainstalovaná (jednou za proces). */
    public static volatile boolean crashReporterInstalled;
    /** Aplikace je na obrazovce; aktualizace na pozadí počká. */
    public static volatile boolean appOnScreen;

    /**
     * Static helpers only; no instances.
     */
    private ObserverUtils() {
    }

    // ========================================================================================
    // Úložiště hlídače
    // ========================================================================================

    public static EncryptedSharedPreferences openSecurePrefs(Context context, String name) {
        // Every call builds a new instance over the named file; nothing is cached here.
        return new EncryptedSharedPreferences(context, name);
    }

    /** Double se ukládá jako bity v longu; null klíč smaže. */
    public static void putDoubleOrRemove(SharedPreferences.Editor editor, String key, Double value) {
        // Removing the key on null makes getDoubleOrNull return null later, instead of 0.0.
        if (value == null) {
            editor.remove(key);
        } else {
            // Raw bits keep the double exactly; getDoubleOrNull turns them back with
            // longBitsToDouble.
            editor.putLong(key, Double.doubleToRawLongBits(value));
        }
    }

    private static Double getDoubleOrNull(SharedPreferences prefs, String key) {
        // The contains check separates an absent key from a stored 0.0, whose bits are also 0L.
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0L)) : null;
    }

    public static ObserverSnapshot loadObserverState(Context context) {
        // Each value falls back to a default when its key is absent, so an empty store gives a
        // disabled watcher, state DOMA, no door position and zero counters.
        SharedPreferences p = openSecurePrefs(context, OBSERVER_STORE);
        ObserverSettings d = DEFAULT_SETTINGS;
        // Settings default one by one, so on a fresh install radius is 400 m, threshold 40 m, hold
        // 300 s and auto unlock is on.
        ObserverSettings settings = new ObserverSettings(
                p.getInt("radius_m", d.radiusM),
                p.getInt("threshold_m", d.thresholdM),
                p.getInt("hold_s", d.holdSeconds),
                p.getBoolean("auto_unlock", d.autoUnlock),
                p.getBoolean("wifi_pairing", d.wifiPairing),
                p.getBoolean("announce_arrival", d.announceArrival),
                p.getBoolean("near_wifi", d.nearWifi),
                p.getInt("near_wifi_dbm", d.nearWifiDbm),
                p.getBoolean("near_ble", d.nearBle),
                p.getInt("near_ble_dbm", d.nearBleDbm));
        // A missing state key also means DOMA.
        ObserverState state = ObserverState.DOMA;
        String stateName = p.getString("state", null);
        if (stateName != null) {
            try {
                state = ObserverState.valueOf(stateName);
            } catch (IllegalArgumentException unknown) {
                // neznámý stav ze starší verze: začni doma
                state = ObserverState.DOMA;
            }
        }
        // Argument order must match ObserverSnapshot's constructor, the same order Draft.build
        // uses; lock_lat and lock_lon come back null when never stored.
        return new ObserverSnapshot(
                p.getBoolean("enabled", false),
                state,
                getDoubleOrNull(p, "lock_lat"),
                getDoubleOrNull(p, "lock_lon"),
                settings,
                p.getLong("away_since_ms", 0L),
                p.getInt("good_fixes", 0),
                p.getLong("last_good_fix_at_ms", 0L),
                p.getLong("near_since_ms", 0L),
                p.getInt("expired_after_fixes", 0),
                p.getLong("wifi_unseen_ms", 0L),
                p.getInt("distant_fixes", 0),
                p.getLong("distant_since_ms", 0L),
                p.getLong("wifi_confirmed_ms", 0L),
                p.getLong("silent_since_ms", 0L),
                p.getLong("last_attempt_at_ms", 0L),
                p.getLong("last_command_at_ms", 0L),
                p.getInt("commands_day", 0),
                p.getInt("commands_count", 0),
                getDoubleOrNull(p, "last_distance_m"),
                p.getLong("last_fix_at_ms", 0L),
                p.getFloat("last_acc_m", 0f),
                p.getString("last_result", null));
    }

    /** Uloží stav kromě polohy dveří a domácí wifi; vrací výsledek commit(). */
    public static boolean saveObserverState(Context context, ObserverSnapshot s) {
        // Writes every field in one editor so the whole snapshot lands in a single commit.
        SharedPreferences.Editor e = openSecurePrefs(context, OBSERVER_STORE).edit();
        e.putBoolean("enabled", s.enabled);
        e.putString("state", s.state.name());
        ObserverSettings n = s.settings;
        e.putInt("radius_m", n.radiusM);
        e.putInt("threshold_m", n.thresholdM);
        e.putInt("hold_s", n.holdSeconds);
        e.putBoolean("auto_unlock", n.autoUnlock);
        e.putBoolean("wifi_pairing", n.wifiPairing);
        e.putBoolean("announce_arrival", n.announceArrival);
        e.putBoolean("near_wifi", n.nearWifi);
        e.putInt("near_wifi_dbm", n.nearWifiDbm);
        e.putBoolean("near_ble", n.nearBle);
        e.putInt("near_ble_dbm", n.nearBleDbm);
        e.putLong("away_since_ms", s.awaySinceMs);
        e.putInt("good_fixes", s.goodFixes);
        e.putLong("last_good_fix_at_ms", s.lastGoodFixAtMs);
        e.putLong("near_since_ms", s.nearSinceMs);
        e.putInt("expired_after_fixes", s.expiredAfterFixes);
        e.putLong("wifi_unseen_ms", s.wifiUnseenMs);
        e.putInt("distant_fixes", s.distantFixes);
        e.putLong("distant_since_ms", s.distantSinceMs);
        e.putLong("wifi_confirmed_ms", s.wifiConfirmedMs);
        e.putLong("silent_since_ms", s.silentSinceMs);
        e.putLong("last_attempt_at_ms", s.lastAttemptAtMs);
        e.putLong("last_command_at_ms", s.lastCommandAtMs);
        e.putInt("commands_day", s.commandsDay);
        e.putInt("commands_count", s.commandsCount);
        // A null distance removes the key, so the next load sees null rather than a stale number.
        putDoubleOrRemove(e, "last_distance_m", s.lastDistanceM);
        e.putLong("last_fix_at_ms", s.lastFixAtMs);
        e.putFloat("last_acc_m", s.lastAccM);
        // Removing rather than storing null keeps load returning null for an absent result.
        if (s.lastResult == null) {
            e.remove("last_result");
        } else {
            e.putString("last_result", s.lastResult);
        }
        // commit writes synchronously and reports failure as false, unlike the log helpers, which
        // use apply.
        return e.commit();
    }

    /** Soubor úložiště hlídače: velikost, nebo "není". */
    public static String describeStorage(Context context) {
        // SharedPreferences files sit in dataDir/shared_prefs as name.xml, so this checks the
        // watcher store's file directly.
        File file = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"),
                OBSERVER_STORE + ".xml");
        return file.isFile() ? file.length() + " B" : "není";
    }

    /** Přidá řádek na konec logu hlídače; drží posledních 300 řádků. */
    public static synchronized void appendObserverLog(Context context, String line) {
        // Read, append and write back; synchronized on the class so two appends within the process
        // do not overwrite each other's line.
        SharedPreferences prefs = openSecurePrefs(context, OBSERVER_STORE);
        String log = appendBounded(prefs.getString("log", ""), line, OBSERVER_LOG_LINES);
        prefs.edit().putString("log", log).apply();
    }

    private static String appendBounded(String log, String line, int maxLines) {
        // A null or empty log yields just the new line, without a leading newline.
        String joined = log == null || log.isEmpty() ? line : log + "\n" + line;
        // Limit -1 keeps trailing empty strings, so blank lines still count toward the cap.
        String[] lines = joined.split("\n", -1);
        if (lines.length <= maxLines) {
            return joined;
        }
        StringBuilder kept = new StringBuilder();
        // Keeps only the last maxLines entries: with a cap of 300 and 301 lines, the loop starts
        // at index 1 and drops the oldest.
        for (int i = lines.length - maxLines; i < lines.length; i++) {
            if (kept.length() > 0) kept.append('\n');
            kept.append(lines[i]);
        }
        return kept.toString();
    }

    public static String getSavedWifiHome(Context context) {
        // The home SSID shares the watcher store but is not among the keys saveObserverState
        // writes, so saving state leaves it untouched.
        return openSecurePrefs(context, OBSERVER_STORE).getString("wifi_doma", null);
    }

    public static void saveWifiHome(Context context, String ssid) {
        openSecurePrefs(context, OBSERVER_STORE).edit().putString("wifi_doma", ssid).apply();
    }

    /** Vypne hlídání: uloží enabled=false, zruší geofence, watchdog a zastaví službu. */
    public static void stopObserver(Context context) {
        // The disabled flag is stored before geofences, the watchdog and the service are torn
        // down.
        ObserverSnapshot snapshot = loadObserverState(context);
        // 0x7FFFFE: vše z původního stavu kromě enabled
        saveObserverState(context, ObserverSnapshot.copy(snapshot, false, null, null, 0L, 0, 0L, 0L, 0, 0L, 0, 0L, 0L, 0L, 0L, 0L, 0, 0, null, 0L, 0f, null, 0x7FFFFE));
        removeGeofences(context);
        WorkManager workManager = WorkManager.getInstance(context);
        // Cancels the unique work named "flatlock_observer_watchdog" on WorkManager's task
        // executor rather than on the calling thread.
        workManager.workTaskExecutor.executeOnTaskThread(new CancelWorkRunnable(workManager, "flatlock_observer_watchdog", true));
        context.stopService(new Intent(context, ObserverService.class));
        appendObserverLog(context, "hlídání vypnuto");
    }

    /** Před startem služby z watchdogu: kanál notifikací a geofence. */
    public static void prepareObserver(Context context) {
        // The channel is created first so anything posted right after has a channel to use;
        // addGeofences does nothing while no door position is stored.
        ensureChannel(context);
        addGeofences(context);
    }

    // ========================================================================================
    // Poloha
    // ========================================================================================

    /** Blíž ke dveřím = častěji; u dveří přesně. Interval nikdy pod 3 s. */
    public static Cadence chooseLocationProfile(boolean approaching, ObserverSettings settings, double distanceM) {
        // Tighter cadence closer to the door. With defaults (threshold 40 m, radius 400 m): 100 m
        // gives precise updates every 3 s, 300 m every 4 s when approaching or 5 s otherwise, 600
        // m every 10 s and precise only when approaching, 5 km every 60 s, 20 km every 5 min.
        if (distanceM <= settings.thresholdM * 3.0) {
            return new Cadence(true, 3000L, 3000L, 0f);
        }
        if (distanceM <= settings.radiusM) {
            return new Cadence(true, approaching ? 4000L : 5000L, 3000L, 0f);
        }
        if (distanceM <= settings.radiusM * 2.0) {
            // při blížení už přesně
            return new Cadence(approaching, 10000L, 5000L, 0f);
        }
        if (distanceM <= 2000.0) {
            // From here on the last value grows with distance (10, 50, 200) while precise mode
            // stays off.
            return new Cadence(false, 30000L, 15000L, 10f);
        }
        if (distanceM <= 10000.0) {
            return new Cadence(false, 60000L, 30000L, 50f);
        }
        return new Cadence(false, 300000L, 60000L, 200f);
    }

    private static PendingIntent geofenceIntent(Context context) {
        // Geofencing fills in the transition data, so on Android 12+ the PendingIntent must be
        // mutable.
        int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        Intent intent = new Intent(context, ObserverGeofenceReceiver.class);
        // Fixed request code 4301 and the same target make this PendingIntent match across calls,
        // which is what lets removeGeofences find the earlier registration.
        return PendingIntent.getBroadcast(context, 4301, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutable);
    }

    /** Domov (okruh kolem dveří, příchod i odchod) a širší okolí (jen příchod = geofence_near). */
    public static void addGeofences(Context context) {
        ObserverSnapshot snapshot = loadObserverState(context);
        // Without a stored door position there is nothing to fence, so nothing is registered.
        if (snapshot.lockLat == null || snapshot.lockLon == null) {
            return;
        }
        double lat = snapshot.lockLat;
        double lon = snapshot.lockLon;
        float radius = snapshot.settings.radiusM;
        List<L0.q_2> geofences = new ArrayList<>();
        geofences.add(new L0.q_2("flatlock_domov", lat, lon, radius, 1 | 2));
        // The outer circle is at least 1500 m: radius 400 gives 1600 m, radius 200 gives 1500 m.
        geofences.add(new L0.q_2("flatlock_okoli", lat, lon, Math.max(1500f, radius * 4f), 1));
        try {
            GeofencingClient client = LocationServices.getGeofencingClient(context);
            PendingIntent intent = geofenceIntent(context);
            // Old fences are removed first, so a changed radius replaces the earlier circles.
            client.removeGeofences(intent);
            client.addGeofences(geofences, intent);
        } catch (SecurityException noPermission) {
            // bez oprávnění k poloze geofence nejdou
            appendObserverLog(context, "geofence nejdou: " + noPermission.getMessage());
        }
    }

    public static void removeGeofences(Context context) {
        // Uses the same PendingIntent as addGeofences, so only this app's fences tied to it go
        // away.
        LocationServices.getGeofencingClient(context).removeGeofences(geofenceIntent(context));
    }

    /** Vzdálenost dvou bodů po povrchu Země (haversine), v metrech. */
    private static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Mean Earth radius 6371 km; a change of 0.001° in latitude comes out near 111 m.
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ========================================================================================
    // Stavový automat
    // ========================================================================================

    /** Rozpracovaný stav; poloha dveří se nemění. */
    private static final class Draft {
        /**
         * Every field is copied except the door position, which build takes from base, so no
         * transition can move the door.
         */
        final ObserverSnapshot base;
        boolean enabled;
        ObserverState state;
        ObserverSettings settings;
        long awaySinceMs;
        int goodFixes;
        long lastGoodFixAtMs;
        long nearSinceMs;
        int expiredAfterFixes;
        long wifiUnseenMs;
        int distantFixes;
        long distantSinceMs;
        long wifiConfirmedMs;
        long silentSinceMs;
        long lastAttemptAtMs;
        long lastCommandAtMs;
        int commandsDay;
        int commandsCount;
        Double lastDistanceM;
        long lastFixAtMs;
        float lastAccM;
        String lastResult;

        Draft(ObserverSnapshot s) {
            base = s;
            enabled = s.enabled;
            state = s.state;
            settings = s.settings;
            awaySinceMs = s.awaySinceMs;
            goodFixes = s.goodFixes;
            lastGoodFixAtMs = s.lastGoodFixAtMs;
            nearSinceMs = s.nearSinceMs;
            expiredAfterFixes = s.expiredAfterFixes;
            wifiUnseenMs = s.wifiUnseenMs;
            distantFixes = s.distantFixes;
            distantSinceMs = s.distantSinceMs;
            wifiConfirmedMs = s.wifiConfirmedMs;
            silentSinceMs = s.silentSinceMs;
            lastAttemptAtMs = s.lastAttemptAtMs;
            lastCommandAtMs = s.lastCommandAtMs;
            commandsDay = s.commandsDay;
            commandsCount = s.commandsCount;
            lastDistanceM = s.lastDistanceM;
            lastFixAtMs = s.lastFixAtMs;
            lastAccM = s.lastAccM;
            lastResult = s.lastResult;
        }

        /**
         * Reassembles a snapshot in the same argument order as loadObserverState.
         */
        ObserverSnapshot build() {
            return new ObserverSnapshot(enabled, state, base.lockLat, base.lockLon, settings,
                    awaySinceMs, goodFixes, lastGoodFixAtMs, nearSinceMs, expiredAfterFixes,
                    wifiUnseenMs, distantFixes, distantSinceMs, wifiConfirmedMs, silentSinceMs,
                    lastAttemptAtMs, lastCommandAtMs, commandsDay, commandsCount, lastDistanceM,
                    lastFixAtMs, lastAccM, lastResult);
        }
    }

    /**
     * Jeden krok automatu hlídače. dayKey je den ve tvaru yyyymmdd (pro denní limit odemčení).
     */
    public static TransitionResult nextObserverState(ObserverSnapshot previous, ObserverEvent event, long nowMs, int dayKey) {
        // Works on a mutable copy; previous itself is never changed.
        Draft d = new Draft(previous);
        UnlockOutcome outcome = UnlockOutcome.NONE;
        // SPLNENO counts as at home too, so a finished trip still reacts to geofence exits and
        // Wi-Fi loss.
        boolean home = d.state == ObserverState.DOMA || d.state == ObserverState.SPLNENO;

        // Fixes and Wi-Fi events are subclasses; the remaining events are matched by identity
        // against the shared constants, and any other event returns the state rebuilt unchanged.
        if (event instanceof LocationFix) {
            outcome = onFix(d, (LocationFix) event, nowMs, dayKey);
        } else if (event instanceof AutoUnlockEvent) {
            boolean sure = ((AutoUnlockEvent) event).sure;
            // A sure match is timestamped even when no arrival follows, for example in state DOMA.
            if (sure) d.wifiConfirmedMs = nowMs;
            // jistá wifi = příchod i z dálky; nejistá jen když se už blížíš
            if (d.state == ObserverState.BLIZIM_SE || (sure && d.state == ObserverState.PRYC)) {
                outcome = arrive(d, nowMs, dayKey);
            }
        } else if (event == ObserverEvent.GEOFENCE_EXIT) {
            if (home) {
                // A real departure resets the trip counters; leaving the approach only drops back
                // to PRYC and keeps them.
                leaveHome(d, nowMs);
            } else if (d.state == ObserverState.BLIZIM_SE) {
                farAgain(d);
            }
        } else if (event == ObserverEvent.GEOFENCE_ENTER) {
            // Entering the outer fence starts an approach only from PRYC; other states ignore it.
            if (d.state == ObserverState.PRYC) startApproach(d, nowMs);
        } else if (event == ObserverEvent.WIFI_LOST) {
            // Loss is only timestamped while at home; away or approaching it changes nothing.
            if (home) d.wifiUnseenMs = nowMs;
        } else if (event == ObserverEvent.UNLOCKED) {
            unlocked(d, nowMs, dayKey);
        } else if (event == ObserverEvent.SERVER_FAILED) {
            // Only the first failure sets the time, so it marks the start of the silence that
            // arrive measures against SILENT_MAX_MS.
            if (d.silentSinceMs == 0L) d.silentSinceMs = nowMs;
            d.lastResult = "deska neodpověděla";
        } else if (event == ObserverEvent.SKIPPED) {
            finish(d, "přeskočeno");
        } else if (event == ObserverEvent.LOCATION_UNAVAILABLE) {
            // Departure and approach tracking restart here; the next fix decides between DOMA and
            // PRYC in onFix.
            d.state = ObserverState.CEKA_NA_POLOHU;
            d.distantFixes = 0;
            d.distantSinceMs = 0L;
            d.nearSinceMs = 0L;
            d.lastResult = "čeká na polohu";
        }
        return new TransitionResult(d.build(), outcome);
    }

    private static UnlockOutcome onFix(Draft d, LocationFix fix, long nowMs, int dayKey) {
        GeoFix p = fix.position;
        // The fix's own time is stored, but the good-fix time uses nowMs.
        d.lastFixAtMs = p.atMs;
        d.lastAccM = p.accM;
        // k příchodu ani k odchodu se počítají jen přesné polohy
        boolean good = p.accM <= GOOD_ACC_M;
        // Example: accuracy 30 m is good; 80 m is counted but cannot confirm an arrival or a
        // departure.
        if (good) {
            d.goodFixes++;
            d.lastGoodFixAtMs = nowMs;
        }
        // Without a door position the fix updates only time and accuracy.
        if (d.base.lockLat == null || d.base.lockLon == null) {
            // bez polohy dveří není od čeho měřit
            d.lastDistanceM = null;
            return UnlockOutcome.NONE;
        }
        double dist = distanceM(d.base.lockLat, d.base.lockLon, p.latDeg, p.lonDeg);
        // The distance is stored before any state check, so the status notification shows it in
        // every state.
        d.lastDistanceM = dist;
        ObserverSettings s = d.settings;
        // na domácí wifi se za vzdálenou polohu nepovažuje
        boolean far = dist > s.radiusM && !fix.onWifi;

        switch (d.state) {
            case CEKA_NA_POLOHU:
                // Any fix decides here, precise or not; a far one counts as a departure at once,
                // without the 60-second check.
                if (far) {
                    leaveHome(d, nowMs);
                } else {
                    d.state = ObserverState.DOMA;
                    d.lastResult = "doma";
                }
                return UnlockOutcome.NONE;
            case DOMA:
            case SPLNENO:
                // A near fix resets the departure run; an imprecise far fix is skipped without
                // resetting it.
                if (!far) {
                    d.distantFixes = 0;
                    d.distantSinceMs = 0L;
                } else if (!good) {
                    return UnlockOutcome.NONE;
                } else if (d.distantFixes == 0) {
                    d.distantFixes = 1;
                    d.distantSinceMs = nowMs;
                } else {
                    d.distantFixes++;
                    if (nowMs - d.distantSinceMs >= DEPARTURE_SPAN_MS) leaveHome(d, nowMs);
                }
                return UnlockOutcome.NONE;
            case PRYC:
                // Uses the raw distance, so here the Wi-Fi flag and accuracy do not matter.
                if (dist <= s.radiusM) startApproach(d, nowMs);
                return UnlockOutcome.NONE;
            case BLIZIM_SE:
                // Here the Wi-Fi flag is not consulted; any fix beyond the radius ends the
                // approach.
                if (dist > s.radiusM) {
                    farAgain(d);
                    return UnlockOutcome.NONE;
                }
                // A zero start time means no clock is running, so no expiry.
                if (d.nearSinceMs != 0L && nowMs - d.nearSinceMs >= APPROACH_MAX_MS) {
                    // k dveřím jsi nedošel: zpět doma, s poslední vzdáleností
                    d.state = ObserverState.DOMA;
                    // Stores the truncated distance, at least 1: 37.8 m gives 37 and 0.4 m gives
                    // 1, so the value is never zero after expiry.
                    d.expiredAfterFixes = Math.max(1, (int) dist);
                    d.nearSinceMs = 0L;
                    d.lastResult = "přiblížení vypršelo";
                    return UnlockOutcome.NONE;
                }
                // Arrival needs both: within the threshold and a precise fix. 35 m at 20 m
                // accuracy arrives; 35 m at 60 m accuracy waits.
                if (dist <= s.thresholdM && good) return arrive(d, nowMs, dayKey);
                return UnlockOutcome.NONE;
            default:
                return UnlockOutcome.NONE;
        }
    }

    /** Potvrzený odchod: nová cesta, počítadla cesty od nuly. */
    private static void leaveHome(Draft d, long nowMs) {
        // A new trip: awaySinceMs starts now and every trip counter and the silence timer go back
        // to zero.
        d.state = ObserverState.PRYC;
        d.awaySinceMs = nowMs;
        d.distantFixes = 0;
        d.distantSinceMs = 0L;
        d.nearSinceMs = 0L;
        d.goodFixes = 0;
        d.expiredAfterFixes = 0;
        d.silentSinceMs = 0L;
        d.lastResult = "pryč";
    }

    private static void farAgain(Draft d) {
        // Keeps awaySinceMs, goodFixes and the silence timer, since the same trip continues.
        d.state = ObserverState.PRYC;
        d.nearSinceMs = 0L;
        d.lastResult = "pryč";
    }

    private static void startApproach(Draft d, long nowMs) {
        d.state = ObserverState.BLIZIM_SE;
        d.nearSinceMs = nowMs;
        d.lastResult = "blížíš se";
    }

    /** Cesta skončila bez odemčení automatem. */
    private static void finish(Draft d, String result) {
        // SPLNENO counts as home for later geofence exits and departure fixes.
        d.state = ObserverState.SPLNENO;
        d.nearSinceMs = 0L;
        d.expiredAfterFixes = 0;
        d.lastResult = result;
    }

    private static void unlocked(Draft d, long nowMs, int dayKey) {
        // A new dayKey restarts the count, so the first unlock of a new day makes commandsCount 1.
        if (d.commandsDay != dayKey) {
            d.commandsDay = dayKey;
            d.commandsCount = 0;
        }
        d.commandsCount++;
        d.lastCommandAtMs = nowMs;
        // A success ends any board silence and any departure run that was under way.
        d.silentSinceMs = 0L;
        d.distantFixes = 0;
        d.distantSinceMs = 0L;
        finish(d, "odemčeno");
    }

    /** Příchod ke dveřím: limit, potvrzení, mlčící deska, nebo odemknout. */
    private static UnlockOutcome arrive(Draft d, long nowMs, int dayKey) {
        // The limit applies only when the stored day matches, so a count of 10 from an earlier day
        // does not block.
        if (d.commandsDay == dayKey && d.commandsCount >= DAILY_LIMIT) {
            finish(d, "denní limit");
            return UnlockOutcome.DAILY_LIMIT;
        }
        // A sure Wi-Fi arrival from PRYC enters the approach here and starts its clock.
        if (d.state != ObserverState.BLIZIM_SE) {
            d.state = ObserverState.BLIZIM_SE;
            d.nearSinceMs = nowMs;
        }
        // pokus (nebo dotaz) před chvílí ještě běží nebo čeká na další
        if (d.lastAttemptAtMs != 0L && nowMs >= d.lastAttemptAtMs && nowMs - d.lastAttemptAtMs < ATTEMPT_GAP_MS) {
            return UnlockOutcome.NONE;
        }
        if (!d.settings.autoUnlock) {
            // přiblížení trvá, dokud ho neukončí odemčení, přeskočení nebo odchod
            d.lastAttemptAtMs = nowMs;
            d.lastResult = "čeká na potvrzení";
            return UnlockOutcome.PROMPT;
        }
        // Example: silent since 0 s and arriving at 180 s gives up with BOARD_SILENT; at 120 s it
        // still tries.
        if (d.silentSinceMs != 0L && nowMs - d.silentSinceMs >= SILENT_MAX_MS) {
            finish(d, "deska mlčí");
            return UnlockOutcome.BOARD_SILENT;
        }
        // The attempt time starts the one-minute gap before the next try.
        d.lastAttemptAtMs = nowMs;
        d.lastResult = "odemykám";
        return UnlockAction.INSTANCE;
    }

    // ========================================================================================
    // Wi-Fi
    // ========================================================================================

    private static WifiManager wifiManager(Context context) {
        // Taken from the application context rather than the given one.
        return context.getApplicationContext().getSystemService(WifiManager.class);
    }

    /** SSID bez uvozovek; neznámé nebo prázdné = null. */
    private static String cleanSsid(String ssid) {
        if (ssid == null) return null;
        String s = ssid;
        // Example: "\"Home\"" becomes Home; a lone quote character is kept as it is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        // The unknown-SSID placeholder and an empty name both count as no network.
        if (s.isEmpty() || s.equals(WifiManager.UNKNOWN_SSID) || s.equals("<unknown ssid>")) {
            return null;
        }
        return s;
    }

    /** Údaje o připojené wifi, null bez nich (nebo bez oprávnění). */
    private static WifiInfo connectionInfo(Context context) {
        // RuntimeException covers SecurityException, so missing permission yields null instead of
        // a crash.
        try {
            WifiManager wm = wifiManager(context);
            return wm != null ? wm.getConnectionInfo() : null;
        } catch (RuntimeException error) {
            Log.w(TAG, "wifi nejde přečíst", error);
            return null;
        }
    }

    public static String currentWifiSsid(Context context) {
        WifiInfo info = connectionInfo(context);
        // Null when not connected or the SSID is hidden from the app.
        return info != null ? cleanSsid(info.getSSID()) : null;
    }

    /** Síla připojené wifi v dBm, null bez spojení. */
    public static Integer getWifiRssi(Context context) {
        WifiInfo info = connectionInfo(context);
        if (info == null) return null;
        int rssi = info.getRssi();
        // -127 = INVALID_RSSI, bez spojení
        return rssi > -127 && rssi < 0 ? Integer.valueOf(rssi) : null;
    }

    public static boolean startWifiScan(Context context) {
        try {
            WifiManager wm = wifiManager(context);
            // False when there is no WifiManager, when the system refuses the scan, or when the
            // call throws.
            return wm != null && wm.startScan();
        } catch (RuntimeException error) {
            Log.w(TAG, "sken wifi nešel spustit", error);
            return false;
        }
    }

    /** Nejsilnější čerstvý výsledek skenu pro ssid: Pair(Integer dBm, Long stáří ms), nebo null. */
    public static Pair findStrongestScan(Context context, String ssid, long maxAgeMs) {
        List<ScanResult> results;
        try {
            WifiManager wm = wifiManager(context);
            results = wm != null ? wm.getScanResults() : null;
        } catch (RuntimeException error) {
            Log.w(TAG, "výsledky skenu nejdou přečíst", error);
            return null;
        }
        if (results == null) return null;
        // ScanResult.timestamp is microseconds since boot, so the current time is converted the
        // same way.
        long nowUs = SystemClock.elapsedRealtime() * 1000L;
        ScanResult best = null;
        long bestAgeMs = 0L;
        for (ScanResult r : results) {
            if (!ssid.equals(cleanSsid(r.SSID))) continue;
            // Example: a result from 10 s ago has age 10000 ms and passes a 30000 ms limit;
            // negative ages clamp to 0.
            long ageMs = Math.max(0L, (nowUs - r.timestamp) / 1000L);
            if (ageMs > maxAgeMs) continue;
            // The strongest level wins; on a tie the first result seen is kept.
            if (best == null || r.level > best.level) {
                best = r;
                bestAgeMs = ageMs;
            }
        }
        return best == null ? null : new Pair(Integer.valueOf(best.level), Long.valueOf(bestAgeMs));
    }

    /** SSID z údajů o síti (Android 10+), jinak null. */
    public static String getWifiSsid(NetworkCapabilities caps) {
        // TransportInfo exists only from API 29, so older systems give null.
        if (caps == null || Build.VERSION.SDK_INT < 29) return null;
        TransportInfo info = caps.getTransportInfo();
        return info instanceof WifiInfo ? cleanSsid(((WifiInfo) info).getSSID()) : null;
    }

    // ========================================================================================
    // Notifikace
    // ========================================================================================

    public static void ensureChannel(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Channels are created only when absent, so an existing channel keeps the user's settings.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "FlatLock", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Příchod, odemčení a aktualizace");
            nm.createNotificationChannel(channel);
        }
        if (nm.getNotificationChannel(STATUS_CHANNEL) == null) {
            NotificationChannel status = new NotificationChannel(STATUS_CHANNEL, "FlatLock hlídání", NotificationManager.IMPORTANCE_LOW);
            status.setDescription("Stálá notifikace, dokud hlídání běží");
            nm.createNotificationChannel(status);
        }
    }

    private static Notification.Builder builder(Context context, String channel) {
        // Each builder makes sure the channel exists, so posting works even if ensureChannel was
        // not called first.
        ensureChannel(context);
        return new Notification.Builder(context, channel);
    }

    private static void post(Context context, int id, Notification notification) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // No NotificationManager means nothing is posted.
        if (nm == null) return;
        try {
            nm.notify(id, notification);
        } catch (RuntimeException error) {
            // bez povolení notifikací systém nic neukáže
            Log.w(TAG, "notifikace nejde ukázat", error);
        }
    }

    /** Klepnutí na notifikaci otevře aplikaci. */
    private static PendingIntent openApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent the notification gets no tap action.
        return launch == null ? null : PendingIntent.getActivity(context, 0, launch, PI_FLAGS);
    }

    private static PendingIntent actionIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, ObserverActionReceiver.class).setAction(action);
        // Each action uses its own request code (4211 to 4213), so their PendingIntents stay
        // separate.
        return PendingIntent.getBroadcast(context, requestCode, intent, PI_FLAGS);
    }

    private static Notification.Action action(Context context, int icon, String title, PendingIntent intent) {
        return new Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build();
    }

    private static String formatDistance(double meters) {
        // Below 1000 m whole metres, for example 850.4 gives "850 m"; from 1000 m on,
        // Czech-formatted kilometres, for example 1234 gives "1,2 km".
        if (meters < 1000.0) {
            return Math.round(meters) + " m";
        }
        return String.format(Locale.forLanguageTag("cs-CZ"), "%.1f km", meters / 1000.0);
    }

    private static String stateLabel(ObserverState state) {
        switch (state) {
            case DOMA:
                return "Doma";
            case PRYC:
                return "Pryč";
            case BLIZIM_SE:
                return "Blížíš se";
            case SPLNENO:
                return "Hotovo";
            // Covers CEKA_NA_POLOHU and any other state.
            default:
                return "Čekám na polohu";
        }
    }

    /** Stálá notifikace služby (id 4201): stav a vzdálenost, tlačítko Vypnout. */
    public static Notification buildStatusNotification(Context context, ObserverSnapshot snapshot) {
        // Example text: "Blížíš se, 230 m od dveří · blížíš se"; each part is left out when its
        // value is null.
        StringBuilder text = new StringBuilder(stateLabel(snapshot.state));
        if (snapshot.lastDistanceM != null) {
            text.append(", ").append(formatDistance(snapshot.lastDistanceM)).append(" od dveří");
        }
        if (snapshot.lastResult != null) {
            text.append(" · ").append(snapshot.lastResult);
        }
        // Ongoing and alert-once, so reposting it with a new distance does not sound again.
        return builder(context, STATUS_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle("FlatLock hlídá cestu domů")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(openApp(context))
                .addAction(action(context, android.R.drawable.ic_menu_close_clear_cancel, "Vypnout",
                        actionIntent(context, "cz.example.flatlock.OBSERVER_VYPNOUT", 4211)))
                .build();
    }

    /** Krátké oznámení (příchod, odemčení, chyba); nové nahradí předchozí. */
    public static void notifyArrival(Context context, String title, String text) {
        // Shares ARRIVAL_ID, so a newer arrival or error replaces the previous one.
        postText(context, ARRIVAL_ID, android.R.drawable.ic_lock_lock, title, text);
    }

    /** Oznámení s textem, klepnutí otevře aplikaci. */
    private static void postText(Context context, int id, int icon, String title, String text) {
        // Big-text style shows the whole text when expanded; auto-cancel removes the notification
        // on tap.
        Notification n = builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(context))
                .build();
        post(context, id, n);
    }

    /** Automat je vypnutý: zeptat se, zda odemknout. */
    public static void notifyUnlockPrompt(Context context, ObserverSnapshot snapshot) {
        // Names the distance when one is known, otherwise a generic question.
        String text = snapshot.lastDistanceM != null
                ? "Jsi " + formatDistance(snapshot.lastDistanceM) + " od dveří. Odemknout?"
                : "Jsi u dveří. Odemknout?";
        Notification n = builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Jsi doma")
                .setContentText(text)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(openApp(context))
                .addAction(action(context, android.R.drawable.ic_lock_lock, "Odemknout",
                        actionIntent(context, "cz.example.flatlock.OBSERVER_ODEMKNOUT_TED", 4212)))
                .addAction(action(context, android.R.drawable.ic_menu_close_clear_cancel, "Přeskočit",
                        actionIntent(context, "cz.example.flatlock.OBSERVER_SKIP", 4213)))
                .build();
        post(context, PROMPT_ID, n);
    }

    public static void notifyLeftHome(Context context, Double distance) {
        // The distance may be null, for example when the departure came from a geofence.
        String text = distance != null
                ? "Jsi " + formatDistance(distance) + " od dveří. Hlídám cestu zpět."
                : "Hlídám cestu zpět.";
        postText(context, LEFT_HOME_ID, android.R.drawable.ic_lock_idle_lock, "Odešel jsi z domu", text);
    }

    /** Domácí wifi zmizela blízko dveří (pípnutí při odchodu). */
    public static void notifyNearWifi(int meters, Context context, String ssid) {
        // Falls back to a generic name when no SSID is known.
        String name = ssid != null ? ssid : "domácí wifi";
        postText(context, NEAR_WIFI_ID, android.R.drawable.ic_lock_idle_lock, "Wifi pryč",
                "Signál " + name + " zmizel asi " + meters + " m od dveří.");
    }

    /** Výsledek zamykání podle blízkosti (BLE zámku nebo wifi). */
    public static void notifyLockOrWifi(Context context, String text, boolean ble, int dbm) {
        // Example title: "Zámek, -70 dBm" for a lock reading, "Wifi, -70 dBm" otherwise.
        postText(context, LOCK_ID, android.R.drawable.ic_lock_lock, (ble ? "Zámek" : "Wifi") + ", " + dbm + " dBm", text);
    }

    /** Ukázkové oznámení o příchodu, aby šlo vyzkoušet na hodinkách. */
    public static void showGarminHint(Context context) {
        // Whole minutes, at least 1: the default hold of 300 s shows 5, and 30 s shows 1.
        int minutes = Math.max(1, loadObserverState(context).settings.holdSeconds / 60);
        notifyArrival(context, "Odemčeno na " + minutes + " min",
                "Zkouška: takhle přijde oznámení o příchodu. Na hodinkách (Garmin Connect) povol oznámení aplikace FlatLock.");
    }

    public static void showUpdateNotification(Context context, String title, String text, PendingIntent intent) {
        Notification.Builder b = builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        // Without an intent, tapping only dismisses it.
        if (intent != null) {
            b.setContentIntent(intent);
        }
        post(context, UPDATE_ID, b.build());
    }

    // ========================================================================================
    // Widget
    // ========================================================================================

    /** Uloží stav ze serveru, čas načtení a smaže chybu. */
    public static void saveWidgetState(Context context, Boolean unlocked, boolean pending, boolean online, long autoLockAtMs) {
        // Stamps the fetch time and clears any error; armed_at_ms and latest_version are left as
        // they are.
        SharedPreferences.Editor e = context.getSharedPreferences(WIDGET_STORE, 0).edit();
        if (unlocked == null) {
            // Removing the key lets loadWidgetState report an unknown state as null.
            e.remove("unlocked");
        } else {
            e.putBoolean("unlocked", unlocked);
        }
        e.putBoolean("pending", pending);
        e.putBoolean("online", online);
        e.putLong("auto_lock_at_ms", autoLockAtMs);
        e.putLong("fetched_at_ms", System.currentTimeMillis());
        e.remove("error");
        e.apply();
    }

    public static WidgetState loadWidgetState(Context context) {
        SharedPreferences p = context.getSharedPreferences(WIDGET_STORE, 0);
        // null means the lock state was never fetched or was unknown.
        Boolean unlocked = p.contains("unlocked") ? Boolean.valueOf(p.getBoolean("unlocked", false)) : null;
        return new WidgetState(unlocked,
                p.getBoolean("pending", false),
                p.getBoolean("online", false),
                p.getLong("auto_lock_at_ms", 0L),
                p.getLong("fetched_at_ms", 0L),
                p.getString("error", null),
                p.getLong("armed_at_ms", 0L),
                p.getString("latest_version", null));
    }

    /** První klepnutí bylo před méně než 5 s: druhé odemyká. */
    public static boolean isRecentFix(WidgetState state) {
        long age = System.currentTimeMillis() - state.armedAtMs;
        // age >= 0 rejects an arming time in the future. Example: armed 3 s ago is true, 6 s ago
        // is false.
        return state.armedAtMs != 0L && age >= 0L && age < ARMED_MS;
    }

    /** Stav je starý, s chybou nebo deska offline: na takový se nedá spolehnout. */
    public static boolean isNotFresh(WidgetState state) {
        long age = System.currentTimeMillis() - state.fetchedAtMs;
        // Example: fetched 90 s ago, online and without error is fresh; 150 s ago is not.
        return state.fetchedAtMs == 0L || age < 0L || age > WIDGET_FRESH_MS
                || state.error != null || !state.online;
    }

    public static void updateWidget(Context context) {
        WidgetState s = loadWidgetState(context);
        long now = System.currentTimeMillis();

        String stateText;
        // Offline is shown only after at least one fetch, so a fresh install shows "Načítám…".
        if (s.fetchedAtMs != 0L && !s.online) {
            stateText = "Deska offline";
        } else if (Boolean.TRUE.equals(s.unlocked)) {
            stateText = "Odemčeno";
        } else if (Boolean.FALSE.equals(s.unlocked)) {
            stateText = "Zamčeno";
        } else {
            stateText = "Načítám…";
        }

        String hint;
        // Only the first matching hint is shown: error, second-tap prompt, board busy, countdown,
        // new version, double-tap prompt.
        if (s.error != null) {
            hint = s.error;
        } else if (isRecentFix(s)) {
            hint = "Klepni znovu pro odemčení";
        } else if (s.pending) {
            hint = "deska pracuje…";
        } else if (Boolean.TRUE.equals(s.unlocked) && s.autoLockAtMs > now) {
            // Seconds round up: 61.2 s left becomes 62 and shows "1:02".
            long left = (s.autoLockAtMs - now + 999L) / 1000L;
            hint = String.format(Locale.US, "zamkne se za %d:%02d", left / 60, left % 60);
        } else if (s.latestVersion != null && compareVersions(s.latestVersion, getAppVersion(context)) > 0) {
            hint = "Nová verze " + s.latestVersion;
        } else if (Boolean.FALSE.equals(s.unlocked) && !isNotFresh(s)) {
            hint = "2× klepni pro odemčení";
        } else {
            hint = "";
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flatlock_widget);
        views.setTextViewText(R.id.widget_state, stateText);
        views.setTextViewText(R.id.widget_hint, hint);
        Intent tap = new Intent(context, LockWidgetProvider.class).setAction("cz.example.flatlock.TAP");
        // The whole widget is one tap target; request code 4220 keeps its PendingIntent stable
        // between updates.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(context, 4220, tap, PI_FLAGS));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            // všem widgetům této aplikace
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, LockWidgetProvider.class));
            // The same views go to every widget instance of this provider.
            manager.updateAppWidget(ids, views);
        }
    }

    // ========================================================================================
    // Aktualizace
    // ========================================================================================

    public static synchronized void appendUpdateLog(Context context, String text) {
        // Same bounded append as the watcher log, but in plain preferences, with a timestamp,
        // capped at 100 lines.
        SharedPreferences prefs = context.getSharedPreferences(UPDATE_STORE, 0);
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis());
        String log = appendBounded(prefs.getString("log", ""), time + " " + text, UPDATE_LOG_LINES);
        prefs.edit().putString("log", log).apply();
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // "?" stands in for a missing name; compareVersions reads it as 0, so any positive
            // server version counts as newer.
            return info.versionName != null ? info.versionName : "?";
        } catch (PackageManager.NameNotFoundException missing) {
            return "?";
        }
    }

    /** Porovná verze po číslech oddělených tečkou: "1.10" > "1.9". */
    private static int compareVersions(String a, String b) {
        // Missing parts count as 0, so "1.2" equals "1.2.0"; only the leading digits of each part
        // matter, so "2.0-beta" equals "2.0".
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long na = i < pa.length ? leadingNumber(pa[i]) : 0L;
            long nb = i < pb.length ? leadingNumber(pb[i]) : 0L;
            if (na != nb) return na < nb ? -1 : 1;
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }

    /** Nejnovější vydání ze serveru, jen když je novější než běžící verze; jinak null. */
    public static UpdateInfo fetchLatestVersion(Context context) throws ServerException, IOException, JSONException {
        // Returns null unless the server's version is newer; an empty or missing version also
        // gives null.
        JSONObject latest = ServerClient.request(ServerClient.INSTANCE, context, "latest", null, null, 20);
        String version = latest.optString("version", "");
        if (version.isEmpty() || compareVersions(version, getAppVersion(context)) <= 0) {
            return null;
        }
        String url = latest.optString("url", "");
        if (url.isEmpty()) {
            // A newer version without a package location is treated as an error, not as no update.
            throw new IOException("server neposlal adresu balíčku " + version);
        }
        // adresa může být relativní k serveru
        String absolute = new URL(new URL(ServerClient.baseUrl(context)), url).toString();
        // A missing size gives -1, which makes downloadUpdate skip its size check.
        return new UpdateInfo(version, absolute, latest.optLong("size", -1L));
    }

    /** Zkopíruje proud celý; vrací počet bajtů. */
    static long copy(InputStream in, OutputStream out) throws IOException {
        // Reads and writes in 16 KiB blocks until end of stream; the caller closes both streams.
        byte[] buffer = new byte[16384];
        long total = 0L;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /** Stáhne balíček do cache/aktualizace.apk a zkontroluje velikost. */
    public static File downloadUpdate(Context context, UpdateInfo info) throws IOException {
        // Always the same cache file, so each download overwrites the previous one.
        File file = new File(context.getCacheDir(), "aktualizace.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(info.url).openConnection();
        long written = 0L;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            // Anything but 200 throws before the file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("stažení " + info.version + ": HTTP " + code);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                written = copy(in, out);
            }
        } finally {
            // The connection is closed whether the copy succeeds or throws.
            connection.disconnect();
        }
        // The check runs only when the server gave a size; a mismatched file is deleted before
        // throwing.
        if (info.sizeBytes >= 0L && written != info.sizeBytes) {
            file.delete();
            throw new IOException("stažení " + info.version + ": " + written + " B místo " + info.sizeBytes + " B");
        }
        return file;
    }

    /**
     * Nainstaluje balíček přes PackageInstaller; výsledek přijde do InstallStatusReceiver
     * s extra "rucni" (uživatel v aplikaci) a "verze".
     */
    public static void installApk(Context context, File file, boolean manual, String version) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // USER_ACTION_NOT_REQUIRED exists only from API 31, and only background installs ask for
        // it.
        if (!manual && Build.VERSION.SDK_INT >= 31) {
            // aktualizace sebe sama smí projít bez dialogu
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("flatlock.apk", 0, file.length())) {
                copy(in, out);
            }
            Intent status = new Intent(context, InstallStatusReceiver.class)
                    .putExtra("rucni", manual)
                    .putExtra("verze", version);
            // systém do intentu doplní výsledek, proto mutable
            int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            // Using the session id as request code keeps each session's result intent separate.
            PendingIntent pi = PendingIntent.getBroadcast(context, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT | mutable);
            session.commit(pi.getIntentSender());
            appendUpdateLog(context, "instaluji " + version + (manual ? " (rucne)" : " (na pozadi)"));
        } catch (IOException | RuntimeException error) {
            // Any failure abandons the session before rethrowing, so no half-written session stays
            // open.
            session.abandon();
            throw error;
        } finally {
            // close runs after both commit and abandon.
            session.close();
        }
    }

    /** Zapamatuje stažený balíček; null = aktualizace prošla, příště může jít potichu. */
    public static void savePendingUpdate(Context context, File file, String version) {
        SharedPreferences.Editor e = context.getSharedPreferences(UPDATE_STORE, 0).edit();
        if (file == null) {
            // Success clears the stored package and allows silent installs again.
            e.remove("ceka_cesta").remove("ceka_verze").putBoolean("tiche_povoleno", true);
        } else {
            e.putString("ceka_cesta", file.getAbsolutePath()).putString("ceka_verze", version);
        }
        e.apply();
    }

    public static void disableSilentInstall(Context context, String reason) {
        // The flag is stored asynchronously; the reason is kept in the update log.
        context.getSharedPreferences(UPDATE_STORE, 0).edit().putBoolean("tiche_povoleno", false).apply();
        appendUpdateLog(context, "ticha instalace vypnuta: " + reason);
    }

    /** Kontrola aktualizací každých 6 h, jen se sítí; naplánovaná se ponechá. */
    public static void scheduleUpdateWork(Context context) {
        N.C_2 builder = new N.z_2(AutoUpdateWorker.class, 6L, TimeUnit.HOURS);
        builder.c.j = new N.d_2(2, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet<>()));
        N.A_2 request = (N.A_2) builder.a();
        // Keyed by UPDATE_STORE as the unique work name, so repeated calls reuse that one
        // schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(UPDATE_STORE, 2, request);
    }
}
