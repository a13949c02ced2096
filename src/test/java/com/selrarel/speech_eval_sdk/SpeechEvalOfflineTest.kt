/*
 * Runs SpeechEval's offline, mixed and two-language setups against the local services and checks
 * which init, error or result codes reach the listener. Each test builds its instance through
 * initEval, which records only init, error and result lines in the shared events list. await polls
 * that list while pumping the main looper.
 */
package com.selrarel.speech_eval_sdk

import com.selrarel.speech_eval_sdk.SpeechEval.InitSettingOnline
import host.Device
import localservices.LocalServices
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Collections

/** Offline and mixed modes behind the local licence service, which refuses every device (12191). */
@RunWith(RobolectricTestRunner::class)
class SpeechEvalOfflineTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var services: LocalServices
    /**
     * Listener calls can come from other threads, so the list is synchronized and scanned under
     * its lock.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun setUp() {
        services = Device.start(app)
    }

    @After
    fun tearDown() {
        services.stop()
    }

    /** An instance after init in that mode, with "init <code>" among the events. */
    private fun initEval(mode: InitSettingOnline, modelPath: String? = null, zn: InitSettingOnline = InitSettingOnline.None): SpeechEval {
        val eval = SpeechEval.createInstance(app)
        // initEval passes null unless a test supplies a model folder.
        eval.setModelPath(modelPath)
        eval.setListener(object : SpeechEval.Listener {
            override fun engineInitState(errCode: String, errMsg: String) { events += "init $errCode" }
            override fun onError(taskId: String?, errCode: String, errMsg: String) { events += "error $errCode" }
            override fun onResult(result: String, isOnline: Boolean) { events += "result $isOnline" }
            override fun onGetAudio(audio: ByteArray) {}
            override fun onGetVolume(volume: Double) {}
            override fun onRealtimeResult(result: String) {}
            override fun onSaveAudioFile(path: String) {}
            override fun onStartRecording() {}
            override fun onStopSending() {}
            override fun onWsStart(taskId: String?) {}
            override fun onWarning(taskId: String?, errCode: String, errMsg: String) {}
        })
        eval.setInitLanguageEn(mode)
        // zn defaults to None; one test sets it to offline to combine two languages.
        eval.setInitLanguageZn(zn)
        eval.init(Device.APP_ID, Device.APP_SECRET, "student-1")
        // The trailing space lets any init code match; the tests then compare the whole line.
        await("init ")
        return eval
    }

    private fun await(prefix: String): String {
        // 150 passes of 0.1 s give up to 15 s of looper time before the test fails.
        repeat(150) {
            synchronized(events) { events.firstOrNull { it.startsWith(prefix) } }?.let { return it }
            Device.runMainLooper(0.1)
        }
        fail("no '$prefix' in $events")
        // fail always throws; this return only gives the function a value of its declared type.
        return ""
    }

    @Test
    fun offlineInitEndsAtTheRefusedLicence() {
        initEval(InitSettingOnline.OraloffLine)
        assertEquals("init 12191", await("init "))
        // Exactly one licence request is made, so init does not retry after the refusal.
        assertEquals(1, services.licence.requests().size)
    }

    @Test
    fun aLanguageThatFailsIsNotHiddenByOneThatSucceeds() {
        // English online succeeds while Chinese offline is refused, and the single reported init
        // code must be the refusal.
        initEval(InitSettingOnline.OralOnLine, zn = InitSettingOnline.OraloffLine)
        assertEquals("init 12191", await("init "))
    }

    @Test
    fun mixedInitRunsOnlineAndFallsBackToHttp() {
        val eval = initEval(InitSettingOnline.OralTypeMixed)
        assertEquals("init 00000", await("init "))
        assertFalse(eval.initOralTypeMixedEn)
        // The upgrade is refused only after init, so the evaluation itself must fall back to HTTP
        // and still deliver an online result.
        services.ws.setRefuseUpgrade(true)
        eval.setParamsJson(JSONObject("""{"mode":"word","refText":"apple"}"""))
        eval.start(eval.createRecorder())
        Device.runMainLooper(1.0)
        eval.stop()
        assertEquals("result true", await("result "))
        assertEquals("http", services.evaluator.records().single()["transport"].asString)
    }

    @Test
    fun offlineStartReportsTheMissingModel() {
        val eval = initEval(InitSettingOnline.OraloffLine)
        // Switched to offline after the refused licence, and with no model given, start reports
        // 12150.
        eval.setOnline(false)
        eval.setParamsJson(JSONObject("""{"mode":"word","refText":"apple"}"""))
        eval.start()
        assertEquals("error 12150", await("error "))
    }

    @Test
    fun offlineUpdateEndsInTheRefusal() {
        val eval = initEval(InitSettingOnline.OraloffLine)
        eval.update(false, object : SpeechEval.OnUpdateListener {
            override fun onError(errCode: String, errMsg: String) { events += "update $errCode" }
            override fun onResult(token: String) { events += "update ok" }
        })
        assertEquals("update 12191", await("update "))
    }

    @Test
    fun aModelArchiveIsExtractedButNoSessionStartsWithoutALicence() {
        val dir = File(app.filesDir, "models").apply { mkdirs() }
        // Two entries of three bytes each, holding v1 and a newline, so size = 3 matches the bytes
        // written.
        TarArchiveOutputStream(GzipCompressorOutputStream(File(dir, "en-US.tar.gz").outputStream())).use { tar ->
            for (name in listOf("version.txt", "config")) {
                tar.putArchiveEntry(TarArchiveEntry("model/soe/en-US/$name").apply { size = 3 })
                tar.write("v1\n".toByteArray())
                tar.closeArchiveEntry()
            }
        }
        val eval = initEval(InitSettingOnline.OraloffLine, dir.path)
        assertEquals("init 12191", await("init "))
        // The archive is unpacked inside the given folder even though the licence is refused.
        assertEquals("v1", File(dir, "model/soe/en-US/version.txt").readText().trim())
        eval.setOnline(false)
        eval.setParamsJson(JSONObject("""{"mode":"word","refText":"apple"}"""))
        eval.start()
        // With the model now present, the offline start fails with 12164 instead of 12150.
        assertEquals("error 12164", await("error "))
    }
}
