// Stand-in for the Samsung Pen SDK's internal ColorPalette: pages of colour swatches; a picked colour goes to its listener.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

class ColorPalette extends View {
	interface OnColorSelectedListener {
		void onColorSelected(int color, int actionId);
	}

	private OnColorSelectedListener listener;
	private int pageIndex;
	private int selectedColor;

	ColorPalette(Context context, Resources resources, float scale) {
		super(context);
	}

	void setColorListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}

	void setColorListener(OnColorSelectedListener listener, int page) {
		this.listener = listener;
		this.pageIndex = page;
	}

	void setPickedColor(int color) {
		selectedColor = color;
	}

	/** The user picks a colour on the palette. */
	void pickColor(int color) {
		selectedColor = color;
		if (listener != null) {
			listener.onColorSelected(color, 0);
		}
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
		selectedColor = color;
	}

	void setSelectedColor(int color) {
		selectedColor = color;
	}

	void selectColor(int color) {
		selectedColor = color;
	}

	void setColor(int color) {
		selectedColor = color;
	}

	int getSelectedColor() {
		return selectedColor;
	}

	void clearSelection() {
		selectedColor = 0;
	}

	void close() {
		listener = null;
	}
}
