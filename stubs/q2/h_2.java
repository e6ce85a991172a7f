// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package q2;

/** String concatenation. */
public final class h_2 {
    public static String b(String first, Object second) {
        return first + second;
    }
}
