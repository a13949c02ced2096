/*
 * Plays Dart calls on speech_engine and checks the events and replies, against LocalServices
 * started fresh for each case. Helpers clear the recorded lines before every call, poll the main
 * looper in real time until an event appears, unwrap the scoreFinish payload and build a WAV
 * answer file. Live recordings hear Device's tone, and file evaluations use the same tone written
 * to disk. The evaluator's stored requests show which mode and texts reached the service.
 */
package speech.plugin

import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import host.DartMessenger
import host.Device
import io.flutter.embedding.engine.plugins.FlutterPlugin
import localservices.LocalServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Channel "speech_engine" through the plugin as Flutter attaches it, against the local services.
 * SpeechEngineManager lives for the whole process (Robolectric keeps statics between tests), so the
 * tests run in name order: job0 needs a manager that has never seen initRecorder; every later test
 * initialises the engine again against its own services and ends with no evaluation running.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SpeechEnginePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = DartMessenger()
    private lateinit var services: LocalServices

    @Before
    fun attach() {
        services = Device.start(app)
        // A new plugin attached to a new messenger per case, so lines start empty.
        SpeechEnginePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, dart))
    }

    /**
     * Stopping here lets the next case's Device.start begin with a fresh instance.
     */
    @After
    fun stop() = services.stop()

    /** One Dart call; lines then holds only what follows it. */
    private fun call(method: String, arguments: String? = null) {
        dart.lines.clear()
        dart.call("speech_engine", method, arguments)
    }

    /**
     * Sends initRecorder without waiting for its outcome; init() adds the wait.
     */
    private fun init(secret: String) =
        call("initRecorder", """{"appId":"${Device.APP_ID}","appSecret":"$secret","userId":"student-1"}""")

    /** Initialises the engine and waits until its login is done. */
    private fun init() {
        init(Device.APP_SECRET)
        // An issued token shows the login reached the service. The half second after it lets work
        // posted to the main looper run.
        assertTrue(waitFor { services.token.issued().isNotEmpty() })
        Device.runMainLooper(0.5)
    }

    /**
     * record_bean is itself a JSON string, so the bean is quoted and escaped inside the outer
     * object.
     */
    private fun bean(bean: String) = """{"record_bean":${Gson().toJson(bean)}}"""

    /**
     * The newest line for that event, cut down to its JSON payload; null when the event never
     * came.
     */
    private fun event(name: String) =
        dart.lines.lastOrNull { it.startsWith("event speech_engine $name ") }?.substringAfter("$name ")

    private fun waitFor(done: () -> Boolean): Boolean {
        // Ten seconds in nanoseconds. It polls in 50 ms looper steps and checks once more at the
        // end, so the caller can assert the outcome.
        val end = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < end) Device.runMainLooper(0.05)
        return done()
    }

    private fun await(name: String): String? {
        waitFor { event(name) != null }
        return event(name)
    }

    /**
     * The result field holds JSON as a string, hence the second parse.
     */
    private fun result(scoreFinish: String?): JsonObject =
        JsonParser.parseString(JsonParser.parseString(scoreFinish).asJsonObject["result"].asString).asJsonObject

    private fun words(scoreFinish: String?) = result(scoreFinish)["words"].asJsonArray.map { it.asJsonObject["text"].asString }

    /** Records and evaluates live for half a second; the scoreFinish payload. */
    private fun recordAndEvaluate(recordBean: String): String? {
        call("recordAndEvaluate", bean(recordBean))
        assertEquals("\"\"", await("recordStart"))
        // A whole-number volume shows the microphone tone is being read.
        assertTrue(await("recordVolume")!!.matches(Regex("""\{"volume":\d+}""")))
        Device.runMainLooper(0.5)
        call("stopRecordAndEvaluate")
        return await("scoreFinish")
    }

    /** A 16 kHz mono WAV file of a second of the 440 Hz tone. */
    private fun wav(): String {
        // A 44-byte header plus 32000 bytes, which is 16000 samples of 2 bytes each. The header
        // holds PCM format 1, one channel, 16000 Hz, 32000 bytes per second, block align 2, 16
        // bits and a 32000-byte data chunk.
        val audio = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN)
        audio.put("RIFF".toByteArray()).putInt(36 + 32000).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(32000)
        // The same 0.3-amplitude 440 Hz tone that the microphone source produces.
        for (i in 0 until 16000) audio.putShort((0.3 * Short.MAX_VALUE * sin(2 * PI * 440 * i / 16000)).toInt().toShort())
        return File(app.cacheDir, "answer.wav").apply { writeBytes(audio.array()) }.path
    }

    @Test
    fun job0_evaluationsBeforeAnyInitRecorderReportInitFailure() {
        // The live and the file entry points report this same init failure.
        val failed = """{"errorMsg":"引擎初始化失败","errorCode":"1000008"}"""
        call("recordAndEvaluate", bean("""{"text":["I like it"],"recordType":"sentence"}"""))
        assertEquals(failed, await("scoreError"))
        call("evaluateAudio", bean("""{"text":["I like it"],"recordType":"sentence","path":"${wav()}"}"""))
        assertEquals(failed, await("scoreError"))
    }

    @Test
    fun job1_getPlatformVersion() {
        call("getPlatformVersion")
        assertEquals(listOf("reply speech_engine getPlatformVersion \"Android 15\""), dart.lines)
    }

    @Test
    fun job2_initRecorder_aRefusedLoginLeavesNoEngine_theRightSecretLogsIn() {
        // After a refused login, evaluations still fail with the init error.
        init("wrong-secret")
        call("recordAndEvaluate", bean("""{"text":["I like it"],"recordType":"sentence"}"""))
        assertEquals("""{"errorMsg":"引擎初始化失败","errorCode":"1000008"}""", await("scoreError"))

        init()
        // A successful initRecorder sends nothing back to Dart.
        assertEquals(emptyList<String>(), dart.lines)
    }

    @Test
    fun job3_recordAndEvaluateScoresTheWordsOfTheText() {
        init()
        val scoreFinish = recordAndEvaluate("""{"text":["I like it"],"recordType":"sentence","path":"${app.cacheDir}/s.wav"}""")
        assertEquals(listOf("I", "like", "it"), words(scoreFinish))
        assertEquals("selrarel", result(scoreFinish)["_from"].asString)
    }

    @Test
    fun job3_recordAndEvaluateErrors_emptyTextAndNoRecordBean() {
        init()
        call("recordAndEvaluate", bean("""{"text":[""],"recordType":"sentence"}"""))
        // An empty text gives the TEXT EMPTY error, and a call without record_bean names that in
        // errorMsg.
        assertEquals("""{"errorMsg":"TEXT_ERR（4-1000001-TEXT EMPTY）","errorCode":"4-1000001"}""", await("scoreError"))
        call("recordAndEvaluate", "{}")
        assertEquals("""{"errorMsg":"record_bean=null"}""", await("scoreError"))
    }

    @Test
    fun job4_cancelRecordAndEvaluateDropsTheScore_theNextSessionIsScored() {
        init()
        call("recordAndEvaluate", bean("""{"text":["I like it"],"recordType":"sentence"}"""))
        assertEquals("\"\"", await("recordStart"))
        Device.runMainLooper(0.5)
        call("cancelRecordAndEvaluate")
        Device.runMainLooper(2.0)
        // Two seconds after cancelling, neither scoreFinish nor scoreError has arrived.
        assertEquals(null, event("scoreFinish") ?: event("scoreError"))

        // The cancelled session does not block the next one from being scored.
        assertEquals(listOf("I", "like", "it"), words(recordAndEvaluate("""{"text":["I like it"],"recordType":"sentence"}""")))
    }

    @Test
    fun job5_evaluateAudioScoresTheFile() {
        init()
        call("evaluateAudio", bean("""{"text":["I like it"],"recordType":"sentence","path":"${wav()}"}"""))
        assertEquals(listOf("I", "like", "it"), words(await("scoreFinish")))
        // Evaluating a file never emits recordStart.
        assertEquals(null, event("recordStart"))
    }

    @Test
    fun job5_cancelEvaluateAudioSilencesTheRunningEvaluation() {
        init()
        call("evaluateAudio", bean("""{"text":["I like it"],"recordType":"sentence","path":"${wav()}"}"""))
        // The request leaves the executor for the main looper; cancel follows it there.
        for (i in 0..1000) if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(1) else break
        call("cancelEvaluateAudio")
        // The stored request shows the evaluation reached the service. After the cancel, no event
        // or reply reaches Dart.
        assertTrue(waitFor { services.evaluator.records().isNotEmpty() })
        Device.runMainLooper(0.5)
        assertEquals(emptyList<String>(), dart.lines)
    }

    @Test
    fun job6_recordAudioWritesA16kHzMonoWav() {
        // No initRecorder runs first, so plain recording works without the engine.
        call("recordAudio", """{"name":"take.wav","path":"${app.cacheDir}/takes"}""")
        assertEquals("\"\"", await("recordStart"))
        Device.runMainLooper(0.5)
        call("stopRecordAudio")
        // stopRecordAudio is answered at once with an empty string, and recordFinish follows as an
        // event.
        assertEquals("reply speech_engine stopRecordAudio \"\"", dart.lines[0])
        val file = File(app.cacheDir, "takes/take.wav")
        assertEquals("""{"filePath":"$file","fileName":"take.wav"}""", await("recordFinish"))
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Offsets 22, 24 and 40 hold the channel count, sample rate and data size. The data size
        // equals the file length minus the 44-byte header.
        assertEquals(listOf(1, 16000, file.length().toInt() - 44), listOf(wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(40)))
        assertTrue(file.length() > 44)
    }

    @Test
    fun job6_recordAudioCancelMissingPathAndBlankName() {
        call("recordAudio", """{"name":"take.wav","path":"${app.cacheDir}"}""")
        assertEquals("\"\"", await("recordStart"))
        call("cancelRecordAudio")
        Device.runMainLooper(0.5)
        // Cancelling replies with an empty string, and no recordFinish follows.
        assertEquals(listOf("reply speech_engine cancelRecordAudio \"\""), dart.lines)

        call("recordAudio", """{"name":"take.wav"}""")
        Device.runMainLooper(0.5)
        // Without a path, recordError is sent instead of recordStart.
        assertEquals(listOf("event speech_engine recordError \"path为空\""), dart.lines)

        call("recordAudio", """{"name":" ","path":"${app.cacheDir}"}""")
        Device.runMainLooper(0.5)
        // A blank name yields neither an event nor a reply.
        assertEquals(emptyList<String>(), dart.lines)
    }

    @Test
    fun job7_eachRecordTypeReachesTheSdkInItsMode_liveAndFromAFile() {
        init()
        // The expected SDK mode for each recordType; paragraph and the empty type both map to
        // chapter.
        val modes = mapOf("sentence" to "sentence", "word" to "word", "paragraph" to "chapter", "" to "chapter",
            "alpha" to "phoneme", "freedom" to "freedom", "multiAnswer" to "qa", "retellStory" to "retell", "oralAnswerPic" to "topic")
        val path = wav()
        for ((type, mode) in modes) {
            // isMutiAnswer is true only for multiAnswer. The bean is left open so the live and
            // file variants can each close it, the file one after adding path.
            val recordBean = """{"text":["I like it","I love it"],"recordType":"$type","isMutiAnswer":${type == "multiAnswer"}"""
            assertTrue(type, recordAndEvaluate("$recordBean}") != null)
            call("evaluateAudio", bean("""$recordBean,"path":"$path"}"""))
            assertTrue("$type ${dart.lines}", await("scoreFinish") != null)
            // The last two stored requests are the live and then the file evaluation of this type;
            // only their params objects are compared.
            val sent = services.evaluator.records().takeLast(2).map {
                it["result"].asJsonObject["params"].asJsonObject["request"].asJsonObject["params"].toString()
            }
            // freedom sends no text, the answer modes send both texts as answers, and the rest
            // send only the first text as refText.
            val text = when (mode) {
                "freedom" -> ""
                "qa", "retell", "topic" -> ""","answer":[{"text":"I like it"},{"text":"I love it"}]"""
                else -> ""","refText":"I like it""""
            }
            assertEquals(type, List(2) { """{"mode":"$mode"$text}""" }, sent)
        }
    }
}
