/*
 * Test double for the scanner listener. It logs each callback as a short string in events and
 * keeps barcodes and the last picture in their own fields. open starts the scanner activity from
 * the intent an app would build and sets it up through Robolectric. When the permission check
 * passes, open also creates the preview surface, then idles the main looper. Tests reach the live
 * screen through the controller and fragment().
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.vision.barcode.Barcode;
import com.ixvalio.camera_scanner.R;
import com.ixvalio.examples.ScannerHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what the scanner tells its listener, and opens the scanner screen as an app does.
 */
class RecordingListener implements CsCameraScannerListener {
    /**
     * Entries such as "flash true" or "reader false" carry the reported value, so tests can
     * compare the last entry exactly.
     */
    final List<String> events = new ArrayList<>();
    final List<Barcode> barcodes = new ArrayList<>();
    /**
     * Each picture overwrites the last, so tests read it right after each delivery.
     */
    byte[] picture;
    ActivityController<CsCameraScannerActivity> controller;

    /**
     * Opens the screen; with the camera granted, the preview surface is created too.
     */
    CsCameraScannerFragment open(CsCameraScannerOptions options) {
        Intent intent = CsCameraScannerActivity.getIntent(RuntimeEnvironment.getApplication(), this, options);
        controller = Robolectric.buildActivity(CsCameraScannerActivity.class, intent).setup();
        CsCameraScannerFragment fragment = fragment();

        // When the presenter's permission check fails, no surface is created; the test then drives
        // the permission flow itself.
        if (fragment.presenter.checkPermissions(true)) {
            ScannerHost.createSurface(fragment);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    CsCameraScannerFragment fragment() {
        // The lookup by the fragment's id runs on every call, so after recreate it returns the new
        // fragment.
        return (CsCameraScannerFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment_camera_scanner);
    }

    long count(String event) {
        // Only exact matches are counted, so "flash true" is not counted under "flash".
        return events.stream().filter(event::equals).count();
    }

    @Override public void onToggleFlash(CsCameraScannerFragment sender, boolean isOn) { events.add("flash " + isOn); }
    @Override public void onToggleBarcodeReader(CsCameraScannerFragment sender, boolean isOn) { events.add("reader " + isOn); }
    @Override public void onCameraScannerReady(CsCameraScannerFragment sender) { events.add("ready"); }
    @Override public void onCameraScannerError(CsCameraScannerFragment sender, String message, Exception e) { events.add("error " + message); }
    @Override public void onGooglePlayServicesUpdateRequired(CsCameraScannerFragment sender) { events.add("update"); }
    @Override public void onCameraScannerNeedsPermission(CsCameraScannerFragment sender) { events.add("needsPermission"); }
    @Override public void onCameraScannerPermissionDenied(CsCameraScannerFragment sender) { events.add("denied"); }
    @Override public void onPictureTaken(CsCameraScannerFragment sender, byte[] data) { picture = data; events.add("picture"); }
    @Override public void onBarcodeRead(CsCameraScannerFragment sender, Barcode barcode) { barcodes.add(barcode); }
    @Override public void onDone(CsCameraScannerFragment sender) { events.add("done"); }
}
