package app.ui;

import android.graphics.Bitmap;

/**
 * One attached item; image rows read thumbnail and recording rows read data.
 */
public class MediaItem {
    public Bitmap thumbnail;
    public String label;
    public String path;
    public byte[] data;
}
