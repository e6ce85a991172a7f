// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package s;

import android.database.Cursor;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** RoomDatabase. */
public class g_2 {
    public ReentrantReadWriteLock h;

    public Cursor m(w.d_2 query) {
        return null;
    }

    public y.h_2 h() {
        return null;
    }
}
