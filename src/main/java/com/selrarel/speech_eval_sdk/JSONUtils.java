/*
 * Reads a single field from JSON object text. optInt and optString supply 0 or "" for absent keys,
 * and a parse failure is caught to give the same defaults, so a real 0 cannot be told apart from a
 * missing key.
 */
package com.selrarel.speech_eval_sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one top-level value from JSON text. Missing keys and invalid text give 0 or "".
 */
public class JSONUtils {
    public static int getInt(String json, String key) {
        try {
            return new JSONObject(json).optInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    public static String getString(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }
}
