// Stand-in for the Samsung Pen SDK's Spen: the SDK entry point on a device with a pen: initialize succeeds and the pen feature is on.
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
	public static final int DEVICE_PEN = 0;

	public void initialize(Context context) throws SsdkUnsupportedException {
	}

	public boolean isFeatureEnabled(int feature) {
		return feature == DEVICE_PEN;
	}
}
