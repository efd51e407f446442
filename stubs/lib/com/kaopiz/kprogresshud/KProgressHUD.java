// Stands in for KProgressHUD (com.kaopiz:kprogresshud), which is not served: a plain dialog with a
// spinner, a label and a details label, with only the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows a dimmed platform dialog with a spinner and up to two text labels. Empty labels stay
 * hidden. There is one spinner style, unlike the library's several styles.
 */
public class KProgressHUD {

    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final TextView label;
    private final TextView details;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Content: the spinner, then the label, then the details label, in a dark rounded box.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xCC000000);
        box.setCornerRadius(10 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackground(box);
        layout.addView(new ProgressBar(context));
        label = addText(layout, 16);
        details = addText(layout, 13);

        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private static TextView addText(LinearLayout layout, int sizeSp) {
        TextView text = new TextView(layout.getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(sizeSp);
        text.setGravity(Gravity.CENTER);
        text.setVisibility(TextView.GONE);
        layout.addView(text);
        return text;
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? TextView.GONE : TextView.VISIBLE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** The spinner is the one style there is. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String text) {
        setText(label, text);
        return this;
    }

    public KProgressHUD setDetailsLabel(String text) {
        setText(details, text);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** The platform spinner turns at its own speed. */
    public KProgressHUD setAnimationSpeed(int speed) {
        return this;
    }

    public KProgressHUD setDimAmount(float amount) {
        dialog.getWindow().setDimAmount(amount);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
