// Stand-in for Google Play services geofencing (not served here): geofences are kept as registered; no device watches them.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        return GeofencingClient.INSTANCE;
    }
}
