/* Stand-in for Flutter's BasicMessageChannel: sends Java's messages to Dart's side. */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class BasicMessageChannel<T> {
    private final DartExecutor messenger;
    private final String name;

    public BasicMessageChannel(DartExecutor messenger, String name, StringCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.send(name, message);
    }
}
