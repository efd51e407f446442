/*
 * Turns touches on a view into left or right swipe callbacks: onTouch passes each event to a
 * GestureDetector, whose listener judges every fling. onSwipeLeft and onSwipeRight do nothing here
 * and are meant to be overridden by subclasses.
 */
package app.messaging;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureListener implements View.OnTouchListener{
    private final GestureDetector gestureDetector;

    public SwipeGestureListener(Context context){
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void onSwipeLeft() {

    }

    public void onSwipeRight() {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector's result is returned as the touch result, so the view keeps receiving a
        // gesture only while the detector accepts it.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the first touch keeps the rest of the gesture coming, so the
            // detector can see the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            float xDiff = e2.getX() - e1.getX();
            float yDiff = e2.getY() - e1.getY();
            // Only mostly horizontal flings count. Both the distance and the speed must exceed
            // 100, in pixels and pixels per second: dx = -150, dy = 40 and vx = -800 give a left
            // swipe, while dx = 80 gives nothing.
            if(Math.abs(xDiff) > Math.abs(yDiff)){
                if(Math.abs(xDiff) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD){
                    if(xDiff > 0){
                        onSwipeRight();
                    }
                    else{
                        onSwipeLeft();
                    }
                    // Reports the fling as handled only when a swipe callback ran; vertical or
                    // short flings return false.
                    result = true;
                }
            }

            return result;
        }
    }
}
