// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package f2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Array helpers (toList). */
public final class e_2 {
    public static List I(Object[] array) {
        return new ArrayList(Arrays.asList(array));
    }
}
