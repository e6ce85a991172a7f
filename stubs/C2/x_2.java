// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package C2;

/** The task call's body, holding its request. */
public final class x_2 {
    public final int kind;
    public final Object b;

    public x_2(int kind, Object b) {
        this.kind = kind;
        this.b = b;
    }
}
