/*
 * Finds and decodes a Data Matrix symbol in a binarized image and returns its text, raw bytes,
 * corner points and any optional metadata. With the PURE_BARCODE hint, the image is assumed to
 * hold only the upright symbol, so extractPureBits samples module centres directly and no corner
 * points are reported. Otherwise a Detector first locates the symbol and samples it into a module
 * grid. Both paths pass that grid to the shared Decoder, and its result is wrapped into a Result.
 */
package app.datamatrix;

import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

public final class DataMatrixReader implements Reader {

    /**
     * Shared empty array used as the points of a pure-mode result, since that path never locates
     * corners.
     */
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

    /**
     * One decoder is reused across calls, and reset() has no state of its own to clear.
     */
    private final Decoder decoder = new Decoder();

    /**
     * Locates and decodes a Data Matrix code in an image.
     */
    @Override
    public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints)
        throws ChecksumException, FormatException, NotFoundException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the PURE_BARCODE key matters here; its value is ignored.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(image.getBlackMatrix());
            decoderResult = decoder.decode(bits);
            points = NO_POINTS;
        } else {
            DetectorResult detectorResult =
                new Detector(image.getBlackMatrix()).detect();
            decoderResult = decoder.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
        }

        Result result =
            new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
        // Byte segments and the error-correction level are attached only when the decoder produced
        // them, so callers must treat both metadata keys as optional.
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * Reads the modules of a code from an image that holds only the unrotated,
     * unskewed code.
     */
    private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

        int[] leftTopBlack = image.getTopLeftOnBit();
        int[] rightBottomBlack = image.getBottomRightOnBit();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        int moduleSize = computeModuleSize(leftTopBlack, image);

        int top = leftTopBlack[1];
        int bottom = rightBottomBlack[1];
        int left = leftTopBlack[0];
        int right = rightBottomBlack[0];

        // Example: a top-left dark pixel at (10,20), a bottom-right one at (49,59) and module size
        // 4 give (49-10+1)/4 = 10 modules each way. The nudge of 2 then samples x = 12, 16, ...,
        // 48. Integer division drops any partial module at the edge.
        int matrixWidth = (right - left + 1)/moduleSize;
        int matrixHeight = (bottom - top + 1)/moduleSize;
        // A bounding box narrower or shorter than one module divides to zero and is rejected.
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Push in the "border" by half the module width so that we start
        // sampling in the middle of the module.
        int nudge = moduleSize >> 1;
        top += nudge;
        left += nudge;

        // Now just read off the bits
        BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            int iOffset = top + y * moduleSize;
            for (int x = 0; x < matrixWidth; x++) {
                if (image.get(left + x * moduleSize, iOffset)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }

    /**
     * Measures the module width as the length of the dark run that starts at the top-left dark
     * pixel and goes right along its row, so it relies on that first run being exactly one module
     * wide. If the run reaches the right edge of the image, there is nothing to measure and it
     * throws.
     */
    private static int computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
        int width = image.getWidth();
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        while (x < width && image.get(x, y)) {
            x++;
        }
        if (x == width) {
            throw NotFoundException.getNotFoundInstance();
        }

        int moduleSize = x - leftTopBlack[0];
        if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        return moduleSize;
    }

}
