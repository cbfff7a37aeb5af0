/*
 * Drives a camera scanner screen: the fragment finds its buttons, applies CsCameraScannerOptions
 * to their visibility and to the starting flash and barcode-reader states, and forwards user
 * actions to a CsCameraScannerPresenter. The presenter calls back through the CsCameraScannerView
 * methods, which update button tints and pass events on to the listener given in setup. Lifecycle
 * callbacks do nothing until setup has run, and setup needs setupView to have found the views
 * first. onStart, onResume, onPause and onStop share a needsStartOnResume flag so that a scanner
 * stopped on pause is started again exactly once, and taken pictures are rotated upright from
 * their EXIF orientation before delivery.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.ixvalio.camera_scanner.R;
import com.ixvalio.camera_scanner.helpers.camera.CsCameraSourcePreview;
import com.ixvalio.camera_scanner.helpers.camera.CsGraphicOverlay;
import com.ixvalio.camera_scanner.helpers.camera.barcode.CsBarcodeGraphic;
import com.ixvalio.camera_scanner.helpers.ui.CsAlertHelper;
import com.ixvalio.camera_scanner.helpers.ui.CsBaseFragment;
import com.ixvalio.camera_scanner.helpers.ui.CsPresenter;
import com.ixvalio.camera_scanner.helpers.utils.PermissionHelper;
import com.ixvalio.camera_scanner.helpers.utils.SettingsOpenerHelper;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Fragment which wraps the camera preview and its controls
 * (take picture, done, flash and barcode reader buttons).
 */
@SuppressWarnings("deprecation")
public class CsCameraScannerFragment extends CsBaseFragment implements CsCameraScannerView, View.OnClickListener {

    // This is a unique number for the camera scanner permission requester
    private static final int CAMERASCANNER_PERMISSION_CAMERA = 205;

    /**
     * Created in the constructor; it only gets this fragment as its view once setup runs.
     */
    CsCameraScannerPresenter presenter;
    /**
     * Set by setup; until then onStart and onResume return at once, since no options or listener
     * exist.
     */
    private boolean hasSetup = false;
    /**
     * Cleared by the first onStartCameraScanner so readiness is reported only once per fragment
     * instance.
     */
    private boolean isFirstStart = true;
    /**
     * True while a created scanner still has to be started; onStart and onResume both test it, and
     * clearing it makes the second of them do nothing. setup starts the scanner it creates itself,
     * and only when options ask for it.
     */
    private boolean needsStartOnResume = false;
    /**
     * True when the fragment was recreated from saved state, which makes prepareView keep the
     * restored flash and reader states instead of deriving them from the options.
     */
    private boolean hasState = false;
    private boolean stateFlash = false;
    private boolean stateBarcodeReader = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as a single instance so removeCallbacks in teardownView and onToggleFlash can cancel a
     * pending delayed turn-on.
     */
    private final Runnable turnOnFlashLater = () -> presenter.turnOnFlash();

    private CsCameraScannerOptions options;
    private CsCameraScannerListener listener;

    private RelativeLayout layoutTake;
    private Button buttonTake;
    private Button buttonDone;
    private ImageView buttonCameraFlash;
    private ImageView buttonBarcodeReader;

    public CsCameraScannerFragment() {
        this.presenter = new CsCameraScannerPresenter();
    }

    public Collection<View> getButtonsViews() {
        return Arrays.asList(
                buttonTake,
                buttonDone,
                buttonCameraFlash,
                buttonBarcodeReader
        );
    }

    /**
     * Must be called after setupView, since prepareView reads the found views and the options
     * stored here.
     */
    public void setup(CsCameraScannerListener listener, CsCameraScannerOptions options) {
        this.presenter.setView(this);

        this.listener = listener;
        this.options = options;
        this.hasSetup = true;

        prepareView();

        // Creates the scanner only if none exists yet, the view is present and permissions already
        // hold; otherwise onStart or onResume creates it later.
        if (!presenter.isCameraScannerCreated() && getView() != null && presenter.checkPermissions(false)) {
            presenter.createCameraScanner();

            // Without autoStartCapture the scanner is created but left stopped until startCapture
            // or a later lifecycle start.
            if (this.options.autoStartCapture) {
                presenter.startCameraScanner();
            }
        }

        if (getView() != null) {
            // Undoes the INVISIBLE set in setupView, so the screen only appears once options have
            // been applied.
            getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * After this, listener is null, so every callback below becomes a no-op.
     */
    public void dispose() {
        listener = null;
        presenter.release();
    }

    /**
     * showVisibility is GONE when showControls is false, so every control shown through it
     * disappears together.
     */
    public void prepareView() {
        // Prepare Take Picture Layout
        int showVisibility = options.showControls ? View.VISIBLE : View.GONE;

        // Prepare Done Button
        buttonDone.setText(options.doneButtonText);

        if (options.allowTakePicture) {
            layoutTake.setVisibility(showVisibility);
        } else {
            layoutTake.setVisibility(View.GONE);
        }

        // Unlike the take layout, the done button tests showControls here too, so it is hidden
        // whenever controls are off.
        if (options.showControls && options.allowDone) {
            buttonDone.setVisibility(showVisibility);
        } else {
            buttonDone.setVisibility(View.GONE);
        }

        // Only the START modes show the reader button; ALWAYS modes hide it so the user can't
        // change a fixed setting.
        switch (options.codeReaderOption) {
            case START_ON:
            case START_OFF:
                buttonBarcodeReader.setVisibility(showVisibility);

                break;
            case ALWAYS_ON:
            case ALWAYS_OFF:
                buttonBarcodeReader.setVisibility(View.GONE);

                break;
            default:
                break;
        }

        // Example: with START_OFF and no saved state the reader starts disabled; after recreation
        // with a saved "barcode" of true it starts enabled.
        if (!this.hasState) {
            this.stateBarcodeReader = (options.codeReaderOption == CsCameraScannerOptions.CodeReaderOption.START_ON
                    || options.codeReaderOption == CsCameraScannerOptions.CodeReaderOption.ALWAYS_ON);
        }

        if (this.presenter != null) {
            if (this.stateBarcodeReader) {
                this.presenter.enableBarcodeReader();
            } else {
                this.presenter.disableBarcodeReader();
            }
        }

        // Without a flash every flash mode hides the button; otherwise the OFF modes also switch
        // the flash off at once.
        if (this.presenter == null || this.presenter.hasFlash()) {
            switch (options.flashOption) {
                case START_ON:
                    buttonCameraFlash.setVisibility(showVisibility);

                    break;
                case START_OFF:
                    buttonCameraFlash.setVisibility(showVisibility);

                    if (this.presenter != null) {
                        this.presenter.turnOffFlash();
                    }

                    break;
                case ALWAYS_ON:
                    buttonCameraFlash.setVisibility(View.GONE);

                    break;
                case ALWAYS_OFF:
                    buttonCameraFlash.setVisibility(View.GONE);

                    if (this.presenter != null) {
                        this.presenter.turnOffFlash();
                    }

                    break;
                default:
                    break;
            }
        } else {
            buttonCameraFlash.setVisibility(View.GONE);
        }

        // Like the reader state, the flash state comes from the options only on a fresh start, so
        // START_ON and ALWAYS_ON give true.
        if (!this.hasState) {
            this.stateFlash = (options.flashOption == CsCameraScannerOptions.FlashOption.START_ON
                    || options.flashOption == CsCameraScannerOptions.FlashOption.ALWAYS_ON);
        }

        if (this.presenter != null) {
            if (this.stateFlash) {
                // Turning on is posted 500 ms later while turning off is immediate; turning off or
                // tearing down the view inside that window cancels the post.
                handler.postDelayed(turnOnFlashLater, 500);
            } else {
                this.presenter.turnOffFlash();
            }
        }
    }

    @Override
    protected CsPresenter getPresenter() {
        return presenter;
    }

    @Override
    protected void setupView(View view) {
        // Each id must exist in cs_fragment_camera_scanner; a missing one leaves a null that fails
        // when a listener is attached just below.
        layoutTake = view.findViewById(R.id.layout_camera_take);
        buttonTake = view.findViewById(R.id.button_camera_take);
        buttonDone = view.findViewById(R.id.button_camera_done);
        buttonCameraFlash = view.findViewById(R.id.cs_button_camera_flash);
        buttonBarcodeReader = view.findViewById(R.id.cs_button_barcode_reader);

        buttonTake.setOnClickListener(this);
        buttonDone.setOnClickListener(this);
        buttonCameraFlash.setOnClickListener(this);
        buttonBarcodeReader.setOnClickListener(this);

        // Hidden until setup has applied the options and made it visible.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void teardownView() {
        // Stops a delayed flash turn-on from running after the view is gone.
        handler.removeCallbacks(turnOnFlashLater);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.cs_fragment_camera_scanner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.hasState = true;

            this.stateFlash = savedInstanceState.getBoolean("flash");
            this.stateBarcodeReader = savedInstanceState.getBoolean("barcode");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        // Saves the live presenter state rather than the fields, so toggles made by the user
        // survive recreation.
        outstate.putBoolean("flash", this.presenter.isFlashOn());
        outstate.putBoolean("barcode", this.presenter.isBarcodeReaderEnabled());

        super.onSaveInstanceState(outstate);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Before setup there are no options or listener, so the camera is left alone.
        if (!hasSetup) {
            return;
        }

        // Restart the camera
        if (!presenter.isCameraScannerCreated() && presenter.checkPermissions(true)) {
            presenter.createCameraScanner();
            needsStartOnResume = true;
        }

        // Clearing the flag before starting makes the later onResume check fail, so the scanner is
        // started once, not twice.
        if (presenter.isCameraScannerCreated() && needsStartOnResume) {
            needsStartOnResume = false;
            presenter.startCameraScanner();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!hasSetup) {
            return;
        }

        // Restart the camera
        if (!presenter.isCameraScannerCreated() && presenter.checkPermissions(true)) {
            presenter.createCameraScanner();
            needsStartOnResume = true;
        }

        if (presenter.isCameraScannerCreated() && needsStartOnResume) {
            needsStartOnResume = false;
            presenter.startCameraScanner();
        }
    }

    /**
     * Stops the camera scanner.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remember whether the camera scanner was running so it is restarted on resume
        needsStartOnResume = needsStartOnResume || presenter.isCameraScannerStarted();

        // Stop the camera
        presenter.stopCameraScanner();
    }

    @Override
    public void onStop() {
        // Remember whether the camera scanner was running so it is restarted on resume
        needsStartOnResume = needsStartOnResume || presenter.isCameraScannerStarted();

        // Stop the camera
        presenter.stopCameraScanner();

        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Compares the clicked view against the four buttons found in setupView; any other view is
        // ignored.
        if (view.equals(buttonDone)) {
            onDone();
        } else if (view.equals(buttonTake)) {
            takePicture();
        } else if (view.equals(buttonCameraFlash)) {
            presenter.toggleFlash();
        } else if (view.equals(buttonBarcodeReader)) {
            presenter.toggleBarcodeReader();
        }
    }

    /**
     * Takes a picture. {@link CsCameraScannerFragment#onPictureTaken(byte[])}
     * is called once the picture data is ready.
     */
    @Override
    public void takePicture() {
        // Take and done stay disabled until the picture has been handled; if the data callback
        // never fires they stay disabled.
        this.updateControls(false);

        // The first callback is left empty; only the second one, which receives the picture bytes,
        // does any work.
        presenter.takePicture(() -> {
        }, bytes -> {
            // Handle the picture data through the handler of the current thread
            new Handler().post(() -> {
                onPictureTaken(bytes);
                updateControls(true);
            });
        });
    }

    /**
     * These public methods only delegate to the presenter, so outside callers and the on-screen
     * buttons reach the same state.
     */
    public void startCapture() {
        presenter.startCameraScanner();
    }

    public void stopCapture() {
        presenter.stopCameraScanner();
    }

    public boolean isStarted() {
        return presenter.isCameraScannerStarted();
    }

    public void playTakeEffect() {
        presenter.playTakeEffect();
    }

    public boolean hasFlash() {
        return presenter.hasFlash();
    }

    public boolean isFlashOn() {
        return presenter.isFlashOn();
    }

    public boolean toggleFlash() {
        return presenter.toggleFlash();
    }

    public void turnOnFlash() {
        presenter.turnOnFlash();
    }

    public void turnOffFlash() {
        presenter.turnOffFlash();
    }

    public boolean isBarcodeReaderEnabled() {
        return presenter.isBarcodeReaderEnabled();
    }

    public void toggleBarcodeReader() {
        presenter.toggleBarcodeReader();
    }

    public void enableBarcodeReader() {
        presenter.enableBarcodeReader();
    }

    public void disableBarcodeReader() {
        presenter.disableBarcodeReader();
    }

    private void updateControls(boolean value) {
        // Allow the user to interact again with the controls
        buttonTake.setEnabled(value);
        buttonDone.setEnabled(value);
    }

    //region CsCameraScannerView

    @Override
    public Activity getViewActivity() {
        return getActivity();
    }

    @Override
    public CsCameraScannerOptions getOptions() {
        return this.options;
    }

    @Override
    public void onRequestPermissions(String[] permissions) {
        // The listener hears of the need for permission before the outcome is known, including
        // when nothing has to be asked.
        this.onCameraScannerNeedsPermission();

        // An empty array means all permissions are already granted, so the scanner is created at
        // once but not started.
        if (permissions.length == 0) {
            // Permission has already been granted
            // Initialize camera source.
            presenter.createCameraScanner();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow on, the fragment asks itself so the result comes back to its
            // onRequestPermissionsResult with the same request code.
            requestPermissions(permissions, CAMERASCANNER_PERMISSION_CAMERA);
        } else {
            // Support pre-Marshmallow
            ActivityCompat.requestPermissions(
                    getViewActivity(),
                    permissions,
                    CAMERASCANNER_PERMISSION_CAMERA
            );
        }
    }

    /**
     * Callback for the result from requesting permissions.
     * This method is invoked for every call on {@link #requestPermissions(String[], int)}.
     *
     * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes belong to other requesters and are ignored.
        if (requestCode != CAMERASCANNER_PERMISSION_CAMERA) {
            return;
        }

        // Check if the permissions were granted
        if (PermissionHelper.checkAllGranted(permissions, grantResults)) {
            // The permission was granted
            presenter.createCameraScanner();
            // After a grant the scanner is both created and started, unlike the already-granted
            // path in onRequestPermissions.
            presenter.startCameraScanner();
        } else {
            // Taken now so the settings button can still open the app details screen when pressed
            // later.
            final Activity activity = getActivity();

            // The user denied the permissions
            CsAlertHelper.show(
                    getViewActivity(),
                    "",
                    "Se você rejeitar as permissões, não poderá usar este serviço.\n\nPor favor, altere as permissões em [Configurações] > [Apps] > [" + getString(R.string.app_name) + "] > [Permissões]",

                    getString(R.string.cs_button_settings),
                    (dialogInterface, i) -> SettingsOpenerHelper.startInstalledAppDetailsActivity(activity),

                    getString(R.string.cs_button_close),
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();

                        onCameraScannerPermissionDenied();
                    }
            );
        }
    }

    @Override
    public void onStartCameraScanner() {
        // Prepare the view and notify readiness only on the first start
        if (isFirstStart) {
            // Later starts, for example after a pause, skip this so the options are not reapplied
            // over the user's toggles.
            isFirstStart = false;

            // Applied again now that the scanner is running, since flash visibility depends on
            // presenter.hasFlash.
            prepareView();

            onCameraScannerReady();
        }
    }

    @Override
    public boolean canReadBarCode() {
        // Every mode but ALWAYS_OFF allows reading, so START_OFF can still be switched on later.
        return options.codeReaderOption != CsCameraScannerOptions.CodeReaderOption.ALWAYS_OFF;
    }

    @Override
    public CsCameraSourcePreview getCameraPreview() {
        // Returns null before the view exists or after it is destroyed.
        return getView() == null ? null : getView().findViewById(R.id.framelayout_preview);
    }

    @Override
    public CsGraphicOverlay<CsBarcodeGraphic> getCameraOverlay() {
        return getView() == null ? null : getView().findViewById(R.id.framelayout_overlay);
    }

    @Override
    public void onToggleFlash(boolean isOn) {
        if (isOn) {
            buttonCameraFlash.setImageResource(R.drawable.cs_flash_on);
            buttonCameraFlash.setColorFilter(ContextCompat.getColor(getActivity(), R.color.primary));
        } else {
            // Cancels a pending delayed turn-on so a flash switched off within the 500 ms window
            // does not come back on.
            handler.removeCallbacks(turnOnFlashLater);
            buttonCameraFlash.setImageResource(R.drawable.cs_flash_off);
            buttonCameraFlash.setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary));
        }

        if (listener != null) {
            listener.onToggleFlash(this, isOn);
        }
    }

    @Override
    public void onToggleBarcodeReader(boolean isOn) {
        if (isOn) {
            buttonBarcodeReader.setColorFilter(ContextCompat.getColor(getActivity(), R.color.primary));
        } else {
            buttonBarcodeReader.setColorFilter(ContextCompat.getColor(getActivity(), R.color.secondary));
        }

        if (listener != null) {
            listener.onToggleBarcodeReader(this, isOn);
        }

        // The flash mode is refreshed after each reader change, whether or not a listener is set.
        presenter.updateFlashMode();
    }

    @Override
    public void onCameraScannerReady() {
        if (listener != null) {
            listener.onCameraScannerReady(this);
        }
    }

    @Override
    public void onCameraScannerError(String message, Exception e) {
        if (listener != null) {
            listener.onCameraScannerError(this, message, e);
        }
    }

    @Override
    public void onGooglePlayServicesUpdateRequired() {
        if (listener != null) {
            listener.onGooglePlayServicesUpdateRequired(this);
        }
    }

    @Override
    public void onCameraScannerNeedsPermission() {
        if (listener != null) {
            listener.onCameraScannerNeedsPermission(this);
        }
    }

    @Override
    public void onCameraScannerPermissionDenied() {
        if (listener != null) {
            listener.onCameraScannerPermissionDenied(this);
        }
    }

    @Override
    public void onPictureTaken(byte[] bytes) {
        // Without a listener the picture is dropped without decoding or rotating.
        if (listener == null) {
            return;
        }

        try {
            InputStream is = new ByteArrayInputStream(bytes);

            //region Undo the EXIF orientation

            ExifInterface exif = new ExifInterface(is);
            // Falls back to ORIENTATION_NORMAL when the tag is missing, so such pictures are
            // passed on unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            is.close();

            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            // Only the three pure rotations are undone; other values, such as the mirrored ones,
            // fall to default and are left as they are.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    // Not necessary to rotate the image
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    // Rotate back the image by 180 degrees

                    Bitmap rotatedBitmap = rotateImage(bitmap, 180);

                    // The rotated copy is a separate bitmap, so the source is recycled to free its
                    // pixels.
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    // Rotate back the image by 90 degrees

                    Bitmap rotatedBitmap = rotateImage(bitmap, 90);

                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    // Rotate back the image by 270 degrees

                    Bitmap rotatedBitmap = rotateImage(bitmap, 270);

                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                    break;
                }
                default:
                    break;
            }

            //endregion

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 80, so the listener gets new bytes rather than the
            // camera's original data.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);

            bitmap.recycle();

            bytes = os.toByteArray();
            os.close();

            // Return the rotated back image
            listener.onPictureTaken(this, bytes);
        } catch (IOException e) {
            e.printStackTrace();

            // Return the original image
            listener.onPictureTaken(this, bytes);
        }
    }

    /**
     * createBitmap with the matrix returns a new bitmap sized to the rotated bounds, filtered
     * because the last argument is true.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public void onBarcodeRead(Barcode barcode) {
        if (listener != null) {
            listener.onBarcodeRead(this, barcode);
        }
    }

    @Override
    public void onDone() {
        if (listener != null) {
            listener.onDone(this);
        }
    }

    public List<String> getBarcodeIgnoreList() {
        return presenter.getBarcodeIgnoreList();
    }

    /**
     * Both ignore-list methods delegate to the presenter, which owns the list.
     */
    public void ignoreBarcode(Barcode barcode) {
        presenter.ignoreBarcode(barcode);
    }

    //endregion
}
