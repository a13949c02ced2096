/*
 * Reports how an engine setup ended; both calls accept a null engine.
 */
package speech.plugin

/**
 * Hears whether the speech engine could be made ready.
 */
interface EngineInitCallback {
    fun onInitSuccess(speechEngine: SpeechEngine?)

    fun onInitFailed(speechEngine: SpeechEngine?)
}
