// Stand-in for the Samsung Pen SDK's SpenCreationFailureException: a recognition engine that cannot be made on this device.
package com.samsung.android.sdk.pen.recognition;

public class SpenCreationFailureException extends Exception {

	public SpenCreationFailureException(String message) {
		super(message);
	}
}
