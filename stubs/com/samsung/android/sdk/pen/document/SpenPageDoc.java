// Stand-in for the Samsung Pen SDK's SpenPageDoc: one page of a note, with its objects and undo history (kept in memory; nothing draws on it here).
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;

public class SpenPageDoc {

	public interface HistoryListener {
		void onCommit(SpenPageDoc page);

		void onUndoable(SpenPageDoc page, boolean undoable);

		void onRedoable(SpenPageDoc page, boolean redoable);
	}

	/**
	 * A region of the page that an undo changed.
	 */
	public static class HistoryUpdateInfo {
	}

	private final ArrayList<SpenObjectBase> objects = new ArrayList<SpenObjectBase>();
	private int backgroundColor;
	private HistoryListener historyListener;

	SpenPageDoc() {
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void clearHistory() {
	}

	public void setHistoryListener(HistoryListener listener) {
		historyListener = listener;
	}

	public ArrayList<SpenObjectBase> getObjectList() {
		return new ArrayList<SpenObjectBase>(objects);
	}

	public void removeAllObject() {
		objects.clear();
	}

	/**
	 * No change is recorded in the history on this stand-in.
	 */
	public boolean isUndoable() {
		return false;
	}

	public HistoryUpdateInfo[] undo() {
		return new HistoryUpdateInfo[0];
	}
}
