package com.google.firebase.messaging;

import java.util.UUID;

/**
 * Stand-in for the push messaging library: there is no push service here. The token is this
 * install's, a random UUID made once per process, handed over at once.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging(UUID.randomUUID().toString());

    private final String token;

    private FirebaseMessaging(String token) {
        this.token = token;
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public final String getToken() {
        return token;
    }
}
