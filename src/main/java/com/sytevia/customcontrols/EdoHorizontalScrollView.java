package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class EdoHorizontalScrollView extends HorizontalScrollView {

    /**
     * False from a touch down until up or cancel, as seen through interception. The interception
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

    /**
     * Returns true when no touch gesture is in progress.
     */
    public boolean getState() {
        return idle;
    }

}
