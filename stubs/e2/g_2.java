// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package e2;

/** Triple. */
public final class g_2 {
    public final Object b;
    public final Object c;
    public final Object d;

    public g_2(Object b, Object c, Object d) {
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
