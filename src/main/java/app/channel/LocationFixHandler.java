/*
 * Kotlin function object that converts one Location into a LocationFix with the current home Wi-Fi
 * flag. It applies the fix to ObserverService under a tag made of sourcePrefix, a slash and the
 * guessed source.
 */
package app.channel;

import android.location.Location;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import cz.lorridor.flatlock.ObserverService;

/** Zpracuje jednu polohu; zdroj (gnss/sit) se odhadne z jejích údajů. */
public final class LocationFixHandler implements Function1 {

    public final ObserverService service;
    public final String sourcePrefix;

    public LocationFixHandler(final ObserverService service, final String sourcePrefix) {
        this.service = service;
        this.sourcePrefix = sourcePrefix;
    }

    @Override
    public final Object invoke(final Object obj) {
        final Location location = (Location) obj;
        // A null location is ignored; Unit is returned in every case, as Function1 callers expect
        // a value.
        if (location == null) return Unit.INSTANCE;
        final LocationFix fix = new LocationFix(
                ObserverService.toGeoFix(location), service.isOnHomeWifi());
        final String chip = location.hasAltitude() || location.hasSpeed()
                || location.hasBearing() ? "gnss" : "sit";
        // For example, prefix "x" and a fix that has a bearing give the tag "x/gnss".
        service.applyEvent(fix, sourcePrefix + "/" + chip);
        return Unit.INSTANCE;
    }
}
