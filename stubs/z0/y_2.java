// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package z0;

/** Play services connection callbacks. */
public class y_2 {
    public o_2 i;
}
