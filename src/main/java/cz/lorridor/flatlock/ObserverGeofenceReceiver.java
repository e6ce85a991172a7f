/*
 * Turns a geofencing intent into an observer event broadcast. It reads the error code, transition
 * and serialized geofence list from the intent extras, rebuilds each geofence from its bytes, and
 * only continues when an event was built and its a field equals -1. Transitions 1 and 2 are then
 * named by whether the home geofence is involved, and the name is broadcast on the
 * OBSERVER_UDALOST action.
 */
package cz.lorridor.flatlock;

import app.observer.ObserverBroadcasts;

import L0.q_2;

import O0.c_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ObserverGeofenceReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        int errorCode = intent.getIntExtra("gms_error_code", -1);
        int transitionType = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
        // Only transitions 1, 2 and 4 keep their value; for example 0 or 3 becomes -1, as does any
        // unknown number.
        switch (transitionType) {
            case -1:
                transitionType = -1;
                break;
            case 0:
            case 3:
            default:
                transitionType = -1;
                break;
            case 1:
            case 2:
                break;
            case 4:
                transitionType = 4;
                break;
        }

        ArrayList<q_2> geofences = null;
        ArrayList seri = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
        if (seri != null) {
            // Each list element is a byte array holding one parceled geofence.
            geofences = new ArrayList(seri.size());
            for (int i = 0; i < seri.size(); i++) {
                byte[] b = (byte[]) seri.get(i);
                Parcel p = Parcel.obtain();
                p.unmarshall(b, 0, b.length);
                // The read position must go back to 0 after unmarshall, or createFromParcel would
                // start reading at the end of the data.
                p.setDataPosition(0);
                geofences.add(q_2.CREATOR.createFromParcel(p));
                // Recycling returns the parcel to the pool once the geofence has been created from
                // it.
                p.recycle();
            }
        }
        Location location = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
        c_2 event = null;
        // With neither a geofence list nor an error code there is no event, and the check below
        // returns.
        if (geofences != null || errorCode != -1) {
            event = new c_2(errorCode, transitionType, geofences);
        }

        if (event == null || event.a != -1) {
            return;
        }
        List<q_2> geofenceList = (List) event.c;
        // Without a geofence list the event counts as the home geofence
        boolean isHome = geofenceList == null;
        if (!isHome) {
            // Any geofence whose b value is flatlock_domov marks the event as home; the loop stops
            // at the first match.
            Iterator<q_2> iterator = geofenceList.iterator();
            while (iterator.hasNext()) {
                if (Intrinsics.areEqual(iterator.next().b, "flatlock_domov")) {
                    isHome = true;
                    break;
                }
            }
        }

        String eventName;
        switch (event.b) {
            case 1:
                // Entering the home geofence becomes geofence_enter; entering any other listed
                // geofence becomes geofence_near.
                eventName = isHome ? "geofence_enter" : "geofence_near";
                break;
            case 2:
                // Leaving a geofence is reported only for the home geofence; leaving another gives
                // no event.
                eventName = isHome ? "geofence_exit" : null;
                break;
            case 3:
            // Transition 4, -1 or any other value broadcasts nothing.
            default:
                return;
        }

        if (eventName == null) {
            return;
        }

        ObserverBroadcasts.broadcastEvent(context, "cz.lorridor.flatlock.OBSERVER_UDALOST", eventName);
    }
}
