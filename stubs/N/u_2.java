// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

/** OneTimeWorkRequest. */
public final class u_2 extends B_2 {
    public u_2(s_2 spec) {
        super(spec);
    }
}
