/*
 * Runs on the thread started by ProximityMonitor.requestLock. It sends "lock_near" with the source
 * under "zdroj", then posts a LockResultTask with the outcome to the monitor's handler. Any
 * throwable from the request becomes a Result failure, so the result task is posted and clears
 * requestPending either way.
 */
package app.channel;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

/** Na pozadí požádá server o zamčení (lock_near); výsledek posílá zpět do hlavního vlákna. */
public final class LockRequestTask implements Runnable {
    public final ProximityMonitor monitor;
    public final String sourceName;
    public final int rssi;
    /**
     * Holds whole seconds, because requestLock divides the elapsed milliseconds by 1000.
     * LockResultTask prints it as minutes:seconds.
     */
    public final long elapsedMs;

    public LockRequestTask(ProximityMonitor monitor, String sourceName, int rssi, long elapsedMs) {
        this.monitor = monitor;
        this.sourceName = sourceName;
        this.rssi = rssi;
        this.elapsedMs = elapsedMs;
    }

    @Override
    public void run() {
        ProximityMonitor m = monitor;
        String source = sourceName;
        Object result;
        try {
            result = ServerClient.request(
                    ServerClient.INSTANCE,
                    m.context,
                    "lock_near",
                    MapsKt.mapOf(
                            new Pair("zdroj", source)
                    ),
                    null,
                    24);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // Posting back to the handler means the monitor state changes happen on the same thread as
        // the scan step.
        m.handler.post(new LockResultTask(m, result, rssi, elapsedMs, source));
    }
}
