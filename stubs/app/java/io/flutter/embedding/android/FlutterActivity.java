// Stand-in for the Flutter engine's activity (io.flutter.embedding.android.FlutterActivity), which is not
// served here: a plain Activity with no engine, so the app's shell starts and can drive the SDK.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
