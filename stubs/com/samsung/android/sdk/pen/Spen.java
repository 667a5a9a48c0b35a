// Stand-in for the Samsung Pen SDK's Spen: the SDK entry point; this device has no pen SDK, so initialize throws SsdkUnsupportedException (type 1, device not supported).
package com.samsung.android.sdk.pen;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
	public static final int DEVICE_PEN = 0;

	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException("This device does not support the pen SDK", 1);
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
