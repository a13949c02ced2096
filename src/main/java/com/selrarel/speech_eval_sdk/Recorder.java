/*
 * Captures microphone audio on a background thread and hands it to a Listener chunk by chunk.
 * start opens an AudioRecord and spawns the thread, which reads until stop clears running or a
 * read fails. The running flag is guarded by the object's lock and decides whether callbacks still
 * fire, so no data is delivered after onStop. release stops the device, and the thread then frees
 * it.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Microphone recorder: 16 kHz, mono, 16-bit PCM in 1920-byte (60 ms) chunks. onStart and getData
 * run on the recording thread; onStop runs once, after the last getData, on the thread that calls
 * stop() (the recording thread when reading fails).
 */
public class Recorder {
    private static final int SAMPLE_RATE = 16000;
    /**
     * 1920 bytes are 960 16-bit samples, which is 60 ms at 16000 Hz. The device buffer is four
     * chunks (7680 bytes) or the platform minimum if that is larger.
     */
    private static final int CHUNK = 1920;
    private AudioRecord audioRecord;
    private Listener listener;
    private boolean running;

    public Recorder(Context context) {
    }

    public void start(Listener listener) {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK * 4));
        // Without the RECORD_AUDIO permission the AudioRecord stays uninitialised: nothing is recorded.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            return;
        }
        audioRecord = rec;
        this.listener = listener;
        running = true;
        new Thread(() -> {
            rec.startRecording();
            // Checked under the lock, so a stop that wins the race suppresses onStart.
            synchronized (this) {
                if (running) {
                    listener.onStart();
                }
            }
            byte[] buffer = new byte[CHUNK];
            int len = 0;
            // The loop ends when read returns a negative error code. The running check inside it
            // also ends the loop after stop.
            while (len >= 0) {
                // An odd byte count would split a sample, so only whole samples are delivered.
                len = rec.read(buffer, 0, CHUNK);
                synchronized (this) {
                    if (!running) {
                        break;
                    }
                    // len & ~1 drops an odd last byte, so 1919 bytes become 1918, and reads of 0
                    // or 1 byte deliver nothing. The copy gives the listener its own array,
                    // because buffer is reused on the next read.
                    if (len > 1) {
                        listener.getData(Arrays.copyOf(buffer, len & ~1), len & ~1);
                    }
                }
            }
            // The record is freed under the lock, so release() cannot call stop on a record that
            // has already been freed.
            synchronized (this) {
                audioRecord = null;
                rec.release();
            }
            // Fires onStop when the loop ended because a read failed. After a normal stop this
            // call returns at once.
            stop();
        }, "soe-recorder").start();
    }

    /**
     * Ends recording and calls onStop at once, after any getData in progress. Further calls do
     * nothing.
     */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            running = false;
        }
        listener.onStop();
    }

    /**
     * Stops the microphone; the recording thread frees it once its last read returns.
     */
    public synchronized void release() {
        if (audioRecord != null) {
            audioRecord.stop();
        }
    }

    public interface Listener {
        void getData(byte[] audio, int len);

        void onStart();

        void onStop();
    }
}
