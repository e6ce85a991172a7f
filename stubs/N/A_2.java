// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import androidx.work.WorkRequest;
import androidx.work.impl.model.WorkSpec;

/** PeriodicWorkRequest. */
public final class A_2 extends WorkRequest {
    public A_2(WorkSpec spec) {
        super(spec);
    }
}
