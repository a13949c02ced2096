/*
 * Opens an evaluation WebSocket through OkHttp and turns the server's JSON frames into calls on a
 * SpeechEvalOnline.WsListener. The constructor builds a client with redirects off and a timing
 * interceptor, attaches token and device headers, and starts connecting at once. Everything after
 * that arrives on OkHttp threads through SocketListener. The isClose flag is set by disconnect or
 * by a failure, and it is what stops later start, result, realtime and error frames from reaching
 * the listener. A transport failure switches the session to offline evaluation through the
 * SpeechEvalOnline instance passed in.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SoeWsClient 的 okhttp实现，用于获取连接的相关事件
 */

public class SoeOkhttpWsClient {


    private final SpeechEvalOnline.WsListener listener;
    private boolean started = false;
    private boolean open = false;
    public OkHttpClient mClient;
    public WebSocket mWebSocket;
    /**
     * Starts at NOT_YET_CONNECTED and becomes OPEN in onOpen, then CLOSING, CLOSED or WS_CLOSED as
     * the listener callbacks arrive; no shown path sets it back to OPEN.
     */
    private ReadyStates readyState = ReadyStates.NOT_YET_CONNECTED;
    /**
     * These are set by TimingInterceptor when the upgrade request begins; requestStartMillis is
     * read again in onOpen to log handshake time.
     */
    private long requestStartNanos;
    private long requestStartMillis;
    private long requestEndNanos;
    private Context context;
    private SpeechEval eval;
    private String url;
    /**
     * Static, so it is shared by every instance and holds the taskId of the most recent
     * EvaluationStarted frame from any of them.
     */
    private static String taskId;
    private SpeechEvalOnline online;
    /**
     * Written from the caller's thread by disconnect and from OkHttp threads by onFailure, and
     * read in the listener callbacks, which is why it is volatile.
     */
    private volatile boolean isClose;

    public SoeOkhttpWsClient(Context context, String serverUri, SpeechEval sdk, SpeechEvalOnline.WsListener listener, SpeechEvalOnline online) {
        this.context = context;
        this.url = serverUri;
        this.eval = sdk;
        this.online = online;
        // With redirects disabled, a redirect answer to the upgrade request is not followed; it
        // fails the handshake and ends in onFailure.
        mClient = new OkHttpClient.Builder()
                // 在客户端新建的时候，禁用okhttp的重定向
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(new TimingInterceptor())
                .build();
        this.listener = listener;

        // The token is looked up under the KEY_TOKEN prefix plus the app id, so each app id keeps
        // its own token in SharedPreferences.
        String token = SpUtils.getString(context, SpUtils.KEY_TOKEN + sdk.getAppId());

        Request request = new Request.Builder()
                .url(serverUri)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("sdk", "android")
                .addHeader("version", SpeechEval.VERSION)
                .addHeader("os", "Android " + Build.VERSION.RELEASE)
                .addHeader("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .build();
        if (mWebSocket != null) {
            //close drop connection to old
            mWebSocket.close(1000, "Closing previous connection");
            mWebSocket = null;
        }
        // Connects asynchronously. The listener callbacks run on OkHttp threads, so open, started,
        // readyState and isClose are written from there.
        mWebSocket = mClient.newWebSocket(request, new SocketListener());
        // Reset after newWebSocket returns; because connecting is asynchronous, onOpen reads this
        // flag later to decide whether to keep the connection.
        isClose = false;

    }

    /**
     * 网络是否可用
     *
     * @param context 上下文
     */
    public static boolean isNetworkAvailable(Context context) {
        // In this class the result only feeds log lines. It is false when there is no
        // ConnectivityManager or no active network, and otherwise reports whether the active
        // network is connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    public void disconnect() {
        if (mWebSocket == null) return;
        // Sends a normal closure with code 1000. isClose is set right after, so frames still in
        // flight reach the listener only if they are completion or warning frames.
        mWebSocket.close(1000, "close ...");
        SoeTestLog.log("ws-send-close", "手动关闭链接" + mWebSocket);
        isClose = true;
    }

    public ReadyStates getReadyState() {
        return readyState;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isStarted() {
        return started;
    }

    public void send(String msg) {
        if (mWebSocket == null) return;
        SoeTestLog.log("ws-send-message", msg + "-" + mWebSocket);
        try {
            mWebSocket.send(msg);
        } catch (NullPointerException e) {
            System.out.println("发生了7 NullPointerException：" + e.getMessage());
        }
    }

    public void send(byte[] buffer) {
        if (mWebSocket == null) {
            SoeTestLog.log("ws-send-byte", "WebSocket == null");
            return;
        }
        SoeTestLog.log("ws-send-音频byte", buffer.length + "-" + mWebSocket);
        try {
            // Wraps the buffer in a ByteString so it goes out as one binary frame; the log line
            // above records only its length.
            mWebSocket.send(ByteString.of(buffer));
        } catch (NullPointerException e) {
            System.out.println("发生了6 NullPointerException：" + e.getMessage());
        }
    }

    /**
     * 链接的状态
     */
    public enum ReadyStates {
        /**
         * 默认状态
         */
        NOT_YET_CONNECTED,
        /**
         * 调用 {@link WebSocketListener#onOpen(WebSocket, Response)}
         */
        OPEN,
        /**
         * 调用 {@link WebSocketListener#onClosing(WebSocket, int, String)}
         */
        CLOSING,
        /**
         * 调用 {@link WebSocketListener#onClosed(WebSocket, int, String)}
         */
        CLOSED,
        /**
         * 调用 {@link WebSocketListener#onFailure(WebSocket, Throwable, Response)}
         */
        WS_CLOSED,
    }

    /**
     * 定义WebSocketListener实现类
     */
    public class SocketListener extends WebSocketListener {

        private SocketListener() {
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // If disconnect ran before the handshake finished, the new socket is closed straight
            // away and the client is never marked open.
            if (isClose) {
                webSocket.close(1000, "close ...");
                return;
            }
            setOpen(true);
            // Handshake time runs from requestStartMillis, set by TimingInterceptor when the
            // request started, to this callback.
            SoeTestLog.log("ws-握手时间", System.currentTimeMillis() - requestStartMillis + " ms" + "-" + mWebSocket);
            readyState = ReadyStates.OPEN;
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            SoeTestLog.log("ws-onClose", "code = " + code + ", reason = " + reason + "-" + mWebSocket);
            readyState = ReadyStates.CLOSED;
            SoeTestLog.log("ws-onClosed-isNetworkAvailable", isNetworkAvailable(context) + "");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {

            // Decoding runs in two steps: the header name becomes a code from 0 to 5, then that
            // code picks the listener call. Any other name leaves n at -1 and the frame is
            // dropped. For example, {"header":{"name":"EvaluationStarted","taskId":"t1"}} gives n
            // = 0, sets started, stores "t1" in taskId and calls onStart("t1"). A frame that is
            // not JSON, or lacks a key read with getString, raises JSONException and is dropped
            // after its stack trace is printed.
            try {
                JSONObject jsonObject = new JSONObject(text);
                if (jsonObject.has("header")) {
                    JSONObject header = jsonObject.getJSONObject("header");
                    String name = header.getString("name");
                    int n = -1;
                    switch (name) {
                        case "EvaluationStarted":
                            n = 0;
                            break;
                        case "EvaluationResult":
                            n = 1;
                            break;
                        case "EvaluationRealtimeResult":
                            n = 2;
                            break;
                        case "EvaluationCompleted":
                            n = 3;
                            break;
                        case "EvaluationWarning":
                            n = 4;
                            break;
                        case "EvaluationError":
                            n = 5;
                            break;
                        default:
                            break;
                    }
                    //服务可能存在我们不需要处理的消息，屏蔽
                    switch (n) {
                        case 5: //err
                            String status = header.getString("status");
                            String statusText = header.getString("statusText");
                            // The status fields are read before this check, so a frame without
                            // them is dropped even on an open session. After disconnect the error
                            // is not reported and started keeps its value.
                            if (isClose) return;
                            listener.onError(status, statusText);
                            SoeTestLog.log("ws-EvaluationError", jsonObject.toString() + "-" + mWebSocket);
                            SoeTestLog.log("ws-Error", "Error :" + status + statusText + "-" + mWebSocket);
                            SoeTestLog.log("ws-EvaluationError-isNetworkAvailable", isNetworkAvailable(context) + "");
                            started = false;

                            break;
                        case 0: //开始评估
                            if (isClose) return;
                            // started stays true until an EvaluationCompleted or EvaluationError
                            // frame is handled.
                            started = true;
                            taskId = header.getString("taskId");
                            listener.onStart(header.getString("taskId"));
                            SoeTestLog.log("ws-EvaluationStarted", jsonObject.toString() + "-" + mWebSocket);
                            break;
                        case 1: //一句评估
                            SoeTestLog.log("ws-Result", "Result :" + jsonObject.toString() + "-" + mWebSocket);
                            if (isClose) return;
                            listener.onResult(jsonObject.toString());
                            break;
                        case 2: //实时结果
                            if (isClose) return;
                            listener.onRealtimeResult(jsonObject.toString());
                            break;
                        case 3: //关闭调用
                            // Completion and warning frames have no isClose check, so they still
                            // reach the listener after disconnect.
                            listener.onCompleted();
                            started = false;
                            break;
                        case 4:
                            String warnStr = header.getString("status");
                            String warnText = header.getString("statusText");
                            listener.onWarning(warnStr, warnText);
                            break;
                        default:
                            break;

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A failure takes WS_CLOSED rather than CLOSED, so readyState separates a broken
            // transport from an orderly close.
            readyState = ReadyStates.WS_CLOSED;
            SoeTestLog.log("ws-onFailure", "msg:" + t.getMessage() + "-" + mWebSocket);
            SoeTestLog.log("ws-onFailure-isNetworkAvailable", isNetworkAvailable(context) + "");
            t.printStackTrace();
            // isClose is set before the switch to offline evaluation, and disconnect then sends a
            // close on mWebSocket and sets the flag again.
            isClose = true;
            online.startOffline(context, eval, online);
            disconnect();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            System.out.println("onClosing = " + code + ", reason = close ...-" + mWebSocket);
            readyState = ReadyStates.CLOSING;
            // Answers the server's close with the same code and reason so the closing handshake
            // completes; onClosed later moves readyState to CLOSED.
            if (mWebSocket != null) {
                mWebSocket.close(code, reason);
            }
        }
    }

    /**
     * Measures the whole chain.proceed call, DNS lookup included.
     */
    public class TimingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            // 请求前
            Request request = chain.request();
            // Both clocks are read: nanoTime gives the duration logged below, and
            // currentTimeMillis is kept for the handshake time logged in onOpen.
            requestStartNanos = System.nanoTime();
            requestStartMillis = System.currentTimeMillis();
            // 继续请求
            Response response = chain.proceed(request);
            // 请求后
            requestEndNanos = System.nanoTime();
            long requestDuration = requestEndNanos - requestStartNanos;
            // Nanoseconds divided by 1,000,000 give whole milliseconds, with the remainder
            // dropped; for example, 250,400,000 ns is logged as 250 ms.
            requestDuration = requestDuration / 1000000;
            SoeTestLog.log("ws-DNSLookupTime", requestDuration + " ms");
            return response;
        }
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
