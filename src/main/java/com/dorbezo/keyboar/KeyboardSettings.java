/*
 * Reads and writes one flag, predictive text, in a private preferences file; a flag never written
 * reads as on.
 */
package com.dorbezo.keyboar;

import android.content.Context;

/**
 * The keyboard's settings, kept in the "KeyboardSettings" preferences file.
 */
public class KeyboardSettings {
    private static final String PREFS_NAME = "KeyboardSettings";
    private static final String PREDICTIVE_TEXT_KEY = "predictive_text";

    public static boolean isPredictiveTextEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREDICTIVE_TEXT_KEY, true);
    }

    public static void setPredictiveTextEnabled(Context context, boolean enabled) {
        // apply updates the in-memory preferences at once, so a read right after sees the new
        // value even before it reaches disk.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREDICTIVE_TEXT_KEY, enabled).apply();
    }
}
