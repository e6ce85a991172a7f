// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package io.flutter.plugin.platform;

/** PlatformChannel. */
public class b_2 {
    public W.l_2 b;
}
