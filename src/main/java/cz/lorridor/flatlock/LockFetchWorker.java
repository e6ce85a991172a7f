/*
 * Refreshes the widget from the server: it fetches and stores the lock status, then fetches the
 * latest app version, and redraws the widget. A status failure stores an error text for the widget
 * and ends the run before the version check, while a version failure leaves the stored state as it
 * is.
 */
package cz.lorridor.flatlock;

import app.channel.ServerException;
import app.channel.ObserverUtils;
import app.channel.ServerClient;

import N.m_2;
import N.n_2;
import N.p_2;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LockFetchWorker extends Worker {
    public LockFetchWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final p_2 doWork() {
        Context app = getApplicationContext();
        try {
            fetchLockStatus();
        } catch (ServerException e2) {
            app.getSharedPreferences("flatlock_widget_store", 0).edit().putString("error", "přihlas se v aplikaci").apply();
            ObserverUtils.updateWidget(app);
            return new m_2();
        } catch (Exception e3) {
            app.getSharedPreferences("flatlock_widget_store", 0).edit().putString("error", "bez spojení").apply();
            ObserverUtils.updateWidget(app);
            return new n_2();
        }
        try {
            fetchLatestVersion();
        } catch (Exception e) {
            // a failed version check does not affect the widget state
        }
        ObserverUtils.updateWidget(app);
        return p_2.a();
    }

    public final void fetchLatestVersion() throws ServerException, IOException, JSONException {
        ServerClient itApi = ServerClient.INSTANCE;
        Context app = getApplicationContext();
        String verze = ServerClient.request(itApi, app, "latest", null, null, 20).optString("version", "");
        // An empty or missing version leaves the previously stored latest_version unchanged.
        if (verze.length() > 0) {
            app.getSharedPreferences("flatlock_widget_store", 0).edit().putString("latest_version", verze).apply();
        }
    }

    public final void fetchLockStatus() throws ServerException, IOException, JSONException {
        ServerClient itApi = ServerClient.INSTANCE;
        Context app = getApplicationContext();
        JSONObject status = ServerClient.request(itApi, app, "status", null, null, 28);
        // isNull is also true for absent keys, so a missing unlocked field stores null and a
        // missing auto_lock_in_s stores 0; otherwise the seconds become an epoch deadline, e.g. 60
        // gives now + 60000 ms.
        ObserverUtils.saveWidgetState(app, status.isNull("unlocked") ? null : Boolean.valueOf(status.getBoolean("unlocked")), status.optBoolean("pending", false), status.optBoolean("online", false), status.isNull("auto_lock_in_s") ? 0L : System.currentTimeMillis() + (status.getLong("auto_lock_in_s") * 1000L));
    }
}
