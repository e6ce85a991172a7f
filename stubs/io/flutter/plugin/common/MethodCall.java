// Stand-in for Flutter's MethodCall (the Flutter embedding is not served here).
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    /** The method name. */
    public final Object d;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.d = method;
        this.arguments = arguments;
    }

    /** One named argument, or null when the arguments are not a map. */
    public final Object u(String key) {
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }
}
