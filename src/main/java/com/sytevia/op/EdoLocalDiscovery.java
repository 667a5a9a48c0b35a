package com.sytevia.op;

import com.sytevia.calendar.EdoCalendarDiscovery;
import com.sytevia.contact.EdoContactDiscovery;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

/**
 * Discovers cards from the data on the phone: calendar events first, then contacts. The callback
 * gets request 0 and the number of cards the two discoveries reported (failures count 0).
 */
public class EdoLocalDiscovery {
	static final String TAG = "LocalDiscovery";

	/**
	 * The discovery running now. The contact discovery keeps its callback only weakly, so this
	 * holds the chain until it reports.
	 */
	private static EdoLocalDiscovery running;

	private final EdoOpHelperCallback callback;
	private int found;
	private boolean reported;

	public EdoLocalDiscovery(EdoOpHelperCallback callback) {
		this.callback = callback;
	}

	public void execute() {
		running = this;
		new EdoCalendarDiscovery(calendarCallback).execute();
	}

	private final EdoOpHelperCallback calendarCallback = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int status, String msg, HashMap<String, Object> result) {
			EdoLog.d(TAG, "calendar discovery = " + status);
			if (status > 0) {
				found += status;
			}
			new EdoContactDiscovery(contactCallback).execute();
		}
	};

	private final EdoOpHelperCallback contactCallback = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int status, String msg, HashMap<String, Object> result) {
			EdoLog.d(TAG, "contact discovery = " + status);
			// A large upload reports -1 first and its result later: the first answer ends this run.
			if (reported) {
				return;
			}
			reported = true;
			if (status > 0) {
				found += status;
			}
			if (running == EdoLocalDiscovery.this) {
				running = null;
			}
			if (callback != null) {
				callback.callback(0, found, null, null);
			}
		}
	};
}
