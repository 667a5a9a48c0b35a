// Stand-in for the Samsung Pen SDK's SpenContextMenuItemInfo: one item of the menu shown over a selection.
package com.samsung.android.sdk.pen.engine;

public class SpenContextMenuItemInfo {
}
