// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package androidx.lifecycle;

/** LiveData. */
public class p_2 {
    public static Object i;
    public Object a;
    public e.f_2 b;
    public Object c;
    public Object d;
    public int e;
    public boolean f;
    public boolean g;

    public void a(o_2 observer) {
    }
}
