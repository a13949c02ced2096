/*
 * Passes restored MobLink scenes to Dart over a method channel through state kept in the companion
 * object. willRestoreScene stores the scene's path and params and tries to deliver them.
 * SharePlugin's restoreScene call sets the channel and a pending Result and tries the same
 * delivery, so a stored scene reaches Dart once a channel is set.
 */
package sharelink

import android.app.Activity
import android.util.Log
import com.mob.moblink.RestoreSceneListener
import com.mob.moblink.Scene
import io.flutter.plugin.common.MethodChannel

class SceneRestorer : RestoreSceneListener {
    companion object RestoreState {
        var pendingResult: MethodChannel.Result? = null
        var channel: MethodChannel? = null
        var restoreParams: Map<String, Any?> = HashMap()

        fun restoreScene() {
            Log.i("LinkPlugin", "restoreScene:--------$restoreParams");
            // A map with a "path" key counts as data even when its value is null; the empty map
            // left after a delivery makes the next call answer with error "1".
            if (restoreParams.containsKey("path")) {
                Log.i("LinkPlugin", "restoreScene:------contains--" + (pendingResult == null) + restoreParams);
                if (channel != null) {
                    // The params are cleared after sending, so each scene goes to Dart only once.
                    // A pending Dart call is answered once, then dropped.
                    channel!!.invokeMethod("linkWeakUp", restoreParams);
                    restoreParams = HashMap();
                    pendingResult?.success(null)
                    pendingResult = null
                }
            } else {
                pendingResult?.error("1", "no data", "");
                pendingResult = null
                Log.i("LinkPlugin", "restoreScene:------not contains--$restoreParams");
            }
        }
    }

    override fun notFoundScene(scene: Scene?) {}

    override fun willRestoreScene(scene: Scene?): Class<out Activity>? {
        // Stored before delivery so that, while no channel is set, the scene waits for Dart's next
        // restoreScene call.
        restoreParams = mapOf("path" to scene?.path, "params" to scene?.params);
        restoreScene()

        Log.i("LinkPlugin","willRestoreScene:--------${scene?.path}${scene?.params}--$restoreParams");

        return null
    }

    override fun completeRestore(scene: Scene?) {
        Log.i("LinkPlugin","completeRestore:--------${scene?.path}${scene?.params}--$restoreParams");

    }
}
