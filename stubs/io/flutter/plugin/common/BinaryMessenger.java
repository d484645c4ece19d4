/*
 * Stand-in for io.flutter.plugin.common.BinaryMessenger (the Flutter embedding) in this project's
 * build, because the Flutter embedding can't be had here. The real messenger carries encoded
 * ByteBuffers to a Dart isolate; this one carries method calls in-process, with values passed
 * as-is (maps, lists, numbers), as Flutter's StandardMessageCodec would deliver them. These are the
 * app side's two members, used by MethodChannel; the Dart side's members are on DartExecutor.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the app side's handler for calls from Dart on a channel; null removes it. */
    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call to the Dart side's handler on a channel; its reply goes to callback (may be null). */
    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback);
}
