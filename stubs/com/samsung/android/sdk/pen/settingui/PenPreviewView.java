// Stand-in for the Samsung Pen SDK's internal PenPreviewView: draws a sample stroke of the chosen pen; keeps what it is told.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;

class PenPreviewView extends View {
	float penSize;
	int penColor;
	int penAlpha;

	PenPreviewView(Context context) {
		super(context);
	}

	void setPenManager(PenManager penManager) {
	}

	void setPenSize(float size) {
		penSize = size;
	}

	void setStrokeSize(float size) {
		penSize = size;
	}

	void setPenColor(int color) {
		penColor = color;
	}

	void setStrokeColor(int color) {
		penColor = color;
	}

	void setPenAlpha(int alpha) {
		penAlpha = alpha;
	}

	String penName;
	String advancedSetting;

	void setPenName(String name) {
		penName = name;
	}

	void setPenType(String name) {
		penName = name;
	}

	void setAdvancedSetting(String advancedSetting) {
		this.advancedSetting = advancedSetting;
	}

	void setStrokeAdvancedSetting(String advancedSetting) {
		this.advancedSetting = advancedSetting;
	}

	void close() {
	}
}
