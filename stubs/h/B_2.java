// Stand-in for androidx.core (not served here as a plain jar): hands on to the platform.
package h;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** NotificationManagerCompat. */
public final class B_2 {
    private final NotificationManager manager;

    public B_2(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }

    /** notify */
    public final void b(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
