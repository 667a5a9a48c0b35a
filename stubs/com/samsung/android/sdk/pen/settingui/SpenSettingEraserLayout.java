// Stand-in for the Samsung Pen SDK's SpenSettingEraserLayout: the eraser settings panel; here a plain panel, hidden until shown, that keeps the eraser info and whose one button clears the whole page (through the eraser listener).
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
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
		setBackgroundColor(0xFFE0E0E0);
		Button clearAll = new Button(context);
		clearAll.setText("Clear all");
		clearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eraserListener != null) {
					eraserListener.onClearAll();
				}
			}
		});
		addView(clearAll);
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
