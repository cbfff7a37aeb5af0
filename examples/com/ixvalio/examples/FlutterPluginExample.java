/*
 * Plays both sides of the camera scanner plug-in: the engine that loads it and the Dart code that
 * talks to it. The plug-in is first attached to the engine and then to an activity. A platform
 * view is created from the factory it registered, and the view's fragment gets its surface by
 * hand. Every method call is then sent on the channel as Dart would send it, and each reply is
 * printed, followed by one main-looper pass so that posted replies appear in order. Calls sent to
 * Dart are printed by the handler registered on the same channel.
 */
package com.ixvalio.examples;

import android.app.Activity;
import android.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerFragment;
import com.ixvalio.flutter.camera_scanner.CameraScannerPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * Loads the camera scanner plug-in as the Flutter engine does, creates a CameraScannerView, and
 * acts as Dart on the "camera_scanner" channel, printing everything that reaches Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginExample {

    /**
     * Byte arrays such as picture data are printed by length only; anything else goes through
     * String.valueOf, so a null result prints as "null".
     */
    static String describe(Object value) {
        return value instanceof byte[] ? ((byte[]) value).length + " bytes" : String.valueOf(value);
    }

    /**
     * Dart calls a method and prints the answer.
     */
    static void call(DartExecutor dart, String method, Object arguments) {
        // sendFromDart delivers the call as if Dart had sent it on the channel; the Result prints
        // whichever of its three outcomes the plug-in reports.
        dart.sendFromDart("camera_scanner", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println(method + " -> " + describe(result)); }
            @Override public void error(String code, String message, Object details) { System.out.println(method + " -> error " + code + ": " + message); }
            @Override public void notImplemented() { System.out.println(method + " -> not implemented"); }
        });
        // The condition holds at once, so this is a single pass: park about 10 ms, then run the
        // main looper, so a reply posted there prints before the next call is sent.
        ScannerHost.idleUntil(() -> true);
    }

    @Test
    public void run() throws Exception {
        ScannerHost.prepareDevice(true);
        // A plain Activity is enough as the host; the plug-in adds its own fragment to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The engine's part: load the plug-in and hand it the Activity
        FlutterEngine engine = new FlutterEngine(activity);
        DartExecutor dart = engine.getDartExecutor();
        PlatformViewRegistry registry = new PlatformViewRegistry();
        CameraScannerPlugin plugin = new CameraScannerPlugin();
        // The engine binding comes first, so the channel and the view factory exist before the
        // plug-in is given the activity.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dart, registry));
        plugin.onAttachedToActivity(() -> activity);
        // Prints every call the plug-in sends towards Dart, such as the results of detection.
        dart.setDartHandler("camera_scanner", (call, result) ->
                System.out.println("Dart received " + call.method + " " + describe(call.arguments)));

        System.out.println("-- Dart creates a CameraScannerView");
        // Creates the view the plug-in registered under this name, with view id 0 and no creation
        // arguments.
        PlatformView view = registry.getFactory("CameraScannerView").create(activity, 0, null);
        activity.setContentView(view.getView());
        // The fragment is found by tag only after the view is set as content.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("CameraScanner");
        ScannerHost.createSurface((CsCameraScannerFragment) fragment);

        call(dart, "startCapture", null);
        call(dart, "hasFlash", null);
        call(dart, "toggleFlash", null);
        // The flash is toggled once without an argument and once with false, showing how the
        // plug-in treats both forms.
        call(dart, "toggleFlash", false);
        call(dart, "isFlashOn", null);

        System.out.println("-- the camera sees a QR code");
        ScannerHost.showCode(ScannerHost.camera((CsCameraScannerFragment) fragment), "https://example.com/nota/123", BarcodeFormat.QR_CODE);
        // Waits the full five seconds so a code seen while detection is in its starting state can
        // reach Dart.
        ScannerHost.idleUntil(() -> false);
        call(dart, "startDetection", null);
        call(dart, "stopDetection", null);

        call(dart, "takePicture", null);
        call(dart, "startCapture", null);
        call(dart, "stopCapture", null);
        call(dart, "zoom", 2);
        call(dart, "closeCamera", null);

        System.out.println("-- Dart disposes the view");
        view.dispose();
        // After dispose, this call shows how the plug-in answers once its view is gone.
        call(dart, "startCapture", null);
    }
}
