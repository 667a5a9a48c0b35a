// Stand-in for the Samsung Pen SDK's internal SpenContextMenu: the menu over a selection; only its style type is asked (0, the plain style).
package com.samsung.android.sdk.pen.engine;

class SpenContextMenu {

	static int getType() {
		return 0;
	}
}
