package com.sytevia.ui30;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sytevia.utils.EdoLog;

/**
 * Activity that closes on a quick swipe to the right, and carries the one-second click lock its
 * subclasses share: a click sets clickLocked and posts clickUnlockRunnable 1000 ms later.
 */
public class BaseSwipeCloseActivity extends BaseActivity implements GestureDetector.OnGestureListener {

	GestureDetector gestureDetector;

	protected boolean clickLocked;

	protected Runnable clickUnlockRunnable = new Runnable() {
		@Override
		public void run() {
			clickLocked = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The detector only watches; the event always goes on to the views.
		gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A right swipe closes the screen: over 500 px/s horizontally, more than 100 px across and
	 * less than 100 px of vertical drift.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (velocityX > 500 && e2.getX() - e1.getX() > 100 && Math.abs(e2.getY() - e1.getY()) < 100) {
			EdoLog.d(TAG, "fling");
			finish();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
