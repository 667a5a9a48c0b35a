// Stand-in for the Samsung Pen SDK's internal SpenSettingTextLayout2: the text settings panel; only whether its colour picker shows.
package com.samsung.android.sdk.pen.settingui;

class SpenSettingTextLayout2 {
	static boolean isColorPickerShowing;
}
