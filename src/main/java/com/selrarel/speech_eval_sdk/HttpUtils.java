/*
 * Sends the SDK's requests asynchronously through one shared OkHttp client: multipart uploads of a
 * file with form fields, and JSON posts. Each method builds its request, enqueues it and returns
 * at once. The result or failure arrives only through the Callback. The evaluation upload also
 * records its Call, so CallCancel can abort it from any thread.
 */
package com.selrarel.speech_eval_sdk;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous HTTP calls on one shared OkHttp client. Callbacks run on OkHttp's threads.
 */
public class HttpUtils {
    /** Media type of the uploaded file part (.log and .wav). */
    public static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves every call, so its connection pool and dispatcher threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /** The latest evaluation upload, the one CallCancel cancels. */
    private static volatile Call audioCall;

    /**
     * Multipart POST: each form entry as a text part, the file as part "file".
     */
    public static void postFormFile(String url, Map<String, String> form, File file, MediaType type, Callback callback) {
        client.newCall(new Request.Builder().url(url).post(formBody(form, file, type)).build()).enqueue(callback);
    }

    /**
     * As postFormFile, with request headers. The call can be cancelled with CallCancel.
     */
    public static void postFormAudioFile(String url, Map<String, String> form, Map<String, String> headers, File file,
                                         MediaType type, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(formBody(form, file, type));
        // addHeader keeps duplicates instead of replacing an earlier header of the same name.
        for (Map.Entry<String, String> h : headers.entrySet()) {
            builder.addHeader(h.getKey(), h.getValue());
        }
        Call call = client.newCall(builder.build());
        // The call is recorded before enqueue, so a CallCancel made right after this method
        // returns already finds it. A newer upload replaces it, and the earlier call can then no
        // longer be cancelled here.
        audioCall = call;
        call.enqueue(callback);
    }

    /**
     * POST of a JSON body; headers may be null.
     */
    public static void postJson(String url, String json, Map<String, String> headers, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                builder.addHeader(h.getKey(), h.getValue());
            }
        }
        client.newCall(builder.build()).enqueue(callback);
    }

    /**
     * Cancels the latest postFormAudioFile call; its callback gets an IOException "Canceled".
     */
    public static void CallCancel() {
        // The field is read once into a local, so an upload swapping it concurrently cannot change
        // the call between the null check and cancel. Cancelling a call that has already finished
        // has no effect.
        Call call = audioCall;
        if (call != null) {
            call.cancel();
        }
    }

    private static RequestBody formBody(Map<String, String> form, File file, MediaType type) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : form.entrySet()) {
            builder.addFormDataPart(e.getKey(), e.getValue());
        }
        // The file part carries the file's own name as its filename, and its content type is the
        // given type.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(file, type));
        return builder.build();
    }
}
