/*
 * Drives the native evaluation engine through JNIImpl for offline scoring. init loads a model and
 * opens a session per language, keeping their native handles in two maps keyed by the language
 * text. start begins a task on that session, setData feeds it audio, stop fetches the result, and
 * convertResult wraps the result for the caller. The started flag enforces that order: setData or
 * stop without a running task reports invokeOrderError. Handles live until release, finishAll or a
 * new init of the same language frees them.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline evaluation on the native engine (JNIImpl): one model and one session per language, one
 * task at a time. Engine answers are JSON text with a code and a message.
 */
class SpeechEvalOffline {
    private final Map<String, Long> models = new HashMap<>();
    /**
     * A session is added only after its model, and release frees the session before the model.
     */
    private final Map<String, Long> sessions = new HashMap<>();
    private boolean started;
    /**
     * Copied from the last successful start. It decides whether setData forwards partial results.
     */
    private boolean realtime;

    /**
     * Loads the model of langType under modelPath/model/soe/langType and creates its session.
     * authCode "" means the code stored from the last online auth, or none (trial). Returns
     * {"code","type":"model"|"session","msg"}, code 0 when ready.
     */
    String init(SpeechEval eval, Context ctx, String modelPath, String langType, int sampleRate, String authCode) {
        if (authCode.isEmpty()) {
            authCode = SpUtils.getString(ctx, SpUtils.KEY_ONLINE_AUTH + eval.getAppId());
        }
        // Frees any earlier model and session of this language first, so a repeated init does not
        // leave old handles behind.
        release(langType);
        String result = JNIImpl.initModel(modelPath + "/model/soe/" + langType, authCode, JNIImpl.getMachineCode(ctx));
        int code = JSONUtils.getInt(result, "code");
        if (code != 0) {
            return initResult(code, "model", JSONUtils.getString(result, "msg"));
        }
        // A model answer without a readable handle becomes 0 and is stored as it is.
        long model = handle(result);
        models.put(langType, model);
        result = JNIImpl.initSession(model, sampleRate);
        code = JSONUtils.getInt(result, "code");
        // If the session fails, the loaded model stays in models until the next release of this
        // language.
        if (code == 0) {
            sessions.put(langType, handle(result));
        }
        return initResult(code, "session", JSONUtils.getString(result, "msg"));
    }

    /**
     * Starts a task on the session of lt and sets the task ids on eval. Returns {"code","msg"}; 0 and
     * -20101 mean started, and then startSave runs when saveAudio is set.
     */
    String start(SpeechEval eval, Context ctx, String authCode, SpeechEval.LangType lt, SpeechEval.Mode mode,
                 int looseness, int scale, int sampleRate, String refText, String ratioStr, boolean saveAudio,
                 Runnable startSave, boolean realtime, int maxPrefixSilence, int maxSuffixSilence, int connti) {
        String taskId = UUID.randomUUID().toString();
        // The task ids change before the session check, so even a failed start changes eval's ids.
        // enUS tasks keep their own pair of ids, separate from the other languages.
        eval.jniTaskIdnew = taskId;
        if (lt == SpeechEval.LangType.enUS) {
            eval.jniPrevTaskId = eval.jniTaskId;
            eval.jniTaskId = taskId;
        } else {
            eval.jniPrevTaskIdZh = eval.jniTaskIdZh;
            eval.jniTaskIdZh = taskId;
        }
        // Cleared first, so a failed start leaves no task running and later setData and stop calls
        // are rejected.
        started = false;
        Long session = sessions.get(lt.getValue());
        if (session == null) {
            Map<String, Object> map = new HashMap<>();
            map.put("code", -10005);
            map.put("msg", "session not initialised: " + lt);
            return new JSONObject(map).toString();
        }
        Map<String, Object> p = new HashMap<>();
        p.put("taskId", taskId);
        p.put("mode", mode.toString());
        p.put("refText", refText);
        p.put("looseness", looseness);
        p.put("scale", scale);
        p.put("sampleRate", sampleRate);
        p.put("ratio", ratioStr);
        p.put("realtime", realtime);
        p.put("maxPrefixSilence", maxPrefixSilence);
        p.put("maxSuffixSilence", maxSuffixSilence);
        p.put("connti", connti);
        String result = JNIImpl.start(session, authCode, new JSONObject(p).toString());
        int code = JSONUtils.getInt(result, "code");
        if (code == 0 || code == -20101) {
            started = true;
            this.realtime = realtime;
            // startTime and lastPktTime share one clock reading, and audioLenInMs restarts at 0
            // for the new task.
            eval.startTime = eval.lastPktTime = System.currentTimeMillis();
            eval.audioLenInMs = 0;
            if (saveAudio) {
                startSave.run();
            }
        }
        return result;
    }

    /**
     * Feeds PCM to the running task. Returns "" or the engine's {"error_code","message"}; realtime
     * results go to l.onRealtimeResult, -11003 (audio too long) to l.audioTooLong.
     */
    String setData(SpeechEval eval, byte[] data, SpeechEval.LangType lt, int sampleRate, SpeechEval.Mode mode,
                   boolean saveAudio, JNIImpl.SetDataListener l) {
        if (!started) {
            l.invokeOrderError();
            return "";
        }
        if (saveAudio) {
            // Audio is saved before it reaches the engine, so it is kept even when the engine
            // rejects it.
            l.saveAudio(data);
        }
        eval.lastPktTime = System.currentTimeMillis();
        // Assumes 2 bytes per sample: 1920 bytes at 16000 Hz add 1920000/32000 = 60 ms. Integer
        // division drops the fraction of each chunk, so 1918 bytes add 59.
        eval.audioLenInMs += data.length * 1000L / (sampleRate * 2L);
        String result = JNIImpl.setData(sessions.get(lt.getValue()), data);
        int code = JSONUtils.getInt(result, "error_code");
        if (code == -11003) {
            l.audioTooLong();
            // Audio that is too long is reported only through the listener. The caller gets ""
            // just as for success.
            return "";
        }
        if (code != 0) {
            return result;
        }
        // Partial results are forwarded only in realtime mode, and only when the engine's answer
        // holds a non-empty result.
        if (realtime && !JSONUtils.getString(result, "result").isEmpty()) {
            l.onRealtimeResult(result);
        }
        return "";
    }

    /**
     * Ends the running task: stopSave (when saving), stopSending, then onResult with the engine's
     * result {"error_code","message","result"}.
     */
    void stop(SpeechEval eval, boolean saveAudio, SpeechEval.LangType lt, int sampleRate, JNIImpl.StopListener l) {
        if (!started) {
            l.invokeOrderError();
            return;
        }
        // Cleared before the engine call, so a second stop reports invokeOrderError instead of
        // stopping twice.
        started = false;
        String result = JNIImpl.stop(sessions.get(lt.getValue()));
        // stopTime is taken after the engine returns, so it includes the time spent computing the
        // result.
        eval.stopTime = System.currentTimeMillis();
        if (saveAudio) {
            l.stopSave();
        }
        l.stopSending();
        l.onResult(result);
        eval.printRTF();
        eval.printLastPktDelay();
    }

    /**
     * The engine's "result" object with taskId and the request (appId, langType, params) added, as
     * params.request.params.
     */
    String convertResult(Context ctx, String taskId, String rawResult, SpeechEval.Params params, String appId) {
        try {
            // A missing result object becomes {}, so the caller still gets taskId and params.
            JSONObject result = new JSONObject(rawResult).optJSONObject("result");
            if (result == null) {
                result = new JSONObject();
            }
            JSONObject request = new JSONObject();
            request.put("appId", appId);
            request.put("langType", params.getLangType().getValue());
            request.put("params", params.getParamsJson());
            result.put("taskId", taskId);
            result.put("params", new JSONObject().put("request", request));
            return result.toString();
        } catch (JSONException e) {
            // Text that is not a JSON object is returned unchanged.
            return rawResult;
        }
    }

    /** Releases every session and model. */
    void finishAll() {
        // The keys are copied first, because release removes entries from models while the loop
        // runs.
        for (String langType : models.keySet().toArray(new String[0])) {
            release(langType);
        }
        started = false;
    }

    private void release(String langType) {
        Long session = sessions.remove(langType);
        if (session != null) {
            JNIImpl.release(session);
        }
        Long model = models.remove(langType);
        if (model != null) {
            JNIImpl.release(model);
        }
    }

    /**
     * A missing or non-numeric handle gives 0.
     */
    private static long handle(String json) {
        try {
            return new JSONObject(json).getLong("handle");
        } catch (JSONException e) {
            return 0;
        }
    }

    private static String initResult(int code, String type, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("type", type);
        map.put("msg", msg);
        return new JSONObject(map).toString();
    }
}
