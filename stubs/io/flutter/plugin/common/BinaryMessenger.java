// Stand-in for Flutter's BinaryMessenger (Flutter's Android embedding). Flutter encodes each message and carries it
// to the Dart isolate; this in-process stand-in hands the calls across as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Sends a call from Java to the Dart side of the channel.
     */
    void send(String channel, MethodCall call);

    /**
     * Sets the Java handler of what the Dart side sends on the channel; null removes it.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
