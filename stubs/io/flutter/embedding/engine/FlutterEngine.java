/* Stand-in for Flutter's engine: no Dart VM, only the Dart executor that carries channel
 * messages between the Java side and whatever plays Dart's part in a run. */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /** No Dart VM runs, so nothing is released. */
    public void destroy() {
    }
}
