// Stand-in for androidx.core (not served here as a plain jar): hands on to the platform.
package i;

import android.content.Context;
import android.os.Process;

/** ContextCompat. */
public final class g_2 {
    /** checkSelfPermission: 0 granted, -1 denied. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
