package app.channel;

/** Domácí wifi je zpět; sure = SSID odpovídá spárované domácí wifi. */
public final class AutoUnlockEvent extends ObserverEvent {

    public final boolean sure;

    public AutoUnlockEvent(final boolean sure) {
        this.sure = sure;
    }
}
