// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package w2;

/** String helpers (contains, ignoring case or not). */
public final class l_2 {
    public static boolean y(String text, String part, boolean ignoreCase) {
        return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
    }
}
