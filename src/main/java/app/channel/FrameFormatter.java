package app.channel;

/** Formátování pro joinToString: druh 2 = jeden rámec zásobníku jako řádek. */
public final class FrameFormatter implements p2.l_2 {
    public final int kind;

    public FrameFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object g(Object obj) {
        return "  at " + obj;
    }
}
