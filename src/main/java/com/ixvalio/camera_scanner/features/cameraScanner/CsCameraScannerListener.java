/*
 * Receives every event from a CsCameraScannerFragment, each method naming the sending fragment.
 * The activity keeps the implementation static, and the fragment drops all calls once its listener
 * is null.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.Serializable;

public interface CsCameraScannerListener extends Serializable {
    void onToggleFlash(CsCameraScannerFragment sender, boolean isOn);
    void onToggleBarcodeReader(CsCameraScannerFragment sender, boolean isOn);
    void onCameraScannerReady(CsCameraScannerFragment sender);
    void onCameraScannerError(CsCameraScannerFragment sender, String message, Exception e);
    void onGooglePlayServicesUpdateRequired(CsCameraScannerFragment sender);
    void onCameraScannerNeedsPermission(CsCameraScannerFragment sender);
    void onCameraScannerPermissionDenied(CsCameraScannerFragment sender);
    /**
     * pictureData holds the JPEG after EXIF rotation, or the camera's original bytes when reading
     * its orientation failed.
     */
    void onPictureTaken(CsCameraScannerFragment sender, byte[] pictureData);
    void onBarcodeRead(CsCameraScannerFragment sender, Barcode barcode);
    void onDone(CsCameraScannerFragment sender);
}
