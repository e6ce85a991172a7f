/*
 * Runnable that passes the snapshot held in b to processStatus of the ObserverService held in a;
 * both casts happen only when run executes.
 */
package E1;

import app.channel.ObserverSnapshot;

import cz.lorridor.flatlock.ObserverService;

/** Úloha služby s argumentem: 6 = processStatus pro daný stav. */
public final class BoundTask implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public BoundTask(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        ((ObserverService) a).processStatus((ObserverSnapshot) b);
    }
}
