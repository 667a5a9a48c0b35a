// Stand-in for the Samsung Pen SDK's internal LayoutHelper: the panel's strings by key, from the app's string resources (the key itself when the app has none).
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;

class LayoutHelper {
	private final Context context;

	LayoutHelper(Context context) {
		this.context = context;
	}

	String getString(String key) {
		int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : key;
	}
}
