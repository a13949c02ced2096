/*
 * Each test runs against freshly started local services. It covers init and its token, a WAV file,
 * the SDK recorder, fed PCM, cancel and missing parameters. Events turns every callback into a
 * text line, and words and overall read the JSON after the "result true " prefix.
 */
package com.selrarel.speech_eval_sdk

import android.Manifest
import host.Device
import localservices.LocalServices
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Online evaluation through SpeechEval, as the engine layer drives it, against the local services. */
@RunWith(RobolectricTestRunner::class)
class SpeechEvalOnlineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = Events()
    private lateinit var services: LocalServices

    @Before
    fun setUp() {
        services = Device.start(app)
        Device.amplitude = 0.3
    }

    @After
    fun tearDown() {
        services.stop()
    }

    private fun sentence(eval: SpeechEval, refText: String = "I like it") =
        eval.setParamsJson(JSONObject().put("mode", "sentence").put("refText", refText))

    private fun words(result: String): List<String> {
        // wordInfo holds one object per reference word, so the list gives the words in order.
        val info = JSONObject(result.substringAfter("result true ")).getJSONArray("wordInfo")
        return (0 until info.length()).map { info.getJSONObject(it).getString("refText") }
    }

    private fun overall(result: String) = JSONObject(result.substringAfter("result true ")).getInt("overall")

    @Test
    fun initFetchesTheTokenOrReportsWhyNot() {
        val eval = Events.eval(events, init = false)
        eval.init(Device.APP_ID, "wrong-secret", "student-1")
        // A wrong secret shows up twice: first as an error, then as the init state with the same
        // code.
        assertTrue(events.await("error").startsWith("error 11011"))
        events.await("init 11011")
        // An empty secret is refused with the parameter-absent code and a fixed message.
        eval.init(Device.APP_ID, "", "student-1")
        events.await("init ${ErrorCodes.errOnlineParamAbsent.code} appId/appSecret不能为空")
        eval.init(Device.APP_ID, Device.APP_SECRET, "student-1")
        events.await("init 00000")
        // The service issued exactly one token, for the last init, and that token is the one
        // stored under the app id key.
        assertEquals(services.token.issued().single(), SpUtils.getString(app, "soe-token-${Device.APP_ID}"))
    }

    @Test
    fun evaluatesAWavFile() {
        val eval = Events.eval(events)
        sentence(eval)
        eval.start(Events.wav(File(app.filesDir, "tone.wav"), Events.pcm(1.5, 0.3)).path)
        events.await("wsStart ")
        val result = events.await("result true")
        assertEquals(listOf("I", "like", "it"), words(result))
        assertTrue(overall(result) >= 60)

        // A missing file ends in the WAV-file error code.
        eval.start(File(app.filesDir, "missing.wav").path)
        events.await("error ${ErrorCodes.errOnlineWavFile.code}")
    }

    @Test
    fun evaluatesFromTheSdkRecorder() {
        val eval = Events.eval(events)
        sentence(eval, "Good morning")
        eval.start(eval.createRecorder())
        events.await("recording")
        events.await("volume")
        events.await("audio")
        Device.runMainLooper(1.5)
        eval.stop()
        events.await("stopSending")
        val result = events.await("result true")
        // stopSending must be heard before the result line.
        assertTrue(events.lines.indexOf("stopSending") < events.lines.indexOf(result))
        assertEquals(listOf("Good", "morning"), words(result))
        assertTrue(overall(result) >= 60)
        assertNull(events.find("error"))

        // With the permission denied, createRecorder itself reports the error, before any start.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        eval.createRecorder()
        events.await("error ${ErrorCodes.errLackRecordingPermission.code}")
    }

    /**
     * Runs under a German locale; the result must still parse and count the same.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    fun evaluatesFedAudio() {
        val eval = Events.eval(events)
        sentence(eval)
        eval.setRatio(1.2f)
        eval.start()
        val silence = Events.pcm(0.3, 0.0)
        // pcm(0.3, 0.0) is 4800 samples, or 9600 bytes, and the first feed ends on byte 4801,
        // splitting a sample across two feeds. Five chunks' worth in all, 48000 bytes, makes the
        // 24000 samples the service must count.
        eval.feed(silence.copyOf(4801))
        eval.feed(silence.copyOfRange(4801, silence.size))
        repeat(4) { eval.feed(silence) }
        events.await("wsStart ")
        eval.stop()
        val result = events.await("result true")
        assertEquals(listOf("I", "like", "it"), words(result))
        // Silence scores 0 overall, yet the result still lists every reference word.
        assertEquals(0, overall(result))
        assertEquals(24000, services.evaluator.records().single().get("samples").asInt)
    }

    @Test
    fun cancelStopsTheRecorderAndDropsTheResult() {
        val eval = Events.eval(events)
        sentence(eval)
        eval.start(eval.createRecorder())
        events.await("wsStart ")
        eval.cancel()
        events.await("stopSending")
        // Counted after stopSending. Three more seconds must add no audio, result or error.
        val audio = events.lines.count { it == "audio" }
        Device.runMainLooper(3.0)
        assertEquals(audio, events.lines.count { it == "audio" })
        assertNull(events.find("result"))
        assertNull(events.find("error"))
    }

    @Test
    fun paramErrorsReachTheStartListenerAndOnError() {
        val eval = Events.eval(events)
        eval.setParamsJson(JSONObject().put("mode", "sentence"))
        var started: ErrorCodes.ErrorCode? = null
        // Without refText, start hands the code to its own callback and also reports it through
        // onError.
        eval.start { started = it }
        assertEquals(ErrorCodes.errOnlineParamAbsent, started)
        events.await("error ${ErrorCodes.errOnlineParamAbsent.code} refText")
    }
}
