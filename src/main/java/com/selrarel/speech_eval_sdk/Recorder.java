package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Microphone recorder: 16 kHz, mono, 16-bit PCM in 1920-byte (60 ms) chunks. All listener calls
 * run on the recording thread: onStart, then getData for each chunk, then onStop after the last.
 */
public class Recorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK = 1920;
    private AudioRecord audioRecord;
    private volatile boolean running;

    public Recorder(Context context) {
    }

    public void start(Listener listener) {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK * 4));
        audioRecord = rec;
        // Without the RECORD_AUDIO permission the AudioRecord stays uninitialised: nothing is recorded.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            release();
            return;
        }
        running = true;
        new Thread(() -> {
            rec.startRecording();
            listener.onStart();
            byte[] buffer = new byte[CHUNK];
            while (running) {
                // An odd byte count would split a sample, so only whole samples are delivered.
                int len = rec.read(buffer, 0, CHUNK) & ~1;
                if (len < 0) {
                    break;
                }
                if (len > 0) {
                    listener.getData(Arrays.copyOf(buffer, len), len);
                }
            }
            running = false;
            rec.stop();
            listener.onStop();
        }, "soe-recorder").start();
    }

    /**
     * Ends recording; the recording thread then calls onStop. Further calls do nothing.
     */
    public void stop() {
        running = false;
    }

    public void release() {
        AudioRecord rec = audioRecord;
        audioRecord = null;
        if (rec != null) {
            rec.release();
        }
    }

    public interface Listener {
        void getData(byte[] audio, int len);

        void onStart();

        void onStop();
    }
}
