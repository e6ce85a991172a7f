// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package s;

import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

/** Room InvalidationTracker. */
public class f_2 {
    public RoomDatabase a;
    public y.i_2 g;
    public AtomicBoolean e;
    public e.f_2 i;

    public boolean a() {
        return false;
    }
}
