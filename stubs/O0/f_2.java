// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package O0;

import com.google.android.gms.location.LocationResult;

/** LocationCallback. */
public abstract class f_2 {
    public abstract void b(LocationResult result);
}
