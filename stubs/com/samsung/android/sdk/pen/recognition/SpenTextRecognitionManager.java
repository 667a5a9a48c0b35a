// Stand-in for the Samsung Pen SDK's SpenTextRecognitionManager: lists and makes the device's text recognition engine, the one named "SpenText" (see SpenTextRecognition).
package com.samsung.android.sdk.pen.recognition;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SpenTextRecognitionManager {
	private static final String ENGINE_NAME = "SpenText";

	public SpenTextRecognitionManager(Context context) {
	}

	public List<SpenRecognitionInfo> getInfoList(int type, int version) {
		SpenRecognitionInfo info = new SpenRecognitionInfo();
		info.name = ENGINE_NAME;
		List<SpenRecognitionInfo> list = new ArrayList<SpenRecognitionInfo>();
		list.add(info);
		return list;
	}

	public SpenTextRecognition createRecognition(SpenRecognitionInfo info) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, SpenCreationFailureException {
		if (!ENGINE_NAME.equals(info.name)) {
			throw new SpenCreationFailureException("No recognition engine named " + info.name);
		}
		return new SpenTextRecognition();
	}

	/** Stops the engine's results: a later request reaches no listener. */
	public void destroyRecognition(SpenTextRecognition recognition) {
		recognition.setResultListener(null);
	}

	public void close() {
	}
}
