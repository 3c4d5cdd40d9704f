/*
 * Static helpers that read app and device identity: the package name from the context, a display
 * name built from the Build manufacturer and model, a Quest check on that name, and the secure
 * Android ID. The getters log a failure and return a fallback instead of throwing.
 */
package com.evribex.bhapticsmanger.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class AppUtils {

    public static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Only the first character changes, and null or empty input gives "", so callers never get
     * null back.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getAppId(Context context) {
        try {
            return context.getApplicationInfo().packageName;
        } catch (Exception e) {
            Log.d(TAG, "getAppId: " + e.getMessage());
        }

        return "unknown-android";
    }

    public static boolean isQuest() {
        return getDeviceName().contains("Quest");
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-insensitive prefix test keeps the maker from appearing twice: "Oculus"/"Oculus
        // Quest" gives "Oculus Quest", while "samsung"/"SM-G960" gives "Samsung SM-G960".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getUniqueDeviceId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.d(TAG, "getUniqueDeviceId: " + e.getMessage());
        }
        return null;
    }
}
