// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package z0;

/** Play services API client connection. */
public class o_2 {
    public y0.c_2 c;

    public void h() {
    }

    public void h(x0.a_2 result) {
    }

    public void p(x0.a_2 result) {
    }
}
