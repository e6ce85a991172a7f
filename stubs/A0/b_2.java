// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package A0;

/** Play services connection-failed listener. */
public interface b_2 {
    void a(x0.a_2 result);
}
