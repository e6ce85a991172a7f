package E1;

/** Posluchač úspěchu úlohy polohy: 4 = předá polohu funkci f. */
public final class ListenerAdapter implements S0.e_2 {
    public final int kind;
    public final p2.l_2 f;

    public ListenerAdapter(int kind, p2.l_2 f) {
        this.kind = kind;
        this.f = f;
    }

    @Override
    public void a(Object result) {
        f.g(result);
    }
}
