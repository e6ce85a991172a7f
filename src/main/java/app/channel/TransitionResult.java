package app.channel;

/** Výsledek jednoho kroku automatu: nový stav a co s ním dělat. */
public final class TransitionResult {

    public final ObserverSnapshot snapshot;
    public final UnlockOutcome outcome;

    public TransitionResult(final ObserverSnapshot snapshot, final UnlockOutcome outcome) {
        this.snapshot = snapshot;
        this.outcome = outcome;
    }
}
