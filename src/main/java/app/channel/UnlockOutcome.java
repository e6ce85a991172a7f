package app.channel;

/** Co má služba udělat po přechodu stavu; odemčení je UnlockAction. */
public class UnlockOutcome {

    /** Automatické odemykání je vypnuté: zeptat se notifikací. */
    public static final UnlockOutcome PROMPT = new UnlockOutcome();
    /** Deska mlčí déle než tři minuty: neodemykat, jen oznámit. */
    public static final UnlockOutcome BOARD_SILENT = new UnlockOutcome();
    /** Dnes už bylo 10 odemčení. */
    public static final UnlockOutcome DAILY_LIMIT = new UnlockOutcome();
    /** Nic nedělat. */
    public static final UnlockOutcome NONE = new UnlockOutcome();

    protected UnlockOutcome() {
    }
}
