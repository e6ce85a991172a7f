// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package S0;

/** OnSuccessListener. */
public interface e_2 {
    void a(Object result);
}
