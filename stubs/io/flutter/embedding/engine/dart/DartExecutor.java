/*
 * Stand-in for io.flutter.embedding.engine.dart.DartExecutor (the Flutter embedding) in this
 * project's build, because the Flutter embedding can't be had here. No Dart runs here: this is the
 * engine's in-process messenger, holding one handler per channel name on each side. The Dart side
 * (played by the start example and the tests) registers a handler with setDartHandler to receive
 * every invokeMethod the app sends, and calls the app with sendToPlatform, getting the app's
 * success, error or notImplemented on its Result. Delivery is synchronous on the sender's thread;
 * a call on a channel with no handler on the other side is answered notImplemented, as Flutter
 * answers a call nobody handles.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
        @Override public void success(Object result) {}
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
        @Override public void notImplemented() {}
    };

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        register(platformHandlers, channel, handler);
    }

    @Override
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        deliver(dartHandlers.get(channel), call, callback);
    }

    /** Dart side: receives every call the app sends on a channel; null removes it. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        register(dartHandlers, channel, handler);
    }

    /** Dart side: calls a method on the app's handler for a channel; the app's answer goes to reply. */
    public void sendToPlatform(String channel, String method, Object arguments, MethodChannel.Result reply) {
        deliver(platformHandlers.get(channel), new MethodCall(method, arguments), reply);
    }

    private static void register(Map<String, MethodChannel.MethodCallHandler> handlers, String channel,
                                 MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.Result result = reply != null ? reply : NO_REPLY;
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
