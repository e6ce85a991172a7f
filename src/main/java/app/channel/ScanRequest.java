package app.channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Posluchač skenu BLE: druh 1 pro bleSila, který ze vzorku nic nepotřebuje (čte lastRssi). */
public final class ScanRequest implements Function1 {
    public final int kind;

    public ScanRequest(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        return Unit.INSTANCE;
    }
}
