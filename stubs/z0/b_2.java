// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package z0;

/** Play services API key. */
public class b_2 {
}
