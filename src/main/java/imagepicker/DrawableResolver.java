/*
 * Picks one of two drawables by the layout direction of the given context and loads it through the
 * application context.
 */
package imagepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LayoutDirection;

import icons.DrawableResourceIds;

import androidx.core.content.ContextCompat;

public final class DrawableResolver {
    public static final DrawableResolver instance = new DrawableResolver();

    public Drawable getDirectionalDrawable(Context context) {
        // Only RTL selects rtl; any other direction, LTR included, gives ltr. The direction comes
        // from the passed context's own configuration, not the application context's.
        return ContextCompat.getDrawable(
            context.getApplicationContext(), 
            context.getResources()
                .getConfiguration()
                .getLayoutDirection() == LayoutDirection.RTL 
                ? DrawableResourceIds.rtl : DrawableResourceIds.ltr
        );
    }

    private DrawableResolver() {}
}
