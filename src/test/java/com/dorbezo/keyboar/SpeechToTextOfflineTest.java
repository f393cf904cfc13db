/*
 * Drives the keyboard through KeyboardHost under Robolectric and checks both speech routes. The
 * microphone key starts an Arabic, offline-preferred recognizer whose results are typed, and a
 * later press stops it. The system-audio key sends the user through PermissionActivity's
 * screen-capture consent to SystemAudioCaptureService. Recognition results are injected through
 * ShadowSpeechRecognizer, so no audio is recorded.
 */
package com.dorbezo.keyboar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Speech to text through the keyboard's microphone (-200) and system-audio (-110) keys. */
@RunWith(RobolectricTestRunner.class)
public class SpeechToTextOfflineTest {
    /**
     * Used to grant permissions and to read back the activities and services the app was asked to
     * start or stop.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * Delivers a result to the most recently created recognizer with a second, lower-ranked
     * candidate, so callers can check that only the first is typed. It then calls
     * KeyboardHost.idle before the caller reads the text.
     */
    private static void hear(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(phrase, "other")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        KeyboardHost.idle();
    }

    /**
     * Grants RECORD_AUDIO before activating the keyboard and building the host that the test
     * presses keys on.
     */
    private KeyboardHost startedWithMicrophone() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        KeyboardHost.activate();
        return new KeyboardHost();
    }

    @Test
    public void microphoneKeyTypesWhatIsHeardAndStopsOnSecondPress() {
        KeyboardHost host = startedWithMicrophone();
        // -200 is the microphone key; the intent read below is the one the recognizer was started
        // with.
        host.press(-200);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent listening = recognizer.getLastRecognizerIntent();
        assertEquals("ar", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(listening.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));

        hear("مرحبا");
        assertEquals("مرحبا", host.text());

        // The press after a result listens again with a new intent, and the press after that
        // stops, so no newer intent is recorded.
        host.press(-200);
        Intent restarted = recognizer.getLastRecognizerIntent();
        assertNotSame(listening, restarted);
        host.press(-200);
        assertSame("second press stops", restarted, recognizer.getLastRecognizerIntent());
    }

    @Test
    public void microphoneKeyWithoutPermissionOpensAppSettings() {
        // RECORD_AUDIO is not granted here, so the microphone key must show a toast and open this
        // app's details page in system settings.
        KeyboardHost.activate();
        KeyboardHost host = new KeyboardHost();
        host.press(-200);
        assertEquals("يرجى منح إذن الميكروفون من إعدادات التطبيق", ShadowToast.getTextOfLatestToast());
        Intent settings = app.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dorbezo.keyboar", settings.getDataString());
    }

    @Test
    public void systemAudioKeyAsksConsentStartsCaptureTypesWhatIsHeardAndStops() {
        KeyboardHost host = startedWithMicrophone();
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        host.press(-110);
        Intent ask = app.getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue((ask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Consent is asked for with an activity-for-result. Returning RESULT_OK with a marker
        // intent must pass both the code and the data to the capture service and finish the
        // activity.
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        ShadowActivity shadowPermission = shadowOf(permission);
        Intent consent = shadowPermission.getNextStartedActivityForResult().intent;
        Intent granted = new Intent("granted");
        shadowPermission.receiveResult(consent, Activity.RESULT_OK, granted);
        Intent capture = app.getNextStartedService();
        assertEquals(SystemAudioCaptureService.class.getName(), capture.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, capture.getIntExtra("resultCode", 0));
        assertEquals("granted", ((Intent) capture.getParcelableExtra("data")).getAction());
        assertTrue(permission.isFinishing());

        new AudioCaptureThread(null, RuntimeEnvironment.getApplication());
        hear("صوت النظام");
        assertEquals("صوت النظام", host.text());

        // A second -110 press stops the capture service instead of asking again.
        host.press(-110);
        assertEquals(SystemAudioCaptureService.class.getName(),
                app.getNextStoppedService().getComponent().getClassName());
    }
}
