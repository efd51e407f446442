// Stands in for the image picker library's own drawable ids (its R.drawable): the
// left-to-right and right-to-left arrows, here placeholders in the app's res/drawable.
package icons;

import com.mivodor.mobileclient.mitel.R;

public final class DrawableResourceIds {
    public static final int ltr = R.drawable.imagepicker_arrow_ltr;
    public static final int rtl = R.drawable.imagepicker_arrow_rtl;

    private DrawableResourceIds() {}
}
