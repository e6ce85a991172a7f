// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    public final int priority;
    public final long intervalMs;
    public final long minIntervalMs;
    public final float minDistanceM;

    public LocationRequest(int priority, long intervalMs, long minIntervalMs, float minDistanceM) {
        this.priority = priority;
        this.intervalMs = intervalMs;
        this.minIntervalMs = minIntervalMs;
        this.minDistanceM = minDistanceM;
    }
}
