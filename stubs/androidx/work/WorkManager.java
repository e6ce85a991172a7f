// Stand-in for AndroidX WorkManager (not served here as a plain jar); only the members this app calls.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Runs one-time and periodic work by unique name on one work thread. Policy 1
 * replaces pending work of that name, 2 keeps it. A retry runs again after 30 s; work that needs a
 * network waits for one.
 */
public final class WorkManager {
    private static WorkManager instance;
    private static final long BACKOFF_MS = 30000L;

    private final Context context;
    private final Handler handler;
    private final Map<String, Runnable> unique = new HashMap<>();
    public final TaskExecutor workTaskExecutor;

    private WorkManager(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("flatlock-work");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        this.workTaskExecutor = new TaskExecutor(handler);
    }

    /** One for the application (a new one where the application was made anew). */
    public static synchronized WorkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application || !instance.handler.getLooper().getThread().isAlive()) {
            instance = new WorkManager(application);
        }
        return instance;
    }

    public final void enqueueUniqueWork(String name, int policy, N.u_2 request) {
        enqueue(name, policy, request.workSpec);
    }

    public final void enqueueUniquePeriodicWork(String name, int policy, N.A_2 request) {
        enqueue(name, policy, request.workSpec);
    }

    public final synchronized void cancelUniqueWork(String name) {
        Runnable pending = unique.remove(name);
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
    }

    /** The names of the unique work waiting or running. */
    public final synchronized Set<String> pendingNames() {
        return new TreeSet<>(unique.keySet());
    }

    /** The work thread's looper. */
    public final Looper looper() {
        return handler.getLooper();
    }

    private synchronized void enqueue(String name, int policy, WorkSpec spec) {
        if (unique.containsKey(name)) {
            if (policy == 2) {
                return;
            }
            cancelUniqueWork(name);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                runWork(name, spec, this);
            }
        };
        unique.put(name, run);
        handler.postDelayed(run, spec.initialDelayMs);
    }

    private void runWork(String name, WorkSpec spec, Runnable run) {
        synchronized (this) {
            if (unique.get(name) != run) {
                return;
            }
        }
        N.p_2 result;
        if (spec.j.a == 2 && context.getSystemService(ConnectivityManager.class).getActiveNetwork() == null) {
            result = new N.n_2();
        } else {
            try {
                Worker worker = (Worker) spec.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(spec.e));
                result = worker.doWork();
                worker.mFuture.set(result);
            } catch (Throwable error) {
                Log.e("WorkManager", "work " + name + " failed", error);
                result = new N.m_2();
            }
        }
        synchronized (this) {
            if (unique.get(name) != run) {
                return;
            }
            if (result instanceof N.n_2) {
                handler.postDelayed(run, BACKOFF_MS);
            } else if (spec.periodMs > 0) {
                handler.postDelayed(run, spec.periodMs);
            } else {
                unique.remove(name);
            }
        }
    }
}
