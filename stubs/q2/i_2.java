// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package q2;

/** Intrinsics. */
public final class i_2 {
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
