// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package O;

import android.os.Handler;

/** TaskExecutor: runs on the work thread. */
public final class r_2 {
    private final Handler handler;

    r_2(Handler handler) {
        this.handler = handler;
    }

    public final void c(Runnable task) {
        handler.post(task);
    }
}
