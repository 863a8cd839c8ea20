// Stand-in for Flutter's messenger: channels reach the Dart side by name, with no binary codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from the app to the Dart side. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
