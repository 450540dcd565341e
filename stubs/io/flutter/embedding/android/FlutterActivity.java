package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for Flutter's FlutterActivity (the Flutter embedding is not served): a plain Activity,
 * so that code telling Flutter activities apart can run.
 */
public class FlutterActivity extends Activity {
}
