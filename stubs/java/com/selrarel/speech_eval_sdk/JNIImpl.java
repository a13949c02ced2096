// Stand-in for the vendor's native offline engine behind libspeech-eval-sdk.so (not served), in plain Java.
// No model ships with this project and no licence issuer exists that it could trust: it checks the model
// folder it is given, rejects every auth code, and so never loads a model or hands out a handle.
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

public class JNIImpl {
    /** Engine version JSON; "" as there is no engine build. */
    public static String getVersionJson() {
        return "";
    }

    /** Device identity: SHA-1 of ANDROID_ID, manufacturer and model. */
    public static String getMachineCode(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return DigestUtils.sha1Hex(id + "|" + Build.MANUFACTURER + "|" + Build.MODEL);
    }

    /** Checks an auth code: {"error_code":-40001}, since no code can be verified. */
    public static String checkAuth(String appId, String authCode, String machineCode) {
        return json("error_code", -40001, "message", "invalid auth code");
    }

    /**
     * Loads the model in modelDir (model/soe/<lang>): {"code","msg"}, -90 when version.txt or
     * config is missing, -40001 for an auth code, -11000 otherwise (no loadable model data).
     */
    public static String initModel(String modelDir, String authCode, String machineCode) {
        if (!new File(modelDir, "version.txt").isFile() || !new File(modelDir, "config").exists()) {
            return json("code", -90, "msg", "model not found: " + modelDir);
        }
        if (!authCode.isEmpty()) {
            return json("code", -40001, "msg", "invalid auth code");
        }
        return json("code", -11000, "msg", "no loadable model in " + modelDir);
    }

    /** Creates a session on a model handle; no model handle exists. */
    public static String initSession(long model, int sampleRate) {
        return json("code", -11000, "msg", "model not loaded");
    }

    public static String start(long session, String authCode, String paramsJson) {
        return json("code", -11002, "msg", "invalid session");
    }

    public static String setData(long session, byte[] pcm) {
        return json("error_code", -11002, "message", "invalid session");
    }

    public static String stop(long session) {
        return json("error_code", -11002, "message", "invalid session");
    }

    public static void release(long handle) {
    }

    private static String json(String codeKey, int code, String msgKey, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put(codeKey, code);
        map.put(msgKey, msg);
        return new JSONObject(map).toString();
    }

    public interface SetDataListener {
        void audioTooLong();

        void invokeOrderError();

        void onRealtimeResult(String json);

        void saveAudio(byte[] audio);
    }

    public interface StopListener {
        void invokeOrderError();

        void stopSave();

        void stopSending();

        void onResult(String json);
    }
}
