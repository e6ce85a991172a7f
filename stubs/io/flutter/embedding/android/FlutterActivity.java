// Stand-in for Flutter's FlutterActivity (the Flutter embedding is not served here): a plain
// Activity; the Dart UI it would host reaches the app through MethodChannel.send.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
