// Stand-in for Flutter's MethodChannel (the Flutter embedding is not served here). There is no
// Dart side in this build: send() is where a stand-in for the Dart UI delivers its calls.
package W;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class r_2 {
    private static final Map<String, X1.k_2> handlers = new ConcurrentHashMap<>();

    public final String name;

    public r_2(String name) {
        this.name = name;
    }

    /** setMethodCallHandler */
    public final void b(X1.k_2 handler) {
        if (handler == null) {
            handlers.remove(name);
        } else {
            handlers.put(name, handler);
        }
    }

    /** invokeMethod towards Dart; with no Dart side the call goes nowhere. */
    public final void m(String method, Object arguments, I1.c_2 result) {
        if (result != null) {
            result.b();
        }
    }

    /** Delivers a call from the Dart UI to the handler registered on the channel. */
    public static void send(String channel, l_2 call, I1.c_2 result) {
        X1.k_2 handler = handlers.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.c(call, result);
        }
    }
}
