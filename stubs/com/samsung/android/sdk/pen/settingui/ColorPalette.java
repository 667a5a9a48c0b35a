// Stand-in for the Samsung Pen SDK's internal ColorPalette: two rows of plain colour swatches; a tap picks the swatch under it, and the chosen colour is framed.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

class ColorPalette extends View {
	interface OnColorSelectedListener {
		void onColorSelected(int color, int actionId);
	}

	private static final int[] COLORS = {0xFF000000, 0xFF808080, 0xFFFFFFFF, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835,
			0xFF43A047, 0xFF00ACC1, 0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA, 0xFF6D4C41};
	private static final int COLUMNS = 6;
	private static final int ROWS = COLORS.length / COLUMNS;
	/** What a picked swatch is reported as (the panel keeps 12 and 13 for its own actions). */
	private static final int ACTION_PICK = 0;

	private final Paint paint = new Paint();
	private OnColorSelectedListener listener;
	private int pageIndex;
	private Integer selectedColor;

	ColorPalette(Context context, Resources resources, float scale) {
		super(context);
	}

	void setColorListener(OnColorSelectedListener listener, int page) {
		this.listener = listener;
		this.pageIndex = page;
	}

	void setPickedColor(int color) {
		setSelectedColor(color);
	}

	int getPageIndex() {
		return pageIndex;
	}

	void showPreviousPage(int page) {
		pageIndex = Math.max(0, page - 1);
	}

	void showNextPage(int page) {
		pageIndex = page + 1;
	}

	void refreshColor(int color) {
		setSelectedColor(color);
	}

	void setSelectedColor(int color) {
		selectedColor = color;
		invalidate();
	}

	void selectColor(int color) {
		setSelectedColor(color);
	}

	void setColor(int color) {
		setSelectedColor(color);
	}

	void clearSelection() {
		selectedColor = null;
		invalidate();
	}

	void close() {
		listener = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
			int column = Math.min(COLUMNS - 1, Math.max(0, (int) (event.getX() * COLUMNS / getWidth())));
			int row = Math.min(ROWS - 1, Math.max(0, (int) (event.getY() * ROWS / getHeight())));
			int color = COLORS[row * COLUMNS + column];
			setSelectedColor(color);
			if (listener != null) {
				listener.onColorSelected(color, ACTION_PICK);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = (float) getWidth() / COLUMNS;
		float height = (float) getHeight() / ROWS;
		for (int i = 0; i < COLORS.length; i++) {
			float left = (i % COLUMNS) * width;
			float top = (i / COLUMNS) * height;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(COLORS[i]);
			canvas.drawRect(left + 2, top + 2, left + width - 2, top + height - 2, paint);
			if (selectedColor != null && selectedColor == COLORS[i]) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xFF2196F3);
				canvas.drawRect(left + 1, top + 1, left + width - 1, top + height - 1, paint);
			}
		}
	}
}
