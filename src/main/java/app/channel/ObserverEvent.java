package app.channel;

/** Událost pro stavový automat hlídače; jednoduché události jsou konstanty. */
public class ObserverEvent {

    /** Domácí wifi zmizela. */
    public static final ObserverEvent WIFI_LOST = new ObserverEvent("WIFI_LOST");
    /** Uživatel příchod přeskočil (nebo server odmítl přístup). */
    public static final ObserverEvent SKIPPED = new ObserverEvent("SKIPPED");
    public static final ObserverEvent GEOFENCE_EXIT = new ObserverEvent("GEOFENCE_EXIT");
    public static final ObserverEvent GEOFENCE_ENTER = new ObserverEvent("GEOFENCE_ENTER");
    /** Deska neodpověděla nebo je offline. */
    public static final ObserverEvent SERVER_FAILED = new ObserverEvent("SERVER_FAILED");
    /** Dveře jsou odemčené (odemkli jsme je, nebo už byly). */
    public static final ObserverEvent UNLOCKED = new ObserverEvent("UNLOCKED");
    /** Bez oprávnění nebo s vypnutou polohou. */
    public static final ObserverEvent LOCATION_UNAVAILABLE = new ObserverEvent("LOCATION_UNAVAILABLE");

    public final String name;

    protected ObserverEvent(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
