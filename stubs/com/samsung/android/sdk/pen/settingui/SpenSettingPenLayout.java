// Stand-in for the Samsung Pen SDK's SpenSettingPenLayout: the pen settings panel; hands on to the SDK's panel that the project holds, SpenSettingPenLayout2, which it holds (both hidden until shown).
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;

public class SpenSettingPenLayout extends LinearLayout {
	/** The view mode that shows the whole panel. */
	private static final int VIEW_MODE_EXTENSION = 2;

	private final SpenSettingPenLayout2 panel;
	private SpenSettingPenInfo info = new SpenSettingPenInfo();
	private SpenSettingViewInterface canvasView;

	public SpenSettingPenLayout(Context context, String customImagePath, RelativeLayout parent) {
		super(context);
		panel = new SpenSettingPenLayout2(context, customImagePath, parent, 1.0f);
		addView(panel);
		setVisibility(GONE);
	}

	/** The pen the panel last gave the canvas (the one last set while there is no canvas). */
	public SpenSettingPenInfo getInfo() {
		return canvasView != null && canvasView.getPenSettingInfo() != null ? canvasView.getPenSettingInfo() : info;
	}

	public void setInfo(SpenSettingPenInfo info) {
		this.info = info;
		panel.setPenInfo(info);
	}

	public void setViewMode(int viewMode) {
		if (viewMode == VIEW_MODE_EXTENSION) {
			panel.setPanelExpanded(true);
		}
	}

	public void setCanvasView(SpenSettingViewInterface canvasView) {
		this.canvasView = canvasView;
		panel.setViewInterface(canvasView);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		panel.setVisibility(visibility);
	}

	public void close() {
		panel.destroy();
		canvasView = null;
	}
}
