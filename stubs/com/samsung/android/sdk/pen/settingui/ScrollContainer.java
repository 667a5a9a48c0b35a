// Stand-in for the Samsung Pen SDK's internal ScrollContainer: the vertical column inside the advanced panel.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.widget.LinearLayout;

class ScrollContainer extends LinearLayout {
	ScrollContainer(Context context) {
		super(context);
	}
}
