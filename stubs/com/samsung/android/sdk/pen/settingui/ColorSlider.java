// Stand-in for the Samsung Pen SDK's internal ColorSlider: a colour and alpha slider.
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

	ColorSlider(Context context, Resources resources, float scale) {
		super(context);
	}

	void setSliderListener(OnColorChangedListener listener) {
	}

	void close() {
	}
}
