// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package androidx.sqlite.db;

public interface SupportSQLiteOpenHelper {
    y.c_2 j();
}
