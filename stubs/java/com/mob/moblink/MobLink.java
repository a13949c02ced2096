// Stand-in for MobLink (not served by any registry here). The real SDK restores a scene when a
// deep link opens the app; restoreScene plays that part for whoever opens the link (a test, the
// example host).
package com.mob.moblink;

public final class MobLink {
    private static RestoreSceneListener listener;

    private MobLink() {
    }

    public static void setRestoreSceneListener(RestoreSceneListener restoreSceneListener) {
        listener = restoreSceneListener;
    }

    /** Delivers a scene to the registered listener, as MobLink does when a link opens the app. */
    public static void restoreScene(Scene scene) {
        if (listener == null) {
            return;
        }
        // The Activity class returned here is ignored; MobLink itself starts that activity for the
        // scene.
        listener.willRestoreScene(scene);
        listener.completeRestore(scene);
    }
}
