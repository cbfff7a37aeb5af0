/*
 * Keeps the latest barcode one tracker has seen and, when the overlay draws, strokes its bounding
 * box in a 4-pixel green outline, mapped from preview coordinates onto the overlay. updateItem and
 * draw can run on different threads, so the barcode is handed across through a volatile field and
 * postInvalidate requests the redraw.
 */
package com.ixvalio.camera_scanner.helpers.camera.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixvalio.camera_scanner.helpers.camera.CsGraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the box of a barcode on the overlay.
 */
public class CsBarcodeGraphic implements CsGraphicOverlay.Graphic {
    private final CsGraphicOverlay<CsBarcodeGraphic> overlay;
    private final Paint paint = new Paint();
    private volatile Barcode barcode;

    CsBarcodeGraphic(CsGraphicOverlay<CsBarcodeGraphic> overlay) {
        this.overlay = overlay;

        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    void updateItem(Barcode barcode) {
        this.barcode = barcode;
        overlay.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Read the field once so that an updateItem in between cannot swap the barcode after the
        // null check.
        Barcode current = barcode;

        if (current != null) {
            canvas.drawRect(overlay.translateRect(new RectF(current.getBoundingBox())), paint);
        }
    }
}
