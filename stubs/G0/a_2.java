// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package G0;

/** Result and collection builders (createFailure, build). */
public final class a_2 {
    public static e2.d_2 i(Throwable error) {
        return new e2.d_2(error);
    }

    public static g2.i_2 c(g2.i_2 builder) {
        return builder;
    }
}
