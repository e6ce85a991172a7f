// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package O0;

/** LocationServices: the API level marker read before the client is made. */
public final class h_2 {
    public static final int a = 0;
}
