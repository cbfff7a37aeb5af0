/*
 * Gives each barcode the multiprocessor starts tracking its own tracker and graphic. The first
 * sighting goes to the callback. Each update puts the graphic on the overlay and moves it to the
 * newest barcode. When the barcode is missing from a frame, or its tracking ends, the graphic
 * comes off the overlay.
 */
package com.ixvalio.camera_scanner.helpers.camera.barcode;

import com.ixvalio.camera_scanner.helpers.camera.CsGraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker for each barcode: it reports the barcode when it is first seen and keeps its
 * graphic on the overlay while it stays in view.
 */
public class CsBarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final CsGraphicOverlay<CsBarcodeGraphic> overlay;
    private final CsBarcodeTrackerCallback callback;

    public CsBarcodeTrackerFactory(CsGraphicOverlay<CsBarcodeGraphic> overlay, CsBarcodeTrackerCallback callback) {
        this.overlay = overlay;
        this.callback = callback;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(new CsBarcodeGraphic(overlay));
    }

    private class BarcodeTracker extends Tracker<Barcode> {
        private final CsBarcodeGraphic graphic;

        BarcodeTracker(CsBarcodeGraphic graphic) {
            this.graphic = graphic;
        }

        @Override
        public void onNewItem(int id, Barcode barcode) {
            // Only onNewItem reports, so a barcode that stays in view reaches the callback once
            // even though onUpdate keeps firing.
            callback.onBarcodeRead(barcode);
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {
            // Adding on every update brings the graphic back after onMissing took it off, and add
            // skips it when it is already on the overlay.
            overlay.add(graphic);
            graphic.updateItem(barcode);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections) {
            overlay.remove(graphic);
        }

        @Override
        public void onDone() {
            overlay.remove(graphic);
        }
    }
}
