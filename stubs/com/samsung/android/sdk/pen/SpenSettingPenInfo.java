// Stand-in for the Samsung Pen SDK's SpenSettingPenInfo: the pen's name (the ink pen unless set), colour, size, advanced setting and whether it draws curves.
package com.samsung.android.sdk.pen;

public class SpenSettingPenInfo {
	public int color;
	public float size;
	public String name = "com.samsung.android.sdk.pen.pen.preload.InkPen";
	public String advancedSetting = "";
	public boolean isCurvable;
}
