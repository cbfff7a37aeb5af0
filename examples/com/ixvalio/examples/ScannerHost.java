package com.ixvalio.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.ixvalio.camera_scanner.R;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerFragment;
import com.ixvalio.camera_scanner.helpers.camera.CsCameraSource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the examples and tests: the device, its camera and the preview surface.
 */
@SuppressWarnings("deprecation")
public final class ScannerHost {
    private ScannerHost() {
    }

    /**
     * A device with one back camera whose shutter sound can be muted; CAMERA granted or not.
     */
    public static void prepareDevice(boolean grantCamera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);

        if (grantCamera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
    }

    /**
     * The system creates the preview's surface.
     */
    public static void createSurface(CsCameraScannerFragment fragment) {
        ViewGroup preview = fragment.getView().findViewById(R.id.framelayout_preview);
        ShadowSurfaceView surfaceView = Shadow.extract((SurfaceView) preview.getChildAt(0));

        for (SurfaceHolder.Callback callback : surfaceView.getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getFakeSurfaceHolder());
        }
    }

    /**
     * The open device camera behind the fragment, or null.
     */
    public static Camera camera(CsCameraScannerFragment fragment) {
        CsCameraSource cameraSource = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "presenter"), "mCamera");
        return cameraSource == null ? null : cameraSource.getCamera();
    }

    /**
     * The camera shows a preview frame (NV21) with the code drawn black on white in its middle.
     */
    public static void showCode(Camera camera, String contents, BarcodeFormat format) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int codeWidth = format == BarcodeFormat.QR_CODE ? size.height * 3 / 4 : size.width * 3 / 4;
        int codeHeight = size.height * 3 / 4;
        BitMatrix code = new MultiFormatWriter().encode(contents, format, codeWidth, codeHeight);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;

        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);

        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }

        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * Runs the main looper until the condition holds, for five seconds at most.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;

        do {
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);

        return condition.getAsBoolean();
    }
}
