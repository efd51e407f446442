// Stands in for SwipeButton (com.ebanx:swipe-button), which is not served: a bar with a label and a
// knob; dragging the knob to the end of the bar activates it.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeButton extends FrameLayout {

    private final View knob;
    private boolean dragging;
    private OnActiveListener onActiveListener;
    private OnStateChangeListener onStateChangeListener;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF37474F);

        TextView label = new TextView(context);
        label.setText("Swipe for assistance");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        knob = new View(context);
        knob.setBackgroundColor(0xFFFFC107);
        int knobWidth = (int) (56 * context.getResources().getDisplayMetrics().density);
        addView(knob, new LayoutParams(knobWidth, LayoutParams.MATCH_PARENT));
        setMinimumHeight(knobWidth);
    }

    /** The bar is one knob high, as the library's button is, whatever room the parent offers. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getMinimumHeight(), MeasureSpec.EXACTLY));
    }

    public void setOnActiveListener(OnActiveListener listener) {
        onActiveListener = listener;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }

    /**
     * A drag starts on the knob. Released with the knob past 90% of the bar, the button turns
     * active (onStateChange(true), onActive()), then springs back to its start (onStateChange(false))
     * for the next request; released earlier, the knob just springs back.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = event.getX() >= knob.getX() && event.getX() <= knob.getX() + knob.getWidth();
                return dragging;
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX());
                return dragging;
            case MotionEvent.ACTION_UP:
                moveKnob(event.getX());
                if (dragging && knob.getX() + knob.getWidth() >= 0.9f * getWidth()) {
                    setActive(true);
                    if (onActiveListener != null) {
                        onActiveListener.onActive();
                    }
                    setActive(false);
                }
                // fall through: the knob goes back to its start
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                knob.setTranslationX(0);
                return true;
            default:
                return dragging;
        }
    }

    private void moveKnob(float x) {
        if (dragging) {
            float end = getWidth() - knob.getWidth();
            knob.setTranslationX(Math.max(0, Math.min(end, x - knob.getWidth() / 2f)));
        }
    }

    private void setActive(boolean active) {
        if (onStateChangeListener != null) {
            onStateChangeListener.onStateChange(active);
        }
    }
}
