// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package S0;

/** Rpc pending call. */
public class i_2 {
    public boolean b(Exception error) {
        return false;
    }
}
