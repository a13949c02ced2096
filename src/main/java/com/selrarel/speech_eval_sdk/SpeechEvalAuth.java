/*
 * Handles the SDK's auth requests and the native licence check. createToken and onlineAuth both
 * build a body signed by signedBody, post it as JSON through HttpUtils, and report back through
 * Listener on an OkHttp thread. onlineAuth also notifies an optional RenewalListener. check runs
 * in the engine: it asks JNIImpl to verify an auth code against this device's machine code and
 * maps the engine's JSON answer onto ErrorCodes.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.selrarel.speech_eval_sdk.auth.HmacSha1Signature;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online token, offline licence (auth code) and auth-code check.
 */
public class SpeechEvalAuth {

    /**
     * POST Constants.getTokenUrl()/appId. On status "00000" the raw answer is stored under
     * soe-token-json-appId and onAuth(token) is called; otherwise onError(status, message).
     */
    public static void createToken(Context context, String appId, String appSecret, String langType, Listener l) {
        // signedBody supplies timestamp and signature, and sdk marks the platform.
        Map<String, Object> body = signedBody(appId, appSecret);
        body.put("sdk", "android");
        HttpUtils.postJson(Constants.getTokenUrl() + "/" + appId, new JSONObject(body).toString(), null, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Any transport failure, including a timeout or a cancelled call, is reported as
                // no connection.
                l.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String jsonStr = response.body().string();
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    String status = json.optString("status");
                    JSONObject data = json.optJSONObject("data");
                    if ("00000".equals(status) && data != null) {
                        // getString throws if token is missing, which ends in errTokenError before
                        // anything is saved. The raw answer is stored before onAuth runs, so the
                        // listener can already read it.
                        String token = data.getString("token");
                        SpUtils.save(context, SpUtils.KEY_TOKEN_JSON + appId, jsonStr);
                        l.onAuth(token);
                    } else {
                        // The service's own status and message are passed on unchanged. Either one
                        // is "" when absent.
                        l.onError(status, json.optString("message"));
                    }
                } catch (JSONException e) {
                    l.onError(ErrorCodes.errTokenError.getCode(), ErrorCodes.errTokenError.getMsg());
                }
            }
        });
    }

    /**
     * Asks the licence service (Constants.getAuthUrl()) for this device's offline auth code. Calls
     * l, then r when not null: onAuth/onResult with the code, or onError with the service's status,
     * or with errNoInternetConnection when the service cannot be reached.
     */
    public static void onlineAuth(Context context, String appId, String appSecret, String userId, String[] langTypes,
                                  boolean forceRefresh, Listener l, RenewalListener r) {
        Map<String, Object> body = signedBody(appId, appSecret);
        body.put("appId", appId);
        body.put("userId", userId);
        body.put("langTypes", new JSONArray(Arrays.asList(langTypes)));
        // The licence request carries this device's machine code, the same one check later passes
        // to the engine.
        body.put("machineCode", JNIImpl.getMachineCode(context));
        body.put("forceRefresh", forceRefresh);
        HttpUtils.postJson(Constants.getAuthUrl(), new JSONObject(body).toString(), null, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                error(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String jsonStr = response.body().string();
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    String status = json.optString("status");
                    JSONObject data = json.optJSONObject("data");
                    if (!"00000".equals(status) || data == null) {
                        error(status, json.optString("message"));
                        return;
                    }
                    String authCode = data.getString("authCode");
                    // l is always told before r, both on success and through error().
                    l.onAuth(authCode);
                    if (r != null) {
                        r.onResult(authCode);
                    }
                } catch (JSONException e) {
                    // A success answer without authCode, or text that does not parse, counts as an
                    // invalid licence.
                    error(ErrorCodes.errInvalidAuth.getCode(), ErrorCodes.errInvalidAuth.getMsg());
                }
            }

            private void error(String code, String msg) {
                l.onError(code, msg);
                if (r != null) {
                    r.onError(code, msg);
                }
            }
        });
    }

    /**
     * Verifies an auth code in the engine. With a listener, it gets the engine's answer,
     * {"timestamp":expiry} or {"error_code":code}. Returns success only when the engine accepts the
     * code.
     */
    public static ErrorCodes.ErrorCode check(SpeechEval eval, Context context, String appId, String appSecret,
                                             String authCode, CheckListener l) {
        // Runs in the native engine without any network call, against this device's machine code.
        String result = JNIImpl.checkAuth(appId, authCode, JNIImpl.getMachineCode(context));
        if (l != null) {
            l.onResult(result);
        }
        // A non-empty timestamp wins over any error_code in the same answer.
        if (!JSONUtils.getString(result, "timestamp").isEmpty()) {
            return ErrorCodes.success;
        }
        // A missing error_code (read as 0) also falls to default. For example,
        // {"error_code":-40005} gives errInvalidTime, 12102.
        switch (JSONUtils.getInt(result, "error_code")) {
            case -40005:
                return ErrorCodes.errInvalidTime;
            case -40010:
                return ErrorCodes.errInvalidMachine;
            default:
                return ErrorCodes.errInvalidAuth;
        }
    }

    /**
     * timestamp (s) and its signature: Base64 of HMAC-SHA1(appSecret, "appId=<id>&timestamp=<s>").
     */
    private static Map<String, Object> signedBody(String appId, String appSecret) {
        long timestamp = System.currentTimeMillis() / 1000L;
        // The signed text is exactly appId=<appId>&timestamp=<seconds>, so the same appId within
        // the same second gives the same signature.
        byte[] hmac = HmacSha1Signature.calculateRFC2104HMAC("appId=" + appId + "&timestamp=" + timestamp, appSecret);
        Map<String, Object> body = new HashMap<>();
        body.put("timestamp", timestamp);
        // HMAC-SHA1 gives 20 bytes, which Base64 turns into 28 characters. Base64.DEFAULT ends the
        // text with a newline, and trim removes it.
        body.put("signature", Base64.encodeToString(hmac, Base64.DEFAULT).trim());
        return body;
    }

    public interface Listener {
        void onAuth(String tokenOrAuthCode);

        void logErrorMsg(String errId, String errMsg);

        void onError(String errId, String errMsg);
    }

    public interface RenewalListener {
        void onError(String errCode, String errMsg);

        void onResult(String s);
    }

    public interface CheckListener {
        void onResult(String data);
    }
}
