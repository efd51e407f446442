package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Builds a context themed from a view's attributes, so inflated views pick up a style named in XML
 * without changing the caller's context.
 */
public class ThemeContextHelper {
    private static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            R.attr.theme
    };

    private static final int[] STYLE_ATTRS = {
            R.attr.materialThemeOverlay
    };

    /**
     * Returns 0 when neither theme attribute is set on the element.
     */
    private static int resolveThemeAttr(Context context, AttributeSet attributeSet) {
        TypedArray attrs = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        // Index 0 and 1 follow the order of THEME_ATTRS, so reordering that array changes which
        // theme wins.
        final int themeId = attrs.getResourceId(0, 0);
        final int fallbackThemeId = attrs.getResourceId(1, 0);
        // The TypedArray must be recycled after the reads and before returning, or the pooled
        // array is held.
        attrs.recycle();

        // Prefer android:theme, otherwise use the second theme attribute
        return (themeId == 0) ? fallbackThemeId : themeId;
    }

    /**
     * defStyleAttr and defStyleRes are passed through as the default style attribute and default
     * style resource, so a style can come from the XML, the theme or the defaults.
     */
    private static int readStyleAttr(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        final TypedArray a = context.obtainStyledAttributes(attributeSet, STYLE_ATTRS,
                defStyleAttr, defStyleRes);
        final int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context createThemedContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        final int styleId = readStyleAttr(context, attributeSet, defStyleAttr, defStyleRes);

        // Compares against the wrapper's own theme resource, so a context already built by this
        // method is not wrapped a second time.
        final boolean alreadyThemed = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == styleId;

        // Wrap only when a style is set and the context does not already use it
        if (styleId != 0 && !alreadyThemed) {
            Context themedContext = new ContextThemeWrapper(context, styleId);
            // The theme attributes are read from the original context, not the wrapped one.
            final int legacyThemeId = resolveThemeAttr(context, attributeSet);
            // Applied with force true, so the element's own theme overrides values from the style
            // for the same attributes.
            if (legacyThemeId != 0) themedContext.getTheme().applyStyle(legacyThemeId, true);
            return themedContext;
        }
        return context;
    }
}
