// Stand-in for the Samsung Pen SDK's SpenSettingViewInterface: the canvas a setting panel works on.
package com.samsung.android.sdk.pen;

public interface SpenSettingViewInterface {
	int getCanvasWidth();

	int getCanvasHeight();

	SpenSettingPenInfo getPenSettingInfo();

	void setPenSettingInfo(SpenSettingPenInfo info);

	int getToolTypeAction(int toolType);

	void setToolTypeAction(int toolType, int action);

	interface SpenBackgroundColorChangeListener {
		void onChanged(boolean enabled);
	}

	/** A plain canvas never changes its background colour, so the listener is never called. */
	default void setBackgroundColorChangeListener(Object owner, SpenBackgroundColorChangeListener listener) {
	}
}
