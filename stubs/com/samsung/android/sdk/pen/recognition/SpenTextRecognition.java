// Stand-in for the Samsung Pen SDK's SpenTextRecognition: the handwriting-to-text engine; it cannot read handwriting, so each request is answered, on the main thread, with one text box holding no text.
package com.samsung.android.sdk.pen.recognition;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpenTextRecognition extends SpenRecognitionBase {
	private ResultListener resultListener;
	private String language;

	SpenTextRecognition() {
	}

	public void setResultListener(ResultListener listener) {
		resultListener = listener;
	}

	/** The languages the handwriting screen offers. */
	public List<String> getSupportedLanguage() {
		return Arrays.asList("eng", "kor");
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void request(final List<SpenObjectBase> objects) {
		final List<SpenObjectBase> input = new ArrayList<SpenObjectBase>(objects);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<SpenObjectBase> output = new ArrayList<SpenObjectBase>();
				output.add(new SpenObjectTextBox(""));
				if (resultListener != null) {
					resultListener.onResult(input, output);
				}
			}
		});
	}
}
