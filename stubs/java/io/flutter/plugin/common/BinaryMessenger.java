// Stand-in for the Flutter embedding's BinaryMessenger. Without a Dart VM there are no encoded
// messages: a channel registers its handler under its name, and whoever plays Dart (the example
// host, a test) implements this interface, calls that handler and receives each invokeMethod.
package io.flutter.plugin.common;

/**
 * Flutter's BinaryMessenger instead exchanges ByteBuffer messages through send and
 * setMessageHandler.
 */
public interface BinaryMessenger {
    /** Registers (or, with null, removes) the handler of Dart calls on the named channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a native-to-Dart call on the named channel to Dart. */
    void invokeMethod(String channel, String method, Object arguments);
}
