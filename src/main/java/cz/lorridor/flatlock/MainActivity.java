/*
 * Hosts the Flutter UI and links it to native code: onCreate installs a crash reporter once per
 * process, serves the flatlock method channel with a LockChannelHandler and schedules update work.
 * onResume and onPause keep ObserverUtils.appOnScreen in step with visibility, and onResume also
 * starts any pending update install recorded in shared preferences.
 */
package cz.lorridor.flatlock;

import app.channel.CrashReporter;
import app.channel.LockChannelHandler;
import app.channel.ObserverUtils;

import app.tasks.InstallTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {

    /**
     * Kept so permission results can be handed back to the same handler that serves the channel.
     */
    public LockChannelHandler permissionHandler;
    public boolean updateStarted;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The static flag makes the reporter wrap the previous default handler only once per
        // process, so recreating the activity does not stack reporters.
        if (!ObserverUtils.crashReporterInstalled) {
            ObserverUtils.crashReporterInstalled = true;
            Context applicationContext = getApplicationContext();
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(defaultHandler, applicationContext));
        }
        super.onCreate(savedInstanceState);
        permissionHandler = new LockChannelHandler(this);
        new MethodChannel("flatlock").setMethodCallHandler(permissionHandler);
        ObserverUtils.scheduleUpdateWork(this);
        ObserverUtils.ensureChannel(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ObserverUtils.appOnScreen = true;
        // updateStarted is never reset, so one activity instance starts at most one install.
        if (!updateStarted) {
            SharedPreferences share = getSharedPreferences("flatlock_aktualizace", Context.MODE_PRIVATE);
            String pendingPath = share.getString("ceka_cesta", null);
            Pair nv = null;
            if (pendingPath != null) {
                File file = new File(pendingPath);
                if (!file.isFile()) {
                    // A recorded path whose file is gone is dropped together with its version.
                    share.edit().remove("ceka_cesta").remove("ceka_verze").apply();
                } else {
                    String storedVersion = share.getString("ceka_verze", "");
                    String version = storedVersion != null ? storedVersion : "";
                    nv = new Pair(file, version);
                }
            }

            if (nv != null) {
                updateStarted = true;
                File file = (File) nv.getFirst();
                String pendingVersion = (String) nv.getSecond();
                SharedPreferences.Editor editor = getSharedPreferences("flatlock_aktualizace", Context.MODE_PRIVATE).edit();
                // Both keys are cleared before the install thread starts, so a later instance will
                // not relaunch the same file even if this install fails.
                editor.remove("ceka_cesta").remove("ceka_verze");
                editor.apply();
                new Thread(new InstallTask(this, file, pendingVersion, 1)).start();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        ObserverUtils.appOnScreen = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        LockChannelHandler handler = permissionHandler;
        // Codes 7101 to 7104 go to the handler, which replies without being given the permissions
        // or results; other codes, or no handler, fall through to the default.
        if (handler != null && (requestCode == 7101 || requestCode == 7102 || requestCode == 7103 || requestCode == 7104)) {
            handler.replyWithPermissions();
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static final int ZERO = 0;
}
