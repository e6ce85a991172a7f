// Stand-in for Flutter's MethodChannel (the Flutter embedding is not served here). There is no
// Dart side in this build: send() is where a stand-in for the Dart UI delivers its calls.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodChannel {
    private static final Map<String, MethodCallHandler> handlers = new ConcurrentHashMap<>();

    public final String name;

    public MethodChannel(String name) {
        this.name = name;
    }

    public final void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(name);
        } else {
            handlers.put(name, handler);
        }
    }

    /** Towards Dart; with no Dart side the call goes nowhere. */
    public final void invokeMethod(String method, Object arguments, Result result) {
        if (result != null) {
            result.b();
        }
    }

    /** Delivers a call from the Dart UI to the handler registered on the channel. */
    public static void send(String channel, MethodCall call, Result result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        /** success */
        void d(Object result);

        /** error */
        void a(String code, String message, Object details);

        /** notImplemented */
        void b();
    }
}
