/*
 * Prepares the Robolectric process for the plugins. It starts LocalServices, registers the demo
 * app with its token service and points Constants and RxHttp at its HTTP and WebSocket bases. It
 * also sets a device id, grants RECORD_AUDIO and installs an AudioRecord source that yields a
 * paced 440 Hz tone. runMainLooper then lets looper-posted work run at wall-clock speed.
 */
package host

import android.Manifest
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.selrarel.speech_eval_sdk.Constants
import com.syvinix.http.okgoclient.rx.RxHttp
import localservices.LocalServices
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * The world around the app: the local services (with the settings that point the code at them), a
 * device id, the recording permission and a microphone that hears the user, in real time.
 */
object Device {
    /**
     * Credentials registered with the local token service; tests send APP_SECRET for a login that
     * succeeds.
     */
    const val APP_ID = "demo-app"
    const val APP_SECRET = "demo-secret"

    /** Loudness of the user's voice (a 440 Hz tone), 0 for silence. */
    @Volatile
    var amplitude = 0.3

    fun start(app: Application): LocalServices {
        val services = LocalServices()
        services.start()
        services.token.registerApp(APP_ID, APP_SECRET)
        Constants.setServer(services.httpBase(), services.wsBase())
        RxHttp.baseUrlOverride = services.httpBase()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "example-device-1")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Pacing: 16 kHz 16-bit mono is 32 bytes per millisecond, so a 3200-byte read
                // sleeps 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                for (i in 0 until sizeInBytes / 2) {
                    // sample counts across reads, so the sine continues without a jump between
                    // buffers. amplitude is read per sample, so a change takes effect mid-buffer.
                    val value = (amplitude * Short.MAX_VALUE * sin(2 * PI * 440 * sample++ / 16000)).toInt()
                    // Little-endian 16-bit PCM: the low byte first, then the high byte.
                    audioData[offsetInBytes + 2 * i] = value.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
                }
                // Every read reports the full requested size.
                return sizeInBytes
            }
        })
        return services
    }

    /** Runs the main looper for that long in real time, its clock following the wall clock. */
    fun runMainLooper(seconds: Double) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        var last = System.nanoTime()
        while (System.nanoTime() < end) {
            Thread.sleep(10)
            val now = System.nanoTime()
            // Advances the shadow clock by exactly the real time that passed, running whatever
            // fell due.
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
        }
        // With seconds 0 the loop is skipped, and only tasks already due run.
        looper.idle()
    }
}
