/*
 * Defines what the scanner presenter calls on its host: it supplies the activity, options, preview
 * surface and overlay, and receives permission, Play Services, lifecycle, error, flash,
 * reader-toggle and barcode events.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import android.app.Activity;

import com.ixvalio.camera_scanner.helpers.camera.CsCameraSourcePreview;
import com.ixvalio.camera_scanner.helpers.camera.CsGraphicOverlay;
import com.ixvalio.camera_scanner.helpers.camera.barcode.CsBarcodeGraphic;
import com.ixvalio.camera_scanner.helpers.ui.CsView;
import com.google.android.gms.vision.barcode.Barcode;

public interface CsCameraScannerView extends CsView
{
    CsCameraScannerOptions getOptions();
    CsCameraSourcePreview getCameraPreview();
    CsGraphicOverlay<CsBarcodeGraphic> getCameraOverlay();
    /**
     * Checked before a barcode is posted to the UI thread; returning false discards it.
     */
    boolean canReadBarCode();
    Activity getViewActivity();
    void onRequestPermissions(String[] permissions);
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    /**
     * Called on the UI thread, and only while the presenter's reader flag is enabled.
     */
    void onBarcodeRead(Barcode barcode);
    void onGooglePlayServicesUpdateRequired();
    void onStartCameraScanner();
    void onCameraScannerError(String error, Exception e);
    void onPictureTaken(byte[] data);
    void onToggleBarcodeReader(boolean isEnabled);
    void onDone();
    void takePicture();
    /**
     * Receives the read-back flash state after turning on, and false after turning off.
     */
    void onToggleFlash(boolean isOn);
    void onCameraScannerNeedsPermission();
    void onCameraScannerPermissionDenied();
    void onCameraScannerReady();
}
