/*
 * Checks CircleTransform on two generated bitmaps. One that uses only opaque black and fully clear
 * white is centre-cropped to a square and tinted with the given colour. One with more colours is
 * returned as the same object and is not recycled.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTransformTest {

    /**
     * Column x takes colour x % columnColours.length, so with three colours columns 0 and 3 share
     * the first.
     */
    private static Bitmap bitmap(int width, int height, int... columnColours) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, columnColours[x % columnColours.length]);
            }
        }
        return bitmap;
    }

    @Test
    public void cropsAndTintsATwoColourIconAndLeavesAPhoto() {
        // Opaque black stripes on clear white, 6 by 4: cropped to the middle 4 by 4.
        int clearWhite = 0x00ffffff;
        // The crop of width 6 to 4 starts at x = 1, so result column 2 is source column 3, which
        // is black and must come out red, while the corner at (0, 0) must be transparent.
        Bitmap icon = bitmap(6, 4, Color.BLACK, clearWhite, clearWhite);
        Bitmap result = new CircleTransform(Color.RED).transform(icon);
        assertEquals(4, result.getWidth());
        assertEquals(4, result.getHeight());
        assertEquals(Color.TRANSPARENT, result.getPixel(0, 0));
        assertEquals(Color.RED, result.getPixel(2, 0));

        Bitmap photo = bitmap(6, 4, Color.BLACK, Color.WHITE, Color.BLUE);
        assertSame(photo, new CircleTransform(Color.RED).transform(photo));
        assertFalse(photo.isRecycled());
    }
}
