/* Stand-in for Flutter's Dart executor: the messenger between the two sides. Java's messages are
 * printed and handed to the Dart-side listener of their channel; a Dart-side call
 * (invokeFromDart) reaches the Java handler of its channel, and the handler's answer comes back
 * through the Result that Dart passed. */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new HashMap<>();
    private final Map<String, Consumer<Object>> dartListeners = new HashMap<>();
    private boolean running;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        running = true;
    }

    public boolean isExecutingDart() {
        return running;
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        javaHandlers.put(channel, handler);
    }

    /** Java to Dart. */
    public void send(String channel, Object message) {
        System.out.println("Flutter " + channel + " <- " + message);
        Consumer<Object> listener = dartListeners.get(channel);
        if (listener != null) listener.accept(message);
    }

    /** Dart's side: listens to what Java sends on a channel. */
    public void setDartListener(String channel, Consumer<Object> listener) {
        dartListeners.put(channel, listener);
    }

    /** Dart's side: calls a method on a channel; the Java handler answers through result. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = javaHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
