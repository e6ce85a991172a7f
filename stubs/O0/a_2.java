// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package O0;

import android.os.WorkSource;

/** CurrentLocationRequest. */
public final class a_2 {
    public final long a;
    public final int c;

    public a_2(long maxUpdateAgeMs, int granularity, int priority, long durationMs, boolean bypass, int throttleBehavior,
               WorkSource workSource, Object impersonation) {
        this.a = maxUpdateAgeMs;
        this.c = priority;
    }
}
