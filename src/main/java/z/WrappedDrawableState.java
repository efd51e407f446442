/*
 * Holds the shared state of a wrapping drawable: its own changing configurations, the wrapped
 * drawable's constant state, and the tint and tint mode. newDrawable builds a new wrapper over
 * this state, and which wrapper class is used depends on the running API level.
 */
package z;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

final class WrappedDrawableState extends Drawable.ConstantState {
    int changingConfigurations;
    Drawable.ConstantState drawableState;
    ColorStateList tint = null;
    PorterDuff.Mode tintMode = WrappedDrawableApi14.DEFAULT_TINT_MODE;

    /**
     * A null orig leaves the defaults: no tint and the wrapper's default tint mode.
     */
    WrappedDrawableState(WrappedDrawableState orig) {
        if (orig != null) {
            changingConfigurations = orig.changingConfigurations;
            drawableState = orig.drawableState;
            tint = orig.tint;
            tintMode = orig.tintMode;
        }
    }

    /**
     * True only when there is a wrapped state to build from.
     */
    boolean canConstantState() {
        return drawableState != null;
    }

    @Override
    public int getChangingConfigurations() {
        // Combines this state's own changing configurations with those of drawableState when set.
        return changingConfigurations
                | (drawableState != null ? drawableState.getChangingConfigurations() : 0);
    }

    @Override
    public Drawable newDrawable() {
        // Same as passing null Resources.
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        // From Lollipop on, WrappedDrawableApi21 is created; on older versions, WrappedDrawableApi14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new WrappedDrawableApi21(this, res);
        } else {
            return new WrappedDrawableApi14(this, res);
        }
    }
}
