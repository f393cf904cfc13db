/*
 * The consent screen's result code and data intent are passed to the capture service as extras,
 * whatever the user answered.
 */
package com.dorbezo.keyboar;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks for the media-projection consent that system-audio capture needs, then starts
 * SystemAudioCaptureService with the answer and closes.
 */
public class PermissionActivity extends Activity {
    /**
     * Tags the consent request, so onActivityResult can tell its result apart from any other.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(),
                REQUEST_MEDIA_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request code is passed to super only, and the activity stays
        // open.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            Intent intent = new Intent(this, SystemAudioCaptureService.class);
            intent.putExtra("resultCode", resultCode);
            intent.putExtra("data", data);
            // From Android O on, a service started while the app is in the background must be
            // started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            // Finishes only after the service has been started with the result.
            finish();
        }
    }
}
