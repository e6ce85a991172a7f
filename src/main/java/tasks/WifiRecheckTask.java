package tasks;

import app.channel.ObserverSnapshot;
import app.channel.ObserverUtils;

import cz.lorridor.flatlock.ObserverService;

import java.util.Objects;

/** Kontrola 5 s po ztrátě domácí wifi: je-li telefon pořád mimo ni, ohlásí, jak daleko jsou dveře. */
public final class WifiRecheckTask implements Runnable {
    public final ObserverService service;
    public final String ssid;
    public final ObserverSnapshot snapshot;
    public final int kind;

    public WifiRecheckTask(ObserverService service, String ssid, ObserverSnapshot snapshot, int kind) {
        this.service = service;
        this.ssid = ssid;
        this.snapshot = snapshot;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Back on the same network within the 5 s: nothing to tell.
        if (service.activeNetwork != null && (ssid == null || Objects.equals(service.currentSsid, ssid))) {
            return;
        }
        // The fix asked for on the loss has usually come by now; otherwise the distance at the loss.
        Double distance = ObserverUtils.loadObserverState(service).lastDistanceM;
        if (distance == null) {
            distance = snapshot.lastDistanceM;
        }
        ObserverUtils.notifyNearWifi(distance == null ? 0 : (int) Math.round(distance), service, ssid);
    }
}
