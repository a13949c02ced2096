/*
 * Adapts the SpeechEval SDK to the RecordEngineImp contract. init creates the SDK instance and
 * logs in, and engineInitState later sets mReady from the outcome. Each startRecord variant checks
 * its texts and runs the base-class logic, then calls evaluate. evaluate builds the JSON
 * parameters from mType and either starts a live recorder or evaluates a file. Every SDK callback
 * is posted to the main looper, where mState, the timeout runnable and mCallback are read and
 * changed. A session ends with onResult or onError, and both return mState to STATE_IDLE.
 */
package com.syvinix.engine.selrarel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selrarel.speech_eval_sdk.ErrorCodes;
import com.selrarel.speech_eval_sdk.SpeechEval;
import com.syvinix.engine.RecordCallback;
import com.syvinix.engine.RecordEngineFactory;
import com.syvinix.engine.RecordEngineImp;
import com.syvinix.engine.RecordResult;
import com.syvinix.utils.DataConversionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Selrarel engine: evaluates online through the bundled speech evaluation SDK and turns its
 * results into RecordResults with SelrarelJsonParser. The SDK reports from its own threads; every
 * event is handed to the main looper, where the engine's state and callbacks live.
 */
public class SelrarelRecordEngine extends RecordEngineImp implements SpeechEval.Listener {
    /**
     * Posted messages run in the order they were posted, so the caller hears events in the order
     * the SDK raised them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until init. setConnectTimeout, setResponseTimeout and every start path call it
     * directly, so init must come first.
     */
    private SpeechEval mSpeechEval;
    /**
     * Becomes true only after engineInitState reports the success code, and destroy clears it.
     * Until it is true, onError drops the SDK's errors.
     */
    private boolean mReady;

    public SelrarelRecordEngine(Context context, String uid, boolean productEnv, RecordCallback callback) {
        super(context, uid, RecordEngineFactory.RecordEngineType.kSelrarel, productEnv, callback);
    }

    /**
     * Logs in to the online service; the outcome arrives as onPrepared or onError.
     */
    public void init(String appId, String appSecret) {
        // The listener is set before init so that the login outcome delivered through
        // engineInitState can reach this engine.
        mSpeechEval = SpeechEval.createInstance(mContext);
        mSpeechEval.setListener(this);
        mSpeechEval.setInitLanguageEn(SpeechEval.InitSettingOnline.OralOnLine);
        mSpeechEval.init(appId, appSecret, mUid);
    }

    @Override
    public void startRecord(String text, String recordFilePath, float score, float speed, int type, int option) {
        // When checkSanity refuses the text, nothing is started and the SDK is not touched.
        if (!checkSanity(text)) {
            return;
        }
        // Runs before evaluate, which reads the session fields mType, mSentenceArray and
        // mRecordFilePath.
        super.startRecord(text, recordFilePath, score, speed, type, option);
        List<String> texts = new ArrayList<>();
        // The single text is wrapped in a list so that every start path shares the list-based
        // evaluate.
        texts.add(text);
        evaluate(texts, null);
    }

    @Override
    public void startRecord(List<String> texts, List<String> secondTexts, List<String> thirdTexts, String recordFilePath, float score, float speed, int type, int option) {
        if (!checkSanity(texts)) {
            return;
        }
        super.startRecord(texts, secondTexts, thirdTexts, recordFilePath, score, speed, type, option);
        // secondTexts and thirdTexts go only to the base class; the request to the SDK uses texts
        // alone.
        evaluate(texts, null);
    }

    @Override
    public void startRecordFreedom(String recordFilePath, float score, float speed, int option) {
        super.startRecordFreedom(recordFilePath, score, speed, option);
        // Free speaking sends an empty list. evaluate adds no refText when mType is
        // CHIVOX_FREEDOM, so the empty list is never indexed there.
        evaluate(new ArrayList<String>(), null);
    }

    /**
     * Evaluates the WAV file at path instead of a live recording.
     */
    @Override
    public void uploadPcmAndEvaluate(boolean flag, List<String> texts, List<String> secondTexts, List<String> thirdTexts, String path, int type, float score, float speed) {
        // Types from 5 upward, except 8, check the whole list. The others check only the first
        // text, and a null or empty list is checked as null. For example, type 6 checks every
        // text, while type 8 or type 2 checks only texts.get(0).
        boolean textsOk = type >= 5 && type != 8 ? checkSanity(texts)
                : checkSanity(texts == null || texts.isEmpty() ? null : texts.get(0));
        if (!textsOk) {
            return;
        }
        super.uploadPcmAndEvaluate(flag, texts, secondTexts, thirdTexts, path, type, score, speed);
        // Replaces the saved-file path with the input file, so onResult reports the path of the
        // file that was evaluated.
        mRecordFilePath = path;
        evaluate(texts, path);
    }

    /**
     * Sends the request for mType: open modes get the texts as answers, the others the reference
     * text (marker-free when the markers were parsed). A null wavPath records live.
     */
    private void evaluate(List<String> texts, String wavPath) {
        JSONObject params = new JSONObject();
        try {
            // Types from CHIVOX_ORAL_ANSWER to CHIVOX_ORAL_ANSWER_PIC send every text as an
            // accepted answer, each wrapped as an object. Two texts a and b give answer
            // [{"text":"a"},{"text":"b"}].
            if (mType >= CHIVOX_ORAL_ANSWER && mType <= CHIVOX_ORAL_ANSWER_PIC) {
                params.put("mode", SelrarelJsonParser.getOpenMode(mType).toString());
                JSONArray answers = new JSONArray();
                for (String text : texts) {
                    answers.put(new JSONObject().put("text", text));
                }
                params.put("answer", answers);
            } else {
                params.put("mode", SelrarelJsonParser.getSimpleMode(mType).toString());
                if (mType != CHIVOX_FREEDOM) {
                    // When mSentenceArray holds parsed sentences, the first sentence is sent
                    // instead of the raw text. Otherwise texts.get(0) is used, so a mode other
                    // than free speaking needs at least one text.
                    boolean parsed = mSentenceArray != null && !mSentenceArray.isEmpty();
                    params.put("refText", parsed ? mSentenceArray.get(0).sentence : texts.get(0));
                }
            }
        } catch (JSONException e) {
            // A JSON error is reported with code 1000001, and nothing reaches the SDK.
            reportError(e.toString(), 1000001);
            return;
        }
        // The parameters are set before either start call, so both live and file evaluation use
        // them.
        mSpeechEval.setParamsJson(params);
        if (wavPath == null) {
            mState = STATE_RECORDING;
            // Live audio is saved to mRecordFilePath while it is captured.
            mSpeechEval.setAudioSavePath(mRecordFilePath);
            mSpeechEval.start(mSpeechEval.createRecorder());
        } else {
            // File evaluation has no recording phase, so the state goes straight to evaluating,
            // and stopRecord then does nothing.
            mState = STATE_EVALUATING;
            mSpeechEval.start(wavPath);
        }
    }

    @Override
    public void stopRecord(Handler handler) {
        // Only a live recording can be stopped; calls in file mode or while idle are ignored.
        if (!isRecording()) {
            return;
        }
        super.stopRecord(handler);
        mState = STATE_EVALUATING;
        // stop only ends the capture; the score arrives later through onResult or onError.
        mSpeechEval.stop();
    }

    @Override
    public void cancelRecord() {
        // The timeout runnable is cancelled first, so it cannot fire for a session that is being
        // dropped.
        cancelTimeoutRunnable();
        // The SDK cancel is skipped while idle or before init, but the state becomes idle in every
        // case.
        if (mSpeechEval != null && mState != STATE_IDLE) {
            mSpeechEval.cancel();
        }
        mState = STATE_IDLE;
    }

    @Override
    public void destroy() {
        if (mSpeechEval != null) {
            mSpeechEval.destroy();
        }
        // isReady then reports false until a later init succeeds again.
        mReady = false;
    }

    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public boolean isRecording() {
        return mState == STATE_RECORDING;
    }

    @Override
    public String engineName() {
        return DataConversionUtils.getEngineName(engineType());
    }

    @Override
    public RecordEngineFactory.RecordEngineType engineType() {
        return RecordEngineFactory.RecordEngineType.kSelrarel;
    }

    @Override
    public int engineFlag() {
        // Matches the Selrarel flag in DataConversionUtils.getEngineType and is the first number
        // in the error strings this engine builds.
        return 4;
    }

    @Override
    public void setConnectTimeout(long time) {
        mSpeechEval.setConnectTimeout((int) time);
    }

    @Override
    public void setResponseTimeout(long time) {
        mSpeechEval.setResponseTimeout((int) time);
    }

    @Override
    public void engineInitState(String errCode, String errMsg) {
        // Runs on the main looper. Success means errCode equals the code of ErrorCodes.success.
        // Any other code reports error 1000008 with a message shaped like (4-1000008-errMsg). On
        // success with no callback set, nothing is reported.
        mMainHandler.post(() -> {
            mReady = ErrorCodes.success.getCode().equals(errCode);
            RecordCallback callback = mCallback;
            if (mReady && callback != null) {
                callback.onPrepared(engineType(), System.currentTimeMillis());
            } else if (!mReady) {
                reportError(String.format("初使化失败（%s-%s-%s）", engineFlag(), 1000008, errMsg), 1000008);
            }
        });
    }

    /**
     * Errors before the engine is ready are summed up by engineInitState.
     */
    @Override
    public void onError(String taskId, String errCode, String errMsg) {
        mMainHandler.post(() -> {
            // mReady is read on the main thread, after any engineInitState posted earlier has run,
            // so the login outcome is settled before this check.
            if (!mReady) {
                return;
            }
            cancelTimeoutRunnable();
            mState = STATE_IDLE;
            // The message carries flag 4, the SDK code and the SDK text. The numeric code comes
            // from convertToInt, so "40001" gives 40001 and "E1" gives 0.
            reportError(String.format("评测失败（%s-%s-%s）", engineFlag(), errCode, errMsg), DataConversionUtils.convertToInt(errCode, 0));
        });
    }

    @Override
    public void onResult(String result, boolean isOnline) {
        mMainHandler.post(() -> {
            // The session is ended before the caller hears the result: the timeout is cancelled
            // and the state is idle. A new session can therefore start from inside the callback.
            cancelTimeoutRunnable();
            mState = STATE_IDLE;
            // Parsing uses mType and mSentenceArray as they stand on the main thread when this
            // task runs.
            RecordResult recordResult = SelrarelJsonParser.parse(isOnline, result, mType, mSentenceArray, engineType());
            RecordCallback callback = mCallback;
            if (callback != null) {
                callback.onResult(recordResult, mRecordFilePath, null, null, 0);
            }
        });
    }

    @Override
    public void onStartRecording() {
        mMainHandler.post(() -> {
            RecordCallback callback = mCallback;
            if (callback != null) {
                callback.onStartRecord();
            }
        });
    }

    @Override
    public void onGetVolume(double volume) {
        mMainHandler.post(() -> {
            RecordCallback callback = mCallback;
            if (callback != null) {
                // The volume is truncated toward zero, so 37.9 becomes 37.
                callback.onVolume((int) volume);
            }
        });
    }

    @Override
    public void onWsStart(String taskId) {
        mMainHandler.post(() -> {
            RecordCallback callback = mCallback;
            if (callback != null) {
                // The SDK task id becomes the evaluation id, marked as online.
                callback.onStartEvaluate(taskId, true);
            }
        });
    }

    @Override
    public void onWarning(String taskId, String errCode, String errMsg) {
        mMainHandler.post(() -> {
            RecordCallback callback = mCallback;
            if (callback != null) {
                callback.onWarning(DataConversionUtils.convertToInt(errCode, 0), errMsg, taskId);
            }
        });
    }

    /**
     * Raw audio, realtime results, save notices and stop-sending events are not forwarded to the
     * caller.
     */
    @Override
    public void onGetAudio(byte[] audio) {
    }

    @Override
    public void onRealtimeResult(String result) {
    }

    @Override
    public void onSaveAudioFile(String path) {
    }

    @Override
    public void onStopSending() {
    }
}
