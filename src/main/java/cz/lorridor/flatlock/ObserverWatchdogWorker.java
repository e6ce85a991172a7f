package cz.lorridor.flatlock;

import K1.ObserverUtils;

import N.p_2;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import x0.WatchdogScheduler;

public final class ObserverWatchdogWorker extends Worker {
   public ObserverWatchdogWorker(Context context, WorkerParameters params) {
      super(context, params);
   }

   @Override
   public final p_2 f() {
      Context context = this.b;
      // Nothing is started when the observer is disabled. The same result is returned either way.
      if (ObserverUtils.loadObserverState(context).enabled) {
         ObserverUtils.prepareObserver(context);
         int workId = ObserverService.WORK_ID;
         WatchdogScheduler.start(context, 6);
      }
      return p_2.a();
   }
}
