// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

/** ListenableWorker.Result; a() is success. */
public abstract class p_2 {
    public static p_2 a() {
        return new o_2();
    }
}
