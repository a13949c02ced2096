/*
 * Records microphone audio straight into a WAV file and reports start, write errors, finish or
 * cancel to a JustRecordCallback. startRecord opens the file and starts a new Recorder. The
 * recorder's listener writes each chunk, and its onStop closes the file and reports the outcome.
 * stopRecord and cancelRecord end the recording through the shared mRecorder field, and mCancelled
 * tells onStop which outcome to report. getChannel only reads a saved preference and shares no
 * state with the recording.
 */
package justrecord;

import android.content.Context;

import com.selrarel.speech_eval_sdk.Recorder;
import com.selrarel.speech_eval_sdk.WavUtils;
import com.syvinix.engine.JustRecordCallback;
import com.syvinix.utils.ContextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Plain recording without evaluation: the SDK's Recorder (16 kHz mono PCM) written into the WAV
 * file path/name. It also reads the app channel kept in the shared preferences.
 */
public class JustRecordManager {
    public static final String PREFS_NAME = "just_record";
    public static final String KEY_CHANNEL = "channel";
    private static final JustRecordManager INSTANCE = new JustRecordManager();

    /**
     * Holds only the most recently started recorder. stopRecord clears it, so a second stop or
     * cancel does nothing.
     */
    private Recorder mRecorder;
    private boolean mCancelled;

    public static JustRecordManager getInstance() {
        return INSTANCE;
    }

    /**
     * The saved channel, or null when none was saved.
     */
    public static String getChannel(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CHANNEL, null);
    }

    /**
     * Records into path/name until stopRecord or cancelRecord. Without a path nothing starts: the
     * caller has reported that already.
     */
    public synchronized void startRecord(final String name, String path, final JustRecordCallback callback) {
        if (path == null) {
            return;
        }
        final File file = new File(path, name);
        final RandomAccessFile wav;
        try {
            // The folder must exist before fopen. A failed mkdirs is not checked here; it surfaces
            // as fopen's exception, which goes to onErrorJustRecord.
            file.getParentFile().mkdirs();
            wav = WavUtils.fopen(file.getPath());
        } catch (Exception e) {
            callback.onErrorJustRecord(String.valueOf(e));
            return;
        }
        // Reset before starting, so a cancel left over from an earlier recording does not make
        // this one be deleted.
        mCancelled = false;
        final Recorder recorder = new Recorder(ContextUtils.getContext());
        mRecorder = recorder;
        recorder.start(new Recorder.Listener() {
            @Override
            public void getData(byte[] audio, int len) {
                try {
                    // A failed write is reported for that chunk only, and recording carries on.
                    wav.write(audio, 0, len);
                } catch (IOException e) {
                    callback.onErrorJustRecord(String.valueOf(e));
                }
            }

            @Override
            public void onStart() {
                callback.onStartJustRecord(file.getPath(), name);
            }

            @Override
            public void onStop() {
                recorder.release();
                try {
                    // If closing fails, that error is the only report: neither finish nor cancel
                    // follows.
                    WavUtils.fclose(wav);
                } catch (Exception e) {
                    callback.onErrorJustRecord(String.valueOf(e));
                    return;
                }
                if (mCancelled) {
                    file.delete();
                    callback.onCancelJustRecord(true, name);
                } else {
                    callback.onFinishJustRecord(file.getPath(), file.length(), name);
                }
            }
        });
    }

    public synchronized void stopRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    public synchronized void cancelRecord() {
        // Set before stopping, so that onStop, which reads it after closing the file, deletes the
        // file and reports a cancel instead of a finish.
        mCancelled = true;
        stopRecord();
    }
}
