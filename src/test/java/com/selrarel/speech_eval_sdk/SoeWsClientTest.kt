/*
 * Exercises SoeWsClient directly against the local WebSocket service. A token is fetched first.
 * One client then runs a start/stop evaluation, and a second presents a stale token. Listener
 * calls land in heard from the socket's threads, and next waits up to 5 s for each.
 */
package com.selrarel.speech_eval_sdk

import host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class SoeWsClientTest {
    private val heard = LinkedBlockingQueue<String>()
    private val listener = object : SpeechEvalOnline.WsListener {
        override fun onStart(msg: String) { heard.add("started") }
        override fun onCompleted() { heard.add("completed") }
        override fun onResult(msg: String) { heard.add("result " + msg.contains("\"overall\"")) }
        override fun onRealtimeResult(msg: String) { heard.add("realtime") }
        override fun onError(code: String, msg: String) { heard.add("error $code $msg") }
        override fun onWarning(errId: String, errError: String) { heard.add("warning") }
    }

    private fun next() = heard.poll(5, SECONDS)

    @Test
    fun serverMessagesReachTheListenerAndSendsWhileClosedAreDropped() {
        val app = RuntimeEnvironment.getApplication()
        val services = Device.start(app)
        SoeTestLog.init(app)
        val token = LinkedBlockingQueue<String>()
        SpeechEvalAuth.createToken(app, Device.APP_ID, Device.APP_SECRET, "en-US", object : SpeechEvalAuth.Listener {
            override fun onAuth(tokenOrAuthCode: String) { token.add(tokenOrAuthCode) }
            override fun logErrorMsg(errId: String, errMsg: String) {}
            // An empty token on failure keeps the later poll from waiting the full 5 s for
            // nothing.
            override fun onError(errId: String, errMsg: String) { token.add("") }
        })
        val url = services.wsBase() + "/v1/ws?langType=en-US&mode=SENTENCE"
        val client = SoeWsClient(url, mapOf("Authorization" to "Bearer " + token.poll(5, SECONDS)), listener, 30)
        // Sent before connecting, this message must be dropped without an exception.
        client.send("""{"header":{"name":"StopEvaluation"}}""")
        assertTrue(client.connectBlocking(5, SECONDS))
        client.send("""{"header":{"name":"StartEvaluation"},"payload":{"params":{"mode":"sentence","refText":"I like it"}}}""")
        assertEquals("started", next())
        client.send("""{"header":{"name":"StopEvaluation"}}""")
        // The result line records only whether the message held an "overall" field, so true means
        // a scored result arrived before completion.
        assertEquals(listOf("result true", "completed"), listOf(next(), next()))
        client.closeBlocking()
        // Sending after close must likewise be dropped quietly.
        client.send(ByteArray(4))

        val refused = SoeWsClient(url, mapOf("Authorization" to "Bearer stale"), listener, 30)
        refused.connectBlocking(5, SECONDS)
        // The stale token is reported through the listener with this code and text.
        assertEquals("error 11019 token invalid", next())
        refused.closeBlocking()
        services.stop()
    }
}
