/*
 * A ViewPager that can fix the animation length of page changes and turn off swiping.
 * setScrollDuration uses reflection to swap the pager's private scroller for one that ignores
 * requested durations. While scrolling is disabled, both touch handlers return false, so swipes
 * are neither consumed nor intercepted.
 */
package com.dordanor.Utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class SmartViewPager extends ViewPager {

    /**
     * Replaces the duration argument of every startScroll call with mDuration, so all animated
     * page changes last that many milliseconds with deceleration.
     */
    private static class CustomScroller extends Scroller {
        private final int mDuration;

        public CustomScroller(Context context, int duration) {
            super(context, new DecelerateInterpolator());
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    public SmartViewPager(Context context) {
        super(context);
    }

    public SmartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Records the last requested duration; the scroller keeps its own copy.
     */
    int scrollDuration = 0;
    public void setScrollDuration(int duration) {
        scrollDuration = duration;

        // Depends on ViewPager's private field mScroller; if the lookup or write fails, a warning
        // is logged and the default scroller stays.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new CustomScroller(getContext(), duration));
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Unable to set scroll duration " + e.getMessage());
        }
    }

    private boolean isScrollEnabled = true;
    public void setScrollEnabled(boolean isScrollEnabled) {
        this.isScrollEnabled = isScrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
       // Returning false leaves the gesture to other views; setCurrentItem still changes pages.
       if(isScrollEnabled) {
           return super.onTouchEvent(ev);
       } else {
           return false;
       }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(isScrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }
}
