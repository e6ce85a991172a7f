// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Completes once with a result and hands it to its success listeners. */
public final class Task {
    private final List<Object[]> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;

    public final synchronized void complete(Object value) {
        complete = true;
        result = value;
        for (Object[] entry : listeners) {
            notify((Executor) entry[0], (OnSuccessListener) entry[1]);
        }
        listeners.clear();
    }

    public final synchronized Task addOnSuccessListener(Executor executor, OnSuccessListener listener) {
        if (complete) {
            notify(executor, listener);
        } else {
            listeners.add(new Object[]{executor, listener});
        }
        return this;
    }

    private void notify(Executor executor, OnSuccessListener listener) {
        Object value = result;
        executor.execute(() -> listener.onSuccess(value));
    }
}
