package com.dorbezo.keyboar;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Checks on construction that the app was installed by Google Play, and says so when it was not.
 * It blocks nothing.
 */
public class PlayStoreVerifier {
    private static final String TAG = "PlayStoreVerifier";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public PlayStoreVerifier(Context context) {
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        // A null installer, where none is recorded, also fails the check and shows the toast.
        if (!PLAY_STORE_PACKAGE.equals(installer)) {
            Log.w(TAG, "Not installed from Google Play, installer: " + installer);
            Toast.makeText(context, "لم يتم تثبيت التطبيق من متجر Google Play",
                    Toast.LENGTH_LONG).show();
        }
    }
}
