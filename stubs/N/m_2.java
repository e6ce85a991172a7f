// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

/** Result.Failure. */
public final class m_2 extends p_2 {
}
