// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package h1;

/** Play services sign-out callback. */
public class i_2 {
    public Object e;
}
