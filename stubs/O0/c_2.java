// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package O0;

import java.util.List;

/** GeofencingEvent: error code, transition and the geofences that triggered. */
public final class c_2 {
    public final int a;
    public final int b;
    public final List c;

    public c_2(int errorCode, int transition, List geofences) {
        this.a = errorCode;
        this.b = transition;
        this.c = geofences;
    }
}
