// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package p2;

/** Function0. */
public interface a_2 {
    Object b();
}
