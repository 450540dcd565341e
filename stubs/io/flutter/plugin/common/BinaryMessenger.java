package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger (not served): what a MethodChannel registers its handler
 * with.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
