package com.sytevia.customcontrols;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sytevia.utils.EdoLog;

/**
 * ViewPager whose paging can be switched off while a child (a zoomed photo) needs the touches.
 * It also swallows the IllegalArgumentException that multi-touch in a zoomable child can raise in
 * ViewPager's interception.
 */
public class HackyViewPager extends ViewPager {
    boolean interceptTouch = true;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False leaves every touch to the children, so swipes no longer change the page.
     */
    public void setInterceptTouch(boolean intercept) {
        interceptTouch = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptTouch) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            EdoLog.w("HackyViewPager", "onInterceptTouchEvent: " + e);
            return false;
        }
    }
}
