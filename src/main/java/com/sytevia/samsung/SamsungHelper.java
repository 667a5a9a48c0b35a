/*
 * Gives static checks for whether the device is a Samsung device and whether the Samsung
 * multi-window feature is enabled; the feature result is computed once and cached for the process.
 */
package com.sytevia.samsung;

import android.os.Build;

import com.androidquery.util.AQUtility;
import com.samsung.android.sdk.multiwindow.SMultiWindow;

import java.util.Locale;

public class SamsungHelper {
    /**
     * Null means not yet determined; once set it is never recomputed.
     */
    static Boolean cachedMultiWindowEnabled;

    public static final boolean isSamsungDevice() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null && manufacturer.toLowerCase(Locale.US).contains("samsung")) {
            return true;
        }
        return false;
    }

    public static final boolean isMultiWindowEnabled() {
        try {
            if (cachedMultiWindowEnabled == null) {
                SMultiWindow multiWindow = new SMultiWindow();
                multiWindow.initialize(AQUtility.getContext());
                cachedMultiWindowEnabled = multiWindow.isFeatureEnabled(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If initialization throws, the value is cached as false, so later calls return false
        // without trying again.
        if (cachedMultiWindowEnabled == null) {
            cachedMultiWindowEnabled = false;
        }
        return cachedMultiWindowEnabled;
    }

}
