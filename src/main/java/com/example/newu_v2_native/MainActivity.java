package com.example.newu_v2_native;

import io.flutter.embedding.android.d_2;

/**
 * Declares no members. All behaviour is inherited.
 */
public final class MainActivity extends d_2 {
}
