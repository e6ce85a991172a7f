package app.channel;

/** Událost pro stavový automat hlídače; jednoduché události jsou konstanty. */
public class ObserverEvent {

    /** Domácí wifi zmizela. */
    public static final ObserverEvent WIFI_LOST = new ObserverEvent();
    /** Uživatel příchod přeskočil (nebo server odmítl přístup). */
    public static final ObserverEvent SKIPPED = new ObserverEvent();
    public static final ObserverEvent GEOFENCE_EXIT = new ObserverEvent();
    public static final ObserverEvent GEOFENCE_ENTER = new ObserverEvent();
    /** Deska neodpověděla nebo je offline. */
    public static final ObserverEvent SERVER_FAILED = new ObserverEvent();
    /** Dveře jsou odemčené (odemkli jsme je, nebo už byly). */
    public static final ObserverEvent UNLOCKED = new ObserverEvent();
    /** Bez oprávnění nebo s vypnutou polohou. */
    public static final ObserverEvent LOCATION_UNAVAILABLE = new ObserverEvent();

    protected ObserverEvent() {
    }
}
