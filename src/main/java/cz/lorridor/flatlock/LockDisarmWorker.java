/*
 * Clears the armed_at_ms timestamp that a widget tap stores in flatlock_widget_store and redraws
 * the widget so the armed look disappears.
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;

import N.p_2;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class LockDisarmWorker extends Worker {
    public LockDisarmWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final p_2 doWork() {
        Context app = getApplicationContext();
        app.getSharedPreferences("flatlock_widget_store", 0).edit().remove("armed_at_ms").apply();
        ObserverUtils.updateWidget(app);
        return p_2.a();
    }
}
