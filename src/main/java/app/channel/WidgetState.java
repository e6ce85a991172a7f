package app.channel;

/** Stav widgetu z úložiště flatlock_widget_store. */
public final class WidgetState {

    /** null = stav zámku neznámý. */
    public final Boolean unlocked;
    public final boolean pending;
    public final boolean online;
    /** Kdy se deska sama zamkne (ms), 0 = neznámo. */
    public final long autoLockAtMs;
    /** Kdy byl stav naposledy načten ze serveru (ms), 0 = nikdy. */
    public final long fetchedAtMs;
    public final String error;
    /** Kdy první klepnutí widget připravilo k odemčení (ms), 0 = není. */
    public final long armedAtMs;
    public final String latestVersion;

    public WidgetState(final Boolean unlocked, final boolean pending, final boolean online,
                       final long autoLockAtMs, final long fetchedAtMs, final String error,
                       final long armedAtMs, final String latestVersion) {
        this.unlocked = unlocked;
        this.pending = pending;
        this.online = online;
        this.autoLockAtMs = autoLockAtMs;
        this.fetchedAtMs = fetchedAtMs;
        this.error = error;
        this.armedAtMs = armedAtMs;
        this.latestVersion = latestVersion;
    }
}
