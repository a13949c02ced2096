/*
 * Bridges a Flutter method channel named "speech_engine" to native recording and speech evaluation
 * on Android. Dart calls enter onMethodCall and are dispatched by method name: plain recording
 * goes to JustRecordManager, while evaluation, either from the live microphone or from an audio
 * file, goes through SpeechEngineManager.obtainEngine with an EngineInitCallback task that
 * configures the engine once it is handed over. Engine and recorder callbacks are posted to
 * mainHandler and then pushed back to Dart with invokeMethod under event names such as
 * scoreFinish, scoreError, recordVolume, recordStart, recordFinish and recordError.
 * onAttachedToEngine must run before any call, because channel is lateinit and is only assigned
 * there.
 */
package speech.plugin

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.syvinix.config.ConfigEntity
import com.syvinix.dataparser.json.CommonJsonBuilder
import com.syvinix.engine.JustRecordCallback
import com.syvinix.engine.RecordCallback
import com.syvinix.engine.RecordEngineFactory
import com.syvinix.engine.RecordResult
import com.syvinix.engine.StartRecordBean
import com.syvinix.utils.ContextUtils
import com.syvinix.utils.DataConversionUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import justrecord.JustRecordManager
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** SpeechEnginePlugin */
class SpeechEnginePlugin : FlutterPlugin, MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Engine and recorder callbacks can arrive off the main thread, but Flutter requires
     * invokeMethod to be called on the platform main thread, so every event bound for Dart is
     * posted through this handler first.
     */
    var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Only evaluateAudio uses this executor, so file evaluation requests run one after another off
     * the main thread; after onDetachedFromEngine shuts it down, execute would throw
     * RejectedExecutionException.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * ContextUtils receives the application context before the channel starts taking calls.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        ContextUtils.init(flutterPluginBinding.applicationContext)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "speech_engine")
        channel.setMethodCallHandler(this)
    }



    /**
     * Only getPlatformVersion, stopRecordAudio, cancelRecordAudio and unknown methods answer
     * through result; the other branches never call result and report their outcome later as
     * separate events sent on the channel.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                print("getPlatformVersion")
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }

            "recordAudio" -> {
                print("recordAudio")
                startRecording(call)

            }

            "stopRecordAudio" -> {
                stopRecording(call,result)
            }

            "cancelRecordAudio" -> {
                cancelRecording(call,result)
            }


            // 评测 音频流
            "recordAndEvaluate" -> {
                startRecordAndEvaluate(call)
            }

            "stopRecordAndEvaluate" -> {
                stopRecordAndEvaluate(call)
            }

            "cancelRecordAndEvaluate" -> {
                cancelRecordAndEvaluate(call)
            }
            //评测 音频文件

            "evaluateAudio" -> {
                // Argument parsing and obtainEngine for file evaluation run on the executor
                // thread, not on the main thread.
                executor.execute {
                    startEvaluateAudio(call)
                }
            }

            "cancelEvaluateAudio" -> {
                // Unlike cancelRecordAndEvaluate, this goes through obtainEngine and only detaches
                // the record callback once the engine is handed over.
                cancelEvaluate()
            }

            "initRecorder" -> {
                // The untyped argument map is serialised to JSON and parsed back, turning it into
                // a typed ConfigEntity; InitRecorderCallback ignores both outcomes, so Dart gets
                // no reply or event for initRecorder.
                var config = CommonJsonBuilder.toJson(call.arguments<HashMap<String, Any>>())
                var entity = CommonJsonBuilder.fromJson(
                    config,
                    ConfigEntity::class.java
                )
                SpeechEngineManager.getInstance().initEngine(
                    InitRecorderCallback(),
                    entity
                )
            }



            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * On success it replaces the engine's record callback with null, so later results or errors
     * from a running evaluation are no longer forwarded to Dart; it does not call stop or cancel
     * on the engine itself.
     */
    class CancelEvaluateCallback : EngineInitCallback {
        override fun onInitSuccess(speechEngine: SpeechEngine?) {
            speechEngine!!.setRecordCallback(null)
        }

        override fun onInitFailed(speechEngine: SpeechEngine?) {
        }
    }

    /**
     * Receives events for live microphone evaluation; only error, result, record start and volume
     * are forwarded to Dart, and every other callback is ignored.
     */
    class RecordAndEvaluateCallback(private val plugin: SpeechEnginePlugin) : RecordCallback {
        override fun onStartEvaluate(id: String?, online: Boolean) {

        }

        override fun onPrepared(type: RecordEngineFactory.RecordEngineType?, time: Long) {

        }

        override fun onUploadFinished(
            result: RecordResult?,
            path: String?,
            name: String?,
            size: Long,
            time: Long
        ) {

        }

        override fun onError(
            errorMsg: String?,
            errorCode: Int,
            type: RecordEngineFactory.RecordEngineType?,
            sub: Int
        ) {
            // The parameter is shadowed by a string made from the engine type prefix and the
            // numeric code; for instance, if getEngineType returns "A" and the code is 42, Dart
            // receives "A-42".
            val errorCode = DataConversionUtils.getEngineType(type) + "-" + errorCode
            val error = mapOf(
                "errorMsg" to errorMsg,
                "errorCode" to errorCode
            )

            // Posted because the engine may call back on a worker thread, and the channel must be
            // used on the main thread.
            plugin.mainHandler.post {
                postScoreError(plugin, error)
            }
        }

        override fun onResult(result: RecordResult?, path: String?, name: String?, extra: String?, time: Int) {
            plugin.mainHandler.post {
                postScoreFinish(result,plugin)
            }
        }

        override fun onStartRecord() {
            plugin.mainHandler.post {
                postRecordStart(plugin)
            }
        }

        override fun onVolume(volume: Int) {
            plugin.mainHandler.post {
                postVolume(volume,plugin)
            }
        }

        override fun onWarning(code: Int, message: String?, extra: String?) {

        }

        override fun onStatistical_Skegn(data: String?, result: RecordResult?) {

        }


        /**
         * These helpers call invokeMethod directly, so callers must already be on the main thread,
         * as the mainHandler.post calls above ensure.
         */
        companion object {
            fun postScoreError(plugin: SpeechEnginePlugin, error: Map<String, String?>) {
                plugin.channel.invokeMethod("scoreError",error)
            }

            /**
             * The whole RecordResult is sent as a single JSON string under the key "result", so
             * Dart has to decode it.
             */
            fun postScoreFinish(result: RecordResult?, plugin: SpeechEnginePlugin) {
                var resultInfo = mapOf(
                    "result" to CommonJsonBuilder.toJson(result)
                )
                plugin.channel.invokeMethod("scoreFinish",resultInfo)
            }

            fun postRecordStart(plugin: SpeechEnginePlugin) {
                // The payload is an empty string, and the event name matches the one sent for
                // plain recording in startRecording, so the name alone does not show which flow
                // started.
                plugin.channel.invokeMethod("recordStart","")
            }

            fun postVolume( volume: Int,plugin: SpeechEnginePlugin) {
                val info = mapOf(
                    "volume" to volume
                )
                plugin.channel.invokeMethod("recordVolume",info)
            }

        }
    }

    /**
     * Mirrors RecordAndEvaluateCallback, except that onStartRecord sends nothing, so Dart receives
     * no recordStart event during file evaluation.
     */
    class EvaluateAudioCallback(private val plugin: SpeechEnginePlugin) : RecordCallback {
        override fun onStartEvaluate(id: String?, online: Boolean) {

        }

        override fun onPrepared(type: RecordEngineFactory.RecordEngineType?, time: Long) {
        }

        override fun onUploadFinished(
            result: RecordResult?,
            path: String?,
            name: String?,
            size: Long,
            time: Long
        ) {

        }

        override fun onError(
            errorMsg: String?,
            errorCode: Int,
            type: RecordEngineFactory.RecordEngineType?,
            sub: Int
        ) {
            val errorCode = DataConversionUtils.getEngineType(type) + "-" + errorCode
            val error = mapOf(
                "errorMsg" to errorMsg,
                "errorCode" to errorCode
            )

            plugin.mainHandler.post {
                postScoreError(plugin, error)
            }
        }

        override fun onResult(
            result: RecordResult?,
            path: String?,
            name: String?,
            extra: String?,
            time: Int
        ) {
            plugin.mainHandler.post {
                postScoreFinish(result,plugin)
            }
        }

        override fun onStartRecord() {

        }

        override fun onVolume(volume: Int) {
            plugin.mainHandler.post {
                postVolume(volume,plugin)
            }
        }

        override fun onWarning(code: Int, message: String?, extra: String?) {

        }

        override fun onStatistical_Skegn(data: String?, result: RecordResult?) {

        }


        companion object {
            fun postScoreError(plugin: SpeechEnginePlugin, error: Map<String, String?>) {
                plugin.channel.invokeMethod("scoreError",error)
            }

            fun postScoreFinish(result: RecordResult?,plugin: SpeechEnginePlugin) {
                val resultInfo = mapOf(
                    "result" to CommonJsonBuilder.toJson(result)
                )
                plugin.channel.invokeMethod("scoreFinish",resultInfo)
            }

            fun postVolume(volume: Int,plugin: SpeechEnginePlugin) {
                val info = mapOf(
                    "volume" to volume
                )
                plugin.channel.invokeMethod("recordVolume",info)
            }
        }
    }

    /**
     * Holds the raw StartRecordBean JSON until SpeechEngineManager hands over an engine. The
     * record callback is set before startEvaluate, so events fired as soon as evaluation begins
     * already reach Dart.
     */
    class RecordAndEvaluateTask(private val recordBean: String, private val plugin: SpeechEnginePlugin) :
        EngineInitCallback {
        companion object{
            fun postScoreError(plugin: SpeechEnginePlugin, error: Map<String, String?>) {
                plugin.channel.invokeMethod("scoreError",error)
            }
        }
        override fun onInitSuccess(speechEngine: SpeechEngine?) {
            speechEngine!!.setAutoStop(false)
            val callback = RecordAndEvaluateCallback(plugin)
            speechEngine.setRecordCallback(callback)
            val startRecordBean = CommonJsonBuilder.toObject(recordBean, StartRecordBean::class.java)
            val isMutiAnswer = startRecordBean.isMutiAnswer
            val text = startRecordBean.text
            val keyWords = startRecordBean.keyWords
            val unKeyWords = startRecordBean.unKeyWords
            val path = startRecordBean.path
            val recordType = startRecordBean.recordType
            // This flag is false here and true in EvaluateAudioTask; apart from the callback
            // class, it is the only difference in how the two tasks start evaluation.
            val onlyTransFileFormat = false

            // The last two arguments are fixed at 1f for every request, and the record type string
            // is mapped to an int, so for example "word" is passed as 2.
            speechEngine.startEvaluate(
                onlyTransFileFormat,
                isMutiAnswer,
                text,
                keyWords,
                unKeyWords,
                path,
                plugin.parseRecordType(recordType),
                1f,
                1f
            )
        }

        /**
         * Init failure is reported as scoreError with a fixed Chinese message meaning engine
         * initialization failed and the code "1000008", which has no engine-type prefix, unlike
         * codes from onError.
         */
        override fun onInitFailed(speechEngine: SpeechEngine?) {
            val error = mapOf(
                "errorMsg" to "引擎初始化失败",
                "errorCode" to "1000008"
            )
            plugin.mainHandler.post {
                postScoreError(plugin,error)
            }
        }
    }

    /**
     * Matching is exact and case-sensitive: "sentence" gives 0 and "freedom" gives 9, while
     * "paragraph", "Word" or any unknown string falls through to 1.
     */
    fun parseRecordType(recordType: String): Int {
        return when (recordType) {
            "word" -> 2
            "sentence" -> 0
            "multiAnswer" -> 5
            "oralAnswerPic" -> 7
            "retellStory" -> 6
            "freedom" -> 9
            "alpha" -> 8
            // paragraph 及其他类型
            else -> {
                1
            }
        }
    }

    /**
     * Both outcomes are no-ops, so initialisation started from initRecorder is never reported to
     * Dart.
     */
    class InitRecorderCallback : EngineInitCallback {
        override fun onInitSuccess(speechEngine: SpeechEngine?) {
        }

        override fun onInitFailed(speechEngine: SpeechEngine?) {
        }
    }
    /**
     * Same flow as RecordAndEvaluateTask, but with onlyTransFileFormat set to true and
     * EvaluateAudioCallback attached, and the path from the bean used for the audio to be
     * evaluated.
     */
    class EvaluateAudioTask(private val recordBean: String, private val plugin: SpeechEnginePlugin) :
        EngineInitCallback {
        companion object{
            fun postScoreError(plugin: SpeechEnginePlugin, error: Map<String, String?>) {
                plugin.channel.invokeMethod("scoreError",error)
            }
        }

        override fun onInitSuccess(speechEngine: SpeechEngine?) {
            speechEngine!!.setAutoStop(false)
            val callback = EvaluateAudioCallback(plugin)
            speechEngine.setRecordCallback(callback)
            val onlyTransFileFormat = true
            val startRecordBean = CommonJsonBuilder.toObject(recordBean, StartRecordBean::class.java)
            val isMutiAnswer = startRecordBean.isMutiAnswer
            val text = startRecordBean.text
            val keyWords = startRecordBean.keyWords
            val unKeyWords = startRecordBean.unKeyWords
            val path = startRecordBean.path
            val recordType = startRecordBean.recordType

            speechEngine.startEvaluate(
                onlyTransFileFormat,
                isMutiAnswer,
                text,
                keyWords,
                unKeyWords,
                path,
                plugin.parseRecordType(recordType),
                1f,
                1f
            )
        }

        override fun onInitFailed(speechEngine: SpeechEngine?) {
            val error = mapOf(
                "errorMsg" to "引擎初始化失败",
                "errorCode" to "1000008"
            )
            plugin.mainHandler.post {
                postScoreError(plugin,error)
            }
        }
    }

    /**
     * 评测音频文件
     *
     * @param call
     */
    fun startEvaluateAudio(call: MethodCall){
        // This runs on the executor thread, so a missing record_bean is reported by posting to the
        // main thread. The error map holds only errorMsg, without the errorCode key that engine
        // errors carry.
        var recordBean = call.argument<String>("record_bean")
        if (recordBean == null) {
            val error = mapOf(
                "errorMsg" to "record_bean=null",
            )

            mainHandler.post {
                channel.invokeMethod("scoreError", error)
            }
            return
        }
            // Evaluation starts later, inside EvaluateAudioTask.onInitSuccess, once the manager
            // provides an engine.
            SpeechEngineManager.getInstance().obtainEngine(EvaluateAudioTask(recordBean, this))
    }


    /**
     * 开始录音并评测
     *
     * @param call
     */
    fun startRecordAndEvaluate(call: MethodCall) {
        val recordBean = call.argument<String>("record_bean")
        if (recordBean == null) {
            val error = mapOf(
                "errorMsg" to "record_bean=null",
            )

            // The same error shape as in startEvaluateAudio, so Dart handles a missing bean alike
            // in both flows.
            mainHandler.post {
                channel.invokeMethod("scoreError", error)
            }
            return
        }
        // The full StartRecordBean JSON, including text and path, is written to the log on each
        // call.
        Log.i("speechengine", "json=====:" + recordBean)
        SpeechEngineManager.getInstance().obtainEngine(RecordAndEvaluateTask(recordBean, this))
    }

    /**
     * 结束录音并评测
     *
     * @param call
     */
    fun stopRecordAndEvaluate(call: MethodCall) {
        // Uses getEngine rather than obtainEngine, so it acts on whatever engine the manager
        // currently holds, with no init callback; mainHandler is passed on to the engine's
        // stopRecord.
        SpeechEngineManager.getInstance().getEngine().stopRecord(mainHandler)
    }

    /**
     * 取消录音并评测
     *
     * @param call
     */
    fun cancelRecordAndEvaluate(call: MethodCall) {
        // Like the stop call, it goes straight to the current engine with no init step and sends
        // no event or reply to Dart.
        SpeechEngineManager.getInstance().getEngine().cancelRecord()
    }

    /**
     * Routed through obtainEngine, so the callback is only cleared once the manager supplies an
     * engine.
     */
    fun cancelEvaluate() {
        SpeechEngineManager.getInstance().obtainEngine(CancelEvaluateCallback())
    }


    /**
     * 录音
     *
     * @param call
     */
    fun startRecording(call: MethodCall) {
        print("0000:" + call.method)
        // A missing "ding" defaults to true and a missing "name" defaults to an empty string.
        val showDing = call.argument<Boolean>("ding") ?: true
        val name = call.argument<String>("name") ?: ""
        val path = call.argument<String>("path")
        // A null path is reported to Dart as a plain string rather than a map, and nothing is
        // recorded.
        if (path == null) {
            channel.invokeMethod("recordError","path为空")
            return
        }

        io.flutter.Log.e("aaaasda", "0000:"+path+name)
        // A blank or missing name returns silently with no event at all, unlike a null path, which
        // sends recordError.
        if (name.isBlank()) {
            return
        }
        //开始录音
        JustRecordManager.getInstance().startRecord(name, path,object : JustRecordCallback {
            // Cancellation sends nothing to Dart; cancelRecording already replied with an empty
            // string.
            override fun onCancelJustRecord(flag: Boolean,name: String) {

            }

            // Recorder errors reach Dart as a map with errorMsg, while a null path sends
            // recordError with a plain string.
            override fun onErrorJustRecord(msg: String) {
                var errorMsg = mapOf(
                    "errorMsg" to msg,
                )
                mainHandler.post {
                    channel.invokeMethod("recordError",errorMsg)
                }

            }

            // Only the path and file name are sent; the size argument is not passed on to Dart.
            override fun onFinishJustRecord(filePath: String, size: Long, fileName: String) {
                var result = mapOf(
                    "filePath" to filePath ,
                    "fileName" to fileName
                )
                mainHandler.post {
                    channel.invokeMethod("recordFinish",result)
                }

            }

            // Sends the same "recordStart" event, with an empty payload, as live evaluation does.
            override fun onStartJustRecord(filePath: String, fileName: String) {
                mainHandler.post {
                    channel.invokeMethod("recordStart","")
                }
            }

        })

    }

    /**
     * Replies with an empty string right away, without waiting for the recorder; file details
     * arrive later through the recordFinish event.
     */
    fun stopRecording(call: MethodCall, result: Result) {
        JustRecordManager.getInstance().stopRecord()
        result.success("")
    }

    /**
     * Replies at once as well; the cancel callback above sends no later event.
     */
    fun cancelRecording(call: MethodCall, result: Result) {
        JustRecordManager.getInstance().cancelRecord()
        result.success("")
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is removed and the single-thread executor shut down once its queued work is
        // done. The engine managers are left as they are.
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

}
