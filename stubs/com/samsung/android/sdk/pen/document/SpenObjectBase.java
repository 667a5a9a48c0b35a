// Stand-in for the Samsung Pen SDK's SpenObjectBase: an object on a page (a stroke, a text box...).
package com.samsung.android.sdk.pen.document;

public class SpenObjectBase {
	public static final int TYPE_STROKE = 1;
	public static final int TYPE_TEXT_BOX = 2;

	private final int type;

	protected SpenObjectBase(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
