// Stand-in for the Samsung Pen SDK's SpenTextRecognitionManager: lists and makes text recognition engines; this device has none.
package com.samsung.android.sdk.pen.recognition;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SpenTextRecognitionManager {

	public SpenTextRecognitionManager(Context context) {
	}

	public List<SpenRecognitionInfo> getInfoList(int type, int version) {
		return new ArrayList<SpenRecognitionInfo>();
	}

	public SpenTextRecognition createRecognition(SpenRecognitionInfo info) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, SpenCreationFailureException {
		throw new SpenCreationFailureException("No text recognition engine on this device");
	}
}
