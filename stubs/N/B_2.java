// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

/** WorkRequest. */
public abstract class B_2 {
    public final s_2 spec;

    protected B_2(s_2 spec) {
        this.spec = spec;
    }
}
