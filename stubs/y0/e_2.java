// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package y0;

/** GoogleApi.Settings.DEFAULT_SETTINGS. */
public final class e_2 {
    public static final Object b = new Object();
}
