// Stand-in for Flutter's DartExecutor (Flutter's Android embedding): the engine's messenger to its Dart isolate.
// No Dart runs here: the "Dart side" is whoever plays it in process (an example or a test) through setDartHandler and
// sendFromDart. Like Flutter's channel buffers, calls sent before the Dart side listens wait for it.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<MethodCall>> waiting = new HashMap<>();
    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        this.entrypoint = entrypoint;
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    public void onDetachedFromJNI() {
        entrypoint = null;
        javaHandlers.clear();
    }

    @Override
    public void send(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);

        if (dart == null) {
            waiting.computeIfAbsent(channel, key -> new ArrayList<>()).add(call);
        } else {
            dart.onMethodCall(call, IGNORED_REPLY);
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            javaHandlers.remove(channel);
        } else {
            javaHandlers.put(channel, handler);
        }
    }

    /**
     * The Dart side starts listening on a channel; calls that were waiting reach it first.
     */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);

        List<MethodCall> calls = waiting.remove(channel);
        if (calls != null) {
            for (MethodCall call : calls) {
                send(channel, call);
            }
        }
    }

    /**
     * The Dart side calls Java; with no Java handler on the channel the answer is not-implemented,
     * as Flutter's MissingPluginException.
     */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler java = javaHandlers.get(channel);

        if (java == null) {
            reply.notImplemented();
        } else {
            java.onMethodCall(call, reply);
        }
    }

    private static final MethodChannel.Result IGNORED_REPLY = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    };

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
