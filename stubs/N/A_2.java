// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

/** PeriodicWorkRequest. */
public final class A_2 extends B_2 {
    public A_2(s_2 spec) {
        super(spec);
    }
}
