// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

/** WorkSpec: what to run and when. */
public final class s_2 {
    public final Class workerClass;
    public g_2 e = g_2.EMPTY;
    public d_2 j = new d_2(1, false, false, false, false, -1L, -1L, java.util.Collections.emptySet());
    public long initialDelayMs;
    public long periodMs;

    public s_2(Class workerClass) {
        this.workerClass = workerClass;
    }
}
