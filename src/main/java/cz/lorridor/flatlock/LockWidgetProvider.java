/*
 * Drives the lock widget: enabling it schedules periodic LockFetchWorker refreshes, each update
 * triggers an immediate fetch, and removing the last widget cancels the periodic work. A tap on a
 * fresh locked state stores armed_at_ms and enqueues LockDisarmWorker to clear it. A tap for which
 * isRecentFix holds clears armed_at_ms and enqueues LockCommandWorker with the action unlock.
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;
import app.channel.WidgetState;

import N.A_2;
import N.C_2;
import N.d_2;
import N.g_2;
import N.t_2;
import N.u_2;
import N.z_2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;
import androidx.work.impl.utils.CancelWorkRunnable;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

public final class LockWidgetProvider extends AppWidgetProvider {
    public static final int defaultRequestCode = 0;

    @Override
    public final void onEnabled(Context context) {
        // Periodic work with a 15-minute argument; the unique name flatlock_refresh keeps repeated
        // onEnabled calls from adding a second periodic job.
        C_2 builder = new z_2(LockFetchWorker.class, 15L, TimeUnit.MINUTES);
        Set contentUriTriggers = CollectionsKt.toSet(new LinkedHashSet<>());
        builder.c.j = new d_2(2, false, false, false, false, -1L, -1L, contentUriTriggers);
        A_2 refresh = (A_2) builder.a();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("flatlock_refresh", 2, refresh);
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onDisabled(Context context) {
        // The periodic refresh is cancelled only when no widget instance of this provider is left.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, (Class<?>) LockWidgetProvider.class));
        if (ids.length == 0) {
            WorkManager workManager = WorkManager.getInstance(context);
            CancelWorkRunnable cancelRefresh = new CancelWorkRunnable(workManager, "flatlock_refresh", true);
            workManager.workTaskExecutor.executeOnTaskThread(cancelRefresh);
        }
    }

    @Override // android.appwidget.AppWidgetProvider
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The widget is redrawn from the stored state first, so it shows something before the
        // fetch finishes.
        ObserverUtils.updateWidget(context);
        u_2 instant = (u_2) new t_2(LockFetchWorker.class).a();
        WorkManager.getInstance(context).enqueueUniqueWork("flatlock_refresh_now", 1, instant);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive still dispatches the standard widget broadcasts; only the TAP action is
        // handled below.
        super.onReceive(context, intent);
        if (!"cz.example.flatlock.TAP".equals(intent.getAction())) {
            return;
        }
        WidgetState stav = ObserverUtils.loadWidgetState(context);
        // armed_at_ms is removed before the unlock command is enqueued under the flatlock_command
        // unique name.
        if (ObserverUtils.isRecentFix(stav)) {
            context.getSharedPreferences("flatlock_widget_store", 0).edit().remove("armed_at_ms").apply();
            C_2 builder = new t_2(LockCommandWorker.class);
            HashMap map = new HashMap<>();
            map.put("action", "unlock");
            g_2 inputData = new g_2(map);
            g_2.b(inputData);
            builder.c.e = inputData;
            Set contentUriTriggers = CollectionsKt.toSet(new LinkedHashSet<>());
            builder.c.j = new d_2(2, false, false, false, false, -1L, -1L, contentUriTriggers);
            u_2 cmd = (u_2) builder.a();
            WorkManager.getInstance(context).enqueueUniqueWork("flatlock_command", 2, cmd);
            ObserverUtils.updateWidget(context);
            return;
        }
        // When unlocked is true or unknown, or the state is not fresh, the tap only requests a
        // refresh instead of arming.
        if (!Boolean.FALSE.equals(stav.unlocked) || ObserverUtils.isNotFresh(stav)) {
            u_2 refresh = (u_2) new t_2(LockFetchWorker.class).a();
            WorkManager.getInstance(context).enqueueUniqueWork("flatlock_refresh_now", 1, refresh);
            return;
        }
        // A fresh, locked state arms the widget: the tap time is stored and LockDisarmWorker is
        // enqueued under flatlock_disarm with a 5000 ms argument.
        context.getSharedPreferences("flatlock_widget_store", 0).edit().putLong("armed_at_ms", System.currentTimeMillis()).apply();
        ObserverUtils.updateWidget(context);
        u_2 dis = (u_2) ((t_2) new t_2(LockDisarmWorker.class).c(5000L, TimeUnit.MILLISECONDS)).a();
        WorkManager.getInstance(context).enqueueUniqueWork("flatlock_disarm", 1, dis);
    }
}
