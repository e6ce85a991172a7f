// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package S0;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** TaskExecutors.MAIN_THREAD. */
public final class j_2 {
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}
