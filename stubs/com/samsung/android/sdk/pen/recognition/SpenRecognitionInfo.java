// Stand-in for the Samsung Pen SDK's SpenRecognitionInfo: the description of one recognition engine.
package com.samsung.android.sdk.pen.recognition;

public class SpenRecognitionInfo {
	public String name;
}
