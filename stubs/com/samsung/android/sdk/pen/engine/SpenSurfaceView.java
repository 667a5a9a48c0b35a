// Stand-in for the Samsung Pen SDK's SpenSurfaceView: the drawing canvas; keeps its pen, eraser and tool settings, and turns touches into strokes on its page (write), takes strokes off it (erase) or hands the strokes in a dragged box to the control listener (select).
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingViewInterface;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;

public class SpenSurfaceView extends View implements SpenSettingViewInterface {
	public static final int TOOL_FINGER = 1;
	public static final int TOOL_SPEN = 2;

	public static final int ACTION_STROKE = 1;
	public static final int ACTION_ERASER = 2;
	public static final int ACTION_SELECTION = 3;

	private final SparseIntArray toolTypeActions = new SparseIntArray();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private SpenPageDoc pageDoc;
	private SpenSettingPenInfo penSettingInfo;
	private SpenSettingEraserInfo eraserSettingInfo;
	private SpenControlListener controlListener;
	private SpenColorPickerListener colorPickerListener;
	private SpenObjectStroke stroke;
	private PointF selectionStart;

	public SpenSurfaceView(Context context) {
		super(context);
	}

	public void setPageDoc(SpenPageDoc pageDoc, boolean update) {
		this.pageDoc = pageDoc;
		if (update) {
			invalidate();
		}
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

	/**
	 * A stylus acts with the pen tool's action, anything else with the finger's.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pageDoc == null) {
			return false;
		}
		int tool = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? TOOL_SPEN : TOOL_FINGER;
		int action = getToolTypeAction(tool);
		float x = event.getX();
		float y = event.getY();
		if (action == ACTION_STROKE && penSettingInfo != null) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				stroke = new SpenObjectStroke(penSettingInfo.color, penSettingInfo.size);
			}
			if (stroke != null) {
				stroke.addPoint(x, y);
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					pageDoc.appendObject(stroke);
					stroke = null;
				}
			}
		} else if (action == ACTION_ERASER && eraserSettingInfo != null) {
			RectF eraser = new RectF(x, y, x, y);
			eraser.inset(-eraserSettingInfo.size / 2, -eraserSettingInfo.size / 2);
			for (SpenObjectBase object : pageDoc.getObjectList()) {
				if (object instanceof SpenObjectStroke && RectF.intersects(eraser, ((SpenObjectStroke) object).getRect())) {
					pageDoc.removeObject(object);
				}
			}
		} else if (action == ACTION_SELECTION) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				selectionStart = new PointF(x, y);
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP && selectionStart != null) {
				select(new RectF(Math.min(x, selectionStart.x), Math.min(y, selectionStart.y),
						Math.max(x, selectionStart.x), Math.max(y, selectionStart.y)), new PointF(x, y));
				selectionStart = null;
			}
		} else {
			return false;
		}
		invalidate();
		return true;
	}

	/** The strokes that lie in the box, with their boxes, go to the control listener. */
	private void select(RectF box, PointF point) {
		ArrayList<SpenObjectBase> selected = new ArrayList<SpenObjectBase>();
		ArrayList<Rect> rects = new ArrayList<Rect>();
		for (SpenObjectBase object : pageDoc.getObjectList()) {
			if (object instanceof SpenObjectStroke && RectF.intersects(box, ((SpenObjectStroke) object).getRect())) {
				selected.add(object);
				Rect rect = new Rect();
				((SpenObjectStroke) object).getRect().roundOut(rect);
				rects.add(rect);
			}
		}
		if (!selected.isEmpty() && controlListener != null) {
			controlListener.onCreated(selected, rects, new ArrayList<SpenContextMenuItemInfo>(),
					new ArrayList<Integer>(), 0, point);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageDoc == null) {
			return;
		}
		canvas.drawColor(pageDoc.getBackgroundColor());
		paint.setStyle(Paint.Style.STROKE);
		for (SpenObjectBase object : pageDoc.getObjectList()) {
			if (object instanceof SpenObjectStroke) {
				SpenObjectStroke line = (SpenObjectStroke) object;
				paint.setColor(line.getColor());
				paint.setStrokeWidth(line.getPenSize());
				PointF last = null;
				for (PointF point : line.getPoints()) {
					if (last != null) {
						canvas.drawLine(last.x, last.y, point.x, point.y, paint);
					}
					last = point;
				}
			}
		}
	}

	public void update() {
		invalidate();
	}

	public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] info) {
		invalidate();
	}

	/** Ends a selection; the strokes stay on the page. */
	public void closeControl() {
		selectionStart = null;
	}

	public void close() {
		pageDoc = null;
	}
}
