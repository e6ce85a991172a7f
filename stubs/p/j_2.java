// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package p;

/** String concatenation with a number. */
public final class j_2 {
    public static String b(String text, int number) {
        return text + number;
    }
}
