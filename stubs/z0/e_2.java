// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package z0;

import android.os.Handler;

import java.util.Map;

/** Play services API manager. */
public class e_2 {
    public Handler m;
    public Map j;
}
