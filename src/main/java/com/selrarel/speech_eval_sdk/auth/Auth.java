/*
 * Keeps an online evaluation token per appId in SpUtils and refreshes it through SpeechEvalAuth.
 * updateToken works on a new thread. When the call is not forced and the stored expiry is still in
 * the future, it reuses the stored token. Otherwise it asks SpeechEvalAuth.createToken for a
 * token, saves it and passes it on. expireTime reads the expiry from the stored JSON answer, not
 * from the token itself.
 */
package com.selrarel.speech_eval_sdk.auth;

import android.content.Context;

import com.selrarel.speech_eval_sdk.SpUtils;
import com.selrarel.speech_eval_sdk.SpeechEvalAuth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online token kept in SpUtils: soe-token-appId (the token) and soe-token-json-appId (the token
 * service's answer, with data.expireTime in epoch seconds).
 */
public class Auth {
    /**
     * Only appId is kept from the constructor arguments, and getTokenExpireTime reads the expiry
     * for this appId.
     */
    private final String appId;

    public Auth(String appId, String appSecret, String langType) {
        this.appId = appId;
    }

    /**
     * Expiry of the stored token in epoch seconds; 0 when none is stored.
     */
    public long getTokenExpireTime(Context context) {
        return expireTime(context, appId);
    }

    /** Always fetches a new token (SpeechEval.update). */
    public static void updateToken(Context context, String appId, String appSecret, String langType, UpdateTokenListener l) {
        updateToken(context, appId, appSecret, langType, true, l);
    }

    /**
     * On a background thread: keeps the stored token while it has not expired, unless forceRefresh,
     * and otherwise fetches a new one and stores it. Then onResult(token, true), or onError.
     */
    public static void updateToken(Context context, String appId, String appSecret, String langType, boolean forceRefresh,
                                   UpdateTokenListener l) {
        new Thread(() -> {
            String token = SpUtils.getString(context, SpUtils.KEY_TOKEN + appId);
            // Expiry is compared in seconds, so an expireTime of 1000 stays valid while
            // currentTimeMillis is below 1,000,000. When the stored JSON is missing or cannot be
            // parsed, the expiry is 0, the token counts as expired and a new one is fetched. On
            // the reuse path onResult runs on this new thread, not on the caller's thread.
            if (!forceRefresh && !token.isEmpty() && expireTime(context, appId) > System.currentTimeMillis() / 1000L) {
                l.onResult(token, true);
                return;
            }
            // The new token is saved under KEY_TOKEN before the listener is told. A caller that
            // reads SpUtils from inside onResult therefore already sees it.
            SpeechEvalAuth.createToken(context, appId, appSecret, langType, new SpeechEvalAuth.Listener() {
                @Override
                public void onAuth(String newToken) {
                    SpUtils.save(context, SpUtils.KEY_TOKEN + appId, newToken);
                    l.onResult(newToken, true);
                }

                // logErrorMsg is ignored; only onError reaches the caller.
                @Override
                public void logErrorMsg(String errId, String errMsg) {
                }

                @Override
                public void onError(String errId, String errMsg) {
                    l.onError(errId, errMsg);
                }
            });
        }).start();
    }

    /**
     * Any JSON error, or an answer without a data object, gives 0, and updateToken treats 0 as
     * expired. A data object without expireTime also gives 0 through optLong.
     */
    private static long expireTime(Context context, String appId) {
        try {
            JSONObject data = new JSONObject(SpUtils.getString(context, SpUtils.KEY_TOKEN_JSON + appId)).optJSONObject("data");
            return data == null ? 0 : data.optLong("expireTime");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Both paths in updateToken pass true for isUpToken.
     */
    public interface UpdateTokenListener {
        void onResult(String token, boolean isUpToken);

        void onError(String errCode, String errMsg);
    }
}
