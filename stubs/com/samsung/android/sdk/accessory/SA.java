// Stand-in for the Samsung Accessory SDK's SA: the SDK entry point; initialize succeeds on this stand-in.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {

	public void initialize(Context context) throws SsdkUnsupportedException {
	}
}
