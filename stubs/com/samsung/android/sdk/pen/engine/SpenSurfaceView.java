// Stand-in for the Samsung Pen SDK's SpenSurfaceView: the drawing canvas; here a plain empty View that keeps its settings and draws nothing.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenSurfaceView extends View implements SpenSettingViewInterface {
	public static final int TOOL_FINGER = 1;
	public static final int TOOL_SPEN = 2;

	public static final int ACTION_STROKE = 1;
	public static final int ACTION_ERASER = 2;
	public static final int ACTION_SELECTION = 3;

	private final SparseIntArray toolTypeActions = new SparseIntArray();
	private SpenPageDoc pageDoc;
	private SpenSettingPenInfo penSettingInfo;
	private SpenSettingEraserInfo eraserSettingInfo;
	private SpenControlListener controlListener;
	private SpenColorPickerListener colorPickerListener;

	public SpenSurfaceView(Context context) {
		super(context);
	}

	public void setPageDoc(SpenPageDoc pageDoc, boolean update) {
		this.pageDoc = pageDoc;
	}

	@Override
	public int getCanvasWidth() {
		return getWidth();
	}

	@Override
	public int getCanvasHeight() {
		return getHeight();
	}

	@Override
	public SpenSettingPenInfo getPenSettingInfo() {
		return penSettingInfo;
	}

	@Override
	public void setPenSettingInfo(SpenSettingPenInfo info) {
		penSettingInfo = info;
	}

	public void setEraserSettingInfo(SpenSettingEraserInfo info) {
		eraserSettingInfo = info;
	}

	/**
	 * 0 for a tool that was given no action.
	 */
	@Override
	public int getToolTypeAction(int toolType) {
		return toolTypeActions.get(toolType);
	}

	@Override
	public void setToolTypeAction(int toolType, int action) {
		toolTypeActions.put(toolType, action);
	}

	public void setControlListener(SpenControlListener listener) {
		controlListener = listener;
	}

	public void setColorPickerListener(SpenColorPickerListener listener) {
		colorPickerListener = listener;
	}

	public void update() {
		invalidate();
	}

	public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] info) {
		invalidate();
	}

	public void closeControl() {
	}

	public void close() {
		pageDoc = null;
	}
}
