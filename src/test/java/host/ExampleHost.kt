/*
 * Plays a script of Dart calls line by line. Blank lines and # comments are skipped, wait N runs
 * the main looper for N seconds, and any other line gives a channel, a method and optional JSON
 * arguments for DartMessenger. After each line the looper is idled, so posted work runs before the
 * next line. Standard output is wrapped so that plugin prints and messenger lines never share a
 * line.
 */
package host

import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import sharelink.SharePlugin
import speech.plugin.SpeechEnginePlugin
import java.io.File
import java.io.PrintStream

/**
 * The example host: does Flutter's part for the app. Robolectric starts App from the manifest; this
 * attaches the two plugins and plays the Dart calls of the file given by -Dcalls, printing the log
 * and every reply, error and event. Run: mvn test -Dtest=ExampleHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // App started before this runs: show its log so far, then the log as it comes.
        for (log in ShadowLog.getLogs()) println("${"VDIWEA"[log.type - 2]}/${log.tag}: ${log.msg}")
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val services = Device.start(app)
        val out = LineAwareOut(System.out)
        System.setOut(out)
        // Messenger lines end any open print line first, so each starts on its own line.
        val dart = DartMessenger { line -> if (!out.atLineStart) out.println(); out.println(line) }
        val binding = FlutterPlugin.FlutterPluginBinding(app, dart)
        SharePlugin().onAttachedToEngine(binding)
        SpeechEnginePlugin().onAttachedToEngine(binding)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // limit = 3 keeps the JSON arguments whole, spaces included.
            val parts = line.split(Regex("\\s+"), limit = 3)
            if (parts[0] == "wait") Device.runMainLooper(parts[1].toDouble())
            else dart.call(parts[0], parts[1], parts.getOrNull(2))
            Device.runMainLooper(0.0)
        }
        services.stop()
    }

    /** Standard output that knows whether a line is open, as the plugin prints without ending one. */
    private class LineAwareOut(out: PrintStream) : PrintStream(out, true) {
        var atLineStart = true

        override fun write(b: Int) {
            super.write(b)
            // A single-byte write leaves a line open unless that byte is a newline.
            atLineStart = b == '\n'.code
        }

        override fun write(buf: ByteArray, off: Int, len: Int) {
            super.write(buf, off, len)
            // An empty write leaves the state as it was.
            if (len > 0) atLineStart = buf[off + len - 1] == '\n'.code.toByte()
        }
    }
}
