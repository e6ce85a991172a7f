/*
 * Tests the app's self-update flow against a LockServer that reports a chosen latest version.
 * WorkManager's looper is paused, so the update worker runs only when the test idles it. The
 * worker and receivers keep their progress in the flatlock_aktualizace prefs: the log, the pending
 * APK path and version, and the silent-install flag. Tests read that state, notification 4207,
 * PackageInstaller sessions and the status broadcast aimed at InstallStatusReceiver. Install
 * outcomes are fed back by rebroadcasting that status intent with PackageInstaller status extras.
 * The static ObserverUtils.appOnScreen flag is reset around each test, since whether the app is on
 * screen changes what the worker does.
 */
package cz.lorridor.flatlock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.WorkManager;

import app.TestLockServer;
import app.channel.ObserverUtils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LockServer;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences upd = app.getSharedPreferences("flatlock_aktualizace", 0);
    private LockServer server;

    @Before
    public void setUp() {
        ObserverUtils.appOnScreen = false;
        TestLockServer.login(app);
        shadowOf(WorkManager.getInstance(app).looper()).pause(); // work runs only when the test idles it
    }

    @After
    public void tearDown() {
        // server stays null if a test fails before starting it.
        if (server != null) server.stop();
        shadowOf(WorkManager.getInstance(app).looper()).unPause();
        ObserverUtils.appOnScreen = false;
    }

    private String log() {
        return upd.getString("log", "");
    }

    private void idleWork(Duration d) {
        shadowOf(WorkManager.getInstance(app).looper()).idleFor(d);
    }

    private Notification notice() { // the update notice, id 4207
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4207);
    }

    private String title() {
        Notification n = notice();
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private String text() {
        return notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The status intent the committed session's PendingIntent sent to InstallStatusReceiver. */
    private Intent statusIntent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Returns the first broadcast aimed at InstallStatusReceiver, or null if none was
            // sent.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(InstallStatusReceiver.class.getName())) return i;
        }
        return null;
    }

    private void deliver(Intent status, int code, String message, Intent confirm) {
        // Copies the recorded status intent, keeping extras such as rucni and verze, and adds
        // PackageInstaller's status code and message.
        Intent i = new Intent(status).putExtra("android.content.pm.extra.STATUS", code)
                .putExtra("android.content.pm.extra.STATUS_MESSAGE", message);
        if (confirm != null) i.putExtra(Intent.EXTRA_INTENT, confirm);
        // Idling the main looper runs InstallStatusReceiver.
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postponesOnScreenThenDownloadsAndOpeningTheAppInstalls() throws Exception {
        server = TestLockServer.start(app, false, "2.0");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idleWork(Duration.ZERO); // onCreate scheduled the worker; the app is on screen
        // On screen, the worker only logs the postponement and never asks the server for latest.
        assertTrue(log(), log().contains("appka na obrazovce, odlozeno"));
        assertFalse(server.requests.contains("latest"));

        screen.pause();
        idleWork(Duration.ofSeconds(30)); // the retry, now off screen
        // Off screen, with tiche_povoleno unset, the worker downloaded the APK to ceka_cesta and
        // posted the notice, but opened no installer session.
        File apk = new File(upd.getString("ceka_cesta", "?"));
        assertTrue(apk.isFile());
        assertEquals("2.0", upd.getString("ceka_verze", null));
        assertEquals("Nová verze 2.0 je stažená", title());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        screen.resume(); // opening the app installs the pending package on a thread
        // The install runs on another thread, so the log is polled every 20 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!log().contains("instaluji 2.0 (rucne)") && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(log(), log().contains("instaluji 2.0 (rucne)"));
        // The pending path is cleared, and exactly one installer session exists.
        assertNull(upd.getString("ceka_cesta", null));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Lets the session commit's status broadcast be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent status = statusIntent();
        assertTrue(status.getBooleanExtra("rucni", false));

        // pending user action while the user is in the app: the dialog opens
        shadowOf(app).clearNextStartedActivities();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // -1 is PackageInstaller.STATUS_PENDING_USER_ACTION; with the app in front, the receiver
        // starts the confirm intent as an activity.
        deliver(status, -1, "", confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void silentInstallCommitsSessionAndReceiverHandlesOutcomes() throws Exception {
        server = TestLockServer.start(app, false, "2.0");
        upd.edit().putBoolean("tiche_povoleno", true).commit();
        ObserverUtils.scheduleUpdateWork(app);
        // With tiche_povoleno true, one worker run downloads and commits in the background and
        // keeps no pending path.
        idleWork(Duration.ZERO);
        assertTrue(log(), log().contains("instaluji 2.0 (na pozadi)"));
        assertNull(upd.getString("ceka_cesta", null));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        shadowOf(Looper.getMainLooper()).idle();
        Intent status = statusIntent();
        assertFalse(status.getBooleanExtra("rucni", true));
        assertEquals("2.0", status.getStringExtra("verze"));

        // pending user action in the background: a notice to confirm
        deliver(status, -1, "", new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        // Pending user action while off screen: the notice asks the user to confirm instead of
        // opening an activity.
        assertEquals("Nová verze 2.0 je stažená", title());
        assertTrue(text(), text().startsWith("Klepni a potvrď"));

        // Play Protect refuses the background install: silent installs go off
        deliver(status, 1, "INSTALL_FAILED_VERIFICATION_FAILURE", null);
        // 1 is PackageInstaller.STATUS_FAILURE; a verification failure turns tiche_povoleno off
        // and retitles the notice.
        assertFalse(upd.getBoolean("tiche_povoleno", true));
        assertEquals("Nová verze 2.0 čeká", title());

        // success: logged, pending cleared, silent allowed again
        upd.edit().putString("ceka_cesta", "/x.apk").putString("ceka_verze", "2.0").commit();
        // 0 is PackageInstaller.STATUS_SUCCESS.
        deliver(status, 0, "", null);
        assertTrue(log(), log().contains("nainstalovano 2.0"));
        assertNull(upd.getString("ceka_cesta", null));
        assertTrue(upd.getBoolean("tiche_povoleno", false));
    }

    @Test
    public void packageReplacedAnnouncesVersionAndWorkerFindsItCurrent() throws Exception {
        server = TestLockServer.start(app, false, "1.0");
        // Scoped to this package, the replaced broadcast makes the receiver log and announce
        // version 1.0.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log(), log().contains("bezi 1.0"));
        assertEquals("Aktualizováno na 1.0", title());

        idleWork(Duration.ZERO); // the receiver scheduled the worker again
        // The server's latest is also 1.0, so the check asks for latest, finds the app current and
        // writes no aktualizace.apk to the cache dir.
        assertTrue(log(), log().contains("kontrola: 1.0 je aktualni"));
        assertTrue(server.requests.contains("latest"));
        assertFalse(new File(app.getCacheDir(), "aktualizace.apk").exists());
    }
}
