/*
 * Checks DataMatrixReader on an image built from a symbol that ZXing's DataMatrixWriter encodes.
 * The image helper draws the BitMatrix black on white inside a blank margin, then wraps the pixels
 * in a luminance source and a HybridBinarizer. The text must decode both with the PURE_BARCODE
 * hint and through detection, and an all-white image must throw NotFoundException on both paths.
 */
package app.datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.util.Map;

import org.junit.Test;

public class DataMatrixReaderTest {

    /**
     * Pixels of white added on each side, so a 60 by 60 blank request becomes a 92 by 92 bitmap.
     */
    private static final int MARGIN = 16;

    /** The code drawn black on white with a quiet zone around it. */
    private static BinaryBitmap image(BitMatrix code, int width, int height) {
        int w = width + 2 * MARGIN;
        int h = height + 2 * MARGIN;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A pixel is black only inside the code's rectangle and where its matrix bit is
                // set; with a null code every pixel stays white.
                boolean black = code != null && x >= MARGIN && y >= MARGIN
                        && x < MARGIN + width && y < MARGIN + height && code.get(x - MARGIN, y - MARGIN);
                pixels[y * w + x] = black ? 0xff000000 : 0xffffffff;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }

    @Test
    public void decodesAWrittenCodeWithAndWithoutThePureBarcodeHint() throws Exception {
        BitMatrix code = new DataMatrixWriter().encode("Hello 123", BarcodeFormat.DATA_MATRIX, 120, 120);
        BinaryBitmap image = image(code, code.getWidth(), code.getHeight());

        Result pure = new DataMatrixReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals("Hello 123", pure.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, pure.getBarcodeFormat());
        // The pure-barcode path is expected to report no corner points, while the detection path
        // below must report at least one.
        assertEquals(0, pure.getResultPoints().length);

        Result detected = new DataMatrixReader().decode(image);
        assertEquals("Hello 123", detected.getText());
        assertTrue(detected.getResultPoints().length > 0);
    }

    @Test
    public void anEmptyImageHasNoCode() {
        BinaryBitmap empty = image(null, 60, 60);
        // Neither path may return an empty result for a blank image; both must throw.
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(empty));
        assertThrows(NotFoundException.class,
                () -> new DataMatrixReader().decode(empty, Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)));
    }
}
