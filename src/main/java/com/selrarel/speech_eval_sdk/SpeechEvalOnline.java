/*
 * Runs one online speech-evaluation session. After a token refresh it opens a websocket client and
 * sends a StartEvaluation JSON once the socket is OPEN. Caller audio is then buffered into
 * 1920-byte frames, each Opus-encoded and sent. On stop the tail is flushed and StopEvaluation is
 * sent under a response timeout. If the socket is lost, startOffline or startHttp sets retry, so
 * later audio goes either to an on-device evaluator or, at stop, the saved WAV file is posted over
 * HTTP with retries. Replies from both transports pass through one wrapping WsListener, which
 * drops them after a timeout and clears pending main-thread timeouts; calls must run start, then
 * setData repeatedly, then stop.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.selrarel.libopus.Opus;
import com.selrarel.speech_eval_sdk.auth.Auth;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class SpeechEvalOnline {
    /**
     * True once the session has left the websocket through startHttp or startOffline. setData then
     * stops filling saveData, and stop takes the offline or HTTP branch instead of sending
     * StopEvaluation. startWebSocket and any HTTP response set it back to false.
     */
    private boolean retry = false;
    private SoeOkhttpWsClient client;

    private SpeechEval eval;
    private Context context;

    private final Handler handler;

    /**
     * Raw audio bytes waiting to be framed for the websocket. sendPkt removes them 1920 at a time
     * from the front, and stop sends whatever is left as one shorter packet.
     */
    private List<Byte> saveData = new ArrayList<>();
    /**
     * Raw audio for the offline evaluator. setData fills it from the session start whenever
     * initOralTypeMixed is true, even while the websocket is still in use, so an offline fallback
     * also receives the audio recorded before the switch. Only start and stop clear it.
     */
    private List<Byte> offSaveData = new ArrayList<>();

    /**
     * Sent as "format" in the start JSON and reset to "opus_raw" in startWebSocket. The HTTP
     * upload always declares "wav" instead.
     */
    public String format = "opus_raw";
    /**
     * Set once the StartEvaluation JSON has been written, so the polling thread never sends it
     * twice on one connection.
     */
    private boolean startSent;
    private boolean stopCalled;
    private boolean stopSent;
    /**
     * Whether an offline fallback is possible. start derives it from shortMixed (en-US) or
     * chaptersMixed (other languages), then forces it false for unsupported modes or when the
     * model config file is missing.
     */
    private boolean initOralTypeMixed;
    private SpeechEval.StartListener startListener;

    /**
     * Instance whose wrapped listener receives the HTTP responses, passed in by start, startHttp
     * and startOffline.
     */
    private SpeechEvalOnline online;
    private Timer timer;
    private boolean sendDataAndStop;
    private boolean cancel;
    /**
     * Set by the timeout runnables. While it is true the wrapper drops every server event and the
     * HTTP callbacks return early; start resets it.
     */
    private boolean timeout;
    /**
     * Keeps the startWebSocket polling thread looping. The thread clears it when it reaches a
     * terminal ready state, and cancel, start and startOffline clear it as well.
     */
    private boolean wsopen;
    /**
     * Marks the session as answered (server error, any HTTP response, or a cancelled stop). Every
     * timeout runnable checks it first and then does nothing.
     */
    private boolean onErrorCalled;
    /**
     * Set when a final result arrives; the HTTP failure callback then gives up instead of
     * retrying.
     */
    private boolean onResultCalled;
    /**
     * Wrapper around the caller's listener. It is handed to the websocket client, and the HTTP
     * path reaches it through online.listener, so both transports share its timeout and stop
     * filtering.
     */
    private final WsListener listener;

    /**
     * Only wraps the caller's listener; no connection is made here. The handler is bound to the
     * main looper, so every timeout runnable posted below runs on the main thread.
     */
    public SpeechEvalOnline(SpeechEval eval,WsListener listener) {
        this.listener = new WsListener() {
            @Override
            public void onStart(String taskId) {
                if (timeout) {
                    return;
                }
                listener.onStart(taskId);
                // stopCalled means stop() already ran for this session, so a start acknowledged
                // afterwards is followed at once by doStop, unless that stop was already sent
                // (stopSent). stop() holds the same lock, so the two never overlap.
                synchronized (SpeechEvalOnline.this) {
                    if (stopCalled && !stopSent) {
                        eval.doStop();
                    }
                }
                if (stopSent){
                    return;
                }
                // After stop() has armed its response timeout, stopSent is set, so a late start
                // acknowledgement cannot clear that pending timeout.
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onCompleted() {
                if (timeout) {
                    return;
                }
                listener.onCompleted();
            }

            @Override
            public void onError(String errorId, String error) {
                // The error is recorded and the pending timeouts are cleared before the timeout
                // check, so a timeout runnable cannot fire after the server has answered, even
                // when the error itself is dropped.
                onErrorCalled = true;
                handler.removeCallbacksAndMessages(null);
                if (timeout) {
                    return;
                }
                // Once stop() has taken the websocket branch, server errors are only logged and
                // not forwarded to the caller.
                if (stopCalled) {
                    SoeTestLog.log("ws-stopEnd-msg", "listener.onError" + client);
                    return;
                }
                listener.onError(errorId, error);
                SoeTestLog.log("ws-onError", "listener.onError(code, msg);-" + client);
            }

            @Override
            public void onResult(String data) {
                //确认最终结果返回
                onResultCalled = true;
                if (timeout) {
                    return;
                }
                // Only the message's "payload" field is forwarded. Pending timeouts are cleared
                // only after the JSON parses, so a malformed message leaves the stop response
                // timeout armed.
                try {
                    JSONObject resultJson = new JSONObject(data);
                    handler.removeCallbacksAndMessages(null);
                    String payload = resultJson.getString("payload");
                    listener.onResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRealtimeResult(String data) {
                if (timeout) {
                    return;
                }
                // Every realtime result also removes all pending handler callbacks, the stop
                // response timeout among them.
                try {
                    JSONObject resultJson = new JSONObject(data);
                    handler.removeCallbacksAndMessages(null);
                    String payload = resultJson.getString("payload");
                    listener.onRealtimeResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWarning(String errorId, String error) {
                if (timeout) {
                    return;
                }
                listener.onWarning(errorId, error);
            }

        };
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the multipart form fields for the HTTP upload. They mirror the start JSON, but every
     * value is a string, format is fixed to "wav" to match the uploaded recording, and ratio comes
     * from getRatioStr rather than the numeric rewrite used in getStartJson.
     */
    private static Map<String, String> getBodyInfo(SpeechEval eval) {
        SpeechEval.Params params = eval.params;

        Map<String, String> info = new HashMap<>();
        info.put("langType", params.getLangType().getValue());
        info.put("format", "wav");
        info.put("sampleRate", params.getSampleRate() + "");
        info.put("realtime", params.isRealtime() + "");
        info.put("connti", params.getConnti() + "");
        info.put("mini", params.getMini() + "");
        info.put("connectTimeout", params.getConnectTimeout() + "");
        info.put("responseTimeout", params.getResponseTimeout() + "");
        info.put("looseness", params.getLooseness() + "");
        info.put("scale", params.getScale() + "");
        info.put("audioUrl", params.isAudioUrl() + "");
        info.put("ratio", params.getRatioStr());
        info.put("userId", params.getUserId());
        info.put("params", params.getParamsJson().toString());
        return info;
    }

    /**
     * Produces the same header set that startWebSocket builds. The bearer token is read from
     * SpUtils under KEY_TOKEN plus the app id.
     */
    private static Map<String, String> getHeaders(Context context, SpeechEval eval, File file) {
        String token = SpUtils.getString(context, SpUtils.KEY_TOKEN + eval.getAppId());

        Map<String, String> info = new HashMap<>();
        info.put("Authorization", "Bearer " + token);
        info.put("sdk", "android");
        info.put("version", SpeechEval.VERSION);
        info.put("os", "Android " + Build.VERSION.RELEASE);
        info.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return info;
    }

    /**
     * Posts the recorded file and routes each reply through online.listener. On failure it sleeps
     * 400 ms and calls itself with retryTimes - 1. For example, stop and the socket-lost timeout
     * pass 5, which allows up to six attempts before a final error is reported.
     */
    private void requestHttpSpeech(Context context, SpeechEval.Params params, int retryTimes, File file, boolean save) {
        Map<String, String> bodyInfo = getBodyInfo(eval);
        Map<String, String> headers = getHeaders(context, eval, file);


        HttpUtils.postFormAudioFile(Constants.getHttpUrl(params.getLangType(), params.getMode()), bodyInfo, headers, file, HttpUtils.TEXT, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Failures are ignored quietly when the session timed out, was cancelled or was
                // already answered. A call cancelled through HttpUtils.CallCancel also arrives
                // here, with "Canceled" in the exception text.
                if (timeout) {
                    return;
                }
                if (cancel) {
                    return;
                }
                if (onResultCalled){
                    return;
                }
                if (onErrorCalled) {
                    return;
                }
                if (e.toString().contains("Canceled")){
                    return;
                }
                // Without a network the error is reported at once and no retry is made.
                if (!SoeOkhttpWsClient.isNetworkAvailable(context)) {
                    online.listener.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                    return;
                }
                try {
                    // The sleep blocks the callback thread for 400 ms between attempts.
                    Thread.sleep(400);
                    System.out.println("retryTimes = " + retryTimes);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                if (retryTimes > 0) {
                    requestHttpSpeech(context, params, retryTimes - 1, file, save);
                } else {
                    // Once retries are exhausted, the error is errNoInternetConnection if the
                    // network is gone, otherwise errResponseTimeout.
                    if (!SoeOkhttpWsClient.isNetworkAvailable(context)) {
                        e.printStackTrace();
                        online.listener.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                        SoeTestLog.log("ws-http-onError", e.toString());
                        SoeTestLog.log("ws-http-onError", "13011,无网络连接");
                    }else {
                        eval.onErrorOnline(ErrorCodes.errResponseTimeout);
                    }
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (timeout) {
                    return;
                }
                // Any server response marks the session as handled, so the stopHttp timeout
                // runnable does nothing. An answer that is not an evaluation message is reported
                // as errNetwork.
                onErrorCalled = true;
                // The body can be read only once, so it is stored before anything else uses it.
                String responseData = response.body().string();
                retry = false;

                // An unsaved recording is deleted as soon as the server answers, whatever that
                // answer contains.
                if (!save) {
                    file.delete();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    // Replies are dispatched on header.name. Unknown names are ignored, while a
                    // reply without a header, or one that fails to parse, becomes errNetwork.
                    if (jsonObject.has("header")) {
                        // The header is read as a string and parsed again, which accepts it either
                        // as a nested object or as JSON text.
                        JSONObject header = new JSONObject(jsonObject.getString("header"));
                        switch (header.getString("name")) {
                            case "EvaluationStarted":
                                online.listener.onStart(header.getString("taskId"));
                                SoeTestLog.log("ws-http-EvaluationStarted", "taskId :" + header.getString("taskId"));
                                break;
                            case "EvaluationCompleted":
                                online.listener.onCompleted();
                                break;
                            case "EvaluationRealtimeResult":
                                // The whole reply is passed on; the wrapper then extracts its
                                // "payload" field, as it does for websocket messages.
                                online.listener.onRealtimeResult(jsonObject.toString());
                                break;
                            case "EvaluationResult":
                                SoeTestLog.log("ws-http-Result", "Result :" + client + "===" + jsonObject.toString());
                                online.listener.onResult(jsonObject.toString());
                                break;

                            case "EvaluationError":
                                String status = header.getString("status");
                                String statusText = header.getString("statusText");
                                online.listener.onError(status, statusText);
                                SoeTestLog.log("ws-http-Error", status + statusText);
                                break;
                            case "EvaluationWarning":
                                String status2 = header.getString("status");
                                String statusText2 = header.getString("statusText");
                                online.listener.onWarning(status2, statusText2);
                                break;
                        }
                    } else {
                        eval.onErrorOnline(ErrorCodes.errNetwork);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    eval.onErrorOnline(ErrorCodes.errNetwork);
                }
            }
        });
    }

    /**
     * Cuts saveData into 1920-byte frames while at least that much is buffered. Each pass copies
     * the first 1920 bytes, rebuilds saveData from the remainder, Opus-encodes the frame and sends
     * it. For example, 5000 buffered bytes give two frames and leave 1160 bytes for the next call
     * or for stop.
     */
    private void sendPkt(SpeechEval eval) {
        while (saveData.size() >= 1920) {
            byte[] data = new byte[1920];
            for (int i = 0; i < data.length; i++) {
                if (i > saveData.size()) {
                    SoeTestLog.log("ws-setData", "i > saveData.size()");
                    return;
                }
                try {
                    data[i] = saveData.get(i);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    System.out.println("发生了 NullPointerException3：" + e.getMessage());
                }
            }
            // The remainder goes into a new list that replaces saveData, which drops the copied
            // frame from the buffer.
            int remainingLength = saveData.size() - 1920;
            List<Byte> byteList = new ArrayList<>(remainingLength); // 创建新的列表并预留空间
            for (int i = 1920; i < saveData.size(); i++) {
                if (saveData == null && saveData.size() <= 0) {
                    SoeTestLog.log("ws-setData", "setData为空");
                    return;
                }
                if (i >= saveData.size()) {
                    SoeTestLog.log("ws-setData", "i >= saveData.size()");
                    return;
                }
                if (saveData.size() == 0) {
                    SoeTestLog.log("ws-setData", "saveData.size() == 0");
                    return;
                }

                if (saveData.isEmpty()) {
                    SoeTestLog.log("ws-setData", "isEmpty()");
                    return;
                }
                if (saveData.isEmpty()) {
                    return;
                }
                if (i >= saveData.size()) {
                    SoeTestLog.log("ws-setData", "i >= saveData.size()222");
                    return;
                }
                try {
                    Byte item = saveData.get(i);
                    if (item != null) {
                        byteList.add(item);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    System.out.println("发生了 NullPointerException4：" + e.getMessage());
                }

            }
            // The buffer is replaced before encoding, so a frame whose send fails below is not
            // sent again.
            saveData = byteList;

            byte[] bytes = Opus.encode(data);
            if (bytes == null) {
                SoeTestLog.log("ws-setData", "bytes == null");
                return;
            }
            // An empty encoding discards the whole buffer, not just this frame.
            if (bytes.length == 0) {
                SoeTestLog.log("ws-setData", "bytes.length == 0");
                saveData.clear();
                return;
            }
            if (client == null) {
                saveData.clear();
                SoeTestLog.log("ws-setData", "client == null");
                return;
            }
            // With a closed socket the buffer is dropped. errWsConnLost is reported only if
            // client.isStarted() and the caller has not cancelled.
            if (!client.isOpen()) {
                saveData.clear();
                if (client.isStarted() && !eval.isCancelCalled()) {
                    eval.onErrorOnline(ErrorCodes.errWsConnLost);
                }
                SoeTestLog.log("ws-setData", "!client.isOpen()" + client.getReadyState());
                return;
            }
            client.send(bytes);
        }
    }

    /**
     * Uses the same 1920-byte framing on offSaveData, but passes each raw frame to
     * eval.offlineSetData without Opus encoding. Bytes under 1920 stay buffered for stop.
     */
    private void sendOfflinePkt(SpeechEval eval) {
        while (offSaveData.size() >= 1920) {
            byte[] data = new byte[1920];
            for (int i = 0; i < data.length; i++) {
                if (i > offSaveData.size()) {
                    return;
                }
                data[i] = offSaveData.get(i);
            }
            int remainingLength = offSaveData.size() - 1920;
            List<Byte> byteList = new ArrayList<>(remainingLength); // 预留空间

            for (int i = 1920; i < offSaveData.size(); i++) {
                if (offSaveData == null && offSaveData.size() <= 0) {
                    return;
                }
                if (i >= offSaveData.size()) {
                    return;
                }
                if (offSaveData.size() == 0) {
                    return;
                }
                if (offSaveData.isEmpty()) {
                    return;
                }
                Byte item = offSaveData.get(i);
                if (item != null) {
                    byteList.add(item);
                }
            }
            offSaveData = byteList;

            eval.offlineSetData(data);
        }
    }


    /**
     * Resets the per-connection flags and creates the client. A background thread then polls its
     * ready state every 10 ms until it is OPEN, closed or WS_CLOSED. Audio is not sent from here;
     * setData starts sending once the client reports isStarted.
     */
    private void startWebSocket(Context context, SpeechEval eval, SpeechEval.StartListener startListener, SpeechEvalOnline online) {
        SpeechEval.Params params = eval.params;
        this.startListener = startListener;
        stopCalled = false;
        stopSent = false;
        startSent = false;

        format = "opus_raw";

        retry = false;
        sendDataAndStop = false;

        this.eval = eval;
        this.context = context;
        this.online = online;


        Map<String, String> headersToBind = new HashMap<>();

        headersToBind.put("Authorization", "Bearer " + SpUtils.getString(context, SpUtils.KEY_TOKEN + eval.getAppId()));

        headersToBind.put("sdk", "android");
        headersToBind.put("version", SpeechEval.VERSION);
        headersToBind.put("os", "Android " + Build.VERSION.RELEASE);
        headersToBind.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        String url = Constants.getWsUrl(params.getLangType(), params.getMode());
        wsopen = false;
        client = new SoeOkhttpWsClient(context, url, eval, listener, online);
        // Set only after the client exists, so the polling thread below always has a client to
        // read.
        wsopen = true;
        new Thread(() -> {

            while (wsopen) {
                if (client == null) {
                    return;
                }
                SoeOkhttpWsClient.ReadyStates readyState = client.getReadyState();

                switch (readyState) {
                    case OPEN:

                        // OPEN seen again after the start JSON went out simply ends the loop.
                        if (startSent) {
                            wsopen = false;
                            continue;
                        }
                        SoeTestLog.log("ws-send-open", "open-" + client);

                        if (client == null) {
                            return;
                        }
                        String startJson = getStartJson(params);
                        SoeTestLog.log("ws-send-open", "发数据时client状态" + client);
                        try {
                            client.send(startJson);
                        } catch (NullPointerException e) {
                            System.out.println("发生了 NullPointerException：" + e.getMessage());
                        }


                        // startListener receives success as soon as the start JSON is written,
                        // before the server's EvaluationStarted arrives.
                        startSent = true;

                        if (startListener != null) {
                            startListener.onStart(ErrorCodes.success);
                        }
                        wsopen = false;
                        break;
                    case CLOSED:
                    case CLOSING:
                        // A socket that closes before opening reports errWsConnLost1 to both
                        // startListener and eval, unless the caller cancelled.
                        if (startListener != null && !eval.isCancelCalled()) {
                            startListener.onStart(ErrorCodes.errWsConnLost1);
                            eval.onErrorOnline(ErrorCodes.errWsConnLost1);
                            SoeTestLog.log("ws-errWsConnFail1", ErrorCodes.errWsConnLost1 + "-" + client);
                        }
                        wsopen = false;
                        break;

                    // WS_CLOSED disconnects the client and ends polling without reporting an
                    // error.
                    case WS_CLOSED:
                        client.disconnect();
                        wsopen = false;
                        break;

                    case NOT_YET_CONNECTED:
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        }).start();

    }

    /**
     * Pending timeout and HTTP fallback runnables are dropped. Without a client, only the HTTP
     * call is cancelled and the cancel flag stays false.
     */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        if (client == null) {
            HttpUtils.CallCancel();
            return;
        }
        cancel = true;
        client.disconnect();
        wsopen = false;
        HttpUtils.CallCancel();
    }

    /**
     * Uploads the saved WAV recording over HTTP under its own response timeout. That timeout is
     * the configured value when it lies between 60 and 120, otherwise 60. For example, 90 gives 90
     * s, while 30 or 150 give 60 s.
     */
    private void stopHttp(SpeechEval eval, boolean save, int retryTimes) {
        // Cleared so that errors reported during the HTTP upload reach the caller instead of being
        // swallowed by the wrapper's stopCalled check.
        stopCalled = false;
        eval.stopSave();
        SoeTestLog.log("ws-stop", "http停止");
        SoeTestLog.log("ws-isNetworkAvailable", "http :" + SoeOkhttpWsClient.isNetworkAvailable(context));
        // Any earlier in-flight HTTP call is cancelled before the new upload starts.
        HttpUtils.CallCancel();
        File file = new File(eval.getWavPath());
        // 判断文件是否存在
        if (file.exists()) {
            int time;
            SpeechEval.Params params = eval.params;
            if (params.getResponseTimeout() >= 60 && params.getResponseTimeout() <= 120) {
                time = params.getResponseTimeout();
            } else {
                time = 60;
            }
            // Unless the server has already answered, reports errResponseTimeout and sets timeout,
            // so a late HTTP callback or listener event is dropped.
            Runnable timeoutRunnable = () -> {
                if (onErrorCalled) {
                    return;
                }
                handler.removeCallbacksAndMessages(null);
                eval.onErrorOnline(ErrorCodes.errResponseTimeout);
                timeout = true;
                saveData.clear();
                HttpUtils.CallCancel();
            };

            handler.postDelayed(timeoutRunnable, time * 1000L);

            requestHttpSpeech(context, params, retryTimes, file, save);
        } else {
            System.out.println("File does not exist.");
            SoeTestLog.log("ws-getWavPath", "文件不存在");
        }
    }

    /**
     * Resets the session flags and buffers, decides whether an offline fallback is possible, tears
     * down the previous client and HTTP call, then refreshes the token asynchronously. Recording
     * and the websocket begin only in the token callback, and only when isUpToken is true.
     */
    public void start(SpeechEval eval, Context context, String appId, String appSecret, String langType, SpeechEval.StartListener listener, SpeechEvalOnline online, Boolean shortMixed, Boolean chaptersMixed) {

        timeout = false;
        onErrorCalled = false;
        onResultCalled = false;
        cancel = false;

        saveData.clear();
        offSaveData.clear();

        SpeechEval.Params params = eval.params;

        if (params.getLangType().getValue().equals("en-US")) {
            initOralTypeMixed = shortMixed;
        } else {
            initOralTypeMixed = chaptersMixed;

        }

        //过滤非法值
        //read_word || read_sentence || 句子发音 || 音素
        if (params.getMode() != SpeechEval.Mode.WORD && params.getMode() != SpeechEval.Mode.SENTENCE && params.getMode() != SpeechEval.Mode.CHAPTER && params.getMode() != SpeechEval.Mode.PHONEME) {
            initOralTypeMixed = false;
        }
        //检查模型是否已下载
        String name = eval.getModelPath() + "/model/soe/" + params.getLangType().getValue() + "/config";
        File docFile = new File(name);
        if (!docFile.exists()) {
            initOralTypeMixed = false;
        }
        SoeTestLog.uploadLog(context, eval.params, appId);

        // Timeouts and the HTTP call left over from a previous session are dropped, so they cannot
        // fire into this one.
        handler.removeCallbacksAndMessages(null);
        HttpUtils.CallCancel();
        if (client != null) {
            try {
                client.disconnect();
            } catch (NullPointerException e) {

                System.out.println("发生了 NullPointerException7：" + e.getMessage());
            }

        }
        client = null;
        wsopen = false;


        Auth.updateToken(context, appId, appSecret, langType, false, new Auth.UpdateTokenListener() {
            @Override
            public void onResult(String token, boolean isUpToken) {
                if (!isUpToken) {
                    return;
                }
                // Opus is initialised here, before any frame is encoded; stop releases it.
                Opus.init();
                eval.startSave();


                startWebSocket(context, eval, listener, online);

            }

            @Override
            public void onError(String errId, String errError) {
                ErrorCodes.ErrorCode errorCode = ErrorCodes.newError(errId, errError);
                eval.onErrorOnline(errorCode);

                // eval always receives the token error, but startListener receives it only when
                // one was given.
                if (listener == null) {
                    return;
                }
                listener.onStart(errorCode);
            }
        });
    }

    /**
     * Switches the session to HTTP mode. With retry set and client cleared, setData only saves
     * audio, and the upload itself happens later in stop through stopHttp. Nothing happens once
     * stop has taken the websocket branch.
     */
    public void startHttp(Context context, SpeechEval eval, SpeechEvalOnline online) {
        if (stopCalled) {
            SoeTestLog.log("ws-startHttp", "已停止");
            return;
        }
        HttpUtils.CallCancel();
        SoeTestLog.log("ws-onError", "ws断开 启用Http");
        retry = true;
        this.eval = eval;
        this.context = context;
        this.online = online;
        client = null;
        SoeTestLog.log("ws-isNetworkAvailable", "" + SoeOkhttpWsClient.isNetworkAvailable(context));
    }

    /**
     * Falls back to the offline evaluator when initOralTypeMixed is true, reusing the
     * startListener saved by startWebSocket; otherwise it switches to HTTP mode. It is ignored
     * after a websocket stop.
     */
    public void startOffline(Context context, SpeechEval eval, SpeechEvalOnline online) {
        if (stopCalled) {
            SoeTestLog.log("ws-startHttp", "已停止");
            return;
        }
        this.context = context;
        this.eval = eval;
        retry = true;
        client = null;
        wsopen = false;
        if (initOralTypeMixed) {
            SoeTestLog.log("ws-onError", "ws断开 启用离线");
            eval.offlineDoStart(startListener);
        } else {
            startHttp(context, eval, online);
        }
    }

    public void setSendDataAndStop(boolean sendDataAndStop) {
        this.sendDataAndStop = sendDataAndStop;
    }

    /**
     * Saves the audio when asked, copies it into the offline buffer when a fallback is possible,
     * then either drains offline frames (retry mode) or buffers the bytes for the websocket. Bytes
     * arriving before the client is open and started stay in saveData and go out with a later call
     * or at stop.
     */
    public void setData(SpeechEval eval, byte[] data, boolean save) {
        if (data.length == 0) {
            SoeTestLog.log("ws-setData", "data.length == 0");
            return;
        }
        if (save) {
            eval.saveAudio(data);
        }
        if (initOralTypeMixed) {
            for (byte b : data) {
                offSaveData.add(b);
            }
        }
        // In HTTP mode audio is only saved to the file; nothing is sent until stop.
        if (retry) {
            if (initOralTypeMixed) {
                sendOfflinePkt(eval);
            }
            return;
        }


        for (byte b : data) {
            try {
                saveData.add(b);
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("发生了7 ArrayIndexOutOfBoundsException：" + e.getMessage());
            }
        }
        // Without a client the bytes remain buffered in saveData.
        if (client == null) {
            SoeTestLog.log("ws-setData", "client == null111");
            return;
        }
        if (client != null && client.getReadyState() != SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED && client.isOpen()) {
            if (!client.isStarted()) {
                SoeTestLog.log("ws-setData", "!client.isStarted()-" + client);
                return;
            }
            if (saveData.size() == 0) {
                SoeTestLog.log("ws-setData", "saveData.size() == 0");
                return;
            }
            if (saveData.isEmpty()) {
                SoeTestLog.log("ws-setData", "saveData.isEmpty()");
                return;
            }
            //发送pkt
            sendPkt(eval);

        } else {
            SoeTestLog.log("ws-setData", "client.getReadyState() == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED");
        }
    }

    /**
     * Synchronized with the wrapper's onStart so a late start acknowledgement and stop do not
     * interleave. In retry mode it finishes the offline evaluator or starts the HTTP upload with 5
     * retries. Otherwise it flushes the websocket audio, sends StopEvaluation and arms a response
     * timeout, with earlier exits when the client is missing, cancelled, closed or not yet
     * started.
     */
    public synchronized void stop(SpeechEval eval, boolean save, StopListener stopListener) {
        SoeTestLog.log("ws-stop-isRetry", "停止" + retry);
        //重传模式下
        if (retry) {
            if (initOralTypeMixed) {
                // Full frames go first and the remainder follows as one shorter chunk. For
                // example, 4000 bytes give two 1920-byte frames and then a 160-byte tail.
                if (offSaveData.size() >= 1920) {
                    sendOfflinePkt(eval);
                }
                if (offSaveData.size() > 0) {
                    byte[] datas = new byte[offSaveData.size()];
                    for (int i = 0; i < offSaveData.size(); i++) {
                        datas[i] = offSaveData.get(i);
                    }
                    eval.offlineSetData(datas);
                    offSaveData.clear();
                }

                eval.offlineStop();
                offSaveData.clear();
                File file = new File(eval.getWavPath());
                if (!save && file.exists()) {
                    file.delete();
                }
            } else {
                stopHttp(eval, save, 5);
            }
        } else {
            // With stopCalled set, a start acknowledgement arriving later makes the wrapper call
            // eval.doStop.
            stopCalled = true;
            // Without a client nothing is sent, Opus is released and stopListener is not called.
            if (client == null) {
                SoeTestLog.log("ws-stop-isRetry", "client == null");
                saveData.clear();
                Opus.release();
                return;
            }
            // After cancel, marking the session answered keeps every timeout runnable from
            // reporting.
            if (cancel) {
                saveData.clear();
                stopListener.onStopSending();
                Opus.release();
                onErrorCalled = true;
                return;
            }
            // With the socket closed, errWsConnLost is reported if the start had been
            // acknowledged. After responseTimeout + 5 s without an answer, the saved WAV is
            // uploaded over HTTP with 5 retries; a responseTimeout of 30, for example, waits 35 s.
            if (!client.isOpen()) {
                SoeTestLog.log("ws-stop", "!client.isOpen()-" + client);

                if (client != null) {
                    try {
                        if (client.isStarted() && !eval.isCancelCalled()) {
                            saveData.clear();
                            eval.onErrorOnline(ErrorCodes.errWsConnLost);
                        }
                    } catch (NullPointerException e) {

                        e.printStackTrace();
                        System.out.println("发生了 NullPointerException5：" + e.getMessage());
                    }
                }
                int time = eval.params.getResponseTimeout();
                Runnable timeoutRunnable = () -> {
                    if (onErrorCalled) {
                        return;
                    }
                    handler.removeCallbacksAndMessages(null);
                    if (client != null) {
                        client.disconnect();
                        client = null;
                    }

                    stopHttp(eval, save, 5);
                    saveData.clear();

                };

                handler.postDelayed(timeoutRunnable, (time + 5) * 1000L);
                return;
            }
            // If the socket is open but unacknowledged, errWsConnFail is reported after
            // responseTimeout + 5 s unless an answer comes first. A start acknowledgement before
            // then clears this runnable, because stopSent is still false.
            if (!client.isStarted()) {
                SoeTestLog.log("ws-stop", "!client.isStarted()-" + client);

                //SetTimeout
                int time = eval.params.getResponseTimeout();
                Runnable timeoutRunnable = () -> {
                    if (onErrorCalled) {
                        return;
                    }
                    handler.removeCallbacksAndMessages(null);
                    eval.onErrorOnline(ErrorCodes.errWsConnFail);
                    SoeTestLog.log("ws-errWsConnFail3", ErrorCodes.errWsConnFail + "-" + client);
                    if (client != null) {
                        client.disconnect();
                        client = null;
                    }
                    timeout = true;
                    saveData.clear();

                };
                handler.postDelayed(timeoutRunnable, (time + 5) * 1000L);
                return;
            }
            //设置停止标志后发完剩余数据帧 之后停止录音

            if (saveData.size() >= 1920) {
                sendPkt(eval);
            }
            if (saveData.size() > 0) {
                byte[] bytes = new byte[saveData.size()];
                for (int i = 0; i < saveData.size(); i++) {
                    bytes[i] = saveData.get(i);
                }
                byte[] preEnd = Opus.encode(bytes);

                // If the socket closes during the flush, the session ends here with an error, the
                // recording stopped, stopListener called and Opus released.
                if (!client.isOpen()) {
                    saveData.clear();
                    if (client.isStarted()) {
                        eval.onErrorOnline(ErrorCodes.errWsConnLost);
                    }
                    eval.stopSave();
                    stopListener.onStopSending();
                    //停止编码
                    Opus.release();
                    return;
                }
                client.send(preEnd);
                saveData.clear();
            }

            // Recording stops before the file is checked, so an unsaved WAV can be deleted.
            eval.stopSave();
            File file = new File(eval.getWavPath());
            if (!save && file.exists()) {
                file.delete();
            }


            SoeTestLog.log("ws-stop", "正常停止-" + client);
            String stopJson = getStopJson();
            try {
                if (client != null) {
                    client.send(stopJson);
                }
            } catch (NullPointerException e) {

                e.printStackTrace();
            }
            // Clears earlier timeouts before arming the response timeout; stopSent then keeps
            // onStart from clearing the new one or stopping again.
            handler.removeCallbacksAndMessages(null);

            stopSent = true;
            // The server must answer within responseTimeout + 5 s. For example, 20 arms a 25000 ms
            // timer, after which errResponseTimeout is reported and the client disconnected.
            int time = eval.params.getResponseTimeout();
            Runnable timeoutRunnable = () -> {
                if (onErrorCalled) {
                    return;
                }
                handler.removeCallbacksAndMessages(null);
                eval.onErrorOnline(ErrorCodes.errResponseTimeout);
                if (client != null) {
                    client.disconnect();
                    client = null;
                }

                timeout = true;
                saveData.clear();
            };

            handler.postDelayed(timeoutRunnable, (time + 5) * 1000L);


        }
        // Reached by both retry branches and by a normal websocket stop. The early returns above
        // skip it, except for cancel and a socket closed during the flush, which call it
        // themselves.
        if (stopListener != null) {
            stopListener.onStopSending();
        }
        //停止编码
        Opus.release();
    }


    /**
     * Builds a header-only message with namespace SpeechEvaluator and name StopEvaluation, and no
     * payload.
     */
    public String getStopJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StopEvaluation");

            json.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Builds the StartEvaluation message from the params, with "ratio" first written as an empty
     * string. The placeholder is then replaced by a number formatted with '.' as the decimal
     * separator and at most three decimals. For example, ratio 1.0 becomes 1.0001, which formats
     * as 1.
     */
    public String getStartJson(SpeechEval.Params params) {
        JSONObject json = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StartEvaluation");

            JSONObject payload = new JSONObject();
            payload.put("langType", params.getLangType().getValue());
            payload.put("format", format);
            payload.put("sampleRate", params.getSampleRate());
            payload.put("realtime", params.isRealtime());
            payload.put("connti", params.getConnti());
            payload.put("mini", params.getMini());
            payload.put("connectTimeout", params.getConnectTimeout());
            payload.put("responseTimeout", params.getResponseTimeout());
            payload.put("looseness", params.getLooseness());
            payload.put("scale", params.getScale());
            payload.put("maxPrefixSilence", params.getMaxPrefixSilence());
            payload.put("maxSuffixSilence", params.getMaxSuffixSilence());
            payload.put("audioUrl", params.isAudioUrl());
            payload.put("ratio", "");
            payload.put("userId", params.getUserId());

            // realtime_full is added only for zh-Hans in sentence, chapter, poem or recite mode,
            // and for en-US in sentence or chapter mode. phonemes and enable_fluency_dict are
            // added only for en-US chapter mode.
            String langType = SpeechEval.LangType.zhHans.getValue();

            if (params.getLangType().getValue().equals(langType)) {
                if (params.getMode() == SpeechEval.Mode.SENTENCE || params.getMode() == SpeechEval.Mode.CHAPTER || params.getMode() == SpeechEval.Mode.POEM || params.getMode() == SpeechEval.Mode.RECITE) {
                    payload.put("realtime_full", params.getRealtimeFull());
                }
            }
            langType = SpeechEval.LangType.enUS.getValue();
            if (params.getLangType().getValue().equals(langType)) {
                if (params.getMode() == SpeechEval.Mode.SENTENCE || params.getMode() == SpeechEval.Mode.CHAPTER) {
                    payload.put("realtime_full", params.getRealtimeFull());
                }
                if (params.getMode() == SpeechEval.Mode.CHAPTER) {
                    payload.put("phonemes", params.getPhonemes());
                    payload.put("enable_fluency_dict", params.getEnableFluencyDict());
                }
            }

            payload.put("params", params.getParamsJson());


            json.put("header", header);
            json.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        String ratio = df.format(params.getRatio() + 0.0001);
        return json.toString().replaceAll("\"ratio\":\"\"", "\"ratio\":" + ratio);
    }


    /**
     * Creates a token through SpeechEvalAuth and forwards the token or the error to initListener.
     * Messages sent to logErrorMsg are only logged through speechEval and do not fail the init.
     */
    public void init(Context context, SpeechEval speechEval, String appId, String appSecret, String langType, InitListener initListener) {
        SpeechEvalAuth.createToken(context, appId, appSecret, langType, new SpeechEvalAuth.Listener() {
            @Override
            public void onAuth(String token) {
                initListener.onGetToken(token);
            }

            @Override
            public void logErrorMsg(String errId, String errError) {
                speechEval.logOnlineError(ErrorCodes.newError(errId, errError));
            }

            @Override
            public void onError(String errId, String errError) {
                initListener.onError(errId, errError);
            }

        });

    }

    public void finish() {
    }


    /**
     * Returns null while no client exists, for example before the token callback or after
     * startHttp or startOffline.
     */
    public SoeOkhttpWsClient.ReadyStates getReadyState() {
        if (client != null) {
            return client.getReadyState();
        }
        return null;
    }

    /**
     * Server events shared by the websocket client and the HTTP path. Result and realtime messages
     * reach the caller as the payload string only.
     */
    public interface WsListener {
        void onStart(String taskId);

        void onCompleted();

        void onResult(String msg);

        void onRealtimeResult(String msg);

        void onError(String code, String msg);//errID和error
        void onWarning(String errId, String errError);
    }

    public interface InitListener {
        void onGetToken(String token);

        void onError(String errId, String errError);

        void onWarning(String code, String msg);

    }

    /**
     * Called when stop has finished sending or handing off the remaining audio.
     */
    public interface StopListener {
        void onStopSending();
    }


}
