// Stand-in for the Samsung Pen SDK's internal PresetItem: a saved pen (name, size, colour, advanced setting) and its preview image.
package com.samsung.android.sdk.pen.settingui;

import android.graphics.Bitmap;

class PresetItem {
	private String penName;
	private float penSize;
	private int penColor;
	private String advancedSetting = "";
	private Bitmap presetImage;

	String getPenName() {
		return penName;
	}

	void setPenName(String penName) {
		this.penName = penName;
	}

	float getPenSize() {
		return penSize;
	}

	void setPenSize(float penSize) {
		this.penSize = penSize;
	}

	int getPenColor() {
		return penColor;
	}

	void setPenColor(int penColor) {
		this.penColor = penColor;
	}

	String getAdvancedSetting() {
		return advancedSetting;
	}

	void setAdvancedSetting(String advancedSetting) {
		this.advancedSetting = advancedSetting;
	}

	void setPresetImage(Bitmap presetImage) {
		this.presetImage = presetImage;
	}

	void setImageSize(int width, int height) {
	}

	void setIndex(int index) {
	}

	void release() {
		presetImage = null;
	}
}
