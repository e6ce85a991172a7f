package app.tasks;

import app.channel.LockChannelHandler;

/** Zastaví sken BLE pro bleSila, když se 5 s nikdo neptal (druh 5). */
public final class BleTimeoutTask implements Runnable {
    public final int kind;
    public final LockChannelHandler handler;

    public BleTimeoutTask(int kind, LockChannelHandler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.latestBle().stopScan();
        handler.bleScanning = false;
    }
}
