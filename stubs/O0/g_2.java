// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package O0;

import com.google.android.gms.location.LocationRequest;

/** LocationRequest.Builder. */
public final class g_2 {
    private final long intervalMs;
    private long minIntervalMs = -1L;
    private float minDistanceM;
    public int a = 102;
    public boolean h;

    public g_2(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    /** setMinUpdateIntervalMillis */
    public final g_2 e(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
        return this;
    }

    /** setMinUpdateDistanceMeters */
    public final g_2 d(float minDistanceM) {
        this.minDistanceM = minDistanceM;
        return this;
    }

    public final LocationRequest a() {
        return new LocationRequest(a, intervalMs, minIntervalMs < 0 ? intervalMs : minIntervalMs, minDistanceM);
    }
}
