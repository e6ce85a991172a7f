// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package g2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** MapBuilder. */
public final class f_2 extends LinkedHashMap {
    public Map b() {
        return Collections.unmodifiableMap(new LinkedHashMap(this));
    }
}
