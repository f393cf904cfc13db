/*
 * Captures audio that other apps play through a MediaProjection and uses each successful read as a
 * trigger to start Android speech recognition. Recognition is set to Arabic with partial results,
 * and the results go to SpeechToTextOffline.systemAudioListener. The constructor prepares the
 * recognizer and its intent. run builds the AudioRecord and loops over reads until stopCapture
 * clears isCapturing; stopCapture also releases the recorder and destroys the recognizer.
 */
package com.dorbezo.keyboar;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

public class AudioCaptureThread extends Thread {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The minimum buffer for 44.1 kHz mono 16-bit PCM, used both as the AudioRecord buffer size
     * and as the size of each read.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    
    private final MediaProjection mediaProjection;
    private final Context mContext;
    private final Handler mainHandler;
    private final SpeechRecognizer speechRecognizer;
    private final Intent recognizerIntent;
    private AudioRecord audioRecord;
    /**
     * volatile so that the read loop on this thread sees the false written by stopCapture from
     * another thread.
     */
    private volatile boolean isCapturing;

    public AudioCaptureThread(MediaProjection projection, Context context) {
        this.mediaProjection = projection;
        this.mContext = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        
        // تهيئة التعرف على الكلام
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        // Recognition results go to a shared static listener on SpeechToTextOffline, not to this
        // class.
        speechRecognizer.setRecognitionListener(SpeechToTextOffline.systemAudioListener);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar");
        // Partial results let the listener receive text before an utterance ends.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    }
    
    @Override
    public void run() {
        initializeAudioRecord();
        startCapture();
    }
    
    /**
     * Only playback whose usage is media, game or unknown is captured; sound with other usages is
     * not included.
     */
    private void initializeAudioRecord() {
        AudioPlaybackCaptureConfiguration config = 
            new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build();
        
        AudioFormat audioFormat = new AudioFormat.Builder()
            .setEncoding(AUDIO_FORMAT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(CHANNEL_CONFIG)
            .build();
        
        audioRecord = new AudioRecord.Builder()
            .setAudioFormat(audioFormat)
            .setBufferSizeInBytes(BUFFER_SIZE)
            .setAudioPlaybackCaptureConfig(config)
            .build();
    }
    
    /**
     * read blocks until data arrives, so the loop re-checks isCapturing once per buffer. If the
     * recorder was never built, the method returns and the thread ends.
     */
    private void startCapture() {
        if (audioRecord != null) {
            isCapturing = true;
            audioRecord.startRecording();
            
            byte[] buffer = new byte[BUFFER_SIZE];
            while (isCapturing) {
                int bytesRead = audioRecord.read(buffer, 0, BUFFER_SIZE);
                if (bytesRead > 0) {
                    processAudioData(buffer, bytesRead);
                }
            }
        }
    }
    
    /**
     * The audio bytes are not passed on; each successful read only restarts recognizer listening,
     * on the main thread as SpeechRecognizer requires.
     */
    private void processAudioData(byte[] buffer, int bytesRead) {
        mainHandler.post(() -> speechRecognizer.startListening(recognizerIntent));
    }
    
    /**
     * The flag is cleared first so the loop leaves after its current read, and the recorder field
     * is set to null after release. The recognizer is destroyed but its field is not cleared.
     */
    public void stopCapture() {
        isCapturing = false;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
    }
}
