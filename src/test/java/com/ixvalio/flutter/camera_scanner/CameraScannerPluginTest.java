/*
 * Attaches CameraScannerPlugin to a FlutterEngine's Dart executor and plays the Dart side of the
 * "camera_scanner" channel: a handler records every call the plugin sends, and call sends method
 * calls and records how they were answered. Views come from the factory the plugin registers under
 * "CameraScannerView". A view only gets a scanner fragment once onAttachedToActivity has supplied
 * an activity. createStartableView also readies the preview surface so startCapture can open the
 * camera. The tests cover the activity lifecycle, the view and its placeholder, each command's
 * answer, the events sent to Dart and dispose.
 */
package com.ixvalio.flutter.camera_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerFragment;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerOptions;
import com.ixvalio.examples.ScannerHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

/**
 * The plug-in as the Flutter engine loads it, with the test acting as Dart.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraScannerPluginTest {
    /**
     * Calls from the plugin to Dart, in the order they were sent; last searches it from the end.
     */
    private final List<MethodCall> toDart = new ArrayList<>();
    /**
     * Receives the view factory when onAttachedToEngine runs.
     */
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final CameraScannerPlugin plugin = new CameraScannerPlugin();
    private Activity activity;
    private DartExecutor dart;

    @Before
    public void attachToEngine() {
        ScannerHost.prepareDevice(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dart = new FlutterEngine(activity).getDartExecutor();
        // The Dart handler is installed before the plugin attaches. Events sent during the first
        // view's creation, such as onError when no activity is attached, are therefore recorded.
        dart.setDartHandler("camera_scanner", (call, result) -> toDart.add(call));
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dart, registry));
    }

    private CameraScannerPlatformView createView() {
        // Every view is created with id 0 and no creation arguments.
        return (CameraScannerPlatformView) registry.getFactory("CameraScannerView").create(activity, 0, null);
    }

    /**
     * Creates a view with the activity attached and its preview surface ready.
     */
    private CameraScannerPlatformView createStartableView() {
        // Answers the activity binding with this test's activity, so the factory can place the
        // scanner fragment in it.
        plugin.onAttachedToActivity(() -> activity);
        CameraScannerPlatformView view = createView();
        // The fragment needs a ready preview surface before startCapture can start the camera.
        ScannerHost.createSurface(view.cameraScannerFragment);
        return view;
    }

    /**
     * Dart calls a method; the answer as "success value", "error code" or "notImplemented".
     */
    private String call(String method, Object arguments) {
        // The result is read right after sendFromDart returns, so this relies on the plugin
        // answering within the same call. A later answer would leave the string empty.
        StringBuilder answer = new StringBuilder();
        dart.sendFromDart("camera_scanner", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { answer.append("success ").append(result); }
            // Only the code is kept, so a failure reads as "error MethodCall", for example.
            @Override public void error(String code, String message, Object details) { answer.append("error ").append(code); }
            @Override public void notImplemented() { answer.append("notImplemented"); }
        });
        return answer.toString();
    }

    private MethodCall last(String method) {
        // Reducing each pair to its second element keeps the most recent call of that method, or
        // null if none was sent.
        return toDart.stream().filter(call -> call.method.equals(method)).reduce((first, second) -> second).orElse(null);
    }

    @Test
    public void registersTheViewTypeAndHandsTheActivityToNewViews() {
        assertTrue(registry.getFactory("CameraScannerView") instanceof CameraScannerPlatformViewFactory);
        plugin.onAttachedToActivity(() -> activity);
        assertSame(activity, createView().cameraScannerFragment.getActivity());
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        // A configuration change detaches and reattaches. Views made afterwards get the new
        // activity.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> rotated);
        assertSame(rotated, createView().cameraScannerFragment.getActivity());
        // Once the activity is detached for good, new views get no fragment at all.
        plugin.onDetachedFromActivity();
        assertNull(createView().cameraScannerFragment);

        PlatformViewRegistry oldRegistry = new PlatformViewRegistry();
        // The older Registrar route registers the factory in the registry it supplies. It hands
        // the Registrar's activity to views without any onAttachedToActivity call.
        CameraScannerPlugin.registerWith(new PluginRegistry.Registrar() {
            @Override public Activity activity() { return activity; }
            @Override public Context activeContext() { return activity; }
            @Override public BinaryMessenger messenger() { return dart; }
            @Override public PlatformViewRegistry platformViewRegistry() { return oldRegistry; }
        });
        assertSame(activity, ((CameraScannerPlatformView) oldRegistry.getFactory("CameraScannerView").create(activity, 0, null)).cameraScannerFragment.getActivity());
    }

    @Test
    public void aViewHoldsTheScannerFragmentWithThePluginsOptionsOrABlackPlaceholder() {
        // With no activity, creating a view sends onError to Dart as the first call and shows a
        // black background. Commands are then answered with the error code "MethodCall".
        CameraScannerPlatformView failed = createView();
        assertEquals("onError", toDart.get(0).method);
        assertEquals(Color.BLACK, ((ColorDrawable) failed.getView().getBackground()).getColor());
        assertEquals("error MethodCall", call("hasFlash", null));

        plugin.onAttachedToActivity(() -> activity);
        CameraScannerPlatformView view = createView();
        CsCameraScannerFragment fragment = view.cameraScannerFragment;
        CsCameraScannerOptions options = fragment.getOptions();

        // The fragment is added to the activity under the tag "CameraScanner"; dispose removes it
        // by that tag.
        assertSame(fragment, activity.getFragmentManager().findFragmentByTag("CameraScanner"));
        assertSame(fragment.getView(), view.getView());
        // The plugin's options hide the controls, mute the shutter, keep the code reader on and
        // start with the flash off. The camera waits for startCapture.
        assertFalse(options.showControls);
        assertFalse(options.shutterSound);
        assertEquals(CsCameraScannerOptions.CodeReaderOption.ALWAYS_ON, options.codeReaderOption);
        assertEquals(CsCameraScannerOptions.FlashOption.START_OFF, options.flashOption);
        assertFalse(fragment.isStarted());
    }

    @Test
    public void dartCommandsDoTheirWorkAndAnswer() {
        CsCameraScannerFragment fragment = createStartableView().cameraScannerFragment;

        assertEquals("success null", call("startCapture", null));
        assertTrue(fragment.isStarted());
        assertEquals("success true", call("hasFlash", null));
        assertEquals("success false", call("isFlashOn", null));
        // With no argument the flash is toggled, off to on here. A boolean sets it, so true keeps
        // it on and false turns it off; each answer is the new state.
        assertEquals("success true", call("toggleFlash", null));
        assertEquals("success true", call("toggleFlash", true));
        assertEquals("success false", call("toggleFlash", false));
        assertEquals("success null", call("stopDetection", null));
        assertFalse(fragment.isBarcodeReaderEnabled());
        assertEquals("success null", call("startDetection", null));
        assertTrue(fragment.isBarcodeReaderEnabled());
        assertEquals("success null", call("stopCapture", null));
        assertFalse(fragment.isStarted());
        assertEquals("success null", call("startCapture", null));
        // A method the plugin does not handle, such as "zoom", is answered notImplemented.
        assertEquals("notImplemented", call("zoom", null));

        Camera camera = ScannerHost.camera(fragment);
        // closeCamera releases the camera and clears it from the fragment, unlike stopCapture,
        // which only stops capture.
        assertEquals("success null", call("closeCamera", null));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(ScannerHost.camera(fragment));
    }

    @Test
    public void dartReceivesTheScannersEvents() throws Exception {
        CsCameraScannerFragment fragment = createStartableView().cameraScannerFragment;
        call("startCapture", null);
        // Starting capture sends exactly one onCameraReady.
        assertEquals(1, toDart.stream().filter(c -> c.method.equals("onCameraReady")).count());

        ScannerHost.showCode(ScannerHost.camera(fragment), "5901234123457", BarcodeFormat.EAN_13);
        // idleUntil reports whether the condition came true, so a missing barcode event fails here
        // rather than at the cast below.
        assertTrue(ScannerHost.idleUntil(() -> last("onBarcodeRead") != null));
        Map<?, ?> barcode = (Map<?, ?>) last("onBarcodeRead").arguments;
        // The format reaches Dart as a lower-case name, "ean13" for EAN-13.
        assertEquals("ean13", barcode.get("format"));
        assertEquals("5901234123457", barcode.get("value"));
        // After a code is read, the reader is off until startDetection is called.
        assertFalse(fragment.isBarcodeReaderEnabled());

        call("toggleFlash", true);
        // onToggleFlash carries the flash state that resulted.
        assertEquals(true, last("onToggleFlash").arguments);

        call("takePicture", null);
        ScannerHost.idleUntil(() -> last("onPictureTaken") != null);
        // The picture reaches Dart as raw bytes, and taking it stops capture.
        assertTrue(last("onPictureTaken").arguments instanceof byte[]);
        assertFalse(fragment.isStarted());

        // With the camera info cleared there is no camera to open. The start failure is sent as
        // onError with its message chained after the cause.
        ShadowCamera.clearCameraInfo();
        call("startCapture", null);
        assertEquals("Could not start camera source.: Could not find requested camera.", last("onError").arguments);
    }

    @Test
    public void disposeRemovesTheFragmentReleasesTheCameraAndClearsTheHandler() {
        CameraScannerPlatformView view = createStartableView();
        call("startCapture", null);
        Camera camera = ScannerHost.camera(view.cameraScannerFragment);

        // dispose is called directly, as the platform-view machinery would call it.
        view.dispose();

        assertNull(activity.getFragmentManager().findFragmentByTag("CameraScanner"));
        assertTrue(shadowOf(camera).isReleased());
        // dispose clears the channel handler, so later calls are not implemented. It also sends no
        // onError while shutting down.
        assertEquals("notImplemented", call("startCapture", null));
        assertNull(last("onError"));
    }
}
