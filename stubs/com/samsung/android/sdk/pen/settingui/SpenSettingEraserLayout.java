// Stand-in for the Samsung Pen SDK's SpenSettingEraserLayout: the eraser settings panel; here an empty panel, hidden until shown, that keeps the eraser info.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;

public class SpenSettingEraserLayout extends LinearLayout {

	public interface EventListener {
		void onClearAll();
	}

	private SpenSettingEraserInfo info = new SpenSettingEraserInfo();
	private SpenSettingViewInterface canvasView;
	private EventListener eraserListener;
	private int viewMode;

	public SpenSettingEraserLayout(Context context, String customImagePath, RelativeLayout parent) {
		super(context);
		setVisibility(GONE);
	}

	public void setInfo(SpenSettingEraserInfo info) {
		this.info = info;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public void setCanvasView(SpenSettingViewInterface canvasView) {
		this.canvasView = canvasView;
	}

	public void setEraserListener(EventListener listener) {
		eraserListener = listener;
	}

	public void close() {
		canvasView = null;
	}
}
