/*
 * Checks, on a Robolectric application, that startup writes the expected log lines and that
 * resolveChannel reads the saved channel.
 */
package com.dratador.student

import justrecord.JustRecordManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startupInstallsMultiDexAndPreInitialisesUmengWithTheResolvedChannel() {
        val app = RuntimeEnvironment.getApplication() as App
        // Startup logging is read back through ShadowLog by tag and message.
        assertTrue(ShadowLog.getLogsForTag("MultiDex").any { it.msg == "Installing application" })
        assertTrue(ShadowLog.getLogsForTag("UMConfigure")
            .any { it.msg.startsWith("preInit appKey=umeng-placeholder-key channel=efly_main") })

        val prefs = app.getSharedPreferences(JustRecordManager.PREFS_NAME, 0)
        // A blank saved channel does not count, so resolveChannel falls back to the default; a
        // non-blank one is returned as saved.
        prefs.edit().putString(JustRecordManager.KEY_CHANNEL, " ").commit()
        assertEquals("efly_main", app.resolveChannel())
        prefs.edit().putString(JustRecordManager.KEY_CHANNEL, "school_2").commit()
        assertEquals("school_2", app.resolveChannel())
    }
}
