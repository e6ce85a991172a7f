// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import androidx.work.WorkRequest;
import androidx.work.impl.model.WorkSpec;

/** OneTimeWorkRequest. */
public final class u_2 extends WorkRequest {
    public u_2(WorkSpec spec) {
        super(spec);
    }
}
