// Stand-in for the Samsung Mobile SDK's SsdkUnsupportedException: an SDK that this device cannot run, with its reason type.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
	private final int type;

	public SsdkUnsupportedException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
