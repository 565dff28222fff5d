/*
 * A SlidingDrawer that never intercepts or consumes touch events, so drags and taps on its handle
 * pass through instead of moving it.
 */
package com.galvanor.localicious.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

public class WPSlidingDrawer extends SlidingDrawer {
	
	public WPSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Both listeners have empty bodies, so opening and closing the drawer runs no extra code
		// here.
		setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {}
		});
		
		setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {}
		});
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here and in onTouchEvent keeps the base drawer from tracking any
		// gesture.
		return false;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
