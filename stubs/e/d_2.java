// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package e;

/** SafeIterableMap iterator with additions. */
public class d_2 extends b_2 {
    public d_2(f_2 map) {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        return null;
    }
}
