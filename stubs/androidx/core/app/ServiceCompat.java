// Stand-in for androidx.core (not served here as a plain jar): hands on to the platform.
package androidx.core.app;

import android.app.Notification;
import android.app.Service;

public final class ServiceCompat {
    /** On API 29 to 33. */
    public static final class Api29Impl {
        public static void startForeground(Service service, int id, Notification notification, int type) {
            service.startForeground(id, notification, type);
        }
    }

    /** On API 34 and later. */
    public static final class Api34Impl {
        public static void startForeground(Service service, int id, Notification notification, int type) {
            service.startForeground(id, notification, type);
        }
    }
}
