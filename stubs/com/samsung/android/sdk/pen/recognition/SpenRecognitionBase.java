// Stand-in for the Samsung Pen SDK's SpenRecognitionBase: a recognition engine and the listener for its results.
package com.samsung.android.sdk.pen.recognition;

import com.samsung.android.sdk.pen.document.SpenObjectBase;

import java.util.List;

public abstract class SpenRecognitionBase {

	public interface ResultListener {
		void onResult(List<SpenObjectBase> input, List<SpenObjectBase> output);
	}
}
