// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package e2;

/** Result helpers. */
public final class e_2 {
    /** The throwable of a failed result, else null. */
    public static Throwable a(Object result) {
        return result instanceof d_2 ? ((d_2) result).a : null;
    }
}
