/*
 * Handles the result broadcast of a package install, keyed by the PackageInstaller status extra,
 * and turns it into log entries, a cleared pending update, a confirmation dialog or a
 * notification. The rucni extra, read into silent, decides whether a confirmation request opens
 * the dialog directly or only notifies, and whether a failure is shown to the user.
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class InstallStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status defaults to 1, which falls through to the failure branch.
        int install_status = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
        String m = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
        String statusMessage = m == null ? "" : m;
        boolean silent = intent.getBooleanExtra("rucni", false);
        String verze = intent.getStringExtra("verze");
        String verze2 = verze == null ? "" : verze;
        switch (install_status) {
            // Status 0 is success: the pending update is overwritten with a null file and an empty
            // version.
            case 0:
                ObserverUtils.appendUpdateLog(context, "nainstalovano " + verze2);
                ObserverUtils.savePendingUpdate(context, null, "");
                return;
            // Status -1 means the system needs the user to confirm, and the dialog intent comes in
            // EXTRA_INTENT.
            case -1:
                Intent potvrzeni = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
                if (potvrzeni == null) {
                    ObserverUtils.appendUpdateLog(context, "system chce potvrzeni, ale neposlal dialog");
                    return;
                }
                potvrzeni.addFlags(268435456);
                if (silent) {
                    ObserverUtils.appendUpdateLog(context, "system chce potvrzeni " + verze2 + ", otviram dialog");
                    // Starting the activity from a receiver may throw; the error is swallowed and
                    // nothing is logged.
                    try {
                        context.startActivity(potvrzeni);
                        return;
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                        return;
                    }
                }
                ObserverUtils.appendUpdateLog(context, "system chce potvrzeni " + verze2 + ", notifikace");
                // Request code 0 keeps this PendingIntent separate from the request-code-1
                // launcher intents used by the other notifications.
                PendingIntent pi = PendingIntent.getActivity(context, 0, potvrzeni, 201326592);
                ObserverUtils.showUpdateNotification(context, "Nová verze " + verze2 + " je stažená", "Klepni a potvrď instalaci. Příště už to půjde samo.", pi);
                return;
            default:
                boolean verifierProtect = false;
                ObserverUtils.appendUpdateLog(context, "instalace " + verze2 + " selhala (" + install_status + "): " + statusMessage);
                // The match ignores case and only runs when silent is false, so such a rejection
                // disables silent install and points the user to the app.
                if (!silent && StringsKt.contains(statusMessage, "VERIFICATION", true)) {
                    ObserverUtils.disableSilentInstall(context, "Play Protect odmitl instalaci na pozadi");
                    verifierProtect = true;
                }
                if (verifierProtect) {
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    ObserverUtils.showUpdateNotification(context, "Nová verze " + verze2 + " čeká", "Play Protect nepustil instalaci na pozadí. Otevři FlatLock a potvrď ji tam.", launchIntent != null ? PendingIntent.getActivity(context, 1, launchIntent, 201326592) : null);
                    return;
                } else {
                    if (!silent) {
                        // An empty status message is replaced by the code, e.g. status 1 gives
                        // "stav 1"; when silent is true the failure is only logged.
                        ObserverUtils.showUpdateNotification(context, "Aktualizace " + verze2 + " selhala", statusMessage.length() == 0 ? "stav " + install_status : statusMessage, null);
                        return;
                    }
                    return;
                }
        }
    }
}
