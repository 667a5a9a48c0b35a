// Stand-in for the Samsung Pen SDK's SpenSettingViewInterface: the canvas a setting panel works on.
package com.samsung.android.sdk.pen;

public interface SpenSettingViewInterface {
	int getCanvasWidth();

	int getCanvasHeight();

	SpenSettingPenInfo getPenSettingInfo();

	void setPenSettingInfo(SpenSettingPenInfo info);

	int getToolTypeAction(int toolType);

	void setToolTypeAction(int toolType, int action);
}
