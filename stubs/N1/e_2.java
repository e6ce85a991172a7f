// Stand-in for Flutter's FlutterActivity (the Flutter embedding is not served here): a plain
// Activity; the Dart UI it would host reaches the app through W.r_2.send.
package N1;

import android.app.Activity;

public class e_2 extends Activity {
}
