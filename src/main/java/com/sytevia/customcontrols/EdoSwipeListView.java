/*
 * List view that does not take over a gesture that is mostly horizontal. It records where each
 * touch went down, and on each move it turns the list's own intercept decision into false when the
 * horizontal distance is at least the vertical distance, so child views keep horizontal swipes.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

public class EdoSwipeListView extends ListView {
	static final String TAG = EdoSwipeListView.class.getSimpleName();
	float downX;
	float downY;

	public EdoSwipeListView(Context context) {
		super(context);
	}

	public EdoSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The base method is always called first, so the list keeps tracking the gesture even when
		// its answer is overridden.
		boolean result = super.onInterceptTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			float y = ev.getY();
			float dx = Math.abs(x - downX);
			float dy = Math.abs(y - downY);
			// For example, a down at (100, 200) and a move to (140, 210) give dx 40 and dy 10, so
			// interception is refused; a tie also counts as horizontal.
			if (dy <= dx) {
				if (result) {
					result = false;
					Log.d(TAG, "change result to false");
				}
			}
			break;
		default:
			break;
		}

		return result;
	}
}
