/*
 * Test helpers shared by the SDK tests. Events turns listener calls into text lines, and await and
 * until pump the main looper until a line or condition appears. The companion builds an
 * initialised SpeechEval, synthetic PCM tones and WAV files. Callbacks may arrive on other
 * threads, so the list is synchronized and polled rather than waited on.
 */
package com.selrarel.speech_eval_sdk

import host.Device
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Collections
import kotlin.math.PI
import kotlin.math.sin

/** A SpeechEval.Listener that keeps each call as one line ("result true {…}"), from any thread. */
class Events : SpeechEval.Listener {
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun engineInitState(errCode: String, errMsg: String) = add("init $errCode $errMsg")
    override fun onError(taskId: String?, errCode: String, errMsg: String) = add("error $errCode $errMsg")
    override fun onGetAudio(audio: ByteArray) = add("audio")
    override fun onGetVolume(volume: Double) = add("volume $volume")
    override fun onRealtimeResult(result: String) = add("realtime $result")
    override fun onResult(result: String, isOnline: Boolean) = add("result $isOnline $result")
    override fun onSaveAudioFile(path: String) = add("saved $path")
    override fun onStartRecording() = add("recording")
    override fun onStopSending() = add("stopSending")
    override fun onWsStart(taskId: String) = add("wsStart $taskId")
    override fun onWarning(taskId: String?, errCode: String, errMsg: String) = add("warning $errCode $errMsg")

    private fun add(line: String) {
        lines.add(line)
    }

    /**
     * Iterating a synchronized list needs its lock, since other threads may add lines while it
     * scans.
     */
    fun find(prefix: String): String? = synchronized(lines) { lines.firstOrNull { it.startsWith(prefix) } }

    /** Runs the main looper until a line starting with prefix arrives, and returns it. */
    fun await(prefix: String): String {
        // The message lambda is built only on timeout, so it lists the lines heard by then.
        until({ "\"$prefix\" in $lines" }) { find(prefix) != null }
        return find(prefix)!!
    }

    companion object {
        /** Runs the main looper until done() holds, for at most 20 s. */
        fun until(what: () -> String, done: () -> Boolean) {
            // 20 s deadline. Each pass runs 0.05 s of looper time, and the loop ends on the first
            // check where done() holds.
            val end = System.nanoTime() + 20_000_000_000L
            while (!done()) {
                if (System.nanoTime() > end) throw AssertionError("no ${what()}")
                Device.runMainLooper(0.05)
            }
        }

        /** A SpeechEval set up as the engine layer does (online, English), initialised when asked. */
        fun eval(events: Events, init: Boolean = true): SpeechEval {
            val eval = SpeechEval.createInstance(RuntimeEnvironment.getApplication())
            eval.setListener(events)
            eval.setInitLanguageEn(SpeechEval.InitSettingOnline.OralOnLine)
            if (init) {
                eval.init(Device.APP_ID, Device.APP_SECRET, "student-1")
                // Blocks until init reports 00000; any other code makes await time out after 20 s.
                events.await("init 00000")
            }
            return eval
        }

        /** 16 kHz mono 16-bit PCM of a 440 Hz tone (amplitude 0 for silence). */
        fun pcm(seconds: Double, amplitude: Double): ByteArray {
            // Two bytes per sample: 0.3 s gives 4800 samples, which is 9600 bytes.
            val out = ByteArray((seconds * 16000).toInt() * 2)
            for (i in 0 until out.size / 2) {
                val v = (amplitude * Short.MAX_VALUE * sin(2 * PI * 440 * i / 16000)).toInt()
                // Little-endian 16-bit: the low byte comes first, then the high byte taken by the
                // shift.
                out[2 * i] = v.toByte()
                out[2 * i + 1] = (v shr 8).toByte()
            }
            return out
        }

        fun wav(file: File, pcm: ByteArray): File {
            file.parentFile.mkdirs()
            WavUtils.fopen(file.path).apply { write(pcm); WavUtils.fclose(this) }
            return file
        }
    }
}
