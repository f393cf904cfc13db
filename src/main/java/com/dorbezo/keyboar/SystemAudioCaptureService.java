/*
 * Runs a foreground service that turns a screen-capture permission result into a MediaProjection
 * and hands it to an AudioCaptureThread. The result code and data intent arrive as extras on the
 * start intent. onStartCommand posts the notification on the channel made in onCreate, then
 * obtains the projection and starts the thread. Both are held in fields so onDestroy can stop
 * them.
 */
package com.dorbezo.keyboar;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class SystemAudioCaptureService extends Service {
    /**
     * Must match the channel created in createNotificationChannel, or the foreground notification
     * has no valid channel on API 26 and later.
     */
    private static final String CHANNEL_ID = "SystemAudioCapture";
    private static final int NOTIFICATION_ID = 1;
    private MediaProjection mediaProjection;
    private AudioCaptureThread audioCaptureThread;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        if (intent != null && intent.hasExtra("resultCode") && intent.hasExtra("data")) {
            int resultCode = intent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            Intent data = intent.getParcelableExtra("data");
            
            // The notification is posted before the projection is requested, because the platform
            // expects media projection to run inside a foreground service.
            startForeground(NOTIFICATION_ID, createNotification());
            startMediaProjection(resultCode, data);
        }
        // On a sticky restart the extras are absent, so the service stays alive without going
        // foreground and without a projection.
        return START_STICKY;
    }

    private void startMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager projectionManager = 
            (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        
        // getMediaProjection returns null when the result code is not RESULT_OK, as when the user
        // declines, and then no thread is started.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        
        if (mediaProjection != null) {
            audioCaptureThread = new AudioCaptureThread(mediaProjection, getApplicationContext());
            audioCaptureThread.start();
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the compat builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "System Audio Capture",
                NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("تسجيل صوت النظام")
            .setContentText("جاري تسجيل صوت النظام...")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .build();
    }

    @Override
    public void onDestroy() {
        // The capture thread is stopped before the projection it was given; either may be null if
        // no usable start intent arrived.
        if (audioCaptureThread != null) {
            audioCaptureThread.stopCapture();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
