/*
 * Wraps a camera scanner fragment as a Flutter platform view and bridges it to Dart over one
 * method channel in both directions. The constructor makes this view the channel's call handler,
 * then attaches the fragment to the activity synchronously and configures it. If setup throws, the
 * fragment is left null and Dart receives onError. Incoming calls are routed by name to the
 * fragment and answered through parseResult, while the fragment's listener callbacks become
 * outgoing invokeMethod events. The fragment field is the shared state: getView, onMethodCall and
 * dispose all check it for null, and dispose detaches the fragment from the activity before
 * releasing it.
 */
package com.ixvalio.flutter.camera_scanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerFragment;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerListener;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerOptions;
import com.google.android.gms.vision.barcode.Barcode;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

public class CameraScannerPlatformView implements PlatformView, MethodChannel.MethodCallHandler, CsCameraScannerListener {
    /**
     * Set only by the constructor and cleared by dispose; when the factory passes null,
     * setupCameraScanner throws on getFragmentManager and the constructor catches it.
     */
    Activity activity;
    CsCameraScannerFragment cameraScannerFragment;
    private final MethodChannel channel;
    private final Context context;

    CameraScannerPlatformView(Context context, MethodChannel channel, Activity activity, int id) {
        this.channel = channel;
        this.context = context;
        // Registering before setup means the channel still answers when setup fails, with the
        // not-initialized error from onMethodCall; the factory hands the same channel to every
        // view, so the handler is whichever view was constructed last.
        channel.setMethodCallHandler(this);
        this.activity = activity;
        try {
            setupCameraScanner();
        } catch (Exception e) {
            // The fragment may already have been created or added when the exception hit; nulling
            // it makes getView return the black placeholder and every later call reply with an
            // error.
            cameraScannerFragment = null;
            channel.invokeMethod("onError", e.getMessage());
        }
    }

    @Override
    public void dispose() {
        // Removal is only attempted while the fragment still has a view; the fragment's own
        // dispose below runs either way.
        if (activity != null && cameraScannerFragment != null && cameraScannerFragment.getView() != null) {
            // commitNow exists from API 24; older versions commit and then run
            // executePendingTransactions so the removal has completed before the fragment is
            // disposed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                activity.getFragmentManager().beginTransaction().remove(cameraScannerFragment).commitNow();
            } else {
                activity.getFragmentManager().beginTransaction().remove(cameraScannerFragment).commit();
                activity.getFragmentManager().executePendingTransactions();
            }
        }

        if (cameraScannerFragment != null) {
            cameraScannerFragment.dispose();
            cameraScannerFragment = null;
        }
        activity = null;
        // After this, Dart calls on the shared channel no longer reach any handler until another
        // view registers itself.
        channel.setMethodCallHandler(null);
    }

    private void setupCameraScanner(){
        // The fragment is added by tag with no container, so it is not placed in any layout;
        // Flutter gets its view through getView instead.
        cameraScannerFragment = new CsCameraScannerFragment();
        // The commit is synchronous on every API level so the fragment is attached before setup is
        // called on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            activity.getFragmentManager().beginTransaction().add(cameraScannerFragment, "CameraScanner").commitNow();
        } else {
            activity.getFragmentManager().beginTransaction().add(cameraScannerFragment, "CameraScanner").commit();
            activity.getFragmentManager().executePendingTransactions();
        }

        CsCameraScannerOptions opt = new CsCameraScannerOptions();
        opt.showControls = false;
        opt.shutterSound = false;
        opt.codeReaderOption = CsCameraScannerOptions.CodeReaderOption.ALWAYS_ON;
        opt.flashOption = CsCameraScannerOptions.FlashOption.START_OFF;
        // Capture does not start here; Dart has to call startCapture once the view is shown.
        opt.autoStartCapture = false;

        // Runs last so the listener and options reach a fragment that is already attached.
        cameraScannerFragment.setup(this, opt);
    }

    @Override
    public View getView() {
        // The fragment is null after a failed setup or after dispose.
        if(cameraScannerFragment != null)
            return cameraScannerFragment.getView();
        else {
            // Black placeholder while the scanner could not be created
            FrameLayout placeholder = new FrameLayout(context);
            placeholder.setBackgroundColor(Color.BLACK);
            return placeholder;
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // After a failed setup or after dispose, each call is answered with this error rather than
        // reaching a null fragment.
        if(cameraScannerFragment == null) {
            result.error("MethodCall", "CameraScanner not initialized", null);
            return;
        }

        try {
            switch (methodCall.method) {
                case "startCapture":
                    parseResult(result, startCapture());
                    break;
                case "stopCapture":
                    parseResult(result, stopCapture());
                    break;
                case "startDetection":
                    parseResult(result, startDetection());
                    break;
                case "stopDetection":
                    parseResult(result, stopDetection());
                    break;
                case "takePicture":
                    parseResult(result, takePicture());
                    break;
                case "hasFlash":
                    parseResult(result, hasFlash());
                    break;
                case "isFlashOn":
                    parseResult(result, isFlashOn());
                    break;
                case "toggleFlash":
                    // A Boolean argument sets the flash state explicitly; null or any non-Boolean
                    // argument means toggle.
                    Boolean newValue = methodCall.arguments != null && methodCall.arguments instanceof Boolean ? (Boolean)methodCall.arguments : null;
                    parseResult(result, toggleFlash(newValue));
                    break;
                case "closeCamera":
                    parseResult(result, closeCamera());
                    break;
                default:
                    result.notImplemented();
            }
        } catch (Exception ex) {
            // Any exception thrown by the fragment becomes a channel error with code "MethodCall"
            // and the exception's message.
            result.error("MethodCall", ex.getMessage(), ex);
        }
    }

    /**
     * The Void helpers reply success(null), and boolean results are boxed and sent as values, e.g.
     * hasFlash returning false replies success(false).
     */
    private void parseResult(MethodChannel.Result result, Object methodResult) {
        if(methodResult == null || methodResult instanceof Void)
            result.success(null);
        else
            result.success(methodResult);
    }

    /**
     * The command wrappers return Void so every switch case can pass its result through
     * parseResult the same way.
     */
    private Void startCapture() {
        cameraScannerFragment.startCapture();
        return null;
    }

    private Void stopCapture() {
        cameraScannerFragment.stopCapture();
        return null;
    }

    private Void startDetection() {
        cameraScannerFragment.enableBarcodeReader();
        return null;
    }

    private Void stopDetection() {
        cameraScannerFragment.disableBarcodeReader();
        return null;
    }

    private Void takePicture() {
        cameraScannerFragment.takePicture();
        return null;
    }

    private boolean hasFlash() {
        return cameraScannerFragment.hasFlash();
    }

    private boolean isFlashOn() {
        return cameraScannerFragment.isFlashOn();
    }

    /**
     * With null, the value toggleFlash returns is sent back; otherwise the state is read back
     * through isFlashOn after the explicit set, e.g. true calls turnOnFlash and replies with
     * isFlashOn().
     */
    private boolean toggleFlash(Boolean newValue) {
        if(newValue == null)
            return this.cameraScannerFragment.toggleFlash();
        else if(newValue)
            this.cameraScannerFragment.turnOnFlash();
        else
            this.cameraScannerFragment.turnOffFlash();
        return this.cameraScannerFragment.isFlashOn();
    }

    /**
     * Only disposes the fragment; unlike dispose(), the field stays set, so later calls still pass
     * the null check.
     */
    private Void closeCamera() {
        closeCamera(cameraScannerFragment);
        return null;
    }

    @Override
    public void onCameraScannerReady(CsCameraScannerFragment cameraScannerFragment) {
        channel.invokeMethod("onCameraReady", null);
    }

    @Override
    public void onCameraScannerError(CsCameraScannerFragment cameraScannerFragment, String msg, Exception exception) {
        // The reason and the exception's message are joined as "msg: exceptionMessage"; without an
        // exception only msg is sent.
        if(exception != null) {
            channel.invokeMethod("onError", msg + ": " + exception.getMessage());
        }
        else
            channel.invokeMethod("onError", msg);
    }

    @Override
    public void onCameraScannerNeedsPermission(CsCameraScannerFragment cameraScannerFragment) {
    }

    @Override
    public void onCameraScannerPermissionDenied(CsCameraScannerFragment cameraScannerFragment) {
    }

    @Override
    public void onGooglePlayServicesUpdateRequired(CsCameraScannerFragment cameraScannerFragment) {
        channel.invokeMethod("onGooglePlayServicesUpdateRequired", null);
    }

    @Override
    public void onPictureTaken(CsCameraScannerFragment cameraScannerFragment, byte[] picture) {
        // Capture is stopped before the picture bytes are sent, so Dart must call startCapture
        // again before taking another picture.
        stopCapture();
        channel.invokeMethod("onPictureTaken", picture);
    }

    @Override
    public void onBarcodeRead(CsCameraScannerFragment cameraScannerFragment, Barcode barcode) {
        // Detection is switched off on the first read, so each startDetection yields at most one
        // onBarcodeRead event until Dart enables detection again.
        stopDetection();
        Map<String, Object> args = new HashMap<>();

        // Converts the Vision format constant to the name sent to Dart; formats not listed here
        // are sent as "unknown".
        switch(barcode.format) {
            case Barcode.CODE_128:
                args.put("format", "code128");
                break;
            case Barcode.CODE_39:
                args.put("format", "code39");
                break;
            case Barcode.CODE_93:
                args.put("format", "code93");
                break;
            case Barcode.CODABAR:
                args.put("format", "codabar");
                break;
            case Barcode.DATA_MATRIX:
                args.put("format", "dataMatrix");
                break;
            case Barcode.EAN_13:
                args.put("format", "ean13");
                break;
            case Barcode.EAN_8:
                args.put("format", "ean8");
                break;
            case Barcode.ITF:
                args.put("format", "itf");
                break;
            case Barcode.QR_CODE:
                args.put("format", "qrcode");
                break;
            case Barcode.UPC_A:
                args.put("format", "upcA");
                break;
            case Barcode.UPC_E:
                args.put("format", "upcE");
                break;
            case Barcode.PDF417:
                args.put("format", "pdf417");
                break;
            case Barcode.AZTEC:
                args.put("format", "aztec");
                break;
            default:
                args.put("format", "unknown");
                break;
        }

        // The raw decoded content is sent in the same map as the format under "value".
        args.put("value", barcode.rawValue);

        channel.invokeMethod("onBarcodeRead", args);
    }

    @Override
    public void onToggleFlash(CsCameraScannerFragment cameraScannerFragment, boolean on) {
        // Reports each flash state change to Dart.
        channel.invokeMethod("onToggleFlash", on);
    }

    @Override
    public void onToggleBarcodeReader(CsCameraScannerFragment cameraScannerFragment, boolean on) {

    }

    @Override
    public void onDone(CsCameraScannerFragment cameraScannerFragment) {
        // Stops capture and then disposes the fragment through the shared closeCamera path.
        cameraScannerFragment.stopCapture();
        closeCamera(cameraScannerFragment);
    }

    private void closeCamera(CsCameraScannerFragment cameraScannerFragment){
        cameraScannerFragment.dispose();
    }
}
