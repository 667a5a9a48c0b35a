/*
 * Image view that turns a pen or pointer hover into a delayed long-click. Once a listener is
 * installed, a hover enter marks the view pressed and schedules run two seconds later, and run
 * calls the listener. A hover exit, loss of window focus, or the view becoming invisible or gone
 * removes the pending run, so the listener fires only after an unbroken two-second hover.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.samsung.android.sdk.pen.engine.SpenHoverListener;

public class EdoImageShadow extends ImageView implements View.OnHoverListener,
		SpenHoverListener, Runnable {
	View.OnClickListener longClickListener;
	/**
	 * Class-wide gate checked by the setter; while it is false, setOnSpenLongClickedListener
	 * stores nothing and installs no hover listener.
	 */
	static boolean longClickEnabled = false;

	public EdoImageShadow(Context context) {
		super(context);
		init();
	}

	public EdoImageShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (!hasWindowFocus) {
			removeCallbacks(this);
		}
	}

	@Override
	public void run() {
		if (longClickListener != null) {
			try {
				longClickListener.onClick(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onHover(View v, MotionEvent event) {
		if (longClickListener != null) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_HOVER_ENTER:
				v.setPressed(true);
				postDelayed(this, 2000);
				break;
			case MotionEvent.ACTION_HOVER_EXIT:
				v.setPressed(false);
				removeCallbacks(this);
				break;
			default:
				break;
			}
			// Hover events are consumed only while a listener is set; otherwise returning false
			// lets them pass on.
			return true;
		}

		return false;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.INVISIBLE || visibility == View.GONE) {
			removeCallbacks(this);
		}
	}

	public void setOnSpenLongClickedListener(
			View.OnClickListener longClickListener) {
		if (longClickEnabled) {
			this.longClickListener = longClickListener;
			setOnHoverListener(this);
		}
	}
}
