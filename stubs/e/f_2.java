// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package e;

import java.util.Iterator;
import java.util.WeakHashMap;

/** SafeIterableMap. */
public class f_2 implements Iterable {
    public WeakHashMap d;

    @Override
    public Iterator iterator() {
        return null;
    }
}
