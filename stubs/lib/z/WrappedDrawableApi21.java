// Stands in for the support library's drawable wrapper in its Lollipop form: the wrapped
// drawable tints itself with the state's tint list and mode.
package z;

import android.content.res.Resources;

class WrappedDrawableApi21 extends WrappedDrawableApi14 {
    WrappedDrawableApi21(WrappedDrawableState state, Resources res) {
        super(state, res);
    }

    @Override
    void applyTint() {
        if (drawable != null && state.tint != null) {
            drawable.setTintList(state.tint);
            drawable.setTintMode(state.tintMode);
        }
    }
}
