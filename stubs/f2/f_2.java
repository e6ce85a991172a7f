// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package f2;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Collection helpers (joinToString, toSet). */
public final class f_2 {
    public static String C(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, p2.l_2 transform, int mask) {
        StringBuilder out = new StringBuilder(prefix == null ? "" : prefix);
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            out.append(transform == null ? String.valueOf(item) : String.valueOf(transform.g(item)));
            if (iterator.hasNext()) {
                out.append(separator == null ? ", " : separator);
            }
        }
        return out.append(postfix == null ? "" : postfix).toString();
    }

    public static Set H(Iterable items) {
        Set set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }
}
