// Stand-in for Google Play services geofencing (not served here): geofences are kept as registered; no device watches them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    static final GeofencingClient INSTANCE = new GeofencingClient();

    private final Map<String, L0.q_2> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    /** Registers the geofences, each replacing one of the same id. */
    public synchronized void addGeofences(List<L0.q_2> list, PendingIntent intent) {
        for (L0.q_2 geofence : list) {
            geofences.put(geofence.b, geofence);
            intents.put(geofence.b, intent);
        }
    }

    /** Removes every geofence registered with this pending intent. */
    public synchronized void removeGeofences(PendingIntent intent) {
        for (String id : new ArrayList<>(intents.keySet())) {
            if (intents.get(id).equals(intent)) {
                intents.remove(id);
                geofences.remove(id);
            }
        }
    }

    public synchronized List<L0.q_2> getRegistered() {
        return new ArrayList<>(geofences.values());
    }
}
