// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package A;

/** NoWhenBranchMatchedException. */
public final class c_2 extends RuntimeException {
}
