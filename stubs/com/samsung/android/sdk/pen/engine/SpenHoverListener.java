// Stand-in for the Samsung Pen SDK's SpenHoverListener: the pen hovering over a view.
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenHoverListener {
	boolean onHover(View view, MotionEvent event);
}
