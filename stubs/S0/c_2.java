// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package S0;

/** Task callback. */
public interface c_2 {
    void a();
}
