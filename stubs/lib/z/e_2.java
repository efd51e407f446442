// Stands in for the support library's drawable wrapper in its Lollipop form: the wrapped
// drawable tints itself with the state's tint list and mode.
package z;

import android.content.res.Resources;

class e_2 extends d_2 {
    e_2(f_2 state, Resources res) {
        super(state, res);
    }

    @Override
    void applyTint() {
        if (drawable != null && state.c != null) {
            drawable.setTintList(state.c);
            drawable.setTintMode(state.d);
        }
    }
}
