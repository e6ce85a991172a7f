// Stand-in for androidx.core (not served here as a plain jar): hands on to the platform.
package h;

import android.app.Activity;

/** ActivityCompat. */
public final class d_2 {
    /** requestPermissions; the answer comes to the activity's onRequestPermissionsResult. */
    public static void b(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
