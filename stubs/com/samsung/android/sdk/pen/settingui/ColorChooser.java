// Stand-in for the Samsung Pen SDK's internal ColorChooser: the spectrum colour picker popup over the canvas.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

class ColorChooser {
	View trackView;
	View handleView;
	View buttonView;
	View popupView;
	private int currentColor;

	ColorChooser(Context context, RelativeLayout parent, float scale, int x, int y) {
		trackView = new View(context);
		handleView = new View(context);
		buttonView = new View(context);
		popupView = new View(context);
		popupView.setVisibility(View.GONE);
	}

	void show() {
		popupView.setVisibility(View.VISIBLE);
	}

	void hide() {
		popupView.setVisibility(View.GONE);
	}

	int getViewVisibility() {
		return popupView.getVisibility();
	}

	void moveTo(int x, int y) {
	}

	int getCurrentColor() {
		return currentColor;
	}

	void setCurrentColor(int color) {
		currentColor = color;
	}

	void setColor(int color) {
		currentColor = color;
	}

	void setCanvasSize(int width, int height) {
	}

	void close() {
		popupView = null;
	}
}
