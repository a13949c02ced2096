/*
 * Each test starts the local services, sets Device.amplitude and builds an initialised SpeechEval
 * for a fixed sentence, with Events collecting its callbacks. A test then changes one service
 * behaviour, such as the WebSocket upgrade, the log status or token expiry. It then checks what
 * SpeechEval reports and what the services received.
 */
package com.selrarel.speech_eval_sdk

import android.os.Looper
import host.Device
import localservices.LocalServices
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** HTTP fallback, log upload, token update, playback and clean-up of SpeechEval against the local services. */
@RunWith(RobolectricTestRunner::class)
class SpeechEvalExtrasTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = Events()
    private lateinit var services: LocalServices
    private lateinit var eval: SpeechEval

    @Before
    fun setUp() {
        services = Device.start(app)
        Device.amplitude = 0.3
        eval = Events.eval(events)
        eval.setParamsJson(JSONObject().put("mode", "sentence").put("refText", "See you"))
    }

    @After
    fun tearDown() {
        services.stop()
    }

    /**
     * Reads the token SpeechEval keeps in its preferences under the app id key.
     */
    private fun token() = SpUtils.getString(app, "soe-token-${Device.APP_ID}")

    @Test
    fun refusedUpgradeFallsBackToHttp() {
        // The service record shows which transport carried the audio, and its taskId must match
        // the one in the result.
        services.ws.setRefuseUpgrade(true)
        eval.start(eval.createRecorder())
        events.await("audio")
        Device.runMainLooper(1.5)
        eval.stop()
        // The JSON follows the "result true " prefix that Events writes.
        val result = JSONObject(events.await("result true").substringAfter("result true "))
        val record = services.evaluator.records().single()
        assertEquals("http", record.get("transport").asString)
        assertEquals(record.getAsJsonObject("result").get("taskId").asString, result.getString("taskId"))
        assertEquals("See you", result.getString("refText"))
        assertTrue(result.getInt("overall") >= 60)

        // An answer that is not an evaluation message (here a 404 page) ends the task with an error.
        Constants.setServer(services.httpBase() + "/gone", services.wsBase())
        // Cleared so that await finds the error of this second run, not lines left from the first.
        events.lines.clear()
        eval.start(eval.createRecorder())
        events.await("audio")
        Device.runMainLooper(1.0)
        eval.stop()
        events.await("error ${ErrorCodes.errNetwork.code}")
    }

    @Test
    fun aCancelAfterStopLeavesNoTimeoutBehind() {
        services.ws.setRefuseUpgrade(true)
        eval.start(eval.createRecorder())
        events.await("audio")
        // Cancel follows stop at once. Then 70 s of looper time is skipped, so any timeout still
        // scheduled by the stopped task would fire and show up as an error.
        Device.runMainLooper(0.5)
        eval.stop()
        eval.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70))
        Device.runMainLooper(0.5)
        assertNull(events.find("error"))
    }

    @Test
    fun onlineStartUploadsTheWsLogAndDeletesWhatWasAccepted() {
        SoeTestLog.log("ws-test", "marker-1")
        // With this status the uploaded log stays in new_soeWs-log, beside the ws log folder. With
        // the second status below it is deleted.
        services.log.setStatus("10001")
        eval.start()
        events.await("wsStart")
        eval.cancel()
        val kept = File(SoeLog.getWsLogDir(app).parentFile, "new_soeWs-log")
        // No listener call reports the upload, so the service itself is polled.
        Events.until({ "upload" }) { services.log.uploads().isNotEmpty() }
        val upload = services.log.uploads().single()
        assertTrue(String(upload.file).contains("marker-1"))
        assertEquals(Device.APP_ID, upload.fields["appId"])
        Device.runMainLooper(0.5)
        assertTrue(File(kept, upload.fileName).exists())

        SoeTestLog.log("ws-test", "marker-2")
        services.log.setStatus("00000")
        eval.start()
        events.await("wsStart")
        eval.cancel()
        // Deletion follows the accepted upload, which carries both the kept marker-1 log and the
        // new marker-2 line.
        Events.until({ "deletion of ${kept.list()!!.toList()}" }) { kept.list()!!.isEmpty() }
        val again = String(services.log.uploads().last().file)
        assertTrue(again, again.contains("marker-1") && again.contains("marker-2"))
    }

    @Test
    fun tokenIsUpdatedOnRequestAndAfterARefusal() {
        val first = token()
        var updated: String? = null
        eval.update(true, object : SpeechEval.OnUpdateListener {
            override fun onError(errCode: String, errMsg: String) = throw AssertionError(errCode)
            override fun onResult(token: String) {
                updated = token
            }
        })
        // update reports through its own listener, so the loop waits on the variable that listener
        // sets.
        Events.until({ "update" }) { updated != null }
        assertNotEquals(first, updated)
        assertEquals(services.token.issued().last(), updated)
        // The expiry SpeechEval reports must be the one the service gave for that token.
        assertEquals(services.token.expiry(updated!!), eval.getExpireTimestamp(true))

        services.token.expireAllTokens()
        // With every token expired, start gets error 11019, and SpeechEval then fetches and stores
        // a new token unasked.
        eval.start()
        events.await("error 11019")
        Events.until({ "new token" }) { token() != updated }
        assertEquals(services.token.issued().last(), token())
    }

    @Test
    fun playsBackAndClearsTheNewestRecording() {
        val out = File(app.getExternalFilesDir(null), "output")
        // A modified time of 1000 ms makes old.wav older than new.wav, so playback must pick
        // new.wav.
        Events.wav(File(out, "old.wav"), Events.pcm(0.2, 0.3)).setLastModified(1000)
        val newest = Events.wav(File(out, "new.wav"), Events.pcm(0.2, 0.3))
        // ShadowMediaPlayer needs media info for a source before preparing it; this entry is 60000
        // ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newest.path), ShadowMediaPlayer.MediaInfo(60000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val heard = mutableListOf<String>()
        eval.setPlayBackListener(object : SpeechEval.PlayBackListener {
            override fun progressPlayBack() {
                heard.add("progress")
            }

            override fun startPlayBack() {
                heard.add("start")
            }

            override fun stopPlayBack() {
                heard.add("stop")
            }
        })
        eval.playback()
        // The device reports the prepared player from its event loop.
        player!!.invokePreparedListener()
        assertEquals(DataSource.toDataSource(newest.path), player!!.dataSource)
        eval.stopPlayBack()
        // The second stop must not report again: only one "stop" is heard.
        eval.stopPlayBack()
        assertEquals(listOf("start", "stop"), heard)

        File(out, "take.pcm").writeText("")
        File(out, "take.txt").writeText("")
        File(out, "notes.json").writeText("")
        // Only notes.json survives, so the .wav, .pcm and .txt files in output are the ones
        // cleared.
        eval.clearAudioFiles()
        assertEquals(listOf("notes.json"), out.list()!!.toList())
        eval.destroy()
    }
}
