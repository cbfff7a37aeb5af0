/*
 * Runs a back-camera preview with a Google Vision barcode detector for a view that supplies the
 * activity, options, preview surface and overlay. setView registers this presenter as the
 * preview's delegate, and getView() is dereferenced directly throughout. createCameraScanner
 * builds the detector and camera source, and startCameraScanner starts the preview, which calls
 * back onSourcePreviewStarted. Barcodes reach onBarcodeRead, pass the view's canReadBarCode check
 * and the ignore list, and are then posted to the UI thread, where the reader-enabled flag gates
 * delivery. The same flag picks the flash mode: torch while reading, "on" otherwise.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ixvalio.camera_scanner.helpers.camera.CsCameraSource;
import com.ixvalio.camera_scanner.helpers.camera.CsCameraSourcePreview;
import com.ixvalio.camera_scanner.helpers.camera.CsCameraSourcePreviewDelegate;
import com.ixvalio.camera_scanner.helpers.camera.CsGraphicOverlay;
import com.ixvalio.camera_scanner.helpers.camera.barcode.CsBarcodeGraphic;
import com.ixvalio.camera_scanner.helpers.camera.barcode.CsBarcodeTrackerCallback;
import com.ixvalio.camera_scanner.helpers.camera.barcode.CsBarcodeTrackerFactory;
import com.ixvalio.camera_scanner.helpers.ui.CsBasePresenter;
import com.ixvalio.camera_scanner.helpers.utils.PermissionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.ArrayList;
import java.util.List;

public class CsCameraScannerPresenter extends CsBasePresenter<CsCameraScannerView> implements CsBarcodeTrackerCallback, CsCameraSourcePreviewDelegate
{
    /**
     * Request code handed to getErrorDialog when Play Services is unavailable.
     */
    private static final int RC_HANDLE_GMS = 9001;

    /**
     * Set by createCameraScanner, and nulled by release or by a failed start so the next start
     * rebuilds it.
     */
    private CsCameraSource mCamera;
    private CsCameraSourcePreview mCameraPreview;
    private CsGraphicOverlay<CsBarcodeGraphic> mCameraOverlay;
    /**
     * Read both by deliverBarcode and by getFlashMode, so toggling it changes barcode delivery and
     * the chosen flash mode.
     */
    private boolean barcodeReaderEnabled = true;
    /**
     * Exact rawValue matches are dropped in onBarcodeRead; getBarcodeIgnoreList returns this same
     * list, so callers can edit it directly.
     */
    private List<String> barcodeIgnoreList = new ArrayList<>();

    CsCameraScannerPresenter()
    {
    }

    @Override
    public void setView(CsCameraScannerView view)
    {
        super.setView(view);

        // Registering the delegate here is what routes onSourcePreviewStarted and
        // onSourcePreviewError to this presenter.
        this.mCameraPreview = view.getCameraPreview();
        if (this.mCameraPreview != null)
            this.mCameraPreview.mDelegate = this;
        this.mCameraOverlay = view.getCameraOverlay();
    }

    /**
     * The camera is stopped before it is released. All three fields are nulled, so
     * isCameraScannerCreated turns false, and setView must run again before the preview and
     * overlay are usable.
     */
    public void release()
    {
        if (this.mCamera != null)
        {
            this.mCamera.stop();
            this.mCamera.release();
            this.mCamera = null;
        }
        if (this.mCameraOverlay != null)
        {
            this.mCameraOverlay.clear();
            this.mCameraOverlay = null;
        }
        if (this.mCameraPreview != null)
        {
            this.mCameraPreview.release();
            this.mCameraPreview = null;
        }
    }

    /**
     * Returns true only when CAMERA is granted; otherwise, unless silent, asks the view to request
     * the missing permissions and returns false.
     */
    boolean checkPermissions(boolean silent)
    {
        String[] missingPermissions = PermissionHelper.checkSelfPermissions(this.getView().getViewActivity(),
                new String[] { Manifest.permission.CAMERA });

        if (missingPermissions.length == 0)
            return true;

        if (!silent && this.getView() != null)
            this.getView().onRequestPermissions(missingPermissions);

        return false;
    }

    boolean isCameraScannerCreated()
    {
        return this.mCamera != null;
    }

    boolean isCameraScannerStarted()
    {
        // "Started" means the preview reports running, not merely that a camera source exists.
        return this.mCameraPreview != null && this.mCameraPreview.isStarted();
    }

    /**
     * Does nothing if a source already exists. The requested preview size is the preview's
     * laid-out size when it is positive, otherwise the display size. For example, a preview with
     * width 0 on a 1080x2340 display requests 1080x2340.
     */
    void createCameraScanner()
    {
        if (this.isCameraScannerCreated())
            return;

        // May be null when the detector is not operational; by then the view has already been told
        // to update Play Services.
        BarcodeDetector barcodeDetector = this.getBarcodeDetector();
        Point displaySize = new Point();

        this.getView().getViewActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);

        CsCameraSource.Builder builder = new CsCameraSource.Builder(this.getView().getViewActivity(), barcodeDetector)
                .setSceneMode("auto")
                .setFocusMode("auto")
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        int width = this.mCameraPreview != null && this.mCameraPreview.getWidth() > 0 ? this.mCameraPreview.getWidth() : displaySize.x;
        int height = this.mCameraPreview != null && this.mCameraPreview.getHeight() > 0 ? this.mCameraPreview.getHeight() : displaySize.y;

        // Still pictures are capped at 2000x2000, and 30 fps is requested for the preview.
        this.mCamera = builder.setRequestedPreviewSize(width, height)
                .setMaxPictureSize(2000, 2000)
                .setRequestedFps(30.0f)
                .setFocusMode("continuous-picture")
                .build();
    }

    /**
     * Each detected barcode gets a tracker from the factory, which draws on the overlay and
     * reports back through onBarcodeRead. With a gap of 0 frames, a tracker ends as soon as its
     * barcode is missing from a frame.
     */
    private BarcodeDetector getBarcodeDetector()
    {
        Activity activity = this.getView().getViewActivity();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(activity)
                .setBarcodeFormats(this.getView().getOptions().codeReaderAllowedFormats)
                .build();
        CsBarcodeTrackerFactory barcodeFactory = new CsBarcodeTrackerFactory(this.mCameraOverlay, this);

        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).setMaxGapFrames(0).build());

        if (!barcodeDetector.isOperational())
        {
            Exception e = new Exception("Google Vision is not operational");
            Log.e(TAG, "Barcode reader is not supported", e);

            this.getView().onGooglePlayServicesUpdateRequired();

            return null;
        }

        return barcodeDetector;
    }

    /**
     * Returns false once there is no view, so detections that arrive after detaching are dropped.
     */
    private boolean canReadBarcode()
    {
        if (this.getView() != null)
            return this.getView().canReadBarCode();

        return false;
    }

    /**
     * The filters run on the calling thread. Only the final delivery is posted to the UI thread.
     */
    @Override
    public void onBarcodeRead(final Barcode barcode)
    {
        if (!this.canReadBarcode())
            return;

        if (this.getBarcodeIgnoreList().contains(barcode.rawValue))
            return;

        this.getView().getViewActivity().runOnUiThread(() -> deliverBarcode(barcode));
    }

    private void deliverBarcode(Barcode barcode) {
        // The enabled flag is checked again on the UI thread, so a barcode queued just before
        // disableBarcodeReader is still dropped.
        if (!isBarcodeReaderEnabled())
            return;

        this.getView().onBarcodeRead(barcode);
    }

    /**
     * Runs create (a no-op if the source exists), the Play Services check, the permission check,
     * then preview start. A missing permission returns quietly and leaves the source created.
     * After a start failure the source is released and nulled, so the next call rebuilds it.
     */
    void startCameraScanner()
    {
        this.createCameraScanner();

        final Activity activity = this.getView().getViewActivity();
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getView().getViewActivity());

        if (code != ConnectionResult.SUCCESS)
        {
            Dialog dialog = GoogleApiAvailability.getInstance()
                    .getErrorDialog(activity, code, RC_HANDLE_GMS);
            // Dismissing the Play Services error dialog finishes the activity.
            dialog.setOnDismissListener(dismissedDialog -> activity.finish());
            dialog.show();
        }

        if (this.mCamera != null)
        {
            try
            {
                // check if we have permission to use the camera
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    return;

                this.mCameraPreview.start(this.mCamera, this.mCameraOverlay);
            }
            catch (SecurityException e)
            {
                Log.e(TAG, "Do not have permission to start the camera", e);

                this.getView().onCameraScannerError("Do not have permission to start the camera", e);

                this.mCamera.release();
                this.mCamera = null;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Could not start camera source.", e);

                this.getView().onCameraScannerError("Could not start camera source.", e);

                this.mCamera.release();
                this.mCamera = null;
            }
        }
    }

    void stopCameraScanner()
    {
        if (this.mCameraPreview != null)
            this.mCameraPreview.stop();
    }

    /**
     * Starts the scanner lazily. If it still isn't running (no permission, or start failed), no
     * picture is taken and neither callback fires.
     */
    void takePicture(CsCameraSource.ShutterCallback shutterCallback, CsCameraSource.PictureCallback pictureCallback)
    {
        if (!this.isCameraScannerStarted())
            this.startCameraScanner();

        if (this.isCameraScannerStarted())
            this.mCamera.takePicture(shutterCallback, pictureCallback);
    }

    /**
     * Vibrates for 100 ms; any exception is ignored, so this feedback never interrupts the caller.
     */
    void playTakeEffect()
    {
        try
        {
            Vibrator vibrator = (Vibrator) this.getView().getViewActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(100L);
        }
        catch (Exception e)
        {
        }
    }

    boolean hasFlash()
    {
        return this.mCamera != null && this.mCamera.hasFlash();
    }

    /**
     * Any mode other than "off" counts as on, including "torch". A null mode or a null camera
     * counts as off.
     */
    boolean isFlashOn()
    {
        return this.mCamera != null &&
                this.mCamera.getFlashMode() != null &&
                !this.mCamera.getFlashMode().equals("off");
    }

    /**
     * Returns the state it aimed for, which is computed from the reading taken before the switch.
     */
    boolean toggleFlash()
    {
        boolean isOn = this.isFlashOn();

        if (isOn)
            this.turnOffFlash();
        else
            this.turnOnFlash();

        return !isOn;
    }

    /**
     * Failures are ignored, and the view receives the state read back afterwards, so a failed
     * switch reports false.
     */
    void turnOnFlash()
    {
        if (this.mCamera != null && !this.isFlashOn())
            try
            {
                this.mCamera.setFlashMode(this.getFlashMode());
            }
            catch (Exception e)
            {
            }

        if (this.getView() != null)
            this.getView().onToggleFlash(this.isFlashOn());
    }

    void turnOffFlash()
    {
        if (this.mCamera != null && this.isFlashOn())
            try
            {
                this.mCamera.setFlashMode("off");
            }
            catch (Exception e)
            {

            }

        if (this.getView() != null)
            this.getView().onToggleFlash(false);
    }

    /**
     * Reapplies the mode only while the flash is lit, so a reader toggle switches between "torch"
     * and "on" without turning the flash on. isFlashOn is true only with a camera, so the call
     * below always has one.
     */
    void updateFlashMode()
    {
        if (!this.isFlashOn())
            return;

        try
        {
            this.mCamera.setFlashMode(this.getFlashMode());
        }
        catch (Exception e)
        {

        }
    }

    private String getFlashMode()
    {
        // "torch" keeps the light on continuously for live reading; "on" flashes only at capture.
        return this.isBarcodeReaderEnabled() ? "torch" : "on";
    }

    boolean isBarcodeReaderEnabled()
    {
        return this.barcodeReaderEnabled;
    }

    /**
     * Changes only the flag and notifies the view; the flash mode follows only when
     * updateFlashMode is called afterwards.
     */
    void toggleBarcodeReader()
    {
        if (this.isBarcodeReaderEnabled())
            this.disableBarcodeReader();
        else
            this.enableBarcodeReader();
    }

    void enableBarcodeReader()
    {
        this.barcodeReaderEnabled = true;

        if (this.getView() != null)
            this.getView().onToggleBarcodeReader(true);
    }

    void disableBarcodeReader()
    {
        this.barcodeReaderEnabled = false;

        if (this.getView() != null)
            this.getView().onToggleBarcodeReader(false);
    }

    List<String> getBarcodeIgnoreList()
    {
        return this.barcodeIgnoreList;
    }

    /**
     * The List allows duplicates, so re-ignoring a value adds another copy; the contains check
     * behaves the same either way.
     */
    void ignoreBarcode(Barcode barcode)
    {
        this.barcodeIgnoreList.add(barcode.rawValue);
    }

    /**
     * The shutter is silenced only when the option is false and the camera info reports
     * canDisableShutterSound. When the option is true, the device default is left as it is.
     */
    @Override
    public void onSourcePreviewStarted()
    {
        if (this.getView() != null)
            this.getView().onStartCameraScanner();

        if (this.getView() != null && this.getView().getOptions() != null && this.mCamera != null && this.mCamera.getCamera() != null)
        {
            if (!this.getView().getOptions().shutterSound)
            {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(this.mCamera.getCameraId(), info);

                if (info.canDisableShutterSound)
                    this.mCamera.getCamera().enableShutterSound(false);
            }
        }
    }

    /**
     * Only forwards the error; unlike a failed start, this does not release the camera source.
     */
    @Override
    public void onSourcePreviewError(String error, Exception e)
    {
        this.getView().onCameraScannerError(error, e);
    }
}
