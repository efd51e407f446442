package com.mivodor.mobileclient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll view that lets child views keep their touches while still scrolling.
 */
public class CustomScrollView extends ScrollView {

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Lets the scroll view track down/cancel events but never steals touches from its children.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent me) {
		int action = me.getAction();
		if (action==MotionEvent.ACTION_DOWN || action==MotionEvent.ACTION_CANCEL)
			super.onTouchEvent(me);   
		return false;
	}
	
	/**
	 * Always returns true so this view keeps receiving the rest of a gesture it handles, even when
	 * the superclass declines it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);   
		return true;
	}
	
}
