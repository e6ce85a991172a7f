// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package y;

/** SupportSQLiteDatabase. */
public interface c_2 {
    void b();

    void q();

    void d();

    boolean m();
}
