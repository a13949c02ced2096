// Stand-in for the MobTech SDK's com.mob.MobSDK (not served by any registry here). The real SDK
// learns the Application at process start; this one asks the running ActivityThread for it.
package com.mob;

import android.content.Context;
import android.util.Log;

public final class MobSDK {
    private MobSDK() {
    }

    /** The running Application. */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }

    /** The stand-in has no privacy gate to open: it records the user's answer in the log. */
    public static void submitPolicyGrantResult(boolean granted) {
        Log.i("MobSDK", "submitPolicyGrantResult: " + granted);
    }
}
