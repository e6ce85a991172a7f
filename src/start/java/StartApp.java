/*
 * Command-line runner that executes its single JUnit test in-process and hands it the call list
 * through a system property. After each channel call it grants any newly requested permission and
 * drains the main looper, so queued work and late answers print before the next call is sent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import cz.lorridor.flatlock.MainActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: runs the app under Robolectric (the Android host here), creates MainActivity as
 * Android does and, standing in for the Dart UI, delivers each call given on the command line
 * (a method name, followed by its arguments as a JSON object when it has any) through the method
 * channel, printing every answer.
 * A permission request is answered as a user who allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Arguments are joined by newlines, and then a newline before an opening brace becomes a
        // space. This rejoins a JSON object passed as its own argument to the method before it:
        // settings, {"okruh":300}, state become the lines settings {"okruh":300} and state.
        System.setProperty("flatlock.calls", String.join("\n", args).replace("\n{", " {"));
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Failure traces go to stderr, and the exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest answered = null;
        String calls = System.getProperty("flatlock.calls", "");
        for (String line : calls.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            // Splitting into at most two parts keeps a JSON object that contains spaces whole.
            String[] parts = line.trim().split("\\s+", 2);
            Object arguments = parts.length > 1 ? toJava(new JSONObject(parts[1])) : null;
            MethodChannel.send("flatlock", new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                @Override
                public void d(Object value) {
                    System.out.println(parts[0] + " -> " + value);
                }

                @Override
                public void a(String code, String message, Object details) {
                    System.out.println(parts[0] + " -> error " + code + ": " + message);
                }

                @Override
                public void b() {
                    System.out.println(parts[0] + " -> notImplemented");
                }
            });
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Comparing with the last answered request keeps one request from being answered again
            // on every later line.
            if (request != null && request != answered) {
                answered = request;
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                Intent result = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
                // Dispatching under the requestPermissions key routes the result to the activity's
                // onRequestPermissionsResult, as a real permission dialog would.
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
            }
            // Idling the main looper runs what the call posted, so its answer is printed before
            // the next line is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Converts a JSONObject into a LinkedHashMap recursively, keeping key order, and turns
     * JSONObject.NULL into null. Every other value, arrays included, is returned unchanged.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
