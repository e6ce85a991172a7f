/*
 * A WorkManager job: when the stored observer state is enabled, it calls
 * ObserverUtils.prepareObserver and broadcasts command 6 through ObserverBroadcasts. When disabled
 * it does nothing, and both paths return p_2.a().
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;

import N.p_2;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.observer.ObserverBroadcasts;

public final class ObserverWatchdogWorker extends Worker {
   public ObserverWatchdogWorker(Context context, WorkerParameters params) {
      super(context, params);
   }

   @Override
   public final p_2 doWork() {
      Context context = getApplicationContext();
      if (ObserverUtils.loadObserverState(context).enabled) {
         ObserverUtils.prepareObserver(context);
         int workId = ObserverService.WORK_ID;
         ObserverBroadcasts.broadcastCommand(context, 6);
      }
      return p_2.a();
   }
}
