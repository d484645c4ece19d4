/*
 * Stand-in for io.flutter.embedding.engine.FlutterEngine (the Flutter embedding) in this project's
 * build, because the Flutter embedding can't be had here. It runs no Dart; it only owns the
 * DartExecutor whose messenger carries the method channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
