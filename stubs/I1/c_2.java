// Stand-in for Flutter's MethodChannel.Result (the Flutter embedding is not served here).
package I1;

public interface c_2 {
    /** success */
    void d(Object result);

    /** error */
    void a(String code, String message, Object details);

    /** notImplemented */
    void b();
}
