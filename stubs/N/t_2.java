// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import androidx.work.WorkRequest;

/** OneTimeWorkRequest.Builder. */
public final class t_2 extends C_2 {
    public t_2(Class workerClass) {
        super(workerClass);
    }

    @Override
    public WorkRequest a() {
        return new u_2(c);
    }
}
