package j1;

import java.util.UUID;

/**
 * Stand-in for the push messaging library (FirebaseMessaging): there is no push service here.
 * b() is getInstance(), c() is this install's push token, a random UUID made once per process.
 */
public final class g_2 {
    private static final g_2 INSTANCE = new g_2(UUID.randomUUID().toString());

    private final String token;

    private g_2(String token) {
        this.token = token;
    }

    public static g_2 b() {
        return INSTANCE;
    }

    public final String c() {
        return token;
    }
}
