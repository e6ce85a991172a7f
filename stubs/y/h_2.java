// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package y;

/** SupportSQLiteOpenHelper. */
public interface h_2 {
    c_2 j();
}
