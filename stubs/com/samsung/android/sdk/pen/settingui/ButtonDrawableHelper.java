// Stand-in for the Samsung Pen SDK's internal ButtonDrawableHelper: puts the panel's named images on its buttons and views, through DpConverter.
package com.samsung.android.sdk.pen.settingui;

import android.view.View;
import android.widget.ImageView;

class ButtonDrawableHelper {
	private final DpConverter converter;
	boolean loaded;

	ButtonDrawableHelper(DpConverter converter) {
		this.converter = converter;
	}

	void load() {
		loaded = true;
	}

	void close() {
		loaded = false;
	}

	void setButtonImages(View view, String normal, String pressed, String focused, int width, int height) {
		view.setBackgroundDrawable(converter.createStateDrawable(normal, pressed, focused, width, height));
	}

	void applyImages(View view, String normal, String pressed, String focused, int width, int height) {
		setButtonImages(view, normal, pressed, focused, width, height);
	}

	void applySizedStateDrawable(View view, String normal, String pressed, String focused, int width, int height) {
		setButtonImages(view, normal, pressed, focused, width, height);
	}

	void applyStateDrawable(View view, String normal, String pressed, String focused) {
		view.setBackgroundDrawable(converter.getStateDrawable(normal, pressed, focused));
	}

	void setButtonBackground(View view, String normal, String pressed, String focused) {
		applyStateDrawable(view, normal, pressed, focused);
	}

	void applyDrawable(View view, String name) {
		view.setBackgroundDrawable(converter.getDrawable(name));
	}

	void applyBackground(View view, String name) {
		applyDrawable(view, name);
	}

	void applyImage(ImageView view, String name) {
		view.setImageDrawable(converter.getDrawable(name));
	}

	void setImage(ImageView view, String name) {
		applyImage(view, name);
	}
}
