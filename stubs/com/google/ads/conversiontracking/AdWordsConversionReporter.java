// Stand-in for the AdWords conversion tracking SDK's AdWordsConversionReporter (ads service, not rebuilt): only logs.
package com.google.ads.conversiontracking;

import android.content.Context;

import com.sytevia.utils.EdoLog;

public class AdWordsConversionReporter {
    private static final String TAG = "AdWordsConversionReporter";

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        EdoLog.d(TAG, "conversion " + label + " value " + value + " repeatable " + isRepeatable);
    }
}
