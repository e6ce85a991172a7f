package app.channel;

/** Nová poloha telefonu; onWifi = telefon je právě na domácí wifi. */
public final class LocationFix extends ObserverEvent {

    public final GeoFix position;
    public final boolean onWifi;

    public LocationFix(final GeoFix position, final boolean onWifi) {
        this.position = position;
        this.onWifi = onWifi;
    }
}
