/*
 * The phone app's launcher activity. When the Flutter engine is configured it opens the Android
 * Auto method channel on the engine's messenger, handles it with an AndroidAutoChannel and hands
 * the channel to AndroidAutoChannel for the events sent back to Flutter.
 */
package org.alvavik.alvavik

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.alvavik.alvavik.auto.AndroidAutoChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, AndroidAutoChannel.CHANNEL_NAME)
        channel.setMethodCallHandler(AndroidAutoChannel())
        AndroidAutoChannel.setMethodChannel(channel)
    }
}
