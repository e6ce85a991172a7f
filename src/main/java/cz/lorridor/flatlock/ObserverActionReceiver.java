/*
 * Handles three notification actions by action string: one broadcasts observer command 4, one
 * stops the observer, and one broadcasts a skip event on the OBSERVER_UDALOST action.
 */
package cz.lorridor.flatlock;

import app.channel.ObserverUtils;

import app.observer.ObserverBroadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ObserverActionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String action = intent.getAction();
        // A null action, or any action not listed, is ignored without effect.
        if (action != null) {
            switch (action) {
                case "cz.example.flatlock.OBSERVER_ODEMKNOUT_TED":
                    ObserverBroadcasts.broadcastCommand(context, 4);
                    break;
                case "cz.example.flatlock.OBSERVER_VYPNOUT":
                    ObserverUtils.stopObserver(context);
                    break;
                case "cz.example.flatlock.OBSERVER_SKIP":
                    ObserverBroadcasts.broadcastEvent(context, "cz.lorridor.flatlock.OBSERVER_UDALOST", "skip");
                    break;
            }
        }
    }

}
