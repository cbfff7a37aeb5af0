/*
 * Robolectric tests of the scanner fragment once the camera is granted. They cover barcodes read
 * from a simulated camera frame, ignored barcodes and the reader switch, and the allowed formats
 * option. They also cover taking a picture and turning it upright by its EXIF orientation, the
 * flash modes and button, pause and resume, and state kept across recreation. Detection runs off
 * the main thread. Where nothing should be read, the helpers sleep and then idle the main looper.
 * Where a barcode is expected, they poll until the listener has a new one.
 */
package com.ixvalio.camera_scanner.features.cameraScanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.ixvalio.camera_scanner.R;
import com.ixvalio.camera_scanner.features.cameraScanner.CsCameraScannerOptions.CodeReaderOption;
import com.ixvalio.examples.ScannerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Reading barcodes, pictures, the flash and the lifecycle on the scanner screen.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CsCameraScannerFragmentTest {
    private static final String QR = "https://example.com/nota/123";
    private static final String EAN = "5901234123457";

    private final RecordingListener listener = new RecordingListener();

    /**
     * Opens a granted screen with Take and Done allowed and the flash off at start. formats
     * becomes codeReaderAllowedFormats: the tests pass 0 when any format may be read, and
     * Barcode.QR_CODE to limit reading to QR.
     */
    private CsCameraScannerFragment open(CodeReaderOption reader, int formats) {
        ScannerHost.prepareDevice(true);
        CsCameraScannerOptions options = new CsCameraScannerOptions();
        options.allowTakePicture = true;
        options.allowDone = true;
        options.codeReaderOption = reader;
        options.codeReaderAllowedFormats = formats;
        options.flashOption = CsCameraScannerOptions.FlashOption.START_OFF;
        return listener.open(options);
    }

    /**
     * The camera shows a code; the detector thread gets time to read it and the UI thread runs.
     */
    private void show(CsCameraScannerFragment fragment, String contents, BarcodeFormat format) throws Exception {
        // A fixed wait gives the detector thread time to see the frame. This helper is used where
        // nothing should be read, so there is no new barcode to poll for.
        ScannerHost.showCode(ScannerHost.camera(fragment), contents, format);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the code and waits for the listener to get it.
     */
    private Barcode read(CsCameraScannerFragment fragment, String contents, BarcodeFormat format) throws Exception {
        // The count is kept so that the barcode returned is the one delivered after this call, not
        // an earlier one.
        int before = listener.barcodes.size();
        ScannerHost.showCode(ScannerHost.camera(fragment), contents, format);
        // Polling until a new barcode arrives avoids guessing a sleep length; the contents serve
        // as the failure message.
        assertTrue(contents, ScannerHost.idleUntil(() -> listener.barcodes.size() > before));
        return listener.barcodes.get(before);
    }

    @Test
    public void readsCodesWithFormatAndValueButNotIgnoredOnesNorWithTheReaderOff() throws Exception {
        CsCameraScannerFragment fragment = open(CodeReaderOption.START_ON, 0);

        Barcode qr = read(fragment, QR, BarcodeFormat.QR_CODE);
        Barcode ean = read(fragment, EAN, BarcodeFormat.EAN_13);
        assertEquals(Barcode.QR_CODE, qr.format);
        assertEquals(QR, qr.rawValue);
        assertEquals(Barcode.EAN_13, ean.format);
        assertEquals(EAN, ean.rawValue);

        // Once ignored, the same QR is no longer reported, so the count stays at the two already
        // read.
        fragment.ignoreBarcode(qr);
        show(fragment, QR, BarcodeFormat.QR_CODE);
        assertEquals(2, listener.barcodes.size());

        // Clicking the reader button turns reading off and tells the listener, after which a shown
        // EAN is not read.
        listener.controller.get().findViewById(R.id.cs_button_barcode_reader).performClick();
        assertEquals("reader false", listener.events.get(listener.events.size() - 1));
        show(fragment, EAN, BarcodeFormat.EAN_13);
        assertEquals(2, listener.barcodes.size());

        // After enableBarcodeReader a code is read again; a value not shown before is used.
        fragment.enableBarcodeReader();
        assertEquals("4006381333931", read(fragment, "4006381333931", BarcodeFormat.EAN_13).rawValue);
    }

    @Test
    public void alwaysOffNeverReadsAndAllowedFormatsLimitWhatIsRead() throws Exception {
        CsCameraScannerFragment fragment = open(CodeReaderOption.ALWAYS_OFF, 0);
        // ALWAYS_OFF takes precedence over enableBarcodeReader, so nothing is read.
        fragment.enableBarcodeReader();
        show(fragment, QR, BarcodeFormat.QR_CODE);
        assertEquals(0, listener.barcodes.size());
        // open replaces listener.controller, so the first activity is taken through pause, stop
        // and destroy before the second one opens.
        listener.controller.pause().stop().destroy();

        // With QR as the only allowed format, an EAN-13 is skipped while a QR is still read.
        fragment = open(CodeReaderOption.START_ON, Barcode.QR_CODE);
        show(fragment, EAN, BarcodeFormat.EAN_13);
        assertEquals(0, listener.barcodes.size());
        assertEquals(QR, read(fragment, QR, BarcodeFormat.QR_CODE).rawValue);
    }

    @Test
    public void takeButtonDeliversThePictureWithControlsDisabledMeanwhile() {
        CsCameraScannerFragment fragment = open(CodeReaderOption.START_OFF, 0);
        Button take = listener.controller.get().findViewById(R.id.button_camera_take);
        Button done = listener.controller.get().findViewById(R.id.button_camera_done);

        // Right after the click, before the main looper runs, Take and Done are disabled. Idling
        // delivers the picture, enables both again and leaves the preview running.
        take.performClick();
        assertFalse(take.isEnabled());
        assertFalse(done.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.count("picture"));
        assertTrue(take.isEnabled());
        assertTrue(done.isEnabled());
        assertTrue(shadowOf(ScannerHost.camera(fragment)).isPreviewing());
    }

    /**
     * A 4x2 JPEG, red on the left and blue on the right, whose EXIF gives the orientation.
     */
    private static byte[] jpeg(int orientation) throws Exception {
        // Columns 0 and 1 stay red and columns 2 and 3 turn blue, so any rotation moves a known
        // color into the top left corner.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int y = 0; y < 2; y++) {
            bitmap.setPixel(2, y, Color.BLUE);
            bitmap.setPixel(3, y, Color.BLUE);
        }
        File file = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The orientation is written into the JPEG's EXIF afterwards and the pixels stay as they
        // are, so only the tag says how the picture must be turned.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void picturesComeBackUprightWhateverTheirExifOrientation() throws Exception {
        CsCameraScannerFragment fragment = open(CodeReaderOption.START_OFF, 0);
        // For ROTATE_90 the 4x2 picture turns clockwise into 2x4 and its red left half ends up on
        // top, so the top left pixel is red. ROTATE_180 and ROTATE_270 bring the blue half to the
        // top left.
        int[][] cases = {
                // orientation, width, height, whether the top left pixel is red
                {ExifInterface.ORIENTATION_NORMAL, 4, 2, 1},
                {ExifInterface.ORIENTATION_ROTATE_90, 2, 4, 1},
                {ExifInterface.ORIENTATION_ROTATE_180, 4, 2, 0},
                {ExifInterface.ORIENTATION_ROTATE_270, 2, 4, 0},
        };

        for (int[] c : cases) {
            // The made-up JPEG goes straight to onPictureTaken without using the camera; the
            // listener keeps the last picture delivered.
            fragment.onPictureTaken(jpeg(c[0]));
            Bitmap upright = BitmapFactory.decodeByteArray(listener.picture, 0, listener.picture.length);

            assertArrayEquals(new int[]{c[1], c[2]}, new int[]{upright.getWidth(), upright.getHeight()});
            // Comparing red with blue rather than exact values tolerates the color shifts of JPEG
            // compression.
            assertEquals("orientation " + c[0], c[3] == 1, Color.red(upright.getPixel(0, 0)) > Color.blue(upright.getPixel(0, 0)));
        }
    }

    @Test
    public void flashIsTorchWhileReadingElseOnAndTheButtonFollowsIt() {
        CsCameraScannerFragment fragment = open(CodeReaderOption.START_ON, 0);
        Camera camera = ScannerHost.camera(fragment);
        ImageView flash = listener.controller.get().findViewById(R.id.cs_button_camera_flash);
        Context context = RuntimeEnvironment.getApplication();

        // With the reader on, turning the flash on sets torch mode; after the reader is toggled
        // off, the same flash state becomes plain on.
        flash.performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals("flash true", listener.events.get(listener.events.size() - 1));
        assertEquals(R.drawable.cs_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // The on state shows cs_flash_on tinted with the primary color; the off state shows
        // cs_flash_off tinted with the secondary color.
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP), flash.getColorFilter());

        fragment.toggleBarcodeReader();
        assertEquals("on", camera.getParameters().getFlashMode());

        // toggleFlash returns the new state, which is false here because the flash was on.
        assertFalse(fragment.toggleFlash());
        assertEquals("off", camera.getParameters().getFlashMode());
        assertEquals(R.drawable.cs_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(context.getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP), flash.getColorFilter());
    }

    @Test
    public void pauseStopsThePreviewResumeRestartsItAndTheTakeEffectVibrates() {
        CsCameraScannerFragment fragment = open(CodeReaderOption.START_OFF, 0);
        Camera first = ScannerHost.camera(fragment);

        // Pausing releases the camera and marks the fragment as not started. Resuming opens a
        // camera again and starts the preview without reporting ready a second time.
        listener.controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(fragment.isStarted());

        listener.controller.resume();
        assertTrue(fragment.isStarted());
        assertTrue(shadowOf(ScannerHost.camera(fragment)).isPreviewing());
        assertEquals(1, listener.count("ready"));

        // The take effect vibrates for 100 milliseconds.
        fragment.playTakeEffect();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void recreationKeepsTheFlashAndReaderState() {
        CsCameraScannerFragment fragment = open(CodeReaderOption.START_ON, 0);
        fragment.disableBarcodeReader();
        fragment.turnOnFlash();

        // recreate builds a new activity and fragment, so the fragment is looked up again and its
        // surface created. The reader and flash states set before recreation must carry over.
        listener.controller.recreate();
        fragment = listener.fragment();
        ScannerHost.createSurface(fragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertFalse(fragment.isBarcodeReaderEnabled());
        assertTrue(fragment.isFlashOn());
    }
}
