// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package e;

import java.util.Iterator;

/** SafeIterableMap iterator. */
public abstract class b_2 implements Iterator {
}
