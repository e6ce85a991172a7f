package app.channel;

import kotlin.jvm.functions.Function1;

/** Formátování pro joinToString: druh 2 = jeden rámec zásobníku jako řádek. */
public final class FrameFormatter implements Function1 {
    public final int kind;

    public FrameFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object obj) {
        return "  at " + obj;
    }
}
