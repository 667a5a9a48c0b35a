// Stand-in for the Samsung Pen SDK's SpenPageDoc: one page of a note, with its objects, background colour and undo history (kept in memory).
package com.samsung.android.sdk.pen.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpenPageDoc {

	public interface HistoryListener {
		void onCommit(SpenPageDoc page);

		void onUndoable(SpenPageDoc page, boolean undoable);

		void onRedoable(SpenPageDoc page, boolean redoable);
	}

	/**
	 * A change that an undo took back: the objects it had added and those it had removed.
	 */
	public static class HistoryUpdateInfo {
		final List<SpenObjectBase> added;
		final List<SpenObjectBase> removed;

		HistoryUpdateInfo(List<SpenObjectBase> added, List<SpenObjectBase> removed) {
			this.added = added;
			this.removed = removed;
		}
	}

	private final ArrayList<SpenObjectBase> objects = new ArrayList<SpenObjectBase>();
	private final ArrayList<HistoryUpdateInfo> history = new ArrayList<HistoryUpdateInfo>();
	private int backgroundColor;
	private HistoryListener historyListener;

	SpenPageDoc() {
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void clearHistory() {
		history.clear();
		if (historyListener != null) {
			historyListener.onUndoable(this, false);
		}
	}

	public void setHistoryListener(HistoryListener listener) {
		historyListener = listener;
	}

	public ArrayList<SpenObjectBase> getObjectList() {
		return new ArrayList<SpenObjectBase>(objects);
	}

	public void appendObject(SpenObjectBase object) {
		objects.add(object);
		commit(new HistoryUpdateInfo(Collections.<SpenObjectBase>singletonList(object), new ArrayList<SpenObjectBase>()));
	}

	public void removeObject(SpenObjectBase object) {
		if (objects.remove(object)) {
			commit(new HistoryUpdateInfo(new ArrayList<SpenObjectBase>(), Collections.<SpenObjectBase>singletonList(object)));
		}
	}

	public void removeAllObject() {
		if (!objects.isEmpty()) {
			ArrayList<SpenObjectBase> removed = new ArrayList<SpenObjectBase>(objects);
			objects.clear();
			commit(new HistoryUpdateInfo(new ArrayList<SpenObjectBase>(), removed));
		}
	}

	public boolean isUndoable() {
		return !history.isEmpty();
	}

	/** Takes back the last change; nothing when there is none. */
	public HistoryUpdateInfo[] undo() {
		if (history.isEmpty()) {
			return new HistoryUpdateInfo[0];
		}
		HistoryUpdateInfo last = history.remove(history.size() - 1);
		objects.removeAll(last.added);
		objects.addAll(last.removed);
		if (historyListener != null) {
			historyListener.onUndoable(this, isUndoable());
		}
		return new HistoryUpdateInfo[] {last};
	}

	private void commit(HistoryUpdateInfo change) {
		history.add(change);
		if (historyListener != null) {
			historyListener.onCommit(this);
			historyListener.onUndoable(this, true);
		}
	}
}
