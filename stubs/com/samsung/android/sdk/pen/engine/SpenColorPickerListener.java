// Stand-in for the Samsung Pen SDK's SpenColorPickerListener: a colour picked from the canvas at a point.
package com.samsung.android.sdk.pen.engine;

public interface SpenColorPickerListener {
	void onChanged(int color, int x, int y);
}
