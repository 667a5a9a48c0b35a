// Stand-in for the Samsung MultiWindow SDK's SMultiWindow: a device with the split-screen multi-window feature, which is enabled.
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

public class SMultiWindow {
	/** The split-screen multi-window feature. */
	private static final int MULTIWINDOW = 1;

	public void initialize(Context context) {
	}

	public boolean isFeatureEnabled(int feature) {
		return feature == MULTIWINDOW;
	}
}
