// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package S0;

/** Task completion listener holder. */
public class m_2 {
    public Object f;
    public Object g;
}
