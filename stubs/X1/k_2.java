// Stand-in for Flutter's MethodChannel.MethodCallHandler (the Flutter embedding is not served here).
package X1;

public interface k_2 {
    void c(W.l_2 call, I1.c_2 result);
}
