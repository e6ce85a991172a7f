// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package f2;

import java.util.Collections;
import java.util.Set;

/** EmptySet. */
public final class p_2 {
    public static final Set b = Collections.emptySet();
}
