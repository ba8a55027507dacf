package com.example.newu_v2_native;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Declares no members. All behaviour is inherited.
 */
public final class MainActivity extends FlutterActivity {
}
