// Stand-in for Google Play services' vision BarcodeDetector (play-services-vision). Play services decodes on the
// device; here ZXing decodes each frame's luminance plane, turned upright first, and reads only the formats in the
// mask (0 reads all of them).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    private static final int[] VISION_FORMATS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC
    };
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC
    };

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
    /**
     * The same format and value keep the same id, so a processor can follow a code across frames.
     */
    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possibleFormats = new ArrayList<>();

        for (int i = 0; i < VISION_FORMATS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & VISION_FORMATS[i]) != 0) {
                possibleFormats.add(ZXING_FORMATS[i]);
            }
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        Result[] results;

        try {
            results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(uprightLuminance(frame))), hints);
        } catch (NotFoundException e) {
            return barcodes;
        }

        for (Result result : results) {
            Barcode barcode = new Barcode();
            int index = Arrays.asList(ZXING_FORMATS).indexOf(result.getBarcodeFormat());
            ResultPoint[] points = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints();

            barcode.format = VISION_FORMATS[index];
            barcode.rawValue = result.getText();
            barcode.cornerPoints = new Point[points.length];

            for (int i = 0; i < points.length; i++) {
                barcode.cornerPoints[i] = new Point(Math.round(points[i].getX()), Math.round(points[i].getY()));
            }

            Integer id = ids.get(barcode.format + ":" + barcode.rawValue);

            if (id == null) {
                id = ids.size();
                ids.put(barcode.format + ":" + barcode.rawValue, id);
            }

            barcodes.put(id, barcode);
        }

        return barcodes;
    }

    /**
     * Copies the luminance plane and turns it clockwise by the frame's quarter turns.
     */
    private static PlanarYUVLuminanceSource uprightLuminance(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        byte[] luminance = new byte[width * height];
        ByteBuffer data = frame.getGrayscaleImageData().duplicate();

        data.rewind();
        data.get(luminance);

        for (int turn = 0; turn < (frame.getMetadata().getRotation() & 3); turn++) {
            byte[] turned = new byte[luminance.length];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = luminance[y * width + x];
                }
            }

            luminance = turned;
            int swap = width;
            width = height;
            height = swap;
        }

        return new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored in this stub. The Play services builder uses it to reach the
         * on-device barcode library.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
