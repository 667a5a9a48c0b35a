// Stand-in for the Facebook Android SDK 3 Settings: keeps the application id.
package com.facebook;

public final class Settings {

    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
