// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package A1;

/** String concatenation of three parts. */
public final class e_2 {
    public static String o(String first, String second, String third) {
        return first + second + third;
    }
}
