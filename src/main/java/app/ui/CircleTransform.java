/*
 * Picasso transformation that recolours simple two-tone images. A bitmap with at most two distinct
 * RGB values is centre-cropped to a square and redrawn with its pixels tinted to the constructor's
 * colour. Images with more colours, and any exception, return the source unchanged.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;
import app.logging.Logger;

import java.util.HashSet;
import java.util.Set;

public class CircleTransform implements Transformation {

    private int color;

    public CircleTransform(int color) {
        this.color = color;
    }

    private int countColors(Bitmap image) {
        Set<Integer> colors = new HashSet<>();
        int w = image.getWidth();
        int h = image.getHeight();
        for(int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Alpha is masked off, so pixels that differ only in transparency count as one
                // colour.
                colors.add(image.getPixel(x,y) & 0xffffff );
            }
        }
        return colors.size();
    }

    @Override
    public Bitmap transform(Bitmap source) {



        try {
            if (countColors(source) > 2) return source;

            int size = Math.min(source.getWidth(), source.getHeight());

            // Centres the crop: a 100x60 bitmap gives size 60, x = 20 and y = 0.
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // SRC_ATOP keeps the source's alpha and replaces its colour, so the shape survives
            // while taking on the tint.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            paint.setColorFilter(filter);
            paint.setAntiAlias(true);
            canvas.drawBitmap(squaredBitmap, 0, 0, paint);

            squaredBitmap.recycle();
            return bitmap;
        } catch (Exception e) {
            Logger.error("Error in circle transform");
            return source;
        }
    }

    @Override
    public String key() {
        return "circle";
    }
}
