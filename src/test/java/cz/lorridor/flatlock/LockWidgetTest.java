/*
 * Drives the home-screen widget provider end to end. Widgets are created through the
 * AppWidgetManager shadow, and their onUpdate and tap broadcasts enqueue work on WorkManager's
 * looper. The test releases that work by idling the looper for chosen durations. Because the
 * looper is paused in setUp, timed steps such as the 5 s tap window and the 8 s post-unlock
 * refresh can be checked just before and just after their deadlines. The widget is read back as
 * its state text and hint joined by " / ", and server traffic is checked by counting recorded
 * request names.
 */
package cz.lorridor.flatlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkManager;

import app.TestLockServer;
import app.channel.ServerClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LockServer;

/** The home-screen widget and its workers, run by the WorkManager stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockWidgetTest {
    private Application app;
    private LockServer server;
    private AppWidgetManager manager;
    /**
     * Widget id from createWidget; every helper reads, refreshes and clicks this one widget.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestLockServer.start(app, false, null);
        manager = AppWidgetManager.getInstance(app);
        shadowOf(WorkManager.getInstance(app).looper()).pause(); // work runs only when the test idles it
    }

    @After
    public void tearDown() {
        // Lets the WorkManager looper run freely again, so no later test starts with it paused.
        shadowOf(WorkManager.getInstance(app).looper()).unPause();
        server.stop();
    }

    /** Adds a widget (onUpdate) and runs the refresh it enqueued. */
    private void add() {
        id = shadowOf(manager).createWidget(LockWidgetProvider.class, R.layout.flatlock_widget);
        work(Duration.ZERO);
    }

    private void work(Duration d) {
        // Runs WorkManager tasks due within d on that looper's clock, then drains the main looper
        // so widget updates posted there are applied before shown() reads them.
        shadowOf(WorkManager.getInstance(app).looper()).idleFor(d);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void refresh() {
        // Calls the provider's onUpdate for this widget as the system would; work() then runs the
        // refresh it queued.
        shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] {id});
        work(Duration.ZERO);
    }

    /** A tap on the widget: its PendingIntent broadcasts TAP. */
    private void tap() throws Exception {
        // performClick returns true only if the view had a click handler; idling the main looper
        // then delivers the resulting broadcast.
        assertTrue(shadowOf(manager).getViewFor(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown() {
        View v = shadowOf(manager).getViewFor(id);
        return ((TextView) v.findViewById(R.id.widget_state)).getText() + " / "
                + ((TextView) v.findViewById(R.id.widget_hint)).getText();
    }

    private long count(String action) {
        // Counts recorded requests whose name equals action; for example, each refresh adds one
        // "status".
        return server.requests.stream().filter(action::equals).count();
    }

    @Test
    public void refreshShowsLockedUnlockedAndOffline() throws Exception {
        TestLockServer.login(app);
        id = shadowOf(manager).createWidget(LockWidgetProvider.class, R.layout.flatlock_widget);
        // The widget exists but no work has run yet: the loading text with an empty hint.
        assertEquals("Načítám… / ", shown());
        work(Duration.ZERO);
        assertEquals("Zamčeno / 2× klepni pro odemčení", shown());
        ServerClient.INSTANCE.unlock(app, 90);
        refresh();
        // Unlocked for 90 s, which is 1 min 30 s, so the countdown shown a moment later still
        // starts with "1:".
        assertTrue(shown(), shown().startsWith("Odemčeno / zamkne se za 1:"));
        server.stop();
        // After restarting the server with true as the second argument, the next refresh renders
        // the offline text.
        server = TestLockServer.start(app, true, null);
        refresh();
        assertEquals("Deska offline / ", shown());
    }

    @Test
    public void firstTapArmsForFiveSeconds() throws Exception {
        TestLockServer.login(app);
        add();
        tap();
        assertEquals("Zamčeno / Klepni znovu pro odemčení", shown());
        // At 4.9 s the first tap is still armed; the extra 100 ms reaches 5 s, and the disarm
        // resets the hint without any unlock being sent.
        work(Duration.ofMillis(4900));
        assertEquals("Zamčeno / Klepni znovu pro odemčení", shown());
        work(Duration.ofMillis(100));
        assertEquals("Zamčeno / 2× klepni pro odemčení", shown());
        assertEquals(0, count("unlock"));
    }

    @Test
    public void secondTapUnlocksThenRefreshesAfterEightSeconds() throws Exception {
        TestLockServer.login(app);
        add();
        tap();
        tap();
        // The second tap's unlock job runs here, and exactly one unlock request reaches the
        // server.
        work(Duration.ZERO);
        assertEquals(1, count("unlock"));
        assertEquals(Boolean.TRUE, server.unlocked());
        assertEquals("Odemčeno / deska pracuje…", shown());
        long statuses = count("status");
        // No status request comes until 8 s after the unlock: 7.9 s adds none, and the next 100 ms
        // adds exactly one.
        work(Duration.ofMillis(7900));
        assertEquals(statuses, count("status"));
        work(Duration.ofMillis(100));
        assertEquals(statuses + 1, count("status"));
        assertTrue(shown(), shown().startsWith("Odemčeno / zamkne se za "));
    }

    @Test
    public void tapOnStaleOrUnlockedOnlyRefreshes() throws Exception {
        TestLockServer.login(app);
        add();
        // fetched over 2 min ago: too old to arm on
        app.getSharedPreferences("flatlock_widget_store", 0).edit()
                .putLong("fetched_at_ms", System.currentTimeMillis() - 121000).commit();
        // Baseline status count before the stale tap.
        long statuses = count("status");
        tap();
        // A stale cache queues no disarm work, so the tap did not arm; it only triggers a refresh
        // that sends one status request.
        assertFalse(WorkManager.getInstance(app).pendingNames().contains("flatlock_disarm"));
        work(Duration.ZERO);
        assertEquals(statuses + 1, count("status"));
        assertEquals("Zamčeno / 2× klepni pro odemčení", shown());
        // Unlocks directly, outside the widget, so this is the single unlock request counted
        // below.
        ServerClient.INSTANCE.unlock(app, null);
        refresh();
        statuses = count("status");
        tap();
        // On an already unlocked board the tap again arms nothing and only refreshes.
        assertFalse(WorkManager.getInstance(app).pendingNames().contains("flatlock_disarm"));
        work(Duration.ZERO);
        assertEquals(statuses + 1, count("status"));
        assertEquals(1, count("unlock"));
        assertTrue(shown(), shown().startsWith("Odemčeno / zamkne se za "));
    }

    @Test
    public void errorsShowInHint() throws Exception {
        add();
        // Without stored credentials, the hint asks the user to log in and the state stays at the
        // loading text.
        assertEquals("Načítám… / přihlas se v aplikaci", shown());
        TestLockServer.login(app);
        server.stop();
        refresh();
        // With credentials but the server stopped, the hint switches to the connection-failure
        // text.
        assertEquals("Načítám… / bez spojení", shown());
    }

    @Test
    public void enabledSchedulesPeriodicRefreshAndLastDisabledCancels() throws Exception {
        TestLockServer.login(app);
        LockWidgetProvider provider = new LockWidgetProvider();
        // onEnabled queues the unique work flatlock_refresh; once the looper runs, it also makes
        // one status fetch.
        provider.onEnabled(app);
        work(Duration.ZERO);
        assertTrue(WorkManager.getInstance(app).pendingNames().contains("flatlock_refresh"));
        assertEquals(1, count("status"));
        // With no widget present, onDisabled cancels flatlock_refresh.
        provider.onDisabled(app);
        work(Duration.ZERO);
        assertFalse(WorkManager.getInstance(app).pendingNames().contains("flatlock_refresh"));
        // with a widget still there the refresh stays
        provider.onEnabled(app);
        add();
        provider.onDisabled(app);
        work(Duration.ZERO);
        assertTrue(WorkManager.getInstance(app).pendingNames().contains("flatlock_refresh"));
    }
}
