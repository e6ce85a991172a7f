// Stand-in for androidx.core (not served here as a plain jar): hands on to the platform.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager manager;

    public NotificationManagerCompat(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }

    public final void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
