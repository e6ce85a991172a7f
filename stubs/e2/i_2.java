// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package e2;

/** Unit. */
public final class i_2 {
    public static final i_2 a = new i_2();
}
