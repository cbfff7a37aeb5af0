/*
 * Builds a CsCameraSource with a requested preview size, picture size limit, frame rate and focus
 * mode, starts it on the device camera and checks which of the camera's supported values it
 * applied. Every case goes through start, which builds a new source, starts it, copies out the
 * camera parameters and releases it. Each call therefore leaves no source open for the next.
 */
package com.ixvalio.camera_scanner.helpers.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.ixvalio.examples.ScannerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the camera source picks from what the camera supports. The device camera offers previews of
 * 320x240 and 640x480, pictures up to 800x600, 15-15 and 10-30 fps, and "auto" focus only.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CsCameraSourceTest {

    private static Camera.Parameters start(int previewWidth, int previewHeight, int maxPicture, float fps) throws Exception {
        ScannerHost.prepareDevice(true);
        CsCameraSource source = new CsCameraSource.Builder(RuntimeEnvironment.getApplication(), null)
                .setFocusMode("continuous-picture")
                .setRequestedPreviewSize(previewWidth, previewHeight)
                .setMaxPictureSize(maxPicture, maxPicture)
                .setRequestedFps(fps)
                .build();
        source.start(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder());
        // The parameters are read while the source still holds its camera, before release gives it
        // up.
        Camera.Parameters parameters = source.getCamera().getParameters();
        source.release();
        return parameters;
    }

    private static int[] size(Camera.Size size) {
        return new int[]{size.width, size.height};
    }

    private static int[] fps(Camera.Parameters parameters) {
        int[] range = new int[2];
        // The range is filled as minimum and maximum frames per second times 1000, so 30 fps reads
        // as 30000.
        parameters.getPreviewFpsRange(range);
        return range;
    }

    @Test
    public void picksTheNearestPreviewTheLargestPictureWithinTheMaximumAndTheNearestFps() throws Exception {
        // A portrait request of 480x640 gets the 640x480 preview. A 2000 limit admits the largest
        // picture, 800x600. A request for 30 fps gets the 10-30 range, since the 15-15 range
        // cannot reach 30.
        Camera.Parameters portrait = start(480, 640, 2000, 30.0f);
        assertArrayEquals(new int[]{640, 480}, size(portrait.getPreviewSize()));
        assertArrayEquals(new int[]{800, 600}, size(portrait.getPictureSize()));
        assertArrayEquals(new int[]{10000, 30000}, fps(portrait));
        // Only "auto" focus is supported, so the requested "continuous-picture" mode is not
        // applied.
        assertNotEquals("continuous-picture", portrait.getFocusMode());

        // 300x200 is nearest to 320x240. The 700 limit rules out 800x600, leaving 640x480. 15 fps
        // matches the 15-15 range exactly, so it is chosen over 10-30.
        Camera.Parameters small = start(300, 200, 700, 15.0f);
        assertArrayEquals(new int[]{320, 240}, size(small.getPreviewSize()));
        assertArrayEquals(new int[]{640, 480}, size(small.getPictureSize()));
        assertArrayEquals(new int[]{15000, 15000}, fps(small));

        // A limit of 100 is below every picture size, and the picture still falls back to 320x240.
        assertArrayEquals(new int[]{320, 240}, size(start(300, 200, 100, 15.0f).getPictureSize()));
    }
}
