// Stand-in for the Samsung IAP library's ErrorVo: the outcome of a store call, 0 for success or a negative store error code with its message.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
	private final int errorCode;
	private final String errorString;

	public ErrorVo(int errorCode, String errorString) {
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
