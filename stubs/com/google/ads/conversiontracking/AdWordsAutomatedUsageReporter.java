// Stand-in for the AdWords conversion tracking SDK's AdWordsAutomatedUsageReporter (ads service, not rebuilt): only logs.
package com.google.ads.conversiontracking;

import android.content.Context;

import com.sytevia.utils.EdoLog;

public class AdWordsAutomatedUsageReporter {
    private static final String TAG = "AdWordsUsageReporter";

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        EdoLog.d(TAG, "automated usage reporting enabled");
    }
}
