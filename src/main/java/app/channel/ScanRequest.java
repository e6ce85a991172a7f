package app.channel;

/** Posluchač skenu BLE: druh 1 pro bleSila, který ze vzorku nic nepotřebuje (čte lastRssi). */
public final class ScanRequest implements p2.l_2 {
    public final int kind;

    public ScanRequest(int kind) {
        this.kind = kind;
    }

    @Override
    public Object g(Object obj) {
        return e2.i_2.a;
    }
}
