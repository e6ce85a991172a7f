// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package N;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Data: the work's input values. */
public final class g_2 {
    public static final g_2 EMPTY = new g_2(Collections.emptyMap());

    public final Map a;

    public g_2(Map values) {
        this.a = Collections.unmodifiableMap(new HashMap(values));
    }

    /** Checks that every value is of a type Data can carry. */
    public static void b(g_2 data) {
        for (Object value : data.a.values()) {
            if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
                throw new IllegalArgumentException("Key has invalid type " + value.getClass());
            }
        }
    }
}
