// Stand-in for the Samsung Pen SDK's internal DpConverter: dp to pixels at a given scale, and drawables by name from the app's resources (a plain grey placeholder where the app has none of that name: the SDK's own images are not here).
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

class DpConverter {
	private final Context context;
	private final float scale;
	final android.content.res.Resources resources;

	DpConverter(Context context, String customImagePath, float scale) {
		this.context = context;
		this.scale = scale;
		this.resources = context.getResources();
	}

	int dpToPx(float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density * scale);
	}

	int toPixels(float dp) {
		return dpToPx(dp);
	}

	int toPx(float dp) {
		return dpToPx(dp);
	}

	int toPixel(float dp) {
		return dpToPx(dp);
	}

	/** Drops what the view holds of the panel's images; nothing is cached here. */
	void release(Object view) {
	}

	Drawable getDrawable(String name, int widthDp, int heightDp) {
		return getDrawable(name);
	}

	Drawable getStateDrawable(String normalName, String pressedName, String focusedName, int widthDp, int heightDp) {
		return getStateDrawable(normalName, pressedName, focusedName);
	}

	Drawable createDrawable(String name, int widthDp, int heightDp) {
		return getDrawable(name);
	}

	Drawable getSizedDrawable(String name, int widthDp, int heightDp) {
		return getDrawable(name);
	}

	Drawable createTrackDrawable(String name, int widthDp, int heightDp) {
		return getDrawable(name);
	}

	Drawable createStateDrawable(String normalName, String pressedName, String focusedName, int widthDp, int heightDp) {
		return getStateDrawable(normalName, pressedName, focusedName);
	}

	Drawable createSelectorDrawable(String normalName, String pressedName, String focusedName, int widthDp, int heightDp) {
		return getStateDrawable(normalName, pressedName, focusedName);
	}

	Drawable createButtonBackground(String normalName, String pressedName, String focusedName, String dimName) {
		return getStateDrawable(normalName, pressedName, focusedName);
	}

	/** Checked, then unchecked. */
	Drawable getCheckedStateDrawable(String offName, String onName, int widthDp, int heightDp) {
		StateListDrawable drawable = new StateListDrawable();
		Drawable on = getDrawable(onName);
		Drawable off = getDrawable(offName);
		if (on != null) {
			drawable.addState(new int[] {android.R.attr.state_checked}, on);
		}
		if (off != null) {
			drawable.addState(new int[0], off);
		}
		return drawable;
	}

	Drawable getDrawable(String name) {
		int id = name != null ? context.getResources().getIdentifier(name, "drawable", context.getPackageName()) : 0;
		return id != 0 ? context.getResources().getDrawable(id) : new android.graphics.drawable.ColorDrawable(0xFFB0B0B0);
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
