// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package y0;

/** GoogleApi: runs a task API call. */
public abstract class f_2 {
    public abstract S0.o_2 c(int method, Object call);
}
