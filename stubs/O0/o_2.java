// Stand-in for Google Play services location (not served here): locations come from the platform LocationManager.
package O0;

/** Priority check. */
public final class o_2 {
    /** 100 high accuracy, 102 balanced, 104 low power, 105 passive. */
    public static void a(int priority) {
        if (priority != 100 && priority != 102 && priority != 104 && priority != 105) {
            throw new IllegalArgumentException("priority " + priority + " must be a Priority.PRIORITY_* constant");
        }
    }
}
