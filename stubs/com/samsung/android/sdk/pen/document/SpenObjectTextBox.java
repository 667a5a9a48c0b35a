// Stand-in for the Samsung Pen SDK's SpenObjectTextBox: a text object, e.g. what handwriting recognition returns.
package com.samsung.android.sdk.pen.document;

public class SpenObjectTextBox extends SpenObjectBase {
	private final String text;

	public SpenObjectTextBox(String text) {
		super(TYPE_TEXT_BOX);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
