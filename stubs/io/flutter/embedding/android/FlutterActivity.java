/*
 * Stand-in for io.flutter.embedding.android.FlutterActivity (the Flutter embedding) in this
 * project's build, because the Flutter embedding can't be had here. onCreate creates a FlutterEngine
 * and hands it to configureFlutterEngine, as the real activity does once its engine is attached; it
 * shows no Flutter UI. getFlutterEngine is public here (protected in the real class) so the Dart
 * side, played by the start example and the tests, can reach the engine's messenger.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
