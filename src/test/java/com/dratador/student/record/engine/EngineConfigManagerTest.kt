/*
 * Drives EngineConfigManager against local services started for each test, recording every
 * listener call in heard so each test can count successes and failures. After each fetch the main
 * looper runs for one second so the reply can arrive.
 */
package com.dratador.student.record.engine

import com.web.old.fly.bean.EngineConfigBean
import host.Device
import localservices.LocalServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineConfigManagerTest {
    private lateinit var services: LocalServices
    private val heard = mutableListOf<Any>()
    private val listener = object : EngineConfigCallback {
        override fun onConfigSuccess(engineConfigBean: EngineConfigBean) {
            heard.add(engineConfigBean)
        }

        override fun onConfigFailure() {
            heard.add("failure")
        }
    }

    @Before
    fun start() {
        services = Device.start(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        runCatching { services.stop() } // a test may have stopped them already
    }

    private fun fetch() = EngineConfigManager.instance.getEngineConfigFromServer(listener)

    @Test
    fun settingsOfAKnownAppReachTheListenerAndAreKept() {
        // The settings stored under this app name are what the fetch must return, and the same
        // bean object must stay reachable as engineSetting.
        services.settings.putSettings("Bingo", mapOf("engineName" to "selrarel"))
        fetch()
        Device.runMainLooper(1.0)
        val bean = heard.single() as EngineConfigBean
        assertEquals("selrarel", bean.engineName)
        assertSame(bean, EngineConfigManager.instance.engineSetting)
    }

    @Test
    fun anUnknownAppAndAStoppedServiceEachFailOnce() {
        // With no settings stored, the first fetch fails. After the services stop, a second fetch
        // fails too, and each failure is heard exactly once.
        fetch()
        Device.runMainLooper(1.0)
        services.stop()
        fetch()
        Device.runMainLooper(1.0)
        assertEquals(listOf("failure", "failure"), heard)
    }

    @Test
    fun aCallWhileOneIsInFlightIsIgnored() {
        services.settings.putSettings("Bingo", mapOf("engineName" to "selrarel"))
        fetch()
        // The second fetch is made before the looper runs, so the first is still pending and only
        // one listener call may follow.
        fetch()
        Device.runMainLooper(1.0)
        assertEquals(1, heard.size)
    }
}
