// Stand-in for the Samsung Pen SDK's SpenSettingPenInfo: the pen's colour and size.
package com.samsung.android.sdk.pen;

public class SpenSettingPenInfo {
	public int color;
	public float size;
}
