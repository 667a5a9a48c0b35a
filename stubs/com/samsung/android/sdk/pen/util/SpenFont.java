// Stand-in for the Samsung Pen SDK's SpenFont: typefaces by family name, taken from the platform.
package com.samsung.android.sdk.pen.util;

import android.graphics.Typeface;

public class SpenFont {

	public static Typeface getTypeFace(String name) {
		return Typeface.create(name, Typeface.NORMAL);
	}
}
