package z;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Copies all four fields from orig, or keeps the defaults when orig is null.
 */
final class f_2 extends Drawable.ConstantState {
    int a;
    Drawable.ConstantState b;
    ColorStateList c = null;
    PorterDuff.Mode d = d_2.p;

    f_2(f_2 orig) {
        if (orig != null) {
            a = orig.a;
            b = orig.b;
            c = orig.c;
            d = orig.d;
        }
    }

    boolean a() {
        return b != null;
    }

    @Override
    public int getChangingConfigurations() {
        // Combines this state's own changing configurations with those of b when b is set.
        return a
                | (b != null ? b.getChangingConfigurations() : 0);
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        // From Lollipop on, e_2 is created; on older versions, d_2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new e_2(this, res);
        } else {
            return new d_2(this, res);
        }
    }
}
