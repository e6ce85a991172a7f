// Stand-in for androidx.core (not served here as a plain jar): hands on to the platform.
package h;

import android.app.Notification;
import android.app.Service;

/** ServiceCompat on API 34 and later. */
public final class E_2 {
    public static void a(Service service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
