// Stand-in for the Samsung Pen SDK's SpenSettingPenLayout: the pen settings panel; here an empty panel, hidden until shown, that keeps the pen info.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;

public class SpenSettingPenLayout extends LinearLayout {
	private SpenSettingPenInfo info = new SpenSettingPenInfo();
	private SpenSettingViewInterface canvasView;
	private int viewMode;

	public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout parent) {
		super(context);
		setVisibility(GONE);
	}

	public SpenSettingPenInfo getInfo() {
		return info;
	}

	public void setInfo(SpenSettingPenInfo info) {
		this.info = info;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public void setCanvasView(SpenSettingViewInterface canvasView) {
		this.canvasView = canvasView;
	}

	public void close() {
		canvasView = null;
	}
}
