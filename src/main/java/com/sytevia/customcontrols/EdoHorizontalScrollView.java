/*
 * Reports whether a touch sequence is in progress on the scroll view, through `getState`. Touch
 * down, seen while intercepting, clears `idle`. Up or cancel sets it again, whether the event
 * arrives at interception or at the view's own touch handling. Both overrides return the
 * superclass result unchanged.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class EdoHorizontalScrollView extends HorizontalScrollView {

    /**
     * False from a touch down until up or cancel, as seen through interception or touch handling. The interception
     * result itself is unchanged.
     */
    boolean idle = true;

    public EdoHorizontalScrollView(Context context) {
        super(context);
    }

    public EdoHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdoHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                idle = true;
                break;
            case MotionEvent.ACTION_DOWN:
                idle = false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            idle = true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * True when no touch is in progress, meaning a caller can treat the content as still.
     */
    public boolean getState() {
        return idle;
    }

}
