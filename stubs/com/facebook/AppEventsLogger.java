// Stand-in for the Facebook Android SDK 3 AppEventsLogger (analytics service, not rebuilt): events are only logged.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import com.sytevia.utils.EdoLog;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        EdoLog.d(TAG, "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        EdoLog.d(TAG, "logPurchase " + purchaseAmount + " " + currency);
    }

    public void logEvent(String eventName) {
        EdoLog.d(TAG, "logEvent " + eventName);
    }
}
