// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package y0;

/** Api.ApiOptions.NO_OPTIONS. */
public final class b_2 {
    public static final Object a = new Object();
}
