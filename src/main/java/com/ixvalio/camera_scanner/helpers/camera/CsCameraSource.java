/*
 * Opens the first device camera with the requested facing and sets its preview size, picture size,
 * frame rate, scene, focus, flash and rotation. The preview is shown on the caller's surface. When
 * a detector is given, each preview frame goes to a FrameProcessor that feeds the detector on its
 * own thread and keeps only the newest frame. start opens the camera, stop closes it and can be
 * followed by another start, and release additionally ends the detector. Camera state is read and
 * changed under cameraLock, and the Builder writes the requested settings that openCamera reads on
 * every start.
 */
package com.ixvalio.camera_scanner.helpers.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a device camera through android.hardware.Camera: shows its preview on a surface, hands each
 * preview frame to the detector on a thread of its own, and takes pictures.
 */
@SuppressWarnings("deprecation")
public class CsCameraSource {
    private static final String TAG = "CsCameraSource";

    /**
     * Called when the shutter fires, before the picture data is ready.
     */
    public interface ShutterCallback {
        void onShutter();
    }

    /**
     * Receives the JPEG data of a picture.
     */
    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private final Context context;
    /**
     * May be null; the camera then only previews and takes pictures.
     */
    private final Detector<?> detector;
    /**
     * Guards camera, frameProcessor and flashMode between the caller's thread and the camera's
     * callbacks.
     */
    private final Object cameraLock = new Object();

    /**
     * Only the first camera with this facing is used; openCamera throws if none has it.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private String sceneMode;
    private String focusMode;
    /**
     * Either order of width and height works, since openCamera compares the long side with the
     * long side.
     */
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    /**
     * The defaults let every supported size fit, so the largest picture size is chosen unless a
     * maximum is set.
     */
    private int maxPictureWidth = Integer.MAX_VALUE;
    private int maxPictureHeight = Integer.MAX_VALUE;
    /**
     * Turned into frames per 1000 s when matched against the camera's ranges, so 30.0 becomes
     * 30000.
     */
    private float requestedFps = 30.0f;
    /**
     * Kept while the camera is closed and applied when it opens again.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    private Camera camera;
    /**
     * Reset to -1 on every open and stays -1 if no camera matches.
     */
    private int cameraId = -1;
    private Camera.Size previewSize;
    /**
     * Quarter turns clockwise that make a preview frame upright on the display.
     */
    private int rotation;
    /**
     * Non-null only while the camera is open with a detector; each start creates a new one with
     * its own thread.
     */
    private FrameProcessor frameProcessor;

    private CsCameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera of the chosen facing and starts its preview on the surface. Does nothing if
     * the camera is already open.
     */
    public CsCameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while the camera is open returns without touching the surface or the
        // processor.
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }

            // openCamera also sets previewSize and rotation, which the processor below needs, so
            // it has to come first.
            camera = openCamera();

            try {
                camera.setPreviewDisplay(holder);

                if (detector != null) {
                    FrameProcessor processor = new FrameProcessor(previewSize.width, previewSize.height, rotation);
                    frameProcessor = processor;
                    // The callback captures the local processor, so frames always go to the
                    // processor of this start even after the field changes.
                    camera.setPreviewCallback((data, c) -> processor.setNextFrame(data));
                    new Thread(processor, TAG).start();
                }

                // Started last, so no frame arrives before the processor is wired.
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // Any failure after the device opened closes it again and ends the processor
                // thread, leaving the source ready for another start; the lock is reentrant, so
                // stop can take it here.
                stop();
                throw e;
            }
        }

        return this;
    }

    /**
     * Stops the preview and frame processing and frees the camera device. It can be started again.
     */
    public void stop() {
        // Safe to call repeatedly, since each part is skipped once it is null.
        synchronized (cameraLock) {
            if (frameProcessor != null) {
                // finish wakes the processor thread so it exits instead of waiting for a frame
                // that will never come.
                frameProcessor.finish();
                frameProcessor = null;
            }

            if (camera != null) {
                camera.stopPreview();
                // The callback is cleared before release, so no frame arrives for a camera that is
                // being freed.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector for good.
     */
    public void release() {
        // The detector is released only here, not in stop, so stop and start cycles keep the same
        // detector.
        stop();

        if (detector != null) {
            detector.release();
        }
    }

    /**
     * The preview goes on once the picture has been delivered.
     */
    public void takePicture(ShutterCallback shutter, PictureCallback picture) {
        synchronized (cameraLock) {
            // Does nothing while the camera is closed, and neither callback runs.
            if (camera == null) {
                return;
            }

            // The picture callback is passed as the JPEG callback; the raw callback stays null.
            camera.takePicture(shutter == null ? null : shutter::onShutter, null, (data, c) -> {
                if (picture != null) {
                    picture.onPictureTaken(data);
                }

                synchronized (cameraLock) {
                    // The device stops its preview to take the picture, so it is restarted here,
                    // but only if the same camera is still open; after a stop, or a stop followed
                    // by a new start, camera no longer equals c.
                    if (camera == c) {
                        c.startPreview();
                    }
                }
            });
        }
    }

    /**
     * True while an open camera supports a flash mode other than off.
     */
    public boolean hasFlash() {
        // Returns false while the camera is closed, even if the device has a flash.
        synchronized (cameraLock) {
            if (camera == null) {
                return false;
            }

            List<String> modes = camera.getParameters().getSupportedFlashModes();

            if (modes != null) {
                for (String mode : modes) {
                    // For example, ["off"] gives false, ["off", "torch"] gives true, and a null
                    // list gives false.
                    if (!Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Reads the live mode while open and the stored mode while closed.
     */
    public String getFlashMode() {
        synchronized (cameraLock) {
            return camera == null ? flashMode : camera.getParameters().getFlashMode();
        }
    }

    /**
     * Applied at once while the camera is open; throws if the camera refuses the mode.
     */
    public void setFlashMode(String mode) {
        synchronized (cameraLock) {
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(mode);
                camera.setParameters(parameters);
            }

            // Reached only when setParameters did not throw, so a refused mode never replaces the
            // stored one.
            flashMode = mode;
        }
    }

    /**
     * Null while the source is closed; CsCameraSourcePreview.isStarted relies on that.
     */
    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * The chosen preview size, in the camera's own orientation; null until the camera opens.
     */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getFacing() {
        return facing;
    }

    private Camera openCamera() throws IOException {
        cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();

        // The loop condition stops at the first match; for example, with cameras 0 front, 1 back
        // and 2 back, a back request picks 1.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == facing) {
                cameraId = i;
            }
        }

        if (cameraId < 0) {
            throw new IOException("Could not find requested camera.");
        }

        Camera newCamera = Camera.open(cameraId);
        Camera.Parameters parameters = newCamera.getParameters();

        // The requested sides are passed long side first, matching the landscape sizes the camera
        // lists.
        previewSize = nearestSize(parameters.getSupportedPreviewSizes(),
                Math.max(requestedPreviewWidth, requestedPreviewHeight),
                Math.min(requestedPreviewWidth, requestedPreviewHeight));
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // Left at the camera's default when the list yields no size.
        Camera.Size pictureSize = largestSizeWithin(parameters.getSupportedPictureSizes(), maxPictureWidth, maxPictureHeight);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }

        int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange(), requestedFps);
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }

        // A null mode or an unlisted mode leaves the camera's default in place.
        if (isSupported(parameters.getSupportedSceneModes(), sceneMode)) {
            parameters.setSceneMode(sceneMode);
        }

        if (isSupported(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        }

        // A null list of flash modes means the device has no flash, so the stored mode is applied
        // only when one is listed.
        if (parameters.getSupportedFlashModes() != null) {
            parameters.setFlashMode(flashMode);
        }

        // Turn the preview, the pictures and the detector's frames to the display's orientation
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // The display rotation index is multiplied by 90 to give degrees. For a back camera with
        // orientation 90 on an unrotated display, angle = (90 - 0 + 360) % 360 = 90; for a front
        // camera with orientation 270, angle = (270 + 0) % 360 = 270.
        int angle = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (info.orientation + degrees) % 360
                : (info.orientation - degrees + 360) % 360;

        // For example, 90 degrees becomes 1 quarter turn, which is what each detector frame is
        // tagged with.
        rotation = angle / 90;
        // Sets the orientation of the JPEG pictures the camera takes.
        parameters.setRotation(angle);
        // The front preview is mirrored, so its display orientation is reversed; in the front
        // example above, 270 becomes (360 - 270) % 360 = 90.
        newCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - angle) % 360 : angle);

        try {
            newCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            // The caller never receives this camera when setParameters fails, so it is freed here
            // before the exception propagates.
            newCamera.release();
            throw e;
        }

        return newCamera;
    }

    /**
     * False for a null mode, so an unset Builder option is simply skipped.
     */
    private static boolean isSupported(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    /**
     * The size whose sides differ least from the requested ones, both given long side first.
     */
    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size nearest = null;
        int nearestDistance = Integer.MAX_VALUE;

        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);

            // Only a strictly smaller distance replaces the best, so the first of several equally
            // near sizes wins. For a request of 1024×768, 1280×720 scores 256 + 48 = 304 and
            // 960×720 scores 64 + 48 = 112, so 960×720 is chosen.
            if (distance < nearestDistance) {
                nearest = size;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    /**
     * The largest size that fits within the maximum, or the smallest size when none fits.
     */
    private static Camera.Size largestSizeWithin(List<Camera.Size> sizes, int maxWidth, int maxHeight) {
        Camera.Size largest = null;
        Camera.Size smallest = null;

        for (Camera.Size size : sizes) {
            // Sizes are compared by area. With a maximum of 1920×1080 and sizes 4000×3000,
            // 1920×1080 and 640×480, 1920×1080 is chosen; with a maximum of 320×240 none fits, so
            // the smallest, 640×480, is returned.
            if (size.width <= maxWidth && size.height <= maxHeight
                    && (largest == null || size.width * size.height > largest.width * largest.height)) {
                largest = size;
            }

            if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                smallest = size;
            }
        }

        return largest != null ? largest : smallest;
    }

    /**
     * The range whose ends lie nearest the requested rate; camera ranges are in frames per 1000 s.
     */
    private static int[] nearestFpsRange(List<int[]> ranges, float fps) {
        // For example, with a request of 30000, the range [15000, 30000] scores 15000 and [30000,
        // 30000] scores 0, so the fixed range wins.
        int requested = (int) (fps * 1000.0f);
        int[] nearest = null;
        int nearestDistance = Integer.MAX_VALUE;

        for (int[] range : ranges) {
            int distance = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

            if (distance < nearestDistance) {
                nearest = range;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    /**
     * Hands the latest preview frame to the detector; frames that come while the detector is busy
     * replace the waiting one.
     */
    private class FrameProcessor implements Runnable {
        /**
         * Guards active and pendingFrame between the camera's callback thread and this processor's
         * thread.
         */
        private final Object frameLock = new Object();
        private final int width;
        private final int height;
        private final int rotation;
        /**
         * Cleared only by finish; once false the thread ends and is never restarted.
         */
        private boolean active = true;
        /**
         * Holds at most one frame; a newer frame overwrites an unread one, so a slow detector
         * skips frames instead of queueing them.
         */
        private byte[] pendingFrame;

        FrameProcessor(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        void setNextFrame(byte[] data) {
            synchronized (frameLock) {
                pendingFrame = data;
                frameLock.notifyAll();
            }
        }

        void finish() {
            synchronized (frameLock) {
                active = false;
                frameLock.notifyAll();
            }
        }

        @Override
        public void run() {
            // Runs on the thread started in CsCameraSource.start, and only when a detector exists,
            // so detector is never null here.
            while (true) {
                Frame frame;

                synchronized (frameLock) {
                    // Sleeps until a frame arrives or finish is called; an interrupt ends the
                    // thread.
                    while (active && pendingFrame == null) {
                        try {
                            frameLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    // Checked after waking, so finish wins even when a frame is still pending.
                    if (!active) {
                        return;
                    }

                    // The frame is built under the lock and the slot is then cleared, so the array
                    // handed to the detector can no longer be swapped by setNextFrame.
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(pendingFrame), width, height, ImageFormat.NV21)
                            .setRotation(rotation)
                            .build();
                    pendingFrame = null;
                }

                // The detector runs outside the lock, so new frames can be stored while it works;
                // a failure on one frame is logged and the loop goes on with the next.
                try {
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Log.e(TAG, "The detector failed on a frame", e);
                }
            }
        }
    }

    public static class Builder {
        /**
         * Every setter writes straight into this one instance, and its settings are read by each
         * later openCamera.
         */
        private final CsCameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CsCameraSource(context, detector);
        }

        public Builder setSceneMode(String mode) {
            source.sceneMode = mode;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedPreviewWidth = width;
            source.requestedPreviewHeight = height;
            return this;
        }

        public Builder setMaxPictureSize(int width, int height) {
            source.maxPictureWidth = width;
            source.maxPictureHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called after build still change the
         * built source before its next start.
         */
        public CsCameraSource build() {
            return source;
        }
    }
}
