// Stand-in for Flutter's FlutterEngine (Flutter's Android embedding). The real engine runs Dart and renders; this one
// only holds the messenger through which the in-process Dart side is played.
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

    /**
     * The engine stops: its Dart side no longer runs and its channels no longer answer.
     */
    public void destroy() {
        dartExecutor.onDetachedFromJNI();
    }
}
