// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult result);
}
