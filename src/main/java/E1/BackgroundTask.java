/*
 * Runs one deferred step: kind 3 stops the ProximityMonitor in target; any other kind passes
 * freshly loaded watcher state to ObserverService.processStatus.
 */
package E1;

import app.channel.ObserverUtils;
import app.channel.ProximityMonitor;

import cz.lorridor.flatlock.ObserverService;

/** Úlohy služby: 3 = zastavit ProximityMonitor, 6 = odemknout teď podle uloženého stavu. */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 3) {
            ((ProximityMonitor) target).stop();
        } else {
            ObserverService service = (ObserverService) target;
            // The state is read from storage when run executes, not when the task is built.
            service.processStatus(ObserverUtils.loadObserverState(service));
        }
    }
}
