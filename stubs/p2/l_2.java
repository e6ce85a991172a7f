// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package p2;

/** Function1. */
public interface l_2 {
    Object g(Object value);
}
