package app.channel;

/** Odemknout: služba se zeptá na stav desky a pošle unlock. */
public final class UnlockAction extends UnlockOutcome {

    public static final UnlockAction INSTANCE = new UnlockAction();

    private UnlockAction() {
    }
}
