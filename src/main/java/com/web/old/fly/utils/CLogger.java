/*
 * Passes error messages to Android's Log.e under the given tag.
 */
package com.web.old.fly.utils;

import android.util.Log;

/**
 * The app's logger.
 */
public class CLogger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
