// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package w;

/** SimpleSQLiteQuery. */
public class d_2 {
    public d_2(String query) {
    }
}
