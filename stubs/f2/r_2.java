// Stand-in for a Kotlin runtime helper (no registry here serves the shrunk name); only the members this app calls.
package f2;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map builders (mapOf, plus). */
public final class r_2 {
    public static Map x(e2.c_2 pair) {
        return y(new e2.c_2[]{pair});
    }

    public static Map y(e2.c_2[] pairs) {
        Map map = new LinkedHashMap();
        for (e2.c_2 pair : pairs) {
            map.put(pair.b, pair.c);
        }
        return map;
    }

    public static Map z(Map map, e2.c_2 pair) {
        Map result = new LinkedHashMap(map);
        result.put(pair.b, pair.c);
        return result;
    }
}
