package com.ixvalio.camera_scanner.helpers.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera preview. Graphics give their shapes in the upright preview
 * frame's coordinates and the overlay maps them onto itself; they may be added and removed from
 * any thread.
 */
@SuppressWarnings("deprecation")
public class CsGraphicOverlay<T extends CsGraphicOverlay.Graphic> extends View {

    public interface Graphic {
        void draw(Canvas canvas);
    }

    private final Object lock = new Object();
    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private boolean mirrored;

    public CsGraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (lock) {
            if (!graphics.contains(graphic)) {
                graphics.add(graphic);
            }
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * The upright preview frame's size and the camera's facing; a front camera's picture is
     * mirrored.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.mirrored = facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        postInvalidate();
    }

    /**
     * Maps a rectangle of the upright preview frame onto this view.
     */
    public RectF translateRect(RectF rect) {
        synchronized (lock) {
            float scaleX = previewWidth > 0 ? (float) getWidth() / previewWidth : 1.0f;
            float scaleY = previewHeight > 0 ? (float) getHeight() / previewHeight : 1.0f;
            RectF mapped = new RectF(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY);

            if (mirrored) {
                mapped.set(getWidth() - mapped.right, mapped.top, getWidth() - mapped.left, mapped.bottom);
            }

            return mapped;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
