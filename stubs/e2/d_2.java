// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package e2;

/** Result.Failure: a failed result carrying its throwable. */
public final class d_2 {
    public final Throwable a;

    public d_2(Throwable a) {
        this.a = a;
    }
}
