// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import java.util.Set;

/** Constraints; network type 1 is none, 2 connected. */
public final class d_2 {
    public final int a;

    public d_2(int networkType, boolean requiresCharging, boolean requiresDeviceIdle, boolean requiresBatteryNotLow,
               boolean requiresStorageNotLow, long triggerContentUpdateDelay, long triggerMaxContentDelay, Set contentUriTriggers) {
        this.a = networkType;
    }
}
