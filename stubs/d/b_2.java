// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package d;

/** ArchTaskExecutor. */
public class b_2 {
    public Object k;

    public static b_2 Q() {
        return null;
    }
}
