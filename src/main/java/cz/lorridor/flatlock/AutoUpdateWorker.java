/*
 * Background update check that skips itself while the app is on screen, otherwise asks
 * ObserverUtils for a newer version and downloads it. Depending on the tiche_povoleno preference
 * it then either installs the file directly or saves it as a pending update and shows a
 * notification. Every outcome, including failures, is appended to the update log.
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;
import app.channel.UpdateInfo;

import N.n_2;
import N.p_2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;

public final class AutoUpdateWorker extends Worker {
    public AutoUpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public final p_2 doWork() {
        Context minit = getApplicationContext();
        // While the app is visible the check is skipped entirely, with the same result as the
        // error path below.
        if (ObserverUtils.appOnScreen) {
            ObserverUtils.appendUpdateLog(minit, "appka na obrazovce, odlozeno");
            return new n_2();
        }
        try {
            UpdateInfo nejnovejsi = ObserverUtils.fetchLatestVersion(minit);
            // A null result is treated as already up to date, so nothing is downloaded.
            if (nejnovejsi == null) {
                ObserverUtils.appendUpdateLog(minit, "kontrola: " + ObserverUtils.getAppVersion(minit) + " je aktualni");
                return p_2.a();
            }
            ObserverUtils.appendUpdateLog(minit, "kontrola: na serveru " + nejnovejsi.version + ", stahuji");
            File apk = ObserverUtils.downloadUpdate(minit, nejnovejsi);
            SharedPreferences prefs = minit.getSharedPreferences("flatlock_aktualizace", 0);
            // The flag defaults to false, so without an explicit opt-in the downloaded file is
            // saved as pending and the user is notified instead of installing.
            if (!prefs.getBoolean("tiche_povoleno", false)) {
                ObserverUtils.savePendingUpdate(minit, apk, nejnovejsi.version);
                ObserverUtils.appendUpdateLog(minit, nejnovejsi.version + " stazena, ceka na otevreni aplikace");
                // getLaunchIntentForPackage can return null, in which case the notification is
                // shown without a tap action.
                Intent launchIntent = minit.getPackageManager().getLaunchIntentForPackage(minit.getPackageName());
                ObserverUtils.showUpdateNotification(minit, "Nová verze " + nejnovejsi.version + " je stažená", "Otevři FlatLock a potvrď instalaci.", launchIntent == null ? null : PendingIntent.getActivity(minit, 1, launchIntent, 201326592));
            } else {
                ObserverUtils.installApk(minit, apk, false, nejnovejsi.version);
            }
            return p_2.a();
        } catch (Exception chyba) {
            // Exceptions without a message are logged by class simple name instead, e.g. "chyba:
            // IOException".
            String zprava = chyba.getMessage();
            ObserverUtils.appendUpdateLog(minit, "chyba: " + (zprava == null ? chyba.getClass().getSimpleName() : zprava));
            return new n_2();
        }
    }
}
