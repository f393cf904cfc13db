package com.dorbezo.keyboar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

/**
 * Speech to text for the keyboard: from the microphone through SpeechRecognizer, or from the
 * system audio through PermissionActivity, SystemAudioCaptureService and AudioCaptureThread. What
 * is recognized is committed into the input connection given at the start.
 */
public class SpeechToTextOffline {
    private static final String TAG = "SpeechToTextOffline";

    /**
     * The listener of AudioCaptureThread's recognizer. The service and thread never see the input
     * connection, so it is handed over here.
     */
    static RecognitionListener systemAudioListener;

    private final Context context;
    private SpeechRecognizer speechRecognizer;
    private boolean isListening = false;
    private boolean isCapturingSystemAudio = false;

    public SpeechToTextOffline(Context context) {
        this.context = context;
    }

    /**
     * True while either the microphone or the system audio is being recognized.
     */
    public boolean isListening() {
        return isListening || isCapturingSystemAudio;
    }

    public void startListening(InputConnection ic) {
        // The recognizer is created once and reused; each start replaces its listener, so results
        // go to the newest input connection.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }
        speechRecognizer.setRecognitionListener(new CommitListener(ic));

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for Arabic free-form dictation, preferring an offline engine.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar");
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        speechRecognizer.startListening(intent);
        // Cleared by CommitListener on the first result or error, or by stopListening.
        isListening = true;
    }

    /**
     * Only an activity can ask for the media-projection consent: PermissionActivity asks, then
     * starts SystemAudioCaptureService.
     */
    public void startListeningSystemAudio(InputConnection ic) {
        // Stored before PermissionActivity starts, so it is in place before the capture service
        // can exist.
        systemAudioListener = new CommitListener(ic);
        Intent intent = new Intent(context, PermissionActivity.class);
        // Starting an activity from a context that is not an activity, such as a service, needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Set at once, before the consent is answered, and kept until stopListening, even if the
        // user refuses.
        isCapturingSystemAudio = true;
    }

    public void stopListening() {
        if (isListening) {
            // speechRecognizer is never null here, since isListening is set only after it is
            // created.
            speechRecognizer.stopListening();
            isListening = false;
        }
        if (isCapturingSystemAudio) {
            // Clearing the static listener also drops the input connection it holds.
            context.stopService(new Intent(context, SystemAudioCaptureService.class));
            systemAudioListener = null;
            isCapturingSystemAudio = false;
        }
    }

    /**
     * After destroy, a later startListening creates a new recognizer.
     */
    public void destroy() {
        stopListening();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    /**
     * Commits the best result into the input connection. A result or an error ends the
     * microphone's listening; the system audio goes on until it is stopped.
     */
    private class CommitListener implements RecognitionListener {
        private final InputConnection ic;

        CommitListener(InputConnection ic) {
            this.ic = ic;
        }

        @Override
        public void onResults(Bundle results) {
            // Only the microphone's flag is cleared; system audio capture goes on.
            isListening = false;
            ArrayList<String> matches =
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) {
                // Only the first match is committed; cursor position 1 leaves the cursor after the
                // inserted text.
                ic.commitText(matches.get(0), 1);
            }
        }

        @Override
        public void onError(int error) {
            isListening = false;
            // The error code is only logged; nothing is committed.
            Log.e(TAG, "Recognition error: " + error);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
