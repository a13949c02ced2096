/*
 * Records WebSocket events in a per-day file and ships those files to a server. init must run
 * first, because log, clearLog and uploadLog all find their directory through the context in ref,
 * which init holds only weakly. Each log call appends one timestamped, tab-separated line.
 * uploadLog moves every file into the sibling directory new_soeWs-log and posts each one with
 * device and user fields, deleting a file only when the server's reply reports success.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SoeTestLog {
    public static final boolean LOG = true;
    private static WeakReference<Context> ref;

    //请求接口记录日志
    public static void log(String tag, String msg) {
        // Only tags containing "ws" are written; every other call returns before touching the
        // disk.
        if (!tag.contains("ws")) return;

        File logDir = SoeLog.getWsLogDir(ref.get());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String time = format.format(new Date());
        // The file name is the current day in yyyyMMdd form followed by ws_flow.log, so all calls
        // on one day share a file and a new file starts when the date changes.
        File file = new File(logDir, time + "ws_flow.log");
        if (!file.exists()) {
            try {
                // When createNewFile returns false nothing is written; when it throws, the write
                // below is still attempted.
                if (!file.createNewFile()) return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //追加写入日志
        try {
            FileOutputStream fos = new FileOutputStream(file, true);
            SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
            String date = format2.format(new Date());
            // Each line is the yyyyMMdd-HHmmss.SSS timestamp, the tag and the message, separated
            // by tabs and ended by a newline.
            msg = date + "\t" + tag + "\t" + msg + '\n';
            fos.write(msg.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 清除日志
    private static void clearLog() {
        // Only names exactly 15 characters long are considered, and their first eight characters
        // are parsed as yyyyMMdd.
        File[] files = SoeLog.getLogDir(ref.get()).listFiles((dir, name) -> name.length() == 15);
        if (files == null) return;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        for (File file : files) {
            try {
                Date date = format.parse(file.getName().substring(0, 8));
                long diff = new Date().getTime() - date.getTime();
                // Age is counted in whole days with integer division. A file dated two days back
                // gives day = 2 and is deleted, while one dated yesterday gives day = 1 and is
                // kept. A name whose prefix does not parse is skipped.
                long day = diff / 1000 / 3600 / 24;
                if (day > 1) file.delete();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends to destFile, so a same-named file still waiting for upload keeps its lines. The
     * streams are closed even when the transfer throws.
     */
    private static void copyFile(Context context, File sourceFile, File destFile) throws IOException {
        FileInputStream inStream = new FileInputStream(sourceFile);
        FileOutputStream outStream = new FileOutputStream(destFile, true);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        try {
            // 直接通过文件通道进行复制
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            inStream.close();
            outStream.close();
            inChannel.close();
            outChannel.close();
        }
    }


    public static void copyFilesToNewDirectory(File sourceDir, File destDir, Context context) throws IOException {
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        File[] files = sourceDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Each file is appended into the same-named file in destDir and deleted only
                // afterwards, so the loop works as a move. If copyFile throws, the loop stops and
                // that file and the remaining ones stay in sourceDir.
                File destFile = new File(destDir, file.getName());
                copyFile(context, file, destFile);
                file.delete();
            }
        }
    }

    // 获取用户信息
    private static Map<String, String> getUserInfo(Context context, SpeechEval.Params params) {
        // These fields mirror the headers SoeOkhttpWsClient sends on connect, plus the user id
        // from params.
        Map<String, String> map = new HashMap<>();
        map.put("sdk", "android");
        map.put("version", SpeechEval.VERSION);
        map.put("os", "Android " + Build.VERSION.RELEASE);
        map.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put("userId", params.getUserId());
        return map;
    }

    public static void init(Context context) {
        ref = new WeakReference<>(context);
        clearLog();//清除一天之前的日志
    }

    // 上传日志文件
    public static void uploadLog(Context context, SpeechEval.Params params, String appId) {
        File logDir = SoeLog.getWsLogDir(ref.get());
        logDir.listFiles();
        // 获取 logDir 的父目录
        File parentDir = logDir.getParentFile();
        // 新目录 new_soeWs-log
        File newLogDir = new File(parentDir, "new_soeWs-log");
        try {
            copyFilesToNewDirectory(logDir, newLogDir, context);
            System.out.println("Files copied successfully!");

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The upload covers everything in new_soeWs-log, including files left from earlier calls
        // whose upload did not succeed. It runs even when the copy above failed.
        File[] files = newLogDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                Map<String, String> map = getUserInfo(context, params);
                map.put("appId", appId);
                HttpUtils.postFormFile(Constants.getSaveUrl(), map, file, HttpUtils.TEXT, new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String string = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(string);
                            // A file is deleted only when the reply's status equals "00000". A
                            // transport failure, any other status, or a reply that is not JSON
                            // leaves the file for the next uploadLog call.
                            if ("00000".equals(jsonObject.getString("status"))) { // 上传成功则删除本地日志文件
                                System.out.println("上传成功，删除文件");
                                file.delete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else System.out.println("路径无文件，不上传");
    }

}
