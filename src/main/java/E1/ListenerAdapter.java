package E1;

import kotlin.jvm.functions.Function1;

/** Posluchač úspěchu úlohy polohy: 4 = předá polohu funkci f. */
public final class ListenerAdapter implements S0.e_2 {
    public final int kind;
    public final Function1 f;

    public ListenerAdapter(int kind, Function1 f) {
        this.kind = kind;
        this.f = f;
    }

    @Override
    public void a(Object result) {
        f.invoke(result);
    }
}
