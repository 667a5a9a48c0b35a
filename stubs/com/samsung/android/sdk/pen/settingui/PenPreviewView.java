// Stand-in for the Samsung Pen SDK's internal PenPreviewView: the sample stroke of the chosen pen; it draws nothing here.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;

class PenPreviewView extends View {
	PenPreviewView(Context context) {
		super(context);
	}

	void setPenManager(PenManager penManager) {
	}

	void setPenSize(float size) {
	}

	void setStrokeSize(float size) {
	}

	void setPenColor(int color) {
	}

	void setStrokeColor(int color) {
	}

	void setPenAlpha(int alpha) {
	}

	void setPenName(String name) {
	}

	void setPenType(String name) {
	}

	void setAdvancedSetting(String advancedSetting) {
	}

	void setStrokeAdvancedSetting(String advancedSetting) {
	}

	void close() {
	}
}
