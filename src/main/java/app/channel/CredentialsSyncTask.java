package app.channel;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/** Vlákno po saveCredentials: pošle push token serveru s novými údaji (druh 0). */
public final class CredentialsSyncTask implements Runnable {

    /** 0 = push token na server a zapamatovat jako uploaded_token; jiný druh se nevytváří. */
    public final int kind;
    public final Context context;

    public CredentialsSyncTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    /**
     * Runs on its own thread, because the server call blocks. A failure is only logged; the token
     * is remembered only once the server has taken it.
     */
    @Override
    public void run() {
        try {
            String token = FirebaseMessaging.getInstance().getToken();
            Map<String, Object> body = new HashMap<>();
            body.put("token", token);
            ServerClient.request(ServerClient.INSTANCE, context, "push_token", body, null, 0);
            ObserverUtils.openSecurePrefs(context, "flatlock_push").edit()
                    .putString("uploaded_token", token)
                    .commit();
        } catch (Exception error) {
            ObserverUtils.appendObserverLog(context, "push token se na server nedostal: " + error.getMessage());
        }
    }
}
