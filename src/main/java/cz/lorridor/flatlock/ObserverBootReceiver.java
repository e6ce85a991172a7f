/*
 * Restores observer work on the intents it receives. After an app replacement it first logs the
 * running version, clears the pending update, shows an update notification and reschedules update
 * work. Then, only if the saved observer state is enabled, it re-adds geofences, enqueues the
 * watchdog worker and broadcasts observer command 6.
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;

import app.observer.ObserverBroadcasts;

import N.A_2;
import N.C_2;
import N.d_2;
import N.z_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ObserverBootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String version;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            version = ObserverUtils.getAppVersion(context);
            ObserverUtils.appendUpdateLog(context, "bezi " + version);
            // Clearing the pending update here keeps MainActivity from trying to install the file
            // again after the new version is already running.
            ObserverUtils.savePendingUpdate(context, null, "");
            ObserverUtils.showUpdateNotification(context, "Aktualizováno na " + version, "FlatLock je připravený.", null);
            ObserverUtils.scheduleUpdateWork(context);
        }

        // A disabled observer ends here, after any update handling above has already run.
        if (!ObserverUtils.loadObserverState(context).enabled) {
            return;
        }
        ObserverUtils.addGeofences(context);

        d_2 constraints = new d_2(1, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet<>()));
        // The watchdog repeats every 15 minutes, which is the shortest period WorkManager allows
        // for periodic work.
        C_2 builder = new z_2(ObserverWatchdogWorker.class, 15L, TimeUnit.MINUTES);
        builder.c.j = constraints;
        A_2 request = (A_2) builder.a();
        // Enqueuing under a unique name means repeated deliveries of this intent do not create
        // duplicate watchdogs.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("flatlock_observer_watchdog", 2, request);

        ObserverBroadcasts.broadcastCommand(context, 6);
    }
}
