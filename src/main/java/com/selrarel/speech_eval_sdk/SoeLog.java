/*
 * Keeps a local event log and sends it to the log service. The event methods map their arguments
 * onto one tab-separated line, which write appends to the file for the current day, so each day's
 * events collect in one file under the app's private files folder. uploadLog later posts every
 * file found there with device and SDK fields and deletes each file the service accepts. Files
 * that fail stay for the next upload.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK event log. Lines go to one file per day, <files>/soe-log/yyyyMMddsoe.log (15 characters, as
 * SoeTestLog.clearLog expects); uploadLog sends those files to the log service.
 */
public class SoeLog {

    /** Directory of SoeTestLog's ws flow log, <files>/soeWs-log, created if missing. */
    public static File getWsLogDir(Context context) {
        return dir(context, "soeWs-log");
    }

    /** Directory of SoeLog's own daily files, <files>/soe-log, created if missing. */
    public static File getLogDir(Context context) {
        return dir(context, "soe-log");
    }

    /**
     * The result of mkdirs is not checked. The File is returned whether or not the folder exists.
     */
    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Posts each daily file to Constants.getSaveUrl(); a file is deleted when the answer has status
     * "00000".
     */
    public static void uploadLog(Context context) {
        File[] files = getLogDir(context).listFiles();
        // listFiles gives null when the folder cannot be read, and then nothing is sent.
        if (files == null) return;
        // Each file goes in its own request. The requests run concurrently and can finish in any
        // order.
        for (File file : files) {
            Map<String, String> form = new HashMap<>();
            form.put("sdk", "android");
            form.put("version", SpeechEval.VERSION);
            form.put("os", "Android " + Build.VERSION.RELEASE);
            form.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // Not known before init: sent empty.
            form.put("userId", "");
            form.put("appId", "");
            HttpUtils.postFormFile(Constants.getSaveUrl(), form, file, HttpUtils.TEXT, new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    String body = response.body().string();
                    try {
                        // A file stays on disk after a transport failure, any other status or an
                        // answer that is not JSON, so a later upload sends it again.
                        if ("00000".equals(new JSONObject(body).optString("status"))) {
                            file.delete();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void offlineWarning(Context context, String appId, String taskId, String module,
                                      ErrorCodes.ErrorCode code, boolean online, SpeechEval.LangType langType) {
        write(context, "offlineWarning", appId, taskId, module, code.getCode(), code.getMsg(), "online=" + online, langType);
    }

    public static void offlineError(Context context, String appId, String taskId, String module, String desc,
                                    ErrorCodes.ErrorCode code, boolean online, SpeechEval.LangType langType) {
        // desc follows a tab inside extra, so error lines have one more column than other events.
        write(context, "offlineError", appId, taskId, module, code.getCode(), code.getMsg(), "online=" + online + "\t" + desc, langType);
    }

    public static void offlineResult(Context context, String appId, String taskId, String mode, String type,
                                     String detail, SpeechEval.LangType langType) {
        // Result lines reuse the columns: mode goes in module, type in code, detail in message,
        // and extra is left empty.
        write(context, "offlineResult", appId, taskId, mode, type, detail, "", langType);
    }

    public static void onlineError(Context context, String appId, String taskId, String module,
                                   ErrorCodes.ErrorCode code, SpeechEval.LangType langType) {
        write(context, "onlineError", appId, taskId, module, code.getCode(), code.getMsg(), "", langType);
    }

    public static void onlineWarning(Context context, String appId, String taskId, String module,
                                     ErrorCodes.ErrorCode code, SpeechEval.LangType langType) {
        write(context, "onlineWarning", appId, taskId, module, code.getCode(), code.getMsg(), "", langType);
    }

    /**
     * Appends one tab-separated line: time, event, appId, taskId, module, code, message, extra,
     * language.
     */
    private static void write(Context context, String event, String appId, String taskId, String module,
                              String code, String msg, String extra, SpeechEval.LangType langType) {
        // One Date feeds both the file name and the line's timestamp, so a line always lands in
        // the file of its own day.
        Date now = new Date();
        // The file name is eight date digits followed by soe.log. The date uses the device's
        // default time zone, so the first event after local midnight starts a new file.
        File file = new File(getLogDir(context), new SimpleDateFormat("yyyyMMdd").format(now) + "soe.log");
        // The formatters are created on each call and never shared, because SimpleDateFormat
        // instances are not thread-safe.
        String line = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS").format(now) + "\t" + event + "\t" + appId + "\t"
                + taskId + "\t" + module + "\t" + code + "\t" + msg + "\t" + extra + "\t" + langType + "\n";
        // The file is opened in append mode and closed after each line. If writing fails, only the
        // stack trace is printed and the event is lost.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
