// Stand-in for the Samsung Pen SDK's internal ColorSlider: a colour and alpha slider; a change goes to its listener.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

class ColorSlider extends View {
	interface OnColorChangedListener {
		void onColorChanged(int color, int alpha, int mode);
	}

	interface OnSliderChangeListener extends OnColorChangedListener {
	}

	private OnColorChangedListener listener;

	ColorSlider(Context context, Resources resources, float scale) {
		super(context);
	}

	void setSliderListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	void close() {
		listener = null;
	}
}
