/*
 * Checks ThemeContextHelper.createThemedContext. With no materialThemeOverlay in the attribute set
 * it returns the given context as is; with one, it returns a ContextThemeWrapper using that style.
 * A context that already carries the overlay is not wrapped again, and an element's android:theme
 * is applied on top of the overlay. Lightness is judged by resolving isLightTheme.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeContextHelperTest {

    /**
     * Resolves isLightTheme in the context's theme; non-zero data means light, so a dark overlay
     * yields false.
     */
    private static boolean isLight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
        return value.data != 0;
    }

    @Test
    public void wrapsOnlyWhenAStyleIsSet() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, ThemeContextHelper.createThemedContext(app, Robolectric.buildAttributeSet().build(), 0, 0));

        AttributeSet dark = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark").build();
        Context themed = ThemeContextHelper.createThemedContext(app, dark, 0, 0);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, ((ContextThemeWrapper) themed).getThemeResId());
        assertFalse(isLight(themed));
        // The themed context passed back in comes out as the same object, so no second wrapper is
        // stacked.
        assertSame(themed, ThemeContextHelper.createThemedContext(themed, dark, 0, 0));

        // The element's own android:theme is applied over the style.
        AttributeSet darkWithLightTheme = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark")
                .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.AppCompat.Light").build();
        assertTrue(isLight(ThemeContextHelper.createThemedContext(app, darkWithLightTheme, 0, 0)));
    }
}
