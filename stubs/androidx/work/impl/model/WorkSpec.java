// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package androidx.work.impl.model;

/** What to run and when. */
public final class WorkSpec {
    public final Class workerClass;
    public N.g_2 e = N.g_2.EMPTY;
    public N.d_2 j = new N.d_2(1, false, false, false, false, -1L, -1L, java.util.Collections.emptySet());
    public long initialDelayMs;
    public long periodMs;

    public WorkSpec(Class workerClass) {
        this.workerClass = workerClass;
    }
}
