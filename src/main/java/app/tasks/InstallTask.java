/*
 * Runnable that starts installing a downloaded update APK for the activity. run passes the file
 * and version to ObserverUtils.installApk with the flag set to true, and it never reads the stored
 * kind.
 */
package app.tasks;

import app.channel.ObserverUtils;

import cz.lorridor.flatlock.MainActivity;

import java.io.File;

/** Instalace čekající aktualizace po otevření aplikace (druh 1, ruční). */
public final class InstallTask implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final String version;
    public final int kind;

    public InstallTask(MainActivity activity, File file, String version, int kind) {
        this.activity = activity;
        this.file = file;
        this.version = version;
        this.kind = kind;
    }

    @Override
    public void run() {
        // An exception from starting the install is written to the update log with the version and
        // the error, and is not rethrown out of run.
        try {
            ObserverUtils.installApk(activity, file, true, version);
        } catch (Exception error) {
            ObserverUtils.appendUpdateLog(activity, "instalace " + version + " nesla spustit: " + error);
        }
    }
}
