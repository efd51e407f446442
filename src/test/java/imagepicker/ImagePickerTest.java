/*
 * Checks three parts of the image picker under Robolectric: the content URI handed out for a
 * picture file, a write-permission flag kept in preferences, and a drawable chosen by layout
 * direction. The preference test builds a new ImagePickerPreferences for each call, so the read
 * after the write passing shows the flag was stored, not just held in one object.
 */
package imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * Robolectric gives each test a fresh application, so the preference test starts with the flag
     * unset.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileUriComesFromThePickersProvider() {
        File photo = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.jpg");
        Uri uri = FileUriProvider.instance.getFileUri(app, photo);
        assertEquals("content", uri.getScheme());
        assertEquals("com.mivodor.mobileclient.mitel.imagepicker.provider", uri.getAuthority());
        // Only the suffix is checked, because the path segment before it depends on the provider's
        // root naming.
        assertTrue(uri.getPath().endsWith("/Pictures/photo.jpg"));
        // A file outside external storage, here /proc/version, is expected to be refused with
        // IllegalArgumentException instead of getting a URI.
        assertThrows(IllegalArgumentException.class,
                () -> FileUriProvider.instance.getFileUri(app, new File("/proc/version")));
    }

    @Test
    public void writePermissionFlagStaysSet() {
        assertFalse(new ImagePickerPreferences(app).isWritePermissionGranted());
        new ImagePickerPreferences(app).setWritePermissionGranted();
        assertTrue(new ImagePickerPreferences(app).isWritePermissionGranted());
    }

    /**
     * Reads the middle pixel of the bitmap behind the directional drawable for this context's
     * configuration; the cast throws ClassCastException if the drawable is not a BitmapDrawable.
     */
    private static int centrePixel(Context context) {
        Bitmap bitmap = ((BitmapDrawable) DrawableResolver.instance.getDirectionalDrawable(context)).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void drawableFollowsTheLayoutDirection() {
        // Copies the app configuration and sets a right-to-left direction from Arabic, so
        // createConfigurationContext resolves resources for that direction while app keeps its
        // default direction.
        Configuration rtl = new Configuration(app.getResources().getConfiguration());
        rtl.setLayoutDirection(new Locale("ar"));
        assertEquals(0xff1e88e5, centrePixel(app));
        assertEquals(0xffe65100, centrePixel(app.createConfigurationContext(rtl)));
    }
}
