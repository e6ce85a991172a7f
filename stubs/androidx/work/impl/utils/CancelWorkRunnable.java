// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package androidx.work.impl.utils;

import androidx.work.WorkManager;

/** Cancels the work of a unique name. */
public final class CancelWorkRunnable implements Runnable {
    private final WorkManager workManager;
    private final String name;

    public CancelWorkRunnable(WorkManager workManager, String name, boolean allowReschedule) {
        this.workManager = workManager;
        this.name = name;
    }

    @Override
    public void run() {
        workManager.cancelUniqueWork(name);
    }
}
