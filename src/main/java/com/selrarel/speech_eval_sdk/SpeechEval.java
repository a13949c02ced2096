/*
 * Runs speech-pronunciation evaluation tasks on Android, sending each task either to the online
 * client (SpeechEvalOnline) or to the native offline engine (SpeechEvalOffline). A caller builds
 * an instance with createInstance, sets a Listener and the language, mode and reference text, and
 * calls init. init runs on a worker thread: it fetches cached or new tokens and unpacks and loads
 * offline models, then reports through engineInitState. Each task then goes start, audio (from a
 * Recorder, a WAV file or feed calls), and stop, with results, warnings and errors returned
 * through the Listener. Shared flags such as isStart, startCalled, cancelCalled, onErrorCalled and
 * timeout tie together the recorder, network and engine callbacks, and a main-looper Handler arms
 * a response timeout after an offline stop. Tokens, offline authorisation codes, the trial start
 * time and the last WAV path are kept through SpUtils, so they outlive the instance.
 */
package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrarel.speech_eval_sdk.auth.Auth;
import com.selrarel.speech_eval_sdk.auth.HmacSha1Signature;
import com.selrarel.speech_eval_sdk.auth.Rsp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.PermissionCompat;

/**
 * 语音评测SDK <br><br>
 * <p>
 * #### 语音评测流程<br>
 * 1. 初始化：创建SDK实例<br>
 * 2. 开始录音：start<br>
 * 3. 发送音频数据：通过Recorder<br>
 * &nbsp; - 自动发送：create + start <br>
 * &nbsp; - 自动发送：start(Recorder)<br>
 * 4. 接收结果：<br>
 * &nbsp; - 流式结果：onRealtimeResult<br>
 * &nbsp; - 最终结果：onResult<br>
 * 5. 结束录音并获取结果：stop<br>
 * 6. 取消当前评测：cancel<br>
 * 7. 释放资源：destroy<br>
 */
public class SpeechEval {
    /**
     * Block size in bytes used when streaming a WAV file into feed. At the only allowed format, 16
     * kHz 16-bit mono (32 bytes per ms), 1920 bytes is 60 ms of audio.
     */
    private static final int LEN = 1920;
    /**
     * Upper bound on refText length, counted in Java chars, for chapter-like modes;
     * validRefTextLength picks this limit or one of the three below by mode.
     */
    public static final int MAX_CHAR_CHAPTER = 10000;
    public static final int MAX_CHAR_PHONEME = 100;
    public static final int MAX_CHAR_SENTENCE = 300;
    public static final int MAX_CHAR_WORD = 100;
    public static final String VERSION = "1.2.10.8";
    private static final boolean generateVersionTxt = false;
    /**
     * Static, so it is shared by every instance; stop sets it true and the start entry points set
     * it false.
     */
    public static boolean stopAudio;
    /**
     * Static and shared by every instance in the process: the private start returns early while it
     * is true, stop returns early while it is false, and errors and cancel clear it.
     */
    public static boolean startCalled;

    static {
        // The native library must be loaded before any JNIImpl call, and the constructor already
        // calls JNIImpl.getVersionJson.
        System.loadLibrary("speech-eval-sdk");
        stopAudio = false;
        startCalled = false;
    }

    private String WavPath;
    private String appId;
    private String appSecret;
    /**
     * audioLenInMs, together with startTime and stopTime, feeds the real-time-factor printout in
     * printRTF when print is on.
     */
    public long audioLenInMs;
    /**
     * Count of bytes passed to offlineSetData since the last offline start or stop; doStop treats
     * zero as a task that received no audio at all.
     */
    private int dataLen;
    private String initlangtype;
    private String langtype;
    public long lastPktTime;
    /**
     * Path of the last saved WAV, set by stopSave only when renameWavFile is on, and then renamed
     * by rename once a result arrives.
     */
    private String lastWavPath;
    public Listener listener;
    private MediaPlayer mediaPlayer;
    private String modelPath;
    /**
     * Written during the archive scan in deleteAndDecompress; true only once a matching .tar.gz
     * has been found and unpacked.
     */
    private boolean modelfiles;
    /**
     * When set, an offline volume-too-low result is reported as errAudioEmpty, because no bytes
     * were fed at all.
     */
    private boolean offLineAudioLengthZero;
    /**
     * Open stream to the raw PCM file that startSave creates and saveAudio appends to; stopSave
     * closes it and turns the file into a WAV.
     */
    private FileOutputStream os;
    private File pcmFile;
    public PlayBackListener playListener;
    /**
     * recorder and recorder1 point to the same last Recorder made by createRecorder; while a task
     * runs, createRecorder returns recorder1 instead of replacing it.
     */
    private Recorder recorder;
    private Recorder recorder1;
    private boolean renameWavFile;
    /**
     * Set when checkParams rejects a task; feed then drops all audio until the next start clears
     * it.
     */
    private boolean startError;
    public long startTime;
    public long stopTime;
    private String taskId;
    /**
     * Set by timeoutCallback; offlineOnResult then discards a result that arrives after the
     * timeout error was reported.
     */
    private boolean timeout;
    /**
     * True when audio comes from an SDK Recorder. It decides whether stop stops the recorder or
     * calls doStop, whether cancel stops the recording or only marks the task cancelled, and
     * whether PCM is saved.
     */
    private boolean useSdkRecorder;
    private String userId;
    public final Params params = new Params();
    private boolean saveAudio = true;
    /**
     * Playback state: true when no MediaPlayer is playing, so playback creates a new player; false
     * while playing, so playback only reports progress.
     */
    private boolean isStop = true;
    private boolean startSaveSuccess = false;
    private String audioSavePath = null;
    /**
     * Once set, results, realtime results and most warnings and errors for the current task are
     * dropped; every start path clears it again.
     */
    private boolean cancelCalled = false;
    /**
     * Makes the audio-too-long warning and its stop happen once per task, though both the engine
     * callback and the setData return code can trigger it.
     */
    public boolean onAudioTooLongCalled = false;
    private final SpeechEvalOffline offline = new SpeechEvalOffline();
    /**
     * Built during field initialisation, before the constructor body, so the WsListener it gets
     * reads listener and the other fields only when its callbacks fire.
     */
    private final SpeechEvalOnline online = new SpeechEvalOnline(this, getWsListener());
    /**
     * Chooses the id that errors carry: true after an offline start reached the engine (engine id
     * jniTaskIdnew), false when the parameter check failed first (local taskId).
     */
    private boolean offTask = true;
    /**
     * True from startRecording until a result, error or stop clears it; start(Recorder) and
     * createRecorder check it to avoid starting a second recording.
     */
    private boolean isStart = false;
    private boolean loaded = false;
    /**
     * jniTaskId and jniTaskIdZh are put into English and Chinese offline realtime results;
     * jniTaskIdnew is the offline id that getTaskId returns.
     */
    public String jniTaskId = "";
    public String jniTaskIdZh = "";
    public String jniPrevTaskId = "";
    public String jniPrevTaskIdZh = "";
    public String jniTaskIdnew = "";
    public boolean print = false; // DEBUG
    public boolean sleep = false; // DEBUG
    /**
     * Guard for offline model loading in init: cleared before copyModel and offlineInit and set
     * again afterwards, so while it is false other offline load steps are skipped.
     */
    private Boolean initBol = Boolean.TRUE;
    /**
     * initEn and initZn are set after an offline model load attempt for that language, whatever
     * its result; checkParamsJson refuses offline tasks in a language whose flag is still false.
     */
    private Boolean initEn = Boolean.FALSE;
    private Boolean initZn = Boolean.FALSE;
    /**
     * True only when a mixed-mode offline load returned "00000"; passed to online.start, and it
     * stops the offline saveAudio callback from writing PCM.
     */
    private Boolean initOralTypeMixedEn = Boolean.FALSE;
    private Boolean initOralTypeMixedZn = Boolean.FALSE;
    /**
     * Per-language init choice set through setInitLanguageEn and setInitLanguageZn; None makes
     * init skip that language.
     */
    private InitSettingOnline initOnlineEn = InitSettingOnline.None;
    private InitSettingOnline initOnlineZn = InitSettingOnline.None;
    /**
     * Offline authorisation passed to the engine at start; offlineInitOnlineAuth sets it to
     * "error" after one of its listed auth failures.
     */
    private String authCode = "";
    /**
     * Makes each task's first error go to the log once, while the listener still receives every
     * error; start and init clear it.
     */
    private boolean onErrorCalled = false;
    private boolean recorderStarted = false;
    private final Context context;
    /**
     * Bound to the main looper and used here only for the response timeout, so
     * removeTimeoutCallback can clear the whole queue.
     */
    private final Handler handler;
    private final Runnable timeoutCallback;

    /**
     * Prints the engine version JSON with sdkVersion added, or just the SDK version when the
     * engine gives none; malformed engine JSON throws a RuntimeException out of createInstance.
     */
    private SpeechEval(Context context) {
        // 打印SDK和引擎版本
        if (JNIImpl.getVersionJson().isEmpty()) {
            System.out.println("sdkVersion : " + VERSION);
        } else {
            try {
                JSONObject versionJson = new JSONObject(JNIImpl.getVersionJson());
                versionJson.put("sdkVersion", VERSION);
                System.out.println(versionJson.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // 响应超时回调
        timeoutCallback = () -> {
            // Runs responseTimeout seconds after an offline doStop unless a result, error or
            // cancel removes it first. It reports errTimeout only if a listener is set, but marks
            // the timeout either way so a late result is dropped.
            if (listener != null) {
                isStart = false;
                setStartCalled(false);
                onError(ErrorCodes.errTimeout);
            }
            timeout = true;
        };
    }

    /**
     * 初始化SDK <br><br>
     * 参数: <br>
     * - appId: 应用ID（唯一标识）<br>
     * - appSecret: 应用密钥 <br>
     * - userId: 用户ID<br><br>
     * 注意: <br>
     * - 在单独的线程中执行<br>
     * - 未setListener则不启动任务<br>
     * - 每次调用产生新的taskId
     */
    public void init(String appId, String appSecret, String userId) {
        // Work runs on a new single-thread executor because createToken and the offline auth steps
        // block with sleep loops. Without a listener nothing runs and no callback is made.
        Executors.newSingleThreadExecutor().execute(() -> {
                    if (listener == null) {
                        return;
                    }
                    onErrorCalled = false;
                    this.appSecret = appSecret;
                    this.appId = appId;
                    params.setUserId(userId);
                    // Each init makes a new local task id, and each start replaces it again.
                    taskId= UUID.randomUUID().toString();
                    boolean credentialsMissing;
                    // Null or blank (after trim) appId or appSecret counts as missing; it is
                    // reported at once, before any network or model work.
                    if(isEmpty(appId) || isEmpty(appSecret)){
                        credentialsMissing=true;
                    }
                    else{credentialsMissing=false;}
                    ErrorCodes.ErrorCode ret=null;
                    List<ErrorCodes.ErrorCode> initResults=new ArrayList<>();
                    if(credentialsMissing){
                        ErrorCodes.ErrorCode newError=ErrorCodes.newError(ErrorCodes.errOnlineParamAbsent, "appId/appSecret不能为空");
                        listener.engineInitState(newError.getCode(),newError.getMsg());
                        return ;
                    }
                    String tokenJsonString;
                    if(this.initOnlineEn.equals(InitSettingOnline.OraloffLine)&&this.initOnlineZn.equals(InitSettingOnline.OraloffLine)){
                        if(this.initOnlineEn.equals(InitSettingOnline.OralTypeMixed)&&this.initOnlineZn.equals(InitSettingOnline.OralTypeMixed)&&getFreeSpace()<100000000){
                            ErrorCodes.ErrorCode errNoEnoughSpace = ErrorCodes.errNoEnoughSpace;
                            if (listener == null) {
                                return;
                            }
                            listener.engineInitState(errNoEnoughSpace.getCode(), errNoEnoughSpace.getMsg());
                            return ;
                        }
                    }
                    // Cached token JSON for this appId; an empty string means a token must be
                    // requested, and any non-empty value counts as having one.
                    tokenJsonString = SpUtils.getString(context, SpUtils.KEY_TOKEN_JSON + appId);
                    // Online English: request a token only when none is cached, otherwise count
                    // the step as a success.
                    if (this.initOnlineEn.equals(InitSettingOnline.OralOnLine)) {
                        if (tokenJsonString.isEmpty()) {
                            ret = createToken(appId,appSecret,InitEvaluateLanguage.InitenUS.getValue());
                            initResults.add(ret);
                        } else {
                            ret = ErrorCodes.success;
                            initResults.add(ret);
                        }
                    }
                    // Offline English, run only when no other offline load holds initBol:
                    // copyModel first makes the unpacked model match its manifest, then
                    // offlineInit authorises and loads it.
                    if (this.initOnlineEn.equals(InitSettingOnline.OraloffLine) && this.initBol) {
                        this.initBol = false;
                        copyModel(LangType.enUS.getValue());
                        ret = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitenUS.getValue());
                        this.initEn = this.initBol = true;
                        initResults.add(ret);
                    }
                    // Mixed English does both the token step and the offline load; the offline
                    // part sets initOralTypeMixedEn only on code "00000".
                    if (this.initOnlineEn.equals(InitSettingOnline.OralTypeMixed)) {
                        if (tokenJsonString.isEmpty()) {
                            ret = createToken(appId, appSecret, InitEvaluateLanguage.InitenUS.getValue());
                            initResults.add(ret);
                        } else {
                            ret = ErrorCodes.success;
                            initResults.add(ret);
                        }
                        if (this.initBol) {
                            this.initBol = false;
                            copyModel(LangType.enUS.getValue());
                            ret = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitenUS.getValue());
                            if (ret.getCode().equals("00000")){initOralTypeMixedEn=true;}
                            this.initEn = this.initBol = true;
                            initResults.add(ret);
                        }
                    }
                    // The English steps are judged before the Chinese ones run: errEn is their last
                    // error when none of them succeeded.
                    ErrorCodes.ErrorCode errEn = initResults.toString().contains(ErrorCodes.success.toString()) ? null : ret;
                    // Cleared so that the Chinese steps below are judged separately from the
                    // English ones.
                    initResults.clear();
                    // 每次调用，token都要更新
                    tokenJsonString = SpUtils.getString(context, SpUtils.KEY_TOKEN_JSON + appId);
                    // Chinese steps repeat the English ones with zh-cmn-Hans-CN, reusing the same
                    // initBol guard, so the Chinese offline load is skipped while another offline
                    // load holds it.
                    if (this.initOnlineZn.equals(InitSettingOnline.OralOnLine)) {
                        if (tokenJsonString.isEmpty()) {
                            ret= createToken(appId, appSecret, InitEvaluateLanguage.InitzhHans.getValue());
                            initResults.add(ret);
                        } else {
                            ret=ErrorCodes.success;
                            initResults.add(ret);
                        }
                    }
                    if (this.initOnlineZn.equals(InitSettingOnline.OraloffLine) && this.initBol) {
                        this.initBol = false;
                        copyModel(LangType.zhHans.getValue());
                        ret = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitzhHans.getValue());
                        this.initZn = this.initBol = true;
                        initResults.add(ret);
                    }
                    if (this.initOnlineZn.equals(InitSettingOnline.OralTypeMixed)) {
                        if (tokenJsonString.isEmpty()) {
                            ret = createToken(appId, appSecret, InitEvaluateLanguage.InitzhHans.getValue());
                            initResults.add(ret);
                        } else {
                            ret = ErrorCodes.success;
                            initResults.add(ret);
                        }
                        if (this.initBol) {
                            this.initBol = false;
                            copyModel(LangType.zhHans.getValue());
                            ret = offlineInit(appId, appSecret, true, InitEvaluateLanguage.InitzhHans.getValue());
                            if (ret.getCode().equals("00000")){initOralTypeMixedZn=true;}
                            this.initZn = this.initBol = true;
                            initResults.add(ret);
                        }
                    }
                    // If neither language was configured, ret stays null and engineInitState is
                    // not called. Example: English OralOnLine succeeds and Chinese OraloffLine
                    // fails; errEn is null but the Chinese list holds no success, so the Chinese
                    // error is reported.
                    if (ret!=null){
                        // Success is reported when each configured language had a step whose code
                        // is ErrorCodes.success. Otherwise the English error, or else the error
                        // from the last step that ran, is reported.
                        if(errEn == null && (initResults.isEmpty() || (initResults.toString()).contains(ErrorCodes.success.toString()))){
                            // loaded is set in both branches, so destroy also runs after a failed
                            // init.
                            loaded=true;
                            listener.engineInitState(ErrorCodes.success.getCode(), ErrorCodes.success.getMsg());
                        }else{
                            loaded=true;
                            if (errEn != null) ret = errEn;
                            listener.engineInitState(ret.getCode(), ret.getMsg());
                        }
                    }
                }
        );
    }

    /**
     * 销毁语音评测(SDK)，释放内存<br>
     * 未初始化过时不做任何处理<br>
     */
    public void destroy() {
        // Before init has reported, there is no engine state to free.
        if (!loaded) {
            return;
        }
        taskId = "";
        // Only the offline engine is freed here; the online client is not touched.
        offline.finishAll();
    }

    private boolean isEmpty(String str) {
        return null == str || str.trim().isEmpty();
    }

    public void EvaluateLanguageinit(){
    }

    /**
     * Peak loudness on a 0–100 scale from little-endian 16-bit samples; values of 32768 and above
     * are negative and are folded to their magnitude. Example: peak 12800 gives 12800 >> 7 = 100,
     * and 100 / 2.55 ≈ 39.2. len must be even.
     */
    private double calculateVolume(byte[] data, int len) {
        int max = 0;
        for (int i = 0; i < len; i += 2) {
            int value = (data[i] & 0xFF) + ((data[i + 1] & 0xFF) << 8);
            if (value >= 32768) {
                value = 65535 - value;
            }
            if (value > max) {
                max = value;
            }
        }
        double volume = max >> 7;
        return volume / 2.55;
    }

    /**
     * Removes the response timeout and stops the recorder. cancelCalled is set only for a user
     * cancel of a started recording, so error paths that call this with false still deliver their
     * report.
     */
    private void cancelRecording(boolean fromCancel) {
        removeTimeoutCallback();
        if (recorderStarted && fromCancel) {
            cancelCalled = true;
        }
        Recorder rec = this.recorder;
        if (rec != null) {
            try {
                rec.stop();
                // isStart is cleared only when rec.stop did not throw.
                isStart = false;
            } catch (IllegalStateException e) {
                System.out.println("发生了2 IllegalStateException：" + e.getMessage());
            }
        }
    }

    /**
     * Feed-driven tasks have no recorder to stop; marking the task cancelled makes later results,
     * warnings and errors be dropped.
     */
    private void cancelSetData() {
        cancelCalled = true;
    }

    /**
     * 检查评测参数是否有效<br>
     * 参数缺失或设置有误时，返回对应的错误信息<br><br>
     * 返回值<br>
     * - 空字符串：参数合法<br>
     * - 非空JSON：包含错误描述<br><br>
     * 超出范围的可选参数只给出警告并恢复默认值
     */
    private String checkParams() {
        // Returns the first blocking problem as an error JSON string, or "" when the task may run.
        // Optional values that are out of range only raise a warning and are reset. Example:
        // looseness 12 warns with ":looseness" and becomes 4.
        String errStr;
        int looseness = params.getLooseness();
        int responseTimeout = params.getResponseTimeout();
        int connectTimeout = params.getConnectTimeout();
        int scale = params.getScale();
        int sampleRate = params.getSampleRate();
        int maxPrefixSilence = params.getMaxPrefixSilence();
        int maxSuffixSilence = params.getMaxSuffixSilence();
        float ratio = params.getRatio();

        // Language and sample rate are checked first because the error type and the model used
        // depend on them; only 16000 Hz passes.
        if (params.getLangType() == null) {
            // 语种检查
            errStr = ErrorCodes.newErrorString(params.online ? ErrorCodes.errOnlineParamAbsent : ErrorCodes.errOfflineParamAbsent, "langType");
            return errStr;
        }
        if (sampleRate != 16000) {
            errStr = ErrorCodes.newErrorString(params.online ? ErrorCodes.errOnlineParam : ErrorCodes.errOfflineParam, "sampleRate");
            return errStr;
        }
        // Online non-advanced modes may omit refText but must respect the mode's length limit;
        // advanced modes need a non-blank mode string. JSON errors here are only printed.
        if (params.online) {
            if (!params.getMode().isAdvanced()) {
                String refText = params.getRefText();
                if (refText != null && !validRefTextLength(refText, params.getMode())) {
                    errStr = ErrorCodes.newErrorString(ErrorCodes.errOnlineRefTextTooLong, null);
                    return errStr;
                }
            } else {
                JSONObject json = params.getParamsJson();
                try {
                    String mode = json.getString("mode");
                    if (mode.trim().isEmpty()) {
                        errStr = ErrorCodes.newErrorString(ErrorCodes.errOnlineParamAbsent, null);
                        return errStr;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Offline needs a non-blank refText. For English, getRefText has already removed
            // Chinese characters, so a refText of only Chinese text becomes empty and fails here.
            String refText = params.getRefText();
            if (refText == null) {
                errStr = ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextContent, null);
                return errStr;
            }
            if (isEmpty(refText)) {
                errStr = ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextContent, null);
                return errStr;
            }
            if (!validRefTextLength(refText, params.getMode())) {
                errStr = ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextTooLong, null);
                return errStr;
            }
        }
        // 范围检查
        if (maxPrefixSilence < 0 || maxPrefixSilence > 30) {
            // Prefix and suffix silence must be 0–30 and reset to 0; responseTimeout 5–120 and
            // connectTimeout 5–60 reset to 15; scale 1–100 resets to 100; ratio 0.8–1.5 resets to
            // 1.0.
            if (params.online) {
                warningOnlineParam("maxPrefixSilence");
            } else {
                warningOfflineParam("maxPrefixSilence");
            }
            params.setMaxPrefixSilence(0);
        }
        if (maxSuffixSilence < 0 || maxSuffixSilence > 30) {
            if (params.online) {
                warningOnlineParam("maxSuffixSilence");
            } else {
                warningOfflineParam("maxSuffixSilence");
            }
            params.setMaxSuffixSilence(0);
        }
        if (looseness < 0 || looseness > 9) {
            if (params.online) {
                warningOnlineParam("looseness");
            } else {
                warningOfflineParam("looseness");
            }
            params.setLooseness(Params.DEFAULT_LOOSENESS);
        }
        if (responseTimeout < 5 || responseTimeout > 120) {
            if (params.online) {
                warningOnlineParam("responseTimeout");
            } else {
                warningOfflineParam("responseTimeout");
            }
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }
        if (connectTimeout < 5 || connectTimeout > 60) {
            if (params.online) {
                warningOnlineParam("connectTimeout");
            } else {
                warningOfflineParam("connectTimeout");
            }
            params.setConnectTimeout(Params.DEFAULT_TIMEOUT);
        }
        if (scale < 1 || scale > 100) {
            if (params.online) {
                warningOnlineParam("scale");
            } else {
                warningOfflineParam("scale");
            }
            params.setScale(SpeechEval.Params.DEFAULT_SCALE);
        }
        if (ratio < 0.8 || ratio > 1.5) {
            if (params.online) {
                warningOnlineParam("ratio");
            } else {
                warningOfflineParam("ratio");
            }
            params.setRatio(SpeechEval.Params.DEFAULT_RATIO);
        }
        // Offline tasks in either language are limited to word, sentence, chapter and phoneme
        // here, even when checkParamsJson allowed a wider Chinese mode.
        Mode mode = params.getMode();
        if (!params.online) {
            if (params.getLangType() == LangType.enUS) {
                if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME)) {
                    errStr = ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + mode);
                    return errStr;
                }
            } else if (params.getLangType() == LangType.zhHans) {
                if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME)) {
                    errStr = ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + mode);
                    return errStr;
                }
            }
        }
        return "";
    }

    /**
     * Checks the raw paramsJson and returns null when the task may start, otherwise the error to
     * report. start calls it before the startCalled guard, so a bad request is reported even while
     * another task runs.
     */
    private ErrorCodes.ErrorCode checkParamsJson() {
        JSONObject paramsJson = params.getParamsJson();
        try {
            // 首先检查 mode 是否存在
            if (!paramsJson.has("mode")) {
                // The missing field name comes first in the message, for example "mode" followed
                // by the standard absent-parameter text.
                ErrorCodes.ErrorCode code = params.online ? ErrorCodes.errOnlineParamAbsent : ErrorCodes.errOfflineParamAbsent;
                return ErrorCodes.newError(code, "mode" + code.getMsg());
            }
            // Offline tasks also need the language's model to have been loaded by init (initEn or
            // initZn).
            if (!params.online) {
                if (params.langType.value.equals(LangType.enUS.getValue())) {
                    if (!initEn) {
                        return ErrorCodes.errInternalGetResultInvalidModeNull;
                    }
                }
                if (params.langType.value.equals(LangType.zhHans.getValue())) {
                    if (!initZn) {
                        return ErrorCodes.errInternalGetResultInvalidModeNull;
                    }
                }
            }

            // 检查 mode 是否合法
            String modeString = paramsJson.getString("mode");
            // Mode names are matched in upper case, so "Sentence" becomes SENTENCE; a name that is
            // not a Mode, such as "essay", throws IllegalArgumentException and is invalid.
            Mode[] modes = Mode.values();
            SpeechEval.Mode mode = null;
            boolean isInvalid = false;
            try {
                mode = SpeechEval.Mode.valueOf(modeString.toUpperCase());
                if (!params.online && params.langType == LangType.enUS) {
                    if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME)) {
                        isInvalid = true;
                    }
                }
                // Chinese tasks, online or offline, accept eight modes including poem, elective,
                // recite and freedom; offline English accepts only the four basic ones.
                if (params.langType == LangType.zhHans) {
                    if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME||mode==Mode.POEM||mode==Mode.ELECTIVE||mode==Mode.RECITE||mode==Mode.FREEDOM)) {
                        isInvalid = true;
                    }
                }
            } catch (IllegalArgumentException e) {
                isInvalid = true;
            }
            boolean isValid = false;
            if (!isInvalid) {
                for (Mode m : modes) {
                    if (m.equals(mode)) {
                        isValid = true;
                        break;
                    }
                }
            }
            if (!isValid) {
                ErrorCodes.ErrorCode code = params.online ? ErrorCodes.errOnlineParam : ErrorCodes.errOfflineParam;
                return ErrorCodes.newError(code, "mode" + code.getMsg());
            }

            // 检查特定 mode 的参数
            // 1. 在线评测 且 mode 为 qa、topic、retell模式时，需要answer字段
            // 2. 其余情况需要refText字段
            if (params.online && mode.isAdvanced()) {
                // Online advanced modes: qa, topic and retell need a non-empty answer array; other
                // advanced modes such as choice pass without further checks.
                switch (mode) {
                    case QA:
                    case TOPIC:
                    case RETELL: {
                        if (!paramsJson.has("answer")) {
                            ErrorCodes.ErrorCode code = ErrorCodes.errOnlineParamAbsent;
                            return ErrorCodes.newError(code, "answer" + code.getMsg());
                        }
                        // 如果 answer 存在，检查其内容
                        Object answer = paramsJson.get("answer");
                        if (!(answer instanceof JSONArray)) {
                            ErrorCodes.ErrorCode code = ErrorCodes.errOnlineParam;
                            return ErrorCodes.newError(code, "answer" + code.getMsg());  // "answer 不是数组"
                        }
                        JSONArray answers = (JSONArray) answer;
                        if (answers.length() == 0) {
                            ErrorCodes.ErrorCode code = ErrorCodes.errOnlineParam;
                            return ErrorCodes.newError(code, "answer" + code.getMsg());  // "answer 数组为空"
                        }

                        // 检查 answer 数组中的每个元素
                        for (int i = 0; i < answers.length(); i++) {
                            // Each answer must be a JSON object with a string text field; the
                            // error names the index, e.g. "answer[2].text".
                            Object item = answers.get(i);
                            if (!(item instanceof JSONObject)) {
                                ErrorCodes.ErrorCode code = ErrorCodes.errOnlineParam;
                                return ErrorCodes.newError(code, "answer" + code.getMsg());  // "answer 数组中的元素不是 JSON 对象"
                            }

                            JSONObject answerItem = (JSONObject) item;

                            // 检查是否包含 text 字段
                            if (!answerItem.has("text")) {
                                ErrorCodes.ErrorCode code = ErrorCodes.errOnlineParamAbsent;
                                return ErrorCodes.newError(code, String.format(Locale.CHINA, "answer[%d].text", i) + code.getMsg());  // "answer[" + i + "] 缺少 text 字段"
                            }
                            Object text = answerItem.get("text");
                            if (!(text instanceof String)) {
                                ErrorCodes.ErrorCode code = ErrorCodes.errOnlineParam;
                                return ErrorCodes.newError(code, String.format(Locale.CHINA, "answer[%d].text", i) + code.getMsg());  // "answer[" + i + "].text 不是字符串"
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // 离线评测 或 在线任务但 mode 不需要 answer 字段
                if (!paramsJson.has("refText")) {
                    // Offline tasks and online basic modes need refText. It is trimmed, must not
                    // be empty, and must fit the mode's length limit.
                    ErrorCodes.ErrorCode code = params.online ? ErrorCodes.errOnlineParamAbsent : ErrorCodes.errOfflineParamAbsent;
                    return ErrorCodes.newError(code, "refText" + code.getMsg());
                }
                // 如果 refText 存在，检查是否为空 或 长度超限
                String refText = paramsJson.getString("refText").trim();
                if (refText.isEmpty()) {
                    ErrorCodes.ErrorCode code = params.online ? ErrorCodes.errOnlineParam1 : ErrorCodes.errOfflineRefTextContent;
                    return ErrorCodes.newError(code.getCode(), code.getMsg());
                }
                // validRefTextLength gives a limit of 0 to modes it does not list, so for those
                // any non-empty refText is reported as too long.
                if (!validRefTextLength(refText, mode)) {
                    return params.online ? ErrorCodes.errOnlineRefTextTooLong : ErrorCodes.errOfflineRefTextTooLong;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorCodes.ErrorCode error = params.online ? ErrorCodes.newError(ErrorCodes.errOnlineParam, "paramsJson解析失败") : ErrorCodes.newError(ErrorCodes.errOfflineParam, "paramsJson解析失败");
            System.err.println(paramsJson);
            return error;
        }
        return null;
    }

    /**
     * Empties the stored offline authorisation for the current appId, so the next offlineInit has
     * to fetch a new one.
     */
    private void clearAuthCode() {
        SpUtils.save(context, "online-auth-v2-" + appId, "");
    }

    /**
     * Resets the trial start to 0; offlineInit then treats the next load as the first and starts
     * the trial clock again.
     */
    private void clearStartTime() {
        SpUtils.save(context, "soe-offline-start-time", 0L);
    }

    /**
     * Clears both the cached token and the token JSON for this appId, so init requests a new token
     * next time.
     */
    private void clearToken() {
        SpUtils.save(context, SpUtils.KEY_TOKEN + appId, "");
        SpUtils.save(context, SpUtils.KEY_TOKEN_JSON + appId, "");
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Copies in 1 KB chunks until end of stream and flushes; it closes neither stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = in.read(buffer);
            if (-1 == read) {
                break;
            }
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    private static void copyAndClose(InputStream inputStream, OutputStream outputStream) throws IOException {
        copy(inputStream, outputStream);
        closeQuietly(inputStream);
        closeQuietly(outputStream);
    }

    /**
     * Makes the unpacked model in modelPath/model/soe/<lang> match its manifest <lang>.txt,
     * unpacking again on any mismatch. The manifest's first line is a version compared with
     * version.txt; its other lines that start with "model" hold "path|size" entries. IO errors are
     * only printed.
     */
    private void copyModel(String langType) {
        // 目标模型
        File versionFile = new File(getModelPath() + "/model/soe/" + langType + "/version.txt");
        // No unpacked version.txt means no usable model, so the model is unpacked straight away.
        if (!versionFile.exists()) {
            System.out.println("目标模型不存在 准备解压");
            deleteAndDecompress(langType);
            return;
        }
        String version = null;
        String info;
        // 比对文件
        BufferedReader reader;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile)));

            info = reader.readLine();
            version = info;
            reader.close();

            // With the default model path the manifest comes from the app assets; with a custom
            // modelPath it is read from that directory.
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                FileInputStream inputStream = new FileInputStream(getModelPath() + "/" + langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            } else {
                // 获取 AssetManager
                AssetManager assetManager = context.getAssets();

                // 打开 version 文件
                InputStream inputStream = assetManager.open(langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            }

            if (!info.equals(version)) {
                reader.close();
                System.out.println("版本不一致 删除旧模型 解压新模型");
                deleteAndDecompress(langType);
                return;
            }
            System.out.println();
            Log.i("comparison model", getModelPath() + "/" + langType + ".txt" + "里模型版本号一致，准备比对文件");
            Map<String, String> txt = new LinkedHashMap<>();
            String line;
            // Example entry "model/soe/en-US/a.bin|1024" maps the path to its size in bytes;
            // directories carry "-", the same form that listFiles produces.
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("model")) {
                    continue;
                }
                String[] strings = line.split("\\|");
                txt.put(strings[0], strings[1]);
            }
            reader.close();
            Map<String, String> soe = listFiles(new File(getModelPath(), "model/soe/" + langType));
            // Map equality ignores order, so the check only fails when a file or directory is
            // missing, extra, or of a different size.
            if (!soe.equals(txt)) {
                Log.i("comparison model", "比对文件地址输出");
                Log.i("comparison model", txt.toString());
                Log.i("comparison model", "目标文件地址输出");
                Log.i("comparison model", soe.toString());
                // 比较
                for (String key : soe.keySet()) {
                    // The log loop walks only local entries, so a file listed in the manifest but
                    // missing on disk shows up only in the two map dumps above.
                    String localSize = soe.get(key);
                    String manifestSize = txt.get(key);
                    if (!localSize.equals(manifestSize)) {
                        Log.i("comparison model", "比较不通过文件地址" + key + " - 目标文件：" + localSize + " - 比对文件：" + manifestSize);
                    }
                }
                Log.i("comparison model", "模型文件比对不一致 删除旧模型 解压新模型");
                deleteAndDecompress(langType);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pending logs are uploaded and the test log is set up before the instance exists.
     */
    public static SpeechEval createInstance(Context context) {
        SoeLog.uploadLog(context);
        SoeTestLog.init(context);

        return new SpeechEval(context);
    }

    /**
     * Blocks the calling thread, polling every 100 ms, until one of the callbacks below sets a
     * result; init therefore runs it on a worker thread. Errors and warnings are also sent to the
     * listener as they arrive.
     */
    private ErrorCodes.ErrorCode createToken(String appId, String appSecret, String language) {
        final ErrorCodes.ErrorCode[] result = {null};
        SpeechEvalOnline.InitListener l = new SpeechEvalOnline.InitListener() {
            @Override
            public void onError(String errorType, String errorMsg) {
                result[0] = ErrorCodes.newError(errorType, errorMsg);
                onErrorOnline(result[0]);
            }

            @Override
            public void onGetToken(String token) {
                result[0] = ErrorCodes.success;
                SpUtils.save(context, SpUtils.KEY_TOKEN + appId, token);
            }

            @Override
            public void onWarning(String taskId, String message) {
                result[0] = ErrorCodes.newError(taskId, message);
                onWarningOnline(result[0]);
            }
        };
        online.init(context, this, appId, appSecret, language, l);
        // 等待回调结果
        while (result[0] == null) {
            // Sleeping keeps the wait cheap; an interrupt is printed and the loop goes on.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result[0];
    }

    /**
     * Unpacks a plain tar from the app assets into the model path.
     */
    private void decompress(String modelName) {
        try {
            InputStream inputStream = context.getAssets().open(modelName);
            CompressUtil.decompressTar(inputStream, getModelPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void decompress2(String modelName) {
        try {
            // 打开一次以确认压缩包存在
            new FileInputStream(getModelPath() + "/" + modelName).close();
            // A .tar.gz in the model path is unpacked into the same directory.
            CompressUtil.extractTarGz(getModelPath() + "/" + modelName, getModelPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteAndDecompress(String modelName) {
        // 目标模型
        deleteModel(modelName);

        // 解压
        try {
            // With the default path the archive must be <lang>.tar at the assets root; with a
            // custom path it must be <lang>.tar.gz inside modelPath. If none is found, nothing is
            // unpacked after the delete.
            if (getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                boolean archiveInAssets = false;
                AssetManager assetManager = context.getAssets();
                // 获取 assets 目录下的文件列表
                String[] files = assetManager.list("");
                for (int i = 0; i < files.length; i++) {
                    if (files[i].equals(modelName + ".tar")) {
                        archiveInAssets = true;
                        break;
                    }
                }
                if (archiveInAssets) {
                    decompress(modelName + ".tar");
                }
            } else {
                // modelfiles is reset to false for each file that does not match and set to true
                // on the matching archive, and the loop stops there.
                File[] files = new File(getModelPath()).listFiles();
                for (File t : files) {
                    if (!t.getName().equals(modelName + ".tar.gz")) {
                        modelfiles = false;
                        continue;
                    }
                    System.out.println("模型资源存在 开始解压");
                    decompress2(modelName + ".tar.gz");
                    System.out.println("解压完成");
                    modelfiles = true;
                    break;
                }
                if (!modelfiles) {
                    System.out.println(getModelPath() + "/目录下的模型压缩包不存在");
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; for a plain file
     * listFiles returns null and only the file is deleted.
     */
    private void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolder(file);
            }
        }
        folder.delete();
    }

    private void deleteModel(String modelName) {
        File file = new File(getModelPath(), "model/soe/" + modelName);
        deleteFolder(file);
    }

    /**
     * Copies an asset directory tree to dirTo. Opening a directory as an asset throws IOException,
     * which is used as the signal to create the folder and recurse into it. Files whose MD5 equals
     * the existing copy are skipped.
     */
    private void doCopy(String dirName, String dirTo) throws IOException {
        File dirFolder = new File(dirTo);
        dirFolder.mkdirs();
        AssetManager am = context.getAssets();
        // 通过AssetManager类对象的list方法获取assets目录下的所有文件及目录名,
        // 此方法只能获取assets目录下一层目录及文件,若要获取多层.需要自己写方法递归获取
        String[] srcDir = am.list(dirName); // dirName即assets下的目录名,若为空字符串,则是获取assets文件夹下的目录和文件
        for (String fileName : srcDir) {
            String targetPath = dirTo + File.separator + fileName; // 复制到手机上的目标路径
            String assetPath = dirName + File.separator + fileName; // 相对于assets目录的相对路径
            if (dirName.equals("")) { // assets文件夹下的目录
                assetPath = fileName;
            }
            File temp = new File(targetPath);
            // 打开失败时视为目录, 创建后递归处理
            InputStream inputStream = null;
            try {
                inputStream = am.open(assetPath);
                // 若文件存在且内容相同，则跳过
                if (temp.isFile() && temp.exists() && sameFile(temp, inputStream)) {
                    // sameFile has read the stream and reset it, so on a mismatch copyAndClose
                    // below copies from the start.
                    continue;
                }
                copyAndClose(inputStream, new FileOutputStream(temp));
            } catch (IOException e) {
                temp.mkdir();
                // 递归操作,直到将assets下所有以文件方式存在的文件拷贝到手机上
                doCopy(assetPath, targetPath);
            }
        }
    }

    /**
     * Removes CJK Unified Ideographs U+4E00–U+9FA5 only; Chinese punctuation lies outside that
     * range and stays. Example: "good好" becomes "good".
     */
    public static String filterChineseCharacters(String input) {
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll("");
    }

    /**
     * Writes one "path|md5" line per entry to modelPath/version/<lang>.txt, replacing any earlier
     * file.
     */
    private void generateVersionTxt(String langType, Map<String, String> fileMD5Map) {
        System.out.println("SpeechEval.generateVersionTxt");
        System.out.println("langType = " + langType);
        File destFile = new File(getModelPath(), "version/" + langType + ".txt");
        if (destFile.exists()) {
            destFile.delete();
            System.out.println("txt exist, delete.");
        }
        destFile.getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(destFile))) {
            for (String filePath : fileMD5Map.keySet()) {
                String md5 = fileMD5Map.get(filePath);
                writer.write(filePath + "|" + md5 + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("generated version.txt path:");
        System.out.println(destFile.getPath());
    }

    /**
     * Stored offline authorisation for the current appId; offlineInit and onlineAuth treat an
     * empty value as none.
     */
    private String getAuthCode() {
        return SpUtils.getString(context, "online-auth-v2-" + appId);
    }

    /**
     * 获取模型过期时间戳, 从当前语种txt文件第二行的第三列解密得到
     *
     * @return 过期时间戳(毫秒), 解密结果为空时返回-1
     */
    private long getDeadline() {
        // Fallback deadline in milliseconds, used when the manifest has no licence line or it has
        // fewer than three fields.
        long sB = 1735660799000L; // 默认2024-12-31 23:59:59 北京时间
        try {
            BufferedReader reader = null;
            String info;
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                FileInputStream inputStream = new FileInputStream(getModelPath() + "/" + params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            } else {
                // 获取 AssetManager
                AssetManager assetManager = context.getAssets();

                // 打开 version 文件
                InputStream inputStream = assetManager.open(params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            }

            // Each branch has already read the version line, so this read gets the second manifest
            // line.
            info = reader.readLine();
            if (info == null) {
                return sB;
            }
            String[] infos = info.split("\\|");
            if (infos.length < 3) {
                return sB;
            }
            // The third field decrypts to seconds, which are turned into milliseconds; an empty
            // decrypted value gives -1, and offlineInit then demands online authorisation.
            String timestamp = EncryptUtils.decrypt("DECRYPT_KEY_HERE", infos[2]);
            if (timestamp == null || timestamp.isEmpty()) {
                return -1L;
            }
            sB = Long.parseLong(timestamp) * 1000L;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sB;
    }

    /**
     * Free bytes on the data partition: available blocks × block size.
     */
    private long getFreeSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Trial length in days from the second field of the manifest's second line, defaulting to 7.
     * Example: "x|30|y" gives 30; a non-number keeps 7 and a negative value becomes 7.
     */
    private int getMaxDay() {
        BufferedReader reader = null;
        int i = 7;

        try {
            String info;
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                FileInputStream inputStream = new FileInputStream(getModelPath() + "/" + params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            } else {
                // 获取 AssetManager
                AssetManager assetManager = context.getAssets();

                // 打开 version 文件
                InputStream inputStream = assetManager.open(params.langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            }
            info = reader.readLine();
            if (info == null) {
                return i;
            }
            String[] line = info.split("\\|");
            if (line.length < 2) {
                return i;
            }
            try {
                i = Integer.parseInt(line[1]);
            } catch (NumberFormatException e) {
            }
            if (i < 0) {
                i = 7;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Lower-case mode name, used as the module name in log records.
     */
    private String getModule() {
        return params.getMode().toString();
    }

    /**
     * Needs a stored authorisation code; without one the listener gets errInvalidAuth at once.
     */
    private void getOfflineExpireTime(GetOfflineExpireTimeListener getOfflineExpireTimeListener) {
        String authCode = getAuthCode();
        if (authCode == null || authCode.trim().isEmpty()) {
            ErrorCodes.ErrorCode errInvalidAuth = ErrorCodes.errInvalidAuth;
            getOfflineExpireTimeListener.onError(errInvalidAuth.getCode(), errInvalidAuth.getMsg());
            return;
        }
        getOfflineExpireTimeCheck(getOfflineExpireTimeListener, authCode);
    }

    private void getOfflineExpireTimeCheck(GetOfflineExpireTimeListener l, String authCode) {
        // The check callback gives either a timestamp or an error_code. -40005 and -40010 fetch a
        // fresh auth code and check again, -40001 and -40006 report errInvalidAuth, and any other
        // code calls neither listener method.
        SpeechEvalAuth.check(this, context, appId, appSecret, authCode, data -> {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("timestamp")) {
                    l.onGetResult(jsonObject.getLong("timestamp"));
                    return;
                }
                int errorCode = jsonObject.getInt("error_code");
                switch (errorCode) {
                    case -40005:
                    case -40010:
                        String newAuthCode = onlineAuth(appId, appSecret, false, false, null).getAuthCode();
                        getOfflineExpireTimeCheck(l, newAuthCode);
                        return;
                    case -40001:
                    case -40006:
                        ErrorCodes.ErrorCode errInvalidAuth = ErrorCodes.errInvalidAuth;
                        l.onError(errInvalidAuth.getCode(), errInvalidAuth.getMsg());
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * HMAC-SHA1 over "appId=<id>&timestamp=<seconds>", keyed with appSecret. Base64.DEFAULT
     * appends a line break, which trim removes.
     */
    private String getSignature(String appId, long timestamp, String appSecret) {
        String data = "appId=" + appId + "&timestamp=" + timestamp;
        byte[] hmac = HmacSha1Signature.calculateRFC2104HMAC(data, appSecret);
        return Base64.encodeToString(hmac, Base64.DEFAULT).trim();
    }

    private long getStartTime() {
        return SpUtils.getLong(context, "soe-offline-start-time");
    }

    /**
     * 获取当前任务ID<br>
     * 在线评测返回在线任务ID, 离线评测返回引擎任务ID
     */
    private String getTaskId() {
        // Online tasks use the id from the socket's onStart (or the local UUID before it); offline
        // tasks use the engine's id.
        if (params.isOnline()) {
            return taskId;
        }
        return jniTaskIdnew;
    }

    /**
     * Loudness in decibel-like units: the summed sample magnitudes are divided by the byte count
     * (half the sample count), halved, and put through 10·log10(s + 1). Example: every sample at
     * 1000 gives s = 250 and about 24.0.
     */
    private double getVolume(byte[] data) {
        double s = 0.0D;
        for (int i = 0; i < data.length; i += 2) {
            int low = data[i] & 0xFF;
            int high = data[(i + 1)] & 0xFF;
            int sample = low + (high << 8);
            if (sample >= 32768) {
                sample = 65535 - sample;
            }
            s += Math.abs(sample);
        }
        s /= data.length;
        s /= 2.0D;
        return Math.log10(s + 1.0D) * 10.0D;
    }

    /**
     * Callbacks from the online client; each one resets the task flags that the recorder and start
     * paths rely on.
     */
    private SpeechEvalOnline.WsListener getWsListener() {
        return new SpeechEvalOnline.WsListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(String errCode, String msg) {
                // An online error stops local recording, releases the start guard and clears the
                // timeout before anything is reported.
                isStart = false;
                cancelRecording(false);
                setStartCalled(false);
                removeTimeoutCallback();
                // 该初始化随机数的时间戳和签名必须是之前请求接口的时间
                long timestamp = System.currentTimeMillis() / 1000L;
                JSONObject bodyJson = new JSONObject();
                try {
                    bodyJson.put("sdk", "android");
                    bodyJson.put("timestamp", timestamp);
                    bodyJson.put("signature", getSignature(appId, timestamp, appSecret));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // These codes refresh the token in the background; the new one is cached and used
                // by the next task, while the current task still fails below.
                if ("11019".equals(errCode) || "11018".equals(errCode) || "11002".equals(errCode) || "11004".equals(errCode)) {
                    // 重新获取token
                    HttpUtils.postJson(Constants.getTokenUrl() + "/" + appId, bodyJson.toString(), null, new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // Failure only delays the callback thread by 3 s; no retry is made
                            // here.
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            Rsp rsp = new Rsp();
                            // The raw body is cached even when its status is not "00000", and init
                            // counts any non-empty cached JSON as having a token.
                            String jsonStr = response.body().string();
                            SpUtils.save(context, SpUtils.KEY_TOKEN_JSON + appId, jsonStr);
                            try {
                                JSONObject jsonObject = new JSONObject(jsonStr); // 将json字符串转换为JSONObject对象
                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                rsp.setStatus(status);
                                rsp.setMessage(message);
                                Rsp.DataBean dataBean = new Rsp.DataBean();
                                if (jsonObject.has("data")) {
                                    if (!(jsonObject.get("data").toString().equals("null"))) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        dataBean.setAppId(data.getString("appId"));
                                        dataBean.setToken(data.getString("token"));
                                        dataBean.setExpireTime(data.getInt("expireTime"));
                                        dataBean.setCurrentTime(data.getInt("currentTime"));
                                    }
                                    rsp.setData(dataBean);
                                    SpUtils.save(context, SpUtils.KEY_TOKEN + appId, dataBean.getToken());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!"00000".equals(rsp.getStatus())) {
                                String status = rsp.getStatus();
                                if (status != null) {
                                    switch (status) {
                                        case "11011": {
                                            rsp.setMessage(ErrorCodes.errTokenSignature.getMsg());
                                            break;
                                        }
                                        case "11012": {
                                            rsp.setMessage(ErrorCodes.errTokenAppIdDisabled.getMsg());
                                            break;
                                        }
                                        case "11013": {
                                            rsp.setMessage(ErrorCodes.errTokenAppIdError.getMsg());
                                            break;
                                        }
                                        case "11014": {
                                            rsp.setMessage(ErrorCodes.errTokenError.getMsg());
                                            break;
                                        }
                                        case "11015": {
                                            rsp.setMessage(ErrorCodes.errTokenInvalidTime.getMsg());
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    });
                }
                // 11007 drops the cached token and token JSON, so the next init requests a new
                // token.
                if ("11007".equals(errCode)) {
                    clearToken();
                }
                // 23112 is reported as errOnlineTimeout; any other code is passed on with the
                // server's message.
                if ("23112".equals(errCode)) {
                    // 音频时长超时
                    ErrorCodes.ErrorCode errOnlineTimeout = ErrorCodes.errOnlineTimeout;
                    onErrorOnline(errOnlineTimeout.getCode(), errOnlineTimeout.getMsg());
                } else {
                    isStart = false;
                    onErrorOnline(errCode, msg);
                }
            }

            @Override
            public void onRealtimeResult(String result) {
                // After cancel, online results are not passed on and no WAV is renamed.
                if (cancelCalled) {
                    return;
                }
                isStart = false;
                SpeechEval.this.onRealtimeResult(result, true);
                if (!renameWavFile) {
                    return;
                }
                rename(result, true);
            }

            @Override
            public void onResult(String result) {
                if (cancelCalled) {
                    return;
                }
                isStart = false;
                SpeechEval.this.onResult(result, true);
                if (!renameWavFile) {
                    return;
                }
                rename(result, true);
            }

            // The server's task id replaces the local UUID, so later callbacks and logs use it.
            @Override
            public void onStart(String taskId) {
                SpeechEval.this.taskId = taskId;
                listener.onWsStart(taskId);
            }

            @Override
            public void onWarning(String errCode, String msg) {
                onWarningOnline(errCode, msg);
                // These two warnings also end the local recording and clear the start guard, as
                // onError does, but no error is reported.
                if (errCode.equals("23108") || errCode.equals("23102")) {
                    isStart = false;
                    cancelRecording(false);
                    setStartCalled(false);
                    removeTimeoutCallback();
                }
            }
        };
    }

    /**
     * 比对模型文件后初始化模型和句柄<br>
     * errCode = -90: 本地不存在<br>
     * 授权时间或机器码无效时重新在线授权并初始化
     *
     * @return 初始化结果
     */
    private ErrorCodes.ErrorCode initModelSession(String appId, String appSecret, String authCode, String langType) {
        // 比较模型txt内版本号和模型内版本号
        BufferedReader reader;
        // Same manifest check as copyModel, but a mismatch is reported as
        // errInitModel_ModelOrConfigFileDoseNotExist instead of unpacking again. On a match the
        // native engine is initialised and its JSON code is mapped to an error.
        String info;
        File soe = new File(getModelPath() + "/model/soe/" + langType + "/version.txt");
        if (!soe.exists()) {
            ErrorCodes.ErrorCode errCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(ErrorCodes.newError(errCode, "比对version.txt文件找不见"));
            return ErrorCodes.newError(errCode, "比对version.txt文件找不见");
        }

        // 比对文件
        String version;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(soe)));
            info = reader.readLine();
            version = info;
            reader.close();

            // Manifest source follows the same rule as copyModel: assets for the default path, the
            // modelPath directory otherwise.
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                FileInputStream inputStream = new FileInputStream(getModelPath() + "/" + langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            } else {
                // 获取 AssetManager
                AssetManager assetManager = context.getAssets();

                // 打开 version 文件
                InputStream inputStream = assetManager.open(langType + ".txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                info = reader.readLine();
            }

            if (!info.equals(version)) {
                reader.close();
                ErrorCodes.ErrorCode errCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
                onErrorOffline(ErrorCodes.newError(errCode, "模型文件比对失败"));
                return ErrorCodes.newError(errCode, "模型文件比对失败");
            }

            Map<String, String> txt = new LinkedHashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("model")) {
                    continue;
                }
                String[] strings = line.split("\\|");
                txt.put(strings[0], strings[1]);
            }
            reader.close();
            Map<String, String> soeFiles = listFiles(new File(getModelPath(), "model/soe/" + langType));
            if (!soeFiles.equals(txt)) {
                // 比较
                for (String key : soeFiles.keySet()) {
                    String localSize = soeFiles.get(key);
                    String manifestSize = txt.get(key);
                    if (!localSize.equals(manifestSize)) {
                        Log.i("comparison model", "比较不通过文件地址" + key + " - 目标文件：" + localSize + " - 比对文件：" + manifestSize);
                    }
                }
                ErrorCodes.ErrorCode errCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
                onErrorOffline(ErrorCodes.newError(errCode, "模型文件比对失败"));
                return ErrorCodes.newError(errCode, "模型文件比对失败");
            }
            Log.i("comparison model", "模型比对通过，准备加载模型");
        } catch (IOException e) {
            e.printStackTrace();
            ErrorCodes.ErrorCode errCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(ErrorCodes.newError(errCode, "比对txt文件找不见"));
            return ErrorCodes.newError(errCode, "比对txt文件找不见");
        }

        ErrorCodes.ErrorCode error = null;
        // The engine returns JSON holding code, type ("model" or "session") and msg; code 0 means
        // model and session are ready.
        String jsonStr = offlineInitModelSession(context, getModelPath(), langType, authCode);
        int errCode = JSONUtils.getInt(jsonStr, "code");
        if (errCode == 0) {
            return ErrorCodes.success;
        }
        // -90 means the engine found no model files on disk.
        if (errCode == -90) {
            ErrorCodes.ErrorCode errCode1 = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(ErrorCodes.newError(errCode1, "本地不存在"));
            return ErrorCodes.newError(errCode1, "本地不存在");
        }
        String event = null;
        String type = JSONUtils.getString(jsonStr, "type");
        String msg = JSONUtils.getString(jsonStr, "msg");
        // The same number means different things for a model load and a session create, so type
        // picks the mapping; unmapped codes keep the engine's code and message.
        switch (type) {
            case "model": {
                switch (errCode) {
                    case -32767:
                        error = ErrorCodes.errInitModelOutJsonSize;
                        break;
                    case -11002:
                        error = ErrorCodes.errInternalInitModelParamAbsent;
                        break;
                    case -11000:
                        error = ErrorCodes.errInvalidModel;
                        break;
                    case -40001:
                    case -40002:
                    case -40006:
                        error = ErrorCodes.errInvalidAuth;
                        break;
                    case -40005:
                        error = ErrorCodes.errInvalidTime;
                        break;
                    case -40010:
                        error = ErrorCodes.errInvalidMachine;
                        break;
                    case -10000:
                        error = ErrorCodes.newError(ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist, "-10000");
                        break;
                    default:
                        break;
                }
                event = "soe_init_model";
                break;
            }
            case "session": {
                switch (errCode) {
                    case -32767:
                        error = ErrorCodes.errInitSessionOutJsonSize;
                        break;
                    case -11002:
                        error = ErrorCodes.errInternalInitSessionParamAbsent;
                        break;
                    case -11000:
                        error = ErrorCodes.errInternalInitSessionModelNotLoaded;
                        break;
                    case -10002:
                        error = ErrorCodes.errInternalInitSessionExceedMax;
                        break;
                    default:
                        break;
                }
                event = "soe_init_session";
                break;
            }
            default:
                break;
        }
        if (error == null) {
            error = ErrorCodes.newError(errCode, msg);
        }
        // A bad machine or expired time triggers offlineInit without cache, which fetches a new
        // authorisation and may come back here.
        if (error.equals(ErrorCodes.errInvalidMachine) || error.equals(ErrorCodes.errInvalidTime)) {
            // 刷新离线授权后重试
            return offlineInit(appId, appSecret, false, langType);
        }
        // Only errors with a known type carry the native event name and raw code into the log.
        if (event == null) {
            onErrorOffline(error);
        } else {
            onErrorOffline(error, event, errCode, msg);
        }
        return error;
    }

    /**
     * Returns true after reporting the failure to both the StartListener and the error listener. A
     * saveAudio path that is an existing directory is refused before the parameter checks.
     */
    private boolean invalidAudioSavePathOrParams(StartListener l) {
        if (saveAudio) {
            // 如果 audioSavePath 是目录
            if (audioSavePath != null && audioSavePath.trim().length() != 0 && new File(audioSavePath).isDirectory()) {
                ErrorCodes.ErrorCode errCode = ErrorCodes.errInvalidAudioPath;
                onStart(l, errCode);
                onErrorOffline(errCode);
                return true;
            }
        }

        // 值有效性检查
        String checkParamsResult = checkParams();
        if (!checkParamsResult.isEmpty()) {
            // startError makes feed drop all audio for this failed start.
            startError = true;
            String errCode = JSONUtils.getString(checkParamsResult, "code");
            String msg = JSONUtils.getString(checkParamsResult, "msg");
            ErrorCodes.ErrorCode ret = ErrorCodes.newError(errCode, msg);
            onStart(l, ret);
            onErrorOffline(ret);
            return true;
        }
        return false;
    }

    /**
     * Recursive listing keyed by the path from "model/soe" on, with each directory entered before
     * its children. Example: modelPath/model/soe/en-US/a.bin of 10 bytes becomes
     * "model/soe/en-US/a.bin" → "10"; directories map to "-".
     */
    private Map<String, String> listFiles(File dir) {
        File[] files = dir.listFiles();
        Map<String, String> map = new LinkedHashMap<>();
        if (files == null) {
            return map;
        }
        for (File file : files) {
            // 以 model/soe 开头的相对路径
            String path = file.getPath().substring(file.getPath().indexOf("/model/soe") + 1);
            if (file.isFile()) {
                map.put(path, Long.toString(file.length()));
            } else {
                // Directories appear with "-" so that the manifest's directory lines match too.
                map.put(path, "-");
                map.putAll(listFiles(file));
            }
        }
        return map;
    }

    /**
     * A null paramsJson or mode is reported as a mode error without reaching the engine.
     */
    private String offlineDoSetData(byte[] data) {
        if (params.paramsJson == null) {
            return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + params.getMode());
        }
        if (params.getMode() == null) {
            return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + params.getMode());
        }
        // The engine reports problems both through this listener and through the returned JSON,
        // which offlineSetData maps.
        return offline.setData(this, data, params.langType, params.sampleRate, params.getMode(), saveAudio,
                new JNIImpl.SetDataListener() {
            // Too much audio warns once and stops the task; the response timeout is removed
            // because stop re-arms it through doStop.
            @Override
            public void audioTooLong() {
                onAudioTooLongOffline();
                removeTimeoutCallback();
            }

            // Only feed-driven tasks report a setData-before-start order error; with the SDK
            // recorder the engine may get audio before start completes, so it is not reported.
            @Override
            public void invokeOrderError() {
                if (!useSdkRecorder) {
                    ErrorCodes.ErrorCode errInvokeOrder = ErrorCodes.errInvokeOrder;
                    onErrorOffline(ErrorCodes.newError(errInvokeOrder.getCode(), errInvokeOrder.getMsg() + ":setData前未调用start"));
                }
                removeTimeoutCallback();
            }

            @Override
            public void onRealtimeResult(String result) {
                try {
                    // 仅句、篇模式有实时结果
                    if (params.getMode() != Mode.SENTENCE && params.getMode() != Mode.CHAPTER) {
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    int errCode = jsonObject.getInt("error_code");
                    // -11008 warns and ends the task; -11009 only warns.
                    if (errCode == -11008) {
                        onWarningOffline(ErrorCodes.errInternalSetDataMaxS);
                        SpeechEval.this.stop();
                        return;
                    }
                    if (errCode == -11009) {
                        onWarningOffline(ErrorCodes.errInternalSetDataMaxP);
                        return;
                    }
                    // Successful results get a Unix timestamp in seconds and the language's engine
                    // task id.
                    if (errCode == 0) {
                        JSONObject resultJson = jsonObject.getJSONObject("result");
                        resultJson.put("timestamp", System.currentTimeMillis() / 1000L);
                        if (params.langType.equals(LangType.enUS)) {
                            resultJson.put("taskId", jniTaskId);
                        } else {
                            resultJson.put("taskId", jniTaskIdZh);
                        }
                        // 与上次相同的实时结果不重复回调
                        if (SpUtils.getString(context, SpUtils.REAL_TIME_RESULT).equals(result)) {
                            // The last realtime result is stored in SpUtils, so an identical
                            // result is not sent twice, even across tasks.
                            return;
                        }
                        SpUtils.save(context, SpUtils.REAL_TIME_RESULT, result);
                        SpeechEval.this.onRealtimeResult(resultJson.toString(), true);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            // PCM is not saved once any mixed-mode offline load has succeeded.
            @Override
            public void saveAudio(byte[] audio) {
                if (initOralTypeMixedEn) {
                    return;
                }
                if (initOralTypeMixedZn) {
                    return;
                }
                SpeechEval.this.saveAudio(audio);
            }
        });
    }

    /**
     * Decides how an offline model is loaded. A cached code with useCache loads at once; otherwise
     * online authorisation is requested first and the trial rules choose between loading without a
     * code and waiting for that result. Example: maxDay 7 and a trial started 3.5 days ago loads
     * without a code; after 8 days it must wait.
     */
    private ErrorCodes.ErrorCode offlineInit(String appId, String appSecret, boolean useCache, String langType) {
        String authCode = getAuthCode();
        List<ErrorCodes.ErrorCode> authStatusQueue = new ArrayList<>();
        if (!authCode.isEmpty() && useCache) {
            this.authCode = authCode;
            return prepareInitModelSession(appId, appSecret, authCode, langType);
        }
        // onlineAuth blocks until it finishes, so the queue already holds the result when
        // waitForAuthThenInit reads it.
        authStatusQueue.add(offlineInitOnlineAuth(appId, appSecret, useCache));
        // Trial days and deadline come from the manifest's second line; a -1 deadline or a passed
        // deadline makes authorisation mandatory.
        int maxDay = getMaxDay();
        long deadline = getDeadline();
        if (deadline == -1L) {
            return waitForAuthThenInit(appId, appSecret, authStatusQueue, useCache, langType);
        }
        if (System.currentTimeMillis() > deadline) {
            return waitForAuthThenInit(appId, appSecret, authStatusQueue, useCache, langType);
        }
        long startTime = getStartTime();
        // The first offline load records the trial start; a trial of 0 days needs authorisation at
        // once.
        if (startTime == 0L) {
            saveStartTime();
            if (maxDay == 0) {
                return waitForAuthThenInit(appId, appSecret, authStatusQueue, useCache, langType);
            }
            return prepareInitModelSession(appId, appSecret, "", langType);
        }
        // 未超过试用天数时先无授权初始化
        if (!((System.currentTimeMillis() - startTime) / 1000L / 3600.0F / 24.0F >= maxDay) && maxDay != 0) {
            // Elapsed days are whole seconds divided into float days; e.g. 302400 s is 3.5 days.
            return prepareInitModelSession(appId, appSecret, "", langType);
        }
        return waitForAuthThenInit(appId, appSecret, authStatusQueue, useCache, langType);
    }

    /**
     * Native model and session init at the configured sample rate; returns the engine's JSON.
     */
    private String offlineInitModelSession(Context context, String modelPath, String langType, String authCode) {
        return offline.init(this, context, modelPath, langType, params.sampleRate, authCode);
    }

    /**
     * Network failures map to ErrorCodes.timeout; the listed auth codes mark authCode as "error"
     * and warn; any other failure counts as success so the trial rules decide. A fresh code is
     * then checked with SpeechEvalAuth before success is returned.
     */
    @Nullable
    private ErrorCodes.ErrorCode offlineInitOnlineAuth(String appId, String appSecret, boolean useCache) {
        OnlineAuthResult result = onlineAuth(appId, appSecret, useCache, false, null);
        if (ErrorCodes.errNetwork.equals(result.err) || ErrorCodes.errNoInternetConnection.equals(result.err)) {
            return ErrorCodes.timeout;
        }
        if (!ErrorCodes.success.equals(result.err)) {
            switch (result.err.getCode()) {
                case "12191":
                case "12192":
                case "12193":
                case "12194":
                case "12195":
                case "12198":
                    authCode = "error";
                    onWarningOffline(result.err);
                    return result.err;
                default:
                    return ErrorCodes.success;
            }
        }
        // The fresh code becomes the one passed to the engine at the next start.
        authCode = result.authCode;
        ErrorCodes.ErrorCode code = SpeechEvalAuth.check(this, context, appId, appSecret, result.authCode, null);
        if (!ErrorCodes.success.equals(code)) {
            return code;
        }
        return ErrorCodes.success;
    }

    /**
     * Turns the engine's final JSON into a listener result or error; -20100 counts as success.
     */
    private void offlineOnResult(String result) {
        removeTimeoutCallback();
        int errCode = JSONUtils.getInt(result, "error_code");
        // Known codes get SDK error codes. For -10005 the message text tells a frontend failure
        // from a probability failure.
        if (errCode != 0 && errCode != -20100) {
            String msg = JSONUtils.getString(result, "message");
            ErrorCodes.ErrorCode error = null;
            switch (errCode) {
                case -32768:
                    error = ErrorCodes.errInternalGetResultInvalidMode;
                    break;
                case -32767:
                    error = ErrorCodes.errInternalGetResultOutJsonSize;
                    break;
                case -11007:
                    error = ErrorCodes.errAudioTooShort;
                    break;
                case -11000:
                    error = ErrorCodes.errAudioVolumeTooLow;
                    break;
                case -10005:
                    if (msg.contains("Failed to set data to frontend")) {
                        error = ErrorCodes.errInternalGetResultErr1;
                    } else if (msg.contains("Failed to calc prob")) {
                        error = ErrorCodes.errInternalGetResultErr2;
                    } else {
                        error = ErrorCodes.newError(errCode, msg);
                    }
                    break;
                case -11003:
                    error = ErrorCodes.errInternalTextTooLong;
                    break;
                case -11002:
                    error = ErrorCodes.errInternalGetResultParam;
                    break;
                default:
                    break;
            }
            if (error == null) {
                onErrorOffline(ErrorCodes.newError(errCode, msg), "soe_get_result", errCode, msg);
                return;
            }
            // Low volume with no bytes fed is warned about as errAudioEmpty, and the result is
            // still converted and delivered.
            if (error.equals(ErrorCodes.errAudioVolumeTooLow) && offLineAudioLengthZero) {
                ErrorCodes.ErrorCode errAudioEmpty = ErrorCodes.errAudioEmpty;
                onWarningOffline(errAudioEmpty.getCode(), errAudioEmpty);
            } else {
                // 音量过低、音频过短、音频为空只作警告，仍返回结果
                if (!error.equals(ErrorCodes.errAudioVolumeTooLow) && !error.equals(ErrorCodes.errAudioTooShort)
                        && !error.equals(ErrorCodes.errAudioEmpty)) {
                    // Any mapped error other than low volume, too short or empty audio ends the
                    // task here without a result.
                    onErrorOffline(error, "soe_get_result", errCode, msg);
                    return;
                }
                onWarningOffline(error.getCode(), error);
            }
        }
        // Conversion needs the engine task id, the params and appId; a result arriving after the
        // timeout error or after cancel is dropped.
        String converted = offline.convertResult(context, jniTaskIdnew, result, params, appId);
        if (timeout) {
            return;
        }
        if (!cancelCalled) {
            onResult(converted, false);
        }
    }

    /**
     * Forces a new online authorisation rather than using the cached code; forceRenew and the
     * listener are passed to SpeechEvalAuth.
     */
    private void offlineRenew(String appId, String appSecret, boolean forceRenew, SpeechEvalAuth.RenewalListener renewalListener) {
        onlineAuth(appId, appSecret, false, forceRenew, renewalListener);
    }

    /**
     * startSave is passed in so the engine can open the PCM file once its session starts; the
     * ratio goes as a formatted string.
     */
    private String offlineStart() {
        return offline.start(this, context, authCode, params.langType, params.getMode(), params.looseness, params.scale,
                params.sampleRate, params.getRefText(), params.getRatioStr(), saveAudio, this::startSave,
                params.realtime, params.getMaxPrefixSilence(), params.getMaxSuffixSilence(), params.getConnti());
    }

    /**
     * The first call per task warns and stops; later calls do nothing until the next start.
     */
    private void onAudioTooLongOffline() {
        if (onAudioTooLongCalled) {
            return;
        }
        onAudioTooLongCalled = true;
        onWarningOffline(ErrorCodes.errAudioTooLong);
        stop();
    }

    private void onRealtimeResult(String result, boolean isOnline) {
        listener.onRealtimeResult(result);
    }

    /**
     * For offline English results the mode is logged. Words that are out of vocabulary or flagged
     * fakePron are logged as one "| "-joined string, e.g. "cat| dog"; a word with both flags
     * appears twice.
     */
    private void onResult(String result, boolean isOnline) {
        if (LangType.enUS == params.getLangType() && !isOnline) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String mode = jsonObject.getJSONObject("params").getJSONObject("request").getJSONObject("params")
                        .getString("mode");
                logOfflineResult(mode, "normal", "");
                // 记录词典外单词和疑似错读的单词
                if (jsonObject.has("wordInfo")) {
                    JSONArray wordInfo = jsonObject.getJSONArray("wordInfo");
                    List<String> words = new ArrayList<>();
                    for (int i = 0; i < wordInfo.length(); i++) {
                        JSONObject word = wordInfo.getJSONObject(i);
                        String type = word.getString("type");
                        int fakePron = word.getInt("fakePron");
                        if ("oov".equals(type)) {
                            words.add(word.getString("refText"));
                        }
                        if (fakePron != 0) {
                            words.add(word.getString("refText"));
                        }
                    }
                    if (!words.isEmpty()) {
                        logOfflineResult(mode, "oov", TextUtils.join("| ", words));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        listener.onResult(result, isOnline);
    }

    /**
     * Null-safe wrapper so paths that get no StartListener can still report.
     */
    private void onStart(StartListener l, ErrorCodes.ErrorCode code) {
        if (l == null) {
            return;
        }
        l.onStart(code);
    }

    /**
     * Unlike onWarningOffline(String, ErrorCode), this reports even after cancel.
     */
    private void onWarningOffline(ErrorCodes.ErrorCode errCode) {
        SoeLog.offlineWarning(context, appId, getTaskId(), getModule(), errCode, params.online, params.langType);
        listener.onWarning(getTaskId(), errCode.getCode(), errCode.getMsg());
    }

    /**
     * Loads with the given code; errInvalidAuth clears the stored code and retries once through
     * offlineInit without cache.
     */
    private ErrorCodes.ErrorCode prepareInitModelSession(String appId, String appSecret, String authCode, String langType) {
        ErrorCodes.ErrorCode ret = initModelSession(appId, appSecret, authCode, langType);
        if (ret.equals(ErrorCodes.errInvalidAuth)) {
            // 授权码失败, 重新获取一次授权并初始化
            clearAuthCode();
            return offlineInit(appId, appSecret, false, langType);
        }
        return ret;
    }

    // 将不间断空格替换为普通空格
    public static String removeMultiByteCharacters(String input) {
        // 去除不间断空格
        input = input.replace("\u00A0", " ");

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (String.valueOf(c).getBytes().length > 2
                    && !String.valueOf(c).equals("…") && !String.valueOf(c).equals("—") && !String.valueOf(c).equals("……")
                    && !String.valueOf(c).equals("？") && !String.valueOf(c).equals("！")
                    && !String.valueOf(c).equals("；") && !String.valueOf(c).equals("，") && !String.valueOf(c).equals("。")
                    && !String.valueOf(c).equals("“")) {
                // 其它多字节字符目前保留
                String.valueOf(c).equals("”");
            }
        }
        return input;
    }

    /**
     * Removes every callback and message on the handler, which here holds only the response
     * timeout.
     */
    private void removeTimeoutCallback() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Renames the last saved WAV from the result's overall score and refText, e.g.
     * "3-hello-85.5-<yyyyMMdd-HHmmss>-online.wav". The leading number counts the .wav files in
     * that folder, the file itself included. Offline scores sit under "result".
     */
    private void rename(String result, boolean isOnline) {
        try {
            JSONObject metaJSON = new JSONObject(result);
            if (!isOnline) {
                metaJSON = metaJSON.getJSONObject("result");
            }
            String refText = "";
            if (metaJSON.has("refText")) {
                refText = metaJSON.getString("refText");
            }
            double score = metaJSON.getDouble("overall");
            String wavPath = lastWavPath;
            String newName = "";
            if (wavPath == null) {
                return;
            }
            File wavFile = new File(wavPath);
            if (!wavFile.exists()) {
                return;
            }
            FilenameFilter wavFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".wav");
                }
            };
            // A result without overall throws JSONException above, which is caught, so the file
            // keeps its name.
            int fileCount = wavFile.getParentFile().list(wavFilter).length;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String dateStr = sdf.format(new Date());

            newName = fileCount + "-" + refText + "-" + score + "-" + dateStr + "-";

            if (isOnline) {
                newName = newName + "online";
            } else {
                newName = newName + "offline";
            }
            newName = newName + ".wav";
            wavFile.renameTo(new File(wavFile.getParentFile(), newName));
        } catch (JSONException e) {
        }
    }

    /**
     * 比较本地文件与输入流的MD5是否相同
     *
     * @param dest        本地文件
     * @param inputStream inputStream
     * @return boolean
     */
    private boolean sameFile(File dest, InputStream inputStream) {
        // Hashes the stream first and rewinds it with reset, so the caller can still copy it when
        // the hashes differ.
        try {
            String md5Result1 = new String(Hex.encodeHex(DigestUtils.md5(inputStream)));
            String md5Result2 = new String(Hex.encodeHex(DigestUtils.md5(new FileInputStream(dest))));
            inputStream.reset();
            return md5Result1.equals(md5Result2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stored per appId under the same key that getAuthCode and clearAuthCode use.
     */
    private void saveAuthCode(String appId, String authCode) {
        SpUtils.save(context, "online-auth-v2-" + appId, authCode);
    }

    /**
     * Trial start in wall-clock milliseconds; offlineInit and waitForAuthThenInit measure elapsed
     * days from it.
     */
    private void saveStartTime() {
        SpUtils.save(context, "soe-offline-start-time", System.currentTimeMillis());
    }

    /**
     * Starts the recorder; the evaluation itself starts only in the recorder's onStart, so checks
     * and the socket or engine start run once audio capture is live.
     */
    private void startRecording(Recorder rec, StartListener startListener) {
        cancelCalled = false;
        isStart = true;
        rec.start(new Recorder.Listener() {
            // Set by the start callback and read in onStop, so an offline task whose start failed
            // is not stopped again.
            private boolean success;

            // Audio goes to feed before the raw-audio callback, so volume and evaluation see each
            // chunk first.
            @Override
            public void getData(byte[] audio, int len) {
                SpeechEval.this.feed(audio);
                Listener l = SpeechEval.this.listener;
                if (l != null) {
                    l.onGetAudio(audio);
                }
            }

            @Override
            public void onStart() {
                Listener l = SpeechEval.this.listener;
                if (l != null) {
                    l.onStartRecording();
                }
                recorderStarted = true;
                // Passing true records that audio comes from the recorder, which changes how stop,
                // cancel and PCM saving behave.
                SpeechEval.this.start(true, code -> {
                    String errCode = code.getCode();
                    if (startListener != null) {
                        startListener.onStart(code);
                    }
                    // start失败，停止Recorder
                    success = errCode.equals("00000");
                    // A failed start stops the recorder, and its onStop then skips doStop for
                    // offline tasks.
                    if (!success) {
                        SpeechEval.this.stopRecording();
                        isStart = false;
                        recorderStarted = false;
                    }
                });
                SoeTestLog.log("ws-Recorder", "onStart");
            }

            @Override
            public void onStop() {
                // If the socket has not connected yet, the online client is told to send the
                // buffered audio and stop once it connects.
                if (online.getReadyState() != null
                        && online.getReadyState() == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED) {
                    online.setSendDataAndStop(true);
                }
                SoeTestLog.log("Recorder,onStop", "");
                if (!params.online && !success) {
                    setStartCalled(false);
                    recorderStarted = false;
                    return;
                }
                // Online, doStop is skipped when the socket reports CLOSED. Offline, the socket of
                // an earlier online task does not matter.
                if (!params.online || online.getReadyState() != SoeOkhttpWsClient.ReadyStates.CLOSED) {
                    SpeechEval.this.doStop();
                }
                recorderStarted = false;
                if (rec != null) {
                    rec.release();
                }
            }
        });
    }

    /**
     * Stopping the recorder leads to its onStop handler, which calls doStop; an
     * IllegalStateException from a recorder not running is only printed.
     */
    private void stopRecording() {
        Recorder rec = this.recorder;
        if (rec != null) {
            try {
                rec.stop();
            } catch (IllegalStateException e) {
                System.out.println("发生了1 IllegalStateException：" + e.getMessage());
            }
        }
    }

    /**
     * Length limit by mode: 100 for word, wordcheck and phoneme; 300 for the sentence modes; 10000
     * for chapter, poem, recite and freedom. Example: a 301-char sentence fails.
     */
    private boolean validRefTextLength(String refText, Mode mode) {
        int max;
        switch (mode) {
            case WORD:
            case WORDCHECK:
            case PHONEME:
                max = MAX_CHAR_WORD;
                break;
            case SENTENCE:
            case SENTENCE_KIDS:
            case SENTENCECHECK:
                max = MAX_CHAR_SENTENCE;
                break;
            case CHAPTER:
            case CHAPTER_KIDS:
            case POEM:
            case RECITE:
            case FREEDOM:
                max = MAX_CHAR_CHAPTER;
                break;
            // Other modes get 0, so only an empty refText passes for them.
            default:
                max = 0;
                break;
        }
        return refText.length() <= max;
    }

    /**
     * Takes the first queued auth result. Success clears the trial start and loads. Failure within
     * an active trial retries authorisation, except for 12191–12195, which are returned. After the
     * trial, 11111 maps to errNetwork and 12101 to errInvalidAuth.
     */
    private ErrorCodes.ErrorCode waitForAuthThenInit(String appId, String appSecret, List<ErrorCodes.ErrorCode> authStatusQueue,
                                                     boolean useCache, String langType) {
        while (authStatusQueue.isEmpty()) {
        }
        ErrorCodes.ErrorCode ret = authStatusQueue.remove(0);
        if (ret.equals(ErrorCodes.success)) {
            clearStartTime();
            // After successful authorisation the model is still loaded with an empty code, as in
            // the trial paths.
            return prepareInitModelSession(appId, appSecret, "", langType);
        }
        int maxDay = getMaxDay();
        long startTime = getStartTime();
        long currentTimeMillis = System.currentTimeMillis();
        float duration = (currentTimeMillis - startTime) / 1000L / 3600.0F / 24.0F;
        long deadline = getDeadline();
        // The trial is active when elapsed days < maxDay, maxDay is not 0, and the deadline has
        // not passed.
        if (!(duration >= maxDay) && maxDay != 0 && currentTimeMillis < deadline) {
            switch (ret.getCode()) {
                case "12191":
                case "12192":
                case "12193":
                case "12194":
                case "12195":
                    return ret;
                default: {
                    // 重新授权后再次等待
                    ErrorCodes.ErrorCode retry = offlineInitOnlineAuth(appId, appSecret, useCache);
                    // Each retry is one more blocking auth call; the recursion ends only on
                    // success, on one of the listed codes, or when the trial ends.
                    ArrayList<ErrorCodes.ErrorCode> retryQueue = new ArrayList<>();
                    retryQueue.add(retry);
                    return waitForAuthThenInit(appId, appSecret, retryQueue, useCache, langType);
                }
            }
        }
        if ("11111".equals(ret.getCode())) {
            return ErrorCodes.errNetwork;
        }
        if ("12101".equals(ret.getCode())) {
            return ErrorCodes.errInvalidAuth;
        }
        return ret;
    }

    /**
     * Builds a warning from the offline parameter code plus ":" and the parameter name, e.g.
     * ":scale", and routes it by the task's mode, not by the code's family.
     */
    private void warningOfflineParam(String paramName) {
        ErrorCodes.ErrorCode errOfflineParam = ErrorCodes.errOfflineParam;
        ErrorCodes.ErrorCode warning = new ErrorCodes.ErrorCode(errOfflineParam.getCode(),
                errOfflineParam.getMsg() + ":" + paramName);
        if (params.online) {
            onWarningOnline(warning.getCode(), warning);
        } else {
            onWarningOffline(warning.getCode(), warning);
        }
    }

    private void warningOnlineParam(String paramName) {
        ErrorCodes.ErrorCode errOnlineParam = ErrorCodes.errOnlineParam;
        ErrorCodes.ErrorCode warning = new ErrorCodes.ErrorCode(errOnlineParam.getCode(),
                errOnlineParam.getMsg() + ":" + paramName);
        if (params.online) {
            onWarningOnline(warning.getCode(), warning);
        } else {
            onWarningOffline(warning.getCode(), warning);
        }
    }

    /**
     * Releases the start guard; online also cancels the socket. Recorder tasks stop recording and
     * mark the task cancelled, feed tasks only mark it.
     */
    public void cancel() {
        setStartCalled(false);
        if (params.online) {
            online.cancel();
        }
        if (useSdkRecorder) {
            cancelRecording(true);
        } else {
            cancelSetData();
        }
    }

    /**
     * Stops the recorder without setting cancelCalled, so a pending result is still delivered.
     */
    public void cancel1() {
        setStartCalled(false);
        isStart = false;
        stopRecording();
    }

    /**
     * Deletes .wav, .pcm and .txt files in the external output folder; a missing folder gives null
     * and nothing happens.
     */
    public void clearAudioFiles() {
        File[] files = new File(context.getExternalFilesDir(null), "output").listFiles(file -> {
            String name = file.getName();
            return name.endsWith(".wav") || name.endsWith(".pcm") || name.endsWith(".txt");
        });
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    public Recorder createRecorder() {
        // The error is reported, but the recorder is still created and returned.
        if (PermissionCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            onError(ErrorCodes.errLackRecordingPermission);
        }
        // While a task is recording, the same Recorder is returned so the running one is not
        // replaced.
        if (isStart) {
            return recorder1;
        }
        Recorder rec = new Recorder(context);
        this.recorder = rec;
        recorder1 = rec;
        return rec;
    }

    /**
     * Online: the client sends the rest and stops, then onStopSending fires. Offline: zero fed
     * bytes are noted, the timeout is armed (e.g. 15 s → 15000 ms), dataLen is reset and the
     * engine stops.
     */
    public void doStop() {
        if (params.online) {
            online.stop(this, saveAudio, () -> listener.onStopSending());
        } else {
            if (dataLen == 0) {
                offLineAudioLengthZero = true;
            }
            int responseTimeout = params.getResponseTimeout();
            // The timeout is armed before offlineStop so that the result's removeTimeoutCallback
            // can cancel it even if the result arrives during that call.
            handler.postDelayed(timeoutCallback, responseTimeout * 1000L);
            dataLen = 0;
            offlineStop();
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAudioSavePath() {
        return audioSavePath;
    }

    /**
     * Online reads the token's expiry. Offline blocks, polling every 100 ms, until onGetResult
     * sets a value; an error callback only prints, so the wait goes on.
     */
    public long getExpireTimestamp(boolean online) {
        if (online) {
            return new Auth(appId, appSecret, params.langType.value).getTokenExpireTime(context);
        }
        Long[] time = {null};
        getOfflineExpireTime(new GetOfflineExpireTimeListener() {
            @Override
            public void onError(String errCode, String errMsg) {
                System.err.println(errCode);
                System.err.println(errMsg);
            }

            @Override
            public void onGetResult(long timestamp) {
                time[0] = timestamp;
            }
        });
        while (time[0] == null) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return time[0];
    }

    public Boolean getInitOralTypeMixedEn() {
        return initOralTypeMixedEn;
    }

    public Boolean getInitOralTypeMixedZn() {
        return initOralTypeMixedZn;
    }

    public String getInitlangtype() {
        return initlangtype;
    }

    public String getLangtype() {
        return params.langType.value;
    }

    /**
     * Upper-cases the JSON mode; a name that is not a Mode throws IllegalArgumentException, and a
     * missing mode gives WORD.
     */
    public Mode getMode() {
        try {
            return Mode.valueOf(params.getParamsJson().getString("mode").toLowerCase().toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
            return Mode.WORD;
        }
    }

    /**
     * A blank modelPath means the external files dir, and that equality decides whether manifests
     * and archives come from assets.
     */
    public String getModelPath() {
        if (isEmpty(modelPath)) {
            return context.getExternalFilesDir(null).getPath();
        }
        return modelPath;
    }

    public Params getParams() {
        return params;
    }

    public float getRatio() {
        return params.getRatio();
    }

    public int getScale() {
        return params.getScale();
    }

    /**
     * Last saved WAV path as stored by stopSave; it is kept across instances.
     */
    public String getWavPath() {
        return SpUtils.getString(context, SpUtils.WAV_PATH);
    }

    public boolean isCancelCalled() {
        return cancelCalled;
    }

    public boolean isOnline() {
        return params.isOnline();
    }

    public boolean isRealtime() {
        return params.isRealtime();
    }

    public boolean isRenameWavFile() {
        return renameWavFile;
    }

    public boolean isSaveAudio() {
        return saveAudio;
    }

    /**
     * offTask picks the id: the local task id when the offline parameter check failed, the engine
     * id otherwise.
     */
    public void logOfflineError(ErrorCodes.ErrorCode errCode, String desc, boolean online) {
        if (!offTask) {
            SoeLog.offlineError(context, appId, taskId, getModule(), desc, errCode, online, params.langType);
        } else {
            SoeLog.offlineError(context, appId, jniTaskIdnew, getModule(), desc, errCode, online, params.langType);
        }
    }

    public void logOfflineResult(String mode, String type, String detail) {
        SoeLog.offlineResult(context, appId, getTaskId(), mode, type, detail, params.langType);
    }

    public void logOnlineError(ErrorCodes.ErrorCode errCode) {
        SoeLog.onlineError(context, appId, getTaskId(), getModule(), errCode, params.langType);
    }

    /**
     * Offline start: validate, make sure an unpacked model exists, then reset the engine session
     * with the task settings. onWsStart fires with the engine id even when the engine start fails.
     */
    public void offlineDoStart(StartListener l) {
        if (invalidAudioSavePathOrParams(l)) {
            offTask = false;
            return;
        }
        // Without version.txt no model was unpacked, so start fails before calling the engine;
        // 12150 is the detail code logged.
        if (!new File(getModelPath() + "/model/soe/" + params.langType + "/version.txt").exists()) {
            ErrorCodes.ErrorCode errCode = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            onErrorOffline(ErrorCodes.newError(errCode, "offlineDoStart"), "offlineDoStart", 12150, errCode.getMsg());
            onStart(l, ErrorCodes.newError(errCode, "offlineDoStart"));
            return;
        }
        // offTask, dataLen and the zero-audio flag are reset only once the engine call has run.
        String result = offlineStart();
        offTask = true;
        dataLen = 0;
        offLineAudioLengthZero = false;
        int errCode = JSONUtils.getInt(result, "code");
        this.listener.onWsStart(getTaskId());
        // -20101 counts as success.
        if (errCode != 0 && errCode != -20101) {
            ErrorCodes.ErrorCode error = null;
            String msg = JSONUtils.getString(result, "msg");
            switch (errCode) {
                case -40010:
                    error = ErrorCodes.errInvalidMachine;
                    break;
                case -40006:
                case -40002:
                case -40001:
                    error = ErrorCodes.errInvalidAuth;
                    break;
                case -40005:
                    error = ErrorCodes.errInvalidTime;
                    break;
                case -32768:
                    error = ErrorCodes.errInternalResetSessionInvalidMode;
                    break;
                case -32767:
                    error = ErrorCodes.errInternalResetSessionOutJsonSize;
                    break;
                case -11003:
                    error = ErrorCodes.errInternalTextTooLong;
                    break;
                case -11002:
                    error = ErrorCodes.errInternalResetSessionInvalidParam;
                    break;
                case -11000:
                    error = ErrorCodes.errInternalTextEmpty;
                    break;
                case -10005:
                    error = ErrorCodes.errInitSession_InvalidModel;
                    break;
                default:
                    break;
            }
            if (error == null) {
                error = ErrorCodes.newError(errCode, msg);
            }
            // Machine or time errors fetch a new authorisation and run the whole offline start
            // again.
            if (!error.equals(ErrorCodes.errInvalidMachine) && !error.equals(ErrorCodes.errInvalidTime)) {
                onErrorOffline(error, "soe_reset_session", errCode, msg);
                onStart(l, error);
            } else {
                // 重新在线授权后再次开始
                authCode = onlineAuth(appId, appSecret, false, false, null).authCode;
                offlineDoStart(l);
            }
            return;
        }
        onStart(l, ErrorCodes.success);
    }

    /**
     * Adds the chunk to dataLen before passing it on; the returned JSON may carry an engine error
     * to map.
     */
    public void offlineSetData(byte[] data) {
        dataLen += data.length;
        String result = offlineDoSetData(data);
        if (sleep) {
            // 按16k/16bit音频时长休眠
            long millis = data.length / 32;
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Empty JSON or error_code 0 means the chunk was taken.
        if (result.isEmpty()) {
            return;
        }
        int errCode = JSONUtils.getInt(result, "error_code");
        if (errCode == 0) {
            return;
        }
        String msg = JSONUtils.getString(result, "message");
        ErrorCodes.ErrorCode error = null;
        switch (errCode) {
            case -32767:
                error = ErrorCodes.errInternalSetDataOutJsonSize;
                break;
            case -11002:
                error = ErrorCodes.errInternalSetDataParam;
                break;
            case -10005:
                if (msg.contains("Failed to set data to frontend")) {
                    error = ErrorCodes.errInternalSetDataErr1;
                } else if (msg.contains("Failed to calc prob")) {
                    error = ErrorCodes.errInternalSetDataErr2;
                } else {
                    error = ErrorCodes.newError(errCode, msg);
                }
                break;
            default:
                break;
        }
        if (error == null) {
            error = ErrorCodes.newError(errCode, msg);
        }
        // -11003 is handled as audio too long (warning and stop); -11009 and -11008 are the same
        // limits as in the realtime callback.
        if (errCode == -11003) {
            onAudioTooLongOffline();
            removeTimeoutCallback();
            return;
        }
        if (errCode == -11009) {
            onWarningOffline(ErrorCodes.errInternalSetDataMaxP);
            return;
        }
        if (errCode == -11008) {
            onWarningOffline(ErrorCodes.errInternalSetDataMaxS);
            stop();
            return;
        }
        onErrorOffline(error, "soe_set_data", errCode, msg);
    }

    /**
     * The stop listener saves the PCM as WAV, reports the end of sending, and passes the final
     * result on; results clear isStart.
     */
    public void offlineStop() {
        offline.stop(this, saveAudio, params.langType, params.sampleRate, new JNIImpl.StopListener() {
            @Override
            public void invokeOrderError() {
                if (!useSdkRecorder) {
                    ErrorCodes.ErrorCode errInvokeOrder = ErrorCodes.errInvokeOrder;
                    onErrorOffline(ErrorCodes.newError(errInvokeOrder.getCode(), errInvokeOrder.getMsg() + ":stop前未调用start"));
                }
                removeTimeoutCallback();
            }

            @Override
            public void stopSave() {
                SpeechEval.this.stopSave();
            }

            @Override
            public void stopSending() {
                listener.onStopSending();
            }

            // The WAV is renamed only after offlineOnResult has handled the result.
            @Override
            public void onResult(String result) {
                isStart = false;
                offlineOnResult(result);
                if (!renameWavFile) {
                    return;
                }
                rename(result, false);
            }
        });
    }

    /**
     * Routes by the current task's mode, not by the error's code family.
     */
    public void onError(ErrorCodes.ErrorCode errCode) {
        if (params.online) {
            onErrorOnline(errCode);
        } else {
            onErrorOffline(errCode);
        }
    }

    /**
     * Clears the running flags, then reports unless the task was cancelled; the listener gets
     * every error, the log only the first per task.
     */
    public void onErrorOffline(ErrorCodes.ErrorCode errCode) {
        isStart = false;
        setStartCalled(false);
        if (isCancelCalled()) {
            return;
        }
        if (!offTask) {
            listener.onError(taskId, errCode.getCode(), errCode.getMsg());
        } else {
            listener.onError(jniTaskIdnew, errCode.getCode(), errCode.getMsg());
        }
        if (onErrorCalled) {
            return;
        }
        logOfflineError(errCode, "", params.online);
        onErrorCalled = true;
    }

    /**
     * Entry for all audio: from the recorder, the WAV reader or the caller. Volume is reported
     * first, then any WAV header is stripped and the rest goes to the online or offline path.
     */
    public void feed(byte[] data) {
        // After a failed start, audio is dropped without any report.
        if (startError) {
            SoeTestLog.log("ws-setData", "startError");
            return;
        }
        SoeTestLog.log("ws-audio-feed", "length:" + data.length);
        // 收到数据就给waveview反应
        if (listener != null) {
            // The volume is taken from the bytes as received, before any WAV header is removed. An
            // odd last byte is left out, since each sample takes two.
            listener.onGetVolume(calculateVolume(data, data.length - data.length % 2));
        }
        // Stripping the header lets callers pass whole WAV files; a chunk with nothing left after
        // it is skipped.
        data = WavUtils.removeWavHeader(data);
        if (data.length == 0) {
            SoeTestLog.log("ws-setData", "newData.length == 0");
            return;
        }
        if (params.online) {
            online.setData(this, data, true);
        } else {
            offlineSetData(data);
        }
    }

    /**
     * Wraps a raw code and message into an ErrorCode for the main online error path.
     */
    public void onErrorOnline(String errCode, String errMsg) {
        ErrorCodes.ErrorCode ret = ErrorCodes.newError(errCode, errMsg);
        onErrorOnline(ret);
    }

    /**
     * Returns the stored code when useCache is set and one exists. Otherwise it blocks, polling
     * every 100 ms, until SpeechEvalAuth calls onError or onAuth, and stores a new code.
     */
    public OnlineAuthResult onlineAuth(String appId, String appSecret, boolean useCache, boolean forceRefresh, SpeechEvalAuth.RenewalListener getTokenListener) {
        if (useCache) {
            String currentToken = getAuthCode();
            if (!currentToken.isEmpty()) {
                return new OnlineAuthResult(currentToken, ErrorCodes.success);
            }
        }
        String[] newToken = {""};
        ErrorCodes.ErrorCode[] err = {null};
        SpeechEvalAuth.onlineAuth(context, appId, appSecret, params.userId, new String[]{params.langType.getValue()}, forceRefresh, new SpeechEvalAuth.Listener() {

            @Override
            public void logErrorMsg(String errorType, String errMsg) {
                logOnlineError(ErrorCodes.newError(errorType, errMsg));
            }

            @Override
            public void onError(String errCode, String errMsg) {
                err[0] = ErrorCodes.newError(errCode, errMsg);
            }

            @Override
            public void onAuth(String auth) {
                newToken[0] = auth;
                err[0] = ErrorCodes.success;
                saveAuthCode(appId, newToken[0]);
            }
        }, getTokenListener);
        while (err[0] == null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return new OnlineAuthResult(newToken[0], err[0]);
    }

    /**
     * The detail "method#code#msg", e.g. "soe_set_data#-10005#Failed to calc prob", goes to the
     * log; this variant leaves isStart untouched.
     */
    public void onErrorOffline(ErrorCodes.ErrorCode errorCode, String method, int code, String msg) {
        setStartCalled(false);
        if (isCancelCalled()) {
            return;
        }
        listener.onError(getTaskId(), errorCode.getCode(), errorCode.getMsg());
        if (onErrorCalled) {
            return;
        }
        logOfflineError(errorCode, String.format(Locale.CHINA, "%s#%d#%s", method, code, msg), params.online);
        onErrorCalled = true;
    }

    /**
     * Start with a listener that ignores the result.
     */
    public void start() {
        start((ret) -> {
        });
    }

    /**
     * 开始本次评测 <br><br>
     * 参数: <br>
     * - startListener: start事件回调<br>
     * ErrorCodes.success: 启动成功<br>
     * 其他: 错误信息<br><br>
     * 注意:<br>
     * - 已经调用过start且未结束时直接返回
     */
    public void start(SpeechEval.StartListener startListener) {
        // false marks audio as coming from feed, so stop calls doStop directly.
        start(false, startListener);
    }

    /**
     * 使用指定Recorder开始评测 <br><br>
     * 注意:<br>
     * - 正在录制时直接返回
     */
    public void start(@NonNull Recorder recorderX) {
        // Already recording: the call returns without a callback.
        if (isStart) {
            return;
        }
        start(recorderX, null);
    }

    /**
     * 使用指定Recorder开始评测 <br><br>
     * 参数: <br>
     * - recorderX: 录音器实例<br>
     * - startListener: start事件回调<br>
     * ErrorCodes.success: 启动成功<br>
     * 其他: 错误信息<br><br>
     * 注意:<br>
     * - 正在录制时直接返回<br>
     * - 参数错误时回调 errOfflineParam/errOnlineParam 等错误
     */
    public void start(@NonNull Recorder recorderX, SpeechEval.StartListener startListener) {
        // Checks the JSON before opening the recorder, so a bad request never starts capture. The
        // task itself starts in the recorder's onStart.
        if (isStart) {
            return;
        }
        ErrorCodes.ErrorCode code = checkParamsJson();
        if (code != null) {
            if (startListener != null) {
                startListener.onStart(code);
            }
            onError(code);
            return;
        }
        // Set before recording so that later stop, cancel and saving behave as for SDK audio.
        stopAudio = false;
        useSdkRecorder = true;
        startRecording(recorderX, startListener);
    }

    /**
     * 根据音频路径直接评测 <br><br>
     * 参数: <br>
     * - wavPath: 音频文件路径<br><br>
     * 流程: <br>
     * - 读取完整音频 -> 分块传输 -> 自动stop<br>
     */
    public void start(String wavPath) {
        // Evaluates a WAV file with no start callback.
        start(wavPath, null);
    }

    /**
     * 根据音频路径直接评测 <br><br>
     * 参数: <br>
     * - wavPath: 音频文件路径<br>
     * - startListener: start事件回调<br>
     * ErrorCodes.success: 启动成功<br>
     * 其他: 错误信息(errOfflineWavFile/errOnlineWavFile)<br><br>
     * 流程: <br>
     * - 读取完整音频 -> 跳过44字节wav头 -> 分块传输 -> 自动stop<br>
     */
    public void start(String wavPath, SpeechEval.StartListener startListener) {
        // The file is read and streamed only after start reports success; a missing or unreadable
        // file gives errOnlineWavFile or errOfflineWavFile.
        stopAudio = false;
        start(false, (code) -> {
            if (!code.equals(ErrorCodes.success)) {
                if (startListener != null) {
                    startListener.onStart(code);
                }
                return;
            }
            ErrorCodes.ErrorCode errWav;
            if (params.online) {
                errWav = ErrorCodes.errOnlineWavFile;
            } else {
                errWav = ErrorCodes.errOfflineWavFile;
            }
            File wavFile = new File(wavPath);
            if (!wavFile.exists()) {
                onError(errWav);
                if (startListener != null) {
                    startListener.onStart(errWav);
                }
                return;
            }
            byte[] audioData = null;
            byte[] tmpBuffer = new byte[LEN];
            boolean canRead = true;
            try (FileInputStream fin = new FileInputStream(wavPath)) {
                // available() is used as the file size, and the whole file is read into memory
                // before streaming.
                audioData = new byte[fin.available()];
                fin.read(audioData);
            } catch (IOException e) {
                canRead = false;
                e.printStackTrace();
            }
            if (canRead) {
                ByteArrayInputStream stream = new ByteArrayInputStream(audioData);
                int len = audioData.length;
                // An empty file is not fed; stop still ends the task.
                if (len == 0) {
                    stop();
                    return;
                }
                // The 44-byte header is skipped only when the file is longer than that.
                if (wavFile.length() > 44L) {
                    // 去头
                    stream.skip(44L);
                }
                int bytesRead;
                // 分包, 最后一块按实际长度发送
                byte[] blockData = null;
                int[] blockSize = null;
                boolean running = true;
                // One block is held back so the last one can be trimmed. Example: 4000 bytes after
                // the header are read as 1920, 1920 and 160; two full blocks are fed, then a
                // 160-byte copy. blockData is refilled after each feed call, so feed must not keep
                // the array.
                while (running) {
                    bytesRead = stream.read(tmpBuffer, 0, LEN);
                    if (bytesRead > 0) {
                        if (blockData == null) {
                            blockSize = new int[1];
                            blockData = new byte[LEN];
                        } else {
                            // 发送前一个
                            feed(blockData);
                        }
                        System.arraycopy(tmpBuffer, 0, blockData, 0, bytesRead);
                        blockSize[0] = bytesRead;
                    } else {
                        running = false;
                    }
                }
                // A header with no audio data just stops.
                if (blockData == null) {
                    // 只有wav头，没有音频数据
                    stop();
                    return;
                }
                byte[] lastData = new byte[blockSize[0]];
                System.arraycopy(blockData, 0, lastData, 0, blockSize[0]);
                feed(lastData);
                stop();
            } else {
                onError(errWav);
                if (startListener != null) {
                    startListener.onStart(errWav);
                }
            }
        });

    }

    /**
     * Shared start: check JSON, refuse a second start while one runs, reset per-task state, then
     * branch on the mode. The guard comes after the check, so a bad request is still reported
     * while a task runs.
     */
    private void start(boolean useSdkRecorder, StartListener startListener) {
        onErrorCalled = false;
        ErrorCodes.ErrorCode code = checkParamsJson();
        if (code != null) {
            if (startListener != null) {
                startListener.onStart(code);
            }
            onError(code);
            return;
        }
        // A duplicate start is only logged and gets no StartListener callback.
        if (startCalled) {
            SoeTestLog.log("ws-eval.start", "startCalled,return...");
            return;
        }
        setStartCalled(true);
        SoeTestLog.log("eval.start", "");
        this.useSdkRecorder = useSdkRecorder;
        // A fresh local id is made for each task; online it is replaced by the server's id in
        // onStart.
        taskId = UUID.randomUUID().toString();
        startSaveSuccess = false;
        onAudioTooLongCalled = false;
        cancelCalled = false;
        timeout = false;
        startError = false;
        if (params.online) {
            onlineDoStart(startListener);
        } else {
            offlineDoStart(startListener);
        }
    }

    /**
     * Only recorder tasks save audio. Raw PCM goes to a millisecond-stamped .pcm in the external
     * files dir; if it can't be created, errInvalidAudioPath is reported and nothing is saved.
     */
    public void startSave() {
        if (!useSdkRecorder) return;
        String rootPath = context.getExternalFilesDir(null).getPath();
        pcmFile = new File(rootPath, new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm");
        try {
            pcmFile.createNewFile();
            os = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            onError(ErrorCodes.errInvalidAudioPath);
            startSaveSuccess = false;
            return;
        }
        startSaveSuccess = true;
    }

    /**
     * stopAudio is set even when no task runs.
     */
    public void stop() {
        stopAudio = true;
        if (!startCalled) {
            return;
        }
        SoeTestLog.log("eval.stop", "");
        // Recorder tasks only stop the recorder, and its onStop handler calls doStop; feed tasks
        // call doStop directly.
        if (useSdkRecorder) {
            stopRecording();
        } else {
            doStop();
        }
        setStartCalled(false);
    }

    /**
     * Releases the player and reports the end only while one exists.
     */
    public void stopPlayBack() {
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isStop = true;
            if (null != playListener) {
                playListener.stopPlayBack();
            }
        }
    }

    /**
     * Turns the saved PCM into a WAV and reports its path. The default path is
     * output/<taskId>.wav. For a custom path, .mp3 and .pcm are replaced by .wav and other endings
     * get .wav appended: "a/b.mp3" → "a/b.wav", "a/b.m4a" → "a/b.m4a.wav".
     */
    public void stopSave() {
        if (!useSdkRecorder) {
            return;
        }
        if (!startSaveSuccess) {
            return;
        }
        try {
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            String path;
            //暂保存路径
            File file = new File(context.getExternalFilesDir(null), "output");
            file.mkdirs();
            if (audioSavePath == null || audioSavePath.trim().isEmpty()) {

                path = file.getPath() + "/" + getTaskId() + ".wav";
            } else {
                path = audioSavePath;
                // Paths shorter than 4 chars are used as they are.
                if (!TextUtils.isEmpty(path) && path.length() >= 4) {
                    String extension = path.substring(path.length() - 4, path.length());
                    String pathWithoutExtension = path.substring(0, path.length() - 4);
                    if (!extension.equals(".wav")) {
                        if (extension.equals(".mp3")) {
                            path = pathWithoutExtension + ".wav";
                        } else if (extension.equals(".pcm")) {
                            path = pathWithoutExtension + ".wav";
                        } else {
                            path = audioSavePath + ".wav";
                        }
                    }
                }
            }
            // WavUtils opens the target and later finishes it, with the whole PCM file written in
            // between.
            RandomAccessFile wavFile = WavUtils.fopen(path);
            if (!pcmFile.exists()) {
                wavFile.close();
                return;
            }
            FileInputStream fis = new FileInputStream(pcmFile);
            byte[] pcmData = new byte[fis.available()];
            fis.read(pcmData);/*PCM数据*/
            fis.close();
            wavFile.write(pcmData);/*PCM数据*/
            WavUtils.fclose(wavFile);
            // The PCM file is removed after conversion; the WAV path goes to the listener, is
            // stored, and is kept for rename when renameWavFile is set.
            pcmFile.delete();
            listener.onSaveAudioFile(path);
            WavPath = path;
            SpUtils.save(context, SpUtils.WAV_PATH, path);
            if (renameWavFile) this.lastWavPath = path;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Identity string from the hash code in hex.
        return Integer.toHexString(hashCode());
    }

    /**
     * 更新授权
     *
     * @param online           true: 在线token，false: 离线授权
     * @param onUpdateListener 更新结果回调
     */
    public void update(boolean online, OnUpdateListener onUpdateListener) {
        // Non-forced update: an offline renewal may reuse what SpeechEvalAuth already holds.
        update(online, onUpdateListener, false);
    }

    private void onWarningOnline(String errCode, String errMsg) {
        onWarningOnline(errCode, ErrorCodes.newError(errCode, errMsg));
    }

    /**
     * Clears the stored offline code for any appId, not just the current one.
     */
    public void clearAuthCode(String appId) {
        SpUtils.save(context, "online-auth-v2-" + appId, "");
    }

    /**
     * Every online error is logged and reported unless cancelled, unlike the offline path, which
     * logs only the first.
     */
    public void onErrorOnline(ErrorCodes.ErrorCode errCode) {
        isStart = false;
        setStartCalled(false);
        if (isCancelCalled()) return;

        logOnlineError(errCode);
        listener.onError(getTaskId(), errCode.getCode(), errCode.getMsg());
        onErrorCalled = true;
    }

    /**
     * true updates the online token for the current language; false renews offline authorisation,
     * with forceRenew passed through.
     */
    public void update(boolean online, OnUpdateListener onUpdateListener, boolean forceRenew) {
        if (online) {
            Auth.updateToken(context, appId, appSecret, params.langType.getValue(), new Auth.UpdateTokenListener() {
                @Override
                public void onError(String errCode, String errMsg) {
                    onUpdateListener.onError(errCode, errMsg);
                }

                @Override
                public void onResult(String s, boolean isOfflineToken) {
                    onUpdateListener.onResult(s);
                }
            });
        } else {
            offlineRenew(appId, appSecret, forceRenew, new SpeechEvalAuth.RenewalListener() {
                @Override
                public void onError(String errCode, String errMsg) {
                    onUpdateListener.onError(errCode, errMsg);
                }

                @Override
                public void onResult(String s) {
                    onUpdateListener.onResult(s);
                }
            });
        }
    }

    /**
     * Dropped after cancel; otherwise logged as an offline warning and sent to the listener.
     */
    private void onWarningOffline(String errCode, ErrorCodes.ErrorCode error) {
        if (isCancelCalled()) {
            return;
        }
        SoeLog.offlineWarning(context, appId, getTaskId(), getModule(), error, params.online, params.langType);
        listener.onWarning(getTaskId(), errCode, error.getMsg());
    }

    /**
     * Online twin of the above, with the same cancel rule.
     */
    private void onWarningOnline(String errCode, ErrorCodes.ErrorCode error) {
        if (isCancelCalled()) {
            return;
        }
        SoeLog.onlineWarning(context, appId, getTaskId(), getModule(), error, params.langType);
        listener.onWarning(getTaskId(), errCode, error.getMsg());
    }

    /**
     * Validates, then starts the socket task; the mixed-mode flags from init go along so the
     * client can tell those setups apart.
     */
    public void onlineDoStart(SpeechEval.StartListener startListener) {
        if (invalidAudioSavePathOrParams(startListener)) {
            return;
        }
        if (params.getResponseTimeout() < 5 || params.getResponseTimeout() > 120) {
            params.setResponseTimeout(Params.DEFAULT_TIMEOUT);
        }
        online.start(this, context, getAppId(), getAppSecret(), params.langType.getValue(), startListener, online, initOralTypeMixedEn, initOralTypeMixedZn);
    }

    public void onWarningOnline(ErrorCodes.ErrorCode errCode) {
        onWarningOnline(errCode.getCode(), errCode);
    }

    /**
     * Plays audioSavePath if it is set, otherwise the newest WAV in the output folder. While
     * playing, a second call only reports progress.
     */
    public void playback() {
        try {
            File file = new File(context.getExternalFilesDir(null), "output");
            file.mkdirs();
            String audio_target_path = file.getPath();
            File dirFile = new File(audio_target_path);
            File[] files = dirFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".wav");
                }
            });
            // 最新的文件在前
            Arrays.sort(files, new Comparator<File>() {
                // Sorted newest first by modification time, so files[0] is the latest recording.
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });
            if (files.length <= 0) {
                return;
            }
            String path = files[0].getAbsolutePath();
            // isStop is false only between the prepared callback and completion or stopPlayBack.
            if (isStop) {
                mediaPlayer = new MediaPlayer();
                // 处理音频
                if (null != audioSavePath && !audioSavePath.trim().isEmpty()) {
                    mediaPlayer.setDataSource(audioSavePath);
                } else {
                    mediaPlayer.setDataSource(path);
                }
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        isStop = false;
                        if (null != playListener) {
                            playListener.startPlayBack();
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (null != playListener) {
                            playListener.stopPlayBack();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                        isStop = true;
                    }
                });
            } else {
                if (null != playListener) {
                    playListener.progressPlayBack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a given file, with the same play/progress rule; a blank or missing path is only
     * printed.
     */
    public void playback(String path) {
        try {
            if (path.trim().isEmpty()) {
                System.out.println("音频路径不存在");
                return;
            }
            if (!new File(path).exists()) {
                System.out.println("读取音频错误");
                return;
            }
            if (isStop) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        isStop = false;
                        if (null != playListener) {
                            playListener.startPlayBack();
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (null != playListener) {
                            playListener.stopPlayBack();
                        }
                        mediaPlayer.release();
                        mediaPlayer = null;
                        isStop = true;
                    }
                });
            } else {
                if (null != playListener) {
                    playListener.progressPlayBack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printLastPktDelay() {
        if (!print) {
            return;
        }
        System.out.println("print-lastPktDelay:" + (stopTime - lastPktTime) + "ms.");
    }

    /**
     * Real-time factor = processing time / audio length; e.g. 3000 ms over 6000 ms of audio prints
     * 0.5.
     */
    public void printRTF() {
        if (!print) {
            return;
        }
        float rtf = (stopTime - startTime) * 1f / audioLenInMs;
        System.out.println("print-rtf:" + rtf);
    }

    /**
     * Appends PCM only while a recorder task's file is open; a write error stops the recording.
     */
    public void saveAudio(byte[] audio) {
        if (!useSdkRecorder) return;
        if (!startSaveSuccess) return;
        try {
            os.write(audio);
        } catch (IOException e) {
            stopRecording();
        }
    }

    public void setAudioSavePath(String audioSavePath) {
        this.audioSavePath = audioSavePath;
    }

    public void setAudioUrl(boolean audioUrl) {
        params.setAudioUrl(audioUrl);
    }

    public void setConnectTimeout(int connectTimeout) {
        params.setConnectTimeout(connectTimeout);
    }

    public void setConnti(int connti) {
        params.setConnti(connti);
    }

    /**
     * Must be set before init; None leaves English out of init.
     */
    public void setInitLanguageEn(InitSettingOnline initOnlineEn){
        this.initOnlineEn=initOnlineEn;
    }

    public void setInitLanguageZn(InitSettingOnline initOnlineZn){
        this.initOnlineZn=initOnlineZn;
    }

    public void setLangType(LangType langType) {
        params.setLangType(langType);
    }


    /**
     * Must be set before init, which otherwise returns without doing anything.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLooseness(int looseness) {
        params.setLooseness(looseness);
    }

    public void setMaxPrefixSilence(int maxPrefixSilence) {
        params.setMaxPrefixSilence(maxPrefixSilence);
    }

    public void setMaxSuffixSilence(int maxSuffixSilence) {
        params.setMaxSuffixSilence(maxSuffixSilence);
    }

    public void setMini(int mini) {
        params.setMini(mini);
    }

    /**
     * A blank value falls back to the external files dir, which also switches manifests and
     * archives to assets.
     */
    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setOnline(boolean online) {
        params.setOnline(online);
    }

    public void setParamsJson(JSONObject paramsJson) {
        params.setParamsJson(paramsJson);
    }

    public void setPlayBackListener(PlayBackListener playListener) {
        this.playListener = playListener;
    }

    public void setRatio(float ratio) {
        params.setRatio(ratio);
    }

    public void setRealtime(boolean realtime) {
        params.setRealtime(realtime);
    }

    public void setRenameWavFile(boolean renameWavFile) {
        this.renameWavFile = renameWavFile;
    }

    public void setResponseTimeout(int responseTimeout) {
        params.setResponseTimeout(responseTimeout);
    }

    /**
     * checkParams refuses any value other than 16000.
     */
    public void setSampleRate(int sampleRate) {
        params.setSampleRate(sampleRate);
    }

    public void setSaveAudio(boolean saveAudio) {
        this.saveAudio = saveAudio;
    }

    public void setScale(int scale) {
        params.setScale(scale);
    }

    /**
     * Writes the static guard shared by every instance.
     */
    public void setStartCalled(boolean b) {
        startCalled = b;
    }

    public void setUserId(String userId) {
        params.setUserId(userId);
    }

    /**
     * Per-language init choice: None skips the language, OraloffLine loads only the offline model,
     * OralOnLine gets only a token, OralTypeMixed does both.
     */
    public enum InitSettingOnline{
        None,
        OraloffLine,
        OralOnLine,
        OralTypeMixed,
    }
    /**
     * 播放监听
     */
    public interface PlayBackListener {

        /**
         * 播放中再次调用playback
         */
        void progressPlayBack();

        /**
         * 播放开始
         */
        void startPlayBack();

        /**
         * 播放结束
         */
        void stopPlayBack();
    }

    /**
     * 事件监听<br>
     */
    public interface Listener {
        /**
         * 初始化结果回调
         *
         * @param errCode 错误代码, 为 "00000" 表示初始化成功
         * @param errMsg 错误信息
         */
        void engineInitState(String errCode,String errMsg);

        /**
         * 错误回调 <br><br>
         * 返回:<br>
         * - taskId: 评测的任务id<br>
         * - errCode: 错误代码<br>
         * - errMsg: 错误详细描述 <br><br>
         * 注意: <br>
         * - errCode见 <code>ErrorCodes</code>
         */
        void onError(String taskId, String errCode, String errMsg);

        /**
         * Raw audio chunk from the recorder, sent after feed has handled it.
         */
        void onGetAudio(byte[] audio);

        /**
         * 返回录音音量 <br><br>
         * 参数: <br>
         * - volume: 当前音量值
         */
        void onGetVolume(double volume);

        /**
         * 实时结果回调 <br><br>
         * 参数: <br>
         * - result: 当前音频的实时结果, JSON字符串
         */
        void onRealtimeResult(String result);

        /**
         * 评测结果最终结果
         *
         * @param result   评测结果json
         * @param isOnline true:在线 false:离线
         */
        void onResult(String result, boolean isOnline);

        /**
         * Called after stopSave has written the WAV file.
         */
        void onSaveAudioFile(String path);

        /**
         * 录音开始回调
         */
        void onStartRecording();

        /**
         * 音频发送结束回调
         */
        void onStopSending();

        /**
         * 评测任务开始回调 <br><br>
         * 参数: <br>
         * - taskId: 评测的任务id
         */
        void onWsStart(String taskId);

        /**
         * 警告回调 <br><br>
         * 返回:<br>
         * - taskId: 评测的任务id<br>
         * - errCode: 错误代码<br>
         * - errMsg: 错误详细描述 <br><br>
         * 注意: <br>
         * - 可能对结果有影响
         */
        void onWarning(String taskId, String errCode, String errMsg);
    }

    /**
     * Per-task settings: plain fields for numbers and flags, and a JSON object for mode, refText,
     * answer and optional engine switches.
     */
    public static class Params implements Serializable {
        private static final int DEFAULT_LOOSENESS = 4;
        private static final float DEFAULT_RATIO = 1.0f;
        private static final int DEFAULT_SCALE = 100;
        /**
         * Default for both connectTimeout and responseTimeout, in seconds.
         */
        public static final int DEFAULT_TIMEOUT = 15;
        public static boolean productionEnvironment = true;
        public static boolean productionv1 = true;

        private int looseness = DEFAULT_LOOSENESS;
        private int connectTimeout = DEFAULT_TIMEOUT;
        private int responseTimeout = DEFAULT_TIMEOUT;
        private int scale = DEFAULT_SCALE;
        private float ratio = DEFAULT_RATIO;
        private LangType langType = LangType.enUS;
        private String userId = "";
        private int sampleRate = 16000;
        private int maxPrefixSilence = 0;
        private int maxSuffixSilence = 0;
        private int connti = 0;
        private boolean online = true;
        private boolean realtime = false;
        private boolean audioUrl = false;
        private int mini = 0;
        /**
         * Starts with mode "word", so getMode works before setParamsJson is called.
         */
        private JSONObject paramsJson = new JSONObject();

        public Params() {
            jsonPut("mode", Mode.WORD.toString());
        }

        /**
         * Returns -1 when the key is missing or not a number.
         */
        private int jsonGetInt(String key) {
            try {
                return paramsJson.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Falls back to "false" when the key is missing or not a string.
         */
        private String jsonGetPhonemesString(String key) {
            String str = "false";
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return str;
        }

        private String jsonGetString(String key) {
            String str = "";
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return str;
        }

        private void jsonPut(String key, String str) {
            try {
                paramsJson.put(key, str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * contains checks the whole JSON text, so the key name inside any value also passes; the
         * getter then falls back to "false".
         */
        public String getComparison() {
            if (!(paramsJson.toString().contains("comparison"))) {
                return "";
            }
            return jsonGetPhonemesString("comparison");
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getConnti() {
            return connti;
        }

        /**
         * True only when the value reads exactly "true".
         */
        public Boolean getEnableFluencyDict() {
            if (!paramsJson.toString().contains("enable_fluency_dict")) {
                return false;
            }
            String enableFluencyDict = jsonGetPhonemesString("enable_fluency_dict");
            if (enableFluencyDict.isEmpty()) {
                return false;
            }
            return enableFluencyDict.equals("true");
        }

        public LangType getLangType() {
            return langType;
        }

        public int getLooseness() {
            return looseness;
        }

        public int getMaxPrefixSilence() {
            return maxPrefixSilence;
        }

        public int getMaxSuffixSilence() {
            return maxSuffixSilence;
        }

        public int getMini() {
            return mini;
        }

        /**
         * An empty mode gives null; an unknown name throws IllegalArgumentException.
         */
        public Mode getMode() {
            String mode = jsonGetString("mode");
            if (!mode.toLowerCase().isEmpty()) {
                return Mode.valueOf(mode.toUpperCase());
            }
            return null;
        }

        public JSONObject getParamsJson() {
            return paramsJson;
        }

        public Boolean getPhonemes() {
            if (!paramsJson.toString().contains("phonemes")) {
                return false;
            }
            String phonemes = jsonGetPhonemesString("phonemes");
            if (phonemes.isEmpty()) {
                return false;
            }
            return phonemes.equals("true");
        }

        /**
         * Only English tasks use pronunciation; a value that is not an array throws a
         * RuntimeException.
         */
        public JSONArray getPronunciation() {
            if (!paramsJson.toString().contains("pronunciation")) {
                return null;
            }
            if (langType.getValue().equals(LangType.enUS.getValue())) {
                try {
                    return paramsJson.getJSONArray("pronunciation");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                return null;
            }
        }

        public float getRatio() {
            return ratio;
        }

        /**
         * 0.0001 is added before rounding to at most three decimals with a dot separator. Example:
         * 0.95f (stored as 0.94999…) gives "0.95", and 1.0 gives "1".
         */
        public String getRatioStr() {
            float ratio = getRatio();
            DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            return df.format(ratio + 0.0001d);
        }

        public Boolean getRealtimeFull() {
            if (!paramsJson.toString().contains("realtime_full")) {
                return false;
            }
            String realtimeFull = jsonGetPhonemesString("realtime_full");
            if (realtimeFull.isEmpty()) {
                return false;
            }
            return realtimeFull.equals("true");
        }

        /**
         * English refText loses Chinese characters and non-breaking spaces; Chinese refText is
         * returned as stored.
         */
        public String getRefText() {

            if (langType.getValue().equals(LangType.enUS.getValue())) {
                // 过滤掉其中的中文
                String refText = filterChineseCharacters(jsonGetString("refText"));
                refText=refText.replace("\u00A0", " ");    // 将不间断空格 替换为 普通空格
                return refText;
            } else {
                return jsonGetString("refText");
            }
        }

        public int getResponseTimeout() {
            return responseTimeout;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getScale() {
            return scale;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isAudioUrl() {
            return audioUrl;
        }

        public boolean isOnline() {
            return online;
        }

        public boolean isRealtime() {
            return realtime;
        }

        public void setAudioUrl(boolean audioUrl) {
            this.audioUrl = audioUrl;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setConnti(int connti) {
            this.connti = connti;
        }

        /**
         * @param langType 设置语种(离线，在线通用)，必选参数 <br><br>
         *             示例:中文（LangType.zhHans）
         */
        public void setLangType(LangType langType) {
            this.langType = langType;
        }

        /**
         * @param looseness 宽松度(离线，在线通用)，可选参数<br><br>
         *                  范围在 0~9，超出范围时恢复默认值4
         */
        public void setLooseness(int looseness) {
            this.looseness = looseness;
        }

        public void setMaxPrefixSilence(int maxPrefixSilence) {
            this.maxPrefixSilence = maxPrefixSilence;
        }

        public void setMaxSuffixSilence(int maxSuffixSilence) {
            this.maxSuffixSilence = maxSuffixSilence;
        }

        public void setMini(int mini) {
            this.mini = mini;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        /**
         * Stores the caller's object itself, so later changes to it affect this task.
         */
        public void setParamsJson(JSONObject paramsJson) {
            this.paramsJson = paramsJson;
        }

        /**
         * @param ratio 范围在[0.8, 1.5]，超出范围时恢复默认值1.0
         */
        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public void setRealtime(boolean realtime) {
            this.realtime = realtime;
        }

        /**
         * @param responseTimeout 响应超时(离线，在线通用)，可选参数，默认15s<br><br>
         *                        范围 5~120
         */
        public void setResponseTimeout(int responseTimeout) {
            this.responseTimeout = responseTimeout;
        }

        /**
         * @param sampleRate 采样率(离线，在线通用)，必选参数<br><br>
         *                        目前仅允许16000
         */
        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        @NonNull
        @Override
        public String toString() {
            return "Params{" +
                    "looseness=" + looseness +
                    ", connectTimeout=" + connectTimeout +
                    ", responseTimeout=" + responseTimeout +
                    ", scale=" + scale +
                    ", langType=" + langType +
                    ", userId='" + userId + '\'' +
                    ", sampleRate=" + sampleRate +
                    ", online=" + online +
                    ", realtime=" + realtime +
                    ", paramsJson=" + paramsJson +
                    '}';
        }
    }

    /**
     * LangType 语言类型, value见下
     */
    public enum LangType {
        /**
         * toString returns the value, so concatenations such as langType + ".txt" give "en-US.txt"
         * and "zh-cmn-Hans-CN.txt".
         */
        enUS("en-US"), zhHans("zh-cmn-Hans-CN");

        private final String value;

        LangType(@NonNull String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

    public enum Mode {
        /** 词评测 */
        WORD,
        /** 句评测 */
        SENTENCE,
        SENTENCE_KIDS,
        /** 篇评测 */
        CHAPTER,
        CHAPTER_KIDS,
        PHONEME,
        WORDCHECK,
        SENTENCECHECK,
        QA,
        TOPIC,
        RETELL,
        EXTCHOICE,
        CHOICE,
        ELECTIVE,
        COMPARISON,
        POEM,
        RECITE,
        FREEDOM;

        /**
         * Online, advanced modes skip the refText checks; qa, topic and retell need answer
         * instead.
         */
        public boolean isAdvanced() {
            return this == QA || this == TOPIC || this == RETELL
                    || this == EXTCHOICE || this == CHOICE
                    || this == ELECTIVE || this == COMPARISON
                    || this == POEM || this == RECITE
                    || this == FREEDOM;
        }

        /**
         * Lower-case names are what the JSON carries, and getMode upper-cases them back, e.g. WORD
         * ↔ "word".
         */
        @NonNull
        @Override
        public String toString() {
            // WORD->word
            return this.name().toLowerCase();
        }
    }

    /**
     * Receives ErrorCodes.success (code "00000") when the task started, or the error that stopped
     * it.
     */
    public interface StartListener {
        void onStart(ErrorCodes.ErrorCode code);
    }

    public interface SetupListener {
        void finish(String errCode, String errMsg);
    }

    public interface GetOfflineExpireTimeListener {
        /**
         * 查询离线过期时间错误回调
         *
         * @param errCode 错误代码
         * @param errMsg  错误 msg
         */
        void onError(String errCode, String errMsg);

        /**
         * 离线过期时间查询成功结果回调
         *
         * @param timestamp 时间戳
         */
        void onGetResult(long timestamp);
    }

    public interface OnUpdateListener {
        void onError(String errCode, String errMsg);

        void onResult(String token);
    }

    /**
     * Result of onlineAuth; the outer class reads err directly.
     */
    public static class OnlineAuthResult {
        private final String authCode;
        private final ErrorCodes.ErrorCode err;

        public OnlineAuthResult(String authCode, ErrorCodes.ErrorCode err) {
            this.authCode = authCode;
            this.err = err;
        }

        public String getAuthCode() {
            return authCode;
        }

        @Override
        public String toString() {
            return "OnlineAuthResult{" + "authCode='" + authCode + '\'' + ", err=" + err + '}';
        }
    }

    /**
     * Same language strings as LangType; init uses them when it requests tokens and loads models.
     */
    public enum InitEvaluateLanguage {
        InitenUS("en-US"), InitzhHans("zh-cmn-Hans-CN");

        private final String value;

        InitEvaluateLanguage(@NonNull String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            return value;
        }
    }

}
