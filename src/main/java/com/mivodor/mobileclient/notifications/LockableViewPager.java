/*
 * A ViewPager whose user swiping can be switched off with setSwipeLocked. While it is locked,
 * every touch and horizontal-scroll override returns false, so the pager neither consumes drags
 * nor intercepts them from its children.
 */
package com.mivodor.mobileclient.notifications;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
    /**
     * Starts false, so the pager swipes normally until it is locked.
     */
    private boolean swipeLocked;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return (!swipeLocked) ? super.canScrollHorizontally(direction) : false;
    }

    public boolean getSwipeLocked() {
        return swipeLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (!swipeLocked) ? super.onInterceptTouchEvent(event) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (!swipeLocked) ? super.onTouchEvent(event) : false;
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }
}
