package app.observer;

import android.content.Context;
import android.content.Intent;

import cz.lorridor.flatlock.ObserverService;

/** Spouští ObserverService v popředí: holý start, „odemknout teď“ nebo událost. */
public final class ObserverBroadcasts {

    /**
     * Bit 0x2 of mask set means no action (a plain start, mask 6); clear, the service gets the
     * unlock-now action (mask 4).
     */
    public static void broadcastCommand(Context context, int mask) {
        Intent intent = new Intent(context, ObserverService.class);
        if ((mask & 2) == 0) {
            intent.setAction("cz.lorridor.flatlock.OBSERVER_ODEMKNOUT");
        }
        context.startForegroundService(intent);
    }

    /** The event name goes in the extra "udalost", which onStartCommand reads. */
    public static void broadcastEvent(Context context, String action, String event) {
        Intent intent = new Intent(context, ObserverService.class).setAction(action).putExtra("udalost", event);
        context.startForegroundService(intent);
    }
}
