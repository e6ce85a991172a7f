// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package X;

/** CancelWorkRunnable for a unique work name. */
public final class c_2 implements Runnable {
    private final O.q_2 workManager;
    private final String name;

    public c_2(O.q_2 workManager, String name, boolean allowReschedule) {
        this.workManager = workManager;
        this.name = name;
    }

    @Override
    public void run() {
        workManager.cancelUniqueWork(name);
    }
}
