/*
 * Drives the scanner activity through a whole session on a simulated device and prints each
 * listener callback as it arrives. The run grants the camera and opens the activity with options
 * carried in its intent. It then creates the preview surface by hand so the camera opens, feeds
 * two synthetic preview frames carrying codes, and finally clicks the flash, take and done buttons
 * in that order. The surface has to be created before any frame is shown, because
 * ScannerHost.camera returns null until the fragment's camera source has opened a device.
 */
package com.ixvalio.examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.ixvalio.camera_scanner.R;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerActivity;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerFragment;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerListener;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the scanner screen as an app does and prints what its listener receives. The host's part
 * (camera permission, a back camera, the preview surface, what the camera sees, the user's taps) is
 * done here.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScannerExample {

    /**
     * Each callback prints its name and its main argument, so the output lists events in the order
     * the scanner delivers them; the sender argument is ignored throughout.
     */
    static class PrintingListener implements CsCameraScannerListener {
        @Override public void onToggleFlash(CsCameraScannerFragment sender, boolean isOn) { System.out.println("onToggleFlash " + isOn); }
        @Override public void onToggleBarcodeReader(CsCameraScannerFragment sender, boolean isOn) { System.out.println("onToggleBarcodeReader " + isOn); }
        @Override public void onCameraScannerReady(CsCameraScannerFragment sender) { System.out.println("onCameraScannerReady"); }
        @Override public void onCameraScannerError(CsCameraScannerFragment sender, String message, Exception e) { System.out.println("onCameraScannerError " + message); }
        @Override public void onGooglePlayServicesUpdateRequired(CsCameraScannerFragment sender) { System.out.println("onGooglePlayServicesUpdateRequired"); }
        @Override public void onCameraScannerNeedsPermission(CsCameraScannerFragment sender) { System.out.println("onCameraScannerNeedsPermission"); }
        @Override public void onCameraScannerPermissionDenied(CsCameraScannerFragment sender) { System.out.println("onCameraScannerPermissionDenied"); }
        /**
         * Only the length is printed, since the picture arrives as raw image bytes.
         */
        @Override public void onPictureTaken(CsCameraScannerFragment sender, byte[] pictureData) { System.out.println("onPictureTaken " + pictureData.length + " bytes"); }
        @Override public void onBarcodeRead(CsCameraScannerFragment sender, Barcode barcode) { System.out.println("onBarcodeRead format=" + barcode.format + " value=" + barcode.rawValue); }
        @Override public void onDone(CsCameraScannerFragment sender) { System.out.println("onDone"); }
    }

    @Test
    public void run() throws Exception {
        // Registers a back camera and grants CAMERA before the activity is built, so both are in
        // place when the screen starts.
        ScannerHost.prepareDevice(true);

        CsCameraScannerOptions options = new CsCameraScannerOptions();
        options.allowTakePicture = true;
        options.allowDone = true;
        // The reader starts on, so the frames shown below can be decoded without a tap; the flash
        // starts off, so the flash tap below begins from off.
        options.codeReaderOption = CsCameraScannerOptions.CodeReaderOption.START_ON;
        options.flashOption = CsCameraScannerOptions.FlashOption.START_OFF;

        // The listener and the options reach the screen only through this intent factory, not
        // through the fragment.
        Intent intent = CsCameraScannerActivity.getIntent(RuntimeEnvironment.getApplication(), new PrintingListener(), options);
        // setup() carries the activity through create, start and resume before get() returns it.
        CsCameraScannerActivity activity = Robolectric.buildActivity(CsCameraScannerActivity.class, intent).setup().get();
        // The screen uses framework fragments, so the lookup goes through getFragmentManager
        // rather than a support manager.
        CsCameraScannerFragment fragment = (CsCameraScannerFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_camera_scanner);

        System.out.println("-- the screen is open");
        System.out.println("-- the preview surface is created");
        // Robolectric never creates the surface on its own; ScannerHost calls every registered
        // surface callback, and the preview's callback then starts the camera source.
        ScannerHost.createSurface(fragment);
        // Advances the main looper's clock by half a second, so work posted with a delay up to
        // then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("-- the camera sees a QR code");
        // The code is drawn into a frame of the camera's current preview size and delivered
        // through the camera's preview callback, where the frame thread picks it up.
        ScannerHost.showCode(ScannerHost.camera(fragment), "https://example.com/nota/123", BarcodeFormat.QR_CODE);
        // The condition never holds, so this always waits the full five seconds of real time,
        // parking 10 ms between idles; the frame thread gets time to decode, and whatever reaches
        // the main looper meanwhile runs.
        ScannerHost.idleUntil(() -> false);
        System.out.println("-- the camera sees an EAN-13 code");
        ScannerHost.showCode(ScannerHost.camera(fragment), "5901234123457", BarcodeFormat.EAN_13);
        ScannerHost.idleUntil(() -> false);

        System.out.println("-- the user taps the flash button");
        activity.findViewById(R.id.cs_button_camera_flash).performClick();

        System.out.println("-- the user taps Take");
        activity.findViewById(R.id.button_camera_take).performClick();
        // Runs whatever the take tap left on the main looper before Done is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        // The label is read from the button itself, so the output shows the text the screen
        // displays.
        System.out.println("-- the user taps " + ((Button) activity.findViewById(R.id.button_camera_done)).getText());
        activity.findViewById(R.id.button_camera_done).performClick();
    }
}
