/*
 * Wraps an optional record engine and forwards callback, auto-stop and recording calls to it; with
 * no engine every call returns at once. startEvaluate picks one of four engine calls from its
 * flags and type, and turns a null text list into an empty one first.
 */
package speech.plugin

import android.os.Handler
import com.syvinix.engine.RecordCallback
import com.syvinix.engine.RecordEngineImp

/**
 * The plugin's view of a speech engine: routes each request to the matching RecordEngineImp call.
 * Before any engine is initialised it holds none, and its calls do nothing.
 */
class SpeechEngine(private val engine: RecordEngineImp?) {

    fun setRecordCallback(callback: RecordCallback?) {
        if (callback == null) engine?.cancelCallBack() else engine?.setListener(callback)
    }

    fun setAutoStop(autoStop: Boolean) {
        engine?.setVad(autoStop)
    }

    /**
     * An audio file (onlyTransFileFormat) is evaluated as it is; a live recording goes to the
     * freedom, open-answer or single-text start by its type. Rhythm markers in the text are parsed.
     */
    fun startEvaluate(
        onlyTransFileFormat: Boolean,
        isMutiAnswer: Boolean,
        text: List<String>?,
        keyWords: List<String>?,
        unKeyWords: List<String>?,
        path: String?,
        type: Int,
        score: Float,
        speed: Float
    ) {
        val engine = engine ?: return
        val texts = text ?: emptyList()
        val option = RecordEngineImp.CONTENT_CONVERT
        // Branch order decides overlaps. A file upload wins over any type, and the freedom type
        // wins over isMutiAnswer. So freedom with isMutiAnswer true still starts the freedom
        // recording, which takes no texts or keywords.
        when {
            onlyTransFileFormat ->
                engine.uploadPcmAndEvaluate(isMutiAnswer, texts, keyWords, unKeyWords, path, type, score, speed)
            type == RecordEngineImp.CHIVOX_FREEDOM -> engine.startRecordFreedom(path, score, speed, option)
            // Both ends of the oral-answer range are inclusive, and these starts get the whole
            // text list. The remaining types get only the first text, or null when text was null
            // or empty.
            isMutiAnswer || type in RecordEngineImp.CHIVOX_ORAL_ANSWER..RecordEngineImp.CHIVOX_ORAL_ANSWER_PIC ->
                engine.startRecord(texts, keyWords, unKeyWords, path, score, speed, type, option)
            else -> engine.startRecord(texts.firstOrNull(), path, score, speed, type, option)
        }
    }

    fun stopRecord(handler: Handler) {
        engine?.stopRecord(handler)
    }

    fun cancelRecord() {
        engine?.cancelRecord()
    }
}
