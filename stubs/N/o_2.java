// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

/** Result.Success. */
public final class o_2 extends p_2 {
}
