/*
 * Checks that LockableViewPager consumes touches normally, and that once swipe-locked it refuses
 * touch handling, interception and horizontal scrolling.
 */
package com.mivodor.mobileclient.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockableViewPagerTest {

    @Test
    public void refusesTouchAndScrollOnlyWhileLocked() {
        LockableViewPager pager = new LockableViewPager(RuntimeEnvironment.getApplication(), null);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
        });
        // ViewPager ignores touches when its adapter has no pages. The two-page adapter and the
        // layout make the unlocked true result meaningful.
        pager.layout(0, 0, 400, 400);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);

        // The same down event is reused, so the only difference between the two answers is the
        // lock.
        assertTrue(pager.onTouchEvent(down));

        pager.setSwipeLocked(true);
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));
        // Direction 1 asks about scrolling right. On page 0 of 2 that would be possible if the
        // pager were not locked.
        assertFalse(pager.canScrollHorizontally(1));
    }
}
