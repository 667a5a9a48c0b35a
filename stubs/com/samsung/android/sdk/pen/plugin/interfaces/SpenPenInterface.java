// Stand-in for the Samsung Pen SDK's SpenPenInterface: a pen plug-in and the listener for changes to its advanced setting.
package com.samsung.android.sdk.pen.plugin.interfaces;

public interface SpenPenInterface {

	interface ChangeListener {
		void onChanged(String advancedSetting);
	}
}
