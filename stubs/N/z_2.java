// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

/** PeriodicWorkRequest.Builder. */
public final class z_2 extends C_2 {
    public z_2(Class workerClass, long interval, TimeUnit unit) {
        super(workerClass);
        c.periodMs = unit.toMillis(interval);
    }

    @Override
    public WorkRequest a() {
        return new A_2(c);
    }
}
