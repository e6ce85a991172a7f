// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package io.flutter.plugin.platform;

/** PlatformPlugin. */
public class c_2 {
    public b_2 b;
}
