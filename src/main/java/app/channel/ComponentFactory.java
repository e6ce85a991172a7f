package app.channel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import kotlin.jvm.functions.Function0;

import cz.lorridor.flatlock.ObserverService;

/** Vytváří BleScanner nebo ProximityMonitor podle druhu. */
public final class ComponentFactory implements Function0 {

    /**
     * 0 = BleScanner pro ProximityMonitor, 1 = BleScanner pro LockChannelHandler, jinak ProximityMonitor pro ObserverService.
     */
    public final int kind;

    /** Owner instance reference (typed by kind at access sites). */
    public final Object owner;

    public ComponentFactory(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // kind picks both what is built and how owner is cast; an owner of the wrong type for its
        // kind fails with ClassCastException here.
        switch (kind) {
            case 0: {
                ProximityMonitor m = (ProximityMonitor) owner;
                return new BleScanner(m.context, m.handler);
            }
            case 1: {
                LockChannelHandler a = (LockChannelHandler) owner;
                // The scanner gets the application context and the activity's handler, not the
                // activity itself.
                Context applicationContext = ((Activity) a.activity).getApplicationContext();
                return new BleScanner(applicationContext, (Handler) a.handler);
            }
            default: {
                ObserverService s = (ObserverService) owner;
                // The service doubles as the monitor's Context, and its mainHandler becomes the
                // monitor's handler.
                return new ProximityMonitor(s, s.mainHandler);
            }
        }
    }
}
