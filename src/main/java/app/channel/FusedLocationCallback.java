/*
 * Turns each fused location update into a LocationFix, paired with whether the device is on home
 * Wi-Fi at that moment, and applies it to ObserverService.
 */
package app.channel;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import cz.lorridor.flatlock.ObserverService;

/** Převod poloh z fused location do automatu. */
public final class FusedLocationCallback extends LocationCallback {

    public final ObserverService service;

    public FusedLocationCallback(final ObserverService service) {
        this.service = service;
    }

    @Override
    public final void onLocationResult(final LocationResult result) {
        // Only the newest location of a batch is used; earlier ones are dropped.
        final Location loc = result.getLastLocation();
        if (loc == null) return;
        final LocationFix fix = new LocationFix(
                ObserverService.toGeoFix(loc), service.isOnHomeWifi());
        // Any altitude, speed or bearing marks the fix as gnss, otherwise sit; for example, a fix
        // with speed only is gnss.
        final String chip = loc.hasAltitude() || loc.hasSpeed() || loc.hasBearing() ? "gnss" : "sit";
        service.applyEvent(fix, chip);
    }
}
