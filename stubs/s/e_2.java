// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package s;

import java.util.Set;

/** InvalidationTracker observer. */
public interface e_2 {
    void a(Set tables);
}
