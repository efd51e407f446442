// Stands in for the support library's drawable wrapper (its pre-Lollipop form): draws a new
// drawable from its WrappedDrawableState and tints it with the state's tint list and mode
// (default DEFAULT_TINT_MODE) through a colour filter.
package z;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class WrappedDrawableApi14 extends Drawable {
    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    final WrappedDrawableState state;
    final Drawable drawable;

    WrappedDrawableApi14(WrappedDrawableState state, Resources res) {
        this.state = state;
        this.drawable = state.canConstantState() ? state.drawableState.newDrawable(res) : null;
        applyTint();
    }

    /**
     * Runs only from the constructor; the support library wrapper also re-tints in setState, so
     * here the tint stays as first chosen.
     */
    void applyTint() {
        if (drawable != null && state.tint != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(
                    state.tint.getColorForState(getState(), state.tint.getDefaultColor()), state.tintMode));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) drawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public ConstantState getConstantState() {
        // The library gives null when canConstantState() is false.
        return state;
    }
}
