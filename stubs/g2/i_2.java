// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package g2;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** SetBuilder over a backing map b. */
public final class i_2 extends AbstractSet {
    public final Map b = new LinkedHashMap();

    @Override
    public boolean add(Object item) {
        return b.put(item, Boolean.TRUE) == null;
    }

    @Override
    public Iterator iterator() {
        return b.keySet().iterator();
    }

    @Override
    public int size() {
        return b.size();
    }
}
