/*
 * Stores the application context once so that engine code can reach it without a Context argument.
 */
package com.syvinix.utils;

import android.content.Context;

/**
 * Keeps the application context for the engine layer.
 */
public class ContextUtils {
    private static Context sContext;

    public static void init(Context context) {
        // Keeping the application context means an Activity passed in is not held. getContext
        // returns null until init has run.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
