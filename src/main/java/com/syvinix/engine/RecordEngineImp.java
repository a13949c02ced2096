/*
 * Abstract base for speech-recording evaluation engines that keeps the shared session state:
 * callback, type, option bits, record path, state and reference sentences. The start methods store
 * the session settings and, when the CONTENT_CONVERT bit is set, parse the reference text. Parsing
 * strips inline markers like "(s:1)" and records, for each marker, the word position and length in
 * the cleaned sentence together with the digit. Callers run checkSanity before starting.
 * stopRecord arms a timeout that cancels the session and reports a network error unless
 * cancelTimeoutRunnable runs first. Errors reach the callback through reportError, which returns
 * the state to idle; subclasses supply the engine-specific abstract members.
 */
package com.syvinix.engine;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.syvinix.utils.DataConversionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RecordEngineImp {
    public static final int CHIVOX_ALPHA = 8;
    public static final int CHIVOX_FREEDOM = 9;
    /**
     * The start methods compare type against CHIVOX_ORAL_ANSWER (5): values below 5 are
     * single-text types and 5 to 7 are multi-text answers. CHIVOX_ALPHA (8) is grouped with the
     * single-text types in some methods, so the numeric order of these constants matters.
     */
    public static final int CHIVOX_ORAL_ANSWER = 5;
    public static final int CHIVOX_ORAL_ANSWER_LONG = 6;
    public static final int CHIVOX_ORAL_ANSWER_PIC = 7;
    public static final int CHIVOX_PARAGRAPH = 1;
    public static final int CHIVOX_SENTENCE = 0;
    public static final int CHIVOX_SENTENCE_CHILD = 3;
    public static final int CHIVOX_WORD = 2;
    public static final int CHIVOX_WORD_CHILD = 4;
    /**
     * Bit flag tested with "&" on the option argument. Any option with bit 4 set, such as 4 or 6,
     * turns on parsing of the reference text.
     */
    public static final int CONTENT_CONVERT = 4;
    public static final int NUMBER_CONVERT = 2;
    public static final int STATE_EVALUATING = 2;
    public static final int STATE_IDLE = 0;
    public static final int STATE_INVALID = -1;
    public static final int STATE_RECORDING = 1;
    public static final int VAD_DISABLE = -1;
    /**
     * Directory for recordings under external storage, created in init if absent and emptied by
     * cleanCache.
     */
    public File mBaseDir;
    /**
     * Delay in milliseconds before the stopRecord timeout fires. It defaults to 20000 and can only
     * be raised.
     */
    private int mCallbackTimeout;
    public RecordCallback mCallback;
    public Context mContext;
    public RecordEngineFactory.RecordEngineType mEngineType;
    /**
     * Non-null exactly while a timeout is armed; stopRecord uses this to refuse arming a second
     * one.
     */
    private Handler mTimeoutHandler;
    /**
     * Created lazily on first use. Handler() binds to the calling thread's Looper, so the first
     * reportErrorDelayed call must come from a thread that has one.
     */
    private Handler mDelayedHandler;
    private Runnable mTimeoutRunnable;

    public boolean offlineEngine;
    public int mOption;
    public String mPhonetic = "";
    public String mRecordFilePath;
    /**
     * Parsed reference sentences for the current session, created lazily and cleared at each
     * start.
     */
    public ArrayList<StressToneSentence> mSentenceArray;

    /**
     * Volatile because timeout and delayed-error callbacks on handler threads write it while other
     * code reads it.
     */
    public volatile int mState;
    public String mUid;
    public int mType;
    public boolean mVad;
    public final String TAG = "SpeechEngine";
    private Pattern mRhythmPattern = Pattern.compile(PhoneticSymbol.RHYTHM_PATTERN);
    public boolean mProductEnv = true;


    /**
     * init runs last, after all fields are assigned, but it uses only the context argument.
     */
    public RecordEngineImp(Context context, String uid, RecordEngineFactory.RecordEngineType engineType, boolean productEnv, RecordCallback callback) {
        this.mContext = context;
        this.mUid = uid;
        this.mCallback = callback;
        this.mEngineType = engineType;
        this.mProductEnv = productEnv;
        init(context);
    }

    /**
     * engineType() is a subclass override called from the constructor, so it runs before the
     * subclass's own field initialisers; mProductEnv keeps its default of true.
     */
    public RecordEngineImp(Context context, String uid, RecordCallback callback) {
        this.mContext = context;
        this.mUid = uid;
        this.mCallback = callback;
        this.mEngineType = engineType();
        init(context);
    }

    /**
     * Gate shared by both checkSanity overloads. An engine that is not ready reports error 1000008
     * after 600 ms, and a recording in progress returns false silently. Any other non-idle state,
     * such as evaluating, is cancelled so the new session starts from a clean state.
     */
    private boolean checkEngineSanity() {
        if (!isReady()) {
            reportErrorDelayed(String.format("初使化失败（%s-%s-%s）", engineFlag(), 1000008, "Initialize engine failed"), 1000008, 600L);
            return false;
        } else if (isRecording()) {
            return false;
        } else {
            if (this.mState != STATE_IDLE) {
                cancelRecord();
            }
            return true;
        }
    }

    private int findWordStart(String text, int from) {
        // Clamps the scan to the last valid index. A "from" of -1, which happens when a marker
        // opens the text, skips the loop and gives 0.
        int scanStart = text.length() - 1;
        if (scanStart > from) {
            scanStart = from;
        }
        for (int index = scanStart; index >= 0; index--) {
            if (text.charAt(index) == ' ') {
                return index + 1;
            }
        }
        return 0;
    }

    private void init(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        this.mBaseDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + (packageName + "/files/record"));
        this.mCallbackTimeout = 20000;
        if (!this.mBaseDir.exists()) {
            this.mBaseDir.mkdirs();
        }
        // Fires only if cancelTimeoutRunnable is not called within mCallbackTimeout after
        // stopRecord. It cancels the recording, reports error 1000005, then clears mTimeoutHandler
        // so a later stopRecord can arm a new timeout.
        this.mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                RecordEngineImp.this.cancelRecord();
                RecordEngineImp.this.reportError(String.format("网络不佳，请切换到更流畅的网络环境（%s-%s-%s）", RecordEngineImp.this.engineFlag(), 1000005, "评测网络超时(ENGINE ERR)"), 1000005);
                RecordEngineImp.this.mTimeoutHandler = null;
            }
        };
    }

    private void parse(String text) {
        String normalized = text.replaceAll(PhoneticSymbol.BRACKET_PATTERN, "(").replaceAll(PhoneticSymbol.SPACE_PATTERN, " ");
        if (!normalized.contains("s:") && !normalized.contains("t:") && !normalized.contains("g:") && !normalized.contains("c:") && !normalized.contains("z:") && !normalized.contains("p:")) {
            this.mSentenceArray.add(new StressToneSentence(normalized.replaceAll("\\u00a0", " ")));
            return;
        }
        // Each marker such as "(s:1)" yields the word start in the marker-free text,
        // the word length and the single digit after the colon.
        Matcher matcher = this.mRhythmPattern.matcher(normalized);
        StressToneSentence stressToneSentence = new StressToneSentence(null);
        int offset = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int wordStart = findWordStart(normalized, start - 1);
            String group = matcher.group();
            // One marker can carry several letters, such as "(s:1,t:2)", and each letter found
            // adds an entry for the same word to its own list. Only the first occurrence of each
            // letter counts.
            int stressIndex = group.indexOf("s:");
            if (stressIndex != -1) {
                XYZ stress = new XYZ();
                stress.x = wordStart - offset;
                stress.y = start - wordStart;
                // Only the single character right after the colon is read, so "(s:12)" is parsed
                // from "1" alone.
                stress.z = DataConversionUtils.convertToInt(group.substring(stressIndex + 2, stressIndex + 3), 1);
                stressToneSentence.stressArray.add(stress);
            }
            int toneIndex = group.indexOf("t:");
            if (toneIndex != -1) {
                XYZ tone = new XYZ();
                tone.x = wordStart - offset;
                tone.y = start - wordStart;
                tone.z = DataConversionUtils.convertToInt(group.substring(toneIndex + 2, toneIndex + 3), 1);
                stressToneSentence.toneArray.add(tone);
            }
            int senseIndex = group.indexOf("g:");
            if (senseIndex != -1) {
                XYZ sense = new XYZ();
                sense.x = wordStart - offset;
                sense.y = start - wordStart;
                sense.z = DataConversionUtils.convertToInt(group.substring(senseIndex + 2, senseIndex + 3), 1);
                stressToneSentence.senseArray.add(sense);
            }
            int liaisonIndex = group.indexOf("c:");
            if (liaisonIndex != -1) {
                XYZ liaison = new XYZ();
                liaison.x = wordStart - offset;
                liaison.y = start - wordStart;
                liaison.z = DataConversionUtils.convertToInt(group.substring(liaisonIndex + 2, liaisonIndex + 3), 1);
                stressToneSentence.liaisonArray.add(liaison);
            }
            int zIndex = group.indexOf("z:");
            if (zIndex != -1) {
                XYZ symbolZ = new XYZ();
                symbolZ.x = wordStart - offset;
                symbolZ.y = start - wordStart;
                symbolZ.z = DataConversionUtils.convertToInt(group.substring(zIndex + 2, zIndex + 3), 1);
                stressToneSentence.symbolsZArray.add(symbolZ);
            }
            int pIndex = group.indexOf("p:");
            if (pIndex != -1) {
                XYZ symbolP = new XYZ();
                symbolP.x = wordStart - offset;
                symbolP.y = start - wordStart;
                symbolP.z = DataConversionUtils.convertToInt(group.substring(pIndex + 2, pIndex + 3), 1);
                stressToneSentence.symbolsPArray.add(symbolP);
            }
            // Adds this marker's length, so later x values point into the sentence with all
            // earlier markers removed.
            offset += matcher.end() - start;
        }
        // Replacing a non-breaking space with a space keeps the length unchanged, so the positions
        // computed above still hold.
        stressToneSentence.sentence = normalized.replaceAll(PhoneticSymbol.RHYTHM_PATTERN, "").replaceAll("\\u00a0", " ");
        this.mSentenceArray.add(stressToneSentence);
    }

    /**
     * One entry per input text, in list order.
     */
    private void parseArray(List<String> texts) {
        if (this.mSentenceArray == null) {
            this.mSentenceArray = new ArrayList<>();
        }
        this.mSentenceArray.clear();
        for (String text : texts) {
            parse(text);
        }
    }

    /**
     * With the callback dropped, reportError does nothing, and reportErrorDelayed no longer posts.
     */
    public void cancelCallBack() {
        if (this.mCallback != null) {
            this.mCallback = null;
        }
    }

    public abstract void cancelRecord();

    /**
     * Synchronized so that disarming and clearing mTimeoutHandler happen as one step.
     */
    public synchronized void cancelTimeoutRunnable() {
        if (this.mTimeoutHandler != null) {
            this.mTimeoutHandler.removeCallbacks(this.mTimeoutRunnable);
            this.mTimeoutHandler = null;
        }
    }

    /**
     * A null or whitespace-only text reports 1000001 after 600 ms.
     */
    public boolean checkSanity(String text) {
        if (!checkEngineSanity()) {
            return false;
        }
        if (text == null || TextUtils.isEmpty(text.trim())) {
            reportErrorDelayed(String.format("TEXT_ERR（%s-%s-%s）", engineFlag(), 1000001, "TEXT EMPTY"), 1000001, 600L);
            return false;
        }
        return true;
    }

    /**
     * Checks only the total length, so a list holding just " " passes, while an empty list, null
     * or all-empty strings report 1000002.
     */
    public boolean checkSanity(List<String> texts) {
        if (!checkEngineSanity()) {
            return false;
        }
        if (texts != null && texts.size() > 0) {
            int totalLength = 0;
            for (String text : texts) {
                totalLength += text.length();
            }
            if (totalLength <= 0) {
                reportErrorDelayed(String.format("TEXT_ERR（%s-%s-%s）", engineFlag(), 1000002, "TEXT EMPTY"), 1000002, 600L);
                return false;
            }
            return true;
        }
        reportErrorDelayed(String.format("TEXT_ERR（%s-%s-%s）", engineFlag(), 1000002, "TEXT EMPTY"), 1000002, 600L);
        return false;
    }

    /**
     * Deletes the entries directly inside mBaseDir on a new thread. File.delete does not remove a
     * non-empty subdirectory.
     */
    public void cleanCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] listFiles = RecordEngineImp.this.mBaseDir.listFiles();
                if (listFiles != null && listFiles.length != 0) {
                    for (File file : listFiles) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    public abstract void destroy();

    public abstract boolean isReady();

    public abstract boolean isRecording();

    public abstract String engineName();

    public abstract RecordEngineFactory.RecordEngineType engineType();

    public abstract int engineFlag();

    private void parseString(String text) {
        if (this.mSentenceArray == null) {
            this.mSentenceArray = new ArrayList<>();
        }
        this.mSentenceArray.clear();
        parse(text);
    }

    /**
     * Posts reportError after "time" ms on mDelayedHandler, and only if a callback is set when
     * this is called. The state reads as recording until the report runs and resets it to idle.
     */
    private void reportErrorDelayed(final String message, final int errorCode, long time) {
        if (this.mDelayedHandler == null) {
            this.mDelayedHandler = new Handler();
        }
        this.mState = STATE_RECORDING;
        if (this.mCallback != null) {
            this.mDelayedHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RecordEngineImp.this.reportError(message, errorCode);
                }
            }, time);
        }
    }

    /**
     * The callback is read once into a local, so cancelCallBack running between the check and the
     * call cannot make it null. The state becomes idle only when a callback received the error.
     */
    public void reportError(String message, int errorCode) {
        RecordCallback callback = this.mCallback;
        if (callback != null) {
            callback.onError(message, errorCode, engineType(), this.mType);
            this.mState = STATE_IDLE;
        }
    }

    public abstract void setConnectTimeout(long time);

    /**
     * Values of 20000 or less are ignored. For example, 15000 keeps the current value, and 30000
     * replaces it.
     */
    public void setEngineTimeOut(int time) {
        if (time > 20000) {
            this.mCallbackTimeout = time;
        }
    }

    public void setListener(RecordCallback callback) {
        this.mCallback = callback;
    }

    public void setPhonetic(String phonetic) {
        this.mPhonetic = phonetic;
    }

    public abstract void setResponseTimeout(long time);

    /**
     * Does nothing here; the same holds for the next three setters.
     */
    public void setScoreAdjust(float adjust) {
    }

    public void setServiceType(String serviceType) {
    }

    public void setUid(String uid) {
        this.mUid = uid;
    }

    public void setVad(boolean vad) {
    }

    public void setVadTime(int beginTime, int endTime) {
    }

    /**
     * A type below 5, or 8, is kept; anything else becomes 0, so 6 gives 0. The explicit clear
     * matters when bit 4 is off, so sentences from an earlier session do not survive.
     */
    public void startRecord(String text, String recordFilePath, float score, float speed, int type, int option) {
        this.mRecordFilePath = recordFilePath;
        this.mType = CHIVOX_SENTENCE;
        if (type < CHIVOX_ORAL_ANSWER || type == CHIVOX_ALPHA) {
            this.mType = type;
        }

        this.mOption = option;
        if (this.mSentenceArray != null) {
            this.mSentenceArray.clear();
        }
        if ((option & CONTENT_CONVERT) != 0) {
            parseString(text);
        }
    }

    /**
     * Like the text startRecord, except that type 8 also falls back to 0.
     */
    public void startRecordFile(String text, String recordFilePath, float score, float speed, int type, int option) {
        this.mRecordFilePath = recordFilePath;
        this.mType = CHIVOX_SENTENCE;
        if (type < CHIVOX_ORAL_ANSWER) {
            this.mType = type;
        }

        this.mOption = option;
        if (this.mSentenceArray != null) {
            this.mSentenceArray.clear();
        }
        if ((option & CONTENT_CONVERT) != 0) {
            parseString(text);
        }
    }

    /**
     * No reference text is parsed and mOption keeps its previous value.
     */
    public void startRecordFreedom(String recordFilePath, float score, float speed, int option) {
        this.mRecordFilePath = recordFilePath;
        this.mType = CHIVOX_FREEDOM;
        if (this.mSentenceArray != null) {
            this.mSentenceArray.clear();
        }
    }

    /**
     * Arms the timeout only with a non-null handler, while recording, and when none is already
     * armed, so repeated calls do not stack.
     */
    public void stopRecord(Handler handler) {
        if (handler == null || !isRecording() || this.mTimeoutHandler != null) {
            return;
        }
        this.mTimeoutHandler = handler;
        this.mTimeoutHandler.postDelayed(this.mTimeoutRunnable, this.mCallbackTimeout);
    }

    public void uploadOfflineRecords() {
    }

    /**
     * The type is stored unchecked. Parsing ignores the option bits: types 5 and up except 8 parse
     * every text, and others parse only the first, which requires a non-empty list.
     * mRecordFilePath is not updated here.
     */
    public void uploadPcmAndEvaluate(boolean flag, List<String> texts, List<String> secondTexts, List<String> thirdTexts, String path, int type, float score, float speed) {
        this.mType = type;
        if (this.mSentenceArray != null) {
            this.mSentenceArray.clear();
        }
        if (type >= CHIVOX_ORAL_ANSWER && type != CHIVOX_ALPHA) {
            parseArray(texts);
        } else {
            parseString(texts.get(0));
        }
    }

    /**
     * Types below 5, and 8, fall back to CHIVOX_ORAL_ANSWER.
     */
    public void startRecord(List<String> texts, List<String> secondTexts, String recordFilePath, float score, float speed, int type, int option) {
        this.mRecordFilePath = recordFilePath;
        this.mType = CHIVOX_ORAL_ANSWER;
        if (type >= CHIVOX_ORAL_ANSWER && type != CHIVOX_ALPHA) {
            this.mType = type;
        }
        this.mOption = option;
        if (this.mSentenceArray != null) {
            this.mSentenceArray.clear();
        }
        if ((option & CONTENT_CONVERT) != 0) {
            parseArray(texts);
        }
    }

    /**
     * Unlike the overload above, this one keeps 8 and 9 as given; only types below 5 fall back to
     * 5.
     */
    public void startRecord(List<String> texts, List<String> secondTexts, List<String> thirdTexts, String recordFilePath, float score, float speed, int type, int option) {
        this.mRecordFilePath = recordFilePath;
        this.mType = CHIVOX_ORAL_ANSWER;
        if (type >= CHIVOX_ORAL_ANSWER) {
            this.mType = type;
        }
        this.mOption = option;
        if (this.mSentenceArray != null) {
            this.mSentenceArray.clear();
        }
        if ((option & CONTENT_CONVERT) != 0) {
            parseArray(texts);
        }
    }

    /**
     * Marker record from parse: x is the word's start in the marker-free sentence, y is its
     * length, and z is the digit after the colon.
     */
    public class XYZ {
        public int x;
        public int y;
        public int z;

        public XYZ() {
        }
    }

    /**
     * One reference sentence with its markers removed, plus one list per marker letter: s stress,
     * t tone, g sense, c liaison, p and z the symbol lists.
     */
    public class StressToneSentence {
        public String sentence;
        public ArrayList<XYZ> stressArray;
        public ArrayList<XYZ> senseArray;
        public ArrayList<XYZ> liaisonArray;
        public ArrayList<XYZ> toneArray;
        public ArrayList<XYZ> symbolsPArray;
        public ArrayList<XYZ> symbolsZArray;

        public StressToneSentence(String sentence) {
            this.sentence = sentence;
            this.stressArray = new ArrayList<>();
            this.toneArray = new ArrayList<>();
            this.senseArray = new ArrayList<>();
            this.liaisonArray = new ArrayList<>();
            this.symbolsPArray = new ArrayList<>();
            this.symbolsZArray = new ArrayList<>();
        }
    }
}
