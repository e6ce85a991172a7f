// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import androidx.work.WorkRequest;
import androidx.work.impl.model.WorkSpec;

import java.util.concurrent.TimeUnit;

/** WorkRequest.Builder. */
public abstract class C_2 {
    public final WorkSpec c;

    protected C_2(Class workerClass) {
        this.c = new WorkSpec(workerClass);
    }

    /** setInitialDelay */
    public final C_2 c(long delay, TimeUnit unit) {
        c.initialDelayMs = unit.toMillis(delay);
        return this;
    }

    /** build */
    public abstract WorkRequest a();
}
