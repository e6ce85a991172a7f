// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package com.google.android.gms.location;

import android.os.WorkSource;

public final class CurrentLocationRequest {
    public final int priority;

    public CurrentLocationRequest(long maxUpdateAgeMs, int granularity, int priority, long durationMs, boolean bypass, int throttleBehavior,
                                  WorkSource workSource, Object impersonation) {
        this.priority = priority;
    }
}
