// Stand-in for a Samsung Pen SDK pen plug-in as the setting panel sees it: size, colour, size range, attributes and the advanced setting.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.samsung.android.sdk.pen.plugin.interfaces.SpenPenInterface;

class PenPlugin {
	private float size = 10.0f;
	private int color = 0xFF000000;
	private String advancedSetting = "";

	float getSize() {
		return size;
	}

	void setSize(float size) {
		this.size = size;
	}

	int getColor() {
		return color;
	}

	void setColor(int color) {
		this.color = color;
	}

	float getMinSettingValue() {
		return 1.0f;
	}

	float getMaxSettingValue() {
		return 100.0f;
	}

	/** 1: the pen draws with a colour; 4: the pen has an advanced setting. */
	boolean getPenAttribute(int attribute) {
		return attribute == 1;
	}

	String getAdvancedSetting() {
		return advancedSetting;
	}

	void setAdvancedSetting(String advancedSetting) {
		this.advancedSetting = advancedSetting;
	}

	void showAdvancedSetting(Context context, SpenPenInterface.ChangeListener listener, ViewGroup parent) {
	}

	void hideAdvancedSetting() {
	}

	void setBitmap(Bitmap bitmap) {
	}
}
