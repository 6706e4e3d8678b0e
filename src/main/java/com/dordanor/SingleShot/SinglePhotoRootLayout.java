/*
 * Root ConstraintLayout that takes vertical scroll gestures away from its child views. Each event
 * passes through a gesture detector in onInterceptTouchEvent, and interception happens only when
 * onScroll returns true. Every other gesture callback returns false or does nothing. onScroll
 * reads the activity's view mode and details fragment, so the layout must be inflated in a
 * SinglePhotoActivity.
 */
package com.dordanor.SingleShot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;

public class SinglePhotoRootLayout extends ConstraintLayout implements GestureDetector.OnGestureListener{
    /**
     * onScroll casts this to SinglePhotoActivity.
     */
    Context context;
    GestureDetectorCompat gestureDetector;
	
	public SinglePhotoRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);		
	}
	
	
	public void init(Context context) {
		this.context = context;
		gestureDetector = new GestureDetectorCompat(getContext(), this);
	}
	
/*
	Intercept vertical scrolls, so the child views don't receive them.
*/
 
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Once this returns true, the rest of the gesture goes to this layout's onTouchEvent and
		// the children receive ACTION_CANCEL.
		if (gestureDetector.onTouchEvent(event)) return true;
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {		
		// For ACTION_DOWN the detector returns only this result, so the down event is never
		// intercepted and still reaches the children.
		return false;
	}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {		
		return false;
	}

    @Override
	public void onLongPress(MotionEvent e) {		
		
	}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
        SinglePhotoActivity.ViewMode viewMode = ((SinglePhotoActivity) context).viewMode;
        // While the details fragment is visible, scrolls are always left to the children.
        if ((((SinglePhotoActivity)context).detailsFragment != null) &&
				(((SinglePhotoActivity)context).detailsFragment.getVisibility() == View.VISIBLE)) {
        	return false;
		} else if ((viewMode == SinglePhotoActivity.ViewMode.NORMAL) || (viewMode == SinglePhotoActivity.ViewMode.DETAILS)) {
			// distanceY is the scroll distance since the last event, in pixels. Only vertical
			// movement counts: a step of -12 intercepts, while a step of 8 does not.
			return (Math.abs(distanceY) > 10);
		}
		return false;
	}

    @Override
	public void onShowPress(MotionEvent e) {		
		
	}

    @Override
	public boolean onSingleTapUp(MotionEvent e) {		
		return false;
	}
}
