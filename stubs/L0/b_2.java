// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package L0;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** FusedLocationProviderClient over the gps and network providers. */
public final class b_2 extends y0.f_2 {
    public static final Object i = new Object();

    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public b_2(Context context, Object api, Object options, Object settings) {
        this.context = context;
    }

    private LocationManager manager() {
        return context.getSystemService(LocationManager.class);
    }

    /** removeLocationUpdates */
    public final synchronized void d(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager().removeUpdates(listener);
        }
    }

    /** requestLocationUpdates: fixes from every enabled provider, as fused location mixes them. */
    public final synchronized void e(LocationRequest request, LocationCallback callback, Looper looper) {
        d(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        LocationManager manager = manager();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                // Only the request's minimum interval and distance reach the providers in this
                // stub, and its priority is not used, unlike the Play services client, which lets
                // priority shape how fixes are sourced.
                manager.requestLocationUpdates(provider, request.minIntervalMs, request.minDistanceM, listener, looper);
            }
        }
        listeners.put(callback, listener);
    }

    /** getCurrentLocation: one fix, the gps provider preferred at high accuracy. */
    @Override
    public final Task c(int method, Object call) {
        CurrentLocationRequest request = (CurrentLocationRequest) ((C2.x_2) ((N1.x_2) call).d).b;
        LocationManager manager = manager();
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Any priority other than 100 takes the network provider whenever it is enabled; for
        // example, priority 102 with both providers on uses network.
        String provider = gps && (request.priority == 100 || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Task task = new Task();
        manager.getCurrentLocation(provider, null, context.getMainExecutor(), (Location location) -> task.complete(location));
        return task;
    }
}
