// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package e2;

/** Pair. */
public final class c_2 {
    public final Object b;
    public final Object c;

    public c_2(Object b, Object c) {
        this.b = b;
        this.c = c;
    }
}
