// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package N1;

/** TaskApiCall.Builder; the built call is the builder itself. */
public final class x_2 {
    public Object d;
    public int c;

    public static x_2 b() {
        return new x_2();
    }

    public final x_2 a() {
        return this;
    }
}
