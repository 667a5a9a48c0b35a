/*
 * Frame layout that locks each drag to one axis. onInterceptTouchEvent picks horizontal or
 * vertical once the finger has moved past the touch slop, and dispatchTouchEvent then rewrites
 * later move events so the other coordinate stays at the down point. The same vertical lock also
 * applies whenever a parent pull-to-refresh layout is refreshing.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class OneDirectionFrameLayout extends FrameLayout {
	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_X = 1;
	public static final int DIRECTION_Y = 2;
	int direction;
	float downX;
	float downY;
	int touchSlop;

	public OneDirectionFrameLayout(Context context) {
		super(context);
		init(context);
	}

	public OneDirectionFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OneDirectionFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Each new gesture starts undecided, so the axis is chosen again for every touch.
			direction = DIRECTION_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (direction == DIRECTION_NONE) {
				float x = ev.getX();
				float y = ev.getY();
				float dx = Math.abs(x - downX);
				float dy = Math.abs(y - downY);
				// Example: with a slop of 8 px, a move of dx 12 and dy 3 locks to X; dx 5 and dy 4
				// stays undecided; equal distances favour X.
				if (dy <= dx && dx >= touchSlop) {
					direction = DIRECTION_X;
				} else if (dy > dx && dy >= touchSlop) {
					direction = DIRECTION_Y;
				}
			}
			
			break;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {

			// The axis is set while the event passes through super.dispatchTouchEvent, so the move
			// that decides it reaches children unchanged and only later moves are rewritten. A Y
			// lock keeps x at downX, and an X lock keeps y at downY.
			if (direction == DIRECTION_Y || isRefreshing()) {
				ev = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
						ev.getAction(), downX, ev.getY(), ev.getMetaState());
			} else if (direction == DIRECTION_X) {
				ev = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
						ev.getAction(), ev.getX(), downY, ev.getMetaState());
			}

		}
		
		return super.dispatchTouchEvent(ev);
	}

	public boolean isRefreshing() {
		if (getParent() instanceof PtrFrameLayout) {
			return ((PtrFrameLayout) getParent()).isRefreshing();
		}

		return false;
	}

	public int getDirection() {
		return direction;
	}
}
