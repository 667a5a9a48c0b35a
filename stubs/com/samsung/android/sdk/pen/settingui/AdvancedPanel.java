// Stand-in for the Samsung Pen SDK's internal AdvancedPanel: the scrolling panel of a pen's advanced settings.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.ScrollView;

class AdvancedPanel extends ScrollView {
	interface OnHeightChangedListener {
		void onHeightChanged(int heightDelta);
	}

	AdvancedPanel(Context context) {
		super(context);
	}

	void setHeightListener(OnHeightChangedListener listener) {
	}
}
