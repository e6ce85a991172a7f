// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package y;

/** SupportSQLiteStatement. */
public interface i_2 {
    int a();
}
