// Stand-in for the Samsung Pen SDK's internal DpConverter: dp to pixels at a given scale, and drawables by name from the app's resources (null when the app has none of that name).
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

class DpConverter {
	private final Context context;
	private final float scale;

	DpConverter(Context context, String customImagePath, float scale) {
		this.context = context;
		this.scale = scale;
	}

	int dpToPx(float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density * scale);
	}

	Drawable getDrawable(String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		return id != 0 ? context.getResources().getDrawable(id) : null;
	}

	/**
	 * Pressed, then focused, then normal; a name with no drawable leaves its state out.
	 */
	Drawable getStateDrawable(String normalName, String pressedName, String focusedName) {
		StateListDrawable drawable = new StateListDrawable();
		Drawable pressed = getDrawable(pressedName);
		Drawable focused = getDrawable(focusedName);
		Drawable normal = getDrawable(normalName);
		if (pressed != null) {
			drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
		}
		if (focused != null) {
			drawable.addState(new int[] {android.R.attr.state_focused}, focused);
		}
		if (normal != null) {
			drawable.addState(new int[0], normal);
		}
		return drawable;
	}
}
