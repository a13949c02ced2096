/*
 * Stores SDK values in the app-private SharedPreferences file "hy-soe-sdk". Callers use the key
 * constants either whole or, like KEY_TOKEN, as prefixes joined with an app id. Saves go through
 * apply, which updates memory at once and writes to disk in the background. Reading a missing key
 * gives "" for strings and 0 for longs.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    public static final String KEY_TOKEN = "soe-token-";
    public static final String KEY_TOKEN_JSON = "soe-token-json-";
    public static final String KEY_ONLINE_AUTH = "online-auth-v2-";
    public static final String KEY_OFFLINE_START_TIME = "soe-offline-start-time";
    public static final String REAL_TIME_RESULT = "real-time-result";
    public static final String WAV_PATH = "wav-path";

    public static void save(Context context, String key, long value) {
        SharedPreferences.Editor edit = getSp(context).edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static void save(Context context, String key, String value) {
        SharedPreferences.Editor edit = getSp(context).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static String getString(Context context, String key) {
        return getSp(context).getString(key, "");
    }

    public static long getLong(Context context, String key) {
        return getSp(context).getLong(key, 0);
    }

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences("hy-soe-sdk", Context.MODE_PRIVATE);
    }
}
