/*
 * Robolectric tests that open the scanner activity through RecordingListener and check what the
 * user sees and what the listener is told. They cover which controls the options show and that the
 * preview starts once with the requested shutter sound and flash. They also cover how the camera
 * permission request, grant and denial play out, and that Done shows its text and reports. Events
 * are counted by name from the listener's log, and the main looper is idled so that posted work
 * runs before each assertion.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.ixvalio.camera_scanner.R;
import com.ixvalio.examples.ScannerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Opening the screen, the camera permission and the Done button.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CsCameraScannerActivityTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets a fresh log; the listener
     * also holds the activity controller that controls() reads from.
     */
    private final RecordingListener listener = new RecordingListener();

    /**
     * The visibility of Take, Done, the reader button and the flash button.
     */
    private int[] controls() {
        // The expected arrays in the tests list Take, Done, reader and flash in this order, so the
        // order of these ids must not change.
        int[] ids = {R.id.layout_camera_take, R.id.button_camera_done, R.id.cs_button_barcode_reader, R.id.cs_button_camera_flash};
        return Arrays.stream(ids).map(id -> listener.controller.get().findViewById(id).getVisibility()).toArray();
    }

    @Test
    public void opensWithControlsFromOptionsAndStartsThePreviewOnce() {
        ScannerHost.prepareDevice(true);
        CsCameraScannerOptions options = new CsCameraScannerOptions();
        options.allowTakePicture = true;
        options.allowDone = true;
        options.codeReaderOption = CsCameraScannerOptions.CodeReaderOption.START_OFF;
        options.flashOption = CsCameraScannerOptions.FlashOption.START_ON;

        CsCameraScannerFragment fragment = listener.open(options);
        ScannerHost.createSurface(fragment);
        // Idling for half a second also runs work posted with a delay, so the ready event and the
        // preview state are settled before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Camera camera = ScannerHost.camera(fragment);
        assertEquals(1, listener.count("ready"));
        assertTrue(shadowOf(camera).isPreviewing());
        // With shutterSound left at its default, the camera's shutter sound is expected to be off.
        assertFalse(shadowOf(camera).isShutterSoundEnabled());
        assertEquals(View.VISIBLE, fragment.getView().getVisibility());
        // START_OFF for the reader and START_ON for the flash still show both buttons; only the
        // starting state differs.
        assertArrayEquals(new int[]{View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE}, controls());
        assertFalse(fragment.isBarcodeReaderEnabled());
        assertEquals("on", camera.getParameters().getFlashMode());
    }

    @Test
    public void hidesControlsThatOptionsDoNotAllowAndKeepsTheShutterSound() {
        ScannerHost.prepareDevice(true);
        CsCameraScannerOptions options = new CsCameraScannerOptions();
        options.showControls = false;
        options.allowTakePicture = true;
        options.allowDone = true;
        options.shutterSound = true;
        options.codeReaderOption = CsCameraScannerOptions.CodeReaderOption.START_ON;
        options.flashOption = CsCameraScannerOptions.FlashOption.START_OFF;

        CsCameraScannerFragment fragment = listener.open(options);

        // showControls false hides all four controls even though Take and Done are allowed.
        assertArrayEquals(new int[]{View.GONE, View.GONE, View.GONE, View.GONE}, controls());
        assertTrue(shadowOf(ScannerHost.camera(fragment)).isShutterSoundEnabled());

        options.showControls = true;
        options.allowTakePicture = false;
        options.codeReaderOption = CsCameraScannerOptions.CodeReaderOption.ALWAYS_ON;
        options.flashOption = CsCameraScannerOptions.FlashOption.ALWAYS_OFF;
        // Calling setup again on the live fragment applies the changed options without reopening
        // the screen.
        fragment.setup(listener, options);
        // ALWAYS_ON and ALWAYS_OFF hide the reader and flash buttons, and allowTakePicture false
        // hides Take; Done stays visible because allowDone is still true.
        assertArrayEquals(new int[]{View.GONE, View.VISIBLE, View.GONE, View.GONE}, controls());
    }

    @Test
    public void asksForTheCameraAndStartsItOnceGranted() {
        ScannerHost.prepareDevice(false);
        CsCameraScannerFragment fragment = listener.open(new CsCameraScannerOptions());

        // Without the permission, opening reports needsPermission once and launches the system
        // permission request, which Robolectric records as a started activity.
        assertEquals(1, listener.count("needsPermission"));
        Intent request = shadowOf(listener.controller.get()).getNextStartedActivity();
        assertEquals(Manifest.permission.CAMERA,
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // No camera is opened while the permission is missing.
        assertEquals(null, ScannerHost.camera(fragment));

        ScannerHost.prepareDevice(true);
        // The grant result is delivered by hand after the device is set to granted. The surface is
        // then created here, because open skipped it when the check failed.
        fragment.onRequestPermissionsResult(205, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ScannerHost.createSurface(fragment);

        assertEquals(1, listener.count("ready"));
        assertTrue(shadowOf(ScannerHost.camera(fragment)).isPreviewing());
    }

    @Test
    public void denialShowsAnAlertWhoseButtonsOpenSettingsOrReportTheDenial() {
        ScannerHost.prepareDevice(false);
        CsCameraScannerFragment fragment = listener.open(new CsCameraScannerOptions());
        String[] camera = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // A denial shows an alert. Its positive button opens this app's details page in settings
        // and does not count as a denial.
        fragment.onRequestPermissionsResult(205, camera, denied);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(listener.controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.ixvalio.camera_scanner"), settings.getData());
        assertEquals(0, listener.count("denied"));

        // A second denial, answered this time with the negative button, reports denied to the
        // listener, and still no camera is opened.
        fragment.onRequestPermissionsResult(205, camera, denied);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, listener.count("denied"));
        assertEquals(null, ScannerHost.camera(fragment));
    }

    @Test
    public void doneButtonShowsItsTextAndReportsDone() {
        ScannerHost.prepareDevice(true);
        CsCameraScannerOptions options = new CsCameraScannerOptions();
        options.allowDone = true;
        options.doneButtonText = "PRONTO";
        options.autoStartCapture = false;
        // With autoStartCapture false the screen opens without starting capture, yet the Done
        // button still shows its text and reports.
        assertFalse(listener.open(options).isStarted());

        Button done = listener.controller.get().findViewById(R.id.button_camera_done);
        assertEquals("PRONTO", done.getText().toString());
        done.performClick();

        assertEquals(1, listener.count("done"));
    }
}
