// Stand-in for androidx.core (not served here as a plain jar): hands on to the platform.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    /** The answer comes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
