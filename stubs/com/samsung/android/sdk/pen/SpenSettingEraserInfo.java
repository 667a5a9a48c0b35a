// Stand-in for the Samsung Pen SDK's SpenSettingEraserInfo: the eraser's size.
package com.samsung.android.sdk.pen;

public class SpenSettingEraserInfo {
	public float size;
}
