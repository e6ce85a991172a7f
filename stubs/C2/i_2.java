// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package C2;

/** Merged lambda posting a connection result. */
public class i_2 implements Runnable {
    public i_2(int kind, Object first, Object second) {
    }

    @Override
    public void run() {
    }
}
