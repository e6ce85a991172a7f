// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package y0;

/** Play services API client. */
public interface c_2 {
    void d(String reason);
}
