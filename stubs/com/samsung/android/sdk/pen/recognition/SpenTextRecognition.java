// Stand-in for the Samsung Pen SDK's SpenTextRecognition: the handwriting-to-text engine; never made on this device (see SpenTextRecognitionManager).
package com.samsung.android.sdk.pen.recognition;

import com.samsung.android.sdk.pen.document.SpenObjectBase;

import java.util.ArrayList;
import java.util.List;

public class SpenTextRecognition extends SpenRecognitionBase {
	private ResultListener resultListener;
	private String language;

	SpenTextRecognition() {
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	public List<String> getSupportedLanguage() {
		return new ArrayList<String>();
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void request(List<SpenObjectBase> objects) {
	}
}
