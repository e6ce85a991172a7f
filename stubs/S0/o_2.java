// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package S0;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** Task: completes once with a result and hands it to its success listeners. */
public final class o_2 {
    private final List<Object[]> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;

    public final synchronized void complete(Object value) {
        complete = true;
        result = value;
        for (Object[] entry : listeners) {
            notify((Executor) entry[0], (e_2) entry[1]);
        }
        listeners.clear();
    }

    /** addOnSuccessListener */
    public final synchronized o_2 d(Executor executor, e_2 listener) {
        if (complete) {
            notify(executor, listener);
        } else {
            listeners.add(new Object[]{executor, listener});
        }
        return this;
    }

    private void notify(Executor executor, e_2 listener) {
        Object value = result;
        executor.execute(() -> listener.a(value));
    }
}
