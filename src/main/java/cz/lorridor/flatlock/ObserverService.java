/*
 * A started foreground service that turns location fixes, geofence intents and server replies into
 * ObserverEvents and drives the observer state machine with them. Each event passes through
 * applyEvent, which runs ObserverUtils.nextObserverState, saves the new snapshot, refreshes the
 * status notification, retunes location updates through updateLocationRequests and dispatches the
 * unlock outcome. Intents and location callbacks arrive on the main thread, while server status
 * checks and unlocks run on a single-thread executor. The synchronized methods serialize snapshot
 * changes and teardown across both threads, and the executor's shutdown flag marks the service as
 * destroyed. A partial wake lock is held only while the registered cadence is fast.
 */
package cz.lorridor.flatlock;

import E1.BackgroundTask;
import E1.BoundTask;
import E1.ListenerAdapter;
import E1.ModeChangeReceiver;

import app.channel.Cadence;
import app.channel.ComponentFactory;
import app.channel.CrashReporter;
import app.channel.FusedLocationCallback;
import app.channel.GeoFix;
import app.channel.LocationFix;
import app.channel.LocationFixHandler;
import app.channel.NetworkChangeCallback;
import app.channel.ObserverEvent;
import app.channel.ObserverSettings;
import app.channel.ObserverSnapshot;
import app.channel.ObserverState;
import app.channel.ObserverUtils;
import app.channel.ProximityMonitor;
import app.channel.ServerClient;
import app.channel.ServerException;
import app.channel.TransitionResult;
import app.channel.UnlockAction;
import app.channel.UnlockOutcome;

import L0.b_2;

import N.t_2;
import N.u_2;

import N1.x_2;

import O0.h_2;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.WorkSource;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

import org.json.JSONObject;

public final class ObserverService extends Service {
   /**
    * Single thread, so queued tasks run one at a time in submit order; its shutdown state also
    * serves as the destroyed flag checked by updateLocationRequests and startMonitor.
    */
   public final ExecutorService executor = Executors.newSingleThreadExecutor();
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Created on the first getValue(); onDestroy calls getValue() and so creates the monitor just
    * to stop it if it never started.
    */
   public final Lazy proximityMonitor;
   public final FusedLocationCallback locationCallback;
   public final ModeChangeReceiver modeChangedReceiver;
   public final NetworkChangeCallback networkCallback;
   public b_2 locationClient;
   public boolean observing;
   /**
    * Cadence last registered with the location client, null until the first registration; each new
    * choice is compared with it so an unchanged cadence is not registered again.
    */
   public Cadence currentRequest;
   /**
    * Speed from the latest location fix; feeds the time-to-threshold interval in
    * updateLocationRequests.
    */
   public float speed;
   /**
    * Held only while the registered cadence polls every 5 s or faster; released on the stopped
    * cadence, slower cadences, the move to SPLNENO and destroy.
    */
   public PowerManager.WakeLock wakeLock;
   /**
    * Volatile, like currentSsid, so writes made on another thread are visible to isOnHomeWifi
    * without locking.
    */
   public volatile Network activeNetwork;
   public volatile String currentSsid;
   public ConnectivityManager connectivityManager;
   public static final int WORK_ID;

   static {
      WORK_ID = 0;
   }

   public ObserverService() {
      this.proximityMonitor = LazyKt.lazy(new ComponentFactory(2, this));
      this.locationCallback = new FusedLocationCallback(this);
      this.modeChangedReceiver = new ModeChangeReceiver(1, this);
      int sdk = Build.VERSION.SDK_INT;
      this.networkCallback = sdk >= 31 ? new NetworkChangeCallback(this, 0) : new NetworkChangeCallback(this);
   }

   /**
    * Missing accuracy becomes 9999 m, so such a fix counts as very imprecise rather than exact;
    * missing speed becomes 0.
    */
   public static GeoFix toGeoFix(Location location) {
      return new GeoFix(location.getLatitude(), location.getLongitude(),
            location.hasAccuracy() ? location.getAccuracy() : 9999.0F, location.getTime(),
            location.hasSpeed() ? location.getSpeed() : 0.0F);
   }

   @Override
   public final IBinder onBind(Intent intent) {
      // Never bound: callers reach the service only through intents to onStartCommand.
      return null;
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      // The static flag installs the reporter once per process, so it never wraps itself; the
      // previous default handler is handed to it.
      if (!ObserverUtils.crashReporterInstalled) {
         ObserverUtils.crashReporterInstalled = true;
         Context applicationContext = this.getApplicationContext();
         Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
         Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(previousHandler, applicationContext));
      }

      int locationApi = h_2.a;
      this.locationClient = new b_2(this, b_2.i, y0.b_2.a, y0.e_2.b);
      this.connectivityManager = this.getSystemService(ConnectivityManager.class);
      // Location mode broadcasts reach modeChangedReceiver for the service's whole life; onDestroy
      // unregisters it.
      this.registerReceiver(this.modeChangedReceiver, new IntentFilter("android.location.MODE_CHANGED"));

      try {
         ConnectivityManager manager = this.connectivityManager;
         // Transport type 1 is Wi-Fi, so only Wi-Fi networks reach networkCallback; a failed
         // registration is caught and dropped, and isOnHomeWifi then relies on
         // ObserverUtils.currentWifiSsid.
         NetworkRequest request = (new NetworkRequest.Builder()).addTransportType(1).build();
         manager.registerNetworkCallback(request, this.networkCallback);
      } catch (Throwable error) {
         ResultKt.createFailure(error);
      }

   }

   /**
    * Synchronized with the executor's work, so a task either finishes what it starts before the
    * teardown removes it, or finds the executor shut down and starts nothing.
    */
   @Override
   public final synchronized void onDestroy() {
      b_2 client = this.locationClient;
      client.d(this.locationCallback);

      try {
         this.unregisterReceiver(this.modeChangedReceiver);
      } catch (Throwable error) {
         ResultKt.createFailure(error);
      }

      try {
         ConnectivityManager manager = this.connectivityManager;
         manager.unregisterNetworkCallback(this.networkCallback);
      } catch (Throwable error) {
         ResultKt.createFailure(error);
      }

      ProximityMonitor monitor = (ProximityMonitor) this.proximityMonitor.getValue();
      Looper looper = Looper.myLooper();
      Handler monitorHandler = monitor.handler;
      // Stopping happens on the monitor's own looper: directly when already on it, otherwise
      // posted to its handler. A null myLooper() simply compares unequal.
      if (Objects.equals(looper, monitorHandler.getLooper())) {
         monitor.stop();
      } else {
         monitorHandler.post(new BackgroundTask(3, monitor));
      }

      // Drops every pending main-thread callback of this handler so none runs after teardown.
      this.mainHandler.removeCallbacksAndMessages(null);
      this.releaseWakeLock();
      // shutdown() lets queued tasks finish but rejects new ones. A task still running then starts
      // no location updates, wake lock or monitor again.
      this.executor.shutdown();
      super.onDestroy();
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      ObserverSnapshot snapshot = ObserverUtils.loadObserverState(this);
      // Disabled observer: stop and return 2 (START_NOT_STICKY) so the system does not restart the
      // service.
      if (!snapshot.enabled) {
         this.stopSelf();
         return 2;
      } else {
         Notification notification = ObserverUtils.buildStatusNotification(this, snapshot);
         int sdk = Build.VERSION.SDK_INT;
         int serviceType;
         // Type 8 is the location foreground-service type, required from API 29 for location work.
         if (sdk >= 29) {
            serviceType = 8;
         } else {
            serviceType = 0;
         }

         if (sdk >= 34) {
            // Id 4201 is also the id applyEvent posts status updates under, so those replace this
            // foreground notification instead of adding another.
            ServiceCompat.Api34Impl.startForeground(this, 4201, notification, serviceType);
         } else if (sdk >= 29) {
            ServiceCompat.Api29Impl.startForeground(this, 4201, notification, serviceType);
         } else {
            this.startForeground(4201, notification);
         }

         String action;
         if (intent != null) {
            action = intent.getAction();
         } else {
            action = null;
         }

         // A null intent, as after a sticky restart, skips event handling but still reaches the
         // cadence update below.
         if (action != null) {
            int actionHash = action.hashCode();
            // hashCode only preselects the branch; equals confirms the exact action. Unknown
            // actions do nothing here.
            if (actionHash != 675622081) {
               if (actionHash == -2027585511 && action.equals("cz.lorridor.flatlock.OBSERVER_ODEMKNOUT")) {
                  Runnable unlockTask = new BackgroundTask(6, this);
                  // Runs off the main thread on the shared executor, behind any status check
                  // already queued.
                  this.executor.execute(unlockTask);
               }
            } else if (action.equals("cz.lorridor.flatlock.OBSERVER_UDALOST")) {
               String eventName = intent.getStringExtra("udalost");
               ObserverEvent event;
               if (eventName != null) {
                  // A case whose equals fails falls through to the next case's check and ends at
                  // default, so any other name, including geofence_near, maps to no event.
                  switch(eventName.hashCode()) {
                  case 3532159:
                     if (eventName.equals("skip")) {
                        event = ObserverEvent.SKIPPED;
                        break;
                     }
                  case 751326845:
                     if (eventName.equals("geofence_exit")) {
                        event = ObserverEvent.GEOFENCE_EXIT;
                        break;
                     }
                  case 1816008025:
                     if (eventName.equals("geofence_enter")) {
                        event = ObserverEvent.GEOFENCE_ENTER;
                        break;
                     }
                  default:
                     event = null;
                  }
               } else {
                  event = null;
               }

               if (event != null) {
                  this.applyEvent(event, null);
               }

               // A second pass asks for a one-shot fix: geofence_enter and geofence_exit request
               // one tagged "geofence", geofence_near one tagged "okoli" without any state change.
               if (eventName != null) {
                  switch(eventName.hashCode()) {
                  case 751326845:
                     if (eventName.equals("geofence_exit")) {
                        this.requestSingleLocation("geofence");
                     }
                     break;
                  case 751576455:
                     if (eventName.equals("geofence_near")) {
                        this.requestSingleLocation("okoli");
                     }
                     break;
                  case 1816008025:
                     if (eventName.equals("geofence_enter")) {
                        this.requestSingleLocation("geofence");
                     }
                  }
               }
            }
         }

         // State is reloaded, not reused, because applyEvent above may have saved a new snapshot.
         this.updateLocationRequests(ObserverUtils.loadObserverState(this));
         // 1 is START_STICKY: after being killed, the service is restarted with a null intent.
         return 1;
      }
   }

   public final boolean isOnHomeWifi() {
      String homeSsid = ObserverUtils.openSecurePrefs(this, "flatlock_observer").getString("wifi_doma", null);
      if (homeSsid == null) {
         return false;
      } else if ((this.activeNetwork == null || !Objects.equals(this.currentSsid, homeSsid)) && !Objects.equals(ObserverUtils.currentWifiSsid(this), homeSsid)) {
         return false;
      } else {
         return true;
      }
   }

   public final void logEvent(String event, String detail, ObserverState state) {
      Locale locale = Locale.US;
      String time = (new SimpleDateFormat("MM-dd HH:mm:ss", locale)).format(System.currentTimeMillis());
      String suffix;
      if (detail == null) {
         suffix = "";
      } else {
         suffix = " (" + detail + ")";
      }

      // The two "-" fields fill the distance and accuracy columns of applyEvent's location lines,
      // so every log line keeps the same semicolon layout.
      ObserverUtils.appendObserverLog(this, String.format(locale, "%s;-;-;%s;%s%s", Arrays.copyOf(new Object[]{time, state.name(), event, suffix}, 4)));
   }

   public final void notifyArrival(String door, Integer holdSeconds) {
      // Best effort: a failure is only logged, so a failed report never interrupts the unlock flow
      // that calls this.
      try {
         ServerClient client = ServerClient.INSTANCE;
         Map params = MapsKt.createMapBuilder();
         params.put("dvere", door);
         // "for" is sent only when a hold time is given, as a decimal string.
         if (holdSeconds != null) {
            int seconds = holdSeconds;
            params.put("for", String.valueOf(seconds));
         }

         ServerClient.request(client, this, "arrived", null, MapsKt.build(params), 12);
      } catch (Exception error) {
         ObserverUtils.appendObserverLog(this, "příchod se serveru neohlásil: " + error.getMessage());
      }

   }

   public final void processStatus(ObserverSnapshot snapshot) {
      ObserverEvent serverFailed = ObserverEvent.SERVER_FAILED;
      ObserverEvent unlocked = ObserverEvent.UNLOCKED;

      try {
         ServerClient client = ServerClient.INSTANCE;
         // Runs on the executor; each path below, including both catch blocks, ends in an
         // applyEvent call, so the state machine learns the result.
         JSONObject status = ServerClient.request(client, this, "status", null, null, 28);
         boolean online = status.optBoolean("online", false);
         Boolean isUnlocked;
         if (status.isNull("unlocked")) {
            isUnlocked = null;
         } else {
            isUnlocked = status.getBoolean("unlocked");
         }

         // A null unlocked field counts like an offline board: the event is SERVER_FAILED and the
         // arrival is reported as "mlci".
         if (!online || isUnlocked == null) {
            this.applyEvent(serverFailed, null);
            this.notifyArrival("mlci", null);
            return;
         }

         // Already unlocked: a new unlock is sent only when the remaining time is known and
         // shorter than holdSeconds; otherwise nothing is sent and the arrival is reported as
         // "otevreno".
         boolean alreadyUnlocked = isUnlocked;
         if (alreadyUnlocked) {
            Integer autoLockIn;
            if (status.isNull("auto_lock_in_s")) {
               autoLockIn = null;
            } else {
               autoLockIn = status.optInt("auto_lock_in_s");
            }

            if (autoLockIn != null) {
               int remainingSeconds = autoLockIn;
               ObserverSettings settings = snapshot.settings;
               // Example: holdSeconds 600 and auto_lock_in_s 45 give 45 < 600, so unlock(600) is
               // sent and the notice shows 600 / 60 = 10 min; with 700 s left nothing is sent.
               if (remainingSeconds < settings.holdSeconds) {
                  // unlocked, but about to lock again: extend to the configured hold time
                  client.unlock(this, settings.holdSeconds);
                  this.applyEvent(unlocked, null);
                  if (settings.announceArrival) {
                     ObserverUtils.notifyArrival(this, "Prodlouženo na " + settings.holdSeconds / 60 + " min", "Bylo odemčeno, ale do zamčení zbývalo jen " + autoLockIn + " s.");
                  }

                  // One-off LockFetchWorker queued under the unique name flatlock_refresh_now, so
                  // a fetch follows each unlock sent here.
                  u_2 refreshRequest = (u_2) (new t_2(LockFetchWorker.class)).a();
                  WorkManager.getInstance(this).enqueueUniqueWork("flatlock_refresh_now", 1, refreshRequest);
                  this.notifyArrival("odemkl", settings.holdSeconds);
                  this.startMonitor(settings);
                  return;
               }
            }

            this.applyEvent(unlocked, null);
            if (snapshot.settings.announceArrival) {
               ObserverUtils.notifyArrival(this, "Bylo už odemčeno", "Dveře jsou otevřené, nic jsem neposílal.");
            }

            this.notifyArrival("otevreno", null);
            this.startMonitor(snapshot.settings);
            return;
         }

         // Locked: unlock for holdSeconds, then the same follow-up as the extend branch.
         ObserverSettings settings = snapshot.settings;
         client.unlock(this, settings.holdSeconds);
         this.applyEvent(unlocked, null);
         if (settings.announceArrival) {
            ObserverUtils.notifyArrival(this, "Odemčeno na " + settings.holdSeconds / 60 + " min", "Deska si zamkne sama.");
         }

         u_2 refreshRequest = (u_2) (new t_2(LockFetchWorker.class)).a();
         WorkManager.getInstance(this).enqueueUniqueWork("flatlock_refresh_now", 1, refreshRequest);
         this.notifyArrival("odemkl", settings.holdSeconds);
         this.startMonitor(settings);
      } catch (ServerException error) {
         ObserverUtils.notifyArrival(this, "Neodemkl jsem", "Tohle zařízení nemá povolený přístup. Otevři aplikaci a přihlas se.");
         this.applyEvent(ObserverEvent.SKIPPED, null);
      } catch (Exception error) {
         this.applyEvent(serverFailed, null);
      }

   }

   /** The monitor starts only while the service lives: onDestroy has stopped it for good. */
   private synchronized void startMonitor(ObserverSettings settings) {
      if (!this.executor.isShutdown()) {
         ((ProximityMonitor) this.proximityMonitor.getValue()).start(settings);
      }
   }

   public final void rememberWifiDomain(String ssid) {
      // Learned only once: an SSID that is already saved is never replaced here.
      if (ssid != null && ObserverUtils.getSavedWifiHome(this) == null) {
         ObserverSnapshot snapshot = ObserverUtils.loadObserverState(this);
         Double distance = snapshot.lastDistanceM;
         // Saves only when the last fix put lastDistanceM at 50 m or less with accuracy of 30 m or
         // better, at most 600000 ms (10 min) old; e.g. 40 m at 20 m accuracy, 3 min old,
         // qualifies, 60 m does not.
         if (distance != null && !(distance > 50.0) && !(snapshot.lastAccM > 30.0F) && System.currentTimeMillis() - snapshot.lastFixAtMs <= 600000L) {
            ObserverUtils.saveWifiHome(this, ssid);
            ObserverUtils.appendObserverLog(this, String.format(Locale.US, "domácí wifi: %s (%.0f m od dveří)", Arrays.copyOf(new Object[]{ssid, distance}, 2)));
         }
      }

   }

   public final void requestSingleLocation(String reason) {
      if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
         LocationManager locationManager = this.getSystemService(LocationManager.class);
         // Without fine location permission or an enabled gps or network provider, no request is
         // made and nothing is reported.
         if (locationManager != null && (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network"))) {
            try {
               y0.f_2 client = this.locationClient;
               O0.o_2.a(102);
               // Priority 102 is balanced power accuracy.
               CurrentLocationRequest currentRequest = new CurrentLocationRequest(10000L, 0, 102, Long.MAX_VALUE, false, 0, new WorkSource((WorkSource) null), null);
               x_2 callBuilder = x_2.b();
               callBuilder.d = new C2.x_2(4, currentRequest);
               callBuilder.c = 2415;
               Task task = client.c(0, callBuilder.a());
               LocationFixHandler fixHandler = new LocationFixHandler(this, reason);
               ListenerAdapter listener = new ListenerAdapter(4, fixHandler);
               // Only success is listened for, on the main thread; the reason is passed on with
               // the fix to LocationFixHandler.
               task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
            } catch (Throwable error) {
               ResultKt.createFailure(error);
            }
         }
      }

   }

   /**
    * Synchronized so the load, transition and save of the snapshot form one step between the main
    * thread and the executor; Java monitors are reentrant, so the nested call through
    * updateLocationRequests re-enters without blocking.
    */
   public final synchronized void applyEvent(ObserverEvent event, String note) {
      ObserverSnapshot previous = ObserverUtils.loadObserverState(this);
      long now = System.currentTimeMillis();
      Calendar calendar = Calendar.getInstance();
      // day key in yyyymmdd form
      TransitionResult result = ObserverUtils.nextObserverState(previous, event, now, (calendar.get(1) * 10000 + (calendar.get(2) + 1) * 100) + calendar.get(5));
      ObserverSnapshot current = result.snapshot;
      ObserverUtils.saveObserverState(this, current);
      // Location fixes also write one log line and may learn the home Wi-Fi SSID.
      if (event instanceof LocationFix) {
         LocationFix locationFix = (LocationFix) event;
         this.speed = locationFix.position.speedMps;
         // Age of the fix in whole seconds; above 5 s the line gets a " stary Ns" suffix.
         long ageSeconds = (System.currentTimeMillis() - locationFix.position.atMs) / 1000;
         Locale locale = Locale.US;
         String time = (new SimpleDateFormat("MM-dd HH:mm:ss", locale)).format(System.currentTimeMillis());
         Object[] logArgs = new Object[7];
         Double distance = current.lastDistanceM;
         double distanceValue;
         if (distance != null) {
            distanceValue = distance;
         } else {
            // -1 marks an unknown distance in the log.
            distanceValue = -1.0;
         }

         logArgs[0] = time;
         logArgs[1] = distanceValue;
         logArgs[2] = locationFix.position.accM;
         String noteText;
         if (note == null) {
            noteText = "";
         } else {
            noteText = note;
         }

         logArgs[3] = current.state.name();
         if (ageSeconds > 5L) {
            String staleText = " stary " + ageSeconds + "s";
            logArgs[4] = noteText;
            logArgs[5] = staleText;
         } else {
            logArgs[4] = noteText;
            logArgs[5] = "";
         }

         String wifiText;
         if (locationFix.onWifi) {
            wifiText = " na wifi";
         } else {
            wifiText = "";
         }

         logArgs[6] = wifiText;
         // Layout: time;distance;accuracy;state;note plus the stale and Wi-Fi suffixes, with
         // distance and accuracy rounded to whole metres.
         ObserverUtils.appendObserverLog(this, String.format(locale, "%s;%.0f;%.0f;%s;%s%s%s", Arrays.copyOf(logArgs, 7)));
         this.rememberWifiDomain(ObserverUtils.currentWifiSsid(this));
      }

      boolean unchanged = false;
      // The notification is refreshed only when the state or the distance changed; two nulls count
      // as equal, a null and a number as different.
      if (current.state == previous.state) {
         Double currentDistance = current.lastDistanceM;
         Double previousDistance = previous.lastDistanceM;
         if (currentDistance == null) {
            unchanged = previousDistance == null;
         } else {
            unchanged = previousDistance != null && currentDistance.doubleValue() == previousDistance.doubleValue();
         }
      }

      if (!unchanged) {
         new NotificationManagerCompat(this).notify(4201, ObserverUtils.buildStatusNotification(this, current));
      }

      // Cadence is re-evaluated after every event; it may call back into applyEvent with
      // LOCATION_UNAVAILABLE.
      this.updateLocationRequests(current);
      UnlockOutcome outcome = result.outcome;
      // An UnlockAction runs off the main thread as a task bound to the new snapshot; the other
      // outcomes only post notices. An outcome not listed throws NoWhenBranchMatchedException.
      if (outcome instanceof UnlockAction) {
         Runnable statusTask = new BoundTask(6, this, current);
         this.executor.execute(statusTask);
      } else if (Objects.equals(outcome, UnlockOutcome.PROMPT)) {
         ObserverUtils.notifyUnlockPrompt(this, current);
      } else if (Objects.equals(outcome, UnlockOutcome.BOARD_SILENT)) {
         ObserverUtils.notifyArrival(this, "Neodemkl jsem", "Deska se tři minuty neozvala. Odemkni ručně v aplikaci.");
      } else if (Objects.equals(outcome, UnlockOutcome.DAILY_LIMIT)) {
         ObserverUtils.notifyArrival(this, "Neodemkl jsem", "Dnes už 10 automatických odemčení, víc jich za den nepustím. Odemkni ručně v aplikaci.");
      } else if (!Objects.equals(outcome, UnlockOutcome.NONE)) {
         throw new NoWhenBranchMatchedException();
      }

      // The move from BLIZIM_SE to SPLNENO drops the wake lock, whatever cadence is registered.
      if (current.state == ObserverState.SPLNENO && previous.state == ObserverState.BLIZIM_SE) {
         this.releaseWakeLock();
      }

      boolean wasHome;
      if (previous.state != ObserverState.DOMA && previous.state != ObserverState.SPLNENO) {
         wasHome = false;
      } else {
         wasHome = true;
      }

      // A departure is announced only on a move to PRYC from DOMA or SPLNENO, and only if
      // announceArrival is set.
      if (current.state == ObserverState.PRYC && wasHome && current.settings.announceArrival) {
         ObserverUtils.notifyLeftHome(this, current.lastDistanceM);
      }

   }

   /**
    * Chooses a location cadence from the state and re-registers only when it differs from the
    * active one. Without permission or providers, it reports that location is unavailable.
    * Synchronized because the main thread and the executor both call it; after onDestroy it does
    * nothing.
    */
   public final synchronized void updateLocationRequests(ObserverSnapshot snapshot) {
      if (this.executor.isShutdown()) {
         return;
      }
      int permission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
      ObserverState waiting = ObserverState.CEKA_NA_POLOHU;
      if (permission == 0) {
         LocationManager locationManager = this.getSystemService(LocationManager.class);
         if (locationManager != null && (locationManager.isProviderEnabled("gps") || locationManager.isProviderEnabled("network"))) {
            ObserverState state = snapshot.state;
            Double distance = snapshot.lastDistanceM;
            float currentSpeed = this.speed;
            ObserverSettings settings = snapshot.settings;
            long lastCommandAt = snapshot.lastCommandAtMs;
            long now = System.currentTimeMillis();
            float accuracy = snapshot.lastAccM;
            Cadence cadence = this.currentRequest;
            boolean hasExpiredFixes = snapshot.expiredAfterFixes > 0;
            Cadence stopped = ObserverUtils.currentProfile;
            // CEKA_NA_POLOHU takes the stopped profile, so below, updates end and no request is
            // registered.
            if (state == waiting) {
               cadence = stopped;
            } else if (state != ObserverState.DOMA && state != ObserverState.SPLNENO) {
               if (distance != null) {
                  double distanceM = distance;
                  boolean approaching;
                  if (state == ObserverState.BLIZIM_SE) {
                     approaching = true;
                  } else {
                     approaching = false;
                  }

                  // States other than DOMA and SPLNENO with a known distance: the profile comes
                  // from the distance and may then be capped by the time-to-threshold estimate.
                  Cadence profile = ObserverUtils.chooseLocationProfile(approaching, settings, distanceM);
                  if (cadence != null) {
                     long previousInterval = cadence.intervalMs;
                     // Against slowing down: when the new profile is slower than the active one,
                     // the distance is retried minus the fix accuracy, the nearest the device
                     // could be; if even that gives a faster profile, the active cadence is kept.
                     if (!cadence.equals(stopped) && profile.intervalMs > previousInterval) {
                        profile = ObserverUtils.chooseLocationProfile(approaching, settings, Math.max(0.0, distanceM - accuracy));
                        if (profile.intervalMs < previousInterval) {
                           profile = cadence;
                        }
                     }
                  }

                  // a third of the estimated time to reach the threshold, in ms
                  long etaInterval = (long) (Math.max(0.0, distanceM - settings.thresholdM) / Math.max(currentSpeed, 1.0) / 3.0 * 1000);
                  // Example: 400 m away, thresholdM 100, speed 1.5 give 300 / 1.5 / 3 = 66.7 s, so
                  // the interval is min(profile interval, 66666 ms). Speed under 1 counts as 1,
                  // and the result never drops below 3000 ms unless the profile itself is faster.
                  long interval = Math.min(profile.intervalMs, Math.max(3000L, etaInterval));
                  long minInterval = Math.min(profile.minIntervalMs, interval);
                  Cadence next = new Cadence(profile.highAccuracy, interval, minInterval, profile.minDistanceM);
                  // While approaching, a faster active high-accuracy cadence is kept so the
                  // approach never slows down; otherwise the new cadence replaces it.
                  if (!approaching || cadence == null || !cadence.highAccuracy || cadence.intervalMs >= interval) {
                     cadence = next;
                  }
               } else {
                  // Distance unknown: low accuracy every 60 s, 30 s minimum interval, no distance
                  // filter.
                  cadence = new Cadence(false, 60000L, 30000L, 0.0F);
               }
            } else {
               // DOMA or SPLNENO: cadence follows the time since the last command. Under 300000 ms
               // (5 min) it is active. From 900000 ms (15 min) on, and not beyond radiusM, it is
               // medium if fixes expired, otherwise sleep. Every other case is idle. An unknown
               // distance counts as inside, and a lastCommandAtMs of 0 counts as infinitely long
               // ago.
               boolean outsideRadius = distance != null && distance.doubleValue() > settings.radiusM;
               long sinceCommand;
               if (lastCommandAt == 0L) {
                  sinceCommand = Long.MAX_VALUE;
               } else {
                  sinceCommand = now - lastCommandAt;
               }

               if (sinceCommand < 300000L) {
                  cadence = ObserverUtils.activeProfile;
               } else if (!outsideRadius && sinceCommand >= 900000L) {
                  if (hasExpiredFixes) {
                     cadence = ObserverUtils.mediumProfile;
                  } else {
                     cadence = ObserverUtils.sleepProfile;
                  }
               } else {
                  cadence = ObserverUtils.idleProfile;
               }
            }

            long intervalMs = cadence.intervalMs;
            // An equal cadence changes nothing, including the current wake lock.
            if (cadence.equals(this.currentRequest)) {
               return;
            }

            this.currentRequest = cadence;
            b_2 client = this.locationClient;
            FusedLocationCallback callback = this.locationCallback;
            client.d(callback);
            // The stopped profile leaves no request registered and no wake lock held.
            if (cadence.equals(stopped)) {
               this.releaseWakeLock();
               return;
            }

            // Cadences of 5 s or less keep a partial wake lock (type 1), acquired with a 20 min
            // timeout so it lapses even if never released; a lock already held is kept, not
            // renewed.
            if (intervalMs <= 5000L) {
               PowerManager.WakeLock heldLock = this.wakeLock;
               if (heldLock == null || !heldLock.isHeld()) {
                  PowerManager.WakeLock newLock = this.getSystemService(PowerManager.class).newWakeLock(1, "flatlock:prichod");
                  newLock.acquire(1200000L);
                  this.wakeLock = newLock;
               }
            } else {
               this.releaseWakeLock();
            }

            O0.g_2 requestBuilder = new O0.g_2(intervalMs);
            int priority;
            // 100 is high accuracy, 102 balanced power accuracy.
            if (cadence.highAccuracy) {
               priority = 100;
            } else {
               priority = 102;
            }

            O0.o_2.a(priority);
            requestBuilder.a = priority;
            requestBuilder.e(cadence.minIntervalMs);
            requestBuilder.d(cadence.minDistanceM);
            requestBuilder.h = false;
            LocationRequest request = requestBuilder.a();

            try {
               client = this.locationClient;
               // Callbacks arrive on the main looper; a registration failure is caught and
               // dropped.
               client.e(request, callback, this.getMainLooper());
            } catch (Throwable error) {
               ResultKt.createFailure(error);
            }
            return;
         }
      }

      // No permission or no provider: report LOCATION_UNAVAILABLE, skipped when the state is
      // already CEKA_NA_POLOHU.
      if (snapshot.state != waiting) {
         this.applyEvent(ObserverEvent.LOCATION_UNAVAILABLE, null);
      }
   }

   public final void releaseWakeLock() {
      try {
         PowerManager.WakeLock lock = this.wakeLock;
         if (lock != null && lock.isHeld()) {
            lock = this.wakeLock;
            if (lock != null) {
               lock.release();
            }
         }
      } catch (Throwable error) {
         ResultKt.createFailure(error);
      }

      // Cleared even when release throws, so the next fast cadence acquires a fresh lock.
      this.wakeLock = null;
   }
}
