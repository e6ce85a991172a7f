// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package androidx.room;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RoomDatabase {
    public ReentrantReadWriteLock h;

    public Cursor m(w.d_2 query) {
        return null;
    }

    public SupportSQLiteOpenHelper h() {
        return null;
    }
}
