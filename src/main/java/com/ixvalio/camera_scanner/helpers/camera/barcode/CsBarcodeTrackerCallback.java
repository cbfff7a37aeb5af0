package com.ixvalio.camera_scanner.helpers.camera.barcode;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Told once for each barcode that comes into view; called on the detector thread.
 */
public interface CsBarcodeTrackerCallback {
    void onBarcodeRead(Barcode barcode);
}
