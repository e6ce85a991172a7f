package app;

import android.content.Context;

import app.channel.ObserverUtils;
import app.channel.ServerClient;

import java.net.URL;

import server.LockServer;

/** Test help: the lock server stand-in on the port of the app's server address, and login. */
public final class TestLockServer {

    public static LockServer start(Context context, boolean offline, String updateVersion) throws Exception {
        int port = new URL(ServerClient.baseUrl(context)).getPort();
        return LockServer.start(port, offline, updateVersion, null);
    }

    /** Stores the credentials the stand-in accepts, as saveCredentials does. */
    public static void login(Context context) {
        ObserverUtils.openSecurePrefs(context, "flatlock_secrets").edit()
                .putString("install", LockServer.DEFAULT_INSTALL)
                .putString("token", LockServer.DEFAULT_TOKEN)
                .commit();
    }
}
