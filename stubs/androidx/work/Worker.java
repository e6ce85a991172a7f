// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package androidx.work;

import android.content.Context;

import androidx.work.impl.utils.futures.SettableFuture;

/** A unit of work run synchronously on the work thread. */
public abstract class Worker {
    private final Context context;
    private final WorkerParameters params;
    public final SettableFuture mFuture = new SettableFuture();

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
        this.params = params;
    }

    public abstract N.p_2 doWork();

    public final Context getApplicationContext() {
        return context;
    }

    public final N.g_2 getInputData() {
        return params.inputData;
    }
}
