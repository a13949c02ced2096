/*
 * Builds, logs in and hands out one shared speech engine, telling each EngineInitCallback the
 * outcome. initEngine and obtainEngine post to the main handler, and both may reach start. start
 * queues the callback and begins a login unless one is already running. The engine's onPrepared or
 * onError then calls finish, which sets ready and notifies the whole queue. config, ready,
 * initialising and waiting are touched only from those posted blocks and the engine callbacks.
 */
package speech.plugin

import android.os.Handler
import android.os.Looper
import com.syvinix.config.ConfigEntity
import com.syvinix.engine.RecordCallback
import com.syvinix.engine.RecordEngineFactory
import com.syvinix.engine.RecordResult
import com.syvinix.engine.selrarel.SelrarelRecordEngine
import com.syvinix.utils.ContextUtils

/**
 * Holds the one speech engine of the app. Its work and its callbacks run on the main looper, where
 * the engine expects to be called.
 */
class SpeechEngineManager private constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts as an engine-less wrapper, so getEngine never returns null. Its calls do nothing
     * until start replaces it.
     */
    private var engine = SpeechEngine(null)
    private var config: ConfigEntity? = null
    private var ready = false
    private var initialising = false
    private val waiting = mutableListOf<EngineInitCallback>()

    /**
     * Builds the engine for the config and logs it in; cb hears the outcome.
     */
    fun initEngine(cb: EngineInitCallback, entity: ConfigEntity?) {
        mainHandler.post {
            config = entity
            // Clearing ready makes a later obtainEngine wait for this login. If a login is already
            // running, cb only joins it and hears its outcome, which used the earlier config.
            ready = false
            start(cb)
        }
    }

    /**
     * Hands over the ready engine, initialising it first when a config was given; fails without one.
     */
    fun obtainEngine(cb: EngineInitCallback) {
        mainHandler.post {
            when {
                ready -> cb.onInitSuccess(engine)
                // This failure carries null, whereas failures that come through finish carry the
                // current wrapper.
                config == null -> cb.onInitFailed(null)
                else -> start(cb)
            }
        }
    }

    fun getEngine(): SpeechEngine = engine

    private fun start(cb: EngineInitCallback) {
        // Queued before the config check, so that even the no-config failure reaches cb through
        // finish.
        waiting.add(cb)
        if (initialising) return
        val entity = config ?: return finish(false)
        initialising = true
        val recordEngine = SelrarelRecordEngine(ContextUtils.getContext(), entity.userId, true, object : RecordCallback {
            override fun onPrepared(type: RecordEngineFactory.RecordEngineType?, time: Long) = finish(true)

            override fun onError(errorMsg: String?, errorCode: Int, type: RecordEngineFactory.RecordEngineType?, sub: Int) =
                finish(false)

            override fun onStartEvaluate(id: String?, online: Boolean) {}
            override fun onUploadFinished(result: RecordResult?, path: String?, name: String?, size: Long, time: Long) {}
            override fun onResult(result: RecordResult?, path: String?, name: String?, extra: String?, time: Int) {}
            override fun onStartRecord() {}
            override fun onVolume(volume: Int) {}
            override fun onWarning(code: Int, message: String?, extra: String?) {}
            override fun onStatistical_Skegn(data: String?, result: RecordResult?) {}
        })
        // Replaced before init, so that finish hands callers the engine that has just logged in.
        engine = SpeechEngine(recordEngine)
        recordEngine.init(entity.appId, entity.appSecret)
    }

    private fun finish(success: Boolean) {
        initialising = false
        ready = success
        // Copied and cleared before notifying, so the queue starts empty for the next login.
        // Example: two obtainEngine calls made before onPrepared both wait here, and both hear
        // success in the order they were queued.
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { if (success) it.onInitSuccess(engine) else it.onInitFailed(engine) }
    }

    companion object {
        private val instance = SpeechEngineManager()

        @JvmStatic
        fun getInstance(): SpeechEngineManager = instance
    }
}
