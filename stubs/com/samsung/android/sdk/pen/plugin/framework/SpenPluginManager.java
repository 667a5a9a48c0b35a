// Stand-in for the Samsung Pen SDK's SpenPluginManager: the loader of pen plug-ins (none on this device).
package com.samsung.android.sdk.pen.plugin.framework;

import android.content.Context;

public class SpenPluginManager {
	private static SpenPluginManager instance;

	public static SpenPluginManager getInstance(Context context) {
		if (instance == null) {
			instance = new SpenPluginManager();
		}
		return instance;
	}

	public void unloadPlugin(Object plugin) {
	}
}
