// Stand-in for the Samsung Pen SDK's internal PenManager: the pens the plug-in manager offers (a pen, a pencil, a marker, a brush, the beautify pen).
package com.samsung.android.sdk.pen.settingui;

import com.samsung.android.sdk.pen.plugin.framework.SpenPluginManager;

import java.util.ArrayList;

class PenManager {
	private final ArrayList<PenItem> penItems = new ArrayList<PenItem>();

	PenManager(SpenPluginManager pluginManager) {
		String[] names = {"com.samsung.android.sdk.pen.pen.preload.InkPen", "com.samsung.android.sdk.pen.pen.preload.Pencil",
				"com.samsung.android.sdk.pen.pen.preload.Marker", "com.samsung.android.sdk.pen.pen.preload.ChineseBrush",
				"com.samsung.android.sdk.pen.pen.preload.Beautify"};
		for (int i = 0; i < names.length; i++) {
			penItems.add(new PenItem(names[i], i));
		}
	}

	/** The pens are loaded with the manager; returns the index of the named one. */
	int loadPen(android.content.Context context, String name) {
		return getPenIndex(name);
	}

	ArrayList<PenItem> getPenItems() {
		return penItems;
	}

	int getPenCount() {
		return penItems.size();
	}

	/** The index of the pen of that class name, or -1. */
	int getPenIndex(String name) {
		for (int i = 0; i < penItems.size(); i++) {
			if (penItems.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
