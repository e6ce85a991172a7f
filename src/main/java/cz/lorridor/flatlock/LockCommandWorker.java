/*
 * Runs a widget unlock command: it sends unlock through ServerClient, stores the returned lock
 * state for the widget and redraws it. It then enqueues a LockFetchWorker under the
 * flatlock_refresh_now unique name, the same name the widget provider uses, so the state is
 * fetched again afterwards.
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;
import app.channel.ServerClient;

import N.C_2;
import N.d_2;
import N.m_2;
import N.p_2;
import N.t_2;
import N.u_2;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

public final class LockCommandWorker extends Worker {
    public LockCommandWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final p_2 doWork() {
        Context app = getApplicationContext();
        Object obj = getInputData().a.get("action");
        String action = obj instanceof String ? (String) obj : null;
        // Only the action "unlock" is handled; a missing or different action returns the same
        // result as a failed unlock.
        if (action == null) {
            return new m_2();
        }
        if (!action.equals("unlock")) {
            return new m_2();
        }
        try {
            JSONObject status = ServerClient.INSTANCE.unlock(app, null);
            // The third argument is fixed to true where LockFetchWorker passes the server's
            // pending field. auto_lock_in_s seconds become an absolute epoch time, e.g. 30 gives
            // now + 30000 ms, and a missing or null value stores 0.
            ObserverUtils.saveWidgetState(app, status.isNull("unlocked") ? null : Boolean.valueOf(status.getBoolean("unlocked")), true, status.optBoolean("online", false), status.isNull("auto_lock_in_s") ? 0L : System.currentTimeMillis() + (status.getLong("auto_lock_in_s") * 1000L));
        } catch (Exception e) {
            // On failure the error text is saved and the widget redrawn, and no follow-up fetch is
            // enqueued.
            app.getSharedPreferences("flatlock_widget_store", 0).edit().putString("error", "odemčení se nepovedlo").apply();
            ObserverUtils.updateWidget(app);
            return new m_2();
        }
        ObserverUtils.updateWidget(app);
        C_2 builder = (t_2) new t_2(LockFetchWorker.class).c(8L, TimeUnit.SECONDS);
        Set contentUriTriggers = CollectionsKt.toSet(new LinkedHashSet<>());
        builder.c.j = new d_2(2, false, false, false, false, -1L, -1L, contentUriTriggers);
        u_2 fetch = (u_2) builder.a();
        WorkManager.getInstance(app).enqueueUniqueWork("flatlock_refresh_now", 1, fetch);
        return p_2.a();
    }
}
