// Stand-in for the Samsung Pen SDK's SpenNoteDoc: a note of pages of a given size, kept in memory.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

public class SpenNoteDoc {
	private final int width;
	private final int height;
	private final ArrayList<SpenPageDoc> pages = new ArrayList<SpenPageDoc>();

	public SpenNoteDoc(Context context, int width, int height) throws IOException {
		this.width = width;
		this.height = height;
	}

	public SpenPageDoc appendPage() {
		SpenPageDoc page = new SpenPageDoc();
		pages.add(page);
		return page;
	}

	public void close() throws IOException {
		pages.clear();
	}
}
