// Stand-in for the Samsung Pen SDK's internal ColorPalette: pages of colour swatches; nothing is picked on it here.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

class ColorPalette extends View {
	interface OnColorSelectedListener {
		void onColorSelected(int color, int actionId);
	}

	private int pageIndex;

	ColorPalette(Context context, Resources resources, float scale) {
		super(context);
	}

	void setColorListener(OnColorSelectedListener listener, int page) {
		this.pageIndex = page;
	}

	void setPickedColor(int color) {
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
	}

	void setSelectedColor(int color) {
	}

	void selectColor(int color) {
	}

	void setColor(int color) {
	}

	void clearSelection() {
	}

	void close() {
	}
}
