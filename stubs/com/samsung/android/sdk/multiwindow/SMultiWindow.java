// Stand-in for the Samsung MultiWindow SDK's SMultiWindow: a plain phone, which has no split-screen multi-window feature.
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

public class SMultiWindow {

	public void initialize(Context context) {
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
