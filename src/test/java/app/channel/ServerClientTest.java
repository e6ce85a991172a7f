/*
 * Exercises ServerClient and the channel's credential calls against a LockServer started fresh for
 * each test and stopped afterwards. Credentials sit in the secure prefs store flatlock_secrets,
 * and the uploaded push token sits in flatlock_push. Tests seed or read these stores directly and
 * observe the server through its recorded requests, lastPushToken and status answers. Missing or
 * refused credentials surface as ServerException and never appear in the request log, while a
 * stopped server surfaces as IOException.
 */
package app.channel;

import static app.channel.ChannelJobsTest.call;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import app.TestLockServer;

import cz.lorridor.flatlock.MainActivity;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LockServer;

/** ServerClient against the lock server stand-in, and the channel's credential calls. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {
    private Application app;
    private LockServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestLockServer.start(app, false, null);
        // setup() takes MainActivity through create, start and resume before each test.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences store(String name) {
        return ObserverUtils.openSecurePrefs(app, name);
    }

    private JSONObject status() throws Exception {
        // A bare status request through the shared instance; the tests use it only to see which
        // exception missing, refused or unreachable credentials raise.
        return ServerClient.request(ServerClient.INSTANCE, app, "status", null, null, 0);
    }

    @Test
    public void saveCredentialsStoresThemAndUploadsPushToken() throws Exception {
        assertNull(call("saveCredentials", "install", "flat1", "token", "secret1").error);
        assertEquals("flat1", store("flatlock_secrets").getString("install", null));
        assertEquals("secret1", store("flatlock_secrets").getString("token", null));
        // CredentialsSyncTask runs on its own thread
        String token = FirebaseMessaging.getInstance().getToken();
        // Polls up to 100 times at 50 ms, about 5 s in all, until the background upload records
        // the token; if it never does, the asserts below fail.
        for (int i = 0; i < 100 && store("flatlock_push").getString("uploaded_token", null) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(token, server.lastPushToken);
        assertEquals(token, store("flatlock_push").getString("uploaded_token", null));
    }

    @Test
    public void unlockAnswersTheStatusAfterIt() throws Exception {
        TestLockServer.login(app);
        JSONObject after = ServerClient.INSTANCE.unlock(app, 60);
        assertTrue(after.getBoolean("unlocked"));
        // The answer is the status after unlocking for 60 s, so the countdown must lie in (55,
        // 60]; the 5 s slack covers time spent between the unlock and the status read.
        int left = after.getInt("auto_lock_in_s");
        assertTrue(left > 55 && left <= 60);
    }

    @Test
    public void missingOrRefusedCredentialsThrowServerException() throws Exception {
        assertThrows(ServerException.class, this::status);
        store("flatlock_secrets").edit().putString("install", "flat1").putString("token", "bad").commit();
        // With a bad token stored, the request is refused with ServerException too.
        assertThrows(ServerException.class, this::status);
        // Neither failing request shows up in the server's request log.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void stoppedServerThrowsIOException() {
        TestLockServer.login(app);
        // Valid credentials but nothing listening: the failure is a transport IOException, not a
        // ServerException.
        server.stop();
        assertThrows(IOException.class, this::status);
    }

    @Test
    public void clearCredentialsWipesBothStores() {
        TestLockServer.login(app);
        // Seeds an uploaded token so that its removal by clearCredentials can be observed.
        store("flatlock_push").edit().putString("uploaded_token", "t").commit();
        call("clearCredentials");
        assertTrue(store("flatlock_secrets").getAll().isEmpty());
        assertNull(store("flatlock_push").getString("uploaded_token", null));
    }

    @Test
    public void pushAvailable() {
        assertEquals(true, call("pushAvailable").value);
    }
}
