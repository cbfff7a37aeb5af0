/*
 * Hosts a camera preview on a SurfaceView it creates itself, and sizes that surface and any
 * overlay child to the preview's aspect ratio. A call to start records the source and overlay, but
 * the camera opens only once both a start request and a live surface exist, so whichever arrives
 * second triggers it. After the camera opens, the overlay receives the upright preview size,
 * layout is requested, and the delegate is told. A failure while starting from the surface
 * callback is reported to the delegate instead of being thrown. onLayout fits the preview's aspect
 * ratio into the view and gives every child that rectangle.
 */
package com.ixvalio.camera_scanner.helpers.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a camera source on a surface of its own; its children, the surface and an overlay, are
 * laid out centred in the largest rectangle of the preview's aspect ratio.
 */
@SuppressWarnings("deprecation")
public class CsCameraSourcePreview extends ViewGroup {
    /**
     * May be null, in which case start notices and surface-side errors go unreported.
     */
    public CsCameraSourcePreviewDelegate mDelegate;

    private final SurfaceView surfaceView;
    /**
     * Cleared after a successful start, so a surface that is destroyed and recreated does not
     * reopen the camera unless start is called again.
     */
    private boolean startRequested = false;
    /**
     * Tracks the surface callbacks; only surfaceCreated and surfaceDestroyed change it.
     */
    private boolean surfaceAvailable = false;
    private CsCameraSource cameraSource;
    private CsGraphicOverlay<?> overlay;

    public CsCameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Starts the source at once if the surface exists, otherwise as soon as it is created.
     */
    public void start(CsCameraSource cameraSource, CsGraphicOverlay<?> overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        this.startRequested = true;

        // Throws straight to the caller when the surface already exists; otherwise the start waits
        // for surfaceCreated.
        startIfReady();
    }

    public void stop() {
        // Clearing the request first keeps a surface created later from reopening the camera.
        startRequested = false;

        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        stop();

        if (cameraSource != null) {
            // After this the preview holds no source, so isStarted is false until the next start.
            cameraSource.release();
            cameraSource = null;
        }
    }

    public boolean isStarted() {
        return cameraSource != null && cameraSource.getCamera() != null;
    }

    private void startIfReady() throws IOException {
        // If cameraSource.start throws below, startRequested stays true, so the next
        // surfaceCreated tries again.
        if (!startRequested || !surfaceAvailable || cameraSource == null) {
            return;
        }

        cameraSource.start(surfaceView.getHolder());
        startRequested = false;

        if (overlay != null) {
            // Read after the camera opens, since the preview size is null before that.
            Point size = uprightPreviewSize();
            overlay.setCameraInfo(size.x, size.y, cameraSource.getFacing());
        }

        // The new preview size changes the child rectangle, so layout is redone.
        requestLayout();

        if (mDelegate != null) {
            mDelegate.onSourcePreviewStarted();
        }
    }

    /**
     * The preview size as the display shows it, or null before the camera opens. Camera sizes are
     * landscape; in portrait the preview is turned.
     */
    private Point uprightPreviewSize() {
        Camera.Size size = cameraSource == null ? null : cameraSource.getPreviewSize();

        if (size == null) {
            return null;
        }

        // For example, a 1024×768 preview in portrait becomes 768×1024.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? new Point(size.height, size.width)
                : new Point(size.width, size.height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        Point preview = uprightPreviewSize();
        // Before the camera opens, the view's own size is used, so the scale is 1 and the children
        // fill the view.
        int previewWidth = preview == null ? width : preview.x;
        int previewHeight = preview == null ? height : preview.y;

        // The smaller ratio keeps the whole preview visible. For example, a 1080×1920 view with a
        // 768×1024 preview gives min(1.40625, 1.875) = 1.40625, so the child rectangle is
        // 1080×1440, placed 0 from the left and 240 from the top.
        float scale = Math.min((float) width / previewWidth, (float) height / previewHeight);
        int childWidth = Math.round(previewWidth * scale);
        int childHeight = Math.round(previewHeight * scale);
        int childLeft = (width - childWidth) / 2;
        int childTop = (height - childHeight) / 2;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The surface and the overlay get the same exact size and position, so overlay
            // coordinates line up with the preview.
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;

            try {
                startIfReady();
            } catch (Exception e) {
                if (mDelegate != null) {
                    mDelegate.onSourcePreviewError("Could not start camera source.", e);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag is cleared; the camera is not stopped here.
            surfaceAvailable = false;
        }
    }
}
