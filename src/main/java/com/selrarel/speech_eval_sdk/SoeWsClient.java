/*
 * Provides the same evaluation message handling as SoeOkhttpWsClient, built on the Java-WebSocket
 * library's WebSocketClient. Headers and the connection-lost timeout come from the caller, and
 * connecting is left to whoever holds the instance. Incoming text frames are logged and mapped by
 * header name onto WsListener calls, and outgoing frames are dropped unless the socket is open.
 * Unlike the OkHttp client, it keeps no close flag and no task id, so every recognised frame
 * reaches the listener.
 */
package com.selrarel.speech_eval_sdk;

import android.os.Build;

import androidx.annotation.NonNull;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.SSLParameters;

import org.json.JSONException;
import org.json.JSONObject;

import org.java_websocket.client.WebSocketClient;

import org.java_websocket.handshake.ServerHandshake;

public class SoeWsClient extends WebSocketClient {
    private final SpeechEvalOnline.WsListener listener;
    private boolean started = false;

    public SoeWsClient(String url, Map<String, String> headers, SpeechEvalOnline.WsListener listener,
                       int connectionLostTimeout) {
        super(URI.create(url), headers);
        // The timeout goes to the library's lost-connection check, which pings the server and
        // closes the socket when no pong comes back in time; a value of 0 or less turns the check
        // off.
        setConnectionLostTimeout(connectionLostTimeout);
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        SoeTestLog.log("ws-onClose", "code = " + code + ", reason = " + reason + ", remote = " + remote);
    }

    @Override
    public void onError(Exception e) {
        SoeTestLog.log("ws-onError", "msg:" + e.getMessage());
        e.printStackTrace();
    }

    @Override
    public void onMessage(String message) {
        // Every text frame is logged in full before it is parsed.
        SoeTestLog.log("ws-getMessage", message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("header")) {
                JSONObject header = jsonObject.getJSONObject("header");
                String name = header.getString("name");
                // Decoding follows the same two steps as SoeOkhttpWsClient: the name gives a code
                // from 0 to 5, unknown names stay at -1 and are ignored, and a frame missing a
                // required key raises JSONException and is dropped.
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
                        listener.onError(status, statusText);
                        started = false;
                        break;
                    case 0: //开始评估
                        listener.onStart(header.getString("taskId"));
                        // started is true from an EvaluationStarted frame until the next
                        // EvaluationCompleted or EvaluationError.
                        started = true;
                        break;
                    case 1: //一句评估
                        listener.onResult(jsonObject.toString());
                        break;
                    case 2: //实时结果
                        listener.onRealtimeResult(jsonObject.toString());
                        break;
                    case 3: //关闭调用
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

    /**
     * Nothing happens on the handshake; the listener first hears about the session when
     * EvaluationStarted arrives.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {

    }


    @Override
    public void onSetSSLParameters(SSLParameters sslParameters) {
        try {
            // On API 24 and above the library's default adjustment of the SSL parameters applies.
            // Below that, the parameters are left as they are, and any exception from the call is
            // only printed.
            if (Build.VERSION.SDK_INT >= 24) super.onSetSSLParameters(sslParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void send(@NonNull String text) {
        // A text frame is dropped without a log line when the socket is not open or is already
        // closed.
        if (!this.isOpen() || this.isClosed()) {
            return;
        }
        SoeTestLog.log("ws-send-text", text);
        if (!this.isOpen()) return;
        super.send(text);
    }

    @Override
    public void sendPing() {
        super.sendPing();
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the hash code in hexadecimal instead of the default class-name form; for
        // example, a hash of 255 gives "ff".
        return Integer.toHexString(this.hashCode());
    }

    @Override
    public void send(byte[] data) {
        if (!this.isOpen() || this.isClosed()) {
            // Unlike the text path, a dropped binary frame is logged, and a sent one is logged by
            // its length only.
            SoeTestLog.log("ws-send-binary", "conn closed, return.");
            return;
        }

        SoeTestLog.log("ws-send-binary", "length:" + data.length);
        if (!this.isOpen()) return;
        super.send(data);

    }
}
