// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package R0;

/** Play services WakeLock. */
public class a_2 {
    public Object a;
    public Object j;
    public int c;

    public boolean b() {
        return false;
    }

    public void d() {
    }

    public void e() {
    }
}
