// Stand-in for the Samsung Pen SDK's internal PenTypeLayout: the row of pen-type buttons.
package com.samsung.android.sdk.pen.settingui;

class PenTypeLayout {
}
