// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package N1;

/** Play services listener key. */
public class C_2 {
}
