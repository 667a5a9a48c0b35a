/*
 * LinearLayout that, while its flag is on (the default), claims every touch and hover event before
 * its children see it; enableIntercept(false) lets events reach the children again.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class EdoAdsLayout extends LinearLayout {
	private boolean	intercept	= true;

	public EdoAdsLayout(Context context) {
		super(context);
	}

	public EdoAdsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return intercept;
	}

	@Override
	public boolean onInterceptHoverEvent(MotionEvent event) {
		return intercept;
	}

	public void enableIntercept(boolean enable) {
		this.intercept = enable;
	}
}
