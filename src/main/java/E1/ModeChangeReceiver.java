package E1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.channel.ObserverUtils;

import cz.lorridor.flatlock.ObserverService;

/** Poloha zapnuta nebo vypnuta (druh 1): přepočítá požadavky a zkusí jednu polohu. */
public final class ModeChangeReceiver extends BroadcastReceiver {
    public final int kind;
    public final ObserverService service;

    public ModeChangeReceiver(int kind, ObserverService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.updateLocationRequests(ObserverUtils.loadObserverState(service));
        // CEKA_NA_POLOHU asks for no updates, so only a single fix can move the state on.
        service.requestSingleLocation("poloha zapnuta");
    }
}
