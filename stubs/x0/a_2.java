// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package x0;

/** ConnectionResult. */
public class a_2 {
    public a_2(int code) {
    }
}
