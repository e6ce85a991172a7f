// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package androidx.work.impl.utils.taskexecutor;

import android.os.Handler;

/** Runs on the work thread. */
public final class TaskExecutor {
    private final Handler handler;

    public TaskExecutor(Handler handler) {
        this.handler = handler;
    }

    public final void executeOnTaskThread(Runnable task) {
        handler.post(task);
    }
}
