// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package y0;

import com.google.android.gms.tasks.Task;

/** GoogleApi: runs a task API call. */
public abstract class f_2 {
    public abstract Task c(int method, Object call);
}
