/*
 * Asks the context whether the current process, identified by its own pid and uid, holds the named
 * permission.
 */
package compat;

import android.content.Context;
import android.os.Process;

public class PermissionCompat {
    /**
     * 0 (PERMISSION_GRANTED) when this process holds the permission, -1 (PERMISSION_DENIED)
     * otherwise.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
